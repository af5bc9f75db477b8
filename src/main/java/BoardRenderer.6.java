import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BoardRenderer extends BaseCanvas {
    private static boolean[] cellMarks;
    private static short savedValue;
    public static final short[] guardIcons = {317, 318, 319};
    public static final short[] barrackIds = {321, 320, 322};
    public static final short[] archerIcons = {323, 325, 327};
    public static final short[] altIconIds = {324, 326, 333};
    public static final short[] cornerSprites = {328, 335};
    public static final short[] bonusIds = {329, 334};
    public static final short[] scoutIcons = {330, 332, 337};
    public static final short[] ballistaIcons = {331, 338, 336};

    public static int stateCounter;
    public static boolean boardActive;
    private static boolean hideRaisedShadows;
    public static boolean animateEffects;
    public static final byte[][] layoutA;
    public static final byte[][] layoutB;
    public static final byte[][] layoutC;
    public static final byte[][] layoutD;
    public static final byte[][] layoutE;
    public static final byte[][] layoutF;
    public static final byte[][] layoutG;
    public static final byte[][] layoutH;
    public static byte pointCount;
    public static byte[] dataBytes;
    public static String[][] textTable;
    public static Random effectRandom;
    public static Random randomAlt;
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte cursorX;
    public static byte cursorY;
    public static byte cellStep;
    public static final int[] iconIds;
    public static byte dayPhase;
    public static int canvasHeight;
    public static byte cursorX2;
    public static byte cursorY2;

    private static void drawUnitShadow(int x, int y, int w, int unitType, int cellX, int cellY, Graphics graphics) {
        int cellValue = cellValue((byte) cellX, (byte) cellY, 13, 57344);
        int shadowSize = 0;
        if (cellValue != 2 && cellValue != 4) {
            return;
        }
        switch (unitType) {
            case 6 -> shadowSize = SpriteDraw.spriteMetric(263, 3) / 4;
            case 18 -> shadowSize = SpriteDraw.spriteMetric(262, 3) / 4;
            case 57 -> {
                return;
            }
        }
        if (shadowSize > 0) {
            if (cellValue == 4 && hideRaisedShadows) {
                return;
            }
            graphics.setColor(0);
            // Centres the shadow in w: with w 132 and shadowSize 8, shadowX is x + 62.
            int shadowX = x + (w >> 1) - (shadowSize >> 1);
            // unitType also acts as the region height in pixels, here and in the particle and
            // status drawing.
            int shadowY = y + (unitType >> 1) - shadowSize;
            graphics.fillRect(shadowX, shadowY + 1, shadowSize, shadowSize);
            // The arc sits half a size above the rectangle, rounding its top. Unit types other
            // than 6 and 18 leave shadowSize 0 and draw nothing.
            graphics.fillArc(shadowX, shadowY - (shadowSize >> 1) + 1, shadowSize, shadowSize, 0, 360);
        }
    }

    private static void drawUnitIcon(int x, int y, int unitType, int cellX, int cellY, Graphics graphics) {
        int iconId = -1;
        int unused = 0;
        int cellValue = cellValue((byte) cellX, (byte) cellY, 13, 57344);
        findEntityOfKind((byte) cellX, (byte) cellY, 4);
        // Only cell values 0 and 1 produce an icon.
        switch (cellValue) {
            case 0:
            case 1:
                switch (unitType) {
                    case 6 -> iconId = 17;
                    case 18 -> iconId = 16;
                    case 57 -> iconId = 15;
                }
                break;
            case 3:
                return;
        }
        if (iconId != -1) {
            drawIcon(x, y, iconId, graphics);
        }
    }

    private static void drawSprites(int x, int y, int unitType, int cellX, int cellY, Graphics graphics, boolean alternate) {
        int iconId = -1;
        switch (unitType) {
            case 6 -> iconId = 21;
            case 18 -> iconId = 20;
            case 57 -> {
                if (alternate) {
                    iconId = 19;
                } else {
                    iconId = 18;
                }
            }
        }
        if (iconId != -1) {
            drawIcon(x, y, iconId, graphics);
        }
    }

    private static boolean isWithinSpan(int x, int y) {
        // Rows at or above y 90 never count as inside the span.
        if (y <= 90) {
            return false;
        }
        if (cellValue(cursorX, cursorY, 0, 7) != 7) {
            return false;
        }
        int spanA = 0;
        int leftX = 0;
        int rightX = 132;
        int spanB = 0;
        int spanC = 0;
        int spanD = 0;
        int spanE = 0;
        int cellIdx = cellIndex(cursorX, cursorY);
        int edgeY1;
        int edgeY2;
        int edgeX1;
        int edgeX2;
        // Any cellStep other than 0, 2, 4 or 6 reads diagonalCorners; those four read
        // straightCorners.
        if (cellStep != 0 && cellStep != 4 && cellStep != 2 && cellStep != 6) {
            // Corner bytes are percentages of a 132-pixel width: value * 10 << 8 / 1000 is value /
            // 100 in 8.8 fixed point. For example, 50 gives 128, and 128 * 132 >> 8 gives 66.
            edgeY1 = ((GameAssets.diagonalCorners[0][cellIdx * 4 + 1] * 10) << 8) / 1000 * 132 >> 8;
            edgeY2 = ((GameAssets.diagonalCorners[0][cellIdx * 4 + 3] * 10) << 8) / 1000 * 132 >> 8;
            edgeX1 = ((GameAssets.diagonalCorners[0][cellIdx * 4] * 10) << 8) / 1000 * 132 >> 8;
            edgeX2 = ((GameAssets.diagonalCorners[0][cellIdx * 4 + 2] * 10) << 8) / 1000 * 132 >> 8;
        } else {
            edgeY1 = ((GameAssets.straightCorners[0][cellIdx * 4 + 1] * 10) << 8) / 1000 * 132 >> 8;
            edgeY2 = ((GameAssets.straightCorners[0][cellIdx * 4 + 3] * 10) << 8) / 1000 * 132 >> 8;
            edgeX1 = ((GameAssets.straightCorners[0][cellIdx * 4] * 10) << 8) / 1000 * 132 >> 8;
            edgeX2 = ((GameAssets.straightCorners[0][cellIdx * 4 + 2] * 10) << 8) / 1000 * 132 >> 8;
        }
        if (edgeX1 != edgeX2) {
            // Each edge runs from y 90 to y 147. When both ends of an edge are equal, the default
            // bound (0 or 132) is kept.
            leftX = intersectX(0, y, x + 132, y, edgeX1, 90, edgeX2, 147);
        }
        if (edgeY1 != edgeY2) {
            rightX = intersectX(0, y, x + 132, y, edgeY1, 90, edgeY2, 147);
        }
        if (leftX != -1 && rightX != -1) {
            if (x >= leftX && x <= rightX) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void drawParticles(int cellX, int cellY, int originX, int originY, int width, int unitType, int layer, Graphics graphics) {
        int curX = originX;
        int curY = originY;
        int rowStep = (147 - canvasHeight) / 5;
        int unusedA = 0;
        int spriteBase = 0;
        int rowCount = 0;
        int cellValue;
        // Off-map (-1) is mapped to 0 so the spriteWeights index cannot go negative.
        if ((cellValue = cellValue((byte) cellX, (byte) cellY, 0, 7)) == -1) {
            cellValue = 0;
        }
        int unusedB = 0;
        int cornerA = 0;
        int cornerC = 0;
        int cornerB = 0;
        int cornerD = 0;
        int unusedC = 0;
        int unusedD = 0;
        if (cellValue == 7) {
            int cellIdx = cellIndex(cellX, cellY);
            if (cellStep != 0 && cellStep != 4 && cellStep != 2 && cellStep != 6) {
                cornerB = originX + ((((GameAssets.diagonalCorners[layer][cellIdx * 4 + 1] * 10) << 8) / 1000 * width) >> 8);
                cornerD = originX + ((((GameAssets.diagonalCorners[layer][cellIdx * 4 + 3] * 10) << 8) / 1000 * width) >> 8);
                cornerA = originX + ((((GameAssets.diagonalCorners[layer][cellIdx * 4] * 10) << 8) / 1000 * width) >> 8);
                cornerC = originX + ((((GameAssets.diagonalCorners[layer][cellIdx * 4 + 2] * 10) << 8) / 1000 * width) >> 8);
            } else {
                cornerB = originX + ((((GameAssets.straightCorners[layer][cellIdx * 4 + 1] * 10) << 8) / 1000 * width) >> 8);
                cornerD = originX + ((((GameAssets.straightCorners[layer][cellIdx * 4 + 3] * 10) << 8) / 1000 * width) >> 8);
                cornerA = originX + ((((GameAssets.straightCorners[layer][cellIdx * 4] * 10) << 8) / 1000 * width) >> 8);
                cornerC = originX + ((((GameAssets.straightCorners[layer][cellIdx * 4 + 2] * 10) << 8) / 1000 * width) >> 8);
            }
        }
        while (true) {
            int dist;
            int band;
            // Band grows toward y 147: within 2 rowSteps it is 4, and beyond about 4.8 rowSteps it
            // is 0.
            if ((dist = Math.abs(curY - 147)) < 2 * rowStep) {
                band = 4;
            } else if (dist < 3 * rowStep) {
                band = 3;
            } else if (dist < 4 * rowStep) {
                band = 2;
            } else if (dist < 4 * rowStep + rowStep / 2 + rowStep / 3) {
                band = 1;
            } else {
                band = 0;
            }
            if (band < 0) {
                band = 0;
            } else if (band > 4) {
                band = 4;
            }
            int edgeStart = -1;
            // -1 and 666 mark "no left edge" and "no right edge". A parallel result of -1 is
            // turned back into 666 so it cannot act as a right bound.
            int edgeEnd = 666;
            if (cellValue == 7) {
                if (cornerA != cornerC) {
                    edgeStart = intersectX(0, curY, curX + 132, curY, cornerA, originY, cornerC, originY + unitType);
                }
                if (cornerB != cornerD && (edgeEnd = intersectX(0, curY, curX + 132, curY, cornerB, originY, cornerD, originY + unitType)) == -1) {
                    edgeEnd = 666;
                }
            }
            while (true) {
                if (rowCount == 0) {
                    int roll;
                    int baseSprite;
                    // Four consecutive weights per cellValue act as cumulative thresholds on a
                    // 0..100 roll. With weights 40, 30, 20, 10: a roll of 40 or less gives 130, 70
                    // or less gives 145, 90 or less gives 160, and anything else gives 175.
                    if ((roll = randomInRange(0, 100, effectRandom)) <= GameAssets.spriteWeights[cellValue * 4]) {
                        baseSprite = 130;
                    } else if (roll <= GameAssets.spriteWeights[cellValue * 4] + GameAssets.spriteWeights[cellValue * 4 + 1]) {
                        baseSprite = 145;
                    } else if (roll <= GameAssets.spriteWeights[cellValue * 4] + GameAssets.spriteWeights[cellValue * 4 + 1] + GameAssets.spriteWeights[cellValue * 4 + 2]) {
                        baseSprite = 160;
                    } else {
                        baseSprite = 175;
                    }
                    if (baseSprite == -1) {
                        baseSprite = 130;
                    }
                    spriteBase = baseSprite;
                    // A run of 1..3 consecutive sprites shares one base before a new roll.
                    rowCount = randomInRange(1, 3, effectRandom);
                }
                int spriteId;
                // Each base starts a block of 15 ids: 3 variants for each of 5 bands, with a
                // higher band stepping 3 ids down. Base 145, variant 1 and band 2 gives 140.
                int spriteSize = (spriteId = spriteBase + randomInRange(0, 2, effectRandom)) - 3 * band;
                int jitter;
                if (unitType == 57) {
                    jitter = 2;
                } else if (unitType == 18) {
                    jitter = 1;
                } else {
                    jitter = 0;
                }
                // On cells of value 7 the stretch between the two edge crossings is skipped. The
                // crossings themselves get one sprite each when the row ends.
                if (cellValue != 7 || curX < edgeStart || curX > edgeEnd) {
                    SpriteDraw.drawSprite(curX + randomInRange(-jitter, jitter, effectRandom), curY + randomInRange(-jitter, jitter, effectRandom), spriteSize, graphics);
                }
                // Rows end only when curX equals the right edge exactly. The clamp after stepping
                // guarantees that equality is reached; the same clamp on curY guarantees the
                // return below.
                if (curX == originX + width) {
                    if (edgeStart != -1) {
                        SpriteDraw.drawSprite(edgeStart, curY, spriteSize, graphics);
                    }
                    if (edgeEnd != 666) {
                        SpriteDraw.drawSprite(edgeEnd, curY, spriteSize, graphics);
                    }
                    if (curY == originY + unitType) {
                        return;
                    }
                    curX = originX;
                    int gap;
                    // Gap and step are forced to at least 1 so both loops always advance.
                    if ((gap = SpriteDraw.spriteMetric(spriteSize, 3) / 2) == 0) {
                        gap = 1;
                    }
                    if ((curY += gap) > originY + unitType) {
                        curY = originY + unitType;
                    }
                    break;
                }
                int step = SpriteDraw.spriteMetric(spriteSize, 2);
                if (unitType == 57) {
                    // Unit type 57 packs sprites 20% tighter.
                    step -= SpriteDraw.spriteMetric(spriteSize, 2) / 5;
                }
                if (step == 0) {
                    step = 1;
                }
                if ((curX += step) > originX + width) {
                    curX = originX + width;
                }
                rowCount--;
            }
        }
    }

    /**
     * X where the line through (x1, y1)-(x2, y2) crosses the line through (x3, y3)-(x4, y4),
     * in 8-bit fixed point; -1 when the lines are parallel.
     */
    private static int intersectX(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int det;
        // A zero determinant means the lines are parallel, which also covers a degenerate edge.
        if ((det = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2)) == 0) {
            return -1;
        }
        // The crossing parameter is computed as an 8.8 fixed-point fraction of the first segment,
        // scaled by (x2 - x1) and shifted back, so the result is a whole pixel. Callers pass a
        // horizontal scanline as the first line.
        return x1 + ((((x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1)) << 8) / det * (x2 - x1)) >> 8);
    }

    private static void drawStatusIcon(int x, int y, int scaleX, int unitType, int cellX, int cellY, Graphics graphics, boolean alternate) {
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        int spareD = 0;
        int cellValue = cellValue((byte) cellX, (byte) cellY, 0, 7);
        int sideValue;
        if (!alternate) {
            sideValue = cellValue((byte) cellX, (byte) cellY, 5, 480);
        } else if ((sideValue = cellValue((byte) (cellX + 1), (byte) cellY, 5, 480)) == -1 || sideValue == 6) {
            sideValue = 0;
        }
        int flagValue = cellValue((byte) cellX, (byte) cellY, 13, 57344);
        boolean hasEdgeA = findEntityWithState((byte) cellX, (byte) cellY, 5, 0);
        boolean hasEdgeB = findEntityWithState((byte) cellX, (byte) cellY, 5, 2);
        // Flag values 2 and 4 are left to drawUnitShadow, which draws only for those two.
        if (flagValue == 2 || flagValue == 4) {
            return;
        }
        if (cellValue == 2 || cellValue == 5 || cellValue == 1 || cellValue == 4 || flagValue == 1 || flagValue == 0 || (alternate && cellValue != 7 && cellValue != 6)) {
            // dataBytes holds, for each sideValue, 8 layouts of pointCount points of 3 bytes (x
            // percent, y percent, shade). With pointCount 10, sideValue 2 and layout 3, the offset
            // is 480 + 90 = 570. Layout table entries must therefore stay in 0..7.
            int offsetBase = sideValue * 8 * pointCount * 3;
            // The alternate pass draws on only about 35% of calls.
            if (alternate && randomInRange(0, 100, randomAlt) < 65) {
                return;
            }
            int spareE = 0;
            int spareF = 0;
            // Requires canvasHeight of 136 or less so that rowStep is at least 1 for the divisions
            // below.
            int rowStep = (147 - canvasHeight) / 11;
            // The per-cellStep offsets make the cursor-relative position a valid index into that
            // step's layout table. Cells on the wrong side of the cursor would index out of range.
            int localX = cellX - cursorX;
            int localY = cellY - cursorY;
            switch (cellStep) {
                case 0 -> {
                    localX += 2;
                    localY += 2;
                    offsetBase += layoutA[localY][localX] * (pointCount * 3);
                }
                case 1 -> {
                    localX += 0;
                    localY += 2;
                    offsetBase += layoutE[localY][localX] * (pointCount * 3);
                }
                case 2 -> {
                    localX += 0;
                    localY += 2;
                    offsetBase += layoutC[localY][localX] * (pointCount * 3);
                }
                case 3 -> {
                    localX += 0;
                    localY += 0;
                    offsetBase += layoutF[localY][localX] * (pointCount * 3);
                }
                case 4 -> {
                    localX += 2;
                    localY += 0;
                    offsetBase += layoutB[localY][localX] * (pointCount * 3);
                }
                case 5 -> {
                    localX += 2;
                    localY += 0;
                    offsetBase += layoutG[localY][localX] * (pointCount * 3);
                }
                case 6 -> {
                    localX += 2;
                    localY += 2;
                    offsetBase += layoutD[localY][localX] * (pointCount * 3);
                }
                case 7 -> {
                    localX += 2;
                    localY += 2;
                    offsetBase += layoutH[localY][localX] * (pointCount * 3);
                }
            }
            int toggle = 1;
            int edgeKey = -1;
            if (!alternate && (flagValue == 1 || flagValue == 0 || hasEdgeA || hasEdgeB)) {
                edgeKey = 0;
            }
            for (int index = 0; index < pointCount * 3; index += 3) {
                // Point x and y bytes are percentages of scaleX and unitType in 8.8 fixed point.
                // With a byte of 50 and scaleX 132, px is x + 66.
                int px = ((dataBytes[index + offsetBase] << 8) / 100 * scaleX >> 8) + x;
                int py = ((dataBytes[index + 1 + offsetBase] << 8) / 100 * unitType >> 8) + y;
                byte shade = dataBytes[index + 2 + offsetBase];
                int band;
                if (!alternate) {
                    if ((band = (py - canvasHeight) / rowStep) < 0) {
                        band = 0;
                    } else if (band > 10) {
                        band = 10;
                    }
                } else if (py > y + 28) {
                    band = 1;
                } else {
                    band = 0;
                }
                // edgeKey stays -1 unless a unit is present, so normally no point matches.
                if (shade == edgeKey) {
                    if (flagValue == 1 || flagValue == 0) {
                        if (!animateEffects) {
                            drawUnitIcon(px, py, unitType, cellX, cellY, graphics);
                            // Flip toggle here as well, because continue skips the flip at the end
                            // of the loop and the every-other-point pattern would shift.
                            toggle = toggle == 0 ? 1 : 0;
                            continue;
                        }
                    }
                    if (hasEdgeA) {
                        drawSprites(px, py, unitType, cellX, cellY, graphics, false);
                    } else if (hasEdgeB) {
                        drawSprites(px, py, unitType, cellX, cellY, graphics, true);
                    }
                } else if (cellValue == 5 || cellValue == 2 || toggle != 0 || alternate) {
                    // 30% of points get a random decoration. Of those, 30% use the barrack/guard
                    // sets; the rest use sets chosen by cellValue.
                    if (alternate && randomInRange(0, 100, randomAlt) < 30) {
                        if (randomInRange(0, 100, randomAlt) < 30) {
                            if (band == 0) {
                                SpriteDraw.drawSprite(px, py, pickRandom(barrackIds), graphics);
                            } else {
                                SpriteDraw.drawSprite(px, py, pickRandom(guardIcons), graphics);
                            }
                        } else {
                            switch (cellValue) {
                                case 0 -> {
                                    if (band == 0) {
                                        SpriteDraw.drawSprite(px, py, pickRandom(ballistaIcons), graphics);
                                    } else {
                                        SpriteDraw.drawSprite(px, py, pickRandom(scoutIcons), graphics);
                                    }
                                }
                                case 1, 2 -> {
                                    if (band == 0) {
                                        SpriteDraw.drawSprite(px, py, pickRandom(bonusIds), graphics);
                                    } else {
                                        SpriteDraw.drawSprite(px, py, pickRandom(cornerSprites), graphics);
                                    }
                                }
                                case 4, 5 -> {
                                    if (band == 0) {
                                        SpriteDraw.drawSprite(px, py, pickRandom(altIconIds), graphics);
                                    } else {
                                        SpriteDraw.drawSprite(px, py, pickRandom(archerIcons), graphics);
                                    }
                                }
                            }
                        }
                    } else if (!alternate && (unitType != 57 || px < 33 + 2 * (147 - py) / 3 || px > 99 - 2 * (147 - py) / 3)) {
                        if (cellValue == 2 || cellValue == 5 || cellValue == 1 || cellValue == 4) {
                            drawIcon(px, py, GameAssets.bandIcons[band], graphics);
                        }
                    }
                }
                toggle = toggle == 0 ? 1 : 0;
            }
        }
    }

    private static int pickRandom(short[] choices) {
        return choices[randomInRange(0, choices.length - 1, randomAlt)];
    }

    private static void drawEffect(int x, int y, int w, int unitType, int cellX, int cellY, Graphics graphics) {
        int cellValue;
        if ((cellValue = cellValue((byte) cellX, (byte) cellY, 0, 7)) != 6) {
            return;
        }
        int spriteX = x + (w >> 1) + randomInRange(-3, 3, effectRandom);
        int spriteY = y + (unitType >> 1) + randomInRange(-1, 1, effectRandom);
        if (unitType == 18) {
            // dayPhase 19..23 and 0..4 select the 264/265 sprites instead of 262/263.
            if (dayPhase >= 19 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                SpriteDraw.drawSprite(spriteX, spriteY, 264, graphics);
                return;
            }
            SpriteDraw.drawSprite(spriteX, spriteY, 262, graphics);
            return;
        }
        if (unitType == 6) {
            if (dayPhase >= 19 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                SpriteDraw.drawSprite(spriteX, spriteY, 265, graphics);
                return;
            }
            SpriteDraw.drawSprite(spriteX, spriteY, 263, graphics);
        }
    }

    /**
     * Draws the 5x5 tile neighbourhood around the cursor, clamped to the map,
     * and the cursor icon on top of it.
     */
    private static void drawViewport(Graphics graphics) {
        // Keeps a 5x5 window inside the map. This needs mapWidth and mapHeight of at least 5, or
        // the upper clamp goes negative.
        cursorX2 = (byte) (cursorX - 2);
        if (cursorX2 < 0) {
            cursorX2 = 0;
        } else if (cursorX2 > mapWidth - 5) {
            cursorX2 = (byte) (mapWidth - 5);
        }
        cursorY2 = (byte) (cursorY - 2);
        if (cursorY2 < 0) {
            cursorY2 = 0;
        } else if (cursorY2 > mapHeight - 5) {
            cursorY2 = (byte) (mapHeight - 5);
        }
        for (byte col = cursorX2; col < cursorX2 + 5; col++) {
            for (byte row = cursorY2; row < cursorY2 + 5; row++) {
                drawTile(col, row, cursorX2, cursorY2, graphics);
            }
        }
        // Tiles are 9 pixels apart, and +4 centres the icon in its tile. A cursor two tiles into
        // the window lands at 22. iconIds needs an entry for every cellStep.
        SpriteDraw.drawSprite((cursorX - cursorX2) * 9 + 4, (cursorY - cursorY2) * 9 + 4, iconIds[cellStep], graphics);
    }

    /**
     * Draws a decorative border frame around a region.
     * Frame sprites: corners 200-203, horizontal 204, vertical 205.
     */
    public static final void drawFrame(int x, int y, int w, int h, Graphics graphics) {
        int pad = SpriteDraw.spriteMetric(200, 2);
        // The clip lets the last edge tile overrun by up to one pad without drawing outside the
        // frame.
        graphics.setClip(x - pad, y - pad, w + (pad << 1), h + (pad << 1));
        // w / pad + 1 tiles cover a partial last tile. With w 50 and pad 8, 7 tiles cover 56
        // pixels.
        for (int index = 0; index < w / pad + 1; index++) {
            SpriteDraw.drawSprite(x + pad * index, y - pad, 204, graphics);
            SpriteDraw.drawSprite(x + pad * index, y + h, 204, graphics);
        }
        for (int index = 0; index < h / pad + 1; index++) {
            SpriteDraw.drawSprite(x - pad, y + pad * index, 205, graphics);
            SpriteDraw.drawSprite(x + w, y + pad * index, 205, graphics);
        }
        // The clip is reset before the corners so later drawing is not clipped. The corners go
        // last so they cover the edge tiles' overrun.
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        SpriteDraw.drawSprite(x - pad, y - pad, 200, graphics);
        SpriteDraw.drawSprite(x + w, y - pad, 202, graphics);
        SpriteDraw.drawSprite(x - pad, y + h, 201, graphics);
        SpriteDraw.drawSprite(x + w, y + h, 203, graphics);
    }
}
