import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Sprites, texts and packed data. The art is missing: every sprite is a blank placeholder of a
 * known size. Texts come from /text.txt, one "id text" line each, where %0, %1, ... take the
 * arguments of formatText.
 */
public final class SpriteDraw {
    /**
     * Read once, when the class loads.
     */
    private static final String[] texts = readTexts();
    private static final Hashtable data = new Hashtable();

    private SpriteDraw() {
    }

    /**
     * Draws sprite id with its anchor at x, y. The placeholder is blank.
     */
    public static void drawSprite(int x, int y, int id, Graphics g) {
    }

    /**
     * Metric 2 is the width, 3 the height and 4 the x anchor offset; others are 0.
     */
    public static int getSpriteSize(int id, int metric) {
        int width = 16;
        int height = 16;
        // Ids 284..316 are 64x48 and every other id is 16x16, so metric 4 gives 32 or 8.
        if (id >= 284 && id <= 316) {
            width = 64;
            height = 48;
        }
        switch (metric) {
            case 2:
                return width;
            case 3:
                return height;
            case 4:
                return width >> 1;
            default:
                return 0;
        }
    }

    public static String getText(int id) {
        // Out-of-range and unlisted ids give the empty string, never null.
        String text = id >= 0 && id < texts.length ? texts[id] : null;
        return text == null ? "" : text;
    }

    public static String formatText(int id, String[] args) {
        String text = getText(id);
        if (args == null) {
            return text;
        }
        // Highest index first, so with 11 arguments %10 is replaced before %1 could match its
        // first two characters.
        for (int i = args.length - 1; i >= 0; i--) {
            String mark = "%" + i;
            int at;
            while ((at = text.indexOf(mark)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    /**
     * The name of the thing a sprite shows; the text is missing, so it names the sprite.
     */
    public static String getSpriteLabel(int id) {
        return "#s" + id;
    }

    /**
     * Reads the packed data asset /id.dat.
     */
    public static void load(int id) {
        try {
            // Entries are keyed by Integer id. A missing resource or a read error removes any
            // earlier entry instead.
            data.put(new Integer(id), readResource("/" + id + ".dat"));
        } catch (Exception e) {
            data.remove(new Integer(id));
        }
    }

    public static Object getData(int id) {
        return data.get(new Integer(id));
    }

    public static void release(int id) {
        data.remove(new Integer(id));
    }

    private static String[] readTexts() {
        String[] table = new String[0];
        try {
            // Decoded with the platform's default encoding.
            String s = new String(readResource("/text.txt"));
            int start = 0;
            while (start < s.length()) {
                int end = s.indexOf('\n', start);
                if (end < 0) {
                    end = s.length();
                }
                String line = s.substring(start, end);
                start = end + 1;
                int space = line.indexOf(' ');
                // Lines with no space, or starting with one, are skipped. The line "5 Hello"
                // stores "Hello" as text 5.
                if (space <= 0) {
                    continue;
                }
                // A non-numeric id throws and ends the reading. Texts stored before it are kept.
                int id = Integer.parseInt(line.substring(0, space));
                // The table grows to the highest id plus one. Ids never listed stay null.
                if (id >= table.length) {
                    String[] grown = new String[id + 1];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[id] = line.substring(space + 1);
            }
        } catch (Exception e) {
            // No table: every text is empty.
        }
        return table;
    }

    private static byte[] readResource(String name) throws java.io.IOException {
        InputStream in = SpriteDraw.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            bytes.write(c);
        }
        in.close();
        return bytes.toByteArray();
    }
}
