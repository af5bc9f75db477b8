/*
 * Walks the paged screens shown by MenuScreen: the intro steps, a three-page scene, the ending and
 * the death page. Pages fade, so turnPage waits 15 frames of 60 ms, 900 ms, on each side of the
 * key press. menuStep and pageCount are private bytes, read back by reflection to see where the
 * screen is.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuScreenTest extends GameTestBase {

    /**
     * Lets the fade-in end, presses the key, and lets the fade-out and the next page's fade-in
     * run.
     */
    private static void turnPage(int key) {
        frames(15, 60);
        press(key);
        frames(15, 60);
    }

    private static int menuStep() throws Exception {
        return (Byte) get(MenuScreen.class, "menuStep");
    }

    @Test
    public void theIntroStepsAdvanceAndKeySixSkipsToANewGame() throws Exception {
        press(7);
        assertEquals(1, menuStep());
        turnPage(7);
        assertEquals(2, menuStep());
        // Key 6 on this page leaves for a new game, shown by the 28-cell map width being loaded; a
        // message menu may already cover the board.
        turnPage(6);
        assertEquals(28, BoardRenderer.mapWidth);
        assertTrue(Game.canvas instanceof BoardRenderer || Game.canvas instanceof GameMenu);
    }

    @Test
    public void aThreePageSceneStaysOnItsPagesThenGoesBackToTheBoard() throws Exception {
        newGame();
        GameAssets.sceneType = 2;
        Game.showScreen(18);
        for (int page = 1; page < 3; page++) {
            turnPage(7);
            assertSame(MenuScreen.class, Game.canvas.getClass());
            // pageCount counts the pages turned so far: 2 after the first turn, 3 after the
            // second.
            assertEquals(page + 1, (int) (Byte) get(MenuScreen.class, "pageCount"));
        }
        turnPage(7);
        assertTrue(!(Game.canvas instanceof MenuScreen));
        assertEquals(false, get(BoardRenderer.class, "paused"));
        // Leaving the scene unpauses the board and resets pageCount to 0 for the next scene.
        assertEquals(0, (int) (Byte) get(MenuScreen.class, "pageCount"));
    }

    @Test
    public void theEndingPagesLeaveForTheStartMenuAndEndTheSavedGame() throws Exception {
        newGame();
        GameAssets.sceneType = 7;
        Game.showScreen(18);
        turnPage(7);
        turnPage(7);
        assertTrue(Game.canvas instanceof GameMenu);
        // Scene type 7 takes two pages, then the start menu shows and restarting is no longer
        // allowed.
        assertTrue(!GameAssets.restartAllowed);
    }

    @Test
    public void theDeathPageComesWhenHealthRunsOutAndGoesBackToTheStartMenu() throws Exception {
        newGame();
        BoardRenderer.playerHealth = 0;
        BoardRenderer.nextPhase = -1;
        // With health at 0, the board needs a few frames and a key press before it shows the death
        // page, scene type 8.
        frames(3, 40);
        press(7);
        frames(3, 40);
        assertSame(MenuScreen.class, Game.canvas.getClass());
        assertEquals(8, GameAssets.sceneType);
        assertEquals("#4", ((String[]) get(Game.canvas, "labels"))[0]);
        turnPage(6);
        assertTrue(Game.canvas instanceof GameMenu);
        assertEquals(-1, BoardRenderer.nextPhase);
        press(7);
        turnPage(6);
        dismissMessages();
        // In the second new game, two steps take the cursor above start row 39, and the pause and
        // resume that follow must leave it there with no message queued.
        press(1);
        press(1);
        dismissMessages();
        int y = BoardRenderer.cursorY;
        assertTrue(y < 39);
        press(5);
        press(7);
        assertEquals(y, BoardRenderer.cursorY);
        assertEquals(0, BoardRenderer.messageCount);
    }
}
