import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BoardRenderer extends BaseCanvas {

    private static boolean[] ifFog;

    private static short bonus;

    public static final short[] barrackIds = {321, 320, 322};

    public static final short[] altIconIds = {324, 326, 333};

    public static final short[] ballistaIcons = {331, 338, 336};

    public static int coinCount;

    public static boolean compactMap;

    // Ids tracked in claim group 0
    private static int[] levelCounts = {-1, -1, -1, -1, -1, -1, -1, -1};
    // Countdown per slot of group 0: set to 2 when claimed, the slot is freed when it reaches 0 away from the player
    private static byte[] levelTypes = {0, 0, 0, 0, 0, 0, 0, 0};
    // Ids tracked in claim group 2
    private static int[] ghostIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    // Countdown per slot of group 2: set to 2 when claimed, the slot is freed when it reaches 0 away from the player
    private static byte[] ghostTimers = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int lastIndex;

    // Cell lists (x + y * mapWidth, terminated by -1) whose cells get a marker icon drawn
    private static short[] cellListA;
    private static short[] cellListB;
    private static short[] cellListC;
    private static short[] blockTiles;
    private static short[] cellListE;
    private static short[] cellListF;

    private static boolean ambushWarned;
    private static boolean typeTwoHintShown;
    private static boolean typeOneHintShown;
    public static boolean turnReady;

    public static int gamePhase;
    public static byte[] dataBytes;
    public static int sceneId;
    public static Random random;
    public static int[] lastFoundIndex;

    public static byte[] board;          // dimensions: [mapWidth * mapHeight]
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte playerX;
    public static byte playerY;
    public static final int[][] adjacencyTable;
    public static byte dayPhase;
    public static byte[] entityTypes;     // entity types
    public static byte[] gridB;         // entity columns (x)
    public static byte[] gridC;         // entity rows (y)
    public static boolean[] cellUsed;     // entity flags (isActive)
    public static byte[] cellSubA;        // columns (x) of the ids tracked in claim group 0
    public static byte[] cellSubB;        // rows (y) of the ids tracked in claim group 0
    public static byte[] cellMarks;      // marker icon per neighbouring tile
    public static short[] cellSprites;    // icon per neighbouring tile
    public static byte cursorX2;
    public static byte cursorY2;

    // Checks the eight tiles around the player: when not drawing, collects marks, icons and messages for them;
    // when drawing, paints their markers.
    private static void renderOverlay(boolean drawing, Graphics graphics) {
        // Starts at -1 so the first increment gives slot 0.
        byte entryIndex = -1;
        // Only the collecting pass resets the arrays, so the drawing pass leaves the marks and
        // icons gathered earlier untouched.
        if (!drawing) {
            for (int i = 0; i < cellMarks.length; i++) {
                cellMarks[i] = -1;
            }
            for (int i = 0; i < cellSprites.length; i++) {
                cellSprites[i] = -1;
            }
        }

        for (int offsetX = -1; offsetX < 2; offsetX++) {
            for (int offsetY = -1; offsetY < 2; offsetY++) {
                // Runs for all nine offsets, including out-of-map ones and the player's own tile,
                // so the slot for (offsetX, offsetY) is always (offsetX + 1) * 3 + (offsetY + 1).
                // For example, offsetX = -1 and offsetY = 1 give slot 2, and slot 4 is never
                // written.
                entryIndex++;
                if (playerX + offsetX >= 0 && playerX + offsetX < mapWidth
                        && playerY + offsetY >= 0 && playerY + offsetY < mapHeight
                        && !(offsetX == 0 && offsetY == 0)) 
                {

                    int result = markEntityState((byte) (playerX + offsetX), (byte) (playerY + offsetY), 13, 57344);
                    if (findEntityWithState(
                            (byte) (playerX + offsetX),
                            (byte) (playerY + offsetY),
                            1,
                            1) && gamePhase == -1
                    ) {
                        if (!drawing) {
                            String[] result0 = new String[1];
                            // adjacencyTable is indexed row by offsetY and column by offsetX, the
                            // reverse of the loop nesting.
                            result0[0] = SpriteDraw.lookup(GameAssets.messages[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            cellMarks[entryIndex] = 102;
                            if (!claimSlot(lastFoundIndex[0], 0)) {
                                addMessage(100, result0, 65);
                            }
                        } else {
                            // Centre of the neighbour's 9-pixel cell relative to the view origin:
                            // tile 5 with cursorX2 = 2 gives (5 - 2) * 9 + 4 = 31.
                            SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 102, graphics);
                        }
                    }
                    else if (findEntityOfKind(
                            (byte) (playerX + offsetX),
                            (byte) (playerY + offsetY),
                            2) && !ambushWarned
                    ) {
                        if (!drawing) {
                            String[] result1 = new String[1];
                            result1[0] = SpriteDraw.lookup(GameAssets.messages[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            cellMarks[entryIndex] = 98;
                            if (!claimSlot(lastFoundIndex[0], 0)) {
                                addMessage(96, result1, 79);
                            }
                            markRevealed((byte) (playerX + offsetX), (byte) (playerY + offsetY));
                            cellSprites[entryIndex] = 201;
                        } else {
                            SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 98, graphics);
                        }
                    }
                    else if (findEntityOfKind(
                            (byte) (playerX + offsetX),
                            (byte) (playerY + offsetY),
                            6) && !isBlockedAt(
                                    (byte) (playerX + offsetX),
                                    (byte) (playerY + offsetY), 6)
                    ) {
                        String[] result2;
                        if (!drawing) {
                            result2 = new String[1];
                            result2[0] = SpriteDraw.lookup(GameAssets.messages[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            cellMarks[entryIndex] = 98;
                            if (!claimSlot(lastFoundIndex[0], 0)) {
                                addMessage(127, result2, 79);
                            }
                            markRevealed((byte) (playerX + offsetX), (byte) (playerY + offsetY));
                        } else {
                            SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 98, graphics);
                        }
                    }
                    else if (findEntityOfKind(
                            (byte) (playerX + offsetX),
                            (byte) (playerY + offsetY),
                            5) && !isBlockedAt(
                                    (byte) (playerX + offsetX),
                                    (byte) (playerY + offsetY), 5)
                    ) {
                        String[] result5;
                        if (!drawing) {
                            result5 = new String[1];
                            result5[0] = SpriteDraw.lookup(GameAssets.messages[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            cellMarks[entryIndex] = -1;
                            if (!claimSlot(lastFoundIndex[0], 0)) {
                                addMessage(226, result5, 79);
                            }
                            markRevealed((byte) (playerX + offsetX), (byte) (playerY + offsetY));
                        } else {
                            SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 98, graphics);
                        }
                    } else if (
                            result != 0 && result != 1 && result != 2 && result != 4
                            || isHazardous((byte) (playerX + offsetX), (byte) (playerY + offsetY)) && !drawing) {

                        // Only the first active entity on the tile is handled
                        for (int ei = 0; ei < entityTypes.length; ei++) {
                            if (gridB[ei] != playerX + offsetX || gridC[ei] != playerY + offsetY || !cellUsed[ei]) {
                                continue;
                            }

                            String[] result3;
                            // result8 is the player's tile and result9 the neighbour, from the
                            // same call getTileColor uses as the terrain value. Types 0, 3 and 4
                            // mark a neighbour only when the player is on terrain 0, 3 or 7 and
                            // the neighbour is on 0 or 3.
                            int result8 = markEntityState(playerX, playerY, 0, 7);
                            int result9 = markEntityState((byte) (playerX + offsetX), (byte) (playerY + offsetY), 0, 7);
                            result3 = new String[1];
                            result3[0] = SpriteDraw.lookup(GameAssets.messages[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            switch (entityTypes[ei]) {
                                case 0:
                                case 4:
                                    if ((result8 == 0 || result8 == 3 || result8 == 7)
                                            && (result9 == 0 || result9 == 3)) {
                                        if (!drawing) {
                                            cellMarks[entryIndex] = 98;
                                            if (!claimSlot(ei, 2)) {
                                                addMessage(84, result3, 79);
                                            }
                                            // Types 0 and 4 share the terrain test but get
                                            // different icons.
                                            cellSprites[entryIndex] = entityTypes[ei] == 0 ? (short) 103 : (short) 109;
                                        } else {
                                            SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 98, graphics);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (!drawing) {
                                        cellMarks[entryIndex] = 99;
                                        if (!claimSlot(ei, 2)) {
                                            addMessage(188, result3, 28);
                                        }
                                        cellSprites[entryIndex] = 104;
                                        // One-time hint
                                        if (GameAssets.bonusAvailable && !typeOneHintShown) {
                                            addMessage(197, (String[]) null, -1);
                                            typeOneHintShown = true;
                                        }
                                    } else {
                                        SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 99, graphics);
                                    }
                                    break;
                                case 2:
                                    if (!drawing) {
                                        cellMarks[entryIndex] = 99;
                                        if (!claimSlot(ei, 2)) {
                                            addMessage(93, result3, 29);
                                        }
                                        cellSprites[entryIndex] = 105;
                                        // One-time hint
                                        if (GameAssets.bonusAvailable && !typeTwoHintShown) {
                                            addMessage(194, (String[]) null, -1);
                                            typeTwoHintShown = true;
                                        }
                                    } else {
                                        SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 99, graphics);
                                    }
                                    break;
                                case 3:
                                    if ((result8 == 0 || result8 == 3 || result8 == 7)
                                            && (result9 == 0 || result9 == 3)
                                            ) {
                                        if (!drawing) {
                                            cellMarks[entryIndex] = 98;
                                            if (!claimSlot(ei, 2)) {
                                                addMessage(84, result3, 79);
                                            }
                                            cellSprites[entryIndex] = 106;
                                        } else {
                                            SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 98, graphics);
                                        }
                                    }
                                    break;
                                case 5:
                                    if (!drawing) {
                                        cellMarks[entryIndex] = 99;
                                        if (!claimSlot(ei, 2)) {
                                            addMessage(94, result3, 24);
                                        }
                                        cellSprites[entryIndex] = 110;
                                    } else {
                                        SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 99, graphics);
                                    }
                                    break;
                                case 6:
                                    if (!drawing) {
                                        cellMarks[entryIndex] = 99;
                                        if (!claimSlot(ei, 2)) {
                                            addMessage(99, result3, 68);
                                        }
                                        cellSprites[entryIndex] = 107;
                                    } else {
                                        SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 99, graphics);
                                    }
                                    break;
                                case 7: {
                                    if (!drawing) {
                                        cellMarks[entryIndex] = 99;
                                        if (!claimSlot(ei, 2)) {
                                            addMessage(98, result3, 68);
                                        }
                                        cellSprites[entryIndex] = 108;
                                    } else {
                                        SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 99, graphics);
                                    }
                                    break;
                                }
                            }
                            // Leaves after the first active entity on the tile even if its type
                            // set nothing (no matching case, or the terrain test failed), so later
                            // entities on the same tile are never tried.
                            break;
                        }
                    } else if (!drawing) {
                        String[] result4 = new String[1];
                        result4[0] = SpriteDraw.lookup(GameAssets.messages[adjacencyTable[offsetY + 1][offsetX + 1]]);
                        cellMarks[entryIndex] = -1;
                        addMessage(97, result4, 78);
                        markTarget((byte) (playerX + offsetX), (byte) (playerY + offsetY));
                    } else {
                        if (result == 0 || result == 1) {
                            SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 95, graphics);
                        } else {
                            SpriteDraw.draw((playerX + offsetX - cursorX2) * 9 + 4, (playerY + offsetY - cursorY2) * 9 + 4, 96, graphics);
                        }
                        // Same outline rule as in drawTile: only when bit 2 of the board cell is
                        // clear.
                        if ((board[playerX + offsetX + (playerY + offsetY) * mapWidth] & 2) == 0) {
                            drawSquareOutline((playerX + offsetX - cursorX2) * 9, (playerY + offsetY - cursorY2) * 9, 9, graphics);
                        }
                    }
                }
            }
        }
    }

    // Returns true if the id is already tracked in the given group (refreshing its timer);
    // otherwise claims a free slot for it and returns false.
    private static boolean claimSlot(int id, int kind) {
        switch (kind) {
            case 0: {
                for (int i = 0; i < levelCounts.length; i++) {
                    if (levelCounts[i] == id) {
                        levelTypes[i] = 2;
                        return true;
                    }
                }

                for (int i = 0; i < levelCounts.length; i++) {
                    // -1 marks a free slot; a newly claimed id always starts with a timer of 2.
                    if (levelCounts[i] == -1) {
                        levelCounts[i] = id;
                        levelTypes[i] = 2;
                        return false;
                    }
                }
                break;
            }

            case 2:
                for (int i = 0; i < ghostIds.length; i++) {
                    if (ghostIds[i] == id) {
                        ghostTimers[i] = 2;
                        return true;
                    }
                }

                for (int i = 0; i < ghostIds.length; i++) {
                    if (ghostIds[i] == -1) {
                        ghostIds[i] = id;
                        ghostTimers[i] = 2;
                        return false;
                    }
                }
                break;
        }

        // Reached only when all eight slots of the group are taken. The id is then not tracked and
        // the caller treats it as new, so its message is added again on every pass.
        return false;
    }

    // Counts down the claimed slots; a slot whose entity stands on the player's tile is kept, others are freed
    private static void decayTimers() {
        // A timer of 2 survives one call and reaches 0 on the second unless claimSlot refreshes it
        // in between. At 0 the slot is kept with timer 1 only while the tracked entity stands on
        // the player's tile. Group 0 reads positions from cellSubA/cellSubB, group 2 from
        // gridB/gridC.
        for (int i = 0; i < levelTypes.length; i++) {
            if (levelTypes[i] > 0) {
                levelTypes[i]--;
                if (levelTypes[i] == 0) {
                    // levelCounts[i] is a valid index here: in this file a slot's timer is set
                    // above 0 only together with its id, and the id is cleared only when the timer
                    // reaches 0.
                    if (cellSubA[levelCounts[i]] == playerX
                        && cellSubB[levelCounts[i]] == playerY) {

                        levelTypes[i] = 1;
                    } else {
                        levelCounts[i] = -1;
                    }
                }
            }
        }

        for (int i = 0; i < ghostTimers.length; i++) {
            if (ghostTimers[i] > 0) {
                ghostTimers[i]--;
                if (ghostTimers[i] == 0) {
                    if (gridB[ghostIds[i]] == playerX && gridC[ghostIds[i]] == playerY) {
                        ghostTimers[i] = 1;
                    } else {
                        ghostIds[i] = -1;
                    }
                }
            }
        }
    }

    private static int getTileColor(byte x, byte y) {
        int terrain = markEntityState(x, y, 0, 7);
        return colorForTerrain(terrain);
    }

    private static int getShadeForTile(byte x, byte y, boolean isA, boolean isB) {
        int terrain = markEntityState(x, y, 0, 7);
        return shadeForTerrain(terrain, isA, isB);
    }

    // Base RGB colour for a terrain type
    private static int colorForTerrain(int terrain) {
        switch (terrain) {
            case 0: return 10400556;
            case 1:
            case 2: return 6846740;
            case 3: return 11769900;
            case 4:
            case 5: return 6177292;
            case 6: return 8947848;
            case 7: return 7423;
            default: return 0;
        }
    }

    // Looks up a shade for a terrain type from the table, by the current day phase
    private static int shadeForTerrain(int terrain, boolean isA, boolean isB) {
        // dayPhase 5–7 map to columns 2–4, 8–16 to column 1, 17–19 to columns 5–7, and any other
        // value to column 0.
        int phase = 0;
        
        // Convert dayPhase to a column of the shade table
        if (dayPhase == 5) phase = 2;
        else if (dayPhase == 6) phase = 3;
        else if (dayPhase == 7) phase = 4;
        else if (dayPhase == 17) phase = 5;
        else if (dayPhase == 18) phase = 6;
        else if (dayPhase == 19) phase = 7;
        else if (dayPhase > 7 && dayPhase < 17) phase = 1;
        else phase = 0;
        
        // isB selects the first row of a pair, otherwise the second; isA selects the first pair.
        // Terrain 0–5 use rows 0–3 and terrain 7 uses rows 4–7. For example, terrain 7 with isA
        // and isB false at dayPhase 18 reads shadeTable[7][6]. Terrain 6 and unknown values return
        // 0.
        int index = isB ? 0 : 1;
        
        switch (terrain) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return isA ? GameAssets.shadeTable[index][phase] : GameAssets.shadeTable[index + 2][phase];
            case 7:
                return isA ? GameAssets.shadeTable[index + 4][phase] : GameAssets.shadeTable[index + 6][phase];
            default: 
                return 0;
        }
    }

    // Draws one 9x9 map cell with its terrain colour, bevel and marker icon
    private static void drawTile(byte x, byte y, int originX, int originY, Graphics graphics) {
        int color;
        // Bit 1 of the board cell selects the terrain colour. Without it the cell is filled black
        // and no bevel or highlight is drawn.
        if ((board[x + y * mapWidth] & 1) != 0) {
            color = getTileColor(x, y);
        } else {
            color = 0;
        }

        // Get 8bit/channel color values from color code
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0x00FF00) >> 8;
        int b = color & 0x0000FF;

        graphics.setColor(color);
        graphics.fillRect((x - originX) * 9, (y - originY) * 9, 9, 9);

        if ((board[x + y * mapWidth] & 1) != 0) {
            // Top and right edges use 1.25 times the base; a component can pass 255 here (240
            // becomes 300), so each goes through clampColor.
            r = r + (r >> 2);
            g = g + (g >> 2);
            b = b + (b >> 2);
            graphics.setColor(clampColor(r), clampColor(g), clampColor(b));
            // The light lines share the top-right corner pixel and the dark lines stay one pixel
            // short of it. The top-left and bottom-right corner pixels keep the fill colour.
            graphics.drawLine(
                (x - originX) * 9 + 1, (y - originY) * 9,
                (x - originX) * 9 + 9 - 1, (y - originY) * 9
            );
            graphics.drawLine(
                (x - originX) * 9 + 9 - 1, (y - originY) * 9,
                (x - originX) * 9 + 9 - 1, (y - originY) * 9 + 9 - 2
            );

            // Halves the already brightened value, so the bottom and left edges end near 0.62 of
            // the base: 200 becomes 250, then 125.
            r = r - (r >> 1);
            g = g - (g >> 1);
            b = b - (b >> 1);
            graphics.setColor(clampColor(r), clampColor(g), clampColor(b));
            graphics.drawLine(
                (x - originX) * 9, (y - originY) * 9 + 9 - 1,
                (x - originX) * 9 + 9 - 2, (y - originY) * 9 + 9 - 1
            );
            graphics.drawLine(
                (x - originX) * 9, (y - originY) * 9 + 1,
                (x - originX) * 9, (y - originY) * 9 + 9 - 2
            );
        }

        // Marker icon from the first list that holds this cell
        for (int i = 0; i < cellListA.length && cellListA[i] != -1; i++) {
            // Lists are checked in order A, B, blockTiles, C, E, then the ambush marker, then F.
            // The first hit returns, so a cell in several lists shows only the earliest icon.
            // Cells are stored as x + y * mapWidth: x = 3, y = 2 on a 10-wide map is 23.
            if (cellListA[i] == x + y * mapWidth) {
                SpriteDraw.draw((x - originX) * 9 + 4, (y - originY) * 9 + 4, 95, graphics);
                // Only lists A, B, blockTiles and C add the outline, and only when bit 2 of the
                // board cell is clear.
                if ((board[x + y * mapWidth] & 2) == 0) {
                    drawSquareOutline((x - originX) * 9, (y - originY) * 9, 9, graphics);
                }
                return;
            }
        }

        for (int i = 0; i < cellListB.length && cellListB[i] != -1; i++) {
            if (cellListB[i] == x + y * mapWidth) {
                SpriteDraw.draw((x - originX) * 9 + 4, (y - originY) * 9 + 4, 96, graphics);
                if ((board[x + y * mapWidth] & 2) == 0) {
                    drawSquareOutline((x - originX) * 9, (y - originY) * 9, 9, graphics);
                }
                return;
            }
        }

        for (int i = 0; i < blockTiles.length && blockTiles[i] != -1; i++) {
            if (blockTiles[i] == x + y * mapWidth) {
                SpriteDraw.draw((x - originX) * 9 + 4, (y - originY) * 9 + 4, 101, graphics);
                if ((board[x + y * mapWidth] & 2) == 0) {
                    drawSquareOutline((x - originX) * 9, (y - originY) * 9, 9, graphics);
                }
                return;
            }
        }

        for (int i = 0; i < cellListC.length && cellListC[i] != -1; i++) {
            if (cellListC[i] == x + y * mapWidth) {
                SpriteDraw.draw((x - originX) * 9 + 4, (y - originY) * 9 + 4, 100, graphics);
                if ((board[x + y * mapWidth] & 2) == 0) {
                    drawSquareOutline((x - originX) * 9, (y - originY) * 9, 9, graphics);
                }
                return;
            }
        }

        for (int i = 0; i < cellListE.length && cellListE[i] != -1; i++) {
            if (cellListE[i] == x + y * mapWidth) {
                SpriteDraw.draw((x - originX) * 9 + 4, (y - originY) * 9 + 4, 94, graphics);
                return;
            }
        }

        // Drawn at the group 0 position of lastIndex, and only while turnReady is false.
        if (ambushWarned && !turnReady && cellSubA[lastIndex] == x
            && cellSubB[lastIndex] == y) {

            SpriteDraw.draw((x - originX) * 9 + 4, (y - originY) * 9 + 4, 97, graphics);
            return;
        }

        // Unlike the lists above, F is scanned to its full length, and -1 entries are skipped
        // rather than ending the scan.
        for (int i = 0; i < cellListF.length; i++) {
            if (cellListF[i] != -1 && cellListF[i] == x + y * mapWidth) {
                SpriteDraw.draw((x - originX) * 9 + 4, (y - originY) * 9 + 4, 98, graphics);
                return;
            }
        }
    }

    private static void drawSquareOutline(int x, int y, int size, Graphics graphics) {
        graphics.setColor(14561842); // 0xDE3232
        // drawRect covers width + 1 pixels, so size - 1 keeps the outline inside a size-pixel
        // cell.
        graphics.drawRect(x, y, size - 1, size - 1);
    }
}
