import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that drives the whole game from its own thread: run() repaints about every
 * 139 ms, and drawFrame picks the screen from screenState and the step within that screen from
 * nextState.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{

  public boolean running;

  public static int screenWidth;
  public static int screenHeight;
  public static int elapsed;
  public static int itemHeight;
  public static int offsetX;
  public static int offsetY;
  public static int frameCount;
  public static boolean debugMode = false;

  public int menuIndex;
  public int direction;

  public Image tileImage;
  public Image enemyImage;
  public Image cardSprites;
  public Image backgroundImage;
  public Image overlayImage;
  public Image buttonImage2;
  public Image titleImage;
  public Image iconImage;
  public Image effectImage;
  public Image statusImage;
  public Image cursorImage;
  public Image bgBigImage;
  public Image attackImage;
  public Image attackImage2;
  public Image bubbleImage;
  public Image dialogImage;
  public Image animImage;
  public Image fightBackImage;
  public Image expImage;

  public int screenState = 0;
  public int nextState = 0;
  public boolean dialogOpen = false;
  public boolean gameOver = false;
  public int command = 0;

  public short mapWidth = 0;
  public short mapHeight = 0;

  public BattleUnit[] objects = null;
  public byte activeWindow = -1;

  public Font font;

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
  public int[] expTable;
  public byte[] dataFlags;
  public short[][] partyStats;
  public int[] counters;
  public String[] partyNames;
  public String[][] dialogTable;
  public short[][] itemCounts;
  public String[][] itemNames;
  public short[][] cardData;
  public long lastFrameTime;
  public long pauseTime;
  public boolean fastMode;
  public int savedKey;
  public long lastSaveTime;
  public byte menuCursor;
  public String[] itemNames2;
  public int itemCount;
  public byte animFrame;
  public String[] levelNames;
  public boolean battleEnded;
  public int battleTurn;
  public byte battleAct;
  public byte noProgressCount;
  public byte hasProgress;
  public boolean battleMenuOpen;
  public byte menuCursor2;
  public String[] menuItems;
  public int boardX;
  public int boardY;
  public short drawX;
  public short drawY;
  public short activeUnit;
  public short accelY;
  public byte animStep2;
  public byte[][] eventMap;
  public byte[][] highlightOffsets;
  public byte animStep3;
  public byte encounterRate;
  public byte actionState2;
  public byte actionState;
  public byte comboCount;
  public byte cancelState;
  public String[] bodyPartNames;
  public byte hitCount;
  public byte hitIndex;
  public byte actionCode;
  public byte critFlag;
  public byte[] turnOrder;
  public byte[][] linkTable;
  public byte blinkTimer;
  public byte blinkIndex;
  public short[][] battlerStats;
  public short[][] enemyDrops;
  public byte battleMode;
  public boolean inBattle;
  public boolean escaped;
  public int dialogStep;
  public byte cursor;
  public byte actionType;
  public byte targetUnit;
  public byte autoPlay;
  public int[][] animTable;
  public int animFrame4;
  public byte choiceCursor;
  public String[] battleMenuItems;
  public String[] battleItems;
  public short loadingPhase;
  public byte[] inventory;
  public String dialogText;
  public int bonusPoints;

  public GameCanvas()
  {
    // Each pose entry holds groups of six ints. The lengths are 0, 6, 12 or 36, so they are always
    // multiples of six, and an empty array means the pose has no group.
    poseBoxes = new int[25][];
    poseBoxes[0] = new int[0];
    poseBoxes[1] = new int[0];
    poseBoxes[2] = new int[0];
    poseBoxes[3] = new int[6];
    poseBoxes[4] = new int[] { 0, -30, 0, -10, 45, 16 };
    poseBoxes[5] = new int[] { 0, -35, 0, -9, 39, 11 };
    poseBoxes[6] = new int[] { -39, -39, 0, -9, 39, 15 };
    poseBoxes[7] = new int[] { 0, -28, 0, -8, 25, 14 };
    poseBoxes[8] = new int[] { -25, -28, 0, -8, 30, 14 };
    poseBoxes[9] = new int[] { 0, -34, 0, -10, 26, 16 };
    poseBoxes[10] = new int[] { -40, -29, -3, -5, 33, 16 };
    poseBoxes[11] = new int[] { 0, -51, 0, -16, 77, 22 };
    poseBoxes[12] = new int[] { 0, -27, 0, -4, 25, 10 };
    poseBoxes[13] = new int[0];
    poseBoxes[14] = new int[] { -41, -8, 2, -8, 30, 15 };
    poseBoxes[15] = new int[] { -41, -8, 2, -8, 30, 15 };
    poseBoxes[16] = new int[] { -7, -19, 36, -3, 13, 8, -51, -19, 9, -3, 10, 8 };
    poseBoxes[17] = new int[] { -37, -23, 0, -7, 28, 10 };
    poseBoxes[18] = new int[] { -37, -23, 0, -7, 28, 10 };
    poseBoxes[19] = new int[] { -39, -41, -2, -14, 27, 18 };
    poseBoxes[20] = new int[] { -39, -41, -2, -14, 27, 18 };
    poseBoxes[21] = new int[] { -7, -35, 3, -9, 26, 13 };
    poseBoxes[22] = new int[0];
    poseBoxes[23] = new int[] { -6, -47, 4, -8, 26, 13 };
    poseBoxes[24] = new int[] { -23, -24, 7, -24, 12, 26, -3, -50, -3, -24, 10, 26, -41, -23, -11, -23, 12, 26, -20, -50,
        -20, -24, 10, 26, -58, -28, -28, -28, 12, 26, -38, -54, -38, -28, 10, 26 };
    // Same 25-entry, six-ints-per-group layout as poseBoxes, so an index that is valid in one is
    // valid in the other.
    eventTable = new int[25][];
    eventTable[0] = new int[0];
    eventTable[1] = new int[0];
    eventTable[2] = new int[0];
    eventTable[3] = new int[] { 0, -7, 0, -7, 30, 16 };
    eventTable[4] = new int[] { 0, -30, 0, -30, 45, 22 };
    eventTable[5] = new int[] { 0, -35, 0, -35, 39, 26 };
    eventTable[6] = new int[] { -39, -39, 0, -39, 39, 30 };
    eventTable[7] = new int[] { 0, -28, 0, -28, 26, 20 };
    eventTable[8] = new int[] { -27, -28, 0, -28, 33, 20 };
    eventTable[9] = new int[] { 0, -34, 0, -34, 37, 24 };
    eventTable[10] = new int[] { -40, -29, -3, -29, 33, 24 };
    eventTable[11] = new int[] { 0, -51, 0, -51, 77, 35 };
    eventTable[12] = new int[] { 0, -27, 0, -27, 25, 23 };
    eventTable[13] = new int[] { -25, -62, -2, -29, 33, 13, 3, -49, 3, -16, 23, 13 };
    eventTable[14] = new int[] { 10, -41, 10, -24, 18, 16 };
    eventTable[15] = new int[] { -11, -41, 7, -24, 24, 16 };
    eventTable[16] = new int[] { 12, -20, 12, -20, 43, 17, -59, -38, -2, -10, 14, 7 };
    eventTable[17] = new int[] { -8, -52, 13, -28, 16, 21 };
    eventTable[18] = new int[] { 13, -52, 13, -33, 21, 26 };
    eventTable[19] = new int[] { 1, -33, 1, -33, 37, 19 };
    eventTable[20] = new int[] { -36, -30, 1, -30, 27, 16 };
    eventTable[21] = new int[] { -18, -46, 18, -20, 6, 11, -12, -56, 24, -19, 6, 10 };
    eventTable[22] = new int[] { -8, -31, 10, -31, 12, 26, 0, -57, 0, -31, 10, 26 };
    eventTable[23] = new int[] { 8, -34, 8, -34, 18, 26 };
    eventTable[24] = new int[] { 20, -41, 38, -41, 12, 26, 28, -67, 28, -41, 10, 26, -5, -28, 25, -28, 12, 26, 15, -54, 15,
        -28, 10, 26 };
    cardFrames = new byte[][] { { 27, 6 }, { 26, 7 }, { 29, 6 }, new byte[2] };
    // cardSpriteIndex has 10 entries but cardOffsets has only 9, and only the first three offsets
    // are non-empty. Indexes shared between the two tables must stay below 9.
    cardSpriteIndex = new int[10][];
    cardSpriteIndex[0] = new int[] { 0, -26, 0, -6, 19, 12 };
    cardSpriteIndex[1] = new int[] { -136, -26, 0, -7, 20, 13 };
    cardSpriteIndex[2] = new int[] { -85, -26, 0, -7, 19, 13 };
    cardSpriteIndex[3] = new int[] { -20, -32, 0, -32, 32, 31 };
    cardSpriteIndex[4] = new int[] { -104, -32, 0, -32, 32, 32 };
    cardSpriteIndex[5] = new int[] { -52, -32, 0, -32, 32, 32 };
    cardSpriteIndex[6] = new int[] { 0, -26, 0, -6, 19, 12 };
    cardSpriteIndex[7] = new int[] { -136, -26, 0, -7, 20, 13 };
    cardSpriteIndex[8] = new int[] { -85, -26, 0, -7, 19, 13 };
    cardSpriteIndex[9] = new int[] { 55, -31, 5, -11, 15, 27 };
    cardOffsets = new int[9][];
    cardOffsets[0] = new int[] { 0, -26, 0, -26, 18, 20 };
    cardOffsets[1] = new int[] { -136, -26, 0, -26, 20, 19 };
    cardOffsets[2] = new int[] { -85, -26, 0, -26, 19, 19 };
    cardOffsets[3] = new int[0];
    cardOffsets[4] = new int[0];
    cardOffsets[5] = new int[0];
    cardOffsets[6] = new int[0];
    cardOffsets[7] = new int[0];
    cardOffsets[8] = new int[0];
    // anchorX, anchorY, animFrame2, animTimer, agility, facing and attackState are assigned again
    // further down. The later values are the ones in effect, for example anchorX 3 and facing 1.
    anchorX = 0;
    anchorY = 0;
    animFrame2 = 0;
    animTimer = 0;
    agility = 1;
    facing = 4;
    attackState = 0;
    expTable = new int[50];
    dataFlags = new byte[200];
    partyStats = new short[3][32];
    counters = new int[3];
    partyNames = new String[3];
    dialogTable = new String[3][6];
    itemCounts = new short[70][2];
    itemNames = new String[46][2];
    cardData = new short[26][11];
    pauseTime = 0L;
    fastMode = false;
    menuCursor = 0;
    // Title menu has five entries. The draw loop bound of 5 and the cursor wrap at 4 depend on
    // this count.
    itemNames2 = (new String[] { "开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏" });
    itemCount = 0;
    animFrame = 0;
    levelNames = new String[] { "峨眉山禅室", "峨眉山", "无忧城", "无忧城南", "乾坤洞", "老君观", "天魂山", "老鹰洞", "老鹰洞二层", "京城", "野外2", "森林中", "森林边", "盐湖小镇", "威利的家" };
    battleEnded = false;
    battleTurn = 0;
    battleAct = 0;
    noProgressCount = 0;
    // 1 means the "no progress" notice is not pending. loadGame failing sets it to 0.
    hasProgress = 1;
    battleMenuOpen = false;
    menuCursor2 = 0;
    menuItems = new String[] { "返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单" };
    boardX = 0;
    boardY = 0;
    drawX = 0;

    drawY = 0;
    activeUnit = 0;
    accelY = 0;
    animStep2 = 3;
    eventMap = (new byte[][] { { 6, -40 }, { 9, -36 }, { 9, -39 } });
    highlightOffsets = new byte[][] { { 15, -71 }, { 20, -62 }, { 20, -68 } };
    animStep3 = 3;
    encounterRate = 0;
    actionState2 = 0;
    actionState = 0;
    comboCount = 0;
    cancelState = 0;
    bodyPartNames = new String[] { "身", "手", "足" };
    hitCount = 0;
    hitIndex = 0;
    actionCode = 0;
    critFlag = 0;
    turnOrder = new byte[6];
    linkTable = new byte[3][2];
    blinkTimer = 0;
    blinkIndex = 0;
    battlerStats = new short[3][6];
    enemyDrops = new short[][] { { 124, 147 }, { 104, 167 }, { 124, 187 }, { 15, 140 }, { 30, 158 }, { 16, 176 } };
    battleMode = 0;
    inBattle = false;
    escaped = false;
    dialogStep = 0;
    cursor = 0;
    actionType = 0;
    targetUnit = -1;
    autoPlay = 0;
    animTable = new int[][] { new int[2], new int[2], new int[2], new int[2] };
    animFrame4 = 0;
    choiceCursor = 0;
    battleMenuItems = (new String[] { "攻击", "物品", "武功", "逃跑", "重置" });
    battleItems = (new String[] { "攻击", "物品", "武功", "重置" });
    loadingPhase = 0;
    inventory = new byte[3];
    dialogText = "";
    bonusPoints = 7; 
    // run() loops only while this is true, and title menu state 5 clears it to quit.
    debugMode = true; 
    // 8888 means no key is pending. Handlers set command back to it after consuming a key so the
    // key is not acted on twice.
    command = 8888; 
    mapWidth = 0;
    mapHeight = 0;
    anchorX = 3;
    anchorY = 3;
    animFrame2 = 0;
    animTimer = 0;
    agility = 1;
    facing = 1; 
    attackState = 0;
    // Fixed 176x208 size, not read from the canvas. The tile counts and every centred image below
    // depend on these two values.
    screenHeight = 208;
    screenWidth = 176;
    // number of 16-pixel tiles needed to cover the screen, rounded up
    GameCanvas.itemHeight = GameCanvas.screenHeight % 16 == 0 ? GameCanvas.screenHeight / 16 : GameCanvas.screenHeight / 16 + 1;
    // Columns of 16-pixel tiles, rounded up: 176 / 16 = 11 exactly, and a width of 180 would give
    // 12.
    GameCanvas.elapsed = GameCanvas.screenWidth % 16 == 0 ? GameCanvas.screenWidth / 16 : GameCanvas.screenWidth / 16 + 1;
    GameCanvas.offsetX = 5;
    GameCanvas.offsetY = 6;
    font = createFont();
    
    // The loop thread starts inside the constructor. run() calls initData before the first frame
    // is drawn.
    Thread localThread = new Thread(this);
    localThread.start();
  }

  public final void paint(Graphics paramGraphics)
  {
    drawFrame(paramGraphics);  }

  public final void run()
  {
    initData(); 
    screenState = 0;
    nextState = 0; 
    // The try sits inside the loop, so an exception in one frame is printed and the next frame
    // still runs. Only clearing debugMode ends the loop.
    while (debugMode) try
    {
      refreshScreen();
      // keep a frame time of about 139 ms, sleeping at least 20 ms
      pauseTime = 139L - (System.currentTimeMillis() - lastFrameTime);
      if (pauseTime <= 0L)
        pauseTime = 20L;
      Thread.sleep(fastMode ? 80L : pauseTime);
      lastFrameTime = System.currentTimeMillis();
    }
    catch (Exception localException) {
      localException.printStackTrace();             
    }
    // Leaving the loop shuts the MIDlet down.
    if (GameMidlet.instance != null)
    {
      GameMidlet.instance.destroyApp(true);   
    }
  }

  public final void hideNotify() {}

  private void refreshScreen()
  {
    repaint();
    // serviceRepaints waits for paint to finish, so each loop pass draws exactly one frame before
    // sleeping.
    serviceRepaints();
  }

  private void drawFrame(Graphics paramGraphics)
  {  	
    paramGraphics.setFont(font);
    // Holds the key back and shows no key to the screen underneath, so only the game-over overlay
    // reacts to it.
    if (gameOver)
    {
      savedKey = command;
      command = 8888;
    }
    switch (screenState)
    {
    case 0:
    	drawSplash(paramGraphics);
        break;
    case 1:
    	drawTitleMenu(paramGraphics);
        break;
    case 2:
        drawGameScreen(paramGraphics);
        break;
    case 3:
        drawBattleScreen(paramGraphics);
        break;
    default:
        break;
    }
    if (dialogOpen)
    {
      // Requires objects to be filled and activeWindow to be a valid index whenever dialogOpen is
      // true. activeWindow starts at -1.
      objects[activeWindow].draw(this, paramGraphics);
    }
    if (gameOver)
    {
      // Hands the held key to updateGameOver, then clears savedKey so the same key is not restored
      // on the next frame.
      if (savedKey != 8888)
        command = savedKey;
      updateGameOver();
      drawGameOver(paramGraphics);
      savedKey = 8888;
    }
  }
  
  private void drawSplash(Graphics paramGraphics) {
        Graphics g;
        // Post-increment: each paint runs one splash step and advances to the next. Because
        // nextState has already moved on, a failed load that is swallowed below still lets the
        // sequence continue.
        switch (this.nextState++) {
            case 0 :
                g = paramGraphics;

                try {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Centres the logo with anchor 20, which is TOP | LEFT. Subtraction binds
                    // tighter than >>, so the offset is (screen - image) / 2.
                    g.drawImage(buttonImage2 = Image.createImage("/logo1.png"), screenWidth - buttonImage2.getWidth() >> 1, screenHeight - buttonImage2.getHeight() >> 1, 20);
                    // Time the logo appeared, used below to keep each logo up for at least 1.5 s.
                    this.lastSaveTime = System.currentTimeMillis();
                } catch (Exception e1) { }
                break;
            case 1 :
                g = paramGraphics;

                try {
                    // Drops the previous logo before loading more images to reduce peak memory.
                    buttonImage2 = null;
                    backgroundImage = Image.createImage("/role.png");
                    overlayImage = Image.createImage("/npc.png");
                    iconImage = Image.createImage("/head.png");
                    loadResources();
                    // keep the previous logo on screen for at least 1.5 seconds
                    try {
                        // The sleep happens inside paint, so the run loop waits here too.
                        if (1500L - (System.currentTimeMillis() - lastSaveTime) > 0L)
                            Thread.sleep(1500L - (System.currentTimeMillis() - lastSaveTime));
                    } catch (Exception e) { }

                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(buttonImage2 = Image.createImage("/logo2.png"), screenWidth - buttonImage2.getWidth() >> 1, screenHeight - buttonImage2.getHeight() >> 1, 20);
                    this.lastSaveTime = System.currentTimeMillis();
                    System.gc();
                } catch (Exception e2) { }
                break;
            case 2 :
                g = paramGraphics;

                try {
                    buttonImage2 = null;
                    effectImage = Image.createImage("/blood.png");
                    cardSprites = Image.createImage("/5.png");
                    attackImage = Image.createImage("/m2.png");
                    attackImage2 = Image.createImage("/m3.png");
                    bubbleImage = Image.createImage("/fire.png");
                    dialogImage = Image.createImage("/fire2.png");
                    animImage = Image.createImage("/fire3.png");
                    expImage = Image.createImage("/firecon.png");
                    statusImage = Image.createImage("/bg.png");
                    cursorImage = Image.createImage("/bgs.png");
                    bgBigImage = Image.createImage("/bgb.png");
                    fightBackImage = Image.createImage("/fightback.png");
                    System.gc();
                    try {
                        if (1500L - (System.currentTimeMillis() - lastSaveTime) > 0L)
                            Thread.sleep(1500L - (System.currentTimeMillis() - lastSaveTime));
                    } catch (Exception e) { }
                    buttonImage2 = Image.createImage("/logo3.png");
                    g.drawImage(buttonImage2, screenWidth - buttonImage2.getWidth() >> 1, screenHeight - buttonImage2.getHeight() >> 1, 20);
                    this.lastSaveTime = System.currentTimeMillis();
                    System.gc();
                } catch (Exception e3) { }
                break;
            case 3 :
                try {
                    buttonImage2 = null;
                    System.gc();
                    // Hands over to the title menu. nextState is set after the switch's increment,
                    // so the menu starts at step 0.
                    this.screenState = 1;
                    this.nextState = 0;
                    this.menuCursor = 0;
                    if (1500L - (System.currentTimeMillis() - lastSaveTime) > 0L)
                        Thread.sleep(1500L - (System.currentTimeMillis() - lastSaveTime));
                } catch (Exception e4) { }
                break;
            default :
                break;
        }
    }

  private void drawTitleMenu(Graphics paramGraphics)
  {
	  // Step 0 is the menu itself, steps 1 to 5 are the chosen entries (menuCursor + 1), and step
	  // 6 is the story page for a new game.
	  switch (nextState)
	    {
	    case 0:
	        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
	        paramGraphics.setColor(0xffffff);
	        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
	        paramGraphics.setColor(0);
	        // Loaded once and kept for later visits to the menu.
	        if (titleImage == null)
	          try {
	            titleImage = Image.createImage("/title.png");
	          } catch (Exception localException10) {
	          }
	        paramGraphics.drawImage(titleImage, 0, 0, 20);   
	        for (menuIndex = 0; menuIndex < 5; menuIndex++) {
	            paramGraphics.setColor(0xffffff);
	            if (menuIndex == menuCursor)
	                paramGraphics.setColor(0xff0000);
	            // Rows sit 18 px apart starting at y 75, with anchor 17 (TOP | HCENTER) centring
	            // each row on the screen.
	            paramGraphics.drawString(itemNames2[menuIndex], screenWidth >> 1, 75 + menuIndex * 18, 17);
	        }
	        // "no saved progress" notice, shown for a few frames
	        if ((hasProgress == 0) && (noProgressCount < 3))
	        {
	          // Two panels, the inner one inset by 3 px. With noProgressCount below 3 the notice
	          // lasts three frames, about 3 x 139 ms, or roughly 0.4 s.
	          drawPanel(paramGraphics, 4, 155, 167, 47, 3368499, true);
	          drawPanel(paramGraphics, 7, 158, 161, 41, 3368499, true);
	          paramGraphics.setColor(255, 255, 231);
	          paramGraphics.drawString("没有进度", 17, 163, 20);
	          noProgressCount = (byte)(noProgressCount + 1);
	        } else {
	          // Re-arms the notice so a later failed load shows it again.
	          hasProgress = 1;
	          noProgressCount = 0;
	        }
	        // -6 is the left soft key and 53 is the '5' key.
	        if ((command == -6) || (command == 53))
	        {
	          nextState = menuCursor + 1;
	          command = 8888;
	        }
	        else if (command == -2)
	        {
	          if (menuCursor < 4) {
	            menuCursor = (byte)(menuCursor + 1);
	          } else {
	            menuCursor = 0;
	          }
	          command = 8888;
	        } else if (command == -1)
	        {
	          if (menuCursor > 0) {
	            menuCursor = (byte)(menuCursor - 1);
	          } else {
	            menuCursor = 4;
	          }
	          command = 8888;
	        }
	      break;
	    case 1:
	      // A new game goes through the story page before play starts.
	      nextState = 6;
	      break;
	    case 2:
	      // 0 means nothing was loaded. The menu then comes back with the notice armed.
	      if (loadGame() == 0)
	      {
	        nextState = 0;
	        noProgressCount = 0;
	        hasProgress = 0;
	      }
	      break;
	    case 3:
	      // drawTextPage returns non-zero once the page is dismissed, and the menu then returns.
	      if (drawTextPage(paramGraphics, introText) != 0)
	        nextState = 0;
	      break;
	    case 4:
	      if (drawTextPage(paramGraphics, creditsText) != 0)
	        nextState = 0;
	      break;
	    case 5:
	      // Ends the run loop, which then destroys the MIDlet.
	      debugMode = false;
	      break;
	    case 6:
	      if (drawTextPage(paramGraphics, storyText) != 0)
	      {
	        initItemData();
	        anchorX = 5;
	        anchorY = 6;
	        loadMap(1);
	        facing = 1;
	      }
	      break;
	    default:
	      break;
	    }
    }
}
