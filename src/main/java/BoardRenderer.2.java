import javax.microedition.lcdui.Graphics;

/**
 * All state and methods are static, so there is a single board shared by the whole program.
 */
public final class BoardRenderer extends BaseCanvas {
    private static short[] spriteX;
    private static short[] spriteY;
    private static boolean[] revealed; 
    private static short bonus; 
    public static final short[] barrackIds = {321, 320, 322}; 
    public static final short[] archerIcons = {323, 325, 327}; 
    public static final short[] bonusIds = {329, 334}; 
    public static final short[] ballistaIcons = {331, 338, 336}; 
    private static boolean gameOver; 
    public static int selectedIndex2 = -1; 
    private static boolean blinkMessage; 
    private static boolean flagWait; 
    private static int moveCount; 
    public static int bonusCount; 
    public static int baseScoreA; 
    public static int bonusPoints; 
    public static int bonusMultiplierPoints; 
    private static int[] barPositions = new int[4]; 
    private static boolean paused2; 
    private static boolean battleOver; 
    public static boolean flagA4; 
    public static boolean autoEnd; 
    private static boolean flagBlink; 
    private static int[] ghostIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1}; 
    private static boolean flagA;
    private static boolean flagB; 
    private static boolean flagC; 
    private static boolean bonusTriggered; 
    private static boolean flagF; 
    private static int selectedIndex;
    private static int lastIndex; 
    private static boolean fadeActive; 
    private static byte flagStep; 
    public static int collectedSoFar; 
    private static byte[] keyBuffer; 
    private static boolean flagH; 
    private static byte stage; 
    private static boolean flagI; 
    private static boolean flagJ; 
    private static boolean flagK; 
    private static boolean flagL; 
    private static boolean flagM; 
    private static boolean flagN; 
    private static boolean flagO; 
    private static boolean flagQ; 
    private static boolean exitSeen; 
    private static boolean bonusSeen; 
    private static boolean flagZ; 
    private static boolean flagAa; 
    private static boolean flagAb; 
    private static boolean flagAc; 
    private static boolean flagAh;
    public static boolean animateEffects; 
    public static boolean flagD3; 
    public static boolean flagE4; 
    private static int extraX; 
    public static int attackTarget; 
    public static boolean flagF3; 
    public static final byte[][] layoutA;
    public static byte levelIndex; 
    public static final short[] tileIds;
    public static int eventState;
    public static int eventTimer; 
    public static int countA; 
    public static int[] lastFoundIndex;
    public static byte[] board; 
    public static byte mapWidth; 
    public static byte mapHeight; 
    public static byte cursorX; 
    public static byte cursorY; 
    public static byte cellCols; 
    public static byte cellRows; 
    public static byte cellStep; 
    public static int angleDegrees; 
    public static byte[] entityTypes; 
    public static byte[] entityHealth; 
    public static byte[] entityGroups; 
    public static boolean[] cellUsed; 
    public static int pendingIndex; 
    public static byte activeUnit; 
    public static byte activeUnitRange; 
    public static byte[] attackCountsA; 
    public static boolean dirtyFlag; 
    public static final int[] costA;
    public static byte[] cellSubA; 
    public static byte[] cellSubB; 
    public static byte[] cellStates; 
    public static byte[] effectKind; 
    public static byte[] effectState; 
    public static byte[] actionCodes; 
    public static boolean[] keyHeld; 
    public static Graphics screenGraphics; 
    public static boolean hasFocus; 
    public static boolean paintDirty; 
    public static int introTimer; 
    public static boolean fadeIn; 
    public static boolean canCancel; 
    public static boolean isUnitSelected; 
    public static int animFrames; 
    public static byte actionIndex; 
    public static byte correctSlot; 
    public static boolean hasEvent; 
    public static byte nextPhase; 
    public static int hintCount; 
    public static short[] cellSprites; 
    public static byte actionCounter; 
    public static boolean cursorVisible; 
    private static ParticleEmitter fontMain; 
    private static byte dirOffsetC; 
    private static int[] pushCounts; 
    private static int[] pushDirs; 
    private static int[] pullCounts; 
    private static byte[] pullDirs; 
    private static int ageTicks;

    /**
     * Runs only while a unit is selected. Each hint message is shown at most once, through its own
     * flag, and a successful check switches to screen 57 and starts the player phase.
     */
    private static void checkActors() {
        if (isUnitSelected) {
            // Low three-bit field of the cursor cell. Units of types 0 and 4 act only when it is 0
            // or 3.
            int flags = cellFlags(cursorX, cursorY, 0, 7); 
            switch (entityTypes[activeUnit]) {
                case 0:
                case 4:
                    // If the unit is not busy or the field is not 0 or 3, message 111 is shown
                    // unless flagE4 is set, and nothing else happens.
                    if (isBusy() && (flags == 0 || flags == 3)) {
                        if (!flagC) {
                            if (entityTypes[activeUnit] == 0 && !flagA) {
                                addMessage(170, (String[]) null, -1); 
                                flagA = true; 
                            } else if (entityTypes[activeUnit] == 4 && !flagB) {
                                addMessage(171, (String[]) null, 25); 
                                flagB = true; 
                            } 
                        } else {
                            // With flagC set, a type-4 unit returns here before the screen change
                            // below.
                            if (entityTypes[activeUnit] == 4 && flagC)
                                return; 
                            if (entityTypes[activeUnit] == 0 && !flagAa && isBusy()) {
                                addMessage(178, (String[]) null, -1); 
                                flagAa = true; 
                            } 
                            if (entityTypes[activeUnit] == 0 && !flagAb && !isBusy()) {
                                addMessage(177, (String[]) null, -1); 
                                flagAb = true; 
                            } 
                        } 
                        if (!flagK) {
                            flagK = true; 
                            addMessage(231, (String[]) null, 34); 
                        } 
                        setScreen(57); 
                        beginPlayerPhase(); 
                    } else if (!flagE4) {
                        addMessage(111, (String[]) null, 34); 
                    } 
                    break;
                case 1:
                case 2:
                case 3:
                case 5:
                    // A type-5 unit needs at least one pair whose code is 19 or 24 with a count of
                    // at least 1. Otherwise the prompt is shown and the phase does not start.
                    if (entityTypes[activeUnit] == 5) {
                        if (entityTypes[activeUnit] == 5 && flagC)
                            return; 
                        boolean allClear = true; 
                        // Steps by two over the code and count pairs. The array length is assumed
                        // to be even.
                        for (int idx = 0; idx < actionCodes.length; idx += 2) {
                            if (actionCodes[idx] == 19 && actionCodes[idx + 1] >= 1) {
                                allClear = false; 
                                continue;
                            } 
                            if (actionCodes[idx] == 24 && actionCodes[idx + 1] >= 1)
                                allClear = false; 
                        } 
                        if (allClear) {
                            showPrompt(100, 100, false);
                            return;
                        } 
                    } 
                    if (!flagK) {
                        flagK = true; 
                        addMessage(231, (String[]) null, 34); 
                    } 
                    setScreen(57); 
                    beginPlayerPhase(); 
            } 
        } 
    } 

    private static void handleMove() {
        // Movement and actions run only with no pending count, a positive introTimer, the battle
        // not over or paused, and attackTarget outside 5, 7 and 8. attackTarget 6 is allowed only
        // while a unit is selected.
        if (!flagF && countA <= 0 && introTimer > 0 && !battleOver && !paused2 && attackTarget != 5 && (attackTarget != 6 || isUnitSelected) && attackTarget != 7 && attackTarget != 8) {
            if (animFrames <= 0) {
                if (!fadeIn) {
                    byte newDir = cellStep;
                    byte newX = cursorX;
                    byte newY = cursorY;
                    // Keys are checked in the order 2, 3, 0, 1, and only the first one held is
                    // consumed. Any other held keys stay set and are handled on later calls.
                    if (keyHeld[2]) {
                        newDir--;
                        keyHeld[2] = false;
                    } else if (keyHeld[3]) {
                        newDir++;
                        keyHeld[3] = false;
                    } else if (keyHeld[0]) {
                        keyHeld[0] = false;
                        // Directions run clockwise from 0 = up (y decreasing): 1 up-right, 2
                        // right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left. A forward
                        // step uses the current facing, because a turn and a step never happen in
                        // the same call.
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

                    // Only one key is handled per call, so the direction is at most one step
                    // outside 0..7: -1 wraps to 7, and the reverse turn gives at most 7 + 4 = 11,
                    // which wraps to 3.
                    if (newDir < 0) {
                        newDir = (byte) (newDir + 8);
                    } else if (newDir > 7) {
                        newDir = (byte) (newDir - 8);
                    }

                    // The winning cell at 27,39 needs flagA4, autoEnd and flagC together. The
                    // method does not return here, so the move below is still processed.
                    if (newX == 27 && newY == 39 && flagA4 && autoEnd && flagC) { //VICTORIAAAA
                        paused2 = true;
                        computeScore();
                        GameAssets.winLevel();
                        nextPhase = 7;
                    } else if (newY < 0 || newY >= mapHeight) {
                        if (flagC) {
                            addMessage(211, (String[]) null, -1);
                        } else {
                            addMessage(165, (String[]) null, 34);
                        }
                    }

                    // The condition groups as (same cell) || (not walkable). Either way the cursor
                    // stays put. A changed facing is applied and drawn and the method returns,
                    // while an unchanged facing falls through to the action keys below.
                    if (newX == cursorX && newY == cursorY || !isWalkable(newX, newY)) {
                        if (newDir != cellStep) {
                            GameAssets.stopSounds();
                            // Particle push and pull counters are reset for every emitter slot.
                            // The four arrays must be at least fontMain.capacity long.
                            if (dirOffsetC != 0 && cellFlags(newX, newY, 0, 7) != 7) {
                                for (int idx = 0; idx < fontMain.capacity; idx++) {
                                    pushCounts[idx] = 0;
                                    pushDirs[idx] = 0;
                                    pullDirs[idx] = 0;
                                    pullCounts[idx] = 0;
                                }

                                ageTicks = 0;
                            }

                            flagBlink = true;
                            eventState = -1;
                            cellStep = newDir;
                            renderFrame(screenGraphics);
                            return;
                        }
                    } else {
                        GameAssets.stopSounds();
                        if (dirOffsetC != 0 && cellFlags(newX, newY, 0, 7) != 7) {
                            for (int idx = 0; idx < fontMain.capacity; idx++) {
                                pushCounts[idx] = 0;
                                pushDirs[idx] = 0;
                                pullDirs[idx] = 0;
                                pullCounts[idx] = 0;
                            }

                            ageTicks = 0;
                        }

                        if (!flagE4) {
                            animateEffects = false;
                            flagD3 = false;
                            eventState = -1;
                            // The previous cell is saved before the cursor changes, so
                            // showTileStatus below reports the cell that was left.
                            cellCols = cursorX;
                            cellRows = cursorY;
                            cursorX = newX;
                            cursorY = newY;
                            incrementNeighborCounts();
                            if (!flagJ && attackTarget == -1) {
                                flagJ = true;
                                blinkMessage = true;
                                addMessage(72, (String[]) null, 82);
                            }

                            if (flagI && !bonusTriggered) {
                                bonusTriggered = true;
                                nextPhase = 9;
                                addToList(216);
                                if (!flagQ) {
                                    addToList(122);
                                }

                                if (flagH) {
                                    if (flagO) {
                                        addToList(220);
                                    } else {
                                        addToList(219);
                                    }
                                }
                            }

                            int flags;
                            // 57344 is 0xE000, which is 7 shifted left by 13, so this query pairs
                            // shift 13 with a three-bit mask. The other query uses shift 0 with
                            // mask 7. The assignment inside the condition keeps the value in flags
                            // for the else-if branch and the checks below.
                            if ((flags = cellFlags(cursorX, cursorY, 13, 57344)) == 2 || flags == 4) {
                                if (!flagM) {
                                    addMessage(75, (String[]) null, 34);
                                    flagM = true;
                                }

                                if (findEffectOfKind(cursorX, cursorY, 20) || flags == 4) {
                                    for (int idx = 0; idx < effectKind.length; idx++) {
                                        if (effectState[idx] == 2 && effectKind[idx] == 20) {
                                            selectActionByType(16);
                                            break;
                                        }
                                    }

                                    if (flags == 4 && !flagL) {
                                        addMessage(148, (String[]) null, 34);
                                        flagL = true;
                                    }

                                    if (flags == 4 && !flagAh && GameAssets.bonusEnabled) {
                                        addMessage(196, (String[]) null, 42);
                                        flagAh = true;
                                    }
                                    addMessage(76, (String[]) null, 34);

                                } else {
                                    addMessage(77, (String[]) null, 34);
                                }

                                if (!flagAc && GameAssets.bonusEnabled) {
                                    addMessage(191, (String[]) null, 48);
                                    flagAc = true;
                                }
                            } else if (flags == 1 || flags == 0) {
                                if (!flagN) {
                                    addMessage(83, (String[]) null, 60);
                                    flagN = true;
                                }

                                if (!flagO && findEntityOfKind(cursorX, cursorY, 4)) {
                                    addMessage(119, (String[]) null, 34);
                                    flagO = true;
                                }

                                if (!exitSeen && cursorX == 13 && cursorY == 19) {
                                    addMessage(147, (String[]) null, 34);
                                    exitSeen = true;
                                }
                            }
                            // extraX records the smallest row reached. Each move to a row above it
                            // advances attackTarget by one. The guard at the top of handleMove
                            // ignores input when attackTarget is 5, 7 or 8, and when it is 6
                            // unless a unit is selected, so this progression can lock movement.
                            if (attackTarget != -1 && extraX > cursorY) {
                                extraX = cursorY;
                                attackTarget = attackTarget + 1;
                                flagF3 = false;
                            }

                            dirtyFlag = false;
                            updateParticles(1);
                            tickEntityTimers(1);
                            // Tile status, cursor timers, targets and actor checks run only when
                            // attackTarget is -1. Particles, entity timers and tile events always
                            // run.
                            if (attackTarget == -1) {
                                showTileStatus(cellCols, cellRows);
                                moveCursor(1);
                                refreshTargets();
                                updateTimers();
                            }

                            processTileEvents();
                            // Bit value 2 of a board cell is only ever added when it is clear. A
                            // second += 2 would carry into bit value 4 instead of leaving the cell
                            // unchanged, so every place that sets it tests it first.
                            if ((flags == 1 || flags == 0) && !isUnitSelected && (board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                selectActionByType(23);
                            }
                            if (attackTarget == -1) {
                                checkActors();
                                maybeTriggerEvent();
                            }
                            renderFrame(screenGraphics);
                            // One-time message, shown once angleDegrees reaches moveCount + 48
                            // with no count, event or flagC pending.
                            if (!flagWait && moveCount + 48 <= angleDegrees && countA == 0 && !hasEvent && !flagC) {
                                flagWait = true;
                                addMessage(230, (String[]) null, 57);
                            }
                            return;
                        }
                        // While flagE4 is set the cursor moves only onto cells whose low field is
                        // 0 or 3 and whose high field is 3. The new position is also written to
                        // the lastIndex entry of cellSubA and cellSubB.
                        int flags = cellFlags(newX, newY, 0, 7);
                        int flags2 = cellFlags(newX, newY, 13, 57344);
                        if ((flags == 3 || flags == 0) && flags2 == 3) {
                            cellCols = cursorX;
                            cellRows = cursorY;
                            cursorX = newX;
                            cursorY = newY;
                            incrementNeighborCounts();
                            cellSubA[lastIndex] = cursorX;
                            cellSubB[lastIndex] = cursorY;
                            dirtyFlag = false;
                            updateParticles(1);
                            processTileEvents();
                            renderFrame(screenGraphics);
                            return;
                        } else {
                            addMessage(116, (String[]) null, 34);
                        }
                    }
                }

                if (keyHeld[4]) {
                    keyHeld[4] = false;
                    // actionCodes holds pairs: even index = action code, odd index = its remaining
                    // count (actionArg). For example, actionIndex 3 reads the code at 6 and the
                    // count at 7.
                    byte actionArg = actionCodes[actionIndex * 2 + 1];
                    int actionSlot = actionIndex * 2;
                    int flags = cellFlags(cursorX, cursorY, 13, 57344);
                    // While focus is set, the first press of key 4 only clears it and performs no
                    // action.
                    if (hasFocus) {
                        hasFocus = false;
                    } else if (actionIndex == correctSlot && (!isUnitSelected || animateEffects || flagE4 || flags == 2 || flags == 4)
                            && attackTarget == -1 && cellFlags(cursorX, cursorY, 0, 7) != 7) {
                        if (flagC) {
                            addMessage(224, (String[]) null, -1);
                        } else if (canCancel && !animateEffects && !flagE4 && flags != 2 && flags != 4 || findEntityOfKind(cursorX, cursorY, 5)) {
                            addMessage(203, (String[]) null, 34);
                        } else {
                            addMessage(95, (String[]) null, 34);
                            flagF = true;
                            gameOver = false;
                        }
                    } else {
                        // While flagE4 is set, only codes 3, 4, 5, 6 and 9 do anything. Any other
                        // code returns at once.
                        if (flagE4 && actionCodes[actionSlot] != 4 && actionCodes[actionSlot] != 3 && actionCodes[actionSlot] != 6
                                && actionCodes[actionSlot] != 9 && actionCodes[actionSlot] != 5) {
                            return;
                        }

                        int cost;
                        switch (actionCodes[actionSlot]) {
                            // Case 1 and case 8 behave the same apart from the cost key. Marking a
                            // state-0 kind-5 entity here costs nothing. Otherwise the action is
                            // performed with 999 as its argument.
                            case 1:
                                if (!isUnitSelected && findEntityWithState(cursorX, cursorY, 5, 0)) {
                                    cellStates[lastFoundIndex[0]] = 2;
                                    queueEffect(24, 1);
                                    // Sets board bit value 2 only when it is clear, so the
                                    // addition cannot carry into the next bit.
                                    if ((board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                        board[cursorX + cursorY * mapWidth] += 2;
                                    }

                                    flagBlink = true;
                                    renderFrame(screenGraphics);
                                    addMessage(125, (String[]) null, 58);
                                } else {
                                    cost = getActionCost(1);
                                    performAction(cost, actionSlot, 999);
                                }
                                break;
                            case 2:
                                cost = getActionCost(2);
                                performAction(cost, actionSlot, actionArg);
                                break;
                            case 3:
                                // Actions 3, 5, 6, 9 and 14 need a positive count and introTimer
                                // below 100. Each use takes one from the count and adds its own
                                // threat amount: 15, 100, 5, 5 or 30.
                                if (actionArg > 0 && introTimer < 100) {
                                    consumeAction(actionSlot, 1);
                                    addThreat(15);
                                }
                                break;
                            case 4:
                                // Toggles flagE4 only on a cell with an entity of kind 2, and not
                                // while fadeIn is set unless flagE4 is already on. Clearing it
                                // re-runs the actor checks.
                                if (findEntityOfKind(cursorX, cursorY, 2) && (!fadeIn || flagE4)) {
                                    flagE4 = !flagE4;
                                    dirtyFlag = false;
                                    if (!flagE4) {
                                        addMessage(118, (String[]) null, 34);
                                        checkActors();
                                        if ((pendingIndex == 6 || pendingIndex == 7) && isUnitSelected && actionCodes[actionIndex * 2] != 1) {
                                            selectActionByType(8);
                                        }
                                    } else {
                                        addMessage(117, (String[]) null, 34);
                                    }
                                    renderFrame(screenGraphics);
                                }
                                break;
                            case 5:
                                if (actionArg > 0 && introTimer < 100) {
                                    consumeAction(actionSlot, 1);
                                    addThreat(100);
                                }
                                break;
                            case 6:
                            case 9:
                                if (actionArg > 0 && introTimer < 100) {
                                    consumeAction(actionSlot, 1);
                                    addThreat(5);
                                }
                                break;
                            case 7:
                                // stage reaches 3 only after three uses of action 24 on a field-4
                                // tile. Before that, this action only shows message 149 and
                                // consumes nothing.
                                if (flagD3 && cellFlags(cursorX, cursorY, 13, 57344) == 4) {
                                    if (stage == 3) {
                                        consumeAction(actionSlot, 1);
                                        flagI = true;
                                        if ((board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                            board[cursorX + cursorY * mapWidth] += 2;
                                        }
                                        addMessage(150, (String[]) null, 34);
                                    } else {
                                        addMessage(149, (String[]) null, 34);
                                    }
                                }
                                break;
                            case 8:
                                if (!isUnitSelected && findEntityWithState(cursorX, cursorY, 5, 0)) {
                                    cellStates[lastFoundIndex[0]] = 2;
                                    queueEffect(24, 1);
                                    if ((board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                        board[cursorX + cursorY * mapWidth] += 2;
                                    }

                                    flagBlink = true;
                                    renderFrame(screenGraphics);
                                    addMessage(125, (String[]) null, 58);
                                } else {
                                    cost = getActionCost(8);
                                    performAction(cost, actionSlot, 999);
                                }
                                break;
                            case 10:
                                if (findEntityOfKind(cursorX, cursorY, 6) && !isUnitSelected) {
                                    // keyBuffer is filled in order and -1 marks an empty slot.
                                    // Every slot before the first -1 is therefore compared against
                                    // the found index before a new one is stored, and an index
                                    // already present returns early with message 190. When the
                                    // buffer is full and the index is new, the loop ends and
                                    // nothing happens.
                                    for (int idx2 = 0; idx2 < keyBuffer.length; idx2++) {
                                        if (keyBuffer[idx2] == lastFoundIndex[0]) {
                                            addMessage(190, (String[]) null, 34);
                                            return;
                                        }

                                        if (keyBuffer[idx2] == -1) {
                                            keyBuffer[idx2] = (byte) lastFoundIndex[0];
                                            if ((board[cursorX + cursorY * mapWidth] & 2) == 0) {
                                                board[cursorX + cursorY * mapWidth] += 2;
                                            }
                                            // Filling the last slot completes the set. Filling
                                            // slot 0 or slot 1 only gives a progress step. A
                                            // buffer of length 1 takes the completion branch,
                                            // because that branch is tested first.
                                            if (idx2 == keyBuffer.length - 1) {
                                                addMessage(130, (String[]) null, 34);
                                                flagH = true;
                                                addMessage(79, queueEffect(17, 1), toKeyCode(17));
                                                addToList(218);
                                                if (flagI) {
                                                    if (flagO) {
                                                        addToList(220);
                                                    } else {
                                                        addToList(219);
                                                    }
                                                }
                                            } else if (idx2 == 0) {
                                                nextPhase = 4;
                                                addToList(215);
                                            } else if (idx2 == 1) {
                                                addMessage(129, (String[]) null, 34);
                                            }

                                            flagBlink = true;
                                            renderFrame(screenGraphics);
                                            return;
                                        }
                                    }
                                }
                                break;
                            case 11:
                                // && binds tighter than ||, so any one of these stops the action:
                                // a selected unit with no active effects, no count left, no
                                // state-1 entity of kind 1 or 3 here, or every lootTable entry
                                // already collected. The last check keeps the index below in
                                // range.
                                if (isUnitSelected && !animateEffects || actionArg <= 0 || !findEntityWithState(cursorX, cursorY, 1, 1)
                                        && !findEntityWithState(cursorX, cursorY, 3, 1) || collectedSoFar >= GameAssets.lootTable.length) {
                                    break;
                                }

                                // The first successful use only shows message 152. Later uses
                                // start the fade from step 0.
                                if (!flagZ) {
                                    flagZ = true;
                                    addMessage(152, (String[]) null, 34);
                                } else {
                                    fadeActive = true;
                                    flagStep = 0;
                                }

                                consumeAction(actionSlot, 1);
                                addMessage(GameAssets.lootTable[collectedSoFar], (String[]) null, -1);
                                collectedSoFar++;
                                break;
                            case 12:
                                // The block runs when the tile field is neither 2 nor 4, or there
                                // is no count, or flagD3 is already set. The activation below
                                // therefore happens once per flagD3 and only on tiles 2 or 4.
                                if (flags != 2 && flags != 4 || actionArg <= 0 || flagD3) {
                                    if (!isUnitSelected && actionArg > 0) {
                                        if (markEntityState(cursorX, cursorY, 1, 1)) {
                                            consumeAction(actionSlot, 1);
                                            claimSlot(lastFoundIndex[0], 0);
                                        } else if (animateEffects && markEntityState(cursorX, cursorY, 3, 1)) {
                                            consumeAction(actionSlot, 1);
                                            addMessage(113, (String[]) null, 34);
                                        }
                                    }
                                    break;
                                }

                                addMessage(137, (String[]) null, 34);
                                consumeAction(actionSlot, 1);
                                flagD3 = true;
                                flagBlink = true;
                                if (flags == 4 && !bonusSeen) {
                                    addMessage(101, (String[]) null, -1);
                                    bonusSeen = true;
                                }

                                processTileEvents();
                                renderFrame(screenGraphics);
                                break;
                            case 13:
                                if (!isUnitSelected && markEntityState(cursorX, cursorY, 2, 1)) {
                                    consumeAction(actionSlot, 1);
                                    addMessage(115, (String[]) null, 39);
                                    queueEffect(4, 1);
                                    selectActionByType(4);
                                }
                                break;
                            case 14:
                                // Actions 14, 20 and 24 each end the fadeIn phase, but only for
                                // their own pendingIndex values: 1–3, 0, and 4–5 respectively.
                                if (fadeIn && actionArg > 0 && (pendingIndex == 1 || pendingIndex == 2 || pendingIndex == 3)) {
                                    consumeAction(actionSlot, 1);
                                    fadeIn = false;
                                    cursorVisible = true;
                                    announceTurn();
                                } else if (!isUnitSelected && actionArg > 0 && introTimer < 100 && (findEntityWithState(cursorX, cursorY, 1, 1)
                                        || findEntityWithState(cursorX, cursorY, 3, 1) && animateEffects)) {
                                    consumeAction(actionSlot, 1);
                                    addThreat(30);
                                    addMessage(141, (String[]) null, 34);
                                }
                                break;
                            case 15:
                                if (!isUnitSelected && selectedIndex != -1 && cellSprites[selectedIndex] != -1) {
                                    addMessage(102, new String[]{SpriteDraw.getSpriteLabel(cellSprites[selectedIndex])},
                                            itemIndex(cellSprites[selectedIndex]));
                                }
                                break;
                            case 16:
                                if (flags != 2 && flags != 4) {
                                    break;
                                }

                                flagD3 = true;
                                if (flags == 4 && !bonusSeen) {
                                    addMessage(101, (String[]) null, -1);
                                    bonusSeen = true;
                                }

                                flagBlink = true;
                                processTileEvents();
                                renderFrame(screenGraphics);
                                break;
                            case 17:
                                addMessage(210, (String[]) null, 34);
                                break;
                            case 19:
                                performAction(1, actionSlot, actionArg);
                                break;
                            case 20:
                                if (fadeIn && actionArg > 0 && pendingIndex == 0) {
                                    consumeAction(actionSlot, 1);
                                    fadeIn = false;
                                    cursorVisible = true;
                                    announceTurn();
                                } else if (!isUnitSelected && actionArg > 0 && findEntityOfKind(cursorX, cursorY, 0) && animateEffects) {
                                    consumeAction(actionSlot, 1);
                                    queueEffect(19, 1);
                                    addMessage(80, (String[]) null, 55);
                                }
                                break;
                            case 22:
                                cost = getActionCost(22);
                                performAction(cost, actionSlot, actionArg);
                                break;
                            case 23:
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
                                if (fadeIn && actionArg > 0 && (pendingIndex == 4 || pendingIndex == 5)) {
                                    consumeAction(actionSlot, 1);
                                    fadeIn = false;
                                    cursorVisible = true;
                                    announceTurn();
                                    actionCounter++;
                                    addMessage(144, (String[]) null, 34);
                                    int count;
                                    int slot;
                                    int other;
                                    if (pendingIndex == 4) {
                                        count = 0;

                                        for (slot = 0; slot < activeUnitRange; slot++) {
                                            // Counts the unit's attack slots whose count has
                                            // reached costA[pendingIndex], then lowers the unit's
                                            // health by that number.
                                            if (costA[pendingIndex] - attackCountsA[slot] <= 0) {
                                                count++;
                                            }
                                        }

                                        for (slot = 0; slot < count; slot++) {
                                            for (other = 0; other < entityTypes.length; other++) {
                                                if (entityTypes[other] == 5 && cellUsed[other]
                                                        && entityGroups[other] == entityGroups[activeUnit]) {
                                                    cellUsed[other] = false;
                                                }
                                            }
                                        }

                                        entityHealth[activeUnit] = (byte) (entityHealth[activeUnit] - count);
                                    }
                                } else if (actionArg > 0 && flagD3 && flags == 4) {
                                    consumeAction(actionSlot, 1);
                                    // Each use advances stage. Stages 1 and 2 show the same
                                    // message, and reaching 3 enables action 7.
                                    stage++;
                                    if (stage == 1) {
                                        addMessage(145, (String[]) null, 34);
                                    } else if (stage == 2) {
                                        addMessage(145, (String[]) null, 34);
                                    } else if (stage == 3) {
                                        addMessage(146, (String[]) null, -1);
                                    }

                                    flagBlink = true;
                                    renderFrame(screenGraphics);
                                }
                                break;
                            case 25:
                                // Marks a state-0 kind-7 entity only when autoEnd is set, which
                                // sets flagA4, one of the conditions of the winning cell.
                                // Otherwise it performs a costed action with argument 999.
                                if (!isUnitSelected && findEntityWithState(cursorX, cursorY, 7, 0) && autoEnd) {
                                    markEntityState(cursorX, cursorY, 7, 2);
                                    addMessage(172, (String[]) null, -1);
                                    addToList(223);
                                    flagA4 = true;
                                } else {
                                    cost = getActionCost(25);
                                    performAction(cost, actionSlot, 999);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    return;
                }

                if (keyHeld[8]) {
                    keyHeld[8] = false;
                    hasFocus = !hasFocus;
                } else {
                    if (keyHeld[7]) {
                        keyHeld[7] = false;
                        // Saving needs hintCount above 0 and focus off. Otherwise key 7 is
                        // consumed with no effect.
                        if (hintCount > 0 && !hasFocus) {
                            blinkMessage = false;
                            paintDirty = true;
                            GameAssets.saveGame();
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
                // While an animation is playing, all key presses are dropped so they are not
                // replayed once it ends.
                for (int idx = 0; idx < keyHeld.length; idx++) {
                    keyHeld[idx] = false;
                }
            }
        }
    }

    /**
     * Maps a sprite id to the last argument passed to addMessage. Ids not listed give -1.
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

}
