import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Superclass of every screen. The shown screen is ticked and painted by Game's loop; key presses
 * reach handleKey as the game's numbers: 1 up, 2 down, 3 left, 4 right, 5 left soft key, 6 right
 * soft key, 7 fire, 10..19 the digits 0..9.
 */
public abstract class BaseCanvas extends Canvas {
    /**
     * The size BoardRenderer paints. Set before MenuScreen's class loads, since its finals read it.
     */
    public static int screenWidth = 132;
    /**
     * The bar in paint is 20 pixels tall, so on this 176-pixel screen it starts at y 156.
     */
    public static int screenHeight = 176;
    private final String[] labels = new String[2];

    protected BaseCanvas() {
        // The canvas covers the whole display, so paint draws its own soft-key bar.
        setFullScreenMode(true);
    }

    /**
     * Slot 0 is the left soft key, slot 1 the right one. null or "" leaves the slot blank.
     */
    public final void setLabel(String text, int slot) {
        labels[slot] = text;
    }

    public void prepare() {
    }

    public void reset() {
    }

    public void handleKey(int key) {
    }

    public void init() {
    }

    public void startGame() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void initBoard() {
    }

    /**
     * Called once a frame with the elapsed milliseconds.
     */
    public void tick(int elapsed) {
        update(elapsed);
    }

    public void update(int elapsed) {
    }

    public void render(Graphics g) {
        drawScene(g);
    }

    public void drawScene(Graphics g) {
    }

    /**
     * What was drawn is shown now.
     */
    public final void flush() {
        repaint();
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        render(g);
        // render may change the clip, so the clip is set again before the soft-key bar is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!isBlank(labels[0]) || !isBlank(labels[1])) {
            int barY = screenHeight - alertSounds.getHeight();
            g.setColor(0);
            g.fillRect(0, barY, screenWidth, alertSounds.getHeight());
            g.setColor(0xCCCCCC);
            if (!isBlank(labels[0])) {
                g.drawString(labels[0], 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (!isBlank(labels[1])) {
                g.drawString(labels[1], screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Codes with no game number (0) are dropped. The others wait in Game's queue until the next
     * frame.
     */
    protected final void keyPressed(int keyCode) {
        int key = toGameKey(keyCode);
        if (key != 0) {
            Game.queueKey(key);
        }
    }

    /**
     * A held key arrives as fresh presses.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    private int toGameKey(int keyCode) {
        // Digit codes map in order: KEY_NUM0 gives 10 and KEY_NUM9 gives 19.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 10 + keyCode - KEY_NUM0;
        }
        // -6 and -7 are tested before getGameAction, so the soft keys give 5 and 6 whatever game
        // action the device maps them to.
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
            default:
                return 0;
        }
    }
}
