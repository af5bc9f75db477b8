import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Game-board logic: action menus, cell and entity lookups, attack rolls and turn flow.
public final class BoardRenderer extends BaseCanvas {
    private static short[] cellListA;
    private static short[] cellListB;
    private static boolean[] stateFlags;
    private static short savedCode;
    public static final short[] upgradeButtonX = {321, 320, 322};
    public static final short[] upgradeButtonY = {323, 325, 327};
    public static final short[] upgradeLabelIds = {329, 334};
    public static final short[] upgradeHintIds = {331, 338, 336};
    public static int highlightIndex = -1;
    private static boolean toggleState;
    private static byte saveVersion;
    public static int stepCount;
    public static int stepLimit;
    private static int[] slotValues = new int[4];
    public static int scrollOffset;
    private static boolean battleOver;
    public static boolean paintRequested;
    public static boolean autoEnd;
    private static int[] routeSlots = {-1, -1, -1, -1, -1, -1, -1, -1};
    private static boolean autoPlay;
    private static int selectedIndex;
    private static short[] ambushCells;
    public static int collectedSoFar;
    private static boolean secondaryGoalMet;
    private static byte stage;
    private static boolean primaryGoalMet;
    private static byte headByte;
    private static byte homeY;
    private static boolean ambushWarned;
    private static boolean kindSixNoticed;
    private static boolean campWarned;
    private static boolean kindThreeNoticed;
    private static boolean kindZeroNoticed;
    private static boolean kindOneNoticed;
    private static boolean supplyHintFollowUp;
    private static boolean campHintShown;
    private static boolean unitHintShown;
    private static boolean kindSixHintShown;
    private static boolean kindZeroHintShown;
    private static boolean supplyHintShown;
    public static boolean animateEffects;
    public static boolean terrainOverride;
    public static boolean limitedActions;
    /**
     * -1 means no target. Several menu and message checks require it.
     */
    public static int attackTarget;
    public static final byte[][] layoutA;
    public static final short[] tileCodes;
    public static int turnCounter;
    public static int turnLimit;
    public static Random random;
    public static int[] lastFoundIndex;
    public static byte[] board;
    public static byte mapWidth;
    public static byte cursorX;
    public static byte cursorY;
    public static int dayCounter;
    public static byte dayPhase;
    public static byte[] entityTypes;
    public static byte[] entityX;
    public static byte[] entityY;
    public static byte[] entityHealth;
    public static byte[] entityMoveRange;
    public static byte[] entityGroups;
    public static boolean[] cellUsed;
    public static int pendingIndex;
    public static byte activeUnit;
    public static byte activeUnitRange;
    public static byte activeUnitMoveRange;
    public static byte[] attackCountsA;
    public static byte[] attackCountsB;
    public static boolean dirtyFlag;
    public static final int[] costA;
    public static final int[] costB;
    public static final int[] costC;
    public static byte[] cellKinds;
    public static byte[] cellSubA;
    public static byte[] cellSubB;
    public static byte[] cellStates;
    public static byte[] cellSubC;
    public static byte[] effectKind;
    public static byte[] effectX;
    public static byte[] effectY;
    public static byte[] effectState;
    // Pairs of (action code, action argument), one pair per menu slot.
    public static byte[] actionCodes;
    public static Graphics screenGraphics;
    public static int introTimer;
    public static byte damageDealt;
    public static byte candidateCount;
    public static boolean fadeIn;
    public static boolean canCancel;
    public static boolean isUnitSelected;
    public static boolean exitFlag;
    public static boolean[] buttonHeld;
    public static int animFrames;
    public static boolean allDefeated;
    public static boolean needsRedraw;
    public static byte actionIndex;
    public static byte correctSlot;
    public static byte[] bufferA;
    public static byte activeSlot;
    public static boolean hasEvent;
    public static short[] cellSprites;

