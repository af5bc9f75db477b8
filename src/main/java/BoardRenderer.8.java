import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardRenderer extends BaseCanvas {
    private static short[] bonusX;
    private static short[] bonusY;
    private static boolean[] bonusAppeared;
    private static boolean[] bonusIsAlternative;
    private static short bonus;
    public static final short[] barrackIds = {321, 320, 322};
    public static final short[] archerIcons = {323, 325, 327};
    public static final short[] cornerSprites = {328, 335};
    public static final short[] bonusIds = {329, 334};
    public static final short[] ballistaIcons = {331, 338, 336};
    private static boolean evilElf2;
    private static boolean flagSugarCane;
    public static int stepCounter;
    public static int tickCounter;
    private static short[] occupiedCells = new short[7];
    private static int[] fadeOffsets = new int[4];
    public static int frameCounter;
    public static boolean statusFlag;
    private static boolean timerHidden;
    private static int selectedItemIndex;
    private static int targetIndex;
    private static short[] cellListA;
    private static short[] cellListB;
    private static short[] cellListC;
    private static short[] blockTiles;
    private static short[] cellListE;
    private static short[] cellListF;
    private static boolean fadeActive;
    private static byte flagStep;
    private static boolean waterBlocked;
    private static boolean ambushWarned;
    public static boolean turnAborted;
    public static boolean playerHidden;
    public static int eventState;
    public static byte[] dataBytes;
    public static final short[] bonusAnimationsAlternative;
    public static final short[] bonusAnimations;
    public static long stateTimer;
    public static int pixelX;
    public static int pixelY;
    public static int dyingTimer;
    public static int menuItemWidth;
    public static int menuItemHeight;
    public static byte[] gridArray;
    public static byte gridWidth;
    public static byte gridHeight;
    public static byte playerPositionX;
    public static byte playerPositionY;
    public static byte scrollX;
    public static final int[][] cursorIndices;
    public static final int[] iconIds;
    public static int elapsedTime;
    public static byte hour;
    public static boolean[] cellUsed;
    public static boolean drawMenuItems;
    public static byte[] cellSubA;
    public static byte[] cellSubB;
    public static byte[] actionTypes;
    public static Image backBuffer;
    public static Image backgroundImage;
    public static boolean smallColorBox;
    public static boolean drawSnakeScene;
    public static int playerHealth;
    public static byte healthBonus;
    public static int canvasNarrow;
    public static boolean playerKilled;
    public static byte queueIndex;
    public static byte queueCount;
    public static int playerLeft;
    public static byte[] menuItems;
    public static boolean canvasTransparent;
    public static final byte[][] tileOffsets;
    public static final int[][] playerSprites;
    public static final int[] playerNeutral;
    private static byte enemyMode;

    private static void drawStatusBar(Graphics g) {
        int digitWidth = SpriteDraw.getSpriteSize(178, 2);

        // Draw a thin black line.
        g.setColor(0x000000);
        g.drawLine(0, 147, 132, 147);

        // Draw the HUD's nine-slice frame.
        int spriteLeft = SpriteDraw.getSpriteSize(191, 2);
        int spriteCenter = SpriteDraw.getSpriteSize(193, 2);
        int spriteRight = SpriteDraw.getSpriteSize(194, 2);
        int spriteEndLeft = SpriteDraw.getSpriteSize(192, 2);

        // The +1 overfills the gap between the caps. The right cap drawn afterwards covers any
        // overshoot. With caps 10, 10 and 20 wide and centres 8 wide: (132-40)/8+1 is 12 tiles.
        int nCenters = (132 - spriteLeft - spriteRight - spriteEndLeft) / spriteCenter + 1;

        int yOffset = 148;
        int xOffset = 0;
        SpriteDraw.draw(xOffset, yOffset, 191, g);

        for (int i = 0; i < nCenters; i++) {
            SpriteDraw.draw(xOffset + spriteLeft + i * spriteCenter, yOffset, 193, g);
        }

        SpriteDraw.draw(132 - spriteEndLeft - spriteRight, yOffset, 194, g);
        SpriteDraw.draw(132 - spriteEndLeft, yOffset, 192, g);

        xOffset = xOffset + spriteLeft;
        int xOffset2 = 132 - spriteEndLeft - spriteRight;
        int totalWidth = xOffset2 - xOffset;
        // Draw the progress bar background.
        g.setColor(0x8B0101);

        if (canvasTransparent) {
            g.setColor(0xE23B3B);
        }

        g.fillRect(xOffset, 156, totalWidth, 7);
        g.setColor(0x5A0202);
        g.drawLine(xOffset, 156, xOffset2 - 1, 156);
        g.drawLine(xOffset, 162, xOffset2 - 1, 162);

        // Fixed point with 16 fractional bits. With health 50 and totalWidth 80: 50<<16 is
        // 3276800, /100 is 32768, *80 is 2621440, >>16 is 40 px. At health 100 the product is
        // 65536*totalWidth, well within int range.
        int progressWidth = (playerHealth << 16) / 100 * totalWidth >> 16;
        int value = playerHealth;

        if (canvasNarrow > 0 && canvasNarrow < 600 && !playerKilled) {
            // The bonus is scaled by canvasNarrow out of 600, in thousandths. With canvasNarrow
            // 300 and healthBonus 20: 1000*300/600 is 500, 20*500/1000 is 10, so value is
            // health+10. The outline and the shown number both use this value.
            value = playerHealth + healthBonus * (1000 * canvasNarrow / 600) / 1000;
            // Draw the temporary health bar.
            g.setColor(0xAC2D2D);
            g.drawRect(xOffset, 157, (value << 16) / 100 * (xOffset2 - xOffset) >> 16, 4);
        }

        // Draw the progress bar.
        if (progressWidth > 0) {
            g.setColor(0xFF0000);
            g.fillRect(xOffset, 157, progressWidth, 5);
            g.setColor(0xAC2D2D);
            g.drawLine(xOffset, 157, (xOffset + progressWidth) - 1, 157);
            g.drawLine(xOffset, 161, (xOffset + progressWidth) - 1, 161);

            // The highlight line is drawn only when the filled part is wider than 6 px.
            if (progressWidth - 5 > 1) {
                g.setColor(0xFF8A8A);
                g.drawLine(xOffset + 1, 158, (xOffset + progressWidth) - 2, 158);
            }
        }

        // Draw "value/100" centred over the bar.
        int xPercent = xOffset + (xOffset2 - xOffset >> 1) - (digitWidth << 1);
        drawNumber(xPercent, 164, value, g);
        SpriteDraw.draw(xPercent + 2 + digitWidth, 164, 188, g);
        drawNumber(xPercent + (digitWidth << 2), 164, 100, g);

        // scrollX parity picks the odd or even rows of tileOffsets, so it needs 8 rows. The loop
        // below takes the other parity.
        for (int i = scrollX % 2 == 0 ? 1 : 0; i < 8; i += 2) {
            SpriteDraw.draw(132 - spriteEndLeft + tileOffsets[i][0], yOffset + tileOffsets[i][1], 199, g);
        }

        for (int i = 0; i < 4; i++) {
            int index = (i << 1) + (scrollX % 2 == 0 ? 0 : 1);
            SpriteDraw.draw(132 - spriteEndLeft + tileOffsets[index][0], yOffset + tileOffsets[index][1],
                    playerSprites[playerNeutral[scrollX]][i], g);
        }

        // When the queue index has reached the count, the queue is used up and only the fixed slot
        // sprite is shown.
        if (queueIndex == queueCount) {
            SpriteDraw.draw(27, 162, 57, g);

            if (!isCurrentActionValid()) {
                // Cross out the action slot.
                g.setColor(0x000000);
                g.drawRect(12, 151, 29, 21);
                g.drawLine(12, 171, 40, 151);
                g.drawLine(14, 171, 42, 151);
                g.drawLine(12, 151, 40, 171);
                g.drawLine(10, 151, 39, 171);

                g.setColor(0xFF0000);
                g.drawRect(11, 150, 31, 23);
                g.drawLine(11, 172, 41, 151);
                g.drawLine(11, 150, 41, 172);
            }
        } else {
            // actionTypes holds pairs: the type at queueIndex*2 and its count at queueIndex*2+1.
            SpriteDraw.draw(27, 162, GameLevel.actionSprites[actionTypes[queueIndex * 2]], g);
            int nStars = -1;

            if (!isCurrentActionValid()) {
                // Cross out the action slot.
                g.setColor(0x000000);
                g.drawRect(12, 151, 29, 21);
                g.drawLine(12, 171, 40, 151);
                g.drawLine(14, 171, 42, 151);
                g.drawLine(12, 151, 40, 171);
                g.drawLine(10, 151, 39, 171);

                g.setColor(0xFF0000);
                g.drawRect(11, 150, 31, 23);
                g.drawLine(11, 172, 41, 151);
                g.drawLine(11, 150, 41, 172);
            } else if (actionTypes[queueIndex * 2] == 25) {
                nStars = countMenuOptions(25);
            } else if (actionTypes[queueIndex * 2] == 8) {
                nStars = countMenuOptions(8);
            } else if (actionTypes[queueIndex * 2] == 1) {
                nStars = countMenuOptions(1);
            } else if (actionTypes[queueIndex * 2] == 22) {
                nStars = countMenuOptions(22);
            } else if (actionTypes[queueIndex * 2] == 2) {
                nStars = countMenuOptions(2);
            }

            int starMark = 0 + spriteLeft - 22;

            // The count is printed for every type except those listed.
            if (actionTypes[queueIndex * 2] != 8 && actionTypes[queueIndex * 2] != 1 && actionTypes[queueIndex * 2] != 23
                && actionTypes[queueIndex * 2] != 16 && actionTypes[queueIndex * 2] != 4 && actionTypes[queueIndex * 2] != 25
                && actionTypes[queueIndex * 2] != 13 && actionTypes[queueIndex * 2] != 10 && actionTypes[queueIndex * 2] != 17
                && actionTypes[queueIndex * 2] != 15) {
                // Single digits are shifted one digit right. starMark then moves left past the
                // printed count so the markers do not overlap it.
                drawNumber(starMark + (actionTypes[queueIndex * 2 + 1] < 10 ? digitWidth : 0), 166, actionTypes[queueIndex * 2 + 1], g);
                starMark -= actionTypes[queueIndex * 2 + 1] < 10 ? digitWidth : digitWidth << 1;
            }

            if (nStars > -1) {
                // The markers run leftward, 4 px apart, starting at starMark.
                for (int k = 0; k < nStars; k++) {
                    g.setColor(0x999999);
                    g.fillRect(starMark - 4 * k, 169, 3, 3);
                    g.setColor(0x000000);
                    g.drawRect(starMark - 4 * k, 169, 3, 3);
                }
            }
        }
    }

    // Draws the number with digit sprites, right to left from the centred start.
    private static void drawNumber(int x, int y, int number, Graphics g) {
        int digitWidth = SpriteDraw.getSpriteSize(178, 2);
        // Starts at the rightmost digit and steps left one digitWidth per digit. For 123 with
        // digitWidth 4 the start is 4*1-2 = 2, so the digits land at x+2, x-2 and x-6. The length
        // counts every character of the decimal string.
        int offset = digitWidth * (String.valueOf(number).length() >> 1) - (digitWidth >> 1);

        // Zero needs its own case because the loop below never runs for 0.
        if (number == 0) {
            SpriteDraw.draw(x + offset, y, 187, g);
        } else {
            while (number != 0) {
                int digit = number % 10;
                // Digits 1 to 9 map to sprites 178 to 186, and zero maps to 187.
                SpriteDraw.draw(x + offset, y, digit != 0 ? 177 + digit : 187, g);
                number /= 10;
                offset -= digitWidth;
            }
        }
    }

    private static void drawCursorDot(Graphics g) {
        int currentRegion = cellFlag(playerPositionX, playerPositionY, 0, 7);
        if (dyingTimer != -1 && (currentRegion == 0 || currentRegion == 3 || currentRegion == 7) && !turnAborted
            && !playerHidden) {
            // Fades from black toward white as dyingTimer falls from 600 to 0. At 300 this gives
            // 1000*300*255/600/1000 = 127. A dyingTimer below zero would exceed 255, hence the
            // clamp.
            int brightness = 1000 * (600 - dyingTimer) * 0xFF / 600 / 1000;

            if (brightness > 0xFF) {
                brightness = 0xFF;
            }

            g.setColor(brightness, brightness, brightness);
            // pixelX and pixelY carry 8 fractional bits.
            g.fillRect(0 + (pixelX >> 8), 0 + (pixelY >> 8), 1, 1);
        }
    }

    private static void drawBoard2(Graphics g) {
        // The cell size is the smaller fit minus one, but never below 1. A 10x12 grid gives
        // min(13,14)-1, which is 12. That makes the board 120x144 at left 6 and top
        // (176-144-15)>>1 = 8, leaving 15 px for the bar.
        int cellWidth = 132 / gridWidth;
        int cellHeight = 176 / gridHeight;
        int cellSize;

        if (cellWidth < cellHeight) {
            cellSize = cellWidth;
        } else {
            cellSize = cellHeight;
        }

        if (--cellSize <= 0) {
            cellSize = 1;
        }

        int boardWidth = cellSize * gridWidth;
        int boardHeight = cellSize * gridHeight;
        int left = 132 - boardWidth >> 1;
        int top = 176 - boardHeight - 15 >> 1;
        byte occupiedCount = 0;

        // Cleared every frame. blockTiles, cellListC and the ambush target together fill at most 7
        // slots, or the index runs past the array.
        for (int i = 0; i < occupiedCells.length; i++) {
            occupiedCells[i] = -1;
        }

        // Revealed cells get their colour, the rest stays black.
        for (byte x = 0; x < gridWidth; x++) {
            for (byte y = 0; y < gridHeight; y++) {
                int color;

                // Bit 0 marks a revealed cell. Bit 1 is tested below, and the mark is drawn while
                // bit 1 is clear.
                if ((gridArray[x + y * gridWidth] & 1) != 0) {
                    color = cellColor(x, y);
                } else {
                    color = 0;
                }

                g.setColor(color);
                g.fillRect(x * cellSize + left, y * cellSize + top, cellSize, cellSize);
            }
        }

        // Each cell list ends at its first -1 entry or at its array length. Entries are cell
        // indices x + y*gridWidth.
        for (int i = 0; i < cellListA.length && cellListA[i] != -1; i++) {
            int y = cellListA[i] / gridWidth;
            int x = cellListA[i] % gridWidth;
            SpriteDraw.draw(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 95, g);

            if ((gridArray[x + y * gridWidth] & 2) == 0) {
                drawUnvisitedMark(x * cellSize + left + (cellSize >> 1) - 4, y * cellSize + top + (cellSize >> 1) - 4, 9, g);
            }
        }

        for (int i = 0; i < cellListB.length && cellListB[i] != -1; i++) {
            int y = cellListB[i] / gridWidth;
            int x = cellListB[i] % gridWidth;
            SpriteDraw.draw(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 96, g);

            if ((gridArray[x + y * gridWidth] & 2) == 0) {
                drawUnvisitedMark(x * cellSize + left + (cellSize >> 1) - 4, y * cellSize + top + (cellSize >> 1) - 4, 9, g);
            }
        }

        for (int i = 0; i < blockTiles.length && blockTiles[i] != -1; i++) {
            int y = blockTiles[i] / gridWidth;
            int x = blockTiles[i] % gridWidth;
            SpriteDraw.draw(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 101, g);

            if ((gridArray[x + y * gridWidth] & 2) == 0) {
                drawUnvisitedMark(x * cellSize + left + (cellSize >> 1) - 4, y * cellSize + top + (cellSize >> 1) - 4, 9, g);
            }

            occupiedCells[occupiedCount] = (short) (x + y * gridWidth);
            occupiedCount++;
        }

        for (int i = 0; i < cellListC.length && cellListC[i] != -1; i++) {
            int y = cellListC[i] / gridWidth;
            int x = cellListC[i] % gridWidth;
            SpriteDraw.draw(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 100, g);

            if ((gridArray[x + y * gridWidth] & 2) == 0) {
                drawUnvisitedMark(x * cellSize + left + (cellSize >> 1) - 4, y * cellSize + top + (cellSize >> 1) - 4, 9, g);
            }

            occupiedCells[occupiedCount] = (short) (x + y * gridWidth);
            occupiedCount++;
        }

        for (int i = 0; i < cellListE.length && cellListE[i] != -1; i++) {
            int y = cellListE[i] / gridWidth;
            int x = cellListE[i] % gridWidth;
            SpriteDraw.draw(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 94, g);
        }

        if (ambushWarned && !playerHidden) {
            byte targetX = cellSubA[targetIndex];
            byte targetY = cellSubB[targetIndex];
            SpriteDraw.draw(targetX * cellSize + left + (cellSize >> 1), targetY * cellSize + top + (cellSize >> 1), 97, g);
            // This is the last write, so occupiedCount is not advanced.
            occupiedCells[occupiedCount] = (short) (targetX + targetY * gridWidth);
        }

        // These markers are only drawn on cells not already taken above.
        for (int i = 0; i < cellListF.length; i++) {
            boolean free = true;

            if (cellListF[i] != -1) {
                int y = cellListF[i] / gridWidth;
                int x = cellListF[i] % gridWidth;

                for (int j = 0; j < occupiedCells.length; j++) {
                    if (occupiedCells[j] == x + y * gridWidth) {
                        free = false;
                        break;
                    }
                }

                if (free) {
                    SpriteDraw.draw(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 98, g);
                }
            }
        }

        SpriteDraw.draw(playerPositionX * cellSize + left + (cellSize >> 1), playerPositionY * cellSize + top + (cellSize >> 1), iconIds[scrollX], g);

        // With one-pixel cells the bottom bar is widened by 30 px, 15 on each side, and the frame
        // is skipped.
        if (cellSize == 1) {
            boardWidth += 30;
            left -= 15;
        }

        // Bottom bar below the board.
        int textOffset = SpriteDraw.getSpriteSize(187, 3) >> 2;
        g.setColor(0x000000);
        g.fillRect(left, top + boardHeight, boardWidth, 15);
        g.setColor(0xFFFFFF);
        g.drawLine(left, top + boardHeight + 1, left + boardWidth, top + boardHeight + 1);
        g.setColor(0x999999);
        g.drawLine(left, top + boardHeight + 2, left + boardWidth, top + boardHeight + 2);

        int textY = top + boardHeight + 7 - textOffset;
        SpriteDraw.draw(left + 7, textY + 2, 84, g);

        // Must match the condition at the countdown below, so icon and number appear together.
        if (!timerHidden && !waterBlocked && eventState == -1 && GameLevel.timeLimit != 0) {
            SpriteDraw.draw(left + boardWidth - 7, textY + 2, 83, g);
        }

        int hourX = left + 15;
        drawNumber(hourX, textY, hour, g);
        // Leaves room for one or two hour digits. The colon sprite and two zero-digit sprites
        // follow, giving "hour:00".
        int textX = hourX + (hour > 9 ? 6 : 3);
        SpriteDraw.draw(textX, textY, 190, g);
        textX += 2;
        SpriteDraw.draw(textX, textY, 187, g);
        textX += 4;
        SpriteDraw.draw(textX, textY, 187, g);

        if (!timerHidden && !waterBlocked && eventState == -1 && GameLevel.timeLimit != 0) {
            // Shows the time left as 30 minus elapsedTime.
            drawNumber(left + boardWidth - 20, textY, 30 - elapsedTime, g);
        }

        if (cellSize != 1) {
            drawFrame(left, top, boardWidth, boardHeight + 15, g);
        }
    }

    /**
     * An unrevealed cell has bit 0 clear, so the increment only sets bit 0 and leaves the other
     * bits as they were. Each call therefore reveals the unrevealed cells in the 3x3 block around
     * the player, skipping cells off the board edge.
     */
    private static void incrementNeighborCounts() {
        for (int x = -1; x < 2; x++) {
            for (int y = -1; y < 2; y++) {
                if (playerPositionX + x >= 0 && playerPositionX + x < gridWidth && playerPositionY + y >= 0 && playerPositionY + y < gridHeight) {
                    if ((gridArray[playerPositionX + x + (playerPositionY + y) * gridWidth] & 1) == 0) {
                        gridArray[playerPositionX + x + (playerPositionY + y) * gridWidth]++;
                    }
                }
            }
        }
    }

    public final void drawScene(Graphics g) {
        if (evilElf2) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 132, 176);
        } else if (fadeActive && enemyMode == 0 && (flagStep == 1 || flagStep == 2)) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 132, 176);
        } else {
            g.drawImage(backgroundImage, 0, 0, 20);

            for (int i = 0; i < bonus; i++) {
                if (bonusAppeared[i]) {
                    // Offsetting each bonus by 150 keeps them from animating in step. Both tables
                    // are indexed modulo the alternative table's length, so bonusAnimations must
                    // be at least that long.
                    int i1 = (int) ((stateTimer + i * 150) / 175L % bonusAnimationsAlternative.length);
                    short toShow;

                    if (bonusIsAlternative[i]) {
                        toShow = bonusAnimationsAlternative[i1];
                    } else {
                        toShow = bonusAnimations[i1];
                    }

                    SpriteDraw.draw(bonusX[i], bonusY[i], toShow, g);
                }
            }

            GameLevel.renderAssets(g);

            drawCursorDot(g);

            paintTrails(g);

            if (!smallColorBox && !drawSnakeScene) {
                g.drawImage(backBuffer, 79, 8, 20);
            }

            if (!smallColorBox && !drawSnakeScene) {
                drawFrame(79, 8, 45, 45, g);
            }

            drawMenuItems(g);
            drawSlotRows(g);
            drawMenuIcons(g);

            drawStatusBar(g);

            if (flagSugarCane) {
                // Blinks: the sprite is shown during every second 500-unit span of stateTimer.
                int currentPhase = (int) (stateTimer / 500L % 2L);

                if (currentPhase == 1) {
                    SpriteDraw.draw(0, 0, 82, g);
                }
            } else if (flagSugarCane) {
                SpriteDraw.draw(4, 8, 78, g);
            }

            paintBullets(g);

            if (smallColorBox || drawSnakeScene) {
                // Hatch the screen with diagonal lines.
                g.setColor(0x000000);

                for (int i2 = 0; i2 < 176; i2 += 2) {
                    g.drawLine(0, i2, i2, 0);
                }

                for (int i4 = 0; i4 < 132; i4 += 2) {
                    g.drawLine(i4, 176, 132, 44 + i4);
                }

                if (smallColorBox) {
                    drawBoard2(g);
                }
            }

            paintBackground(g);
        }

        // Drawn in every branch, including the all-black screens.
        SpriteDraw.draw(2, BaseCanvas.canvasHeight - 2 - SpriteDraw.getSpriteSize(1, 3), 1, g);
    }

    private static void drawMenuItems(Graphics g) {
        // Stays -1 unless an item lies in the facing direction this frame.
        selectedItemIndex = -1;

        if (drawMenuItems) {
            byte k = -1;

            // k runs 0 to 8 as (dx+1)*3 + (dy+1), so menuItems must hold at least 9 entries.
            for (int dx = -1; dx < 2; dx++) {
                for (int dy = -1; dy < 2; dy++) {
                    k++;
                    if (menuItems[k] != -1) {
                        // Scans the offset pairs of the current facing for the first one equal to
                        // (dx, dy).
                        for (int i = 0; i < GameLevel.directionOffsets[0].length; i += 2) {
                            if (GameLevel.directionOffsets[scrollX][i] == dx && GameLevel.directionOffsets[scrollX][i + 1] == dy) {
                                int yAbs = 0 + playerLeft + 6 + 9;

                                // cursorIndices gives the facing index of this neighbour. A match
                                // with scrollX means straight ahead, drawn centred at 66, half the
                                // width.
                                if (scrollX == cursorIndices[dy + 1][dx + 1]) {
                                    // The item in the facing direction is drawn in the middle and selected.
                                    drawBox(66 - (menuItemWidth >> 1), yAbs - (menuItemHeight >> 1), menuItemWidth, menuItemHeight, false, 0,
                                            g);

                                    SpriteDraw.draw(66, yAbs, mapItemIcon(menuItems[k]), g);
                                    selectedItemIndex = k;
                                    break;
                                }
                                // Indices at or below scrollX go on the left. Between 7 and 0 the
                                // order wraps: 7 against 0 counts as right, and 0 against 7 counts
                                // as left. All remaining items go on the right at 110.
                                if (scrollX >= cursorIndices[dy + 1][dx + 1] && (scrollX != 7 || cursorIndices[dy + 1][dx + 1] != 0)
                                    || scrollX == 0 && cursorIndices[dy + 1][dx + 1] == 7) {
                                    drawBox(22 - (menuItemWidth >> 1), yAbs - (menuItemHeight >> 1), menuItemWidth, menuItemHeight, false, 0,
                                            g);

                                    SpriteDraw.draw(22, yAbs, mapItemIcon(menuItems[k]), g);
                                    break;
                                }
                                drawBox(110 - (menuItemWidth >> 1), yAbs - (menuItemHeight >> 1), menuItemWidth, menuItemHeight, false, 0, g);

                                SpriteDraw.draw(110, yAbs, mapItemIcon(menuItems[k]), g);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Item codes not listed give -1.
     */
    private static int mapItemIcon(int number) {
        switch (number) {
            case 98:
                return 79;
            case 99:
                return 78;
            case 102:
                return 85;
            default:
                return -1;
        }
    }
}
