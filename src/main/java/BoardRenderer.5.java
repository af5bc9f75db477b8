import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BoardRenderer extends BaseCanvas
{

	private static short[] spriteX;
	private static short[] spriteY;
	private static boolean[] revealed;
	private static boolean[] sightFlags;
	private static short bonus;
	private static int idleTimer;

	public static final short[] barrackIds	= { 321, 320, 322 };
	public static final short[] ballistaIcons = { 331, 338, 336 };

	/** Screen x of each visible bar, filled while drawing the bars */
	private static int[] barPositions = new int[4];

	public static boolean jai;
	private static boolean redSky;
	private static boolean moonTinted;
	private static byte stage;
	public static boolean animateEffects;
	public static boolean showGate;
	public static boolean rearView;
	public static int attackTarget;

	public static final short[] roadFrames = { 11, 14, 12, 11, 13, 12 };
	public static final short[] roadSpans = { 64, 128, 64, 64, 128, 64 };

	public static final short[] colorSeqA;
	public static final short[] colorSeqB;
	public static final short[] colorSeqC;
	public static final byte[][] layoutA;
	public static final int[] arcOriginsA;
	public static final int[] arcColors;
	public static final int[] arcOriginsB;

	public static int[]  paletteColors;
	public static byte[] dotCoords;
	public static byte[] dotPalette;

	public static final byte[] barValues;
	public static       byte[] noiseTable;
	public static       byte[] noiseMask;

	public static Random random1;
	public static Random random2;

	public static byte mapWidth;
	public static byte mapHeight;

	public static byte cursorX;
	public static byte cursorY;

	public static byte cellStep;

	public static final int[][] adjacencyTable;

	public static int angleDegrees;
	public static byte dayPhase;

	public static Graphics backGraphics;
	public static int canvasHeight;
	public static int boardWidth;
	public static int gridHalf;

	public static int accentRed;
	public static int accentGreen;
	public static int accentBlue;
	public static int colorLimit;
	private static byte dirOffsetC;

	public static final int randomInRange(int min, int max, Random random) {
		// When max is min - 1 the span would be zero and the modulo would throw. Bumping max gives
		// a span of 1, so min is returned.
		if (max - min + 1 == 0) max++;
		// Shifting right by one clears the sign bit, so the remainder is never negative. For min 2
		// and max 5 the span is 4 and the result lies in 2..5.
		return ((random.nextInt() >>> 1) % (max - min + 1) + min);
	}

	private static void renderFrame(Graphics g) {
		// Any value other than 0 or 3 becomes 4.
		if (dirOffsetC != 0 && dirOffsetC != 3) {
			dirOffsetC = 4;
		}

		// The seeds depend only on the cell, and random1 also on the facing. The same position
		// gives the same sequence every frame. For cursor 3,2 with mapWidth 10 the base is 23.
		random1.setSeed(cursorX + cursorY * mapWidth + cellStep);
		random2.setSeed(cursorX + cursorY * mapWidth);

		g.setClip(0, 0, 132, 176);
		drawScene(g, true);
		drawViewport(backGraphics);
	}

	private static void drawScene(Graphics graphics, boolean flagA) {
		for (int i = 0; i < spriteX.length; ++i) {
			spriteX[i] = -1;
			spriteY[i] = -1;
			sightFlags[i] = false;
			bonus = 0;
			idleTimer = 0;
		}

		int tileType = tileAt(cursorX, cursorY, 13, 57344);
		int dirX = 0;
		int dirY = 0;
		byte n1 = 0;
		byte n2 = 0;

		// Layers are painted back to front, so reordering these calls changes what covers what.
		drawBoard(graphics);
		drawHorizon(graphics);
		drawLayer(1, graphics);

		if (GameAssets.particleMode != 0) {
			drawLayer(0, graphics);
		}
		drawLayer(2, graphics);

		if (attackTarget != -1 && cursorX == 27 && cursorY == 36) {
			SpriteDraw.drawSprite(66, 133, 283, graphics);
		}

		// The mirror pass calls back with false, so it stops here. This keeps it from drawing
		// bars, gates or another mirror, and ends the recursion.
		if (!flagA) {
			return;
		}

		if (animateEffects) {
			// visible world range for the current facing
			int viewLeft = -128 + cellStep * 32;
			int viewRight = viewLeft + 64;
			int direction = 0;

			graphics.setColor(0);
			for (int i = 0; i < barValues.length; ++i) {
				if (barValues[i] >= viewLeft - 10 && barValues[i] <= viewRight + 10) {
					int yOffset = 0;
					if (i == barValues.length - 1) {
						yOffset = 24;
					}

					// Sixty-four world units span the 132-pixel width. The x1000 scaling keeps
					// precision through the integer divisions. The -21 centres the 43-wide bar.
					// For an offset of 32: 500 * 132 / 1000 = 66, and 66 - 21 = 45.
					int barX = 1000 * (barValues[i] - viewLeft) / 64 * 132 / 1000 - 21;
					setClipPreviousBackground(barX, 0, 43, 49, graphics);
					setClipPreviousBackground(barX, 98 + yOffset, 43, 147 - (98 + yOffset), graphics);

					// barPositions has four slots, so at most four bars can be recorded in one
					// frame.
					barPositions[direction] = barX;
					direction++;
				}
			}

			// bars wrapped around from the start of the panorama
			for (int i = 0; i < barValues.length; ++i) {
				// viewRight only passes 128 when cellStep is 7, so viewLeft is 96. The panorama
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
			// This repaints the background left of the first bar, between neighbouring bars, and
			// right of the last bar. It relies on barPositions being in ascending x order.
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

			graphics.fillRect(0, 0, 132, 36);
			graphics.fillRect(0, 108, 132, 38);

			return;
		}

		if (rearView) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 132, 36);

			graphics.setColor(0);
			graphics.fillRect(0, 147 - SpriteDraw.spriteSize(315, 3) + 10, 132, SpriteDraw.spriteSize(315, 3) - 10);

			SpriteDraw.drawSprite(66, 147, 315, graphics);
			SpriteDraw.drawSprite(66, 36, 316, graphics);

			// draw the view behind into the mirror, then restore the facing
			byte savedStep = cellStep;
			// There are eight facings, so adding 4 and wrapping gives the opposite one. For
			// example, 6 becomes 10 and then 2.
			cellStep += 4;
			if (cellStep > 7) {
				cellStep -= 8;
			}
			graphics.setClip(66 - (SpriteDraw.spriteSize(316, 2) >> 1) + 3, 45, SpriteDraw.spriteSize(316, 2) - 6, 16);
			graphics.translate(0, -17);
			drawScene(graphics, false);
			graphics.translate(0, 17);
			// cellStep and the translation must be restored before returning, because later layers
			// read them.
			cellStep = savedStep;

			graphics.setClip(0, 0, 132, 176);
			return;
		}

		if (tileType == 2 || tileType == 4) 
		{
			// This takes the first neighbour, in the order left, right, up, that is neither 6 nor
			// -1. If none qualifies, it falls back to down.
			if (tileAt((byte) (cursorX - 1), cursorY, 0, 7) != 6 && tileAt((byte) (cursorX - 1), cursorY, 0, 7) != -1) {
				dirX = -1;
			}
			else if (tileAt((byte) (cursorX + 1), cursorY, 0, 7) != 6 && tileAt((byte) (cursorX + 1), cursorY, 0, 7) != -1) {
				dirX = 1;
			}
			else if (tileAt(cursorX, (byte) (cursorY - 1), 0, 7) != 6 && tileAt(cursorX, (byte) (cursorY - 1), 0, 7) != -1) {
				dirY = -1;
			}
			else {
				dirY = 1;
			}

			if (tileType == 4) {
				// Type 4 also looks the opposite way from the opening.
				n1 = (byte) (-dirX);
				n2 = (byte) (-dirY);
			}

			graphics.setColor(0);
			for (int i = 0; i < GameAssets.viewOffsets[0].length; i += 2)
				if (GameAssets.viewOffsets[cellStep][i] == dirX && GameAssets.viewOffsets[cellStep][i + 1] == dirY) {
					int d2 = cellStep;
					if (d2 == adjacencyTable[dirY + 1][dirX + 1]) {
						// The opening is straight ahead: 27 + 79 = 106 leaves it centred in the
						// 132-pixel view.
						d2 = 27;
					}
					else {
						// Facings wrap from 7 back to 0, so 7 and 0 count as neighbours. The frame
						// shifts to -39 or 93 depending on which side the opening lies.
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

			if (tileType == 4 && showGate) {
				for (int i = 0; i < GameAssets.viewOffsets[0].length; i += 2)
					if (GameAssets.viewOffsets[cellStep][i] == n1 && GameAssets.viewOffsets[cellStep][i + 1] == n2) {
						graphics.fillRect(0, 0, 132, 147);
						int d2 = cellStep;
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
							drawIcon(d2, 73, 22, graphics);
						}
						else {
							if (stage == 1) {
								drawIcon(d2, 73, 23, graphics);
							}
							else {
								drawIcon(d2, 73, 24, graphics);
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

			// No view slot matched either direction, so the whole view is blackened.
			graphics.fillRect(0, 0, 132, 147);
			if (showGate) {
				SpriteDraw.drawSprite(66, 73, 280, graphics);
			}
		}
	}

	/** Tiles sprite 234 over rows 36..108 inside the given clip. */
	private static void setClipPreviousBackground(int cx , int cy, int cw, int ch, Graphics g) {
		g.setClip(cx, cy, cw, ch);

		int k1 = 0;
		int toplamy = 36;

		while (true) {
			if (k1 < 132) {
				SpriteDraw.drawSprite(k1, toplamy, 234, g);
				k1 += SpriteDraw.spriteSize(234, 2);
				continue;
			}
			if (toplamy >= 108) {
				g.setClip(0, 0, 132, 176);
				return;
			}
			toplamy += SpriteDraw.spriteSize(234, 3);
			k1 = 0;
		}
	}

	private static void drawLayer(int layer, Graphics graphics) {
		// These are the five far cells, 26 pixels wide, with the last one 28 so they total 132.
		// They use slots 4..8.
		for (int cell = 0; cell < 5; cell++) {
			int extraWidth;
			if (cell == 4) {
				extraWidth = 2;
			} else {
				extraWidth = 0;
			}
			// The offsets are added as bytes and can wrap. drawCell treats any cell outside the
			// map as type 0.
			byte tx = (byte) (cursorX + GameAssets.viewOffsets[cellStep][cell * 2]);
			byte ty = (byte) (cursorY + GameAssets.viewOffsets[cellStep][cell * 2 + 1]);
			int cellX = cell * 26;
			int cellWidth = 26 + extraWidth;
			int slot = cell + 4;

			if (layer == 1) {
				drawCell(tx, ty, cellX, 66, cellWidth, 6, slot, graphics);
			} else if (layer == 0) {
				drawParticles(tx, ty, cellX, 66, cellWidth, 6, slot, graphics);
			} else if (layer == 2) {
				drawCellOverlay(tx, ty, cellX, 66, cellWidth, 6, slot, graphics);
			}
		}
		// These are the three middle cells: 3 x 44 = 132, slots 1..3. They are drawn after the far
		// cells so nearer ones cover them.
		for (int cell = 5; cell < 8; cell++) {
			byte tx = (byte) (cursorX + GameAssets.viewOffsets[cellStep][cell * 2]);
			byte ty = (byte) (cursorY + GameAssets.viewOffsets[cellStep][cell * 2 + 1]);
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
			// The player's cell spans y 90..147, the bottom of the view.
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

	private static void drawHorizon(Graphics graphics) {
		int upperTop = getHorizonShade(0, true, true);
		int upperBottom = getHorizonShade(0, true, false);
		drawShadedLine(gridHalf, canvasHeight, canvasHeight + gridHalf, upperTop, upperBottom, 0, canvasHeight, 0,
		    canvasHeight + gridHalf, 132, canvasHeight, 132, canvasHeight + gridHalf, graphics, 0, false);
		int lowerTop = getHorizonShade(0, false, true);
		int lowerBottom = getHorizonShade(0, false, false);
		drawShadedLine(boardWidth - gridHalf, canvasHeight + gridHalf, 147, lowerTop, lowerBottom, 0,
		    canvasHeight + gridHalf, 0, 147, 132, canvasHeight + gridHalf, 132, 147, graphics, 0, false);
	}

	private static void drawBoard(Graphics g) {
		// The upper gradient covers 70% of canvasHeight. For a height of 60 it ends at 42.
		int baseWidth = canvasHeight * 70 / 100;
		int skyType;

		// Phases 5..7 map to sky types 2..4, 17..19 map to 5..7, 8..16 map to 1, and any other
		// phase maps to 0.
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
		int position = -128 + cellStep * 32;
		int maxSrollX = position + 64;

		if (skyType != 0 && skyType != 1) {
			if (maxSrollX > 128) {
				positionX = 1000 * (arcOriginsA[(skyType - 2) * 2] + 128 + 32) / 64 * 132 / 1000;
				// Sky y values are on a 0..128 scale, mapped to 0..canvasHeight.
				positionY = 1000 * arcOriginsA[(skyType - 2) * 2 + 1] / 128 * canvasHeight / 1000;
				treeX = 1000 * (arcOriginsB[(skyType - 2) * 2] + 128 + 32) / 64 * 132 / 1000;
				treeY = 1000 * arcOriginsB[(skyType - 2) * 2 + 1] / 128 * canvasHeight / 1000;
			} else {
				positionX = 1000 * (arcOriginsA[(skyType - 2) * 2] - position) / 64 * 132 / 1000;
				positionY = 1000 * arcOriginsA[(skyType - 2) * 2 + 1] / 128 * canvasHeight / 1000;
				treeX = 1000 * (arcOriginsB[(skyType - 2) * 2] - position) / 64 * 132 / 1000;
				treeY = 1000 * arcOriginsB[(skyType - 2) * 2 + 1] / 128 * canvasHeight / 1000;
			}
			// 8 is half the 16-pixel disc, so this is the disc's vertical centre.
			colorLimit = treeY + 8;
		}

		int tempY = GameAssets.skyColors[8][skyType];
		int tempX = GameAssets.skyColors[9][skyType];
		if (redSky && !isClear()) {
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
		if (redSky && !isClear()) {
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

		if (!isClear()) {
			for (int i = 0; i < dotCoords.length; i += 2) {
				// Palette entries are numbered from 1.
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
			if (moonTinted) {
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
			// The y value picks one of six sprites, clamped to 0..5. For example, 50 / 21 = 2.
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

		// Each facing scrolls the road by 66 pixels. Eight facings give the 528-pixel strip that
		// the fill below pads out to.
		int viewLeft = cellStep * 66;
		int viewRight = viewLeft + 132;
		int temp3 = 0;

		for (int sens = 0; sens < roadFrames.length; sens++) {
			if (temp3 + roadSpans[sens] >= viewLeft) {
				drawIcon(temp3 - viewLeft, canvasHeight, roadFrames[sens], g);
			}
			temp3 += roadSpans[sens];
			if (temp3 > viewRight) {
				return;
			}
		}

		if (temp3 < 528) {
			for (; temp3 < 528 && temp3 <= viewRight; temp3 += roadSpans[roadFrames.length - 1]) {
				drawIcon(temp3 - viewLeft, canvasHeight, roadFrames[roadFrames.length - 1], g);
			}
		}

		// wrap around to the start of the strip
		for (int sens = 0; sens < 2; sens++) {
			drawIcon(temp3 - viewLeft, canvasHeight, roadFrames[sens], g);
			temp3 += roadSpans[sens];
			if (temp3 > viewRight) {
				return;
			}
		}
	}

	private static void drawCell(byte tx, byte ty, int x, int y, int w, int h, int slot, Graphics g) {
		int passes = 0;
		int fullHeight = h;
		int startY = y;
		int tileType;

		// Outside the map the tile counts as type 0
		if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
			tileType = tileAt(tx, ty, 0, 7);
		} else {
			tileType = 0;
		}

		// a cell crossing the horizon line is drawn in two passes
		if (tileType == 7) {
			passes = 1;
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
					// This splits the cell at the horizon line. With y 66, h 6 and the horizon at
					// 69, the upper pass is 3 tall, the lower pass is 3 tall, and the lower offset
					// is 3.
					h = canvasHeight + gridHalf - y;
				} else {
					h = y + fullHeight - (canvasHeight + gridHalf);
				}
			}

			int topd = getShadeForTile(tx, ty, upper, true);
			int topa = getShadeForTile(tx, ty, upper, false);

			if (upper) {
				drawShadedCell(h, canvasHeight, canvasHeight + gridHalf, topd, topa,
				    x, y, x, y + fullHeight, x + w, y, x + w, y + fullHeight,
				    g, tx, ty, slot, w, fullHeight, 0);
				// The lower pass starts at the horizon line.
				y = canvasHeight + gridHalf;
			} else {
				drawShadedCell(h, canvasHeight + gridHalf, 147, topd, topa,
				    x, startY, x, startY + fullHeight, x + w, startY, x + w, startY + fullHeight,
				    g, tx, ty, slot, w, fullHeight, canvasHeight + gridHalf - startY);
			}
		}
	}

	private static void drawCellOverlay(byte tx, byte ty, int hx, int hy,
	    int width, int height, int z, Graphics g) {
		drawEffect(hx, hy, width, height, tx, ty, g);
		drawUnitShadow(hx, hy, width, height, tx, ty, g);
		// The extra status-icon pass runs only for the player's cell, which is 57 tall.
		if (height == 57 && GameAssets.particleMode != 0) {
			drawStatusIcon(hx, hy, width, height, tx, ty, g, true);
		}
		drawStatusIcon(hx, hy, width, height, tx, ty, g, false);
	}

}
