import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardRenderer extends BaseCanvas {
    private static short[] spriteX;
    private static short[] spriteY;
    private static boolean[] revealed;
    private static boolean[] sightFlags;
    private static short bonus;
    private static int idleTimer;
    public static final short[] guardIcons = new short[]{317, 318, 319};
    public static final short[] barrackIds = new short[]{321, 320, 322};
    public static final short[] archerIcons = new short[]{323, 325, 327};
    public static final short[] altIconIds = new short[]{324, 326, 333};
    public static final short[] cornerSprites = new short[]{328, 335};
    public static final short[] bonusIds = new short[]{329, 334};
    public static final short[] scoutIcons = new short[]{330, 332, 337};
    public static final short[] ballistaIcons = new short[]{331, 338, 336};
    private static boolean gameOver = false;
    public static int selectedIndex2 = -1;
    private static boolean actionPending = false;
    private static boolean flagWait = false;
    private static int moveCount = 0;
    private static byte cursorSlot;
    public static int bonusCount = 0;
    public static int coinCount = 0;
    public static int baseScoreA = 0;
    public static int baseScoreB = 0;
    public static int bonusPoints = 0;
    public static int bonusMultiplierPoints = 0;
    private static short[] cursorFrames = new short[7];
    private static int[] barPositions = new int[4];
    public static int bonusTimer = 0;
    private static boolean paused2;
    private static boolean battleOver = false;
    private static int pendingCount;
    public static boolean flagA4 = false;
    public static boolean autoEnd = false;
    private static boolean flagBlink = false;
    /**
     * Eight level slots, where -1 marks an empty count or ghost.
     */
    private static int[] levelCounts = {-1, -1, -1, -1, -1, -1, -1, -1};
    private static byte[] levelTypes = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] ghostIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    private static byte[] ghostTimers = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int spawnTimer;
    private static int specialActive = 0;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean bonusTriggered = false;
    private static boolean flagE = false;
    private static boolean flagF = false;
    private static int selectedIndex;
    private static int lastIndex;
    private static short[] cellListA;
    private static short[] cellListB;
    private static short[] cellListC;
    private static short[] blockTiles;
    private static short[] cellListE;
    private static short[] cellListF;
    private static boolean fadeActive = false;
    private static byte flagStep = 0;
    private static int waitTimer = 0;
    public static int countdownTimer;
    private static byte[] keyBuffer = null;
    private static boolean flagH = false;
    private static byte stage = 0;
    private static boolean flagI = false;
    private static byte headByte = 0;
    private static byte homeY = 0;
    private static boolean flagJ = false;
    private static boolean flagK = false;
    private static boolean flagL = false;
    private static boolean flagM = false;
    private static boolean flagN = false;
    private static boolean flagO = false;
    private static boolean ambushWarned = false;
    private static boolean flagQ = false;
    private static boolean exitSeen = false;
    private static boolean bonusSeen = false;
    private static boolean flagT = false;
    private static boolean campWarned = false;
    private static boolean flagV = false;
    private static boolean flagW = false;
    private static boolean flagX = false;
    private static boolean flagY = false;
    private static boolean flagZ = false;
    private static boolean flagAa = false;
    private static boolean flagAb = false;
    private static boolean flagAc = false;
    private static boolean flagAd = false;
    private static boolean flagAe = false;
    private static boolean flagAf = false;
    private static boolean flagAg = false;
    private static boolean flagAh = false;
    private static boolean flagAi = false;
    private static boolean flagAj = false;
    private static boolean flagAk = false;
    private static boolean flagAl = false;
    private static boolean flagAm = false;
    public static boolean animateEffects = false;
    public static boolean flagD3 = false;
    public static boolean flagE4 = false;
    private static int extraX = 0;
    public static int gamePhase;
    public static boolean flagF3 = false;
    /**
     * roadFrames and roadSpans are parallel, six entries each.
     */
    public static final short[] roadFrames = new short[]{11, 14, 12, 11, 13, 12};
    public static final short[] roadSpans = new short[]{64, 128, 64, 64, 128, 64};
    public static final short[] colorSeqA = new short[]{235, 236, 237, 238, 239, 240};
    public static final short[] colorSeqB = new short[]{247, 248, 249, 250, 251, 252};
    public static final short[] colorSeqC = new short[]{241, 242, 243, 244, 245, 246};
    public static final byte[][] layoutA;
    public static final byte[][] layoutB;
    public static final byte[][] layoutC;
    public static final byte[][] layoutD;
    public static final byte[][] layoutE;
    public static final byte[][] layoutF;
    public static final byte[][] layoutG;
    public static final byte[][] layoutH;
    public static byte levelIndex = 0;
    public static byte[] dataBytes = null;
    public static final short[] iconSetA = new short[]{65, 66, 67};
    public static final short[] animFramesAlt = new short[]{339, 340, 341, 342, 343};
    public static final short[] animFrames2 = new short[]{344, 345, 346, 347, 348};
    public static final short[] iconSetD = new short[]{75, 76, 77};
    public static final short[] tileIds = new short[]{69, 70, 71};
    public static long elapsedTime;
    public static final int[] arcOriginsA = new int[]{-35, 100, -30, 60, -25, 20, 83, 20, 88, 60, 93, 100};
    public static final int[] arcColors = new int[]{16513333, 16513333, 16513333, 16513333, 16513333, 16513333};
    /**
     * The same six x,y points as arcOriginsA with the two halves swapped.
     */
    public static final int[] arcOriginsB = new int[]{83, 20, 88, 60, 93, 100, -35, 100, -30, 60, -25, 20};
    public static int[] paletteColors = new int[]{16777215, 10066329, 6710886};
    /**
     * Read as x,y pairs.
     */
    public static byte[] dotCoords = new byte[]{-128, 9, -117, 1, -114, 3, -121, 25, -121, 31, -118, 38, -115, 59, -114, 64, -117, 67, -114, 71, -104, 87, -98, 59, -88, 65, -87, 104, -85, 100, -84, 83, -82, 38, -79, 33, -75, 52, -74, 60, -74, 40, -73, 68, -69, 73, -56, 108, -53, 69, -52, 61, -50, 56, -46, 40, -45, 53, -44, 75, -44, 109, -43, 44, -34, 105, -28, 85, -27, 72, -22, 50, -22, 61, -19, 4, -17, 63, -16, 9, 2, 38, 5, 51, 10, 35, 13, 80, 26, 99, 29, 35, 30, 30, 31, 59, 32, 106, 34, 102, 36, 106, 38, 89, 38, 39, 38, 49, 40, 42, 41, 90, 43, 4, 44, 19, 45, 59, 48, 41, 48, 70, 49, 30, 49, 69, 49, 76, 50, 60, 50, 93, 51, 97, 53, 79, 54, 75, 55, 19, 60, 43, 64, 57, 65, 58, 66, 70, 67, 59, 68, 100, 70, 45, 72, 25, 72, 56, 78, 29, 79, 20, 81, 44, 84, 62, 86, 43, 86, 95, 89, 30, 91, 48, 91, 68, 94, 27, 94, 61, 97, 36, 96, 41, 98, 55, 100, 88, 101, 93, 101, 62, 102, 52, 104, 53, 104, 77, 107, 52, 108, 70, 112, 85, 118, 55, 121, 56, 121, 62, 120, 105, 126, 60};
    public static byte[] dotPalette = new byte[]{2, 2, 1, 3, 2, 3, 1, 2, 1, 2, 1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 3, 2, 1, 3, 1, 3, 1, 2, 3, 3, 3, 2, 1, 3, 2, 3, 2, 1, 1, 1, 3, 1, 3, 2, 3, 1, 2, 3, 2, 2, 2, 2, 3, 2, 3, 1, 2, 2, 1, 3, 1, 2, 1, 2, 1, 3, 3, 2, 3, 2, 2, 2, 2, 1, 3, 3, 1, 2, 2, 3, 2, 3, 1, 1, 1, 3, 2, 2, 1, 2, 1, 1, 2, 2, 1, 3, 2, 1, 3, 2, 3, 3, 1, 1, 3, 1, 2};
    public static final byte[] barValues = new byte[]{-96, -32, 32, 96};
    public static byte[] noiseTable;
    public static byte[] noiseMask;
    public static int eventDeltaX;
    public static int eventDeltaY;
    public static int eventPosX;
    public static int eventPosY;
    public static int eventState;
    public static int eventTimer;
    public static String[][] labelTexts;
    public static int[] messageIds;
    public static int[] messageArgs;
    public static int sceneId = 0;
    public static int cellWidth = 30;
    public static int cellHeight = 32;
    public static int menuWidth = 20;
    public static int menuHeight = 20;
    public static int cellGap = 2;
    private static boolean paused = false;
    public static Random random;
    public static Random effectRandom;
    public static Random randomAlt;
    public static int[] lastFoundIndex;
    public static short[] mapCells;
    public static byte[] board;
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte cursorX;
    public static byte cursorY;
    public static byte cellCols;
    public static byte cellRows;
    public static byte cellStep;
    /**
     * Indexed by row then column around a centre cell. The centre is -1, with no direction, and
     * the eight neighbours are numbered 0 to 7 clockwise from top-middle.
     */
    public static final int[][] adjacencyTable = new int[][]{{7, 0, 1}, {6, -1, 2}, {5, 4, 3}};
    public static final int[] iconIds = new int[]{87, 88, 89, 90, 91, 92, 93, 86};
    public static int angleDegrees = 0;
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
    public static byte activeUnit;
    public static byte activeUnitRange;
    public static byte activeUnitMoveRange;
    public static byte[] attackCountsA;
    public static byte[] attackCountsB;
    public static boolean dirtyFlag;
    /**
     * costA, costB and costC are parallel, nine entries each.
     */
    public static final int[] costA = new int[]{1, 1, 2, 4, 4, 1, 1, 2, 2};
    public static final int[] costB = new int[]{5, 1, 5, 20, 15, 20, 1, 5, 10};
    public static final int[] costC = new int[]{10, 10, 15, 30, 25, 30, 1, 15, 20};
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
    public static boolean[] keyHeld;
    public static Image backBuffer;
    public static Image backgroundImage;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;
    public static boolean hasFocus;
    public static boolean paintDirty;
    public static int introTimer;
    public static byte maxMoves;
    public static byte candidateCount;
    public static boolean fadeIn;
    public static boolean canCancel;
    public static boolean isUnitSelected;
    public static boolean exitFlag;
    public static boolean[] buttonHeld;
    public static int animFrames;
    public static int transitionStep;
    public static boolean animating;
    public static int transitionOffset;
    public static boolean allDefeated;
    public static boolean needsRedraw;
    public static byte actionIndex;
    public static byte correctSlot;
    public static boolean flagQ4;
    public static byte[] bufferA;
    public static byte activeSlot;
    public static boolean hasEvent;
    public static byte nextPhase = -1;
    public static int hintCount;
    public static int[] listItems;
    public static int canvasHeight;
    public static byte[] cellMarks;
    public static short[] cellSprites;
    public static byte cursorX2;
    public static byte cursorY2;
    public static byte viewState;
    public static boolean scrollActive;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudTimer;
    public static int hudStep;
    public static int blinkTimer;
    public static boolean blinkOn = false;
    public static final byte[][] ringOffsets;
    public static final int[][] rotationTable;
    public static final int[] iconRowMap;
    private static ParticleEmitter trailEmitter;
    private static ParticleEmitter sparkEmitter;
    private static int trailTimer;
    private static int sparkTimer;
    private static byte dirOffsetC;
    private static int[] pushCounts;
    private static int[] pushDirs;
    private static int[] pullCounts;
    private static byte[] pullDirs;
    private static int ageTicks;
    private static int lastSum;
    private static byte dirOffsetA;
    private static byte dirOffsetB;
    private static ParticleEmitter bullets;
    private static short[] bulletFrames;
    private static int[] pathX;
    private static int[] pathY;
    private static int lastCount;
    private static byte flashFrame;
    private static int flashTicks;
    private static byte cursorMode;
    private static boolean mirrored;

    static {
        short[] spanValues = {88, 176, 88, 88, 176, 88};
        layoutA = new byte[][]{{3, 4, 4, 4, 5}, {-1, 3, 4, 5, -1}, {-1, -1, 4, -1, -1}};
        layoutB = new byte[][]{{-1, -1, 0, -1, -1}, {-1, 1, 0, 7, -1}, {1, 0, 0, 0, 7}};
        layoutC = new byte[][]{{-1, -1, 5}, {-1, 5, 6}, {6, 6, 6}, {-1, 7, 6}, {-1, -1, 7}};
        layoutD = new byte[][]{{3, -1, -1}, {2, 3, -1}, {2, 2, 2}, {2, 1, -1}, {1, -1, -1}};
        layoutE = new byte[][]{{4, 5, 5}, {4, 5, 5}, {5, 6, 6}};
        layoutF = new byte[][]{{7, 6, 6}, {0, 7, 7}, {0, 7, 7}};
        layoutG = new byte[][]{{2, 2, 1}, {1, 1, 0}, {1, 1, 0}};
        layoutH = new byte[][]{{3, 3, 4}, {3, 3, 4}, {2, 2, 3}};
        byte[][] ringPoints = {{17, 4}, {27, 9}, {31, 18}, {27, 28}, {17, 33}, {6, 28}, {2, 18}, {6, 9}};
        ringOffsets = new byte[][]{{15, 3}, {22, 6}, {25, 14}, {22, 22}, {15, 25}, {7, 22}, {4, 14}, {7, 6}};
        // Each row is the row above rotated left by one, so row r starts at 195 + r.
        rotationTable = new int[][]{{195, 196, 197, 198}, {196, 197, 198, 195}, {197, 198, 195, 196}, {198, 195, 196, 197}};
        // Pairs the eight directions into four rows. Direction 7 wraps back to row 0 with
        // direction 0.
        iconRowMap = new int[]{0, 1, 1, 2, 2, 3, 3, 0};
        pathX = new int[20];
        pathY = new int[20];
    }

    public BoardRenderer() {
        // These four arrays are parallel, with 130 cells each. The idle loop in update walks
        // spriteX's length and indexes revealed with it.
        spriteX = new short[130];
        spriteY = new short[130];
        revealed = new boolean[130];
        sightFlags = new boolean[130];
        bonus = 0;
        idleTimer = 0;
        listItems = new int[16];
        keyHeld = new boolean[9];
        lastFoundIndex = new int[2];
        buttonHeld = new boolean[4];
        // Only this generator is time-seeded. The other two use Random's default seeding.
        random = new Random(System.currentTimeMillis());
        effectRandom = new Random();
        randomAlt = new Random();
        cellMarks = new byte[9];
        cellSprites = new short[9];
        // Used by updateBird as the flight height. Event y positions are scaled by 256.
        canvasHeight = 66;
        // labelTexts, messageIds and messageArgs are parallel, with 9 message slots.
        labelTexts = new String[9][];
        messageIds = new int[9];
        messageArgs = new int[9];
    }

    public final void handleKey(int key) {
        // While flagF is set, all keys are ignored and the previous held state is kept.
        if (flagF) {
            return;
        }

        // Only one key is held at a time: every press clears the others first. Unmapped keys just
        // clear all.
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
        }

        switch (key) {
            case 1:
            case 12:
                keyHeld[0] = true;
                return;
            case 2:
            case 18:
                keyHeld[1] = true;
                return;
            case 3:
            case 14:
                keyHeld[2] = true;
                return;
            case 4:
            case 16:
                keyHeld[3] = true;
                return;
            case 7:
            case 15:
                keyHeld[4] = true;
                return;
            case 11:
                keyHeld[7] = true;
                return;
            case 17:
                keyHeld[5] = true;
                return;
            case 19:
                keyHeld[6] = true;
                return;
            // Pauses before showing screen 20, so update does nothing until the game is resumed.
            case 5:
                pause();
                ScreenManager.show(20, this);
                return;
            case 13:
                keyHeld[8] = true;
                break;
            default:
                break;
        }
    }

    public final void update(int delta) {
        if (paused) {
            return;
        }

        flagBlink = false;

        // Keeps restarting the flash each tick while waiting. Once gameOver is seen, the turn is
        // started and saved before both flags are cleared, so this block is left only after the
        // save.
        if (flagF) {
            if (cursorMode == 0 && !gameOver) {
                startFlash(true);
            } else if (gameOver) {
                startTurn();
                saveState();
                flagF = false;
                gameOver = false;
                startFlash(false);
            }
        }

        // flagStep 0 keeps popping messages until none with id 152 remains, then starts the flash.
        // Steps 1 and 2 each wait more than 300 time units. Only step 2 requires cursorMode 0.
        if (fadeActive) {
            if (cursorMode == 0 && flagStep == 0) {
                boolean noPending = true;
                for (int i = 0; i < messageIds.length; i++) {
                    if (messageIds[i] == 152) {
                        noPending = false;
                        break;
                    }
                }
                if (noPending) {
                    startFlash(true);
                } else {
                    popMessage();
                }
            } else if (flagStep == 1) {
                waitTimer += delta;
                if (waitTimer > 300) {
                    waitTimer = 0;
                    flagStep = 2;
                }
            } else if (flagStep == 2 && cursorMode == 0) {
                waitTimer += delta;
                if (waitTimer > 300) {
                    waitTimer = 0;
                    startFlash(false);
                }
            }
        }

        // The fade block above runs before this clamp, so its waitTimer still adds the raw delta,
        // which may be zero or negative. Only the steps below see a delta of at least 1.
        if (delta <= 0) {
            delta = 1;
        }

        elapsedTime += (long) delta;

        updateBird(delta);
        updateTimer(delta);

        handleMove();

        // isUnitSelected defers the event, so phase 6, which sets it, holds events back. toKeyCode
        // may return -1 here for kinds 22, 23 or above 24.
        if (hasEvent && !isUnitSelected) {
            effectState[activeSlot] = 2;
            String[] lines = describeEntry(effectKind[activeSlot], 1);
            hasEvent = false;
            addMessage(79, lines, toKeyCode(effectKind[activeSlot]));
        }

        // The full overlay and decayTimers run only when dirtyFlag is false. The flag is then set,
        // so they run again only after something clears it. Otherwise a blink redraws just the
        // on-screen layer.
        if (!fadeIn && !dirtyFlag) {
            dirtyFlag = true;
            renderOverlay(false, null);
            renderOverlay(true, backGraphics);
            decayTimers();
        } else if (flagBlink) {
            renderOverlay(true, backGraphics);
        }

        updateStage(true, backGraphics);

        // updateTimer sets nextPhase to 8 earlier in this same tick, so a phase change is acted on
        // at once. The early return skips message popping, animation, idle reveal and flash
        // updates for this tick. nextPhase is not reset here.
        if (nextPhase != -1) {
            pause();
            GameState.pendingPhase = nextPhase;
            if (nextPhase == 8) {
                resetSpawns();
            }
            ScreenManager.show(18, this);
            return;
        }

        // While a fade is active, messages are popped only at flagStep 1.
        if (fadeActive) {
            if (flagStep == 1) {
                popMessage();
            }
        } else {
            popMessage();
        }

        updateAnimation(delta);

        // Every 300-plus time units each of the 130 cells may flip. Shown cells hide when a roll
        // in 0..100 comes out below 20. Hidden ones show when it comes out below 8, so most cells
        // stay hidden.
        idleTimer += delta;
        if (idleTimer > 300) {
            idleTimer = 0;
            for (int i = 0; i < spriteX.length; i++) {
                if (revealed[i] && randomInRange(0, 100, random) < 20) {
                    revealed[i] = false;
                } else if (!revealed[i] && randomInRange(0, 100, random) < 8) {
                    revealed[i] = true;
                }
            }
        }

        GameState.refresh();
        updateFlash(delta);

        // The cursor blinks every 250-plus units only while introTimer is 20 or less. Above that
        // it is forced off, so it never stays lit.
        if (introTimer <= 20) {
            blinkTimer += delta;
            if (blinkTimer > 250) {
                blinkTimer = 0;
                blinkOn = !blinkOn;
            }
        } else if (introTimer > 20 && blinkOn) {
            blinkOn = false;
        }
    }

    /**
     * Kinds 0 to 11 map to 35 to 46 and kinds 12 to 20 to 48 to 56. Kind 21 takes 47 out of
     * sequence, and kind 24 maps to 58. Kinds 22, 23 and any other value give -1.
     */
    private static int toKeyCode(int kind) {
        switch(kind) {
            case 0:
                return 35;
            case 1:
                return 36;
            case 2:
                return 37;
            case 3:
                return 38;
            case 4:
                return 39;
            case 5:
                return 40;
            case 6:
                return 41;
            case 7:
                return 42;
            case 8:
                return 43;
            case 9:
                return 44;
            case 10:
                return 45;
            case 11:
                return 46;
            case 12:
                return 48;
            case 13:
                return 49;
            case 14:
                return 50;
            case 15:
                return 51;
            case 16:
                return 52;
            case 17:
                return 53;
            case 18:
                return 54;
            case 19:
                return 55;
            case 20:
                return 56;
            case 21:
                return 47;
            case 24:
                return 58;
            default:
                return -1;
        }
    }

    private static void updateStage(boolean trigger, Graphics g) {
        // -1 means no stage script is running. Phase 8 sets it, so the script ends after one run.
        if (gamePhase == -1) {
            return;
        }

        if (gamePhase == 0 && !flagF3) {
            if (trigger) {
                addMessage(60, null, -1);
            }
        } else if (gamePhase == 3 && !flagF3) {
            if (trigger) {
                playAlert(8, 1);
                addMessage(61, null, 34);
            }
        } else if (gamePhase == 4 && !flagF3) {
            if (trigger) {
                cellMarks[3] = 102;
                addMessage(62, null, 65);
            }

            if (g != null) {
                // Converts map cells to screen pixels at 9 px per cell plus a 4 px inset, one row
                // above the cursor. Example: cursorX 5, cursorX2 2 gives x = 3 * 9 + 4 = 31.
                SpriteDraw.drawIcon((cursorX - cursorX2) * 9 + 4, (cursorY - 1 - cursorY2) * 9 + 4, cellMarks[3], g);
            } else if (g != null) {
                SpriteDraw.drawIcon((cursorX - cursorX2) * 9 + 4, (cursorY - 1 - cursorY2) * 9 + 4, cellMarks[3], g);
            }
        } else if (gamePhase == 4 && cursorY == (mapHeight - 5)) {
            if (trigger) {
                cellMarks[3] = 102;
            }

            if (g != null) {
                SpriteDraw.drawIcon((cursorX - cursorX2) * 9 + 4, (cursorY - 1 - cursorY2) * 9 + 4, cellMarks[3], g);
            } else if (g != null) {
                SpriteDraw.drawIcon((cursorX - cursorX2) * 9 + 4, (cursorY - 1 - cursorY2) * 9 + 4, cellMarks[3], g);
            }
        } else if (gamePhase == 5 && !flagF3) {
            if (trigger) {
                addMessage(63, null, 33);
                addMessage(64, null, 34);
                addMessage(65, null, 33);
                addMessage(66, null, 34);
                addMessage(67, null, 33);
            }
        } else if (gamePhase == 6 && !flagF3) {
            // Sets up a player phase with fresh attack counts and no active unit, before the
            // screen change.
            if (trigger) {
                playAlert(19, 3);
                pendingIndex = 5;
                activeUnit = -1;
                activeUnitRange = 1;
                activeUnitMoveRange = 0;

                for (int i = 0; i < attackCountsA.length; i++) {
                    attackCountsA[i] = 0;
                }

                for (int i = 0; i < attackCountsB.length; i++) {
                    attackCountsB[i] = 0;
                }

                isUnitSelected = true;
                beginPlayerPhase();
                setScreen(57);
            }
        } else if (gamePhase == 8 && !flagF3) {
            if (trigger) {
                if (findEntityWithState(cursorX, cursorY, 1, 1)) {
                    claimSlot(lastFoundIndex[0], 0);
                }

                flagF = true;
                gamePhase = -1;
            }
        }

        // This runs on every triggered call while gamePhase is not -1, even when no branch
        // matched. So each phase's messages are queued at most once, until flagF3 is cleared.
        if (trigger) {
            flagF3 = true;
        }
    }

    private static void updateTimer(int delta) {
        // Once every unit is defeated and the countdown is inside its last 600 units, the board is
        // cleared immediately and no transition tiles are laid.
        if (allDefeated && animFrames > 0 && animFrames < 600) {
            resetSpawns();
            clearBoard();
            return;
        }

        if (animFrames > 0) {
            animFrames -= delta;

            // animating becomes true here and stays true until animFrames runs out and the else
            // branch below resets it.
            if (!allDefeated && animFrames < 600 && needsRedraw) {
                resetSpawnCounts();
                animating = true;
            }

            if (gamePhase == 2 && animFrames < 0) {
                resetSpawns();
            }

            if (animating && animFrames < 600) {
                transitionStep += delta;

                switch(pendingIndex) {
                    case 0:
                        // Each pass that fires runs maxMoves / 10 + 10 times and adds a type-3
                        // tile every 10 offsets below maxMoves. Example: maxMoves 50 gives 15
                        // iterations, tiles at 0, 10, 20, 30 and 40, and leaves the offset at 150.
                        // Later passes then add nothing.
                        if (transitionStep > 40) {
                            for (int i = 0; i < maxMoves / 10 + 10; i++) {
                                if (transitionOffset < maxMoves) {
                                    addTile(transitionOffset, (byte) 3, -1);
                                }

                                transitionOffset += 10;
                                transitionStep = 0;
                            }
                        }
                        break;
                    default:
                        if (transitionStep > 10) {
                            for (int i = 0; i < transitionStep / 10; i++) {
                                // The offset is advanced before the check, so the first tile lands
                                // at 10 and the last at 50. pendingIndex 5, set by phase 6, falls
                                // here and lays type-1 tiles.
                                transitionOffset += 10;

                                if (transitionOffset < 60) {
                                    if (pendingIndex == 1 || pendingIndex == 7) {
                                        addTile(transitionOffset, (byte) 2, -1);
                                    } else {
                                        addTile(transitionOffset, (byte) 1, -1);
                                    }
                                }

                                transitionStep = 0;
                            }
                        }
                }
            }

            // The phase change waits for the intro countdown to finish as well as animFrames.
            if (animFrames <= 0 && introTimer <= 0) {
                nextPhase = 8;
            }
        } else {
            // With the countdown spent, transition state is reset once, but resetSpawns runs on
            // every tick.
            if (transitionStep > 0 || transitionOffset > 0) {
                transitionOffset = 0;
                transitionStep = 0;
                animating = false;
            }

            resetSpawns();
        }
    }

    // Occasionally sends an event sprite across the screen in 8.8 fixed-point coordinates.
    private static void updateBird(int delta) {
        if (!isSessionOver()) {
            // eventState -1 means idle. Otherwise it holds the time the sprite has been flying,
            // ended at 600.
            if (eventState == -1) {
                eventTimer += delta;
                // eventTimer is cleared after every roll, hit or miss. So one chance of roughly 50
                // in 1000 comes about once per 1000 time units, and none while a sprite is flying.
                if (eventTimer >= 1000) {
                    if (randomInRange(0, 1000, random) <= 50) {
                        eventState = 0;
                        // Speeds are in 1/256 px per time unit. Example: 20 * 50 = 1000 units in a
                        // 50-unit tick, about 3.9 px.
                        eventDeltaX = randomInRange(19, 24, random);
                        if (randomInRange(0, 100, random) <= 50) {
                            eventDeltaX = -eventDeltaX;
                        }

                        // eventDeltaY is always 2 or more, so the sprite only ever drifts
                        // downward.
                        eventDeltaY = randomInRange(0, 4, random) + 2;
                        // 33792 is 132 << 8, a 132 px wide field. The start height is limited to
                        // the upper half: with canvasHeight 66, that is 8448, or 33 px.
                        eventPosX = randomInRange(0, 33792, random);
                        eventPosY = randomInRange(0, canvasHeight << 8 >> 1, random);
                    }

                    eventTimer = 0;
                }
            } else {
                eventState += delta;

                if (eventState >= 600) {
                    eventState = -1;
                } else {
                    eventPosX += eventDeltaX * delta;
                    eventPosY += eventDeltaY * delta;

                    // Leaving the field on any side ends the flight early, without waiting for the
                    // 600-unit limit.
                    if (eventPosX < 0 || eventPosX > 33792 || eventPosY < 0 || eventPosY > canvasHeight << 8) {
                        eventState = -1;
                    }
                }
            }
        }
    }
}
