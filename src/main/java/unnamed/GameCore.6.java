package unnamed;

import com.a.a.bi.o;
import com.a.a.bi.p;
import com.a.a.bp.f;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Holds the tables parsed from packed resources, save store access, battle effect rules and the
 * drawing of status panels.
 */
public class GameCore extends SpriteRenderer implements KeyCodes, GameConstants {
    MidletHost game;
    private f recordStore;

    // 存档记录库 "liaozhai"
    f fontImage;

    String[] descriptions;

    // 主角数据（zhujue）
    byte[] byteBuffer;

    // 道具数据（item/item）
    byte[][][] abilityData;

    byte[][] byteGridA;

    String[][] itemNames2;

    String[][] stringGridB;

    byte[][] baseStats;
    byte[] byteData;
    short[] attackPower;
    short[] defensePower;
    int[] intRow;
    short[][] shortGridA;
    short[][][] shortCubeA;
    String[] nameList;

    // 法术数据（magic/magic）
    short[][][] attackTable;

    byte[][][][] byteQuad;

    byte[][] byteGridC;
    byte[] byteA;
    byte[] byteB;
    short[][] damageTable;
    short[][] bonusTable;
    String[][] labelTexts;
    String[] magicNames;

    int[][] intGrid;

    // 装备数据（zhuangbei/zhuangbei）
    byte[] byteD;
    byte[] byteE;

    byte[] byteF;

    int[][] equipStats;

    byte state = 1;//状态
    p[] buffImages = null;
    String[] skillNames = new String[]{"命", "心", "攻", "防", "经验"};

    byte[][] unitInfo;

    byte currentUnit = 0;

    int[][] damageDealt;
    int[][] unitStats = (int[][]) null;

    short[][][] enemyStats = (short[][][]) null;
    byte[] badgeFlags = new byte[]{0, 1, 2};

    // 各技能类型的回复百分比
    int[] growthRates = new int[]{10, 40, 70, 0, 10, 30, 50, 0, 30, 50, 60, 50, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] deltaValues = null;

    MainCanvas canvas;
    p[] images;

