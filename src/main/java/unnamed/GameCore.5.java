package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class GameCore extends SpriteRenderer implements Drawable, Touchable {
    MidletHost game;
    short frameCounter;
    private com.a.a.bp.f recordStore;
    com.a.a.bi.p[][] itemIcons;
    com.a.a.bi.p[] equipIcons;
    byte[][] unitInfo;
    int unitCount;
    byte[] aliveIndices;
    short[][] cursorMeta;
    short[][][] cursorFrames;
    com.a.a.bi.p cursorImage;
    short[][] unitPositions;
    int[][] intGrid;
    short[][] damageTable;
    int[][] damageDealt;
    byte[] equipTypes;
    byte[] equipLevels;
    int[][] equipStats;
    byte canFlee = 0;
    byte state = 1;
    /**
     * Seven lists used by the list drawers. Each entry is an int[] with [0] the item id and [1] a
     * count.
     */
    Vector[] itemLists = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    byte splitIndex = 0;
    byte currentUnit = 0;
    byte activeUnit = -1;
    int selectedRow = 0;
    short savedX = 0;
    short savedY = 0;
    int[][] unitStats = (int[][])null;
    byte effectType = -1;
    byte effectPhase2 = 0;
    boolean effectActive = false;
    boolean scriptedMode = false;
    byte animFrame2 = -1;
    boolean delayActive = false;
    boolean delayFinished = false;
    byte magicMode = 0;
    /**
     * Three rows by ten columns. The row comes from unitInfo[unit][0] or a hero slot, the column
     * from a skill id, and the cell holds a level.
     */
    short[][] currentState = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    boolean attackPending = false;
    short[][][] enemyStats = (short[][][])null;

    void drawItemList(Vector[] lists, int listIndex, int x, int y, int visibleRows, int firstRow, int selected, String[] names, String emptyText) {
        screen.setColor(0);
        byte row = 0;
        if (lists[listIndex].size() > 0) {
            // Only rows firstRow..firstRow+visibleRows-1 are drawn, stopping early at the end of
            // the list.
            for (row = (byte)firstRow; row < firstRow + visibleRows && row < lists[listIndex].size(); ++row) {
                if (row == selected) {
                    // Lists 0, 1 and 4 use cursor frame 14, and lists 3, 5 and 6 use frame 17. Any
                    // other list draws no cursor.
                    if (listIndex == 0 || listIndex == 1 || listIndex == 4) {
                        drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 14, 120, (row - firstRow) * 20 + y + 160 - 144, 0);
                    } else if (listIndex == 3 || listIndex == 5 || listIndex == 6) {
                        drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 17, 120, (row - firstRow) * 20 + y + 160 - 144, 0);
                    }
                }

                byte itemId = (byte)((int[])((int[])lists[listIndex].elementAt(row)))[0];
                drawOutlinedLabel(names[itemId], x, y + 4 + 3 + (row - firstRow) * 20, 16777215, 0, 1);
                if (listIndex == 3) {
                    // With magicMode 0 the level row comes from the active unit, so activeUnit
                    // must not be -1 there. Otherwise the row comes from the game's current hero
                    // slot.
                    if (this.magicMode == 0) {
                        screen.b("" + this.currentState[this.unitInfo[this.activeUnit][0]][itemId] + " \u7ea7", 156, y + 4 + 3 + (row - firstRow) * 20, 0);
                    } else {
                        screen.b("" + this.currentState[this.game.heroSlots[this.game.heroSlot]][itemId] + " \u7ea7", 156, y + 4 + 3 + (row - firstRow) * 20, 0);
                    }
                } else if (listIndex == 0 || listIndex == 1) {
                    screen.setColor(0);
                    screen.b("" + ((int[])((int[])lists[listIndex].elementAt(row)))[1], 178, y + 1 + 27 + (row - firstRow) * 20 - 5, 40);
                    screen.a(this.itemIcons[listIndex][itemId], 58, y + 2 + 24 + (row - firstRow) * 20 - 1, 36);
                } else if (listIndex == 4) {
                    // Id 0 in list 4 is drawn with its name only, without a count or icon.
                    if (itemId != 0) {
                        screen.setColor(0);
                        screen.b("" + ((int[])((int[])lists[listIndex].elementAt(row)))[1], 178, y + 1 + 27 + (row - firstRow) * 20 - 3, 40);
                        screen.a(this.equipIcons[this.equipTypes[itemId]], 58, y + 2 + 24 + (row - firstRow) * 20 - 1, 36);
                    }
                }
            }
        } else if (listIndex == 5 || listIndex == 6) {
            screen.b(emptyText, 120, 158, 17);
        } else {
            screen.b(emptyText, 120, 112, 17);
        }

    }

    void drawEquipList(Vector[] lists, int listIndex, int x, int y, int visibleRows, int firstRow, int selected, String[][] names) {
        String[] categoryNames = new String[]{"\u9053\u5177", "\u6750\u6599", "\u88c5\u5907"};
        screen.setColor(0);
        byte row = 0;
        if (lists[listIndex].size() > 0) {
            for (row = (byte)firstRow; row < firstRow + visibleRows && row < lists[listIndex].size(); ++row) {
                if (row == selected) {
                    drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 17, 132, (row - firstRow) * 20 + y + 160 - 145, 0);
                }

                byte itemId = (byte)((int[])((int[])lists[listIndex].elementAt(row)))[0];
                drawOutlinedLabel(names[listIndex][itemId], x, y + 5 + (row - firstRow) * 20 + 2 + 0, 16777215, 0, 1);
                // The shown figure is a quarter of the grid value, for example 100 shows 25.
                screen.b("" + this.intGrid[listIndex][itemId] / 4, 190, y + 28 + (row - firstRow) * 20 - 3, 40);
                if (listIndex == 0 || listIndex == 1) {
                    screen.a(this.itemIcons[listIndex][itemId], 38, y + 2 + 24 + (row - firstRow) * 20 - 2, 36);
                } else if (listIndex == 2) {
                    screen.a(this.equipIcons[this.equipTypes[itemId]], 38, y + 2 + 24 + (row - firstRow) * 20 - 2, 36);
                }
            }

            // Items, materials and the equipment ids 31..33 show the dialog panel instead of equipment stats
            if (listIndex == 0 || listIndex == 1 || listIndex == 2 && (((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0] == 31
                    || ((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0] == 32 || ((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0] == 33)) {
                this.game.dialog.paint(screen);
            } else {
                this.drawOutlinedLabel("\u9002\u7528\u4e8e", 39, 188, 150624, 62975, 0);
                this.drawOutlinedLabel("\u653b\u51fb\u529b", 39, 208, 150624, 62975, 0);
                this.drawOutlinedLabel("\u9632\u5fa1\u529b", 39, 228, 150624, 62975, 0);
                String[] ownerNames = new String[]{" \u5a9a \u513f ", " \u6768 \u8f76 "};
                byte owner = 0;
                // Equipment types 1, 3 and 5 map to owner 1, and every other type maps to owner 0.
                if (this.equipTypes[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]] != 0
                        && this.equipTypes[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]] != 2
                        && this.equipTypes[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]] != 4) {
                    if (this.equipTypes[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]] != 1
                            && this.equipTypes[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]] != 3
                            && this.equipTypes[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]] != 5) {
                        owner = 0;
                    } else {
                        owner = 1;
                    }
                } else {
                    owner = 0;
                }

                screen.setColor(0);
                screen.b(ownerNames[owner], 104, 187, 36);
                screen.b("" + this.equipLevels[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]] + " \u7ea7", 196, 187, 40);
                // Ids above 10 show equipStats[id][1] on the lower line, and ids up to 10 show
                // equipStats[id][0] on the upper line.
                if (((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0] > 10) {
                    drawDigits(screen, 134, 213, String.valueOf(this.equipStats[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]][1]));
                } else {
                    drawDigits(screen, 134, 195, String.valueOf(this.equipStats[((int[])((int[])this.itemLists[2].elementAt(this.selectedRow)))[0]][0]));
                }
            }
        } else {
            // listIndex must be 0..2 here to index categoryNames.
            screen.b("\u6ca1\u6709\u4efb\u4f55" + categoryNames[listIndex], 120, 120, 17);
        }

    }

    // Reads a '#'-separated list of numbers from the given record into values
    void loadStatTable(short[] values, int recordId) {
        try {
            int offset = 0;
            this.recordStore = com.a.a.bp.f.f("dazhuang", true);
            byte[] data = this.recordStore.cc(recordId);
            this.recordStore.ms();
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            String text = (new DataInputStream(stream)).readUTF();

            String token;
            for (byte index = 0; index < values.length; ++index) {
                // Every value, including the last, must end with '#'. For example "12#-3#" gives
                // {12, -3}.
                token = text.substring(offset, text.indexOf('#', offset));
                // Values outside the short range wrap, for example 70000 becomes 4464.
                values[index] = Integer.valueOf(token).shortValue();
                offset += token.length() + 1;
            }
        } catch (Exception e) {
            ;
        }

    }

    // Steps a frame script; when it ends, applies the current unit's action
    void advanceScript(short[] cursor, short[][] script) {
        // cursor[0] is the script entry index and cursor[1] the frames left on it; script entries
        // are {opcode, duration}. Loading duration d stores d - 1, so the entry lasts d calls in
        // all; for example d = 3 gives 2, 1, 0, then the step. A d of 0 or 1 gives one call.
        if (cursor[1] <= 0) {
            ++cursor[0];
            // Opcodes 1..4 start an effect and are consumed in the same step, so they take no
            // frames and the next entry's duration is loaded instead. Only one opcode is handled
            // per step here.
            if (cursor[0] < script.length && (script[cursor[0]][0] == 1 || script[cursor[0]][0] == 2 || script[cursor[0]][0] == 3 || script[cursor[0]][0] == 4)) {
                this.effectType = (byte)script[cursor[0]][0];
                if (script[cursor[0]][0] == 1) {
                    // Effect 1 runs twice its listed length, for example 6 becomes 12.
                    this.effectPhase2 = (byte)(script[cursor[0]][1] * 2);
                } else {
                    this.effectPhase2 = (byte)script[cursor[0]][1];
                }

                this.effectActive = true;
                ++cursor[0];
            } else if (cursor[0] < script.length && script[cursor[0]][0] == 5 && !this.scriptedMode) {
                // unitInfo[u][10] selects the target mode: 0 is the single target unitInfo[u][2],
                // and 1 is every unit listed in aliveIndices. Hit units get state 3 and their
                // sprite slot unitInfo[t][3] is reset to frame 0.
                if (this.unitInfo[this.currentUnit][10] == 0) {
                    if (this.unitInfo[this.unitInfo[this.currentUnit][2]][1] != 3) {
                        SpriteData.tableE[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                        this.unitInfo[this.unitInfo[this.currentUnit][2]][1] = 3;
                        this.attackPending = true;
                        SpriteData.tableE[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                    }
                } else if (this.unitInfo[this.currentUnit][10] == 1) {
                    int index;
                    if (this.currentUnit < this.splitIndex) {
                        for (index = 0; index < this.aliveIndices.length; ++index) {
                            if (this.unitInfo[this.aliveIndices[index]][1] != 3) {
                                SpriteData.tableE[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                                this.unitInfo[this.aliveIndices[index]][1] = 3;
                                this.attackPending = true;
                                SpriteData.tableE[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                            }
                        }
                    } else {
                        for (index = 0; index < this.aliveIndices.length; ++index) {
                            if (this.unitInfo[this.aliveIndices[index]][1] != 3) {
                                SpriteData.tableE[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                                this.unitInfo[this.aliveIndices[index]][1] = 3;
                                this.attackPending = true;
                                SpriteData.tableE[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                            }
                        }
                    }
                }

                ++cursor[0];
            } else if (cursor[0] < script.length && script[cursor[0]][0] == 6 && !this.scriptedMode) {
                this.frameCounter = 0;
                this.delayActive = true;
                this.delayFinished = false;
                ++cursor[0];
            }

            // End of script: the action result is applied once, and then the cursor wraps to entry
            // 0 with that entry's duration.
            if (cursor[0] >= script.length) {
                if (!this.scriptedMode) {
                    byte kind = this.unitInfo[this.currentUnit][9];
                    this.state = -86;
                    if (this.unitInfo[this.currentUnit][10] == 0) {
                        // damageDealt is indexed [attacker][target]. The result is clamped at 0
                        // below.
                        this.unitStats[this.unitInfo[this.currentUnit][2]][0] -= this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                        if (this.currentUnit < this.splitIndex) {
                            if (this.unitInfo[this.currentUnit][6] == 0 || this.unitInfo[this.currentUnit][6] == 7) {
                                this.enemyStats[this.unitInfo[this.currentUnit][2]][0][1] = 40;
                                this.enemyStats[this.unitInfo[this.currentUnit][2]][1][1] = 3;
                            } else if (this.unitInfo[this.currentUnit][6] == 3 && this.canFlee == 0) {
                                this.enemyStats[this.unitInfo[this.currentUnit][2]][0][3] = 30;
                                this.enemyStats[this.unitInfo[this.currentUnit][2]][1][3] = 3;
                            } else if (this.unitInfo[this.currentUnit][6] == 5 && this.canFlee == 0) {
                                this.enemyStats[this.unitInfo[this.currentUnit][2]][1][2] = 1;
                                this.enemyStats[this.unitInfo[this.currentUnit][2]][0][2] = 0;
                            }
                        }

                        if (this.unitStats[this.unitInfo[this.currentUnit][2]][0] < 0) {
                            this.unitStats[this.unitInfo[this.currentUnit][2]][0] = 0;
                        }
                    } else if (this.unitInfo[this.currentUnit][10] == 2) {
                        if (this.currentUnit < this.splitIndex) {
                            if (this.unitInfo[this.currentUnit][6] == 2) {
                                this.unitStats[this.unitInfo[this.currentUnit][2]][0] += this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                                if (this.unitStats[this.unitInfo[this.currentUnit][2]][0] > this.unitStats[this.unitInfo[this.currentUnit][2]][1]) {
                                    this.unitStats[this.unitInfo[this.currentUnit][2]][0] = this.unitStats[this.unitInfo[this.currentUnit][2]][1];
                                }
                            } else if (this.unitInfo[this.currentUnit][6] == 9) {
                                // Kind 9 sets the value to exactly the dealt amount, with no clamp
                                // to unitStats[t][1], and also resets the target's states [1] and
                                // [4].
                                this.unitStats[this.unitInfo[this.currentUnit][2]][0] = 0;
                                this.unitStats[this.unitInfo[this.currentUnit][2]][0] += this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                                this.unitInfo[this.unitInfo[this.currentUnit][2]][1] = 0;
                                this.unitInfo[this.unitInfo[this.currentUnit][2]][4] = 6;
                                SpriteData.tableE[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                            } else if (this.unitInfo[this.currentUnit][6] == 6) {
                                this.unitStats[this.unitInfo[this.currentUnit][2]][5] += this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                            }
                        } else if (this.unitInfo[this.currentUnit][9] == 6) {
                            this.unitStats[this.unitInfo[this.currentUnit][2]][0] += this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                            if (this.unitStats[this.unitInfo[this.currentUnit][2]][0] > this.unitStats[this.unitInfo[this.currentUnit][2]][1]) {
                                this.unitStats[this.unitInfo[this.currentUnit][2]][0] = this.unitStats[this.unitInfo[this.currentUnit][2]][1];
                            }
                        }
                    } else if (this.unitInfo[this.currentUnit][10] == 3) {
                        int unit;
                        if (this.currentUnit < this.splitIndex) {
                            // Mode 3 covers one whole side: units below splitIndex, or
                            // splitIndex..unitCount-1. Units already at 0 are skipped, and the
                            // rest are capped at unitStats[u][1].
                            for (unit = 0; unit < this.splitIndex; ++unit) {
                                if (this.unitStats[unit][0] > 0) {
                                    this.unitStats[unit][0] += this.damageDealt[this.currentUnit][unit];
                                    if (this.unitStats[unit][0] > this.unitStats[unit][1]) {
                                        this.unitStats[unit][0] = this.unitStats[unit][1];
                                    }
                                }
                            }
                        } else {
                            for (unit = this.splitIndex; unit < this.unitCount; ++unit) {
                                if (this.unitStats[unit][0] > 0) {
                                    this.unitStats[unit][0] += this.damageDealt[this.currentUnit][unit];
                                    if (this.unitStats[unit][0] > this.unitStats[unit][1]) {
                                        this.unitStats[unit][0] = this.unitStats[unit][1];
                                    }
                                }
                            }
                        }
                    } else if (this.unitInfo[this.currentUnit][10] == 1) {
                        for (int index = 0; index < this.aliveIndices.length; ++index) {
                            this.unitStats[this.aliveIndices[index]][0] -= this.damageDealt[this.currentUnit][this.aliveIndices[index]];
                            if (this.unitStats[this.aliveIndices[index]][0] < 0) {
                                this.unitStats[this.aliveIndices[index]][0] = 0;
                            }
                        }
                    }
                } else if (this.scriptedMode) {
                    byte previousFrame = this.animFrame2;
                    this.scriptedMode = false;
                    this.game.state = 0;
                }

                cursor[0] = 0;
                cursor[1] = script[cursor[0]][1];
                --cursor[1];
            } else {
                cursor[1] = script[cursor[0]][1];
                --cursor[1];
            }
        } else {
            --cursor[1];
        }

    }

    // Steps an action animation script; when it ends, resolves the action by its kind in action[1]
    void advanceAction(short[] cursor, short[][] script, byte[] action) {
        // Same cursor layout as advanceScript. Here action[1] holds the action kind that decides
        // movement and the result at the end.
        if (cursor[1] <= 0) {
            ++cursor[0];
            if (action[1] == 1) {
                // Kind 1 moves the attacker to its target. Units of type 2 jump onto the target's
                // position at entry 5. Other units jump at entry 1 and stop 46 px beside it, on
                // the side their team stands. Both restore the saved position at script end,
                // before the wrap.
                if (this.unitInfo[this.currentUnit][0] == 2) {
                    if (cursor[0] == 5) {
                        // savedX and savedY are single fields, so only one moving unit can be
                        // pending at a time.
                        this.savedX = this.unitPositions[this.currentUnit][0];
                        this.savedY = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = this.unitPositions[this.unitInfo[this.currentUnit][2]][0];
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitInfo[this.currentUnit][2]][1];
                    } else if (cursor[0] == script.length) {
                        this.unitPositions[this.currentUnit][0] = this.savedX;
                        this.unitPositions[this.currentUnit][1] = this.savedY;
                    }
                } else if (this.unitInfo[this.currentUnit][0] != 2) {
                    byte offset = (byte)(this.currentUnit < this.splitIndex ? 46 : -46);
                    if (cursor[0] == 1) {
                        this.savedX = this.unitPositions[this.currentUnit][0];
                        this.savedY = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = (short)(offset + this.unitPositions[this.unitInfo[this.currentUnit][2]][0]);
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitInfo[this.currentUnit][2]][1];
                    } else if (cursor[0] == script.length) {
                        this.unitPositions[this.currentUnit][0] = this.savedX;
                        this.unitPositions[this.currentUnit][1] = this.savedY;
                    }
                }
            }

            // Unlike advanceScript, an effect and a following opcode 5 can both be consumed in the
            // same step.
            if ((action[1] == 1 || action[1] == 2) && cursor[0] < script.length && (script[cursor[0]][0] == 1 || script[cursor[0]][0] == 2
                    || script[cursor[0]][0] == 3 || script[cursor[0]][0] == 4)) {
                this.effectType = (byte)script[cursor[0]][0];
                if (script[cursor[0]][0] == 1) {
                    this.effectPhase2 = (byte)(script[cursor[0]][1] * 2);
                } else {
                    this.effectPhase2 = (byte)script[cursor[0]][1];
                }

                this.effectActive = true;
                ++cursor[0];
            }

            if (action[1] == 1 && cursor[0] < script.length && script[cursor[0]][0] == 5) {
                if (this.unitInfo[this.unitInfo[this.currentUnit][2]][1] != 3) {
                    SpriteData.tableE[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                    this.unitInfo[this.unitInfo[this.currentUnit][2]][1] = 3;
                    SpriteData.tableE[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                    this.attackPending = true;
                }

                ++cursor[0];
            }

            if (cursor[0] >= script.length) {
                switch (action[1]) {
                case 1:
                    if (action[1] != 5) {
                        action[1] = 0;
                    }
                    break;
                case 2:
                    if (action[1] != 5) {
                        action[1] = 0;
                    }

                    this.state = -73;
                    if (this.unitInfo[this.currentUnit][0] == 2) {
                        if (this.unitInfo[this.currentUnit][6] == 3) {
                            // Type 2 units pay a share of the current value, with integer
                            // division. For example 80 loses 20 and leaves 60, and at 33% 90 loses
                            // 29 and leaves 61.
                            this.unitStats[this.currentUnit][2] -= this.unitStats[this.currentUnit][2] * 25 / 100;
                        } else if (this.unitInfo[this.currentUnit][6] == 4) {
                            this.unitStats[this.currentUnit][2] -= this.unitStats[this.currentUnit][2] * 33 / 100;
                        }
                    } else if (this.currentUnit < this.splitIndex) {
                        // Other units below splitIndex pay damageTable[kind][level - 1]. The level
                        // is taken from currentState, so it must be at least 1 for this index to
                        // be valid.
                        this.unitStats[this.currentUnit][2] -= this.damageTable[this.unitInfo[this.currentUnit][6]][this.currentState[this.unitInfo[this.currentUnit][0]][this.unitInfo[this.currentUnit][6]] - 1];
                    }

                    if (this.unitStats[this.currentUnit][2] <= 0) {
                        this.unitStats[this.currentUnit][2] = 0;
                    }

                    // action[8] selects the tableI slot that is reset to frame 0.
                    SpriteData.tableI[0][action[8]][0] = 0;
                    break;
                case 3:
                    if (action[1] != 5) {
                        action[1] = 0;
                    }

                    if (this.unitInfo[this.currentUnit][4] == 1) {
                        this.state = -87;
                        this.frameCounter = 0;
                        // When enemyStats[u][1][2] is set (advanceScript sets it for kind 5) and
                        // the target is of type 1, the attack turns back on the attacker. The
                        // dealt amount moves to the [attacker][attacker] cell because damageDealt
                        // is indexed by target.
                        if (this.enemyStats[this.currentUnit][1][2] != 0 && this.unitInfo[this.unitInfo[this.currentUnit][2]][0] == 1) {
                            int damage = this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                            this.unitInfo[this.currentUnit][2] = this.currentUnit;
                            this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = damage;
                        }

                        this.unitStats[this.unitInfo[this.currentUnit][2]][0] -= this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                        if (this.unitStats[this.unitInfo[this.currentUnit][2]][0] <= 0) {
                            this.unitStats[this.unitInfo[this.currentUnit][2]][0] = 0;
                        }
                    }
                    break;
                case 4:
                    // State -51 is the only branch that also calls tickSlot on each defeated unit.
                    // Units at 0 or below get state 5.
                    if (this.state == -51) {
                        for (int index = 0; index < this.aliveIndices.length; ++index) {
                            if (this.unitStats[this.aliveIndices[index]][0] <= 0) {
                                this.tickSlot(0, this.aliveIndices[index]);
                                this.unitInfo[this.aliveIndices[index]][1] = 5;
                                SpriteData.tableE[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                            }
                        }

                        this.state = -93;
                    } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == 1) {
                        for (int index = 0; index < this.aliveIndices.length; ++index) {
                            if (this.unitStats[this.aliveIndices[index]][0] <= 0) {
                                this.unitInfo[this.aliveIndices[index]][1] = 5;
                                SpriteData.tableE[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                            }
                        }

                        this.state = -93;
                    } else {
                        // Single-target case: the target is set to state 5 without checking its
                        // value.
                        this.unitInfo[this.unitInfo[this.currentUnit][2]][1] = 5;
                        SpriteData.tableE[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                        this.state = -93;
                    }
                }

                cursor[0] = 0;
                cursor[1] = script[cursor[0]][1];
                --cursor[1];
            } else {
                cursor[1] = script[cursor[0]][1];
                --cursor[1];
            }
        } else {
            --cursor[1];
        }

    }
}
