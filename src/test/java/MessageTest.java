/*
 * Checks the board's message queue, its notes list and the pause menu, queuing text through
 * private BoardRenderer methods called by reflection. shown() reads the first line of the first
 * item on the current menu, where a message's id appears after '#' and its arguments after a
 * space. Once a frame passes, each message opens a GameMenu over the board, and the board comes
 * back when the queue is empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageTest extends GameTestBase {

    private static String shown() throws Exception {
        MenuItem item = ((MenuItem[]) get(Game.canvas, "items"))[0];
        return ((String[]) get(item, "lines"))[0];
    }

    @Test
    public void messagesShowOldestFirstAndAMessageQueuedMeanwhileIsKept() throws Exception {
        freeWalk();
        call("addMessage", 101, null, -1);
        call("addMessage", 71, new String[]{"5"}, -1);
        step(40);
        assertTrue(Game.canvas instanceof GameMenu);
        assertEquals("#101", shown());
        press(7);
        // A message added while another is on screen is kept and shown after those already queued.
        call("addMessage", 103, null, -1);
        step(40);
        assertEquals("#71 5", shown());
        // Key 5 also moves on to the next message here.
        press(5);
        step(40);
        assertEquals("#103", shown());
        press(6);
        step(40);
        assertEquals(0, BoardRenderer.messageCount);
        assertTrue(Game.canvas instanceof BoardRenderer);
    }

    @Test
    public void theQueueKeepsOverwritingItsLastSlotWhenFull() throws Exception {
        freeWalk();
        for (int id = 1; id <= 10; id++) {
            call("addMessage", id, null, -1);
        }
        // The queue holds nine; ids 9 and 10 both land in the last slot, so 10 replaces 9 and the
        // count stays at 9.
        assertEquals(9, BoardRenderer.messageCount);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 10}, BoardRenderer.messageIds);
    }

    @Test
    public void theNotesListShowsTheNotesNewestFirstAndGoesBack() throws Exception {
        freeWalk();
        int before = BoardRenderer.hintCount;
        call("addToList", 214);
        call("addToList", 215);
        call("addToList", 214);
        // Adding 214 a second time leaves the count alone, so duplicates are dropped, while 215,
        // the newest, sits at index 0.
        assertEquals(before + 2, BoardRenderer.hintCount);
        assertEquals(215, BoardRenderer.listItems[0]);
        assertEquals(214, BoardRenderer.listItems[1]);
        press(11);
        assertTrue(Game.canvas instanceof GameMenu);
        MenuItem[] notes = (MenuItem[]) get(Game.canvas, "items");
        assertEquals(before + 2, notes.length);
        assertEquals("#215", ((String[]) get(notes[0], "lines"))[0]);
        assertTrue(BoardRenderer.notesOpen);
        press(6);
        assertTrue(Game.canvas instanceof BoardRenderer);
        assertTrue(!BoardRenderer.notesOpen);
    }

    @Test
    public void keyFivePausesTheBoardAndResumeGoesOnWhereItWas() throws Exception {
        freeWalk();
        press(5);
        assertTrue(Game.canvas instanceof GameMenu);
        long clock = BoardRenderer.elapsedTime;
        BoardRenderer board = (BoardRenderer) get(Game.class, "board");
        // Updating the board directly for 500 ms while it is paused must leave its clock
        // unchanged.
        board.update(500);
        assertEquals(clock, BoardRenderer.elapsedTime);
        press(7);
        assertTrue(Game.canvas instanceof BoardRenderer);
        assertEquals(26, BoardRenderer.cursorX);
        step(40);
        assertTrue(BoardRenderer.elapsedTime > clock);
    }
}
