import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that is also the body of its own thread through Runnable.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Static fields here are shared by all instances and keep their values across new canvases.
     */
    public static int itemHeight;
    public static int offsetX;
    public static int offsetY;

    public boolean running;
    public static boolean debugMode;

    public static int frameCount;
    public static int frameCount2;
    public static int globalCounter;
    public static int globalTimer;
    public static int globalMode;

    public int menuIndex;
    public int colIndex;
    public int count;
    public int enemyIndex;
    public int direction;

    public Image tileImage;
    public Image enemyImage;
    public Image cardSprites;
    public Image backgroundImage;
    public Image overlayImage;
    public Image buttonImage2;
    public Image borderImage;
    public Image iconImage;
    public Image effectImage;
    public Image backgroundImage2;
    public Image bgSmallImage;
    public Image bgBigImage;
    /**
     * Filled by loadImages, which writes exactly indices 0 to 2; entries may stay null if loading
     * stops early.
     */
    public Image[] heroBodyImages = new Image[3];
    public Image[] heroShadowImages = new Image[3];
    public Image attackImage;
    public Image attackImage2;
    public Image buttonImage;
    public Image bubbleImage;
    public Image dialogImage;
    public Image arrowImage;
    public Image animImage;

    public int screenState = 0;
    public int nextState = 0;
    public boolean dialogOpen = false;
    public boolean gameOver = false;
    public boolean exiting = false;
    public int command = 0;

    public String introText = "\u6e38\u620f\u7b80\u4ecb\n\u4e3b\u89d2\u674e\u7389\u82f1\u5bb6\uff0c10\u5e74\u524d\u88ab\u51a4\u6ee1\u95e8\u6284\u65a9\uff0c\u53ea\u5269\u5e74\u5e7c\u7684\u7389\u82f1\u6d3b\u4e86\u4e0b\u6765\u3002\u6b64\u540e\u7389\u82f1\u4e00\u76f4\u5728\u5a25\u7709\u5723\u6bcd\u8eab\u8fb9\u5b66\u4e60\u6b66\u827a\uff0c\u7389\u82f1\u6162\u6162\u957f\u5927\u4e86\uff0c\u4e5f\u662f\u65f6\u5019\u8be5\u544a\u8bc9\u5979\u771f\u76f8\u4e86...\n\u6e38\u620f\u7279\u70b9\n\u672c\u4f5c\u4e2d\u52a0\u5165\u4e86\u5177\u6709\u9644\u52a0\u5c5e\u6027\u7684\u88c5\u5907\u548c\u4efb\u52a1\u7269\u54c1\uff0c\u548c\u5404\u5177\u7279\u8272\u7684\u653b\u51fb\u7279\u6280\uff0c\u5927\u5927\u589e\u52a0\u4e86\u6e38\u620f\u53ef\u73a9\u6027\n\u64cd\u4f5c\u8bf4\u660e\n\u5de6\u8f6f\u952e \u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e \u6e38\u620f\u83dc\u5355\n\u6570\u5b57\u952e5 \u786e\u5b9a\n\u6570\u5b57\u952e2  \u4e0a\n\u6570\u5b57\u952e8  \u4e0b\n\u6570\u5b57\u952e4  \u5de6\n\u6570\u5b57\u952e6  \u53f3\n\u4e3b\u89d2\u8bf4\u660e\n:\u6e38\u620f\u521d&\u59cb\u4eba\u7269\n\u674e\u7389\u82f1";
    public String publisherInfo = "\u53d1\u884c\u5546\uff1a\n\u793a\u4f8b\u6e38\u620f\u516c\u53f8\n\u5ba2\u670d\u7535\u8bdd\uff1a\n010-5550&0100\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@&mail.ex&ample ";
    public String storyText = "\u5267\u60c5\u4ecb\u7ecd\uff1a\n\u5728\u98ce\u666f\u4f18\u7f8e\u7684\u5ce8\u7709\u5c71\uff0c\u5ce8\u7709\u5723\u6bcd\u5f92\u5f1f\u674e\u7389\u82f1\u8eab\u6000\u7edd\u6280\uff0c\u56db\u5904\u884c\u4fa0\u4ed7\u4e49\u3002\u4e00\u5929\uff0c\u5723\u6bcd\u5410\u9732\u4e86\u7389\u82f1\u7684\u8eab\u4e16\uff0c\u539f\u6765\u7389\u82f1\u5168\u5bb6\u4e3a\u5978\u4eba\u6240\u5bb3\uff0c\u60b2\u6124\u7684\u7389\u82f1\u51b3\u5fc3\u4e0b\u5c71\u624b\u5203\u4ec7\u4eba\uff0c\u4e3a\u6c11\u9664\u5bb3!";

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

    /**
     * Starts at -1, which lies outside any array index.
     */
    public byte activeWindow = -1;
    public byte itemIndex = 0;

    public Font font;

    /**
     * Rows 0 to 2 are empty arrays; every other row holds exactly two values, so index 0 and 1
     * exist only from row 3 on.
     */
    public byte[][] frameTable = {
       new byte[0], new byte[0], new byte[0],
        {19, 7}, {33, 7}, {39, 16}, {32, 11}, {24, 7},
        {34, 7}, {35, 7}, {24, 7}, {77, 7}, {32, 6},
        {28, 6}, {80, 11}, {32, 11}, {51, 9}, {28, 6},
        {28, 6}, {24, 6}, {24, 6}, {29, 8}, {23, 8},
        {33, 8}, {70, 7}
    };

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

    public int[]  expTable;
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
   public short accelY;

    public byte animStep2;
    public boolean isNight;
    public byte[][] eventMap;
    public byte[][] highlightOffsets;
    public byte animStep3;

    public byte encounterRate;
    public byte layoutMode;

    public byte actionState2;

    public byte actionState;
    public byte comboCount;
   public byte cancelState;
    public String[] bodyPartNames;
    public int bonusType;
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

   public byte animStep;
    public boolean inBattle;
   public boolean escaped;
  public int dialogStep;
    public byte cursor;
    public byte actionType;
    public byte animFrame3;
    public short comboCount2;
    public byte targetUnit;
    public byte autoPlay;
   public byte difficulty;

    public int[][] animTable;
  /**
   * Shared by every instance; the no-argument constructor seeds from the clock, so results differ
   * between runs.
   */
  public static Random random = new Random();
    public int animFrame4;
   public int idleTime;
    public byte choiceCursor;
   public String[] battleMenuItems;
    public String[] battleItems;
    public int lastScore;
    public int loadProgress;
   public int markerOffset;
    public short loadingPhase;
    public byte[] inventory;
    public String dialogText;
    public int spawnCount;
    public int killCount;
   public int bonusPoints;

    private void loadImages() {
        try {
            // 加载人物贴图
            for (int i = 0; i < 3; i++) {
                // Body and shadow share index i, so both arrays must keep the same length as the
                // loop bound of 3. Paths start with a slash, so they resolve from the root of the
                // application's resources.
                heroBodyImages[i] = Image.createImage("/hb_" + i + ".png");
                heroShadowImages[i] = Image.createImage("/hs_" + i + ".png");
            }
        } catch (Exception e) {
            // 加载失败时忽略
        }
    }

    /**
     * The device returns the closest font it has, so measured sizes can differ between handsets.
     */
    private static Font defaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
}
