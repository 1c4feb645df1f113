package unnamed;
import java.util.Vector;

import com.game.engine.gfx.Sprite;

/**
 * Battle units share one index space: players sit at 0..playerCount-1 and enemies at
 * playerCount..unitCount-1. unitStats, unitActions and unitEffects are all indexed this way.
 */
public class GameCore
        extends BaseScreen implements GameConstants, ScreenConstants
{
    MapData game;

    short subStateTimer;

    Sprite[] backgrounds;

    byte[][] textData;

    String[] textLines;

    public int keyCode;

    byte[][] unitActions;

    String[] messageLines;

    /**
     * Number of units in the battle, players included. Enemies occupy indices playerCount through
     * unitCount-1.
     */
    int unitCount;

    short[][] debuffFrames;

    short[][][] debuffSequences;

    Sprite debuffImage;

    byte[] aliveIndices;

    short[][] npcFrames;

    short[][][] npcSequences;

    byte[] typeValues;

    short[][][] enemySkills;

    byte[] skillTargets;

    String[][] minimapLabels;

    short[][][] minimapObjects;

    short[][] minimapPositions;

    short[][] saigouFrames;

    short[][][] saigouSequences;

    short[][][] minimapTiles;

    short[][][] minimapExits;

    private byte[] pairIndex;

    private byte[][] gridSlots;

    private int[][] slotTable;

    String[][] dialogTitles;

    byte state = 1;

    byte subState = 0;

    Sprite panelImage = null;

    /**
     * Seven lists in all. The group save methods write indices 0-3, 5 and 6. Index 4 is not saved
     * by them.
     */
    Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>()};

    Sprite overlayImage = null;

    Sprite[] buffImages = null;

    Sprite fingerImage = null;

    byte playerCount = 0;

    byte currentUnit = 0;

    byte cursorUnit = -1;

    byte targetCursor = 0;

    byte healUsed = 0;

    byte enemyTurnCounter = 0;

    boolean battleRunning = true;

    boolean enemiesDefeated = false;

    boolean playersDefeated = false;

    boolean turnFlag = false;

    boolean hasPendingEffects = false;

    int menuIndex = 0;

    int menuOffset = 0;

    Sprite[] commandIcons = null;

    /**
     * Only formation[0] is written to and read from record 8.
     */
    byte[][] formation = {{0, 1}, {0, 1}};

    byte[] partyFlags = {1, 1};

    short[][] partyPositions = {{60, 48}, {70, 36}};

    short[] partyCounters = {0, 0};

    int[][] unitStats = null;

    Sprite effectImage = null;

    byte[] partyOrder = {0, 1, 2};

    int[][] partyValues = {{0, 0, 0, 0}, {0, 0, 0, 0}};

    byte[] partySwitches = {1, 1, 1};

    short[][] progress = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    Sprite npcImage = null;

    short[] statPenalties = null;

    byte effectPhase = 0;

    short[][][] unitEffects = null;

    short[][] partyTimers = {{0, 0, 0, 0}, {0, 0, 0, 0}};

    short[][] partyLevels = {{1, 1, 1}, {1, 1, 1}};

    private byte rollState;

    private byte rollTimer;

    private byte rollLimit;

    private byte rollIndex;

    private byte gridColumn;

    Sprite priceBoxImage;

    MainCanvas canvas;

    void clearStrings() {
        textLines = null;
        textData = null;
    }

    // Soft keys (-6, -5) and the '5' key confirm.
    public boolean isConfirmKey() {
        return keyCode == -6 || keyCode == 53 || keyCode == -5;
    }

    void loadFingerImage() {
        backgrounds = new Sprite[1];
        backgrounds[0] = canvas.loadImage(new StringBuffer().append("/bj/").append(moveFlags[game.mapId]).append(".png").toString());
        fingerImage = canvas.loadImage("/war/finger.png");
    }

    void loadZhilingImages() {
        panelImage = null;
        panelImage = canvas.loadImage("/war/zhiling1.png");
        commandIcons = null;
        commandIcons = new Sprite[7];
        for (int index = 0; index < commandIcons.length; index++) {
            commandIcons[index] = canvas.loadImage(new StringBuffer().append("/zhiling/").append(index).append(".png").toString());
        }
    }

    void selectPrevSlot() {
        // Wraps within the enemy range [playerCount, unitCount-1]. With playerCount 2 and
        // unitCount 5, stepping back from 2 lands on 4.
        targetCursor = (byte) (targetCursor - 1);
        if (targetCursor < playerCount) {
            targetCursor = (byte) (unitCount - 1);
        }
    }

    void selectNextSlot() {
        // Wraps forward the same way, so from 4 it returns to 2 in that example.
        targetCursor = (byte) (targetCursor + 1);
        if (targetCursor > (byte) (unitCount - 1)) {
            targetCursor = playerCount;
        }
    }

    // Picks a living target for the current unit and, for enemy units, an action from the skill table.
    void chooseEnemyAction() {
        // Precondition: at least one living unit on the opposing side. Otherwise the re-roll loops
        // below never end.
        int random;
        if (currentUnit < playerCount) {
            // Player units only re-roll when column 10 is not 1 and column 6 is not 9. The target
            // is redrawn until it is a living enemy.
            if (unitActions[currentUnit][10] != 1 && unitActions[currentUnit][6] != 9) {
                while (unitStats[unitActions[currentUnit][2]][0] < 1) {
                    unitActions[currentUnit][2] = (byte) (randomInt(unitCount - playerCount) + playerCount);
                }
            }
        } else {
            unitActions[currentUnit][2] = (byte) randomInt(playerCount);
            while (unitStats[unitActions[currentUnit][2]][0] < 1) {
                unitActions[currentUnit][2] = (byte) randomInt(playerCount);
            }
            // A first skill entry of -1 means the unit has no skills, so it always takes action 1.
            if (enemySkills[unitActions[currentUnit][0]][0][0] == -1) {
                unitActions[currentUnit][4] = 1;
            } else if (enemySkills[unitActions[currentUnit][0]][1].length > 1) {
                // The self-heal branch runs when column 0 is below 30% of column 1. Integer math
                // applies, so a column 1 of 250 gives a threshold of 75, and a column 1 below 4
                // gives 0, which never triggers. Skill 6 must be the first skill, and healUsed
                // limits this to one use until it is reset.
                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100 && enemySkills[unitActions[currentUnit][0]][0][0] == 6 && healUsed == 0) {
                    unitActions[currentUnit][4] = 2;
                    unitActions[currentUnit][8] = 3;
                    unitActions[currentUnit][9] = (byte) enemySkills[unitActions[currentUnit][0]][0][0];
                    unitActions[currentUnit][10] = skillTargets[unitActions[currentUnit][9]];
                    unitActions[currentUnit][6] = 0;
                    healUsed = 1;
                } else {
                    // With two skills, a roll at or below [1][0] picks the first skill. A roll at
                    // or above [1][1] picks the second. Anything between falls back to action 1.
                    random = randomInt(101);
                    if (random <= enemySkills[unitActions[currentUnit][0]][1][0]) {
                        unitActions[currentUnit][4] = 2;
                        unitActions[currentUnit][8] = 3;
                        unitActions[currentUnit][9] = (byte) enemySkills[unitActions[currentUnit][0]][0][0];
                        unitActions[currentUnit][10] = skillTargets[unitActions[currentUnit][9]];
                        unitActions[currentUnit][6] = 0;
                    } else if (random >= enemySkills[unitActions[currentUnit][0]][1][1]) {
                        unitActions[currentUnit][4] = 2;
                        unitActions[currentUnit][8] = 3;
                        unitActions[currentUnit][9] = (byte) enemySkills[unitActions[currentUnit][0]][0][1];
                        unitActions[currentUnit][10] = skillTargets[unitActions[currentUnit][9]];
                        unitActions[currentUnit][6] = 1;
                        // Skill 5 is only allowed on turns where enemyTurnCounter is a multiple of
                        // 3 (0, 3, 6...). On other turns it drops back to action 1.
                        if (unitActions[currentUnit][9] == 5 && enemyTurnCounter % 3 != 0) {
                            unitActions[currentUnit][4] = 1;
                        }
                    } else {
                        unitActions[currentUnit][4] = 1;
                    }
                }
            } else if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100 && enemySkills[unitActions[currentUnit][0]][0][0] == 6 && healUsed == 0) {
                unitActions[currentUnit][4] = 2;
                unitActions[currentUnit][8] = 3;
                unitActions[currentUnit][9] = (byte) enemySkills[unitActions[currentUnit][0]][0][0];
                unitActions[currentUnit][10] = skillTargets[unitActions[currentUnit][9]];
                unitActions[currentUnit][6] = 0;
                healUsed = 1;
            } else if (randomInt(101) <= enemySkills[unitActions[currentUnit][0]][1][0]) {
                unitActions[currentUnit][4] = 2;
                unitActions[currentUnit][8] = 3;
                unitActions[currentUnit][9] = (byte) enemySkills[unitActions[currentUnit][0]][0][0];
                unitActions[currentUnit][10] = skillTargets[unitActions[currentUnit][9]];
                unitActions[currentUnit][6] = 0;
                if (unitActions[currentUnit][9] == 5 && enemyTurnCounter % 3 != 0) {
                    unitActions[currentUnit][4] = 1;
                }
            } else {
                unitActions[currentUnit][4] = 1;
            }
            // Skill 6 targets the caster's own side. It hits the caster itself when low, and
            // otherwise a random living unit in the enemy range. The current unit is alive, so
            // that loop ends.
            if (unitActions[currentUnit][4] == 2 && unitActions[currentUnit][9] == 6) {
                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100) {
                    unitActions[currentUnit][2] = currentUnit;
                } else {
                    unitActions[currentUnit][2] = (byte) (randomInt(unitCount - playerCount) + playerCount);
                    while (unitStats[unitActions[currentUnit][2]][0] < 1) {
                        unitActions[currentUnit][2] = (byte) (randomInt(unitCount - playerCount) + playerCount);
                    }
                }
            }
            // Counts every enemy decision, and the skill 5 cadence depends on it.
            enemyTurnCounter++;
        }
    }

    boolean isBattleOver() {
        boolean isBattleOver = false;
        // Each loop sets the flag to true and then clears it at the first living unit. If its
        // range is empty, the flag keeps whatever value it had before.
        for (byte i = playerCount; i < unitCount; ++i) {
            this.enemiesDefeated = true;
            if (unitStats[i][0] > 0) {
                this.enemiesDefeated = false;
                break;
            }
        }
        for (byte i = 0; i < playerCount; ++i) {
            this.playersDefeated = true;
            if (unitStats[i][0] > 0) {
                this.playersDefeated = false;
                break;
            }
        }
        // Player defeat is checked first, so a wipe of both sides counts as a loss.
        if (this.playersDefeated) {
            isBattleOver = true;
        } else if (this.enemiesDefeated) {
            isBattleOver = true;
        }
        return isBattleOver;
    }

    void loadBuffImages() {
        buffImages = null;
        buffImages = new Sprite[5];
        for (int index = 0; index < buffImages.length; index++) {
            buffImages[index] = canvas.loadImage(new StringBuffer().append("/buff/").append(index).append(".png").toString());
        }
        effectPhase = 0;
        this.debuffImage = canvas.loadImage("/buff/debuff.png");
        // readPos is a shared cursor. It must be zeroed before parsing, and the frame table must
        // be read before the animation table to match the resource layout.
        byte[] b = readBytesResource("/buff/debuff.data");
        readPos = 0;
        debuffFrames = readFrameTable(b);
        debuffSequences = readAnimTable(b);
    }

    /**
     * Rebuilds aliveIndices with the living units on the side opposite currentUnit. It counts
     * first so the array has the exact length, and the array is empty when no unit qualifies.
     */
    void collectAliveIndices() {
        if (currentUnit < playerCount) {
            byte count = 0;
            for (int index = playerCount; index < unitCount; ++index) {
                if (unitStats[index][0] > 0) {
                    count++;
                }
            }
            aliveIndices = null;
            aliveIndices = new byte[count];
            int pos = 0;
            for (int index = playerCount; index < unitCount; ++index) {
                if (unitStats[index][0] > 0) {
                    aliveIndices[pos] = (byte) index;
                    pos++;
                }
            }
        } else {
            byte count = 0;
            for (int index = 0; index < playerCount; ++index) {
                if (unitStats[index][0] > 0) {
                    count++;
                }
            }
            aliveIndices = null;
            aliveIndices = new byte[count];
            int pos = 0;
            for (int index = 0; index < playerCount; ++index) {
                if (unitStats[index][0] > 0) {
                    aliveIndices[pos] = (byte) index;
                    pos++;
                }
            }
        }
    }

    void runBattleTurn() {
        turnFlag = false;
        collectAliveIndices();
        // The end check runs before any unit acts, which also guarantees the target loops in
        // chooseEnemyAction have a living unit to find.
        if (isBattleOver()) {
            battleRunning = false;
            if (this.playersDefeated) {
                initShop(state, 0, menuOffset, menuIndex, 1, 7, 1, 50, 9);
                clearActionFlags();
            }
            if (this.enemiesDefeated) {
                state = 50;
                clearActionFlags();
                // On victory, unit 0's action code 2 is reverted to 0, and stat 6 is restored from
                // typeValues[0].
                if (unitActions[0][0] == 2) {
                    unitActions[0][0] = 0;
                    unitStats[0][6] = this.typeValues[unitActions[0][0]];
                }
                showMessage("\u6218\u6597\u80dc\u5229");
            }
        }
        if (battleRunning) {
            int unit = currentUnit;
            while (unit < unitCount) {
                // Units are skipped when they are dead, when unitEffects[unit][1][3] is set, or
                // when they have action 6.
                if (unitStats[unit][0] <= 0 || this.unitEffects[unit][1][3] != 0 || unitActions[unit][4] == 6) {
                    unit++;
                    unit = (byte) unit;
                    continue;
                }
                currentUnit = (byte) unit;
                // Actions 3, 4 and 5 bypass target and damage selection and go to substate 1 of
                // state -51 instead.
                if (unitActions[currentUnit][4] != 4 && unitActions[currentUnit][4] != 3 && unitActions[currentUnit][4] != 5) {
                    chooseEnemyAction();
                    computeDamage();
                    state = -85;
                    // Column 1 records the action actually chosen, which chooseEnemyAction may
                    // have downgraded to 1.
                    unitActions[currentUnit][1] = unitActions[currentUnit][4];
                    GameData.tableE[0][unitActions[currentUnit][3]][0] = 0;
                } else {
                    state = -51;
                    subStateTimer = 0;
                    subState = 1;
                }
                break;
            }
            if (unit >= unitCount) {
                for (int index = 0; index < this.unitEffects.length; ++index) {
                    if (this.unitEffects[index][1][1] != 0) {
                        this.hasPendingEffects = true;
                        break;
                    }
                }
                // Once every unit has acted, pending effects get one extra phase over all living
                // units. effectPhase 1 makes the next call skip this and start a new round.
                if (this.hasPendingEffects && effectPhase == 0) {
                    byte count = 0;
                    for (int index = 0; index < unitCount; ++index) {
                        if (unitStats[index][0] > 0) {
                            count++;
                        }
                    }
                    aliveIndices = null;
                    aliveIndices = new byte[count];
                    int pos = 0;
                    for (int index = 0; index < unitCount; ++index) {
                        if (unitStats[index][0] > 0) {
                            aliveIndices[pos] = (byte) index;
                            pos++;
                        }
                    }
                    state = -51;
                    clearActionFlags();
                    effectPhase = 1;
                    subStateTimer = 0;
                    subState = 10;
                    return;
                }
                currentUnit = 0;
                state = -70;
                clearActionFlags();
                effectPhase = 0;
                cursorUnit = 0;
                // Starts the cursor at the first living unit from index 0. The defeat check above
                // ensures a living player exists.
                while (unitStats[cursorUnit][0] <= 0) {
                    cursorUnit++;
                }
                // Penalties are subtracted once from column 5 and then zeroed, so they never apply
                // twice.
                for (int index = 0; index < statPenalties.length; ++index) {
                    unitStats[index][5] -= statPenalties[index];
                    statPenalties[index] = 0;
                }
                for (int index = 0; index < this.unitEffects.length; ++index) {
                    tickSlot(1, index);
                }
            }
        }
    }

    void drawPriceBox(int x, int y) {
        // The border is drawn one pixel smaller because a drawn rect spans width+1 by height+1
        // pixels. For example, 71x21 outlines the 72x22 fill.
        screen.setColor(9939349);
        screen.fillRect(x, y, 72, 22);
        screen.setColor(0);
        screen.drawRect(x, y, 71, 21);
        screen.drawRect(x + 2, y + 2, 67, 17);
        screen.setColor(15061415);
        screen.drawRect(x + 1, y + 1, 69, 19);
        screen.drawImage(priceBoxImage, x, y + 15, 20);
        // The corner pieces sit at x and x+64, with each call passing a different last argument,
        // 2, 1 and 3.
        graphics.drawImage(priceBoxImage, x + 56 + 8, y + 15, 20, 2);
        graphics.drawImage(priceBoxImage, x, y, 20, 1);
        graphics.drawImage(priceBoxImage, x + 56 + 8, y, 20, 3);
    }

    /**
     * Writes lists 0-2 to records 3, 4 and 5. resetGroupOne reads the same record ids back, so the
     * ids must stay in step.
     */
    public void loadGroupOne() {
        saveVectorRecord(itemLists[0], 3);
        saveVectorRecord(itemLists[1], 4);
        saveVectorRecord(itemLists[2], 5);
    }

    public void loadGroupTwo() {
        saveVectorRecord(itemLists[3], 6);
        saveShortRecord(progress, 7);
    }

    /**
     * Record ids 8-18 here must match reloadGroupThree one for one.
     */
    public void loadGroupThree() {
        saveByteArray(formation[0], 8);
        saveByteArray(partyFlags, 9);
        saveShortRecord(partyPositions, 10);
        saveShortArray(partyCounters, 11);
        saveIntRecord(partyValues, 12);
        saveShortRecord(partyTimers, 13);
        saveByteArray(partySwitches, 14);
        saveVectorRecord(itemLists[5], 15);
        saveVectorRecord(itemLists[6], 16);
        saveByteArray(partyOrder, 17);
        saveShortRecord(partyLevels, 18);
    }

    void resetGroupOne() {
        // Clearing before replacing also empties the old Vector objects for any other holder of
        // them.
        itemLists[0].removeAllElements();
        itemLists[1].removeAllElements();
        itemLists[2].removeAllElements();
        itemLists[0] = readIndexTable(3);
        itemLists[1] = readIndexTable(4);
        itemLists[2] = readIndexTable(5);
    }

    void resetGroupTwo() {
        itemLists[3].removeAllElements();
        itemLists[3] = readIndexTable(6);
        loadTable(progress, 7);
    }

    void reloadGroupThree() {
        loadByteArray(formation[0], 8);
        loadByteArray(partyFlags, 9);
        loadTable(partyPositions, 10);
        loadShortArray(partyCounters, 11);
        loadIntRecord(partyValues, 12);
        loadTable(partyTimers, 13);
        loadByteArray(partySwitches, 14);
        itemLists[5] = readIndexTable(15);
        itemLists[6] = readIndexTable(16);
        loadByteArray(partyOrder, 17);
        loadTable(partyLevels, 18);
    }

    /**
     * Empties lists 0-2 and then adds items 0, 1, 4 and 5 to list 0, each with a value of 5.
     */
    void resetCounts() {
        itemLists[0].removeAllElements();
        itemLists[1].removeAllElements();
        itemLists[2].removeAllElements();
        addItem(0, 0, 5);
        addItem(0, 1, 5);
        addItem(0, 4, 5);
        addItem(0, 5, 5);
    }

    void releaseResources2() {
        backgrounds = null;
        commandIcons = null;
        panelImage = null;
        buffImages = null;
        overlayImage = null;
        effectImage = null;
        GameData.imagesSmall = null;
    }

    void loadMinimapData() {
        // The five reads consume one shared stream in a fixed order, so reordering them misreads
        // every later table.
        byte[] b = readResource("map/minimap");
        readPos = 0;
        minimapTiles = readShortTables(b);
        minimapExits = readShortTables(b);
        minimapLabels = readStringTable(b);
        minimapObjects = readShortTables(b);
        minimapPositions = readShortTable(b);
    }

    void loadSaigouData() {
        panelImage = canvas.loadImage("/saigou/saigou.png");
        byte[] b = readBytesResource("/saigou/saigou.data");
        readPos = 0;
        saigouFrames = readFrameTable(b);
        saigouSequences = readAnimTable(b);
        npcImage = canvas.loadImage("/npc/12.png");
        // A second resource reuses the cursor, so readPos is reset again.
        b = readBytesResource("/npc/12.data");
        readPos = 0;
        npcFrames = readFrameTable(b);
        npcSequences = readAnimTable(b);
    }

    void initRandomTable() {
        pairIndex = null;
        pairIndex = new byte[2];
        gridSlots = null;
        // The first row holds horizontal offsets. Adding 100 places the three slots at 65, 119 and
        // 175.
        gridSlots = new byte[][]{{-35, 19, 75}, {8, 13, 25}, {1, 1, 1}, {6, 4, 2}, {1}};
        slotTable = null;
        slotTable = new int[3][4];
        rollIndex = 0;
        byte[] values = rollSlotValues();
        // Each slotTable row holds the slot index, the rolled value, the x position and a fixed
        // 150.
        for (int i = 0; i < 3; i++) {
            slotTable[i][0] = i;
            slotTable[i][1] = values[i];
            slotTable[i][2] = gridSlots[0][i] + 100;
            slotTable[i][3] = 150;
        }
        // The roll length grows with gridColumn. When gridColumn is 1, rollLimit is 3 plus
        // randomInt(3).
        rollLimit = (byte) (randomInt(gridColumn + 2) + 2 + gridColumn);
        rollTimer = 0;
        rollState = 0;
    }

    void loadWarAbout() {
        byte[] bytes = readResource("warabout");
        readPos = 0;
        messageLines = readStringArray(bytes);
    }

    void initPurchaseItems() {
        new String("");
        // Each entry is a title followed by its body text.
        dialogTitles = new String[][]{{"\u514d\u8d39\u5927\u793c\u5305",
                "\u60a8\u53ea\u8981\u7d2f\u79ef\u6d88\u8d39\u91d1\u989d\u8fbe\u523030\u5143\u5c31\u80fd\u514d\u8d39\u83b7\u5f97\u5927\u793c\u5305\uff01\u793c\u5305\u62e5\u6709\u672c\u6e38\u620f\u7684\u9876\u7ea7\u795e\u5668\u54e6\u3002"},
                {"\u8d2d\u4e7030000\u91d1",
                        "\u6709\u94b1\u4f7f\u5f97\u78e8\u63a8\u9b3c\uff0c\u8fd8\u5728\u4e3a\u94b1\u70e6\u607c\u4e48\uff1f\u4e70\u70b9\u91d1\u5e01\u8ba9\u65c5\u9014\u66f4\u8f7b\u677e\u5427\uff01\u53ea\u9700\u652f\u4ed83\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f"},
                {"\u8d2d\u4e70100000\u91d1",
                        "\u6709\u94b1\u4f7f\u5f97\u78e8\u63a8\u9b3c\uff0c\u8fd8\u5728\u4e3a\u94b1\u70e6\u607c\u4e48\uff1f\u4e70\u70b9\u91d1\u5e01\u8ba9\u65c5\u9014\u66f4\u8f7b\u677e\u5427\uff01\u53ea\u9700\u652f\u4ed88\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f"},
                {"\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c",
                        "\u6218\u6597\u6709\u4e9b\u529b\u4e0d\u4ece\u5fc3\u5417\uff1f\u9a6c\u4e0a\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\uff01\u4ee5\u540e\u7684\u6218\u6597\u4e2d\u5c06\u4f1a\u53d8\u5f97\u65e0\u5f80\u4e0d\u5229\uff01\u53ea\u9700\u652f\u4ed85\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f"},
                {"\u7b49\u7ea7\u98de\u5347",
                        "\u60f3\u50b2\u89c6\u7fa4\u96c4\u5374\u4e0d\u613f\u67af\u71e5\u7ec3\u7ea7\uff1f\u6ca1\u95ee\u9898\uff01\u76f4\u63a5\u5f00\u542f\u5347\u7ea7\u76f4\u901a\u8f66\u5427\uff01\u8d2d\u4e70\u7b49\u7ea7\u98de\u5347\u5373\u53ef\u4ee4\u961f\u4f0d\u4e2d\u6240\u6709\u4eba\u98de\u5347\u4e00\u7ea7\u3002\u53ea\u9700\u652f\u4ed81\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f"},
                {"\u53d8\u8eab",
                        "\u60a8\u53ea\u9700\u652f\u4ed89\u5143\uff0c\u5373\u53ef\u5f00\u901a\u53d8\u8eab\u529f\u80fd\u3002\u53d8\u8eab\u540e\u4e0d\u4ec5\u9020\u578b\u53ef\u7231\uff0c\u8fd8\u53ef\u4ee5\u907f\u514d\u9047\u654c\u54e6\uff01"},
                {"\u6fc0\u6d3b\u6b63\u7248",
                        "\u91c7\u836f\u4eba\u7684\u5230\u6765\uff0c\u8206\u53f0\u5389\u9b3c\u7684\u9634\u8c0b\uff0c\u5a9a\u513f\u7684\u8eab\u4e16\uff0c\u5a9a\u6f13\u7684\u8fc7\u53bb\u2026\u2026\u4e4b\u540e\u8fd8\u4f1a\u53d1\u751f\u4ec0\u4e48\uff1f\u53ea\u9700\u652f\u4ed83.9\u5143\uff0c\u4e00\u6b21\u6027\u6c38\u4e45\u5f00\u542f\u540e\u7eed\u6240\u6709\u6e38\u620f\u5185\u5bb9\u3002"},
                {"\u539f\u5730\u590d\u6d3b",
                        "\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff01\u5927\u4fa0\u5c82\u80fd\u5c31\u6b64\u8ba4\u8f93\uff01\u53ea\u9700\u652f\u4ed82\u5143\uff0c\u9a6c\u4e0a\u539f\u5730\u590d\u6d3b\uff0c\u7ed9\u654c\u4eba\u6700\u7ec8\u4e00\u51fb\uff01"},
                {"\u7b49\u7ea7\u4e0a\u9650",
                        "\u60a8\u7684\u4fee\u70bc\u5df2\u5230\u4e86\u4e00\u4e2a\u754c\u9650\uff0c\u53ea\u9700\u652f\u4ed84\u5143\uff0c\u5373\u53ef\u89e3\u9664\u7b49\u7ea7\u63d0\u5347\u9650\u5236!"}};
    }
}
