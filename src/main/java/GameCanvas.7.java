import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public boolean running;
    public static int globalState;
    public int menuIndex;
    public int colIndex;
    /**
     * Scratch counter shared by several loops, like menuIndex. Its value does not survive between
     * calls.
     */
    public int count;
    public int enemyIndex;
    public int colIndex2;
    public Image backgroundImage;
    public Image overlayImage;
    public Image buttonImage2;
    public Image borderImage;
    public Image effectImage;
    public int nextState = 0;
    public int command = 0;
    public short[][] partyStats;
    public short[][] itemCounts;
    public short[][] cardData;
    public short cellX;
    public short cellY;
    public short activeUnit;
    public byte actionCode;
    public byte[] turnOrder;
    /**
     * Per party slot: [0] is the target code (enemy slot + 10), [1] is the action code.
     */
    public byte[][] linkTable;
    public byte blinkTimer;
    public byte blinkIndex;
    public short[][] battlerStats;
    /**
     * Screen x,y per unit: rows 0 to 2 are party slots, rows 3 to 5 enemy slots.
     */
    public short[][] enemyDrops;
    public byte battleMode;
    public byte cursor;
    public byte actionType;
    public byte animFrame3;
    public short comboCount2;
    public byte targetUnit;
    public byte autoPlay;
    public byte difficulty;
    public static Random random = new Random();

    private void drawTop(Graphics graphics) {
        drawQuestItems(graphics);
    }

    private void drawBottom(Graphics graphics) {
        drawStatusMenu(graphics);
    }

    /**
     * Draws the target-selection board and applies at most one pending command per call.
     */
    private void drawBoard(Graphics graphics) {
        drawScene(graphics);
        paintUnitGauges(graphics);
        // Party highlight: 1 marks the active unit in action types 0 and 2, 3 marks the cursor in
        // type 1.
        for (menuIndex = 0; menuIndex < 3; menuIndex++) {
            if (partyStats[menuIndex][0] > 0) {
                switch (actionType) {
                    case 0:
                    case 2:
                        paintUnit(graphics, enemyDrops[menuIndex][0], enemyDrops[menuIndex][1],
                                menuIndex, 0, 0,
                                menuIndex == activeUnit ? 1 : 0);
                        break;
                    case 1:
                        paintUnit(graphics, enemyDrops[menuIndex][0], enemyDrops[menuIndex][1],
                                menuIndex, 0, 0,
                                menuIndex == cursor
                                        ? 3
                                        : 0);
                        break;
                }
            }
        }

        // Enemies are drawn by their kind (column 0) at enemyDrops rows 3 to 5. Cursor values 10
        // to 12 highlight them.
        for (menuIndex = 0; menuIndex < 3; menuIndex++) {
            if (battlerStats[menuIndex][0] > 0 && battlerStats[menuIndex][1] > 0) {
                switch (actionType) {
                    case 0:
                    case 2:
                        paintUnit(graphics, enemyDrops[menuIndex + 3][0],
                                enemyDrops[menuIndex + 3][1], battlerStats[menuIndex][0], 0, 0,
                                menuIndex == cursor - 10 ? 2 : 0);
                        break;

                    case 1:
                        paintUnit(graphics, enemyDrops[menuIndex + 3][0],
                                enemyDrops[menuIndex + 3][1], battlerStats[menuIndex][0], 0, 0, 0);
                        break;
                }
            }
        }

        switch (command) {
            case -2:
                // Moving the cursor up one slot skips empty slots. It never crosses between the
                // party range 0 to 2 and the enemy range 10 to 12, and it stays put if nothing is
                // alive ahead.
                switch (cursor) {
                    case 0:
                        if (partyStats[1][0] > 0) {
                            cursor += 1;
                        } else if (partyStats[2][0] > 0) {
                            cursor += 2;
                        }
                        break;

                    case 1:
                        if (partyStats[2][0] > 0) {
                            cursor += 1;
                        }
                        break;

                    case 10:
                        if (battlerStats[1][1] > 0) {
                            cursor += 1;
                        } else if (battlerStats[2][1] > 0) {
                            cursor += 2;
                        }
                        break;

                    case 11:
                        if (battlerStats[2][1] > 0) {
                            cursor += 1;
                        }
                        break;
                }
                break;

            case -1:
                // Moving down mirrors the rule above.
                switch (cursor) {
                    case 1:
                        if (partyStats[0][0] > 0) {
                            cursor -= 1;
                        }
                        break;

                    case 2:
                        if (partyStats[1][0] > 0) {
                            cursor -= 1;
                        } else if (partyStats[0][0] > 0) {
                            cursor -= 2;
                        }
                        break;

                    case 11:
                        if (battlerStats[0][1] > 0) {
                            cursor -= 1;
                        }
                        break;

                    case 12:
                        if (battlerStats[1][1] > 0) {
                            cursor -= 1;
                        } else if (battlerStats[0][1] > 0) {
                            cursor -= 2;
                        }
                        break;
                }
                break;

            case -7:
                nextState = 1;
                break;

            default:
                break;

            // Action type 0 passes -1 as the action. Types 1 and 2 pass actionCode.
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
                selectNextUnit((byte) activeUnit, (byte) enemyIndex, cursor);
                break;
        }
        // 8888 marks the command as consumed, so a key acts only once.
        command = 8888;

    }

    /**
     * Draws one frame of the current turn per call. animFrame3 counts frames within an action, and
     * blinkIndex walks turnOrder.
     */
    private void runTurn(Graphics graphics) {
        // Once every entry in turnOrder has acted, the round closes. Selection state is reset and
        // the battle outcome is checked before any regeneration.
        if (blinkIndex >= blinkTimer) {
            command = 8888;
            blinkIndex = 0;
            nextState = 0;
            activeUnit = 0;
            battleMode = checkBattleStatus();
            if (battleMode == 1 || battleMode == 2) {
                nextState = 6;
            } else if (partyStats[0][20] == 33) {
                // Column 2 rises by itemCounts[33][1] times itemCounts[51][1] and is clamped to
                // column 4. Example: 3 * 2 adds 6.
                partyStats[0][2] = (short) (partyStats[0][2] + itemCounts[33][1] * itemCounts[51][1]);
                if (partyStats[0][2] > partyStats[0][4]) {
                    partyStats[0][2] = partyStats[0][4];
                }
            }

        } else {
            enemyIndex = turnOrder[blinkIndex];
            // Turn codes 0 to 2 are party slots. Codes of 10 and up are enemy slots offset by 10.
            if (enemyIndex < 3) {
                // The member's chosen target is stored as an enemy slot plus 10. A negative result
                // means the target is not an enemy.
                colIndex = linkTable[enemyIndex][0] - 10;
                // A member with column 2 at or below 0, or in state 2, loses this turn. State 2 is
                // reset to 1, so it costs exactly one turn.
                if (partyStats[enemyIndex][2] <= 0 || partyStats[enemyIndex][0] == 2) {
                    partyStats[enemyIndex][0] = 1;
                    blinkIndex += 1;
                    return;
                }
                if (autoPlay == 0 && colIndex >= 0) {
                    // If the chosen enemy already fell, the first living enemy is taken instead
                    // and written back, so later turns reuse it.
                    if (battlerStats[colIndex][1] <= 0) {
                        for (menuIndex = 0, colIndex = -1;
                             menuIndex < 3; menuIndex++) {
                            if (battlerStats[menuIndex][1] > 0) {
                                colIndex = menuIndex;
                                linkTable[enemyIndex][0] = (byte) (colIndex + 10);
                                break;
                            }
                        }

                    }
                    // With no enemy left, the frame counter is reset and the turn passes without
                    // an attack.
                    if (colIndex == -1) {
                        animFrame3 = 0;
                        blinkIndex += 1;
                        return;
                    }
                }
            } else {
                colIndex = -1;
                // An enemy whose column 1 is at or below 0 is skipped unless autoPlay is set.
                if (autoPlay == 0 && battlerStats[enemyIndex - 10][1] <= 0) {
                    blinkIndex += 1;
                    return;
                }
            }
            drawScene(graphics);
            // The acting member and the enemy's current target are left out here, because the
            // attack frames below draw them at shifted positions.
            for (menuIndex = 0; menuIndex < 3; menuIndex++) {
                if (partyStats[menuIndex][0] > 0 && enemyIndex != menuIndex
                 && targetUnit != menuIndex) {
                    paintUnit(graphics, enemyDrops[menuIndex][0], enemyDrops[menuIndex][1], menuIndex,
                            0, 0, 0);
                }
            }

            // The acting enemy and the member's target are left out for the same reason.
            // enemyIndex still holds the +10 code at this point.
            for (menuIndex = 0; menuIndex < 3; menuIndex++) {
                if (battlerStats[menuIndex][1] > 0 && enemyIndex != menuIndex + 10) {
                    if (menuIndex != colIndex) {
                        paintUnit(graphics, enemyDrops[menuIndex + 3][0],
                                enemyDrops[menuIndex + 3][1], battlerStats[menuIndex][0], 0, 0, 0);
                    }
                }
            }

            // With autoPlay on, the whole exchange is drawn by drawAttackAnimation. Its target is
            // the enemy slot if one is set, otherwise targetUnit.
            if (autoPlay == 1) {
                drawAttackAnimation(enemyIndex,
                        colIndex == -1 ? (int) targetUnit : colIndex, graphics);
                return;
            }
            if (enemyIndex < 3) {
                animFrame3 += 1;

                // linkTable[i][1] picks the member's action: -1 is a plain attack, 0 to 19 is an
                // itemCounts row, and 23 and up is a skill.
                if (linkTable[enemyIndex][1] == -1) {
                    switch (animFrame3) {
                        case 1:
                            // Plain attack damage is the member's column 6 minus the enemy's
                            // column 3, floored at 1. Example: 12 - 15 gives 1.
                            comboCount2 = (short) (partyStats[enemyIndex][6]
                                    - battlerStats[colIndex][3]);
                            if (comboCount2 <= 0) {
                                comboCount2 = 1;
                            }

                            activeUnit = (short) enemyIndex;
                            paintUnit(graphics, enemyDrops[colIndex + 3][0],
                                    enemyDrops[colIndex + 3][1], battlerStats[colIndex][0], 0, 0,
                                    0);
                            paintUnit(graphics, enemyDrops[colIndex + 3][0] + 20,
                                    enemyDrops[colIndex + 3][1], enemyIndex, 1, 0, 0);
                            break;

                        case 2:
                            paintUnit(graphics, enemyDrops[colIndex + 3][0] - 7,
                                    enemyDrops[colIndex + 3][1], battlerStats[colIndex][0], 0, 0,
                                    0);
                            paintUnit(graphics, enemyDrops[colIndex + 3][0] + 20,
                                    enemyDrops[colIndex + 3][1], enemyIndex, 1, 0, 0);
                            // setColor takes 0xRRGGBB, so 16711680 is red. Anchor 20 is TOP |
                            // LEFT.
                            graphics.setColor(16711680);
                            graphics.drawString(String.valueOf(comboCount2),
                                    enemyDrops[colIndex + 3][0] + 8,
                                    enemyDrops[colIndex + 3][1] - 28, 20);
                            break;

                        case 3:
                            paintUnit(graphics, enemyDrops[colIndex + 3][0],
                                    enemyDrops[colIndex + 3][1], battlerStats[colIndex][0], 0, 0,
                                    0);
                            paintUnit(graphics, enemyDrops[enemyIndex][0],
                                    enemyDrops[enemyIndex][1], enemyIndex, 0, 0, 0);
                            graphics.setColor(16711680);
                            graphics.drawString(String.valueOf(new StringBuffer().append("").append(comboCount2)),
                                    enemyDrops[colIndex + 3][0] + 8,
                                    enemyDrops[colIndex + 3][1] - 32, 20);
                            break;

                        case 4:
                            paintUnit(graphics, enemyDrops[colIndex + 3][0],
                                    enemyDrops[colIndex + 3][1], battlerStats[colIndex][0], 0, 0,
                                    0);
                            paintUnit(graphics, enemyDrops[enemyIndex][0],
                                    enemyDrops[enemyIndex][1], enemyIndex, 0, 0, 0);
                            graphics.setColor(16711680);
                            graphics.drawString(String.valueOf(new StringBuffer().append("").append(comboCount2)),
                                    enemyDrops[colIndex + 3][0] + 8,
                                    enemyDrops[colIndex + 3][1] - 36, 20);
                            // The plain attack lands on its fourth frame, after the number has
                            // risen twice.
                            applyAttack(enemyIndex, colIndex, -1);
                            break;
                    }
                }

                if (linkTable[enemyIndex][1] >= 0 && linkTable[enemyIndex][1] <= 19) {
                    paintUnit(graphics, enemyDrops[enemyIndex][0], enemyDrops[enemyIndex][1],
                            enemyIndex, 0, 0, 0);
                    // Item use blinks the marker on even frames. Skills blink it on odd frames.
                    if (animFrame3 % 2 == 0) {
                        graphics.setColor(16777215);
                        graphics.fillArc(enemyDrops[enemyIndex][0] - 8,
                                enemyDrops[enemyIndex][1] - 20, 8, 8, 0,
                                360);
                    }

                    switch (animFrame3) {
                        case 1:
                            // activeUnit is set to the user here, so the item applied at frame 7
                            // targets the member who used it.
                            comboCount2 = itemCounts[linkTable[enemyIndex][1]][1];
                            activeUnit = (short) enemyIndex;
                            drawEffect(graphics, 1, enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            break;

                        case 2:
                            drawEffect(graphics, 1, enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 2, enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            break;

                        case 3:
                            drawEffect(graphics, 1, enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 2,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 3,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            break;

                        case 4:
                            drawEffect(graphics, 2,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 3,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 4,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            break;

                        case 5:
                            drawEffect(graphics, 3,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 4,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 5,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            break;

                        case 6:
                            drawEffect(graphics, 4,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            drawEffect(graphics, 5,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            break;

                        case 7:
                            drawEffect(graphics, 5,
                                    enemyDrops[enemyIndex][0] - 7 + 4,
                                    enemyDrops[enemyIndex][1] + 8, 0);
                            break;
                    }
                    // From frame 5 the item value rises 2 pixels per frame from y - 36, drawn in
                    // magenta (0xFF00FF).
                    if (animFrame3 > 4) {
                        graphics.setColor(16711935);
                        graphics.drawString(String.valueOf(new StringBuffer().append("").append(comboCount2)),
                                enemyDrops[enemyIndex][0] + 8,
                                enemyDrops[enemyIndex][1] - 34 - ((animFrame3 - 4) << 1),
                                20);
                    }
                    if (animFrame3 >= 7) {
                        applyAttack(enemyIndex, activeUnit, linkTable[enemyIndex][1]);
                    }
                }

                // The plain attack and item paths both end here, so the skill code below runs only
                // for action codes 23 and up.
                if (linkTable[enemyIndex][1] < 23) {
                    return;
                }

                // Skill damage is the skill's power column (skill index + 6) times column 9,
                // divided by 20, minus half the target's column 3, with a floor of 4. Example: 40
                // * 10 / 20 = 20, minus 6 >> 1 = 3, gives 17. The product is computed as an int
                // and cast only after the division.
                if (animFrame3 == 1) {
                    comboCount2 = (short) ((partyStats[enemyIndex][linkTable[enemyIndex][1] + 6]
                            * partyStats[enemyIndex][9]) / 20);
                    comboCount2 -= battlerStats[colIndex][3] >> 1;
                    if (comboCount2 < 4) {
                        comboCount2 = 4;
                    }
                }

                paintUnit(graphics, enemyDrops[enemyIndex][0], enemyDrops[enemyIndex][1], enemyIndex,
                        0, 0, 0);
                if (enemyIndex == 0 || enemyIndex == 1 || enemyIndex == 2) {
                    if (animFrame3 % 2 == 1) {
                        graphics.setColor(16777215);
                        graphics.fillArc(enemyDrops[enemyIndex][0] - 8,
                                enemyDrops[enemyIndex][1] - 20, 8, 8, 0,
                                360);
                    }
                }

                // Number of frames the skill animation lasts for this party member and skill.
                switch (enemyIndex) {
                    case 0:
                        menuIndex = 5;
                        break;

                    case 1:
                        // Action code 23 is skill 1, 24 is skill 2, 25 is skill 3. Longer skills
                        // get 3 more frames each.
                        if (linkTable[enemyIndex][1] - 23 + 1 == 1) {
                            menuIndex = 5;
                        } else if (linkTable[enemyIndex][1] - 23 + 1 == 2) {
                            menuIndex = 8;
                        } else if (linkTable[enemyIndex][1] - 23 + 1 == 3) {
                            menuIndex = 11;
                        }
                        break;

                    case 2:
                        if (linkTable[enemyIndex][1] - 23 + 1 == 1) {
                            menuIndex = 5;
                        } else if (linkTable[enemyIndex][1] - 23 + 1 == 2) {
                            menuIndex = 8;
                        } else if (linkTable[enemyIndex][1] - 23 + 1 == 3) {
                            menuIndex = 11;
                        }
                        break;
                }

                // The target is knocked 7 pixels left only on frames that are multiples of 4, and
                // only while the skill animation is still running.
                if (animFrame3 > menuIndex || animFrame3 % 4 != 0) {
                    paintUnit(graphics, enemyDrops[colIndex + 3][0], enemyDrops[colIndex + 3][1],
                            battlerStats[colIndex][0], 0, 0, 0);
                } else {
                    paintUnit(graphics, enemyDrops[colIndex + 3][0] - 7,
                            enemyDrops[colIndex + 3][1], battlerStats[colIndex][0], 0, 0, 0);
                }

                // The damage number first shows at y - 34 on the last animation frame and then
                // rises 2 pixels per frame.
                if (animFrame3 >= menuIndex) {
                    graphics.setColor(16711680);
                    graphics.drawString(String.valueOf(new StringBuffer().append("").append(comboCount2)),
                            enemyDrops[colIndex + 3][0] + 10,
                            enemyDrops[colIndex + 3][1] - 32
                                    - ((animFrame3 - (menuIndex - 1)) << 1), 20);
                }

                if (animFrame3 <= menuIndex) {
                    if (enemyIndex == 0) {
                        if (linkTable[enemyIndex][1] == 25) {
                            // For this member, skill code 25 draws effect 3 at the target's x,
                            // climbing 18 pixels per frame instead of travelling from the member.
                            cellX = enemyDrops[colIndex + 3][0];
                            cellY = (short) (enemyDrops[colIndex + 3][1] - animFrame3 * 18);
                            drawEffect(graphics, 3, cellX, cellY, 1);
                        } else {
                            // Per-frame step that carries the projectile from the member to the
                            // target in exactly menuIndex frames. Example: member x 150, target x
                            // 40, five frames: step 22, and frame 5 draws at 150 - 110 = 40.
                            // Integer division drops any remainder, so the last frame can stop
                            // short by up to menuIndex - 1 pixels.
                            cellX = (short) ((enemyDrops[enemyIndex][0] - enemyDrops[colIndex + 3][0])
                                    / menuIndex);
                            cellY = (short) ((enemyDrops[enemyIndex][1] - enemyDrops[colIndex + 3][1])
                                    / menuIndex);
                            // A zero step becomes 1, so the effect still drifts one pixel per
                            // frame instead of standing still.
                            cellX = cellX == 0 ? (short) (cellX + 1) : cellX;
                            cellY = cellY == 0 ? (short) (cellY + 1) : cellY;
                            drawEffect(graphics, linkTable[enemyIndex][1] - 23 + 1,
                                    enemyDrops[enemyIndex][0] - animFrame3 * cellX,
                                    enemyDrops[enemyIndex][1] - animFrame3 * cellY + 4,
                                    1);
                        }
                    }

                    if (enemyIndex == 1) {
                        drawEffect(graphics, linkTable[enemyIndex][1] - 23 + 1,
                                enemyDrops[colIndex + 3][0], enemyDrops[colIndex + 3][1],
                                3);
                    }

                    if (enemyIndex == 2) {
                        drawEffect(graphics, linkTable[enemyIndex][1] - 23 + 1,
                                enemyDrops[colIndex + 3][0], enemyDrops[colIndex + 3][1],
                                4);
                    }
                }

                // Two frames after the animation ends are left for the number to rise before the
                // skill takes effect.
                if (animFrame3 < menuIndex + 2) {
                    return;
                }

                difficulty = 0;
                applyAttack(enemyIndex, colIndex, linkTable[enemyIndex][1]);
            } else {
                // Converts the turn code back to a battlerStats and enemyDrops index (enemyDrops
                // row = slot + 3).
                enemyIndex -= 10;
                animFrame3 += 1;
                switch (animFrame3) {
                    case 1:
                        for (menuIndex = 0, count = 0; menuIndex < 3; menuIndex++) {
                            if (partyStats[menuIndex][0] > 0 && partyStats[menuIndex][2] > 0) {
                                count += 1;
                            }
                        }

                        // With no living party member there is nothing to hit, so the enemy's turn
                        // passes.
                        if (count == 0) {
                            targetUnit = -1;
                            animFrame3 = 0;
                            blinkIndex += 1;
                            return;
                        }

                        // Pick a random living party member as the target.
                        for (menuIndex = 0, count = Math.abs(random.nextInt())
                                % count, targetUnit = -1; targetUnit < count;
                             menuIndex++) {
                            if (partyStats[menuIndex][0] > 0 && partyStats[menuIndex][2] > 0) {
                                targetUnit += 1;
                            }
                        }

                        // The loop stops one slot past the chosen member, so the chosen slot is
                        // menuIndex - 1. Example: living slots 0 and 2 with a pick of 1: slot 0
                        // sets targetUnit 0, slot 1 is skipped, slot 2 sets targetUnit 1, the loop
                        // exits with menuIndex 3 and the target is slot 2.
                        targetUnit = (byte) (menuIndex - 1);
                        // Enemy damage is the enemy's column 2 minus the target's column 7. It
                        // never drops below column 9 of the cardData row selected by the enemy's
                        // kind.
                        comboCount2 = (short) (battlerStats[enemyIndex][2] - partyStats[targetUnit][7]);
                        if (comboCount2 <= cardData[battlerStats[enemyIndex][0]][9]) {
                            comboCount2 = cardData[battlerStats[enemyIndex][0]][9];
                        }

                        activeUnit = (short) targetUnit;
                        paintUnit(graphics, enemyDrops[targetUnit][0], enemyDrops[targetUnit][1],
                                targetUnit, 0, 0, 0);
                        // The enemy is drawn 30 pixels to the left of its target on the first
                        // frame, then pushed back over frames 3 and 4.
                        paintUnit(graphics, enemyDrops[targetUnit][0] - 30,
                                enemyDrops[targetUnit][1], battlerStats[enemyIndex][0], 1,
                                0, 0);
                        break;

                    case 2:
                        paintUnit(graphics, enemyDrops[targetUnit][0] + 7,
                                enemyDrops[targetUnit][1], targetUnit, 0, 0, 0);
                        paintUnit(graphics, enemyDrops[targetUnit][0] - 30,
                                enemyDrops[targetUnit][1], battlerStats[enemyIndex][0], 1,
                                0, 0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(comboCount2),
                                enemyDrops[targetUnit][0] + 9,
                                enemyDrops[targetUnit][1] - 30, 20);
                        break;

                    case 3:
                        paintUnit(graphics, enemyDrops[targetUnit][0], enemyDrops[targetUnit][1],
                                targetUnit, 0, 0, 0);
                        paintUnit(graphics, enemyDrops[enemyIndex + 3][0],
                                enemyDrops[enemyIndex + 3][1], battlerStats[enemyIndex][0], 0, 0,
                                0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(comboCount2),
                                enemyDrops[targetUnit][0] + 9,
                                enemyDrops[targetUnit][1] - 34, 20);
                        break;

                    case 4:
                        paintUnit(graphics, enemyDrops[targetUnit][0], enemyDrops[targetUnit][1],
                                targetUnit, 0, 0, 0);
                        paintUnit(graphics, enemyDrops[enemyIndex + 3][0],
                                enemyDrops[enemyIndex + 3][1], battlerStats[enemyIndex][0], 0, 0,
                                0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(comboCount2),
                                enemyDrops[targetUnit][0] + 9,
                                enemyDrops[targetUnit][1] - 38, 20);
                        // The enemy attack lands on frame 4. Action code -2 marks an enemy hit.
                        applyAttack(enemyIndex, targetUnit, -2);
                        break;
                }
            }
        }

    }
}
