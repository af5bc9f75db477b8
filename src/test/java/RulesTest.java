/*
 * Checks the board's rules for daylight, the day count and the final stage, cells off the map,
 * passability and the action list. passable calls the private isPassable by reflection. The timed
 * tests set the private clock just before a day boundary so that a single step crosses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameTestBase {

    private static boolean passable(int x, int y) throws Exception {
        return (Boolean) call("isPassable", x, y);
    }

    @Test
    public void daylightRunsFromSixToSeventeenAndDayThirtyStartsTheFinalStage() throws Exception {
        freeWalk();
        int[][] edges = {{5, 0}, {6, 1}, {17, 1}, {18, 0}};
        for (int[] edge : edges) {
            // Daytime includes both edge hours, 6 and 17, and excludes 5 and 18.
            BoardRenderer.dayPhase = (byte) edge[0];
            assertEquals(edge[1] == 1, BoardRenderer.isDaytime());
        }
        GameAssets.gameMode = 1;
        set(BoardRenderer.class, "angleDegrees", 12 + 24 * 30 - 1);
        press(1);
        assertEquals(30, BoardRenderer.dayCounter);
        assertTrue((Boolean) get(BoardRenderer.class, "finalStage"));
        // In mode 1, reaching day 30 turns on the final stage, sets collectedSoFar to 10 and puts
        // code 25 first in the action list.
        assertEquals(10, BoardRenderer.collectedSoFar);
        assertEquals(25, BoardRenderer.actionCodes[0]);
    }

    @Test
    public void anUntimedGameHasNoFinalStage() throws Exception {
        freeWalk();
        GameAssets.gameMode = 0;
        set(BoardRenderer.class, "angleDegrees", 12 + 24 * 30 - 1);
        press(1);
        assertEquals(30, BoardRenderer.dayCounter);
        // Mode 0 reaches day 30 the same way but does not start the final stage.
        assertFalse((Boolean) get(BoardRenderer.class, "finalStage"));
    }

    @Test
    public void cellsOffTheMapReadAsWallsOrMinusOneBelowTheMapAndBlock() throws Exception {
        newGame();
        assertEquals(6, BoardRenderer.readCellBits((byte) -1, (byte) 0, 0, 7));
        assertEquals(6, BoardRenderer.readCellBits((byte) 28, (byte) 0, 0, 7));
        assertEquals(6, BoardRenderer.readCellBits((byte) 0, (byte) -1, 0, 7));
        // Past the left, right and top edges the bits read 6, the same as the wall at 14,29 inside
        // the map, but the row past the bottom, y 40, reads -1.
        assertEquals(-1, BoardRenderer.readCellBits((byte) 0, (byte) 40, 0, 7));
        assertEquals(6, BoardRenderer.readCellBits((byte) 14, (byte) 29, 0, 7));
        assertEquals(1, BoardRenderer.readCellBits((byte) 19, (byte) 17, 9, 7680));
        assertFalse(passable(-1, 5));
        assertFalse(passable(5, 40));
    }

    @Test
    public void wallsBlockButAnEnclosureGatePassesUntilTheGatesClose() throws Exception {
        newGame();
        assertFalse(passable(16, 17));
        assertTrue(passable(19, 17));
        assertTrue(passable(19, 20));
        set(BoardRenderer.class, "gatesClosed", true);
        // Closing the gates blocks the gate cell 19,20 but not 19,17, where the tower's people
        // start.
        assertFalse(passable(19, 20));
        assertTrue(passable(19, 17));
    }

    @Test
    public void queueActionAddsToAPairOrInsertsANewOne() throws Exception {
        freeWalk();
        assertEquals(22, BoardRenderer.actionCodes[0]);
        int slots = BoardRenderer.correctSlot;
        call("queueAction", 0, 5);
        assertEquals(11, BoardRenderer.actionCodes[1]);
        call("queueAction", 0, 90);
        assertEquals(11, BoardRenderer.actionCodes[1]);
        // A code not yet listed is inserted at the front, which shifts 22 to index 2 and raises
        // correctSlot by one.
        call("queueAction", 3, 2);
        assertEquals(slots + 1, BoardRenderer.correctSlot);
        assertEquals(3, BoardRenderer.actionCodes[0]);
        assertEquals(2, BoardRenderer.actionCodes[1]);
        assertEquals(22, BoardRenderer.actionCodes[2]);
        // Queuing 4 more of code 3 adds to its pair, 2 + 4 = 6, leaves correctSlot as it was, and
        // returns the text "4x #303".
        String[] text = (String[]) call("queueAction", 3, 4);
        assertEquals(6, BoardRenderer.actionCodes[1]);
        assertEquals("4x #303", text[0]);
        assertEquals(slots + 1, BoardRenderer.correctSlot);
    }
}
