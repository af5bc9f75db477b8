/*
 * Plays the action bar on the board: taking an item by walking onto it and then using it,
 * searching at home, and using one action several times at a door before another action opens it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionBarTest extends GameTestBase {

    @Test
    public void anItemIsTakenByWalkingOntoItAndUsedFromTheActionBar() throws Exception {
        freeWalk();
        press(1);
        dismissMessages();
        press(1);
        assertEquals(37, BoardRenderer.cursorY);
        assertEquals(2, BoardRenderer.effectState[0]);
        assertEquals(1, countOf(3));
        assertTrue(Game.canvas instanceof GameMenu);
        dismissMessages();
        BoardRenderer.playerHealth = 50;
        selectAction(3);
        dismissMessages();
        press(7);
        // Using action 3 raises health from 50 to 65 and uses up the one item taken.
        assertEquals(65, BoardRenderer.playerHealth);
        assertEquals(0, countOf(3));
    }

    @Test
    public void searchingAtHomeFindsTheNextThing() throws Exception {
        freeWalk();
        call("queueAction", 11, 2);
        BoardRenderer.cursorX = 24;
        BoardRenderer.cursorY = 37;
        selectAction(11);
        dismissMessages();
        press(7);
        assertEquals(1, BoardRenderer.collectedSoFar);
        assertEquals(1, countOf(11));
        // 270 is the first entry of GameAssets.lootTable.
        assertTrue(java.util.Arrays.toString(BoardRenderer.messageIds).contains("270"));
    }

    @Test
    public void aFourthUseOfActionTwentyFourAtTheDoorStillLetsActionSevenOpenIt() throws Exception {
        freeWalk();
        call("queueAction", 24, 5);
        call("queueAction", 7, 1);
        BoardRenderer.cursorX = 19;
        BoardRenderer.cursorY = 20;
        for (int use = 0; use < 4; use++) {
            BoardRenderer.terrainOverride = true;
            selectAction(24);
            press(7);
            dismissMessages();
        }
        // Five were queued and four used, so one is left.
        assertEquals(1, countOf(24));
        selectAction(7);
        press(7);
        assertEquals(0, countOf(7));
        // The board is row-major, so the door cell is x + y * mapWidth; its bit 2 is set after
        // action 7.
        assertEquals(2, BoardRenderer.board[19 + 20 * BoardRenderer.mapWidth] & 2);
    }
}
