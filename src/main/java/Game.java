import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the screens, shows one at a time and runs the game loop, which hands
 * the shown screen its keys and the elapsed time each frame and repaints it.
 */
public final class Game extends MIDlet implements Runnable {
    /**
     * The screen shown.
     */
    public static BaseCanvas canvas;
    /**
     * Detail switch for the view's effects.
     */
    public static int effectsLevel = 1;
    private static Game midlet;
    private static BoardRenderer board;
    private static MenuScreen menuScreen;
    private static GameMenu menu;
    private static final int[] keys = new int[16];
    private static int keyCount;
    private static boolean running;

    protected void startApp() {
        // A later startApp, as after a pause, keeps the running loop and the screens.
        if (midlet != null) {
            return;
        }
        midlet = this;
        open();
        running = true;
        new Thread(this).start();
    }

    /**
     * Creates the screens and shows the start menu.
     */
    static void open() {
        menuScreen = new MenuScreen();
        menuScreen.reset();
        menu = new GameMenu();
        // The start menu offers Continue only when a "w" record is stored.
        GameAssets.gameSaved = RecordStore.exists("w");
        showScreen(21);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Elapsed is the wall time since the last frame: the 40 ms sleep plus the frame's own
            // work.
            step((int) (now - last));
            last = now;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    /**
     * One frame: the queued keys, then the shown screen's tick, then its repaint.
     */
    static synchronized void step(int elapsed) {
        // Keys are handled before the tick, so the tick already sees their effect.
        while (keyCount > 0) {
            int key;
            // Only the queue shift holds the lock, so keyPressed on the UI thread never waits for
            // a handleKey.
            synchronized (keys) {
                key = keys[0];
                // Drops the head by moving the rest down one slot. With 3 queued, 2 are moved.
                System.arraycopy(keys, 1, keys, 0, --keyCount);
            }
            canvas.handleKey(key);
        }
        canvas.tick(elapsed);
        canvas.repaint();
    }

    static void queueKey(int key) {
        synchronized (keys) {
            // While 16 keys are waiting, further presses are dropped.
            if (keyCount < keys.length) {
                keys[keyCount++] = key;
            }
        }
    }

    /**
     * 18 the MenuScreen page for GameAssets.sceneType, 20 pause, 21 (and 12, 17) the start menu,
     * 22 a new game, 25 back to the board.
     */
    public static void showScreen(int id) {
        // Leaving MenuScreen resets it. Only 18 keeps its state for prepare.
        if (canvas == menuScreen && id != 18) {
            menuScreen.reset();
        }
        switch (id) {
            case 18:
                menuScreen.prepare();
                show(menuScreen);
                break;
            case 20:
                menu.openPause();
                show(menu);
                break;
            case 22:
                newBoard(false);
                break;
            case 25:
                // After an ended scene, 25 starts a new board and loads the "w" save if one
                // exists.
                if (GameAssets.sceneEnded) {
                    newBoard(RecordStore.exists("w"));
                } else {
                    show(board);
                    board.resume();
                    BoardRenderer.refreshScreen(false);
                }
                break;
            default:
                menu.openStart();
                show(menu);
                break;
        }
    }

    /**
     * A new game on a new board; with saved, the saved game is loaded over it.
     */
    static void newBoard(boolean saved) {
        // Cleared first, so a later 25 returns to this board rather than building another.
        GameAssets.sceneEnded = false;
        board = new BoardRenderer();
        BoardRenderer.backgroundImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        BoardRenderer.screenGraphics = BoardRenderer.backgroundImage.getGraphics();
        BoardRenderer.backBuffer = Image.createImage(45, 45);
        BoardRenderer.backGraphics = BoardRenderer.backBuffer.getGraphics();
        board.initBoard();
        BoardRenderer.loadLevel();
        BoardRenderer.resetState();
        // The save is read last, over the freshly set-up level.
        if (saved) {
            BoardRenderer.loadSettings();
        }
        GameAssets.restartAllowed = true;
        show(board);
        BoardRenderer.refreshScreen(false);
    }

    /**
     * From the start menu: the intro steps or the info pages.
     */
    static void showMenuScreen(boolean intro) {
        GameAssets.sceneType = 0;
        if (intro) {
            menuScreen.startGame();
        } else {
            menuScreen.init();
        }
        show(menuScreen);
    }

    static void show(BaseCanvas screen) {
        canvas = screen;
        // Before startApp there is no display, so the screen is only recorded.
        if (midlet != null) {
            Display.getDisplay(midlet).setCurrent(screen);
        }
    }

    /**
     * Shows the oldest board message until it is dismissed; showing it again while it is up
     * changes nothing.
     */
    public static void showMessage(int textId, String[] args, int icon) {
        // While a message is up, a new one is not shown.
        if (canvas == menu && menu.isMessage()) {
            return;
        }
        menu.openMessage(SpriteDraw.formatText(textId, args), icon);
        show(menu);
    }

    /**
     * Shows the notes list (BoardRenderer.listItems), newest first, then goes back to the board.
     */
    static void showNotes() {
        menu.openNotes();
        show(menu);
    }

    /**
     * The game is over: the music stops and the saved game can no longer be continued.
     */
    public static void endGame() {
        GameAssets.stopSounds();
        // Once this is cleared, the start menu no longer offers Continue.
        GameAssets.restartAllowed = false;
    }

    static void backToBoard() {
        show(board);
    }
}
