import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public boolean running;
  public static int screenWidth;
  public static int screenHeight;
  public static int elapsed;
  public static int itemHeight;
  public static int offsetX;
  public static int offsetY;
  public static int frameCount;
  public static int frameCount2;
  public static boolean debugMode;
  public int menuIndex;
  public int colIndex;
  public int rowIndex;
  public int count;
  public Image backgroundImage;
  public Image bgBigImage;
  public Image logoImage;
  public Image backgroundImage2;
  public Image bgSmallImage;
  public Image tileImage;
  public Image[] heroBodyImages = new Image[3];
  public Image[] heroShadowImages = new Image[3];
  public int screenState = 0;
  public int nextState = 0;
  public boolean isLoadingScreen = false;
  public boolean loadSuccess = false;
  public boolean isExiting = false;
  public int keyCode = 0;
  public int currentLevel;
  public short anchorX;
  public short anchorY;
  public byte animFrame2;
  public byte animTimer;
  public byte agility;
  public byte attackState;
  public short[][] partyStats;
  public int itemCount;
  public byte itemType;
  public byte animFrame;
  public String[] levelNames;
  public boolean battleEnded;
  public int battleTurn;
  public byte battleAct;
  public byte noProgressCount;
  public byte hasProgress;
  public boolean confirmQuit;
  public boolean battleMenuOpen;
  public byte menuCursor2;
  public String[] menuItems;
  public int boardX;
  public int boardY;
  public short curLeft;
  public short curTop;
  public short boardLeft;
  public short boardTop;
  public short boardRight;
  public short boardBottom;
  public short drawX;
  public short drawY;
  public short activeUnit;
  public byte animStep2;
  public boolean isNight;
  public byte[][] eventMap;
  public byte[][] highlightOffsets;
  
  private byte drawTextPage(Graphics graphics, String text)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(9242893);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    

    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(15638099);
    

    // find where the current page starts: 10 characters per line, 9 lines per page
    int i = 0;
    int k = 0;
    int m;
    // This counts wrapped lines until itemCount full pages of 9 lines have been passed, leaving m
    // at the first character of the current page. A line breaks after 10 characters or at '\n';
    // '&' restarts the character count without starting a new line.
    for (m = 0; (m < text.length()) && (i / 9 < itemCount); m++)
    {
      if (text.charAt(m) == '&') {
        k = 0;
      }
      if ((++k >= 10) || (text.charAt(m) == '\n'))
      {
        i++;
        k = 0;
      }
    }
    // A page index past the end of the text draws nothing and steps itemCount back, so the last
    // page shows on the next frame.
    if (m < text.length()) {
      drawWrappedText(graphics, text, 7, 4, m, 9, 10);
    } else {
      itemCount--;
    }
    switch (keyCode)
    {
    // The right soft key leaves the text and resets the page to 0 for the next visit; this is the
    // only path that returns 1.
    case -7: 
      keyCode = 8888;
      itemCount = 0;
      return 1;
    case -1: 
      if (itemCount > 0) {
        itemCount--;
      }
      break;
    case -6: 
    case -5: 
    case -2: 
    case 53: 
      // Paging forward stops at page 2 of introText, at page 0 of endText, and wherever no text
      // follows the current page.
      if (((text != introText) || (itemCount != 2)) && ((text != endText) || (itemCount != 0)) && (m < text.length())) {
        itemCount++;
      }
      break;
    }
    // 8888 marks the key as consumed so it is handled only once; each screen handler ends this
    // way.
    keyCode = 8888;
    if (text == storyText) {
      drawSoftKeyBar(graphics, "", "确定");
    } else if ((text == endText) || (itemCount >= 2)) {
      drawSoftKeyBar(graphics, "", "返回");
    } else {
      drawSoftKeyBar(graphics, "翻页", "返回");
    }
    return 0;
  }
  

  private void drawSoftKeyBar(Graphics graphics, String leftText, String rightText)
  {
    // When running is set, the two labels trade sides. A panel is drawn only behind a non-empty
    // label.
    if (running)
    {
      if (rightText.length() != 0) {
        drawPanel(graphics, -1, screenHeight - 20, 37, 21, 6954256, true);
      }
      if (leftText.length() != 0) {
        drawPanel(graphics, screenWidth - 35, screenHeight - 20, 36, 21, 6954256, true);
      }
      graphics.setColor(14577223);
      // Anchor 20 is TOP | LEFT.
      graphics.drawString(rightText, 3, screenHeight - 17, 20);
      graphics.drawString(leftText, 144, screenHeight - 17, 20);
    }
    else
    {
      if (leftText.length() != 0) {
        drawPanel(graphics, -1, screenHeight - 20, 37, 21, 6954256, true);
      }
      if (rightText.length() != 0) {
        drawPanel(graphics, screenWidth - 35, screenHeight - 20, 36, 21, 6954256, true);
      }
      graphics.setColor(14577223);
      graphics.drawString(leftText, 3, screenHeight - 17, 20);
      graphics.drawString(rightText, 144, screenHeight - 17, 20);
    }
  }
  
  // Chooses the next step towards the target and feeds it in as a direction key code.
  private void trackTarget(int startPosX, int startPosY, int targetPosX, int targetPosY)
  {
    // Key codes follow the Nokia FullCanvas arrows: -1 up, -2 down, -3 left, -4 right.
    int j = startPosY - 1;
    int k = startPosY + 1;
    int m = startPosX - 1;
    int n = startPosX + 1;
    // This is the squared distance to the target; no square root is needed because only
    // differences are compared.
    int i = (startPosX - targetPosX) * (startPosX - targetPosX) + (startPosY - targetPosY) * (startPosY - targetPosY);
    // A squared distance of 1 means the target is orthogonally adjacent, so the 5 key (53) is fed
    // in to act on it and the walk ends.
    if (i == 1) {
      keyCode = 53;
      System.out.println("finsht");
      battleEnded = true;
      return;
    }
    switch (battleTurn)
    {
    case 0: 
      // A step is taken only if it cuts the squared distance by more than 1, which means closing
      // an axis gap of at least 2. From a gap of 3 one step gives 9 - 4 = 5, but from a gap of 1
      // it gives only 1. Up, down, left and right are tried in that order.
      if ((isWalkable(startPosX, j)) && (i - (startPosX - targetPosX) * (startPosX - targetPosX) - (j - targetPosY) * (j - targetPosY) > 1)) {
        keyCode = -1;
      } else if ((isWalkable(startPosX, k)) && (i - (startPosX - targetPosX) * (startPosX - targetPosX) - (k - targetPosY) * (k - targetPosY) > 1)) {
        keyCode = -2;
      } else if ((isWalkable(m, startPosY)) && (i - (m - targetPosX) * (m - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1)) {
        keyCode = -3;
      } else if ((isWalkable(n, startPosY)) && (i - (n - targetPosX) * (n - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1)) {
        keyCode = -4;
      } else {
        // When no such step fits, a target in the same column switches to sidestepping left (mode
        // 3), and one in the same row switches to following downwards (mode 1). The side modes
        // return to 0 once a closer sideways or vertical step opens.
        if (startPosX == targetPosX) {
          battleTurn = 3;
        }
        if (startPosY == targetPosY) {
          battleTurn = 1;
        }
      }
      break;
    case 1: 
      if ((isWalkable(m, startPosY + 1)) && (i - (m - targetPosX) * (m - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1))
      {
        keyCode = -3;
        battleTurn = 0;
      }
      else if ((isWalkable(n, startPosY + 1)) && (i - (n - targetPosX) * (n - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1)) {
        keyCode = -4;
        battleTurn = 0;
      }
      else if (isWalkable(startPosX, k))
      {
        keyCode = -2;
      }
      else {
        battleTurn = 2;
      }
      break;
    case 2: 
      if ((isWalkable(m, startPosY - 1)) && (i - (m - targetPosX) * (m - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1))
      {
        keyCode = -3;
        battleTurn = 0;
      }
      else if ((isWalkable(n, startPosY - 1)) && (i - (n - targetPosX) * (n - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1)) {
        keyCode = -4;
        battleTurn = 0;
      }
      else if (isWalkable(startPosX, j)) {
        keyCode = -1;
      }
      break;
    case 3: 
      if ((isWalkable(startPosX - 1, k)) && (i - (startPosX - targetPosX) * (startPosX - targetPosX) - (k - targetPosY) * (k - targetPosY) > 1))
      {
        keyCode = -2;
        battleTurn = 0;
      }
      else if ((isWalkable(startPosX - 1, j)) && (i - (startPosX - targetPosX) * (startPosX - targetPosX) - (j - targetPosY) * (j - targetPosY) > 1))
      {
        keyCode = -1;
        battleTurn = 0;
      }
      else if (isWalkable(m, startPosY)) {
        keyCode = -3;
      } else {
        battleTurn = 4;
      }
      break;
    case 4: 
      if ((isWalkable(startPosX + 1, k)) && (i - (startPosX - targetPosX) * (startPosX - targetPosX) - (k - targetPosY) * (k - targetPosY) > 1))
      {
        keyCode = -2;
        battleTurn = 0;
      }
      else if ((isWalkable(startPosX + 1, j)) && (i - (startPosX - targetPosX) * (startPosX - targetPosX) - (j - targetPosY) * (j - targetPosY) > 1))
      {
        keyCode = -1;
        battleTurn = 0;
      }
      else if (isWalkable(n, startPosY)) {
        keyCode = -4;
      }
      break;
    }
  }
  
  private void drawCurrentScreen(Graphics graphics)
  {
    switch (nextState)
    {
    case 0: 
      if ((!loadSuccess) && (!isLoadingScreen))
      {
        // While isExiting is set and attackState is 0, the hero is walked towards (frameCount,
        // frameCount2) one key per frame until trackTarget sets battleEnded.
        if (isExiting)
        {
          System.out.println("fx=" + frameCount + " fy=" + frameCount2);
          if (attackState == 0)
          {
            trackTarget(anchorX, anchorY, frameCount, frameCount2);
            if (battleEnded) {
              isExiting = false;
            }
          }
        }
        updateMovement();
        // Soft keys open the menu or the sub-screen only when agility is 1.
        if (agility == 1) {
          switch (keyCode)
          {
          case -6: 
            nextState = 2;
            itemType = 0;
            confirmQuit = false;
            keyCode = 8888;
            break;
          case -7: 
            nextState = 1;
            itemType = 0;
            keyCode = 8888;
            // The sub-screen always opens with unit 0 selected.
            activeUnit = 0;
          }
        }
      }
      layoutBoard(graphics);
      break;
    case 1: 
      drawSubScreen(graphics);
      break;
    case 2: 
      layoutBoard(graphics);
      drawMainMenu(graphics);
      break;
    case 3: 
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      nextState = 4;
      animFrame = 0;
      break;
    case 4: 
      // The map is loaded only on the first curtain frame, after state 3 has painted one all-black
      // frame.
      if (animFrame == 0) {
        loadMap(currentLevel);
      }
      layoutBoard(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      // two black halves slide apart to reveal the map
      graphics.fillRect(0 - screenWidth / 20 * animFrame, 0, screenWidth >> 1, screenHeight);
      graphics.fillRect((screenWidth >> 1) + screenWidth / 20 * animFrame, 0, screenWidth >> 1, screenHeight);
      animFrame += 1;
      if (animFrame >= 10) {
        nextState = 0;
      }
      break;
    case 5: 
      if (drawTextPage(graphics, introText) != 0) {
        nextState = 2;
      }
      break;
    }
    if ((nextState == 3) || (nextState == 4))
    {
      drawPanel(graphics, (screenWidth >> 1) - 52 - 2 - 2, 75, 109, 26, 6954256, true);
      graphics.setColor(232, 220, 192);
      // levelNames is indexed from currentLevel - 1, so levels count from 1. Anchor 17 is TOP |
      // HCENTER, which centres the name.
      graphics.drawString(levelNames[(currentLevel - 1)], screenWidth >> 1, 80, 17);
    }
  }
  

  private void drawMainMenu(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(9242893);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (confirmQuit) {
      drawPanel(graphics, 48, screenHeight - 24, 80, 20, 9242893, true);
      graphics.drawString("回主菜单？", 50, screenHeight - 22, 20);
      drawSoftKeyBar(graphics, "确定", "取消");
    }
    for (menuIndex = 0; menuIndex < 5; menuIndex += 1)
    {
      graphics.setColor(15638099);
      if (menuIndex == menuCursor2) {
        graphics.setColor(255, 255, 231);
      }
      graphics.drawString(menuItems[menuIndex], 58, 75 + menuIndex * 17, 20);
    }
    // The save message stays up for three frames: battleAct counts 0, 1, 2 and then battleMenuOpen
    // is cleared.
    if ((battleMenuOpen) && (battleAct < 3))
    {
      drawPanel(graphics, 4, 155, 161 + 3 + 3, 40 + 4 + 2 + 1, 6954256, true);
      drawPanel(graphics, 7, 158, 158 + 2 + 1, 38 + 1 + 2, 6954256, true);
      graphics.setColor(255, 255, 231);
      graphics.drawString("保存成功", 17, 163, 20);
      battleAct = ((byte)(battleAct + 1));
    }
    else
    {
      battleMenuOpen = false;
      battleAct = 0;
    }
    // In the same way, the no-progress message shows for three frames after a failed load, and
    // then hasProgress returns to 1.
    if ((hasProgress == 0) && (noProgressCount < 3))
    {
      drawPanel(graphics, 4, 155, 161 + 3 + 3, 40 + 4 + 2 + 1, 6954256, true);
      drawPanel(graphics, 7, 158, 158 + 2 + 1, 38 + 1 + 2, 6954256, true);
      graphics.setColor(255, 255, 231);
      graphics.drawString("没有进度", 17, 163, 20);
      noProgressCount = ((byte)(noProgressCount + 1));
    }
    else
    {
      hasProgress = 1;
      noProgressCount = 0;
    }
    switch (keyCode)
    {
    case -1: 
      // The cursor wraps over the five entries in both directions.
      menuCursor2 = (menuCursor2 == 0 ? 4 : (byte)(menuCursor2 - 1));
      break;
    case -6: 
    case 53: 
      switch (menuCursor2)
      {
      case 0: 
        nextState = 0;
        break;
      case 1: 
        if (saveGame()) {
          battleMenuOpen = true;
        }
        break;
      case 2: 
        if (loadGame() == 0)
        {
          hasProgress = 0;
          noProgressCount = 0;
        }
        break;
      case 3: 
        nextState = 5;
        break;
      case 4: 
        // Quitting needs two presses. The first press only sets confirmQuit; the second frees
        // resources and switches screenState to 1.
        if (confirmQuit)
        {
          releaseResources();
          screenState = 1;
          nextState = 0;
        }
        confirmQuit = true;
      }
      break;
    case -7: 
      if (confirmQuit) {
        confirmQuit = false;
      } else {
        nextState = 0;
      }
      break;
    case -2: 
      menuCursor2 = ((byte)((menuCursor2 + 1) % 5));
    }
    keyCode = 8888;
  }
  

  private void layoutBoard(Graphics graphics)
  {
    // The byte casts keep only the low 8 bits, so the draw origin sits 16 px up and left of the
    // scroll offset only while the result fits in -128..127.
    drawX = (curLeft = (byte)(-animFrame2 - 16));
    drawY = (curTop = (byte)(-animTimer - 16));
    

    boardLeft = (short)boardX;
    boardTop = (short)boardY;
    // The drawn range runs elapsed + 2 across and itemHeight + 2 down from the board start.
    boardRight = ((short)(boardLeft + elapsed + 2));
    boardBottom = ((short)(boardTop + itemHeight + 2));
    

    drawMap(graphics);
    

    paintOverlay(graphics);
  }
  

	private void drawSubScreen(Graphics graphics)
	{
		switch (itemType)
		{
		case 0: 
			drawLevelScreen(graphics);
			break;
		case 1: 
			drawStatsScreen(graphics);
			break;
		case 2: 
			drawEquipScreen(graphics);
			break;
		case 3: 
		case 4: 
			drawQuestItems(graphics);
			break;
		case 5: 
			drawStatusMenu(graphics);
		}
	}
	  
  /**
   * Left and right cycle activeUnit over units whose partyStats[x][0] is 1. Unit 0 is the fallback
   * and is never checked.
   */
  private void selectUnlockedPiece()
  {
    switch (keyCode)
    {
    case -3: 
      switch (activeUnit)
      {
      case 0: 
        if (partyStats[2][0] == 1) {
          activeUnit = 2;
        } else if (partyStats[1][0] == 1) {
          activeUnit = 1;
        }
        break;
      case 1: 
        activeUnit = 0;
        break;
      case 2: 
        if (partyStats[1][0] == 1) {
          activeUnit = 1;
        } else {
          activeUnit = 0;
        }
        break;
      }
      break;
    case -4: 
      switch (activeUnit)
      {
      case 0: 
        if (partyStats[1][0] == 1) {
          activeUnit = 1;
        } else if (partyStats[2][0] == 1) {
          activeUnit = 2;
        }
        break;
      case 1: 
        if (partyStats[2][0] == 1) {
          activeUnit = 2;
        } else {
          activeUnit = 0;
        }
        break;
      case 2: 
        activeUnit = 0;
      }
      break;
    }
  }
  

  // Draws the three pieces on their pedestals, rotating them over three frames.
  private void drawPieces(Graphics graphics)
  {
    // animStep2 runs 1, 2, 3 and holds at 3. The first two are turning frames; 3 is the rest pose,
    // with activeUnit large in the front centre and the other two on the side pedestals.
    animStep2 = ((byte)(animStep2 + 1));
    if (animStep2 > 3) {
      animStep2 = 3;
    }
    int n;
    int i1;
    // n and i1 are the other two units, in an order fixed by activeUnit so each keeps its place
    // around the ring.
    if (activeUnit == 0)
    {
      n = 2;
      i1 = 1;
    }
    else if (activeUnit == 1)
    {
      n = 0;
      i1 = 2;
    }
    else
    {
      n = 1;
      i1 = 0;
    }
    int i2 = i1;
    // isNight selects the turning direction: the left key sets it and the right key clears it in
    // drawLevelScreen. The two branches play the same positions in opposite order.
    if (isNight) {
      switch (animStep2)
      {
      case 1: 
        graphics.drawImage(bgSmallImage, 34, 134, 20);
        graphics.drawImage(bgSmallImage, 115, 107, 20);
        graphics.drawImage(bgSmallImage, 45, 81, 20);
        // Pedestals are always drawn. A unit is drawn on one only if its partyStats[x][0] is 1,
        // offset by eventMap, or by highlightOffsets for the large front image.
        if (partyStats[i2][0] == 1) {
          graphics.drawImage(heroShadowImages[i2], 34 + eventMap[i2][0], 134 + eventMap[i2][1], 20);
        }
        if (partyStats[n][0] == 1) {
          graphics.drawImage(heroShadowImages[n], 45 + eventMap[n][0], 81 + eventMap[n][1], 20);
        }
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[activeUnit], 115 + eventMap[activeUnit][0], 107 + eventMap[activeUnit][1], 20);
        }
        break;
      case 2: 
        graphics.drawImage(bgSmallImage, 105, 134, 20);
        graphics.drawImage(bgSmallImage, 14, 107, 20);
        graphics.drawImage(bgSmallImage, 81, 81, 20);
        if (partyStats[i2][0] == 1) {
          graphics.drawImage(heroShadowImages[i2], 14 + eventMap[i2][0], 107 + eventMap[i2][1], 20);
        }
        if (partyStats[n][0] == 1) {
          graphics.drawImage(heroShadowImages[n], 81 + eventMap[n][0], 81 + eventMap[n][1], 20);
        }
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[activeUnit], 105 + eventMap[activeUnit][0], 134 + eventMap[activeUnit][1], 20);
        }
        break;
      case 3: 
        graphics.drawImage(tileImage, screenWidth / 2 - tileImage.getWidth() / 2, 133, 20);
        graphics.drawImage(bgSmallImage, 9, 81, 20);
        graphics.drawImage(bgSmallImage, screenWidth - bgSmallImage.getWidth() - 9, 81, 20);
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroBodyImages[activeUnit], screenWidth / 2 - tileImage.getWidth() / 2 + highlightOffsets[activeUnit][0], 133 + highlightOffsets[activeUnit][1], 20);
        }
        if (partyStats[n][0] == 1) {
          graphics.drawImage(heroShadowImages[n], screenWidth - bgSmallImage.getWidth() - 9 + eventMap[n][0], 81 + eventMap[n][1], 20);
        }
        if (partyStats[i2][0] == 1) {
          graphics.drawImage(heroShadowImages[i2], 9 + eventMap[i2][0], 81 + eventMap[i2][1], 20);
        }
        break;
      }
    } else {
      switch (animStep2)
      {
      case 1: 
        graphics.drawImage(bgSmallImage, 105, 134, 20);
        graphics.drawImage(bgSmallImage, 14, 107, 20);
        graphics.drawImage(bgSmallImage, 81, 81, 20);
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[activeUnit], 14 + eventMap[activeUnit][0], 107 + eventMap[activeUnit][1], 20);
        }
        if (partyStats[i2][0] == 1) {
          graphics.drawImage(heroShadowImages[i2], 81 + eventMap[i2][0], 81 + eventMap[i2][1], 20);
        }
        if (partyStats[n][0] == 1) {
          graphics.drawImage(heroShadowImages[n], 105 + eventMap[n][0], 134 + eventMap[n][1], 20);
        }
        break;
      case 2: 
        graphics.drawImage(bgSmallImage, 34, 134, 20);
        graphics.drawImage(bgSmallImage, 115, 107, 20);
        graphics.drawImage(bgSmallImage, 45, 81, 20);
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[activeUnit], 34 + eventMap[activeUnit][0], 134 + eventMap[activeUnit][1], 20);
        }
        if (partyStats[i2][0] == 1) {
          graphics.drawImage(heroShadowImages[i2], 45 + eventMap[i2][0], 81 + eventMap[i2][1], 20);
        }
        if (partyStats[n][0] == 1) {
          graphics.drawImage(heroShadowImages[n], 115 + eventMap[n][0], 107 + eventMap[n][1], 20);
        }
        break;
      case 3: 
        graphics.drawImage(tileImage, screenWidth / 2 - tileImage.getWidth() / 2, 133, 20);
        graphics.drawImage(bgSmallImage, 9, 81, 20);
        graphics.drawImage(bgSmallImage, screenWidth - bgSmallImage.getWidth() - 9, 81, 20);
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroBodyImages[activeUnit], screenWidth / 2 - tileImage.getWidth() / 2 + highlightOffsets[activeUnit][0], 133 + highlightOffsets[activeUnit][1], 20);
        }
        if (partyStats[n][0] == 1) {
          graphics.drawImage(heroShadowImages[n], screenWidth - bgSmallImage.getWidth() - 9 + eventMap[n][0], 81 + eventMap[n][1], 20);
        }
        if (partyStats[i2][0] == 1) {
          graphics.drawImage(heroShadowImages[i2], 9 + eventMap[i2][0], 81 + eventMap[i2][1], 20);
        }
        break;
      }
    }
  }
  

  private void drawLevelScreen(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(backgroundImage2, 0, 0, 20);
    drawSoftKeyBar(graphics, "确定", "返回");
    // The pieces are drawn before the key is read, so a reset of animStep2 shows from the next
    // frame.
    drawPieces(graphics);
    switch (keyCode)
    {
    case -4: 
      // Unlike selectUnlockedPiece, this cycles through all three units, locked or not; confirm
      // opens the stats screen only for an unlocked one.
      activeUnit = ((short)(activeUnit + 1));
      if (activeUnit > 2) {
        activeUnit = 0;
      }
      isNight = false;
      animStep2 = 0;
      break;
    case -3: 
      activeUnit = ((short)(activeUnit - 1));
      if (activeUnit < 0) {
        activeUnit = 2;
      }
      animStep2 = 0;
      isNight = true;
      break;
    case -6: 
    case 53: 
      if (partyStats[activeUnit][0] == 1) {
        itemType = 1;
      }
      break;
    case -7: 
      nextState = 0;
      break;
    }
    keyCode = 8888;
  }
}
