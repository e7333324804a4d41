import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public boolean running;
	public static int screenWidth;
	public static int screenHeight;
	public static int frameDelay;
	public static int halfViewCols;   // visible tiles to either side of the player, horizontally
	public static int halfViewRows;   // visible tiles to either side of the player, vertically
	public static int frameCounter;
	public static boolean debugMode;
	public int loopI;                 // shared loop counters
	public int loopJ;
	public int enemyCount;
	public int tempIndex;
	public int auxCounter;
	public Image tilePic;
	public Image enemyPic;
	public Image cardPic;
	public Image backgroundPic;
	public Image overlayPic;
	public Image battleMenuPic;
	public Image logoPic;
	public Image facePic;
	public Image iconPic;
	public Image statusPic;
	public Image battleBgPic;
	/**
	 * 3 is battle, and a successful escape returns to 2.
	 */
	public int state = 0;
	public int subState = 0;
	public int command = 0;           // last key pressed, 8888 when none
	public int level;
	public short mapWidth = 0;
	public short mapHeight = 0;
	public byte[][] tile = null;
	public byte[][] collision = null;
	public byte[][] overlayTile = null;
	public byte[] battleArray = new byte[5];   // enemy kinds that can be met in this area
	public short encounterRate = 0;
	public byte enemyKindCount;
	public int tileColumns;           // tiles per row in the tile sheet
	public BattleUnit[] objects = null;
	public byte objectIndex = -1;
	public short playerX;
	public short playerY;
	public byte offsetXPixels;
	public byte offsetYPixels;
	public byte walkState;            // 1 = standing, 2 = walking
	public byte direction;            // 1 = down, 2 = up, 3 = right, 4 = left
	public byte stepCount;
	public short[][] memberStats;
	public String[] memberNames;
	public String[][] skillTexts;
	public short[][] itemTable;
	public short[][] enemyData;
	public byte menuClosed;
	public int cameraX;
	public int cameraY;
	public short tileX;
	public short tileY;
	public short pixelX;
	public short pixelY;
	public int sheetCol;
	public int sheetRow;
	public short visibleStartX;
	public short visibleStartY;
	public short visibleEndX;
	public short visibleEndY;
	public short originX;
	public short originY;
	public short selectedMember;
	public byte selectedSkill;
	public byte skillCursor;
	public byte[] turnOrder;          // party members as 0..2, enemies as 10..12
	public byte[][] battleActions;
	public byte turnCount;
	public short[][] enemies;
	public short[][] battlePositions;
	public byte introStep;
	public boolean escapeTried;
	public boolean escapeSucceeded;
	public int escapeTimer;
	public byte targetIndex;
	public byte actionType;
	public static Random random = new Random();
	public int animFrame;
	public byte battleMenuCursor;
	public String[] battleMenuLabels;
	public String[] limitedMenuLabels;

	private void drawSkillMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(statusPic, 0, 0, 20);
		if (state == 2)
		{
			drawSoftKeys(graphics, "", "\u8fd4\u56de");
		}
		else if (state == 3)
		{
			drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
		}
		drawFrame(graphics, 15, 38, 148, 146, 6954256, true);
		drawFrame(graphics, 18, 41, 142, 74, 6954256, true);
		drawFrame(graphics, 18, 118, 142, 63, 6954256, true);
		drawFrame(graphics, 44, 15, 94, 37, 6954256, true);
		drawFrame(graphics, 47, 18, 88, 31, 6954256, true);
		graphics.setClip(48, 19, 30, 30);
		switch (selectedMember)
		{
			case 0:
				graphics.drawImage(facePic, 48, 19, 20);
				break;
			case 1:
				// The 30x30 clip picks one face from the sheet. Member 0 shows sheet x 0..29,
				// member 1 x 180..209, member 2 x 210..239.
				graphics.drawImage(facePic, -132, 19, 20);
				break;
			case 2:
				graphics.drawImage(facePic, -162, 19, 20);
				break;
			default:
				break;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(15638099);
		graphics.drawString(memberNames[selectedMember], 83, 26, 20);
		int lineY = 58;
		for (loopI = 0; loopI < 3; loopI++)
		{
			graphics.setColor(15638099);
			if (memberStats[selectedMember][23 + loopI] > 0)
			{
				if (skillCursor == loopI)
				{
					drawTextBlock(graphics, skillTexts[selectedMember][(skillCursor << 1) + 1], 26, 124, 0, 3, 8);
					graphics.setColor(255, 255, 231);
				}
				graphics.drawString(skillTexts[selectedMember][loopI << 1], 26, lineY, 20);
				lineY += 18;
			}
		}
		switch (command)
		{
			// Right soft key. Outside battle it closes the menu, and in battle it returns to the
			// command menu.
			case -7:
				skillCursor = 0;
				if (state == 2)
				{
					menuClosed = 1;
					break;
				}
				subState = 1;
				break;
			case -6:
			case 53:
				// Skill slots are columns 23..25, and each slot's cost sits three columns later,
				// 26..28. The cost is checked against column 3.
				selectedSkill = (byte) (23 + skillCursor);
				if (state != 2 && memberStats[selectedMember][selectedSkill] > 0)
				{
					// not enough stamina for the chosen skill
					if (memberStats[selectedMember][3] < memberStats[selectedMember][selectedSkill + 3])
					{
						showMessage("\u7cbe\u529b\u4e0d\u8db3", -1);
						command = 8888;
						return;
					}
					subState = 4;
					skillCursor = 0;
					break;
				}
				return;
			case -4:
			case -3:
				switchMember();
				break;
			case -2:
				// The cursor moves down only onto a skill whose slot is positive, so it stops at
				// the first empty slot.
				if (skillCursor < 2 && memberStats[selectedMember][23 + skillCursor + 1] > 0)
				{
					skillCursor++;
				}
				break;
			case -1:
				if (skillCursor > 0)
				{
					skillCursor--;
				}
				break;
			default:
				break;
		}
		command = 8888;
	}

	// index of the nth owned item between from and to, or -1
	private int findItemIndex(int nth, int from, int to)
	{
		int count = 0;
		if (nth < 0)
		{
			return -1;
		}
		// Uses the shared loopJ, so it must not be called from inside a loop over loopJ. Bounds
		// are inclusive: for counts 0,2,0,5 from index 0, nth 1 returns 3.
		for (loopJ = from; loopJ <= to; loopJ++)
		{
			if (count == nth && itemTable[loopJ][0] > 0)
			{
				return loopJ;
			}
			if (itemTable[loopJ][0] > 0)
			{
				count++;
			}
		}
		return -1;
	}

	/**
	 * Counts the entries from..to, inclusive, whose column 0 is positive. This overwrites the
	 * shared loopJ.
	 */
	private int countItems(int from, int to)
	{
		int count = 0;
		for (loopJ = from; loopJ <= to; loopJ++)
		{
			if (itemTable[loopJ][0] > 0)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * drawRect covers width+1 by height+1 pixels, so the outline reaches one pixel past the fill
	 * on the right and bottom.
	 */
	private static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color, boolean decorated)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		if (decorated)
		{
			graphics.setColor(15638099);
			graphics.drawRect(x, y, width, height);
			// light corner marks
			graphics.setColor(255, 255, 231);
			graphics.drawLine(x, y, x + 4, y);
			graphics.drawLine(x, y, x, y + 4);
			graphics.drawLine(x, y + height, x + 4, y + height);
			graphics.drawLine(x, y + height, x, y + height - 4);
			graphics.drawLine(x + width, y, x + width - 4, y);
			graphics.drawLine(x + width, y, x + width, y + 4);
			graphics.drawLine(x + width, y + height, x + width - 4, y + height);
			graphics.drawLine(x + width, y + height, x + width, y + height - 4);
			return;
		}
		graphics.setColor(120, 120, 118);
		graphics.drawRect(x, y, width, height);
	}

	// 3 / 1 when the camera follows the player vertically / horizontally, 2 / 0 when only the player moves
	private int scrollMode()
	{
		switch (direction)
		{
			case 1:
				if (visibleEndY <= mapHeight && (cameraY >= 0 || playerY - cameraY >= halfViewRows + 1))
				{
					return 3;
				}
				return 2;
			case 2:
				if (cameraY >= 0 && playerY - cameraY <= halfViewRows + 1)
				{
					return 3;
				}
				return 2;
			case 3:
				if (cameraX < 0 && playerX - cameraX < halfViewCols + 1 || visibleEndX > mapWidth)
				{
					return 0;
				}
				return 1;
			case 4:
				if (cameraX >= 0 && playerX - cameraX <= halfViewCols + 1)
				{
					return 1;
				}
				return 0;
			default:
				return -1;
		}
	}

	private void drawMap(Graphics graphics)
	{
		if (scrollMode() == 0)
		{
			originX = -16;
		}
		if (scrollMode() == 2)
		{
			originY = -16;
		}
		pixelX = originX;
		pixelY = originY;
		for (tileY = visibleStartY; tileY < visibleEndY; tileY++)
		{
			for (tileX = visibleStartX; tileX < visibleEndX; tileX++)
			{
				// The clip limits the drawImage of the whole sheet to this one cell.
				graphics.setClip(pixelX, pixelY, 16, 16);
				if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight)
				{
					// Splits a tile number into a sheet row and column. With 8 columns, tile 13 is
					// row 1, column 5, drawn at pixelX-80, pixelY-16, so the 16x16 clip shows only
					// that cell.
					sheetRow = tile[tileX][tileY] / tileColumns;
					sheetCol = tile[tileX][tileY] - sheetRow * tileColumns;
					if (tile[tileX][tileY] >= 0)
					{
						graphics.drawImage(tilePic, pixelX - (sheetCol << 4), pixelY - (sheetRow << 4), 20);
					}
					else
					{
						graphics.setColor(0);
						graphics.fillRect(pixelX, pixelY, 16, 16);
					}
					// Overlay cells are skipped where collision is 2.
					if (overlayTile[tileX][tileY] >= 0 && collision[tileX][tileY] != 2)
					{
						sheetRow = overlayTile[tileX][tileY] / tileColumns;
						sheetCol = overlayTile[tileX][tileY] - sheetRow * tileColumns;
						graphics.drawImage(overlayPic, pixelX - (sheetCol << 4), pixelY - (sheetRow << 4), 20);
					}
				}
				else
				{
					graphics.setColor(0);
					graphics.fillRect(pixelX, pixelY, 16, 16);
				}
				pixelX += 16;
			}
			pixelX = originX;
			pixelY += 16;
		}
	}

	private void updateMovement()
	{
		if (walkState == 2)
		{
			stepCount++;
			switch (direction)
			{
				case 1:
					offsetYPixels += 4;
					break;
				case 2:
					offsetYPixels -= 4;
					break;
				case 3:
					offsetXPixels += 4;
					break;
				case 4:
					offsetXPixels -= 4;
					break;
				default:
					break;
			}
			// one tile walked
			if (stepCount >= 4)
			{
				stepCount = 0;
				walkState = 1;
				offsetXPixels = 0;
				switch (direction)
				{
					case 1:
						// scrollMode is read before the player's position changes, so it judges
						// the tile the step started from. Moving the camera after playerY changes
						// would alter that test.
						if (scrollMode() == 3)
						{
							cameraY++;
						}
						playerY++;
						offsetYPixels = 0;
						break;
					case 2:
						if (scrollMode() == 3)
						{
							cameraY--;
						}
						playerY--;
						offsetYPixels = 0;
						break;
					case 3:
						if (scrollMode() == 1)
						{
							cameraX++;
						}
						playerX++;
						offsetXPixels = 0;
						break;
					case 4:
						if (scrollMode() == 1)
						{
							cameraX--;
						}
						playerX--;
						offsetXPixels = 0;
						break;
					default:
						break;
				}
				// An object on the tile just entered is activated instead of rolling an encounter.
				objectIndex = findObjectAt(playerX, playerY, 1);
				if (objectIndex != -1)
				{
					objects[objectIndex].activate(this, null);
				}
				else if (rollEncounter(encounterRate))
				{
					// One to three enemies, or one to two on levels 2 and 3, each drawn from the
					// first enemyKindCount entries of battleArray.
					enemyCount = Math.abs(random.nextInt()) % (level != 2 && level != 3 ? 3 : 2) + 1;
					resetBattle();
					escapeTried = false;
					for (loopI = 0; loopI < enemyCount; loopI++)
					{
						tempIndex = Math.abs(random.nextInt()) % enemyKindCount;
						addEnemy(battleArray[tempIndex]);
					}
					startBattle();
					return;
				}
			}
		}
		// Input is taken only between tiles. The direction changes even when the target tile is
		// blocked, so the player turns in place.
		if (stepCount == 0)
		{
			switch (command)
			{
				case -4:
					if (canWalkTo(playerX + 1, playerY))
					{
						offsetXPixels = 0;
						walkState = 2;
					}
					direction = 3;
					return;
				case -3:
					if (canWalkTo(playerX - 1, playerY))
					{
						offsetXPixels = 0;
						walkState = 2;
					}
					direction = 4;
					return;
				case -2:
					if (canWalkTo(playerX, playerY + 1))
					{
						offsetYPixels = 0;
						walkState = 2;
					}
					direction = 1;
					return;
				case -1:
					if (canWalkTo(playerX, playerY - 1))
					{
						offsetYPixels = 0;
						walkState = 2;
					}
					direction = 2;
					return;
				case 53:
				{
					// interact with the tile the player faces
					short facingX = playerX;
					short facingY = playerY;
					switch (direction)
					{
						case 1:
							facingY++;
							break;
						case 2:
							facingY--;
							break;
						case 3:
							facingX++;
							break;
						case 4:
							facingX--;
							break;
						default:
							break;
					}
					objectIndex = findObjectAt(facingX, facingY, 0);
					if (objectIndex != -1)
					{
						objects[objectIndex].activate(this, null);
					}
					// Cleared so that one press triggers one interaction.
					command = 8888;
					break;
				}
				default:
					break;
			}
		}
	}

	private void drawBattleBackground(Graphics graphics)
	{
		// Levels 5, 8 and 9 draw their own background instead of battleBgPic.
		if (level != 5 && level != 8 && level != 9)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(battleBgPic, 0, 0, 20);
			return;
		}
		drawSpecialBackground(graphics);
	}

	public final void resetBattle()
	{
		// Starts as if escape was already tried, which selects limitedMenuLabels. The random
		// encounter in updateMovement clears the flag after calling this.
		escapeTried = true;
		escapeSucceeded = false;
		escapeTimer = 0;
		for (loopI = 0; loopI < 6; loopI++)
		{
			turnOrder[loopI] = 0;
		}
		for (loopI = 0; loopI < 3; loopI++)
		{
			for (loopJ = 0; loopJ < 2; loopJ++)
			{
				battleActions[loopI][loopJ] = 0;
			}
		}
		for (loopI = 0; loopI < 3; loopI++)
		{
			for (loopJ = 0; loopJ < 6; loopJ++)
			{
				enemies[loopI][loopJ] = 0;
			}
		}
	}

	public final void addEnemy(int enemyId)
	{
		for (loopI = 0; loopI < 3; loopI++)
		{
			// A slot counts as free while its id is below 3, which is 0 after resetBattle. Stats
			// go to columns 1..4 from enemyData columns 0..3. When all three slots are taken, the
			// enemy is dropped.
			if (enemies[loopI][0] < 3)
			{
				enemies[loopI][0] = (short) enemyId;
				for (loopJ = 1; loopJ < 5; loopJ++)
				{
					enemies[loopI][loopJ] = enemyData[enemyId][loopJ - 1];
				}
				return;
			}
		}
	}

	// builds the turn order on start 0, then orders it by speed
	private void sortTurnOrder(int start)
	{
		if (start == 0)
		{
			loopI = 0;
			loopJ = 0;
			while (loopI < 3)
			{
				if (memberStats[loopI][0] > 0)
				{
					turnOrder[loopJ++] = (byte) loopI;
				}
				loopI++;
			}
			for (loopI = 0; loopI < 3; loopI++)
			{
				if (enemies[loopI][1] > 0)
				{
					turnOrder[loopJ++] = (byte) (loopI + 10);
				}
			}
			// The number of living combatants, at most 6, which the turnOrder slots cleared in
			// resetBattle cover.
			turnCount = (byte) loopJ;
		}
		// Orders entries start..turnCount-1 by speed, fastest first, since a slot swaps whenever
		// any other slot is slower. For example, speeds 3, 7, 5 end as 7, 5, 3. Ties keep no fixed
		// order.
		for (loopI = start; loopI < turnCount; loopI++)
		{
			for (loopJ = start; loopJ < turnCount; loopJ++)
			{
				short speedI;
				if (turnOrder[loopI] < 3)
				{
					speedI = memberStats[turnOrder[loopI]][8];
				}
				else
				{
					speedI = enemies[turnOrder[loopI] - 10][4];
				}
				short speedJ;
				if (turnOrder[loopJ] < 3)
				{
					speedJ = memberStats[turnOrder[loopJ]][8];
				}
				else
				{
					speedJ = enemies[turnOrder[loopJ] - 10][4];
				}
				if (speedJ < speedI)
				{
					byte swap = turnOrder[loopI];
					turnOrder[loopI] = turnOrder[loopJ];
					turnOrder[loopJ] = swap;
				}
			}
		}
	}

	public final void startBattle()
	{
		sortTurnOrder(0);
		selectedMember = 0;
		state = 3;
		subState = 0;
		introStep = 0;
	}

	private void drawBattle(Graphics graphics)
	{
		// Animation frame cycles 0..5.
		animFrame = (animFrame + 1) % 6;
		switch (subState)
		{
			case 0:
				// battle screen slides in
				if (introStep <= 8)
				{
					command = 8888;
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.translate(0, (8 - introStep) * 16);
					drawCommandMenu(graphics);
					introStep++;
					return;
				}
				prepareTurn((byte) -1, (byte) -1, (byte) 0);
				subState = 1;
				return;
			case 1:
				drawCommandMenu(graphics);
				return;
			case 2:
				drawMemberSelect(graphics);
				return;
			case 3:
				drawItemSelect(graphics);
				return;
			case 4:
				drawTargetSelect(graphics);
				return;
			case 5:
				drawActionAnimation(graphics);
				return;
			case 6:
				processBattleTurn();
				return;
			case 7:
				drawBattleOutcome(graphics);
				return;
			case 8:
				drawBattleExit(graphics);
				break;
			default:
				break;
		}
	}

	private boolean tryEscape()
	{
		int chance;
		// Escape succeeds when column 1 times 50 reaches a roll of 0..999. A value of 4 gives 200,
		// about one chance in five, and 20 or more always escapes.
		if ((chance = memberStats[selectedMember][1] * 50) >= Math.abs(random.nextInt()) % 1000)
		{
			return true;
		}
		return false;
	}

	private void drawEscapeFailed(Graphics graphics)
	{
		drawFrame(graphics, 4, screenHeight / 2, 80, 30, 6954256, true);
		graphics.setColor(15638099);
		graphics.drawString("\u9003\u8dd1\u5931\u8d25!", 10, screenHeight / 2 + 6, 20);
	}

	private void drawCommandMenu(Graphics graphics)
	{
		escapeTimer++;
		drawBattleBackground(graphics);
		drawBattleStatus(graphics);
		for (loopI = 0; loopI < 3; loopI++)
		{
			if (memberStats[loopI][0] > 0)
			{
				drawCombatant(graphics, battlePositions[loopI][0], battlePositions[loopI][1], loopI, 0, 0, loopI == selectedMember ? 1 : 0);
			}
		}
		for (loopI = 0; loopI < 3; loopI++)
		{
			if (enemies[loopI][1] > 0)
			{
				drawCombatant(graphics, battlePositions[loopI + 3][0], battlePositions[loopI + 3][1], enemies[loopI][0], 0, 0, 0);
			}
		}
		if (!escapeTried)
		{
			drawBattleMenu(graphics, battleMenuLabels);
		}
		else
		{
			drawBattleMenu(graphics, limitedMenuLabels);
		}
		// escapeTimer restarts at 0 on each attempt and rises every frame, so the failure box
		// shows for five frames.
		if (escapeTried && !escapeSucceeded && escapeTimer <= 5)
		{
			drawEscapeFailed(graphics);
		}
		switch (command)
		{
			case -6:
			case 53:
				switch (battleMenuCursor)
				{
					// The target defaults to the first living enemy, or to 10 when none is alive.
					case 0:
						subState = 4;
						actionType = 0;
						targetIndex = 10;
						for (loopI = 0; loopI < 3; loopI++)
						{
							if (enemies[loopI][1] > 0)
							{
								targetIndex = (byte) (loopI + 10);
								break;
							}
						}
						break;
					case 1:
						subState = 2;
						actionType = 1;
						targetIndex = 0;
						for (loopI = 0; loopI < 3; loopI++)
						{
							if (memberStats[loopI][0] > 0)
							{
								targetIndex = (byte) loopI;
								break;
							}
						}
						break;
					case 2:
						subState = 3;
						actionType = 2;
						targetIndex = 10;
						for (loopI = 0; loopI < 3; loopI++)
						{
							if (enemies[loopI][1] > 0)
							{
								targetIndex = (byte) (loopI + 10);
								break;
							}
						}
						break;
					case 3:
						escapeTried = true;
						if (tryEscape())
						{
							escapeSucceeded = true;
							state = 2;
							subState = 0;
							escapeTimer = 0;
						}
						else
						{
							escapeSucceeded = false;
							escapeTimer = 0;
							subState = 1;
						}
						battleMenuCursor = 0;
						break;
					case 4:
					{
						// step back to the previous living member and return the item they had reserved
						tempIndex = selectedMember;
						switch (selectedMember)
						{
							// Member 1 steps back to member 0, and member 2 to member 1, or else
							// to member 0. The previous member counts only while columns 0 and 2
							// are both positive.
							case 1:
								if (memberStats[0][0] > 0 && memberStats[0][2] > 0)
								{
									selectedMember -= 1;
								}
								break;
							case 2:
								if (memberStats[1][0] > 0 && memberStats[1][2] > 0)
								{
									selectedMember -= 1;
									break;
								}
								if (memberStats[0][0] > 0 && memberStats[0][2] > 0)
								{
									selectedMember -= 2;
								}
								break;
							default:
								break;
						}
						// If the cursor moved back, the item that member had reserved in
						// battleActions is returned to itemTable. A negative entry means nothing
						// was reserved.
						if (tempIndex != selectedMember && battleActions[selectedMember][1] >= 0 && selectedMember < 20)
						{
							itemTable[battleActions[selectedMember][1]][0]++;
						}
						break;
					}
					default:
						break;
				}
				break;
			case -2:
				battleMenuCursor++;
				// With memberStats[1][0] equal to 1 the menu wraps over 5 entries, or 4 once
				// escape was tried. Otherwise it wraps over 4 or 3.
				if (memberStats[1][0] == 1)
				{
					if (escapeTried)
					{
						if (battleMenuCursor > 3)
						{
							battleMenuCursor = 0;
						}
						break;
					}
					if (battleMenuCursor > 4)
					{
						battleMenuCursor = 0;
					}
					break;
				}
				if (escapeTried)
				{
					if (battleMenuCursor > 2)
					{
						battleMenuCursor = 0;
					}
					break;
				}
				if (battleMenuCursor > 3)
				{
					battleMenuCursor = 0;
				}
				break;
			case -1:
				battleMenuCursor--;
				if (memberStats[1][0] == 1)
				{
					if (escapeTried)
					{
						if (battleMenuCursor < 0)
						{
							battleMenuCursor = 3;
						}
						break;
					}
					if (battleMenuCursor < 0)
					{
						battleMenuCursor = 4;
					}
					break;
				}
				if (escapeTried)
				{
					if (battleMenuCursor < 0)
					{
						battleMenuCursor = 2;
					}
					break;
				}
				if (battleMenuCursor < 0)
				{
					battleMenuCursor = 3;
				}
				break;
			default:
				break;
		}
		command = 8888;
	}
}
