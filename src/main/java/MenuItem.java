/*
 * Lays out one menu entry. The constructor wraps the text to the width left beside the icon and
 * sizes the entry; draw paints the icon centred in its column and stacks the lines one below
 * another.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One entry of a menu: its text wrapped to its width, with an optional icon sprite on the left.
 */
public final class MenuItem {
    public int width;
    public int height;
    private final String[] lines;
    private final int gap;
    private final int icon;
    private final int iconWidth;

    public MenuItem(String text, int width, int gap) {
        this(text, width, gap, -1);
    }

    /**
     * gap is the space in pixels between lines; icon is a sprite id or -1.
     */
    public MenuItem(String text, int width, int gap, int icon) {
        this.width = width;
        this.gap = gap;
        this.icon = icon;
        // With the 16 px placeholder and a gap of 2 the icon column is 18 px wide, so the text
        // wraps in width - 18.
        this.iconWidth = icon == -1 ? 0 : SpriteDraw.getSpriteSize(icon, 2) + gap;
        // A null text becomes an empty one, which wraps to no lines; the height then comes from
        // the icon alone, or is 0.
        this.lines = wrap(text == null ? "" : text, width - iconWidth);
        int lineHeight = Font.getDefaultFont().getHeight() + gap;
        this.height = Math.max(lines.length * lineHeight, icon == -1 ? 0 : SpriteDraw.getSpriteSize(icon, 3));
    }

    public final void draw(Graphics g, int x, int y) {
        if (icon != -1) {
            SpriteDraw.drawSprite(x + (iconWidth >> 1), y + (height >> 1), icon, g);
        }
        int lineHeight = Font.getDefaultFont().getHeight() + gap;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + iconWidth, y + i * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Greedy wrap: a line grows while it fits and no newline comes. On overflow it ends at the
     * last space after its start, so "ab cd" that is too wide at the 'd' gives "ab" and then "cd".
     */
    private static String[] wrap(String text, int width) {
        Font font = Font.getDefaultFont();
        java.util.Vector out = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastBreak = -1;
            while (end < text.length() && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastBreak = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastBreak > start) {
                end = lastBreak;
            } else if (end == start) {
                // A single character wider than the width still makes a line of its own, so the
                // loop always advances.
                end++;
            }
            out.addElement(text.substring(start, end));
            // The space or newline a line breaks at is skipped and not carried into the next line.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }
}
