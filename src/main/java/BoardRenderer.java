/*
 * Runs one map-exploration game on a 132 by 176 canvas. handleKey turns a key code into a single
 * pending keyHeld entry, update consumes it through handleMove and advances timers, weather and
 * the message queue, and drawScene(Graphics) paints the first-person view, the 5 by 5 minimap, the
 * action bar and the overlays. All state lives in static fields shared by every method: packed
 * tile words in shortBuffer read through readCellBits, exploration bits in board, entities and map
 * objects in parallel arrays, and the action menu as code and count pairs in actionCodes.
 * loadLevel, initBoard and resetState allocate these arrays, and saveState and loadSettings write
 * and read the same fields in the same order under record "w".
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every member is static, so the game state belongs to the class. The instance methods are
 * handleKey, update, drawScene(Graphics), pause, resume and initBoard, and they work on that
 * shared static state.
 */
public final class BoardRenderer extends BaseCanvas {
    /**
     * Screen positions of up to 130 decorative sprites. drawShadedLine places them while it
     * dithers the near ground cell, bonus counts how many are filled, and drawScene(Graphics)
     * animates each one whose revealed flag is set.
     */
    private static short[] spriteX;
    private static short[] spriteY;
    /**
     * Per-sprite visibility. update flips these flags about every 300 units of delta: a shown
     * sprite hides with a 20 in 101 chance, and a hidden one shows with an 8 in 101 chance,
     * because randomInRange(0, 100) yields 101 values.
     */
    private static boolean[] revealed;
    /**
     * Chooses bonusAnimationsAlternative instead of bonusAnimations for a sprite. Each flag is set
     * with a 50 in 101 chance when drawShadedLine places the sprite.
     */
    private static boolean[] sightFlags;
    /**
     * Count of filled entries in spriteX and spriteY. drawScene(Graphics, boolean) zeroes it
     * before each pass, and drawShadedLine raises it while it stays below spriteX.length.
     */
    private static short bonus;
    /**
     * Collects delta in update and toggles the revealed flags each time it passes 300.
     * drawScene(Graphics, boolean) also zeroes it while it clears the sprite slots.
     */
    private static int idleTimer;
    /**
     * Sprite id sets for the alternate pass of drawStatusIcon, which draws one entry through
     * pickRandom. Within each pair of sets, the choice depends on whether the point lies more than
     * 28 pixels below the cell top.
     */
    public static final short[] guardIcons = new short[]{317, 318, 319};
    public static final short[] barrackIds = new short[]{321, 320, 322};
    public static final short[] archerIcons = new short[]{323, 325, 327};
    public static final short[] altIconIds = new short[]{324, 326, 333};
    public static final short[] cornerSprites = new short[]{328, 335};
    public static final short[] bonusIds = new short[]{329, 334};
    public static final short[] scoutIcons = new short[]{330, 332, 337};
    public static final short[] ballistaIcons = new short[]{331, 338, 336};
    /**
     * Set by updateFlash when a flash ends while turnEnding is set. On the next call update runs
     * startTurn and saveState and clears it. While it is set, drawScene(Graphics) paints the whole
     * screen black.
     */
    private static boolean turnFlashDone = false;
    /**
     * Screen id last passed to setScreen, or -1 for none. refreshScreen reopens Menu with it,
     * applyDamage clears it when health reaches 0, and setScreen skips the reload when asked for
     * the same id again.
     */
    public static int pendingTrack = -1;
    /**
     * When set, drawScene(Graphics) blinks sprite 82. addToList and the first free move set it,
     * and opening the notes or finishing the scripted fight clears it.
     */
    private static boolean blinkMessage;
    /**
     * Set once message 230 has been queued. loadSettings clears it, so that message can fire again
     * in a resumed game.
     */
    private static boolean flagWait = false;
    /**
     * angleDegrees value at the last save or load. handleMove compares against it, so message 230
     * waits for 48 more hours after a save.
     */
    private static int moveCount = 0;
    /**
     * Even byte offset into actionCodes set by queueAction, which is the offset of the first pair
     * with code 8, 1, 22, 2, 25 or 19. beginPlayerPhase divides it by 2 to get the action index to
     * select when a fight starts.
     */
    private static byte saveVersion;
    /**
     * Score parts written by computeScore. bonusCount holds their total when the winning cell is
     * reached or the battle ends.
     */
    public static int bonusCount = 0;
    public static int coinCount = 0;
    public static int baseScoreA = 0;
    public static int baseScoreB = 0;
    public static int bonusPoints = 0;
    public static int bonusMultiplierPoints = 0;
    /**
     * Cell indices that drawBoard2 collects from blockTiles (3 entries), cellListC (3 entries) and
     * the lastIndex marker (1 entry). That makes 7 entries, and ambush markers are not drawn on
     * those cells.
     */
    private static short[] occupiedCells = new short[7];
    /** Screen x of each visible bar, filled while drawing the bars */
    private static int[] barPositions = new int[4];
    /**
     * rollEvent adds the two roll counts of a won fight to this value. saveState and loadSettings
     * carry it.
     */
    public static int bonusTimer = 0;
    /**
     * gameWon and battleOver both block all movement and actions in handleMove. gameWon is set on
     * the winning cell, and battleOver on the exit object once both goals are met.
     */
    private static boolean gameWon;
    private static boolean battleOver = false;
    // Read position inside the saved settings buffer
    private static int readOffset;
    /**
     * finalTargetMarked is set by action 25 on the kind-7 object. finalQuotaMet is set by
     * rollEvent once collectedSoFar falls to 0 in the final stage. handleMove needs both, with
     * finalStage, to accept the winning cell.
     */
    public static boolean finalTargetMarked = false;
    public static boolean finalQuotaMet = false;
    /**
     * Asks update to redraw the neighbour markers on backGraphics this call. Action and move
     * handlers set it, and update clears it at the top of every call.
     */
    private static boolean overlayDirty = false;
    /**
     * Eight level slots, where -1 marks an empty count or ghost.
     */
    // Ids tracked in claim group 0
    private static int[] claimedCells = {-1, -1, -1, -1, -1, -1, -1, -1};
    // Countdown per slot of group 0: set to 2 when claimed, the slot is freed when it reaches 0 away from the player
    private static byte[] claimedCellTimers = {0, 0, 0, 0, 0, 0, 0, 0};
    // Ids tracked in claim group 2
    private static int[] claimedEntities = {-1, -1, -1, -1, -1, -1, -1, -1};
    // Countdown per slot of group 2: set to 2 when claimed, the slot is freed when it reaches 0 away from the player
    private static byte[] claimedEntityTimers = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * spawnTimer and specialActive alternate inside updateParticles. When spawnTimer counts down
     * to 0, specialActive gets 5 to 20 steps. When specialActive runs out, spawnTimer gets 5 to
     * 100 steps. Noise entries recycled while specialActive is positive get mask 0, which is the
     * kind that can start rain.
     */
    private static int spawnTimer;
    private static int specialActive = 0;
    /**
     * One-time flags for the night and day messages that checkActors shows for type 0 and type 4
     * units.
     */
    private static boolean typeZeroUnitNoticed;
    private static boolean typeFourUnitNoticed;
    /**
     * Final stage flag. advanceTime sets it once dayCounter reaches 30 when GameAssets.gameMode is
     * not 0. After that queueAction only accepts item 21, most hints stop, and the win needs the
     * kind-7 objective.
     */
    private static boolean finalStage;
    private static boolean bonusTriggered = false;
    /**
     * Set in endPlayerTurn when no type-4 entity with cellUsed set remains. It requests nextPhase
     * 3 once and changes the moon colour in drawBoard.
     */
    private static boolean leadersGone = false;
    /**
     * End-of-turn request made by the end-turn action and by gamePhase 8. While it is set,
     * handleKey ignores keys, handleMove refuses input, and update runs the flash and then
     * startTurn.
     */
    private static boolean turnEnding = false;
    /**
     * Index into cellMarks of the neighbour straight ahead, set by drawMenuItems, or -1 when there
     * is none. Action 15 reads cellSprites at this index.
     */
    private static int selectedIndex;
    /**
     * Index of the last kind-2 object found by loadLevel. While limitedActions is set, each cursor
     * move is written into its cellPosX and cellPosY, and the minimaps draw marker 97 there.
     */
    private static int lastIndex;
    // Cell lists (x + y * mapWidth, terminated by -1) whose cells get a marker icon drawn
    private static short[] cellListA;
    private static short[] cellListB;
    private static short[] cellListC;
    /**
     * Cells holding a kind-5 object the cursor has stood on, 3 slots, -1 for empty.
     * registerCursorCell fills it, and the first entry requests nextPhase 1.
     */
    private static short[] blockTiles;
    /**
     * Cells of kind-1 objects the cursor has stood on. loadLevel sizes it to the number of kind-1
     * objects.
     */
    private static short[] cellListE;
    /**
     * Up to seven neighbour cells registered by registerCellF when kind-2, kind-6 or kind-5
     * objects are seen. processTileEvents clears an entry when the cursor finds a kind-2 object
     * there in state 0.
     */
    private static short[] ambushCells;
    /**
     * A fade run by update. Step 0 starts a reversed flash. Its end sets step 1, which waits 300
     * units and moves to step 2. Step 2 waits 300 more and starts a forward flash, and the end of
     * that flash clears fadeActive.
     */
    private static boolean fadeActive = false;
    private static byte flagStep = 0;
    private static int waitTimer = 0;
    /**
     * In normal play, the next index into GameAssets.lootTable for action 11. In the final stage,
     * advanceTime sets it to 10 and rollEvent subtracts the rolls of each type 0 fight.
     */
    public static int collectedSoFar;
    /**
     * Three slots, each -1 until action 10 stores the index of a kind-6 object there. Slots fill
     * in order, and filling the last one meets the secondary goal.
     */
    private static byte[] keyBuffer = null;
    private static boolean secondaryGoalMet = false;
    /**
     * Progress from 0 to 3 made by action 24 on a field-4 cell with terrainOverride set. At 3 it
     * enables action 7, and drawScene picks sprite group 22, 23 or 24 from it.
     */
    private static byte stage = 0;
    private static boolean primaryGoalMet = false;
    /**
     * Position of the kind-7 object, taken from the level data. Kind-1 objects at this position
     * start in state 1, and tickEntityTimers never counts them down there.
     */
    private static byte headByte = 0;
    private static byte homeY = 0;
    /**
     * Every flag from here down to supplyHintShown is cleared by resetState and stored by
     * saveState. Most of them guard one message or hint so that it is queued only once.
     */
    private static boolean firstStepNoticed = false;
    private static boolean unitPhaseNoticed = false;
    private static boolean fieldFourNoticed = false;
    private static boolean fieldTwoOrFourNoticed = false;
    private static boolean fieldZeroOrOneNoticed = false;
    private static boolean kindFourEntityNoticed = false;
    private static boolean ambushWarned = false;
    private static boolean kindSixNoticed = false;
    private static boolean exitSeen = false;
    private static boolean bonusSeen = false;
    private static boolean flagT = false;
    private static boolean campWarned = false;
    private static boolean kindThreeNoticed = false;
    private static boolean kindZeroNoticed = false;
    private static boolean kindOneNoticed = false;
    private static boolean flagY = false;
    private static boolean firstLootNoticed = false;
    private static boolean typeZeroDayNoticed = false;
    private static boolean typeZeroNightNoticed = false;
    private static boolean fieldTwoOrFourHintShown = false;
    private static boolean supplyHintFollowUp = false;
    private static boolean campHintShown = false;
    private static boolean typeTwoHintShown = false;
    private static boolean unitHintShown = false;
    private static boolean fieldFourHintShown = false;
    private static boolean typeOneHintShown = false;
    private static boolean kindSixHintShown = false;
    private static boolean kindZeroHintShown = false;
    private static boolean supplyHintShown;
    /**
     * While set, isPassable refuses field-4 cells and drawUnitShadow skips their shadows.
     * resetState clears it, and the save data carries it.
     */
    private static boolean gatesClosed = false;
    /**
     * Toggled by action 23 on field 0 or 1 cells. While set, the view shows the bar panorama,
     * processTileEvents skips unit selection, and actions 11, 12, 14 and 20 accept their
     * alternative targets.
     */
    public static boolean animateEffects = false;
    /**
     * Set by actions 12 and 16 on field 2 or 4 cells, which opens the view inside them. Moves and
     * startTurn on those fields clear it again.
     */
    public static boolean terrainOverride = false;
    /**
     * Toggled by action 4 on a cell holding a kind-2 object. While set, the cursor only moves onto
     * field-3 cells of terrain 0 or 3, only actions 3, 4, 5, 6 and 9 work, and the view shows the
     * framed mirror.
     */
    public static boolean limitedActions = false;
    /**
     * Smallest cursorY reached while the scripted phases run. loadLevel starts it at the starting
     * row.
     */
    private static int extraX = 0;
    /**
     * Scripted progression from 0 to 8, where -1 means free play. resetState sets it to 0, moves
     * upward and removeMessage advance it, and many systems only run at -1.
     */
    public static int gamePhase;
    /**
     * Cleared whenever gamePhase changes. updateStage sets it after queuing the new phase's
     * messages, so each phase announces itself once.
     */
    public static boolean phaseNotified = false;
    /**
     * Sprite groups and pixel widths of the horizon strip that drawBoard lays out from x 0. The
     * six widths add up to 512.
     */
    public static final short[] roadFrames = new short[]{11, 14, 12, 11, 13, 12};
    public static final short[] roadSpans = new short[]{64, 128, 64, 64, 128, 64};
    /**
     * Six sprite ids each. drawBoard indexes them by noise height / 21, clamped to 0..5. For
     * example, height 90 gives index 4.
     */
    public static final short[] colorSeqA = new short[]{235, 236, 237, 238, 239, 240};
    public static final short[] colorSeqB = new short[]{247, 248, 249, 250, 251, 252};
    public static final short[] colorSeqC = new short[]{241, 242, 243, 244, 245, 246};
    /**
     * Per-facing tables that drawStatusIcon indexes with the cursor-relative row and column to
     * choose a block of pointCount points inside dataBytes.
     */
    public static final byte[][] layoutA;
    public static final byte[][] layoutB;
    public static final byte[][] layoutC;
    public static final byte[][] layoutD;
    public static final byte[][] layoutE;
    public static final byte[][] layoutF;
    public static final byte[][] layoutG;
    public static final byte[][] layoutH;
    /**
     * Number of points in each block of dataBytes, read by loadLevel. Each point is three bytes: x
     * and y as percentages of the cell, and a shade key.
     */
    public static byte pointCount;
    public static byte[] dataBytes = null;
    /**
     * Frame sprites that drawMenuIcons cycles, chosen from elapsedTime.
     */
    public static final short[] iconSetA = new short[]{65, 66, 67};
    public static final short[] bonusAnimationsAlternative = new short[]{339, 340, 341, 342, 343};
    public static final short[] bonusAnimations = new short[]{344, 345, 346, 347, 348};
    public static final short[] iconSetD = new short[]{75, 76, 77};
    public static final short[] tileIds = new short[]{69, 70, 71};
    /**
     * Ticks since resetState, summed from delta in update. It times animation frames and message
     * blinking.
     */
    public static long elapsedTime;
    /**
     * Pairs of panorama x and y per sky type 2 to 7. drawBoard fills a disc at the A positions and
     * draws the phase shape at the B positions.
     */
    public static final int[] arcOriginsA = new int[]{-35, 100, -30, 60, -25, 20, 83, 20, 88, 60, 93, 100};
    public static final int[] arcColors = new int[]{16513333, 16513333, 16513333, 16513333, 16513333, 16513333};
    public static final int[] arcOriginsB = new int[]{83, 20, 88, 60, 93, 100, -35, 100, -30, 60, -25, 20};
    /**
     * Night dots: dotCoords holds x and y pairs in panorama units, and dotPalette holds one
     * 1-based index into paletteColors per pair.
     */
    public static int[] paletteColors = new int[]{16777215, 10066329, 6710886};
    public static byte[] dotCoords = new byte[]{-128, 9, -117, 1, -114, 3, -121, 25, -121, 31, -118, 38, -115, 59, -114, 64, -117, 67, -114, 71, -104, 87, -98, 59, -88, 65, -87, 104, -85, 100, -84, 83, -82, 38, -79, 33, -75, 52, -74, 60, -74, 40, -73, 68, -69, 73, -56, 108, -53, 69, -52, 61, -50, 56, -46, 40, -45, 53, -44, 75, -44, 109, -43, 44, -34, 105, -28, 85, -27, 72, -22, 50, -22, 61, -19, 4, -17, 63, -16, 9, 2, 38, 5, 51, 10, 35, 13, 80, 26, 99, 29, 35, 30, 30, 31, 59, 32, 106, 34, 102, 36, 106, 38, 89, 38, 39, 38, 49, 40, 42, 41, 90, 43, 4, 44, 19, 45, 59, 48, 41, 48, 70, 49, 30, 49, 69, 49, 76, 50, 60, 50, 93, 51, 97, 53, 79, 54, 75, 55, 19, 60, 43, 64, 57, 65, 58, 66, 70, 67, 59, 68, 100, 70, 45, 72, 25, 72, 56, 78, 29, 79, 20, 81, 44, 84, 62, 86, 43, 86, 95, 89, 30, 91, 48, 91, 68, 94, 27, 94, 61, 97, 36, 96, 41, 98, 55, 100, 88, 101, 93, 101, 62, 102, 52, 104, 53, 104, 77, 107, 52, 108, 70, 112, 85, 118, 55, 121, 56, 121, 62, 120, 105, 126, 60};
    public static byte[] dotPalette = new byte[]{2, 2, 1, 3, 2, 3, 1, 2, 1, 2, 1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 3, 2, 1, 3, 1, 3, 1, 2, 3, 3, 3, 2, 1, 3, 2, 3, 2, 1, 1, 1, 3, 1, 3, 2, 3, 1, 2, 3, 2, 2, 2, 2, 3, 2, 3, 1, 2, 2, 1, 3, 1, 2, 1, 2, 1, 3, 3, 2, 3, 2, 2, 2, 2, 1, 3, 3, 1, 2, 2, 3, 2, 3, 1, 1, 1, 3, 2, 2, 1, 2, 1, 1, 2, 2, 1, 3, 2, 1, 3, 2, 3, 3, 1, 1, 3, 1, 2};
    /**
     * Panorama x positions of the four bars that the animateEffects view cuts out of the backdrop.
     * The last bar keeps 24 more pixels at the bottom.
     */
    public static final byte[] barValues = new byte[]{-96, -32, 32, 96};
    /**
     * 100 pairs of panorama x and height for the drifting sky sprites. updateParticles lowers each
     * height by 26 per step and respawns entries that reach 0.
     */
    public static byte[] noiseTable;
    /**
     * One byte per noiseTable pair. 0 marks entries spawned during specialActive: they use
     * colorSeqC and count toward rain.
     */
    public static byte[] noiseMask;
    /**
     * Night event sprite. Position and per-tick speed use 8 fractional bits, and eventState holds
     * -1 while idle or the age in ticks up to 600.
     */
    public static int eventDeltaX;
    public static int eventDeltaY;
    public static int eventPosX;
    public static int eventPosY;
    public static int eventState;
    public static int eventTimer;
    public static String[][] labelTexts;
    public static int[] messageIds;
    public static int[] messageArgs;
    /**
     * Number of queued messages. messageIds, messageArgs and labelTexts form one queue indexed in parallel. Free slots hold
     * -1, -1 and null, and messageCount tracks the occupied count.
     */
    public static int messageCount;
    /**
     * Sizes and spacing of the boxes in the fight and object rows. Slot centres are cellWidth +
     * cellGap = 32 pixels apart.
     */
    public static int cellWidth = 30;
    public static int cellHeight = 32;
    public static int menuItemWidth = 20;
    public static int menuItemHeight = 20;
    public static int cellGap = 2;
    private static boolean paused = false;
    /**
     * Gameplay randomness, seeded from the clock in the constructor.
     */
    public static Random random;
    /**
     * Reseeded by renderFrame from the cursor cell and facing, so the ground texture and jitter
     * are the same each time a view is redrawn.
     */
    public static Random effectRandom;
    /**
     * Reseeded by renderFrame from the cursor cell only. It drives the alternate scatter icons in
     * drawStatusIcon.
     */
    public static Random randomAlt;
    /**
     * Shared result slots. The find helpers write an index into entry 0, and findNearestCell and
     * pickStep write an x and y pair into entries 0 and 1. Read them right after the call, because
     * the next helper overwrites them.
     */
    public static int[] lastFoundIndex;
    /**
     * One packed word per cell at x + y * mapWidth. readCellBits takes bits 0-2 as terrain (mask
     * 7), bits 5-8 as side value (mask 480), bits 9-12 as group (mask 7680) and bits 13-15 as
     * field (mask 57344).
     */
    public static short[] shortBuffer;
    /**
     * Per-cell flags. Bit 0 marks a visited cell, which the minimaps draw in colour, and bit 1
     * marks a handled cell, which drops the red outline and is worth 50 points.
     */
    public static byte[] board;
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte cursorX;
    public static byte cursorY;
    /**
     * Cursor cell before the last move. showTileStatus scores it, and walkers, runners, chasers
     * and shooters step toward it while canCancel is set.
     */
    public static byte cellCols;
    public static byte cellRows;
    /**
     * View and move direction from 0 to 7. 0 moves up, and the values go round clockwise, so 2
     * moves right and 4 moves down.
     */
    public static byte facing;
    /**
     * Indexed [dy + 1][dx + 1], this gives the facing that points at that neighbour. For example
     * dx 1, dy -1 gives 1, and the centre holds -1.
     */
    public static final int[][] adjacencyTable = new int[][]{{7, 0, 1}, {6, -1, 2}, {5, 4, 3}};
    /**
     * Cursor sprite for each facing, used on both minimaps.
     */
    public static final int[] iconIds = new int[]{87, 88, 89, 90, 91, 92, 93, 86};
    /**
     * Running hour count that advanceTime raises. resetState starts it at 12, dayCounter is
     * (angleDegrees - 12) / 24, and drawBoard picks the moon shape from angleDegrees / 90.
     */
    public static int angleDegrees = 0;
    public static int dayCounter;
    /**
     * Hour of the day from 0 to 23. advanceTime wraps it, and isDaytime treats hours 6 to 17 as
     * day.
     */
    public static byte dayPhase;
    /**
     * Parallel entity arrays of length entityCount + 15 built by loadLevel. Tower leaders and
     * members are appended after the level's own entities.
     */
    public static byte[] entityTypes;
    public static byte[] entityX;
    public static byte[] entityY;
    public static byte[] entityPrevX;
    public static byte[] entityPrevY;
    public static byte[] entityHealth;
    /**
     * Second count per entity. When the entity is selected it becomes activeUnitMoveRange, the
     * number of extra targets that use the shared limit costA[8].
     */
    public static byte[] gridG;
    public static byte[] entityGroups;
    public static boolean[] cellUsed;
    /**
     * Type of the selected entity, or -1. rollAttacks, the cost tables and the fight end read it,
     * and the value 5 also marks the scripted fight of gamePhase 6.
     */
    public static int pendingIndex;
    /**
     * Selected entity index, or -1 in the scripted fight. activeUnitRange and activeUnitMoveRange
     * copy its health and gridG and fix how many targets the fight has.
     */
    public static byte activeUnit;
    public static byte activeUnitRange;
    public static byte activeUnitMoveRange;
    /**
     * Hit counts per target. Entry i of attackCountsA belongs to own target i, entry i of
     * attackCountsB to shared target i. Both have 4 entries, so activeUnitRange and
     * activeUnitMoveRange must stay at 4 or less.
     */
    public static byte[] attackCountsA;
    public static byte[] attackCountsB;
    /**
     * false means the neighbour markers must be rebuilt. update rebuilds them when fadeIn is off,
     * then sets this flag, and drawMenuItems only draws while it is true.
     */
    public static boolean dirtyFlag;
    /**
     * Indexed by pendingIndex, with entry 8 for shared targets. costA is the hits a target needs.
     * costB and costC are the minimum and maximum damage for each target still short of that.
     */
    public static final int[] costA = new int[]{1, 1, 2, 4, 4, 1, 1, 2, 2};
    public static final int[] costB = new int[]{5, 1, 5, 20, 15, 20, 1, 5, 10};
    public static final int[] costC = new int[]{10, 10, 15, 30, 25, 30, 1, 15, 20};
    /**
     * Map objects read from the level data: kind, position, state (0 open, 1 claimed, 2 used) and
     * a countdown in cellSubC.
     */
    public static byte[] cellKinds;
    public static byte[] cellPosX;
    public static byte[] cellPosY;
    public static byte[] cellStates;
    public static byte[] cellSubC;
    /**
     * Effects read from the level data. State 1 is live, and state 2 is collected, which hides the
     * effect from every lookup.
     */
    public static byte[] effectKind;
    public static byte[] effectX;
    public static byte[] effectY;
    public static byte[] effectState;
    /**
     * Pairs of (code, count), where a code of 69 marks an empty pair. A pair number times 2 gives
     * its array index.
     */
    // Pairs of (action code, action argument), one pair per menu slot.
    public static byte[] actionCodes;
    /**
     * Pending key flags: 0 forward, 1 turn round, 2 turn left, 3 turn right, 4 use action, 5 and 6
     * previous and next action, 7 notes, 8 map. handleKey sets at most one, and handleMove clears
     * the one it handles.
     */
    public static boolean[] keyHeld;
    public static Image backBuffer;
    public static Image backgroundImage;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;
    /**
     * While set, drawScene(Graphics) hatches the screen and shows the full map. Key 8 toggles it,
     * and the action key only closes it.
     */
    public static boolean hasFocus;
    public static boolean notesOpen;
    /**
     * Health from 0 to 100. addThreat raises it up to 100, and applyDamage lowers it down to 0.
     */
    public static int playerHealth;
    /**
     * Damage summed by the fight just resolved. resetSpawnCounts restarts it at 0, drawStatusBar
     * previews it, and the pendingIndex 0 wave animation reads it.
     */
    public static byte damageTaken;
    public static byte candidateCount;
    /**
     * Fight state. beginPlayerPhase sets it, and endPlayerTurn and the closing uses of actions 14,
     * 20 and 24 clear it. While it is set, movement keys are ignored.
     */
    public static boolean fadeIn;
    /**
     * Set by updateShooter when a shooter ends within one cell of the cursor. Walkers, runners and
     * chasers then step toward the previous cell, and the end-turn action shows message 203
     * instead.
     */
    public static boolean canCancel;
    public static boolean isUnitSelected;
    /**
     * processTileEvents sets it when any live map object shares the cursor cell, and drawMenuIcons
     * only draws the object row while it is set.
     */
    public static boolean exitFlag;
    /**
     * Targets hit by the latest roll. drawSlotRows keeps their boxes visible during the first half
     * of the animation.
     */
    public static boolean[] buttonHeld;
    /**
     * Fight animation countdown. rollAttacks starts it at 1200, damage lands when it drops below
     * 600, endPlayerTurn sets it to -1, and handleMove ignores input while it is positive.
     */
    public static int animFrames;
    public static int transitionStep;
    public static boolean animating;
    public static int transitionOffset;
    /**
     * Set by isSpawnComplete once every target has its required hits. updateTimer then ends the
     * fight without damage.
     */
    public static boolean allDefeated;
    /**
     * Set by rollAttacks after a roll. updateTimer calls resetSpawnCounts once, when animFrames
     * first falls below 600, and clears it.
     */
    public static boolean needsRedraw;
    /**
     * actionIndex selects a pair in actionCodes. correctSlot is the number of filled pairs, and an
     * actionIndex equal to correctSlot selects the end-turn entry after them.
     */
    public static byte actionIndex;
    public static byte correctSlot;
    /**
     * Set when queueAction inserts code 2. After that, item 18 merges into the code 2 pair instead
     * of getting its own pair.
     */
    public static boolean selectionLocked;
    public static byte[] candidateCells;
    /**
     * Effect index found on the cursor cell by processTileEvents. update collects it while
     * hasEvent is set and no unit is selected.
     */
    public static byte activeSlot;
    public static boolean hasEvent;
    /**
     * Scene update asks for. It pauses and passes the value to GameAssets.sceneType and
     * RecordStore.showScreen(18), and returns before the rest of that call.
     */
    public static byte nextPhase = -1;
    /**
     * Number of live entries at the front of listItems. addToList inserts the newest item at index
     * 0.
     */
    public static int hintCount;
    public static int[] listItems;
    /**
     * Horizon row of the first-person view. resetState's caller sees 66, set in the constructor.
     */
    public static int canvasHeight;
    /**
     * Nine entries indexed (dx + 1) * 3 + (dy + 1) over the neighbours. renderOverlay fills the
     * marker kinds and item sprites, and drawMenuItems and action 15 read them.
     */
    public static byte[] cellMarks;
    public static short[] cellSprites;
    /**
     * Top-left cell of the 5 by 5 minimap. drawViewport clamps it so the window stays on the map.
     */
    public static byte mapWindowX;
    public static byte mapWindowY;
    /**
     * Number of fights closed with action 24. At hour 6, clearPendingRemovals reopens that many
     * used kind-5 objects and zeroes it.
     */
    public static byte actionCounter;
    /**
     * Set by the fight-closing actions. updateEntities then skips one round of entity moves and
     * clears it.
     */
    public static boolean cursorVisible;
    /**
     * Height figures for the ground bands. resetState sets boardWidth to 81 and gridHalf to 81 *
     * 40 / 100 = 32, so the horizon split sits at 66 + 32 = 98.
     */
    public static int boardWidth;
    public static int gridHalf;
    /**
     * Sky colour captured by drawShadedLine at row colorLimit. drawBoard uses it for the inner arc
     * of the moon shapes.
     */
    public static int accentRed;
    public static int accentGreen;
    public static int accentBlue;
    public static int colorLimit;
    /**
     * Health bar blink. update flips blinkOn every 250 units while playerHealth is 20 or less.
     */
    public static int blinkTimer;
    public static boolean blinkOn = false;
    /**
     * Eight x and y offsets around the compass at the right end of the status bar.
     */
    public static final byte[][] tileOffsets;
    /**
     * Rows of four compass sprite ids. drawStatusBar picks the row through iconRowMap[facing].
     */
    public static final int[][] rotationTable;
    /**
     * Row of rotationTable for each facing. For example, facing 3 uses row 2.
     */
    public static final int[] iconRowMap;
    /**
     * Rain emitters. Positions, velocities and originX use 14 fractional bits.
     */
    private static ParticleEmitter rainStreaks;
    private static ParticleEmitter rainDots;
    /**
     * Rain amount from 0 to 150. It sets how many particles spawn every 200 units.
     */
    private static int rainStrength;
    /**
     * Collects delta while rain ramps up or down. Each time it passes 40, rainStrength moves one
     * step.
     */
    private static int rainRampTimer;
    private static byte rainState;
    /**
     * Splash rings, one slot per rainStreaks particle. x and y of 0 mark an empty slot, and
     * splashGrowth counts from 0 to 6.
     */
    private static int[] splashX;
    private static int[] splashY;
    private static int[] splashSize;
    private static byte[] splashGrowth;
    /**
     * Collects delta, and grows every splash ring one step after each 60 units.
     */
    private static int splashTimer;
    /**
     * Collects delta for rain spawning. 200 is taken off per spawn, so any remainder carries over.
     */
    private static int rainSpawnTimer;
    /**
     * Random heading from 0 to 7 picked when rain starts. updateAnimation compares it with facing
     * to set the drift.
     */
    private static byte windHeading;
    /**
     * Kind of the last wave spawned. paintBullets uses it to choose sprites or single pixels.
     */
    private static byte waveDirection;
    private static ParticleEmitter bullets;
    /**
     * Sprite per bullet slot, set from the remaining lifetime by updateAnimation.
     */
    private static short[] bulletFrames;
    /**
     * Twenty hit markers, where 0,0 is an empty slot. paintBullets draws slots 0-9 with sprite 282
     * and slots 10-19 with sprite 281.
     */
    private static int[] pathX;
    private static int[] pathY;
    /**
     * Markers placed in slots 10 to 19 since the last resetSpawns, capped at 10.
     */
    private static int lastCount;
    /**
     * Screen flash state. cursorMode 1 runs six frames, flashFrame counts them, flashTicks times
     * them, and mirrored plays them backwards.
     */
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
        tileOffsets = new byte[][]{{15, 3}, {22, 6}, {25, 14}, {22, 22}, {15, 25}, {7, 22}, {4, 14}, {7, 6}};
        rotationTable = new int[][]{{195, 196, 197, 198}, {196, 197, 198, 195}, {197, 198, 195, 196}, {198, 195, 196, 197}};
        // Gives compass row 0 to facings 0 and 7, row 1 to 1 and 2, row 2 to 3 and 4, and row 3 to
        // 5 and 6.
        iconRowMap = new int[]{0, 1, 1, 2, 2, 3, 3, 0};
        // Both have 20 entries. spawnWave, drawSlotRows and resetSpawns index them up to 19.
        pathX = new int[20];
        pathY = new int[20];
    }

    public BoardRenderer() {
        // Room for 130 decorative sprites. drawShadedLine stops adding once bonus reaches this
        // length.
        spriteX = new short[130];
        spriteY = new short[130];
        revealed = new boolean[130];
        sightFlags = new boolean[130];
        bonus = 0;
        idleTimer = 0;
        // Sixteen item slots for addToList. keyHeld has one flag per key index 0 to 8.
        listItems = new int[16];
        keyHeld = new boolean[9];
        lastFoundIndex = new int[2];
        buttonHeld = new boolean[4];
        // Only this generator gets a clock seed. renderFrame reseeds effectRandom and randomAlt on
        // every frame anyway.
        random = new Random(System.currentTimeMillis());
        effectRandom = new Random();
        randomAlt = new Random();
        cellMarks = new byte[9];
        cellSprites = new short[9];
        // Horizon row. Many layout formulas add to it, for example the slot row centre at 66 + 6 +
        // 18 + 28 = 118.
        canvasHeight = 66;
        // Nine message slots. resetState fills them with -1, -1 and null.
        labelTexts = new String[9][];
        messageIds = new int[9];
        messageArgs = new int[9];
    }

    public final void handleKey(int key) {
        // While turnEnding is set, all keys are ignored and the previous held state is kept.
        if (turnEnding) {
            return;
        }

        // Clearing every flag first leaves only the newest key pending, so a key handleMove has
        // not yet consumed is replaced.
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
        }

        switch (key) {
            // Pairs of key codes share a flag, so either code of a pair has the same effect.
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
            // Pauses the board and hands control to screen 20 without setting any flag.
            case 5:
                pause();
                RecordStore.showScreen(20, this);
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

        // Cleared first, so only requests made during this call trigger the second renderOverlay
        // below.
        overlayDirty = false;

        // Keeps restarting the flash each tick while waiting. Once turnFlashDone is seen, the turn
        // is started and saved before both flags are cleared, so this block is left only after the
        // save.
        if (turnEnding) {
            if (cursorMode == 0 && !turnFlashDone) {
                startFlash(true);
            } else if (turnFlashDone) {
                startTurn();
                saveState();
                turnEnding = false;
                turnFlashDone = false;
                startFlash(false);
            }
        }

        // Step 0 waits until message 152 is no longer queued, showing it through popMessage
        // meanwhile, and then starts the reversed flash. updateFlash moves to step 1 when that
        // flash ends.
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

        // Clamped only after the fade timers, which use the raw delta. Every timer below sees at
        // least 1.
        if (delta <= 0) {
            delta = 1;
        }

        elapsedTime += (long) delta;

        // The event sprite, the fight timer and the input are updated before the markers, so a
        // move made in this call is drawn in the same call.
        updateBird(delta);
        updateTimer(delta);

        handleMove();

        // An effect found by processTileEvents is collected here once no unit is selected. State 2
        // hides it from later lookups, and its item is queued into the menu.
        if (hasEvent && !isUnitSelected) {
            effectState[activeSlot] = 2;
            String[] lines = queueAction(effectKind[activeSlot], 1);
            hasEvent = false;
            addMessage(79, lines, toKeyCode(effectKind[activeSlot]));
        }

        // After a move, dirtyFlag is false: the marks are rebuilt, then drawn on backGraphics, and
        // the claim timers decay once. The rebuild waits until no fight is running.
        if (!fadeIn && !dirtyFlag) {
            dirtyFlag = true;
            renderOverlay(false, null);
            renderOverlay(true, backGraphics);
            decayTimers();
        } else if (overlayDirty) {
            renderOverlay(true, backGraphics);
        }

        // Runs every call with trigger set, so a newly entered phase queues its messages on the
        // first call after the change.
        updateStage(true, backGraphics);

        // nextPhase is not cleared here. The screen that RecordStore.showScreen opens takes over
        // while the board stays paused.
        if (nextPhase != -1) {
            pause();
            GameAssets.sceneType = nextPhase;
            if (nextPhase == 8) {
                resetSpawns();
            }
            RecordStore.showScreen(18, this);
            return;
        }

        // During a fade, messages are shown only in step 1. Otherwise the first queued message is
        // passed to Game.showMessage on every call until removeMessage drops it.
        if (fadeActive) {
            if (flagStep == 1) {
                popMessage();
            }
        } else {
            popMessage();
        }

        updateAnimation(delta);

        // Every 300 units, each decorative sprite may appear or disappear, as described at
        // revealed.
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

        GameAssets.refresh();
        updateFlash(delta);

        // The cursor blinks every 250-plus units only while playerHealth is 20 or less. Above that
        // it is forced off, so it never stays lit.
        if (playerHealth <= 20) {
            blinkTimer += delta;
            if (blinkTimer > 250) {
                blinkTimer = 0;
                blinkOn = !blinkOn;
            }
        } else if (playerHealth > 20 && blinkOn) {
            blinkOn = false;
        }
    }

    /**
     * Maps an item or effect kind to the icon argument passed with message 79. Kinds 22 and 23,
     * and anything above 24, give -1. For example, kind 12 gives 48 and kind 21 gives 47.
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

    /**
     * Runs the scripted opening: each phase from 0 to 8 queues its messages or sets up state once,
     * while phaseNotified is false. trigger asks for those one-time steps, and g is where the
     * phase-4 marker is drawn.
     */
    private static void updateStage(boolean trigger, Graphics g) {
        if (gamePhase == -1) {
            return;
        }

        if (gamePhase == 0 && !phaseNotified) {
            if (trigger) {
                addMessage(60, null, -1);
            }
        } else if (gamePhase == 3 && !phaseNotified) {
            if (trigger) {
                queueAction(8, 1);
                addMessage(61, null, 34);
            }
        } else if (gamePhase == 4 && !phaseNotified) {
            if (trigger) {
                // cellMarks index 3 is the neighbour at dx 0, dy -1, because (0 + 1) * 3 + (-1 +
                // 1) = 3. So the up-cell gets marker 102 in the object row.
                cellMarks[3] = 102;
                addMessage(62, null, 65);
            }

            if (g != null) {
                // Converts map cells to screen pixels at 9 px per cell plus a 4 px inset, one row
                // above the cursor. Example: cursorX 5, mapWindowX 2 gives x = 3 * 9 + 4 = 31.
                SpriteDraw.drawSprite((cursorX - mapWindowX) * 9 + 4, (cursorY - 1 - mapWindowY) * 9 + 4, cellMarks[3], g);
            } else if (g != null) {
                SpriteDraw.drawSprite((cursorX - mapWindowX) * 9 + 4, (cursorY - 1 - mapWindowY) * 9 + 4, cellMarks[3], g);
            }
        } else if (gamePhase == 4 && cursorY == (mapHeight - 5)) {
            if (trigger) {
                cellMarks[3] = 102;
            }

            if (g != null) {
                SpriteDraw.drawSprite((cursorX - mapWindowX) * 9 + 4, (cursorY - 1 - mapWindowY) * 9 + 4, cellMarks[3], g);
            } else if (g != null) {
                SpriteDraw.drawSprite((cursorX - mapWindowX) * 9 + 4, (cursorY - 1 - mapWindowY) * 9 + 4, cellMarks[3], g);
            }
        } else if (gamePhase == 5 && !phaseNotified) {
            // Five messages are queued in one go. removeMessage moves gamePhase to 6 when the
            // queue empties.
            if (trigger) {
                addMessage(63, null, 33);
                addMessage(64, null, 34);
                addMessage(65, null, 33);
                addMessage(66, null, 34);
                addMessage(67, null, 33);
            }
        } else if (gamePhase == 6 && !phaseNotified) {
            // Sets up a scripted fight with no entity: pendingIndex 5, activeUnit -1, one own
            // target and no shared targets. The three units of item 19 are the only action
            // rollAttacks allows here.
            if (trigger) {
                queueAction(19, 3);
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
        } else if (gamePhase == 8 && !phaseNotified) {
            if (trigger) {
                // If a claimed kind-1 object is under the cursor, it goes into claim group 0. Then
                // the turn-ending flash starts and free play begins at gamePhase -1.
                if (findEntityWithState(cursorX, cursorY, 1, 1)) {
                    claimSlot(lastFoundIndex[0], 0);
                }

                turnEnding = true;
                gamePhase = -1;
            }
        }

        // This runs on every triggered call while gamePhase is not -1, even when no branch matched.
        // So each phase's messages are queued at most once, until phaseNotified is cleared.
        if (trigger) {
            phaseNotified = true;
        }
    }

    /**
     * Advances the fight animation. It ends a won fight, applies damage once the countdown passes
     * 600, spawns wave effects, and clears the markers when nothing runs.
     */
    private static void updateTimer(int delta) {
        // Every target reached its hit count, so the fight closes as soon as the countdown enters
        // its second half, before any damage is applied.
        if (allDefeated && animFrames > 0 && animFrames < 600) {
            resetSpawns();
            endPlayerTurn();
            return;
        }

        if (animFrames > 0) {
            animFrames -= delta;

            // The first call below 600 applies damage for unfinished targets and starts the wave
            // animation. needsRedraw makes this happen once per roll.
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
                        // Each pass that fires runs damageTaken / 10 + 10 times and adds a type-3
                        // tile every 10 offsets below damageTaken. Example: damageTaken 50 gives 15
                        // iterations, tiles at 0, 10, 20, 30 and 40, and leaves the offset at 150.
                        // Later passes then add nothing.
                        if (transitionStep > 40) {
                            for (int i = 0; i < damageTaken / 10 + 10; i++) {
                                if (transitionOffset < damageTaken) {
                                    spawnWave(transitionOffset, (byte) 3, -1);
                                }

                                transitionOffset += 10;
                                transitionStep = 0;
                            }
                        }
                        break;
                    default:
                        // transitionStep is zeroed inside the loop, so each call advances at most
                        // one step of 10. Waves are spawned only while the offset is below 60,
                        // which gives offsets 10 to 50.
                        if (transitionStep > 10) {
                            for (int i = 0; i < transitionStep / 10; i++) {
                                transitionOffset += 10;

                                if (transitionOffset < 60) {
                                    if (pendingIndex == 1 || pendingIndex == 7) {
                                        spawnWave(transitionOffset, (byte) 2, -1);
                                    } else {
                                        spawnWave(transitionOffset, (byte) 1, -1);
                                    }
                                }

                                transitionStep = 0;
                            }
                        }
                }
            }

            // The fight animation ended with no health left, so update is asked to move to scene
            // 8.
            if (animFrames <= 0 && playerHealth <= 0) {
                nextPhase = 8;
            }
        } else {
            // Outside a fight, the wave counters and the hit markers return to zero.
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
        // Only at night. Every 1000 units there is a 51 in 1001 chance to launch the sprite at 19
        // to 24 sub-pixels per tick, in a random horizontal direction, from a random x in 0 to
        // 33792 (132 << 8) and a y in the upper half of the sky.
        if (!isDaytime()) {
            if (eventState == -1) {
                eventTimer += delta;
                if (eventTimer >= 1000) {
                    if (randomInRange(0, 1000, random) <= 50) {
                        eventState = 0;
                        eventDeltaX = randomInRange(19, 24, random);
                        if (randomInRange(0, 100, random) <= 50) {
                            eventDeltaX = -eventDeltaX;
                        }

                        eventDeltaY = randomInRange(0, 4, random) + 2;
                        eventPosX = randomInRange(0, 33792, random);
                        eventPosY = randomInRange(0, canvasHeight << 8 >> 1, random);
                    }

                    eventTimer = 0;
                }
            } else {
                eventState += delta;

                // The sprite disappears after 600 ticks or when it leaves the 132-wide sky area
                // above the horizon row.
                if (eventState >= 600) {
                    eventState = -1;
                } else {
                    eventPosX += eventDeltaX * delta;
                    eventPosY += eventDeltaY * delta;

                    if (eventPosX < 0 || eventPosX > 33792 || eventPosY < 0 || eventPosY > canvasHeight << 8) {
                        eventState = -1;
                    }
                }
            }
        }
    }

    /**
     * Runs after a free move, and again when limitedActions is switched off. A unit selected on
     * the cursor cell either starts a fight through beginPlayerPhase and screen 57, or only shows
     * a message. Types 6 and 7 do nothing here.
     */
    private static void checkActors() {
        if (isUnitSelected) {
            int flags = readCellBits(cursorX, cursorY, 0, 7); 
            switch (entityTypes[activeUnit]) {
                case 0:
                case 4:
                    // If the unit is not busy or the field is not 0 or 3, message 111 is shown
                    // unless limitedActions is set, and nothing else happens.
                    if (isDaytime() && (flags == 0 || flags == 3)) {
                        if (!finalStage) {
                            if (entityTypes[activeUnit] == 0 && !typeZeroUnitNoticed) {
                                addMessage(170, null, -1); 
                                typeZeroUnitNoticed = true; 
                            } else if (entityTypes[activeUnit] == 4 && !typeFourUnitNoticed) {
                                addMessage(171, null, 25); 
                                typeFourUnitNoticed = true; 
                            } 
                        } else {
                            // With finalStage set, a type-4 unit returns here before the screen
                            // change below.
                            if (entityTypes[activeUnit] == 4 && finalStage)
                                return; 
                            if (entityTypes[activeUnit] == 0 && !typeZeroDayNoticed && isDaytime()) {
                                addMessage(178, null, -1); 
                                typeZeroDayNoticed = true; 
                            } 
                            if (entityTypes[activeUnit] == 0 && !typeZeroNightNoticed && !isDaytime()) {
                                addMessage(177, null, -1); 
                                typeZeroNightNoticed = true; 
                            } 
                        } 
                        if (!unitPhaseNoticed) {
                            unitPhaseNoticed = true; 
                            addMessage(231, null, 34); 
                        } 
                        setScreen(57); 
                        beginPlayerPhase(); 
                    } else if (!limitedActions) {
                        addMessage(111, null, 34); 
                    } 
                    break;
                case 1:
                case 2:
                case 3:
                case 5:
                    if (entityTypes[activeUnit] == 5) {
                        if (entityTypes[activeUnit] == 5 && finalStage)
                            return; 
                        boolean allClear = true; 
                        // A type-5 unit can only be fought while item 19 or 24 has at least one
                        // use. Otherwise the player takes 100 damage.
                        for (int idx = 0; idx < actionCodes.length; idx += 2) {
                            if (actionCodes[idx] == 19 && actionCodes[idx + 1] >= 1) {
                                allClear = false; 
                                continue;
                            } 
                            if (actionCodes[idx] == 24 && actionCodes[idx + 1] >= 1)
                                allClear = false; 
                        } 
                        if (allClear) {
                            // applyDamage clamps the damage to the remaining health, and health
                            // never exceeds 100, so this sets playerHealth to 0 and shows message
                            // 187.
                            applyDamage(100, 100, false);
                            return;
                        } 
                    } 
                    if (!unitPhaseNoticed) {
                        unitPhaseNoticed = true; 
                        addMessage(231, null, 34); 
                    } 
                    setScreen(57); 
                    beginPlayerPhase(); 
            } 
        } 
    } 

    /**
     * Handles pending keys: turns and steps the cursor, runs the turn consequences of a move, uses
     * or cycles the selected action, and toggles the map and notes.
     */
    private static void handleMove() {
        // Movement and actions run only with no pending count, a positive playerHealth, the battle
        // not over or paused, and gamePhase outside 5, 7 and 8. gamePhase 6 is allowed only
        // while a unit is selected.
        if (!turnEnding && messageCount <= 0 && playerHealth > 0 && !battleOver && !gameWon && gamePhase != 5 && (gamePhase != 6 || isUnitSelected) && gamePhase != 7 && gamePhase != 8) {
            // During a fight animation no key is handled, and the else at the end drops all
            // pending keys.
            if (animFrames <= 0) {
                if (!fadeIn) {
                    // Movement and turning are worked out on copies. The cursor changes only once
                    // the target cell is accepted below.
                    byte newDir = facing;
                    byte newX = cursorX;
                    byte newY = cursorY;
                    if (keyHeld[2]) {
                        newDir--;
                        keyHeld[2] = false;
                    } else if (keyHeld[3]) {
                        newDir++;
                        keyHeld[3] = false;
                    } else if (keyHeld[0]) {
                        keyHeld[0] = false;
                        switch (newDir) {
                            case 0:
                                newY--;
                                break;
                            case 1:
                                newX++;
                                newY--;
                                break;
                            case 2:
                                newX++;
                                break;
                            case 3:
                                newX++;
                                newY++;
                                break;
                            case 4:
                                newY++;
                                break;
                            case 5:
                                newX--;
                                newY++;
                                break;
                            case 6:
                                newX--;
                                break;
                            case 7:
                                newX--;
                                newY--;
                        }
                    } else if (keyHeld[1]) {
                        newDir = (byte) (newDir + 4);
                        keyHeld[1] = false;
                    }

                    // Wraps into 0..7. For example, facing 6 plus the 4 of a turn round gives 10,
                    // stored as 2.
                    if (newDir < 0) {
                        newDir = (byte) (newDir + 8);
                    } else if (newDir > 7) {
                        newDir = (byte) (newDir - 8);
                    }

                    // The winning cell at 27,39 needs finalTargetMarked, finalQuotaMet and
                    // finalStage together. The method does not return here, so the move below is
                    // still processed.
                    if (newX == 27 && newY == 39 && finalTargetMarked && finalQuotaMet && finalStage) { //VICTORIAAAA
                        gameWon = true;
                        computeScore();
                        GameAssets.winLevel();
                        nextPhase = 7;
                    } else if (newY < 0 || newY >= mapHeight) {
                        if (finalStage) {
                            addMessage(211, null, -1);
                        } else {
                            addMessage(165, null, 34);
                        }
                    }

                    // No change of cell, or a blocked cell. Only a turn is applied, and a blocked
                    // forward step with no turn does nothing.
                    if (newX == cursorX && newY == cursorY || !isPassable(newX, newY)) {
                        if (newDir != facing) {
                            GameAssets.stopSounds();
                            // Particle push and pull counters are reset for every emitter slot.
                            // The four arrays must be at least rainStreaks.capacity long.
                            if (rainState != 0 && readCellBits(newX, newY, 0, 7) != 7) {
                                for (int idx = 0; idx < rainStreaks.capacity; idx++) {
                                    splashX[idx] = 0;
                                    splashY[idx] = 0;
                                    splashGrowth[idx] = 0;
                                    splashSize[idx] = 0;
                                }

                                splashTimer = 0;
                            }

                            overlayDirty = true;
                            eventState = -1;
                            facing = newDir;
                            renderFrame(screenGraphics);
                            return;
                        }
                    } else {
                        GameAssets.stopSounds();
                        if (rainState != 0 && readCellBits(newX, newY, 0, 7) != 7) {
                            for (int idx = 0; idx < rainStreaks.capacity; idx++) {
                                splashX[idx] = 0;
                                splashY[idx] = 0;
                                splashGrowth[idx] = 0;
                                splashSize[idx] = 0;
                            }

                            splashTimer = 0;
                        }

                        // A free move: the view toggles reset, the old cell is kept in cellCols
                        // and cellRows, and the 3 by 3 block around the new cell is marked
                        // visited.
                        if (!limitedActions) {
                            animateEffects = false;
                            terrainOverride = false;
                            eventState = -1;
                            cellCols = cursorX;
                            cellRows = cursorY;
                            cursorX = newX;
                            cursorY = newY;
                            incrementNeighborCounts();
                            if (!firstStepNoticed && gamePhase == -1) {
                                firstStepNoticed = true;
                                blinkMessage = true;
                                addMessage(72, null, 82);
                            }

                            // The first move after primaryGoalMet is set requests scene 9 and adds
                            // note entries depending on which other goals are met.
                            if (primaryGoalMet && !bonusTriggered) {
                                bonusTriggered = true;
                                nextPhase = 9;
                                addToList(216);
                                if (!kindSixNoticed) {
                                    addToList(122);
                                }

                                if (secondaryGoalMet) {
                                    if (kindFourEntityNoticed) {
                                        addToList(220);
                                    } else {
                                        addToList(219);
                                    }
                                }
                            }

                            int flags;
                            // Field bits 13 to 15 of the new cell. Fields 2 and 4 are enclosed
                            // areas, and fields 0 and 1 are open ground.
                            if ((flags = readCellBits(cursorX, cursorY, 13, 57344)) == 2 || flags == 4) {
                                if (!fieldTwoOrFourNoticed) {
                                    addMessage(75, null, 34);
                                    fieldTwoOrFourNoticed = true;
                                }

                                if (findEffectOfKind(cursorX, cursorY, 20) || flags == 4) {
                                    // If a kind-20 effect has already been collected anywhere, the
                                    // selection jumps to action 16.
                                    for (int idx = 0; idx < effectKind.length; idx++) {
                                        if (effectState[idx] == 2 && effectKind[idx] == 20) {
                                            selectActionByType(16);
                                            break;
                                        }
                                    }

                                    if (flags == 4 && !fieldFourNoticed) {
                                        addMessage(148, null, 34);
                                        fieldFourNoticed = true;
                                    }

                                    if (flags == 4 && !fieldFourHintShown && GameAssets.hintsEnabled) {
                                        addMessage(196, null, 42);
                                        fieldFourHintShown = true;
                                    }
                                    addMessage(76, null, 34);

                                } else {
                                    addMessage(77, null, 34);
                                }

                                if (!fieldTwoOrFourHintShown && GameAssets.hintsEnabled) {
                                    addMessage(191, null, 48);
                                    fieldTwoOrFourHintShown = true;
                                }
                            } else if (flags == 1 || flags == 0) {
                                if (!fieldZeroOrOneNoticed) {
                                    addMessage(83, null, 60);
                                    fieldZeroOrOneNoticed = true;
                                }

                                if (!kindFourEntityNoticed && findEntityOfKind(cursorX, cursorY, 4)) {
                                    addMessage(119, null, 34);
                                    kindFourEntityNoticed = true;
                                }

                                if (!exitSeen && cursorX == 13 && cursorY == 19) {
                                    addMessage(147, null, 34);
                                    exitSeen = true;
                                }
                            }
                            // extraX records the smallest row reached. Each move to a row above it
                            // advances gamePhase by one. The guard at the top of handleMove
                            // ignores input when gamePhase is 5, 7 or 8, and when it is 6
                            // unless a unit is selected, so this progression can lock movement.
                            if (gamePhase != -1 && extraX > cursorY) {
                                extraX = cursorY;
                                gamePhase = gamePhase + 1;
                                phaseNotified = false;
                            }

                            // Clearing dirtyFlag makes update rebuild the neighbour markers after
                            // this move.
                            dirtyFlag = false;
                            updateParticles(1);
                            tickEntityTimers(1);
                            // Tile status, cursor timers, targets and actor checks run only when
                            // gamePhase is -1. Particles, entity timers and tile events always
                            // run.
                            if (gamePhase == -1) {
                                // The cell just left scores a fixed hit, and an hour passes.
                                // Entities of the cursor's group then move, and used kind-5
                                // objects may reopen.
                                showTileStatus(cellCols, cellRows);
                                advanceTime(1);
                                updateEntities();
                                clearPendingRemovals();
                            }

                            processTileEvents();
                            // On open ground, with no unit and an unhandled cell, the selection
                            // jumps to action 23.
                            if ((flags == 1 || flags == 0) && !isUnitSelected && (board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                selectActionByType(23);
                            }
                            if (gamePhase == -1) {
                                checkActors();
                                maybeTriggerEvent();
                            }
                            renderFrame(screenGraphics);
                            // One-time message, shown once angleDegrees reaches moveCount + 48
                            // with no count, event or finalStage pending.
                            if (!flagWait && moveCount + 48 <= angleDegrees && messageCount == 0 && !hasEvent && !finalStage) {
                                flagWait = true;
                                addMessage(230, null, 57);
                            }
                            return;
                        }
                        // While limitedActions is set the cursor moves only onto cells whose low
                        // field is 0 or 3 and whose high field is 3. The new position is also
                        // written to the lastIndex entry of cellPosX and cellPosY.
                        int flags = readCellBits(newX, newY, 0, 7);
                        int flags2 = readCellBits(newX, newY, 13, 57344);
                        if ((flags == 3 || flags == 0) && flags2 == 3) {
                            cellCols = cursorX;
                            cellRows = cursorY;
                            cursorX = newX;
                            cursorY = newY;
                            incrementNeighborCounts();
                            cellPosX[lastIndex] = cursorX;
                            cellPosY[lastIndex] = cursorY;
                            dirtyFlag = false;
                            updateParticles(1);
                            processTileEvents();
                            renderFrame(screenGraphics);
                            return;
                        } else {
                            addMessage(116, null, 34);
                        }
                    }
                }

                // The action key works on the pair at actionIndex: actionArg is its count, and
                // actionSlot is the byte offset of its code.
                if (keyHeld[4]) {
                    keyHeld[4] = false;
                    byte actionArg = actionCodes[actionIndex * 2 + 1];
                    int actionSlot = actionIndex * 2;
                    int flags = readCellBits(cursorX, cursorY, 13, 57344);
                    // With the map open, the key only closes it.
                    if (hasFocus) {
                        hasFocus = false;
                    } else if (actionIndex == correctSlot && (!isUnitSelected || animateEffects || limitedActions || flags == 2 || flags == 4)
                            && gamePhase == -1 && readCellBits(cursorX, cursorY, 0, 7) != 7) {
                        if (finalStage) {
                            addMessage(224, null, -1);
                        } else if (canCancel && !animateEffects && !limitedActions && flags != 2 && flags != 4 || findEntityOfKind(cursorX, cursorY, 5)) {
                            addMessage(203, null, 34);
                        } else {
                            addMessage(95, null, 34);
                            // update then runs the flash, startTurn and the save, in that order.
                            turnEnding = true;
                            turnFlashDone = false;
                        }
                    } else {
                        // While limitedActions is set, only codes 3, 4, 5, 6 and 9 do anything. Any
                        // other code returns at once.
                        if (limitedActions && actionCodes[actionSlot] != 4 && actionCodes[actionSlot] != 3 && actionCodes[actionSlot] != 6
                                && actionCodes[actionSlot] != 9 && actionCodes[actionSlot] != 5) {
                            return;
                        }

                        int cost;
                        switch (actionCodes[actionSlot]) {
                            case 1:
                                // On an open kind-5 object with no unit, the object is marked
                                // used, item 24 is granted and the cell is marked handled.
                                // clearPendingRemovals reopens such objects at hour 6.
                                if (!isUnitSelected && findEntityWithState(cursorX, cursorY, 5, 0)) {
                                    cellStates[lastFoundIndex[0]] = 2;
                                    queueAction(24, 1);
                                    if ((board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                        board[cursorX + cursorY * mapWidth] += 2;
                                    }

                                    overlayDirty = true;
                                    renderFrame(screenGraphics);
                                    addMessage(125, null, 58);
                                } else {
                                    // Otherwise this is a fight action, with the roll count from
                                    // countMenuOptions. 999 tells rollAttacks to start the fight
                                    // without using up a count.
                                    cost = countMenuOptions(1);
                                    rollAttacks(cost, actionSlot, 999);
                                }
                                break;
                            case 2:
                                // Code 2 rolls with its count as the interval, so each roll uses
                                // one.
                                cost = countMenuOptions(2);
                                rollAttacks(cost, actionSlot, actionArg);
                                break;
                            case 3:
                                // Actions 3, 5, 6, 9 and 14 need a positive count and playerHealth
                                // below 100. Each use takes one from the count and adds its own
                                // threat amount: 15, 100, 5, 5 or 30.
                                if (actionArg > 0 && playerHealth < 100) {
                                    consumeAction(actionSlot, 1);
                                    addThreat(15);
                                }
                                break;
                            case 4:
                                // Toggles limitedActions only on a cell with an entity of kind 2,
                                // and not while fadeIn is set unless limitedActions is already on.
                                // Clearing it re-runs the actor checks.
                                if (findEntityOfKind(cursorX, cursorY, 2) && (!fadeIn || limitedActions)) {
                                    limitedActions = !limitedActions;
                                    dirtyFlag = false;
                                    if (!limitedActions) {
                                        addMessage(118, null, 34);
                                        checkActors();
                                        if ((pendingIndex == 6 || pendingIndex == 7) && isUnitSelected && actionCodes[actionIndex * 2] != 1) {
                                            selectActionByType(8);
                                        }
                                    } else {
                                        addMessage(117, null, 34);
                                    }
                                    renderFrame(screenGraphics);
                                }
                                break;
                            case 5:
                                if (actionArg > 0 && playerHealth < 100) {
                                    consumeAction(actionSlot, 1);
                                    addThreat(100);
                                }
                                break;
                            case 6:
                            case 9:
                                if (actionArg > 0 && playerHealth < 100) {
                                    consumeAction(actionSlot, 1);
                                    addThreat(5);
                                }
                                break;
                            case 7:
                                // Needs the inside view of a field-4 cell. Only at stage 3 does it
                                // use one count and meet the primary goal.
                                if (terrainOverride && readCellBits(cursorX, cursorY, 13, 57344) == 4) {
                                    if (stage == 3) {
                                        consumeAction(actionSlot, 1);
                                        primaryGoalMet = true;
                                        if ((board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                            board[cursorX + cursorY * mapWidth] += 2;
                                        }
                                        addMessage(150, null, 34);
                                    } else {
                                        addMessage(149, null, 34);
                                    }
                                }
                                break;
                            case 8:
                                if (!isUnitSelected && findEntityWithState(cursorX, cursorY, 5, 0)) {
                                    cellStates[lastFoundIndex[0]] = 2;
                                    queueAction(24, 1);
                                    if ((board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                        board[cursorX + cursorY * mapWidth] += 2;
                                    }

                                    overlayDirty = true;
                                    renderFrame(screenGraphics);
                                    addMessage(125, null, 58);
                                } else {
                                    cost = countMenuOptions(8);
                                    rollAttacks(cost, actionSlot, 999);
                                }
                                break;
                            case 10:
                                // Stores the kind-6 object in the first free keyBuffer slot,
                                // unless it is already stored. The first stored object requests
                                // scene 4, the second shows message 129, and the third meets the
                                // secondary goal.
                                if (findEntityOfKind(cursorX, cursorY, 6) && !isUnitSelected) {
                                    for (int idx2 = 0; idx2 < keyBuffer.length; idx2++) {
                                        if (keyBuffer[idx2] == lastFoundIndex[0]) {
                                            addMessage(190, null, 34);
                                            return;
                                        }

                                        if (keyBuffer[idx2] == -1) {
                                            keyBuffer[idx2] = (byte) lastFoundIndex[0];
                                            if ((board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                                board[cursorX + cursorY * mapWidth] += 2;
                                            }
                                            if (idx2 == keyBuffer.length - 1) {
                                                addMessage(130, null, 34);
                                                secondaryGoalMet = true;
                                                addMessage(79, queueAction(17, 1), toKeyCode(17));
                                                addToList(218);
                                                if (primaryGoalMet) {
                                                    if (kindFourEntityNoticed) {
                                                        addToList(220);
                                                    } else {
                                                        addToList(219);
                                                    }
                                                }
                                            } else if (idx2 == 0) {
                                                nextPhase = 4;
                                                addToList(215);
                                            } else if (idx2 == 1) {
                                                addMessage(129, null, 34);
                                            }

                                            overlayDirty = true;
                                            renderFrame(screenGraphics);
                                            return;
                                        }
                                    }
                                }
                                break;
                            case 11:
                                // Action 11 does nothing while a unit is selected outside
                                // animateEffects, with no count, without a claimed kind-1 or
                                // kind-3 object, or with the loot table used up.
                                if (isUnitSelected && !animateEffects || actionArg <= 0 || !findEntityWithState(cursorX, cursorY, 1, 1)
                                        && !findEntityWithState(cursorX, cursorY, 3, 1) || collectedSoFar >= GameAssets.lootTable.length) {
                                    break;
                                }

                                // The first use queues message 152, and popMessage starts the fade
                                // when it shows it. Later uses start the fade directly.
                                if (!firstLootNoticed) {
                                    firstLootNoticed = true;
                                    addMessage(152, null, 34);
                                } else {
                                    fadeActive = true;
                                    flagStep = 0;
                                }

                                consumeAction(actionSlot, 1);
                                addMessage(GameAssets.lootTable[collectedSoFar], null, -1);
                                collectedSoFar++;
                                break;
                            case 12:
                                // The block runs when the tile field is neither 2 nor 4, or there
                                // is no count, or terrainOverride is already set. The activation
                                // below therefore happens once per terrainOverride and only on
                                // tiles 2 or 4.
                                if (flags != 2 && flags != 4 || actionArg <= 0 || terrainOverride) {
                                    // Off an enclosed cell, this claims a kind-1 object for 4
                                    // countdown units, or with animateEffects a kind-3 object.
                                    // claimSlot keeps the neighbour message for it quiet.
                                    if (!isUnitSelected && actionArg > 0) {
                                        if (markEntityState(cursorX, cursorY, 1, 1)) {
                                            consumeAction(actionSlot, 1);
                                            claimSlot(lastFoundIndex[0], 0);
                                        } else if (animateEffects && markEntityState(cursorX, cursorY, 3, 1)) {
                                            consumeAction(actionSlot, 1);
                                            addMessage(113, null, 34);
                                        }
                                    }
                                    break;
                                }

                                addMessage(137, null, 34);
                                consumeAction(actionSlot, 1);
                                terrainOverride = true;
                                overlayDirty = true;
                                if (flags == 4 && !bonusSeen) {
                                    addMessage(101, null, -1);
                                    bonusSeen = true;
                                }

                                processTileEvents();
                                renderFrame(screenGraphics);
                                break;
                            case 13:
                                // Turns an unclaimed kind-2 object into state 1, grants action 4
                                // and selects it.
                                if (!isUnitSelected && markEntityState(cursorX, cursorY, 2, 1)) {
                                    consumeAction(actionSlot, 1);
                                    addMessage(115, null, 39);
                                    queueAction(4, 1);
                                    selectActionByType(4);
                                }
                                break;
                            case 14:
                                // Closes a fight against types 1 to 3. Outside a fight it instead
                                // restores 30 health on a claimed kind-1 object, or a kind-3 one
                                // under animateEffects.
                                if (fadeIn && actionArg > 0 && (pendingIndex == 1 || pendingIndex == 2 || pendingIndex == 3)) {
                                    consumeAction(actionSlot, 1);
                                    fadeIn = false;
                                    cursorVisible = true;
                                    announceTurn();
                                } else if (!isUnitSelected && actionArg > 0 && playerHealth < 100 && (findEntityWithState(cursorX, cursorY, 1, 1)
                                        || findEntityWithState(cursorX, cursorY, 3, 1) && animateEffects)) {
                                    consumeAction(actionSlot, 1);
                                    addThreat(30);
                                    addMessage(141, null, 34);
                                }
                                break;
                            case 15:
                                // Describes the item straight ahead. itemIndex turns its sprite
                                // into the icon argument.
                                if (!isUnitSelected && selectedIndex != -1 && cellSprites[selectedIndex] != -1) {
                                    addMessage(102, new String[]{SpriteDraw.getSpriteLabel(cellSprites[selectedIndex])},
                                            itemIndex(cellSprites[selectedIndex]));
                                }
                                break;
                            case 16:
                                // Like action 12 on an enclosed cell, but it uses no count.
                                if (flags != 2 && flags != 4) {
                                    break;
                                }

                                terrainOverride = true;
                                if (flags == 4 && !bonusSeen) {
                                    addMessage(101, null, -1);
                                    bonusSeen = true;
                                }

                                overlayDirty = true;
                                processTileEvents();
                                renderFrame(screenGraphics);
                                break;
                            case 17:
                                addMessage(210, null, 34);
                                break;
                            case 19:
                                // The scripted fight rolls once per press, with its count as the
                                // interval.
                                rollAttacks(1, actionSlot, actionArg);
                                break;
                            case 20:
                                // Closes a fight against type 0. Outside a fight, under
                                // animateEffects, it spends a count on a kind-0 object to grant
                                // item 19.
                                if (fadeIn && actionArg > 0 && pendingIndex == 0) {
                                    consumeAction(actionSlot, 1);
                                    fadeIn = false;
                                    cursorVisible = true;
                                    announceTurn();
                                } else if (!isUnitSelected && actionArg > 0 && findEntityOfKind(cursorX, cursorY, 0) && animateEffects) {
                                    consumeAction(actionSlot, 1);
                                    queueAction(19, 1);
                                    addMessage(80, null, 55);
                                }
                                break;
                            case 22:
                                cost = countMenuOptions(22);
                                rollAttacks(cost, actionSlot, actionArg);
                                break;
                            case 23:
                                // Toggles animateEffects on open ground. Switching it on marks the
                                // cell handled.
                                if (!fadeIn && (flags == 0 || flags == 1)) {
                                    animateEffects = !animateEffects;
                                    if (animateEffects && (board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                        board[cursorX + cursorY * mapWidth] += 2;
                                    }

                                    dirtyFlag = false;
                                    processTileEvents();
                                    renderFrame(screenGraphics);
                                }
                                break;
                            case 24:
                                // Closes a fight against type 4 or 5 and counts it in
                                // actionCounter. For type 4, each own target already at its hit
                                // limit frees one type-5 member of the leader's group and costs
                                // the leader one health. With costA[4] = 4 and hits of 4, 4 and 1,
                                // two members are freed.
                                if (fadeIn && actionArg > 0 && (pendingIndex == 4 || pendingIndex == 5)) {
                                    consumeAction(actionSlot, 1);
                                    fadeIn = false;
                                    cursorVisible = true;
                                    announceTurn();
                                    actionCounter++;
                                    addMessage(144, null, 34);
                                    int count;
                                    int slot;
                                    int other;
                                    if (pendingIndex == 4) {
                                        count = 0;

                                        for (slot = 0; slot < activeUnitRange; slot++) {
                                            if (costA[pendingIndex] - attackCountsA[slot] <= 0) {
                                                count++;
                                            }
                                        }

                                        for (slot = 0; slot < count; slot++) {
                                            for (other = 0; other < entityTypes.length; other++) {
                                                if (entityTypes[other] == 5 && cellUsed[other]
                                                        && entityGroups[other] == entityGroups[activeUnit]) {
                                                    cellUsed[other] = false;
                                                    break;
                                                }
                                            }
                                        }

                                        entityHealth[activeUnit] = (byte) (entityHealth[activeUnit] - count);
                                    }
                                } else if (actionArg > 0 && terrainOverride && flags == 4) {
                                    consumeAction(actionSlot, 1);
                                    // Each use advances stage up to 3. Stages 1 and 2 show the same
                                    // message, and reaching 3 enables action 7.
                                    if (stage < 3) {
                                        stage++;
                                    }
                                    if (stage == 1) {
                                        addMessage(145, null, 34);
                                    } else if (stage == 2) {
                                        addMessage(145, null, 34);
                                    } else if (stage == 3) {
                                        addMessage(146, null, -1);
                                    }

                                    overlayDirty = true;
                                    renderFrame(screenGraphics);
                                }
                                break;
                            case 25:
                                // Marks a state-0 kind-7 entity only when finalQuotaMet is set,
                                // which sets finalTargetMarked, one of the conditions of the
                                // winning cell. Otherwise it performs a costed action with argument
                                // 999.
                                if (!isUnitSelected && findEntityWithState(cursorX, cursorY, 7, 0) && finalQuotaMet) {
                                    markEntityState(cursorX, cursorY, 7, 2);
                                    addMessage(172, null, -1);
                                    addToList(223);
                                    finalTargetMarked = true;
                                } else {
                                    cost = countMenuOptions(25);
                                    rollAttacks(cost, actionSlot, 999);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    return;
                }

                // Key 8 toggles the map. The other keys open the notes or move the selection.
                if (keyHeld[8]) {
                    keyHeld[8] = false;
                    hasFocus = !hasFocus;
                } else {
                    if (keyHeld[7]) {
                        keyHeld[7] = false;
                        // Opening the notes needs hintCount above 0 and focus off. Otherwise key 7
                        // is consumed with no effect.
                        if (hintCount > 0 && !hasFocus) {
                            blinkMessage = false;
                            notesOpen = true;
                            Game.showNotes();
                            return;
                        }
                    } else if (keyHeld[5]) {
                        keyHeld[5] = false;
                        moveActionIndex(-1);
                    } else if (keyHeld[6]) {
                        keyHeld[6] = false;
                        moveActionIndex(1);
                    }
                }
            } else {
                for (int idx = 0; idx < keyHeld.length; idx++) {
                    keyHeld[idx] = false;
                }
            }
        }
    }

    /**
     * Maps the item sprite stored in cellSprites to the icon argument used with message 102. Ids
     * without an entry, such as 103, give -1.
     */
    private static int itemIndex(int i1) {
        switch (i1) 
        {
            case 104:
                return 28;
            case 105:
                return 29;
            case 106:
                return 30;
            case 107:
                return 31;
            case 108:
                return 32;
            case 109:
                return 25;
            case 110:
                return 24;
            case 201:
                return 62;
            default:
                return -1;
        }
    }

    /**
     * Number of rolls a fight action makes, also drawn as dots in the status bar. In the scripted
     * fight only code 19 rolls, once. Examples: action 1 at night on terrain 4 gives 1 + 1 + 1 + 1
     * = 4, and action 25 at night on terrain 2 gives 6.
     */
    private static int countMenuOptions(int action) {
        int count = 1;

        if (pendingIndex == 5) {
            return action == 19 ? 1 : 0;
        }

        switch (action) {
            case 1:
                count++;
                int cellB = readCellBits(cursorX, cursorY, 0, 7);
                if (cellB == 4 || cellB == 1 || cellB == 5 || cellB == 2) {
                    count++;
                }
                if (!isDaytime()) {
                    count++;
                }
                return count;
            case 2:
                count++;
                if (isDaytime()) {
                    count++;
                }
                cellB = readCellBits(cursorX, cursorY, 0, 7);
                if (cellB == 3 || cellB == 0) {
                    count += 2;
                }
                return count;
            case 8:
                if (!fadeIn) {
                    count++;
                }
                return count;
            case 22:
                if (isDaytime()) {
                    count++;
                }
                cellB = readCellBits(cursorX, cursorY, 0, 7);
                if (gamePhase == -1) {
                    if (cellB == 3 || cellB == 0) {
                        count++;
                    }
                }
                return count;
            case 25:
                int cellC = 0;
                int cellD = readCellBits(cursorX, cursorY, 0, 7);
                if ((cellD == 4) || (cellD == 1) || (cellD == 5) || (cellD == 2)) {
                    cellC = 1;
                }
                if (isDaytime()) {
                    count = 2;
                    if (cellC != 0) {
                        count++;
                    }
                } else {
                    count = 4;
                    if (cellC != 0) {
                        count += 2;
                    }
                }
                return count;
            default:
                return 0;
        }
    }

    /**
     * Answers whether the action key would do something for the selected pair, following the
     * checks of the action key branch in handleMove without changing game state. The find helpers
     * it calls still overwrite lastFoundIndex[0].
     */
    private static boolean isCurrentActionValid() {
        byte actionArg = actionCodes[actionIndex * 2 + 1];
        int codeIndex = actionIndex * 2;
        int terrainFlags = readCellBits(cursorX, cursorY, 13, 57344);
        if (actionIndex == correctSlot && (!isUnitSelected || animateEffects || limitedActions || terrainFlags == 2 || terrainFlags == 4) && gamePhase == -1 && readCellBits(cursorX, cursorY, 0, 7) != 7) {
            if (finalStage) {
                return false;
            }
            if (canCancel && !animateEffects && !limitedActions && terrainFlags != 2 && terrainFlags != 4 || findEntityOfKind(cursorX, cursorY, 5)) {
                return false;
            }
            return true;
        }
        if (limitedActions && actionCodes[codeIndex] != 4 && actionCodes[codeIndex] != 3 && actionCodes[codeIndex] != 6 && actionCodes[codeIndex] != 9 && actionCodes[codeIndex] != 5) {
            return false;
        }
        switch (actionCodes[codeIndex]) {
            case 17:
                return true;
            case 15:
                return (!isUnitSelected && selectedIndex != -1 && cellSprites[selectedIndex] != -1);
            case 23:
                return !fadeIn && (terrainFlags == 0 || terrainFlags == 1);
            case 4:
                return (findEntityOfKind(cursorX, cursorY, 2) && (!fadeIn || limitedActions));
            case 8:
            case 1:
                // Codes 1 and 8 work in any fight except the scripted one, or on an open kind-5
                // object when no unit is selected.
                return ((isUnitSelected && pendingIndex != 5) || (!isUnitSelected && findEntityWithState(cursorX, cursorY, 5, 0)));
            case 16:
                if (terrainFlags == 2 || terrainFlags == 4) {
                    return (!terrainOverride);
                }
                return false;
            case 10:
                return (findEntityOfKind(cursorX, cursorY, 6) && !isUnitSelected);
            case 7:
                return (terrainOverride && terrainFlags == 4 && stage == 3);
            case 3:
            case 9:
            case 5:
            case 6:
                // These codes need a positive argument and `playerHealth` below 100. Since
                // `addThreat` caps it at 100, they become unavailable once it is full.
                return (actionArg > 0 && playerHealth < 100);
            case 22:
            case 2:
                return (isUnitSelected && actionArg > 0 && pendingIndex != 5);
            case 12:
                if ((terrainFlags == 2 || terrainFlags == 4) && actionArg > 0 && !terrainOverride) {
                    return true;
                }
                // Unlike the action itself, this looks for objects in state 0 rather than state 1.
                return ((!isUnitSelected && actionArg > 0) && (findEntityWithState(cursorX, cursorY, 1, 0) || (animateEffects && findEntityWithState(cursorX, cursorY, 3, 0))));
            case 25:
                if ((pendingIndex == 5 || pendingIndex == 4) && isUnitSelected && finalStage) {
                    return false;
                }
                if (!isUnitSelected && (findEntityWithState(cursorX, cursorY, 7, 0) && finalQuotaMet)) {
                    return true;
                }
                return isUnitSelected;
            case 14:
                if (fadeIn && actionArg > 0 && (pendingIndex == 1 || pendingIndex == 2 || pendingIndex == 3)) {
                    return true;
                }
                return (!isUnitSelected && actionArg > 0 && playerHealth < 100 && (findEntityWithState(cursorX, cursorY, 1, 1) || (findEntityWithState(cursorX, cursorY, 3, 1) && animateEffects)));
            case 24:
                if (fadeIn && actionArg > 0 && (pendingIndex == 4 || pendingIndex == 5)) {
                    return true;
                }
                return (actionArg > 0 && terrainOverride && terrainFlags == 4);
            case 11:
                if (isUnitSelected && !animateEffects) {
                    return false;
                }
                return (actionArg > 0 && (findEntityWithState(cursorX, cursorY, 1, 1) || findEntityWithState(cursorX, cursorY, 3, 1)) && (collectedSoFar < GameAssets.lootTable.length));
            case 13:
                return (!isUnitSelected && findEntityOfKind(cursorX, cursorY, 2));
            case 20:
                if (fadeIn && actionArg > 0 && pendingIndex == 0) {
                    return true;
                }
                return (!isUnitSelected && actionArg > 0 && findEntityOfKind(cursorX, cursorY, 0) && animateEffects);
            case 19:
                return (pendingIndex == 5 && isUnitSelected && actionArg > 0);
        }
        return false;
    }

    /**
     * Rests until hour 6: 6 - dayPhase hours before dawn, otherwise 30 - dayPhase, capped at 8.
     * For example, hour 23 gives 7 and hour 10 gives 8. Health rises by those hours, plus as much
     * again on fields 0, 1, 2 and 4 or under limitedActions, plus as much again on a claimed
     * object.
     */
    private static void startTurn() {
        int amount;
        int terrainFlags;
        int threat = 0;
        if (dayPhase < 6) {
            amount = 6 - dayPhase;
        } else {
            amount = 30 - dayPhase;
        }
        if (amount > 8) {
            amount = 8;
        }
        advanceTime(amount);
        terrainFlags = readCellBits(cursorX, cursorY, 13, 57344);
        threat = amount;
        actionIndex = 0;
        if (limitedActions) {
            threat += amount;
        } else {
            if (terrainFlags == 1 || terrainFlags == 0 || terrainFlags == 4 || terrainFlags == 2) {
                threat += amount;
                terrainOverride = false;
            }
            if (findEntityWithState(cursorX, cursorY, 1, 1) || (findEntityWithState(cursorX, cursorY, 3, 1) && animateEffects)) {
                threat += amount;
            }
        }
        addThreat(threat);
        // Chasers of the cursor's group move before the timers, and every entity except leaders
        // and members is revived and scattered.
        for (int i = 0; i < entityTypes.length; i++) {
            if (entityGroups[i] == readCellBits(cursorX, cursorY, 9, 7680) && entityTypes[i] == 5) {
                updateChaser(i);
            }
        }
        updateParticles(amount);
        tickEntityTimers(amount);
        clearPendingRemovals();
        for (int i = 0; i < entityTypes.length; i++) {
            if (entityTypes[i] != 4 && entityTypes[i] != 5) {
                cellUsed[i] = true;
                placeEntityRandomly(i);
            }
        }
        canCancel = false;
        dirtyFlag = false;
        drawBoard(screenGraphics);
        if (!finalStage) {
            addMessage(71, new String[] {"" + amount}, -1);
        }
    }

    /**
     * Claims on kind-1 and kind-3 objects run out: markEntityState starts each claim at 4, and
     * amount is subtracted per call. The object at the kind-7 position never counts down.
     */
    private static void tickEntityTimers(int amount) {
        for (int i = 0; i < cellKinds.length; i++) {
            if ((cellKinds[i] == 1 || cellKinds[i] == 3) && cellStates[i] == 1) {
                if (cellPosX[i] != headByte || cellPosY[i] != homeY) {
                    cellSubC[i] -= amount;
                    if (cellSubC[i] <= 0) {
                        cellStates[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Example: cell value 4 scores 2 and value 7 scores 6, and both are doubled at night. Nothing
     * is queued in `finalStage` at night.
     */
    private static void showTileStatus(byte x, byte y) {
        if (!finalStage || isDaytime()) {
            int entry = readCellBits(x, y, 0, 7);

            int threat = 0;
            if (entry == 1 || entry == 2 || entry == 4 || entry == 5) {
                threat++;
            }

            if (entry == 3 || entry == 4 || entry == 5) {
                threat++;
            } else if (entry == 7) {
                threat += 6;
            }

            if (!isDaytime()) {
                threat *= 2;
            }
            applyDamage(threat, threat, true);
        }
    }

    /**
     * This clamps only at the top, so a negative `amount` lowers `playerHealth` without limit.
     */
    private static void addThreat(int amount) {
        playerHealth += amount;
        if (playerHealth > 100) {
            playerHealth = 100;
        }
    }

    /**
     * Moves the first object of the kind on the cell into state, unless it already holds that
     * state or is used (state 2). The claim gets 4 countdown units, and lastFoundIndex[0] receives
     * the index.
     */
    private static boolean markEntityState(byte x, byte y, int entityType, int state) {
        boolean modified = false;
        for (int i = 0; i < cellKinds.length; i++) {
            if ((cellPosX[i] == x) && (cellPosY[i] == y) && cellKinds[i] == entityType && cellStates[i] != state && cellStates[i] != 2) {
                cellStates[i] = (byte) state;
                cellSubC[i] = 4;
                lastFoundIndex[0] = i;
                return true;
            }
        }
        return modified;
    }

    /**
     * First object of the kind in exactly that state on the cell. lastFoundIndex[0] receives its
     * index and is left untouched on a miss.
     */
    private static boolean findEntityWithState(byte x, byte y, int kind, int state) {
        boolean found = false;
        for (int i = 0; i < cellKinds.length; i++) {
            if ((cellPosX[i] == x) && (cellPosY[i] == y) && cellKinds[i] == kind && cellStates[i] == state) {
                lastFoundIndex[0] = i;
                return true;
            }
        }
        return found;
    }

    /**
     * First object of the kind on the cell that is not used. lastFoundIndex[0] receives its index.
     */
    private static boolean findEntityOfKind(byte x, byte y, int searchType) {
        boolean modified = false;
        for (int i = 0; i < cellKinds.length; i++) {
            if ((cellPosX[i] == x) && (cellPosY[i] == y) && cellKinds[i] == searchType && cellStates[i] != 2) {
                lastFoundIndex[0] = i;
                return true;
            }
        }
        return modified;
    }

    /**
     * True for a live effect of the kind on the cell. It reports no index.
     */
    private static boolean findEffectOfKind(byte x, byte y, int kind) {
        boolean result = false;
        for (int i = 0; i < effectKind.length; i++) {
            if ((effectX[i] == x) && (effectY[i] == y) && effectKind[i] == kind && effectState[i] != 2) {
                return true;
            }
        }
        return result;
    }

    private static void maybeTriggerEvent() {
        int cellID = readCellBits(cursorX, cursorY, 0, 7);
        // On terrain 1, 2, 4 or 5 with no unit there is an 11 in 101 chance to grant item 12.
        if (!isUnitSelected && (cellID == 1 || cellID == 2 || cellID == 4 || cellID == 5)) {
            int chance = randomInRange(0, 100, random);
            // The message is only shown, and only outside `finalStage`. No other state changes.
            if (chance <= 10) {
                if (!finalStage) {
                    addMessage(79, queueAction(12, 1), toKeyCode(12));
                }
            }
        }
    }

    /**
     * Wraps over 0..correctSlot inclusive, so the end-turn entry is part of the cycle. With
     * correctSlot 3, moving forward from 3 gives 0.
     */
    private static void moveActionIndex(int delta) {
        actionIndex += delta;
        if (actionIndex > correctSlot) {
            actionIndex = 0;
        } else if (actionIndex < 0) {
            actionIndex = correctSlot;
        }
    }

    /**
     * Enters the fight state. Outside the scripted fight, a selection before the first fight pair
     * or on end-turn is moved to that pair, or to action 25 in the final stage. The scripted fight
     * selects 19.
     */
    private static void beginPlayerPhase() {
        fadeIn = true;
        allDefeated = false;
        if ((actionIndex < (byte) (saveVersion / 2) || actionIndex == correctSlot) && pendingIndex != 5) {
            if (!finalStage) {
                actionIndex = (byte) (saveVersion / 2);
            } else {
                selectActionByType(25);
            }
        } else if (pendingIndex == 5) {
            selectActionByType(19);
        }
    }

    /**
     * Selects the first pair with the code. With no such pair the selection stays.
     */
    private static void selectActionByType(int type) {
        for (int i = 0; i < actionCodes.length; i += 2) {
            if (actionCodes[i] == type) {
                actionIndex = (byte) (i / 2);
                break;
            }
        }
    }

    /**
     * Recomputes what the cursor cell offers: a unit to fight, the map objects listed in
     * candidateCells with their messages, fixed-cell messages, and a collectable effect. It resets
     * the selection state first, so a cell with nothing leaves no unit selected.
     */
    private static void processTileEvents() {
        isUnitSelected = false;
        pendingIndex = -1;
        exitFlag = false;
        hasEvent = false;
        candidateCount = 0;
        boolean moveRangeStill = false;
        boolean moveRangeAlready = false;
        int pCode = readCellBits(cursorX, cursorY, 13, 57344);
        if (pCode == 0 || pCode == 1) {
            moveRangeStill = true;
        } else if (pCode == 2 || pCode == 4) {
            moveRangeAlready = true;
        }
        if (!animateEffects) {
            for (int i = 0; i < entityTypes.length; i++) {
                if (entityX[i] == cursorX && entityY[i] == cursorY && cellUsed[i]) {
                    // A type-4 unit at night ends the unit search, so no later entity on the cell
                    // is considered.
                    if (entityTypes[i] == 4 && !isDaytime()) {
                        break;
                    }
                    pendingIndex = entityTypes[i];
                    activeUnit = (byte) i;
                    activeUnitRange = entityHealth[i];
                    activeUnitMoveRange = gridG[i];
                    for (int z = 0; z < attackCountsA.length; z++) {
                        attackCountsA[z] = 0;
                    }
                    for (int z = 0; z < attackCountsB.length; z++) {
                        attackCountsB[z] = 0;
                    }
                    isUnitSelected = true;
                    if ((pendingIndex == 6 || pendingIndex == 7) && !limitedActions && actionCodes[actionIndex * 2] != 1) {
                        selectActionByType(8);
                    } else {
                        if (pendingIndex == 4) {
                            if (!campWarned) {
                                campWarned = true;
                            }
                            if (!campHintShown && GameAssets.hintsEnabled) {
                                addMessage(193, null, -1);
                                campHintShown = true;
                            }
                        } else if ((pendingIndex == 1 || pendingIndex == 2 || pendingIndex == 3) && (!unitHintShown && GameAssets.hintsEnabled)) {
                            addMessage(195, null, -1);
                            unitHintShown = true;
                        }
                    }
                    return;
                }
            }
        }
        // Fields 0, 1, 2 and 4 list their objects only with animateEffects or terrainOverride set,
        // so plain ground and closed areas show none.
        if ((moveRangeStill || moveRangeAlready) && !animateEffects && !terrainOverride) {
            return;
        }
        for (int i = 0; i < cellKinds.length; i++) {
            if (cellPosX[i] == cursorX && cellPosY[i] == cursorY && cellStates[i] != 2) {
                // `candidateCells` must be as long as the largest number of live entries that can
                // share one cell. `candidateCount` is a byte.
                candidateCells[candidateCount] = (byte) i;
                candidateCount++;
                exitFlag = true;
                // Kind 4 ends the battle when both goals are met, otherwise it names the missing
                // goal. In the final stage it says nothing.
                if (cellKinds[i] == 4) {
                    if (!finalStage) {
                        if (primaryGoalMet && secondaryGoalMet) {
                            addMessage(166, null, 34);
                            battleOver = true;
                        } else if (!primaryGoalMet) {
                            addMessage(120, null, 34);
                            addToList(217);
                        } else if (!secondaryGoalMet) {
                            addMessage(121, null, 34);
                            addToList(217);
                        }
                    }
                } else if (cellKinds[i] == 7) {
                    if (finalStage && cellStates[i] != 2) {
                        addMessage(173, null, 33);
                    } else {
                        // Normal game mode shows the day count left, 30 - dayCounter, in message
                        // 229.
                        if (!finalStage && !primaryGoalMet && gamePhase == -1) {
                            String[] dayArgs = {"" + (30 - dayCounter)};
                            if (GameAssets.gameMode == 0) {
                                addMessage(73, null, 33);
                            } else {
                                addMessage(229, dayArgs, 33);
                            }
                        } else if (!finalStage && primaryGoalMet) {
                            addMessage(74, null, 33);
                        }
                    }
                } else if (cellKinds[i] == 6) {
                    if (!kindSixNoticed) {
                        addMessage(126, null, 34);
                        kindSixNoticed = true;
                        if (!finalStage) {
                            addToList(214);
                        }
                    }
                    if (!kindSixHintShown && GameAssets.hintsEnabled) {
                        addMessage(198, null, -1);
                        kindSixHintShown = true;
                    }
                    registerCursorCell(6);
                } else if (cellKinds[i] == 2) {
                    // An open kind-2 object warns of the ambush and removes its cell from
                    // ambushCells. Once it is handled, it only preselects action 4.
                    if (cellStates[i] == 0) {
                        ambushWarned = true;
                        addMessage(114, null, 34);
                        for (int eventIndex = 0; eventIndex < ambushCells.length; eventIndex++) {
                            if (ambushCells[eventIndex] == cursorX + (cursorY * mapWidth)) {
                                ambushCells[eventIndex] = -1;
                                break;
                            }
                        }

                    } else {
                        if (!isUnitSelected && !finalStage) {
                            selectActionByType(4);
                        }
                    }
                } else if (cellKinds[i] == 5) {
                    if (cellStates[i] == 0) {
                        registerCursorCell(5);
                    }
                } else if (cellKinds[i] == 3) {
                    if (!kindThreeNoticed) {
                        addMessage(112, null, 34);
                        kindThreeNoticed = true;
                    }
                    if (!supplyHintShown && GameAssets.hintsEnabled) {
                        addMessage(200, null, -1);
                        addMessage(192, null, -1);
                        supplyHintShown = true;
                        supplyHintFollowUp = true;
                    }
                } else if (cellKinds[i] == 1) {
                    if (cellStates[i] == 0) {
                        if (gamePhase == -1) {
                            if (!kindOneNoticed) {
                                addMessage(82, null, 34);
                                kindOneNoticed = true;
                            }
                            if (!supplyHintShown && GameAssets.hintsEnabled) {
                                addMessage(200, null, -1);
                                addMessage(192, null, -1);
                                supplyHintFollowUp = supplyHintShown = true;
                            }
                        }
                    }
                    // Kind 1 is always claimed into group 0 and listed, whatever its state.
                    claimSlot(i, 0);
                    registerCursorCell(1);
                } else if (cellKinds[i] == 0) {
                    if (!kindZeroNoticed) {
                        addMessage(123, null, 34);
                        kindZeroNoticed = true;
                    }
                    if (!kindZeroHintShown && GameAssets.hintsEnabled) {
                        addMessage(199, null, -1);
                        kindZeroHintShown = true;
                    }
                }
            }
        }
        // Extra messages on six fixed open-ground cells.
        if (pCode == 0 || pCode == 1) {
            if (cursorX == 22 && cursorY == 23) {
                addMessage(204, null, 81);
            } else if (cursorX == 22 && cursorY == 28) {
                addMessage(205, null, 81);
            } else if (cursorX == 4 && cursorY == 33) {
                addMessage(206, null, 81);
            } else if (cursorX == 4 && cursorY == 19) {
                addMessage(207, null, 81);
            } else if (cursorX == 12 && cursorY == 26) {
                addMessage(208, null, 81);
            } else if (cursorX == 18 && cursorY == 34) {
                addMessage(209, null, 81);
            }
        }

        // Only the first live effect on the cell is handled, and the method returns there. update
        // grants it once no unit is selected.
        for (int i = 0; i < effectKind.length; i++) {
            if (effectX[i] == cursorX && effectY[i] == cursorY && effectState[i] != 2) {
                if (!finalStage && !limitedActions) {
                    activeSlot = (byte) i;
                    hasEvent = true;
                    if (effectKind[i] == 20 && (board[cursorX + (cursorY * mapWidth)] & 2) == 0) {
                        board[cursorX + (cursorY * mapWidth)] += 2;
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs a fight action. amount is the number of rolls, keeperId the byte offset of the action's
     * pair, and interval either 999 (start the fight, no count used) or the action's count. Each
     * roll hits a random target that still needs hits, then the animation countdown starts at
     * 1200.
     */
    private static void rollAttacks(int amount, int keeperId, int interval) {
        // Nothing happens when a type 4 or 5 unit is selected during `finalStage`, or when
        // `pendingIndex` is -1.
        if (!(pendingIndex == 5 || pendingIndex == 4) || !isUnitSelected || !finalStage) {
            if (pendingIndex != -1) {
                // The scripted fight accepts only code 19, and a real fight refuses it.
                if (pendingIndex == 5 && isUnitSelected) {
                    if (actionCodes[keeperId] != 19) {
                        addMessage(202, null, 34);
                        return;
                    }
                } else if (isUnitSelected) {
                    if (actionCodes[keeperId] == 19) {
                        return;
                    }
                }
                // Already in a fight with interval 999, the block is skipped and the rolls happen
                // at no cost. An action count of 0 reaches the final else and returns.
                if (!fadeIn || interval != 999) {
                    if (isUnitSelected && interval == 999) {
                        beginPlayerPhase();
                    } else if (fadeIn && interval > 0) {
                        consumeAction(keeperId, 1);
                    } else if (isUnitSelected && interval > 0) {
                        consumeAction(keeperId, 1);
                        beginPlayerPhase();
                    } else {
                        return;
                    }
                }
                animFrames = 1200;
                for (int c = 0; c < buttonHeld.length; c++) {
                    buttonHeld[c] = false;
                }
                for (int c = 0; c < amount; c++) {
                    if (isSpawnComplete()) {
                        return;
                    }
                    int rangeA = 0;
                    // Targets below activeUnitRange use the unit's own limit, the rest use the shared limit at index 8.
                    if ((rangeA = randomInRange(0, activeUnitRange + activeUnitMoveRange - 1, random)) < activeUnitRange) {
                        if (attackCountsA[rangeA] < costA[pendingIndex]) {
                            attackCountsA[rangeA]++;
                            buttonHeld[rangeA] = true;
                            spawnWave(rangeA, (byte) 0, attackCountsA[rangeA]);
                        } else {
                            // A full target is retried. The loop still ends because
                            // isSpawnComplete returns once every target is full.
                            c--;
                            continue;
                        }
                    } else {
                        if (attackCountsB[rangeA - activeUnitRange] < costA[8]) {
                            attackCountsB[rangeA - activeUnitRange]++;
                            buttonHeld[rangeA] = true;
                            spawnWave(rangeA, (byte) 0, attackCountsB[rangeA - activeUnitRange]);
                        } else {
                            c--;
                            continue;
                        }
                    }
                }
                if (isSpawnComplete()) {
                    return;
                }
                // At least one target still needs hits. Screen 57 is shown, and damage lands when
                // the animation passes 600.
                setScreen(57);
                needsRedraw = true;
            }
        }
    }

    /**
     * Each own target short of costA[pendingIndex] hits the player for costB to costC, and each
     * shared target for costB[8] to costC[8]. For pendingIndex 3, an unfinished own target deals
     * 20 to 30.
     */
    private static void resetSpawnCounts() {
        damageTaken = 0;
        for (int i = 0; i < activeUnitRange; i++) {
            if (attackCountsA[i] < costA[pendingIndex]) {
                applyDamage(costB[pendingIndex], costC[pendingIndex], false);
            }
        }
        for (int i = 0; i < activeUnitMoveRange; i++) {
            if (attackCountsB[i] < costA[8]) {
                applyDamage(costB[8], costC[8], false);
            }
        }
        needsRedraw = false;
    }

    /**
     * Counts targets at their hit limit. Once all activeUnitRange + activeUnitMoveRange are full,
     * the fight is won and allDefeated is set.
     */
    private static boolean isSpawnComplete() {
        int complete = 0;
        for (int i = 0; i < activeUnitRange; i++) {
            if (attackCountsA[i] >= costA[pendingIndex]) {
                complete++;
            }
        }
        for (int i = 0; i < activeUnitMoveRange; i++) {
            if (attackCountsB[i] >= costA[8]) {
                complete++;
            }
        }
        if (complete >= activeUnitRange + activeUnitMoveRange) {
            allDefeated = true;
            return true;
        }
        return false;
    }

    /**
     * Loads screen 55 by day and 56 by night, through setScreen.
     */
    private static void announceTurn() {
        if (isDaytime()) {
            setScreen(55);
        } else {
            setScreen(56);
        }
    }

    /**
     * Closes a fight: grants the reward, applies final-stage health effects, removes the beaten
     * unit with its group effects, checks whether every leader is gone, and recomputes the cursor
     * cell.
     */
    private static void endPlayerTurn()
    {label0:
        {
            label1:
            {
                // Skipped while gamePhase is 6, the case handled further down.
                if(gamePhase != 6)
                    announceTurn();
                if(activeUnit != -1)
                {
                    String lines[];
                    // rollEvent leaves the reward's icon argument in lastFoundIndex[0].
                    if((lines = rollEvent(pendingIndex, activeUnitRange, activeUnitMoveRange)) != null)
                        addMessage(79, lines, lastFoundIndex[0]);
                    if(!finalStage)
                        break label0;
                    // In the final stage, a daytime win against types 1, 3, 6 or 7 restores 30
                    // health, and a night win against type 0 restores up to 100.
                    if(isDaytime() && (pendingIndex == 1 || pendingIndex == 7 || pendingIndex == 3 || pendingIndex == 6))
                    {
                        addThreat(30);
                        addMessage(228, null, -1);
                        break label0;
                    }
                    if(!isDaytime() && pendingIndex == 0)
                    {
                        addThreat(100);
                        addMessage(228, null, -1);
                    }
                    break label0;
                }
                // break label0 and break label1 both continue at the cleanup below, so every path
                // closes the fight the same way.
                if(gamePhase == 2)
                    break label1;
                // Reached only with no active unit. Moving gamePhase to 7 keeps this block from
                // running again.
                if(gamePhase == 6)
                {
                    queueAction(11, 1);
                    nextPhase = 2;
                    hintCount = 0;
                    addToList(213);
                    blinkMessage = false;
                    gamePhase = 7;
                    break label1;
                }
                break label0;
            }
        }
        animFrames = -1;
        animating = false;
        fadeIn = false;
        isUnitSelected = false;
        if(activeUnit != -1)
            cellUsed[activeUnit] = false;
        // Beating a type-5 member takes one health from its group leader and removes the leader at
        // 0. Beating a leader removes all of its group's members.
        if(pendingIndex == 5 && activeUnit != -1)
        {
            for(int i = 0; i < entityTypes.length; i++)
                if(entityTypes[i] == 4 && entityGroups[i] == entityGroups[activeUnit])
                {
                    entityHealth[i]--;
                    if(entityHealth[i] <= 0)
                        cellUsed[i] = false;
                    break;
                }

        } else
        if(pendingIndex == 4)
        {
            for(int j = 0; j < entityTypes.length; j++)
                if(entityTypes[j] == 5 && entityGroups[j] == entityGroups[activeUnit])
                    cellUsed[j] = false;

        }
        // The first time no live leader remains, scene 3 is requested.
        if(!leadersGone)
        {
            int k = 1;
            for(int l = 0; l < entityTypes.length; l++)
                if(entityTypes[l] == 4 && cellUsed[l])
                    k = 0;

            if(k != 0)
            {
                leadersGone = true;
                nextPhase = 3;
            }
        }
        pendingIndex = -1;
        // The selection state is cleared and then rebuilt for the cursor cell.
        processTileEvents();
        return;
    }

    /**
     * Picks a fight reward and queues it through queueAction, returning the label text or null.
     * aiNum is the enemy type, and the two counts are the fight's own and shared targets.
     * lastFoundIndex[0] receives the icon argument for the message.
     */
    private static String[] rollEvent(int aiNum, byte stackAmount, byte goldAmount)
    {
        lastFoundIndex[0] = -1;
        String result[] = null;
        // In the final stage only aiNum 0 pays out. The sum is taken off collectedSoFar, and
        // finalQuotaMet makes the zero message fire once.
        if(finalStage)
        {
            if(aiNum == 0)
            {
                collectedSoFar -= stackAmount + goldAmount;
                if(collectedSoFar <= 0 && !finalQuotaMet)
                {
                    addMessage(175, null, -1);
                    finalQuotaMet = true;
                    hintCount = 0;
                    addToList(222);
                }
                lastFoundIndex[0] = 47;
                String as1[];
                return as1 = queueAction(21, stackAmount + goldAmount);
            } else
            {
                return null;
            }
        }
        // Fights with shared targets use one loot roll from 1 to 8: 1-4 grant 2 to 4 of item 18, 5
        // item 3, 6 item 9, and 7-8 one or two of item 6.
        if(goldAmount > 0)
        {
            bonusTimer += goldAmount + stackAmount;
            int roll = randomInRange(1, 8, random);
            if(roll >= 1 && roll <= 4)
            {
                lastFoundIndex[0] = 54;
                result = queueAction(18, randomInRange(2, 4, random));
            } else
            if(roll == 5)
            {
                lastFoundIndex[0] = 38;
                result = queueAction(3, 1);
            } else
            if(roll == 6)
            {
                lastFoundIndex[0] = 44;
                result = queueAction(9, 1);
            } else
            if(roll == 7 || roll == 8)
            {
                lastFoundIndex[0] = 41;
                result = queueAction(6, randomInRange(1, 2, random));
            }
            return result;
        }
        switch(aiNum)
        {
        case 0:
            bonusTimer += goldAmount + stackAmount;
            int roll = randomInRange(1, 8, random);
            if(roll >= 1 && roll <= 4)
            {
                lastFoundIndex[0] = 35;
                result = queueAction(0, randomInRange(2, 4, random));
            } else
            if(roll == 5)
            {
                lastFoundIndex[0] = 38;
                result = queueAction(3, 1);
            } else
            if(roll == 6)
            {
                lastFoundIndex[0] = 44;
                result = queueAction(9, 1);
            } else
            if(roll == 7 || roll == 8)
            {
                lastFoundIndex[0] = 41;
                result = queueAction(6, randomInRange(1, 2, random));
            }
            break;

        case 1:
        case 2:
            if(randomInRange(0, 100, random) <= 50)
            {
                lastFoundIndex[0] = 50;
                result = queueAction(14, 1);
            }
            break;

        case 3:
            lastFoundIndex[0] = 50;
            result = queueAction(14, 2);
            break;

        // Leaders and members grant item 11, once per own target.
        case 4:
        case 5:
            lastFoundIndex[0] = 46;
            result = queueAction(11, stackAmount);
            break;

        case 6:
            if(randomInRange(0, 100, random) <= 50)
            {
                lastFoundIndex[0] = 50;
                result = queueAction(14, 1);
            }
            break;

        case 7:
            lastFoundIndex[0] = 50;
            result = queueAction(14, 1);
            break;
        }
        return result;
    }

    /**
     * Adds count units of item slot to actionCodes and returns its label, with a "3x " style
     * prefix when count is above 1. An existing pair of the same code takes the count. Otherwise a
     * new pair is inserted by group, and the earlier selection is restored by code.
     */
    private static String[] queueAction(int slot, int count)
    {
        String text[] = new String[1];
        int firstSlot = 0;
        saveVersion = 0;
        byte previousCode = actionCodes[actionIndex * 2];
        if(finalStage && slot != 21)
            return null;
        if(count > 1)
            text[0] = (new StringBuffer()).append(count).append("x ").append(SpriteDraw.getText(GameAssets.itemNameIds[slot])).toString();
        else
            text[0] = SpriteDraw.getText(GameAssets.itemNameIds[slot]);
        // 0: append at the first free slot, 1: insert in the first group, 2: insert in the second group
        int insertMode;
        if(slot == 6 || slot == 9 || slot == 3 || slot == 5)
            insertMode = 1;
        else
        if(slot == 8 || slot == 1 || slot == 22 || slot == 2 || slot == 25 || slot == 19)
            insertMode = 2;
        else
            insertMode = 0;
        // The scan stops at the first pair of the second group (codes 8, 1, 22, 2, 25, 19) and
        // leaves its offset in saveVersion. With the starting menu (22, 6), both firstSlot and
        // saveVersion end at 0.
        int index = 0;
        while(index < actionCodes.length) 
        {
            if(firstSlot == 0 && (actionCodes[index] == 6 || actionCodes[index] == 9 || actionCodes[index] == 3 || actionCodes[index] == 5 || actionCodes[index] == 8 || actionCodes[index] == 1 || actionCodes[index] == 22 || actionCodes[index] == 2 || actionCodes[index] == 25 || actionCodes[index] == 19))
            {
                firstSlot = index;
                saveVersion = (byte)index;
            }
            if(saveVersion == firstSlot && (actionCodes[index] == 8 || actionCodes[index] == 1 || actionCodes[index] == 22 || actionCodes[index] == 2 || actionCodes[index] == 25 || actionCodes[index] == 19))
            {
                saveVersion = (byte)index;
                break;
            }
            index += 2;
        }
        // An existing pair of the same code takes the count first. Slot 0 merges into a 22 pair,
        // and slot 18 into a 2 pair once selectionLocked is set. Those two stop at 99 and drop any
        // count that would pass it.
        for(index = 0; index < actionCodes.length; index += 2)
        {
            if(slot == actionCodes[index])
            {
                actionCodes[index + 1] += count;
                break;
            }
            if(slot == 0 && actionCodes[index] == 22)
            {
                if(actionCodes[index + 1] + count <= 99)
                    actionCodes[index + 1] += count;
                break;
            }
            if(slot == 18 && actionCodes[index] == 2 && selectionLocked)
            {
                if(actionCodes[index + 1] + count <= 99)
                    actionCodes[index + 1] += count;
                break;
            }
            // 69 marks an empty slot
            if(actionCodes[index] != 69)
                continue;
            // Group 0 items go in at firstSlot, and group 1 items at saveVersion. Later pairs
            // shift two bytes right, and the last pair in the array drops off.
            if(insertMode == 0)
            {
                for(int j = actionCodes.length - 1; j > firstSlot + 2; j -= 2)
                {
                    actionCodes[j] = actionCodes[j - 2];
                    actionCodes[j - 1] = actionCodes[j - 3];
                }

                actionCodes[firstSlot] = (byte)slot;
                actionCodes[firstSlot + 1] = (byte)count;
                correctSlot++;
                saveVersion += 2;
            } else
            if(insertMode == 1)
            {
                for(int k = actionCodes.length - 1; k > saveVersion + 2; k -= 2)
                {
                    actionCodes[k] = actionCodes[k - 2];
                    actionCodes[k - 1] = actionCodes[k - 3];
                }

                actionCodes[saveVersion] = (byte)slot;
                actionCodes[saveVersion + 1] = (byte)count;
                correctSlot++;
                saveVersion += 2;
            } else
            {
                // Second-group items take the first empty pair.
                actionCodes[index] = (byte)slot;
                actionCodes[index + 1] = (byte)count;
                correctSlot++;
                // A new code 2 pair starts at 3 and absorbs the whole count of any item 18 pair,
                // which consumeAction then removes.
                if(slot == 2)
                {
                    selectionLocked = true;
                    actionCodes[index + 1] = 3;
                    for(int l = 0; l < actionCodes.length; l += 2)
                    {
                        if(actionCodes[l] != 18)
                            continue;
                        actionCodes[index + 1] += actionCodes[l + 1];
                        consumeAction(l, actionCodes[l + 1]);
                        break;
                    }

                }
            }
            // Pairs may have shifted, so the previously selected code is found again.
            selectActionByType(previousCode);
            break;
        }

        return text;
    }

    /**
     * Takes amount from the pair at slotIndex. A pair that reaches 0 is removed by shifting the
     * later bytes left, and the selection returns to 0. Codes 22 and 2 stay in the menu at 0.
     */
    private static void consumeAction(int slotIndex, int amount)
    {
        actionCodes[slotIndex + 1] -= amount;
        if(actionCodes[slotIndex + 1] <= 0 && actionCodes[slotIndex] != 22 && actionCodes[slotIndex] != 2)
        {
            for(int k = slotIndex + 2; k < actionCodes.length; k++)
                actionCodes[k - 2] = actionCodes[k];

            correctSlot--;
            actionIndex = 0;
        }
    }

    /**
     * When GameAssets.gameMode is 2, damage grows by half, rounded down, so 7 becomes 10. With
     * keepAlive, a positive playerHealth is left at 1 or more. Otherwise damage is clamped to what
     * remains.
     */
    private static void applyDamage(int minDamage, int maxDamage, boolean keepAlive) {
        int damage = randomInRange(minDamage, maxDamage, random);
        
        if (GameAssets.gameMode == 2) {
            damage += damage >> 1;
        }
        
        if (damage >= playerHealth && keepAlive) {
            damage = playerHealth - 1;
        }
        
        if (damage > playerHealth) {
            damage = playerHealth;
        }
        
        damageTaken += damage;
        playerHealth -= damage;
        
        if (playerHealth <= 0) {
            playerHealth = 0;
            pendingTrack = -1;
            
            if (minDamage >= 100) {
                addMessage(187, null, -1);
            }
        }
    }

    /**
     * Adds dayDelta hours. It recomputes dayCounter and starts the final stage once 30 days have
     * passed outside game mode 0, at angleDegrees 12 + 24 * 30 = 732. It then wraps dayPhase and
     * loads the day or night screen.
     */
    private static void advanceTime(int dayDelta)
    {
        boolean flag = false;
        angleDegrees += dayDelta;
        dayCounter = ((angleDegrees - 12) / 24);
        if(dayCounter >= 30 && GameAssets.gameMode != 0 && !gatesClosed && !finalStage)
        {
            // Entering the final stage leaves a single action, 25, removes kind-2 entities, sets
            // the quota to 10 and resets the hour to 0, without adding this call's hours.
            animateEffects = false;
            terrainOverride = false;
            hintCount = 0;
            flag = true;
            finalStage = true;
            actionIndex = 0;
            for(int i = 0; i < actionCodes.length; i++)
                actionCodes[i] = 69;

            actionCodes[0] = 25;
            correctSlot = 1;
            for(int j = 0; j < entityTypes.length; j++)
                if(entityTypes[j] == 2)
                    cellUsed[j] = false;

            collectedSoFar = 10;
            String args[] = new String[1];
            args[0] = (new StringBuffer()).append("").append(collectedSoFar).toString();
            finalQuotaMet = false;
            dayPhase = 0;
            addToList(221);
            addMessage(174, args, -1);
            nextPhase = 5;
        }
        if(!flag)
        {
            dayPhase += dayDelta;
            if(dayPhase > 23)
                dayPhase -= 24;
        }
        // Only an advance that lands exactly on hour 6 or 18 shows the final-stage message.
        if((dayPhase == 6 || dayPhase == 18) && finalStage)
            addMessage(179, null, -1);
        announceTurn();
    }

    /**
     * Moves the entities of the cursor's group: shooters (types 1 and 2) first, because they set
     * canCancel, and the rest afterwards, so those read the new value. One skipped round follows a
     * fight closed by an action.
     */
    private static void updateEntities()
    {
        if(!cursorVisible)
        {
            canCancel = false;
            for(int i = 0; i < entityTypes.length; i++)
                if(entityGroups[i] == readCellBits(cursorX, cursorY, 9, 7680))
                    switch(entityTypes[i])
                    {
                    case 1:
                    case 2:
                        updateShooter(i);
                        break;
                    }

            for(int j = 0; j < entityTypes.length; j++)
                if(entityGroups[j] == readCellBits(cursorX, cursorY, 9, 7680))
                    switch(entityTypes[j])
                    {
                    case 0:
                        updateWalker(j);
                        break;

                    case 3:
                        updateWaiter(j);
                        break;

                    case 4:
                        updateRunner(j);
                        break;

                    case 5:
                        updateChaser(j);
                        break;

                    case 6:
                        updateSentry(j);
                        break;

                    case 7:
                        updateHunter(j);
                        break;

                    default:
                        break;
                    }

        }
        cursorVisible = false;
    }

    /**
     * Type 0. By day it follows the previous cursor cell when canCancel is set, otherwise it
     * wanders. At night it walks to the nearest kind-1 object of its group and claims it. A
     * removed walker returns at hour 6.
     */
    private static void updateWalker(int index)
    {
        if(cellUsed[index])
        {
            if(cursorX == entityX[index] && cursorY == entityY[index])
                return;
            if(isDaytime())
            {
                if(canCancel)
                    stepToward(index, cellCols, cellRows);
                else
                    moveRandomly(index);
            } else
            if(findNearestCell(index, 1))
            {
                stepToward(index, lastFoundIndex[0], lastFoundIndex[1]);
                markEntityState(entityX[index], entityY[index], 1, 1);
            }
        } else
        if(dayPhase == 6)
        {
            cellUsed[index] = true;
            placeEntityRandomly(index);
        }
    }

    /**
     * Type 4. By day it jumps straight onto the nearest kind-5 object of its group, or else
     * follows or wanders. Nothing revives it here.
     */
    private static void updateRunner(int index)
    {
        if(cellUsed[index])
        {
            if(cursorX == entityX[index] && cursorY == entityY[index])
                return;
            if(isDaytime())
            {
                if(findNearestCell(index, 5))
                {
                    entityPrevX[index] = (byte)lastFoundIndex[0];
                    entityPrevY[index] = (byte)lastFoundIndex[1];
                    entityX[index] = (byte)lastFoundIndex[0];
                    entityY[index] = (byte)lastFoundIndex[1];
                } else
                if(canCancel)
                    stepToward(index, cellCols, cellRows);
                else
                    moveRandomly(index);
            }
        }
    }

    /**
     * Type 5. At night it moves once, with a 51 in 101 chance of a second move. By day it stands
     * on its group's leader.
     */
    private static void updateChaser(int i)
    {
        if(cellUsed[i])
        {
            if(!isDaytime())
            {
                if(cursorX == entityX[i] && cursorY == entityY[i])
                    return;
                if(canCancel)
                    stepToward(i, cellCols, cellRows);
                else
                    moveRandomly(i);
                if(cursorX == entityX[i] && cursorY == entityY[i])
                    return;
                if(randomInRange(0, 100, random) <= 50)
                    if(canCancel)
                        stepToward(i, cellCols, cellRows);
                    else
                        moveRandomly(i);
            } else
            {
                // by day, join the type 4 entity of the same group
                for(int j = 0; j < entityTypes.length; j++)
                    if(entityTypes[j] == 4 && entityGroups[j] == entityGroups[i])
                    {
                        entityPrevX[i] = entityX[j];
                        entityPrevY[i] = entityY[j];
                        entityX[i] = entityX[j];
                        entityY[i] = entityY[j];
                        return;
                    }

            }
        }
    }

    /**
     * At hour 6, reopens up to actionCounter used kind-5 objects, in array order, and clears bit 1
     * of their board cells.
     */
    private static void clearPendingRemovals()
    {
        if(dayPhase == 6)
        {
            for(int i = 0; i < actionCounter; i++)
            {
                for(int j = 0; j < cellKinds.length; j++)
                    if(cellKinds[j] == 5 && cellStates[j] == 2)
                    {
                        cellStates[j] = 0;
                        board[cellPosX[j] + cellPosY[j] * mapWidth] -= 2;
                        break;
                    }

            }

            actionCounter = 0;
        }
    }

    /**
     * Types 1 and 2. Near the previous cursor cell they close in. Otherwise type 2 always wanders
     * and type 1 only by day. Ending next to the cursor sets canCancel. Removed ones return at
     * hour 6, and only type 1 in the final stage.
     */
    private static void updateShooter(int i)
    {
        if(cellUsed[i])
        {
            if(cursorX == entityX[i] && cursorY == entityY[i])
                return;
            if(isWithinOneCell(entityX[i], entityY[i], cellCols, cellRows))
                stepToward(i, cellCols, cellRows);
            else
            if(isDaytime() || entityTypes[i] == 2)
                moveRandomly(i);
            if(isWithinOneCell(entityX[i], entityY[i], cursorX, cursorY))
                canCancel = true;
        } else
        if(dayPhase == 6 && (!finalStage || entityTypes[i] == 1))
        {
            cellUsed[i] = true;
            placeEntityRandomly(i);
        }
    }

    /**
     * Type 3 wanders every night move, and on 51 in 101 day moves.
     */
    private static void updateWaiter(int i)
    {
        if(cellUsed[i])
        {
            if(cursorX == entityX[i] && cursorY == entityY[i])
                return;
            if(!isDaytime() || randomInRange(0, 100, random) <= 50)
                moveRandomly(i);
        } else
        if(dayPhase == 6)
        {
            cellUsed[i] = true;
            placeEntityRandomly(i);
        }
    }

    /**
     * Type 6 leaves at night, wanders on 31 in 101 day moves, and returns at hour 6.
     */
    private static void updateSentry(int i)
    {
        if(cellUsed[i])
        {
            if(!isDaytime())
            {
                cellUsed[i] = false;
                return;
            }
            if(cursorX == entityX[i] && cursorY == entityY[i])
                return;
            if(randomInRange(0, 100, random) <= 30)
                moveRandomly(i);
        } else
        if(dayPhase == 6)
        {
            cellUsed[i] = true;
            placeEntityRandomly(i);
        }
    }

    /**
     * Type 7 always wanders on terrain 3, 4 or 5, elsewhere on 51 in 101 moves.
     */
    private static void updateHunter(int i)
    {
        if(cellUsed[i])
        {
            if(cursorX == entityX[i] && cursorY == entityY[i])
                return;
            int j;
            if((j = readCellBits(entityX[i], entityY[i], 0, 7)) == 3 || j == 4 || j == 5)
                moveRandomly(i);
            else
            if(randomInRange(0, 100, random) <= 50)
                moveRandomly(i);
        } else
        if(dayPhase == 6)
        {
            cellUsed[i] = true;
            placeEntityRandomly(i);
        }
    }

    // true when (i, j) lies within one cell of (k, l)
    private static boolean isWithinOneCell(int i, int j, int k, int l)
    {
        if(i >= k - 1 && i <= k + 1 && j >= l - 1 && j <= l + 1)
            return true;
        return false;
    }

    /**
     * Draws cells until one is free for this entity and not within one cell of the cursor.
     * randomInRange can return mapWidth or mapHeight itself, which isFreeCell rejects, so another
     * cell is drawn.
     */
    private static void placeEntityRandomly(int index)
    {
        byte x;
        byte y;
        do
        {
            x = (byte)randomInRange(0, mapWidth, random);
            y = (byte)randomInRange(0, mapHeight, random);
        } while(!isFreeCell(x, y, index) || isWithinOneCell(cursorX, cursorY, x, y));
        entityX[index] = x;
        entityY[index] = y;
        entityPrevX[index] = x;
        entityPrevY[index] = y;
    }

    /**
     * Extracts a bit field from the cell's packed word. Off the map, rows below the bottom give -1
     * and every other outside cell gives 6, which isFreeCell and the view code treat as solid.
     */
    public static final int readCellBits(byte cellX, byte cellY, int shift, int mask)
    {
        if(cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight)
            return (shortBuffer[cellX + cellY * mapWidth] & mask) >> shift;
        if(cellY >= mapHeight)
            return -1;
        return 6;
    }

    /**
     * Hours 6 through 17, twelve of the 24.
     */
    public static final boolean isDaytime()
    {
        if(dayPhase >= 6 && dayPhase <= 17)
            return true;
        return false;
    }

    /**
     * Finds the object of the kind, in the entity's group and not used, that is closest by the
     * smaller per-axis gap. Each axis is compared on its own, so an object in the same column wins
     * even when it is far down it. The position goes to lastFoundIndex[0] and [1].
     */
    private static boolean findNearestCell(int entityIndex, int kindFilter)
    {
        lastFoundIndex[0] = 0;
        lastFoundIndex[1] = 0;
        int closestDist = 999;
        int closestIndex = -1;

        for(int i = 0; i < cellKinds.length; i++)
        {
            if(cellKinds[i] != kindFilter || cellStates[i] == 2 || entityGroups[entityIndex] != readCellBits(cellPosX[i], cellPosY[i], 9, 7680))
                continue;
            if(Math.abs(cellPosX[i] - entityX[entityIndex]) < closestDist)
            {
                closestDist = Math.abs(cellPosX[i] - entityX[entityIndex]);
                closestIndex = i;
            }
            if(Math.abs(cellPosY[i] - entityY[entityIndex]) < closestDist)
            {
                closestDist = Math.abs(cellPosY[i] - entityY[entityIndex]);
                closestIndex = i;
            }
        }

        if(closestIndex != -1)
        {
            lastFoundIndex[0] = cellPosX[closestIndex];
            lastFoundIndex[1] = cellPosY[closestIndex];
            return true;
        }
        return false;
    }

    /**
     * Up to 30 random steps of -1, 0 or 1 per axis, refusing the cell just left. When every try
     * fails, the entity stays.
     */
    private static void moveRandomly(int entityIndex)
    {
        int attempt = 0;
        do
        {
            if(tryMove(entityIndex, randomInRange(-1, 1, random), randomInRange(-1, 1, random), true))
                return;
        } while(++attempt < 30);
    }

    /**
     * Tries the straight step toward the target, then the two steps beside it that pickStep
     * offers, then a random move.
     */
    private static void stepToward(int entityIndex, int targetX, int targetY)
    {
        int dx = 0;
        int dy = 0;
        if(entityX[entityIndex] == targetX && entityY[entityIndex] == targetY)
            return;
        if(targetX > entityX[entityIndex])
            dx = 1;
        else
        if(targetX < entityX[entityIndex])
            dx = -1;
        if(targetY > entityY[entityIndex])
            dy = 1;
        else
        if(targetY < entityY[entityIndex])
            dy = -1;
        for(int attempt = 0; attempt < 3; attempt++)
        {
            if(attempt == 0)
            {
                if(tryMove(entityIndex, dx, dy, false))
                    return;
                continue;
            }
            pickStep(attempt, dx, dy);
            if(tryMove(entityIndex, lastFoundIndex[0], lastFoundIndex[1], false))
                return;
        }

        moveRandomly(entityIndex);
    }

    /**
     * Writes into lastFoundIndex the step that differs from (dx, dy) by one unit, the first such
     * step for attempt 1 and the second for attempt 2. For (1, 0), these are (1, -1) and (1, 1).
     * For (1, 1), they are (0, 1) and (1, 0).
     */
    private static void pickStep(int attempt, int dx, int dy)
    {
        lastFoundIndex[0] = 0;
        lastFoundIndex[1] = 0;
        int skip = 0;
        if(attempt == 2)
            skip = 1;
        for(int i = -1; i < 2; i++)
        {
            for(int j = -1; j < 2; j++)
            {
                if(i == 0 && j == 0)
                    continue;
                if(Math.abs(dx - i) + Math.abs(dy - j) != 1)
                    continue;
                if(skip == 0)
                {
                    lastFoundIndex[0] = i;
                    lastFoundIndex[1] = j;
                    return;
                }
                skip = 0;
            }

        }

    }

    // with avoidBacktrack set, a step back onto the previous cell is refused
    private static boolean tryMove(int entityIndex, int dx, int dy, boolean avoidBacktrack)
    {
        // Refuses a zero step, a blocked cell and, with avoidBacktrack, the previous cell. On
        // success the old position becomes the previous one.
        if(dx == 0 && dy == 0 || entityPrevX[entityIndex] == entityX[entityIndex] + dx && entityPrevY[entityIndex] == entityY[entityIndex] + dy && avoidBacktrack || !isFreeCell((byte)(entityX[entityIndex] + dx), (byte)(entityY[entityIndex] + dy), entityIndex))
        {
            return false;
        } else
        {
            entityPrevX[entityIndex] = entityX[entityIndex];
            entityPrevY[entityIndex] = entityY[entityIndex];
            entityX[entityIndex] += dx;
            entityY[entityIndex] += dy;
            return true;
        }
    }

    /**
     * A cell is free for an entity when it is passable, not terrain 6 or 7, in the entity's own
     * group area, and not the position of any entity, whether active or not.
     */
    private static boolean isFreeCell(byte cellX, byte cellY, int entityIndex)
    {
        if(!isPassable(cellX, cellY))
            return false;
        if(readCellBits(cellX, cellY, 0, 7) == 7)
            return false;
        if(readCellBits(cellX, cellY, 0, 7) == 6)
            return false;
        if(entityGroups[entityIndex] != readCellBits(cellX, cellY, 9, 7680))
            return false;
        for(int i = 0; i < entityTypes.length; i++)
            if(entityX[i] == cellX && entityY[i] == cellY)
                return false;

        return true;
    }

    /**
     * Terrain 6 can only be entered on fields 2 and 4, and field 4 is closed while gatesClosed is
     * set.
     */
    private static boolean isPassable(int x, int y)
    {
        if(x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
            return false;
        int cellType = readCellBits((byte)x, (byte)y, 0, 7);
        int state = readCellBits((byte)x, (byte)y, 13, 57344);
        if(cellType == 6 && state != 2 && state != 4)
            return false;
        if(state == 4 && gatesClosed)
            return false;
        return true;
    }

	/**
	 * Inclusive at both ends. nextInt() >>> 1 is never negative, so the remainder falls in
	 * 0..max-min. randomInRange(0, 100) gives 101 values. When max is min - 1, the range is
	 * widened to one value, min.
	 */
	public static final int randomInRange(int min, int max, Random random) {
		if (max - min + 1 == 0) max++;
		return ((random.nextInt() >>> 1) % (max - min + 1) + min);
	}

	/**
	 * Redraws the 3D view into g and the minimap into backGraphics. Rain that is running goes to
	 * state 4 so that its drift is worked out again for the new facing.
	 */
	private static void renderFrame(Graphics g) {
		if (rainState != 0 && rainState != 3) {
			rainState = 4;
		}

		effectRandom.setSeed(cursorX + cursorY * mapWidth + facing);
		randomAlt.setSeed(cursorX + cursorY * mapWidth);

		g.setClip(0, 0, 132, 176);
		drawScene(g, true);
		drawViewport(backGraphics);
	}

	/**
	 * Builds the first-person view: the sky and horizon, ground cells in three rows, optional
	 * ground particles, and overlays. Then one special view replaces it when set: the bar
	 * panorama, the mirror frame, or an enclosed area. fullPass false stops after the ground, for
	 * the mirror.
	 */
	private static void drawScene(Graphics graphics, boolean fullPass) {
		for (int i = 0; i < spriteX.length; ++i) {
			spriteX[i] = -1;
			spriteY[i] = -1;
			sightFlags[i] = false;
			bonus = 0;
			idleTimer = 0;
		}

		int tileType = readCellBits(cursorX, cursorY, 13, 57344);
		int dirX = 0;
		int dirY = 0;
		byte n1 = 0;
		byte n2 = 0;

		drawBoard(graphics);
		drawHorizon(graphics);
		drawLayer(1, graphics);

		if (GameAssets.particleMode != 0) {
			drawLayer(0, graphics);
		}
		drawLayer(2, graphics);

		// A fixed sprite marks one cell while the scripted opening runs.
		if (gamePhase != -1 && cursorX == 27 && cursorY == 36) {
			SpriteDraw.drawSprite(66, 133, 283, graphics);
		}

		if (!fullPass) {
			return;
		}

		if (animateEffects) {
			// visible world range for the current facing
			int viewLeft = -128 + facing * 32;
			int viewRight = viewLeft + 64;
			int direction = 0;

			graphics.setColor(0);
			for (int i = 0; i < barValues.length; ++i) {
				if (barValues[i] >= viewLeft - 10 && barValues[i] <= viewRight + 10) {
					int yOffset = 0;
					if (i == barValues.length - 1) {
						yOffset = 24;
					}

					// Panorama to screen: (v - viewLeft) * 132 / 64, less half of the 43-pixel
					// bar. At facing 4 viewLeft is 0, so v = 32 gives 66 - 21 = 45.
					int barX = 1000 * (barValues[i] - viewLeft) / 64 * 132 / 1000 - 21;
					setClipPreviousBackground(barX, 0, 43, 49, graphics);
					setClipPreviousBackground(barX, 98 + yOffset, 43, 147 - (98 + yOffset), graphics);

					barPositions[direction] = barX;
					direction++;
				}
			}

			// bars wrapped around from the start of the panorama
			for (int i = 0; i < barValues.length; ++i) {
				// viewRight only passes 128 when facing is 7, so viewLeft is 96. The panorama
				// repeats every 256 units, so +128+32 equals v + 256 - 96.
				if (viewRight > 128 && barValues[i] <= -86) {
					int yOffset = 0;
					if (i == barValues.length - 1) {
						yOffset = 24;
					}

					int barX = 1000 * (barValues[i] + 128 + 32) / 64 * 132 / 1000 - 21;
					setClipPreviousBackground(barX, 0, 43, 49, graphics);
					setClipPreviousBackground(barX, 98 + yOffset, 43, 147 - (98 + yOffset), graphics);
					barPositions[direction] = barX;
					direction++;
				}
			}
			// The backdrop also fills the gaps between bars and at the screen edges, stopping at
			// the last visible bar.
			for (int i = 0; i < direction; ++i) {
				int barX = barPositions[i];
				if (barX > 0 && i == 0) {
					setClipPreviousBackground(0, 0, barX, 147, graphics);
				}
				if (i != direction - 1) {
					setClipPreviousBackground(barX + 43, 0, barPositions[i + 1] - (barX + 43), 147, graphics);
				} else {
					setClipPreviousBackground(barX + 43, 0, 132 - (barX + 43), 147, graphics);
					break;
				}
			}

			// Black bands above and below the backdrop.
			graphics.fillRect(0, 0, 132, 36);
			graphics.fillRect(0, 108, 132, 38);

			return;
		}

		// Under limitedActions, frame sprites surround a small window that shows the view behind,
		// drawn 17 pixels higher.
		if (limitedActions) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 132, 36);

			graphics.setColor(0);
			graphics.fillRect(0, 147 - SpriteDraw.getSpriteSize(315, 3) + 10, 132, SpriteDraw.getSpriteSize(315, 3) - 10);

			SpriteDraw.drawSprite(66, 147, 315, graphics);
			SpriteDraw.drawSprite(66, 36, 316, graphics);

			// draw the view behind into the mirror, then restore the facing
			byte savedStep = facing;
			facing += 4;
			if (facing > 7) {
				facing -= 8;
			}
			graphics.setClip(66 - (SpriteDraw.getSpriteSize(316, 2) >> 1) + 3, 45, SpriteDraw.getSpriteSize(316, 2) - 6, 16);
			graphics.translate(0, -17);
			drawScene(graphics, false);
			graphics.translate(0, 17);
			// facing and the translation must be restored before returning, because later layers
			// read them.
			facing = savedStep;

			graphics.setClip(0, 0, 132, 176);
			return;
		}

		// Inside an enclosed area: an open side is searched in the order left, right, up, with
		// down as the fallback. If that side is in view it is drawn as an opening between black
		// walls. On field 4 with the inside view open, the far side shows the stage sprites.
		if (tileType == 2 || tileType == 4) 
		{
			if (readCellBits((byte) (cursorX - 1), cursorY, 0, 7) != 6 && readCellBits((byte) (cursorX - 1), cursorY, 0, 7) != -1) {
				dirX = -1;
			}
			else if (readCellBits((byte) (cursorX + 1), cursorY, 0, 7) != 6 && readCellBits((byte) (cursorX + 1), cursorY, 0, 7) != -1) {
				dirX = 1;
			}
			else if (readCellBits(cursorX, (byte) (cursorY - 1), 0, 7) != 6 && readCellBits(cursorX, (byte) (cursorY - 1), 0, 7) != -1) {
				dirY = -1;
			}
			else {
				dirY = 1;
			}

			if (tileType == 4) {
				n1 = (byte) (-dirX);
				n2 = (byte) (-dirY);
			}

			graphics.setColor(0);
			for (int i = 0; i < GameAssets.viewOffsets[0].length; i += 2)
				if (GameAssets.viewOffsets[facing][i] == dirX && GameAssets.viewOffsets[facing][i + 1] == dirY) {
					int d2 = facing;
					// Straight at the opening the frame starts at 27, centring it. A
					// lower-or-equal facing, wrapped between 7 and 0, places it at -39, and
					// anything else at 93.
					if (d2 == adjacencyTable[dirY + 1][dirX + 1]) {
						d2 = 27;
					}
					else {
						if (d2 >= adjacencyTable[dirY + 1][dirX + 1] && !(d2 == 7 && adjacencyTable[dirY + 1][dirX + 1] == 0) || (d2 == 0 && adjacencyTable[dirY + 1][dirX + 1] == 7)) {
							d2 = -39;
						}
						else {
							d2 = 93;
						}
					}

					if (d2 > 0) {
						graphics.fillRect(0, 0, d2, 147);
					}
					graphics.fillRect(d2, 0, 79, 24);
					graphics.fillRect(d2, 122, 79, 25);
					if (d2 < 132) {
						graphics.fillRect(d2 + 79, 0, 132 - (d2 + 79), 147);
					}

					SpriteDraw.drawSprite(d2, 24, 276, graphics);
					SpriteDraw.drawSprite(d2 + 79, 24, 277, graphics);
					SpriteDraw.drawSprite(d2, 122, 278, graphics);
					SpriteDraw.drawSprite(d2 + 79, 122, 279, graphics);

					return;
				}

			if (tileType == 4 && terrainOverride) {
				for (int i = 0; i < GameAssets.viewOffsets[0].length; i += 2)
					if (GameAssets.viewOffsets[facing][i] == n1 && GameAssets.viewOffsets[facing][i + 1] == n2) {
						graphics.fillRect(0, 0, 132, 147);
						int d2 = facing;
						if (d2 == adjacencyTable[n2 + 1][n1 + 1]) {
							d2 = 66;
						}
						else {
							if (d2 >= adjacencyTable[n2 + 1][n1 + 1] && !(d2 == 7 && adjacencyTable[n2 + 1][n1 + 1] == 0) || (d2 == 0 && adjacencyTable[n2 + 1][n1 + 1] == 7)) {
								d2 = 0;
							}
							else {
								d2 = 132;
							}
						}
						SpriteDraw.drawSprite(d2, 73, 292, graphics);
						if (stage == 0) {
							drawSpriteGroup(d2, 73, 22, graphics);
						}
						else {
							if (stage == 1) {
								drawSpriteGroup(d2, 73, 23, graphics);
							}
							else {
								drawSpriteGroup(d2, 73, 24, graphics);
							}
						}
						if (stage > 0) {
							SpriteDraw.drawSprite(d2, 73, 302, graphics);
						}
						if (stage > 1) {
							SpriteDraw.drawSprite(d2, 73, 303, graphics);
						}
						if (stage > 2) {
							SpriteDraw.drawSprite(d2, 73, 304, graphics);
						}

						return;
					}
			}

			// No opening in view, so everything is black, with the inside sprite when
			// terrainOverride is set.
			graphics.fillRect(0, 0, 132, 147);
			if (terrainOverride) {
				SpriteDraw.drawSprite(66, 73, 280, graphics);
			}
		}
	}

	/** Tiles sprite 234 over rows 36..108 inside the given clip. */
	private static void setClipPreviousBackground(int cx , int cy, int cw, int ch, Graphics g) {
		g.setClip(cx, cy, cw, ch);

		int k1 = 0;
		int toplamy = 36;

		// Starts a new 36-pixel-high band of tiles until the band start reaches 108. Each band is
		// filled across the full 132 pixels.
		while (true) {
			if (k1 < 132) {
				SpriteDraw.drawSprite(k1, toplamy, 234, g);
				k1 += SpriteDraw.getSpriteSize(234, 2);
				continue;
			}
			if (toplamy >= 108) {
				g.setClip(0, 0, 132, 176);
				return;
			}
			toplamy += SpriteDraw.getSpriteSize(234, 3);
			k1 = 0;
		}
	}

	/**
	 * Draws one pass over the eight visible cells plus the cursor cell. layer 1 draws the cell
	 * shapes, layer 0 the particles and layer 2 the overlays. viewOffsets[facing] lists the cells
	 * in drawing order: five far cells 26 pixels wide at y 66, three middle cells 44 wide at y 72,
	 * then the cursor cell.
	 */
	private static void drawLayer(int layer, Graphics graphics) {
		for (int cell = 0; cell < 5; cell++) {
			int extraWidth;
			// The last far cell gets 2 extra pixels so the row reaches 132: 4 * 26 + 28 = 132.
			if (cell == 4) {
				extraWidth = 2;
			} else {
				extraWidth = 0;
			}
			byte tx = (byte) (cursorX + GameAssets.viewOffsets[facing][cell * 2]);
			byte ty = (byte) (cursorY + GameAssets.viewOffsets[facing][cell * 2 + 1]);
			int cellX = cell * 26;
			int cellWidth = 26 + extraWidth;
			// Far cells use slots 4 to 8 and middle cells 1 to 3, and the cursor cell uses slot 0.
			// The corner tables are indexed by these slots.
			int slot = cell + 4;

			if (layer == 1) {
				drawCell(tx, ty, cellX, 66, cellWidth, 6, slot, graphics);
			} else if (layer == 0) {
				drawParticles(tx, ty, cellX, 66, cellWidth, 6, slot, graphics);
			} else if (layer == 2) {
				drawCellOverlay(tx, ty, cellX, 66, cellWidth, 6, slot, graphics);
			}
		}
		for (int cell = 5; cell < 8; cell++) {
			byte tx = (byte) (cursorX + GameAssets.viewOffsets[facing][cell * 2]);
			byte ty = (byte) (cursorY + GameAssets.viewOffsets[facing][cell * 2 + 1]);
			int cellX = (cell - 5) * 44;
			int slot = cell - 5 + 1;

			if (layer == 1) {
				drawCell(tx, ty, cellX, 72, 44, 18, slot, graphics);
			} else if (layer == 0) {
				drawParticles(tx, ty, cellX, 72, 44, 18, slot, graphics);
			} else if (layer == 2) {
				drawCellOverlay(tx, ty, cellX, 72, 44, 18, slot, graphics);
			}
		}

		// the cell the player stands on
		if (layer == 1) {
			drawCell(cursorX, cursorY, 0, 90, 132, 57, 0, graphics);
			return;
		}
		if (layer == 0) {
			drawParticles(cursorX, cursorY, 0, 90, 132, 57, 0, graphics);
			return;
		}
		if (layer == 2) {
			drawCellOverlay(cursorX, cursorY, 0, 90, 132, 57, 0, graphics);
		}
	}

	/**
	 * Two ground gradients: from the horizon row 66 down gridHalf rows to 98, then from 98 to the
	 * status bar at 147. Both take their colours from terrain 0 at the current hour.
	 */
	private static void drawHorizon(Graphics graphics) {
		int upperTop = shadeForTerrain(0, true, true);
		int upperBottom = shadeForTerrain(0, true, false);
		drawShadedLine(gridHalf, canvasHeight, canvasHeight + gridHalf, upperTop, upperBottom, 0, canvasHeight, 0,
		    canvasHeight + gridHalf, 132, canvasHeight, 132, canvasHeight + gridHalf, graphics, 0, false);
		int lowerTop = shadeForTerrain(0, false, true);
		int lowerBottom = shadeForTerrain(0, false, false);
		drawShadedLine(boardWidth - gridHalf, canvasHeight + gridHalf, 147, lowerTop, lowerBottom, 0,
		    canvasHeight + gridHalf, 0, 147, 132, canvasHeight + gridHalf, 132, 147, graphics, 0, false);
	}

	/**
	 * Draws the sky for the hour: a two-part gradient, stars at night, the sun disc and moon shape
	 * at dawn and dusk, cloud sprites, and the horizon strip. skyType is 2 to 4 for hours 5 to 7,
	 * 5 to 7 for hours 17 to 19, 1 for other day hours and 0 for night.
	 */
	private static void drawBoard(Graphics g) {
		// The upper gradient ends at 70 percent of the horizon row: 66 * 70 / 100 = 46.
		int baseWidth = canvasHeight * 70 / 100;
		int skyType;

		if (dayPhase == 5) {
			skyType = 2;
		} else if (dayPhase == 6) {
			skyType = 3;
		} else if (dayPhase == 7) {
			skyType = 4;
		} else if (dayPhase == 17) {
			skyType = 5;
		} else if (dayPhase == 18) {
			skyType = 6;
		} else if (dayPhase == 19) {
			skyType = 7;
		} else if (dayPhase > 7 && dayPhase < 17) {
			skyType = 1;
		} else {
			skyType = 0;
		}

		int positionX = 0;
		int positionY = 0;
		int treeX = 0;
		int treeY = 0;
		// visible world range for the current facing
		int position = -128 + facing * 32;
		// A facing covers 64 panorama units starting at -128 + facing * 32. Facing 2 covers -64 to
		// 0.
		int maxSrollX = position + 64;

		if (skyType != 0 && skyType != 1) {
			if (maxSrollX > 128) {
				// Panorama to screen uses 132 / 64 for x and canvasHeight / 128 for y, with 1000
				// as a fixed-point factor. At facing 2, v = -32 gives 1000 * 32 / 64 * 132 / 1000
				// = 66.
				positionX = 1000 * (arcOriginsA[(skyType - 2) * 2] + 128 + 32) / 64 * 132 / 1000;
				positionY = 1000 * arcOriginsA[(skyType - 2) * 2 + 1] / 128 * canvasHeight / 1000;
				treeX = 1000 * (arcOriginsB[(skyType - 2) * 2] + 128 + 32) / 64 * 132 / 1000;
				treeY = 1000 * arcOriginsB[(skyType - 2) * 2 + 1] / 128 * canvasHeight / 1000;
			} else {
				positionX = 1000 * (arcOriginsA[(skyType - 2) * 2] - position) / 64 * 132 / 1000;
				positionY = 1000 * arcOriginsA[(skyType - 2) * 2 + 1] / 128 * canvasHeight / 1000;
				treeX = 1000 * (arcOriginsB[(skyType - 2) * 2] - position) / 64 * 132 / 1000;
				treeY = 1000 * arcOriginsB[(skyType - 2) * 2 + 1] / 128 * canvasHeight / 1000;
			}
			// The row that drawShadedLine reads back into the accent colour, 8 pixels into the
			// 16-pixel moon.
			colorLimit = treeY + 8;
		}

		int tempY = GameAssets.skyColors[8][skyType];
		int tempX = GameAssets.skyColors[9][skyType];
		// The final stage at night, and night on kind-6 or kind-5 objects, replace the table
		// colours.
		if (finalStage && !isDaytime()) {
			tempY = 0;
			tempX = 1441792;
		} else if (findEntityOfKind(cursorX, cursorY, 6) && skyType == 0) {
			tempY = 0;
			tempX = 5632;
		} else if (findEntityOfKind(cursorX, cursorY, 5) && skyType == 0) {
			tempY = 0;
			tempX = 1441792;
		}

		drawShadedLine(baseWidth, 0, baseWidth, tempY, tempX, 0, 0, 0, baseWidth, 132, 0, 132, baseWidth, g, 0, false);

		tempY = GameAssets.skyColors[10][skyType];
		tempX = GameAssets.skyColors[11][skyType];
		if (finalStage && !isDaytime()) {
			tempY = 1441792;
			tempX = 6684672;
		} else if (findEntityOfKind(cursorX, cursorY, 6) && skyType == 0) {
			tempY = 5632;
			tempX = 26112;
		} else if (findEntityOfKind(cursorX, cursorY, 5) && skyType == 0) {
			tempY = 1441792;
			tempX = 6684672;
		}

		drawShadedLine(canvasHeight - baseWidth, baseWidth, canvasHeight, tempY, tempX, 0, baseWidth, 0,
		    canvasHeight, 132, baseWidth, 132, canvasHeight, g, 0, false);

		if (!isDaytime()) {
			// Dot colours are looked up per pair, and dots near the start of the panorama are
			// drawn again when the view wraps past 128.
			for (int i = 0; i < dotCoords.length; i += 2) {
				g.setColor(paletteColors[dotPalette[i >> 1] - 1]);
				if (dotCoords[i] >= position && dotCoords[i] <= maxSrollX) {
					g.fillRect(1000 * (dotCoords[i] - position) / 64 * 132 / 1000,
					    1000 * dotCoords[i + 1] / 128 * canvasHeight / 1000, 1, 1);
				} else if (maxSrollX > 128 && dotCoords[i] <= -96) {
					g.fillRect(1000 * (dotCoords[i] + 128 + 32) / 64 * 132 / 1000,
					    1000 * dotCoords[i + 1] / 128 * canvasHeight / 1000, 1, 1);
				}
			}
		}

		if (skyType != 0 && skyType != 1) {
			if (dayPhase != 19) {
				g.setColor(arcColors[skyType - 2]);
				g.fillArc(positionX, positionY, 16, 16, 0, 360);
			}

			g.setColor(10066329);
			if (leadersGone) {
				g.setColor(9838881);
			}

			// phase shape chosen by the angle, in steps of 90 degrees
			switch (angleDegrees / 90) {
				case 0:
					g.fillArc(treeX, treeY, 16, 16, 0, 360);
					break;
				case 1:
					g.fillArc(treeX, treeY, 16, 16, 90, 180);
					g.fillArc(treeX + 4, treeY, 8, 16, 0, 360);
					break;
				case 2:
					g.fillArc(treeX, treeY, 16, 16, 90, 180);
					break;
				case 3:
					g.fillArc(treeX, treeY, 16, 16, 90, 180);
					g.setColor(accentRed, accentGreen, accentBlue);
					g.fillArc(treeX + 4, treeY, 8, 16, 0, 360);
					break;
				case 5:
					g.fillArc(treeX, treeY, 16, 16, 270, 180);
					g.setColor(accentRed, accentGreen, accentBlue);
					g.fillArc(treeX + 4, treeY, 8, 16, 0, 360);
					break;
				case 6:
					g.fillArc(treeX, treeY, 16, 16, 270, 180);
					break;
				case 7:
					g.fillArc(treeX, treeY, 16, 16, 270, 180);
					g.fillArc(treeX + 4, treeY, 8, 16, 0, 360);
					break;
				default:
					break;
			}
		}

		for (int i = 0; i < noiseTable.length; i += 2) {
			// Height / 21 picks one of six sprites, so height 90 gives 4. Clouds up to 30 units
			// outside the view are still drawn, because a sprite can reach into it.
			int color3 = noiseTable[i + 1] / 21;
			if (color3 < 0) {
				color3 = 0;
			} else if (color3 > 5) {
				color3 = 5;
			}

			if (noiseTable[i] >= position - 30 && noiseTable[i] <= maxSrollX + 30) {
				if (skyType != 0 && dayPhase != 19) {
					if (noiseMask[i >> 1] == 0) {
						SpriteDraw.drawSprite(1000 * (noiseTable[i] - position) / 64 * 132 / 1000,
						    1000 * noiseTable[i + 1] / 128 * canvasHeight / 1000, colorSeqC[color3], g);
					} else {
						SpriteDraw.drawSprite(1000 * (noiseTable[i] - position) / 64 * 132 / 1000,
						    1000 * noiseTable[i + 1] / 128 * canvasHeight / 1000, colorSeqA[color3], g);
					}
				} else {
					SpriteDraw.drawSprite(1000 * (noiseTable[i] - position) / 64 * 132 / 1000,
					    1000 * noiseTable[i + 1] / 128 * canvasHeight / 1000, colorSeqB[color3], g);
				}
			} else if (maxSrollX > 128 && noiseTable[i] <= -66) {
				if (skyType != 0 && dayPhase != 19) {
					if (noiseMask[i >> 1] == 0) {
						SpriteDraw.drawSprite(1000 * (noiseTable[i] + 128 + 32) / 64 * 132 / 1000,
						    1000 * noiseTable[i + 1] / 128 * canvasHeight / 1000, colorSeqC[color3], g);
					} else {
						SpriteDraw.drawSprite(1000 * (noiseTable[i] + 128 + 32) / 64 * 132 / 1000,
						    1000 * noiseTable[i + 1] / 128 * canvasHeight / 1000, colorSeqA[color3], g);
					}
				} else {
					SpriteDraw.drawSprite(1000 * (noiseTable[i] + 128 + 32) / 64 * 132 / 1000,
					    1000 * noiseTable[i + 1] / 128 * canvasHeight / 1000, colorSeqB[color3], g);
				}
			}
		}

		// The horizon strip is 132 pixels per facing step of 66, so facing 3 shows 198 to 330.
		// Frames are drawn only where their right end reaches the view.
		int viewLeft = facing * 66;
		int viewRight = viewLeft + 132;
		int temp3 = 0;

		for (int sens = 0; sens < roadFrames.length; sens++) {
			if (temp3 + roadSpans[sens] >= viewLeft) {
				drawSpriteGroup(temp3 - viewLeft, canvasHeight, roadFrames[sens], g);
			}
			temp3 += roadSpans[sens];
			if (temp3 > viewRight) {
				return;
			}
		}

		// The strip is padded with its last frame up to 528 and then repeats from its first
		// frames, so facing 7 (462 to 594) still finds frames.
		if (temp3 < 528) {
			for (; temp3 < 528 && temp3 <= viewRight; temp3 += roadSpans[roadFrames.length - 1]) {
				drawSpriteGroup(temp3 - viewLeft, canvasHeight, roadFrames[roadFrames.length - 1], g);
			}
		}

		// wrap around to the start of the strip
		for (int sens = 0; sens < 2; sens++) {
			drawSpriteGroup(temp3 - viewLeft, canvasHeight, roadFrames[sens], g);
			temp3 += roadSpans[sens];
			if (temp3 > viewRight) {
				return;
			}
		}
	}

	/**
	 * Draws the terrain-7 surface of one visible cell through drawScaledLine. Every other terrain
	 * leaves passes at 0, so nothing is drawn for it. A cell crossing row canvasHeight + gridHalf
	 * is split so that each part gets the colours of its own band.
	 */
	private static void drawCell(byte tx, byte ty, int x, int y, int w, int h, int slot, Graphics g) {
		int passes = 0;
		int fullHeight = h;
		int startY = y;
		int tileType;

		// Outside the map the tile counts as type 0
		if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
			tileType = readCellBits(tx, ty, 0, 7);
		} else {
			tileType = 0;
		}

		// a cell crossing the horizon line is drawn in two passes
		if (tileType == 7) {
			passes = 1;
			// For the cursor cell (y 90, height 57), 90 is below 98 and 147 above it, so the upper
			// pass covers 8 rows and the lower pass 49.
			if (y < canvasHeight + gridHalf && y + h > canvasHeight + gridHalf) {
				passes = 2;
			}
		}

		for (int pass = 0; pass < passes; pass++) {
			boolean upper;
			if (y < canvasHeight + gridHalf) {
				upper = true;
			} else {
				upper = false;
			}

			if (passes == 2) {
				if (upper) {
					h = canvasHeight + gridHalf - y;
				} else {
					h = y + fullHeight - (canvasHeight + gridHalf);
				}
			}

			int topd = getShadeForTile(tx, ty, upper, true);
			int topa = getShadeForTile(tx, ty, upper, false);

			if (upper) {
				drawScaledLine(h, canvasHeight, canvasHeight + gridHalf, topd, topa,
				    x, y, x, y + fullHeight, x + w, y, x + w, y + fullHeight,
				    g, tx, ty, slot, w, fullHeight, 0);
				// The upper pass moves y to the split row so that the next pass takes the lower
				// branch.
				y = canvasHeight + gridHalf;
			} else {
				// The last argument is the number of rows above the split. drawShadedLine walks
				// those rows of the edges without painting until its skip counter runs out.
				drawScaledLine(h, canvasHeight + gridHalf, 147, topd, topa,
				    x, startY, x, startY + fullHeight, x + w, startY, x + w, startY + fullHeight,
				    g, tx, ty, slot, w, fullHeight, canvasHeight + gridHalf - startY);
			}
		}
	}

	/**
	 * Overlay for one cell, in order: terrain-6 sprite, shadow, the scattered icons of the cursor
	 * cell when particles are on, then the status icons.
	 */
	private static void drawCellOverlay(byte tx, byte ty, int hx, int hy,
	    int width, int height, int z, Graphics g) {
		drawEffect(hx, hy, width, height, tx, ty, g);
		drawUnitShadow(hx, hy, width, height, tx, ty, g);
		if (height == 57 && GameAssets.particleMode != 0) {
			drawStatusIcon(hx, hy, width, height, tx, ty, g, true);
		}
		drawStatusIcon(hx, hy, width, height, tx, ty, g, false);
	}

    /**
     * unitType carries the cell height from drawLayer: 6, 18 or 57. Shadows appear only on fields
     * 2 and 4, sized from sprite 263 or 262, and not at all for the cursor cell.
     */
    private static void drawUnitShadow(int x, int y, int w, int unitType, int cellX, int cellY, Graphics graphics) {
        int cellValue = readCellBits((byte) cellX, (byte) cellY, 13, 57344);
        int shadowSize = 0;
        if (cellValue != 2 && cellValue != 4) {
            return;
        }
        switch (unitType) {
            case 6:
                shadowSize = SpriteDraw.getSpriteSize(263, 3) / 4;
                break;
            case 18:
                shadowSize = SpriteDraw.getSpriteSize(262, 3) / 4;
                break;
            case 57: {
                return;
            }
        }
        if (shadowSize > 0) {
            if (cellValue == 4 && gatesClosed) {
                return;
            }
            graphics.setColor(0);
            int shadowX = x + (w >> 1) - (shadowSize >> 1);
            int shadowY = y + (unitType >> 1) - shadowSize;
            graphics.fillRect(shadowX, shadowY + 1, shadowSize, shadowSize);
            graphics.fillArc(shadowX, shadowY - (shadowSize >> 1) + 1, shadowSize, shadowSize, 0, 360);
        }
    }

    /**
     * Picks a sprite group by cell height for open-ground cells. Field 3 returns early, and other
     * fields draw nothing.
     */
    private static void drawUnitIcon(int x, int y, int unitType, int cellX, int cellY, Graphics graphics) {
        int iconId = -1;
        int cellValue = readCellBits((byte) cellX, (byte) cellY, 13, 57344);
        findEntityOfKind((byte) cellX, (byte) cellY, 4);
        switch (cellValue) {
            case 0:
            case 1:
                switch (unitType) {
                    case 6:
                        iconId = 17;
                        break;
                    case 18:
                        iconId = 16;
                        break;
                    case 57:
                        iconId = 15;
                        break;
                }
                break;
            case 3:
                return;
        }
        if (iconId != -1) {
            drawSpriteGroup(x, y, iconId, graphics);
        }
    }

    /**
     * Sprite group by cell height. The cursor cell uses 19 or 18 depending on alternate.
     */
    private static void drawSprites(int x, int y, int unitType, int cellX, int cellY, Graphics graphics, boolean alternate) {
        int iconId = -1;
        switch (unitType) {
            case 6:
                iconId = 21;
                break;
            case 18:
                iconId = 20;
                break;
            case 57: {
                if (alternate) {
                    iconId = 19;
                } else {
                    iconId = 18;
                }
                break;
            }
        }
        if (iconId != -1) {
            drawSpriteGroup(x, y, iconId, graphics);
        }
    }

    /**
     * True when screen x at row y lies between the slanted water edges of the cursor cell. Only
     * terrain 7 below row 90 qualifies. startSplash uses it to keep rings on the water.
     */
    private static boolean isWithinSpan(int x, int y) {
        if (y <= 90) {
            return false;
        }
        if (readCellBits(cursorX, cursorY, 0, 7) != 7) {
            return false;
        }
        int leftX = 0;
        int rightX = 132;
        int cellIdx = findOpenSide(cursorX, cursorY);
        int edgeY1;
        int edgeY2;
        int edgeX1;
        int edgeX2;
        // Any facing other than 0, 2, 4 or 6 reads diagonalCorners; those four read
        // straightCorners.
        if (facing != 0 && facing != 4 && facing != 2 && facing != 6) {
            // The corner values are percentages of the 132-pixel width, scaled in 8.8 fixed point.
            // A value of 50 gives 66.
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

    /**
     * Fills a cell with textured ground sprites row by row, from effectRandom so each view repeats
     * exactly. unitType again carries the cell height. On terrain 7 the span between the two water
     * edges is skipped, and sprites are placed on the edges instead.
     */
    private static void drawParticles(int cellX, int cellY, int originX, int originY, int width, int unitType, int layer, Graphics graphics) {
        int curX = originX;
        int curY = originY;
        // Distance bands from the bottom of the view: rowStep is (147 - 66) / 5 = 16, so rows
        // within 32 pixels are band 4. Row 90, 57 pixels away, is band 2.
        int rowStep = (147 - canvasHeight) / 5;
        int spriteBase = 0;
        int rowCount = 0;
        int cellValue;
        if ((cellValue = readCellBits((byte) cellX, (byte) cellY, 0, 7)) == -1) {
            cellValue = 0;
        }
        int cornerA = 0;
        int cornerC = 0;
        int cornerB = 0;
        int cornerD = 0;
        if (cellValue == 7) {
            int cellIdx = findOpenSide(cellX, cellY);
            if (facing != 0 && facing != 4 && facing != 2 && facing != 6) {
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
                    // Cumulative weights from GameAssets.spriteWeights pick the base id 130, 145,
                    // 160 or 175 for the terrain. That base is then used for 1 to 3 sprites in a
                    // row.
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
                    rowCount = randomInRange(1, 3, effectRandom);
                }
                int spriteId;
                // Adds a variant of 0 to 2 and subtracts 3 per band. For example, base 145,
                // variant 1 and band 2 give 140.
                int spriteSize = (spriteId = spriteBase + randomInRange(0, 2, effectRandom)) - 3 * band;
                int jitter;
                if (unitType == 57) {
                    jitter = 2;
                } else if (unitType == 18) {
                    jitter = 1;
                } else {
                    jitter = 0;
                }
                if (cellValue != 7 || curX < edgeStart || curX > edgeEnd) {
                    SpriteDraw.drawSprite(curX + randomInRange(-jitter, jitter, effectRandom), curY + randomInRange(-jitter, jitter, effectRandom), spriteSize, graphics);
                }
                // At the row's end, the edge sprites are drawn and the next row starts half a
                // sprite height lower, at least 1 pixel. The row that reaches the cell bottom ends
                // the method.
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
                    if ((gap = SpriteDraw.getSpriteSize(spriteSize, 3) / 2) == 0) {
                        gap = 1;
                    }
                    if ((curY += gap) > originY + unitType) {
                        curY = originY + unitType;
                    }
                    break;
                }
                int step = SpriteDraw.getSpriteSize(spriteSize, 2);
                if (unitType == 57) {
                    step -= SpriteDraw.getSpriteSize(spriteSize, 2) / 5;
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
        if ((det = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2)) == 0) {
            return -1;
        }
        return x1 + ((((x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1)) << 8) / det * (x2 - x1)) >> 8);
    }

    /**
     * Scatters the level's scripted points over a cell. The block starts at sideValue * 8 *
     * pointCount * 3, plus the facing layout entry times pointCount * 3. With pointCount 20, side
     * 1 and entry 3 give 480 + 180 = 660. Each point's shade picks a unit sprite, a scatter icon
     * or a band icon.
     */
    private static void drawStatusIcon(int x, int y, int scaleX, int unitType, int cellX, int cellY, Graphics graphics, boolean alternate) {
        int cellValue = readCellBits((byte) cellX, (byte) cellY, 0, 7);
        int sideValue;
        if (!alternate) {
            sideValue = readCellBits((byte) cellX, (byte) cellY, 5, 480);
        } else if ((sideValue = readCellBits((byte) (cellX + 1), (byte) cellY, 5, 480)) == -1 || sideValue == 6) {
            sideValue = 0;
        }
        int flagValue = readCellBits((byte) cellX, (byte) cellY, 13, 57344);
        boolean hasEdgeA = findEntityWithState((byte) cellX, (byte) cellY, 5, 0);
        boolean hasEdgeB = findEntityWithState((byte) cellX, (byte) cellY, 5, 2);
        // Enclosed areas get no icons.
        if (flagValue == 2 || flagValue == 4) {
            return;
        }
        if (cellValue == 2 || cellValue == 5 || cellValue == 1 || cellValue == 4 || flagValue == 1 || flagValue == 0 || (alternate && cellValue != 7 && cellValue != 6)) {
            int offsetBase = sideValue * 8 * pointCount * 3;
            // The alternate pass skips 65 of 101 cells, so scatter icons appear on about a third
            // of the cursor cells drawn.
            if (alternate && randomInRange(0, 100, randomAlt) < 65) {
                return;
            }
            // Bands for GameAssets.bandIcons: (147 - 66) / 11 = 7 rows per band, clamped to 0..10.
            int rowStep = (147 - canvasHeight) / 11;
            // The per-facing offsets make the cursor-relative position a valid index into that
            // step's layout table. Cells on the wrong side of the cursor would index out of range.
            int localX = cellX - cursorX;
            int localY = cellY - cursorY;
            switch (facing) {
                case 0: {
                    localX += 2;
                    localY += 2;
                    offsetBase += layoutA[localY][localX] * (pointCount * 3);
                    break;
                }
                case 1: {
                    localX += 0;
                    localY += 2;
                    offsetBase += layoutE[localY][localX] * (pointCount * 3);
                    break;
                }
                case 2: {
                    localX += 0;
                    localY += 2;
                    offsetBase += layoutC[localY][localX] * (pointCount * 3);
                    break;
                }
                case 3: {
                    localX += 0;
                    localY += 0;
                    offsetBase += layoutF[localY][localX] * (pointCount * 3);
                    break;
                }
                case 4: {
                    localX += 2;
                    localY += 0;
                    offsetBase += layoutB[localY][localX] * (pointCount * 3);
                    break;
                }
                case 5: {
                    localX += 2;
                    localY += 0;
                    offsetBase += layoutG[localY][localX] * (pointCount * 3);
                    break;
                }
                case 6: {
                    localX += 2;
                    localY += 2;
                    offsetBase += layoutD[localY][localX] * (pointCount * 3);
                    break;
                }
                case 7: {
                    localX += 2;
                    localY += 2;
                    offsetBase += layoutH[localY][localX] * (pointCount * 3);
                    break;
                }
            }
            int toggle = 1;
            int edgeKey = -1;
            // On open ground, or on cells with a kind-5 object, points whose shade is 0 draw unit
            // sprites. All other points use the scatter or band rules.
            if (!alternate && (flagValue == 1 || flagValue == 0 || hasEdgeA || hasEdgeB)) {
                edgeKey = 0;
            }
            for (int index = 0; index < pointCount * 3; index += 3) {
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
                if (shade == edgeKey) {
                    if (flagValue == 1 || flagValue == 0) {
                        if (!animateEffects) {
                            drawUnitIcon(px, py, unitType, cellX, cellY, graphics);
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
                    if (alternate && randomInRange(0, 100, randomAlt) < 30) {
                        if (randomInRange(0, 100, randomAlt) < 30) {
                            if (band == 0) {
                                SpriteDraw.drawSprite(px, py, pickRandom(barrackIds), graphics);
                            } else {
                                SpriteDraw.drawSprite(px, py, pickRandom(guardIcons), graphics);
                            }
                        } else {
                            switch (cellValue) {
                                case 0: {
                                    if (band == 0) {
                                        SpriteDraw.drawSprite(px, py, pickRandom(ballistaIcons), graphics);
                                    } else {
                                        SpriteDraw.drawSprite(px, py, pickRandom(scoutIcons), graphics);
                                    }
                                    break;
                                }
                                case 1:
                                case 2: {
                                    if (band == 0) {
                                        SpriteDraw.drawSprite(px, py, pickRandom(bonusIds), graphics);
                                    } else {
                                        SpriteDraw.drawSprite(px, py, pickRandom(cornerSprites), graphics);
                                    }
                                    break;
                                }
                                case 4:
                                case 5: {
                                    if (band == 0) {
                                        SpriteDraw.drawSprite(px, py, pickRandom(altIconIds), graphics);
                                    } else {
                                        SpriteDraw.drawSprite(px, py, pickRandom(archerIcons), graphics);
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (!alternate && (unitType != 57 || px < 33 + 2 * (147 - py) / 3 || px > 99 - 2 * (147 - py) / 3)) {
                        if (cellValue == 2 || cellValue == 5 || cellValue == 1 || cellValue == 4) {
                            drawSpriteGroup(px, py, GameAssets.bandIcons[band], graphics);
                        }
                    }
                }
                toggle = toggle == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Uniform pick from the set, with randomAlt.
     */
    private static int pickRandom(short[] choices) {
        return choices[randomInRange(0, choices.length - 1, randomAlt)];
    }

    /**
     * Terrain 6 cells get one jittered sprite, centred. unitType again carries the cell height,
     * and hours 19 to 4 use the darker variants.
     */
    private static void drawEffect(int x, int y, int w, int unitType, int cellX, int cellY, Graphics graphics) {
        int cellValue;
        if ((cellValue = readCellBits((byte) cellX, (byte) cellY, 0, 7)) != 6) {
            return;
        }
        int spriteX = x + (w >> 1) + randomInRange(-3, 3, effectRandom);
        int spriteY = y + (unitType >> 1) + randomInRange(-1, 1, effectRandom);
        if (unitType == 18) {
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
        // The window is centred on the cursor and clamped: on a 30-wide map, cursor 1 gives 0 and
        // cursor 29 gives 25.
        mapWindowX = (byte) (cursorX - 2);
        if (mapWindowX < 0) {
            mapWindowX = 0;
        } else if (mapWindowX > mapWidth - 5) {
            mapWindowX = (byte) (mapWidth - 5);
        }
        mapWindowY = (byte) (cursorY - 2);
        if (mapWindowY < 0) {
            mapWindowY = 0;
        } else if (mapWindowY > mapHeight - 5) {
            mapWindowY = (byte) (mapHeight - 5);
        }
        for (byte col = mapWindowX; col < mapWindowX + 5; col++) {
            for (byte row = mapWindowY; row < mapWindowY + 5; row++) {
                drawTile(col, row, mapWindowX, mapWindowY, graphics);
            }
        }
        // Tiles are 9 pixels apart, and +4 centres the icon in its tile. A cursor two tiles into
        // the window lands at 22. iconIds needs an entry for every facing.
        SpriteDraw.drawSprite((cursorX - mapWindowX) * 9 + 4, (cursorY - mapWindowY) * 9 + 4, iconIds[facing], graphics);
    }

    /**
     * Draws a decorative border frame around a region.
     * Frame sprites: corners 200-203, horizontal 204, vertical 205.
     */
    public static final void drawFrame(int x, int y, int w, int h, Graphics graphics) {
        // The edge sprites are tiled at the sprite's own width, clipped to the frame outline. The
        // corners are drawn after the full clip is restored, so they overlap the edge ends.
        int pad = SpriteDraw.getSpriteSize(200, 2);
        graphics.setClip(x - pad, y - pad, w + (pad << 1), h + (pad << 1));
        for (int index = 0; index < w / pad + 1; index++) {
            SpriteDraw.drawSprite(x + pad * index, y - pad, 204, graphics);
            SpriteDraw.drawSprite(x + pad * index, y + h, 204, graphics);
        }
        for (int index = 0; index < h / pad + 1; index++) {
            SpriteDraw.drawSprite(x - pad, y + pad * index, 205, graphics);
            SpriteDraw.drawSprite(x + w, y + pad * index, 205, graphics);
        }
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        SpriteDraw.drawSprite(x - pad, y - pad, 200, graphics);
        SpriteDraw.drawSprite(x + w, y - pad, 202, graphics);
        SpriteDraw.drawSprite(x - pad, y + h, 201, graphics);
        SpriteDraw.drawSprite(x + w, y + h, 203, graphics);
    }

    // Checks the eight tiles around the player: when not drawing, collects marks, icons and messages for them;
    // when drawing, paints their markers.
    private static void renderOverlay(boolean drawing, Graphics graphics) {
        // entryIndex runs 0 to 8 as (dx + 1) * 3 + (dy + 1), matching cellMarks and cellSprites.
        // The collect pass and the drawing pass visit cells in the same order.
        byte entryIndex = -1;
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
                entryIndex++;
                if (cursorX + offsetX >= 0 && cursorX + offsetX < mapWidth
                        && cursorY + offsetY >= 0 && cursorY + offsetY < mapHeight
                        && !(offsetX == 0 && offsetY == 0)) 
                {

                    // Checks run in priority order: claimed kind-1 object, kind-2 object before
                    // the ambush warning, unlisted kind-6 and kind-5 objects, units off open
                    // fields, and finally unregistered open cells.
                    int result = readCellBits((byte) (cursorX + offsetX), (byte) (cursorY + offsetY), 13, 57344);
                    if (findEntityWithState(
                            (byte) (cursorX + offsetX),
                            (byte) (cursorY + offsetY),
                            1,
                            1) && gamePhase == -1
                    ) {
                        if (!drawing) {
                            String[] result0 = new String[1];
                            result0[0] = SpriteDraw.getText(GameAssets.directionNames[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            cellMarks[entryIndex] = 102;
                            // claimSlot returns true while the object is still tracked, so its
                            // direction message is queued only when it is first noticed.
                            if (!claimSlot(lastFoundIndex[0], 0)) {
                                addMessage(100, result0, 65);
                            }
                        } else {
                            // Centre of the neighbour's 9-pixel cell relative to the view origin:
                            // tile 5 with mapWindowX = 2 gives (5 - 2) * 9 + 4 = 31.
                            SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 102, graphics);
                        }
                    }
                    else if (findEntityOfKind(
                            (byte) (cursorX + offsetX),
                            (byte) (cursorY + offsetY),
                            2) && !ambushWarned
                    ) {
                        if (!drawing) {
                            String[] result1 = new String[1];
                            result1[0] = SpriteDraw.getText(GameAssets.directionNames[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            cellMarks[entryIndex] = 98;
                            if (!claimSlot(lastFoundIndex[0], 0)) {
                                addMessage(96, result1, 79);
                            }
                            registerCellF((byte) (cursorX + offsetX), (byte) (cursorY + offsetY));
                            cellSprites[entryIndex] = 201;
                        } else {
                            SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 98, graphics);
                        }
                    }
                    else if (findEntityOfKind(
                            (byte) (cursorX + offsetX),
                            (byte) (cursorY + offsetY),
                            6) && !isCellListed(
                                    (byte) (cursorX + offsetX),
                                    (byte) (cursorY + offsetY), 6)
                    ) {
                        String[] result2;
                        if (!drawing) {
                            result2 = new String[1];
                            result2[0] = SpriteDraw.getText(GameAssets.directionNames[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            cellMarks[entryIndex] = 98;
                            if (!claimSlot(lastFoundIndex[0], 0)) {
                                addMessage(127, result2, 79);
                            }
                            registerCellF((byte) (cursorX + offsetX), (byte) (cursorY + offsetY));
                        } else {
                            SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 98, graphics);
                        }
                    }
                    else if (findEntityOfKind(
                            (byte) (cursorX + offsetX),
                            (byte) (cursorY + offsetY),
                            5) && !isCellListed(
                                    (byte) (cursorX + offsetX),
                                    (byte) (cursorY + offsetY), 5)
                    ) {
                        String[] result5;
                        if (!drawing) {
                            result5 = new String[1];
                            result5[0] = SpriteDraw.getText(GameAssets.directionNames[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            cellMarks[entryIndex] = -1;
                            if (!claimSlot(lastFoundIndex[0], 0)) {
                                addMessage(226, result5, 79);
                            }
                            registerCellF((byte) (cursorX + offsetX), (byte) (cursorY + offsetY));
                        } else {
                            SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 98, graphics);
                        }
                    } else if (
                            result != 0 && result != 1 && result != 2 && result != 4
                            || isCellRegistered((byte) (cursorX + offsetX), (byte) (cursorY + offsetY)) && !drawing) {

                        // Only the first active entity on the tile is handled
                        for (int ei = 0; ei < entityTypes.length; ei++) {
                            if (entityX[ei] != cursorX + offsetX || entityY[ei] != cursorY + offsetY || !cellUsed[ei]) {
                                continue;
                            }

                            String[] result3;
                            int result8 = readCellBits(cursorX, cursorY, 0, 7);
                            int result9 = readCellBits((byte) (cursorX + offsetX), (byte) (cursorY + offsetY), 0, 7);
                            result3 = new String[1];
                            result3[0] = SpriteDraw.getText(GameAssets.directionNames[adjacencyTable[offsetY + 1][offsetX + 1]]);
                            switch (entityTypes[ei]) {
                                case 0:
                                case 4:
                                    // Types 0 and 3, and 4, are noticed only when both the cursor
                                    // cell and the neighbour are terrain 0 or 3, with terrain 7
                                    // also allowed under the cursor.
                                    if ((result8 == 0 || result8 == 3 || result8 == 7)
                                            && (result9 == 0 || result9 == 3)) {
                                        if (!drawing) {
                                            cellMarks[entryIndex] = 98;
                                            if (!claimSlot(ei, 2)) {
                                                addMessage(84, result3, 79);
                                            }
                                            cellSprites[entryIndex] = entityTypes[ei] == 0 ? (short) 103 : (short) 109;
                                        } else {
                                            SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 98, graphics);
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
                                        if (GameAssets.hintsEnabled && !typeOneHintShown) {
                                            addMessage(197, null, -1);
                                            typeOneHintShown = true;
                                        }
                                    } else {
                                        SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 99, graphics);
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
                                        if (GameAssets.hintsEnabled && !typeTwoHintShown) {
                                            addMessage(194, null, -1);
                                            typeTwoHintShown = true;
                                        }
                                    } else {
                                        SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 99, graphics);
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
                                            SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 98, graphics);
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
                                        SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 99, graphics);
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
                                        SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 99, graphics);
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
                                        SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 99, graphics);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    } else if (!drawing) {
                        String[] result4 = new String[1];
                        result4[0] = SpriteDraw.getText(GameAssets.directionNames[adjacencyTable[offsetY + 1][offsetX + 1]]);
                        cellMarks[entryIndex] = -1;
                        addMessage(97, result4, 78);
                        registerCell((byte) (cursorX + offsetX), (byte) (cursorY + offsetY));
                    } else {
                        // The drawing pass marks open-ground neighbours with 95 and enclosed ones
                        // with 96, outlined until bit 1 of the cell is set.
                        if (result == 0 || result == 1) {
                            SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 95, graphics);
                        } else {
                            SpriteDraw.drawSprite((cursorX + offsetX - mapWindowX) * 9 + 4, (cursorY + offsetY - mapWindowY) * 9 + 4, 96, graphics);
                        }
                        if ((board[cursorX + offsetX + (cursorY + offsetY) * mapWidth] & 2) == 0) {
                            drawSquareOutline((cursorX + offsetX - mapWindowX) * 9, (cursorY + offsetY - mapWindowY) * 9, 9, graphics);
                        }
                    }
                }
            }
        }
    }

    // Returns true if the id is already tracked in the given group (refreshing its timer);
    // otherwise claims a free slot for it and returns false.
    private static boolean claimSlot(int id, int kind) {
        // Each group has 8 slots. When every slot is taken, the id is not stored and false comes
        // back, so its message is still queued.
        switch (kind) {
            case 0: {
                for (int i = 0; i < claimedCells.length; i++) {
                    if (claimedCells[i] == id) {
                        claimedCellTimers[i] = 2;
                        return true;
                    }
                }

                for (int i = 0; i < claimedCells.length; i++) {
                    if (claimedCells[i] == -1) {
                        claimedCells[i] = id;
                        claimedCellTimers[i] = 2;
                        return false;
                    }
                }
                break;
            }

            case 2:
                for (int i = 0; i < claimedEntities.length; i++) {
                    if (claimedEntities[i] == id) {
                        claimedEntityTimers[i] = 2;
                        return true;
                    }
                }

                for (int i = 0; i < claimedEntities.length; i++) {
                    if (claimedEntities[i] == -1) {
                        claimedEntities[i] = id;
                        claimedEntityTimers[i] = 2;
                        return false;
                    }
                }
                break;
        }

        return false;
    }

    // Counts down the claimed slots; a slot whose entity stands on the player's tile is kept, others are freed
    private static void decayTimers() {
        // A timer of 2 survives one call and reaches 0 on the second unless claimSlot refreshes it
        // in between. At 0 the slot is kept with timer 1 only while the tracked entity stands on
        // the player's tile. Group 0 reads positions from cellPosX/cellPosY, group 2 from
        // entityX/entityY.
        for (int i = 0; i < claimedCellTimers.length; i++) {
            if (claimedCellTimers[i] > 0) {
                claimedCellTimers[i]--;
                if (claimedCellTimers[i] == 0) {
                    // claimedCells[i] is a valid index here: in this file a slot's timer is set
                    // above 0 only together with its id, and the id is cleared only when the timer
                    // reaches 0.
                    if (cellPosX[claimedCells[i]] == cursorX
                        && cellPosY[claimedCells[i]] == cursorY) {

                        claimedCellTimers[i] = 1;
                    } else {
                        claimedCells[i] = -1;
                    }
                }
            }
        }

        // Group 2 decays the same way, reading the entity positions.
        for (int i = 0; i < claimedEntityTimers.length; i++) {
            if (claimedEntityTimers[i] > 0) {
                claimedEntityTimers[i]--;
                if (claimedEntityTimers[i] == 0) {
                    if (entityX[claimedEntities[i]] == cursorX && entityY[claimedEntities[i]] == cursorY) {
                        claimedEntityTimers[i] = 1;
                    } else {
                        claimedEntities[i] = -1;
                    }
                }
            }
        }
    }

    /**
     * Terrain colour of a cell. Off-map cells read as terrain 6 or -1 through readCellBits.
     */
    private static int getTileColor(byte x, byte y) {
        int terrain = readCellBits(x, y, 0, 7);
        return colorForTerrain(terrain);
    }

    private static int getShadeForTile(byte x, byte y, boolean isA, boolean isB) {
        int terrain = readCellBits(x, y, 0, 7);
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
        
        // Rows of GameAssets.shadeTable: terrains 0 to 5 use rows 0 to 3, and terrain 7 rows 4 to
        // 7. isB picks the even row and !isA adds 2. For example, terrain 7 with isA false and isB
        // true reads row 6. Other terrains get 0.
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
        // Unvisited cells stay black. Visited ones get a lighter top and right edge and a darker
        // bottom and left edge.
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
            // becomes 300), so each goes through clampUnsigned.
            r = r + (r >> 2);
            g = g + (g >> 2);
            b = b + (b >> 2);
            graphics.setColor(clampUnsigned(r), clampUnsigned(g), clampUnsigned(b));
            graphics.drawLine(
                (x - originX) * 9 + 1, (y - originY) * 9,
                (x - originX) * 9 + 9 - 1, (y - originY) * 9
            );
            graphics.drawLine(
                (x - originX) * 9 + 9 - 1, (y - originY) * 9,
                (x - originX) * 9 + 9 - 1, (y - originY) * 9 + 9 - 2
            );

            // Halving the brightened value gives about 0.625 of the base for the shadow edges: 200
            // becomes 250, then 125.
            r = r - (r >> 1);
            g = g - (g >> 1);
            b = b - (b >> 1);
            graphics.setColor(clampUnsigned(r), clampUnsigned(g), clampUnsigned(b));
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
            if (cellListA[i] == x + y * mapWidth) {
                SpriteDraw.drawSprite((x - originX) * 9 + 4, (y - originY) * 9 + 4, 95, graphics);
                if ((board[x + y * mapWidth] & 2) == 0) {
                    drawSquareOutline((x - originX) * 9, (y - originY) * 9, 9, graphics);
                }
                return;
            }
        }

        for (int i = 0; i < cellListB.length && cellListB[i] != -1; i++) {
            if (cellListB[i] == x + y * mapWidth) {
                SpriteDraw.drawSprite((x - originX) * 9 + 4, (y - originY) * 9 + 4, 96, graphics);
                if ((board[x + y * mapWidth] & 2) == 0) {
                    drawSquareOutline((x - originX) * 9, (y - originY) * 9, 9, graphics);
                }
                return;
            }
        }

        for (int i = 0; i < blockTiles.length && blockTiles[i] != -1; i++) {
            if (blockTiles[i] == x + y * mapWidth) {
                SpriteDraw.drawSprite((x - originX) * 9 + 4, (y - originY) * 9 + 4, 101, graphics);
                if ((board[x + y * mapWidth] & 2) == 0) {
                    drawSquareOutline((x - originX) * 9, (y - originY) * 9, 9, graphics);
                }
                return;
            }
        }

        for (int i = 0; i < cellListC.length && cellListC[i] != -1; i++) {
            if (cellListC[i] == x + y * mapWidth) {
                SpriteDraw.drawSprite((x - originX) * 9 + 4, (y - originY) * 9 + 4, 100, graphics);
                if ((board[x + y * mapWidth] & 2) == 0) {
                    drawSquareOutline((x - originX) * 9, (y - originY) * 9, 9, graphics);
                }
                return;
            }
        }

        for (int i = 0; i < cellListE.length && cellListE[i] != -1; i++) {
            if (cellListE[i] == x + y * mapWidth) {
                SpriteDraw.drawSprite((x - originX) * 9 + 4, (y - originY) * 9 + 4, 94, graphics);
                return;
            }
        }

        // Drawn at the group 0 position of lastIndex, and only while limitedActions is false.
        if (ambushWarned && !limitedActions && cellPosX[lastIndex] == x
            && cellPosY[lastIndex] == y) {

            SpriteDraw.drawSprite((x - originX) * 9 + 4, (y - originY) * 9 + 4, 97, graphics);
            return;
        }

        for (int i = 0; i < ambushCells.length; i++) {
            if (ambushCells[i] != -1 && ambushCells[i] == x + y * mapWidth) {
                SpriteDraw.drawSprite((x - originX) * 9 + 4, (y - originY) * 9 + 4, 98, graphics);
                return;
            }
        }
    }

    private static void drawSquareOutline(int x, int y, int size, Graphics graphics) {
        graphics.setColor(14561842); // 0xDE3232
        graphics.drawRect(x, y, size - 1, size - 1);
    }

    /**
     * Draws the bottom bar: frame, health bar with the damage preview, "value/100", compass, and
     * the selected action with its count and roll dots. It crosses the action out when
     * isCurrentActionValid refuses it.
     */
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

        // Enough middle pieces to span the gap between the end pieces. The division may leave a
        // partial last piece, which the right piece covers.
        int nCenters = (132 - spriteLeft - spriteRight - spriteEndLeft) / spriteCenter + 1;

        int yOffset = 148;
        int xOffset = 0;
        SpriteDraw.drawSprite(xOffset, yOffset, 191, g);

        for (int i = 0; i < nCenters; i++) {
            SpriteDraw.drawSprite(xOffset + spriteLeft + i * spriteCenter, yOffset, 193, g);
        }

        SpriteDraw.drawSprite(132 - spriteEndLeft - spriteRight, yOffset, 194, g);
        SpriteDraw.drawSprite(132 - spriteEndLeft, yOffset, 192, g);

        xOffset = xOffset + spriteLeft;
        int xOffset2 = 132 - spriteEndLeft - spriteRight;
        int totalWidth = xOffset2 - xOffset;
        // Draw the progress bar background.
        g.setColor(0x8B0101);

        if (blinkOn) {
            g.setColor(0xE23B3B);
        }

        g.fillRect(xOffset, 156, totalWidth, 7);
        g.setColor(0x5A0202);
        g.drawLine(xOffset, 156, xOffset2 - 1, 156);
        g.drawLine(xOffset, 162, xOffset2 - 1, 162);

        // Bar width in 16.16 fixed point: health 50 on an 80-pixel bar gives 40.
        int progressWidth = (playerHealth << 16) / 100 * totalWidth >> 16;
        int value = playerHealth;

        if (animFrames > 0 && animFrames < 600 && !allDefeated) {
            // The bonus is scaled by animFrames out of 600, in thousandths. With animFrames
            // 300 and damageTaken 20: 1000*300/600 is 500, 20*500/1000 is 10, so value is
            // health+10. The outline and the shown number both use this value.
            value = playerHealth + damageTaken * (1000 * animFrames / 600) / 1000;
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

            if (progressWidth - 5 > 1) {
                g.setColor(0xFF8A8A);
                g.drawLine(xOffset + 1, 158, (xOffset + progressWidth) - 2, 158);
            }
        }

        // Draw "value/100" centred over the bar.
        int xPercent = xOffset + (xOffset2 - xOffset >> 1) - (digitWidth << 1);
        drawNumber(xPercent, 164, value, g);
        SpriteDraw.drawSprite(xPercent + 2 + digitWidth, 164, 188, g);
        drawNumber(xPercent + (digitWidth << 2), 164, 100, g);

        // facing parity picks the odd or even rows of tileOffsets, so it needs 8 rows. The loop
        // below takes the other parity.
        for (int i = facing % 2 == 0 ? 1 : 0; i < 8; i += 2) {
            SpriteDraw.drawSprite(132 - spriteEndLeft + tileOffsets[i][0], yOffset + tileOffsets[i][1], 199, g);
        }

        for (int i = 0; i < 4; i++) {
            int index = (i << 1) + (facing % 2 == 0 ? 0 : 1);
            SpriteDraw.drawSprite(132 - spriteEndLeft + tileOffsets[index][0], yOffset + tileOffsets[index][1],
                    rotationTable[iconRowMap[facing]][i], g);
        }

        // The end-turn entry shows sprite 57 and no count.
        if (actionIndex == correctSlot) {
            SpriteDraw.drawSprite(27, 162, 57, g);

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
            // actionCodes holds pairs: the type at actionIndex*2 and its count at actionIndex*2+1.
            SpriteDraw.drawSprite(27, 162, GameAssets.actionSprites[actionCodes[actionIndex * 2]], g);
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
            } else if (actionCodes[actionIndex * 2] == 25) {
                nStars = countMenuOptions(25);
            } else if (actionCodes[actionIndex * 2] == 8) {
                nStars = countMenuOptions(8);
            } else if (actionCodes[actionIndex * 2] == 1) {
                nStars = countMenuOptions(1);
            } else if (actionCodes[actionIndex * 2] == 22) {
                nStars = countMenuOptions(22);
            } else if (actionCodes[actionIndex * 2] == 2) {
                nStars = countMenuOptions(2);
            }

            // The count is drawn right-aligned ending at spriteLeft - 22. The roll dots continue
            // leftwards 4 pixels apart from where the count ends.
            int starMark = spriteLeft - 22;

            // These codes are used without a count, so their count is not shown.
            if (actionCodes[actionIndex * 2] != 8 && actionCodes[actionIndex * 2] != 1 && actionCodes[actionIndex * 2] != 23
                && actionCodes[actionIndex * 2] != 16 && actionCodes[actionIndex * 2] != 4 && actionCodes[actionIndex * 2] != 25
                && actionCodes[actionIndex * 2] != 13 && actionCodes[actionIndex * 2] != 10 && actionCodes[actionIndex * 2] != 17
                && actionCodes[actionIndex * 2] != 15) {
                drawNumber(starMark + (actionCodes[actionIndex * 2 + 1] < 10 ? digitWidth : 0), 166, actionCodes[actionIndex * 2 + 1], g);
                starMark -= actionCodes[actionIndex * 2 + 1] < 10 ? digitWidth : digitWidth << 1;
            }

            if (nStars > -1) {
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
        // offset starts the units digit so the number is centred on x. With 4-pixel digits, 100
        // puts its 1, 0 and 0 at x - 6, x - 2 and x + 2. Digit sprites 178 to 186 stand for 1 to
        // 9, and 187 for 0.
        int offset = digitWidth * (String.valueOf(number).length() >> 1) - (digitWidth >> 1);

        if (number == 0) {
            SpriteDraw.drawSprite(x + offset, y, 187, g);
        } else {
            while (number != 0) {
                int digit = number % 10;
                SpriteDraw.drawSprite(x + offset, y, digit != 0 ? 177 + digit : 187, g);
                number /= 10;
                offset -= digitWidth;
            }
        }
    }

    /**
     * The night event sprite is a single pixel that brightens with age, shown only on terrain 0, 3
     * or 7 without the special views.
     */
    private static void drawCursorDot(Graphics g) {
        int currentRegion = readCellBits(cursorX, cursorY, 0, 7);
        if (eventState != -1 && (currentRegion == 0 || currentRegion == 3 || currentRegion == 7) && !animateEffects
            && !limitedActions) {
            // Fades from black toward white as eventState falls from 600 to 0. At 300 this gives
            // 1000*300*255/600/1000 = 127. An eventState below zero would exceed 255, hence the
            // clamp.
            int brightness = 1000 * (600 - eventState) * 0xFF / 600 / 1000;

            if (brightness > 0xFF) {
                brightness = 0xFF;
            }

            g.setColor(brightness, brightness, brightness);
            // eventPosX and eventPosY carry 8 fractional bits.
            g.fillRect(eventPosX >> 8, eventPosY >> 8, 1, 1);
        }
    }

    /**
     * Draws the whole map as the full-screen overlay: revealed cells in terrain colour, marker
     * icons, the cursor, and a bar with the clock and days left. Cells are min(132 / mapWidth, 176
     * / mapHeight) - 1 pixels, at least 1. A 30 by 40 map gives 3-pixel cells at left 21 and top
     * 20.
     */
    private static void drawBoard2(Graphics g) {
        int cellWidth = 132 / mapWidth;
        int cellHeight = 176 / mapHeight;
        int cellSize;

        if (cellWidth < cellHeight) {
            cellSize = cellWidth;
        } else {
            cellSize = cellHeight;
        }

        if (--cellSize <= 0) {
            cellSize = 1;
        }

        int boardWidth = cellSize * mapWidth;
        int boardHeight = cellSize * mapHeight;
        int left = 132 - boardWidth >> 1;
        int top = 176 - boardHeight - 15 >> 1;
        byte occupiedCount = 0;

        for (int i = 0; i < occupiedCells.length; i++) {
            occupiedCells[i] = -1;
        }

        // Revealed cells get their colour, the rest stays black.
        for (byte x = 0; x < mapWidth; x++) {
            for (byte y = 0; y < mapHeight; y++) {
                int color;

                if ((board[x + y * mapWidth] & 1) != 0) {
                    color = getTileColor(x, y);
                } else {
                    color = 0;
                }

                g.setColor(color);
                g.fillRect(x * cellSize + left, y * cellSize + top, cellSize, cellSize);
            }
        }

        // Each cell list ends at its first -1 entry or at its array length. Entries are cell
        // indices x + y*mapWidth.
        for (int i = 0; i < cellListA.length && cellListA[i] != -1; i++) {
            int y = cellListA[i] / mapWidth;
            int x = cellListA[i] % mapWidth;
            SpriteDraw.drawSprite(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 95, g);

            if ((board[x + y * mapWidth] & 2) == 0) {
                drawSquareOutline(x * cellSize + left + (cellSize >> 1) - 4, y * cellSize + top + (cellSize >> 1) - 4, 9, g);
            }
        }

        for (int i = 0; i < cellListB.length && cellListB[i] != -1; i++) {
            int y = cellListB[i] / mapWidth;
            int x = cellListB[i] % mapWidth;
            SpriteDraw.drawSprite(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 96, g);

            if ((board[x + y * mapWidth] & 2) == 0) {
                drawSquareOutline(x * cellSize + left + (cellSize >> 1) - 4, y * cellSize + top + (cellSize >> 1) - 4, 9, g);
            }
        }

        for (int i = 0; i < blockTiles.length && blockTiles[i] != -1; i++) {
            int y = blockTiles[i] / mapWidth;
            int x = blockTiles[i] % mapWidth;
            SpriteDraw.drawSprite(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 101, g);

            if ((board[x + y * mapWidth] & 2) == 0) {
                drawSquareOutline(x * cellSize + left + (cellSize >> 1) - 4, y * cellSize + top + (cellSize >> 1) - 4, 9, g);
            }

            occupiedCells[occupiedCount] = (short) (x + y * mapWidth);
            occupiedCount++;
        }

        for (int i = 0; i < cellListC.length && cellListC[i] != -1; i++) {
            int y = cellListC[i] / mapWidth;
            int x = cellListC[i] % mapWidth;
            SpriteDraw.drawSprite(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 100, g);

            if ((board[x + y * mapWidth] & 2) == 0) {
                drawSquareOutline(x * cellSize + left + (cellSize >> 1) - 4, y * cellSize + top + (cellSize >> 1) - 4, 9, g);
            }

            occupiedCells[occupiedCount] = (short) (x + y * mapWidth);
            occupiedCount++;
        }

        for (int i = 0; i < cellListE.length && cellListE[i] != -1; i++) {
            int y = cellListE[i] / mapWidth;
            int x = cellListE[i] % mapWidth;
            SpriteDraw.drawSprite(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 94, g);
        }

        if (ambushWarned && !limitedActions) {
            byte targetX = cellPosX[lastIndex];
            byte targetY = cellPosY[lastIndex];
            SpriteDraw.drawSprite(targetX * cellSize + left + (cellSize >> 1), targetY * cellSize + top + (cellSize >> 1), 97, g);
            occupiedCells[occupiedCount] = (short) (targetX + targetY * mapWidth);
        }

        // These markers are only drawn on cells not already taken above.
        for (int i = 0; i < ambushCells.length; i++) {
            boolean free = true;

            if (ambushCells[i] != -1) {
                int y = ambushCells[i] / mapWidth;
                int x = ambushCells[i] % mapWidth;

                for (int j = 0; j < occupiedCells.length; j++) {
                    if (occupiedCells[j] == x + y * mapWidth) {
                        free = false;
                        break;
                    }
                }

                if (free) {
                    SpriteDraw.drawSprite(x * cellSize + left + (cellSize >> 1), y * cellSize + top + (cellSize >> 1), 98, g);
                }
            }
        }

        SpriteDraw.drawSprite(cursorX * cellSize + left + (cellSize >> 1), cursorY * cellSize + top + (cellSize >> 1), iconIds[facing], g);

        // With 1-pixel cells, the bar is widened by 30 and no frame is drawn.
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
        SpriteDraw.drawSprite(left + 7, textY + 2, 84, g);

        if (!finalStage && !primaryGoalMet && gamePhase == -1 && GameAssets.gameMode != 0) {
            SpriteDraw.drawSprite(left + boardWidth - 7, textY + 2, 83, g);
        }

        // The clock shows the hour, then a colon sprite and two zero digits. The days left are 30
        // - dayCounter and appear only in normal game mode.
        int hourX = left + 15;
        drawNumber(hourX, textY, dayPhase, g);
        int textX = hourX + (dayPhase > 9 ? 6 : 3);
        SpriteDraw.drawSprite(textX, textY, 190, g);
        textX += 2;
        SpriteDraw.drawSprite(textX, textY, 187, g);
        textX += 4;
        SpriteDraw.drawSprite(textX, textY, 187, g);

        if (!finalStage && !primaryGoalMet && gamePhase == -1 && GameAssets.gameMode != 0) {
            drawNumber(left + boardWidth - 20, textY, 30 - dayCounter, g);
        }

        if (cellSize != 1) {
            drawFrame(left, top, boardWidth, boardHeight + 15, g);
        }
    }

    /**
     * Sets bit 0 on the cursor's 3 by 3 block, skipping cells off the map. The increment only
     * happens while bit 0 is clear, so bit 1 is never touched.
     */
    private static void incrementNeighborCounts() {
        for (int x = -1; x < 2; x++) {
            for (int y = -1; y < 2; y++) {
                if (cursorX + x >= 0 && cursorX + x < mapWidth && cursorY + y >= 0 && cursorY + y < mapHeight) {
                    if ((board[cursorX + x + (cursorY + y) * mapWidth] & 1) == 0) {
                        board[cursorX + x + (cursorY + y) * mapWidth]++;
                    }
                }
            }
        }
    }

    /**
     * Paints a frame. A black screen is shown during the turn flash and between the fade flashes.
     * Otherwise the layers go on in order: background image, decorative sprites, assets, event
     * dot, rain, minimap, neighbour boxes, fight or object row, status bar, markers and bullets,
     * the hatched map or notes overlay, and the flash tiles.
     */
    public final void drawScene(Graphics g) {
        if (turnFlashDone) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 132, 176);
        } else if (fadeActive && cursorMode == 0 && (flagStep == 1 || flagStep == 2)) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 132, 176);
        } else {
            g.drawImage(backgroundImage, 0, 0, 20);

            for (int i = 0; i < bonus; i++) {
                if (revealed[i]) {
                    // Each sprite plays five frames of 175 units, shifted by 150 per index. At
                    // elapsedTime 1000, sprite 2 shows (1000 + 300) / 175 % 5 = 2.
                    int i1 = (int) ((elapsedTime + i * 150) / 175L % bonusAnimationsAlternative.length);
                    short toShow;

                    if (sightFlags[i]) {
                        toShow = bonusAnimationsAlternative[i1];
                    } else {
                        toShow = bonusAnimations[i1];
                    }

                    SpriteDraw.drawSprite(spriteX[i], spriteY[i], toShow, g);
                }
            }

            GameAssets.renderAssets(g);

            drawCursorDot(g);

            paintRain(g);

            if (!hasFocus && !notesOpen) {
                // The minimap from backBuffer is hidden while the map or the notes cover the
                // screen.
                g.drawImage(backBuffer, 79, 8, 20);
            }

            if (!hasFocus && !notesOpen) {
                drawFrame(79, 8, 45, 45, g);
            }

            drawMenuItems(g);
            drawSlotRows(g);
            drawMenuIcons(g);

            drawStatusBar(g);

            if (blinkMessage) {
                // Blinks: the sprite is shown during every second 500-unit span of elapsedTime.
                int currentPhase = (int) (elapsedTime / 500L % 2L);

                if (currentPhase == 1) {
                    SpriteDraw.drawSprite(0, 0, 82, g);
                }
            } else if (blinkMessage) {
                SpriteDraw.drawSprite(4, 8, 78, g);
            }

            paintBullets(g);

            if (hasFocus || notesOpen) {
                // Hatch the screen with diagonal lines.
                g.setColor(0x000000);

                // Two fans of diagonal lines every 2 pixels darken the screen behind the overlay.
                for (int i2 = 0; i2 < 176; i2 += 2) {
                    g.drawLine(0, i2, i2, 0);
                }

                for (int i4 = 0; i4 < 132; i4 += 2) {
                    g.drawLine(i4, 176, 132, 44 + i4);
                }

                if (hasFocus) {
                    drawBoard2(g);
                }
            }

            paintBackground(g);
        }

        SpriteDraw.drawSprite(2, BaseCanvas.screenHeight - 2 - SpriteDraw.getSpriteSize(1, 3), 1, g);
    }

    /**
     * Draws a box for each neighbour holding a mark that lies in the visible fan of the current
     * facing: centre at 66 when straight ahead, left at 22 or right at 110 otherwise, all at row
     * 66 + 15 = 81.
     */
    private static void drawMenuItems(Graphics g) {
        int[][] cursorIndices = adjacencyTable;
        selectedIndex = -1;

        if (dirtyFlag) {
            byte k = -1;

            // k runs 0 to 8 as (dx+1)*3 + (dy+1), so cellMarks must hold at least 9 entries.
            for (int dx = -1; dx < 2; dx++) {
                for (int dy = -1; dy < 2; dy++) {
                    k++;
                    if (cellMarks[k] != -1) {
                        for (int i = 0; i < GameAssets.viewOffsets[0].length; i += 2) {
                            if (GameAssets.viewOffsets[facing][i] == dx && GameAssets.viewOffsets[facing][i + 1] == dy) {
                                int yAbs = canvasHeight + 6 + 9;

                                // cursorIndices gives the facing index of this neighbour. A match
                                // with facing means straight ahead, drawn centred at 66, half the
                                // width.
                                if (facing == cursorIndices[dy + 1][dx + 1]) {
                                    // The item in the facing direction is drawn in the middle and selected.
                                    drawBox(66 - (menuItemWidth >> 1), yAbs - (menuItemHeight >> 1), menuItemWidth, menuItemHeight, false, 0,
                                            g);

                                    SpriteDraw.drawSprite(66, yAbs, mapItemIcon(cellMarks[k]), g);
                                    selectedIndex = k;
                                    break;
                                }
                                // Indices at or below facing go on the left. Between 7 and 0 the
                                // order wraps: 7 against 0 counts as right, and 0 against 7 counts
                                // as left. All remaining items go on the right at 110.
                                if (facing >= cursorIndices[dy + 1][dx + 1] && (facing != 7 || cursorIndices[dy + 1][dx + 1] != 0)
                                    || facing == 0 && cursorIndices[dy + 1][dx + 1] == 7) {
                                    drawBox(22 - (menuItemWidth >> 1), yAbs - (menuItemHeight >> 1), menuItemWidth, menuItemHeight, false, 0,
                                            g);

                                    SpriteDraw.drawSprite(22, yAbs, mapItemIcon(cellMarks[k]), g);
                                    break;
                                }
                                drawBox(110 - (menuItemWidth >> 1), yAbs - (menuItemHeight >> 1), menuItemWidth, menuItemHeight, false, 0, g);

                                SpriteDraw.drawSprite(110, yAbs, mapItemIcon(cellMarks[k]), g);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marker kind to the icon drawn in the neighbour box. Other kinds give -1.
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

   /**
    * Draws the fight row at y 118. One box per target is drawn while it still needs hits, or
    * during the first half of the animation after a hit, with the target's icon and one 4-pixel
    * pip per missing hit. Three targets sit at x 34, 66 and 98.
    */
   private static void drawSlotRows(Graphics graphics) {
      if(isUnitSelected && (pendingIndex != 4 || isDaytime()) && pendingIndex != -1) {
         int centerY = canvasHeight + 6 + 18 + 28;
         int slotCount = activeUnitRange + activeUnitMoveRange;
         int startX = 66 - ((slotCount - 1) * (cellWidth + cellGap) >> 1);

         for(int slot = 0; slot < slotCount; ++slot) {
            int boxX = startX - (cellWidth >> 1) + slot * (cellWidth + cellGap);
            int boxY = centerY - (cellHeight >> 1);
            int remaining;
            if(slot < activeUnitRange) {
               remaining = costA[pendingIndex] - attackCountsA[slot];
            } else {
               remaining = costA[8] - attackCountsB[slot - activeUnitRange];
            }

            if(remaining > 0 || buttonHeld[slot] && animFrames > 0 && animFrames > 600) {
               if(fadeIn) {
                  drawBox(boxX, boxY, cellWidth, cellHeight, true, 11468800, graphics);
               } else {
                  drawBox(boxX, boxY, cellWidth, cellHeight, false, 0, graphics);
               }
            }

            if(slot < activeUnitRange) {
               if(remaining > 0 || buttonHeld[slot] && animFrames > 0 && animFrames > 600) {
                  SpriteDraw.drawSprite(startX + slot * (cellWidth + cellGap), centerY, GameAssets.statusIcons[pendingIndex], graphics);
                  // half the width of the row of 4px pips spaced 6px apart
                  int halfWidth = remaining * 4 + (remaining - 1) * 2 >> 1;
                  int offsetY = 0;
                  if(BaseCanvas.screenHeight <= 130) {
                     offsetY = -11;
                  }

                  for(int pip = 0; pip < remaining; ++pip) {
                     graphics.setColor(13959168);
                     graphics.fillRect(startX + slot * (cellWidth + cellGap) - halfWidth + pip * 6, centerY + cellHeight / 2 + 2 + offsetY, 4, 4);
                     graphics.setColor(0);
                     graphics.drawRect(startX + slot * (cellWidth + cellGap) - halfWidth + pip * 6, centerY + cellHeight / 2 + 2 + offsetY, 4, 4);
                  }
               }

               // Once the animation passes 600, a hit slot clears all ten first-half markers, not
               // just its own.
               if(buttonHeld[slot] && animFrames > 0 && animFrames < 600) {
                  for(int n = 0; n < 10; ++n) {
                     pathX[n] = 0;
                     pathY[n] = 0;
                  }
               }
            } else {
               if(remaining > 0 || buttonHeld[slot] && animFrames > 0 && animFrames > 600) {
                  SpriteDraw.drawSprite(startX + slot * (cellWidth + cellGap), centerY, GameAssets.statusIcons[8], graphics);
                  graphics.setColor(13959168);
                  int halfWidth = remaining * 4 + (remaining - 1) * 2 >> 1;
                  int offsetY = 0;
                  if(BaseCanvas.screenHeight <= 130) {
                     offsetY = -11;
                  }

                  for(int pip = 0; pip < remaining; ++pip) {
                     graphics.setColor(13959168);
                     graphics.fillRect(startX + slot * (cellWidth + cellGap) - halfWidth + pip * 6, centerY + cellHeight / 2 + 2 + offsetY, 4, 4);
                     graphics.setColor(0);
                     graphics.drawRect(startX + slot * (cellWidth + cellGap) - halfWidth + pip * 6, centerY + cellHeight / 2 + 2 + offsetY, 4, 4);
                  }
               }

               if(buttonHeld[slot] && animFrames > 0 && animFrames < 600) {
                  for(int n = 0; n < 10; ++n) {
                     pathX[n] = 0;
                     pathY[n] = 0;
                  }
               }
            }
         }

      }
   }

   private static void drawBox(int x, int y, int width, int height, boolean highlighted, int highlightColor, Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(9408399);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      graphics.setColor(4605510);
      graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
      if(highlighted) {
         graphics.setColor(highlightColor);
         graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      }

   }

   /**
    * Draws the map objects listed by processTileEvents in the same row as the fight targets. Used
    * objects, kind 5, and everything under limitedActions are left out. Kind 1 cycles claim or
    * open frames, and a claimed kind 3 cycles iconSetD.
    */
   private static void drawMenuIcons(Graphics graphics) {
      if(exitFlag && !isUnitSelected) {
         int centerY = canvasHeight + 6 + 18 + 28;
         int startX = 66 - ((candidateCount - 1) * (cellWidth + cellGap) >> 1);

         for(int slot = 0; slot < candidateCount; ++slot) {
            byte state;
            if((state = cellStates[candidateCells[slot]]) != 2) {
               int boxX = startX - (cellWidth >> 1) + slot * (cellWidth + cellGap);
               int boxY = centerY - (cellHeight >> 1);
               // limitedActions hides every icon, and kind 5 cells are never drawn here.
               if(!limitedActions && cellKinds[candidateCells[slot]] != 5) {
                  drawBox(boxX, boxY, cellWidth, cellHeight, false, 0, graphics);
                  SpriteDraw.drawSprite(startX + slot * (cellWidth + cellGap), centerY, GameAssets.sideIcons[cellKinds[candidateCells[slot]]], graphics);
                  short overlay = -1;
                  int frame;
                  switch(cellKinds[candidateCells[slot]]) {
                  case 1:
                     if(state == 1) {
                        frame = (int)(elapsedTime / 130L % (long)iconSetA.length);
                        overlay = iconSetA[frame];
                     } else if(state == 0) {
                        frame = (int)(elapsedTime / 250L % (long)tileIds.length);
                        overlay = tileIds[frame];
                     }
                     break;
                  case 3:
                     if(state == 1) {
                        frame = (int)(elapsedTime / 250L % (long)iconSetA.length);
                        overlay = iconSetD[frame];
                     }
                  }

                  if(overlay != -1) {
                     SpriteDraw.drawSprite(startX + slot * (cellWidth + cellGap), centerY, overlay, graphics);
                  }
               }
            }
         }

      }
   }

   /**
    * Inserts an item at the front of listItems unless it is already listed, shifts the rest back
    * one, counts it and starts the notes blink.
    */
   private static void addToList(int item) {
      for(int n = 0; n < listItems.length; ++n) {
         if(listItems[n] == item) {
            return;
         }
      }

      for(int n = hintCount; n >= 0; --n) {
         listItems[n + 1] = listItems[n];
      }

      listItems[0] = item;
      ++hintCount;
      blinkMessage = true;
   }

   /**
    * Moves the sky noise downwards steps times, recycles entries that reach the bottom, and runs
    * the specialActive cycle. Mask-0 entries with heights 1 to 25 start rain, counted in the last
    * step only. A height of 120 passes 94, 68 and 42 and is counted at 16.
    */
   private static void updateParticles(int steps) {
      int nearCount = 0;

      for(int step = 0; step < steps; ++step) {
         nearCount = 0;

         for(int n = 0; n < noiseTable.length; n += 2) {
            noiseTable[n + 1] = (byte)(noiseTable[n + 1] - 26);
            if(noiseMask[n >> 1] == 0 && noiseTable[n + 1] < 26 && noiseTable[n + 1] > 0) {
               ++nearCount;
            } else if(noiseTable[n + 1] <= 0) {
               noiseTable[n] = (byte)randomInRange(-127, 127, random);
               noiseTable[n + 1] = (byte)randomInRange(101, 127, random);
               if(specialActive > 0) {
                  noiseMask[n >> 1] = 0;
               } else {
                  noiseMask[n >> 1] = 1;
               }
            }
         }

         if(specialActive > 0) {
            --specialActive;
            if(specialActive <= 0) {
               spawnTimer = randomInRange(5, 100, random);
            }
         } else if(spawnTimer > 0) {
            --spawnTimer;
            if(spawnTimer <= 0) {
               specialActive = randomInRange(5, 20, random);
            }
         }
      }

      // A random wind heading from 0 to 7 is picked with state 2 unless the state is already 1.
      // With no count, the state moves to 3 unless it is already 0.
      if(nearCount > 0) {
         if(rainState != 1) {
            windHeading = (byte)randomInRange(0, 7, random);
            rainState = 2;
         }
      } else if(rainState != 0) {
         rainState = 3;
      }

   }

   /**
    * Writes value big-endian and returns the next offset.
    */
   public static final int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value >> 24 & 255);
      buffer[offset++] = (byte)(value >> 16 & 255);
      buffer[offset++] = (byte)(value >> 8 & 255);
      buffer[offset++] = (byte)(value & 255);
      return offset;
   }

   /**
    * Reads the byte as 0 to 255 instead of a signed value.
    */
   public static final int unsignedByte(byte value) {
      return value & 255;
   }

   /**
    * This reads four bytes big-endian at the static readOffset and advances it by 4. Java evaluates
    * the operands left to right, which keeps the high byte first.
    */
   private static int readInt(byte[] buffer) {
      return unsignedByte(buffer[readOffset++]) << 24 | unsignedByte(buffer[readOffset++]) << 16 | unsignedByte(buffer[readOffset++]) << 8 | unsignedByte(buffer[readOffset++]);
   }

   /**
    * Two bytes, big-endian, advancing readOffset by 2.
    */
   private static short readShort(byte[] buffer) {
      return (short)(unsignedByte(buffer[readOffset++]) << 8 | unsignedByte(buffer[readOffset++]));
   }

   /**
    * Only the byte 1 reads as true.
    */
   private static boolean readBoolean(byte[] buffer) {
      byte value;
      if((value = buffer[readOffset++]) == 1) {
         return true;
      } else {
         return false;
      }
   }

   private static int writeShort(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value >> 8 & 255);
      buffer[offset++] = (byte)(value & 255);
      return offset;
   }

   /**
    * Totals the score: stage base, game mode bonus, leader bonus, 50 per handled cell and 1 per
    * visited cell, and 100 per day left below 40. For example, two live leaders with health 4 and
    * 3 leave 12 - 7 = 5, worth 250, while no live leader gives the flat 1000.
    */
   private static void computeScore() {
      if(finalStage) {
         baseScoreA = 3000;
      } else {
         baseScoreA = 5000;
      }

      // If gameMode is outside 0 to 2, baseScoreB keeps whatever it held before.
      if(GameAssets.gameMode == 0) {
         baseScoreB = 1000;
      } else if(GameAssets.gameMode == 1) {
         baseScoreB = 2000;
      } else if(GameAssets.gameMode == 2) {
         baseScoreB = 4000;
      }

      byte health = 12;

      int n;
      for(n = 0; n < entityTypes.length; ++n) {
         if(entityTypes[n] == 4 && cellUsed[n]) {
            health = (byte)(health - entityHealth[n]);
         }
      }

      if(health == 12) {
         bonusMultiplierPoints = 1000;
      } else {
         bonusMultiplierPoints = health * 50;
      }

      bonusPoints = 0;

      for(n = 0; n < board.length; ++n) {
         if((board[n] & 2) != 0) {
            bonusPoints += 50;
         }

         if((board[n] & 1) != 0) {
            bonusPoints += 1;
         }
      }

      // dayCounter 10 gives (40 - 10) * 100 = 3000. After day 40 the value stays at 0.
      coinCount = (40 - dayCounter) * 100;
      if(coinCount < 0) {
         coinCount = 0;
      }

      bonusCount = baseScoreB + baseScoreA + bonusMultiplierPoints + bonusPoints + coinCount;
   }

   private static int writeBoolean(byte[] buffer, int offset, boolean value) {
      if(value) {
         buffer[offset++] = 1;
      } else {
         buffer[offset++] = 0;
      }

      return offset;
   }

   // Serializes the game state and stores it under the record "w"
   private static void saveState() {
      // Restarting the 48-hour wait for message 230 at the save point.
      moveCount = angleDegrees;
      GameAssets.gameSaved = true;
      byte[] data;
      int pos = writeBoolean(data = new byte[2600], 0, blinkMessage);
      data[pos++] = saveVersion;
      data[pos++] = GameAssets.gameMode;
      pos = writeInt(data, pos, GameAssets.gameScore);
      pos = writeInt(data, pos, bonusTimer);
      pos = writeBoolean(data, pos, finalTargetMarked);
      pos = writeBoolean(data, pos, finalQuotaMet);

      int n;
      for(n = 0; n < claimedCells.length; ++n) {
         pos = writeInt(data, pos, claimedCells[n]);
      }

      for(n = 0; n < claimedCellTimers.length; ++n) {
         data[pos++] = claimedCellTimers[n];
      }

      for(n = 0; n < claimedEntities.length; ++n) {
         pos = writeInt(data, pos, claimedEntities[n]);
      }

      for(n = 0; n < claimedEntityTimers.length; ++n) {
         data[pos++] = claimedEntityTimers[n];
      }

      pos = writeBoolean(data, pos, typeZeroUnitNoticed);
      pos = writeBoolean(data, pos, typeFourUnitNoticed);
      pos = writeBoolean(data, pos, finalStage);
      pos = writeBoolean(data, pos, bonusTriggered);
      pos = writeBoolean(data, pos, leadersGone);
      pos = writeInt(data, pos, lastIndex);

      for(n = 0; n < cellListA.length; ++n) {
         pos = writeShort(data, pos, cellListA[n]);
      }

      for(n = 0; n < cellListB.length; ++n) {
         pos = writeShort(data, pos, cellListB[n]);
      }

      for(n = 0; n < cellListC.length; ++n) {
         pos = writeShort(data, pos, cellListC[n]);
      }

      for(n = 0; n < blockTiles.length; ++n) {
         pos = writeShort(data, pos, blockTiles[n]);
      }

      for(n = 0; n < cellListE.length; ++n) {
         pos = writeShort(data, pos, cellListE[n]);
      }

      for(n = 0; n < ambushCells.length; ++n) {
         pos = writeShort(data, pos, ambushCells[n]);
      }

      pos = writeInt(data, pos, collectedSoFar);

      for(n = 0; n < keyBuffer.length; ++n) {
         data[pos++] = keyBuffer[n];
      }

      pos = writeBoolean(data, pos, secondaryGoalMet);
      data[pos++] = stage;
      pos = writeBoolean(data, pos, primaryGoalMet);
      data[pos++] = headByte;
      data[pos++] = homeY;
      pos = writeBoolean(data, pos, firstStepNoticed);
      pos = writeBoolean(data, pos, unitPhaseNoticed);
      pos = writeBoolean(data, pos, fieldFourNoticed);
      pos = writeBoolean(data, pos, fieldTwoOrFourNoticed);
      pos = writeBoolean(data, pos, fieldZeroOrOneNoticed);
      pos = writeBoolean(data, pos, kindFourEntityNoticed);
      pos = writeBoolean(data, pos, ambushWarned);
      pos = writeBoolean(data, pos, kindSixNoticed);
      pos = writeBoolean(data, pos, exitSeen);
      pos = writeBoolean(data, pos, bonusSeen);
      pos = writeBoolean(data, pos, flagT);
      pos = writeBoolean(data, pos, campWarned);
      pos = writeBoolean(data, pos, kindThreeNoticed);
      pos = writeBoolean(data, pos, kindZeroNoticed);
      pos = writeBoolean(data, pos, kindOneNoticed);
      pos = writeBoolean(data, pos, flagY);
      pos = writeBoolean(data, pos, firstLootNoticed);
      pos = writeBoolean(data, pos, typeZeroDayNoticed);
      pos = writeBoolean(data, pos, typeZeroNightNoticed);
      pos = writeBoolean(data, pos, fieldTwoOrFourHintShown);
      pos = writeBoolean(data, pos, supplyHintFollowUp);
      pos = writeBoolean(data, pos, campHintShown);
      pos = writeBoolean(data, pos, typeTwoHintShown);
      pos = writeBoolean(data, pos, unitHintShown);
      pos = writeBoolean(data, pos, fieldFourHintShown);
      pos = writeBoolean(data, pos, typeOneHintShown);
      pos = writeBoolean(data, pos, kindSixHintShown);
      pos = writeBoolean(data, pos, kindZeroHintShown);
      pos = writeBoolean(data, pos, supplyHintShown);
      pos = writeBoolean(data, pos, gatesClosed);
      pos = writeBoolean(data, pos, animateEffects);
      pos = writeBoolean(data, pos, terrainOverride);
      pos = writeBoolean(data, pos, limitedActions);
      pos = writeInt(data, pos, extraX);
      pos = writeInt(data, pos, gamePhase);
      pos = writeBoolean(data, pos, phaseNotified);

      for(n = 0; n < board.length; ++n) {
         data[pos++] = board[n];
      }

      data[pos++] = cursorX;
      data[pos++] = cursorY;
      data[pos++] = cellCols;
      data[pos++] = cellRows;
      data[pos++] = facing;
      pos = writeInt(data, pos, angleDegrees);
      pos = writeInt(data, pos, dayCounter);
      data[pos++] = dayPhase;

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = entityTypes[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = entityX[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = entityY[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = entityPrevX[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = entityPrevY[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = entityHealth[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = gridG[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = entityGroups[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         pos = writeBoolean(data, pos, cellUsed[n]);
      }

      for(n = 0; n < cellKinds.length; ++n) {
         data[pos++] = cellKinds[n];
      }

      // The cellPosX, cellPosY, cellSubC and cellStates arrays are counted by cellKinds.length and
      // must match or exceed it.
      for(n = 0; n < cellKinds.length; ++n) {
         data[pos++] = cellPosX[n];
      }

      for(n = 0; n < cellKinds.length; ++n) {
         data[pos++] = cellPosY[n];
      }

      for(n = 0; n < cellKinds.length; ++n) {
         data[pos++] = cellStates[n];
      }

      for(n = 0; n < cellKinds.length; ++n) {
         data[pos++] = cellSubC[n];
      }

      for(n = 0; n < effectKind.length; ++n) {
         data[pos++] = effectKind[n];
      }

      for(n = 0; n < effectKind.length; ++n) {
         data[pos++] = effectX[n];
      }

      for(n = 0; n < effectKind.length; ++n) {
         data[pos++] = effectY[n];
      }

      for(n = 0; n < effectKind.length; ++n) {
         data[pos++] = effectState[n];
      }

      for(n = 0; n < actionCodes.length; ++n) {
         data[pos++] = actionCodes[n];
      }

      pos = writeInt(data, pos, playerHealth);
      pos = writeBoolean(data, pos, canCancel);
      data[pos++] = actionIndex;
      data[pos++] = correctSlot;
      pos = writeBoolean(data, pos, selectionLocked);
      pos = writeInt(data, pos, hintCount);

      for(n = 0; n < listItems.length; ++n) {
         pos = writeInt(data, pos, listItems[n]);
      }

      data[pos++] = mapWindowX;
      data[pos++] = mapWindowY;
      data[pos++] = actionCounter;
      writeBoolean(data, pos, cursorVisible);

      // Any exception from the write is caught and dropped, so the caller never learns whether the
      // record was stored. gameSaved has already been set by then.
      try {
         RecordStore.writeRecord(data, "w");
      } catch (Exception e) {
         ;
      }
   }

    /**
     * Reads record "w" back in saveState's order into arrays that must already exist at their
     * saved lengths, from loadLevel and resetState. Any exception stops the read and keeps
     * whatever was read up to that point.
     */
    public final static void loadSettings() {
        readOffset = 0;
        try {
            byte[] buffer;
            blinkMessage = readBoolean(buffer = RecordStore.load("w"));
            saveVersion = buffer[readOffset++];
            GameAssets.gameMode = buffer[readOffset++];
            GameAssets.gameScore = readInt(buffer);
            bonusTimer = readInt(buffer);
            finalTargetMarked = readBoolean(buffer);
            finalQuotaMet = readBoolean(buffer);
            for (int index = 0; index < claimedCells.length; index++) {
                claimedCells[index] = readInt(buffer);
            }
            for (int index = 0; index < claimedCellTimers.length; index++) {
                claimedCellTimers[index] = buffer[readOffset++];
            }
            for (int index = 0; index < claimedEntities.length; index++) {
                claimedEntities[index] = readInt(buffer);
            }
            for (int index = 0; index < claimedEntityTimers.length; index++) {
                claimedEntityTimers[index] = buffer[readOffset++];
            }
            typeZeroUnitNoticed = readBoolean(buffer);
            typeFourUnitNoticed = readBoolean(buffer);
            finalStage = readBoolean(buffer);
            bonusTriggered = readBoolean(buffer);
            leadersGone = readBoolean(buffer);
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
            for (int index = 0; index < ambushCells.length; index++) {
                ambushCells[index] = readShort(buffer);
            }
            collectedSoFar = readInt(buffer);
            for (int index = 0; index < keyBuffer.length; index++) {
                keyBuffer[index] = buffer[readOffset++];
            }
            secondaryGoalMet = readBoolean(buffer);
            stage = buffer[readOffset++];
            primaryGoalMet = readBoolean(buffer);
            headByte = buffer[readOffset++];
            homeY = buffer[readOffset++];
            firstStepNoticed = readBoolean(buffer);
            unitPhaseNoticed = readBoolean(buffer);
            fieldFourNoticed = readBoolean(buffer);
            fieldTwoOrFourNoticed = readBoolean(buffer);
            fieldZeroOrOneNoticed = readBoolean(buffer);
            kindFourEntityNoticed = readBoolean(buffer);
            ambushWarned = readBoolean(buffer);
            kindSixNoticed = readBoolean(buffer);
            exitSeen = readBoolean(buffer);
            bonusSeen = readBoolean(buffer);
            flagT = readBoolean(buffer);
            campWarned = readBoolean(buffer);
            kindThreeNoticed = readBoolean(buffer);
            kindZeroNoticed = readBoolean(buffer);
            kindOneNoticed = readBoolean(buffer);
            flagY = readBoolean(buffer);
            firstLootNoticed = readBoolean(buffer);
            typeZeroDayNoticed = readBoolean(buffer);
            typeZeroNightNoticed = readBoolean(buffer);
            fieldTwoOrFourHintShown = readBoolean(buffer);
            supplyHintFollowUp = readBoolean(buffer);
            campHintShown = readBoolean(buffer);
            typeTwoHintShown = readBoolean(buffer);
            unitHintShown = readBoolean(buffer);
            fieldFourHintShown = readBoolean(buffer);
            typeOneHintShown = readBoolean(buffer);
            kindSixHintShown = readBoolean(buffer);
            kindZeroHintShown = readBoolean(buffer);
            supplyHintShown = readBoolean(buffer);
            gatesClosed = readBoolean(buffer);
            animateEffects = readBoolean(buffer);
            terrainOverride = readBoolean(buffer);
            limitedActions = readBoolean(buffer);
            extraX = readInt(buffer);
            gamePhase = readInt(buffer);
            phaseNotified = readBoolean(buffer);
            for (int index = 0; index < board.length; index++) {
                board[index] = buffer[readOffset++];
            }
            cursorX = buffer[readOffset++];
            cursorY = buffer[readOffset++];
            cellCols = buffer[readOffset++];
            cellRows = buffer[readOffset++];
            facing = buffer[readOffset++];
            angleDegrees = readInt(buffer);
            dayCounter = readInt(buffer);
            moveCount = angleDegrees;
            flagWait = false;
            dayPhase = buffer[readOffset++];
            for (int index = 0; index < entityTypes.length; index++) {
                entityTypes[index] = buffer[readOffset++];
            }
            // These reads use entityTypes.length, so entityX through cellUsed must be at least that
            // long. The stored data holds that many entries for each array.
            for (int index = 0; index < entityTypes.length; index++) {
                entityX[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                entityY[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                entityPrevX[index] = buffer[readOffset++];
            }
            for (int index = 0; index < entityTypes.length; index++) {
                entityPrevY[index] = buffer[readOffset++];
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
            // cellPosX through cellSubC are read with cellKinds.length entries each.
            for (int index = 0; index < cellKinds.length; index++) {
                cellPosX[index] = buffer[readOffset++];
            }
            for (int index = 0; index < cellKinds.length; index++) {
                cellPosY[index] = buffer[readOffset++];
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
            playerHealth = readInt(buffer);
            canCancel = readBoolean(buffer);
            actionIndex = buffer[readOffset++];
            correctSlot = buffer[readOffset++];
            selectionLocked = readBoolean(buffer);
            hintCount = readInt(buffer);
            for (int index = 0; index < listItems.length; index++) {
                listItems[index] = readInt(buffer);
            }
            mapWindowX = buffer[readOffset++];
            mapWindowY = buffer[readOffset++];
            actionCounter = buffer[readOffset++];
            cursorVisible = readBoolean(buffer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a new game: clears the goals, flags and queues, seeds the sky noise, and sets health
     * to 100. The menu starts as one pair (22, 6) plus the end-turn entry, and the clock starts at
     * hour 0 of day 0 with angleDegrees 12. The entity and map arrays still come from loadLevel.
     */
    public static final void resetState() {
        gameWon = false;
        battleOver = false;
        blinkMessage = false;
        flagWait = false;
        animateEffects = false;
        bonusTimer = 0;
        typeZeroDayNoticed = false;
        typeZeroNightNoticed = false;
        firstLootNoticed = false;
        finalTargetMarked = false;
        finalQuotaMet = false;
        spawnTimer = randomInRange(5, 100, random);
        specialActive = 0;
        typeZeroUnitNoticed = false;
        typeFourUnitNoticed = false;
        finalStage = false;
        bonusTriggered = false;
        leadersGone = false;
        turnEnding = false;
        turnFlashDone = false;
        fieldTwoOrFourHintShown = false;
        supplyHintFollowUp = false;
        campHintShown = false;
        typeTwoHintShown = false;
        unitHintShown = false;
        fieldFourHintShown = false;
        typeOneHintShown = false;
        kindSixHintShown = false;
        kindZeroHintShown = false;
        supplyHintShown = false;
        gatesClosed = false;
        kindSixNoticed = false;
        selectedIndex = -1;
        firstStepNoticed = false;
        unitPhaseNoticed = false;
        collectedSoFar = 0;
        fieldFourNoticed = false;
        exitSeen = false;
        ambushWarned = false;
        fieldTwoOrFourNoticed = false;
        fieldZeroOrOneNoticed = false;
        kindFourEntityNoticed = false;
        bonusSeen = false;
        flagT = false;
        campWarned = false;
        kindThreeNoticed = false;
        kindZeroNoticed = false;
        kindOneNoticed = false;
        flagY = false;
        limitedActions = false;
        stage = 0;
        secondaryGoalMet = false;
        primaryGoalMet = false;
        // All three key slots start empty, at -1.
        keyBuffer = new byte[3];
        byte[] keyRef = keyBuffer;
        byte[] keyRef2 = keyBuffer;
        keyBuffer[2] = -1;
        keyRef2[1] = -1;
        keyRef[0] = -1;
        phaseNotified = false;
        actionCounter = 0;
        gamePhase = 0;
        noiseTable = new byte[200];
        noiseMask = new byte[100];
        for (int index = 0; index < noiseTable.length; index += 2) {
            noiseTable[index] = (byte) randomInRange(-127, 127, random);
            // Starting heights are spread from 0 to 127, and every entry starts with mask 1, so no
            // early rain.
            noiseTable[index + 1] = (byte) randomInRange(0, 127, random);
            noiseMask[index >> 1] = 1;
        }
        boardWidth = 81;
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

        messageCount = 0;
        for (int index = 0; index < messageIds.length; index++) {
            messageIds[index] = -1;
            messageArgs[index] = -1;
            labelTexts[index] = null;
        }
        actionCodes = new byte[50];
        for (int index = 0; index < actionCodes.length; index++) {
            actionCodes[index] = 69;
        }
        actionCodes[0] = 22;
        actionCodes[1] = 6;
        correctSlot = 1;
        saveVersion = 0;
        showTileStatus((byte) 23, (byte) 1);
        facing = 0;
        angleDegrees = 12;
        moveCount = 12;
        dayCounter = (angleDegrees - 12) / 24;
        dayPhase = 0;
        candidateCells = new byte[4];
        attackCountsA = new byte[4];
        attackCountsB = new byte[4];
        fadeIn = false;
        playerHealth = 100;
        fadeIn = false;
        isUnitSelected = false;
        pendingIndex = -1;
        pendingTrack = -1;
    }

    /**
     * Turn handling and the menu are skipped while gamePhase is 8. Tile events and actor checks
     * run only when gamePhase is -1 and skipReset is false. Neighbour counts, rendering and the
     * flush always run.
     */
    public static final void refreshScreen(boolean skipReset) {
        if (gamePhase != 8) {
            if (pendingTrack == -1) {
                announceTurn();
            } else {
                Menu.open(pendingTrack, -1);
            }
        }
        if (gamePhase == -1 && !skipReset) {
            dirtyFlag = false;
            processTileEvents();
            checkActors();
        }

        incrementNeighborCounts();
        renderFrame(screenGraphics);
        Game.canvas.flush();
    }

    /**
     * Loads the sound or screen group only when the id changes. -1 is ignored.
     */
    private static void setScreen(int screen) {
        if (screen != -1 && screen != pendingTrack) {
            pendingTrack = screen;
            RecordStore.loadGroup(27, Game.canvas);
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
     * moves the later messages up one slot, so that addMessage appends after the last of them,
     * and decrements the count.
     */
    public final static void removeMessage() {
        if (messageCount > 0) {
            int index;
            messageCount--;
            for (index = 0; index < messageIds.length && messageIds[index] < 0; index++) {
            }
            for (; index < messageIds.length - 1; index++) {
                messageIds[index] = messageIds[index + 1];
                messageArgs[index] = messageArgs[index + 1];
                labelTexts[index] = labelTexts[index + 1];
            }
            messageIds[index] = -1;
            messageArgs[index] = -1;
            labelTexts[index] = null;
            // When the queue empties, gamePhase advances from 5 to 6 or from 7 to 8.
            // phaseNotified is cleared so the new phase is announced.
            if (messageCount == 0 && gamePhase == 5) {
                gamePhase = 6;
                phaseNotified = false;
            } else if (messageCount == 0 && gamePhase == 7) {
                gamePhase = 8;
                phaseNotified = false;
            }
            if (playerHealth <= 0) {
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
     * Passes the first occupied slot to Game.showMessage without removing it, so update shows it
     * on each call until removeMessage takes it out. Showing message 152 starts the fade.
     */
    private static void popMessage() {
        if (messageCount > 0) {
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
     * Appends at slot messageCount. Once the queue is full, messageCount stops growing, so each
     * further message overwrites that last slot.
     */
    private static void addMessage(int messageId, String[] labels, int argument) {
        if (messageCount == messageIds.length) {
            messageCount--;
        }
        messageIds[messageCount] = messageId;
        messageArgs[messageCount] = argument;
        labelTexts[messageCount] = labels;
        messageCount++;
    }

    // Steps along two edges, (x1,y1)->(x2,y2) and (x3,y3)->(x4,y4), with Bresenham and draws the span
    // between them, shaded from darkColor to brightColor over startY..endY.
    private static void drawShadedLine(int divisions, int startY, int endY, int darkColor, int brightColor,
            int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
            Graphics g, int pixelSkipA, boolean dither) {
        // Colour steps are in 8.8 per row across the band height. With red 0 at the top, red 255
        // at the bottom and a span of 51, stepR is (255 << 8) / 51 = 1280, so red grows by 5 per
        // row.
        int leftStartX = x1;
        int leftEndX = x2;
        int rightStartX = x3;
        int rightEndX = x4;
        int leftDy = y2 - y1;
        int leftDx = x2 - x1;
        int rightDy = y4 - y3;
        int rightDx = x4 - x3;
        int firstY = y1;
        int span = Math.abs(endY - startY);
        int totalLines = divisions;
        int mR = (darkColor & 0xff0000) >> 16;
        int mG = (darkColor & 0xff00) >> 8;
        int mB = darkColor & 0xff;
        int cR = (brightColor & 0xff0000) >> 16;
        int cG = (brightColor & 0xff00) >> 8;
        int cB = brightColor & 0xff;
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
        while (true) {
            // Both edges moved to a new row: draw the span for this row
            if (leftStepped && rightStepped) {
                pixelSkipA--;
                int offset = totalLines - divisions + firstY - startY;
                int rawRed = mR + (stepR * offset >> 8);
                int rawGreen = mG + (stepG * offset >> 8);
                int rawBlue = mB + (stepB * offset >> 8);
                int red = clampUnsigned(rawRed);
                int green = clampUnsigned(rawGreen);
                int blue = clampUnsigned(rawBlue);
                if (pixelSkipA <= 0) {
                    g.setColor(red, green, blue);
                    g.drawLine(x1, y1, x3, y3);
                    if (y1 == colorLimit) {
                        accentRed = red;
                        accentGreen = green;
                        accentBlue = blue;
                    }
                }
                leftStepped = false;
                rightStepped = false;
                // The upper sky band (startY 46) gets four streaks per row, with brightness
                // varying by plus or minus 5 percent, for texture.
                if (startY == canvasHeight * 70 / 100) {
                    int savedRed = red;
                    int savedGreen = green;
                    int savedBlue = blue;
                    for (int pass = 0; pass < 4; pass++) {
                        int randPercent = randomInRange(95, 105, effectRandom);
                        int shadeRed = clampUnsigned(red * randPercent / 100);
                        int shadeGreen = clampUnsigned(green * randPercent / 100);
                        int shadeBlue = clampUnsigned(blue * randPercent / 100);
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
                // Ground cells get darker slanted side edges. The 57-row cursor cell also places
                // decorative sprites with an 80 in 101 chance per try: three tries with no slanted
                // edge, two with one, one with two.
                if (Game.effectsLevel != 0 && dither && pixelSkipA <= 0) {
                    int darkRed = clampUnsigned(red - (red >> 2));
                    int darkGreen = clampUnsigned(green - (green >> 2));
                    int darkBlue = clampUnsigned(blue - (blue >> 2));
                    int depth = y1 - canvasHeight + (y1 - canvasHeight >> 1);
                    int slant = (depth + randomInRange(0, depth >> 3, effectRandom)) / 5;
                    g.setColor(darkRed, darkGreen, darkBlue);
                    if (leftStartX != leftEndX) {
                        g.drawLine(x1, y1, x1 + slant, y3);
                    }
                    if (rightStartX != rightEndX) {
                        g.drawLine(x3 - slant, y1, x3, y3);
                    }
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
                // divisions counts the rows still to process, including the skipped ones.
                if (--divisions <= 0) {
                    return;
                }
            }
            // Each edge steps along its line until it has moved one row, so both edges always
            // report the same row before the next span is drawn.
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

   private static void drawScaledLine(int layer, int frameIndex, int offsetX, int offsetY, int ballistaRate, int cellX, int cellY, int tableIndex, int scale, int extra, int frameWidth, int frameHeight, int rotation, Graphics graphics, int boardX, int boardY, int shapeIndex, int scaleMultiplier, int magnitude, int colorIndex) {
      // Picks the corner values for the open side of the cell: straight facings use
      // GameAssets.straightCorners, diagonal ones diagonalCorners, both indexed by slot. Values 0
      // and 2 are the left edge's top and bottom x, values 1 and 3 the right edge's, each a
      // percentage of scaleMultiplier added to cellX or tableIndex. 25 percent of 132 gives 33.
      int side = findOpenSide(boardX, boardY);
      int endX;
      int endY;
      int startX;
      int startY;
      // straight views use the plain offsets, diagonal views the rotated ones
      if (facing == 0 || facing == 4 || facing == 2 || facing == 6) {
         endX = cellX + (GameAssets.straightCorners[shapeIndex][side * 4 + 1] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         endY = tableIndex + (GameAssets.straightCorners[shapeIndex][side * 4 + 3] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         startX = cellX + (GameAssets.straightCorners[shapeIndex][side * 4] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         startY = tableIndex + (GameAssets.straightCorners[shapeIndex][side * 4 + 2] * 10 * 256 / 1000 * scaleMultiplier >> 8);
      } else {
         endX = cellX + (GameAssets.diagonalCorners[shapeIndex][side * 4 + 1] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         endY = tableIndex + (GameAssets.diagonalCorners[shapeIndex][side * 4 + 3] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         startX = cellX + (GameAssets.diagonalCorners[shapeIndex][side * 4] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         startY = tableIndex + (GameAssets.diagonalCorners[shapeIndex][side * 4 + 2] * 10 * 256 / 1000 * scaleMultiplier >> 8);
      }

      drawShadedLine(layer, frameIndex, offsetX, offsetY, ballistaRate, startX, cellY, startY, scale, endX, frameWidth, endY, rotation, graphics, colorIndex, true);
   }

   /**
    * Side index for the corner tables, from which view-relative neighbours are terrain 7. Left and
    * right give 3, left alone gives 2, right alone gives 1, anything else gives 0.
    */
   private static int findOpenSide(int x, int y) {
      int side = 0;
      if (isNeighborOfKind(7, (byte)x, (byte)y, 6)) {
         if (isNeighborOfKind(7, (byte)x, (byte)y, 2)) {
            side = 3;
         } else {
            side = 2;
         }
      } else if (isNeighborOfKind(7, (byte)x, (byte)y, 2)) {
         side = 1;
      } else if (isNeighborOfKind(7, (byte)x, (byte)y, 0)) {
         side = 0;
      } else if (isNeighborOfKind(7, (byte)x, (byte)y, 4)) {
         side = 0;
      }

      return side;
   }

   /**
    * Directions 0, 2, 4 and 6 are up, right, down and left. Odd directions leave the step at zero,
    * so the cell itself is tested. The step is turned to follow the view set by facing.
    */
   private static boolean isNeighborOfKind(int kind, byte x, byte y, int direction) {
      int dx = 0;
      int dy = 0;
      switch(direction) {
      case 0:
         dy = -1;
         break;
      case 2:
         dx = 1;
         break;
      case 4:
         dy = 1;
         break;
      case 6:
         dx = -1;
      case 1:
      case 3:
      case 5:
      default:
         break;
      }

      // Straight facings rotate the step: at facing 2, left (dx -1) turns into a step of dy -1 on
      // the board.
      switch(facing) {
      case 0:
         if (readCellBits((byte)(x + dx), (byte)(y + dy), 0, 7) == kind) {
            return true;
         }

         return false;
      case 2:
         if (readCellBits((byte)(x - dy), (byte)(y + dx), 0, 7) == kind) {
            return true;
         }

         return false;
      case 4:
         if (readCellBits((byte)(x - dx), (byte)(y - dy), 0, 7) == kind) {
            return true;
         }

         return false;
      case 6:
         if (readCellBits((byte)(x + dy), (byte)(y - dx), 0, 7) == kind) {
            return true;
         }

         return false;
      default:
         // diagonal views: the step is taken in the rotated layout and mapped back to the board
         byte originX = 0;
         byte originY = 0;
         byte[][] cellLayout = (byte[][])null;
         byte[][] rotatedLayout = (byte[][])null;
         switch(facing) {
         case 1:
            originX = 1;
            originY = 3;
            rotatedLayout = GameAssets.rotatedLayout1;
            cellLayout = GameAssets.cellLayout1;
            break;
         case 2:
         case 4:
         case 6:
         default:
            break;
         case 3:
            originX = 1;
            originY = 1;
            rotatedLayout = GameAssets.rotatedLayout3;
            cellLayout = GameAssets.cellLayout3;
            int swap = dx;
            dx = -dy;
            dy = swap;
            break;
         case 5:
            originX = 3;
            originY = 1;
            rotatedLayout = GameAssets.rotatedLayout5;
            cellLayout = GameAssets.cellLayout5;
            dx = -dx;
            dy = -dy;
            break;
         case 7:
            originX = 3;
            originY = 3;
            rotatedLayout = GameAssets.rotatedLayout7;
            cellLayout = GameAssets.cellLayout7;
            swap = dx;
            dx = dy;
            dy = -swap;
         }

         // Diagonal facings look the cell's label up in cellLayout, find that label in
         // rotatedLayout, take the step there, and map the label they reach back to cellLayout.
         // The sign of the difference becomes the board step. x and y must lie within the layout
         // around the cursor.
         int localX = x - cursorX + originX;
         int localY = y - cursorY + originY;
         byte label = cellLayout[localY][localX];
         int row = 0;
         int col = 0;
         boolean found = false;

         for(row = 0; row < rotatedLayout.length; ++row) {
            for(col = 0; col < rotatedLayout[0].length; ++col) {
               if (label == rotatedLayout[row][col]) {
                  found = true;
                  break;
               }
            }

            if (found) {
               break;
            }
         }

         byte targetLabel = rotatedLayout[row + dy][col + dx];
         int targetX = -1;
         int targetY = -1;
         boolean targetFound = false;

         for(int gridRow = 0; gridRow < cellLayout.length; ++gridRow) {
            for(int gridCol = 0; gridCol < cellLayout[0].length; ++gridCol) {
               if (targetLabel == cellLayout[gridRow][gridCol]) {
                  targetX = gridCol;
                  targetY = gridRow;
                  targetFound = true;
                  break;
               }
            }

            if (targetFound) {
               break;
            }
         }

         int stepX;
         if (targetX > localX) {
            stepX = 1;
         } else if (targetX < localX) {
            stepX = -1;
         } else {
            stepX = 0;
         }

         int stepY;
         if (targetY > localY) {
            stepY = 1;
         } else if (targetY < localY) {
            stepY = -1;
         } else {
            stepY = 0;
         }

         if (readCellBits((byte)(x + stepX), (byte)(y + stepY), 0, 7) == kind) {
            return true;
         }

         return false;
      }
   }

   /**
    * Clamps a colour channel to 0..255.
    */
   private static int clampUnsigned(int value) {
      if (value > 255) {
         value = 255;
      } else if (value < 0) {
         value = 0;
      }

      return value;
   }

   /**
    * Reads resource 59 as width and height, start cell, one big-endian 16-bit word per cell,
    * entities (two bytes each: group and type, then health and gridG, one nibble each), map
    * objects and effects (three bytes each: kind, x, y), and the script points. It then adds a
    * leader and four members for every kind-5 object.
    */
   public static final void loadLevel() {
      int pos = 0;
      SpriteDraw.load(59);
      byte[] data = (byte[])SpriteDraw.getData(59);
      mapWidth = data[pos++];
      mapHeight = data[pos++];
      cursorX = data[pos++];
      cursorY = data[pos++];
      extraX = cursorY;
      shortBuffer = new short[mapWidth * mapHeight];
      board = new byte[mapWidth * mapHeight];
      int groundCount = 0;
      int obstacleCount = 0;
      byte goalCount = 0;
      int freeIndex = 0;

      for(int cell = 0; cell < shortBuffer.length; ++cell) {
         shortBuffer[cell] = (short)(((data[pos++] & 255) << 8) + (data[pos++] & 255));
         board[cell] = 0;
         // the top three bits of a tile hold its type
         int tileType;
         // Cells on fields 0 and 1 size cellListA and the free-cell pool. Fields 2 and 4 size
         // cellListB.
         if ((tileType = (shortBuffer[cell] & '\uE000') >> 13) == 1 || tileType == 0) {
            ++groundCount;
         } else if (tileType == 2 || tileType == 4) {
            ++obstacleCount;
         }
      }

      cellListA = new short[groundCount];
      cellListB = new short[obstacleCount];
      short[] freeCells = new short[groundCount];

      int i;
      for(i = 0; i < shortBuffer.length; ++i) {
         int tileType;
         if ((tileType = (shortBuffer[i] & '\uE000') >> 13) == 1 || tileType == 0) {
            freeCells[freeIndex++] = (short)i;
         }
      }

      blockTiles = new short[3];
      cellListC = new short[3];
      ambushCells = new short[7];

      for(i = 0; i < cellListA.length; ++i) {
         cellListA[i] = -1;
      }

      for(i = 0; i < cellListB.length; ++i) {
         cellListB[i] = -1;
      }

      for(i = 0; i < blockTiles.length; ++i) {
         blockTiles[i] = -1;
      }

      for(i = 0; i < cellListC.length; ++i) {
         cellListC[i] = -1;
      }

      for(i = 0; i < ambushCells.length; ++i) {
         ambushCells[i] = -1;
      }

      byte entityCount;
      // Fifteen spare entries hold the tower groups, five entities each, so a level holds at most
      // three kind-5 objects.
      cellUsed = new boolean[(entityCount = data[pos]) + 15];
      entityX = new byte[entityCount + 15];
      entityY = new byte[entityCount + 15];
      entityPrevX = new byte[entityCount + 15];
      entityPrevY = new byte[entityCount + 15];
      entityHealth = new byte[entityCount + 15];
      gridG = new byte[entityCount + 15];
      entityGroups = new byte[entityCount + 15];
      entityTypes = new byte[entityCount + 15];
      ++pos;

      for(i = 0; i < entityCount; ++i) {
         // A first byte of 35 gives group 2 and type 3.
         entityGroups[i] = (byte)((data[pos] & 255) >> 4);
         entityTypes[i] = (byte)(data[pos++] & 15);
         entityHealth[i] = (byte)((data[pos] & 255) >> 4);
         gridG[i] = (byte)(data[pos++] & 15);
         cellUsed[i] = true;
         placeEntityRandomly(i);
      }

      byte cellCount;
      cellKinds = new byte[cellCount = data[pos++]];
      cellPosX = new byte[cellCount];
      cellPosY = new byte[cellCount];
      cellStates = new byte[cellCount];
      cellSubC = new byte[cellCount];

      for(i = 0; i < cellCount; ++i) {
         cellKinds[i] = data[pos++];
         cellPosX[i] = data[pos++];
         cellPosY[i] = data[pos++];
         cellStates[i] = 0;
         if (cellKinds[i] == 7) {
            headByte = cellPosX[i];
            homeY = cellPosY[i];
         } else if (cellKinds[i] == 2) {
            lastIndex = i;
         } else if (cellKinds[i] == 1) {
            ++goalCount;
         }
      }

      cellListE = new short[goalCount];

      for(i = 0; i < cellListE.length; ++i) {
         cellListE[i] = -1;
      }

      for(i = 0; i < cellCount; ++i) {
         if (cellKinds[i] == 1 && cellPosX[i] == headByte && cellPosY[i] == homeY) {
            cellStates[i] = 1;
         }
      }

      byte effectCount;
      effectKind = new byte[effectCount = data[pos++]];
      effectX = new byte[effectCount];
      effectY = new byte[effectCount];
      effectState = new byte[effectCount];

      for(i = 0; i < effectCount; ++i) {
         effectKind[i] = data[pos++];
         effectX[i] = data[pos++];
         effectY[i] = data[pos++];
         effectState[i] = 1;
         int tileType;
         // effects placed on open ground are moved to a random free cell
         if ((tileType = readCellBits(effectX[i], effectY[i], 13, 57344)) == 0 || tileType == 1) {
            int pick;
            do {
               pick = randomInRange(0, groundCount - 1, random);
            } while(freeCells[pick] == -1);

            effectX[i] = (byte)(freeCells[pick] % mapWidth);
            effectY[i] = (byte)(freeCells[pick] / mapWidth);
            freeCells[pick] = -1;
         }
      }

      byte scriptCount = data[pos++];
      pointCount = data[pos++];
      // A zero count means 20. The script block holds scriptCount * 8 directions * pointCount * 3
      // bytes; for example, 2 scripts at 20 give 960 bytes.
      if (pointCount == 0) {
         pointCount = 20;
      }

      int dataIndex = 0;
      if (scriptCount > 0) {
         dataBytes = new byte[scriptCount * 8 * pointCount * 3];

         for(int script = 0; script < scriptCount; ++script) {
            for(int dir = 0; dir < 8; ++dir) {
               for(int step = 0; step < pointCount * 3; ++step) {
                  dataBytes[dataIndex++] = data[pos++];
               }
            }
         }
      }

      SpriteDraw.release(59);
      int towerCount = 0;

      for(i = 0; i < cellKinds.length; ++i) {
         if (cellKinds[i] == 5) {
            towerCount++;
         }
      }

      int[] towerGroups = new int[towerCount];

      for(i = 0; i < towerGroups.length; ++i) {
         towerGroups[i] = -1;
      }

      int towerIndex = 0;

      for(i = 0; i < cellKinds.length; ++i) {
         if (cellKinds[i] == 5) {
            towerGroups[towerIndex] = readCellBits(cellPosX[i], cellPosY[i], 9, 7680);
            towerIndex++;
         }
      }

      // each tower gets a leader entity followed by four members
      for(i = 0; i < towerGroups.length; ++i) {
         // Leaders start with 4 health and members with 1. Both are placed first, then moved onto
         // the nearest kind-5 object of their group.
         int base = entityCount + i * 5;
         cellUsed[base] = true;
         entityGroups[base] = (byte)towerGroups[i];
         entityHealth[base] = 4;
         gridG[base] = 0;
         entityTypes[base] = 4;
         placeEntityRandomly(base);
         findNearestCell(base, 5);
         // findNearestCell reports its result through lastFoundIndex, so it must be called before
         // these reads.
         entityX[base] = (byte)lastFoundIndex[0];
         entityY[base] = (byte)lastFoundIndex[1];

         for(int member = 1; member < 5; ++member) {
            cellUsed[base + member] = true;
            entityGroups[base + member] = (byte)towerGroups[i];
            entityHealth[base + member] = 1;
            gridG[base + member] = 0;
            entityTypes[base + member] = 5;
            placeEntityRandomly(base + member);
            findNearestCell(base + member, 5);
            entityX[base + member] = (byte)lastFoundIndex[0];
            entityY[base + member] = (byte)lastFoundIndex[1];
         }
      }

      System.gc();
   }

   /**
    * Adds an open or enclosed cell to cellListA or cellListB once. Field 3 and cells below the map
    * are ignored.
    */
   private static void registerCell(byte x, byte y) {
      int tileType;
      if ((tileType = readCellBits(x, y, 13, 57344)) == 3 || tileType == -1) {
         return;
      }

      if (isCellRegistered(x, y)) {
         return;
      }

      int i;
      if (tileType == 1 || tileType == 0) {
         for(i = 0; i < cellListA.length; ++i) {
            if (cellListA[i] == -1) {
               cellListA[i] = (short)(x + y * mapWidth);
               break;
            }
         }
      } else if (tileType == 2 || tileType == 4) {
         for(i = 0; i < cellListB.length; ++i) {
            if (cellListB[i] == -1) {
               cellListB[i] = (short)(x + y * mapWidth);
               break;
            }
         }
      }

   }

   /**
    * Like registerCell but for ambushCells, with no tile-type check. It holds at most seven cells,
    * and duplicates are skipped.
    */
   private static void registerCellF(byte x, byte y) {
      if (isCellInListF(x, y)) {
         return;
      }

      for(int i = 0; i < ambushCells.length; ++i) {
         if (ambushCells[i] == -1) {
            ambushCells[i] = (short)(x + y * mapWidth);
            break;
         }
      }

   }

   /**
    * Lists the cursor cell under the object kind, once. The first kind-5 cell requests scene 1.
    */
   private static void registerCursorCell(int kind) {
      if (!isCellListed(cursorX, cursorY, kind)) {
         int i;
         if (kind == 5) {
            for(i = 0; i < blockTiles.length; ++i) {
               if (blockTiles[i] == -1) {
                  blockTiles[i] = (short)(cursorX + cursorY * mapWidth);
                  if (i == 0) {
                     nextPhase = 1;
                  }
                  break;
               }
            }
         } else if (kind == 6) {
            for(i = 0; i < cellListC.length; ++i) {
               if (cellListC[i] == -1) {
                  cellListC[i] = (short)(cursorX + cursorY * mapWidth);
                  break;
               }
            }
         } else if (kind == 1) {
            for(i = 0; i < cellListE.length; ++i) {
               if (cellListE[i] == -1) {
                  cellListE[i] = (short)(cursorX + cursorY * mapWidth);
                  return;
               }
            }
         }

      }
   }

   /**
    * True when the cell is already in the list that its field selects.
    */
   private static boolean isCellRegistered(byte x, byte y) {
      int tileType;
      if ((tileType = readCellBits(x, y, 13, 57344)) == 3 || tileType == -1) {
         return false;
      }

      int i;
      if (tileType == 1 || tileType == 0) {
         for(i = 0; i < cellListA.length; ++i) {
            if (cellListA[i] == (short)(x + y * mapWidth)) {
               return true;
            }
         }
      } else if (tileType == 2 || tileType == 4) {
         for(i = 0; i < cellListB.length; ++i) {
            if (cellListB[i] == (short)(x + y * mapWidth)) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean isCellInListF(byte x, byte y) {
      for(int i = 0; i < ambushCells.length; ++i) {
         if (ambushCells[i] == (short)(x + y * mapWidth)) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when the cell is in the list for that object kind.
    */
   private static boolean isCellListed(int x, int y, int kind) {
      int i;
      if (kind == 5) {
         for(i = 0; i < blockTiles.length; ++i) {
            if (blockTiles[i] == (short)(x + y * mapWidth)) {
               return true;
            }
         }
      } else if (kind == 6) {
         for(i = 0; i < cellListC.length; ++i) {
            if (cellListC[i] == (short)(x + y * mapWidth)) {
               return true;
            }
         }
      } else if (kind == 1) {
         for(i = 0; i < cellListE.length; ++i) {
            if (cellListE[i] == (short)(x + y * mapWidth)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * A sprite group is a list of x offset, y offset and sprite id triples. Groups 11 to 14 swap
    * ids 206 to 210 for night versions 216 to 220 during hours 20 to 4, and for 211 to 215 at dawn
    * and dusk.
    */
   public static final void drawSpriteGroup(int x, int y, int groupIndex, Graphics graphics) {
      for(int index = 0; index < GameAssets.spriteGroups[groupIndex].length; index += 3) {
         short spriteId = GameAssets.spriteGroups[groupIndex][index + 2];
         // these groups switch between night, day and dusk sprites by the hour
         if (groupIndex == 11 || groupIndex == 12 || groupIndex == 13 || groupIndex == 14) {
            if (spriteId == 206) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = 216;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = 206;
               } else {
                  spriteId = 211;
               }
            } else if (spriteId == 207) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = 217;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = 207;
               } else {
                  spriteId = 212;
               }
            } else if (spriteId == 208) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = 218;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = 208;
               } else {
                  spriteId = 213;
               }
            } else if (spriteId == 209) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = 219;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = 209;
               } else {
                  spriteId = 214;
               }
            } else if (spriteId == 210) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = 220;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = 210;
               } else {
                  spriteId = 215;
               }
            } else if (spriteId == -1) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = -1;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = -1;
               } else {
                  spriteId = -1;
               }
            } else if (spriteId == -1) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = -1;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = -1;
               } else {
                  spriteId = -1;
               }
            } else if (spriteId == -1) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = -1;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = -1;
               } else {
                  spriteId = -1;
               }
            } else if (spriteId == -1) {
               if (dayPhase >= 20 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4) {
                  spriteId = -1;
               } else if (dayPhase >= 8 && dayPhase <= 11 || dayPhase >= 12 && dayPhase <= 16) {
                  spriteId = -1;
               } else {
                  spriteId = -1;
               }
            }
         }

         SpriteDraw.drawSprite(x + GameAssets.spriteGroups[groupIndex][index], y + GameAssets.spriteGroups[groupIndex][index + 1], spriteId, graphics);
      }

   }

   /**
    * Creates the rain and bullet emitters and the 150-entry splash arrays. The loops that index
    * the splash arrays run to rainStreaks.capacity or rainStreaks.lastIndex. Bullets start at
    * frame 255.
    */
   public final void initBoard() {
      rainStreaks = new ParticleEmitter(150, 0, 0, 0, 0, 0, true);
      rainDots = new ParticleEmitter(300, 0, 0, 0, 0, 0, false);
      bullets = new ParticleEmitter(80, 0, 8, 0, 0, 0, false);
      bulletFrames = new short[80];

      for(int i = 0; i < 80; ++i) {
         bulletFrames[i] = 255;
      }

      rainSpawnTimer = 0;
      splashX = new int[150];
      splashY = new int[150];
      splashSize = new int[150];
      splashGrowth = new byte[150];
      rainState = 0;
   }

    private static void updateAnimation(int elapsed) {
        // rainState is the effect state: 0 off, 1 steady at full strength, 2 ramping up, 3
        // ramping down, 4 choosing a drift and then going steady.
        switch (rainState) {
            case 1:
                rainStrength = 150;
                break;
            case 2:
                // rainRampTimer collects elapsed ticks here, and rainStrength rises by one step
                // each time more than 40 have built up, until it reaches 150.
                rainRampTimer += elapsed;
                if (rainRampTimer > 40) {
                    ++rainStrength;
                    rainRampTimer = 0;
                }

                if (rainStrength >= 150) {
                    rainState = 1;
                    rainStrength = 150;
                    rainRampTimer = 0;
                }
                break;
            case 3:
                rainRampTimer += elapsed;
                if (rainRampTimer > 40) {
                    --rainStrength;
                    rainRampTimer = 0;
                }

                // Ramping down ends at strength 0, which switches the effect off, so paintRain
                // draws nothing.
                if (rainStrength <= 0) {
                    rainState = 0;
                }
                break;
            // Works out the sideways drift from windHeading and facing, then holds the rain
            // steady.
            case 4:
                // drift direction (-1, 0 or 1) from the pair of headings
                byte direction = 0;
                pickDirection:
                switch (windHeading) {
                    case 0:
                        switch (facing) {
                            case 1:
                            case 2:
                            case 3:
                                direction = 1;
                                break pickDirection;
                            case 4:
                            default:
                                break pickDirection;
                            case 5:
                            case 6:
                            case 7:
                                direction = -1;
                                break pickDirection;
                        }
                    case 1:
                        switch (facing) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                            case 7:
                                direction = 1;
                                break pickDirection;
                            case 1:
                            case 5:
                            default:
                                break pickDirection;
                        }
                    case 2:
                        switch (facing) {
                            case 0:
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                                direction = 1;
                                break pickDirection;
                            case 2:
                            case 6:
                            default:
                                break pickDirection;
                        }
                    case 3:
                        switch (facing) {
                            case 0:
                            case 1:
                            case 2:
                                direction = -1;
                                break pickDirection;
                            case 3:
                            default:
                                break pickDirection;
                            case 4:
                            case 5:
                            case 6:
                                direction = 1;
                                break pickDirection;
                        }
                    case 4:
                        switch (facing) {
                            case 1:
                            case 2:
                            case 3:
                                direction = -1;
                                break pickDirection;
                            case 4:
                            default:
                                break pickDirection;
                            case 5:
                            case 6:
                            case 7:
                                direction = 1;
                                break pickDirection;
                        }
                    case 5:
                        switch (facing) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                            case 7:
                                direction = -1;
                                break pickDirection;
                            case 1:
                            case 5:
                            default:
                                break pickDirection;
                        }
                    case 6:
                        switch (facing) {
                            case 0:
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                                direction = -1;
                                break pickDirection;
                            case 2:
                            case 6:
                            default:
                                break pickDirection;
                        }
                    case 7:
                        switch (facing) {
                            case 0:
                            case 1:
                            case 2:
                                direction = 1;
                                break pickDirection;
                            case 3:
                            default:
                                break pickDirection;
                            case 4:
                            case 5:
                            case 6:
                                direction = -1;
                                break pickDirection;
                        }
                    case 8:
                    default:
                        break pickDirection;
                }

                // drift is stored in 18.14 fixed point, the small emitter drifts at half speed
                rainStreaks.originX = direction << 14;
                rainDots.originX = direction << 13;
                rainState = 1;
                break;
        }

        if (rainState == 2 || rainState == 3 || rainState == 1) {
            splashTimer += elapsed;
            // Every ring with a stored centre grows by one step about every 60 ticks. paintRain
            // stops drawing it once splashGrowth reaches 6.
            if (splashTimer > 60) {
                splashTimer = 0;

                for (int i = 0; i < rainStreaks.capacity; ++i) {
                    if (splashX[i] != 0 && splashGrowth[i] < 6) {
                        ++splashGrowth[i];
                    }
                }
            }
        }

        // The emitters advance every call. New rain spawns every 200 units, to the left of the
        // screen when the drift is positive and to the right when it is negative.
        rainStreaks.updateParticles(elapsed);
        rainDots.updateParticles(elapsed);
        rainSpawnTimer += elapsed;
        if (rainSpawnTimer > 200) {
            rainSpawnTimer -= 200;
            int drift = rainStreaks.originX >> 14;
            int spawnLeft;
            int spawnRight;
            // the spawn range depends on the drift direction
            if (drift < 0) {
                spawnLeft = -5;
                spawnRight = 269;
            } else if (drift > 0) {
                spawnLeft = -137;
                spawnRight = 137;
            } else {
                spawnLeft = -5;
                spawnRight = 137;
            }

            // The number spawned scales with rainStrength, e.g. 25 * 150 / 100 = 37 main and 75
            // small particles at full strength, none at 0.
            rainStreaks.emitInArea(25 * rainStrength / 100, spawnLeft, -88, spawnRight, 0, -5, 147, 137, 151, 147, 220, 700, 100, true);
            rainDots.emitInArea(50 * rainStrength / 100, spawnLeft, -88, spawnRight, 0, -5, 86, 137, 90, 36, 73, 553, 100, false);
        }

        bullets.updateParticles(elapsed);

        // Bullets draw frame 253 while more than 400 units of lifetime remain, 254 above 200, then
        // 255.
        for (int i = 0; i <= bullets.lastIndex; ++i) {
            if (bullets.lifetimes[i] > 400) {
                bulletFrames[i] = 253;
            } else if (bullets.lifetimes[i] > 200) {
                bulletFrames[i] = 254;
            } else {
                bulletFrames[i] = 255;
            }
        }

    }

    /**
     * Draws rain only outside enclosed areas and special views. Dots are drawn only over terrain
     * 0, 3 or 7. Streak length follows the vertical speed, streaks slant with the drift, and the
     * night hours use the darker colours. Splash rings get the terrain-7 shade.
     */
    private static void paintRain(Graphics graphics) {
        if (rainState != 0 && !animateEffects && !hasFocus && !limitedActions) {
            if(readCellBits(cursorX, cursorY, 13, 57344) != 2 && readCellBits(cursorX, cursorY, 13, 57344) != 4) {
            graphics.setClip(0, 0, 132, 147);
            int terrain;
            if ((terrain = readCellBits(cursorX, cursorY, 0, 7)) == 0 || terrain == 3 || terrain == 7) {
                // darker colours at night
                if (dayPhase >= 19 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4)
                    graphics.setColor(0x111122);
                else
                    graphics.setColor(0x777788);
                for (int i = 0; i <= rainDots.lastIndex; i++) {
                    int x, y;
                    x = rainDots.xPositions[i] >> 14;
                    y = rainDots.yPositions[i] >> 14;
                    graphics.drawLine(x, y - 1, x, y);
                }
            }


            for (int i = 0; i <= rainStreaks.lastIndex; ++i) {
                int x = rainStreaks.xPositions[i] >> 14;
                int y = rainStreaks.yPositions[i] >> 14;
                int length;
                if ((length = rainStreaks.yVelocities[i] >> 14) < 3) {
                    if (dayPhase >= 19 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4)
                        graphics.setColor(0x111122);
                    else
                        graphics.setColor(0x777788);
                } else if (dayPhase >= 19 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4)
                    graphics.setColor(0x222233);
                else
                    graphics.setColor(0x888899);

                graphics.drawLine(x, y, x + (rainStreaks.originX >> 14), y + length);
            }

            for (int i = 0; i <= rainStreaks.lastIndex; ++i) {
                if (splashX[i] != 0 && splashY[i] != 0 && splashGrowth[i] < 6) {
                    graphics.setColor(shadeForTerrain(7, true, false));
                    // The ring's width grows twice as fast as its height as splashGrowth increases.
                    graphics.drawArc(splashX[i] - splashSize[i] - splashGrowth[i], splashY[i] - splashSize[i] - (splashGrowth[i] >> 1), splashGrowth[i] * 2 + splashSize[i], splashGrowth[i] + splashSize[i], 0, 360);
                }
            }
            graphics.setClip(0, 0, 132, 176);
            }
        }
    }

    /**
     * Converts an emitter position from 14-bit fixed point. The ring is kept only when both points
     * 18 pixels to either side lie on the cursor cell's water. Otherwise the slot is cleared.
     */
    public static final void startSplash(int fixedX, int fixedY, int size, int slot) {
        fixedX >>= 14;
        fixedY >>= 14;
        if (isWithinSpan(fixedX + 18, fixedY) && isWithinSpan(fixedX - 18, fixedY)) {
            splashX[slot] = fixedX;
            splashY[slot] = fixedY;
            splashSize[slot] = size >> 1;
        } else {
            splashX[slot] = 0;
            splashY[slot] = 0;
            splashSize[slot] = 0;
            splashGrowth[slot] = 0;
        }
    }

    /**
     * Clears all twenty hit markers and the second-half count.
     */
    private static void resetSpawns() {
        for (int i = 0; i < 20; ++i) {
            pathX[i] = 0;
            pathY[i] = 0;
        }

        lastCount = 0;
    }

    /**
     * Spawns the visuals for one fight event. Kind 0 marks a hit on target col, or for actions 8,
     * 1 and 25 sprays a slanted line of 14 bullets across its box. Kinds 1 and 2 fire up to three
     * diagonal lanes, 18 pixels apart, until x passes 99. Kind 3 drops up to ten markers with
     * three bursts each.
     */
    public static final void spawnWave(int col, byte dir, int range) {
        int baseY;
        int y;
        int baseX;
        int x;
        waveDirection = dir;
        switch (waveDirection) {
            case 0:
                baseY = canvasHeight + 6 + 18 + 28;
                baseX = 66 - ((activeUnitRange + activeUnitMoveRange - 1) * (cellWidth + cellGap) >> 1) + col * (cellWidth + cellGap);
                if (actionCodes[actionIndex * 2] == 8 || actionCodes[actionIndex * 2] == 1 || actionCodes[actionIndex * 2] == 25) {
                    bullets.drag = 18;
                    bullets.originX = 4096;
                    for (int step = (-(cellWidth - 4)) >> 2; step < (cellWidth - 2) >> 2; step++) {
                        bullets.emitCone(1, baseX + (2 * step) + randomInRange(-1, 1, random), baseY + (step) + randomInRange(-1, 1, random), 1, 2, 0, 1, 500, 0);
                    }
                    break;
                }
                // The marker slot is col + (col + 1) * range: col 1 with range 2 uses slot 5.
                // Slots from 10 up are not written.
                if (col + (col + 1) * range < 10) {
                    x = baseX + randomInRange(-cellWidth >> 2, cellWidth >> 2, random);
                    y = baseY + randomInRange(-cellHeight >> 2, cellHeight >> 2, random);
                    pathX[col + (col + 1) * range] = x;
                    pathY[col + (col + 1) * range] = y;
                }
                break;
            case 1:
            case 2:
                bullets.drag = 18;
                bullets.originX = 4096;
                for (int row = -8; row < 2; row++) {
                    int lane = 0;
                    while (lane < 3) {
                        int spawnX = 33 + (3 * (col + row)) + randomInRange(-1, 1, random);
                        if (spawnX > 99) {
                            return;
                        }
                        bullets.emitCone(1, spawnX, 36 + (2 * (col + row)) + randomInRange(-1, 1, random) + (18 * lane), 1, 2, 0, 1, 500, 0);
                        lane++;
                    }
                }
                break;
            case 3:
                if (lastCount < 10) {
                    x = randomInRange(33, 99, random);
                    y = randomInRange(44, 88, random);
                    if (lastCount + 10 < 20) {
                        pathX[lastCount + 10] = x;
                        pathY[lastCount + 10] = y;
                        lastCount++;
                        bullets.drag = 18;
                        bullets.originX = 0;
                        bullets.emitRadial(3, x - 10, y, 10, 20, 500, 0);
                        bullets.emitRadial(3, x + 10, y, 10, 20, 500, 0);
                        bullets.emitRadial(3, x, y + 10, 10, 20, 500, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the hit markers, then the bullets. The shooting waves, kind 2 and kind 0 under action
     * 8, show bullets as single or double pixels instead of sprites.
     */
    private static void paintBullets(Graphics graphics) {
        graphics.setClip(0, 0, 132, 147);

        int i;
        for (i = 0; i < 10; ++i) {
            if (pathX[i] != 0 && pathY[i] != 0) {
                SpriteDraw.drawSprite(pathX[i], pathY[i], 282, graphics);
            }
        }

        for (i = 10; i < 20; ++i) {
            if (pathX[i] != 0 && pathY[i] != 0) {
                SpriteDraw.drawSprite(pathX[i], pathY[i], 281, graphics);
            }
        }

        graphics.setColor(11468800);

        for (i = 0; i <= bullets.lastIndex; ++i) {
            int x = bullets.xPositions[i] >> 14;
            int y = bullets.yPositions[i] >> 14;
            if (waveDirection != 2 && (waveDirection != 0 || actionCodes[actionIndex * 2] != 8)) {
                SpriteDraw.drawSprite(x, y, bulletFrames[i], graphics);
            } else if (bullets.lifetimes[i] > 400 || bullets.lifetimes[i] < 200) {
                graphics.fillRect(x, y, 1, 1);
            } else {
                graphics.fillRect(x, y, 2, 2);
            }
        }

        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Covers the 132 by 176 screen with 9 by 12 tiles of 16 pixels, using one frame from 256 to
     * 261, counted down from 261 when mirrored.
     */
    private static void paintBackground(Graphics graphics) {
        if (cursorMode != 0) {
            // frames 256..261, played backwards when mirrored
            int frame = (mirrored ? 261 : 256) + (mirrored ? -flashFrame : flashFrame);

            for (int col = 0; col < 9; ++col) {
                for (int row = 0; row < 12; ++row) {
                    SpriteDraw.drawSprite(col * 16, row * 16, frame, graphics);
                }
            }

        }
    }

    /**
     * Advances the flash one frame after each 70 units. After six frames it stops and reports to
     * the turn end or the fade.
     */
    private static void updateFlash(int elapsed) {
        if (cursorMode == 1) {
            flashTicks += elapsed;
            if (flashTicks > 70) {
                flashTicks = 0;
                ++flashFrame;
                if (flashFrame == 6) {
                    cursorMode = 0;
                    flashFrame = 0;
                    // When a flash ends: with turnEnding set the game is over. Otherwise, during a
                    // fade, a reversed flash moves flagStep to 1 and a forward one ends the fade.
                    if (turnEnding) {
                        turnFlashDone = true;
                    } else if (fadeActive) {
                        if (mirrored) {
                            flagStep = 1;
                        } else {
                            fadeActive = false;
                        }
                    }
                }

            }
        }
    }

    /**
     * Starts a flash from frame 0. updateFlash runs it and paintBackground draws it.
     */
    private static void startFlash(boolean reversed) {
        mirrored = reversed;
        cursorMode = 1;
    }
}
