import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 全画面游戏画布。
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	// ===== 全局静态参数 =====
	public boolean running;
	public static int screenWidth;
	public static int screenHeight;
	public static int elapsed;
	public static boolean debugMode;

	public int menuIndex;
	public int colIndex;
	public int enemyIndex;
	public int stepIndex;

	// 图片资源
	public Image tileImage;
	public Image enemyImage;
	public Image cardSprites;
	public Image backgroundImage;
	public Image overlayImage;
	public Image iconImage;
	public Image effectImage;
	public Image extraImage;
	public Image reserveImage;

	public int screenState = 0;
	public int nextState = 0;
	public boolean dialogOpen = false;
	public boolean gameOver = false;

	// 地图相关
	public byte blockWidth = 0;
	public byte blockHeight = 0;
	public byte[][] blockMap;
	public byte[][] blockMeta;
	public short mapWidth = 0;
	public short mapHeight = 0;
	public byte[][] tileBuffer = null;
	public byte[][] collisionLayer = null;
	public byte[][] attrData = null;
	public int tilesPerRow;
	public BattleUnit[] objects = null;
	public byte itemIndex = 0;

	// 字体
	public Font font;

	// 战斗与角色数据（战斗相关）
	public int[][] poseBoxes;
	public int[][] eventTable;
	public byte[][] cardFrames;
	public int[][] cardSpriteIndex;
	public int[][] cardOffsets;

	public short anchorX;
	public short anchorY;
	public byte animFrame2;
	public byte animTimer;
	public byte agility;
	public byte facing;
	public byte attackState;

	// 队伍/属性数据（战斗相关）
	public int[] expTable;
	public short[][] partyStats;
	public int[] counters;
	public String[] partyNames;
	public String[][] dialogTable;
	public short[][] itemCounts;
	public String[][] itemNames;

	// 卡片与数值（战斗相关）
	public short[][] cardData;

	// 绘制用的格子坐标
	public short cellX;
	public short cellY;
	public short drawX;
	public short drawY;
	public int tileCol;
	public int tileRow;
	public short boardLeft;
	public short boardTop;
	public short boardRight;
	public short boardBottom;
	public short curLeft;
	public short curTop;
	public short activeUnit;

	public byte[][] linkTable;
	public byte blinkIndex;
	public short[][] battlerStats;
	public short[][] enemyDrops;
	public byte battleMode;
	public byte animFrame3;
	public byte targetUnit;
	public byte autoPlay;
	public int animFrame4;
	public int scanIndex;
	public byte choiceCursor;
	public int lastScore;
	public int loadProgress;
	public int markerOffset;


	/**
	 * Battle mode 1 reports victory, drops and growth. Mode 2 reports defeat. Every path ends in
	 * state 7.
	 */
	private void settleBattle() {
		String message = "";
		int[] dropItem = new int[3];
		boolean[] hasDrop = new boolean[3];
		int[] kindCount = new int[3];
		int[] kindItem = new int[3];

		for (int i = 0; i < 3; ++i) {
			dropItem[i] = -1;
			hasDrop[i] = false;
			kindCount[i] = 0;
			kindItem[i] = -1;
		}

		switch (battleMode) {
			case 1: {
				message = new StringBuffer(String.valueOf(message)).append("战斗获胜！").toString();

				enemyIndex = 0;

				// scanIndex finishes at 3 and is later passed to bonusText.
				for (menuIndex = 0, scanIndex = 0; menuIndex < 3; ++menuIndex, ++scanIndex) {
					// Column 0 of battlerStats is a row of cardData. In that row, column 4 is
					// experience, 5 and 6 are the first drop and its chance, and 7 and 8 are the
					// second. The second is rolled only when the first fails, so each enemy drops
					// at most one item.
					if (battlerStats[menuIndex][0] > 0) {
						enemyIndex += cardData[battlerStats[menuIndex][0]][4];
						if (rollChance(cardData[battlerStats[menuIndex][0]][6])) {
							itemCounts[cardData[battlerStats[menuIndex][0]][5]][0]++;
							dropItem[menuIndex] = cardData[battlerStats[menuIndex][0]][5];
							hasDrop[menuIndex] = true;
						} else if (rollChance(cardData[battlerStats[menuIndex][0]][8])) {
							itemCounts[cardData[battlerStats[menuIndex][0]][7]][0]++;
							dropItem[menuIndex] = cardData[battlerStats[menuIndex][0]][7];
							hasDrop[menuIndex] = true;
						}
					}
				}

				// 合并同种掉落物品，统计各种物品的数量
				int kinds = 0;

				// Distinct drops are merged into at most three kinds in first-seen order. The
				// first drop is stored by the kinds == 0 branch below, after the switch has been
				// skipped.
				for (int i = 0; i < 3; ++i) {
					if (hasDrop[i]) {
						if (kinds > 0) {
							switch (kinds) {
								case 1:
									if (dropItem[i] == kindItem[0]) {
										kindCount[0]++;
									} else {
										kinds = 2;
										kindItem[1] = dropItem[i];
										kindCount[1]++;
									}
									break;
								case 2:
									if (dropItem[i] == kindItem[0]) {
										++kindCount[0];
									}

									if (dropItem[i] == kindItem[1]) {
										++kindCount[1];
									}

									if (dropItem[i] != kindItem[0] && dropItem[i] != kindItem[1]) {
										kinds = 3;
										kindItem[2] = dropItem[i];
										kindCount[2]++;
									}
									break;
								default:
									break;
							}
						}

						if (kinds == 0) {
							kindItem[kinds] = dropItem[i];
							kindCount[kinds]++;
							kinds = 1;
						}
					}
				}

				for (int i = 0; i < 3; ++i) {
					if (kindCount[i] > 1) {
						message = new StringBuffer(String.valueOf(message)).append("获得").append(itemNames[kindItem[i]][0]).append("×").append(kindCount[i]).toString();
						message = new StringBuffer(String.valueOf(message)).append(",").toString();
					} else if (kindCount[i] > 0) {
						message = new StringBuffer(String.valueOf(message)).append("获得").append(itemNames[kindItem[i]][0]).toString();
						message = new StringBuffer(String.valueOf(message)).append(",").toString();
					}
				}

				message = new StringBuffer(String.valueOf(message)).append("得到").append(enemyIndex).append("点经验值！").toString();

				for (menuIndex = 0; menuIndex < 3; ++menuIndex) {
					if (partyStats[menuIndex][0] > 0 && partyStats[menuIndex][2] > 0) {
						// Surviving members have column 0 reset to 1.
						partyStats[menuIndex][0] = 1;
						counters[menuIndex] += enemyIndex;

						// The threshold for the next level sits at expTable[level - 1], and the
						// level caps at 50. At most one level is gained per battle, however much
						// experience is added.
						if (partyStats[menuIndex][1] < 50 && counters[menuIndex] >= expTable[partyStats[menuIndex][1] - 1]) {
							partyStats[menuIndex][1]++;

							// Columns 4 to 9 grow by the per-level gains stored six columns later,
							// in 10 to 15.
							for (colIndex = 4; colIndex < 10; ++colIndex) {
								partyStats[menuIndex][colIndex] += partyStats[menuIndex][colIndex + 6];
							}

							// Columns 2 and 3 are refilled from the new values in columns 4 and 5.
							// This must run after the growth loop so the refill uses the raised
							// maximums.
							for (colIndex = 2; colIndex < 4; ++colIndex) {
								partyStats[menuIndex][colIndex] = partyStats[menuIndex][colIndex + 2];
							}

							message = new StringBuffer(String.valueOf(message)).append(partyNames[menuIndex]).append("等级上升至").append(partyStats[menuIndex][1]).append("级！").toString();

							// Skills unlock at levels 5, 14 and 23 only. They set flag columns 23,
							// 24 and 25 (23 + level/9) and show dialog entries 0, 2 and 6, since
							// the shift binds after the subtraction: (level/5 - 1) << 1.
							if (partyStats[menuIndex][1] % 9 == 5 && partyStats[menuIndex][1] < 24) {
								partyStats[menuIndex][23 + partyStats[menuIndex][1] / 9] = 1;
								message = new StringBuffer(String.valueOf(message)).append(partyNames[menuIndex]).append("学会").append(dialogTable[menuIndex][partyStats[menuIndex][1] / 5 - 1 << 1]).append("！").toString();
							}
						}
					}
				}

				// 第20~22项数值达到28时追加说明
				for (menuIndex = 20; menuIndex < 23; ++menuIndex) {
					if (partyStats[0][menuIndex] >= 28) {
						message = new StringBuffer(String.valueOf(message)).append(bonusText(0, menuIndex, scanIndex)).toString();
					}
				}

				nextState = 7;
				appendText(message, -1);
				return;
			}
			case 2:
				message = new StringBuffer(String.valueOf(message)).append("一切都结束了。").toString();
				break;
			default:
				break;
		}

		nextState = 7;
		appendText(message, -1);
	}


	private void paintBattle(Graphics graphics) {
		paintMenuBackdrop(graphics);
		paintUnitGauges(graphics);

		// Party units stand at enemyDrops rows 0 to 2, and enemies at rows 3 to 5.
		for (menuIndex = 0; menuIndex < 3; ++menuIndex) {
			if (partyStats[menuIndex][0] > 0) {
				paintUnit(graphics, enemyDrops[menuIndex][0], enemyDrops[menuIndex][1], menuIndex, 0, 0, menuIndex == activeUnit ? 1 : 0);
			}
		}

		for (menuIndex = 0; menuIndex < 3; ++menuIndex) {
			if (battlerStats[menuIndex][1] > 0) {
				paintUnit(graphics, enemyDrops[menuIndex + 3][0], enemyDrops[menuIndex + 3][1], battlerStats[menuIndex][0], 0, 0, 0);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Every second row is drawn with a gray level equal to its y coordinate.
		for (menuIndex = 0; menuIndex < screenHeight >> 1; ++menuIndex) {
			graphics.setColor(menuIndex << 1, menuIndex << 1, menuIndex << 1);
			graphics.drawLine(0, menuIndex << 1, screenWidth, menuIndex << 1);
		}

		if (!gameOver) {
			if (battleMode == 1) {
				screenState = 2;
				nextState = 0;
			} else if (battleMode == 2) {
				releaseResources();
				screenState = 1;
				nextState = 0;
				dialogOpen = false;
			}
		}
	}


	/**
	 * A negative unit only advances the selection without recording a command. Otherwise the
	 * command and item are stored for that unit.
	 */
	private void selectNextUnit(byte unit, byte item, byte command) {
		if (unit >= 0) {
			nextState = 1;
			linkTable[unit][0] = command;
			linkTable[unit][1] = item;
		} else {
			unit = -1;
		}

		// 找到下一个仍可行动的队员
		for (unit = (byte) (unit + 1); unit < 3; ++unit) {
			if (partyStats[unit][0] > 0 && partyStats[unit][2] > 0) {
				break;
			}
		}

		activeUnit = unit;
		if (activeUnit >= 3) {
			activeUnit = 0;
			nextState = 5;
			blinkIndex = 0;
			animFrame3 = 0;
			targetUnit = -1;
			autoPlay = 0;
		}

		// Only item ids 0 to 19 are deducted from the stock.
		if (item >= 0 && item < 20) {
			itemCounts[item][0]--;
		}
	}


	private void paintUnitGauges(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		short value = partyStats[activeUnit][2];
		graphics.drawRoundRect(enemyDrops[activeUnit][0], enemyDrops[activeUnit][1] - 35 - 7, 30, 6, 8, 3);
		graphics.setColor(10027059);
		// The fill width is 30 * current / maximum; for example, 15 of 60 gives 7 pixels. Columns
		// 4 and 5 must be non-zero.
		graphics.fillRoundRect(enemyDrops[activeUnit][0], enemyDrops[activeUnit][1] - 35 - 7, 30 * value / partyStats[activeUnit][4], 6, 8, 3);
		value = partyStats[activeUnit][3];
		graphics.drawRoundRect(enemyDrops[activeUnit][0], enemyDrops[activeUnit][1] - 35, 30, 6, 8, 3);
		graphics.setColor(153);
		graphics.fillRoundRect(enemyDrops[activeUnit][0], enemyDrops[activeUnit][1] - 35, 30 * value / partyStats[activeUnit][5], 6, 8, 3);
	}

	private void paintMap(Graphics graphics) {
		for (drawX = 0, drawY = 0, cellY = 0; cellY < blockHeight; cellY = (short) (cellY + 1)) {
			for (cellX = 0; cellX < blockWidth; cellX = (short) (cellX + 1)) {
				graphics.setClip(drawX, drawY, 16, 16);
				// This splits a tile index into its sheet row and column. With tilesPerRow 8,
				// index 19 gives row 2, column 3, and the sheet is drawn at (-48, -32) so the
				// 16x16 clip shows only that tile.
				tileRow = blockMap[cellX][cellY] / tilesPerRow;
				tileCol = blockMap[cellX][cellY] - tileRow * tilesPerRow;
				graphics.drawImage(tileImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
				// A negative meta value means the cell has no overlay tile.
				if (blockMeta[cellX][cellY] >= 0) {
					tileRow = blockMeta[cellX][cellY] / tilesPerRow;
					tileCol = blockMeta[cellX][cellY] - tileRow * tilesPerRow;
					graphics.drawImage(overlayImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
				}
				drawX += 16;
			}
			drawX = 0;
			drawY += 16;
		}
	}

	private void paintUnit(Graphics graphics, int x, int y, int unit, int pose, int frame, int state) {
		byte box = 0;
		if (unit < 3) {
			box = cardFrames[pose][0];
			if (unit == 2 && pose == 2) {
				box = cardFrames[1][0];
			}
		} else {
			box = frameTable[unit][0];
		}

		if (unit == 3) {
			paintMarker(graphics, x, y + 7, unit, state, box);
		} else {
			paintMarker(graphics, x, y, unit, state, box);
		}

		if (unit < 3) {
			// Fallen members are drawn with sprite 9 unless state is -1.
			if (partyStats[unit][2] <= 0 && state != -1) {
				paintSprite(graphics, cardSprites, cardSpriteIndex[9], null, x, y);
			} else {
				paintSprite(graphics, cardSprites, cardSpriteIndex[pose * 3 + unit], cardOffsets[pose * 3 + unit], x, y);
			}
		} else {
			paintSprite(graphics, enemyImage, poseBoxes[unit], eventTable[unit], x, y);
			if (pose > 0) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(effectImage, x + (box >> 1), y + 2, 36);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}


	// 每6个数为一组：绘制偏移x、y，裁剪区域x、y、宽、高
	private void paintSprite(Graphics graphics, Image image, int[] parts, int[] floatingParts, int x, int y) {
		if (parts != null) {
			// A trailing group of fewer than six values is ignored. The loop reuses the scanIndex
			// field.
			for (scanIndex = 0; scanIndex + 6 <= parts.length; scanIndex += 6) {
				graphics.setClip(x + parts[scanIndex + 2], y + parts[scanIndex + 3], parts[scanIndex + 4], parts[scanIndex + 5]);
				graphics.drawImage(image, x + parts[scanIndex], y + parts[scanIndex + 1], 20);
			}
		}

		if (floatingParts != null) {
			for (scanIndex = 0; scanIndex + 6 <= floatingParts.length; scanIndex += 6) {
				// Floating parts bob vertically by animFrame4 / 3.
				graphics.setClip(x + floatingParts[scanIndex + 2], y + floatingParts[scanIndex + 3] + animFrame4 / 3, floatingParts[scanIndex + 4], floatingParts[scanIndex + 5]);
				graphics.drawImage(image, x + floatingParts[scanIndex], y + floatingParts[scanIndex + 1] + animFrame4 / 3, 20);
			}
		}

	}

	/**
	 * State 4 draws nothing at all. Positive states draw a colored ring, 10 pixels wider and 13
	 * tall, under the black shadow ellipse.
	 */
	private static void paintMarker(Graphics graphics, int x, int y, int unit, int state, int width) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		switch (state) {
			case 1:
				graphics.setColor(16776960);
				break;
			case 2:
				graphics.setColor(255, 90, 0);
				break;
			case 3:
				graphics.setColor(100, 180, 255);
				break;
			case 4:
				return;
			default:
				break;
		}

		if (state > 0) {
			graphics.fillArc(x - 5, y - 4, width + 10, 13, 0, 360);
		}

		graphics.setColor(0);
		graphics.fillArc(x, y, width, 7, 0, 360);
	}


	private void paintMenu(Graphics graphics, String[] lines) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The last line is hidden unless partyStats[1][0] is 1.
		int count = partyStats[1][0] == 1 ? lines.length : lines.length - 1;
		int top = screenHeight - count * (font.getHeight() + 3) >> 1;

		// Both panels take their width from lines[0]. The outer panel extends 3 pixels beyond the
		// inner one on each side.
		drawPanel(graphics, (screenWidth - font.stringWidth(lines[0]) >> 1) - 14, top - 6, font.stringWidth(lines[0]) + 25, count * (font.getHeight() + 3) + 3 + 6, 3368499, true);
		drawPanel(graphics, (screenWidth - font.stringWidth(lines[0]) >> 1) - 11, top - 3, font.stringWidth(lines[0]) + 19, count * (font.getHeight() + 3) + 3, 3368499, true);

		for (menuIndex = 0; menuIndex < count; ++menuIndex) {
			graphics.setColor(255, 255, 231);
			if (menuIndex == choiceCursor) {
				graphics.setColor(3381504);
			}

			graphics.drawString(lines[menuIndex], screenWidth - font.stringWidth(lines[menuIndex]) >> 1, top + menuIndex * (font.getHeight() + 3), 20);
		}

	}

	/**
	 * Returns the highest matching index, or -1. It overwrites menuIndex.
	 */
	private byte findUnit(int x, int y, int kind) {
		byte found = -1;
		for (menuIndex = 0; menuIndex < itemIndex; ++menuIndex) {
			if (objects[menuIndex] != null && objects[menuIndex].mapX == x && objects[menuIndex].mapY == y && objects[menuIndex].kind == kind && objects[menuIndex].isActive(this)) {
				found = (byte) menuIndex;
			}
		}

		return found;
	}

	private boolean isWalkable(int x, int y) {
		// Cells off the map and cells with collision value 1 block movement. Every other value,
		// including 2, can be walked on.
		return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? (collisionLayer[x][y] == 1 ? false : true) : false;
	}


	private void paintOverlay(Graphics g) {
		// Shifting binds after the subtractions, so this is (anchor - boardLeft - 1) * 16. For
		// example, anchorX = boardLeft + 3 gives 32. The extra -17 on Y lifts the 32-pixel-tall
		// sprite so it stands on its tile.
		lastScore = anchorX - boardLeft - 1 << 4;
		loadProgress = (anchorY - boardTop - 1 << 4) - 17;

		if (getMoveStatus() == 0) {
			lastScore += animFrame2;
		}

		if (getMoveStatus() == 2) {
			loadProgress += animTimer;
		}

		g.setClip(lastScore, loadProgress, 16, 32);
		// Each facing uses three 16-pixel frames, so one facing is 48 pixels wide in the sheet.
		// Facing 1 starts at 0.
		markerOffset = (facing - 1) * 16 * 3;
		switch (agility) {
			case 1:
				g.drawImage(backgroundImage, lastScore - markerOffset, loadProgress, 20);
				break;
			case 2:
				switch (attackState) {
					case 0:
						g.drawImage(backgroundImage, lastScore - markerOffset - 0, loadProgress, 20);
						break;
					case 1:
						// The attack frames sit 16 and 32 pixels further into the facing's strip.
						g.drawImage(backgroundImage, lastScore - markerOffset - 18 + 2, loadProgress, 20);
						break;
					case 2:
						g.drawImage(backgroundImage, lastScore - markerOffset - 0, loadProgress, 20);
						break;
					case 3:
						g.drawImage(backgroundImage, lastScore - markerOffset - 36 + 4, loadProgress, 20);
						break;
				}
		}

		drawX = curLeft;
		drawY = curTop;

		// 绘制覆盖在角色上方的图块
		for (cellY = boardTop; cellY < boardBottom; cellY = (short) (cellY + 1)) {
			for (cellX = boardLeft; cellX < boardRight; cellX = (short) (cellX + 1)) {
				if (cellX >= 0 && cellY >= 0 && cellX < mapWidth && cellY < mapHeight) {
					// Overlay tiles on cells whose collision value is 2 are redrawn after the
					// character, so they cover it.
					if (attrData[cellX][cellY] >= 0 && collisionLayer[cellX][cellY] == 2) {
						g.setClip(drawX, drawY, 16, 16);
						tileRow = attrData[cellX][cellY] / tilesPerRow;
						tileCol = attrData[cellX][cellY] - tileRow * tilesPerRow;
						g.drawImage(overlayImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
					}
				}

				drawX += 16;
			}

			drawX = curLeft;
			drawY += 16;
		}

	}


	public final void releaseResources() {
		tileBuffer = null;
		collisionLayer = null;
		attrData = null;
		drawX = 0;
		drawY = 0;
		enemyImage = null;
		objects = null;
		// The references are cleared first so the collection can reclaim them.
		System.gc();
	}

}
