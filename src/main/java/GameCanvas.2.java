import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen canvas that keeps the game tables in public arrays. The two init methods only write
 * into arrays that must already be allocated with enough rows and columns; they never create them.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	public boolean active;
	public static int globalState;
	public static int globalMode;
	public int menuIndex;

	public byte[] dataFlags;
	public short[][] partyStats;
	public int[] counters;
	public String[] partyNames;
	public String[][] dialogTable;
	public short[][] itemCounts;
	public String[][] itemNames;
	public short[][] cardData;
	public int[] expTable;
	public int enemyIndex;

	/**
	 * Fills the name, description, item, card and experience tables with fixed values. It also
	 * uses menuIndex and enemyIndex as scratch, leaving menuIndex at 50 and enemyIndex at the last
	 * experience step.
	 */
	private void initData() {
		// Row i of dialogTable goes with partyNames[i]. Each of the three rows gets six strings,
		// and entries 3 and 5 are the same text in every row.
		this.partyNames[0] = "\u674e\u7389\u82f1";
		this.dialogTable[0][0] = "\u98de\u706b\u94fe\u9501";
		this.dialogTable[0][1] = "\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
		this.dialogTable[0][2] = "\u87ba\u65cb\u706b";
		this.dialogTable[0][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
		this.dialogTable[0][4] = "\u5723\u706b\u5486\u54ee";
		this.dialogTable[0][5] = "\u5f88\u8017\u7cbe\u529b";
		this.partyNames[1] = "\u5434\u96ef\u83b2";
		this.dialogTable[1][0] = "\u884c\u738b\u62f3\u521d\u7ea7";
		this.dialogTable[1][1] = "\u5c06\u76f8\u5e1d\u738b\u5165\u95e8\u4e4b\u62f3";
		this.dialogTable[1][2] = "\u884c\u738b\u62f3\u4e2d\u7ea7";
		this.dialogTable[1][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
		this.dialogTable[1][4] = "\u884c\u738b\u62f3\u9ad8\u7ea7";
		this.dialogTable[1][5] = "\u5f88\u8017\u7cbe\u529b";
		this.partyNames[2] = "\u6797\u6708\u513f";
		this.dialogTable[2][0] = "\u6307\u7985\u529f\u521d\u7ea7";
		this.dialogTable[2][1] = "\u4ee5\u6307\u4e4b\u5a01\u529b\u5236\u654c";
		this.dialogTable[2][2] = "\u6307\u7985\u529f\u4e2d\u7ea7";
		this.dialogTable[2][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
		this.dialogTable[2][4] = "\u6307\u7985\u529f\u9ad8\u7ea7";
		this.dialogTable[2][5] = "\u5f88\u8017\u7cbe\u529b";
		// itemNames[i][0] is the item's name and [i][1] its description. For rows 0–27 the number
		// in itemCounts[i][1] matches the digits that end the description, so change both
		// together.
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
		// Rows 28–34 and 40–44 are not assigned here. These later rows set only text; their
		// itemCounts[i][1] is left as it was.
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
		this.itemNames[45][0] = "\u5378\u8f7d\u88c5\u5907";
		this.itemNames[45][1] = "";
		// Rows 3–24 each get all eleven columns, 0 to 10. Rows 0–2 are not touched here. Every
		// value fits in a short, the largest being 9999.
		this.cardData[3][0] = 3;
		this.cardData[3][1] = 3;
		this.cardData[3][2] = 1;
		this.cardData[3][3] = 2;
		this.cardData[3][4] = 3;
		this.cardData[3][5] = 0;
		this.cardData[3][6] = 300;
		this.cardData[3][7] = 35;
		this.cardData[3][8] = 600;
		this.cardData[3][9] = 1;
		this.cardData[3][10] = 5;
		this.cardData[4][0] = 30;
		this.cardData[4][1] = 10;
		this.cardData[4][2] = 2;
		this.cardData[4][3] = 1;
		this.cardData[4][4] = 9;
		this.cardData[4][5] = 11;
		this.cardData[4][6] = 20;
		this.cardData[4][7] = 0;
		this.cardData[4][8] = 400;
		this.cardData[4][9] = 1;
		this.cardData[4][10] = 120;
		this.cardData[5][0] = 10;
		this.cardData[5][1] = 5;
		this.cardData[5][2] = 8;
		this.cardData[5][3] = 8;
		this.cardData[5][4] = 7;
		this.cardData[5][5] = 3;
		this.cardData[5][6] = 250;
		this.cardData[5][7] = 0;
		this.cardData[5][8] = 350;
		this.cardData[5][9] = 2;
		this.cardData[5][10] = 120;
		this.cardData[6][0] = 12;
		this.cardData[6][1] = 6;
		this.cardData[6][2] = 36;
		this.cardData[6][3] = 33;
		this.cardData[6][4] = 9;
		this.cardData[6][5] = 6;
		this.cardData[6][6] = 15;
		this.cardData[6][7] = 3;
		this.cardData[6][8] = 400;
		this.cardData[6][9] = 2;
		this.cardData[6][10] = 124;
		this.cardData[7][0] = 120;
		this.cardData[7][1] = 20;
		this.cardData[7][2] = 8;
		this.cardData[7][3] = 8;
		this.cardData[7][4] = 10;
		this.cardData[7][5] = 3;
		this.cardData[7][6] = 250;
		this.cardData[7][7] = 0;
		this.cardData[7][8] = 350;
		this.cardData[7][9] = 2;
		this.cardData[7][10] = 120;
		this.cardData[8][0] = 50;
		this.cardData[8][1] = 9;
		this.cardData[8][2] = 8;
		this.cardData[8][3] = 8;
		this.cardData[8][4] = 15;
		this.cardData[8][5] = 3;
		this.cardData[8][6] = 250;
		this.cardData[8][7] = 0;
		this.cardData[8][8] = 350;
		this.cardData[8][9] = 2;
		this.cardData[8][10] = 120;
		this.cardData[9][0] = 60;
		this.cardData[9][1] = 13;
		this.cardData[9][2] = 8;
		this.cardData[9][3] = 8;
		this.cardData[9][4] = 20;
		this.cardData[9][5] = 3;
		this.cardData[9][6] = 250;
		this.cardData[9][7] = 0;
		this.cardData[9][8] = 350;
		this.cardData[9][9] = 2;
		this.cardData[9][10] = 120;
		this.cardData[10][0] = 80;
		this.cardData[10][1] = 15;
		this.cardData[10][2] = 8;
		this.cardData[10][3] = 8;
		this.cardData[10][4] = 25;
		this.cardData[10][5] = 3;
		this.cardData[10][6] = 250;
		this.cardData[10][7] = 0;
		this.cardData[10][8] = 350;
		this.cardData[10][9] = 2;
		this.cardData[10][10] = 120;
		this.cardData[11][0] = 150;
		this.cardData[11][1] = 20;
		this.cardData[11][2] = 40;
		this.cardData[11][3] = 15;
		this.cardData[11][4] = 30;
		this.cardData[11][5] = 6;
		this.cardData[11][6] = 15;
		this.cardData[11][7] = 3;
		this.cardData[11][8] = 400;
		this.cardData[11][9] = 2;
		this.cardData[11][10] = 124;
		this.cardData[12][0] = 300;
		this.cardData[12][1] = 24;
		this.cardData[12][2] = 40;
		this.cardData[12][3] = 15;
		this.cardData[12][4] = 100;
		this.cardData[12][5] = 6;
		this.cardData[12][6] = 15;
		this.cardData[12][7] = 3;
		this.cardData[12][8] = 400;
		this.cardData[12][9] = 2;
		this.cardData[12][10] = 124;
		this.cardData[13][0] = 90;
		this.cardData[13][1] = 55;
		this.cardData[13][2] = 42;
		this.cardData[13][3] = 38;
		this.cardData[13][4] = 10;
		this.cardData[13][7] = 3;
		this.cardData[13][8] = 400;
		this.cardData[13][5] = 10;
		this.cardData[13][6] = 15;
		this.cardData[13][9] = 4;
		this.cardData[13][10] = 100;
		this.cardData[14][0] = 100;
		this.cardData[14][1] = 66;
		this.cardData[14][2] = 50;
		this.cardData[14][3] = 45;
		this.cardData[14][4] = 11;
		this.cardData[14][5] = 18;
		this.cardData[14][6] = 20;
		this.cardData[14][7] = 2;
		this.cardData[14][8] = 400;
		this.cardData[14][9] = 5;
		this.cardData[14][10] = 100;
		this.cardData[15][0] = 120;
		this.cardData[15][1] = 78;
		this.cardData[15][2] = 55;
		this.cardData[15][3] = 48;
		this.cardData[15][4] = 12;
		this.cardData[15][5] = 18;
		this.cardData[15][7] = 38;
		this.cardData[15][8] = 500;
		this.cardData[15][5] = 12;
		this.cardData[15][6] = 15;
		this.cardData[15][9] = 5;
		this.cardData[15][10] = 100;
		this.cardData[16][0] = 130;
		this.cardData[16][1] = 88;
		this.cardData[16][2] = 66;
		this.cardData[16][3] = 55;
		this.cardData[16][4] = 13;
		this.cardData[16][5] = 39;
		this.cardData[16][6] = 250;
		this.cardData[16][7] = 4;
		this.cardData[16][8] = 300;
		this.cardData[16][9] = 6;
		this.cardData[16][10] = 100;
		this.cardData[17][0] = 150;
		this.cardData[17][1] = 98;
		this.cardData[17][2] = 72;
		this.cardData[17][3] = 58;
		this.cardData[17][4] = 14;
		this.cardData[17][5] = 3;
		this.cardData[17][6] = 300;
		this.cardData[17][7] = 5;
		this.cardData[17][8] = 400;
		this.cardData[17][9] = 6;
		this.cardData[17][10] = 100;
		this.cardData[18][0] = 180;
		this.cardData[18][1] = 106;
		this.cardData[18][2] = 76;
		this.cardData[18][3] = 62;
		this.cardData[18][4] = 15;
		this.cardData[18][5] = 3;
		this.cardData[18][6] = 350;
		this.cardData[18][7] = 11;
		this.cardData[18][8] = 15;
		this.cardData[18][9] = 7;
		this.cardData[18][10] = 100;
		this.cardData[19][0] = 200;
		this.cardData[19][1] = 110;
		this.cardData[19][2] = 80;
		this.cardData[19][3] = 70;
		this.cardData[19][4] = 16;
		this.cardData[19][5] = 3;
		this.cardData[19][6] = 400;
		this.cardData[19][7] = 4;
		this.cardData[19][8] = 400;
		this.cardData[19][9] = 7;
		this.cardData[19][10] = 100;
		this.cardData[20][0] = 210;
		this.cardData[20][1] = 135;
		this.cardData[20][2] = 95;
		this.cardData[20][3] = 79;
		this.cardData[20][4] = 17;
		this.cardData[20][5] = 24;
		this.cardData[20][6] = 30;
		this.cardData[20][7] = 3;
		this.cardData[20][8] = 400;
		this.cardData[20][9] = 8;
		this.cardData[20][10] = 100;
		this.cardData[21][0] = 220;
		this.cardData[21][1] = 155;
		this.cardData[21][2] = 108;
		this.cardData[21][3] = 89;
		this.cardData[21][4] = 18;
		this.cardData[21][5] = 3;
		this.cardData[21][6] = 400;
		this.cardData[21][7] = 5;
		this.cardData[21][8] = 200;
		this.cardData[21][9] = 10;
		this.cardData[21][10] = 100;
		this.cardData[22][0] = 250;
		this.cardData[22][1] = 188;
		this.cardData[22][2] = 138;
		this.cardData[22][3] = 100;
		this.cardData[22][4] = 20;
		this.cardData[22][5] = 23;
		this.cardData[22][6] = 40;
		this.cardData[22][7] = 3;
		this.cardData[22][8] = 300;
		this.cardData[22][9] = 12;
		this.cardData[22][10] = 100;
		this.cardData[23][0] = 1500;
		this.cardData[23][1] = 220;
		this.cardData[23][2] = 150;
		this.cardData[23][3] = 120;
		this.cardData[23][4] = 30;
		this.cardData[23][5] = 3;
		this.cardData[23][6] = 100;
		this.cardData[23][7] = 5;
		this.cardData[23][8] = 800;
		this.cardData[23][9] = 10;
		this.cardData[23][10] = 100;
		this.cardData[24][0] = 9999;
		this.cardData[24][1] = 350;
		this.cardData[24][2] = 200;
		this.cardData[24][3] = 130;
		this.cardData[24][4] = 1000;
		this.cardData[24][5] = 0;
		this.cardData[24][6] = 0;
		this.cardData[24][7] = 0;
		this.cardData[24][8] = 0;
		this.cardData[24][9] = 15;
		this.cardData[24][10] = 100;
		// Index 0 is the seed. The loop below fills indices 1 to 49, so expTable needs at least 50
		// entries.
		this.expTable[0] = 16;
		// enemyIndex is borrowed as the running step size. It starts equal to the seed, so the
		// first step is 16.
		this.enemyIndex = this.expTable[0];
		// each level's step grows by a fifth over the previous one
		for (this.menuIndex = 1; this.menuIndex < 50; this.expTable[this.menuIndex] = (this.expTable[this.menuIndex - 1] + this.enemyIndex), this.menuIndex += 1) {
			// The step grows before it is added, so expTable[1] uses 19, not 16. Integer division
			// truncates. With seed 16: step 16→19, [1]=35; 19→22, [2]=57; 22→26, [3]=83. A step
			// below 5 would never grow. The final entries stay far below int overflow.
			this.enemyIndex += this.enemyIndex * 2 / 10;
		}
	}

	/**
	 * Resets party stats, counters, the inventory and dataFlags to a new-game state. It also uses
	 * menuIndex as its loop counter, leaving it at 200.
	 */
	private void initItemData() {
		// Three rows of 32 columns each. In every row, columns 2 and 4 start equal, as do columns
		// 3 and 5. Columns 16–25 start at 0, and columns 26–31 rise within each row.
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
		// counters needs at least three entries.
		this.counters[0] = 0;
		this.counters[1] = 0;
		this.counters[2] = 0;
		// Only column 0 is cleared for rows up to 45. Column 1 of those rows keeps the effect
		// values set in initData, so the two methods can run in either order.
		for (this.menuIndex = 0; this.menuIndex < this.itemCounts.length; this.menuIndex += 1) {
			this.itemCounts[this.menuIndex][0] = 0;
			// Rows above 45 get column 1 set to 1 on every reset. Nothing else sets those rows.
			if (this.menuIndex > 45) {
				this.itemCounts[this.menuIndex][0] = 0;
				this.itemCounts[this.menuIndex][1] = 1;
			}
		}
		// This must come after the loop, which would otherwise zero it. Row 45 starts with a count
		// of 1.
		this.itemCounts[45][0] = 1;
		// Clears a fixed 200 entries regardless of dataFlags.length, so the array must hold at
		// least 200.
		for (this.menuIndex = 0; this.menuIndex < 200; this.menuIndex += 1) {
			this.dataFlags[this.menuIndex] = 0;
		}
		// The starting inventory is applied after the clearing loop, so these counts survive. Rows
		// 0 and 3 start at 10, rows 12 and 19 at 1, and row 24 at 3.
		this.itemCounts[0][0] = 10;
		this.itemCounts[3][0] = 10;
		this.itemCounts[12][0] = 1;
		this.itemCounts[19][0] = 1;
		this.itemCounts[24][0] = 3;
		this.itemCounts[35][0] = 0;
	}
}
