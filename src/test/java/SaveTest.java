/*
 * Checks that a saved game comes back whole after the game is reopened, and that loading with no
 * save changes nothing. The first test plays a few moves, saves at a turn start, and records the
 * board state and the raw record "w". It then reopens the game, continues from the start menu and
 * compares; saving again must write the same bytes. GameTestBase deletes the record before each
 * test, so the second test starts with no save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends GameTestBase {

    /**
     * The turn start after a game-over flash saves the game, as the board does it.
     */
    private static void saveAtTurnStart() throws Exception {
        set(BoardRenderer.class, "turnEnding", true);
        set(BoardRenderer.class, "turnFlashDone", true);
        // One frame with both flags set runs the turn start that writes the save.
        step(40);
        dismissMessages();
    }

    @Test
    public void aSavedGameContinuedAfterARestartIsWhereItWasLeft() throws Exception {
        freeWalk();
        press(1);
        dismissMessages();
        press(1);
        dismissMessages();
        press(3);
        call("addToList", 215);
        GameAssets.gameMode = 2;
        GameAssets.gameScore = 1234;
        saveAtTurnStart();
        byte x = BoardRenderer.cursorX;
        byte y = BoardRenderer.cursorY;
        byte facing = BoardRenderer.facing;
        int day = BoardRenderer.dayCounter;
        byte hour = BoardRenderer.dayPhase;
        int health = BoardRenderer.playerHealth;
        byte[] actions = BoardRenderer.actionCodes.clone();
        int[] notes = BoardRenderer.listItems.clone();
        byte[] record = RecordStore.load("w");

        // These are cleared so the values asserted below can only come from the save.
        GameAssets.gameMode = 0;
        GameAssets.gameScore = 0;
        Game.open();
        press(2);
        press(7);
        assertEquals(x, BoardRenderer.cursorX);
        assertEquals(y, BoardRenderer.cursorY);
        assertEquals(facing, BoardRenderer.facing);
        assertEquals(day, BoardRenderer.dayCounter);
        assertEquals(hour, BoardRenderer.dayPhase);
        assertEquals(health, BoardRenderer.playerHealth);
        assertArrayEquals(actions, BoardRenderer.actionCodes);
        assertArrayEquals(notes, BoardRenderer.listItems);
        assertEquals(2, GameAssets.gameMode);
        assertEquals(1234, GameAssets.gameScore);

        call("saveState");
        // Saving right after loading gives a byte-identical record, so loading and saving agree on
        // every stored field.
        assertArrayEquals(record, RecordStore.load("w"));
    }

    @Test
    public void withNoSavedGameLoadingKeepsTheNewGame() throws Exception {
        newGame();
        byte x = BoardRenderer.cursorX;
        BoardRenderer.loadSettings();
        assertEquals(x, BoardRenderer.cursorX);
        // The board keeps all 28 * 40 = 1120 cells of the new game.
        assertEquals(28 * 40, BoardRenderer.board.length);
        assertTrue(!GameAssets.gameSaved);
    }
}
