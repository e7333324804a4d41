import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu canvas for party stats, equipment and items. partyStats has one row per unit.
 * itemCounts[id][0] is the amount held and itemCounts[id][1] the item's effect value.
 */
public final class GameCanvas extends FullCanvas implements Runnable{

	public boolean running;

	public int screenState = 0;
	public int nextState = 0;
	public int command = 0;

	public static int screenWidth;
	public static int screenHeight;

	public static boolean debugMode;

	public int menuIndex;
	public int colIndex;
	public int count;
	public int enemyIndex;
	public Image backgroundImage;
	public Image iconImage;
	public Image backgroundImage2;
	public Image animImage;
	public short[][] partyStats;
	public int[] counters;
	public static int frameCount2;
	
	public String[] partyNames;
	public short[][] itemCounts;
	public String[][] itemNames;
	public byte itemType;
	public short activeUnit;
	public short accelY;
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

	/**
	 * Draws three tabs that slide over animStep3 steps 0 to 3 into a resting layout. With either
	 * layoutMode, at step 3 the first tab is at (67, baseY), the second at (34, baseY - 30) and
	 * the third at (100, baseY - 30). layoutMode 1 follows a right press, 0 a left press.
	 */
	private void drawTabs(Graphics g, String first, String second, String third, int baseY)
	  {
	    if (this.layoutMode != 0)
	    {
	      drawPanel(g, 
	        34 + this.animStep3 * 11, 
	        baseY - 30 + 10 * this.animStep3, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      // Text is inset 6 px across and 2 px down inside its 41 by 20 panel; anchor 20 is TOP |
	      // LEFT.
	      g.setColor(15638099);
	      g.drawString(
	        first, 
	        34 + this.animStep3 * 11 + 3 + 3, 
	        baseY - 30 + 10 * this.animStep3 + 2, 
	        20);

	      drawPanel(g, 
	        100 - this.animStep3 * 22, 
	        baseY - 30, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        second, 
	        100 - this.animStep3 * 22 + 3 + 3, 
	        baseY - 30 + 2, 
	        20);

	      drawPanel(g, 
	        67 + this.animStep3 * 11, 
	        baseY - 10 * this.animStep3, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        third, 
	        67 + this.animStep3 * 11 + 3 + 3, 
	        baseY - 10 * this.animStep3 + 2, 
	        20);
	    }
	    else
	    {
	      drawPanel(g, 
	        100 - this.animStep3 * 11, 
	        baseY - 30 + 10 * this.animStep3, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        first, 
	        100 - this.animStep3 * 11 + 3 + 3, 
	        baseY - 30 + 10 * this.animStep3 + 2, 
	        20);

	      drawPanel(g, 
	        67 - this.animStep3 * 11, 
	        baseY - 10 * this.animStep3, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        second, 
	        67 - this.animStep3 * 11 + 3 + 3, 
	        baseY - 10 * this.animStep3 + 2, 
	        20);

	      drawPanel(g, 
	        34 + this.animStep3 * 22, 
	        baseY - 30, 
	        41, 
	        20, 
	        6954256, 
	        true);

	      g.setColor(15638099);
	      g.drawString(
	        third, 
	        34 + this.animStep3 * 22 + 3 + 3, 
	        baseY - 30 + 2, 
	        20);
	    }
	  }

	  private void drawStatsScreen(Graphics g) {
	    // animStep3 is incremented every frame below, so this clamp holds the tabs at rest once
	    // the slide ends.
	    if (this.animStep3 >= 3) {
	      this.animStep3 = 3;
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);

	    g.drawImage(this.backgroundImage2, 0, 0, 20);

	    drawSoftKeyBar(g, "确定", "返回");
	    drawPanel(g, 11, 28, 154, 94, 6954256, true);
	    drawPanel(g, 14, 31, 148, 88, 6954256, true);
	    drawPanel(g, 33, 6, 94, 37, 6954256, true);
	    drawPanel(g, 36, 9, 88, 31, 6954256, true);

	    // portrait frames are laid out side by side in one image
	    g.setClip(37, 10, 30, 30);
	    // The portraits share one strip: unit 1's frame starts 180 px in and unit 2's 210 px in.
	    // The image is shifted left so the 30 px clip shows only that frame.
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
	    // Stats 2 and 3 are shown over their caps 4 and 5. Anchor 24 right-aligns the numbers at x
	    // 93 and 158.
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
	    g.drawString(Integer.toString(this.counters[this.activeUnit]), 93, 84, 24);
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

	    for (this.menuIndex = 0; this.menuIndex < 3; this.menuIndex += 1) {
	      if (this.accelY == 0)
	        drawTabs(g, "装备", "武功", "物品", 160);
	      else if (this.accelY == 1)
	        drawTabs(g, "物品", "装备", "武功", 160);
	      else {
	        drawTabs(g, "武功", "物品", "装备", 160);
	      }
	    }
	    // Used here only as a frame counter cycling 0, 1, 2. The offsets show strip x 0, 25 and 48
	    // through the 24 px clip.
	    if (this.encounterRate >= 3) {
	      this.encounterRate = 0;
	    }
	    g.setClip(75, screenHeight - 33 - 8, 24, 33);
	    switch (this.encounterRate) {
	    case 0:
	      g.drawImage(this.animImage, 75, screenHeight - 33 - 8, 20);
	      break;
	    case 1:
	      g.drawImage(this.animImage, 50, screenHeight - 33 - 8, 20);
	      break;
	    case 2:
	      g.drawImage(this.animImage, 27, screenHeight - 33 - 8, 20);
	      break;
	    case 3:
	      g.drawImage(this.animImage, 0, screenHeight - 33 - 8, 20);
	    }

	    this.encounterRate = (byte)(this.encounterRate + 1);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    this.animStep3 = (byte)(this.animStep3 + 1);

	    // -6 (left soft key) and 53 ('5') confirm, -7 (right soft key) goes back, and -3 and -4
	    // rotate the tabs. command becomes 8888 once a key is handled.
	    switch (this.command) {
	    case -7:
	      this.itemType = 0;
	      break;
	    case -4:
	      this.layoutMode = 1;
	      this.animStep3 = 0;
	      // Right steps accelY down and left steps it up, both modulo 3, and the slide restarts
	      // from 0. An out-of-range accelY just drops the key.
	      switch (this.accelY) {
	      case 1:
	        this.accelY = 0;
	        break;
	      case 2:
	        this.accelY = 1;
	        break;
	      case 0:
	        this.accelY = 2;
	        break;
	      default:
	        this.command = 8888;
	        return;
	      }
	      break;
	    case -3:
	      this.layoutMode = 0;
	      this.animStep3 = 0;
	      switch (this.accelY) {
	      case 2:
	        this.accelY = 0;
	        break;
	      case 0:
	        this.accelY = 1;
	        break;
	      case 1:
	        this.accelY = 2;
	        break;
	      default:
	        this.command = 8888;
	        return;
	      }
	      break;
	    case -6:
	    case 53:
	      // The chosen tab is the one passed first to drawTabs for the current accelY.
	      switch (this.accelY) {
	      case 2:
	        this.itemType = 5;
	        break;
	      case 1:
	        this.itemType = 3;
	        break;
	      case 0:
	        this.itemType = 2;
	        break;
	      default:
	        this.command = 8888;
	        return;
	      }
	      break;
	    }

	    this.command = 8888;
	  }

	  private void drawEquipScreen(Graphics g) {
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.drawImage(this.backgroundImage2, 0, 0, 20);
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

	    int i2 = 0;
	    this.menuIndex = 0;
	    for (; this.menuIndex < 3; this.menuIndex += 1) {
	      g.setColor(15638099);
	      // In actionState 0, actionState2 picks one of the three slots (stats 20 to 22). In
	      // actionState 1, cancelState and comboCount move over the inventory list.
	      if (this.menuIndex == this.actionState2) {
	        g.setColor(255, 255, 231);
	      }
	      g.drawString(this.bodyPartNames[this.menuIndex], 20, 
	        53 + i2 - 8, 20);

	      // Slot entries are item ids; 0 or less means the slot is empty.
	      this.enemyIndex = this.partyStats[this.activeUnit][(20 + this.menuIndex)];
	      if (this.enemyIndex <= 0) {
	        g.drawString("无", 45, 53 + i2 - 8, 20);
	      } else {
	        g.drawString(this.itemNames[this.enemyIndex][0], 45, 53 + i2 - 8, 20);

	        g.drawString(this.itemNames[this.enemyIndex][1], 162, 53 + i2 - 8, 24);
	      }

	      i2 += 18;
	    }

	    int i1 = 108;
	    g.setColor(15638099);
	    g.drawString("装备名", 19, i1, 20);
	    g.drawString("属性", 94, i1, 20);
	    g.drawString("数量", 162, i1, 24);
	    g.drawLine(12, i1 + 17, 164, i1 + 17);
	    i1 += 20;

	    for (this.menuIndex = 0; this.menuIndex < 3; this.menuIndex += 1) {
	      g.setColor(15638099);
	      this.enemyIndex = findFlaggedCell(this.comboCount + this.menuIndex, 12, 45);
	      if (this.enemyIndex < 0) {
	        break;
	      }
	      // Anything past 34 is shown as id 45, the last row, which has no count and ends the
	      // list.
	      if (this.enemyIndex > 34) {
	        this.enemyIndex = 45;
	      }
	      if ((this.menuIndex == this.cancelState) && (this.actionState == 1)) {
	        g.setColor(255, 255, 231);
	      }

	      g.drawString(this.itemNames[this.enemyIndex][0], 19, i1, 20);
	      g.drawString(this.itemNames[this.enemyIndex][1], 94, i1, 20);

	      if (this.enemyIndex == 45) break;
	      g.drawString(Integer.toString(this.itemCounts[this.enemyIndex][0]), 162, i1, 24);

	      i1 += 18;
	    }

	    switch (this.command) {
	    case -7:
	      if (this.screenState == 2)
	        this.itemType = 1;
	      else {
	        this.nextState = 1;
	      }

	      this.actionState2 = 0;
	      this.actionState = 0;
	      this.comboCount = 0;
	      this.cancelState = 0;
	      break;
	    case -6:
	    case 53:
	      switch (this.actionState) {
	      case 0:
	        this.actionState = 1;

	        break;
	      case 1:
	        String text2 = this.partyNames[this.activeUnit];
	        this.enemyIndex = this.partyStats[this.activeUnit][(20 + this.actionState2)];
	        // Past the last equipment id the cursor sits on id 45, which clears the slot without
	        // equipping anything.
	        this.count = findFlaggedCell(this.comboCount + this.cancelState, 12, 34);
	        if (this.count < 0) {
	          this.count = 45;
	        }

	        // each slot only accepts its own kind of equipment
	        if (((((this.count < 19) || (this.count > 23)) && (this.count != 29) && (this.count != 32) && (this.count != 33)) || (this.actionState2 != 0))
	          && ((((this.count < 12) || (this.count > 18)) && (this.count != 28) && (this.count != 31)) || (this.actionState2 != 1))
	          && ((((this.count < 24) || (this.count > 27)) && (this.count != 30) && (this.count != 34)) || (this.actionState2 != 2))
	          && (this.count != 45))
	        {
	          // Accepted ids: slot 0 takes 19 to 23, 29, 32 and 33; slot 1 takes 12 to 18, 28 and
	          // 31; slot 2 takes 24 to 27, 30 and 34. Id 45 passes every slot. A rejected pick
	          // keeps only the warning and sets both ids to -1, so neither the removal nor the
	          // equip step runs.
	          text2 = this.itemNames[this.count][0] + "不能装在此位置！";
	          this.count = -1;
	          this.enemyIndex = -1;
	        }
	        // The old item comes off before the new one goes on, so its bonus is subtracted and
	        // its count returned first. On a swap both steps run.
	        if (this.enemyIndex >= 12) {
	          applyEquipBonus((byte)this.activeUnit, (byte)this.partyStats[this.activeUnit][(20 + this.actionState2)], (byte)-1);

	          this.itemCounts[this.partyStats[this.activeUnit][(20 + this.actionState2)]][0] += 1;
	          text2 = text2 + "卸下" + this.itemNames[this.partyStats[this.activeUnit][(20 + this.actionState2)]][0] + "\n";
	          this.partyStats[this.activeUnit][(20 + this.actionState2)] = 0;
	        }
	        if ((this.count >= 12) && (this.count != 45)) {
	          applyEquipBonus((byte)this.activeUnit, (byte)this.count, (byte)1);

	          this.itemCounts[this.count][0] -= 1;
	          this.partyStats[this.activeUnit][(20 + this.actionState2)] = (short)this.count;
	          text2 = text2 + "装备上" + this.itemNames[this.count][0];
	        }
	        // A message is posted only when a slot was occupied or a real choice was made, so
	        // picking the empty row on an empty slot stays silent.
	        if (((this.enemyIndex > 0) || (this.count != 45)) && (
	          (text2.length() > 2)))
	          appendText(text2, -1);
	        this.actionState2 = 0;
	        this.actionState = 0;
	        this.comboCount = 0;
	        this.cancelState = 0;
	      }break;
	    case -1:
	      switch (this.actionState) {
	      case 0:
	        if (this.actionState2 > 0)
	          this.actionState2 -= 1;
	        break;
	      case 1:
	        if (this.cancelState > 0)
	          this.cancelState -= 1;
	        else if (findFlaggedCell(this.comboCount - 1, 12, 34) >= 0)
	          this.comboCount -= 1;
	        break;
	      }
	      break;
	    case -2:
	      switch (this.actionState) {
	      case 0:
	        if (this.actionState2 < 2)
	          this.actionState2 += 1;
	        break;
	      case 1:
	        // The cursor row moves only while a next entry exists. Otherwise the window scrolls,
	        // but only while the current entry exists, which lets the selection step one past the
	        // last item onto id 45.
	        if ((this.cancelState < 1) && (findFlaggedCell(this.comboCount + this.cancelState + 1, 12, 34) >= 0))
	        {
	          this.cancelState += 1;
	        } else if (findFlaggedCell(this.comboCount + this.cancelState, 12, 34) >= 0)
	          this.comboCount += 1;
	        break;
	      }
	      break;
	    case -4:
	    case -3:
	      selectUnlockedPiece();
	    }

	    this.command = 8888;
	  }

	  /**
	   * Applies or removes an item's stat bonuses. state is 1 when equipping and -1 when
	   * unequipping, so the pair only cancels if itemCounts[type][1] and the multiplier rows are
	   * unchanged in between. Types 33 and 34 change nothing here.
	   */
	  private void applyEquipBonus(byte partyIndex, byte type, byte state)
	  {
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
	    // Reset on every call so a type with no secondary bonus never reuses the previous call's
	    // stat.
	    this.bonusType = -1;
	    switch (type) {
	    case 13:
	    case 14:
	    case 15:
	    case 22:
	    case 26:
	      this.bonusType = 9;
	      break;
	    case 16:
	    case 17:
	    case 18:
	    case 23:
	      this.bonusType = 8;
	      break;
	    case 25:
	      this.bonusType = 7;
	      break;
	    case 28:
	    case 29:
	    case 30:
	    case 31:
	      // Types 28 to 31 raise stats 6 to 9 in order (type minus 28), scaled by itemCounts row
	      // 46 plus the same offset. Type 29, for instance, adds itemCounts[29][1] *
	      // itemCounts[47][1] to stat 7. Type 32 below uses row 50 and raises stat 4.
	      this.partyStats[partyIndex][6 + type - 28] += this.itemCounts[type][1] * this.itemCounts[(46 + type - 28)][1] * state;
	      break;
	    case 32:
	      this.partyStats[partyIndex][4] += this.itemCounts[type][1] * this.itemCounts[(46 + type - 28)][1] * state;
	      break;
	    }

	    if (this.bonusType >= 0) {
	      // The secondary bonus is half the item value plus one, rounded down; a value of 7 gives
	      // 4.
	      this.partyStats[partyIndex][this.bonusType] = (short)(this.partyStats[partyIndex][this.bonusType] + (this.itemCounts[type][1] / 2 + 1) * state);
	    }
	  }

	  private void drawQuestItems(Graphics g) {
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.drawImage(this.backgroundImage2, 0, 0, 20);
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
	    int i2 = 44;
	    this.menuIndex = 0;
	    for (; this.menuIndex < 4; this.menuIndex += 1) {
	      // usable items come first, quest items follow them in the list
	      this.enemyIndex = findFlaggedCell(this.hitCount + this.menuIndex, 0, 11);
	      // Positions past the usable items (ids 0 to 11) carry on into ids 35 to 39, offset by
	      // the number of flagged usable cells. With 5 of them, position 6 is looked up as 1 in 35
	      // to 39.
	      if (this.enemyIndex < 0) {
	        this.enemyIndex = (this.hitCount + this.menuIndex - countFlaggedCells(0, 11));
	        this.enemyIndex = findFlaggedCell(this.enemyIndex, 35, 39);
	        if (this.enemyIndex < 0) {
	          break;
	        }
	      }
	      g.setColor(15638099);
	      if (this.menuIndex == this.hitIndex) {
	        if (this.enemyIndex >= 35)
	          drawWrappedText(g, "<任务物品>\n" + this.itemNames[this.enemyIndex][1], 25, 123, 0, 3, 8);
	        else {
	          drawWrappedText(g, this.itemNames[this.enemyIndex][1], 25, 123, 0, 3, 8);
	        }
	        g.setColor(255, 255, 231);
	      }

	      g.drawString(this.itemNames[this.enemyIndex][0], 23, i2, 20);

	      g.drawString(Integer.toString(this.itemCounts[this.enemyIndex][0]), 151, i2, 24);
	      i2 += 18;
	    }
	    switch (this.command) {
	    case -4:
	    case -3:
	      selectUnlockedPiece();
	      break;
	    case -2:
	      // The cursor only moves down onto usable items. Otherwise the list scrolls while a
	      // usable or quest item follows.
	      if ((this.hitIndex < 3) && (findFlaggedCell(this.hitCount + this.hitIndex + 1, 0, 11) >= 0))
	      {
	        this.hitIndex += 1;
	        break;
	      }if (findFlaggedCell(this.hitCount + this.hitIndex + 1, 0, 11) >= 0)
	      {
	        this.hitCount += 1;
	      } else {
	        this.enemyIndex = (this.hitCount + this.hitIndex + 1 - countFlaggedCells(0, 11));
	        this.enemyIndex = findFlaggedCell(this.enemyIndex, 35, 39);
	        if (this.enemyIndex >= 0) {
	          this.hitCount += 1;
	        }
	      }break;
	    case -1:
	      if (this.hitIndex > 0) {
	        this.hitIndex -= 1;
	      } else if (findFlaggedCell(this.hitCount - 1, 0, 11) >= 0)
	      {
	        this.hitCount -= 1;
	      } else {
	        this.enemyIndex = (this.hitCount - 1 - countFlaggedCells(0, 11));
	        this.enemyIndex = findFlaggedCell(this.enemyIndex, 35, 39);
	        if (this.enemyIndex >= 0)
	          this.hitCount -= 1;
	      }
	      break;
	    case -7:
	      if (this.screenState == 2)
	        this.itemType = 1;
	      else {
	        this.nextState = 1;
	      }
	      this.hitCount = 0;
	      this.hitIndex = 0;
	      break;
	    case -6:
	    case 53:
	      // Only ids 0 to 11 can be used; with a quest item selected actionCode is negative.
	      this.actionCode = (byte)findFlaggedCell(this.hitCount + this.hitIndex, 0, 11);
	      if (this.actionCode < 0) {
	        return;
	      }
	      // In state 2 the item takes effect at once on the active unit. Otherwise the choice is
	      // passed on through nextState 4 and the count is not changed here.
	      if (this.screenState == 2)
	      {
	        applyItemEffect(this.actionCode, (byte)this.activeUnit);
	        this.itemCounts[this.actionCode][0] -= 1;
	        appendText(this.partyNames[this.activeUnit] + "使用了一个" + this.itemNames[this.actionCode][0], -1);
	      }
	      else
	      {
	        this.nextState = 4;
	        if (this.itemCounts[this.actionCode][0] - 1 <= 0) {
	          this.hitCount = 0;
	          this.hitIndex = 0;
	        }
	      }
	      // When the stack runs out the list shrinks, so the scroll and cursor go back to the top
	      // rather than point past the end.
	      if (this.itemCounts[this.actionCode][0] <= 0) {
	        this.hitCount = 0;
	        this.hitIndex = 0;
	      }
	    }
	    this.command = 8888;
	  }

	  /**
	   * Types 0 to 2 restore stat 2 and types 3 to 5 restore stat 3, capped by stats 4 and 5.
	   * Types 6 to 11 raise stat type minus 2 (stats 4 to 9) with no cap.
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
	    // The clamps run before the 6 to 11 branch, so raising a maximum (type 6 adds to stat 4)
	    // does not refill the current value.
	    if (this.partyStats[partyIndex][2] > this.partyStats[partyIndex][4])
	    {
	      this.partyStats[partyIndex][2] = this.partyStats[partyIndex][4];
	    }if (this.partyStats[partyIndex][3] > this.partyStats[partyIndex][5])
	    {
	      this.partyStats[partyIndex][3] = this.partyStats[partyIndex][5];
	    }if ((type >= 6) && (type <= 11))
	      this.partyStats[partyIndex][type - 2] += this.itemCounts[type][1];
	  }
	}
