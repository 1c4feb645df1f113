package unnamed;

import com.game.engine.graphics.Sprite;

public class GameCore extends BaseScreen implements Drawable, Touchable {

    MapData game;
    short frameCounter;
    byte[][] unitInfo;
    int pendingAmount;
    int unitCount;
    short[][] unitPositions;
    short[][] magicFrameIndex;
    short[][][] frameData;
    int[] intRow;
    byte[][][][] byteQuad;
    int[][] damageDealt;
    int[][] equipStats;

    /**
     * Both point distribution paths stop crediting points at this level.
     */
    byte levelCap = 30;
    byte splitIndex = 0;
    byte currentUnit = 0;
    byte hitStyle = 0;
    byte[][] companionTable = {{0, 1}, {0, 1}};
    byte[] levels = {1, 1};
    short[] countTable = {0, 0};
    int[][] unitStats = (int[][]) null;
    int[][] bonusPoints = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    byte[] levelUpList = null;
    byte[] companionList = null;
    byte[] rankUpList = null;
    /**
     * rankLevels is indexed by character id and starts at rank 1. It selects the byteQuad table
     * row as rank - 1.
     */
    byte[] rankLevels = {1, 1, 1};
    byte effectType = -1;
    byte effectStep = 0;
    boolean effectActive = false;
    byte cursorAction = -1;
    byte cellX = 0;
    byte cellY = 0;
    short[][] currentState = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    Sprite magicImage = null;
    boolean attackPending = false;
    byte colorIndex = 0;
    /**
     * Row 0 holds the effect frames used for allied actors and row 1 those used for enemy
     * single-target effects. colorIndex selects the column.
     */
    byte[][] effectFrameTable = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    short[][][] enemyStats = (short[][][]) null;
    short[][] equipSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    short[][] equipBonus = {{1, 1, 1}, {1, 1, 1}};
    byte expMultiplier;
    boolean alertFlag;
    boolean alarm;
    byte[] modeFlags;
    MainCanvas canvas;

