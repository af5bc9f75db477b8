/**
 * The game's shared state and constant tables. The tables give the first-person view its shape
 * (cells in view for each of the 8 facings, cell edges as percentages of the cell width) and its
 * colours by day phase; the sprite and text ids they hold stand for placeholder art and text.
 */
public final class GameAssets {
    /**
     * 0 untimed, any other value starts the final stage at day 30, and 2 also makes damage grow.
     */
    public static byte gameMode;
    public static int gameScore;
    /**
     * The scene MenuScreen.prepare builds a page for, 1..9.
     */
    public static int sceneType;
    public static boolean sceneEnded;
    /**
     * Cleared after the endings; with gameSaved it says whether a saved game can be continued.
     */
    public static boolean restartAllowed = true;
    /**
     * Set when the game is saved.
     */
    public static boolean gameSaved;
    public static boolean soundEnabled;
    public static boolean hintsEnabled = true;
    public static int particleMode = 1;
    /**
     * Cell offsets in view for each facing 0..7 (up, then clockwise), as dx, dy pairs: pairs 0..4
     * are the far cells from left to right, pairs 5..7 the middle cells.
     */
    public static final byte[][] viewOffsets = new byte[][]{
            {-2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -1, -1, 0, -1, 1, -1},
            {0, -2, 1, -2, 2, -2, 2, -1, 2, 0, 0, -1, 1, -1, 1, 0},
            {2, -2, 2, -1, 2, 0, 2, 1, 2, 2, 1, -1, 1, 0, 1, 1},
            {2, 0, 2, 1, 2, 2, 1, 2, 0, 2, 1, 0, 1, 1, 0, 1},
            {2, 2, 1, 2, 0, 2, -1, 2, -2, 2, 1, 1, 0, 1, -1, 1},
            {0, 2, -1, 2, -2, 2, -2, 1, -2, 0, 0, 1, -1, 1, -1, 0},
            {-2, 2, -2, 1, -2, 0, -2, -1, -2, -2, -1, 1, -1, 0, -1, -1},
            {-2, 0, -2, -1, -2, -2, -1, -2, 0, -2, -1, 0, -1, -1, 0, -1}
    };
    /**
     * Edges of a water cell for each view slot 0..8, four values per side case of findOpenSide
     * (0 neither, 1 right, 2 left, 3 both): left edge at the top, right edge at the top, left
     * edge at the bottom, right edge at the bottom, in percent of the cell width.
     */
    public static final byte[][] straightCorners = new byte[9][];
    public static final byte[][] diagonalCorners = new byte[9][];
    /**
     * Four cumulative % weights per terrain 0..7 for the ground sprites.
     */
    public static final byte[] spriteWeights = new byte[32];
    /**
     * Indexed [row][sky type]; sky types: 0 night, 1 day, 2..4 dawn, 5..7 dusk. Rows 8/9 are the
     * top sky gradient, rows 10/11 the lower one.
     */
    public static final int[][] skyColors = new int[12][];
    /**
     * Indexed [row][phase] with the sky types' phases: rows 0..3 ground, rows 4..7 water.
     */
    public static final int[][] shadeTable = new int[][]{
            {0x101820, 0x6a8a3a, 0x4a5a3a, 0x6a6a3a, 0x7a7a4a, 0x7a6a3a, 0x6a5a3a, 0x3a3a2a},
            {0x18201a, 0x4a6a2a, 0x3a4a2a, 0x4a4a2a, 0x5a5a3a, 0x5a4a2a, 0x4a3a2a, 0x2a2a1a},
            {0x202818, 0x7a9a4a, 0x5a6a4a, 0x7a7a4a, 0x8a8a5a, 0x8a7a4a, 0x7a6a4a, 0x4a4a3a},
            {0x080c08, 0x3a5a1a, 0x2a3a1a, 0x3a3a1a, 0x4a4a2a, 0x4a3a1a, 0x3a2a1a, 0x1a1a0a},
            {0x081030, 0x3a6aba, 0x2a4a8a, 0x4a5a9a, 0x5a6aaa, 0x5a5a9a, 0x4a4a8a, 0x1a2a5a},
            {0x040820, 0x2a5aaa, 0x1a3a7a, 0x3a4a8a, 0x4a5a9a, 0x4a4a8a, 0x3a3a7a, 0x0a1a4a},
            {0x0c1438, 0x4a7aca, 0x3a5a9a, 0x5a6aaa, 0x6a7aba, 0x6a6aaa, 0x5a5a9a, 0x2a3a6a},
            {0x020410, 0x1a4a9a, 0x0a2a6a, 0x2a3a7a, 0x3a4a8a, 0x3a3a7a, 0x2a2a6a, 0x000a3a}
    };
    /**
     * Text ids of the eight direction names, indexed as adjacencyTable numbers them.
     */
    public static final int[] directionNames = new int[]{260, 261, 262, 263, 264, 265, 266, 267};
    /**
     * Text ids of the things found, one after another.
     */
    public static final int[] lootTable = new int[]{270, 271, 272, 273, 274, 275, 276, 277, 278, 279};
    /**
     * Indexed by action code: the text id of its name and its sprite.
     */
    public static final int[] itemNameIds = new int[70];
    public static final short[] actionSprites = new short[70];
    /**
     * Sprites by pending action 0..7, 8 for the rest; by cell kind 0..7.
     */
    public static final short[] statusIcons = new short[]{110, 111, 112, 113, 114, 115, 116, 117, 118};
    public static final short[] sideIcons = new short[]{120, 121, 122, 123, 124, 125, 126, 127};
    /**
     * spriteGroups indexes for the ground bands 0..10, nearest last.
     */
    public static final short[] bandIcons = new short[]{25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
    /**
     * Each group is a flat list of dx, dy, sprite id triples.
     */
    public static final short[][] spriteGroups = new short[36][];
    /**
     * The 5x5 windows around the cursor for the diagonal facings 1, 3, 5 and 7, one label a cell;
     * the rotated layouts hold the same labels as they lie in the view.
     */
    public static final byte[][] cellLayout1 = layout();
    /**
     * All eight layouts are the same array, so a change to one shows in all.
     */
    public static final byte[][] cellLayout3 = cellLayout1;
    public static final byte[][] cellLayout5 = cellLayout1;
    public static final byte[][] cellLayout7 = cellLayout1;
    public static final byte[][] rotatedLayout1 = cellLayout1;
    public static final byte[][] rotatedLayout3 = cellLayout1;
    public static final byte[][] rotatedLayout5 = cellLayout1;
    public static final byte[][] rotatedLayout7 = cellLayout1;

    static {
        // Four groups of four, one per side case. In case 0 (30, 70, 20, 80) the cell is 40% wide
        // at the top and 60% at the bottom. An open right side (case 1) pushes both right edges to
        // 100.
        byte[] sides = new byte[]{30, 70, 20, 80, 30, 100, 20, 100, 0, 70, 0, 80, 0, 100, 0, 100};
        // Every slot of both tables shares this one array, so a write to one entry changes them
        // all.
        for (int i = 0; i < 9; i++) {
            straightCorners[i] = sides;
            diagonalCorners[i] = sides;
        }
        // Every terrain gets the same four weights, 40, 30, 20 and 10, which sum to 100.
        for (int i = 0; i < 8; i++) {
            spriteWeights[i * 4] = 40;
            spriteWeights[i * 4 + 1] = 30;
            spriteWeights[i * 4 + 2] = 20;
            spriteWeights[i * 4 + 3] = 10;
        }
        // Rows 0..7 stay 0, black, for every sky type.
        for (int i = 0; i < 8; i++) {
            skyColors[i] = new int[8];
        }
        skyColors[8] = new int[]{0x000010, 0x2060c0, 0x202050, 0x604070, 0x4070b0, 0x4060a0, 0x503060, 0x101030};
        skyColors[9] = new int[]{0x101030, 0x80b0f0, 0x603050, 0xc07060, 0xa0c0e0, 0xa0a0c0, 0xc06040, 0x402040};
        // Row 10 repeats row 9, so the lower gradient starts on the colour where the upper one
        // ends.
        skyColors[10] = new int[]{0x101030, 0x80b0f0, 0x603050, 0xc07060, 0xa0c0e0, 0xa0a0c0, 0xc06040, 0x402040};
        skyColors[11] = new int[]{0x202040, 0xc0d8f0, 0xc06040, 0xf0b070, 0xd0e0f0, 0xe0c0a0, 0xf09050, 0x603040};
        // For example, action 3 has name text 303 and sprite 403.
        for (int i = 0; i < 70; i++) {
            itemNameIds[i] = 300 + i;
            actionSprites[i] = (short) (400 + i);
        }
        // Each group holds one triple: sprite 470 plus the group number at offset 0, 0. Group 25
        // draws sprite 495.
        for (int i = 0; i < spriteGroups.length; i++) {
            spriteGroups[i] = new short[]{0, 0, (short) (470 + i)};
        }
    }

    private GameAssets() {
    }

    /**
     * Labels 0..24 run row by row. Label 12 is the centre cell, at row 2, column 2.
     */
    private static byte[][] layout() {
        byte[][] cells = new byte[5][5];
        for (int i = 0; i < 25; i++) {
            cells[i / 5][i % 5] = (byte) i;
        }
        return cells;
    }

    /**
     * The music stops; the next track is opened when the view changes.
     */
    public static void stopSounds() {
        Menu.stop();
    }

    /**
     * The level is won, which ends the game.
     */
    public static void winLevel() {
        Game.endGame();
    }

    /**
     * The board asks for its screen to be painted again.
     */
    public static void refresh() {
        Game.canvas.repaint();
    }

    /**
     * The level's own overlay art; the art is missing, so nothing is drawn over the view.
     */
    public static void renderAssets(javax.microedition.lcdui.Graphics g) {
    }
}
