import java.util.Random;

/**
 * All state is static, so only one board exists at a time. lastFoundIndex is shared scratch output
 * that several methods overwrite, so read it right after the call that filled it.
 */
public final class BoardRenderer extends BaseCanvas {
    private static short bonus;
    public static final short[] barrackIds = new short[]{321, 320, 322};
    public static final short[] ballistaIcons = new short[]{331, 338, 336};
    public static int selectedIndex2 = -1;
    private static boolean blinkMessage;
    private static byte saveVersion;
    public static int bonusPoints;
    public static int bonusMultiplierPoints;
    private static int[] barPositions = new int[4];
    public static int bonusTimer;
    public static boolean sessionFlag;
    public static boolean autoEnd;
    private static int[] ghostIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
    private static boolean finalStage;
    private static boolean leadersGone;
    public static int collectedSoFar;
    private static boolean gatesClosed;
    public static boolean animateEffects;
    public static boolean extraEffects;
    public static int attackTarget;
    public static final byte[][] offsetTable;
    public static byte levelIndex;
    public static final short[] iconIds;
    public static final short[] tileIds;
    public static int eventTimer;
    public static int tickCount;
    public static Random random;
    public static int[] lastFoundIndex;
    public static short[] shortBuffer;
    public static byte[] board;
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte cursorX;
    public static byte cursorY;
    public static byte cellCols;
    public static byte cellRows;
    public static int angleDegrees;
    public static int dayCounter;
    public static byte dayPhase;
    public static byte[] entityTypes;
    public static byte[] entityX;
    public static byte[] entityY;
    public static byte[] entityPrevX;
    public static byte[] entityPrevY;
    public static byte[] entityHealth;
    public static byte[] entityGroups;
    public static boolean[] cellUsed;
    public static int pendingIndex;
    public static byte activeUnit;
    public static byte eventArg1;
    public static byte eventArg2;
    public static byte[] cellKinds;
    public static byte[] cellPosX;
    public static byte[] cellPosY;
    public static byte[] cellStates;
    /**
     * Pairs of (code, count), where a code of 69 marks an empty pair. A pair number times 2 gives
     * its array index.
     */
    public static byte[] actionCodes;
    public static int introTimer;
    public static byte damageDealt;
    public static boolean fadeIn;
    public static boolean canCancel;
    public static boolean isUnitSelected;
    public static int animFrames;
    public static boolean moveDone;
    public static byte actionIndex;
    public static byte correctSlot;
    public static boolean stackSlotOwned;
    public static byte nextPhase;
    public static int hintCount;
    public static byte actionCounter;
    public static boolean cursorVisible;
    private static void endPlayerTurn()
    {label0:
        {
            label1:
            {
                // Skipped while attackTarget is 6, the case handled further down.
                if(attackTarget != 6)
                    announceTurn();
                if(activeUnit != -1)
                {
                    String lines[];
                    // rollEvent sets lastFoundIndex[0] as a side effect, and it is read here
                    // before anything can overwrite it.
                    if((lines = rollEvent(pendingIndex, eventArg1, eventArg2)) != null)
                        addMessage(79, lines, lastFoundIndex[0]);
                    if(!finalStage)
                        break label0;
                    // In the final stage, pendingIndex 1, 3, 6 or 7 by day adds threat 30, and
                    // pendingIndex 0 at night adds 100.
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
                if(attackTarget == 2)
                    break label1;
                // Reached only with no active unit. Moving attackTarget to 7 keeps this block from
                // running again.
                if(attackTarget == 6)
                {
                    queueAction(11, 1);
                    nextPhase = 2;
                    hintCount = 0;
                    addToList(213);
                    blinkMessage = false;
                    attackTarget = 7;
                    break label1;
                }
                break label0;
            }
        }
        // Every branch above ends here, whether it breaks out of label0 or label1, so the reset
        // below runs on every call.
        animFrames = -1;
        moveDone = false;
        fadeIn = false;
        isUnitSelected = false;
        if(activeUnit != -1)
            cellUsed[activeUnit] = false;
        if(pendingIndex == 5 && activeUnit != -1)
        {
            // Only the first type 4 entity in the active unit's group loses one health, and at
            // zero or less it is deactivated.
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
            // This branch indexes entityGroups with activeUnit, so it needs activeUnit != -1.
            for(int j = 0; j < entityTypes.length; j++)
                if(entityTypes[j] == 5 && entityGroups[j] == entityGroups[activeUnit])
                    cellUsed[j] = false;

        }
        if(!leadersGone)
        {
            // Once no type 4 entity is active, including when none exist, the phase moves to 3.
            // leadersGone keeps this from repeating.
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
        updateAfterTurn();
        return;
    }

    /**
     * Returns the text of the reward added, or null. lastFoundIndex[0] is set with it, or -1 when
     * nothing was added. A positive goldAmount uses its own table whatever aiNum is, and aiNum
     * outside 0 to 7 yields null.
     */
    private static String[] rollEvent(int aiNum, byte stackAmount, byte goldAmount)
    {
        lastFoundIndex[0] = -1;
        String result[] = null;
        // In the final stage only aiNum 0 pays out. The sum is taken off collectedSoFar, and
        // autoEnd makes the zero message fire once.
        if(finalStage)
        {
            if(aiNum == 0)
            {
                collectedSoFar -= stackAmount + goldAmount;
                if(collectedSoFar <= 0 && !autoEnd)
                {
                    addMessage(175, null, -1);
                    autoEnd = true;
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
        if(goldAmount > 0)
        {
            bonusTimer += goldAmount + stackAmount;
            // Rolls 1 to 4 give slot 18, 5 gives slot 3, 6 gives slot 9, and 7 or 8 give slot 6.
            // Case 0 below differs only in using slot 0 for rolls 1 to 4.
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
     * Adds count of slot to the pair list and returns its display text, with "3x " before the name
     * for a count of 3. The text is returned even when no pair could take the item. In the final
     * stage any slot but 21 gets null.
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
            text[0] = (new StringBuffer()).append(count).append("x ").append(TextTable.lookup(GameState.itemNameIds[slot])).toString();
        else
            text[0] = TextTable.lookup(GameState.itemNameIds[slot]);
        // 0: append at the first free slot, 1: insert in the first group, 2: insert in the second group
        int insertMode;
        if(slot == 6 || slot == 9 || slot == 3 || slot == 5)
            insertMode = 1;
        else
        if(slot == 8 || slot == 1 || slot == 22 || slot == 2 || slot == 25 || slot == 19)
            insertMode = 2;
        else
            insertMode = 0;
        // firstSlot and saveVersion become the insertion points for modes 0 and 1. saveVersion
        // lands on the first second-group code when one is found.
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
        // and slot 18 into a 2 pair once stackSlotOwned is set. Those two stop at 99 and drop any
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
            if(slot == 18 && actionCodes[index] == 2 && stackSlotOwned)
            {
                if(actionCodes[index + 1] + count <= 99)
                    actionCodes[index + 1] += count;
                break;
            }
            // 69 marks an empty slot
            if(actionCodes[index] != 69)
                continue;
            // Modes 0 and 1 move every pair from the insertion point on one pair to the right
            // before writing, so actionCodes must have even length.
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
                actionCodes[index] = (byte)slot;
                actionCodes[index + 1] = (byte)count;
                correctSlot++;
                // Taking slot 2 sets its count to 3 and folds in the first slot 18 pair. With (18,
                // 4) present, the new pair becomes (2, 7) and the 18 pair is removed.
                if(slot == 2)
                {
                    stackSlotOwned = true;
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
            // previousCode was read before any pair moved, so the earlier selection is looked up
            // again by its code.
            selectActionByType(previousCode);
            break;
        }

        return text;
    }

    /**
     * Subtracts amount. A pair at zero or less is removed by shifting the rest left by two, except
     * codes 22 and 2, which stay at zero. Removal resets actionIndex to 0.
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
     * When GameState.unitAlive is 2, damage grows by half, rounded down, so 7 becomes 10. With
     * keepAlive, a positive introTimer is left at 1 or more. Otherwise damage is clamped to what
     * remains.
     */
    private static void applyDamage(int minDamage, int maxDamage, boolean keepAlive) {
        int damage = randomInRange(minDamage, maxDamage, random);
        
        if (GameState.unitAlive == 2) {
            damage += damage >> 1;
        }
        
        if (damage >= introTimer && keepAlive) {
            damage = introTimer - 1;
        }
        
        if (damage > introTimer) {
            damage = introTimer;
        }
        
        damageDealt += damage;
        introTimer -= damage;
        
        if (introTimer <= 0) {
            introTimer = 0;
            selectedIndex2 = -1;
            
            // Only hits with a minimum of 100 or more send the message on reaching zero.
            if (minDamage >= 100) {
                addMessage(187, null, -1);
            }
        }
    }

    private static void advanceTime(int dayDelta)
    {
        boolean flag = false;
        angleDegrees += dayDelta;
        // This is integer division: angleDegrees 36 gives day 1, and 732 gives day 30, the first
        // day that starts the final stage.
        dayCounter = ((angleDegrees - 12) / 24);
        // The final stage starts once. The list is reset to a single 25 pair, type 2 entities are
        // removed, and dayPhase restarts at 0 without this turn's advance.
        if(dayCounter >= 30 && GameState.unitAlive != 0 && !gatesClosed && !finalStage)
        {
            animateEffects = false;
            extraEffects = false;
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
            autoEnd = false;
            dayPhase = 0;
            addToList(221);
            addMessage(174, args, -1);
            nextPhase = 5;
        }
        if(!flag)
        {
            // A single subtraction keeps dayPhase in 0 to 23 only while dayDelta is at most 24.
            dayPhase += dayDelta;
            if(dayPhase > 23)
                dayPhase -= 24;
        }
        if((dayPhase == 6 || dayPhase == 18) && finalStage)
            addMessage(179, null, -1);
        announceTurn();
    }

    private static void updateEntities()
    {
        // After cursorVisible is set, one update is skipped, and the flag is cleared either way.
        if(!cursorVisible)
        {
            canCancel = false;
            // Only entities in the cursor cell's group are updated.
            for(int i = 0; i < entityTypes.length; i++)
                if(entityGroups[i] == readCellBits(cursorX, cursorY, 9, 7680))
                    switch(entityTypes[i])
                    {
                    case 1:
                    case 2:
                        updateShooter(i);
                        break;
                    }

            // Types 1 and 2 run in a pass of their own first because they may set canCancel, which
            // the updates called in this second pass read.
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
     * An entity on the cursor cell stays put. By day it heads for (cellCols, cellRows) when
     * canCancel is set and wanders otherwise. At night it heads for the nearest kind 1 cell of its
     * group and marks where it stands.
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
     * By day it jumps straight onto the nearest kind 5 cell without stepping, and at night it
     * stays. It is never reactivated here.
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
     * At night it may move twice, the second time only on a roll of 50 or less. By day it takes
     * the position of its group's type 4 entity, active or not.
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
     * At dayPhase 6, each counted removal returns one kind 5 cell from state 2 to state 0 and
     * takes 2 off its board value. Counts beyond the matching cells do nothing.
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
     * Steps toward (cellCols, cellRows) when within one cell of it. Otherwise it wanders by day,
     * or at any time for type 2. Ending next to the cursor sets canCancel. In the final stage only
     * type 1 comes back.
     */
    private static void updateShooter(int i)
    {
        if(cellUsed[i])
        {
            if(cursorX == entityX[i] && cursorY == entityY[i])
                return;
            if(setTarget(entityX[i], entityY[i], cellCols, cellRows))
                stepToward(i, cellCols, cellRows);
            else
            if(isDaytime() || entityTypes[i] == 2)
                moveRandomly(i);
            if(setTarget(entityX[i], entityY[i], cursorX, cursorY))
                canCancel = true;
        } else
        if(dayPhase == 6 && (!finalStage || entityTypes[i] == 1))
        {
            cellUsed[i] = true;
            placeEntityRandomly(i);
        }
    }

    private static void updateWaiter(int i)
    {
        if(cellUsed[i])
        {
            if(cursorX == entityX[i] && cursorY == entityY[i])
                return;
            // Always moves at night, and by day only on a roll.
            if(!isDaytime() || randomInRange(0, 100, random) <= 50)
                moveRandomly(i);
        } else
        if(dayPhase == 6)
        {
            cellUsed[i] = true;
            placeEntityRandomly(i);
        }
    }

    private static void updateSentry(int i)
    {
        if(cellUsed[i])
        {
            // Deactivated at night and brought back at dayPhase 6.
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

    private static void updateHunter(int i)
    {
        if(cellUsed[i])
        {
            if(cursorX == entityX[i] && cursorY == entityY[i])
                return;
            int j;
            // On cell types 3, 4 or 5 it always moves, and elsewhere only on a roll of 50 or less.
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
    private static boolean setTarget(int i, int j, int k, int l)
    {
        if(i >= k - 1 && i <= k + 1 && j >= l - 1 && j <= l + 1)
            return true;
        return false;
    }

    /**
     * Retries with no limit until a free cell lies more than one cell from the cursor. Off-map
     * picks fail isFreeCell.
     */
    private static void placeEntityRandomly(int index)
    {
        byte x;
        byte y;
        do
        {
            x = (byte)randomInRange(0, mapWidth, random);
            y = (byte)randomInRange(0, mapHeight, random);
        } while(!isFreeCell(x, y, index) || setTarget(cursorX, cursorY, x, y));
        entityX[index] = x;
        entityY[index] = y;
        entityPrevX[index] = x;
        entityPrevY[index] = y;
    }

    public static final int readCellBits(byte cellX, byte cellY, int shift, int mask)
    {
        if(cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight)
            return (shortBuffer[cellX + cellY * mapWidth] & mask) >> shift;
        // Off the map, a row at or beyond mapHeight gives -1 and any other miss gives 6.
        if(cellY >= mapHeight)
            return -1;
        return 6;
    }

    public static final boolean isDaytime()
    {
        if(dayPhase >= 6 && dayPhase <= 17)
            return true;
        return false;
    }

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
            // Each axis gap is compared on its own against the best gap so far, so a cell wins on
            // its smaller axis. From (5, 5), a cell at (5, 20) with x gap 0 beats one at (6, 6).
            // Cells in state 2 or in another group are skipped, and on a miss lastFoundIndex stays
            // (0, 0).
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
     * Makes up to 30 random tries, refusing backtracks, so the entity can end unmoved.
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
        // The straight step comes first, then the two neighbouring directions from pickStep, then
        // a random move.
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
     * Picks a step that differs from (dx, dy) by one unit on one axis. Attempt 1 takes the first
     * in scan order and attempt 2 the second: for (1, 1) these are (0, 1) then (1, 0).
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
        // A zero step always fails, which also rejects the (0, 0) left by a pickStep that found no
        // candidate.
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
     * Besides passability, cell types 6 and 7 block, and the cell must be in the entity's group.
     * Every entity's position blocks, whether active or not.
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
     * Type 6 cells pass only in state 2 or 4, and state 4 blocks whenever gatesClosed is set.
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
}