    /**
     * Returns how many options the menu has for `action`, or 0 for actions not listed. While
     * `pendingIndex` is 5, only action 19 has an option.
     */
    private static int countMenuOptions(int action) {
        int count = 1;

        if (pendingIndex == 5) {
            return action == 19 ? 1 : 0;
        }

        switch (action) {
            case 1:
                count++;
                int cellB = cellValue(cursorX, cursorY, 0, 7);
                if (cellB == 4 || cellB == 1 || cellB == 5 || cellB == 2) {
                    count++;
                }
                if (!isDayPhase()) {
                    count++;
                }
                return count;
            case 2:
                count++;
                if (isDayPhase()) {
                    count++;
                }
                cellB = cellValue(cursorX, cursorY, 0, 7);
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
                if (isDayPhase()) {
                    count++;
                }
                cellB = cellValue(cursorX, cursorY, 0, 7);
                if (attackTarget == -1) {
                    if (cellB == 3 || cellB == 0) {
                        count++;
                    }
                }
                return count;
            case 25:
                int cellC = 0;
                int cellD = cellValue(cursorX, cursorY, 0, 7);
                if ((cellD == 4) || (cellD == 1) || (cellD == 5) || (cellD == 2)) {
                    cellC = 1;
                }
                if (isDayPhase()) {
                    count = 2;
                    if (cellC != 0) {
                        count++;
                    }
                } else {
                    // Example: at night on cell value 4 this gives 6. In daytime on cell value 0
                    // it gives 2.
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
     * Reads the code at `2 * actionIndex` and its argument at the next byte.
     */
    private static boolean isCurrentActionValid() {
        byte actionArg = actionCodes[actionIndex * 2 + 1];
        int codeIndex = actionIndex * 2;
        int terrainFlags = cellValue(cursorX, cursorY, 13, 57344);
        // The slot at `correctSlot` has its own rule and skips the switch below. It is available
        // only when no target is set and the cell value is not 7.
        if (actionIndex == correctSlot && (!isUnitSelected || animateEffects || limitedActions || terrainFlags == 2 || terrainFlags == 4) && attackTarget == -1 && cellValue(cursorX, cursorY, 0, 7) != 7) {
            if (autoPlay) {
                return false;
            }
            if (canCancel && !animateEffects && !limitedActions && terrainFlags != 2 && terrainFlags != 4 || findEntityOfKind(cursorX, cursorY, 5)) {
                return false;
            }
            return true;
        }
        // Under `limitedActions`, only codes 3, 4, 5, 6 and 9 can pass.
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
                // These codes need a positive argument and `introTimer` below 100. Since
                // `addThreat` caps it at 100, they become unavailable once it is full.
                return (actionArg > 0 && introTimer < 100);
            case 22:
            case 2:
                return (isUnitSelected && actionArg > 0 && pendingIndex != 5);
            case 12:
                if ((terrainFlags == 2 || terrainFlags == 4) && actionArg > 0 && !terrainOverride) {
                    return true;
                }
                return ((!isUnitSelected && actionArg > 0) && (findEntityWithState(cursorX, cursorY, 1, 0) || (animateEffects && findEntityWithState(cursorX, cursorY, 3, 0))));
            case 25:
                if ((pendingIndex == 5 || pendingIndex == 4) && isUnitSelected && autoPlay) {
                    return false;
                }
                if (!isUnitSelected && (findEntityWithState(cursorX, cursorY, 7, 0) && autoEnd)) {
                    return true;
                }
                return isUnitSelected;
            case 14:
                if (fadeIn && actionArg > 0 && (pendingIndex == 1 || pendingIndex == 2 || pendingIndex == 3)) {
                    return true;
                }
                return (!isUnitSelected && actionArg > 0 && introTimer < 100 && (findEntityWithState(cursorX, cursorY, 1, 1) || (findEntityWithState(cursorX, cursorY, 3, 1) && animateEffects)));
            case 24:
                if (fadeIn && actionArg > 0 && (pendingIndex == 4 || pendingIndex == 5)) {
                    return true;
                }
                return (actionArg > 0 && terrainOverride && terrainFlags == 4);
            case 11:
                if (isUnitSelected && !animateEffects) {
                    return false;
                }
                return (actionArg > 0 && (findEntityWithState(cursorX, cursorY, 1, 1) || findEntityWithState(cursorX, cursorY, 3, 1)) && (collectedSoFar < unitAlive.collectibles.length));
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

    private static void startTurn() {
        int amount;
        int terrainFlags;
        int threat = 0;
        // Example: `dayPhase` 3 gives 3, `dayPhase` 25 gives 5, and `dayPhase` 10 gives 20, which
        // is capped to 8.
        if (dayPhase < 6) {
            amount = 6 - dayPhase;
        } else {
            amount = 30 - dayPhase;
        }
        if (amount > 8) {
            amount = 8;
        }
        adjustSupplies(amount);
        terrainFlags = cellValue(cursorX, cursorY, 13, 57344);
        threat = amount;
        actionIndex = 0;
        // `threat` starts at `amount` and gains another `amount` for each condition that holds, so
        // it is at most three times `amount`. For example, 8 can become 24 before `addThreat`
        // clamps it at 100.
        if (limitedActions) {
            threat += amount;
        } else {
            if (terrainFlags == 1 || terrainFlags == 0 || terrainFlags == 4 || terrainFlags == 2) {
                threat += amount;
                // `terrainOverride` is cleared every turn the cursor stands on terrain codes 0, 1,
                // 2 or 4.
                terrainOverride = false;
            }
            if (findEntityWithState(cursorX, cursorY, 1, 1) || (findEntityWithState(cursorX, cursorY, 3, 1) && animateEffects)) {
                threat += amount;
            }
        }
        addThreat(threat);
        for (int i = 0; i < entityTypes.length; i++) {
            if (entityGroups[i] == cellValue(cursorX, cursorY, 9, 7680) && entityTypes[i] == 5) {
                activateUnit(i);
            }
        }
        updateParticles(amount);
        tickEntityTimers(amount);
        clearRoutes();
        for (int i = 0; i < entityTypes.length; i++) {
            // Types 4 and 5 are left out here. Type 5 entities in the cursor cell's group were
            // already activated above.
            if (entityTypes[i] != 4 && entityTypes[i] != 5) {
                cellUsed[i] = true;
                refreshUnit(i);
            }
        }
        canCancel = false;
        dirtyFlag = false;
        drawBoard(screenGraphics);
        if (!autoPlay) {
            addMessage(71, new String[] {"" + amount}, -1);
        }
    }

    /**
     * Entries of kinds 1 and 3 in state 1 count down by `amount`, except when they sit at
     * (`headByte`, `homeY`). When the count reaches 0 or less they revert to state 0.
     * `markEntityState` starts the count at 4, so with `amount` 3 it goes 4, 1, -2 and expires on
     * the second turn.
     */
    private static void tickEntityTimers(int amount) {
        for (int i = 0; i < cellKinds.length; i++) {
            if ((cellKinds[i] == 1 || cellKinds[i] == 3) && cellStates[i] == 1) {
                if (cellSubA[i] != headByte || cellSubB[i] != homeY) {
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
     * is queued in `autoPlay` at night.
     */
    private static void showTileStatus(byte x, byte y) {
        if (!autoPlay || isDayPhase()) {
            int entry = cellValue(x, y, 0, 7);

            int threat = 0;
            if (entry == 1 || entry == 2 || entry == 4 || entry == 5) {
                threat++;
            }

            if (entry == 3 || entry == 4 || entry == 5) {
                threat++;
            } else if (entry == 7) {
                threat += 6;
            }

            if (!isDayPhase()) {
                threat *= 2;
            }
            queueGroup(threat, threat, true);
        }
    }

    /**
     * This clamps only at the top, so a negative `amount` lowers `introTimer` without limit.
     */
    private static void addThreat(int amount) {
        introTimer += amount;
        if (introTimer > 100) {
            introTimer = 100;
        }
    }

    /**
     * Changes only the first matching entry. State 2 entries are never touched, and entries
     * already in `state` are skipped so a later entry at the same cell can match. When nothing
     * matches it returns false and `lastFoundIndex` keeps its old value.
     */
    private static boolean markEntityState(byte x, byte y, int entityType, int state) {
        boolean modified = false;
        for (int i = 0; i < cellKinds.length; i++) {
            if ((cellSubA[i] == x) && (cellSubB[i] == y) && cellKinds[i] == entityType && cellStates[i] != state && cellStates[i] != 2) {
                cellStates[i] = (byte) state;
                cellSubC[i] = 4;
                lastFoundIndex[0] = i;
                return true;
            }
        }
        return modified;
    }

    /**
     * This matches the state exactly, including 2, whereas `findEntityOfKind` skips state 2
     * entries.
     */
    private static boolean findEntityWithState(byte x, byte y, int kind, int state) {
        boolean found = false;
        for (int i = 0; i < cellKinds.length; i++) {
            if ((cellSubA[i] == x) && (cellSubB[i] == y) && cellKinds[i] == kind && cellStates[i] == state) {
                // `lastFoundIndex[0]` is overwritten by every successful lookup, so it must be
                // read before the next one.
                lastFoundIndex[0] = i;
                return true;
            }
        }
        return found;
    }

    private static boolean findEntityOfKind(byte x, byte y, int searchType) {
        boolean modified = false;
        for (int i = 0; i < cellKinds.length; i++) {
            if ((cellSubA[i] == x) && (cellSubB[i] == y) && cellKinds[i] == searchType && cellStates[i] != 2) {
                lastFoundIndex[0] = i;
                return true;
            }
        }
        return modified;
    }

    /**
     * Unlike the entity lookups, this one does not write `lastFoundIndex`.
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
        int cellID = cellValue(cursorX, cursorY, 0, 7);
        if (!isUnitSelected && (cellID == 1 || cellID == 2 || cellID == 4 || cellID == 5)) {
            int chance = randomInRange(0, 100, random);
            // The message is only shown, and only outside `autoPlay`. No other state changes.
            if (chance <= 10) {
                if (!autoPlay) {
                    addMessage(79, messageArgs(12, 1), messageId(12));
                }
            }
        }
    }

    /**
     * Wraps both ways between 0 and `correctSlot`. For example, with `correctSlot` 5, moving
     * forward from 5 gives 0 and moving back from 0 gives 5.
     */
    private static void moveActionIndex(int delta) {
        actionIndex += delta;
        if (actionIndex > correctSlot) {
            actionIndex = 0;
        } else if (actionIndex < 0) {
            actionIndex = correctSlot;
        }
    }

    private static void beginPlayerPhase() {
        fadeIn = true;
        allDefeated = false;
        // `saveVersion / 2` acts as the lowest slot allowed here. For example, `saveVersion` 6
        // gives slot 3. An index below it, or on `correctSlot`, is moved.
        if ((actionIndex < (byte) (saveVersion / 2) || actionIndex == correctSlot) && pendingIndex != 5) {
            if (!autoPlay) {
                actionIndex = (byte) (saveVersion / 2);
            } else {
                selectActionByType(25);
            }
        } else if (pendingIndex == 5) {
            selectActionByType(19);
        }
    }

    /**
     * Picks the first slot whose code matches. If none matches, `actionIndex` is left unchanged.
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
     * The selection state is reset first. An entity at the cursor takes precedence and returns
     * early. Otherwise every live cell entry at the cursor is gathered and reacted to by kind.
     */
    private static void processTileEvents() {
        isUnitSelected = false;
        pendingIndex = -1;
        exitFlag = false;
        hasEvent = false;
        candidateCount = 0;
        boolean moveRangeStill = false;
        boolean moveRangeAlready = false;
        int pCode = cellValue(cursorX, cursorY, 13, 57344);
        if (pCode == 0 || pCode == 1) {
            moveRangeStill = true;
        } else if (pCode == 2 || pCode == 4) {
            moveRangeAlready = true;
        }
        if (!animateEffects) {
            for (int i = 0; i < entityTypes.length; i++) {
                if (entityX[i] == cursorX && entityY[i] == cursorY && cellUsed[i]) {
                    // A type 4 entity at night ends the entity search without selecting anything.
                    // The cell entries below are then examined instead.
                    if (entityTypes[i] == 4 && !isDayPhase()) {
                        break;
                    }
                    pendingIndex = entityTypes[i];
                    activeUnit = (byte) i;
                    activeUnitRange = entityHealth[i];
                    activeUnitMoveRange = entityMoveRange[i];
                    // Counters are zeroed on each new selection, so attack rolls always start from
                    // empty targets.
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
                            if (!campHintShown && unitAlive.hintsEnabled) {
                                addMessage(193, null, -1);
                                campHintShown = true;
                            }
                        } else if ((pendingIndex == 1 || pendingIndex == 2 || pendingIndex == 3) && (!unitHintShown && unitAlive.hintsEnabled)) {
                            addMessage(195, null, -1);
                            unitHintShown = true;
                        }
                    }
                    return;
                }
            }
        }
        // On terrain codes 0, 1, 2 or 4, cell entries and effects are handled only while
        // `animateEffects` or `terrainOverride` is set.
        if ((moveRangeStill || moveRangeAlready) && !animateEffects && !terrainOverride) {
            return;
        }
        for (int i = 0; i < cellKinds.length; i++) {
            if (cellSubA[i] == cursorX && cellSubB[i] == cursorY && cellStates[i] != 2) {
                // `bufferA` must be as long as the largest number of live entries that can share
                // one cell. `candidateCount` is a byte.
                bufferA[candidateCount] = (byte) i;
                candidateCount++;
                exitFlag = true;
                if (cellKinds[i] == 4) {
                    if (!autoPlay) {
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
                    if (autoPlay && cellStates[i] != 2) {
                        addMessage(173, null, 33);
                    } else {
                        if (!autoPlay && !primaryGoalMet && attackTarget == -1) {
                            // Example: `dayCounter` 12 gives the argument "18".
                            String[] dayArgs = {"" + (30 - dayCounter)};
                            if (unitAlive.gameMode == 0) {
                                addMessage(73, null, 33);
                            } else {
                                addMessage(229, dayArgs, 33);
                            }
                        } else if (!autoPlay && primaryGoalMet) {
                            addMessage(74, null, 33);
                        }
                    }
                } else if (cellKinds[i] == 6) {
                    if (!kindSixNoticed) {
                        addMessage(126, null, 34);
                        kindSixNoticed = true;
                        if (!autoPlay) {
                            addToList(214);
                        }
                    }
                    if (!kindSixHintShown && unitAlive.hintsEnabled) {
                        addMessage(198, null, -1);
                        kindSixHintShown = true;
                    }
                    queueEvent(6);
                } else if (cellKinds[i] == 2) {
                    if (cellStates[i] == 0) {
                        ambushWarned = true;
                        addMessage(114, null, 34);
                        for (int eventIndex = 0; eventIndex < ambushCells.length; eventIndex++) {
                            // The cell key is `x + y * mapWidth`. For example, `mapWidth` 40 and
                            // cursor (3,2) give 83. Only the first matching ambush cell is
                            // cleared, by setting it to -1.
                            if (ambushCells[eventIndex] == cursorX + (cursorY * mapWidth)) {
                                ambushCells[eventIndex] = -1;
                                break;
                            }
                        }

                    } else {
                        if (!isUnitSelected && !autoPlay) {
                            selectActionByType(4);
                        }
                    }
                } else if (cellKinds[i] == 5) {
                    if (cellStates[i] == 0) {
                        queueEvent(5);
                    }
                } else if (cellKinds[i] == 3) {
                    if (!kindThreeNoticed) {
                        addMessage(112, null, 34);
                        kindThreeNoticed = true;
                    }
                    if (!supplyHintShown && unitAlive.hintsEnabled) {
                        addMessage(200, null, -1);
                        addMessage(192, null, -1);
                        supplyHintShown = true;
                        supplyHintFollowUp = true;
                    }
                } else if (cellKinds[i] == 1) {
                    if (cellStates[i] == 0) {
                        if (attackTarget == -1) {
                            if (!kindOneNoticed) {
                                addMessage(82, null, 34);
                                kindOneNoticed = true;
                            }
                            if (!supplyHintShown && unitAlive.hintsEnabled) {
                                addMessage(200, null, -1);
                                addMessage(192, null, -1);
                                supplyHintFollowUp = supplyHintShown = true;
                            }
                        }
                    }
                    claimSlot(i, 0);
                    queueEvent(1);
                } else if (cellKinds[i] == 0) {
                    if (!kindZeroNoticed) {
                        addMessage(123, null, 34);
                        kindZeroNoticed = true;
                    }
                    if (!kindZeroHintShown && unitAlive.hintsEnabled) {
                        addMessage(199, null, -1);
                        kindZeroHintShown = true;
                    }
                }
            }
        }
        // These fixed-coordinate messages appear only on terrain codes 0 and 1.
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

        // Only the first live effect on the cell is handled, and the method returns either way.
        for (int i = 0; i < effectKind.length; i++) {
            if (effectX[i] == cursorX && effectY[i] == cursorY && effectState[i] != 2) {
                if (!autoPlay && !limitedActions) {
                    activeSlot = (byte) i;
                    hasEvent = true;
                    // The bit is tested first so that `+= 2` sets it only once and never carries
                    // into higher bits of the board byte.
                    if (effectKind[i] == 20 && (board[cursorX + (cursorY * mapWidth)] & 2) == 0) {
                        board[cursorX + (cursorY * mapWidth)] += 2;
                    }
                }
                return;
            }
        }
    }

    private static void rollAttacks(int amount, int keeperId, int interval) {
        // Nothing happens when a type 4 or 5 unit is selected during `autoPlay`, or when
        // `pendingIndex` is -1.
        if (!(pendingIndex == 5 || pendingIndex == 4) || !isUnitSelected || !autoPlay) {
            if (pendingIndex != -1) {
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
                // An `interval` of 999 while `fadeIn` is set skips this block and rolls at once.
                // Otherwise 999 only starts the player phase, and a positive `interval` first
                // assigns the target. Any other case returns before anything is rolled.
                if (!fadeIn || interval != 999) {
                    if (isUnitSelected && interval == 999) {
                        beginPlayerPhase();
                    } else if (fadeIn && interval > 0) {
                        assignTarget(keeperId, 1);
                    } else if (isUnitSelected && interval > 0) {
                        assignTarget(keeperId, 1);
                        beginPlayerPhase();
                    } else {
                        return;
                    }
                }
                // `buttonHeld` is cleared so that only targets hit by this call end up marked.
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
                            // A full target is redrawn without spending a roll, so the loop runs
                            // until `amount` hits land or every counter is full. The
                            // `isSpawnComplete` check at the top of each pass is what ends it once
                            // nothing is left to fill.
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
                // Checked again because the last roll may have filled the final target. In that
                // case screen 57 is not shown.
                if (isSpawnComplete()) {
                    return;
                }
                setScreen(57);
                needsRedraw = true;
            }
        }
    }

    /**
     * Queues one group for each target not yet full, using the unit's own costs for its own
     * targets and index 8 for shared ones. This is the same split `rollAttacks` uses.
     */
    private static void resetSpawnCounts() {
        damageDealt = 0;
        for (int i = 0; i < activeUnitRange; i++) {
            if (attackCountsA[i] < costA[pendingIndex]) {
                queueGroup(costB[pendingIndex], costC[pendingIndex], false);
            }
        }
        for (int i = 0; i < activeUnitMoveRange; i++) {
            if (attackCountsB[i] < costA[8]) {
                queueGroup(costB[8], costC[8], false);
            }
        }
        needsRedraw = false;
    }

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
        // `allDefeated` is only ever set here. `beginPlayerPhase` is what clears it. With both
        // ranges at 0 this returns true at once.
        if (complete >= activeUnitRange + activeUnitMoveRange) {
            allDefeated = true;
            return true;
        }
        return false;
    }

    private static void announceTurn() {
        if (isDayPhase()) {
            setScreen(55);
        } else {
            setScreen(56);
        }
    }
}