    /**
     * Applies effect type buffType to row targetIndex of data. Columns 0 and 1 are a current value
     * and its cap, and columns 2 and 3 are a second current value and its cap. Types 12, and any
     * value outside 0 to 13, change nothing. With mode 1 the amount is also stored in damageDealt.
     * Types 3, 7, 10 and 11 also write deltaValues, so that array must be allocated before they
     * run with mode 1.
     */
    void applyBuff(int[][] data, int targetIndex, int buffType, int mode) {
        switch (buffType) {
            case 0:
            case 1:
            case 2:
                // Only a row whose column 0 is above zero gains. For example, a cap of 500 at rate
                // 10 gives 500 * 10 / 100 + 100 = 150, which is then capped at 500.
                if (data[targetIndex][0] > 0) {
                    data[targetIndex][0] += (data[targetIndex][1] * growthRates[buffType]) / 100 + 100;
                    if (data[targetIndex][0] > data[targetIndex][1]) {
                        data[targetIndex][0] = data[targetIndex][1];
                    }
                }
                if (mode == 1) {
                    // The recorded amount is the uncapped one. It goes in the column named by
                    // unitInfo of the acting unit, not in targetIndex.
                    damageDealt[currentUnit][unitInfo[currentUnit][2]] = (data[targetIndex][1] * growthRates[buffType]) / 100 + 100;
                }
                break;
            case 3:
                // 满血
                if (data[targetIndex][0] > 0) {

                    data[targetIndex][0] = data[targetIndex][1];
                    // Besides filling column 0, column 2 gains 60% of its cap, for example 60 for
                    // a cap of 100, then is capped.
                    data[targetIndex][2] += (data[targetIndex][3] * 60) / 100;
                    if (mode == 1) {
                        damageDealt[currentUnit][targetIndex] = data[targetIndex][1];
                        deltaValues[targetIndex] = (data[targetIndex][3] * 60) / 100;
                    }
                    if (data[targetIndex][2] > data[targetIndex][3]) {
                        data[targetIndex][2] = data[targetIndex][3];
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
                if (data[targetIndex][0] > 0) {
                    // This follows the same rule as types 0 to 2 but on columns 2 and 3.
                    data[targetIndex][2] += (data[targetIndex][3] * growthRates[buffType]) / 100 + 100;
                    if (data[targetIndex][2] > data[targetIndex][3]) {
                        data[targetIndex][2] = data[targetIndex][3];
                    }
                }
                if (mode == 1) {
                    damageDealt[currentUnit][unitInfo[currentUnit][2]] = (data[targetIndex][3] * growthRates[buffType]) / 100 + 100;
                }
                break;
            case 7:
                // 满怒
                if (data[targetIndex][0] > 0) {

                    data[targetIndex][2] = data[targetIndex][3];
                    data[targetIndex][0] += (data[targetIndex][1] * 60) / 100;
                    if (mode == 1) {
                        damageDealt[currentUnit][targetIndex] = data[targetIndex][3];
                        deltaValues[targetIndex] = (data[targetIndex][1] * 60) / 100;
                    }
                    if (data[targetIndex][0] > data[targetIndex][1]) {
                        data[targetIndex][0] = data[targetIndex][1];
                    }
                }
                break;
            case 8:
            case 9:
                // Only a row at or below zero is raised, by rate percent of its cap. For example,
                // rate 30 on a cap of 400 from 0 gives 120. Rows above zero keep their value, but
                // the resets below still run.
                if (data[targetIndex][0] <= 0) {
                    data[targetIndex][0] += (growthRates[buffType] * data[targetIndex][1]) / 100;
                    if (data[targetIndex][0] > data[targetIndex][1]) {
                        data[targetIndex][0] = data[targetIndex][1];
                    }
                }
                if (mode == 1) {
                    damageDealt[currentUnit][unitInfo[currentUnit][2]] = (growthRates[buffType] * data[targetIndex][1]) / 100;
                }
                // These resets apply whatever column 0 held.
                unitInfo[targetIndex][1] = 0;
                unitInfo[targetIndex][4] = 6;
                SpriteData.tableE[0][unitInfo[targetIndex][3]][0] = 0;
                break;
            case 10:
                if (data[targetIndex][0] > 0) {
                    data[targetIndex][0] += (growthRates[buffType] * data[targetIndex][1]) / 100;
                    data[targetIndex][2] += (growthRates[buffType] * data[targetIndex][3]) / 100;
                    if (mode == 1) {
                        damageDealt[currentUnit][targetIndex] = (data[targetIndex][1] *
                                growthRates[buffType]) / 100;
                        deltaValues[targetIndex] = (data[targetIndex][3] * growthRates[buffType]) / 100;
                    }
                    if (data[targetIndex][0] > data[targetIndex][1]) {
                        data[targetIndex][0] = data[targetIndex][1];
                    }
                    if (data[targetIndex][2] > data[targetIndex][3]) {
                        data[targetIndex][2] = data[targetIndex][3];
                    }
                }
                break;
            case 11:
                if (data[targetIndex][0] > 0) {
                    // Adds a flat 50 to both values, and each is capped afterwards.
                    data[targetIndex][0] += 50;
                    data[targetIndex][2] += 50;
                    if (mode == 1) {
                        damageDealt[currentUnit][targetIndex] = 50;
                        deltaValues[targetIndex] = 50;
                    }
                    if (data[targetIndex][0] > data[targetIndex][1]) {
                        data[targetIndex][0] = data[targetIndex][1];
                    }
                    if (data[targetIndex][2] > data[targetIndex][3]) {
                        data[targetIndex][2] = data[targetIndex][3];
                    }
                }
                break;
            case 13:
                // Sets 3 in slot 4 of the target's second block and clears slot 4 of the first.
                // The value 3 is recorded as the amount.
                enemyStats[targetIndex][1][4] = 3;
                enemyStats[targetIndex][0][4] = 0;
                damageDealt[currentUnit][targetIndex] = 3;
                break;
        }
    }

    /**
     * Mode 0 opens the "liaozhai" store and leaves it open. Mode 1 reads record slotIndex and
     * closes it. Mode 2 writes saveData over slotIndex and closes it. Mode 3 deletes "liaozhai",
     * mode 5 deletes it and "dazhuang", and mode 4 only closes. Only mode 1 returns data. Any
     * exception is printed and null is returned.
     */
    byte[] accessSaveSlot(int slotIndex, byte[] saveData, int mode) {
        int i = 0;
        byte[] result = null;
        try {
            if (mode == 4) {
                if (fontImage != null) {
                    fontImage.ms();
                    fontImage = null;
                }
            } else {
                if (fontImage == null) {
                    fontImage = f.f("liaozhai", true);
                }

                // 记录库为空时先建好全部记录
                if (fontImage.mt() == 0) {
                    byte[] saveBuffer1 = new byte[164];
                    byte[] saveBuffer2 = new byte[328];
                    byte[] saveBuffer3 = new byte[20];
                    saveBuffer1[0] = -1;

                    for (; i < 92; ++i) {
                        if (i == 7) {
                            fontImage.f(saveBuffer2, 0, saveBuffer2.length);
                        } else if (i < 9) {
                            fontImage.f(saveBuffer1, 0, saveBuffer1.length);
                        } else {
                            fontImage.f(saveBuffer3, 0, saveBuffer3.length);
                        }
                    }
                }

                if (mode != 0) {
                    if (mode == 1) {
                        byte[] record = fontImage.cc(slotIndex);
                        fontImage.ms();
                        fontImage = null;
                        result = record;
                    } else if (mode == 2) {
                        // saveData must be non-null, and its whole length is written.
                        fontImage.a(slotIndex, saveData, 0, saveData.length);
                        fontImage.ms();
                        fontImage = null;
                    } else if (mode == 3) {
                        // Modes 3 and 5 still open the store, and may fill it above, before
                        // closing and deleting it.
                        if (fontImage != null) {
                            fontImage.ms();
                            fontImage = null;
                        }

                        f.cT("liaozhai");
                    } else if (mode == 5) {
                        if (fontImage != null) {
                            fontImage.ms();
                            fontImage = null;
                        }

                        f.cT("liaozhai");
                        f.cT("dazhuang");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns one int per pixel, in rows of width values, so the array holds width * height
     * entries.
     */
    public int[] getPixels(p sprite) {
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int[] rgbData = new int[width * height];

        sprite.a(rgbData, 0, width, 0, 0, width, height);
        return rgbData;
    }

    /**
     * 从图中按区域切出多个子图
     *
     * @param sprite 源图
     * @param regions 区域数组，每个区域四个参数
     * @return 切出的子图数组
     */
    p[] buildSprites(p sprite, short[][] regions) {
        int regionCount = regions.length;
        p[] result = new p[regionCount];

        // Each region passes its four values and a final 0 to cropImage. After the first failure
        // the loop stops, and the remaining entries stay null.
        for (int i = 0; i < regionCount; ++i) {
            try {
                p cropped = this.cropImage(sprite, regions[i][0], regions[i][1], regions[i][2], regions[i][3], 0);
                result[i] = cropped;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return result;
    }

    /**
     * Each stage parses one resource through the shared readPos cursor. The cursor is reset to 0
     * first, and the read calls must follow the resource's field order exactly. Stages other than
     * 0 to 3 load nothing.
     */
    void loadStageData(int stage) {
        switch (stage) {
            case 0: {
                byte[] data = this.readResource("zhujue");
                this.readPos = 0;
                this.byteBuffer = this.readByteArray(data);
                this.baseStats = this.readByteMatrix(data);
                this.byteData = this.readByteArray(data);
                this.attackPower = this.readShortArray(data);
                this.defensePower = this.readShortArray(data);
                this.intRow = this.readIntArray(data);
                this.shortGridA = this.readShortMatrix(data);
                this.shortCubeA = this.readShortCube(data);
                this.nameList = this.readStringArray(data);
                break;
            }
            case 1: {
                byte[] data = this.readResource("magic/magic");
                this.readPos = 0;
                this.attackTable = this.readShortCube(data);
                this.byteQuad = this.readByteCube4(data);
                this.byteGridC = this.readByteMatrix(data);
                this.byteA = this.readByteArray(data);
                this.byteB = this.readByteArray(data);
                this.damageTable = this.readShortMatrix(data);
                this.bonusTable = this.readShortMatrix(data);
                this.labelTexts = this.readStringMatrix(data);
                this.magicNames = this.readStringArray(data);
                break;
            }
            case 2: {
                byte[] data = this.readResource("item/item");
                this.readPos = 0;
                this.abilityData = this.readByteCube3(data);
                this.byteGridA = this.readByteMatrix(data);
                this.intGrid = this.readIntMatrix(data);
                this.itemNames2 = this.readStringMatrix(data);
                this.stringGridB = this.readStringMatrix(data);
                break;
            }
            case 3: {
                byte[] dataBytes = this.readResource("zhuangbei/zhuangbei");
                this.readPos = 0;
                byteD = this.readByteArray(dataBytes);
                byteE = this.readByteArray(dataBytes);
                byteF = this.readByteArray(dataBytes);
                equipStats = this.readIntMatrix(dataBytes);
                break;
            }
        }
    }

    String getNameText(int index) {
        return this.itemNames2[1][index];
    }

    /**
     * Indexes 0 to 13 map to group 0, and 14 to 24 map to group 1 entries 0 to 10. Indexes from 25
     * up map to group 2 starting at entry 1, so 30 gives group 2 entry 6. Each lookup also calls
     * addItem with field 4 of the current NPC.
     */
    String getTextByIndex(int index) {
        String text;
        if (index < 14) {
            this.addItem(0, index, this.game.npcs[this.game.currentNpc][4]);
            text = this.itemNames2[0][index];
        } else if (index >= 14 && index <= 24) {
            this.addItem(1, index - 14, this.game.npcs[this.game.currentNpc][4]);
            text = this.itemNames2[1][index - 14];
        } else {
            this.addItem(2, index - 24, this.game.npcs[this.game.currentNpc][4]);
            text = this.itemNames2[2][index - 24];
        }

        return text;
    }

    byte[] loadDataBytes(int index) {
        return this.readResourceEntry("4", index);
    }

    void drawTitle(int y) {
        // This draws only in state -10 after descriptions is loaded, and the text is chosen by the
        // current map id.
        if (this.state == -10 && this.descriptions != null) {
            this.drawButton(0, y + 0, 90, 25);
            GameCore.screen.setColor(150624);
            o g = GameCore.screen;
            String title = this.descriptions[this.game.mapId];
            o g1 = GameCore.screen;
            o g2 = GameCore.screen;
            g.b(title, 46, y + 5, 17);
        }
    }

    void drawPortraits(int side) {
        // Side 0 draws both portraits, 1 draws only the left one and 2 only the right one. Other
        // values draw nothing.
        switch(side) {
            case 0:
                o g = GameCore.screen;
                p image = this.canvas.interfaceImages[0];
                o g1 = GameCore.screen;
                o g2 = GameCore.screen;
                g.a(image, 0, 303, 20);
                g = GameCore.screen;
                p image2 = this.canvas.interfaceImages[1];
                g1 = GameCore.screen;
                g2 = GameCore.screen;
                g.a(image2, 240, 303, 24);
                break;
            case 1:
                g = GameCore.screen;
                image = this.canvas.interfaceImages[0];
                g1 = GameCore.screen;
                g2 = GameCore.screen;
                g.a(image, 0, 303, 20);
                break;
            case 2:
                g = GameCore.screen;
                image = this.canvas.interfaceImages[1];
                g1 = GameCore.screen;
                g2 = GameCore.screen;
                g.a(image, 240, 303, 24);
                break;
        }
    }

    void drawStatusPanel(int unitIndex) {
        // Index 2 shows unit 0's stats.
        if (unitIndex == 2) {
            unitIndex = 0;
        }

        GameCore.screen.setColor(6948);

        String label;
        for(int i = 0; i < 5; ++i) {
            o g = GameCore.screen;
            label = this.skillNames[i];
            o g1 = GameCore.screen;
            o g2 = GameCore.screen;
            // Labels go at y = 43, 63, 83, 103 and 123 for rows 0 to 4.
            g.b(label, 134, i * 20 + 40 + 3, 20);
        }

        this.drawGauge2(156, 55, this.unitStats[unitIndex][0], this.unitStats[unitIndex][1], 0, 54);
        this.drawGauge2(156, 75, this.unitStats[unitIndex][2], this.unitStats[unitIndex][3], 1, 54);
        this.drawDigits(GameCore.screen, 162, 44, String.valueOf(this.unitStats[unitIndex][0]) + "/" + String.valueOf(this.unitStats[unitIndex][1]));
        this.drawDigits(GameCore.screen, 162, 64, String.valueOf(this.unitStats[unitIndex][2]) + "/" + String.valueOf(this.unitStats[unitIndex][3]));
        this.drawDigits(GameCore.screen, 166, 86, String.valueOf(this.unitStats[unitIndex][4]));
        this.drawDigits(GameCore.screen, 166, 106, String.valueOf(this.unitStats[unitIndex][5]));
    }

    /**
     * 读出 "dazhuang" 中的一条记录：以 '@' 分隔的条目，每条含两个以 '#' 结尾的整数
     */
    Vector readIndexTable(int recordId) {
        Vector entries = new Vector();

        try {
            this.recordStore = f.f("dazhuang", true);
            byte[] record = this.recordStore.cc(recordId);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            String text = (new DataInputStream(input)).readUTF();
            int pos = 0;

            // Each entry ends with '@' (64), and each of its two fields ends with '#' (35). For
            // example, "12#5#@3#7#@" gives {12, 5} and {3, 7}. A missing terminator makes indexOf
            // return -1, so substring throws and only the entries parsed so far are returned.
            while(pos < text.length()) {
                String entry = text.substring(pos, text.indexOf(64, pos));
                int[] values = new int[2];
                int fieldPos = 0;
                byte k = 0;

                while(k < values.length) {
                    String field = entry.substring(fieldPos, entry.indexOf(35, fieldPos));
                    values[k] = Integer.parseInt(field);
                    fieldPos += field.length() + 1;
                    ++k;
                }

                entries.addElement(values);
                pos += entry.length() + 1;
            }

            this.recordStore.ms();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entries;
    }

    /**
     * 提示有新武器或装备可以打造
     * @param payload 触发值
     */
    void showCraftHint(int payload) {
        // Only the listed values show a message, and 15 and 30 announce both kinds.
        switch(payload) {
            case 15:
            case 30:
                this.showMessage("有新武器和装备可以打造");
                break;
            case 32:
            case 36:
            case 42:
            case 46:
            case 54:
                this.showMessage("有新装备可以打造");
                return;
            case 40:
            case 50:
                this.showMessage("有新武器可以打造");
                return;
        }

    }

    /**
     * Draws an icon for each nonzero slot 0, 1, 3 and 4 of the unit's second stat block. Slot 2
     * has no icon here.
     */
    void drawEquipIcons(int unitIndex) {
        if (this.enemyStats[unitIndex][1][0] != 0) {
            p icon = this.buffImages[0];
            o g1 = GameCore.screen;
            o g2 = GameCore.screen;
            this.drawImageAt(icon, 158, 276, 17);
        }

        if (this.enemyStats[unitIndex][1][1] != 0) {
            p icon = this.buffImages[1];
            o g1 = GameCore.screen;
            o g2 = GameCore.screen;
            this.drawImageAt(icon, 176, 282, 17);
        }

        if (this.enemyStats[unitIndex][1][3] != 0) {
            p icon = this.buffImages[3];
            o g1 = GameCore.screen;
            o g2 = GameCore.screen;
            this.drawImageAt(icon, 158, 302, 17);
        }

        if (this.enemyStats[unitIndex][1][4] != 0) {
            p icon = this.buffImages[4];
            o g1 = GameCore.screen;
            o g2 = GameCore.screen;
            this.drawImageAt(icon, 176, 302, 17);
        }
    }

    /**
     * Loads a monster's frame tables and image only once. images[index] is the loaded marker and
     * is set last, so a failure while parsing leaves it null and a later call reads the data
     * again.
     */
    void loadMonster(int index) {
        if (SpriteData.images[index] == null) {
            byte[] data = this.readBytesResource("/war/mon.data");
            this.readPos = 0;
            SpriteData.frameTableA[index] = this.readShortTable2(data);
            SpriteData.frameTableB[index] = this.readShortTable3(data);
            SpriteData.frameTableC[index] = this.readShortTable3(data);
            SpriteData.images[index] = this.canvas.loadImage("/war/mon.png");
        }

    }

    void drawBadge(int index) {
        // Only unit type 1 maps to flag 1 and the first image, while types 0 and 2 use the second.
        // The index argument does not affect the result.
        if (this.badgeFlags[this.game.unitTypes[this.game.selectedUnit]] == 1) {
            GameCore.screen.a(this.images[0], 190, 98, 20);
        } else {
            GameCore.screen.a(this.images[1], 190, 98, 20);
        }
    }

    void drawDetailPanel(int unitIndex) {
        canvas.scanCount = 121;
        this.drawGauge2(82, 291, this.unitStats[unitIndex][0], this.unitStats[unitIndex][1], 0, 46);
        canvas.scanCount = 122;
        this.drawGauge2(82, 308, this.unitStats[unitIndex][2], this.unitStats[unitIndex][3], 1, 46);
        canvas.scanCount = 123;
        this.drawDigits(GameCore.screen, 86, 280, String.valueOf(this.unitStats[unitIndex][0]) + "/" + String.valueOf(this.unitStats[unitIndex][1]));
        canvas.scanCount = 124;
        this.drawDigits(GameCore.screen, 86, 297, String.valueOf(this.unitStats[unitIndex][2]) + "/" + String.valueOf(this.unitStats[unitIndex][3]));
        canvas.scanCount = 125;
        this.drawEquipIcons(unitIndex);
    }
}
