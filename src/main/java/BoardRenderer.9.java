import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BoardRenderer extends BaseCanvas {
   private static short[] spriteX;
   private static short[] spriteY;
   private static short bonus;
   public static final short[] barrackIds = {321, 320, 322};
   public static final short[] ballistaIcons = {331, 338, 336};
   private static boolean blinkMessage;
   private static boolean auxFlag;
   private static int moveCount;
   private static byte saveVersion;
   public static int bonusCount;
   public static int coinCount;
   public static int baseScoreA;
   public static int baseScoreB;
   public static int bonusPoints;
   public static int bonusMultiplierPoints;
   public static int bonusTimer;
   private static int readPos;
   public static boolean flagA4;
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
   private static int lastIndex;
   private static short[] cellListA;
   private static short[] cellListB;
   private static short[] cellListC;
   private static short[] blockTiles;
   private static short[] cellListE;
   private static short[] cellListF;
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
   public static boolean flagD3;
   public static boolean flagE4;
   private static int extraX;
   public static int attackTarget;
   public static boolean flagF3;
   public static final byte[][] layoutA;
   public static final short[] iconSetA;
   public static final short[] iconSetD;
   public static final short[] tileIds;
   public static long elapsedTime;
   public static final int[] arcOriginsA;
   public static byte[] noiseTable;
   public static byte[] noiseMask;
   public static int countA;
   public static int cellWidth;
   public static int cellHeight;
   public static int cellGap;
   public static Random random;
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
   public static byte activeUnitRange;
   public static byte activeUnitMoveRange;
   public static byte[] attackCountsA;
   public static byte[] attackCountsB;
   public static final int[] costA;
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
   public static int hitPoints;
   public static byte candidateCount;
   public static boolean fadeIn;
   public static boolean canCancel;
   public static boolean isUnitSelected;
   public static boolean exitFlag;
   public static boolean[] buttonHeld;
   public static int animFrames;
   public static byte actionIndex;
   public static byte correctSlot;
   public static boolean hasSpecialEvent;
   public static byte[] bufferA;
   public static int hintCount;
   public static int[] listItems;
   public static int canvasHeight;
   public static byte cursorX2;
   public static byte cursorY2;
   public static byte actionCounter;
   public static boolean cursorVisible;
   private static byte soundState;
   private static byte soundIndex;
   private static int[] pathX;
   private static int[] pathY;

   private static void drawSlotRows(Graphics graphics) {
      if(isUnitSelected && (pendingIndex != 4 || isTurnOver()) && pendingIndex != -1) {
         int centerY = canvasHeight + 6 + 18 + 28;
         int slotCount = activeUnitRange + activeUnitMoveRange;
         // Slots are centered on x = 66. For example, 3 slots with cellWidth 20 and cellGap 4 give
         // centers at 42, 66 and 90.
         int startX = 66 - ((slotCount - 1) * (cellWidth + cellGap) >> 1);

         for(int slot = 0; slot < slotCount; ++slot) {
            int boxX = startX - (cellWidth >> 1) + slot * (cellWidth + cellGap);
            int boxY = centerY - (cellHeight >> 1);
            int remaining;
            // Slots up to activeUnitRange count down costA[pendingIndex]. The slots after them all
            // count down costA[8].
            if(slot < activeUnitRange) {
               remaining = costA[pendingIndex] - attackCountsA[slot];
            } else {
               remaining = costA[8] - attackCountsB[slot - activeUnitRange];
            }

            // A slot is framed when uses remain, or while its button is held with animFrames over
            // 600. The > 0 test is implied by > 600.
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
                  // On screens 130 pixels tall or shorter, the pip row moves up by 11 pixels.
                  if(BaseCanvas.screenHeight <= 130) {
                     offsetY = -11;
                  }

                  // Each pip is 4 pixels wide and starts 6 pixels after the previous one, centered
                  // under the icon.
                  for(int pip = 0; pip < remaining; ++pip) {
                     graphics.setColor(13959168);
                     graphics.fillRect(startX + slot * (cellWidth + cellGap) - halfWidth + pip * 6, centerY + cellHeight / 2 + 2 + offsetY, 4, 4);
                     graphics.setColor(0);
                     graphics.drawRect(startX + slot * (cellWidth + cellGap) - halfWidth + pip * 6, centerY + cellHeight / 2 + 2 + offsetY, 4, 4);
                  }
               }

               // While the button is held and animFrames is between 1 and 599, the first 10 path
               // entries are zeroed. pathX and pathY need at least 10 entries.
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

   /**
    * This draws a black fill with two inset frames, which needs width and height of at least 7 for
    * the inner frame. The highlight repaints only the outer frame.
    */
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

   private static void drawMenuIcons(Graphics graphics) {
      // Icons show only when exitFlag is set and no unit is selected. A cell in state 2 is
      // skipped, but its slot position stays reserved.
      if(exitFlag && !isUnitSelected) {
         int centerY = 0 + canvasHeight + 6 + 18 + 28;
         int startX = 66 - ((candidateCount - 1) * (cellWidth + cellGap) >> 1);

         for(int slot = 0; slot < candidateCount; ++slot) {
            byte state;
            if((state = cellStates[bufferA[slot]]) != 2) {
               int boxX = startX - (cellWidth >> 1) + slot * (cellWidth + cellGap);
               int boxY = centerY - (cellHeight >> 1);
               // flagE4 hides every icon, and kind 5 cells are never drawn here.
               if(!flagE4 && cellKinds[bufferA[slot]] != 5) {
                  drawBox(boxX, boxY, cellWidth, cellHeight, false, 0, graphics);
                  SpriteDraw.drawSprite(startX + slot * (cellWidth + cellGap), centerY, GameAssets.sideIcons[cellKinds[bufferA[slot]]], graphics);
                  short overlay = -1;
                  int frame;
                  switch(cellKinds[bufferA[slot]]) {
                  case 1:
                     if(state == 1) {
                        // The frame index advances every 130 ms and wraps. For example,
                        // elapsedTime 1000 with 4 frames gives 7 % 4 = 3.
                        frame = (int)(elapsedTime / 130L % (long)iconSetA.length);
                        overlay = iconSetA[frame];
                     } else if(state == 0) {
                        frame = (int)(elapsedTime / 250L % (long)tileIds.length);
                        overlay = tileIds[frame];
                     }
                     break;
                  case 3:
                     if(state == 1) {
                        // The index wraps by iconSetA.length but reads iconSetD, so iconSetD must
                        // be at least that long.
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
    * A value already present anywhere in listItems is ignored, including slots past hintCount.
    */
   private static void addToList(int item) {
      for(int n = 0; n < listItems.length; ++n) {
         if(listItems[n] == item) {
            return;
         }
      }

      // Entries 0 to hintCount shift up one slot, so the newest item is first. listItems needs at
      // least hintCount + 2 slots.
      for(int n = hintCount; n >= 0; --n) {
         listItems[n + 1] = listItems[n];
      }

      listItems[0] = item;
      ++hintCount;
      blinkMessage = true;
   }

   /**
    * noiseTable holds pairs of (position, life). Each step lowers every life by 26 and respawns
    * any pair that reaches 0 or less.
    */
   private static void updateParticles(int steps) {
      int nearCount = 0;

      for(int step = 0; step < steps; ++step) {
         // The count is reset every step, so only the final step decides the sound state.
         nearCount = 0;

         for(int n = 0; n < noiseTable.length; n += 2) {
            // Lives start between 101 and 127, so the result stays within byte range. For example,
            // 127 - 26 * 4 = 23 and then 23 - 26 = -3.
            noiseTable[n + 1] = (byte)(noiseTable[n + 1] - 26);
            // Because of the else-if, a pair counted this step is not respawned in the same step.
            // Only pairs with mask 0 that are about to expire are counted.
            if(noiseMask[n >> 1] == 0 && noiseTable[n + 1] < 26 && noiseTable[n + 1] > 0) {
               ++nearCount;
            } else if(noiseTable[n + 1] <= 0) {
               noiseTable[n] = (byte)randomInRange(-127, 127, random);
               noiseTable[n + 1] = (byte)randomInRange(101, 127, random);
               // Mask 0 is given only to pairs that respawn while the special phase is active.
               if(specialActive > 0) {
                  noiseMask[n >> 1] = 0;
               } else {
                  noiseMask[n >> 1] = 1;
               }
            }
         }

         // The special phase and the quiet phase alternate, each ending by arming the other. If
         // specialActive and spawnTimer are both 0, neither phase ever starts.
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

      // A random sound index from 0 to 7 is picked with state 2 unless the state is already 1.
      // With no count, the state moves to 3 unless it is already 0.
      if(nearCount > 0) {
         if(soundState != 1) {
            soundIndex = (byte)randomInRange(0, 7, random);
            soundState = 2;
         }
      } else if(soundState != 0) {
         soundState = 3;
      }

   }

   /**
    * The value is written big-endian and the offset after the last byte is returned. For example,
    * 300 becomes 0, 0, 1, 44.
    */
   public static final int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value >> 24 & 255);
      buffer[offset++] = (byte)(value >> 16 & 255);
      buffer[offset++] = (byte)(value >> 8 & 255);
      buffer[offset++] = (byte)(value & 255);
      return offset;
   }

   /**
    * Masking stops sign extension when bytes are OR-ed together. For example, byte -1 becomes 255,
    * not 0xFFFFFFFF.
    */
   public static final int unsignedByte(byte value) {
      return value & 255;
   }

   /**
    * This reads four bytes big-endian at the static readPos and advances it by 4. Java evaluates
    * the operands left to right, which keeps the high byte first.
    */
   private static int readInt(byte[] buffer) {
      return unsignedByte(buffer[readPos++]) << 24 | unsignedByte(buffer[readPos++]) << 16 | unsignedByte(buffer[readPos++]) << 8 | unsignedByte(buffer[readPos++]);
   }

   /**
    * The cast back to short restores negative values. For example, 0xFF then 0xFE reads as -2.
    */
   private static short readShort(byte[] buffer) {
      return (short)(unsignedByte(buffer[readPos++]) << 8 | unsignedByte(buffer[readPos++]));
   }

   /**
    * Only a stored 1 reads as true, and every other byte value reads as false. It consumes exactly
    * one byte.
    */
   private static boolean readBoolean(byte[] buffer) {
      byte value;
      if((value = buffer[readPos++]) == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only the low 16 bits of value are kept, and higher bits are dropped without error.
    */
   private static int writeShort(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value >> 8 & 255);
      buffer[offset++] = (byte)(value & 255);
      return offset;
   }

   /**
    * bonusCount is the sum of five parts: a 3000 or 5000 base, a survivor base, the health points,
    * the board points and the day points.
    */
   private static void computeScore() {
      if(flagC) {
         baseScoreA = 3000;
      } else {
         baseScoreA = 5000;
      }

      // If unitAlive is outside 0 to 2, baseScoreB keeps whatever it held before.
      if(GameAssets.unitAlive == 0) {
         baseScoreB = 1000;
      } else if(GameAssets.unitAlive == 1) {
         baseScoreB = 2000;
      } else if(GameAssets.unitAlive == 2) {
         baseScoreB = 4000;
      }

      // Health starts at 12 and loses the health of every used type-4 entity. Only an untouched 12
      // gives the flat 1000. Otherwise each remaining point is worth 50, so 12 - 5 = 7 gives 350.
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

      // Bit 2 of a board cell adds 50 and bit 1 adds 1, so a cell with both adds 51.
      for(n = 0; n < board.length; ++n) {
         if((board[n] & 2) != 0) {
            bonusPoints += 50;
         }

         if((board[n] & 1) != 0) {
            bonusPoints += 1;
         }
      }

      // Each day below 40 is worth 100. For example, dayCounter 33 gives 700, and from day 40 on
      // the result is clamped to 0.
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
      // angleDegrees is copied into moveCount before serializing, and angleDegrees is also written
      // further down.
      moveCount = angleDegrees;
      GameAssets.stateDirty = true;
      byte[] data;
      // The write order below is the record layout. Each field's width is fixed: writeInt takes 4
      // bytes, writeShort 2, and writeBoolean and raw bytes 1 each. Inserting or reordering a
      // field shifts every later value for anything that reads the record back with readInt,
      // readShort and readBoolean. The buffer is a fixed 2600 bytes, and growing any array past
      // that throws ArrayIndexOutOfBoundsException before anything is stored.
      int pos = writeBoolean(data = new byte[2600], 0, blinkMessage);
      data[pos++] = saveVersion;
      data[pos++] = GameAssets.unitAlive;
      pos = writeInt(data, pos, GameAssets.gameScore);
      pos = writeInt(data, pos, bonusTimer);
      pos = writeBoolean(data, pos, flagA4);
      pos = writeBoolean(data, pos, autoEnd);

      int n;
      for(n = 0; n < levelCounts.length; ++n) {
         pos = writeInt(data, pos, levelCounts[n]);
      }

      for(n = 0; n < levelTypes.length; ++n) {
         data[pos++] = levelTypes[n];
      }

      for(n = 0; n < ghostIds.length; ++n) {
         pos = writeInt(data, pos, ghostIds[n]);
      }

      for(n = 0; n < ghostTimers.length; ++n) {
         data[pos++] = ghostTimers[n];
      }

      pos = writeBoolean(data, pos, flagA);
      pos = writeBoolean(data, pos, flagB);
      pos = writeBoolean(data, pos, flagC);
      pos = writeBoolean(data, pos, bonusTriggered);
      pos = writeBoolean(data, pos, flagE);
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

      for(n = 0; n < cellListF.length; ++n) {
         pos = writeShort(data, pos, cellListF[n]);
      }

      pos = writeInt(data, pos, collectedSoFar);

      for(n = 0; n < keyBuffer.length; ++n) {
         data[pos++] = keyBuffer[n];
      }

      pos = writeBoolean(data, pos, flagH);
      data[pos++] = stage;
      pos = writeBoolean(data, pos, flagI);
      data[pos++] = headByte;
      data[pos++] = homeY;
      pos = writeBoolean(data, pos, flagJ);
      pos = writeBoolean(data, pos, flagK);
      pos = writeBoolean(data, pos, flagL);
      pos = writeBoolean(data, pos, flagM);
      pos = writeBoolean(data, pos, flagN);
      pos = writeBoolean(data, pos, flagO);
      pos = writeBoolean(data, pos, ambushWarned);
      pos = writeBoolean(data, pos, flagQ);
      pos = writeBoolean(data, pos, exitSeen);
      pos = writeBoolean(data, pos, bonusSeen);
      pos = writeBoolean(data, pos, flagT);
      pos = writeBoolean(data, pos, campWarned);
      pos = writeBoolean(data, pos, flagV);
      pos = writeBoolean(data, pos, flagW);
      pos = writeBoolean(data, pos, flagX);
      pos = writeBoolean(data, pos, flagY);
      pos = writeBoolean(data, pos, flagZ);
      pos = writeBoolean(data, pos, flagAa);
      pos = writeBoolean(data, pos, flagAb);
      pos = writeBoolean(data, pos, flagAc);
      pos = writeBoolean(data, pos, flagAd);
      pos = writeBoolean(data, pos, flagAe);
      pos = writeBoolean(data, pos, flagAf);
      pos = writeBoolean(data, pos, flagAg);
      pos = writeBoolean(data, pos, flagAh);
      pos = writeBoolean(data, pos, flagAi);
      pos = writeBoolean(data, pos, flagAj);
      pos = writeBoolean(data, pos, flagAk);
      pos = writeBoolean(data, pos, flagAl);
      pos = writeBoolean(data, pos, flagAm);
      pos = writeBoolean(data, pos, animateEffects);
      pos = writeBoolean(data, pos, flagD3);
      pos = writeBoolean(data, pos, flagE4);
      pos = writeInt(data, pos, extraX);
      pos = writeInt(data, pos, attackTarget);
      pos = writeBoolean(data, pos, flagF3);

      for(n = 0; n < board.length; ++n) {
         data[pos++] = board[n];
      }

      data[pos++] = cursorX;
      data[pos++] = cursorY;
      data[pos++] = cellCols;
      data[pos++] = cellRows;
      data[pos++] = cellStep;
      pos = writeInt(data, pos, angleDegrees);
      pos = writeInt(data, pos, dayCounter);
      data[pos++] = dayPhase;

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = entityTypes[n];
      }

      // These grids are counted by entityTypes.length, so each one must be at least that long.
      // Their bytes follow one another in this order.
      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = gridB[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = gridC[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = gridD[n];
      }

      for(n = 0; n < entityTypes.length; ++n) {
         data[pos++] = gridE[n];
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

      // Each cellUsed entry takes one byte, 1 or 0, not a packed bit.
      for(n = 0; n < entityTypes.length; ++n) {
         pos = writeBoolean(data, pos, cellUsed[n]);
      }

      for(n = 0; n < cellKinds.length; ++n) {
         data[pos++] = cellKinds[n];
      }

      // The cellSub and cellStates arrays are counted by cellKinds.length and must match or exceed
      // it.
      for(n = 0; n < cellKinds.length; ++n) {
         data[pos++] = cellSubA[n];
      }

      for(n = 0; n < cellKinds.length; ++n) {
         data[pos++] = cellSubB[n];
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

      // The effect coordinate and state arrays are counted by effectKind.length.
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

      pos = writeInt(data, pos, hitPoints);
      pos = writeBoolean(data, pos, canCancel);
      data[pos++] = actionIndex;
      data[pos++] = correctSlot;
      pos = writeBoolean(data, pos, hasSpecialEvent);
      pos = writeInt(data, pos, hintCount);

      for(n = 0; n < listItems.length; ++n) {
         pos = writeInt(data, pos, listItems[n]);
      }

      data[pos++] = cursorX2;
      data[pos++] = cursorY2;
      data[pos++] = actionCounter;
      // The returned offset is dropped because this is the last field. A field appended after it
      // must take its position from this call.
      writeBoolean(data, pos, cursorVisible);

      // Any exception from the write is caught and dropped, so the caller never learns whether the
      // record was stored. stateDirty has already been set by then.
      try {
         RecordStore.writeRecord(data, "w");
      } catch (Exception e) {
         ;
      }
   }
}
