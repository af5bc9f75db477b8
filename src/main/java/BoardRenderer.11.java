import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BoardRenderer extends BaseCanvas {
   public static final short[] barrackIds;
   public static final short[] bonusIds;
   public static final short[] ballistaIcons;
   private static boolean flagWait;
   private static short bonus;
   public static int counter;
   public static boolean statusFlag;
   private static int lastIndex;
   private static short[] cellListA;
   private static short[] cellListB;
   private static short[] cellListC;
   private static short[] cellListF;
   private static byte homeY;
   public static byte levelIndex;
   public static byte[] dataBytes;
   public static final short[] tileIds;
   public static final int[] colorTable;
   public static String[][] textTable;
   public static Random random;
   public static int[] lastFoundIndex;
   public static byte cellStep;
   public static final int[][] offsetTable;
   public static byte dayPhase;
   private static byte dirOffsetC;
   public static short[] shortBuffer;
   public static byte[] board;
   public static byte mapWidth;
   public static byte mapHeight;
   public static byte cursorX;
   public static byte cursorY;
   private static short[] cellListE;
   private static byte headByte;
   private static int extraX;
   public static byte[] entityTypes;
   public static byte[] gridB;
   public static byte[] gridC;
   public static byte[] gridD;
   public static byte[] gridE;
   public static byte[] entityHealth;
   public static byte[] gridG;
   public static byte[] entityGroups;
   public static boolean[] cellUsed;
   public static byte[] cellKinds;
   public static byte[] cellSubA;
   public static byte[] cellSubB;
   public static byte[] cellStates;
   public static byte[] cellSubC;
   public static byte[] effectKind;
   public static byte[] effectX;
   public static byte[] effectY;
   public static byte[] effectState;
   private static ParticleEmitter fontMain;
   private static ParticleEmitter fontSmall;
   private static short[] blockTiles;
   public static byte nextPhase;
   private static int[] pushCounts;
   private static int[] pushDirs;
   private static int[] pullCounts;
   private static byte[] pullDirs;
   private static int lastSum;
   private static ParticleEmitter bullets;
   private static short[] bulletFrames;

   private static void drawScaledLine(int layer, int frameIndex, int offsetX, int offsetY, int ballistaRate, int cellX, int cellY, int tableIndex, int scale, int extra, int frameWidth, int frameHeight, int rotation, Graphics graphics, int boardX, int boardY, int shapeIndex, int scaleMultiplier, int magnitude, int colorIndex) {
      int side = findOpenSide(boardX, boardY);
      int endX;
      int endY;
      int startX;
      int startY;
      // straight views use the plain offsets, diagonal views the rotated ones
      if (cellStep == 0 || cellStep == 4 || cellStep == 2 || cellStep == 6) {
         // Each side owns four entries: start x, end x, start y, end y. An offset is scaled to
         // offset / 100 * scaleMultiplier / 256, and multiplying before dividing keeps the
         // fraction. Example: offset 50 with multiplier 200 gives 128000 / 1000 = 128, then 128 *
         // 200 >> 8 = 100.
         endX = cellX + (Tables.sideOffsets[shapeIndex][side * 4 + 1] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         endY = tableIndex + (Tables.sideOffsets[shapeIndex][side * 4 + 3] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         startX = cellX + (Tables.sideOffsets[shapeIndex][side * 4] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         startY = tableIndex + (Tables.sideOffsets[shapeIndex][side * 4 + 2] * 10 * 256 / 1000 * scaleMultiplier >> 8);
      } else {
         endX = cellX + (Tables.diagonalSideOffsets[shapeIndex][side * 4 + 1] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         endY = tableIndex + (Tables.diagonalSideOffsets[shapeIndex][side * 4 + 3] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         startX = cellX + (Tables.diagonalSideOffsets[shapeIndex][side * 4] * 10 * 256 / 1000 * scaleMultiplier >> 8);
         startY = tableIndex + (Tables.diagonalSideOffsets[shapeIndex][side * 4 + 2] * 10 * 256 / 1000 * scaleMultiplier >> 8);
      }

      drawSegment(layer, frameIndex, offsetX, offsetY, ballistaRate, startX, cellY, startY, scale, endX, frameWidth, endY, rotation, graphics, colorIndex, true);
   }

   /**
    * Returns 3 when kind-7 cells lie both left and right, 2 for left only, and 1 for right only.
    * Every other case, including the up and down checks, yields 0.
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
    * so the cell itself is tested. The step is turned to follow the view set by cellStep.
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

      // Even steps turn the step by quarter turns. Step 2 makes (dx, dy) into (-dy, dx), step 4
      // negates it, and step 6 gives (dy, -dx).
      switch(cellStep) {
      case 0:
         if (getCellBits((byte)(x + dx), (byte)(y + dy), 0, 7) == kind) {
            return true;
         }

         return false;
      case 2:
         if (getCellBits((byte)(x - dy), (byte)(y + dx), 0, 7) == kind) {
            return true;
         }

         return false;
      case 4:
         if (getCellBits((byte)(x - dx), (byte)(y - dy), 0, 7) == kind) {
            return true;
         }

         return false;
      case 6:
         if (getCellBits((byte)(x + dy), (byte)(y - dx), 0, 7) == kind) {
            return true;
         }

         return false;
      default:
         // diagonal views: the step is taken in the rotated layout and mapped back to the board
         byte originX = 0;
         byte originY = 0;
         byte[][] cellLayout = (byte[][])null;
         byte[][] rotatedLayout = (byte[][])null;
         // Only odd steps 1, 3, 5 and 7 reach this switch, because even steps return above. Each
         // odd step turns (dx, dy) to match the orientation of its layout.
         switch(cellStep) {
         case 1:
            originX = 1;
            originY = 3;
            rotatedLayout = Tables.rotatedLayout1;
            cellLayout = Tables.cellLayout1;
            break;
         case 2:
         case 4:
         case 6:
         default:
            break;
         case 3:
            originX = 1;
            originY = 1;
            rotatedLayout = Tables.rotatedLayout3;
            cellLayout = Tables.cellLayout3;
            int swap = dx;
            dx = -dy;
            dy = swap;
            break;
         case 5:
            originX = 3;
            originY = 1;
            rotatedLayout = Tables.rotatedLayout5;
            cellLayout = Tables.cellLayout5;
            dx = -dx;
            dy = -dy;
            break;
         case 7:
            originX = 3;
            originY = 3;
            rotatedLayout = Tables.rotatedLayout7;
            cellLayout = Tables.cellLayout7;
            swap = dx;
            dx = dy;
            dy = -swap;
         }

         // Board coordinates become indices into the small layout around the cursor. (x, y) must
         // lie inside that window, so a diagonal view can only test cells near the cursor.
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

         // The neighbour's label sits one step away in the rotated layout. Comparing where that
         // label sits in the unrotated layout with the current cell gives a step of -1, 0 or 1 on
         // each axis.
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

         if (getCellBits((byte)(x + stepX), (byte)(y + stepY), 0, 7) == kind) {
            return true;
         }

         return false;
      }
   }

   /**
    * Clamps to 0..255; for example, 300 becomes 255 and -5 becomes 0.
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
    * Reads asset 59 in this order: width, height, cursor x and y, one big-endian short per cell,
    * entities, cells, effects, then scripts. Every read from it must finish before the asset is
    * released.
    */
   public static final void loadLevel() {
      int pos = 0;
      Assets.load(59);
      byte[] data = (byte[])Assets.getData(59);
      mapWidth = data[pos++];
      mapHeight = data[pos++];
      cursorX = data[pos++];
      cursorY = data[pos++];
      extraX = cursorY;
      shortBuffer = new short[mapWidth * mapHeight];
      board = new byte[mapWidth * mapHeight];
      byte groundCount = 0;
      byte obstacleCount = 0;
      byte goalCount = 0;
      int freeIndex = 0;

      for(int cell = 0; cell < shortBuffer.length; ++cell) {
         // Two bytes per cell, high byte first; for example, 0x20 0x05 gives 0x2005, whose top
         // three bits make tile type 1.
         shortBuffer[cell] = (short)(((data[pos++] & 255) << 8) + (data[pos++] & 255));
         board[cell] = 0;
         // the top three bits of a tile hold its type
         int tileType;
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
      cellListF = new short[7];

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

      for(i = 0; i < cellListF.length; ++i) {
         cellListF[i] = -1;
      }

      byte entityCount;
      // Entity arrays keep 15 spare slots for the tower entities made below, five per tower, so a
      // level holds at most three kind-5 cells.
      cellUsed = new boolean[(entityCount = data[pos]) + 15];
      gridB = new byte[entityCount + 15];
      gridC = new byte[entityCount + 15];
      gridD = new byte[entityCount + 15];
      gridE = new byte[entityCount + 15];
      entityHealth = new byte[entityCount + 15];
      gridG = new byte[entityCount + 15];
      entityGroups = new byte[entityCount + 15];
      entityTypes = new byte[entityCount + 15];
      ++pos;

      for(i = 0; i < entityCount; ++i) {
         // Each entity takes two bytes split into nibbles: group and type from the first, health
         // and gridG from the second.
         entityGroups[i] = (byte)((data[pos] & 255) >> 4);
         entityTypes[i] = (byte)(data[pos++] & 15);
         entityHealth[i] = (byte)((data[pos] & 255) >> 4);
         gridG[i] = (byte)(data[pos++] & 15);
         cellUsed[i] = true;
         initEntity(i);
      }

      byte cellCount;
      cellKinds = new byte[cellCount = data[pos++]];
      cellSubA = new byte[cellCount];
      cellSubB = new byte[cellCount];
      cellStates = new byte[cellCount];
      cellSubC = new byte[cellCount];

      for(i = 0; i < cellCount; ++i) {
         cellKinds[i] = data[pos++];
         cellSubA[i] = data[pos++];
         cellSubB[i] = data[pos++];
         cellStates[i] = 0;
         if (cellKinds[i] == 7) {
            headByte = cellSubA[i];
            homeY = cellSubB[i];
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

      // This pass runs only after all cells are read, because the kind-7 cell that sets headByte
      // and homeY may come after the kind-1 cells.
      for(i = 0; i < cellCount; ++i) {
         if (cellKinds[i] == 1 && cellSubA[i] == headByte && cellSubB[i] == homeY) {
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
         if ((tileType = getCellBits(effectX[i], effectY[i], 13, 57344)) == 0 || tileType == 1) {
            int pick;
            do {
               pick = randomInRange(0, groundCount - 1, random);
            } while(freeCells[pick] == -1);

            // Free cells are stored as board indices, so % and / by mapWidth split them back into
            // x and y.
            effectX[i] = (byte)(freeCells[pick] % mapWidth);
            effectY[i] = (byte)(freeCells[pick] / mapWidth);
            freeCells[pick] = -1;
         }
      }

      byte scriptCount = data[pos++];
      levelIndex = data[pos++];
      // A zero count means 20. The script block holds scriptCount * 8 directions * levelIndex * 3
      // bytes; for example, 2 scripts at 20 give 960 bytes.
      if (levelIndex == 0) {
         levelIndex = 20;
      }

      int dataIndex = 0;
      if (scriptCount > 0) {
         dataBytes = new byte[scriptCount * 8 * levelIndex * 3];

         for(int script = 0; script < scriptCount; ++script) {
            for(int dir = 0; dir < 8; ++dir) {
               for(int step = 0; step < levelIndex * 3; ++step) {
                  dataBytes[dataIndex++] = data[pos++];
               }
            }
         }
      }

      Assets.release(59);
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
            // The shift 9 and mask 7680 (0x1E00) cover the four bits 9 to 12 of the tile under the
            // tower; that value becomes the tower's group.
            towerGroups[towerIndex] = getCellBits(cellSubA[i], cellSubB[i], 9, 7680);
            towerIndex++;
         }
      }

      // each tower gets a leader entity followed by four members
      for(i = 0; i < towerGroups.length; ++i) {
         // The leader at base gets type 4 and health 4. Members at base + 1 to base + 4 get type 5
         // and health 1, and all five share the tower's group.
         int base = entityCount + i * 5;
         cellUsed[base] = true;
         entityGroups[base] = (byte)towerGroups[i];
         entityHealth[base] = 4;
         gridG[base] = 0;
         entityTypes[base] = 4;
         initEntity(base);
         findFreeSpot(base, 5);
         // findFreeSpot reports its result through lastFoundIndex, so it must be called before
         // these reads.
         gridB[base] = (byte)lastFoundIndex[0];
         gridC[base] = (byte)lastFoundIndex[1];

         for(int member = 1; member < 5; ++member) {
            cellUsed[base + member] = true;
            entityGroups[base + member] = (byte)towerGroups[i];
            entityHealth[base + member] = 1;
            gridG[base + member] = 0;
            entityTypes[base + member] = 5;
            initEntity(base + member);
            findFreeSpot(base + member, 5);
            gridB[base + member] = (byte)lastFoundIndex[0];
            gridC[base + member] = (byte)lastFoundIndex[1];
         }
      }

      System.gc();
   }

   /**
    * Adds the cell's board index x + y * mapWidth to the ground list or the obstacle list, chosen
    * by tile type. Types 3 and -1 are ignored, a cell already listed is skipped, and a full list
    * drops the cell.
    */
   private static void registerCell(byte x, byte y) {
      int tileType;
      if ((tileType = getCellBits(x, y, 13, 57344)) == 3 || tileType == -1) {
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
    * Like registerCell but for cellListF, with no tile-type check. It holds at most seven cells,
    * and duplicates are skipped.
    */
   private static void registerCellF(byte x, byte y) {
      if (isCellInListF(x, y)) {
         return;
      }

      for(int i = 0; i < cellListF.length; ++i) {
         if (cellListF[i] == -1) {
            cellListF[i] = (short)(x + y * mapWidth);
            break;
         }
      }

   }

   /**
    * The cursor cell goes into the list for its kind unless it is already there. Filling the first
    * block-tile slot sets nextPhase to 1; later block tiles do not.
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

   private static boolean isCellRegistered(byte x, byte y) {
      int tileType;
      if ((tileType = getCellBits(x, y, 13, 57344)) == 3 || tileType == -1) {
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
      for(int i = 0; i < cellListF.length; ++i) {
         if (cellListF[i] == (short)(x + y * mapWidth)) {
            return true;
         }
      }

      return false;
   }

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

   public static final void drawSpriteGroup(int x, int y, int groupIndex, Graphics graphics) {
      // Each group is a flat list of triples: x offset, y offset, sprite id.
      for(int index = 0; index < Tables.spriteGroups[groupIndex].length; index += 3) {
         short spriteId = Tables.spriteGroups[groupIndex][index + 2];
         // these groups switch between night, day and dusk sprites by the hour
         if (groupIndex == 11 || groupIndex == 12 || groupIndex == 13 || groupIndex == 14) {
            // Hours 20 to 4 use the id plus 10, hours 8 to 16 keep it, and hours 5 to 7 and 17 to
            // 19 use the id plus 5. For example, 206 becomes 216 at night and 211 at dusk.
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

         Assets.drawSprite(x + Tables.spriteGroups[groupIndex][index], y + Tables.spriteGroups[groupIndex][index + 1], spriteId, graphics);
      }

   }

   public final void initBoard() {
      fontMain = new ParticleEmitter(150, 0, 0, 0, 0, 0, true);
      fontSmall = new ParticleEmitter(300, 0, 0, 0, 0, 0, false);
      bullets = new ParticleEmitter(80, 0, 8, 0, 0, 0, false);
      bulletFrames = new short[80];

      for(int i = 0; i < 80; ++i) {
         bulletFrames[i] = 255;
      }

      lastSum = 0;
      pushCounts = new int[150];
      pushDirs = new int[150];
      pullCounts = new int[150];
      pullDirs = new byte[150];
      dirOffsetC = 0;
   }

   static {
      barrackIds = new short[]{321, 320, 322};
      bonusIds = new short[]{329, 334};
      ballistaIcons = new short[]{331, 338, 336};
   }
}
