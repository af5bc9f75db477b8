/*
 * Shows one of three pages on a single screen: the start or pause menu, one board message, or the
 * notes list. Each open method sets mode, rebuilds the items and a new alertSounds list, and sets
 * the soft-key labels. handleKey then either moves the list or, on a confirm key, acts according
 * to mode. In the menus, actions maps each list row to its action code and is filled in the same
 * order as items.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The start menu (screen 21), the pause menu (20, the start menu with a resume entry first), the
 * message box for the board's messages and the notes list.
 */
public final class GameMenu extends BaseCanvas {
    private static final int START = 0;
    private static final int MESSAGE = 1;
    private static final int NOTES = 2;
    private static final int RESUME = 0;
    private static final int NEW_GAME = 1;
    private static final int CONTINUE = 2;
    private static final int INFO = 3;
    private static final int EXIT = 4;
    private int mode;
    private int[] actions;
    private MenuItem[] items;
    private alertSounds list;

    public final void openStart() {
        build(false);
    }

    public final void openPause() {
        build(true);
    }

    private void build(boolean paused) {
        mode = START;
        String[] names = {"Resume", "New game", "Continue", "Info", "Exit"};
        boolean canContinue = GameAssets.gameSaved && GameAssets.restartAllowed;
        // Rows beyond the three fixed ones: paused with a continuable save gives 3 + 1 + 1 = 5; a
        // start with no save gives 3 (New game, Info, Exit).
        int count = 3 + (paused ? 1 : 0) + (canContinue ? 1 : 0);
        actions = new int[count];
        items = new MenuItem[count];
        int n = 0;
        for (int action = RESUME; action <= EXIT; action++) {
            // && binds tighter than ||, so a code is skipped when it is Resume outside the pause
            // menu, or Continue without a continuable save.
            if (action == RESUME && !paused || action == CONTINUE && !canContinue) {
                continue;
            }
            actions[n] = action;
            // names is indexed by action code, so its order must match the constants RESUME
            // through EXIT.
            items[n++] = new MenuItem(names[action], MenuScreen.itemWidth, 2);
        }
        list = new alertSounds(items, screenHeight - alertSounds.getHeight(), this, null);
        setLabel(SpriteDraw.getText(3), 0);
        setLabel(null, 1);
    }

    public final void openMessage(String text, int icon) {
        mode = MESSAGE;
        items = new MenuItem[]{new MenuItem(text, MenuScreen.itemWidth, 2, icon)};
        // The list is drawn from one bar height down, so two bar heights come off: with the
        // default 176 the window is 176 - 40 = 136, which ends above the soft-key bar.
        list = new alertSounds(items, screenHeight - 2 * alertSounds.getHeight(), this, null);
        setLabel(SpriteDraw.getText(3), 0);
        setLabel(null, 1);
    }

    public final boolean isMessage() {
        return mode == MESSAGE;
    }

    public final void openNotes() {
        mode = NOTES;
        items = new MenuItem[BoardRenderer.hintCount];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem(SpriteDraw.getText(BoardRenderer.listItems[i]), MenuScreen.itemWidth, 2);
        }
        list = new alertSounds(items, screenHeight - 2 * alertSounds.getHeight(), this, null);
        setLabel(null, 0);
        setLabel(SpriteDraw.getText(2), 1);
    }

    public final void handleKey(int key) {
        // Digit keys 12 (2) and 18 (8) move like up and down. Keys 5, 6, 7 and 15 (digit 5)
        // confirm, and any other key is ignored.
        switch (key) {
            case 1:
            case 12:
                list.moveUp();
                return;
            case 2:
            case 18:
                list.moveDown();
                return;
            case 5:
            case 6:
            case 7:
            case 15:
                break;
            default:
                return;
        }
        if (mode == MESSAGE) {
            BoardRenderer.removeMessage();
            Game.backToBoard();
        } else if (mode == NOTES) {
            BoardRenderer.notesOpen = false;
            Game.backToBoard();
        } else if (key != 6) {
            // The selected row maps back to its code: with no save, rows 0, 1 and 2 are New game,
            // Info and Exit.
            choose(actions[list.getSelected()]);
        }
    }

    private static void choose(int action) {
        switch (action) {
            case RESUME:
                Game.showScreen(25);
                break;
            case NEW_GAME:
                Game.showMenuScreen(true);
                break;
            case CONTINUE:
                Game.newBoard(true);
                break;
            case INFO:
                Game.showMenuScreen(false);
                break;
            default:
                Game.exit();
                break;
        }
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xCCCCCC);
        // Minus binds before >>, so x is half the space left beside an item: (132 - itemWidth) / 2
        // with the default width.
        list.draw(g, screenWidth - MenuScreen.itemWidth >> 1, alertSounds.getHeight());
    }
}
