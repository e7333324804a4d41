/*
 * Runs a tile-map role-playing game on a full-screen MIDP canvas. A thread started by the
 * constructor calls repaint and serviceRepaints about every 139 ms, so all game logic runs inside
 * paint through drawFrame. drawFrame switches on screenState (0 splash, 1 title, 2 map, 3 battle),
 * and each screen then switches on nextState, reading the last key from command and resetting it
 * to 8888 once used. loadMap fills the tile layers and BattleUnit objects, walking can start
 * battles kept in enemyStats, partyStats and turnOrder, and saveGame and loadGame keep progress in
 * a record store. Fields such as menuIndex, colIndex, count and enemyIndex serve as scratch
 * counters shared across methods.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Screen size in pixels. The constructor fixes it at 176 by 208, and every layout constant in
     * the drawing methods assumes that size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Number of 16-pixel tiles needed to cover the screen, rounded up. With 176 by 208 pixels the
     * constructor computes 11 columns and 13 rows.
     */
    public static int screenCols;
    public static int screenRows;
    public static int offsetX;   // visible tiles to either side of the player, horizontally
    public static int offsetY;   // visible tiles to either side of the player, vertically

    /**
     * When true, keyPressed maps the two soft keys the other way round and drawSoftKeyBar draws
     * the two labels on the opposite sides, so labels and keys stay matched.
     */
    public boolean softKeysSwapped;
    /**
     * Keeps the loop in run going. The title menu's exit entry clears it, and after the loop ends
     * run asks the MIDlet to destroy itself.
     */
    public static boolean running;

    /**
     * Tile that auto-walking heads for. trackTarget stops one tile short of it, on an orthogonally
     * adjacent tile, and then sends the confirm key.
     */
    public static int walkTargetX;
    public static int walkTargetY;
    public static int globalCounter;
    public static int globalTimer;
    public static int globalMode;

    /**
     * Because so many loops share this field, its value after any call is whatever the last loop
     * left. loadMap also uses it as a clamp flag and applyAttack as a per-mille chance.
     */
    public int menuIndex;        // shared loop partyExp
    /**
     * Shared inner loop counter. findOwnedItem and countOwnedItems overwrite it, and runTurn uses
     * it to hold the enemy slot the acting member aims at.
     */
    public int colIndex;
    /**
     * Shared counter: the number of enemies in a new encounter, the number of standing members in
     * an enemy turn, and record lengths while loadMap reads objects.
     */
    public int count;
    /**
     * General scratch field, not only an enemy index: it holds an item id on the equip and item
     * screens, the experience total in settleBattle and the acting turn code in runTurn.
     */
    public int enemyIndex;
    /**
     * Scratch value: a message length in loadMap, a flag in applyAttack, and the upgrade row
     * offset in addUpgradeProgress.
     */
    public int scratch;

    /**
     * Tile sheet of 16 by 16 cells, loaded once by loadMap. tilesPerRow is its width divided by
     * 16.
     */
    public Image tileImage;
    /**
     * Enemy sprite sheet picked by loadMap from the map's first enemy id. releaseResources drops
     * it with the map.
     */
    public Image enemyImage;
    public Image partySprites;
    /**
     * Hero walking strip: 16 by 32 frames, three per facing, so paintOverlay starts each facing's
     * frames (facing - 1) * 48 pixels in.
     */
    public Image roleImage;
    /**
     * Sheet for overlay-layer tiles, cut into 16-pixel cells the same way as tileImage.
     */
    public Image overlayImage;
    /**
     * Holds whichever splash logo is on screen. drawSplash nulls it between steps so the earlier
     * image can be collected.
     */
    public Image logoImage;
    public Image titleImage;
    /**
     * Portraits 30 pixels wide, side by side. Screens show member 0 with icon 0 and members 1 and
     * 2 with icons 6 and 7 (for example -143 relative to 37 is 180 pixels in), and drawDialog uses
     * messageIcon directly.
     */
    public Image iconImage;
    public Image effectImage;
    public Image bgImage;
    public Image bgSmallImage;
    public Image bgBigImage;
    /**
     * Per party member: the large body image shown on the front pedestal, and the smaller image
     * used on the side pedestals and while turning. loadImages fills both.
     */
    public Image[] heroBodyImages = new Image[3];
    public Image[] heroShadowImages = new Image[3];
    public Image attackImage;
    public Image attackImage2;
    public Image fireImage;
    public Image fire2Image;
    public Image fire3Image;
    public Image fightBackImage;
    public Image fireconImage;

    /**
     * Top-level screen chosen in drawFrame: 0 splash, 1 title menu, 2 map, 3 battle.
     */
    public int screenState = 0;
    /**
     * Sub-state within the current screen. drawSplash uses it as a step counter, the others as a
     * mode number, and most screen changes reset it to 0.
     */
    public int nextState = 0;
    /**
     * While set, drawFrame draws objects[objectIndex] over the screen every frame.
     */
    public boolean dialogOpen = false;
    public boolean messageOpen = false;
    /**
     * While set, keyPressed and keyReleased ignore the player, and drawCurrentScreen lets
     * trackTarget choose each key until it sets targetReached.
     */
    public boolean autoWalking = false;
    public int command = 0;           // last key pressed, 8888 when none

    /**
     * Paged by drawTextPage at 10 characters per line and 9 lines per page. Forward paging stops
     * at page 2 for this text, and the title menu and game menu help entries show it.
     */
    public String introText = "\u6e38\u620f\u7b80\u4ecb\n\u4e3b\u89d2\u674e\u7389\u82f1\u5bb6\uff0c10\u5e74\u524d\u88ab\u51a4\u6ee1\u95e8\u6284\u65a9\uff0c\u53ea\u5269\u5e74\u5e7c\u7684\u7389\u82f1\u6d3b\u4e86\u4e0b\u6765\u3002\u6b64\u540e\u7389\u82f1\u4e00\u76f4\u5728\u5a25\u7709\u5723\u6bcd\u8eab\u8fb9\u5b66\u4e60\u6b66\u827a\uff0c\u7389\u82f1\u6162\u6162\u957f\u5927\u4e86\uff0c\u4e5f\u662f\u65f6\u5019\u8be5\u544a\u8bc9\u5979\u771f\u76f8\u4e86...\n\u6e38\u620f\u7279\u70b9\n\u672c\u4f5c\u4e2d\u52a0\u5165\u4e86\u5177\u6709\u9644\u52a0\u5c5e\u6027\u7684\u88c5\u5907\u548c\u4efb\u52a1\u7269\u54c1\uff0c\u548c\u5404\u5177\u7279\u8272\u7684\u653b\u51fb\u7279\u6280\uff0c\u5927\u5927\u589e\u52a0\u4e86\u6e38\u620f\u53ef\u73a9\u6027\n\u64cd\u4f5c\u8bf4\u660e\n\u5de6\u8f6f\u952e \u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e \u6e38\u620f\u83dc\u5355\n\u6570\u5b57\u952e5 \u786e\u5b9a\n\u6570\u5b57\u952e2  \u4e0a\n\u6570\u5b57\u952e8  \u4e0b\n\u6570\u5b57\u952e4  \u5de6\n\u6570\u5b57\u952e6  \u53f3\n\u4e3b\u89d2\u8bf4\u660e\n:\u6e38\u620f\u521d&\u59cb\u4eba\u7269\n\u674e\u7389\u82f1";
    public String publisherInfo = "\u53d1\u884c\u5546\uff1a\n\u793a\u4f8b\u6e38\u620f\u516c\u53f8\n\u5ba2\u670d\u7535\u8bdd\uff1a\n010-5550&0100\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@&mail.ex&ample ";
    /**
     * Shown once when a new game starts; confirming it in drawTitleMenu resets the party and loads
     * level 1.
     */
    public String storyText = "\u5267\u60c5\u4ecb\u7ecd\uff1a\n\u5728\u98ce\u666f\u4f18\u7f8e\u7684\u5ce8\u7709\u5c71\uff0c\u5ce8\u7709\u5723\u6bcd\u5f92\u5f1f\u674e\u7389\u82f1\u8eab\u6000\u7edd\u6280\uff0c\u56db\u5904\u884c\u4fa0\u4ed7\u4e49\u3002\u4e00\u5929\uff0c\u5723\u6bcd\u5410\u9732\u4e86\u7389\u82f1\u7684\u8eab\u4e16\uff0c\u539f\u6765\u7389\u82f1\u5168\u5bb6\u4e3a\u5978\u4eba\u6240\u5bb3\uff0c\u60b2\u6124\u7684\u7389\u82f1\u51b3\u5fc3\u4e0b\u5c71\u624b\u5203\u4ec7\u4eba\uff0c\u4e3a\u6c11\u9664\u5bb3!";
    /**
     * A page that drawTextPage shows alone, with only the back key.
     */
    public String endText = "";

    /**
     * 1-based level number: it names the map file in loadMap, indexes levelNames as currentLevel -
     * 1 and decides the battle background.
     */
    public int currentLevel;

    /**
     * Size of the battle background block loaded by loadBlockData. drawBlockMap draws blockMap
     * tiles and blockMeta overlays from the screen's top-left corner.
     */
    public byte blockWidth = 0;
    public byte blockHeight = 0;
    public byte[][] blockMap;
    public byte[][] blockMeta;
    /**
     * Map size in cells, read from single bytes and corrected to 0..255.
     */
    public short mapWidth = 0;
    public short mapHeight = 0;
    /**
     * Layers indexed [x][y]. A negative tile draws black. Collision 1 blocks walking and collision
     * 2 makes paintOverlay draw the overlay tile above the hero. A negative overlay means none.
     */
    public byte[][] tileLayer = null;
    public byte[][] collisionLayer = null;
    public byte[][] overlayLayer = null;

    public byte[] enemyIds = new byte[5];   // enemy kinds that can be met in this area
    /**
     * Number of enemyIds entries of 3 or more. loadMap loads an enemy sprite sheet only when it is
     * above 0.
     */
    public byte enemyCount;
    /**
     * Per-mille chance of a random battle after each completed step: the map file's byte times 10,
     * so a byte of 5 gives 50 in 1000.
     */
    public short encounterSteps = 0;
    /**
     * How many leading enemyIds entries the random encounter draws from. A value of 0 would make
     * the modulo in updateMovement divide by zero.
     */
    public byte enemyKindCount;

    public int tilesPerRow;           // tiles per row in the tile sheet

    /**
     * Map objects read from the map file in file order. findObjectAt searches them, and
     * releaseResources drops them.
     */
    public BattleUnit[] objects = null;

    /**
     * Index into objects of the last object found, or -1. drawFrame draws that object while
     * dialogOpen is set.
     */
    public byte objectIndex = -1;
    public byte objectCount = 0;

    public Font font;

    /**
     * Shadow width per enemy kind (enemyStats column 0), read by paintUnit as entry [kind][0].
     * Rows 0 to 2 are empty because kinds below 3 are party members and use partyShadowSizes
     * instead.
     */
    public byte[][] enemyShadowSizes = {
       new byte[0], new byte[0], new byte[0],
        {19, 7}, {33, 7}, {39, 16}, {32, 11}, {24, 7},
        {34, 7}, {35, 7}, {24, 7}, {77, 7}, {32, 6},
        {28, 6}, {80, 11}, {32, 11}, {51, 9}, {28, 6},
        {28, 6}, {24, 6}, {24, 6}, {29, 8}, {23, 8},
        {33, 8}, {70, 7}
    };

    /**
     * Fixed sprite parts per enemy kind, in the six-int groups paintSprite reads. Some kinds, such
     * as 16 and 24, use several groups.
     */
    public int[][] enemyParts;

    /**
     * Parts drawn with the bobbing offset. Each entry is paired with the same index in enemyParts.
     */
    public int[][] enemyFloatingParts;

    /**
     * Party shadow widths indexed by pose, read as [pose][0]. The fourth row is zeros.
     */
    public byte[][] partyShadowSizes;
    /**
     * Party sprite parts indexed by pose * 3 + unit. Entry 9 is the pose drawn for a member whose
     * column 2 is 0 or less.
     */
    public int[][] partyParts;
    public int[][] partyFloatingParts;

    /**
     * Hero's map cell. Walking changes it one cell at a time after four frames, and saveGame
     * stores it in single bytes.
     */
    public short anchorX;
    public short anchorY;

    /**
     * Pixel progress within the current step, moving 4 pixels per frame up to 16 before being
     * reset to 0.
     */
    public byte walkOffsetX;
    public byte walkOffsetY;
    public byte walkState;            // 1 = standing, 2 = walking
    public byte facing;             // 1 = down, 2 = up, 3 = right, 4 = left
    /**
     * Frame within a step, 0 to 3. New keys are read only while it is 0.
     */
    public byte walkStep;

    /**
     * Cumulative experience needed per level: a member of level L levels up once partyExp reaches
     * expTable[L - 1].
     */
    public int[]  expTable;
    /**
     * 200 flag bytes cleared for a new game and saved and loaded with it. This class only clears
     * and stores them.
     */
    public byte[] dataFlags;
    /**
     * Three rows of 32 columns. 0 is the join state (1 joined, 2 revived this round). 1 is the
     * level. 2 and 3 are current values capped by 4 and 5. 6 to 9 are combat values that grow by
     * 10 to 15 per level. 20 to 22 hold equipped items, 23 to 25 learned skills, 26 to 28 skill
     * costs and 29 to 31 skill power.
     */
    public short[][] partyStats;
    public int[] partyExp;
    public String[] partyNames;
    public String[][] skillTexts;
    /**
     * Column 0 is the owned count and column 1 the effect size. Row 45 is the unequip entry, and
     * rows 46 and up hold upgrade progress and level for items 28 and up (row 46 + id - 28).
     */
    public short[][] itemCounts;
    public String[][] itemNames;
    /**
     * One row per enemy kind. Columns 0 to 3 are copied into enemyStats columns 1 to 4. Column 4
     * is experience, 5 to 8 are two drop items with their per-mille chances, 9 is the minimum
     * damage dealt, and 10 is the per-mille chance of acting again.
     */
    public short[][] enemyData;

    /**
     * Time at which the last frame finished sleeping. run measures the next pause from it.
     */
    public long lastFrameTime;
   public long pauseTime;
    /**
     * When set, run sleeps a fixed 80 ms instead of the computed pause.
     */
    public boolean fastMode;
    /**
     * Key held back while a message box is open, so the screen underneath sees 8888 and only the
     * message box gets the key.
     */
    public int savedKey;
   public long logoShownTime;

    /**
     * Title menu selection, 0 to 4, wrapping at both ends.
     */
    public byte menuCursor;
    public String[] titleMenuItems;
    public int textPage;
    /**
     * Party sub-screen: 0 party ring, 1 stats, 2 equipment, 3 or 4 items, 5 skills.
     */
    public byte subScreen;
    /**
     * Curtain animation frame during a level change, from 0 up to 10.
     */
    public byte curtainFrame;
   public String[] levelNames;

  public boolean targetReached;
    /**
     * State of trackTarget: 0 moves straight at the target, and 1 to 4 slide along an obstacle
     * until a step closes the distance again.
     */
    public int trackMode;
    public byte saveNoticeFrames;
    public byte noProgressCount;
    /**
     * 0 asks the title and game menus to show the no-progress notice for three frames, after which
     * they set it back to 1.
     */
    public byte hasProgress;
    /**
     * Set by the first confirm on the return-to-title entry. The next confirm leaves the game, and
     * the right soft key clears it.
     */
    public boolean confirmQuit;

    public boolean saveNoticeOn;
    public byte gameMenuCursor;

    public String[] gameMenuItems;
  /**
   * Map cell at the board's top-left drawn corner. The drawn board starts one cell off-screen,
   * which is why drawing begins at -16 pixels.
   */
  public int boardX;
    public int boardY;

    /**
     * Cell cursors and pixel positions shared by drawMap, paintOverlay and drawBlockMap. runTurn
     * also reuses cellX and cellY as per-frame steps for skill effects.
     */
    public short cellX;
    public short cellY;
    public short drawX;
    public short drawY;

    public int tileCol;
    public int tileRow;
   /**
    * Drawn cell range computed by layoutBoard: left and top inclusive, right and bottom exclusive.
    */
   public short boardLeft;
    public short boardTop;
    public short boardRight;
    public short boardBottom;
   /**
    * Pixel position of the first drawn cell. It is -16 less the walk offset while the camera
    * scrolls, or a fixed -16 when the hero moves instead.
    */
   public short curLeft;
    public short curTop;
   /**
    * Selected party member, 0 to 2. Sub-screens show this member, and in battle it marks the
    * member choosing or acting.
    */
   public short activeUnit;
   /**
    * Which of the three tab orders the stats screen shows. The tab named first is the one confirm
    * opens.
    */
   public short tabIndex;

    public byte turnStep;
    public boolean turningLeft;
    /**
     * Per-member pixel offsets of the small and large images from the pedestal's top-left corner.
     */
    public byte[][] shadowOffsets;
    public byte[][] bodyOffsets;
    public byte tabSlideStep;

    public byte fireconFrame;
    public byte layoutMode;

    /**
     * Equipment slot under the cursor, 0 to 2, matching partyStats columns 20 to 22.
     */
    public byte slotCursor;

    public byte equipFocus;
    public byte equipScroll;
   public byte equipCursor;
    public String[] bodyPartNames;
    /**
     * Scratch column index for a secondary stat bonus, or -1 for none. It is shared by
     * applyEquipBonus and addUpgradeProgress.
     */
    public int bonusStat;
    public byte itemScroll;
   public byte itemCursor;
    /**
     * Chosen item id on the item screen, or 23 plus the skill cursor on the skill screen.
     * drawTargetSelect passes it to selectNextUnit as the action.
     */
    public byte actionCode;
    public byte skillCursor;
   public byte[] turnOrder;          // party members as 0..2, enemies as 10..12
    /**
     * Per party member, the choice made for the round: [0] is the target code (0 to 2 or 10 to 12)
     * and [1] the action (-1 attack, 0 to 19 item, 23 and up skill).
     */
    public byte[][] battleActions;
    /**
     * Number of filled turnOrder entries, set by sortTurnOrder when it starts from 0.
     */
    public byte turnCount;
   public byte turnIndex;
    /**
     * Column 0 indexes enemyData. Column 1 is lowered by damage and must stay above 0 for the row
     * to count as standing.
     */
    public short[][] enemyStats;
   /**
    * Battle positions in pixels: rows 0 to 2 for party members, rows 3 to 5 for enemy slots 0 to
    * 2.
    */
   public short[][] unitPositions;
    /**
     * Result of checkBattleStatus: 0 ongoing, 1 all enemies down, 2 all party members down.
     */
    public byte battleResult;

   /**
    * Frame of the battle slide-in, 0 to 8, after which drawBattle picks the first member.
    */
   public byte slideStep;
    public boolean escapeTried;
   public boolean escaped;
  /**
   * Frames since the last escape attempt. drawCommandMenu shows the failure notice while it is 5
   * or less.
   */
  public int escapeTimer;
    /**
     * Target under the cursor: 0 to 2 for party members, 10 to 12 for enemy slots.
     */
    public byte targetCursor;
    /**
     * Kind of action being targeted: 0 attack, 1 item, 2 skill.
     */
    public byte actionType;
    /**
     * Frame counter within the current action. applyAttack and drawAttackAnimation reset it to 0
     * when the action ends.
     */
    public byte actionFrame;
    /**
     * Damage or effect amount of the current action. It is computed on the action's first frame
     * and used when applyAttack runs.
     */
    public short actionValue;
    /**
     * Party member an enemy is attacking, or -1. runTurn leaves it out of the background pass
     * while it is drawn separately.
     */
    public byte enemyTarget;
    /**
     * 1 while drawAttackAnimation plays the short defeat sequence that replaces normal turn
     * drawing.
     */
    public byte autoPlay;
   /**
    * Animation cell counter used by drawEffect part 1; runTurn resets it when a skill ends.
    */
   public byte effectFrame;

    /**
     * Rows 0..3 keep the x, y at which each fireImage segment is placed.
     */
    public int[][] fireSegments;
  /**
   * Shared random source for encounters, enemy choice, escape, drops and extra turns.
   */
  public static Random random = new Random();
    /**
     * Cycles 0 to 5 each battle frame. paintSprite offsets floating parts by bobFrame / 3, that is
     * 0 or 1 pixel.
     */
    public int bobFrame;
   /**
    * Shared index: paintSprite's loop over part groups, and in settleBattle the count of enemy
    * slots scanned, which ends at 3.
    */
   public int scanIndex;
    /**
     * Battle menu entry under the cursor. Its range depends on whether member 1 has joined and
     * whether escape was tried.
     */
    public byte battleMenuCursor;
   public String[] battleMenuItems;
    public String[] limitedBattleMenuItems;
    /**
     * Hero sprite's top-left pixel, computed by paintOverlay each frame.
     */
    public int heroX;
    public int heroY;
   public int facingOffset;
    /**
     * 0 makes the next loadMap call only start the level-change transition. 1 makes it read the
     * map, and loadMap resets it to 0 at the end.
     */
    public short loadingPhase;
    /**
     * Last decoded tile, collision and overlay bytes. Run-length repeats in loadMap and
     * loadBlockData reuse them.
     */
    public byte[] tileTriple;
    /**
     * Text waiting in the message box. appendText adds to it, so several messages made in one
     * frame are shown together.
     */
    public String dialogText;
    public int messagePage;
    /**
     * Portrait to show with the message: 0 to 11 draw an icon and narrow the lines to 7
     * characters, and other values show no icon and allow 9.
     */
    public int messageIcon;
   public int messageLineChars;
    /**
     * Bytes skipped at the start of /c1.d before its entry count.
     */
    private static final int HEADER_SIZE = 4;

    /**
     * Loads both images for each of the three members. The try wraps the whole loop, so a failure
     * leaves that entry and all later ones null.
     */
    private void loadImages() {
        try {
            // 加载人物贴图
            for (int i = 0; i < 3; i++) {
                heroBodyImages[i] = Image.createImage("/hb_" + i + ".png");
                heroShadowImages[i] = Image.createImage("/hs_" + i + ".png");
            }
        } catch (Exception e) {
            // 加载失败时忽略
        }
    }

    /**
     * Medium plain system font. drawFrame sets it on every frame, and drawBattleMenu measures its
     * layout with it.
     */
    private static Font defaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }


	/**
	 * Fills the name, description, item, enemy and experience tables with fixed values. It also
	 * uses menuIndex and enemyIndex as scratch, leaving menuIndex at 50 and enemyIndex at the last
	 * experience step.
	 */
	private void initData() {
		// Row i of skillTexts goes with partyNames[i]. Each of the three rows gets six strings,
		// and entries 3 and 5 are the same text in every row.
		this.partyNames[0] = "\u674e\u7389\u82f1";
		// Each member's row alternates skill name and description, so skill i has its name at
		// entry 2i and its text at 2i + 1, as drawSkillMenu reads them.
		this.skillTexts[0][0] = "\u98de\u706b\u94fe\u9501";
		this.skillTexts[0][1] = "\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
		this.skillTexts[0][2] = "\u87ba\u65cb\u706b";
		this.skillTexts[0][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
		this.skillTexts[0][4] = "\u5723\u706b\u5486\u54ee";
		this.skillTexts[0][5] = "\u5f88\u8017\u7cbe\u529b";
		this.partyNames[1] = "\u5434\u96ef\u83b2";
		this.skillTexts[1][0] = "\u884c\u738b\u62f3\u521d\u7ea7";
		this.skillTexts[1][1] = "\u5c06\u76f8\u5e1d\u738b\u5165\u95e8\u4e4b\u62f3";
		this.skillTexts[1][2] = "\u884c\u738b\u62f3\u4e2d\u7ea7";
		this.skillTexts[1][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
		this.skillTexts[1][4] = "\u884c\u738b\u62f3\u9ad8\u7ea7";
		this.skillTexts[1][5] = "\u5f88\u8017\u7cbe\u529b";
		this.partyNames[2] = "\u6797\u6708\u513f";
		this.skillTexts[2][0] = "\u6307\u7985\u529f\u521d\u7ea7";
		this.skillTexts[2][1] = "\u4ee5\u6307\u4e4b\u5a01\u529b\u5236\u654c";
		this.skillTexts[2][2] = "\u6307\u7985\u529f\u4e2d\u7ea7";
		this.skillTexts[2][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
		this.skillTexts[2][4] = "\u6307\u7985\u529f\u9ad8\u7ea7";
		this.skillTexts[2][5] = "\u5f88\u8017\u7cbe\u529b";
		// Column 1 of each item row is the amount applyItemEffect or applyEquipBonus adds. Rows 0
		// to 2 act on column 2, 3 to 5 on column 3, 6 to 11 on columns 4 to 9, and 12 to 27 are
		// equipment for columns 6 to 8.
		this.itemNames[0][0] = "\u9992\u5934";
		this.itemNames[0][1] = "\u4f53\u529b+10";
		this.itemCounts[0][1] = 10;
		this.itemNames[1][0] = "\u814a\u80a0";
		this.itemNames[1][1] = "\u4f53\u529b+40";
		this.itemCounts[1][1] = 40;
		this.itemNames[2][0] = "\u70e7\u9e21";
		this.itemNames[2][1] = "\u4f53\u529b+99";
		this.itemCounts[2][1] = 99;
		this.itemNames[3][0] = "\u7518\u8349";
		this.itemNames[3][1] = "\u7cbe\u529b+20";
		this.itemCounts[3][1] = 20;
		this.itemNames[4][0] = "\u4e09\u4e03";
		this.itemNames[4][1] = "\u7cbe\u529b+50";
		this.itemCounts[4][1] = 50;
		this.itemNames[5][0] = "\u51ac\u866b\u590f\u8349";
		this.itemNames[5][1] = "\u7cbe\u529b+100";
		this.itemCounts[5][1] = 100;
		this.itemNames[6][0] = "\u4e1c\u963f\u963f\u80f6";
		this.itemNames[6][1] = "\u4f53\u529b\u4e0a\u9650+4";
		this.itemCounts[6][1] = 4;
		this.itemNames[7][0] = "\u4e91\u5357\u767d\u836f";
		this.itemNames[7][1] = "\u7cbe\u529b\u4e0a\u9650+4";
		this.itemCounts[7][1] = 4;
		this.itemNames[8][0] = "\u86c7\u820c\u8349";
		this.itemNames[8][1] = "\u653b\u51fb\u529b+2";
		this.itemCounts[8][1] = 2;
		this.itemNames[9][0] = "\u9f99\u80c6\u8349";
		this.itemNames[9][1] = "\u9632\u5fa1\u529b+2";
		this.itemCounts[9][1] = 2;
		this.itemNames[10][0] = "\u4e03\u661f\u8349";
		this.itemNames[10][1] = "\u654f\u6377+2";
		this.itemCounts[10][1] = 2;
		this.itemNames[11][0] = "\u4e94\u7075\u8102";
		this.itemNames[11][1] = "\u6b66\u672f+2";
		this.itemCounts[11][1] = 2;
		this.itemNames[12][0] = "\u51e4\u9e23\u5251";
		this.itemNames[12][1] = "\u653b\u51fb\u529b1";
		this.itemCounts[12][1] = 1;
		this.itemNames[13][0] = "\u4fee\u7f57\u5251";
		this.itemNames[13][1] = "\u653b\u51fb\u529b1";
		this.itemCounts[13][1] = 1;
		this.itemNames[14][0] = "\u592a\u6781\u5251";
		this.itemNames[14][1] = "\u653b\u51fb\u529b15";
		this.itemCounts[14][1] = 15;
		this.itemNames[15][0] = "\u9f99\u7fd4\u5251";
		this.itemNames[15][1] = "\u653b\u51fb\u529b40";
		this.itemCounts[15][1] = 40;
		this.itemNames[16][0] = "\u971c\u534e\u5251";
		this.itemNames[16][1] = "\u653b\u51fb\u529b10";
		this.itemCounts[16][1] = 10;
		this.itemNames[17][0] = "\u94a7\u5929\u5251";
		this.itemNames[17][1] = "\u653b\u51fb\u529b20";
		this.itemCounts[17][1] = 20;
		this.itemNames[18][0] = "\u4fee\u7f57\u5200";
		this.itemNames[18][1] = "\u653b\u51fb\u529b35";
		this.itemCounts[18][1] = 35;
		this.itemNames[19][0] = "\u6e05\u5fc3\u7985\u8863";
		this.itemNames[19][1] = "\u9632\u5fa11";
		this.itemCounts[19][1] = 1;
		this.itemNames[20][0] = "\u6167\u667a\u7985\u8863";
		this.itemNames[20][1] = "\u9632\u5fa15";
		this.itemCounts[20][1] = 5;
		this.itemNames[21][0] = "\u7d2b\u8587\u7985\u8863";
		this.itemNames[21][1] = "\u9632\u5fa1\u529b14";
		this.itemCounts[21][1] = 14;
		this.itemNames[22][0] = "\u6708\u7259\u888d";
		this.itemNames[22][1] = "\u9632\u5fa1\u529b35";
		this.itemCounts[22][1] = 35;
		this.itemNames[23][0] = "\u5929\u7391\u888d";
		this.itemNames[23][1] = "\u9632\u5fa1\u529b48";
		this.itemCounts[23][1] = 48;
		this.itemNames[24][0] = "\u5e03\u9774";
		this.itemNames[24][1] = "\u654f\u63771";
		this.itemCounts[24][1] = 1;
		this.itemNames[25][0] = "\u76ae\u9774";
		this.itemNames[25][1] = "\u654f\u63776";
		this.itemCounts[25][1] = 6;
		this.itemNames[26][0] = "\u795e\u884c\u9774";
		this.itemNames[26][1] = "\u654f\u637716";
		this.itemCounts[26][1] = 16;
		this.itemNames[27][0] = "\u5929\u8695\u9774";
		this.itemNames[27][1] = "\u654f\u637732";
		this.itemCounts[27][1] = 32;
		// Rows 35 to 39 are shown after the usable items on the item screen and get no effect
		// amount here.
		this.itemNames[35][0] = "\u7389\u9732";
		this.itemNames[35][1] = "\u5e08\u5085\u8981\u6536\u96c6\u7684";
		this.itemNames[36][0] = "\u4e95\u6c34";
		this.itemNames[36][1] = "";
		this.itemNames[37][0] = "\u5927\u529b\u4e38";
		this.itemNames[37][1] = "\u7528\u4ee5\u589e\u52a0\u4f53\u529b";
		this.itemNames[38][0] = "\u94a5\u5319";
		this.itemNames[38][1] = "";
		this.itemNames[39][0] = "\u4fe1";
		this.itemNames[39][1] = "";
		// Row 45 is the unequip entry. drawEquipScreen lists it at the end of the equipment list,
		// and choosing it only empties the slot.
		this.itemNames[45][0] = "\u5378\u8f7d\u88c5\u5907";
		this.itemNames[45][1] = "";
		// Rows 3 to 24 each describe one enemy kind. Rows 0 to 2 stay zero, which lets addEnemy
		// treat a slot whose column 0 is below 3 as empty.
		this.enemyData[3][0] = 3;
		this.enemyData[3][1] = 3;
		this.enemyData[3][2] = 1;
		this.enemyData[3][3] = 2;
		this.enemyData[3][4] = 3;
		this.enemyData[3][5] = 0;
		this.enemyData[3][6] = 300;
		this.enemyData[3][7] = 35;
		this.enemyData[3][8] = 600;
		this.enemyData[3][9] = 1;
		this.enemyData[3][10] = 5;
		this.enemyData[4][0] = 30;
		this.enemyData[4][1] = 10;
		this.enemyData[4][2] = 2;
		this.enemyData[4][3] = 1;
		this.enemyData[4][4] = 9;
		this.enemyData[4][5] = 11;
		this.enemyData[4][6] = 20;
		this.enemyData[4][7] = 0;
		this.enemyData[4][8] = 400;
		this.enemyData[4][9] = 1;
		this.enemyData[4][10] = 120;
		this.enemyData[5][0] = 10;
		this.enemyData[5][1] = 5;
		this.enemyData[5][2] = 8;
		this.enemyData[5][3] = 8;
		this.enemyData[5][4] = 7;
		this.enemyData[5][5] = 3;
		this.enemyData[5][6] = 250;
		this.enemyData[5][7] = 0;
		this.enemyData[5][8] = 350;
		this.enemyData[5][9] = 2;
		this.enemyData[5][10] = 120;
		this.enemyData[6][0] = 12;
		this.enemyData[6][1] = 6;
		this.enemyData[6][2] = 36;
		this.enemyData[6][3] = 33;
		this.enemyData[6][4] = 9;
		this.enemyData[6][5] = 6;
		this.enemyData[6][6] = 15;
		this.enemyData[6][7] = 3;
		this.enemyData[6][8] = 400;
		this.enemyData[6][9] = 2;
		this.enemyData[6][10] = 124;
		this.enemyData[7][0] = 120;
		this.enemyData[7][1] = 20;
		this.enemyData[7][2] = 8;
		this.enemyData[7][3] = 8;
		this.enemyData[7][4] = 10;
		this.enemyData[7][5] = 3;
		this.enemyData[7][6] = 250;
		this.enemyData[7][7] = 0;
		this.enemyData[7][8] = 350;
		this.enemyData[7][9] = 2;
		this.enemyData[7][10] = 120;
		this.enemyData[8][0] = 50;
		this.enemyData[8][1] = 9;
		this.enemyData[8][2] = 8;
		this.enemyData[8][3] = 8;
		this.enemyData[8][4] = 15;
		this.enemyData[8][5] = 3;
		this.enemyData[8][6] = 250;
		this.enemyData[8][7] = 0;
		this.enemyData[8][8] = 350;
		this.enemyData[8][9] = 2;
		this.enemyData[8][10] = 120;
		this.enemyData[9][0] = 60;
		this.enemyData[9][1] = 13;
		this.enemyData[9][2] = 8;
		this.enemyData[9][3] = 8;
		this.enemyData[9][4] = 20;
		this.enemyData[9][5] = 3;
		this.enemyData[9][6] = 250;
		this.enemyData[9][7] = 0;
		this.enemyData[9][8] = 350;
		this.enemyData[9][9] = 2;
		this.enemyData[9][10] = 120;
		this.enemyData[10][0] = 80;
		this.enemyData[10][1] = 15;
		this.enemyData[10][2] = 8;
		this.enemyData[10][3] = 8;
		this.enemyData[10][4] = 25;
		this.enemyData[10][5] = 3;
		this.enemyData[10][6] = 250;
		this.enemyData[10][7] = 0;
		this.enemyData[10][8] = 350;
		this.enemyData[10][9] = 2;
		this.enemyData[10][10] = 120;
		this.enemyData[11][0] = 150;
		this.enemyData[11][1] = 20;
		this.enemyData[11][2] = 40;
		this.enemyData[11][3] = 15;
		this.enemyData[11][4] = 30;
		this.enemyData[11][5] = 6;
		this.enemyData[11][6] = 15;
		this.enemyData[11][7] = 3;
		this.enemyData[11][8] = 400;
		this.enemyData[11][9] = 2;
		this.enemyData[11][10] = 124;
		this.enemyData[12][0] = 300;
		this.enemyData[12][1] = 24;
		this.enemyData[12][2] = 40;
		this.enemyData[12][3] = 15;
		this.enemyData[12][4] = 100;
		this.enemyData[12][5] = 6;
		this.enemyData[12][6] = 15;
		this.enemyData[12][7] = 3;
		this.enemyData[12][8] = 400;
		this.enemyData[12][9] = 2;
		this.enemyData[12][10] = 124;
		this.enemyData[13][0] = 90;
		this.enemyData[13][1] = 55;
		this.enemyData[13][2] = 42;
		this.enemyData[13][3] = 38;
		this.enemyData[13][4] = 10;
		this.enemyData[13][7] = 3;
		this.enemyData[13][8] = 400;
		this.enemyData[13][5] = 10;
		this.enemyData[13][6] = 15;
		this.enemyData[13][9] = 4;
		this.enemyData[13][10] = 100;
		this.enemyData[14][0] = 100;
		this.enemyData[14][1] = 66;
		this.enemyData[14][2] = 50;
		this.enemyData[14][3] = 45;
		this.enemyData[14][4] = 11;
		this.enemyData[14][5] = 18;
		this.enemyData[14][6] = 20;
		this.enemyData[14][7] = 2;
		this.enemyData[14][8] = 400;
		this.enemyData[14][9] = 5;
		this.enemyData[14][10] = 100;
		this.enemyData[15][0] = 120;
		this.enemyData[15][1] = 78;
		this.enemyData[15][2] = 55;
		this.enemyData[15][3] = 48;
		this.enemyData[15][4] = 12;
		this.enemyData[15][5] = 18;
		this.enemyData[15][7] = 38;
		this.enemyData[15][8] = 500;
		this.enemyData[15][5] = 12;
		this.enemyData[15][6] = 15;
		this.enemyData[15][9] = 5;
		this.enemyData[15][10] = 100;
		this.enemyData[16][0] = 130;
		this.enemyData[16][1] = 88;
		this.enemyData[16][2] = 66;
		this.enemyData[16][3] = 55;
		this.enemyData[16][4] = 13;
		this.enemyData[16][5] = 39;
		this.enemyData[16][6] = 250;
		this.enemyData[16][7] = 4;
		this.enemyData[16][8] = 300;
		this.enemyData[16][9] = 6;
		this.enemyData[16][10] = 100;
		this.enemyData[17][0] = 150;
		this.enemyData[17][1] = 98;
		this.enemyData[17][2] = 72;
		this.enemyData[17][3] = 58;
		this.enemyData[17][4] = 14;
		this.enemyData[17][5] = 3;
		this.enemyData[17][6] = 300;
		this.enemyData[17][7] = 5;
		this.enemyData[17][8] = 400;
		this.enemyData[17][9] = 6;
		this.enemyData[17][10] = 100;
		this.enemyData[18][0] = 180;
		this.enemyData[18][1] = 106;
		this.enemyData[18][2] = 76;
		this.enemyData[18][3] = 62;
		this.enemyData[18][4] = 15;
		this.enemyData[18][5] = 3;
		this.enemyData[18][6] = 350;
		this.enemyData[18][7] = 11;
		this.enemyData[18][8] = 15;
		this.enemyData[18][9] = 7;
		this.enemyData[18][10] = 100;
		this.enemyData[19][0] = 200;
		this.enemyData[19][1] = 110;
		this.enemyData[19][2] = 80;
		this.enemyData[19][3] = 70;
		this.enemyData[19][4] = 16;
		this.enemyData[19][5] = 3;
		this.enemyData[19][6] = 400;
		this.enemyData[19][7] = 4;
		this.enemyData[19][8] = 400;
		this.enemyData[19][9] = 7;
		this.enemyData[19][10] = 100;
		this.enemyData[20][0] = 210;
		this.enemyData[20][1] = 135;
		this.enemyData[20][2] = 95;
		this.enemyData[20][3] = 79;
		this.enemyData[20][4] = 17;
		this.enemyData[20][5] = 24;
		this.enemyData[20][6] = 30;
		this.enemyData[20][7] = 3;
		this.enemyData[20][8] = 400;
		this.enemyData[20][9] = 8;
		this.enemyData[20][10] = 100;
		this.enemyData[21][0] = 220;
		this.enemyData[21][1] = 155;
		this.enemyData[21][2] = 108;
		this.enemyData[21][3] = 89;
		this.enemyData[21][4] = 18;
		this.enemyData[21][5] = 3;
		this.enemyData[21][6] = 400;
		this.enemyData[21][7] = 5;
		this.enemyData[21][8] = 200;
		this.enemyData[21][9] = 10;
		this.enemyData[21][10] = 100;
		this.enemyData[22][0] = 250;
		this.enemyData[22][1] = 188;
		this.enemyData[22][2] = 138;
		this.enemyData[22][3] = 100;
		this.enemyData[22][4] = 20;
		this.enemyData[22][5] = 23;
		this.enemyData[22][6] = 40;
		this.enemyData[22][7] = 3;
		this.enemyData[22][8] = 300;
		this.enemyData[22][9] = 12;
		this.enemyData[22][10] = 100;
		this.enemyData[23][0] = 1500;
		this.enemyData[23][1] = 220;
		this.enemyData[23][2] = 150;
		this.enemyData[23][3] = 120;
		this.enemyData[23][4] = 30;
		this.enemyData[23][5] = 3;
		this.enemyData[23][6] = 100;
		this.enemyData[23][7] = 5;
		this.enemyData[23][8] = 800;
		this.enemyData[23][9] = 10;
		this.enemyData[23][10] = 100;
		this.enemyData[24][0] = 9999;
		this.enemyData[24][1] = 350;
		this.enemyData[24][2] = 200;
		this.enemyData[24][3] = 130;
		this.enemyData[24][4] = 1000;
		this.enemyData[24][5] = 0;
		this.enemyData[24][6] = 0;
		this.enemyData[24][7] = 0;
		this.enemyData[24][8] = 0;
		this.enemyData[24][9] = 15;
		this.enemyData[24][10] = 100;
		// The first threshold is 16 experience for reaching level 2.
		this.expTable[0] = 16;
		this.enemyIndex = this.expTable[0];
		// each level's step grows by a fifth over the previous one
		for (this.menuIndex = 1; this.menuIndex < 50; this.expTable[this.menuIndex] = (this.expTable[this.menuIndex - 1] + this.enemyIndex), this.menuIndex += 1) {
			// Integer division rounds down: the step grows from 16 to 19, then 22, and since the
			// update clause adds the step after the body has grown it, expTable starts 16, 35, 57.
			this.enemyIndex += this.enemyIndex * 2 / 10;
		}
	}

	/**
	 * Resets party stats, partyExp, the inventory and dataFlags to a new-game state. It also uses
	 * menuIndex as its loop counter, leaving it at 200.
	 */
	private void initItemData() {
		// Only member 0 starts with column 0 at 1, so only that member is in the party. The other
		// two rows start at 0 until they join.
		this.partyStats[0][0] = 1;
		this.partyStats[0][1] = 1;
		this.partyStats[0][2] = 30;
		this.partyStats[0][3] = 40;
		this.partyStats[0][4] = 30;
		this.partyStats[0][5] = 40;
		this.partyStats[0][6] = 8;
		this.partyStats[0][7] = 7;
		this.partyStats[0][8] = 5;
		this.partyStats[0][9] = 4;
		this.partyStats[0][10] = 3;
		this.partyStats[0][11] = 2;
		this.partyStats[0][12] = 3;
		this.partyStats[0][13] = 2;
		this.partyStats[0][14] = 1;
		this.partyStats[0][15] = 1;
		this.partyStats[0][16] = 0;
		this.partyStats[0][17] = 0;
		this.partyStats[0][18] = 0;
		this.partyStats[0][19] = 0;
		this.partyStats[0][20] = 0;
		this.partyStats[0][21] = 0;
		this.partyStats[0][22] = 0;
		this.partyStats[0][23] = 0;
		this.partyStats[0][24] = 0;
		this.partyStats[0][25] = 0;
		this.partyStats[0][26] = 6;
		this.partyStats[0][27] = 10;
		this.partyStats[0][28] = 18;
		this.partyStats[0][29] = 25;
		this.partyStats[0][30] = 40;
		this.partyStats[0][31] = 60;
		this.partyStats[1][0] = 0;
		this.partyStats[1][1] = 1;
		this.partyStats[1][2] = 120;
		this.partyStats[1][3] = 6;
		this.partyStats[1][4] = 120;
		this.partyStats[1][5] = 6;
		this.partyStats[1][6] = 8;
		this.partyStats[1][7] = 20;
		this.partyStats[1][8] = 5;
		this.partyStats[1][9] = 4;
		this.partyStats[1][10] = 2;
		this.partyStats[1][11] = 3;
		this.partyStats[1][12] = 1;
		this.partyStats[1][13] = 2;
		this.partyStats[1][14] = 2;
		this.partyStats[1][15] = 2;
		this.partyStats[1][16] = 0;
		this.partyStats[1][17] = 0;
		this.partyStats[1][18] = 0;
		this.partyStats[1][19] = 0;
		this.partyStats[1][20] = 0;
		this.partyStats[1][21] = 0;
		this.partyStats[1][22] = 0;
		this.partyStats[1][23] = 0;
		this.partyStats[1][24] = 0;
		this.partyStats[1][25] = 0;
		this.partyStats[1][26] = 4;
		this.partyStats[1][27] = 8;
		this.partyStats[1][28] = 10;
		this.partyStats[1][29] = 15;
		this.partyStats[1][30] = 18;
		this.partyStats[1][31] = 22;
		this.partyStats[2][0] = 0;
		this.partyStats[2][1] = 1;
		this.partyStats[2][2] = 110;
		this.partyStats[2][3] = 5;
		this.partyStats[2][4] = 110;
		this.partyStats[2][5] = 5;
		this.partyStats[2][6] = 12;
		this.partyStats[2][7] = 25;
		this.partyStats[2][8] = 5;
		this.partyStats[2][9] = 4;
		this.partyStats[2][10] = 2;
		this.partyStats[2][11] = 2;
		this.partyStats[2][12] = 2;
		this.partyStats[2][13] = 2;
		this.partyStats[2][14] = 2;
		this.partyStats[2][15] = 2;
		this.partyStats[2][16] = 0;
		this.partyStats[2][17] = 0;
		this.partyStats[2][18] = 0;
		this.partyStats[2][19] = 0;
		this.partyStats[2][20] = 0;
		this.partyStats[2][21] = 0;
		this.partyStats[2][22] = 0;
		this.partyStats[2][23] = 0;
		this.partyStats[2][24] = 0;
		this.partyStats[2][25] = 0;
		this.partyStats[2][26] = 5;
		this.partyStats[2][27] = 9;
		this.partyStats[2][28] = 16;
		this.partyStats[2][29] = 30;
		this.partyStats[2][30] = 50;
		this.partyStats[2][31] = 75;
		// partyExp needs at least three entries.
		this.partyExp[0] = 0;
		this.partyExp[1] = 0;
		this.partyExp[2] = 0;
		// Clears every owned count. Rows above 45, the upgrade rows, also get level 1 in column 1,
		// which applyEquipBonus multiplies by.
		for (this.menuIndex = 0; this.menuIndex < this.itemCounts.length; this.menuIndex += 1) {
			this.itemCounts[this.menuIndex][0] = 0;
			if (this.menuIndex > 45) {
				this.itemCounts[this.menuIndex][0] = 0;
				this.itemCounts[this.menuIndex][1] = 1;
			}
		}
		// A count of 1 keeps the unequip entry in the list that findOwnedItem builds for the
		// equipment screen.
		this.itemCounts[45][0] = 1;
		for (this.menuIndex = 0; this.menuIndex < 200; this.menuIndex += 1) {
			this.dataFlags[this.menuIndex] = 0;
		}
		// Starting inventory: ten each of items 0 and 3, one each of items 12 and 19, and three of
		// item 24.
		this.itemCounts[0][0] = 10;
		this.itemCounts[3][0] = 10;
		this.itemCounts[12][0] = 1;
		this.itemCounts[19][0] = 1;
		this.itemCounts[24][0] = 3;
		this.itemCounts[35][0] = 0;
	}

  /**
   * Builds the fixed sprite and layout tables, allocates the data arrays, sets the screen geometry
   * and starts the game thread. The thread is started last because run calls initData at once, and
   * initData writes into the arrays allocated here.
   */
  public GameCanvas()
  {
    // Groups of six ints per enemy kind. Kind 3's single group is all zeros, a zero-size clip, so
    // only its floating part shows.
    enemyParts = new int[25][];
    enemyParts[0] = new int[0];
    enemyParts[1] = new int[0];
    enemyParts[2] = new int[0];
    enemyParts[3] = new int[6];
    enemyParts[4] = new int[] { 0, -30, 0, -10, 45, 16 };
    enemyParts[5] = new int[] { 0, -35, 0, -9, 39, 11 };
    enemyParts[6] = new int[] { -39, -39, 0, -9, 39, 15 };
    enemyParts[7] = new int[] { 0, -28, 0, -8, 25, 14 };
    enemyParts[8] = new int[] { -25, -28, 0, -8, 30, 14 };
    enemyParts[9] = new int[] { 0, -34, 0, -10, 26, 16 };
    enemyParts[10] = new int[] { -40, -29, -3, -5, 33, 16 };
    enemyParts[11] = new int[] { 0, -51, 0, -16, 77, 22 };
    enemyParts[12] = new int[] { 0, -27, 0, -4, 25, 10 };
    enemyParts[13] = new int[0];
    enemyParts[14] = new int[] { -41, -8, 2, -8, 30, 15 };
    enemyParts[15] = new int[] { -41, -8, 2, -8, 30, 15 };
    enemyParts[16] = new int[] { -7, -19, 36, -3, 13, 8, -51, -19, 9, -3, 10, 8 };
    enemyParts[17] = new int[] { -37, -23, 0, -7, 28, 10 };
    enemyParts[18] = new int[] { -37, -23, 0, -7, 28, 10 };
    enemyParts[19] = new int[] { -39, -41, -2, -14, 27, 18 };
    enemyParts[20] = new int[] { -39, -41, -2, -14, 27, 18 };
    enemyParts[21] = new int[] { -7, -35, 3, -9, 26, 13 };
    enemyParts[22] = new int[0];
    enemyParts[23] = new int[] { -6, -47, 4, -8, 26, 13 };
    enemyParts[24] = new int[] { -23, -24, 7, -24, 12, 26, -3, -50, -3, -24, 10, 26, -41, -23, -11, -23, 12, 26, -20, -50,
        -20, -24, 10, 26, -58, -28, -28, -28, 12, 26, -38, -54, -38, -28, 10, 26 };
    // Same 25-entry, six-ints-per-group layout as enemyParts, so an index that is valid in one is
    // valid in the other.
    enemyFloatingParts = new int[25][];
    enemyFloatingParts[0] = new int[0];
    enemyFloatingParts[1] = new int[0];
    enemyFloatingParts[2] = new int[0];
    enemyFloatingParts[3] = new int[] { 0, -7, 0, -7, 30, 16 };
    enemyFloatingParts[4] = new int[] { 0, -30, 0, -30, 45, 22 };
    enemyFloatingParts[5] = new int[] { 0, -35, 0, -35, 39, 26 };
    enemyFloatingParts[6] = new int[] { -39, -39, 0, -39, 39, 30 };
    enemyFloatingParts[7] = new int[] { 0, -28, 0, -28, 26, 20 };
    enemyFloatingParts[8] = new int[] { -27, -28, 0, -28, 33, 20 };
    enemyFloatingParts[9] = new int[] { 0, -34, 0, -34, 37, 24 };
    enemyFloatingParts[10] = new int[] { -40, -29, -3, -29, 33, 24 };
    enemyFloatingParts[11] = new int[] { 0, -51, 0, -51, 77, 35 };
    enemyFloatingParts[12] = new int[] { 0, -27, 0, -27, 25, 23 };
    enemyFloatingParts[13] = new int[] { -25, -62, -2, -29, 33, 13, 3, -49, 3, -16, 23, 13 };
    enemyFloatingParts[14] = new int[] { 10, -41, 10, -24, 18, 16 };
    enemyFloatingParts[15] = new int[] { -11, -41, 7, -24, 24, 16 };
    enemyFloatingParts[16] = new int[] { 12, -20, 12, -20, 43, 17, -59, -38, -2, -10, 14, 7 };
    enemyFloatingParts[17] = new int[] { -8, -52, 13, -28, 16, 21 };
    enemyFloatingParts[18] = new int[] { 13, -52, 13, -33, 21, 26 };
    enemyFloatingParts[19] = new int[] { 1, -33, 1, -33, 37, 19 };
    enemyFloatingParts[20] = new int[] { -36, -30, 1, -30, 27, 16 };
    enemyFloatingParts[21] = new int[] { -18, -46, 18, -20, 6, 11, -12, -56, 24, -19, 6, 10 };
    enemyFloatingParts[22] = new int[] { -8, -31, 10, -31, 12, 26, 0, -57, 0, -31, 10, 26 };
    enemyFloatingParts[23] = new int[] { 8, -34, 8, -34, 18, 26 };
    enemyFloatingParts[24] = new int[] { 20, -41, 38, -41, 12, 26, 28, -67, 28, -41, 10, 26, -5, -28, 25, -28, 12, 26, 15, -54, 15,
        -28, 10, 26 };
    // Indexed by pose. paintUnit reads only column 0, the shadow width.
    partyShadowSizes = new byte[][] { { 27, 6 }, { 26, 7 }, { 29, 6 }, new byte[2] };
    // partyParts has 10 entries but partyFloatingParts has only 9, and only the first three offsets
    // are non-empty. Indexes shared between the two tables must stay below 9.
    partyParts = new int[10][];
    partyParts[0] = new int[] { 0, -26, 0, -6, 19, 12 };
    partyParts[1] = new int[] { -136, -26, 0, -7, 20, 13 };
    partyParts[2] = new int[] { -85, -26, 0, -7, 19, 13 };
    partyParts[3] = new int[] { -20, -32, 0, -32, 32, 31 };
    partyParts[4] = new int[] { -104, -32, 0, -32, 32, 32 };
    partyParts[5] = new int[] { -52, -32, 0, -32, 32, 32 };
    partyParts[6] = new int[] { 0, -26, 0, -6, 19, 12 };
    partyParts[7] = new int[] { -136, -26, 0, -7, 20, 13 };
    partyParts[8] = new int[] { -85, -26, 0, -7, 19, 13 };
    partyParts[9] = new int[] { 55, -31, 5, -11, 15, 27 };
    partyFloatingParts = new int[9][];
    partyFloatingParts[0] = new int[] { 0, -26, 0, -26, 18, 20 };
    partyFloatingParts[1] = new int[] { -136, -26, 0, -26, 20, 19 };
    partyFloatingParts[2] = new int[] { -85, -26, 0, -26, 19, 19 };
    partyFloatingParts[3] = new int[0];
    partyFloatingParts[4] = new int[0];
    partyFloatingParts[5] = new int[0];
    partyFloatingParts[6] = new int[0];
    partyFloatingParts[7] = new int[0];
    partyFloatingParts[8] = new int[0];
    // anchorX, anchorY, walkOffsetX, walkOffsetY, walkState, facing and walkStep are assigned again
    // further down. The later values are the ones in effect, for example anchorX 3 and facing 1.
    anchorX = 0;
    anchorY = 0;
    walkOffsetX = 0;
    walkOffsetY = 0;
    walkState = 1;
    facing = 4;
    walkStep = 0;
    // itemCounts has 70 rows but itemNames only 46, so only rows 0 to 45 have names. enemyData has
    // 26 rows for kinds up to 25.
    expTable = new int[50];
    dataFlags = new byte[200];
    partyStats = new short[3][32];
    partyExp = new int[3];
    partyNames = new String[3];
    skillTexts = new String[3][6];
    itemCounts = new short[70][2];
    itemNames = new String[46][2];
    enemyData = new short[26][11];
    pauseTime = 0L;
    fastMode = false;
    menuCursor = 0;
    // Five entries matching menuCursor 0 to 4. Confirming moves drawTitleMenu to nextState
    // menuCursor + 1.
    titleMenuItems = (new String[] { "开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏" });
    textPage = 0;
    curtainFrame = 0;
    // Fifteen names indexed by currentLevel - 1 while the level-change banner is drawn.
    levelNames = new String[] { "峨眉山禅室", "峨眉山", "无忧城", "无忧城南", "乾坤洞", "老君观", "天魂山", "老鹰洞", "老鹰洞二层", "京城", "野外2", "森林中", "森林边", "盐湖小镇", "威利的家" };
    targetReached = false;
    trackMode = 0;
    saveNoticeFrames = 0;
    noProgressCount = 0;
    hasProgress = 1;
    saveNoticeOn = false;
    gameMenuCursor = 0;
    gameMenuItems = new String[] { "返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单" };
    boardX = 0;
    boardY = 0;
    drawX = 0;

    drawY = 0;
    activeUnit = 0;
    tabIndex = 0;
    turnStep = 3;
    // Offsets of the small and large images per member, added to the pedestal corner in
    // drawPartyMembers.
    shadowOffsets = (new byte[][] { { 6, -40 }, { 9, -36 }, { 9, -39 } });
    bodyOffsets = new byte[][] { { 15, -71 }, { 20, -62 }, { 20, -68 } };
    tabSlideStep = 3;
    fireconFrame = 0;
    slotCursor = 0;
    equipFocus = 0;
    equipScroll = 0;
    equipCursor = 0;
    bodyPartNames = new String[] { "身", "手", "足" };
    itemScroll = 0;
    itemCursor = 0;
    actionCode = 0;
    skillCursor = 0;
    // Room for three party codes (0 to 2) and three enemy codes (10 to 12).
    turnOrder = new byte[6];
    battleActions = new byte[3][2];
    turnCount = 0;
    turnIndex = 0;
    enemyStats = new short[3][6];
    // Party members stand on the right, around x 104 to 124, and enemies on the left, around x 15
    // to 30.
    unitPositions = new short[][] { { 124, 147 }, { 104, 167 }, { 124, 187 }, { 15, 140 }, { 30, 158 }, { 16, 176 } };
    battleResult = 0;
    escapeTried = false;
    escaped = false;
    escapeTimer = 0;
    targetCursor = 0;
    actionType = 0;
    enemyTarget = -1;
    autoPlay = 0;
    // Four saved x, y positions, one per fire segment that drawEffect part 1 draws.
    fireSegments = new int[][] { new int[2], new int[2], new int[2], new int[2] };
    bobFrame = 0;
    battleMenuCursor = 0;
    battleMenuItems = (new String[] { "攻击", "物品", "武功", "逃跑", "重置" });
    limitedBattleMenuItems = (new String[] { "攻击", "物品", "武功", "重置" });
    loadingPhase = 0;
    tileTriple = new byte[3];
    dialogText = "";
    // Characters per message line when a portrait is shown. drawDialog switches it to 9 without
    // one.
    messageLineChars = 7; 
    running = true; 
    // 8888 means no key. Every screen writes it back after handling a key so the same press is not
    // handled twice.
    command = 8888; 
    mapWidth = 0;
    mapHeight = 0;
    anchorX = 3;
    anchorY = 3;
    walkOffsetX = 0;
    walkOffsetY = 0;
    walkState = 1;
    facing = 1; 
    walkStep = 0;
    // Fixed screen size. The screen tile counts just below are derived from it.
    screenHeight = 208;
    screenWidth = 176;
    // number of 16-pixel tiles needed to cover the screen, rounded up
    GameCanvas.screenRows = GameCanvas.screenHeight % 16 == 0 ? GameCanvas.screenHeight / 16 : GameCanvas.screenHeight / 16 + 1;
    GameCanvas.screenCols = GameCanvas.screenWidth % 16 == 0 ? GameCanvas.screenWidth / 16 : GameCanvas.screenWidth / 16 + 1;
    // Tiles kept between the hero and the board edge before scrollMode lets the camera follow.
    // loadMap also uses them to place the board around the hero.
    GameCanvas.offsetX = 5;
    GameCanvas.offsetY = 6;
    font = defaultFont();
    
    // Starts the game loop in run on its own thread.
    new Thread(this).start();
  }

  /**
   * Called by the platform for each repaint. Because refreshScreen waits in serviceRepaints, each
   * frame's game logic runs here, between the game thread's sleeps.
   */
  public final void paint(Graphics graphics)
  {
    drawFrame(graphics);  }

  public final void run()
  {
    // Fills the fixed tables before the first frame, on the game thread rather than in the
    // constructor.
    initData(); 
    screenState = 0;
    nextState = 0; 
    // The try sits inside the loop, so an exception in one frame is printed and the next frame
    // still runs. Only clearing running ends the loop.
    while (running) try
    {
      refreshScreen();
      // keep a frame time of about 139 ms, sleeping at least 20 ms
      pauseTime = 139L - (System.currentTimeMillis() - lastFrameTime);
      if (pauseTime <= 0L)
        pauseTime = 20L;
      // The sleep happens after the frame is drawn, so a slow frame gets a shorter pause. For
      // example, a 100 ms frame sleeps 39 ms.
      Thread.sleep(fastMode ? 80L : pauseTime);
      lastFrameTime = System.currentTimeMillis();
    }
    catch (Exception e) {
      e.printStackTrace();             
    }
    // Once the loop ends, the whole application is shut down, if the MIDlet instance is set.
    if (GameMidlet.instance != null)
    {
      GameMidlet.instance.destroyApp(true);   
    }
  }

  /**
   * Overridden with an empty body, so losing the screen does not pause the game.
   */
  public final void hideNotify() {}

  /**
   * Requests a repaint and waits until paint has run, so each game frame is drawn once before the
   * thread sleeps.
   */
  private void refreshScreen()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * Draws one frame: the current screen first, then the object dialog and the message box on top.
   * A screen method both reads command and draws, so the order of these calls is also the order in
   * which input is handled.
   */
  private void drawFrame(Graphics graphics)
  {  	
    graphics.setFont(font);
    // Holds the key back and shows no key to the screen underneath, so only the message box
    // reacts to it.
    if (messageOpen)
    {
      savedKey = command;
      command = 8888;
    }
    switch (screenState)
    {
    case 0:
    	drawSplash(graphics);
        break;
    case 1:
    	drawTitleMenu(graphics);
        break;
    case 2:
        drawCurrentScreen(graphics);
        break;
    case 3:
        drawBattle(graphics);
        break;
    default:
        break;
    }
    if (dialogOpen)
    {
      // Requires objects to be filled and objectIndex to be a valid index whenever dialogOpen is
      // true. objectIndex starts at -1.
      objects[objectIndex].draw(this, graphics);
    }
    if (messageOpen)
    {
      // Hands the held key to updateMessagePage, then clears savedKey so the same key is not
      // restored on the next frame.
      if (savedKey != 8888)
        command = savedKey;
      updateMessagePage();
      drawDialog(graphics);
      savedKey = 8888;
    }
  }
  
  /**
   * Each call runs one step and the post-increment moves to the next, so the four steps take four
   * frames: logo 1, loading and logo 2, loading and logo 3, then the title menu.
   */
  private void drawSplash(Graphics g) {
        switch (this.nextState++) {
            case 0 :
                try {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Shift binds more loosely than minus, so the position is (screenWidth -
                    // width) >> 1, which centres the logo. Anchor 20 is TOP | LEFT.
                    g.drawImage(logoImage = Image.createImage("/logo1.png"), screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 20);
                    this.logoShownTime = System.currentTimeMillis();
                } catch (Exception e) { }
                break;
            case 1 :
                try {
                    // Dropping the previous logo before loading more images lets that memory be
                    // collected.
                    logoImage = null;
                    roleImage = Image.createImage("/role.png");
                    overlayImage = Image.createImage("/npc.png");
                    iconImage = Image.createImage("/head.png");
                    // Loads the member images while logo 1 is still on screen, so the wait below
                    // covers the loading time.
                    loadImages();
                    // keep the previous logo on screen for at least 1.5 seconds
                    try {
                        if (1500L - (System.currentTimeMillis() - logoShownTime) > 0L)
                            Thread.sleep(1500L - (System.currentTimeMillis() - logoShownTime));
                    } catch (Exception e) { }

                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage = Image.createImage("/logo2.png"), screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 20);
                    this.logoShownTime = System.currentTimeMillis();
                    System.gc();
                } catch (Exception e) { }
                break;
            case 2 :
                try {
                    logoImage = null;
                    effectImage = Image.createImage("/blood.png");
                    partySprites = Image.createImage("/5.png");
                    attackImage = Image.createImage("/m2.png");
                    attackImage2 = Image.createImage("/m3.png");
                    fireImage = Image.createImage("/fire.png");
                    fire2Image = Image.createImage("/fire2.png");
                    fire3Image = Image.createImage("/fire3.png");
                    fireconImage = Image.createImage("/firecon.png");
                    bgImage = Image.createImage("/bg.png");
                    bgSmallImage = Image.createImage("/bgs.png");
                    bgBigImage = Image.createImage("/bgb.png");
                    fightBackImage = Image.createImage("/fightback.png");
                    System.gc();
                    try {
                        if (1500L - (System.currentTimeMillis() - logoShownTime) > 0L)
                            Thread.sleep(1500L - (System.currentTimeMillis() - logoShownTime));
                    } catch (Exception e) { }
                    // Unlike the first two logos, logo 3 is drawn without clearing, so it is drawn
                    // over the previous frame's pixels.
                    logoImage = Image.createImage("/logo3.png");
                    g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 20);
                    this.logoShownTime = System.currentTimeMillis();
                    System.gc();
                } catch (Exception e) { }
                break;
            case 3 :
                try {
                    logoImage = null;
                    System.gc();
                    // Switches to the title menu. nextState is reset because the switch's
                    // post-increment left it at 4.
                    this.screenState = 1;
                    this.nextState = 0;
                    this.menuCursor = 0;
                    if (1500L - (System.currentTimeMillis() - logoShownTime) > 0L)
                        Thread.sleep(1500L - (System.currentTimeMillis() - logoShownTime));
                } catch (Exception e) { }
                break;
            default :
                break;
        }
    }

  /**
   * nextState 0 draws the menu and reads keys. Confirm moves to menuCursor + 1: 1 starts a new
   * game through the story page (6), 2 loads, 3 and 4 show text pages, and 5 ends the loop.
   */
  private void drawTitleMenu(Graphics graphics)
  {
	  switch (nextState)
	    {
	    case 0:
	        graphics.setClip(0, 0, screenWidth, screenHeight);
	        graphics.setColor(0xffffff);
	        graphics.fillRect(0, 0, screenWidth, screenHeight);
	        graphics.setColor(0);
	        // The title image is loaded the first time the menu is shown and kept after that.
	        if (titleImage == null)
	          try {
	            titleImage = Image.createImage("/title.png");
	          } catch (Exception e) {
	          }
	        graphics.drawImage(titleImage, 0, 0, 20);   
	        // Items are 18 pixels apart from y 75, centred with anchor 17 (TOP | HCENTER). The
	        // selected one is red.
	        for (menuIndex = 0; menuIndex < 5; menuIndex++) {
	            graphics.setColor(0xffffff);
	            if (menuIndex == menuCursor)
	                graphics.setColor(0xff0000);
	            graphics.drawString(titleMenuItems[menuIndex], screenWidth >> 1, 75 + menuIndex * 18, 17);
	        }
	        // "no saved progress" notice, shown for a few frames
	        if ((hasProgress == 0) && (noProgressCount < 3))
	        {
	          drawPanel(graphics, 4, 155, 167, 47, 3368499, true);
	          drawPanel(graphics, 7, 158, 161, 41, 3368499, true);
	          graphics.setColor(255, 255, 231);
	          graphics.drawString("没有进度", 17, 163, 20);
	          noProgressCount = (byte)(noProgressCount + 1);
	        } else {
	          hasProgress = 1;
	          noProgressCount = 0;
	        }
	        // Both the left soft key (-6) and key 5 or fire (53) confirm. Down (-2) and up (-1)
	        // wrap over the five entries.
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
	      // A new game first shows storyText, so entry 1 only forwards to case 6.
	      nextState = 6;
	      break;
	    case 2:
	      // loadGame returns 0 only when there is no saved record. The notice then shows for three
	      // frames. On success it has already scheduled the map through loadMap.
	      if (loadGame() == 0)
	      {
	        nextState = 0;
	        noProgressCount = 0;
	        hasProgress = 0;
	      }
	      break;
	    case 3:
	      if (drawTextPage(graphics, introText) != 0)
	        nextState = 0;
	      break;
	    case 4:
	      if (drawTextPage(graphics, publisherInfo) != 0)
	        nextState = 0;
	      break;
	    case 5:
	      // Ends the loop in run, which then destroys the application.
	      running = false;
	      break;
	    case 6:
	      if (drawTextPage(graphics, storyText) != 0)
	      {
	        // Resets the party and inventory, puts the hero at cell 5, 6 and schedules level 1.
	        // loadMap only sets up the transition here, so setting facing afterwards still
	        // applies.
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
  
  /**
   * Draws one page of text and handles paging. It returns 1 only for the right soft key (-7),
   * which also resets textPage. Every other case returns 0.
   */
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
    // This counts wrapped lines until textPage full pages of 9 lines have been passed, leaving m
    // at the first character of the current page. A line breaks after 10 characters or at '\n';
    // '&' restarts the character count without starting a new line.
    for (m = 0; (m < text.length()) && (i / 9 < textPage); m++)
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
    // A page index past the end of the text draws nothing and steps textPage back, so the last
    // page shows on the next frame.
    if (m < text.length()) {
      // Draws 9 lines of 10 characters from the page start m at 7, 4.
      drawWrappedText(graphics, text, 7, 4, m, 9, 10);
    } else {
      textPage--;
    }
    // Up goes back a page. Right soft key exits, and left soft key, select, down and 5 go forward,
    // unless this is the last page of the text or a fixed page limit.
    switch (command)
    {
    case -7: 
      command = 8888;
      textPage = 0;
      return 1;
    case -1: 
      if (textPage > 0) {
        textPage--;
      }
      break;
    case -6: 
    case -5: 
    case -2: 
    case 53: 
      // The text is compared by reference, so the limits apply only when the exact introText or
      // endText field object is passed. introText stops at page 2 and endText at page 0.
      if (((text != introText) || (textPage != 2)) && ((text != endText) || (textPage != 0)) && (m < text.length())) {
        textPage++;
      }
      break;
    }
    command = 8888;
    // storyText shows a confirm label only. endText and pages from 2 on show only the return
    // label, and other pages also offer a page-turn label.
    if (text == storyText) {
      drawSoftKeyBar(graphics, "", "确定");
    } else if ((text == endText) || (textPage >= 2)) {
      drawSoftKeyBar(graphics, "", "返回");
    } else {
      drawSoftKeyBar(graphics, "翻页", "返回");
    }
    return 0;
  }
  

  /**
   * Draws soft key labels at x 3 and 144, 17 pixels above the bottom edge.
   */
  private void drawSoftKeyBar(Graphics graphics, String leftText, String rightText)
  {
    // When softKeysSwapped is set, the two labels trade sides. A panel is drawn only behind a
    // non-empty label.
    if (softKeysSwapped)
    {
      if (rightText.length() != 0) {
        drawPanel(graphics, -1, screenHeight - 20, 37, 21, 6954256, true);
      }
      if (leftText.length() != 0) {
        drawPanel(graphics, screenWidth - 35, screenHeight - 20, 36, 21, 6954256, true);
      }
      graphics.setColor(14577223);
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
    // Neighbouring cells of the start position in each direction.
    int upY = startPosY - 1;
    int downY = startPosY + 1;
    int leftX = startPosX - 1;
    int rightX = startPosX + 1;
    // Squared distance, which avoids a square root. Each candidate step below compares it with the
    // squared distance after the step.
    int distance = (startPosX - targetPosX) * (startPosX - targetPosX) + (startPosY - targetPosY) * (startPosY - targetPosY);
    // A squared distance of 1 means the target is an orthogonal neighbour. Sending 53 makes
    // updateMovement interact with the faced tile, and targetReached stops auto-walking.
    if (distance == 1) {
      command = 53;
      System.out.println("finsht");
      targetReached = true;
      return;
    }
    switch (trackMode)
    {
    case 0: 
      // A step is taken only if it lowers the squared distance by more than 1. From (5,5) to
      // target (5,9) the distance is 16, so up gives 25 (no) and down gives 9, a drop of 7, so the
      // key is down (-2).
      if ((isWalkable(startPosX, upY)) && (distance - (startPosX - targetPosX) * (startPosX - targetPosX) - (upY - targetPosY) * (upY - targetPosY) > 1)) {
        command = -1;
      } else if ((isWalkable(startPosX, downY)) && (distance - (startPosX - targetPosX) * (startPosX - targetPosX) - (downY - targetPosY) * (downY - targetPosY) > 1)) {
        command = -2;
      } else if ((isWalkable(leftX, startPosY)) && (distance - (leftX - targetPosX) * (leftX - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1)) {
        command = -3;
      } else if ((isWalkable(rightX, startPosY)) && (distance - (rightX - targetPosX) * (rightX - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1)) {
        command = -4;
      } else {
        // When no direct step helps, the mode starts a slide along the obstacle: mode 3 when in
        // the target's column, mode 1 when in its row.
        if (startPosX == targetPosX) {
          trackMode = 3;
        }
        if (startPosY == targetPosY) {
          trackMode = 1;
        }
      }
      break;
    // Mode 1 walks down while checking the cells diagonally below left and right. Once one of them
    // opens and a sideways step helps, it steps sideways and goes back to mode 0. If down is
    // blocked it switches to mode 2, which walks up.
    case 1: 
      if ((isWalkable(leftX, startPosY + 1)) && (distance - (leftX - targetPosX) * (leftX - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1))
      {
        command = -3;
        trackMode = 0;
      }
      else if ((isWalkable(rightX, startPosY + 1)) && (distance - (rightX - targetPosX) * (rightX - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1)) {
        command = -4;
        trackMode = 0;
      }
      else if (isWalkable(startPosX, downY))
      {
        command = -2;
      }
      else {
        trackMode = 2;
      }
      break;
    // Same as mode 1 but walking up and checking the diagonal cells above. It has no further
    // fallback when up is blocked.
    case 2: 
      if ((isWalkable(leftX, startPosY - 1)) && (distance - (leftX - targetPosX) * (leftX - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1))
      {
        command = -3;
        trackMode = 0;
      }
      else if ((isWalkable(rightX, startPosY - 1)) && (distance - (rightX - targetPosX) * (rightX - targetPosX) - (startPosY - targetPosY) * (startPosY - targetPosY) > 1)) {
        command = -4;
        trackMode = 0;
      }
      else if (isWalkable(startPosX, upY)) {
        command = -1;
      }
      break;
    // Modes 3 and 4 do the same along a column, walking left in mode 3 and switching to mode 4,
    // which walks right, when left is blocked.
    case 3: 
      if ((isWalkable(startPosX - 1, downY)) && (distance - (startPosX - targetPosX) * (startPosX - targetPosX) - (downY - targetPosY) * (downY - targetPosY) > 1))
      {
        command = -2;
        trackMode = 0;
      }
      else if ((isWalkable(startPosX - 1, upY)) && (distance - (startPosX - targetPosX) * (startPosX - targetPosX) - (upY - targetPosY) * (upY - targetPosY) > 1))
      {
        command = -1;
        trackMode = 0;
      }
      else if (isWalkable(leftX, startPosY)) {
        command = -3;
      } else {
        trackMode = 4;
      }
      break;
    case 4: 
      if ((isWalkable(startPosX + 1, downY)) && (distance - (startPosX - targetPosX) * (startPosX - targetPosX) - (downY - targetPosY) * (downY - targetPosY) > 1))
      {
        command = -2;
        trackMode = 0;
      }
      else if ((isWalkable(startPosX + 1, upY)) && (distance - (startPosX - targetPosX) * (startPosX - targetPosX) - (upY - targetPosY) * (upY - targetPosY) > 1))
      {
        command = -1;
        trackMode = 0;
      }
      else if (isWalkable(rightX, startPosY)) {
        command = -4;
      }
      break;
    }
  }
  
  /**
   * Map screen. nextState 0 walks, 1 shows the party sub-screens, 2 the game menu over the map, 3
   * and 4 run the level-change curtain, and 5 shows the help text.
   */
  private void drawCurrentScreen(Graphics graphics)
  {
    switch (nextState)
    {
    case 0: 
      if ((!messageOpen) && (!dialogOpen))
      {
        // While autoWalking is set and walkStep is 0, the hero is walked towards (walkTargetX,
        // walkTargetY) one key per frame until trackTarget sets targetReached.
        if (autoWalking)
        {
          System.out.println("fx=" + walkTargetX + " fy=" + walkTargetY);
          if (walkStep == 0)
          {
            trackTarget(anchorX, anchorY, walkTargetX, walkTargetY);
            if (targetReached) {
              autoWalking = false;
            }
          }
        }
        // Consumes direction and confirm keys before the soft keys below are checked.
        updateMovement();
        // Soft keys open the menu or the sub-screen only when walkState is 1.
        if (walkState == 1) {
          // walkState 1 means standing, so menus cannot open in the middle of a step.
          switch (command)
          {
          case -6: 
            nextState = 2;
            subScreen = 0;
            confirmQuit = false;
            command = 8888;
            break;
          case -7: 
            nextState = 1;
            subScreen = 0;
            command = 8888;
            // The right soft key opens the party ring with member 0 in front.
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
    // Case 3 draws one black frame. Case 4 then loads the map on its first frame, while
    // curtainFrame is 0, with loadingPhase already 1.
    case 3: 
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      nextState = 4;
      curtainFrame = 0;
      break;
    case 4: 
      if (curtainFrame == 0) {
        loadMap(currentLevel);
      }
      layoutBoard(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      // two black halves slide apart to reveal the map
      graphics.fillRect(0 - screenWidth / 20 * curtainFrame, 0, screenWidth >> 1, screenHeight);
      graphics.fillRect((screenWidth >> 1) + screenWidth / 20 * curtainFrame, 0, screenWidth >> 1, screenHeight);
      curtainFrame += 1;
      if (curtainFrame >= 10) {
        nextState = 0;
      }
      break;
    case 5: 
      if (drawTextPage(graphics, introText) != 0) {
        nextState = 2;
      }
      break;
    }
    // The level name panel shows for the whole transition, centred at x 88 for the 176-pixel
    // screen.
    if ((nextState == 3) || (nextState == 4))
    {
      drawPanel(graphics, (screenWidth >> 1) - 52 - 2 - 2, 75, 109, 26, 6954256, true);
      graphics.setColor(232, 220, 192);
      graphics.drawString(levelNames[(currentLevel - 1)], screenWidth >> 1, 80, 17);
    }
  }
  

  /**
   * Game menu drawn over the map. It handles save, load, help and return-to-title, and shows a
   * short notice after save or after a failed load.
   */
  private void drawMainMenu(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(9242893);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // A pending return-to-title asks for confirmation at the bottom and relabels the soft keys.
    if (confirmQuit) {
      drawPanel(graphics, 48, screenHeight - 24, 80, 20, 9242893, true);
      graphics.drawString("回主菜单？", 50, screenHeight - 22, 20);
      drawSoftKeyBar(graphics, "确定", "取消");
    }
    for (menuIndex = 0; menuIndex < 5; menuIndex += 1)
    {
      graphics.setColor(15638099);
      if (menuIndex == gameMenuCursor) {
        graphics.setColor(255, 255, 231);
      }
      graphics.drawString(gameMenuItems[menuIndex], 58, 75 + menuIndex * 17, 20);
    }
    // The save message stays up for three frames: saveNoticeFrames counts 0, 1, 2 and then
    // saveNoticeOn is cleared.
    if ((saveNoticeOn) && (saveNoticeFrames < 3))
    {
      drawPanel(graphics, 4, 155, 161 + 3 + 3, 40 + 4 + 2 + 1, 6954256, true);
      drawPanel(graphics, 7, 158, 158 + 2 + 1, 38 + 1 + 2, 6954256, true);
      graphics.setColor(255, 255, 231);
      graphics.drawString("保存成功", 17, 163, 20);
      saveNoticeFrames = ((byte)(saveNoticeFrames + 1));
    }
    else
    {
      saveNoticeOn = false;
      saveNoticeFrames = 0;
    }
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
    // Up wraps from 0 to 4 and down wraps with modulo 5. Confirm acts on the entry.
    switch (command)
    {
    case -1: 
      gameMenuCursor = (gameMenuCursor == 0 ? 4 : (byte)(gameMenuCursor - 1));
      break;
    case -6: 
    case 53: 
      switch (gameMenuCursor)
      {
      case 0: 
        nextState = 0;
        break;
      case 1: 
        if (saveGame()) {
          saveNoticeOn = true;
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
        // Leaving the game needs two confirms. The first only sets confirmQuit, and the second
        // frees the map and goes to the title screen.
        if (confirmQuit)
        {
          releaseResources();
          screenState = 1;
          nextState = 0;
        }
        confirmQuit = true;
      }
      break;
    // The right soft key first cancels a pending quit, and otherwise returns to the map.
    case -7: 
      if (confirmQuit) {
        confirmQuit = false;
      } else {
        nextState = 0;
      }
      break;
    case -2: 
      gameMenuCursor = ((byte)((gameMenuCursor + 1) % 5));
    }
    command = 8888;
  }
  

  /**
   * Sets up the pixel origin and the cell range for this frame, then draws the map and, above it,
   * the hero and the cells that cover the hero.
   */
  private void layoutBoard(Graphics graphics)
  {
    // Moving the first cell against the walk offset scrolls the map smoothly during a step. For
    // example, walkOffsetX 8 gives curLeft -24. drawMap sets it back to -16 when the camera does
    // not scroll.
    drawX = (curLeft = (byte)(-walkOffsetX - 16));
    drawY = (curTop = (byte)(-walkOffsetY - 16));
    

    boardLeft = (short)boardX;
    boardTop = (short)boardY;
    // The drawn range runs screenCols + 2 across and screenRows + 2 down from the board start.
    boardRight = ((short)(boardLeft + screenCols + 2));
    boardBottom = ((short)(boardTop + screenRows + 2));
    

    // The hero and the overlay cells that cover it are drawn after the map, so they end up on top.
    drawMap(graphics);
    

    paintOverlay(graphics);
  }
  

	private void drawSubScreen(Graphics graphics)
	{
		switch (subScreen)
		{
		case 0: 
			drawPartyScreen(graphics);
			break;
		case 1: 
			drawStatsScreen(graphics);
			break;
		case 2: 
			drawEquipScreen(graphics);
			break;
		case 3: 
		case 4: 
			drawItemScreen(graphics);
			break;
		case 5: 
			drawSkillMenu(graphics);
		}
	}
	  
  /**
   * Left and right move activeUnit among joined members (column 0 equal to 1), skipping absent
   * ones. Member 0 is always a choice. For example, left from 0 goes to 2 if joined, else to 1,
   * else stays.
   */
  private void switchMember()
  {
    switch (command)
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
  

  // Draws the three party members on their pedestals, rotating them over three frames.
  private void drawPartyMembers(Graphics graphics)
  {
    // turnStep runs 1, 2, 3 and holds at 3. The first two are turning frames; 3 is the rest pose,
    // with activeUnit large in the front centre and the other two on the side pedestals.
    turnStep = ((byte)(turnStep + 1));
    if (turnStep > 3) {
      turnStep = 3;
    }
    // The two members not in front. They are fixed by activeUnit, so a rotation keeps each
    // member's order around the ring.
    int rightUnit;
    int leftUnit;
    // rightUnit and leftUnit are the other two units, on the right and left pedestals at rest, in an
    // order fixed by activeUnit so each keeps its place around the ring.
    if (activeUnit == 0)
    {
      rightUnit = 2;
      leftUnit = 1;
    }
    else if (activeUnit == 1)
    {
      rightUnit = 0;
      leftUnit = 2;
    }
    else
    {
      rightUnit = 1;
      leftUnit = 0;
    }
    // turningLeft selects the turning direction: the left key sets it and the right key clears
    // it in drawPartyScreen. The two branches play the same positions in opposite order.
    if (turningLeft) {
      switch (turnStep)
      {
      case 1: 
        graphics.drawImage(bgSmallImage, 34, 134, 20);
        graphics.drawImage(bgSmallImage, 115, 107, 20);
        graphics.drawImage(bgSmallImage, 45, 81, 20);
        // Pedestals are always drawn. A unit is drawn on one only if its partyStats[x][0] is 1,
        // offset by shadowOffsets, or by bodyOffsets for the large front image.
        if (partyStats[leftUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[leftUnit], 34 + shadowOffsets[leftUnit][0], 134 + shadowOffsets[leftUnit][1], 20);
        }
        if (partyStats[rightUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[rightUnit], 45 + shadowOffsets[rightUnit][0], 81 + shadowOffsets[rightUnit][1], 20);
        }
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[activeUnit], 115 + shadowOffsets[activeUnit][0], 107 + shadowOffsets[activeUnit][1], 20);
        }
        break;
      case 2: 
        graphics.drawImage(bgSmallImage, 105, 134, 20);
        graphics.drawImage(bgSmallImage, 14, 107, 20);
        graphics.drawImage(bgSmallImage, 81, 81, 20);
        if (partyStats[leftUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[leftUnit], 14 + shadowOffsets[leftUnit][0], 107 + shadowOffsets[leftUnit][1], 20);
        }
        if (partyStats[rightUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[rightUnit], 81 + shadowOffsets[rightUnit][0], 81 + shadowOffsets[rightUnit][1], 20);
        }
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[activeUnit], 105 + shadowOffsets[activeUnit][0], 134 + shadowOffsets[activeUnit][1], 20);
        }
        break;
      case 3: 
        // The large pedestal is centred horizontally. The two small ones sit 9 pixels in from each
        // side, at y 81.
        graphics.drawImage(bgBigImage, screenWidth / 2 - bgBigImage.getWidth() / 2, 133, 20);
        graphics.drawImage(bgSmallImage, 9, 81, 20);
        graphics.drawImage(bgSmallImage, screenWidth - bgSmallImage.getWidth() - 9, 81, 20);
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroBodyImages[activeUnit], screenWidth / 2 - bgBigImage.getWidth() / 2 + bodyOffsets[activeUnit][0], 133 + bodyOffsets[activeUnit][1], 20);
        }
        if (partyStats[rightUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[rightUnit], screenWidth - bgSmallImage.getWidth() - 9 + shadowOffsets[rightUnit][0], 81 + shadowOffsets[rightUnit][1], 20);
        }
        if (partyStats[leftUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[leftUnit], 9 + shadowOffsets[leftUnit][0], 81 + shadowOffsets[leftUnit][1], 20);
        }
        break;
      }
    } else {
      switch (turnStep)
      {
      case 1: 
        graphics.drawImage(bgSmallImage, 105, 134, 20);
        graphics.drawImage(bgSmallImage, 14, 107, 20);
        graphics.drawImage(bgSmallImage, 81, 81, 20);
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[activeUnit], 14 + shadowOffsets[activeUnit][0], 107 + shadowOffsets[activeUnit][1], 20);
        }
        if (partyStats[leftUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[leftUnit], 81 + shadowOffsets[leftUnit][0], 81 + shadowOffsets[leftUnit][1], 20);
        }
        if (partyStats[rightUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[rightUnit], 105 + shadowOffsets[rightUnit][0], 134 + shadowOffsets[rightUnit][1], 20);
        }
        break;
      case 2: 
        graphics.drawImage(bgSmallImage, 34, 134, 20);
        graphics.drawImage(bgSmallImage, 115, 107, 20);
        graphics.drawImage(bgSmallImage, 45, 81, 20);
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[activeUnit], 34 + shadowOffsets[activeUnit][0], 134 + shadowOffsets[activeUnit][1], 20);
        }
        if (partyStats[leftUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[leftUnit], 45 + shadowOffsets[leftUnit][0], 81 + shadowOffsets[leftUnit][1], 20);
        }
        if (partyStats[rightUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[rightUnit], 115 + shadowOffsets[rightUnit][0], 107 + shadowOffsets[rightUnit][1], 20);
        }
        break;
      case 3: 
        graphics.drawImage(bgBigImage, screenWidth / 2 - bgBigImage.getWidth() / 2, 133, 20);
        graphics.drawImage(bgSmallImage, 9, 81, 20);
        graphics.drawImage(bgSmallImage, screenWidth - bgSmallImage.getWidth() - 9, 81, 20);
        if (partyStats[activeUnit][0] == 1) {
          graphics.drawImage(heroBodyImages[activeUnit], screenWidth / 2 - bgBigImage.getWidth() / 2 + bodyOffsets[activeUnit][0], 133 + bodyOffsets[activeUnit][1], 20);
        }
        if (partyStats[rightUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[rightUnit], screenWidth - bgSmallImage.getWidth() - 9 + shadowOffsets[rightUnit][0], 81 + shadowOffsets[rightUnit][1], 20);
        }
        if (partyStats[leftUnit][0] == 1) {
          graphics.drawImage(heroShadowImages[leftUnit], 9 + shadowOffsets[leftUnit][0], 81 + shadowOffsets[leftUnit][1], 20);
        }
        break;
      }
    }
  }
  

  /**
   * Party ring. Left and right rotate the ring and restart the turn animation, confirm opens the
   * stats screen, and the right soft key returns to the map.
   */
  private void drawPartyScreen(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(bgImage, 0, 0, 20);
    drawSoftKeyBar(graphics, "确定", "返回");
    // The members are drawn before the key is read, so a reset of turnStep shows from the next
    // frame.
    drawPartyMembers(graphics);
    switch (command)
    {
    case -4: 
      // Unlike switchMember, this cycles through all three units, locked or not; confirm
      // opens the stats screen only for an unlocked one.
      activeUnit = ((short)(activeUnit + 1));
      if (activeUnit > 2) {
        activeUnit = 0;
      }
      turningLeft = false;
      turnStep = 0;
      break;
    case -3: 
      activeUnit = ((short)(activeUnit - 1));
      if (activeUnit < 0) {
        activeUnit = 2;
      }
      turnStep = 0;
      turningLeft = true;
      break;
    case -6: 
    case 53: 
      // Only a joined member (column 0 equal to 1) opens the stats screen. For others the key is
      // dropped.
      if (partyStats[activeUnit][0] == 1) {
        subScreen = 1;
      }
      break;
    case -7: 
      nextState = 0;
      break;
    }
    command = 8888;
  }

	/**
	 * Draws three tabs that slide over tabSlideStep steps 0 to 3 into a resting layout. With either
	 * layoutMode, at step 3 the first tab is at (67, baseY), the second at (34, baseY - 30) and
	 * the third at (100, baseY - 30). layoutMode 1 follows a right press, 0 a left press.
	 */
	private void drawTabs(Graphics g, String first, String second, String third, int baseY)
	  {
	    if (this.layoutMode != 0)
	    {
	      // Each tab starts, at step 0, on another tab's resting spot, so the rotation looks
	      // continuous. Here the first tab starts at (34, baseY - 30), the second at (100, baseY -
	      // 30) and the third at (67, baseY).
	      drawPanel(g, 
	        34 + this.tabSlideStep * 11, 
	        baseY - 30 + 10 * this.tabSlideStep, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        first, 
	        34 + this.tabSlideStep * 11 + 3 + 3, 
	        baseY - 30 + 10 * this.tabSlideStep + 2, 
	        20);

	      drawPanel(g, 
	        100 - this.tabSlideStep * 22, 
	        baseY - 30, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        second, 
	        100 - this.tabSlideStep * 22 + 3 + 3, 
	        baseY - 30 + 2, 
	        20);

	      drawPanel(g, 
	        67 + this.tabSlideStep * 11, 
	        baseY - 10 * this.tabSlideStep, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        third, 
	        67 + this.tabSlideStep * 11 + 3 + 3, 
	        baseY - 10 * this.tabSlideStep + 2, 
	        20);
	    }
	    else
	    {
	      // The opposite rotation: the first tab starts at (100, baseY - 30), the second at (67,
	      // baseY) and the third at (34, baseY - 30).
	      drawPanel(g, 
	        100 - this.tabSlideStep * 11, 
	        baseY - 30 + 10 * this.tabSlideStep, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        first, 
	        100 - this.tabSlideStep * 11 + 3 + 3, 
	        baseY - 30 + 10 * this.tabSlideStep + 2, 
	        20);

	      drawPanel(g, 
	        67 - this.tabSlideStep * 11, 
	        baseY - 10 * this.tabSlideStep, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        second, 
	        67 - this.tabSlideStep * 11 + 3 + 3, 
	        baseY - 10 * this.tabSlideStep + 2, 
	        20);

	      drawPanel(g, 
	        34 + this.tabSlideStep * 22, 
	        baseY - 30, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        third, 
	        34 + this.tabSlideStep * 22 + 3 + 3, 
	        baseY - 30 + 2, 
	        20);
	    }
	  }

	  /**
	   * Stats screen for activeUnit. It shows the current and maximum pairs, experience and combat
	   * values, the three sliding tabs and a three-frame animated icon. Left and right rotate the
	   * tabs, and confirm opens the tab in front.
	   */
	  private void drawStatsScreen(Graphics g) {
	    // tabSlideStep is incremented every frame below, so this clamp holds the tabs at rest once
	    // the slide ends.
	    if (this.tabSlideStep >= 3) {
	      this.tabSlideStep = 3;
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);

	    g.drawImage(this.bgImage, 0, 0, 20);

	    drawSoftKeyBar(g, "确定", "返回");
	    drawPanel(g, 11, 28, 154, 94, 6954256, true);
	    drawPanel(g, 14, 31, 148, 88, 6954256, true);
	    drawPanel(g, 33, 6, 94, 37, 6954256, true);
	    drawPanel(g, 36, 9, 88, 31, 6954256, true);

	    // portrait frames are laid out side by side in one image
	    g.setClip(37, 10, 30, 30);
	    // Member 0 uses the first portrait cell. Members 1 and 2 are shifted so that cells 6 and 7
	    // (180 and 210 pixels in) fall inside the 30-pixel clip.
	    switch (this.activeUnit) {
	    case 0:
	      g.drawImage(this.iconImage, 37, 10, 20);
	      break;
	    case 1:
	      g.drawImage(this.iconImage, -143, 10, 20);
	      break;
	    case 2:
	      g.drawImage(this.iconImage, -173, 10, 20);
	    }

	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setColor(15638099);
	    g.drawString(this.partyNames[this.activeUnit], 72, 17, 20);
	    g.drawString("体力", 18, 48, 20);
	    g.drawString("法力", 18, 66, 20);
	    g.drawString("经验", 18, 84, 20);
	    g.drawString("攻击", 18, 102, 20);
	    g.drawString("等级", 105, 48, 20);
	    g.drawString("敏捷", 105, 66, 20);
	    g.drawString("防御", 105, 84, 20);
	    g.drawString("武术", 105, 102, 20);
	    g.drawString(
	      this.partyStats[this.activeUnit][2] + 
	      "/" + 
	      this.partyStats[this.activeUnit][4], 
	      93, 
	      48, 
	      24);
	    g.drawString(
	      this.partyStats[this.activeUnit][3] + 
	      "/" + 
	      this.partyStats[this.activeUnit][5], 
	      93, 
	      66, 
	      24);
	    g.drawString(Integer.toString(this.partyExp[this.activeUnit]), 93, 84, 24);
	    g.drawString(
	      Integer.toString(this.partyStats[this.activeUnit][6]), 
	      93, 
	      102, 
	      24);
	    g.drawString(
	      Integer.toString(this.partyStats[this.activeUnit][1]), 
	      158, 
	      48, 
	      24);
	    g.drawString(Integer.toString(this.partyStats[this.activeUnit][8]), 
	      158, 
	      66, 
	      24);
	    g.drawString(Integer.toString(this.partyStats[this.activeUnit][7]), 
	      158, 
	      84, 
	      24);
	    g.drawString(Integer.toString(this.partyStats[this.activeUnit][9]), 
	      158, 
	      102, 
	      24);

	    // The tabs are drawn by each pass with the same arguments, so the passes only repeat the
	    // same picture.
	    for (this.menuIndex = 0; this.menuIndex < 3; this.menuIndex += 1) {
	      if (this.tabIndex == 0)
	        drawTabs(g, "装备", "武功", "物品", 160);
	      else if (this.tabIndex == 1)
	        drawTabs(g, "物品", "装备", "武功", 160);
	      else {
	        drawTabs(g, "武功", "物品", "装备", 160);
	      }
	    }
	    // The icon cycles through three cells. The clip is 24 pixels wide, and the image offsets
	    // 75, 50 and 27 show cells that start 0, 25 and 48 pixels into it.
	    if (this.fireconFrame >= 3) {
	      this.fireconFrame = 0;
	    }
	    g.setClip(75, screenHeight - 33 - 8, 24, 33);
	    switch (this.fireconFrame) {
	    case 0:
	      g.drawImage(this.fireconImage, 75, screenHeight - 33 - 8, 20);
	      break;
	    case 1:
	      g.drawImage(this.fireconImage, 50, screenHeight - 33 - 8, 20);
	      break;
	    case 2:
	      g.drawImage(this.fireconImage, 27, screenHeight - 33 - 8, 20);
	      break;
	    case 3:
	      g.drawImage(this.fireconImage, 0, screenHeight - 33 - 8, 20);
	    }

	    this.fireconFrame = (byte)(this.fireconFrame + 1);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    this.tabSlideStep = (byte)(this.tabSlideStep + 1);

	    // The right soft key returns to the party ring.
	    switch (this.command) {
	    case -7:
	      this.subScreen = 0;
	      break;
	    case -4:
	      this.layoutMode = 1;
	      this.tabSlideStep = 0;
	      // Right steps tabIndex down and left steps it up, both modulo 3, and the slide restarts
	      // from 0. An out-of-range tabIndex just drops the key.
	      switch (this.tabIndex) {
	      case 1:
	        this.tabIndex = 0;
	        break;
	      case 2:
	        this.tabIndex = 1;
	        break;
	      case 0:
	        this.tabIndex = 2;
	        break;
	      default:
	        this.command = 8888;
	        return;
	      }
	      break;
	    case -3:
	      this.layoutMode = 0;
	      this.tabSlideStep = 0;
	      switch (this.tabIndex) {
	      case 2:
	        this.tabIndex = 0;
	        break;
	      case 0:
	        this.tabIndex = 1;
	        break;
	      case 1:
	        this.tabIndex = 2;
	        break;
	      default:
	        this.command = 8888;
	        return;
	      }
	      break;
	    case -6:
	    case 53:
	      // The chosen tab is the one passed first to drawTabs for the current tabIndex.
	      switch (this.tabIndex) {
	      case 2:
	        this.subScreen = 5;
	        break;
	      case 1:
	        this.subScreen = 3;
	        break;
	      case 0:
	        this.subScreen = 2;
	        break;
	      default:
	        this.command = 8888;
	        return;
	      }
	      break;
	    }

	    this.command = 8888;
	  }

	  /**
	   * Equipment screen. The top shows the three slots of activeUnit and the bottom lists up to
	   * three owned equipment items. Confirm first moves focus to the list, then swaps the chosen
	   * item into the selected slot.
	   */
	  private void drawEquipScreen(Graphics g) {
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.drawImage(this.bgImage, 0, 0, 20);
	    drawSoftKeyBar(g, "确定", "返回");
	    drawPanel(g, 10, 5, 156, 180, 6954256, true);
	    drawPanel(g, 12, 41, 152, 59, 6954256, true);
	    drawPanel(g, 12, 103, 152, 79, 6954256, true);
	    drawPanel(g, 12, 8, 152, 30, 6954256, true);

	    g.setClip(18, 8, 30, 30);
	    switch (this.activeUnit) {
	    case 0:
	      g.drawImage(this.iconImage, 18, 8, 20);
	      break;
	    case 1:
	      g.drawImage(this.iconImage, -162, 8, 20);
	      break;
	    case 2:
	      g.drawImage(this.iconImage, -192, 8, 20);
	    }

	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setColor(15638099);
	    g.drawString(this.partyNames[this.activeUnit], 83, 18, 20);

	    // Slot rows are 18 pixels apart. Each shows the slot name, the equipped item's name and
	    // its effect text on the right.
	    int slotOffset = 0;
	    this.menuIndex = 0;
	    for (; this.menuIndex < 3; this.menuIndex += 1) {
	      g.setColor(15638099);
	      // In equipFocus 0, slotCursor picks one of the three slots (stats 20 to 22). In
	      // equipFocus 1, equipCursor and equipScroll move over the inventory list.
	      if (this.menuIndex == this.slotCursor) {
	        g.setColor(255, 255, 231);
	      }
	      g.drawString(this.bodyPartNames[this.menuIndex], 20, 
	        53 + slotOffset - 8, 20);

	      // A slot value of 0 or less means the slot is empty.
	      this.enemyIndex = this.partyStats[this.activeUnit][(20 + this.menuIndex)];
	      if (this.enemyIndex <= 0) {
	        g.drawString("无", 45, 53 + slotOffset - 8, 20);
	      } else {
	        g.drawString(this.itemNames[this.enemyIndex][0], 45, 53 + slotOffset - 8, 20);

	        g.drawString(this.itemNames[this.enemyIndex][1], 162, 53 + slotOffset - 8, 24);
	      }

	      slotOffset += 18;
	    }

	    int listY = 108;
	    g.setColor(15638099);
	    g.drawString("装备名", 19, listY, 20);
	    g.drawString("属性", 94, listY, 20);
	    g.drawString("数量", 162, listY, 24);
	    g.drawLine(12, listY + 17, 164, listY + 17);
	    listY += 20;

	    for (this.menuIndex = 0; this.menuIndex < 3; this.menuIndex += 1) {
	      g.setColor(15638099);
	      // Lists owned items from 12 to 45, so the list can also reach row 45. Anything from 35
	      // up is shown as the unequip entry, and the list ends after it.
	      this.enemyIndex = findOwnedItem(this.equipScroll + this.menuIndex, 12, 45);
	      if (this.enemyIndex < 0) {
	        break;
	      }
	      if (this.enemyIndex > 34) {
	        this.enemyIndex = 45;
	      }
	      if ((this.menuIndex == this.equipCursor) && (this.equipFocus == 1)) {
	        g.setColor(255, 255, 231);
	      }

	      g.drawString(this.itemNames[this.enemyIndex][0], 19, listY, 20);
	      g.drawString(this.itemNames[this.enemyIndex][1], 94, listY, 20);

	      // The unequip entry has no count, so the list stops after drawing its name.
	      if (this.enemyIndex == 45) break;
	      g.drawString(Integer.toString(this.itemCounts[this.enemyIndex][0]), 162, listY, 24);

	      listY += 18;
	    }

	    // The right soft key returns to the stats screen on the map, or to nextState 1 elsewhere,
	    // and resets every cursor.
	    switch (this.command) {
	    case -7:
	      if (this.screenState == 2)
	        this.subScreen = 1;
	      else {
	        this.nextState = 1;
	      }

	      this.slotCursor = 0;
	      this.equipFocus = 0;
	      this.equipScroll = 0;
	      this.equipCursor = 0;
	      break;
	    case -6:
	    case 53:
	      switch (this.equipFocus) {
	      case 0:
	        this.equipFocus = 1;

	        break;
	      case 1:
	        String message = this.partyNames[this.activeUnit];
	        this.enemyIndex = this.partyStats[this.activeUnit][(20 + this.slotCursor)];
	        // The chosen item is looked up only among 12 to 34. A position past the owned
	        // equipment gives -1, which becomes 45, the unequip choice.
	        this.count = findOwnedItem(this.equipScroll + this.equipCursor, 12, 34);
	        if (this.count < 0) {
	          this.count = 45;
	        }

	        // each slot only accepts its own kind of equipment
	        if (((((this.count < 19) || (this.count > 23)) && (this.count != 29) && (this.count != 32) && (this.count != 33)) || (this.slotCursor != 0))
	          && ((((this.count < 12) || (this.count > 18)) && (this.count != 28) && (this.count != 31)) || (this.slotCursor != 1))
	          && ((((this.count < 24) || (this.count > 27)) && (this.count != 30) && (this.count != 34)) || (this.slotCursor != 2))
	          && (this.count != 45))
	        {
	          // A rejected item leaves the slot untouched. With count and enemyIndex at -1,
	          // neither the removal nor the equip step below runs, and only the message is shown.
	          message = this.itemNames[this.count][0] + "不能装在此位置！";
	          this.count = -1;
	          this.enemyIndex = -1;
	        }
	        // Whatever the slot holds is taken off first: its bonus is removed with state -1, one
	        // is returned to the inventory and the slot is emptied.
	        if (this.enemyIndex >= 12) {
	          applyEquipBonus((byte)this.activeUnit, (byte)this.partyStats[this.activeUnit][(20 + this.slotCursor)], (byte)-1);

	          this.itemCounts[this.partyStats[this.activeUnit][(20 + this.slotCursor)]][0] += 1;
	          message = message + "卸下" + this.itemNames[this.partyStats[this.activeUnit][(20 + this.slotCursor)]][0] + "\n";
	          this.partyStats[this.activeUnit][(20 + this.slotCursor)] = 0;
	        }
	        // The new item's bonus is applied and one is taken from the inventory. Choosing 45
	        // stops after the removal, so the slot stays empty.
	        if ((this.count >= 12) && (this.count != 45)) {
	          applyEquipBonus((byte)this.activeUnit, (byte)this.count, (byte)1);

	          this.itemCounts[this.count][0] -= 1;
	          this.partyStats[this.activeUnit][(20 + this.slotCursor)] = (short)this.count;
	          message = message + "装备上" + this.itemNames[this.count][0];
	        }
	        // The message starts with the member's name and gets an action appended only when
	        // something changed. The length test is meant to skip a message that holds only that
	        // name.
	        if (((this.enemyIndex > 0) || (this.count != 45)) && (
	          (message.length() > 2)))
	          appendText(message, -1);
	        this.slotCursor = 0;
	        this.equipFocus = 0;
	        this.equipScroll = 0;
	        this.equipCursor = 0;
	      }break;
	    // In the list, up first moves the cursor to the top row, then scrolls. Scrolling stops at
	    // the top because findOwnedItem returns -1 for a negative position.
	    case -1:
	      switch (this.equipFocus) {
	      case 0:
	        if (this.slotCursor > 0)
	          this.slotCursor -= 1;
	        break;
	      case 1:
	        if (this.equipCursor > 0)
	          this.equipCursor -= 1;
	        else if (findOwnedItem(this.equipScroll - 1, 12, 34) >= 0)
	          this.equipScroll -= 1;
	        break;
	      }
	      break;
	    case -2:
	      switch (this.equipFocus) {
	      case 0:
	        if (this.slotCursor < 2)
	          this.slotCursor += 1;
	        break;
	      case 1:
	        // The list cursor moves over two rows, after which down scrolls, as long as there is
	        // another owned item at the new position.
	        if ((this.equipCursor < 1) && (findOwnedItem(this.equipScroll + this.equipCursor + 1, 12, 34) >= 0))
	        {
	          this.equipCursor += 1;
	        } else if (findOwnedItem(this.equipScroll + this.equipCursor, 12, 34) >= 0)
	          this.equipScroll += 1;
	        break;
	      }
	      break;
	    case -4:
	    case -3:
	      switchMember();
	    }

	    this.command = 8888;
	  }

	  /**
	   * Adds (state 1) or removes (state -1) an item's bonus. Equipping item 14, with effect 15,
	   * adds 15 to column 6 and 15 / 2 + 1 = 8 to column 9, and removing it subtracts both.
	   */
	  private void applyEquipBonus(byte partyIndex, byte type, byte state)
	  {
	    // Main bonus by item range: 12 to 18 raise column 6, 19 to 23 column 7, and 24 to 27
	    // column 8, each by the item's effect amount.
	    if ((type >= 12) && (type <= 18))
	    {
	      this.partyStats[partyIndex][6] += this.itemCounts[type][1] * state;
	    }
	    if ((type >= 19) && (type <= 23))
	    {
	      this.partyStats[partyIndex][7] += this.itemCounts[type][1] * state;
	    }
	    if ((type >= 24) && (type <= 27))
	    {
	      this.partyStats[partyIndex][8] += this.itemCounts[type][1] * state;
	    }
	    // Some items also pick a second column for half their effect plus one, applied at the end.
	    this.bonusStat = -1;
	    switch (type) {
	    case 13:
	    case 14:
	    case 15:
	    case 22:
	    case 26:
	      this.bonusStat = 9;
	      break;
	    case 16:
	    case 17:
	    case 18:
	    case 23:
	      this.bonusStat = 8;
	      break;
	    case 25:
	      this.bonusStat = 7;
	      break;
	    case 28:
	    case 29:
	    case 30:
	    case 31:
	      // Upgrade items 28 to 31 add effect times current level to columns 6 to 9, and 32 adds
	      // it to column 4. With effect 3 at level 2, equipping adds 6 and removing later takes
	      // away effect times the level at that time.
	      this.partyStats[partyIndex][6 + type - 28] += this.itemCounts[type][1] * this.itemCounts[(46 + type - 28)][1] * state;
	      break;
	    case 32:
	      this.partyStats[partyIndex][4] += this.itemCounts[type][1] * this.itemCounts[(46 + type - 28)][1] * state;
	      break;
	    }

	    if (this.bonusStat >= 0) {
	      this.partyStats[partyIndex][this.bonusStat] = (short)(this.partyStats[partyIndex][this.bonusStat] + (this.itemCounts[type][1] / 2 + 1) * state);
	    }
	  }

	  /**
	   * Item screen for activeUnit. It lists up to four owned items, usable ones (ids 0 to 11)
	   * first and then ids 35 to 39, and shows the selected item's description. Confirm uses the
	   * item on the map or reserves it for battle.
	   */
	  private void drawItemScreen(Graphics g) {
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.drawImage(this.bgImage, 0, 0, 20);
	    drawSoftKeyBar(g, "确定", "返回");

	    drawPanel(g, 15, 4, 148, 178, 6954256, true);
	    drawPanel(g, 18, 40, 142, 77, 6954256, true);
	    drawPanel(g, 18, 120, 142, 59, 6954256, true);
	    drawPanel(g, 18, 7, 142, 30, 6954256, true);

	    g.setClip(18, 7, 30, 30);
	    switch (this.activeUnit) {
	    case 0:
	      g.drawImage(this.iconImage, 18, 7, 20);
	      break;
	    case 1:
	      g.drawImage(this.iconImage, -162, 7, 20);
	      break;
	    case 2:
	      g.drawImage(this.iconImage, -192, 7, 20);
	    }

	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setColor(15638099);
	    g.drawString(this.partyNames[this.activeUnit], 83, 17, 20);
	    int lineY = 44;
	    this.menuIndex = 0;
	    for (; this.menuIndex < 4; this.menuIndex += 1) {
	      // usable items come first, quest items follow them in the list
	      this.enemyIndex = findOwnedItem(this.itemScroll + this.menuIndex, 0, 11);
	      // Positions past the usable items (ids 0 to 11) carry on into ids 35 to 39, offset by
	      // the number of owned usable items. With 5 of them, position 6 is looked up as 1 in 35
	      // to 39.
	      if (this.enemyIndex < 0) {
	        this.enemyIndex = (this.itemScroll + this.menuIndex - countOwnedItems(0, 11));
	        this.enemyIndex = findOwnedItem(this.enemyIndex, 35, 39);
	        if (this.enemyIndex < 0) {
	          break;
	        }
	      }
	      g.setColor(15638099);
	      if (this.menuIndex == this.itemCursor) {
	        if (this.enemyIndex >= 35)
	          drawWrappedText(g, "<任务物品>\n" + this.itemNames[this.enemyIndex][1], 25, 123, 0, 3, 8);
	        else {
	          drawWrappedText(g, this.itemNames[this.enemyIndex][1], 25, 123, 0, 3, 8);
	        }
	        g.setColor(255, 255, 231);
	      }

	      g.drawString(this.itemNames[this.enemyIndex][0], 23, lineY, 20);

	      // Count drawn right-aligned (anchor 24, TOP | RIGHT) at x 151.
	      g.drawString(Integer.toString(this.itemCounts[this.enemyIndex][0]), 151, lineY, 24);
	      lineY += 18;
	    }
	    switch (this.command) {
	    case -4:
	    case -3:
	      switchMember();
	      break;
	    case -2:
	      // The cursor moves over four rows, then down scrolls instead. Scrolling continues past
	      // the usable items into the 35 to 39 range while entries remain.
	      if ((this.itemCursor < 3) && (findOwnedItem(this.itemScroll + this.itemCursor + 1, 0, 11) >= 0))
	      {
	        this.itemCursor += 1;
	        break;
	      }if (findOwnedItem(this.itemScroll + this.itemCursor + 1, 0, 11) >= 0)
	      {
	        this.itemScroll += 1;
	      } else {
	        this.enemyIndex = (this.itemScroll + this.itemCursor + 1 - countOwnedItems(0, 11));
	        this.enemyIndex = findOwnedItem(this.enemyIndex, 35, 39);
	        if (this.enemyIndex >= 0) {
	          this.itemScroll += 1;
	        }
	      }break;
	    case -1:
	      if (this.itemCursor > 0) {
	        this.itemCursor -= 1;
	      } else if (findOwnedItem(this.itemScroll - 1, 0, 11) >= 0)
	      {
	        this.itemScroll -= 1;
	      } else {
	        this.enemyIndex = (this.itemScroll - 1 - countOwnedItems(0, 11));
	        this.enemyIndex = findOwnedItem(this.enemyIndex, 35, 39);
	        if (this.enemyIndex >= 0)
	          this.itemScroll -= 1;
	      }
	      break;
	    case -7:
	      if (this.screenState == 2)
	        this.subScreen = 1;
	      else {
	        this.nextState = 1;
	      }
	      this.itemScroll = 0;
	      this.itemCursor = 0;
	      break;
	    case -6:
	    case 53:
	      // Only usable items can be chosen. A position that falls on the 35 to 39 entries gives
	      // -1, and the key is dropped.
	      this.actionCode = (byte)findOwnedItem(this.itemScroll + this.itemCursor, 0, 11);
	      if (this.actionCode < 0) {
	        this.command = 8888;
	        return;
	      }
	      // On the map the item acts at once on activeUnit. In battle it moves to target
	      // selection, and selectNextUnit takes it from the stock after a target is confirmed.
	      if (this.screenState == 2)
	      {
	        applyItemEffect(this.actionCode, (byte)this.activeUnit);
	        this.itemCounts[this.actionCode][0] -= 1;
	        appendText(this.partyNames[this.activeUnit] + "使用了一个" + this.itemNames[this.actionCode][0], -1);
	      }
	      else
	      {
	        this.nextState = 4;
	        // If this was the last one, the list is reset to the top so it does not point past the
	        // shorter list.
	        if (this.itemCounts[this.actionCode][0] - 1 <= 0) {
	          this.itemScroll = 0;
	          this.itemCursor = 0;
	        }
	      }
	      if (this.itemCounts[this.actionCode][0] <= 0) {
	        this.itemScroll = 0;
	        this.itemCursor = 0;
	      }
	    }
	    this.command = 8888;
	  }

	  /**
	   * Applies an item to one member. 0 to 2 add to column 2 and 3 to 5 to column 3, both capped
	   * at columns 4 and 5. 6 to 11 add to columns 4 to 9. Item 6, with effect 4, raises column 4
	   * by 4.
	   */
	  private void applyItemEffect(byte type, byte partyIndex)
	  {
	    if ((type >= 0) && (type <= 2))
	    {
	      this.partyStats[partyIndex][2] += this.itemCounts[type][1];
	    }
	    if ((type >= 3) && (type <= 5))
	    {
	      this.partyStats[partyIndex][3] += this.itemCounts[type][1];
	    }
	    // The caps are applied before the range 6 to 11 is handled, so raising a maximum does not
	    // also fill the current value.
	    if (this.partyStats[partyIndex][2] > this.partyStats[partyIndex][4])
	    {
	      this.partyStats[partyIndex][2] = this.partyStats[partyIndex][4];
	    }if (this.partyStats[partyIndex][3] > this.partyStats[partyIndex][5])
	    {
	      this.partyStats[partyIndex][3] = this.partyStats[partyIndex][5];
	    }if ((type >= 6) && (type <= 11))
	      this.partyStats[partyIndex][type - 2] += this.itemCounts[type][1];
	  }

	/**
	 * Skill list for activeUnit. A skill appears only when its column 23 + i is above 0. On the
	 * map it can only be browsed. In battle confirm checks the cost and moves to target selection.
	 */
	private void drawSkillMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(bgImage, 0, 0, 20);
		if (screenState == 2)
		{
			drawSoftKeyBar(graphics, "", "\u8fd4\u56de");
		}
		else if (screenState == 3)
		{
			drawSoftKeyBar(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
		}
		drawPanel(graphics, 15, 38, 148, 146, 6954256, true);
		drawPanel(graphics, 18, 41, 142, 74, 6954256, true);
		drawPanel(graphics, 18, 118, 142, 63, 6954256, true);
		drawPanel(graphics, 44, 15, 94, 37, 6954256, true);
		drawPanel(graphics, 47, 18, 88, 31, 6954256, true);
		graphics.setClip(48, 19, 30, 30);
		switch (activeUnit)
		{
			case 0:
				graphics.drawImage(iconImage, 48, 19, 20);
				break;
			case 1:
				graphics.drawImage(iconImage, -132, 19, 20);
				break;
			case 2:
				graphics.drawImage(iconImage, -162, 19, 20);
				break;
			default:
				break;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(15638099);
		graphics.drawString(partyNames[activeUnit], 83, 26, 20);
		int lineY = 58;
		for (menuIndex = 0; menuIndex < 3; menuIndex++)
		{
			graphics.setColor(15638099);
			// Unlearned skills take no row, so the rows after them move up 18 pixels.
			if (partyStats[activeUnit][23 + menuIndex] > 0)
			{
				if (skillCursor == menuIndex)
				{
					drawWrappedText(graphics, skillTexts[activeUnit][(skillCursor << 1) + 1], 26, 124, 0, 3, 8);
					graphics.setColor(255, 255, 231);
				}
				graphics.drawString(skillTexts[activeUnit][menuIndex << 1], 26, lineY, 20);
				lineY += 18;
			}
		}
		switch (command)
		{
			case -7:
				skillCursor = 0;
				if (screenState == 2)
				{
					subScreen = 1;
					break;
				}
				nextState = 1;
				break;
			case -6:
			case 53:
				actionCode = (byte) (23 + skillCursor);
				// Columns 26 to 28 hold the cost of skills 23 to 25, so the cost of actionCode is
				// at actionCode + 3 and is compared with column 3.
				if (screenState != 2 && partyStats[activeUnit][actionCode] > 0)
				{
					// not enough stamina for the chosen skill
					if (partyStats[activeUnit][3] < partyStats[activeUnit][actionCode + 3])
					{
						appendText("\u7cbe\u529b\u4e0d\u8db3", -1);
						command = 8888;
						return;
					}
					nextState = 4;
					skillCursor = 0;
					break;
				}
				return;
			case -4:
			case -3:
				switchMember();
				break;
			case -2:
				// Down moves only onto a learned skill, so the cursor stops before the first gap.
				if (skillCursor < 2 && partyStats[activeUnit][23 + skillCursor + 1] > 0)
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
	private int findOwnedItem(int nth, int from, int to)
	{
		int count = 0;
		if (nth < 0)
		{
			return -1;
		}
		// Uses the shared colIndex, so it must not be called from inside a loop over colIndex. Bounds
		// are inclusive: for counts 0,2,0,5 from index 0, nth 1 returns 3.
		for (colIndex = from; colIndex <= to; colIndex++)
		{
			if (count == nth && itemCounts[colIndex][0] > 0)
			{
				return colIndex;
			}
			if (itemCounts[colIndex][0] > 0)
			{
				count++;
			}
		}
		return -1;
	}

	/**
	 * Counts the entries from..to, inclusive, whose column 0 is positive. This overwrites the
	 * shared colIndex.
	 */
	private int countOwnedItems(int from, int to)
	{
		int count = 0;
		for (colIndex = from; colIndex <= to; colIndex++)
		{
			if (itemCounts[colIndex][0] > 0)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Fills a box and draws its border, with light corner ticks when decorated or a grey outline
	 * otherwise. It resets the clip to the full screen first, so callers that need a clip must set
	 * it again afterwards.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean decorated)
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
		// For down and up, the camera follows while it stays inside the map and the hero is far
		// enough from the board edge. For right and left, 0 means the board stays still at the map
		// edge. Any other facing returns -1.
		switch (facing)
		{
			case 1:
				if (boardBottom <= mapHeight && (boardY >= 0 || anchorY - boardY >= offsetY + 1))
				{
					return 3;
				}
				return 2;
			case 2:
				if (boardY >= 0 && anchorY - boardY <= offsetY + 1)
				{
					return 3;
				}
				return 2;
			case 3:
				if (boardX < 0 && anchorX - boardX < offsetX + 1 || boardRight > mapWidth)
				{
					return 0;
				}
				return 1;
			case 4:
				if (boardX >= 0 && anchorX - boardX <= offsetX + 1)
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
		// Near an edge the map stays put at -16 and paintOverlay moves the hero by walkOffsetX
		// instead.
		if (scrollMode() == 0)
		{
			curLeft = -16;
		}
		if (scrollMode() == 2)
		{
			curTop = -16;
		}
		drawX = curLeft;
		drawY = curTop;
		// Covers the rows from boardTop up to boardBottom, exclusive, in 16-pixel steps, starting
		// each row again at curLeft.
		for (cellY = boardTop; cellY < boardBottom; cellY++)
		{
			for (cellX = boardLeft; cellX < boardRight; cellX++)
			{
				graphics.setClip(drawX, drawY, 16, 16);
				// Cells outside the map are filled black. This is how the board shows past the map
				// edges and around maps smaller than the screen.
				if (cellX >= 0 && cellY >= 0 && cellX < mapWidth && cellY < mapHeight)
				{
					// Splits a tile number into a sheet row and column. With 8 columns, tile 13 is
					// row 1, column 5, drawn at drawX-80, drawY-16, so the 16x16 clip shows only
					// that cell.
					tileRow = tileLayer[cellX][cellY] / tilesPerRow;
					tileCol = tileLayer[cellX][cellY] - tileRow * tilesPerRow;
					// Tile values are signed bytes, and a negative one is drawn as a black cell.
					if (tileLayer[cellX][cellY] >= 0)
					{
						graphics.drawImage(tileImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
					}
					else
					{
						graphics.setColor(0);
						graphics.fillRect(drawX, drawY, 16, 16);
					}
					// An overlay with collision 2 is skipped here, because paintOverlay draws it
					// after the hero so it covers the hero.
					if (overlayLayer[cellX][cellY] >= 0 && collisionLayer[cellX][cellY] != 2)
					{
						tileRow = overlayLayer[cellX][cellY] / tilesPerRow;
						tileCol = overlayLayer[cellX][cellY] - tileRow * tilesPerRow;
						graphics.drawImage(overlayImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
					}
				}
				else
				{
					graphics.setColor(0);
					graphics.fillRect(drawX, drawY, 16, 16);
				}
				drawX += 16;
			}
			drawX = curLeft;
			drawY += 16;
		}
	}

	private void updateMovement()
	{
		// A step takes four frames of 4 pixels. On the fourth the hero's cell changes, the camera
		// may move, and then an object under the hero or a random encounter is checked.
		if (walkState == 2)
		{
			walkStep++;
			switch (facing)
			{
				case 1:
					walkOffsetY += 4;
					break;
				case 2:
					walkOffsetY -= 4;
					break;
				case 3:
					walkOffsetX += 4;
					break;
				case 4:
					walkOffsetX -= 4;
					break;
				default:
					break;
			}
			// one tile walked
			if (walkStep >= 4)
			{
				// Only walkOffsetX is cleared here; the case for each facing clears the offset it
				// moved.
				walkStep = 0;
				walkState = 1;
				walkOffsetX = 0;
				switch (facing)
				{
					case 1:
						// scrollMode is read before the player's position changes, so it judges
						// the tile the step started from. Moving the camera after anchorY changes
						// would alter that test.
						if (scrollMode() == 3)
						{
							boardY++;
						}
						anchorY++;
						walkOffsetY = 0;
						break;
					case 2:
						if (scrollMode() == 3)
						{
							boardY--;
						}
						anchorY--;
						walkOffsetY = 0;
						break;
					case 3:
						if (scrollMode() == 1)
						{
							boardX++;
						}
						anchorX++;
						walkOffsetX = 0;
						break;
					case 4:
						if (scrollMode() == 1)
						{
							boardX--;
						}
						anchorX--;
						walkOffsetX = 0;
						break;
					default:
						break;
				}
				// Objects of kind 1 trigger when stepped on. Kind 0 objects react to the confirm
				// key below.
				objectIndex = findObjectAt(anchorX, anchorY, 1);
				if (objectIndex != -1)
				{
					objects[objectIndex].activate(this, null);
				}
				else if (rollChance(encounterSteps))
				{
					// One to three enemies, or one to two on levels 2 and 3, each drawn from the
					// first enemyKindCount entries of enemyIds.
					count = Math.abs(random.nextInt()) % (currentLevel != 2 && currentLevel != 3 ? 3 : 2) + 1;
					resetBattle();
					escapeTried = false;
					for (menuIndex = 0; menuIndex < count; menuIndex++)
					{
						enemyIndex = Math.abs(random.nextInt()) % enemyKindCount;
						addEnemy(enemyIds[enemyIndex]);
					}
					startBattle();
					return;
				}
			}
		}
		// A direction key turns the hero even when the next cell is blocked. The key is not
		// cleared, so holding it keeps walking until keyReleased sets command back to 8888.
		if (walkStep == 0)
		{
			switch (command)
			{
				case -4:
					if (isWalkable(anchorX + 1, anchorY))
					{
						walkOffsetX = 0;
						walkState = 2;
					}
					// The return skips the command reset, which is what lets a held direction
					// start the next step as soon as this one ends.
					facing = 3;
					return;
				case -3:
					if (isWalkable(anchorX - 1, anchorY))
					{
						walkOffsetX = 0;
						walkState = 2;
					}
					facing = 4;
					return;
				case -2:
					if (isWalkable(anchorX, anchorY + 1))
					{
						walkOffsetY = 0;
						walkState = 2;
					}
					facing = 1;
					return;
				case -1:
					if (isWalkable(anchorX, anchorY - 1))
					{
						walkOffsetY = 0;
						walkState = 2;
					}
					facing = 2;
					return;
				case 53:
				{
					// interact with the tile the player faces
					short facingX = anchorX;
					short facingY = anchorY;
					switch (facing)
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
		// Levels 5, 8 and 9 draw their own background instead of fightBackImage.
		if (currentLevel != 5 && currentLevel != 8 && currentLevel != 9)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(fightBackImage, 0, 0, 20);
			return;
		}
		drawBlockMap(graphics);
	}

	public final void resetBattle()
	{
		// Starts as if escape was already tried, which selects limitedBattleMenuItems. The random
		// encounter in updateMovement clears the flag after calling this.
		escapeTried = true;
		escaped = false;
		escapeTimer = 0;
		for (menuIndex = 0; menuIndex < 6; menuIndex++)
		{
			turnOrder[menuIndex] = 0;
		}
		for (menuIndex = 0; menuIndex < 3; menuIndex++)
		{
			for (colIndex = 0; colIndex < 2; colIndex++)
			{
				battleActions[menuIndex][colIndex] = 0;
			}
		}
		for (menuIndex = 0; menuIndex < 3; menuIndex++)
		{
			for (colIndex = 0; colIndex < 6; colIndex++)
			{
				enemyStats[menuIndex][colIndex] = 0;
			}
		}
	}

	/**
	 * Fills the first slot whose column 0 is below 3 with the kind id and its four base values
	 * from enemyData. When all three slots are taken the enemy is ignored.
	 */
	public final void addEnemy(int enemyId)
	{
		for (menuIndex = 0; menuIndex < 3; menuIndex++)
		{
			if (enemyStats[menuIndex][0] < 3)
			{
				enemyStats[menuIndex][0] = (short) enemyId;
				for (colIndex = 1; colIndex < 5; colIndex++)
				{
					enemyStats[menuIndex][colIndex] = enemyData[enemyId][colIndex - 1];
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
			menuIndex = 0;
			colIndex = 0;
			while (menuIndex < 3)
			{
				// Members are included when they have joined, whatever their current column 2.
				// Enemies only while their column 1 is above 0.
				if (partyStats[menuIndex][0] > 0)
				{
					turnOrder[colIndex++] = (byte) menuIndex;
				}
				menuIndex++;
			}
			for (menuIndex = 0; menuIndex < 3; menuIndex++)
			{
				if (enemyStats[menuIndex][1] > 0)
				{
					turnOrder[colIndex++] = (byte) (menuIndex + 10);
				}
			}
			turnCount = (byte) colIndex;
		}
		// Sorts from start onwards, fastest first. Speeds 1, 3, 2 end up as 3, 2, 1. Members are
		// read from column 8 and enemies from enemyStats column 4. A start above 0 re-sorts only
		// the turns still to come.
		for (menuIndex = start; menuIndex < turnCount; menuIndex++)
		{
			for (colIndex = start; colIndex < turnCount; colIndex++)
			{
				short speedI;
				if (turnOrder[menuIndex] < 3)
				{
					speedI = partyStats[turnOrder[menuIndex]][8];
				}
				else
				{
					speedI = enemyStats[turnOrder[menuIndex] - 10][4];
				}
				short speedJ;
				if (turnOrder[colIndex] < 3)
				{
					speedJ = partyStats[turnOrder[colIndex]][8];
				}
				else
				{
					speedJ = enemyStats[turnOrder[colIndex] - 10][4];
				}
				if (speedJ < speedI)
				{
					byte swap = turnOrder[menuIndex];
					turnOrder[menuIndex] = turnOrder[colIndex];
					turnOrder[colIndex] = swap;
				}
			}
		}
	}

	/**
	 * Starts the battle screen from its slide-in. The turn order is built now, from the stats the
	 * enemies were given by addEnemy.
	 */
	public final void startBattle()
	{
		sortTurnOrder(0);
		activeUnit = 0;
		screenState = 3;
		nextState = 0;
		slideStep = 0;
	}

	private void drawBattle(Graphics graphics)
	{
		// Advances the bobbing cycle on every battle frame, whatever the state.
		bobFrame = (bobFrame + 1) % 6;
		switch (nextState)
		{
			case 0:
				// battle screen slides in
				if (slideStep <= 8)
				{
					command = 8888;
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					// The slide-in draws the battle scene 16 pixels lower per remaining frame, 128
					// pixels below at first. The command is cleared so no key acts during the
					// slide.
					graphics.translate(0, (8 - slideStep) * 16);
					drawCommandMenu(graphics);
					slideStep++;
					return;
				}
				// -1 records no action and only selects the first member who can act.
				selectNextUnit((byte) -1, (byte) -1, (byte) 0);
				nextState = 1;
				return;
			case 1:
				drawCommandMenu(graphics);
				return;
			case 2:
				drawBattleItemSelect(graphics);
				return;
			case 3:
				drawBattleSkillSelect(graphics);
				return;
			case 4:
				drawTargetSelect(graphics);
				return;
			case 5:
				runTurn(graphics);
				return;
			case 6:
				settleBattle();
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
		// Per-mille chance of level * 50 against a number from 0 to 999. Level 1 succeeds on 0 to
		// 50 (about 5 %), and level 20 or more always succeeds.
		if (partyStats[activeUnit][1] * 50 >= Math.abs(random.nextInt()) % 1000)
		{
			return true;
		}
		return false;
	}

	// Leaves the battle for the map, as a successful escape does.
	private void drawBattleExit(Graphics graphics)
	{
		screenState = 2;
		nextState = 0;
	}

	/**
	 * Notice shown while escapeTimer is 5 or less after a failed escape.
	 */
	private void drawEscapeFailed(Graphics graphics)
	{
		drawPanel(graphics, 4, screenHeight / 2, 80, 30, 6954256, true);
		graphics.setColor(15638099);
		graphics.drawString("\u9003\u8dd1\u5931\u8d25!", 10, screenHeight / 2 + 6, 20);
	}

	private void drawCommandMenu(Graphics graphics)
	{
		// Counts frames since the last escape attempt. The attempt resets it.
		escapeTimer++;
		drawBattleBackground(graphics);
		paintUnitGauges(graphics);
		for (menuIndex = 0; menuIndex < 3; menuIndex++)
		{
			if (partyStats[menuIndex][0] > 0)
			{
				paintUnit(graphics, unitPositions[menuIndex][0], unitPositions[menuIndex][1], menuIndex, 0, 0, menuIndex == activeUnit ? 1 : 0);
			}
		}
		for (menuIndex = 0; menuIndex < 3; menuIndex++)
		{
			if (enemyStats[menuIndex][1] > 0)
			{
				paintUnit(graphics, unitPositions[menuIndex + 3][0], unitPositions[menuIndex + 3][1], enemyStats[menuIndex][0], 0, 0, 0);
			}
		}
		// After an escape attempt the menu without the escape entry is shown.
		if (!escapeTried)
		{
			drawBattleMenu(graphics, battleMenuItems);
		}
		else
		{
			drawBattleMenu(graphics, limitedBattleMenuItems);
		}
		if (escapeTried && !escaped && escapeTimer <= 5)
		{
			drawEscapeFailed(graphics);
		}
		switch (command)
		{
			case -6:
			case 53:
				// Once escapeTried is set the menu is limitedBattleMenuItems, with no 逃跑: its fourth
				// entry is 重置.
				switch (escapeTried && battleMenuCursor == 3 ? 4 : battleMenuCursor)
				{
					// Attack aims at the first standing enemy by default. The cursor stays at 10
					// if none is standing.
					case 0:
						nextState = 4;
						actionType = 0;
						targetCursor = 10;
						for (menuIndex = 0; menuIndex < 3; menuIndex++)
						{
							if (enemyStats[menuIndex][1] > 0)
							{
								targetCursor = (byte) (menuIndex + 10);
								break;
							}
						}
						break;
					// An item aims at the first joined member by default.
					case 1:
						nextState = 2;
						actionType = 1;
						targetCursor = 0;
						for (menuIndex = 0; menuIndex < 3; menuIndex++)
						{
							if (partyStats[menuIndex][0] > 0)
							{
								targetCursor = (byte) menuIndex;
								break;
							}
						}
						break;
					case 2:
						nextState = 3;
						actionType = 2;
						targetCursor = 10;
						for (menuIndex = 0; menuIndex < 3; menuIndex++)
						{
							if (enemyStats[menuIndex][1] > 0)
							{
								targetCursor = (byte) (menuIndex + 10);
								break;
							}
						}
						break;
					// Escape is tried once per battle. On success the map resumes at once, and on
					// failure the notice is shown and the menu stays, now without the escape
					// entry.
					case 3:
						escapeTried = true;
						if (tryEscape())
						{
							escaped = true;
							screenState = 2;
							nextState = 0;
							escapeTimer = 0;
						}
						else
						{
							escaped = false;
							escapeTimer = 0;
							nextState = 1;
						}
						battleMenuCursor = 0;
						break;
					case 4:
					{
						// step back to the previous living member and return the item they had reserved
						enemyIndex = activeUnit;
						switch (activeUnit)
						{
							case 1:
								if (partyStats[0][0] > 0 && partyStats[0][2] > 0)
								{
									activeUnit -= 1;
								}
								break;
							case 2:
								if (partyStats[1][0] > 0 && partyStats[1][2] > 0)
								{
									activeUnit -= 1;
									break;
								}
								if (partyStats[0][0] > 0 && partyStats[0][2] > 0)
								{
									activeUnit -= 2;
								}
								break;
							default:
								break;
						}
						// If the cursor moved back, the item that member had reserved in
						// battleActions is returned to itemCounts. A negative entry means nothing
						// was reserved, and 23 and up a skill, which took nothing from the stock.
						if (enemyIndex != activeUnit && battleActions[activeUnit][1] >= 0 && battleActions[activeUnit][1] < 20)
						{
							itemCounts[battleActions[activeUnit][1]][0]++;
						}
						break;
					}
					default:
						break;
				}
				break;
			case -2:
				battleMenuCursor++;
				// With partyStats[1][0] equal to 1 the menu wraps over 5 entries, or 4 once
				// escape was tried. Otherwise it wraps over 4 or 3.
				if (partyStats[1][0] == 1)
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
				if (partyStats[1][0] == 1)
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

    private void drawBattleItemSelect(Graphics graphics) {
        drawItemScreen(graphics);
    }

    private void drawBattleSkillSelect(Graphics graphics) {
        drawSkillMenu(graphics);
    }

    /**
     * Draws the battle with the current target highlighted and moves the cursor. Confirm records
     * the action for activeUnit and moves on to the next member.
     */
    private void drawTargetSelect(Graphics graphics) {
        drawBattleBackground(graphics);
        paintUnitGauges(graphics);
        // Party highlight: 1 marks the active unit in action types 0 and 2, 3 marks targetCursor in
        // type 1.
        for (menuIndex = 0; menuIndex < 3; menuIndex++) {
            if (partyStats[menuIndex][0] > 0) {
                switch (actionType) {
                    case 0:
                    case 2:
                        paintUnit(graphics, unitPositions[menuIndex][0], unitPositions[menuIndex][1],
                                menuIndex, 0, 0,
                                menuIndex == activeUnit ? 1 : 0);
                        break;
                    case 1:
                        paintUnit(graphics, unitPositions[menuIndex][0], unitPositions[menuIndex][1],
                                menuIndex, 0, 0,
                                menuIndex == targetCursor
                                        ? 3
                                        : 0);
                        break;
                }
            }
        }

        // Enemies are drawn by their kind (column 0) at unitPositions rows 3 to 5. Cursor values 10
        // to 12 highlight them.
        for (menuIndex = 0; menuIndex < 3; menuIndex++) {
            if (enemyStats[menuIndex][0] > 0 && enemyStats[menuIndex][1] > 0) {
                switch (actionType) {
                    case 0:
                    case 2:
                        paintUnit(graphics, unitPositions[menuIndex + 3][0],
                                unitPositions[menuIndex + 3][1], enemyStats[menuIndex][0], 0, 0,
                                menuIndex == targetCursor - 10 ? 2 : 0);
                        break;

                    case 1:
                        paintUnit(graphics, unitPositions[menuIndex + 3][0],
                                unitPositions[menuIndex + 3][1], enemyStats[menuIndex][0], 0, 0, 0);
                        break;
                }
            }
        }

        // Up and down step to the next or previous valid slot on the same side, skipping empty
        // ones. Party members count when they have joined, and enemies when their column 1 is
        // above 0.
        switch (command) {
            case -2:
                switch (targetCursor) {
                    case 0:
                        if (partyStats[1][0] > 0) {
                            targetCursor += 1;
                        } else if (partyStats[2][0] > 0) {
                            targetCursor += 2;
                        }
                        break;

                    case 1:
                        if (partyStats[2][0] > 0) {
                            targetCursor += 1;
                        }
                        break;

                    case 10:
                        if (enemyStats[1][1] > 0) {
                            targetCursor += 1;
                        } else if (enemyStats[2][1] > 0) {
                            targetCursor += 2;
                        }
                        break;

                    case 11:
                        if (enemyStats[2][1] > 0) {
                            targetCursor += 1;
                        }
                        break;
                }
                break;

            case -1:
                switch (targetCursor) {
                    case 1:
                        if (partyStats[0][0] > 0) {
                            targetCursor -= 1;
                        }
                        break;

                    case 2:
                        if (partyStats[1][0] > 0) {
                            targetCursor -= 1;
                        } else if (partyStats[0][0] > 0) {
                            targetCursor -= 2;
                        }
                        break;

                    case 11:
                        if (enemyStats[0][1] > 0) {
                            targetCursor -= 1;
                        }
                        break;

                    case 12:
                        if (enemyStats[1][1] > 0) {
                            targetCursor -= 1;
                        } else if (enemyStats[0][1] > 0) {
                            targetCursor -= 2;
                        }
                        break;
                }
                break;

            case -7:
                nextState = 1;
                break;

            default:
                break;

            // Attacks record -1 as the action, and items and skills record actionCode.
            // targetCursor is stored as the target code.
            case -6:
            case 53:
                switch (actionType) {
                    case 0:
                        enemyIndex = -1;
                        break;

                    case 1:
                    case 2:
                        enemyIndex = actionCode;
                        break;
                }
                selectNextUnit((byte) activeUnit, (byte) enemyIndex, targetCursor);
                break;
        }
        command = 8888;

    }

    /**
     * Draws one frame of the current turn per call. actionFrame counts frames within an action, and
     * turnIndex walks turnOrder.
     */
    private void runTurn(Graphics graphics) {
        // All turns of the round are done. The result is checked, and if the battle goes on
        // nextState 0 runs again, skipping the slide because slideStep is already past 8, and
        // picks the first member for a new round.
        if (turnIndex >= turnCount) {
            command = 8888;
            turnIndex = 0;
            nextState = 0;
            activeUnit = 0;
            battleResult = checkBattleStatus();
            if (battleResult == 1 || battleResult == 2) {
                nextState = 6;
            } else if (partyStats[0][20] == 33) {
                partyStats[0][2] = (short) (partyStats[0][2] + itemCounts[33][1] * itemCounts[51][1]);
                if (partyStats[0][2] > partyStats[0][4]) {
                    partyStats[0][2] = partyStats[0][4];
                }
            }

        } else {
            enemyIndex = turnOrder[turnIndex];
            if (enemyIndex < 3) {
                // Target code minus 10 gives the enemy slot. Party targets, used for items, give a
                // negative value.
                colIndex = battleActions[enemyIndex][0] - 10;
                // A member with column 2 at 0 or less, or one revived this round (column 0 equal
                // to 2), loses this turn. Column 0 goes back to 1 so the member can act next
                // round.
                if (partyStats[enemyIndex][2] <= 0 || partyStats[enemyIndex][0] == 2) {
                    partyStats[enemyIndex][0] = 1;
                    turnIndex += 1;
                    return;
                }
                if (autoPlay == 0 && colIndex >= 0) {
                    // If the chosen enemy is already down, the attack moves to the first standing
                    // one. If none stands, the member's turn is skipped.
                    if (enemyStats[colIndex][1] <= 0) {
                        for (menuIndex = 0, colIndex = -1;
                             menuIndex < 3; menuIndex++) {
                            if (enemyStats[menuIndex][1] > 0) {
                                colIndex = menuIndex;
                                battleActions[enemyIndex][0] = (byte) (colIndex + 10);
                                break;
                            }
                        }

                    }
                    if (colIndex == -1) {
                        actionFrame = 0;
                        turnIndex += 1;
                        return;
                    }
                }
            } else {
                colIndex = -1;
                // Enemies that are down lose their turn.
                if (autoPlay == 0 && enemyStats[enemyIndex - 10][1] <= 0) {
                    turnIndex += 1;
                    return;
                }
            }
            // Background pass: every unit except the actor and its target, which the action frames
            // draw themselves.
            drawBattleBackground(graphics);
            for (menuIndex = 0; menuIndex < 3; menuIndex++) {
                if (partyStats[menuIndex][0] > 0 && enemyIndex != menuIndex
                 && enemyTarget != menuIndex) {
                    paintUnit(graphics, unitPositions[menuIndex][0], unitPositions[menuIndex][1], menuIndex,
                            0, 0, 0);
                }
            }

            for (menuIndex = 0; menuIndex < 3; menuIndex++) {
                if (enemyStats[menuIndex][1] > 0 && enemyIndex != menuIndex + 10) {
                    if (menuIndex != colIndex) {
                        paintUnit(graphics, unitPositions[menuIndex + 3][0],
                                unitPositions[menuIndex + 3][1], enemyStats[menuIndex][0], 0, 0, 0);
                    }
                }
            }

            // With autoPlay on, the whole exchange is drawn by drawAttackAnimation. Its target is
            // the enemy slot if one is set, otherwise enemyTarget.
            if (autoPlay == 1) {
                drawAttackAnimation(enemyIndex,
                        colIndex == -1 ? enemyTarget : colIndex, graphics);
                return;
            }
            if (enemyIndex < 3) {
                actionFrame += 1;

                // battleActions[i][1] picks the member's action: -1 is a plain attack, 0 to 19 is an
                // itemCounts row, and 23 and up is a skill.
                if (battleActions[enemyIndex][1] == -1) {
                    // An attack takes four frames: the member steps next to the target, the target
                    // is pushed back with the damage shown, the number rises, and on frame 4 the
                    // damage is applied.
                    switch (actionFrame) {
                        case 1:
                            // Damage is column 6 minus the enemy's column 3, at least 1. Attack 8
                            // against 10 gives 1.
                            actionValue = (short) (partyStats[enemyIndex][6]
                                    - enemyStats[colIndex][3]);
                            if (actionValue <= 0) {
                                actionValue = 1;
                            }

                            activeUnit = (short) enemyIndex;
                            paintUnit(graphics, unitPositions[colIndex + 3][0],
                                    unitPositions[colIndex + 3][1], enemyStats[colIndex][0], 0, 0,
                                    0);
                            paintUnit(graphics, unitPositions[colIndex + 3][0] + 20,
                                    unitPositions[colIndex + 3][1], enemyIndex, 1, 0, 0);
                            break;

                        case 2:
                            paintUnit(graphics, unitPositions[colIndex + 3][0] - 7,
                                    unitPositions[colIndex + 3][1], enemyStats[colIndex][0], 0, 0,
                                    0);
                            paintUnit(graphics, unitPositions[colIndex + 3][0] + 20,
                                    unitPositions[colIndex + 3][1], enemyIndex, 1, 0, 0);
                            graphics.setColor(16711680);
                            graphics.drawString(String.valueOf(actionValue),
                                    unitPositions[colIndex + 3][0] + 8,
                                    unitPositions[colIndex + 3][1] - 28, 20);
                            break;

                        case 3:
                            paintUnit(graphics, unitPositions[colIndex + 3][0],
                                    unitPositions[colIndex + 3][1], enemyStats[colIndex][0], 0, 0,
                                    0);
                            paintUnit(graphics, unitPositions[enemyIndex][0],
                                    unitPositions[enemyIndex][1], enemyIndex, 0, 0, 0);
                            graphics.setColor(16711680);
                            graphics.drawString(String.valueOf(actionValue),
                                    unitPositions[colIndex + 3][0] + 8,
                                    unitPositions[colIndex + 3][1] - 32, 20);
                            break;

                        case 4:
                            paintUnit(graphics, unitPositions[colIndex + 3][0],
                                    unitPositions[colIndex + 3][1], enemyStats[colIndex][0], 0, 0,
                                    0);
                            paintUnit(graphics, unitPositions[enemyIndex][0],
                                    unitPositions[enemyIndex][1], enemyIndex, 0, 0, 0);
                            graphics.setColor(16711680);
                            graphics.drawString(String.valueOf(actionValue),
                                    unitPositions[colIndex + 3][0] + 8,
                                    unitPositions[colIndex + 3][1] - 36, 20);
                            applyAttack(enemyIndex, colIndex, -1);
                            break;
                    }
                }

                // An item takes seven frames of stacked effect arcs over the member, with the
                // amount shown from frame 5 and applied on frame 7.
                if (battleActions[enemyIndex][1] >= 0 && battleActions[enemyIndex][1] <= 19) {
                    paintUnit(graphics, unitPositions[enemyIndex][0], unitPositions[enemyIndex][1],
                            enemyIndex, 0, 0, 0);
                    if (actionFrame % 2 == 0) {
                        graphics.setColor(16777215);
                        graphics.fillArc(unitPositions[enemyIndex][0] - 8,
                                unitPositions[enemyIndex][1] - 20, 8, 8, 0,
                                360);
                    }

                    // Each frame draws up to three neighbouring arc stages, so the arcs appear to
                    // move down the sprite.
                    switch (actionFrame) {
                        case 1:
                            actionValue = itemCounts[battleActions[enemyIndex][1]][1];
                            activeUnit = (short) enemyIndex;
                            drawEffect(graphics, 1, unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            break;

                        case 2:
                            drawEffect(graphics, 1, unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 2, unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            break;

                        case 3:
                            drawEffect(graphics, 1, unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 2,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 3,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            break;

                        case 4:
                            drawEffect(graphics, 2,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 3,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 4,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            break;

                        case 5:
                            drawEffect(graphics, 3,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 4,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 5,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            break;

                        case 6:
                            drawEffect(graphics, 4,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 5,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            break;

                        case 7:
                            drawEffect(graphics, 5,
                                    unitPositions[enemyIndex][0] - 7 + 4,
                                    unitPositions[enemyIndex][1] + 8, 0);
                            break;
                    }
                    if (actionFrame > 4) {
                        graphics.setColor(16711935);
                        graphics.drawString(String.valueOf(actionValue),
                                unitPositions[enemyIndex][0] + 8,
                                unitPositions[enemyIndex][1] - 34 - ((actionFrame - 4) << 1),
                                20);
                    }
                    // The target is activeUnit, which frame 1 set to the acting member, so the
                    // item acts on that member's partyStats row.
                    if (actionFrame >= 7) {
                        applyAttack(enemyIndex, activeUnit, battleActions[enemyIndex][1]);
                    }
                }

                // Attacks and items end here. Only skills, 23 and up, continue below.
                if (battleActions[enemyIndex][1] < 23) {
                    return;
                }

                if (actionFrame == 1) {
                    // Skill damage is power (column skill + 6) times column 9 / 20, less half the
                    // enemy's column 3, at least 4. With the starting values of member 0, 25 * 4 /
                    // 20 = 5, minus 8 >> 1 = 4, gives 1, raised to 4.
                    actionValue = (short) ((partyStats[enemyIndex][battleActions[enemyIndex][1] + 6]
                            * partyStats[enemyIndex][9]) / 20);
                    actionValue -= enemyStats[colIndex][3] >> 1;
                    if (actionValue < 4) {
                        actionValue = 4;
                    }
                }

                paintUnit(graphics, unitPositions[enemyIndex][0], unitPositions[enemyIndex][1], enemyIndex,
                        0, 0, 0);
                if (enemyIndex == 0 || enemyIndex == 1 || enemyIndex == 2) {
                    if (actionFrame % 2 == 1) {
                        graphics.setColor(16777215);
                        graphics.fillArc(unitPositions[enemyIndex][0] - 8,
                                unitPositions[enemyIndex][1] - 20, 8, 8, 0,
                                360);
                    }
                }

                // Number of frames the skill animation lasts for this party member and skill.
                switch (enemyIndex) {
                    case 0:
                        menuIndex = 5;
                        break;

                    case 1:
                        if (battleActions[enemyIndex][1] - 23 + 1 == 1) {
                            menuIndex = 5;
                        } else if (battleActions[enemyIndex][1] - 23 + 1 == 2) {
                            menuIndex = 8;
                        } else if (battleActions[enemyIndex][1] - 23 + 1 == 3) {
                            menuIndex = 11;
                        }
                        break;

                    case 2:
                        if (battleActions[enemyIndex][1] - 23 + 1 == 1) {
                            menuIndex = 5;
                        } else if (battleActions[enemyIndex][1] - 23 + 1 == 2) {
                            menuIndex = 8;
                        } else if (battleActions[enemyIndex][1] - 23 + 1 == 3) {
                            menuIndex = 11;
                        }
                        break;
                }

                // The target shakes back 7 pixels on every fourth frame while the skill animation
                // runs.
                if (actionFrame > menuIndex || actionFrame % 4 != 0) {
                    paintUnit(graphics, unitPositions[colIndex + 3][0], unitPositions[colIndex + 3][1],
                            enemyStats[colIndex][0], 0, 0, 0);
                } else {
                    paintUnit(graphics, unitPositions[colIndex + 3][0] - 7,
                            unitPositions[colIndex + 3][1], enemyStats[colIndex][0], 0, 0, 0);
                }

                // From the last animation frame on, the damage number rises 2 pixels per frame.
                if (actionFrame >= menuIndex) {
                    graphics.setColor(16711680);
                    graphics.drawString(String.valueOf(actionValue),
                            unitPositions[colIndex + 3][0] + 10,
                            unitPositions[colIndex + 3][1] - 32
                                    - ((actionFrame - (menuIndex - 1)) << 1), 20);
                }

                if (actionFrame <= menuIndex) {
                    if (enemyIndex == 0) {
                        if (battleActions[enemyIndex][1] == 25) {
                            // Member 0's skill 25 draws its effect over the target, moving 18
                            // pixels higher each frame.
                            cellX = unitPositions[colIndex + 3][0];
                            cellY = (short) (unitPositions[colIndex + 3][1] - actionFrame * 18);
                            drawEffect(graphics, 3, cellX, cellY, 1);
                        } else {
                            // Other skills of member 0 travel from the member towards the target
                            // in equal steps over menuIndex frames. Each step is kept at least 1
                            // pixel so the effect always moves.
                            cellX = (short) ((unitPositions[enemyIndex][0] - unitPositions[colIndex + 3][0])
                                    / menuIndex);
                            cellY = (short) ((unitPositions[enemyIndex][1] - unitPositions[colIndex + 3][1])
                                    / menuIndex);
                            cellX = cellX == 0 ? (short) (cellX + 1) : cellX;
                            cellY = cellY == 0 ? (short) (cellY + 1) : cellY;
                            drawEffect(graphics, battleActions[enemyIndex][1] - 23 + 1,
                                    unitPositions[enemyIndex][0] - actionFrame * cellX,
                                    unitPositions[enemyIndex][1] - actionFrame * cellY + 4,
                                    1);
                        }
                    }

                    // Members 1 and 2 draw their skill effect over the target, through drawEffect
                    // parts 3 and 4.
                    if (enemyIndex == 1) {
                        drawEffect(graphics, battleActions[enemyIndex][1] - 23 + 1,
                                unitPositions[colIndex + 3][0], unitPositions[colIndex + 3][1],
                                3);
                    }

                    if (enemyIndex == 2) {
                        drawEffect(graphics, battleActions[enemyIndex][1] - 23 + 1,
                                unitPositions[colIndex + 3][0], unitPositions[colIndex + 3][1],
                                4);
                    }
                }

                // The skill applies two frames after its animation ends, which leaves time to read
                // the number.
                if (actionFrame < menuIndex + 2) {
                    return;
                }

                effectFrame = 0;
                applyAttack(enemyIndex, colIndex, battleActions[enemyIndex][1]);
            } else {
                // Converts the turn code back to an enemyStats and unitPositions index (unitPositions
                // row = slot + 3).
                enemyIndex -= 10;
                actionFrame += 1;
                switch (actionFrame) {
                    case 1:
                        // Counts standing members, ones that have joined and have column 2 above
                        // 0, before one is picked.
                        for (menuIndex = 0, count = 0; menuIndex < 3; menuIndex++) {
                            if (partyStats[menuIndex][0] > 0 && partyStats[menuIndex][2] > 0) {
                                count += 1;
                            }
                        }

                        if (count == 0) {
                            enemyTarget = -1;
                            actionFrame = 0;
                            turnIndex += 1;
                            return;
                        }

                        // Pick a random living party member as the target.
                        for (menuIndex = 0, count = Math.abs(random.nextInt())
                                % count, enemyTarget = -1; enemyTarget < count;
                             menuIndex++) {
                            if (partyStats[menuIndex][0] > 0 && partyStats[menuIndex][2] > 0) {
                                enemyTarget += 1;
                            }
                        }

                        // The loop stops one slot past the chosen member, so the chosen slot is
                        // menuIndex - 1. Example: living slots 0 and 2 with a pick of 1: slot 0
                        // sets enemyTarget 0, slot 1 is skipped, slot 2 sets enemyTarget 1, the loop
                        // exits with menuIndex 3 and the target is slot 2.
                        enemyTarget = (byte) (menuIndex - 1);
                        // Enemy damage is the enemy's column 2 minus the target's column 7. It
                        // never drops below column 9 of the enemyData row selected by the enemy's
                        // kind.
                        actionValue = (short) (enemyStats[enemyIndex][2] - partyStats[enemyTarget][7]);
                        if (actionValue <= enemyData[enemyStats[enemyIndex][0]][9]) {
                            actionValue = enemyData[enemyStats[enemyIndex][0]][9];
                        }

                        activeUnit = (short) enemyTarget;
                        paintUnit(graphics, unitPositions[enemyTarget][0], unitPositions[enemyTarget][1],
                                enemyTarget, 0, 0, 0);
                        // The enemy sprite is drawn 30 pixels left of the target in pose 1, which
                        // adds the hit image.
                        paintUnit(graphics, unitPositions[enemyTarget][0] - 30,
                                unitPositions[enemyTarget][1], enemyStats[enemyIndex][0], 1,
                                0, 0);
                        break;

                    case 2:
                        paintUnit(graphics, unitPositions[enemyTarget][0] + 7,
                                unitPositions[enemyTarget][1], enemyTarget, 0, 0, 0);
                        paintUnit(graphics, unitPositions[enemyTarget][0] - 30,
                                unitPositions[enemyTarget][1], enemyStats[enemyIndex][0], 1,
                                0, 0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(actionValue),
                                unitPositions[enemyTarget][0] + 9,
                                unitPositions[enemyTarget][1] - 30, 20);
                        break;

                    case 3:
                        paintUnit(graphics, unitPositions[enemyTarget][0], unitPositions[enemyTarget][1],
                                enemyTarget, 0, 0, 0);
                        paintUnit(graphics, unitPositions[enemyIndex + 3][0],
                                unitPositions[enemyIndex + 3][1], enemyStats[enemyIndex][0], 0, 0,
                                0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(actionValue),
                                unitPositions[enemyTarget][0] + 9,
                                unitPositions[enemyTarget][1] - 34, 20);
                        break;

                    case 4:
                        paintUnit(graphics, unitPositions[enemyTarget][0], unitPositions[enemyTarget][1],
                                enemyTarget, 0, 0, 0);
                        paintUnit(graphics, unitPositions[enemyIndex + 3][0],
                                unitPositions[enemyIndex + 3][1], enemyStats[enemyIndex][0], 0, 0,
                                0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(actionValue),
                                unitPositions[enemyTarget][0] + 9,
                                unitPositions[enemyTarget][1] - 38, 20);
                        // -2 marks an enemy attack, which applyAttack takes from the target
                        // member's column 2.
                        applyAttack(enemyIndex, enemyTarget, -2);
                        break;
                }
            }
        }

    }
    /**
     * True with a per-mille chance: a chance of 0 never succeeds and 1000 or more always does. The
     * remainder is taken before Math.abs, so it is in 0..999.
     */
    private static boolean rollChance(int chance) {
        return Math.abs(random.nextInt() % 1000) < chance;
    }
    
    /**
     * Resolves one action by actor against target; a party actor is also its partyStats row.
     * An itemId below -1 hits partyStats row target, -1 hits enemyStats, 0..19 applies an
     * item, and 23 and up is a skill.
     */
    private void applyAttack(int actor, int target, int itemId) {
        if (itemId >= -1) {
            if (itemId == -1) {
                // A plain attack lowers the enemy slot's column 1 by the damage computed in
                // runTurn.
                enemyStats[target][1] = (short) (enemyStats[target][1] - actionValue);
            }
            if (itemId >= 23) {
                // Skill effects depend on the member: member 0 deals plain damage, member 1 lowers
                // a stat instead of column 1, and member 2 deals damage and may heal.
                switch (actor) {
                    case 0:
                        enemyStats[target][1] = (short) (enemyStats[target][1] - actionValue);
                        break;
                    case 1:
                        switch (itemId) {
                            case 23:
                                // Skill 23 lowers the enemy's speed and re-sorts the turns after
                                // the current one, so the change takes effect this round. Skills
                                // 24 and 25 lower its columns 3 and 2. All three stop at 0.
                                enemyStats[target][4] = (short) (enemyStats[target][4] - actionValue);
                                if (enemyStats[target][4] < 0) {
                                    enemyStats[target][4] = 0;
                                }
                                sortTurnOrder(turnIndex + 1);
                                break;
                            case 24:
                                enemyStats[target][3] = (short) (enemyStats[target][3] - actionValue);
                                if (enemyStats[target][3] < 0) {
                                    enemyStats[target][3] = 0;
                                }
                                break;
                            case 25:
                                enemyStats[target][2] = (short) (enemyStats[target][2] - actionValue);
                                if (enemyStats[target][2] < 0) {
                                    enemyStats[target][2] = 0;
                                }
                                break;
                        }
                        break;
                    case 2:
                        // Member 2's skills above 23 heal a quarter of the damage, or a quarter of
                        // the enemy's remaining column 1 if that is smaller. Dealing 40 heals 10,
                        // and an enemy left with 20 heals 5.
                        if (itemId > 23) {
                            if (enemyStats[target][1] - actionValue >= 0) {
                                partyStats[actor][2] = (short) (partyStats[actor][2] + (actionValue >> 2));
                            } else {
                                partyStats[actor][2] = (short) (partyStats[actor][2] + (enemyStats[target][1] >> 2));
                            }
                            if (partyStats[actor][2] > partyStats[actor][4]) {
                                partyStats[actor][2] = partyStats[actor][4];
                            }
                        }
                        enemyStats[target][1] = (short) (enemyStats[target][1] - actionValue);
                        break;
                }
                // Every skill costs its column itemId + 3, taken from column 3.
                partyStats[actor][3] = (short) (partyStats[actor][3] - partyStats[actor][itemId + 3]);
            }
            if (itemId >= 0 && itemId <= 19) {
                // scratch serves as a flag. It is 1 when the target's column 2 was 0 before the
                // item, so an item that lifts it above 0 also sets column 0 to 2.
                scratch = 0;
                if (partyStats[target][2] == 0) {
                    scratch = 1;
                }
                applyItemEffect((byte) itemId, (byte) target);
                if (partyStats[target][2] > 0 && scratch == 1) {
                    partyStats[target][0] = 2;
                }
            }
            // Items 0..19 skip this defeat check and always advance turnIndex.
            if (enemyStats[target][1] <= 0 && (itemId < 0 || itemId > 19)) {
                enemyStats[target][1] = 0;
                // A defeated enemy plays drawAttackAnimation on the following frames, and that
                // animation advances turnIndex when it ends.
                autoPlay = 1;
            } else if (itemId == -1) {
                // menuIndex is reused as a per-mille chance capped at 800, and its menu value is
                // lost. A hit leaves turnIndex unchanged; a miss moves the turn on.
                this.menuIndex = 0;
                if (partyStats[actor][22] == 27) {
                    this.menuIndex = 250;
                }
                if (partyStats[actor][22] == 34) {
                    // Row 52 is the upgrade row of item 34 (46 + 34 - 28), so that item's chance
                    // grows with its level.
                    this.menuIndex += itemCounts[52][1] * itemCounts[34][1];
                }
                if (this.menuIndex > 800) {
                    this.menuIndex = 800;
                }
                if (!rollChance(this.menuIndex)) {
                    turnIndex++;
                }
            } else {
                turnIndex++;
            }
        } else {
            // An enemy attack lowers the member's column 2, floored at 0. A member brought to 0
            // also plays drawAttackAnimation.
            partyStats[target][2] = (short) (partyStats[target][2] - actionValue);
            if (partyStats[target][2] <= 0) {
                partyStats[target][2] = 0;
                autoPlay = 1;
            } else {
                // The per-mille chance is column 10 of the enemyData row named by
                // enemyStats[target][0]. A hit leaves turnIndex unchanged.
                if (!rollChance(enemyData[enemyStats[target][0]][10])) {
                    turnIndex++;
                }
                // Clearing enemyTarget lets the attacked member appear in the background pass
                // again.
                enemyTarget = -1;
            }
        }
        // Ends the action, so the next actor starts from frame 0.
        actionFrame = 0;
    }

    /**
     * Adds delta to the progress of the upgrade item held in partyStats[row][col], which must be
     * 28 or more. Every 20 points adds a level in column 1 and returns the item name with a
     * level-up text; otherwise it returns an empty string. scratch is overwritten.
     */
    private String addUpgradeProgress(int row, int col, int delta) {
        scratch = partyStats[row][col] - 28;
        // Row 46 + id - 28 keeps the item's progress in column 0 and level in column 1. Item 29
        // uses row 47.
        itemCounts[46 + scratch][0] = (short) (itemCounts[46 + scratch][0] + delta);
        if (itemCounts[46 + scratch][0] >= 20) {
            itemCounts[46 + scratch][1] = (short) (itemCounts[46 + scratch][1] + 1);
            itemCounts[46 + scratch][0] = 0;
            bonusStat = -1;
            switch (28 + scratch) {
                case 28:
                case 29:
                case 30:
                case 31:
                    bonusStat = 6 + scratch;
                    break;
                case 32:
                    bonusStat = 4;
                    break;
                default:
                    break;
            }
            if (bonusStat >= 0) {
                // Each level adds the effect amount once more to the column the item raises. This
                // matches applyEquipBonus, which counts effect times level, so removing the item
                // later takes away the full amount.
                partyStats[row][bonusStat] = (short) (partyStats[row][bonusStat] + itemCounts[28 + scratch][1]);
            }
            return itemNames[28 + scratch][0] + "升级！";
        }
        return "";
    }
    
    /**
     * Plays the three-frame defeat sequence on a fallen unit. The target image is drawn only on
     * the first frame, and the third frame ends the action and moves to the next turn.
     */
    private void drawAttackAnimation(int attackerSlot, int targetSlot, Graphics g) {
        // Slots below 3 use unitPositions rows 0..2 directly. The target moves up by 3 into the
        // battler rows, so its enemyStats row is targetSlot - 3.
        if (attackerSlot < 3) {
            paintUnit(g, unitPositions[attackerSlot][0], unitPositions[attackerSlot][1], enemyIndex, 0, 0, 0);
            targetSlot += 3;
            // The target is drawn only on the first call, while actionFrame is still 0.
            if (actionFrame == 0) {
                paintUnit(g, unitPositions[targetSlot][0], unitPositions[targetSlot][1], enemyStats[targetSlot - 3][0], 0, 0, 0);
            }
        } else {
            // Attacker slots from 10 up map to unitPositions rows from 3 and enemyStats rows from
            // 0. For example, slot 11 gives row 4 and battler 1.
            attackerSlot = (attackerSlot - 10) + 3;
            paintUnit(g, unitPositions[attackerSlot][0], unitPositions[attackerSlot][1], enemyStats[attackerSlot - 3][0], 0, 0, 0);
            if (actionFrame == 0) {
                paintUnit(g, unitPositions[targetSlot][0], unitPositions[targetSlot][1], targetSlot, 0, 0, -1);
            }
        }
        // Frames 1 to 3 draw the effect over the target at three heights, rising 20 pixels per
        // frame.
        actionFrame = (byte) (actionFrame + 1);
        switch (actionFrame) {
            case 1:
                drawEffect(g, 1, unitPositions[targetSlot][0] + 7, unitPositions[targetSlot][1] + 10, 2);
                break;
            case 2:
                drawEffect(g, 2, unitPositions[targetSlot][0] + 7, unitPositions[targetSlot][1] - 20, 2);
                break;
            case 3:
                drawEffect(g, 2, unitPositions[targetSlot][0] + 7, unitPositions[targetSlot][1] - 40, 2);
                autoPlay = 0;
                actionFrame = 0;
                turnIndex++;
                enemyTarget = -1;
                break;
        }
    }
    
    /**
     * Parts 0 and 2 draw arcs and lines. Part 1 steps through image cells with effectFrame, and
     * parts 3 and 4 step with actionFrame.
     */
    private void drawEffect(Graphics g, int effectType, int x, int y, int partIndex) {
        // Part 0 draws arcs of shrinking size and colour for effect types 1 to 5, each type one
        // stage of the item sparkle.
        if (partIndex == 0) {
            switch (effectType) {
                case 1:
                    g.setColor(216, 255, 0);
                    g.drawArc(x + 10, y - 39, 10, 3, 0, 360);
                    g.drawArc(x + 11, y - 39, 9, 2, 0, 360);
                    return;
                case 2:
                    g.setColor(132, 255, 0);
                    g.drawArc(x + 5, y - 34, 20, 7, 120, 300);
                    g.drawArc(x + 6, y - 34, 18, 6, 120, 300);
                    g.drawArc(x + 7, y - 34, 16, 5, 120, 300);
                    return;
                case 3:
                    g.setColor(2, 240, 2);
                    g.drawArc(x + 3, y - 26, 24, 7, 120, 300);
                    g.drawArc(x + 4, y - 26, 22, 6, 120, 300);
                    g.drawArc(x + 5, y - 26, 20, 5, 120, 300);
                    return;
                case 4:
                    g.setColor(2, 240, 2);
                    g.drawArc(x + 1, y - 17, 29, 8, 120, 300);
                    g.drawArc(x + 2, y - 17, 27, 7, 120, 300);
                    g.drawArc(x + 3, y - 17, 25, 6, 120, 300);
                    return;
                case 5:
                    g.setColor(29, 152, 0);
                    g.drawArc(x, y - 8, 31, 8, 120, 300);
                    g.drawArc(x + 1, y - 8, 29, 7, 120, 300);
                    g.drawArc(x + 2, y - 7, 27, 5, 120, 300);
                    return;
                default:
                    return;
            }
        }
        // Part 1 plays sprite-cell animations from the fire images, with a vertical correction for
        // types 1 and 2.
        if (partIndex == 1) {
            switch (effectType) {
                case 1:
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
            }
            switch (effectType) {
                case 1:
                    // Frames fall through so that later frames also draw the earlier segments
                    switch (effectFrame) {
                        case 0:
                            break;
                        // Segment n is cut from fireImage at source offsets 0, 15, 35 and 52,
                        // with widths 15, 20, 17 and 16, so the strips are adjacent. Each strip is
                        // 32 px tall, and its top is 54 px above the y saved for it (6 + 16 + 32).
                        case 3:
                            this.fireSegments[effectFrame][0] = x;
                            this.fireSegments[effectFrame][1] = y;
                            g.setClip(x, y - 6 - 16 - 32, 16, 32);
                            g.drawImage(fireImage, x - 52, y - 6 - 16 - 32, 20);
                            effectFrame = 0;
                            // falls through
                        case 2:
                            this.fireSegments[effectFrame][0] = x;
                            this.fireSegments[effectFrame][1] = y;
                            g.setClip(this.fireSegments[2][0], this.fireSegments[2][1] - 6 - 16 - 32, 17, 32);
                            g.drawImage(fireImage, this.fireSegments[2][0] - 35, this.fireSegments[2][1] - 6 - 16 - 32, 20);
                            if (effectFrame < 3) {
                                effectFrame = 3;
                            }
                            // falls through
                        case 1:
                            this.fireSegments[effectFrame][0] = x;
                            this.fireSegments[effectFrame][1] = y;
                            g.setClip(this.fireSegments[1][0], this.fireSegments[1][1] - 6 - 16 - 32, 20, 32);
                            g.drawImage(fireImage, this.fireSegments[1][0] - 15, this.fireSegments[1][1] - 6 - 16 - 32, 20);
                            if (effectFrame < 2) {
                                effectFrame = 2;
                            }
                            break;
                        default:
                            return;
                    }
                    this.fireSegments[effectFrame][0] = x;
                    this.fireSegments[effectFrame][1] = y;
                    g.setClip(this.fireSegments[0][0], this.fireSegments[0][1] - 6 - 16 - 32, 15, 32);
                    g.drawImage(fireImage, this.fireSegments[0][0], this.fireSegments[0][1] - 6 - 16 - 32, 20);
                    if (effectFrame >= 1) {
                        return;
                    }
                    effectFrame = 1;
                    return;
                case 2:
                    // fire2Image holds two 32x16 cells that alternate on each call. The clip top
                    // is 32 px above y.
                    switch (effectFrame) {
                        case 0:
                            g.setClip(x, y - 4 - 16 - 16 + 4, 32, 16);
                            g.drawImage(fire2Image, x, y - 4 - 16 - 16 + 4, 20);
                            effectFrame = 1;
                            return;
                        case 1:
                            g.setClip(x, y - 4 - 16 - 16 + 4, 32, 16);
                            g.drawImage(fire2Image, x - 32, y - 4 - 16 - 16 + 4, 20);
                            effectFrame = 0;
                            return;
                        default:
                            return;
                    }
                case 3:
                    // fire3Image holds four 30x40 cells shown in a repeating 0, 1, 2, 3 cycle.
                    switch (effectFrame) {
                        case 0:
                            g.setClip(x, y - 30, 30, 40);
                            g.drawImage(fire3Image, x, y - 30, 20);
                            effectFrame = 1;
                            return;
                        case 1:
                            g.setClip(x, y - 30, 30, 40);
                            g.drawImage(fire3Image, x - 30, y - 30, 20);
                            effectFrame = 2;
                            return;
                        case 2:
                            g.setClip(x, y - 30, 30, 40);
                            g.drawImage(fire3Image, x - 60, y - 30, 20);
                            effectFrame = 3;
                            return;
                        case 3:
                            g.setClip(x, y - 30, 30, 40);
                            g.drawImage(fire3Image, x - 90, y - 30, 20);
                            effectFrame = 0;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
        // Part 2 draws thin red arcs and lines used by the defeat animation.
        if (partIndex == 2) {
            switch (effectType) {
                case 1:
                    y -= 4;
                    g.setColor(255, 0, 0);
                    g.drawArc(x + 1, y - 34, 10, 35, 260, 190);
                    g.drawArc(x + 1, y - 35, 9, 35, 260, 190);
                    g.drawArc(x, y - 35, 9, 34, 260, 190);
                    g.setColor(118, 0, 0);
                    g.drawArc(x, y - 34, 8, 32, 240, 190);
                    g.drawArc(x, y - 34, 7, 31, 240, 190);
                    g.drawArc(x, y - 34, 7, 30, 240, 190);
                    g.drawArc(x, y - 34, 7, 29, 240, 190);
                    return;
                case 2:
                    g.setColor(255, 0, 0);
                    g.drawLine(x, y - 21, x, y - 3);
                    g.drawLine(x + 1, y - 25, x + 1, y);
                    g.drawLine(x + 2, y - 21, x + 2, y - 3);
                    g.fillArc(x, y - 24, 3, 24, 0, 360);
                    g.setColor(118, 0, 0);
                    g.drawLine(x + 1, y - 21, x + 1, y - 4);
                    return;
                default:
                    return;
            }
        }
        // Parts 3 and 4 play strips of 20- or 32-pixel cells from the attack images, timed by
        // actionFrame. Type 1 runs frames 0 to 4, type 2 adds a strip for frames 3 to 7 and type 3
        // another for frames 6 to 10.
        if (partIndex == 3) {
            int baseX = x;
            int baseY = y;
            byte frame = (byte) (actionFrame - 1);
            // Higher effect types fall through and also draw the lower ones
            switch (effectType) {
                case 3:
                    x = baseX - 10;
                    y = baseY + 6;
                    g.setClip(x, y - 35, 20, 35);
                    if (frame > 5 && frame < 11) {
                        g.drawImage(attackImage, x - (20 * (frame - 6)), y - 35, 20);
                    }
                    // falls through
                case 2:
                    x = baseX + 3;
                    y = baseY + 6;
                    g.setClip(x, y - 35, 20, 35);
                    if (frame > 2 && frame < 8) {
                        g.drawImage(attackImage, x - (20 * (frame - 3)), y - 35, 20);
                    }
                    // falls through
                case 1:
                    x = baseX + 18;
                    y = baseY + 6;
                    g.setClip(x, y - 35, 20, 35);
                    if (frame < 5) {
                        g.drawImage(attackImage, x - (20 * frame), y - 35, 20);
                    }
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        if (partIndex == 4) {
            int baseX = x;
            int baseY = y;
            byte frame = (byte) (actionFrame - 1);
            // Higher effect types fall through and also draw the lower ones
            switch (effectType) {
                // Each strip shows cells 0 to 3 and repeats cell 3 on its last frame. For type 1,
                // frame 4 shows the cell at 96 pixels again.
                case 3:
                    x = baseX - 10;
                    y = baseY + 6;
                    g.setClip(x, y - 38, 32, 38);
                    if (frame > 5 && frame < 10) {
                        g.drawImage(attackImage2, x - (32 * (frame - 6)), y - 38, 20);
                    } else if (frame == 10) {
                        g.drawImage(attackImage2, x - (32 * (frame - 7)), y - 38, 20);
                    }
                    // falls through
                case 2:
                    x = baseX + 3;
                    y = baseY + 6;
                    g.setClip(x, y - 38, 32, 38);
                    if (frame > 2 && frame < 7) {
                        g.drawImage(attackImage2, x - (32 * (frame - 3)), y - 38, 20);
                    } else if (frame == 7) {
                        g.drawImage(attackImage2, x - (32 * (frame - 4)), y - 38, 20);
                    }
                    // falls through
                case 1:
                    x = baseX + 18;
                    y = baseY + 6;
                    g.setClip(x, y - 38, 32, 38);
                    if (frame < 4) {
                        g.drawImage(attackImage2, x - (32 * frame), y - 38, 20);
                    } else if (frame == 4) {
                        g.drawImage(attackImage2, x - (32 * (frame - 1)), y - 38, 20);
                    }
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Returns 2 when no party row 0..2 has both column 0 and column 2 above 0. Returns 1 when no
     * enemyStats row 0..2 has column 1 above 0, and 0 otherwise. The party is checked first, so
     * if both sides are empty the result is 2. Overwrites menuIndex and count.
     */
    private byte checkBattleStatus() {
        menuIndex = 0;
        count = -1;
        while (menuIndex < 3) {
            if (partyStats[menuIndex][0] > 0 && partyStats[menuIndex][2] > 0) {
                count = menuIndex;
                break;
            }
            menuIndex++;
        }
        if (count == -1) {
            return 2;
        }
        menuIndex = 0;
        count = -1;
        while (menuIndex < 3) {
            if (enemyStats[menuIndex][1] > 0) {
                count = menuIndex;
                break;
            }
            menuIndex++;
        }
        if (count == -1) {
            return 1;
        }
        return 0;
    }


	/**
	 * Turns the battle result into one message. On a win it adds experience, rolls drops, merges
	 * equal drops, levels members up, unlocks skills and advances upgrade items. On a loss it
	 * shows the end message. Both cases move on to nextState 7.
	 */
	private void settleBattle() {
		String message = "";
		int[] dropItem = new int[3];
		boolean[] hasDrop = new boolean[3];
		int[] kindCount = new int[3];
		int[] kindItem = new int[3];

		// Per enemy slot: the dropped item, whether it dropped, and the merged kinds with their
		// counts.
		for (int i = 0; i < 3; ++i) {
			dropItem[i] = -1;
			hasDrop[i] = false;
			kindCount[i] = 0;
			kindItem[i] = -1;
		}

		switch (battleResult) {
			case 1: {
				message += "战斗获胜！";

				enemyIndex = 0;

				// scanIndex finishes at 3 and is later passed to addUpgradeProgress.
				for (menuIndex = 0, scanIndex = 0; menuIndex < 3; ++menuIndex, ++scanIndex) {
					// Column 0 of enemyStats is a row of enemyData. In that row, column 4 is
					// experience, 5 and 6 are the first drop and its chance, and 7 and 8 are the
					// second. The second is rolled only when the first fails, so each enemy drops
					// at most one item.
					if (enemyStats[menuIndex][0] > 0) {
						enemyIndex += enemyData[enemyStats[menuIndex][0]][4];
						if (rollChance(enemyData[enemyStats[menuIndex][0]][6])) {
							itemCounts[enemyData[enemyStats[menuIndex][0]][5]][0]++;
							dropItem[menuIndex] = enemyData[enemyStats[menuIndex][0]][5];
							hasDrop[menuIndex] = true;
						} else if (rollChance(enemyData[enemyStats[menuIndex][0]][8])) {
							itemCounts[enemyData[enemyStats[menuIndex][0]][7]][0]++;
							dropItem[menuIndex] = enemyData[enemyStats[menuIndex][0]][7];
							hasDrop[menuIndex] = true;
						}
					}
				}

				// 合并同种掉落物品，统计各种物品的数量
				int kinds = 0;

				// Merges equal drops into up to three kinds, in order of first appearance. Drops
				// 12, 12 and 3 give kind 12 twice and kind 3 once.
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

				// A kind dropped more than once gets a multiplier in the message.
				for (int i = 0; i < 3; ++i) {
					if (kindCount[i] > 1) {
						message += "获得" + itemNames[kindItem[i]][0] + "×" + kindCount[i];
						message += ",";
					} else if (kindCount[i] > 0) {
						message += "获得" + itemNames[kindItem[i]][0];
						message += ",";
					}
				}

				// Every standing member gets the whole experience total, not a share.
				message += "得到" + enemyIndex + "点经验值！";

				// Column 0 goes back to 1, which also clears the revived mark (2).
				for (menuIndex = 0; menuIndex < 3; ++menuIndex) {
					if (partyStats[menuIndex][0] > 0 && partyStats[menuIndex][2] > 0) {
						partyStats[menuIndex][0] = 1;
						partyExp[menuIndex] += enemyIndex;

						// At most one level per battle and up to level 50. Level 1 needs 16 total
						// experience, and level 2 needs 35.
						if (partyStats[menuIndex][1] < 50 && partyExp[menuIndex] >= expTable[partyStats[menuIndex][1] - 1]) {
							partyStats[menuIndex][1]++;

							// Columns 4 to 9 grow by the per-level amounts in columns 10 to 15.
							for (colIndex = 4; colIndex < 10; ++colIndex) {
								partyStats[menuIndex][colIndex] += partyStats[menuIndex][colIndex + 6];
							}

							// The level-up also sets columns 2 and 3 to the new maximums in
							// columns 4 and 5.
							for (colIndex = 2; colIndex < 4; ++colIndex) {
								partyStats[menuIndex][colIndex] = partyStats[menuIndex][colIndex + 2];
							}

							message += partyNames[menuIndex] + "等级上升至" + partyStats[menuIndex][1] + "级！";

							// Skills unlock at levels 5, 14 and 23 only. They set flag columns 23,
							// 24 and 25 (23 + level/9) and show the skill names, skillTexts entries 0,
							// 2 and 4 (level/9 << 1).
							if (partyStats[menuIndex][1] % 9 == 5 && partyStats[menuIndex][1] < 24) {
								partyStats[menuIndex][23 + partyStats[menuIndex][1] / 9] = 1;
								message += partyNames[menuIndex] + "学会" + skillTexts[menuIndex][partyStats[menuIndex][1] / 9 << 1] + "！";
							}
						}
					}
				}

				// 第20~22项数值达到28时追加说明
				for (menuIndex = 20; menuIndex < 23; ++menuIndex) {
					// Only member 0's slots are checked. scanIndex is 3 here, so each win adds 3
					// progress and an upgrade item levels up after 7 wins (21 points).
					if (partyStats[0][menuIndex] >= 28) {
						message += addUpgradeProgress(0, menuIndex, scanIndex);
					}
				}

				nextState = 7;
				appendText(message, -1);
				return;
			}
			// A loss shows only the end message.
			case 2:
				message += "一切都结束了。";
				break;
			default:
				break;
		}

		nextState = 7;
		appendText(message, -1);
	}


	private void drawBattleOutcome(Graphics graphics) {
		drawBattleBackground(graphics);
		paintUnitGauges(graphics);

		// Party units stand at unitPositions rows 0 to 2, and enemies at rows 3 to 5.
		for (menuIndex = 0; menuIndex < 3; ++menuIndex) {
			if (partyStats[menuIndex][0] > 0) {
				paintUnit(graphics, unitPositions[menuIndex][0], unitPositions[menuIndex][1], menuIndex, 0, 0, menuIndex == activeUnit ? 1 : 0);
			}
		}

		for (menuIndex = 0; menuIndex < 3; ++menuIndex) {
			if (enemyStats[menuIndex][1] > 0) {
				paintUnit(graphics, unitPositions[menuIndex + 3][0], unitPositions[menuIndex + 3][1], enemyStats[menuIndex][0], 0, 0, 0);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Darkens the scene with grey lines every 2 pixels, from black at the top to grey level
		// 206 at y 206.
		for (menuIndex = 0; menuIndex < screenHeight >> 1; ++menuIndex) {
			graphics.setColor(menuIndex << 1, menuIndex << 1, menuIndex << 1);
			graphics.drawLine(0, menuIndex << 1, screenWidth, menuIndex << 1);
		}

		// The battle ends only after the message box is closed. A win returns to the map, and a
		// loss frees the map and goes to the title screen.
		if (!messageOpen) {
			if (battleResult == 1) {
				screenState = 2;
				nextState = 0;
			} else if (battleResult == 2) {
				releaseResources();
				screenState = 1;
				nextState = 0;
				dialogOpen = false;
			}
		}
	}


	/**
	 * A negative unit only advances the selection without recording an action. Otherwise the
	 * target and item are stored for that unit.
	 */
	private void selectNextUnit(byte unit, byte item, byte target) {
		if (unit >= 0) {
			nextState = 1;
			battleActions[unit][0] = target;
			battleActions[unit][1] = item;
		} else {
			unit = -1;
		}

		// 找到下一个仍可行动的队员
		for (unit = (byte) (unit + 1); unit < 3; ++unit) {
			if (partyStats[unit][0] > 0 && partyStats[unit][2] > 0) {
				break;
			}
		}

		// Once every member has chosen, all turns run. Otherwise the next member who can act is
		// picked.
		activeUnit = unit;
		if (activeUnit >= 3) {
			activeUnit = 0;
			nextState = 5;
			turnIndex = 0;
			actionFrame = 0;
			enemyTarget = -1;
			autoPlay = 0;
		}

		// An item is taken from the stock as soon as it is chosen. Moving the cursor back in
		// drawCommandMenu returns it.
		if (item >= 0 && item < 20) {
			itemCounts[item][0]--;
		}
	}


	/**
	 * Draws two gauges above activeUnit, 30 pixels wide and scaled by current over maximum. Column
	 * 2 out of 4 at half fills 15 pixels, and below it the same for column 3 out of 5.
	 */
	private void paintUnitGauges(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		short value = partyStats[activeUnit][2];
		// The gauge outline uses whatever colour was set last.
		graphics.drawRoundRect(unitPositions[activeUnit][0], unitPositions[activeUnit][1] - 35 - 7, 30, 6, 8, 3);
		graphics.setColor(10027059);
		graphics.fillRoundRect(unitPositions[activeUnit][0], unitPositions[activeUnit][1] - 35 - 7, 30 * value / partyStats[activeUnit][4], 6, 8, 3);
		value = partyStats[activeUnit][3];
		graphics.drawRoundRect(unitPositions[activeUnit][0], unitPositions[activeUnit][1] - 35, 30, 6, 8, 3);
		graphics.setColor(153);
		graphics.fillRoundRect(unitPositions[activeUnit][0], unitPositions[activeUnit][1] - 35, 30 * value / partyStats[activeUnit][5], 6, 8, 3);
	}

	/**
	 * Draws the battle background block from the screen's top-left corner, with no scrolling and
	 * no edge checks.
	 */
	private void drawBlockMap(Graphics graphics) {
		for (drawX = 0, drawY = 0, cellY = 0; cellY < blockHeight; cellY = (short) (cellY + 1)) {
			for (cellX = 0; cellX < blockWidth; cellX = (short) (cellX + 1)) {
				graphics.setClip(drawX, drawY, 16, 16);
				tileRow = blockMap[cellX][cellY] / tilesPerRow;
				tileCol = blockMap[cellX][cellY] - tileRow * tilesPerRow;
				graphics.drawImage(tileImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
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

	/**
	 * Draws one battle unit. unit is a member index below 3 or an enemy kind. pose picks the
	 * sprite set, and state picks the ring colour under the shadow.
	 */
	private void paintUnit(Graphics graphics, int x, int y, int unit, int pose, int frame, int state) {
		byte box = 0;
		if (unit < 3) {
			box = partyShadowSizes[pose][0];
			if (unit == 2 && pose == 2) {
				box = partyShadowSizes[1][0];
			}
		} else {
			box = enemyShadowSizes[unit][0];
		}

		// Kind 3's shadow is drawn 7 pixels lower than other units'.
		if (unit == 3) {
			paintMarker(graphics, x, y + 7, unit, state, box);
		} else {
			paintMarker(graphics, x, y, unit, state, box);
		}

		if (unit < 3) {
			// A member with column 2 at 0 or less is drawn in the fallen pose, unless state is -1.
			if (partyStats[unit][2] <= 0 && state != -1) {
				paintSprite(graphics, partySprites, partyParts[9], null, x, y);
			} else {
				// Poses share the member index: pose 1 reads entries 3 to 5, the attack sprites.
				paintSprite(graphics, partySprites, partyParts[pose * 3 + unit], partyFloatingParts[pose * 3 + unit], x, y);
			}
		} else {
			paintSprite(graphics, enemyImage, enemyParts[unit], enemyFloatingParts[unit], x, y);
			// An enemy in pose 1 also shows effectImage (anchor 36, BOTTOM | LEFT) at its side, as
			// the hit mark.
			if (pose > 0) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(effectImage, x + (box >> 1), y + 2, 36);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}


	// 每6个数为一组：绘制偏移x、y，裁剪区域x、y、宽、高
	private void paintSprite(Graphics graphics, Image image, int[] parts, int[] floatingParts, int x, int y) {
		// For each group, only the clip rectangle is drawn. The whole sheet is placed so that the
		// wanted cell lands inside the clip. This overwrites the shared scanIndex.
		if (parts != null) {
			for (scanIndex = 0; scanIndex + 6 <= parts.length; scanIndex += 6) {
				graphics.setClip(x + parts[scanIndex + 2], y + parts[scanIndex + 3], parts[scanIndex + 4], parts[scanIndex + 5]);
				graphics.drawImage(image, x + parts[scanIndex], y + parts[scanIndex + 1], 20);
			}
		}

		if (floatingParts != null) {
			for (scanIndex = 0; scanIndex + 6 <= floatingParts.length; scanIndex += 6) {
				// Floating parts bob vertically by bobFrame / 3.
				graphics.setClip(x + floatingParts[scanIndex + 2], y + floatingParts[scanIndex + 3] + bobFrame / 3, floatingParts[scanIndex + 4], floatingParts[scanIndex + 5]);
				graphics.drawImage(image, x + floatingParts[scanIndex], y + floatingParts[scanIndex + 1] + bobFrame / 3, 20);
			}
		}

	}

	/**
	 * Draws the black ellipse shadow under a unit, with a coloured highlight ring for state 1
	 * (yellow), 2 (orange) or 3 (light blue). State 4 draws nothing.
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

		// The ring is 10 pixels wider and 6 taller than the shadow, centred behind it.
		if (state > 0) {
			graphics.fillArc(x - 5, y - 4, width + 10, 13, 0, 360);
		}

		graphics.setColor(0);
		graphics.fillArc(x, y, width, 7, 0, 360);
	}


	private void drawBattleMenu(Graphics graphics, String[] lines) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Without member 1 the last entry is left out. Both menus end with the reset entry, which
		// needs another member to go back to.
		int count = partyStats[1][0] == 1 ? lines.length : lines.length - 1;
		// Entries are font height plus 3 pixels apart, and the block is centred vertically.
		int top = screenHeight - count * (font.getHeight() + 3) >> 1;

		// The panel width comes from the first entry's width and the panel is centred on screen.
		drawPanel(graphics, (screenWidth - font.stringWidth(lines[0]) >> 1) - 14, top - 6, font.stringWidth(lines[0]) + 25, count * (font.getHeight() + 3) + 3 + 6, 3368499, true);
		drawPanel(graphics, (screenWidth - font.stringWidth(lines[0]) >> 1) - 11, top - 3, font.stringWidth(lines[0]) + 19, count * (font.getHeight() + 3) + 3, 3368499, true);

		for (menuIndex = 0; menuIndex < count; ++menuIndex) {
			graphics.setColor(255, 255, 231);
			if (menuIndex == battleMenuCursor) {
				graphics.setColor(3381504);
			}

			graphics.drawString(lines[menuIndex], screenWidth - font.stringWidth(lines[menuIndex]) >> 1, top + menuIndex * (font.getHeight() + 3), 20);
		}

	}

	/**
	 * Returns the index of the last object at the given cell with the given kind that reports
	 * itself active, or -1.
	 */
	private byte findObjectAt(int x, int y, int kind) {
		byte found = -1;
		for (menuIndex = 0; menuIndex < objectCount; ++menuIndex) {
			if (objects[menuIndex] != null && objects[menuIndex].x == x && objects[menuIndex].y == y && objects[menuIndex].kind == kind && objects[menuIndex].isActive(this)) {
				found = (byte) menuIndex;
			}
		}

		return found;
	}

	/**
	 * Cells outside the map and cells with collision 1 block walking. Collision 0 and 2 are
	 * walkable.
	 */
	private boolean isWalkable(int x, int y) {
		return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? (collisionLayer[x][y] == 1 ? false : true) : false;
	}


	private void paintOverlay(Graphics g) {
		// Shift binds after subtraction, so this is (anchorX - boardLeft - 1) * 16, one cell less
		// because the board starts off-screen. Anchor 8 with boardLeft 2 gives x 80. The 17-pixel
		// lift makes the 32-pixel sprite stand on its cell.
		heroX = anchorX - boardLeft - 1 << 4;
		heroY = (anchorY - boardTop - 1 << 4) - 17;

		// When the board does not scroll, the hero moves by the walk offset instead of the map.
		if (scrollMode() == 0) {
			heroX += walkOffsetX;
		}

		if (scrollMode() == 2) {
			heroY += walkOffsetY;
		}

		g.setClip(heroX, heroY, 16, 32);
		// Each facing has a 48-pixel strip of three frames. Steps 0 and 2 show the standing frame,
		// and steps 1 and 3 the two walking frames.
		facingOffset = (facing - 1) * 16 * 3;
		switch (walkState) {
			case 1:
				g.drawImage(roleImage, heroX - facingOffset, heroY, 20);
				break;
			case 2:
				switch (walkStep) {
					case 0:
						g.drawImage(roleImage, heroX - facingOffset - 0, heroY, 20);
						break;
					case 1:
						// The walking frames sit 16 and 32 pixels further into the facing's strip.
						g.drawImage(roleImage, heroX - facingOffset - 18 + 2, heroY, 20);
						break;
					case 2:
						g.drawImage(roleImage, heroX - facingOffset - 0, heroY, 20);
						break;
					case 3:
						g.drawImage(roleImage, heroX - facingOffset - 36 + 4, heroY, 20);
						break;
				}
		}

		drawX = curLeft;
		drawY = curTop;

		// 绘制覆盖在角色上方的图块
		for (cellY = boardTop; cellY < boardBottom; cellY = (short) (cellY + 1)) {
			for (cellX = boardLeft; cellX < boardRight; cellX = (short) (cellX + 1)) {
				if (cellX >= 0 && cellY >= 0 && cellX < mapWidth && cellY < mapHeight) {
					if (overlayLayer[cellX][cellY] >= 0 && collisionLayer[cellX][cellY] == 2) {
						g.setClip(drawX, drawY, 16, 16);
						tileRow = overlayLayer[cellX][cellY] / tilesPerRow;
						tileCol = overlayLayer[cellX][cellY] - tileRow * tilesPerRow;
						g.drawImage(overlayImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
					}
				}

				drawX += 16;
			}

			drawX = curLeft;
			drawY += 16;
		}

	}


	/**
	 * Drops the map layers, the enemy image and the map objects so they can be collected before
	 * another map or the title screen.
	 */
	public final void releaseResources() {
		tileLayer = null;
		collisionLayer = null;
		overlayLayer = null;
		drawX = 0;
		drawY = 0;
		enemyImage = null;
		objects = null;
		System.gc();
	}

	public final void loadMap(int level) {
		// Level 99 loads nothing. It starts auto-walking towards walkTargetX, walkTargetY.
		if (level == 99) {
			autoWalking = true;
			targetReached = false;
			return;
		}
		// Levels above 9 go back to the title screen.
		if (level > 9) {
			releaseResources();
			screenState = 1;
			nextState = 0;
			return;
		}
		// On the first call it only records the level and starts the level-change transition.
		// drawCurrentScreen calls back with loadingPhase 1 to do the load.
		if (this.loadingPhase == 0) {
			releaseResources();
			currentLevel = level;
			screenState = 2;
			nextState = 3;
			loadingPhase = 1;
			return;
		}
		// The tile sheet is loaded once and kept across maps.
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
			// For example, level 3 gives map03.dat. The name has no leading slash, so
			// getResourceAsStream resolves it relative to the class's package.
			String resourceName = (level < 10 ? "map0" : "map") + level + ".dat";
			resource = GameMidlet.instance.getClass().getResourceAsStream(
					resourceName);
			dataStream = new DataInputStream(resource);
			mapWidth = dataStream.readByte();
			if (mapWidth < 0) {
				mapWidth = (short) (256 + mapWidth);
			}
			mapHeight = dataStream.readByte();
			if (mapHeight < 0) {
				mapHeight = (short) (256 + mapHeight);
			}
			short repeatCount = 0;
			tileLayer = new byte[mapWidth][mapHeight];
			collisionLayer = new byte[mapWidth][mapHeight];
			overlayLayer = new byte[mapWidth][mapHeight];
			// Run-length encoded: -2 followed by a count repeats the previous tile
			for (menuIndex = 0; menuIndex < mapWidth; menuIndex++) {
				for (colIndex = 0; colIndex < mapHeight; colIndex++) {
					// Cells are read column by column, x outer and y inner. A run of -2 with count
					// 3 fills the current cell and the next two with the previous triple.
					if (repeatCount > 0) {
						repeatCount--;
					} else {
						byte tileValue = dataStream.readByte();
						if (tileValue == -2) {
							repeatCount = dataStream.readShort();
							repeatCount -= 1;
						} else {
							// tileTriple[0..2] hold the last decoded triple, and repeated cells
							// reuse it. After loading, those slots hold the map's last tile.
							tileTriple[0] = tileValue;
							tileTriple[1] = dataStream.readByte();
							tileTriple[2] = dataStream.readByte();
						}
					}
					tileLayer[menuIndex][colIndex] = tileTriple[0];
					collisionLayer[menuIndex][colIndex] = tileTriple[1];
					overlayLayer[menuIndex][colIndex] = tileTriple[2];
				}
			}
			// After the cells come the number of enemy kinds, the encounter rate, five enemy ids,
			// the object count and then one record per object.
			enemyKindCount = dataStream.readByte();
			encounterSteps = (short) (dataStream.readByte() * 10);
			enemyCount = 0;
			for (menuIndex = 0; menuIndex < 5; menuIndex++) {
				enemyIds[menuIndex] = dataStream.readByte();
				if (enemyIds[menuIndex] >= 3) {
					enemyCount++;
				}
			}
			objectCount = dataStream.readByte();
			BattleUnit object = null;
			objects = new BattleUnit[objectCount];
			// Each object record holds kind, position and sprite, then length-prefixed lists of
			// waypoints, triggers, messages, events and actions, its appearance, an optional extra
			// block, a script id, and finally attach links it to this canvas.
			for (menuIndex = 0; menuIndex < objectCount; menuIndex++) {
				object = new BattleUnit();
				object.kind = dataStream.readByte();
				object.x = dataStream.readInt();
				object.y = dataStream.readInt();
				object.spriteId = dataStream.readInt();
				count = dataStream.readByte();
				object.waypoints = new short[count][2];
				for (colIndex = 0; colIndex < count; colIndex++) {
					object.addWaypoint(dataStream.readInt(), dataStream.readInt());
				}
				count = dataStream.readByte();
				object.triggers = new short[count][2];
				for (colIndex = 0; colIndex < count; colIndex++) {
					object.addTrigger(dataStream.readInt(), dataStream.readInt());
				}
				count = dataStream.readByte();
				object.messages = new String[count];
				object.messageIcons = new byte[count];
				for (colIndex = 0; colIndex < count; colIndex++) {
					// Each message is an int byte length, then UTF-8 bytes, then an int icon
					// number.
					scratch = dataStream.readInt();
					byte[] textBytes = new byte[scratch];
					dataStream.readFully(textBytes, 0, scratch);
					object.addMessage(new String(textBytes, "UTF-8"),
							dataStream.readInt());
				}
				count = dataStream.readByte();
				object.eventIds = new short[count];
				object.eventValues = new short[count];
				for (colIndex = 0; colIndex < count; colIndex++) {
					object.addEvent(dataStream.readInt(), dataStream.readInt());
				}
				count = dataStream.readByte();
				object.actions = new byte[count][5];
				for (colIndex = 0; colIndex < count; colIndex++) {
					object.addAction(dataStream.readInt(), dataStream.readInt(),
							dataStream.readInt(), dataStream.readInt(),
							dataStream.readInt());
				}
				object.setAppearance(dataStream.readInt(), dataStream.readInt(),
						dataStream.readInt());
				count = dataStream.readByte();
				if (count == 1) {
					object.setExtra(dataStream.readInt(), dataStream.readInt(),
							dataStream.readInt());
				}
				object.scriptId = dataStream.readInt();
				object.attach(this);
				objects[menuIndex] = object;
			}
			dataStream.close();
		} catch (Exception exception) {
		}
		// The enemy sheet is chosen from the first enemy id's range. Ids 9 and 10, for example,
		// load /6.png.
		if (enemyCount > 0) {
			if (enemyIds[0] < 4) {
				menuIndex = 0;
			} else if (enemyIds[0] < 5) {
				menuIndex = 1;
			} else if (enemyIds[0] < 7) {
				menuIndex = 2;
			} else if (enemyIds[0] < 9) {
				menuIndex = 3;
			} else if (enemyIds[0] < 11) {
				menuIndex = 6;
			} else if (enemyIds[0] < 12) {
				menuIndex = 7;
			} else if (enemyIds[0] < 13) {
				menuIndex = 4;
			}
			try {
				enemyImage = Image.createImage("/" + menuIndex + ".png");
			} catch (Exception exception) {
				System.out.println("no enemy photo");
			}
		}
		// Level 3 uses block 2 of /c1.d as its battle background, and the other listed levels use
		// block 1.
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
		// The hero arrives standing, with no pending key.
		this.walkOffsetX = 0;
		this.walkOffsetY = 0;
		this.walkState = 1;
		walkStep = 0;
		command = 8888;
		// The view starts one cell before the anchor, less the screen offset. screenCols and
		// screenRows give the visible width and height in cells.
		boardX = anchorX - offsetX - 1;
		boardY = anchorY - offsetY - 1;
		// menuIndex marks that the board was clamped at the leading edge
		menuIndex = 0;
		// The board starts at cell -1 at most, so the map's left edge is never pushed right of the
		// screen's edge by clamping.
		if (boardX <= -1) {
			boardX = -1;
			menuIndex = 1;
		}
		// Near the right edge the board is moved back so the drawn range ends at the map edge. A
		// map narrower than the board is instead centred from the clamped start.
		if (boardX + screenCols + 2 > mapWidth - 1) {
			if (menuIndex == 1) {
				// If the left edge was clamped and the map is narrower than the view, the map is
				// centred. For example, screenCols 10 and mapWidth 8 give -1 - 2 = -3.
				boardX = boardX - (screenCols + 2 - mapWidth) / 2;
			} else {
				boardX = mapWidth - 1 - screenCols;
			}
		}
		// The same clamping is repeated for rows.
		menuIndex = 0;
		if (boardY <= -1) {
			boardY = -1;
			menuIndex = 1;
		}
		if (boardY + screenRows + 2 >= mapHeight - 1) {
			if (menuIndex == 1) {
				boardY = boardY - (screenRows + 2 - mapHeight) / 2;
			} else {
				boardY = mapHeight - 1 - screenRows;
			}
		}
		System.gc();
		// Back to phase 0, so the next loadMap call starts with a new transition.
		this.loadingPhase = 0;
	}

	/**
	 * Reads one named block from the /c1.d archive into blockMap and blockMeta, using the same
	 * run-length coding as the map files.
	 */
	private void loadBlockData(int filenumber) {
		DataInputStream blockDataStream = null;
		InputStream blockInput = null;
		blockMap = null;
		try {
			// The name of the wanted entry, such as 1.cb for block 1.
			String targetFile = filenumber + ".cb";
			blockInput = GameMidlet.instance.getClass().getResourceAsStream("/c1.d");
			blockDataStream = new DataInputStream(blockInput);
			blockDataStream.skipBytes(HEADER_SIZE);
			int nameLength = 0;
			// The archive is a byte count of entries, then for each entry a name length byte, the
			// name, an int data size and the data. Entries before the wanted one are skipped by
			// their size.
			byte numFiles = blockDataStream.readByte();
			String currentFileName = "";
			byte[] nameBytes = null;
			// Skip named entries until the wanted one is reached
			for (int i = 0; i < numFiles; i++) {
				System.gc();
				nameLength = blockDataStream.readByte();
				nameBytes = new byte[nameLength];
				blockDataStream.readFully(nameBytes, 0, nameLength);
				currentFileName = new String(nameBytes, "ISO8859_1");
				int dataSize = blockDataStream.readInt();
				if (currentFileName.equals(targetFile)) {
					break;
				}
				blockDataStream.skipBytes(dataSize);
			}
			// Only the tile and overlay bytes are kept. The collision byte is read but not stored.
			blockWidth = blockDataStream.readByte();
			blockHeight = blockDataStream.readByte();
			System.gc();
			short repeatCount = 0;
			byte tileValue = 0;
			blockMap = new byte[blockWidth][blockHeight];
			blockMeta = new byte[blockWidth][blockHeight];
			for (menuIndex = 0; menuIndex < blockWidth; menuIndex++) {
				for (colIndex = 0; colIndex < blockHeight; colIndex++) {
					if (repeatCount > 0) {
						repeatCount--;
					} else {
						tileValue = blockDataStream.readByte();
						if (tileValue == -2) {
							repeatCount = blockDataStream.readShort();
							repeatCount -= 1;
						} else {
							tileTriple[0] = tileValue;
							tileTriple[1] = blockDataStream.readByte();
							tileTriple[2] = blockDataStream.readByte();
						}
					}
					blockMap[menuIndex][colIndex] = tileTriple[0];
					blockMeta[menuIndex][colIndex] = tileTriple[2];
				}
			}
			blockDataStream.close();
		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * messageOpen marks a dialog as open, and drawDialog clears it once every page has been shown.
	 * messageIcon chooses the speaker icon, and paging restarts at 0.
	 */
	public final void appendText(String text, int avatarIndex) {
		dialogText += text;
		messageIcon = avatarIndex;
		messageOpen = true;
		messagePage = 0;
	}

	/**
	 * Right soft key, down and 5 go to the next message page, and up goes back one page.
	 */
	private void updateMessagePage() {
		switch (command) {
			case -6 :
			case -2 :
			case 53 :
				messagePage++;
				break;
			case -1 :
				if (messagePage > 0) {
					messagePage--;
				}
				break;
		}
		command = 8888;
	}

	/**
	 * Draws the message box at the bottom with an optional portrait and two lines of the current
	 * page. Paging past the end closes the box and clears the text.
	 */
	private void drawDialog(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawPanel(graphics, 4, 155, 167, 47, 6954256, true);
		drawPanel(graphics, 7, 158, 161, 41, 6954256, true);
		
		// A portrait takes room on the left, so lines hold 7 characters and text starts at x 50.
		// Without one they hold 9 and start at x 17.
		if ((messageIcon < 0) || (messageIcon > 11)) {
			messageLineChars = (7 + 2);
		} else {
			graphics.setClip(15, 164, 30, 30);
			graphics.drawImage(iconImage, 15 - messageIcon * 30, 164, 20);
			messageLineChars = 7;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int line = 0;
		int charInLine = 0;
		int i;
		// Skip the text already paged past, two lines per page
		for (i = 0; (i < dialogText.length()) && (line / 2 < messagePage);) {
			charInLine++;
			if ((charInLine >= messageLineChars)
					|| (dialogText.charAt(i) == '\n')) {
				line++;
				charInLine = 0;
			}
			i++;
		}
		
		if (i < dialogText.length()) {
			if (messageIcon >= 0) {
				drawWrappedText(graphics, dialogText, 50, 163, i, 2, messageLineChars);
			} else {
				drawWrappedText(graphics, dialogText, 17, 163, i, 2, messageLineChars);
			}
		} else {
			// Once the page starts past the end of the text, the message is finished and
			// messageOpen is cleared.
			messagePage = 0;
			dialogText = "";
			messageOpen = false;
		}
	}

	/**
	 * Draws up to maxLines lines, 18 pixels apart, starting at charIndex. A line ends after
	 * charsPerLine characters, at '\n' or at the last character. '\n' and '&' are not drawn.
	 */
	private static void drawWrappedText(Graphics graphics, String text,
			int x, int y, int charIndex, int maxLines, int charsPerLine) {
		String lineBuffer = "";
		int lineCount = 0;
		int charInLine = 0;
		int i;
		for (i = charIndex; (i < text.length()) && (lineCount < maxLines); i++) {
			if ((text.charAt(i) != '\n') && (text.charAt(i) != '&')) {
				lineBuffer += text.charAt(i);
			}
			charInLine++;
			if ((charInLine >= charsPerLine) || (text.charAt(i) == '\n')
					|| (i >= text.length() - 1)) {
				graphics.drawString(lineBuffer, x, y + lineCount * 18, 0);
				lineCount++;
				charInLine = 0;
				lineBuffer = "";
			}
			// '&' is not drawn and restarts the line count
			if (text.charAt(i) == '&') {
				charInLine = 0;
			}
		}
	}

	/**
	 * Writes the whole game state into one record. It returns true on success and false on any
	 * exception.
	 */
	private boolean saveGame() {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(outputStream);
			// Layout: level, x and y as bytes; per member 32 shorts and an int of experience; 70
			// item counts, with a second short for rows 46 to 69; then 200 flag bytes. That is 595
			// bytes, and loadGame must read the same order.
			dataOutput.writeByte(currentLevel);
			dataOutput.writeByte(anchorX);
			dataOutput.writeByte(anchorY);
			for (menuIndex = 0; menuIndex < partyStats.length; menuIndex++) {
				for (colIndex = 0; colIndex < partyStats[0].length; colIndex++) {
					dataOutput.writeShort(partyStats[menuIndex][colIndex]);
				}
				dataOutput.writeInt(partyExp[menuIndex]);
			}
			// Column 1 is stored only for the upgrade rows above 45. The other rows' effect
			// amounts come from initData.
			for (menuIndex = 0; menuIndex < itemCounts.length; menuIndex++) {
				dataOutput.writeShort(itemCounts[menuIndex][0]);
				if (menuIndex > 45) {
					dataOutput.writeShort(itemCounts[menuIndex][1]);
				}
			}
			for (menuIndex = 0; menuIndex < dataFlags.length; menuIndex++) {
				dataOutput.writeByte(dataFlags[menuIndex]);
			}

			byte[] partyData = outputStream.toByteArray();
			dataOutput.close();
			outputStream.close();
			RecordStore recordStore = RecordStore.openRecordStore(
					"sunx_zsf", true);
			// The game keeps a single slot: record 1 is added the first time and overwritten after
			// that.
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
	 * Reads the saved record back in the order saveGame wrote it, then schedules that level. It
	 * returns 0 when there is no record, and 1 when loaded or when an exception was caught.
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
				// The cell positions are read as unsigned bytes, 0 to 255, and currentLevel as a
				// signed byte.
				anchorX = (short) partyDataStream.readUnsignedByte();
				anchorY = (short) partyDataStream.readUnsignedByte();

				for (menuIndex = 0; menuIndex < partyStats.length; menuIndex++) {
					for (colIndex = 0; colIndex < partyStats[0].length; colIndex++) {
						partyStats[menuIndex][colIndex] = partyDataStream.readShort();
					}
					partyExp[menuIndex] = partyDataStream.readInt();
				}
				for (menuIndex = 0; menuIndex < itemCounts.length; menuIndex++) {
					itemCounts[menuIndex][0] = partyDataStream.readShort();
					if (menuIndex > 45) {
						itemCounts[menuIndex][1] = partyDataStream.readShort();
					}
				}
				
				for (menuIndex = 0; menuIndex < dataFlags.length; menuIndex++) {
					dataFlags[menuIndex] = partyDataStream.readByte();
				}
				partyDataStream.close();
				byteArrayInputStream.close();
				System.gc();
				// Resetting loadingPhase makes loadMap start with the transition, as a normal
				// level change does.
				loadingPhase = 0;
				loadMap(currentLevel);
				return 1;
			}
			// No record: the empty store is closed and the caller shows the no-progress notice.
			recordStore.closeRecordStore();
			return 0;
		} catch (Exception exception) {
		}
		return 1;
	}

	/**
	 * Turns a key into a command code: up -1, down -2, left -3, right -4, fire 53, soft keys -6
	 * and -7, and select -5. Number keys pass through as their key codes, such as 53 for 5.
	 */
	public final void keyPressed(int index) {
		if (autoWalking) {
			return;
		}
		// The raw code is stored first, so keys with no mapping below reach the screens unchanged.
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
				// The two soft keys trade places while softKeysSwapped is set
				switch (index) {
					case -22 :
					case -7 :
					case 22 :
						command = (softKeysSwapped ? -6 : -7);
						return;
					case -21 :
					case -6 :
					case 21 :
						command = (softKeysSwapped ? -7 : -6);
						return;
					case -20 :
					case -5 :
					case 20 :
						command = -5;
						return;
				}
		}
	}

	/**
	 * While walking on the map with no menu or message open, releasing a direction key sets
	 * command back to 8888, so the hero stops after the current step.
	 */
	public final void keyReleased(int keyCode) {
		if (autoWalking) {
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
		// On other screens a released key leaves the command alone, since those screens clear it
		// themselves.
		if ((screenState != 2) || (nextState != 0) || (messageOpen)) {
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
