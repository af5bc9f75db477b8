import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BoardRenderer extends BaseCanvas {

    private static short[] spriteX;
    private static short[] spriteY;
    private static boolean[] revealed;
    private static boolean[] sightFlags;
    /**
     * Number of filled entries in spriteX, spriteY and sightFlags. drawShadedLine adds no more
     * once it reaches spriteX.length.
     */
    private static short bonus;

    public static final short[] barrackIds = {321, 320, 322};
    public static final short[] bonusIds = {329, 334};
    public static final short[] ballistaIcons = {331, 338, 336};

    private static boolean gameOver;
    public static int selectedIndex2 = -1;
    private static boolean blinkMessage;
    private static boolean flagWait;
    private static int moveCount;
    private static byte saveVersion;
    public static int coinCount;
    public static int bonusPoints;
    private static int[] barPositions = new int[4];
    public static int bonusTimer;
    private static boolean paused2;
    private static boolean battleOver;
    // Read position inside the saved settings buffer
    private static int readOffset;
    public static boolean optionEnabled;
    public static boolean autoEnd;

    private static int[] levelCounts = {-1, -1, -1, -1, -1, -1, -1, -1};
    private static byte[] levelTypes = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] ghostIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    private static byte[] ghostTimers = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int spawnTimer;
    private static int specialActive;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean bonusTriggered;
    private static boolean flagE;
    private static boolean flagF;
    private static int selectedIndex;
    private static int lastIndex;
    private static short[] cellListA;
    private static short[] cellListB;
    private static short[] cellListC;
    private static short[] blockTiles;
    private static short[] cellListE;
    private static short[] cellListF;
    private static boolean fadeActive;
    private static byte flagStep;
    public static int collectedSoFar;
    private static byte[] keyBuffer;
    private static boolean flagH;
    private static byte stage;
    private static boolean flagI;
    private static byte headByte;
    private static byte homeY;
    private static boolean flagJ;
    private static boolean flagK;
    private static boolean flagL;
    private static boolean flagM;
    private static boolean flagN;
    private static boolean flagO;
    private static boolean ambushWarned;
    private static boolean flagQ;
    private static boolean exitSeen;
    private static boolean bonusSeen;
    private static boolean flagT;
    private static boolean campWarned;
    private static boolean flagV;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean flagY;
    private static boolean flagZ;
    private static boolean flagAa;
    private static boolean flagAb;
    private static boolean flagAc;
    private static boolean flagAd;
    private static boolean flagAe;
    private static boolean flagAf;
    private static boolean flagAg;
    private static boolean flagAh;
    private static boolean flagAi;
    private static boolean flagAj;
    private static boolean flagAk;
    private static boolean flagAl;
    private static boolean flagAm;
    public static boolean animateEffects;
    public static boolean noticeShown;
    public static boolean warningShown;
    private static int extraX;
    public static int attackTarget;
    public static boolean phaseNotified;

    public static final byte[][] layoutB;

    public static long elapsedTime;
    public static final int[] arcOriginsA;

    public static byte[] noiseTable;
    public static byte[] noiseMask;
    public static int eventState;
    public static int eventTimer;
    public static String[][] labelTexts;

    /**
     * messageIds, messageArgs and labelTexts form one queue indexed in parallel. Free slots hold
     * -1, -1 and null, and countA tracks the occupied count.
     */
    public static int[] messageIds;
    public static int[] messageArgs;
    public static int countA;

    private static boolean paused;
    public static Random random;
    public static Random effectRandom;
    public static byte[] board;
    public static byte cursorX;
    public static byte cursorY;
    public static byte cellCols;
    public static byte cellRows;
    public static byte cellStep;
    public static int angleDegrees;
    public static int dayCounter;
    public static byte dayPhase;
    public static byte[] entityTypes;
    public static byte[] gridB;
    public static byte[] gridC;
    public static byte[] gridD;
    public static byte[] gridE;
    public static byte[] entityHealth;
    public static byte[] gridG;
    public static byte[] entityGroups;
    public static boolean[] cellUsed;

    public static int pendingIndex;
    public static byte[] attackCountsA;
    public static byte[] attackCountsB;
    public static boolean dirtyFlag;
    public static byte[] cellKinds;
    public static byte[] cellSubA;
    public static byte[] cellSubB;
    public static byte[] cellStates;
    public static byte[] cellSubC;
    public static byte[] effectKind;
    public static byte[] effectX;
    public static byte[] effectY;
    public static byte[] effectState;
    public static byte[] actionCodes;

    public static Graphics screenGraphics;
    public static boolean hasFocus;
    public static int introTimer;
    public static boolean fadeIn;
    public static boolean canCancel;
    public static boolean isUnitSelected;
    public static int animFrames;
    public static byte actionIndex;
    public static byte correctSlot;
    public static boolean selectionLocked;
    public static byte[] attackSlots;
    public static byte nextPhase;
    public static int hintCount;
    public static int[] listItems;
    public static int canvasHeight;
    public static byte[] cellMarks;
    public static byte cursorX2;
    public static byte cursorY2;
    public static byte actionCounter;
    public static boolean cursorVisible;
    public static int boardWidth;
    public static int gridHalf;

    public static int accentRed;
    public static int accentGreen;
    public static int accentBlue;
    public static int colorLimit;

    /**
     * Restores state from the "w" resource in one fixed field order, so the order here must match
     * the order the data was written in. Any exception, such as reading past the end of the buffer
     * or hitting an array that is still null, ends the load silently. Fields read before the
     * failure keep their loaded values, and the rest keep whatever they held before.
     */
    public final static void loadSettings() {
        readOffset = 0;
        try {
            byte[] buffer;
            blinkMessage = readBoolean(buffer = Resources.load("w"));
            saveVersion = buffer[readOffset++];
            Game.settingLevel = buffer[readOffset++];
            Game.settingEnabled = readBoolean(buffer);
            bonusTimer = readInt(buffer);
            optionEnabled = readBoolean(buffer);
            autoEnd = readBoolean(buffer);
            for (int index = 0; index < levelCounts.length; index++) {
                levelCounts[index] = readInt(buffer);
            }
            for (int index = 0; index < levelTypes.length; index++) {
                levelTypes[index] = buffer[readOffset++];
            }
            for (int index = 0; index < ghostIds.length; index++) {
                ghostIds[index] = readInt(buffer);
            }
            for (int index = 0; index < ghostTimers.length; index++) {
                ghostTimers[index] = buffer[readOffset++];
            }
            flagA = readBoolean(buffer);
            flagB = readBoolean(buffer);
            flagC = readBoolean(buffer);
            bonusTriggered = readBoolean(buffer);
            flagE = readBoolean(buffer);
            lastIndex = readInt(buffer);
            for (int index = 0; index < cellListA.length; index++) {
                cellListA[index] = readShort(buffer);
            }
            for (int index = 0; index < cellListB.length; index++) {
                cellListB[index] = readShort(buffer);
            }
            for (int index = 0; index < cellListC.length; index++) {
                cellListC[index] = readShort(buffer);
            }
            for (int index = 0; index < blockTiles.length; index++) {
                blockTiles[index] = readShort(buffer);
            }
            for (int index = 0; index < cellListE.length; index++) {
                cellListE[index] = readShort(buffer);
            }
            for (int index = 0; index < cellListF.length; index++) {
                cellListF[index] = readShort(buffer);
            }
            collectedSoFar = readInt(buffer);
            for (int index = 0; index < keyBuffer.length; index++) {
                keyBuffer[index] = buffer[readOffset++];
            }
            flagH = readBoolean(buffer);
            stage = buffer[readOffset++];
            flagI = readBoolean(buffer);
            headByte = buffer[readOffset++];
            homeY = buffer[readOffset++];
            flagJ = readBoolean(buffer);
            flagK = readBoolean(buffer);
            flagL = readBoolean(buffer);
            flagM = readBoolean(buffer);
            flagN = readBoolean(buffer);
            flagO = readBoolean(buffer);
            ambushWarned = readBoolean(buffer);
            flagQ = readBoolean(buffer);
            exitSeen = readBoolean(buffer);
            bonusSeen = readBoolean(buffer);
            flagT = readBoolean(buffer);
            campWarned = readBoolean(buffer);
            flagV = readBoolean(buffer);
            flagW = readBoolean(buffer);
            flagX = readBoolean(buffer);
            flagY = readBoolean(buffer);
            flagZ = readBoolean(buffer);
            flagAa = readBoolean(buffer);
            flagAb = readBoolean(buffer);
            flagAc = readBoolean(buffer);
            flagAd = readBoolean(buffer);
            flagAe = readBoolean(buffer);
            flagAf = readBoolean(buffer);
            flagAg = readBoolean(buffer);
            flagAh = readBoolean(buffer);
            flagAi = readBoolean(buffer);
            flagAj = readBoolean(buffer);
            flagAk = readBoolean(buffer);
            flagAl = readBoolean(buffer);
            flagAm = readBoolean(buffer);
            animateEffects = readBoolean(buffer);
            noticeShown = readBoolean(buffer);
            warningShown = readBoolean(buffer);
            extraX = readInt(buffer);
            attackTarget = readInt(buffer);
            phaseNotified = readBoolean(buffer);
            for (int index = 0; index < board.length; index++) {
                board[index] = buffer[readOffset++];
            }
            cursorX = buffer[readOffset++];
            cursorY = buffer[readOffset++];
            cellCols = buffer[readOffset++];
            cellRows = buffer[readOffset++];
            cellStep = buffer[readOffset++];
            angleDegrees = readInt(buffer);
            dayCounter = readInt(buffer);
            // These two assignments consume no bytes. moveCount is derived from the loaded angle,
            // and the wait flag is always cleared on load.
            moveCount = angleDegrees;
            flagWait = false;
            dayPhase = buffer[readOffset++];
            for (int index = 0; index < entityTypes.length; index++) {
                entityTypes[index] = buffer[readOffset++];
            }
            // These reads use entityTypes.length, so gridB through cellUsed must be at least that
            // long. The stored data holds that many entries for each array.
            for (int index = 0; index < entityTypes.length; index++) {
                gridB[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                gridC[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                gridD[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                gridE[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                entityHealth[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                gridG[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                entityGroups[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                cellUsed[index] = readBoolean(buffer);
            }
            for (int index = 0; index < cellKinds.length; index++) {
                cellKinds[index] = buffer[readOffset++];
            }
            // cellSubA through cellSubC are read with cellKinds.length entries each.
            for (int index = 0; index < cellKinds.length; index++) {
                cellSubA[index] = buffer[readOffset++];
            }
            for (int index = 0; index < cellKinds.length; index++) {
                cellSubB[index] = buffer[readOffset++];
            }
            for (int index = 0; index < cellKinds.length; index++) {
                cellStates[index] = buffer[readOffset++];
            }
            for (int index = 0; index < cellKinds.length; index++) {
                cellSubC[index] = buffer[readOffset++];
            }
            for (int index = 0; index < effectKind.length; index++) {
                effectKind[index] = buffer[readOffset++];
            }
            // effectX, effectY and effectState are read with effectKind.length entries each.
            for (int index = 0; index < effectKind.length; index++) {
                effectX[index] = buffer[readOffset++];
            }
            for (int index = 0; index < effectKind.length; index++) {
                effectY[index] = buffer[readOffset++];
            }
            for (int index = 0; index < effectKind.length; index++) {
                effectState[index] = buffer[readOffset++];
            }
            for (int index = 0; index < actionCodes.length; index++) {
                actionCodes[index] = buffer[readOffset++];
            }
            introTimer = readInt(buffer);
            canCancel = readBoolean(buffer);
            actionIndex = buffer[readOffset++];
            correctSlot = buffer[readOffset++];
            selectionLocked = readBoolean(buffer);
            hintCount = readInt(buffer);
            for (int index = 0; index < listItems.length; index++) {
                listItems[index] = readInt(buffer);
            }
            cursorX2 = buffer[readOffset++];
            cursorY2 = buffer[readOffset++];
            actionCounter = buffer[readOffset++];
            cursorVisible = readBoolean(buffer);
        } catch (Exception ignored) {
        }
    }

    /**
     * random must be set before this call. cellMarks, messageIds, messageArgs and labelTexts must
     * already be allocated, since they are cleared in place rather than replaced.
     */
    public static final void resetState() {
        paused2 = false;
        battleOver = false;
        blinkMessage = false;
        flagWait = false;
        animateEffects = false;
        bonusTimer = 0;
        flagAa = false;
        flagAb = false;
        flagZ = false;
        optionEnabled = false;
        autoEnd = false;
        spawnTimer = randomInRange(5, 100, random);
        specialActive = 0;
        flagA = false;
        flagB = false;
        flagC = false;
        bonusTriggered = false;
        flagE = false;
        flagF = false;
        gameOver = false;
        flagAc = false;
        flagAd = false;
        flagAe = false;
        flagAf = false;
        flagAg = false;
        flagAh = false;
        flagAi = false;
        flagAj = false;
        flagAk = false;
        flagAl = false;
        flagAm = false;
        flagQ = false;
        selectedIndex = -1;
        flagJ = false;
        flagK = false;
        collectedSoFar = 0;
        flagL = false;
        exitSeen = false;
        ambushWarned = false;
        flagM = false;
        flagN = false;
        flagO = false;
        bonusSeen = false;
        flagT = false;
        campWarned = false;
        flagV = false;
        flagW = false;
        flagX = false;
        flagY = false;
        warningShown = false;
        stage = 0;
        flagH = false;
        flagI = false;
        // All three key slots start at -1.
        keyBuffer = new byte[3];
        byte[] keyRef = keyBuffer;
        byte[] keyRef2 = keyBuffer;
        keyBuffer[2] = -1;
        keyRef2[1] = -1;
        keyRef[0] = -1;
        phaseNotified = false;
        actionCounter = 0;
        attackTarget = 0;
        noiseTable = new byte[200];
        noiseMask = new byte[100];
        // Entries come in pairs: even indexes in -127..127 and odd indexes in 0..127. noiseMask
        // has one entry per pair, so 200 bytes give 100 mask entries.
        for (int index = 0; index < noiseTable.length; index += 2) {
            noiseTable[index] = (byte) randomInRange(-127, 127, random);
            noiseTable[index + 1] = (byte) randomInRange(0, 127, random);
            noiseMask[index >> 1] = 1;
        }
        boardWidth = 81;
        // Integer result: 81 * 40 / 100 = 3240 / 100 = 32.
        gridHalf = (boardWidth * 40) / 100;

        elapsedTime = 0L;
        hintCount = 0;
        addToList(212);
        blinkMessage = false;
        paused = false;
        cursorVisible = false;
        actionIndex = 0;
        dirtyFlag = false;
        for (int index = 0; index < cellMarks.length; index++) {
            cellMarks[index] = -1;
        }
        eventState = -1;
        eventTimer = 0;
        animFrames = 0;
        hasFocus = false;
        selectionLocked = false;

        countA = 0;
        // All three parallel arrays are cleared up to messageIds.length, so the other two must be
        // at least that long.
        for (int index = 0; index < messageIds.length; index++) {
            messageIds[index] = -1;
            messageArgs[index] = -1;
            labelTexts[index] = null;
        }
        actionCodes = new byte[50];
        for (int index = 0; index < actionCodes.length; index++) {
            actionCodes[index] = 69;
        }
        // Every action slot defaults to 69 except the first two.
        actionCodes[0] = 22;
        actionCodes[1] = 6;
        correctSlot = 1;
        showTileStatus((byte) 23, (byte) 1);
        cellStep = 0;
        angleDegrees = 12;
        moveCount = 12;
        // With the starting angle of 12, this gives day 0.
        dayCounter = (angleDegrees - 12) / 24;
        dayPhase = 0;
        attackSlots = new byte[4];
        attackCountsA = new byte[4];
        attackCountsB = new byte[4];
        fadeIn = false;
        introTimer = 100;
        fadeIn = false;
        isUnitSelected = false;
        pendingIndex = -1;
        selectedIndex2 = -1;
    }

    /**
     * Turn handling and the menu are skipped while attackTarget is 8. Tile events and actor checks
     * run only when attackTarget is -1 and skipReset is false. Neighbour counts, rendering and the
     * flush always run.
     */
    public static final void refreshScreen(boolean skipReset) {
        if (attackTarget != 8) {
            if (selectedIndex2 == -1) {
                announceTurn();
            } else {
                Menu.open(selectedIndex2, -1);
            }
        }
        if (attackTarget == -1 && !skipReset) {
            dirtyFlag = false;
            processTileEvents();
            checkActors();
        }

        incrementNeighborCounts();
        renderFrame(screenGraphics);
        Game.canvas.flush();
    }

    /**
     * Ignores -1 and the screen already shown, so resource group 27 is reloaded only when the
     * screen actually changes.
     */
    private static void setScreen(int screen) {
        if (screen != -1 && screen != selectedIndex2) {
            selectedIndex2 = screen;
            Resources.loadGroup(27, Game.canvas);
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Clears the first slot holding a non-negative id, which is the same slot popMessage shows,
     * and decrements the count.
     */
    public final static void removeMessage() {
        if (countA > 0) {
            int index;
            countA--;
            for (index = 0; index < messageIds.length && messageIds[index] < 0; index++) {
            }
            messageIds[index] = -1;
            messageArgs[index] = -1;
            labelTexts[index] = null;
            // When the queue empties, attackTarget advances from 5 to 6 or from 7 to 8.
            // phaseNotified is cleared so the new phase is announced.
            if (countA == 0 && attackTarget == 5) {
                attackTarget = 6;
                phaseNotified = false;
            } else if (countA == 0 && attackTarget == 7) {
                attackTarget = 8;
                phaseNotified = false;
            }
            // An expired intro timer takes priority and returns before the battleOver scoring and
            // end-of-game step.
            if (introTimer <= 0) {
                nextPhase = 8;
                return;
            }
            if (battleOver) {
                computeScore();
                Game.endGame();
                nextPhase = 6;
            }
        }
    }

    /**
     * Shows the oldest queued message without removing it. Message 152 also starts the fade from
     * step 0.
     */
    private static void popMessage() {
        if (countA > 0) {
            int index;
            for (index = 0; index < messageIds.length && messageIds[index] < 0; index++) {
            }
            String[] labels = labelTexts[index];
            Game.showMessage(messageIds[index], labels, messageArgs[index]);
            if (messageIds[index] == 152) {
                fadeActive = true;
                flagStep = 0;
            }
        }
    }

    /**
     * Appends at slot countA. Once countA reaches the last index it stops growing, so each further
     * message overwrites that last slot.
     */
    private static void addMessage(int messageId, String[] labels, int argument) {
        messageIds[countA] = messageId;
        messageArgs[countA] = argument;
        labelTexts[countA] = labels;
        if (countA < messageIds.length - 1) {
            countA++;
        }
    }

    // Steps along two edges, (x1,y1)->(x2,y2) and (x3,y3)->(x4,y4), with Bresenham and draws the span
    // between them, shaded from darkColor to brightColor over startY..endY.
    private static void drawShadedLine(int divisions, int startY, int endY, int darkColor, int brightColor,
            int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
            Graphics g, int pixelSkipA, boolean dither) {
        int leftStartX = x1;
        int leftEndX = x2;
        int rightStartX = x3;
        int rightEndX = x4;
        int leftDy = y2 - y1;
        int leftDx = x2 - x1;
        int rightDy = y4 - y3;
        int rightDx = x4 - x3;
        int firstY = y1;
        // startY must differ from endY, because the colour steps divide by span.
        int span = Math.abs(endY - startY);
        int totalLines = divisions;
        int mR = (darkColor & 0xff0000) >> 16;
        int mG = (darkColor & 0xff00) >> 8;
        int mB = darkColor & 0xff;
        int cR = (brightColor & 0xff0000) >> 16;
        int cG = (brightColor & 0xff00) >> 8;
        int cB = brightColor & 0xff;
        // Per-row colour steps are fixed point with 8 fractional bits. For example, dark red 0,
        // bright red 255 and span 100 give stepR = 65280 / 100 = 652. At row offset 50 that yields
        // 0 + (652 * 50 >> 8) = 127.
        int stepR = -((mR - cR << 8) / span);
        int stepG = -((mG - cG << 8) / span);
        int stepB = -((mB - cB << 8) / span);
        int leftStepY;
        if (leftDy < 0) {
            leftDy = -leftDy;
            leftStepY = -1;
        } else {
            leftStepY = 1;
        }
        int leftStepX;
        if (leftDx < 0) {
            leftDx = -leftDx;
            leftStepX = -1;
        } else {
            leftStepX = 1;
        }
        int leftDy2 = leftDy << 1;
        int leftDx2 = leftDx << 1;
        int rightStepY;
        if (rightDy < 0) {
            rightDy = -rightDy;
            rightStepY = -1;
        } else {
            rightStepY = 1;
        }
        int rightStepX;
        if (rightDx < 0) {
            rightDx = -rightDx;
            rightStepX = -1;
        } else {
            rightStepX = 1;
        }
        int rightDy2 = rightDy << 1;
        int rightDx2 = rightDx << 1;
        boolean leftXMajor;
        int leftError;
        if (leftDx2 > leftDy2) {
            leftXMajor = true;
            leftError = leftDy2 - (leftDx2 >> 1);
        } else {
            leftXMajor = false;
            leftError = leftDx2 - (leftDy2 >> 1);
        }
        boolean rightXMajor;
        int rightError;
        if (rightDx2 > rightDy2) {
            rightXMajor = true;
            rightError = rightDy2 - (rightDx2 >> 1);
        } else {
            rightXMajor = false;
            rightError = rightDx2 - (rightDy2 >> 1);
        }
        boolean leftStepped = true;
        boolean rightStepped = true;
        // Each pass advances only the edges that have not yet reached the next row. An x-major
        // edge may move several pixels in x before its y changes, while a y-major edge changes y
        // on every step. A span is drawn only once both edges have moved to a new row.
        while (true) {
            // Both edges moved to a new row: draw the span for this row
            if (leftStepped && rightStepped) {
                // The first pixelSkipA - 1 rows are stepped and counted against divisions but not
                // drawn. With pixelSkipA = 3, drawing starts on the third row.
                pixelSkipA--;
                // Row distance from startY: rows already emitted plus how far the first edge row
                // lies from startY. This keeps the gradient anchored to startY even when the edges
                // start lower.
                int offset = totalLines - divisions + firstY - startY;
                int rawRed = mR + (stepR * offset >> 8);
                int rawGreen = mG + (stepG * offset >> 8);
                int rawBlue = mB + (stepB * offset >> 8);
                int red = clampColor(rawRed);
                int green = clampColor(rawGreen);
                int blue = clampColor(rawBlue);
                if (pixelSkipA <= 0) {
                    g.setColor(red, green, blue);
                    g.drawLine(x1, y1, x3, y3);
                    // The colour of the row at y == colorLimit is kept in accentRed, accentGreen
                    // and accentBlue for use elsewhere.
                    if (y1 == colorLimit) {
                        accentRed = red;
                        accentGreen = green;
                        accentBlue = blue;
                    }
                }
                leftStepped = false;
                rightStepped = false;
                // Only the band starting at 70% of the canvas height gets four extra passes. The
                // first pass covers the full span; the others cover random sub-spans, each shaded
                // by 95% to 105% of the row colour.
                if (startY == canvasHeight * 70 / 100) {
                    int savedRed = red;
                    int savedGreen = green;
                    int savedBlue = blue;
                    for (int pass = 0; pass < 4; pass++) {
                        int randPercent = randomInRange(95, 105, effectRandom);
                        int shadeRed = clampColor(red * randPercent / 100);
                        int shadeGreen = clampColor(green * randPercent / 100);
                        int shadeBlue = clampColor(blue * randPercent / 100);
                        int fromX;
                        int toX;
                        if (pass == 0) {
                            fromX = x1;
                            toX = x3;
                        } else {
                            fromX = randomInRange(x1, x3, effectRandom);
                            toX = randomInRange(x1, x3, effectRandom);
                        }
                        g.setColor(shadeRed, shadeGreen, shadeBlue);
                        g.drawLine(fromX, y1, toX, y3);
                        red = savedRed;
                        green = savedGreen;
                        blue = savedBlue;
                    }
                }
                // The shaded edge lines are a quarter darker than the row colour. For example, 200
                // becomes 200 - 50 = 150. They are drawn only on edges whose x changes.
                if (Game.effectsLevel != 0 && dither && pixelSkipA <= 0) {
                    int darkRed = clampColor(red - (red >> 2));
                    int darkGreen = clampColor(green - (green >> 2));
                    int darkBlue = clampColor(blue - (blue >> 2));
                    // Depth is 1.5 times the row's offset from the canvas bottom, rounded toward
                    // minus infinity by the shift. The slant grows with it.
                    int depth = y1 - canvasHeight + (y1 - canvasHeight >> 1);
                    int slant = (depth + randomInRange(0, depth >> 3, effectRandom)) / 5;
                    g.setColor(darkRed, darkGreen, darkBlue);
                    if (leftStartX != leftEndX) {
                        g.drawLine(x1, y1, x1 + slant, y3);
                    }
                    if (rightStartX != rightEndX) {
                        g.drawLine(x3 - slant, y1, x3, y3);
                    }
                    // Placement tries per row: 3 when both edges are vertical, 2 when exactly one
                    // edge slopes, and 1 when both slope. Each try succeeds with an 80% chance
                    // while free sprite slots remain.
                    if (totalLines == 57) {
                        byte attempts = 3;
                        if (leftStartX != leftEndX) {
                            attempts = 2;
                        }
                        if (rightStartX != rightEndX) {
                            attempts--;
                        }
                        for (int attempt = 0; attempt < attempts; attempt++) {
                            if (bonus < spriteX.length && randomInRange(0, 100, random) < 80) {
                                int leftMargin = 0;
                                int rightMargin = 0;
                                if (leftStartX != leftEndX) {
                                    leftMargin = slant + 5;
                                }
                                if (rightStartX != rightEndX) {
                                    rightMargin = slant + 5;
                                }
                                // Sloped edges reserve slant + 5 pixels. When no room is left
                                // between the margins, all remaining tries for this row are
                                // abandoned.
                                if (x3 - rightMargin <= x1 + leftMargin) {
                                    break;
                                }
                                spriteX[bonus] = (short) randomInRange(x1 + leftMargin, x3 - rightMargin, random);
                                spriteY[bonus] = (short) y1;
                                sightFlags[bonus] = randomInRange(0, 100, random) < 50;
                                bonus++;
                            }
                        }
                    }
                }
                // Stops after exactly divisions rows have been counted. A starting value of zero
                // or less still processes one row.
                if (--divisions <= 0) {
                    return;
                }
            }
            if (!leftStepped) {
                if (leftXMajor) {
                    if (leftError >= 0) {
                        leftStepped = true;
                        y1 += leftStepY;
                        leftError -= leftDx2;
                    }
                    x1 += leftStepX;
                    leftError += leftDy2;
                } else {
                    if (leftError >= 0) {
                        x1 += leftStepX;
                        leftError -= leftDy2;
                    }
                    y1 += leftStepY;
                    leftStepped = true;
                    leftError += leftDx2;
                }
            }
            if (!rightStepped) {
                if (rightXMajor) {
                    if (rightError >= 0) {
                        rightStepped = true;
                        y3 += rightStepY;
                        rightError -= rightDx2;
                    }
                    x3 += rightStepX;
                    rightError += rightDy2;
                } else {
                    if (rightError >= 0) {
                        x3 += rightStepX;
                        rightError -= rightDy2;
                    }
                    rightStepped = true;
                    y3 += rightStepY;
                    rightError += rightDx2;
                }
            }
        }
    }
}
