import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu widget: its items stacked in a window of the given height. With several items one is
 * selected; a list taller than its window scrolls.
 */
public final class alertSounds {
    private final MenuItem[] items;
    private final int height;
    private final Canvas owner;
    private int selected;
    private int scroll;

    /**
     * listener is not kept.
     */
    public alertSounds(MenuItem[] items, int height, Canvas owner, Object listener) {
        this.items = items;
        this.height = height;
        this.owner = owner;
    }

    /**
     * The height of the soft-key bar at the bottom of the screen.
     */
    public static int getHeight() {
        return 20;
    }

    public final int getSelected() {
        return selected;
    }

    public final void draw(Graphics g, int x, int y) {
        int color = g.getColor();
        int top = y - scroll;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                continue;
            }
            // Items that start below the window's bottom are not drawn.
            if (top + items[i].height > y - scroll && top < y + height) {
                // Only a list of several items shows a selection bar, 2 pixels wider than the item
                // on each side.
                if (items.length > 1 && i == selected) {
                    g.setColor(0x404040);
                    g.fillRect(x - 2, top, items[i].width + 4, items[i].height);
                }
                // The caller's colour is restored for the text after the highlight.
                g.setColor(color);
                items[i].draw(g, x, top);
            }
            top += items[i].height;
        }
    }

    public final void moveUp() {
        if (items.length > 1) {
            // The selection wraps round at both ends.
            selected = selected == 0 ? items.length - 1 : selected - 1;
        } else if (scroll > 0) {
            scroll -= 10;
        }
        repaint();
    }

    public final void moveDown() {
        if (items.length > 1) {
            selected = selected == items.length - 1 ? 0 : selected + 1;
        } else if (items.length == 1 && items[0] != null && scroll + height < items[0].height) {
            scroll += 10;
        }
        repaint();
    }

    private void repaint() {
        if (owner != null) {
            owner.repaint();
        }
    }
}
