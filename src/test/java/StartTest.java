/*
 * Checks the start menu reached through the MIDlet's lifecycle, and its link to the info pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void theMidletShowsTheStartMenuAndOffersContinueOnlyWithASave() throws Exception {
        Game game = new Game();
        game.startApp();
        game.destroyApp(true);
        assertTrue(Game.canvas instanceof GameMenu);
        // With no record the start menu has three actions; a record named "w" adds a fourth.
        assertEquals(3, ((int[]) get(Game.canvas, "actions")).length);

        RecordStore.writeRecord(new byte[]{1}, "w");
        Game.open();
        assertEquals(4, ((int[]) get(Game.canvas, "actions")).length);
    }

    @Test
    public void theStartMenuLeadsToTheInfoPagesAndBack() throws Exception {
        press(2);
        press(7);
        assertSame(MenuScreen.class, Game.canvas.getClass());
        assertEquals(10, (int) (Byte) get(MenuScreen.class, "menuStep"));
        frames(100, 40);
        // 100 frames of 40 ms, four seconds in all, move the info pages from step 10 to step 11.
        assertEquals(11, (int) (Byte) get(MenuScreen.class, "menuStep"));
        press(6);
        assertTrue(Game.canvas instanceof GameMenu);
    }
}
