import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BoardRenderer extends BaseCanvas {
	
    private static int[] resourceCounts;
    private static short mside;
    private static boolean fadeIn;
    
    
    public static final short[] barrackIds;
    public static final short[] ballistaIcons;

    private static boolean gameOver;
    private static boolean battleOver;
    public static boolean flagA4;
    private static boolean flagF;
    private static byte flagStep;
    
    private static boolean fadeActive;
    
    public static boolean animateEffects;
    public static boolean flagE4;
    public static int cellWidth;
    public static int cellHeight;
    public static int cellGap;
    public static Random random;
    public static byte cursorX;
    public static byte cursorY;

    public static byte cellStep;
    public static byte dayPhase;
    public static boolean[] cellUsed;
    public static byte activeUnitRange;
    public static byte activeUnitMoveRange;
    public static byte[] actionCodes;
    public static boolean hasFocus;
    public static byte actionIndex;
    public static int canvasHeight;
    private static ParticleEmitter fontMain;
    private static ParticleEmitter fontSmall;
    private static int lastX;
    private static int lastY;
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

    private static void updateAnimation(int elapsed) {
        // dirOffsetC is the effect state: 0 off, 1 steady at full strength, 2 ramping up, 3
        // ramping down, 4 choosing a drift and then going steady.
        switch (dirOffsetC) {
            case 1:
                lastX = 150;
                break;
            case 2:
                // lastY collects elapsed ticks here, and lastX rises by one step each time more
                // than 40 have built up, until it reaches 150.
                lastY += elapsed;
                if (lastY > 40) {
                    ++lastX;
                    lastY = 0;
                }

                if (lastX >= 150) {
                    dirOffsetC = 1;
                    lastX = 150;
                    lastY = 0;
                }
                break;
            case 3:
                lastY += elapsed;
                if (lastY > 40) {
                    --lastX;
                    lastY = 0;
                }

                // Ramping down ends at strength 0, which switches the effect off, so paintTrails
                // draws nothing.
                if (lastX <= 0) {
                    dirOffsetC = 0;
                }
                break;
            case 4:
                // drift direction (-1, 0 or 1) from the pair of headings
                byte direction = 0;
                pickDirection:
                switch (dirOffsetA) {
                    case 0:
                        switch (cellStep) {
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
                        switch (cellStep) {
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
                        switch (cellStep) {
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
                        switch (cellStep) {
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
                        switch (cellStep) {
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
                        switch (cellStep) {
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
                        switch (cellStep) {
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
                        switch (cellStep) {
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
                fontMain.driftX = direction << 14;
                fontSmall.driftX = direction << 13;
                dirOffsetC = 1;
                break;
        }

        if (dirOffsetC == 2 || dirOffsetC == 3 || dirOffsetC == 1) {
            ageTicks += elapsed;
            // Every ring with a stored centre grows by one step about every 60 ticks. paintTrails
            // stops drawing it once pullDirs reaches 6.
            if (ageTicks > 60) {
                ageTicks = 0;

                for (int i = 0; i < fontMain.capacity; ++i) {
                    if (pushCounts[i] != 0) {
                        ++pullDirs[i];
                    }
                }
            }
        }

        fontMain.update(elapsed);
        fontSmall.update(elapsed);
        lastSum += elapsed;
        if (lastSum > 200) {
            // Subtracting keeps the remainder, so a long frame does not lose time toward the next
            // spawn.
            lastSum -= 200;
            int drift = fontMain.driftX >> 14;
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

            // The number spawned scales with lastX, e.g. 25 * 150 / 100 = 37 main and 75 small
            // particles at full strength, none at 0.
            fontMain.spawnInArea(25 * lastX / 100, spawnLeft, -88, spawnRight, 0, -5, 147, 137, 151, 147, 220, 700, 100, true);
            fontSmall.spawnInArea(50 * lastX / 100, spawnLeft, -88, spawnRight, 0, -5, 86, 137, 90, 36, 73, 553, 100, false);
        }

        bullets.update(elapsed);

        for (int i = 0; i < bullets.count; ++i) {
            if (bullets.ages[i] > 400) {
                bulletFrames[i] = 253;
            } else if (bullets.ages[i] > 400) {
                bulletFrames[i] = 254;
            } else {
                bulletFrames[i] = 255;
            }
        }

    }

    private static void paintTrails(Graphics graphics) {
        if (dirOffsetC != 0 && !animateEffects && !hasFocus && !flagE4) {
            if(getCellBits(cursorX, cursorY, 13, 57344) != 2 && getCellBits(cursorX, cursorY, 13, 57344) != 4) {
            // Effects are clipped to the top 147 rows, and the full 132x176 clip is restored
            // afterwards.
            graphics.setClip(0, 0, 132, 147);
            int terrain;
            if ((terrain = getCellBits(cursorX, cursorY, 0, 7)) == 0 || terrain == 3 || terrain == 7) {
                // darker colours at night
                if (dayPhase >= 19 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4)
                    graphics.setColor(0x111122);
                else
                    graphics.setColor(0x777788);
                for (int i = 0; i <= fontSmall.count; i++) {
                    int x, y;
                    x = (fontSmall.posX[i] >> 14) + 0;
                    y = (fontSmall.posY[i] >> 14) + 0;
                    graphics.drawLine(x, y - 1, x, y);
                }
            }


            for (int i = 0; i <= fontMain.count; ++i) {
                int x = (fontMain.posX[i] >> 14) + 0;
                int y = (fontMain.posY[i] >> 14) + 0;
                int length;
                if ((length = fontMain.lengths[i] >> 14) < 3) {
                    if (dayPhase >= 19 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4)
                        graphics.setColor(0x111122);
                    else
                        graphics.setColor(0x777788);
                } else if (dayPhase >= 19 && dayPhase <= 23 || dayPhase >= 0 && dayPhase <= 4)
                    graphics.setColor(0x222233);
                else
                    graphics.setColor(0x888899);

                // Each streak leans one pixel sideways per unit of drift. Streaks shorter than 3
                // pixels get the dimmer colour.
                graphics.drawLine(x, y, x + (fontMain.driftX >> 14), y + length);
            }

            for (int i = 0; i <= fontMain.count; ++i) {
                if (pushCounts[i] != 0 && pushDirs[i] != 0 && pullDirs[i] < 6) {
                    graphics.setColor(shadeForTerrain(7, true, false));
                    // The ring's width grows twice as fast as its height as pullDirs increases.
                    graphics.drawArc(pushCounts[i] - pullCounts[i] - pullDirs[i], pushDirs[i] - pullCounts[i] - (pullDirs[i] >> 1), pullDirs[i] * 2 + pullCounts[i], pullDirs[i] + pullCounts[i], 0, 360);
                }
            }
            graphics.setClip(0, 0, 132, 176);
            }
        }
    }

    /**
     * Coordinates arrive in 18.14 fixed point and are shifted down to pixels. A ring is kept only
     * when points 18 pixels to both sides pass isWithinSpan. Otherwise the slot is cleared, growth
     * included.
     */
    public static final void setTarget(int fixedX, int fixedY, int size, int slot) {
        fixedX >>= 14;
        fixedY >>= 14;
        if (isWithinSpan(fixedX + 18, fixedY) && isWithinSpan(fixedX - 18, fixedY)) {
            pushCounts[slot] = fixedX;
            pushDirs[slot] = fixedY;
            // The stored size is half the given size and sets the ring's base width and height.
            pullCounts[slot] = size >> 1;
        } else {
            pushCounts[slot] = 0;
            pushDirs[slot] = 0;
            pullCounts[slot] = 0;
            pullDirs[slot] = 0;
        }
    }

    /**
     * A slot at (0, 0) counts as empty; paintBullets skips it.
     */
    private static void resetSpawns() {
        for (int i = 0; i < 20; ++i) {
            pathX[i] = 0;
            pathY[i] = 0;
        }

        lastCount = 0;
    }

    public static final void spawnWave(int col, byte dir, int range) {
        int baseY;
        int y;
        int baseX;
        int x;
        dirOffsetB = dir;
        switch (dirOffsetB) {
            case 0:
                baseY = 0 + (canvasHeight + 6 + 18 + 28);
                // Centres a row of activeUnitRange + activeUnitMoveRange cells on x = 66. With
                // cellWidth 16, cellGap 2 and 3 cells, columns 0, 1 and 2 start at 48, 66 and 84.
                baseX = 66 - ((activeUnitRange + activeUnitMoveRange - 1) * (cellWidth + cellGap) >> 1) + col * (cellWidth + cellGap);
                // actionCodes holds pairs, so the first entry of the current action is at
                // actionIndex * 2. These codes spawn a short diagonal streak of bullets instead of
                // a mark.
                if (actionCodes[actionIndex * 2] == 8 || actionCodes[actionIndex * 2] == 1 || actionCodes[actionIndex * 2] == 25) {
                    bullets.spread = 18;
                    bullets.driftX = 4096;
                    for (int step = (-(cellWidth - 4)) >> 2; step < (cellWidth - 2) >> 2; step++) {
                        bullets.spawnAt(1, baseX + (2 * step) + randomInRange(-1, 1, random), baseY + (step) + randomInRange(-1, 1, random), 1, 2, 0, 1, 500, 0);
                    }
                    break;
                }
                // Marks from this direction use only slots 0..9. For example col 1 with range 2
                // uses slot 5, and any slot of 10 or more is not placed.
                if (col + (col + 1) * range < 10) {
                    x = baseX + randomInRange(-cellWidth >> 2, cellWidth >> 2, random);
                    y = baseY + randomInRange(-cellHeight >> 2, cellHeight >> 2, random);
                    pathX[col + (col + 1) * range] = x;
                    pathY[col + (col + 1) * range] = y;
                }
                break;
            case 1:
            case 2:
                bullets.spread = 18;
                bullets.driftX = 4096;
                for (int row = -8; row < 2; row++) {
                    int lane = 0;
                    while (lane < 3) {
                        // Rows -8..1 step 3 pixels right and 2 down per row, with three lanes 18
                        // pixels apart vertically.
                        int spawnX = 33 + (3 * (col + row)) + randomInRange(-1, 1, random);
                        // This return ends the whole wave, not just the current lane, once a spawn
                        // would fall past x = 99.
                        if (spawnX > 99) {
                            return;
                        }
                        bullets.spawnAt(1, spawnX, 36 + (2 * (col + row)) + randomInRange(-1, 1, random) + (18 * lane), 1, 2, 0, 1, 500, 0);
                        lane++;
                    }
                }
                break;
            case 3:
                // Direction 3 fills slots 10..19, one mark per call, up to ten, each with three
                // bursts around it.
                if (lastCount < 10) {
                    x = randomInRange(33, 99, random);
                    y = randomInRange(44, 88, random);
                    if (lastCount + 10 < 20) {
                        pathX[lastCount + 10] = x;
                        pathY[lastCount + 10] = y;
                        lastCount++;
                        bullets.spread = 18;
                        bullets.driftX = 0;
                        bullets.spawnBurst(3, x - 10, y, 10, 20, 500, 0);
                        bullets.spawnBurst(3, x + 10, y, 10, 20, 500, 0);
                        bullets.spawnBurst(3, x, y + 10, 10, 20, 500, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void paintBullets(Graphics graphics) {
        graphics.setClip(0, 0, 132, 147);

        int i;
        for (i = 0; i < 10; ++i) {
            // Slots 0..9 and 10..19 are drawn with different sprites.
            if (pathX[i] != 0 && pathY[i] != 0) {
                SpriteDraw.draw(pathX[i], pathY[i], 282, graphics);
            }
        }

        for (i = 10; i < 20; ++i) {
            if (pathX[i] != 0 && pathY[i] != 0) {
                SpriteDraw.draw(pathX[i], pathY[i], 281, graphics);
            }
        }

        graphics.setColor(11468800);

        for (i = 0; i <= bullets.count; ++i) {
            int x = (bullets.posX[i] >> 14) + 0;
            int y = (bullets.posY[i] >> 14) + 0;
            // Direction 2, and direction 0 with action code 8, draw plain pixels instead of
            // sprites. They are 2x2 while a bullet's age is between 200 and 400, 1x1 otherwise.
            if (dirOffsetB != 2 && (dirOffsetB != 0 || actionCodes[actionIndex * 2] != 8)) {
                SpriteDraw.draw(x, y, bulletFrames[i], graphics);
            } else if (bullets.ages[i] > 400 || bullets.ages[i] < 200) {
                graphics.fillRect(x, y, 1, 1);
            } else {
                graphics.fillRect(x, y, 2, 2);
            }
        }

        graphics.setClip(0, 0, 132, 176);
    }

    private static void paintBackground(Graphics graphics) {
        if (cursorMode != 0) {
            // frames 256..261, played backwards when mirrored
            int frame = (mirrored ? 261 : 256) + (mirrored ? -flashFrame : flashFrame);

            // Nine columns and twelve rows of 16-pixel tiles (144x192) cover the whole 132x176
            // canvas.
            for (int col = 0; col < 9; ++col) {
                for (int row = 0; row < 12; ++row) {
                    SpriteDraw.draw(col * 16, row * 16, frame, graphics);
                }
            }

        }
    }

    private static void updateFlash(int elapsed) {
        if (cursorMode == 1) {
            flashTicks += elapsed;
            // A frame advances once more than 70 ticks have built up, and the flash ends after six
            // frames.
            if (flashTicks > 70) {
                flashTicks = 0;
                ++flashFrame;
                if (flashFrame == 6) {
                    cursorMode = 0;
                    flashFrame = 0;
                    // When a flash ends: with flagF set the game is over. Otherwise, during a
                    // fade, a reversed flash moves flagStep to 1 and a forward one ends the fade.
                    if (flagF) {
                        gameOver = true;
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
     * flashFrame and flashTicks are not reset here. updateFlash zeroes the frame when a flash
     * finishes.
     */
    private static void startFlash(boolean reversed) {
        mirrored = reversed;
        cursorMode = 1;
    }

    static
    {
        resourceCounts = new int[]{0, 0, 0, 0};
        barrackIds = new short[]{321, 320, 322};
        ballistaIcons = new short[]{331, 338, 336};
    }
}
