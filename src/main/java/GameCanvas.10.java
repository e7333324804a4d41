import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public boolean running;
	public static int screenWidth;
	public static int screenHeight;
	public static int elapsed;
	public static int itemHeight;
	public static int offsetX;
	public static int offsetY;
	public static int globalCounter;
	public static boolean globalFlag;
	public int loopIndex;
	public int innerIndex;
	public int entryCount;
	public int tempValue;
	public int textLength;
	public Image tileImage;
	public Image enemyImage;
	public Image backImage;
	public Image frameImage;
	public Image menuImage;
	public Image iconImage;
	public Image titleImage;
	public int screenState = 0;
	public int nextState = 0;
	public boolean gameOver = false;
	public boolean exiting = false;
	public int command = 0;

	public int currentLevel;
	public byte blockWidth = 0;
	public byte blockHeight = 0;
	public byte[][] blockMap;
	public byte[][] blockMeta;
	public short mapWidth = 0;
	public short mapHeight = 0;
	public byte[][] tileBuffer = null;
	public byte[][] collisionLayer = null;
	public byte[][] attrData = null;
	public byte[] enemyIds = new byte[5];
	public byte enemyCount;
	public short encounterSteps = 0;
	public byte enemyKindCount;
	public int tilesPerRow;
	public BattleUnit[] objects = null;
	public byte itemIndex = 0;
	public short anchorX;
	public short anchorY;
	public byte animFrame2;
	public byte animTimer;
	public byte agility;
	public byte attackState;
	public byte[] dataFlags;
	public short[][] partyStats;
	public int[] counters;
	public short[][] itemCounts;
	public boolean storyActive;
	public int boardX;
	public int boardY;
	public byte stateByte;
	public short loadingPhase;
	public byte[] inventory;
	public String dialogText;
	public int spawnCount;
	public int killCount;
	public int bonusPoints;
	private static final int HEADER_SIZE = 4;

	public final void loadMap(int level) {
		if (level == 99) {
			exiting = true;
			storyActive = false;
			return;
		}
		if (level > 9) {
			releaseResources();
			screenState = 1;
			nextState = 0;
			return;
		}
		// Loading takes two calls. The first releases resources, records the level, sets
		// screenState 2 and nextState 3, then returns. The next call, with loadingPhase at 1,
		// reads the data.
		if (this.loadingPhase == 0) {
			releaseResources();
			currentLevel = level;
			screenState = 2;
			nextState = 3;
			loadingPhase = 1;
			return;
		}
		if (tileImage == null) {
			try {
				tileImage = Image.createImage("/picmap.png");
				System.out.println("errolllllllllllllll");
			} catch (Exception exception) {
			}
			tilesPerRow = tileImage.getWidth() / 16;
		}
		DataInputStream dataStream = null;
		InputStream resource = null;
		try {
			String resourceName = (level < 10 ? new StringBuffer("map0")
					: new StringBuffer("map")).append(level).append(".dat")
					.toString();
			resource = GameMidlet.instance.getClass().getResourceAsStream(
					resourceName);
			dataStream = new DataInputStream(resource);
			// readByte is signed, so adding 256 maps -128..-1 onto 128..255. For example, -56
			// becomes 200, giving sizes from 0 to 255.
			mapWidth = dataStream.readByte();
			if (mapWidth < 0) {
				mapWidth = (short) (256 + mapWidth);
			}
			mapHeight = dataStream.readByte();
			if (mapHeight < 0) {
				mapHeight = (short) (256 + mapHeight);
			}
			short repeatCount = 0;
			// Arrays are indexed [x][y], and the loop below fills them one column at a time.
			tileBuffer = new byte[mapWidth][mapHeight];
			collisionLayer = new byte[mapWidth][mapHeight];
			attrData = new byte[mapWidth][mapHeight];
			// Run-length encoded: -2 followed by a count repeats the previous tile
			for (loopIndex = 0; loopIndex < mapWidth; loopIndex++) {
				for (innerIndex = 0; innerIndex < mapHeight; innerIndex++) {
					if (repeatCount > 0) {
						repeatCount--;
					} else {
						byte tileValue = dataStream.readByte();
						if (tileValue == -2) {
							// The run count includes the current cell, so one is subtracted. With
							// -2 followed by 4, this cell and the next three copy the previous
							// triple. repeatCount carries across column ends.
							repeatCount = dataStream.readShort();
							repeatCount -= (short) 1;
						} else {
							// inventory[0..2] hold the last decoded triple, and repeated cells
							// reuse it. After loading, those slots hold the map's last tile.
							inventory[0] = tileValue;
							inventory[1] = dataStream.readByte();
							inventory[2] = dataStream.readByte();
						}
					}
					tileBuffer[loopIndex][innerIndex] = inventory[0];
					collisionLayer[loopIndex][innerIndex] = inventory[1];
					attrData[loopIndex][innerIndex] = inventory[2];
				}
			}
			enemyKindCount = dataStream.readByte();
			// The stored byte is in tens of steps, so 12 gives 120.
			encounterSteps = (short) (dataStream.readByte() * 10);
			enemyCount = 0;
			// Exactly five enemy slots are read, and only ids of 3 or more count toward
			// enemyCount.
			for (loopIndex = 0; loopIndex < 5; loopIndex++) {
				enemyIds[loopIndex] = dataStream.readByte();
				if (enemyIds[loopIndex] >= 3) {
					enemyCount++;
				}
			}
			// The fields of each object must be read in this order. Every list is preceded by its
			// own length byte, and its array is sized before the add calls fill it.
			itemIndex = dataStream.readByte();
			BattleUnit object = null;
			objects = new BattleUnit[itemIndex];
			for (loopIndex = 0; loopIndex < itemIndex; loopIndex++) {
				object = new BattleUnit();
				object.kind = dataStream.readByte();
				object.x = dataStream.readInt();
				object.y = dataStream.readInt();
				object.spriteId = dataStream.readInt();
				entryCount = dataStream.readByte();
				object.waypoints = new short[entryCount][2];
				for (innerIndex = 0; innerIndex < entryCount; innerIndex++) {
					object.addWaypoint(dataStream.readInt(), dataStream.readInt());
				}
				entryCount = dataStream.readByte();
				object.triggers = new short[entryCount][2];
				for (innerIndex = 0; innerIndex < entryCount; innerIndex++) {
					object.addTrigger(dataStream.readInt(), dataStream.readInt());
				}
				entryCount = dataStream.readByte();
				object.messages = new String[entryCount];
				object.messageIcons = new byte[entryCount];
				for (innerIndex = 0; innerIndex < entryCount; innerIndex++) {
					textLength = dataStream.readInt();
					byte[] textBytes = new byte[textLength];
					dataStream.read(textBytes, 0, textLength);
					object.addMessage(new String(textBytes, "UTF-8"),
							dataStream.readInt());
				}
				entryCount = dataStream.readByte();
				object.eventIds = new short[entryCount];
				object.eventValues = new short[entryCount];
				for (innerIndex = 0; innerIndex < entryCount; innerIndex++) {
					object.addEvent(dataStream.readInt(), dataStream.readInt());
				}
				entryCount = dataStream.readByte();
				object.actions = new byte[entryCount][5];
				for (innerIndex = 0; innerIndex < entryCount; innerIndex++) {
					object.addAction(dataStream.readInt(), dataStream.readInt(),
							dataStream.readInt(), dataStream.readInt(),
							dataStream.readInt());
				}
				object.setAppearance(dataStream.readInt(), dataStream.readInt(),
						dataStream.readInt());
				entryCount = dataStream.readByte();
				// The extra triple is present in the file only when this flag byte is 1.
				if (entryCount == 1) {
					object.setExtra(dataStream.readInt(), dataStream.readInt(),
							dataStream.readInt());
				}
				object.scriptId = dataStream.readInt();
				object.attach(this);
				objects[loopIndex] = object;
			}
			dataStream.close();
		} catch (Exception exception) {
		}
		// Only the first enemy slot picks the image. For example, ids 5 and 6 load /2.png.
		if (enemyCount > 0) {
			if (enemyIds[0] < 4) {
				loopIndex = 0;
			} else if (enemyIds[0] < 5) {
				loopIndex = 1;
			} else if (enemyIds[0] < 7) {
				loopIndex = 2;
			} else if (enemyIds[0] < 9) {
				loopIndex = 3;
			} else if (enemyIds[0] < 11) {
				loopIndex = 6;
			} else if (enemyIds[0] < 12) {
				loopIndex = 7;
			} else if (enemyIds[0] < 13) {
				loopIndex = 4;
			}
			try {
				enemyImage = Image.createImage(new StringBuffer("/")
						.append(loopIndex).append(".png").toString());
			} catch (Exception exception) {
				System.out.println("no enemy photo");
			}
		}
		// Level 3 uses block entry 2, and the other listed levels use entry 1.
		switch (level) {
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				loadBlockData(1);
				break;
			case 3:
				loadBlockData(2);
		}
		this.animFrame2 = (byte) (animFrame2 = 0);
		this.animTimer = (byte) (animTimer = 0);
		this.agility = 1;
		attackState = 0;
		// 8888 clears the pending command, and none of the command switches matches it.
		command = 8888;
		// The view starts one cell before the anchor, less the screen offset. elapsed and
		// itemHeight give the visible width and height in cells.
		boardX = anchorX - offsetX - 1;
		boardY = anchorY - offsetY - 1;
		// loopIndex marks that the board was clamped at the leading edge
		loopIndex = 0;
		if (boardX <= -1) {
			boardX = -1;
			loopIndex = 1;
		}
		if (boardX + elapsed + 2 > mapWidth - 1) {
			if (loopIndex == 1) {
				// If the left edge was clamped and the map is narrower than the view, the map is
				// centred. For example, elapsed 10 and mapWidth 8 give -1 - 2 = -3.
				boardX = boardX - (elapsed + 2 - mapWidth) / 2;
			} else {
				// Otherwise the view is pushed back so its right edge meets the map's last column.
				boardX = mapWidth - 1 - elapsed;
			}
		}
		loopIndex = 0;
		if (boardY <= -1) {
			boardY = -1;
			loopIndex = 1;
		}
		if (boardY + itemHeight + 2 >= mapHeight - 1) {
			if (loopIndex == 1) {
				boardY = boardY - (itemHeight + 2 - mapHeight) / 2;
			} else {
				boardY = mapHeight - 1 - itemHeight;
			}
		}
		System.gc();
		// Resetting the phase lets the next loadMap call start again from phase one.
		this.loadingPhase = 0;
	}

	private void loadBlockData(int filenumber) {
		DataInputStream blockDataStream = null;
		InputStream blockInput = null;
		blockMap = null;
		try {
			String targetFile = new StringBuffer(String.valueOf(filenumber))
					.append(".cb").toString();
			// Every block file sits in one archive. After a 4-byte header come a count byte and
			// then entries, each made of a length byte, an ISO8859_1 name, an int size and the
			// data.
			blockInput = GameMidlet.instance.getClass().getResourceAsStream("/c1.d");
			blockDataStream = new DataInputStream(blockInput);
			blockDataStream.skipBytes(HEADER_SIZE);
			int nameLength = 0;
			byte numFiles = blockDataStream.readByte();
			String currentFileName = "";
			byte[] nameBytes = null;
			// Skip named entries until the wanted one is reached
			for (int i = 0; i < numFiles; i++) {
				System.gc();
				nameLength = blockDataStream.readByte();
				nameBytes = new byte[nameLength];
				blockDataStream.read(nameBytes, 0, nameLength);
				currentFileName = new String(nameBytes, "ISO8859_1");
				int dataSize = blockDataStream.readInt();
				if (currentFileName.equals(targetFile)) {
					break;
				}
				blockDataStream.skipBytes(dataSize);
			}
			blockWidth = blockDataStream.readByte();
			blockHeight = blockDataStream.readByte();
			System.gc();
			short repeatCount = 0;
			byte tileValue = 0;
			blockMap = new byte[blockWidth][blockHeight];
			blockMeta = new byte[blockWidth][blockHeight];
			for (loopIndex = 0; loopIndex < blockWidth; loopIndex++) {
				for (innerIndex = 0; innerIndex < blockHeight; innerIndex++) {
					if (repeatCount > 0) {
						repeatCount--;
					} else {
						tileValue = blockDataStream.readByte();
						if (tileValue == -2) {
							repeatCount = blockDataStream.readShort();
							repeatCount -= (short) 1;
						} else {
							inventory[0] = tileValue;
							inventory[1] = blockDataStream.readByte();
							inventory[2] = blockDataStream.readByte();
						}
					}
					blockMap[loopIndex][innerIndex] = inventory[0];
					// The second byte of each triple is read to keep the stream aligned but is not
					// stored.
					blockMeta[loopIndex][innerIndex] = inventory[2];
				}
			}
			blockDataStream.close();
		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * gameOver marks a dialog as open, and drawDialog clears it once every page has been shown.
	 * killCount chooses the speaker icon, and paging restarts at 0.
	 */
	public final void appendText(String text, int avatarIndex) {
		String oldText = dialogText;
		dialogText = new StringBuffer(String.valueOf(oldText)).append(text)
				.toString();
		killCount = avatarIndex;
		gameOver = true;
		spawnCount = 0;
	}

	/**
	 * Down, fire and a soft key go forward one page. Up goes back, but never below page 0.
	 */
	private void updateTextIndex() {
		switch (command) {
			case -6 :
			case -2 :
			case 53 :
				spawnCount++;
				break;
			case -1 :
				if (spawnCount > 0) {
					spawnCount--;
				}
				break;
		}
		command = 8888;
	}

	private void drawDialog(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawPanel(graphics, 4, 155, 167, 47, 6954256, true);
		drawPanel(graphics, 7, 158, 161, 41, 6954256, true);
		
		// Icons 0 to 11 come from a strip of 30-pixel frames. For index 2 the image is drawn at x
		// = -45, so the third frame falls inside the clip. Lines wrap at 7 characters beside an
		// icon and at 9 without one.
		if ((killCount < 0) || (killCount > 11)) {
			bonusPoints = (7 + 2);
		} else {
			graphics.setClip(15, 164, 30, 30);
			graphics.drawImage(iconImage, 15 - killCount * 30, 164, 20);
			bonusPoints = 7;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int line = 0;
		int charInLine = 0;
		int i;
		// Skip the text already paged past, two lines per page
		for (i = 0; (i < dialogText.length()) && (line / 2 < spawnCount);) {
			charInLine++;
			if ((charInLine >= bonusPoints)
					|| (dialogText.charAt(i) == '\n')) {
				line++;
				charInLine = 0;
			}
			i++;
		}
		
		if (i < dialogText.length()) {
			if (killCount >= 0) {
				drawWrappedText(graphics, dialogText, 50, 163, i, 2, bonusPoints);
			} else {
				drawWrappedText(graphics, dialogText, 17, 163, i, 2, bonusPoints);
			}
		} else {
			// Paging past the end closes the dialog and empties the text.
			spawnCount = 0;
			dialogText = "";
			gameOver = false;
		}
	}

	/**
	 * Draws up to maxLines lines, 18 pixels apart. The final character of the text always flushes
	 * the line being built.
	 */
	private static void drawWrappedText(Graphics graphics, String dialogText,
			int x, int y, int charIndex, int maxLines, int charsPerLine) {
		String lineBuffer = "";
		int lineCount = 0;
		int charInLine = 0;
		int i;
		for (i = charIndex; (i < dialogText.length()) && (lineCount < maxLines); i++) {
			if ((dialogText.charAt(i) != '\n') && (dialogText.charAt(i) != '&')) {
				lineBuffer = new StringBuffer(String.valueOf(lineBuffer))
						.append(dialogText.charAt(i)).toString();
			}
			charInLine++;
			if ((charInLine >= charsPerLine) || (dialogText.charAt(i) == '\n')
					|| (i >= dialogText.length() - 1)) {
				graphics.drawString(lineBuffer, x, y + lineCount * 18, 0);
				lineCount++;
				charInLine = 0;
				lineBuffer = "";
			}
			// '&' is not drawn and restarts the line count
			if (dialogText.charAt(i) == '&') {
				charInLine = 0;
			}
		}
	}

	/**
	 * loadGame must read this exact layout. The level and anchors keep only their low 8 bits. Item
	 * entries above index 45 carry a second short. The save is always record 1.
	 */
	private boolean saveGame() {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(outputStream);
			dataOutput.writeByte(currentLevel);
			dataOutput.writeByte(anchorX);
			dataOutput.writeByte(anchorY);
			for (loopIndex = 0; loopIndex < partyStats.length; loopIndex++) {
				for (innerIndex = 0; innerIndex < partyStats[0].length; innerIndex++) {
					dataOutput.writeShort(partyStats[loopIndex][innerIndex]);
				}
				dataOutput.writeInt(counters[loopIndex]);
			}
			for (loopIndex = 0; loopIndex < itemCounts.length; loopIndex++) {
				dataOutput.writeShort(itemCounts[loopIndex][0]);
				if (loopIndex > 45) {
					dataOutput.writeShort(itemCounts[loopIndex][1]);
				}
			}
			for (loopIndex = 0; loopIndex < dataFlags.length; loopIndex++) {
				dataOutput.writeByte(dataFlags[loopIndex]);
			}

			byte[] partyData = outputStream.toByteArray();
			dataOutput.close();
			outputStream.close();
			RecordStore recordStore = RecordStore.openRecordStore(
					"sunx_zsf", true);
			if (recordStore.getNumRecords() <= 0) {
				recordStore.addRecord(partyData, 0, partyData.length);
			} else {
				recordStore.setRecord(1, partyData, 0, partyData.length);
			}
			recordStore.closeRecordStore();
			System.gc();
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Returns 0 only when the store holds no record.
	 */
	private byte loadGame() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("sunx_zsf",
					true);
			if (recordStore.getNumRecords() > 0) {
				byte[] partyData = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
						partyData);
				DataInputStream partyDataStream = new DataInputStream(
						byteArrayInputStream);
				currentLevel = partyDataStream.readByte();
				anchorX = (short) partyDataStream.readByte();
				anchorY = (short) partyDataStream.readByte();

				for (loopIndex = 0; loopIndex < partyStats.length; loopIndex++) {
					for (innerIndex = 0; innerIndex < partyStats[0].length; innerIndex++) {
						partyStats[loopIndex][innerIndex] = partyDataStream.readShort();
					}
					counters[loopIndex] = partyDataStream.readInt();
				}
				for (loopIndex = 0; loopIndex < itemCounts.length; loopIndex++) {
					itemCounts[loopIndex][0] = partyDataStream.readShort();
					if (loopIndex > 45) {
						itemCounts[loopIndex][1] = partyDataStream.readShort();
					}
				}
				
				for (loopIndex = 0; loopIndex < dataFlags.length; loopIndex++) {
					dataFlags[loopIndex] = partyDataStream.readByte();
				}
				partyDataStream.close();
				byteArrayInputStream.close();
				System.gc();
				// loadingPhase is zeroed so loadMap runs its first phase.
				loadingPhase = 0;
				loadMap(currentLevel);
				return 1;
			}
			recordStore.closeRecordStore();
			return 0;
		} catch (Exception exception) {
		}
		return 1;
	}

	/**
	 * Game actions become internal codes: up -1, down -2, left -3, right -4, fire 53. Keys that
	 * are not mapped leave their raw code in command.
	 */
	public final void keyPressed(int index) {
		if (exiting) {
			return;
		}
		command = index;
		int gameAction = getGameAction(index);
		switch (gameAction) {
			case Canvas.UP :
				command = -1;
				return;
			case Canvas.RIGHT :
				command = -4;
				return;
			case Canvas.LEFT :
				command = -3;
				return;
			case Canvas.DOWN :
				command = -2;
				return;
			case Canvas.FIRE :
				command = 53;
				return;
			default :
				// The two soft keys trade places while running is set
				switch (index) {
					case -22 :
					case -7 :
					case 22 :
						command = (running ? -6 : -7);
						return;
					case -21 :
					case -6 :
					case 21 :
						command = (running ? -7 : -6);
						return;
					case -20 :
					case -5 :
					case 20 :
						command = -5;
						return;
				}
		}
	}

	public final void keyReleased(int keyCode) {
		if (exiting) {
			return;
		}
		switch (getGameAction(keyCode)) {
			case Canvas.UP :
				keyCode = -1;
				break;
			case Canvas.RIGHT :
				keyCode = -4;
				break;
			case Canvas.LEFT :
				keyCode = -3;
				break;
			case Canvas.DOWN :
				keyCode = -2;
				break;
		}
		// Releasing a direction clears command only on the map screen with no dialog open, so a
		// held direction stays in command until it is released.
		if ((screenState != 2) || (nextState != 0) || (gameOver)) {
			return;
		}
		switch (keyCode) {
			case -1 :
			case -4 :
			case -3 :
			case -2 :
				command = 8888;
		}
	}
}
