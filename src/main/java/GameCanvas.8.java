import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle logic and drawing share mutable fields, and stage, menuIndex and count also serve as
 * scratch values between calls.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean rollChance(int chance) {
        // The remainder is taken before Math.abs, so the value is 0..999 and never negative. The
        // chance is per mille: 0 or less never hits, and 1000 or more always hits.
        return Math.abs(random.nextInt() % 1000) < chance;
    }
    public boolean running;
    public static int screenWidth;
    public static int screenHeight;
    public static int difficulty;
    public int menuIndex;
    public int count;
    public int enemyIndex;
    public int stage;
    public Image backgroundImage;
    public Image attackImage;
    public Image attackImage2;
    public Image buttonImage;
    public Image bonusImage;
    public Image armorImage;
    public short[][] partyStats;
    public short[][] itemCounts;
    public String[][] itemNames;
    public short[][] cardData;
    public int upgradeStatIndex;
    public byte skillStage;
    /**
     * Column 0 indexes cardData. Column 1 is lowered by damage and must stay above 0 for the row
     * to count as standing.
     */
    public short[][] battlerStats;
    /**
     * Rows hold x, y screen positions: rows 0..2 for slots below 3, and rows 3..5 for battlerStats
     * rows 0..2.
     */
    public short[][] enemyDrops;
    /**
     * Step counter of the current attack animation; 0 is the first step.
     */
    public byte skillRow;
    public short skillCount;
    public byte skillSelect;
    public byte battleIndex;
    public byte effectFrame;
    /**
     * Rows 0..3 keep the x, y at which each buttonImage segment is placed.
     */
    public int[][] pageCount;
    public static Random random = new Random();
    
    /**
     * Resolves one action against defAction. attackType also selects the actor's partyStats row.
     * An itemId below -1 hits partyStats row defAction, -1 hits battlerStats, 0..19 applies an
     * item, and 23 and up is a skill.
     */
    private void applyAttack(int attackType, int defAction, int itemId) {
        if (itemId >= -1) {
            if (itemId == -1) {
                battlerStats[defAction][1] = (short) (battlerStats[defAction][1] - skillCount);
            }
            if (itemId >= 23) {
                switch (attackType) {
                    case 0:
                        battlerStats[defAction][1] = (short) (battlerStats[defAction][1] - skillCount);
                        break;
                    case 1:
                        switch (itemId) {
                            case 23:
                                battlerStats[defAction][4] = (short) (battlerStats[defAction][4] - skillCount);
                                if (battlerStats[defAction][4] < 0) {
                                    battlerStats[defAction][4] = 0;
                                }
                                sortTurnOrder(skillStage + 1);
                                break;
                            case 24:
                                battlerStats[defAction][3] = (short) (battlerStats[defAction][3] - skillCount);
                                if (battlerStats[defAction][3] < 0) {
                                    battlerStats[defAction][3] = 0;
                                }
                                break;
                            case 25:
                                battlerStats[defAction][2] = (short) (battlerStats[defAction][2] - skillCount);
                                if (battlerStats[defAction][2] < 0) {
                                    battlerStats[defAction][2] = 0;
                                }
                                break;
                        }
                        break;
                    case 2:
                        if (itemId > 23) {
                            // The drain is a quarter of the damage, limited to what the target has
                            // left. Damage 40 adds 10, but with only 20 left it adds 5. The total
                            // is capped at column 4.
                            if (battlerStats[defAction][1] - skillCount >= 0) {
                                partyStats[attackType][2] = (short) (partyStats[attackType][2] + (skillCount >> 2));
                            } else {
                                partyStats[attackType][2] = (short) (partyStats[attackType][2] + (battlerStats[defAction][1] >> 2));
                            }
                            if (partyStats[attackType][2] > partyStats[attackType][4]) {
                                partyStats[attackType][2] = partyStats[attackType][4];
                            }
                        }
                        battlerStats[defAction][1] = (short) (battlerStats[defAction][1] - skillCount);
                        break;
                }
                // The cost is read from column itemId + 3; for example, itemId 23 takes column 26
                // from column 3. The result is not clamped at zero.
                partyStats[attackType][3] = (short) (partyStats[attackType][3] - partyStats[attackType][itemId + 3]);
            }
            if (itemId >= 0 && itemId <= 19) {
                // stage serves as a flag. It is 1 when the target's column 2 was 0 before the
                // item, so an item that lifts it above 0 also sets column 0 to 2.
                stage = 0;
                if (partyStats[defAction][2] == 0) {
                    stage = 1;
                }
                applyItemEffect((byte) itemId, (byte) defAction);
                if (partyStats[defAction][2] > 0 && stage == 1) {
                    partyStats[defAction][0] = 2;
                }
            }
            // Items 0..19 skip this defeat check and always advance skillStage.
            if (battlerStats[defAction][1] <= 0 && (itemId < 0 || itemId > 19)) {
                battlerStats[defAction][1] = 0;
                battleIndex = 1;
            } else if (itemId == -1) {
                // menuIndex is reused as a per-mille chance capped at 800, and its menu value is
                // lost. A hit leaves skillStage unchanged; a miss moves the turn on.
                this.menuIndex = 0;
                if (partyStats[attackType][22] == 27) {
                    this.menuIndex = 250;
                }
                if (partyStats[attackType][22] == 34) {
                    this.menuIndex += itemCounts[52][1] * itemCounts[34][1];
                }
                if (this.menuIndex > 800) {
                    this.menuIndex = 800;
                }
                if (!rollChance(this.menuIndex)) {
                    skillStage++;
                }
            } else {
                skillStage++;
            }
        } else {
            partyStats[defAction][2] = (short) (partyStats[defAction][2] - skillCount);
            if (partyStats[defAction][2] <= 0) {
                partyStats[defAction][2] = 0;
                battleIndex = 1;
            } else {
                // The per-mille chance is column 10 of the cardData row named by
                // battlerStats[defAction][0]. A hit leaves skillStage unchanged.
                if (!rollChance(cardData[battlerStats[defAction][0]][10])) {
                    skillStage++;
                }
                skillSelect = -1;
            }
        }
        // Resets the animation step so the next drawAttackAnimation starts at its first frame.
        skillRow = 0;
    }

    /**
     * Adds delta to the progress of the upgrade item held in partyStats[row][col], which must be
     * 28 or more. Every 20 points adds a level in column 1 and returns the item name with a
     * level-up text; otherwise it returns an empty string. stage is overwritten.
     */
    private String addUpgradeProgress(int row, int col, int delta) {
        stage = partyStats[row][col] - 28;
        itemCounts[46 + stage][0] = (short) (itemCounts[46 + stage][0] + delta);
        if (itemCounts[46 + stage][0] >= 20) {
            itemCounts[46 + stage][1] = (short) (itemCounts[46 + stage][1] + 1);
            // Any excess is dropped: 18 + 5 gives one level and progress 0, not 3.
            itemCounts[46 + stage][0] = 0;
            upgradeStatIndex = -1;
            switch (28 + stage) {
                case 28:
                case 29:
                case 30:
                case 31:
                    // Values 28..31 raise columns 6..9 and 32 raises column 4. Any other value
                    // levels up with no stat gain.
                    upgradeStatIndex = 6 + stage;
                    break;
                case 32:
                    upgradeStatIndex = 4;
                    break;
                default:
                    break;
            }
            if (upgradeStatIndex >= 0) {
                partyStats[row][upgradeStatIndex] = (short) (partyStats[row][upgradeStatIndex] + itemCounts[28 + stage][1]);
            }
            return new StringBuffer(String.valueOf(itemNames[28 + stage][0])).append("升级！").toString();
        }
        return "";
    }
    
    private void drawAttackAnimation(int attackerSlot, int targetSlot, Graphics g) {
        // Slots below 3 use enemyDrops rows 0..2 directly. The target moves up by 3 into the
        // battler rows, so its battlerStats row is targetSlot - 3.
        if (attackerSlot < 3) {
            paintUnit(g, enemyDrops[attackerSlot][0], enemyDrops[attackerSlot][1], enemyIndex, 0, 0, 0);
            targetSlot += 3;
            // The target is drawn only on the first call, while skillRow is still 0.
            if (skillRow == 0) {
                paintUnit(g, enemyDrops[targetSlot][0], enemyDrops[targetSlot][1], battlerStats[targetSlot - 3][0], 0, 0, 0);
            }
        } else {
            // Attacker slots from 10 up map to enemyDrops rows from 3 and battlerStats rows from
            // 0. For example, slot 11 gives row 4 and battler 1.
            attackerSlot = (attackerSlot - 10) + 3;
            paintUnit(g, enemyDrops[attackerSlot][0], enemyDrops[attackerSlot][1], battlerStats[attackerSlot - 3][0], 0, 0, 0);
            if (skillRow == 0) {
                paintUnit(g, enemyDrops[targetSlot][0], enemyDrops[targetSlot][1], targetSlot, 0, 0, -1);
            }
        }
        // One step per call. The effect rises from y+10 to y-20 to y-40, and the third call ends
        // the animation and passes the turn on.
        skillRow = (byte) (skillRow + 1);
        switch (skillRow) {
            case 1:
                drawEffect(g, 1, enemyDrops[targetSlot][0] + 7, enemyDrops[targetSlot][1] + 10, 2);
                break;
            case 2:
                drawEffect(g, 2, enemyDrops[targetSlot][0] + 7, enemyDrops[targetSlot][1] - 20, 2);
                break;
            case 3:
                drawEffect(g, 2, enemyDrops[targetSlot][0] + 7, enemyDrops[targetSlot][1] - 40, 2);
                battleIndex = 0;
                skillRow = (byte) 0;
                skillStage++;
                skillSelect = (byte) -1;
                break;
        }
    }
    
    /**
     * Parts 0 and 2 draw arcs and lines. Part 1 steps through image cells with effectFrame, and
     * parts 3 and 4 step with skillRow.
     */
    private void drawEffect(Graphics g, int effectType, int x, int y, int partIndex) {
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
                        // Segment n is cut from buttonImage at source offsets 0, 15, 35 and 52,
                        // with widths 15, 20, 17 and 16, so the strips are adjacent. Each strip is
                        // 32 px tall, and its top is 54 px above the y saved for it (6 + 16 + 32).
                        case 3:
                            this.pageCount[effectFrame][0] = x;
                            this.pageCount[effectFrame][1] = y;
                            g.setClip(x, y - 6 - 16 - 32, 16, 32);
                            g.drawImage(buttonImage, x - 52, y - 6 - 16 - 32, 20);
                            effectFrame = 0;
                            // falls through
                        case 2:
                            this.pageCount[effectFrame][0] = x;
                            this.pageCount[effectFrame][1] = y;
                            g.setClip(this.pageCount[2][0], this.pageCount[2][1] - 6 - 16 - 32, 17, 32);
                            g.drawImage(buttonImage, this.pageCount[2][0] - 35, this.pageCount[2][1] - 6 - 16 - 32, 20);
                            if (effectFrame < 3) {
                                effectFrame = 3;
                            }
                            // falls through
                        case 1:
                            this.pageCount[effectFrame][0] = x;
                            this.pageCount[effectFrame][1] = y;
                            g.setClip(this.pageCount[1][0], this.pageCount[1][1] - 6 - 16 - 32, 20, 32);
                            g.drawImage(buttonImage, this.pageCount[1][0] - 15, this.pageCount[1][1] - 6 - 16 - 32, 20);
                            if (effectFrame < 2) {
                                effectFrame = 2;
                            }
                            break;
                        default:
                            return;
                    }
                    this.pageCount[effectFrame][0] = x;
                    this.pageCount[effectFrame][1] = y;
                    g.setClip(this.pageCount[0][0], this.pageCount[0][1] - 6 - 16 - 32, 15, 32);
                    g.drawImage(buttonImage, this.pageCount[0][0], this.pageCount[0][1] - 6 - 16 - 32, 20);
                    if (effectFrame >= 1) {
                        return;
                    }
                    effectFrame = 1;
                    return;
                case 2:
                    // bonusImage holds two 32x16 cells that alternate on each call. The clip top
                    // is 32 px above y.
                    switch (effectFrame) {
                        case 0:
                            g.setClip(x, y - 4 - 16 - 16 + 4, 32, 16);
                            g.drawImage(bonusImage, x, y - 4 - 16 - 16 + 4, 20);
                            effectFrame = 1;
                            return;
                        case 1:
                            g.setClip(x, y - 4 - 16 - 16 + 4, 32, 16);
                            g.drawImage(bonusImage, x - 32, y - 4 - 16 - 16 + 4, 20);
                            effectFrame = 0;
                            return;
                        default:
                            return;
                    }
                case 3:
                    // armorImage holds four 30x40 cells shown in a repeating 0, 1, 2, 3 cycle.
                    switch (effectFrame) {
                        case 0:
                            g.setClip(x, y - 30, 30, 40);
                            g.drawImage(armorImage, x, y - 30, 20);
                            effectFrame = 1;
                            return;
                        case 1:
                            g.setClip(x, y - 30, 30, 40);
                            g.drawImage(armorImage, x - 30, y - 30, 20);
                            effectFrame = 2;
                            return;
                        case 2:
                            g.setClip(x, y - 30, 30, 40);
                            g.drawImage(armorImage, x - 60, y - 30, 20);
                            effectFrame = 3;
                            return;
                        case 3:
                            g.setClip(x, y - 30, 30, 40);
                            g.drawImage(armorImage, x - 90, y - 30, 20);
                            effectFrame = 0;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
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
        if (partIndex == 3) {
            int baseX = x;
            int baseY = y;
            // Each strike starts three steps after the previous one. Type 1 runs frames 0..4 at
            // baseX+18, type 2 runs frames 3..7 at baseX+3, and type 3 runs frames 6..10 at
            // baseX-10. Each shows sheet cell frame minus its start.
            byte frame = (byte) (skillRow - 1);
            // Higher effect types fall through and also draw the lower ones
            switch (effectType) {
                case 3:
                    x = baseX - 10;
                    y = baseY + 6;
                    g.setClip(x, y - 35, 20, 35);
                    if (frame > 5 && frame < 11) {
                        // The sheet is shifted left 20 px per cell inside a 20x35 clip, so only
                        // one cell shows. Anchor 20 is TOP | LEFT.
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
            // Only parts 3 and 4 restore the full-screen clip. The other parts leave their own
            // clip set.
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        if (partIndex == 4) {
            int baseX = x;
            int baseY = y;
            byte frame = (byte) (skillRow - 1);
            // Higher effect types fall through and also draw the lower ones
            switch (effectType) {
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
     * battlerStats row 0..2 has column 1 above 0, and 0 otherwise. The party is checked first, so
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
            return (byte) 2;
        }
        menuIndex = 0;
        count = -1;
        while (menuIndex < 3) {
            if (battlerStats[menuIndex][1] > 0) {
                count = menuIndex;
                break;
            }
            menuIndex++;
        }
        if (count == -1) {
            return (byte) 1;
        }
        return (byte) 0;
    }
}