    void drawBoard() {
        // full-screen flash while an effect is active
        if (this.effectActive) {
            // Colour 0 is black, 16777215 is white and 16711680 is red. Each fill covers the whole
            // 240x320 screen.
            if (this.effectType == (byte) 2) {
                this.screen.setColor(0);
                this.screen.fillRect(0, 0, 240, 320);
            } else if (this.effectType == (byte) 3) {
                this.screen.setColor(16777215);
                this.screen.fillRect(0, 0, 240, 320);
            } else if (this.effectType == (byte) 4) {
                this.screen.setColor(16711680);
                this.screen.fillRect(0, 0, 240, 320);
            }
        }
        // Units are drawn from the last slot down to slot 0, so lower slots are painted on top.
        for (int unit = this.unitCount - 1; unit > -1; unit--) {
            // The frame index is wrapped to 0 before it is used. Without this, the lookup below
            // would run past the end of the action's frame list.
            if (GameData.unitAnimState[0][this.unitInfo[unit][3]][0] >= GameData.unitAnimFrames[this.unitInfo[unit][3]][Math.abs(this.unitInfo[unit][1])].length) {
                GameData.unitAnimState[0][this.unitInfo[unit][3]][0] = (byte) 0;
            }
            drawFrame(this.unitInfo[unit][3], GameData.unitAnimFrames[this.unitInfo[unit][3]][Math.abs(this.unitInfo[unit][1])][GameData.unitAnimState[0][this.unitInfo[unit][3]][0]][0], this.unitPositions[unit][0], this.unitPositions[unit][1], GameData.unitAnimState[0][this.unitInfo[unit][3]][2]);
            advanceAction(GameData.unitAnimState[0][this.unitInfo[unit][3]], GameData.unitAnimFrames[this.unitInfo[unit][3]][Math.abs(this.unitInfo[unit][1])], this.unitInfo[unit]);
        }
        int start;
        if (this.attackPending) {
            // Slots below splitIndex are allies and the rest are enemies. An ally acting on a
            // single target uses effectFrameTable row 0. An ally hitting every target
            // (unitInfo[..][10] == 1) draws on each living enemy.
            if (this.currentUnit < this.splitIndex) {
                if (this.unitInfo[this.currentUnit][4] == 1 || (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == (byte) 0)) {
                    drawShortFrames(this.screen, this.magicImage, this.magicFrameIndex, this.frameData, this.effectFrameTable[0][this.colorIndex], this.unitPositions[this.unitInfo[this.currentUnit][2]][0], this.unitPositions[this.unitInfo[this.currentUnit][2]][1], 0);
                } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == (byte) 1) {
                    for (start = this.splitIndex; start < this.unitCount; start++) {
                        if (this.unitStats[start][0] > 0) {
                            drawShortFrames(this.screen, this.magicImage, this.magicFrameIndex, this.frameData, this.effectFrameTable[0][this.colorIndex], this.unitPositions[start][0], this.unitPositions[start][1], 0);
                        }
                    }
                }
            } else if (this.unitInfo[this.currentUnit][4] == 1 || (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == (byte) 0)) {
                // Unlike the ally case, an enemy's single-target effect uses row 1.
                drawShortFrames(this.screen, this.magicImage, this.magicFrameIndex, this.frameData, this.effectFrameTable[1][this.colorIndex], this.unitPositions[this.unitInfo[this.currentUnit][2]][0], this.unitPositions[this.unitInfo[this.currentUnit][2]][1], 0);
            } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == (byte) 1) {
                for (start = 0; start < this.splitIndex; start++) {
                    if (this.unitStats[start][0] > 0) {
                        drawShortFrames(this.screen, this.magicImage, this.magicFrameIndex, this.frameData, this.effectFrameTable[0][this.colorIndex], this.unitPositions[start][0], this.unitPositions[start][1], 0);
                    }
                }
            }
        }
    }

    // sums the stats of the four equipped items of both characters
    void computeSums() {
        // equipSlots entries are row indexes into equipStats. For example, slots {3, 5, 0, 0} with
        // column-0 values 4, 2, 0 and 0 give bonusPoints[0][0] = 6.
        this.bonusPoints[0][0] = (this.equipStats[this.equipSlots[0][0]][0] + this.equipStats[this.equipSlots[0][1]][0]) + (this.equipStats[this.equipSlots[0][2]][0] + this.equipStats[this.equipSlots[0][3]][0]);
        this.bonusPoints[0][1] = (this.equipStats[this.equipSlots[0][0]][1] + this.equipStats[this.equipSlots[0][1]][1]) + (this.equipStats[this.equipSlots[0][2]][1] + this.equipStats[this.equipSlots[0][3]][1]);
        this.bonusPoints[0][2] = (this.equipStats[this.equipSlots[0][0]][2] + this.equipStats[this.equipSlots[0][1]][2]) + (this.equipStats[this.equipSlots[0][2]][2] + this.equipStats[this.equipSlots[0][3]][2]);
        this.bonusPoints[0][3] = (this.equipStats[this.equipSlots[0][0]][3] + this.equipStats[this.equipSlots[0][1]][3]) + (this.equipStats[this.equipSlots[0][2]][3] + this.equipStats[this.equipSlots[0][3]][3]);
        this.bonusPoints[1][0] = (this.equipStats[this.equipSlots[1][0]][0] + this.equipStats[this.equipSlots[1][1]][0]) + (this.equipStats[this.equipSlots[1][2]][0] + this.equipStats[this.equipSlots[1][3]][0]);
        this.bonusPoints[1][1] = (this.equipStats[this.equipSlots[1][0]][1] + this.equipStats[this.equipSlots[1][1]][1]) + (this.equipStats[this.equipSlots[1][2]][1] + this.equipStats[this.equipSlots[1][3]][1]);
        this.bonusPoints[1][2] = (this.equipStats[this.equipSlots[1][0]][2] + this.equipStats[this.equipSlots[1][1]][2]) + (this.equipStats[this.equipSlots[1][2]][2] + this.equipStats[this.equipSlots[1][3]][2]);
        this.bonusPoints[1][3] = (this.equipStats[this.equipSlots[1][0]][3] + this.equipStats[this.equipSlots[1][1]][3]) + (this.equipStats[this.equipSlots[1][2]][3] + this.equipStats[this.equipSlots[1][3]][3]);
    }

    // adds pendingAmount to every party member and collects level-ups
    void distributePoints() {
        int h;
        int count;
        int i = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            // With modeFlags[8] equal to 8, points are added without clamping to the remaining
            // need. Only members below levelCap receive them.
            if (this.modeFlags[8] == (byte) 8) {
                if (this.levels[this.game.partyIds[h]] < this.levelCap) {
                    // countTable is a short, so a total above 32767 wraps when cast back.
                    this.countTable[this.game.partyIds[h]] = (short) (this.countTable[this.game.partyIds[h]] + this.pendingAmount);
                } else {
                    this.pendingAmount = 0;
                }
            } else if (this.levels[this.game.partyIds[h]] < this.levelCap) {
                count = this.levels[this.game.partyIds[h]];
                int sum = 0;
                while (count < this.levelCap) {
                    sum += this.intRow[count];
                    count++;
                }
                // need is the points left before levelCap: the sum of intRow from the current
                // level up to levelCap - 1, minus the points already held. For example, level 28
                // with cap 30, intRow[28]=100, intRow[29]=200 and 50 held gives need 250.
                int need = sum - this.countTable[this.game.partyIds[h]];
                if (this.pendingAmount <= need) {
                    this.countTable[this.game.partyIds[h]] = (short) (this.countTable[this.game.partyIds[h]] + this.pendingAmount);
                } else {
                    this.countTable[this.game.partyIds[h]] = (short) (this.countTable[this.game.partyIds[h]] + need);
                    // pendingAmount is shared by the whole loop, so clamping it here also lowers
                    // what every later party member receives. A member already at the cap sets it
                    // to 0 for everyone after it.
                    this.pendingAmount = need;
                }
            } else {
                this.pendingAmount = 0;
            }
        }
        int count2 = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            if (this.game.partyIds[h] == (byte) 2) {
            }
            // The first pass only counts, so levelUpList can be sized exactly. The second pass
            // uses the same test and does the level change. Each member gains at most one level
            // per call, because intRow[level] is subtracted only once. A member at levelCap still
            // indexes intRow[levelCap], so intRow needs at least levelCap + 1 entries.
            if (this.countTable[this.game.partyIds[h]] >= this.intRow[this.levels[this.game.partyIds[h]]]) {
                count2++;
                count2 = (byte) count2;
            }
        }
        this.levelUpList = new byte[count2];
        int fill = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            if (this.countTable[this.game.partyIds[h]] >= this.intRow[this.levels[this.game.partyIds[h]]]) {
                short[] exp = this.countTable;
                byte[] arr = this.game.partyIds;
                exp[arr[h]] = (short) (exp[arr[h]] - this.intRow[this.levels[this.game.partyIds[h]]]);
                arr = this.levels;
                arr[this.game.partyIds[h]] = (byte) (arr[this.game.partyIds[h]] + 1);
                this.levelUpList[fill] = this.game.partyIds[h];
                fill++;
            }
        }
        count2 = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            // A rank-up happens when the level is exactly rankLevels * 5 and still below 46. For
            // example, rank 2 triggers at level 10.
            if (this.levels[this.game.partyIds[h]] < (byte) 46 && this.levels[this.game.partyIds[h]] == this.rankLevels[this.game.partyIds[h]] * 5) {
                count2++;
                count2 = (byte) count2;
            }
        }
        this.rankUpList = new byte[count2];
        fill = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            if (this.levels[this.game.partyIds[h]] < (byte) 46 && this.levels[this.game.partyIds[h]] == this.rankLevels[this.game.partyIds[h]] * 5) {
                this.rankUpList[fill] = this.game.partyIds[h];
                fill++;
            }
        }
        // Companions are only synced when the party has fewer than two members. Each id flagged 1
        // in companionTable[0] takes the id from companionTable[1] at the same position, and that
        // character is set to the leader's level.
        if (this.game.partyIds.length < 2) {
            count2 = 0;
            for (h = 0; h < this.companionTable[0].length; h++) {
                if (this.companionTable[0][h] == (byte) 1) {
                    count2++;
                    count2 = (byte) count2;
                }
            }
            this.companionList = new byte[count2];
            fill = 0;
            for (h = 0; h < this.companionTable[0].length; h++) {
                if (this.companionTable[0][h] == (byte) 1) {
                    this.companionList[fill] = this.companionTable[1][h];
                    fill++;
                }
            }
            for (h = 0; h < this.companionList.length; h++) {
                this.levels[this.companionList[h]] = this.levels[this.game.partyIds[this.game.leaderSlot]];
            }
        }
        while (i < this.game.partyIds.length) {
            // alertFlag is raised for any member at or above levelCap. alarm is raised only
            // outside the modeFlags[8] == 8 mode.
            if (this.levels[this.game.partyIds[i]] >= this.levelCap) {
                this.alertFlag = true;
                if (this.modeFlags[8] != (byte) 8) {
                    this.alarm = true;
                }
            }
            i++;
        }
    }

    // adds pendingAmount (scaled by expMultiplier) to the living allies and collects level-ups
    void distributeAmount() {
        int h;
        int i2;
        int count;
        int i = 0;
        int n = 0;
        // active holds the character ids (unitInfo[..][0]) of allied slots below splitIndex whose
        // unitStats[..][0] is above zero, in slot order. The first loop sizes the array and the
        // second fills it.
        for (i2 = 0; i2 < this.splitIndex; i2++) {
            if (this.unitStats[i2][0] > 0) {
                n++;
                n = (byte) n;
            }
        }
        byte[] active = new byte[n];
        int fill = 0;
        for (i2 = 0; i2 < this.splitIndex; i2++) {
            if (this.unitStats[i2][0] > 0) {
                active[fill] = this.unitInfo[i2][0];
                fill++;
            }
        }
        for (i2 = 0; i2 < active.length; i2++) {
            if (this.levels[active[i2]] < this.levelCap) {
                // pendingAmount itself is multiplied here, so the result carries over to every
                // later member in active.
                for (h = 0; h < this.splitIndex; h++) {
                    if (this.equipBonus[0][this.unitInfo[h][0]] == (byte) 2) {
                        this.pendingAmount *= this.equipBonus[0][this.unitInfo[h][0]];
                    }
                }
            }
            if (this.modeFlags[8] == (byte) 8) {
                if (this.levels[active[i2]] < this.levelCap) {
                    this.countTable[active[i2]] = (short) (this.countTable[active[i2]] + (this.pendingAmount * this.expMultiplier));
                } else {
                    this.pendingAmount = 0;
                }
            } else if (this.levels[active[i2]] < this.levelCap) {
                count = this.levels[active[i2]];
                int sum = 0;
                while (count < this.levelCap) {
                    sum += this.intRow[count];
                    count++;
                }
                int need = sum - this.countTable[active[i2]];
                // The amount credited is pendingAmount * expMultiplier. When it is clamped,
                // pendingAmount is scaled back by the same factor, so expMultiplier must not be 0
                // on this path. For example, need 90 with multiplier 2 leaves pendingAmount at 45.
                if (this.countTable[active[i2]] + (this.pendingAmount * this.expMultiplier) <= need) {
                    this.countTable[active[i2]] = (short) (this.countTable[active[i2]] + (this.pendingAmount * this.expMultiplier));
                } else {
                    this.countTable[active[i2]] = (short) (this.countTable[active[i2]] + need);
                    this.pendingAmount = need / this.expMultiplier;
                }
            } else {
                this.pendingAmount = 0;
            }
        }
        int count2 = 0;
        for (h = 0; h < active.length; h++) {
            if (this.countTable[active[h]] >= this.intRow[this.levels[active[h]]]) {
                count2++;
                count2 = (byte) count2;
            }
        }
        this.levelUpList = new byte[count2];
        int fill2 = 0;
        for (h = 0; h < active.length; h++) {
            if (this.countTable[active[h]] >= this.intRow[this.levels[active[h]]]) {
                this.countTable[active[h]] = (short) (this.countTable[active[h]] - this.intRow[this.levels[active[h]]]);
                byte[] lv = this.levels;
                lv[active[h]] = (byte) (lv[active[h]] + 1);
                this.levelUpList[fill2] = active[h];
                fill2++;
            }
        }
        count2 = 0;
        // Rank-ups are checked only for members who levelled in this call, not for the whole
        // party.
        for (h = 0; h < this.levelUpList.length; h++) {
            if (this.levels[this.levelUpList[h]] < (byte) 46 && this.levels[this.levelUpList[h]] == this.rankLevels[this.levelUpList[h]] * 5) {
                count2++;
                count2 = (byte) count2;
            }
        }
        this.rankUpList = new byte[count2];
        fill = 0;
        for (h = 0; h < this.levelUpList.length; h++) {
            if (this.levels[this.levelUpList[h]] < (byte) 46 && this.levels[this.levelUpList[h]] == this.rankLevels[this.levelUpList[h]] * 5) {
                this.rankUpList[fill] = this.levelUpList[h];
                fill++;
            }
        }
        count2 = 0;
        for (h = 0; h < this.companionTable[0].length; h++) {
            if (this.companionTable[0][h] == (byte) 1) {
                count2++;
                count2 = (byte) count2;
            }
        }
        this.companionList = new byte[count2];
        fill = 0;
        for (h = 0; h < this.companionTable[0].length; h++) {
            if (this.companionTable[0][h] == (byte) 1) {
                this.companionList[fill] = this.companionTable[1][h];
                fill++;
            }
        }
        for (h = 0; h < this.companionList.length; h++) {
            this.levels[this.companionList[h]] = this.levels[this.game.partyIds[this.game.leaderSlot]];
        }
        while (i < active.length) {
            if (this.levels[active[i]] >= this.levelCap) {
                this.alertFlag = true;
                if (this.modeFlags[8] != (byte) 8) {
                    this.alarm = true;
                }
            }
            i++;
        }
    }

    // collects level-ups of the living allies without adding points
    void distributeSimple() {
        // Converts points already held in countTable into level-ups without adding any. The list
        // building follows the same count-then-fill steps as distributeAmount.
        int i2;
        int i = 0;
        int n = 0;
        for (i2 = 0; i2 < this.splitIndex; i2++) {
            if (this.unitStats[i2][0] > 0) {
                n++;
                n = (byte) n;
            }
        }
        byte[] active = new byte[n];
        int fill = 0;
        for (i2 = 0; i2 < this.splitIndex; i2++) {
            if (this.unitStats[i2][0] > 0) {
                active[fill] = this.unitInfo[i2][0];
                fill++;
            }
        }
        int count = 0;
        for (i2 = 0; i2 < active.length; i2++) {
            if (this.countTable[active[i2]] >= this.intRow[this.levels[active[i2]]]) {
                count++;
                count = (byte) count;
            }
        }
        this.levelUpList = new byte[count];
        int fill2 = 0;
        for (i2 = 0; i2 < active.length; i2++) {
            if (this.countTable[active[i2]] >= this.intRow[this.levels[active[i2]]]) {
                this.countTable[active[i2]] = (short) (this.countTable[active[i2]] - this.intRow[this.levels[active[i2]]]);
                byte[] lv = this.levels;
                lv[active[i2]] = (byte) (lv[active[i2]] + 1);
                this.levelUpList[fill2] = active[i2];
                fill2++;
            }
        }
        count = 0;
        for (i2 = 0; i2 < this.levelUpList.length; i2++) {
            if (this.levels[this.levelUpList[i2]] < (byte) 46 && this.levels[this.levelUpList[i2]] == this.rankLevels[this.levelUpList[i2]] * 5) {
                count++;
                count = (byte) count;
            }
        }
        this.rankUpList = new byte[count];
        int fill3 = 0;
        for (i2 = 0; i2 < this.levelUpList.length; i2++) {
            if (this.levels[this.levelUpList[i2]] < (byte) 46 && this.levels[this.levelUpList[i2]] == this.rankLevels[this.levelUpList[i2]] * 5) {
                this.rankUpList[fill3] = this.levelUpList[i2];
                fill3++;
            }
        }
        count = 0;
        for (i2 = 0; i2 < this.companionTable[0].length; i2++) {
            if (this.companionTable[0][i2] == (byte) 1) {
                count++;
                count = (byte) count;
            }
        }
        this.companionList = new byte[count];
        fill3 = 0;
        for (i2 = 0; i2 < this.companionTable[0].length; i2++) {
            if (this.companionTable[0][i2] == (byte) 1) {
                this.companionList[fill3] = this.companionTable[1][i2];
                fill3++;
            }
        }
        for (i2 = 0; i2 < this.companionList.length; i2++) {
            this.levels[this.companionList[i2]] = this.levels[this.game.partyIds[this.game.leaderSlot]];
        }
        while (i < this.splitIndex) {
            if (this.unitStats[i][8] == this.levelCap) {
                this.alertFlag = true;
                if (this.modeFlags[8] != (byte) 8) {
                    this.alarm = true;
                }
            }
            i++;
        }
    }

    // applies the stat bonuses of the next rank to ranked-up members and companions
    void applyVersions() {
        // rankUpList is read without a null check, so one of the distribute methods must have run
        // first. Rank r uses byteQuad[id][r - 1]. Each entry is a {column, value} pair that
        // overwrites currentState[id][column], so every column must be 0 to 9. The rank is raised
        // afterwards, so the next call reads the next table.
        for (int i = 0; i < this.rankUpList.length; i++, i = (byte) i) {
            for (int j = 0; j < this.byteQuad[this.rankUpList[i]][this.rankLevels[this.rankUpList[i]] - 1].length; j++, j = (byte) j) {
                byte[] bonus = this.byteQuad[this.rankUpList[i]][this.rankLevels[this.rankUpList[i]] - 1][j];
                this.currentState[this.rankUpList[i]][bonus[0]] = (short) bonus[1];
            }
            this.rankLevels[this.rankUpList[i]]++;
        }
        // Companions get the bonus table of their own current rank and also move up one rank.
        if (this.companionList != null) {
            for (int i = 0; i < this.companionList.length; i++, i = (byte) i) {
                for (int j = 0; j < this.byteQuad[this.companionList[i]][this.rankLevels[this.companionList[i]] - 1].length; j++, j = (byte) j) {
                    byte[] bonus = this.byteQuad[this.companionList[i]][this.rankLevels[this.companionList[i]] - 1][j];
                    this.currentState[this.companionList[i]][bonus[0]] = (short) bonus[1];
                }
                this.rankLevels[this.companionList[i]]++;
            }
        }
        // Row 2 of currentState always ends as a copy of row 0, whichever rows were changed above.
        for (int i = 0; i < this.currentState[0].length; i++) {
            this.currentState[2][i] = this.currentState[0][i];
        }
    }

    void loadImages() {
        if (this.magicImage == null) {
            // Loaded only once. Later calls keep the image and tables until magicImage is set back
            // to null.
            this.magicImage = this.canvas.loadImage("/magic/aida.png");
            byte[] bs = readBytesResource("/magic/aida.data");
            // readPos is the cursor for both table reads on bs. It must be reset first, and the
            // frame index table must be read before the frame data because they sit one after the
            // other.
            this.readPos = 0;
            this.magicFrameIndex = readShortTable2(bs);
            this.frameData = readShortTable3(bs);
        }
    }

    void drawSpecials() {
        int start;
        // Scope 0 or 2 draws on the single target in unitInfo[..][2]. Scope 3 draws on every
        // living ally, whoever acts. Any other scope draws on each living unit of the side
        // opposite the actor.
        if (this.unitInfo[this.currentUnit][10] == (byte) 0 || this.unitInfo[this.currentUnit][10] == (byte) 2) {
            drawBorder(this.unitInfo[this.currentUnit][8], GameData.effectAnimFrames[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])][GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]][0]][0], this.unitPositions[this.unitInfo[this.currentUnit][2]][0], this.unitPositions[this.unitInfo[this.currentUnit][2]][1], GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]][2]);
        } else if (this.unitInfo[this.currentUnit][10] == (byte) 3) {
            for (start = 0; start < this.splitIndex; start++) {
                if (this.unitStats[start][0] > 0) {
                    drawBorder(this.unitInfo[this.currentUnit][8], GameData.effectAnimFrames[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])][GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]][0]][0], this.unitPositions[start][0], this.unitPositions[start][1], GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]][2]);
                }
            }
        } else if (this.currentUnit < this.splitIndex) {
            for (start = this.splitIndex; start < this.unitCount; start++) {
                if (this.unitStats[start][0] > 0) {
                    drawBorder(this.unitInfo[this.currentUnit][8], GameData.effectAnimFrames[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])][GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]][0]][0], this.unitPositions[start][0], this.unitPositions[start][1], GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]][2]);
                }
            }
        } else {
            for (start = 0; start < this.splitIndex; start++) {
                if (this.unitStats[start][0] > 0) {
                    drawBorder(this.unitInfo[this.currentUnit][8], GameData.effectAnimFrames[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])][GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]][0]][0], this.unitPositions[start][0], this.unitPositions[start][1], GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]][2]);
                }
            }
        }
        // The script advances once per call after drawing, so all targets show the same frame.
        advanceScript(GameData.effectAnimState[0][this.unitInfo[this.currentUnit][8]], GameData.effectAnimFrames[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])]);
    }

    void drawCursor() {
        if (this.effectActive) {
            // effectStep % 2 moves the drawing by 0 or 1 pixel on both axes.
            if (this.effectType == (byte) 1) {
                // screen shake
                this.screen.translate(this.effectStep % 2, this.effectStep % 2);
            } else if (this.effectType == (byte) 2) {
                this.screen.setColor(0);
                this.screen.fillRect(0, 0, 240, 320);
            } else if (this.effectType == (byte) 3) {
                this.screen.setColor(16777215);
                this.screen.fillRect(0, 0, 240, 320);
            } else if (this.effectType == (byte) 4) {
                this.screen.setColor(16711680);
                this.screen.fillRect(0, 0, 240, 320);
            }
        }
        // Cells are 16 pixels wide, so the cursor sits at cell * 16 plus the camera offset plus 8
        // across and 16 down. For example, cellX 3 gives 56 + cameraX.
        drawBorder(0, GameData.effectAnimFrames[0][Math.abs(this.cursorAction)][GameData.effectAnimState[0][0][0]][0], (this.cellX << 4) + this.game.cameraX + 8, (this.cellY << 4) + this.game.cameraY + 16, GameData.effectAnimState[0][0][2]);
        advanceScript(GameData.effectAnimState[0][0], GameData.effectAnimFrames[0][Math.abs(this.cursorAction)]);
    }

    void drawLabels() {
        int start;
        int i;
        updateTargetType();
        // Numbers are shown only for action kind 2 (unitInfo[..][4]).
        if (this.unitInfo[this.currentUnit][4] == 2 && (this.unitInfo[this.currentUnit][10] == (byte) 0 || this.unitInfo[this.currentUnit][10] == (byte) 2)) {
            // Numbers start 36 pixels above the unit and rise one pixel per frameCounter step.
            // damageDealt is indexed [acting slot][target slot].
            drawNumbers(this.screen, this.unitPositions[this.unitInfo[this.currentUnit][2]][0], (this.unitPositions[this.unitInfo[this.currentUnit][2]][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]]), this.hitStyle, 0);
        } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == (byte) 1) {
            if (this.currentUnit < this.splitIndex) {
                for (start = this.splitIndex; start < this.unitCount; start++) {
                    if (this.unitStats[start][0] > 0) {
                        drawNumbers(this.screen, this.unitPositions[start][0], (this.unitPositions[start][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][start]), this.hitStyle, 0);
                    }
                }
            } else {
                for (i = 0; i < this.splitIndex; i++) {
                    if (this.unitStats[i][0] > 0) {
                        drawNumbers(this.screen, this.unitPositions[i][0], (this.unitPositions[i][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][i]), this.hitStyle, 0);
                    }
                }
            }
        } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == (byte) 3) {
            // Scope 3 shows numbers on the actor's own side, while scope 1 shows them on the
            // opposite side.
            if (this.currentUnit < this.splitIndex) {
                for (i = 0; i < this.splitIndex; i++) {
                    if (this.unitStats[i][0] > 0) {
                        drawNumbers(this.screen, this.unitPositions[i][0], (this.unitPositions[i][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][i]), this.hitStyle, 0);
                    }
                }
            } else {
                for (start = this.splitIndex; start < this.unitCount; start++) {
                    if (this.unitStats[start][0] > 0) {
                        drawNumbers(this.screen, this.unitPositions[start][0], (this.unitPositions[start][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][start]), this.hitStyle, 0);
                    }
                }
            }
        }
        if (this.currentUnit >= this.splitIndex) {
            // For an enemy actor, effect action 7 or 5 writes fixed values into the target's
            // enemyStats, but only while enemyStats[target][1][4] is 0. The values are assigned
            // rather than added, so repeated calls give the same result.
            if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][9] == (byte) 7 && this.enemyStats[this.unitInfo[this.currentUnit][2]][1][4] == (byte) 0) {
                this.enemyStats[this.unitInfo[this.currentUnit][2]][0][1] = (short) 30;
                this.enemyStats[this.unitInfo[this.currentUnit][2]][1][1] = (short) 3;
            } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][9] == (byte) 5 && this.enemyStats[this.unitInfo[this.currentUnit][2]][1][4] == (byte) 0) {
                this.enemyStats[this.unitInfo[this.currentUnit][2]][0][3] = (short) 30;
                this.enemyStats[this.unitInfo[this.currentUnit][2]][1][3] = (short) 2;
            }
        }
    }
}
