package unnamed;
import java.util.Vector;

public class GameCore extends BaseScreen
  implements Drawable, Touchable
{
  byte state = 1;
  byte subState = 0;
  MidletHost game;
  byte firstRun = 0;
  int gold = 0;
  com.a.a.bi.p levelUpImage = null;
  short frameCounter;
  byte actorIndex;
  private com.a.a.bp.f recordStore;
  Vector[] itemLists = new Vector[] { 
    new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };
  byte columns = 4;
  byte levelCap = 30;
  byte[][] unitInfo;
  int unitCount;
  byte[][] baseStats;
  int damageMultiplier = 1;
  short[][] damageTable;
  short[][] bonusTable;
  String[][] labelTexts;
  String[][] drawTexts;
  short[][][] textPositions;
  short[][][] boxRects;
  short[][][] iconRects;
  String[][] itemNames3;
  byte purchaseIndex;
  boolean active = false;
  byte lastTab = 0;
  boolean swapFirstMember = false;
  byte mode = 0;
  byte splitIndex = 0;
  byte currentUnit = 0;
  byte activeUnit = -1;
  boolean battleRunning = true;
  boolean enemyDefeated = false;
  int scrollTop = 0;
  int selectedRow = 0;
  byte[][] reserveMembers = { { 0, 1 }, { 0, 1 } };
  byte[] levels = { 1, 1 };
  short[][] levelTable = { { 60, 48 }, { 70, 36 } };
  int[][] unitStats = (int[][])null;
  int[][] bonusPoints = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };

  byte[] levelUpList = null;
  byte[] linkedMembers = null;
  byte[] promotionList = null;
  byte[] promotionRanks = { 1, 1, 1 };
  short[][] currentState = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
  byte controlMode = 0;
  byte canEquip = 1;
  short[] damageBuffer = (short[])null;
  byte turnPhase = 0;
  short[][][] enemyStats = (short[][][])null;
  byte[][] directionPairs = { { 0, 1 }, { 1, 2 }, { 2, 0 }, { 0, 2 }, { 2, 1 }, { 1, 0 } };
  int[] deltaValues = (int[])null;
  boolean alarm;
  private short energy;
  boolean finished2;
  byte actionFlag;
  byte[][] costTable;
  byte[] purchaseCounts;
  byte expMultiplier;
  short[] increments;
  byte savedSubState;
  byte boxWidth;
  MainCanvas canvas;

  public void update()
  {
    // actionFlag runs a stepwise sequence, one step per update call: 1 goes to 2, and 2 sends and
    // then becomes 4 or 3.
    if (this.actionFlag == 1) {
      this.actionFlag = 2;
    } else if (this.actionFlag == 2) {
      // 4 when the message was sent, 3 when it failed
      this.actionFlag = (byte)((SmsSender.getInstance(this.canvas.midlet).sendSms()) ? 4 : 3);
      if (this.actionFlag == 4) {
        if (this.purchaseIndex == 6) { this.finished2 = true; startGame();
        }
        // The cap is checked before adding, so energy can end above 3000 by one increment; for
        // example, 2900 plus 200 gives 3100, and later increments are then skipped.
        if (this.energy < 3000) this.energy = (short)(this.energy + this.increments[this.purchaseIndex]);
        if (this.costTable[this.purchaseIndex][1] > 1)
        {
          // purchases that need several messages count them until the required number is reached
          int counterSlot = this.costTable[this.purchaseIndex][2];
          this.purchaseCounts[counterSlot] = (byte)(this.purchaseCounts[counterSlot] + 1);
          // Until the count reaches the required number, the flag drops to 0 so no reward runs,
          // and the partial count is saved. On the last message the slot is cleared and the flag
          // stays 4. With a requirement of 3, the first two sends save counts 1 and 2, and the
          // third resets the slot to 0 and continues.
          if (this.purchaseCounts[this.costTable[this.purchaseIndex][2]] != this.costTable[this.purchaseIndex][1]) { this.actionFlag = 0; saveRecord(this.purchaseCounts, 1); }
          else { this.canvas.soundEnabled = true; this.purchaseCounts[this.costTable[this.purchaseIndex][2]] = 0; }
        }
      }
    }
    // This is set only on a successful send, and only while purchaseCounts[10] is 0. Step 48 sets
    // that slot to 1.
    if ((this.actionFlag == 4) && (this.energy >= 3000) && (this.purchaseCounts[10] == 0))
    {
      this.game.giftPending = true;
    }
    // The increment happens before the checks below, so a send that leaves the flag at 4 is seen
    // here as 5, and the tick values checked are 5 to 15.
    if ((this.actionFlag > 3) && (this.actionFlag < 15))
    {
      this.actionFlag = (byte)(this.actionFlag + 1);
      // The level-up for purchase 4 happens at tick 10, before the rewards at tick 14.
      if ((this.actionFlag == 10) && (this.purchaseIndex == 4)) {
        computeUpgrades();
        this.firstRun = 1;
        this.savedSubState = this.subState;
        this.boxWidth = (byte)this.selectedRow;
        this.state = -40;
        // partyMembers[0] is switched to 2 only for this paint and restored right after, so the
        // order of these three lines matters.
        if (this.swapFirstMember) this.game.partyMembers[0] = 2;
        this.game.paintMap(screen);
        if (this.swapFirstMember) this.game.partyMembers[0] = 0;
        this.actorIndex = 0;
        this.subState = 0;
        this.frameCounter = 0;
        this.levelUpImage = this.canvas.loadImage("/war/levelup.png");

        showMessage(this.game.dialogLabels[this.levelUpList[this.actorIndex]] + "升到" + this.levels[this.levelUpList[this.actorIndex]] + " 级");
      }
      if (this.actionFlag == 14)
      {
        // Cases 3, 5, 6 and 8 store a marker in purchaseCounts and save it. Gold from 1 and 2 is
        // not saved here, and 4 and 7 do nothing at this tick.
        switch (this.purchaseIndex) {
        case 3:
          this.expMultiplier = 2;
                this.purchaseCounts[this.purchaseIndex] = 3;
                saveRecord(this.purchaseCounts, 1);
                break;
        case 5:
          this.purchaseCounts[this.purchaseIndex] = 5;
                saveRecord(this.purchaseCounts, 1);
                break;
        case 6:
          this.game.stateFlags[5] |= 16;
                if (this.game.eventTable[2] != null)
                  this.game.eventTable[2][4] = 24224;
                this.game.state = 0;
                this.purchaseCounts[this.purchaseIndex] = 1;
                saveRecord(this.purchaseCounts, 1);
                break;
        case 8:
          this.alarm = false;
                this.levelCap = 60;
                this.purchaseCounts[this.purchaseIndex] = 8;
                saveRecord(this.purchaseCounts, 1);
                break;
        case 1:
                this.gold += 30000;
                break;
        case 2:
                this.gold += 100000;
                break;
        case 4:
        case 7:
        }
      }
      // These purchases jump to 24 instead of staying at 15, which would run startGame on the next
      // update.
      if ((this.actionFlag == 15) && ((this.purchaseIndex == 7) || (((this.purchaseIndex == 1) || (this.purchaseIndex == 2)) && (this.canEquip == 0))))
      {
        this.actionFlag = 24;
      }
    } else if (this.actionFlag == 15) {
      startGame();
      this.actionFlag = 16;
    } else if (this.actionFlag == 23) {
      saveRecord(this.purchaseCounts, 1);
      this.actionFlag = -1;
      if ((this.purchaseIndex == 5) || (this.purchaseIndex == 6) || (this.purchaseIndex == 8))
        resetEffects();
      this.subState = 0;
    } else if (this.actionFlag == 34) {
      saveRecord(this.purchaseCounts, 1);
      this.actionFlag = -1;
      this.subState = 0;
      // Purchase 7 restores, for the first splitIndex units, column 0 from column 1 and column 2
      // from column 3, then resets the turn state.
      if (this.purchaseIndex == 7) {
        this.enemyDefeated = false;
        this.deltaValues = new int[this.unitCount];
        this.damageBuffer = new short[this.unitCount];
        this.enemyStats = new short[this.unitCount][2][5];
        for (int j = 0; j < this.splitIndex; j++) {
          this.unitStats[j][0] = this.unitStats[j][1];
          this.unitStats[j][2] = this.unitStats[j][3];
          this.unitInfo[j][1] = 0;
          SpriteData.tableE[0][this.unitInfo[j][3]][0] = 0;
        }
        this.currentUnit = 0;
        this.turnPhase = 0;
        this.activeUnit = 0;
        this.battleRunning = true;
        this.state = -70;
        this.damageMultiplier = 10000;
        this.itemNames3 = ((String[][])(String[][])null);
      }
    } else if (this.actionFlag == 48) {
      // This grants the same two items that start() re-grants when purchaseCounts[10] is 1, marks
      // that slot as claimed, and goes to 15 so the next update runs startGame.
      this.actionFlag = 15;
      this.purchaseCounts[10] = 1;
      addItem(2, 5, 1);
      addItem(2, 10, 1);
      saveRecord(this.purchaseCounts, 1);
    }
  }

  void initRecordStore()
  {
    try {
      this.recordStore = com.a.a.bp.f.f("duanxin", true);
      // a new store gets its default records
      if (this.recordStore.mt() < 1) {
        for (byte j = 0; j < 2; 
          j = (byte)(j + 1)) {
          if (j == 0) {
            this.recordStore.f(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, 1);
          } else {
            this.recordStore.f(new byte[] { 1 }, 0, 1);
          }
        }
        byte[] buffer = shortToBytes(this.energy);
        this.recordStore.f(buffer, 0, buffer.length);
      }
      this.recordStore.ms();
    } catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  void computeUpgrades() {
    boolean[] updateFlags = new boolean[2];
    updateFlags[0] = false; updateFlags[1] = false;

    int upgradeCount = 0;
    for (byte i = 0; i < this.game.partyMembers.length; i = (byte)(i + 1)) {
      // Member ids above 1 share level slot 0, so a party of {2, 1} uses slots 0 and 1.
      // updateFlags has two entries, so the party is assumed to hold at most two members.
      if (this.levels[((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i])] < this.levelCap)
      {
        int levelIndex = ((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i]);
        this.levels[levelIndex] = (byte)(this.levels[levelIndex] + 1);
        updateFlags[i] = true;
        upgradeCount = (byte)(upgradeCount + 1);
      }
    }
    this.levelUpList = new byte[upgradeCount];
    upgradeCount = 0;
    for (byte i = 0; i < this.game.partyMembers.length; i = (byte)(i + 1)) {
      // A member is raised only while below levelCap, so its new level is at most levelCap, and
      // every flagged member is listed.
      if ((this.levels[((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i])] > this.levelCap) || 
        (!updateFlags[i])) continue;
      this.levelUpList[upgradeCount] = ((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i]);
      upgradeCount = (byte)(upgradeCount + 1);
    }

    updateFlags[0] = false; updateFlags[1] = false;
    upgradeCount = 0;
    // members whose level reached the next promotion step
    for (byte i = 0; i < this.game.partyMembers.length; i = (byte)(i + 1)) {
      // A promotion is due when the level equals the rank times 5 and is below 46; for example,
      // rank 1 gives level 5. promotionRanks is not advanced here, and promotionList stores the
      // member id, not the level slot.
      if ((this.levels[((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i])] < 46) && 
        (this.levels[((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i])] == this.promotionRanks[((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i])] * 5))
      {
        upgradeCount = (byte)(upgradeCount + 1);
      }
    }
    this.promotionList = new byte[upgradeCount];
    upgradeCount = 0;
    for (byte i = 0; i < this.game.partyMembers.length; i = (byte)(i + 1)) {
      if ((this.levels[((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i])] < 46) && 
        (this.levels[((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i])] == this.promotionRanks[((this.game.partyMembers[i] > 1) ? 0 : this.game.partyMembers[i])] * 5))
      {
        this.promotionList[upgradeCount] = this.game.partyMembers[i];
        upgradeCount++;
      }
    }

    // with a single active member the reserve members follow its level
    if (this.game.partyMembers.length < 2) {
      byte i = 0;
      // Entries flagged with 1 in reserveMembers[0] take their member id from reserveMembers[1]
      // and copy the leader's level.
      for (byte j = 0; j < this.reserveMembers[0].length; j = (byte)(j + 1)) {
        if (this.reserveMembers[0][j] != 1) continue;
        i = (byte)(i + 1);
      }
      this.linkedMembers = new byte[i];
      i = 0;
      for (byte j = 0; j < this.reserveMembers[0].length; j = (byte)(j + 1)) {
        if (this.reserveMembers[0][j] != 1) continue;
        this.linkedMembers[i] = this.reserveMembers[1][j];
        i = (byte)(i + 1);
      }
      for (byte j = 0; j < this.linkedMembers.length; j = (byte)(j + 1)) {
        this.levels[((this.linkedMembers[j] > 1) ? 0 : this.linkedMembers[j])] = this.levels[((this.game.partyMembers[this.game.leaderIndex] > 1) ? 0 : this.game.partyMembers[this.game.leaderIndex])];
      }
    }
  }

  void prepareMode() {
    this.state = -82;
    // Modes other than 2 and 3 leave controlMode as it was.
    if (this.mode == 2) {
      this.controlMode = 0;
    } else if (this.mode == 3) {
      this.controlMode = 1;
    }

    this.scrollTop = 0;
    this.selectedRow = 0;
    this.columns = 3;
    this.subState = 0;
  }

  void startTurn() {
    this.canEquip = 1;
    this.state = -121;
    this.active = true;
    this.scrollTop = 0;
    this.selectedRow = 0;
    this.columns = 3;
    this.subState = 0;
    showText(this.selectedRow, this.mode, 1);
  }

  void tickSlot(int unit, int slot) {
    // Unit 0 clears fields 1 to 4 in both rows but keeps field 0.
    if (unit == 0) {
      this.enemyStats[slot][1][4] = 0; this.enemyStats[slot][0][4] = 0;
      this.enemyStats[slot][1][1] = 0; this.enemyStats[slot][0][1] = 0;
      this.enemyStats[slot][1][3] = 0; this.enemyStats[slot][0][3] = 0;
      this.enemyStats[slot][1][2] = 0; this.enemyStats[slot][0][2] = 0;
    }
    else if (unit == 1) {
      // Row 1 holds remaining durations. When one is already 0, the matching value in row 0 is
      // cleared. Field 0 is first subtracted from unitStats[slot][5]; for example, a value of 20
      // with duration 0 removes 20 and then clears it.
      if (this.enemyStats[slot][1][0] != 0) { this.enemyStats[slot][1][0] = (short)(this.enemyStats[slot][1][0] - 1);
      } else { this.unitStats[slot][5] -= this.enemyStats[slot][0][0];
        this.enemyStats[slot][0][0] = 0;
      }
      if (this.enemyStats[slot][1][1] != 0) this.enemyStats[slot][1][1] = (short)(this.enemyStats[slot][1][1] - 1); else {
        this.enemyStats[slot][0][1] = 0;
      }
      if (this.enemyStats[slot][1][4] != 0) this.enemyStats[slot][1][4] = (short)(this.enemyStats[slot][1][4] - 1); else {
        this.enemyStats[slot][0][4] = 0;
      }
      if (this.enemyStats[slot][1][3] != 0) this.enemyStats[slot][1][3] = (short)(this.enemyStats[slot][1][3] - 1); else {
        this.enemyStats[slot][0][3] = 0;
      }
      if (this.enemyStats[slot][1][2] != 0) this.enemyStats[slot][1][2] = (short)(this.enemyStats[slot][1][2] - 1); else
        this.enemyStats[slot][0][2] = 0; 
    }
  }

  void beginRound() {
    // lastTab keeps the mode before 3 is folded into 2.
    this.lastTab = this.mode;
    if ((this.mode == 2) || (this.mode == 3)) this.mode = 2;

    this.state = -119;
    this.active = true;
    this.selectedRow = 0;
    this.scrollTop = 0;
    this.subState = 0;
    this.columns = 3;
    // Text is shown only for modes 0 and 1 with a non-empty list, using element [0] of the first
    // entry.
    if (((this.mode == 0) || (this.mode == 1)) && 
      (this.itemLists[this.mode].size() > 0)) {
      showText(((int[])(int[])this.itemLists[this.mode].elementAt(this.selectedRow))[0], this.mode, 1);
    }

    updateFace(0);
  }

  void refreshRects(int type, int param) {
    if (type == 0) {
      for (byte i = 0; i < this.game.partyMembers.length; i = (byte)(i + 1)) {
        // Member id 2 always writes into row 0. A stored value of zero or less is replaced by 10.
        if (this.game.partyMembers.length > 1) {
          if (this.game.partyMembers[0] == 2) {
            this.levelTable[0][0] = (short)this.unitStats[0][0];
            this.levelTable[0][1] = (short)this.unitStats[0][2];
          } else {
            this.levelTable[i][0] = (short)this.unitStats[i][0];
            this.levelTable[i][1] = (short)this.unitStats[i][2];
          }
        }
        else if (this.game.partyMembers.length == 1) {
          if ((this.game.partyMembers[0] == 0) || (this.game.partyMembers[0] == 2)) {
            this.levelTable[0][0] = (short)this.unitStats[0][0];
            this.levelTable[0][1] = (short)this.unitStats[0][2];
          } else if ((this.game.partyMembers[0] == 1) && 
            (param == 0)) {
            this.levelTable[1][0] = (short)this.unitStats[1][0];
            this.levelTable[1][1] = (short)this.unitStats[1][2];
          } else if ((this.game.partyMembers[0] == 1) && 
            (param == 1)) {
            this.levelTable[1][0] = (short)this.unitStats[0][0];
            this.levelTable[1][1] = (short)this.unitStats[0][2];
          }

        }

        if (this.levelTable[i][0] <= 0) this.levelTable[i][0] = 10;
      }
    }
    else if (type == 1) {
      for (byte i = 0; i < this.levelUpList.length; i = (byte)(i + 1)) {
        // levels already holds the raised level here. For example, level 4, base 12 and bonus 5
        // give 5*50*12/10+5 = 305. The short cast wraps results above 32767.
        this.levelTable[this.levelUpList[i]][0] = (short)((this.levels[this.levelUpList[i]] + 1) * 50 * this.baseStats[this.levelUpList[i]][0] / 10 + this.bonusPoints[this.levelUpList[i]][2]);
        this.levelTable[this.levelUpList[i]][1] = (short)((this.levels[this.levelUpList[i]] + 1) * 30 * this.baseStats[this.levelUpList[i]][2] / 10 + this.bonusPoints[this.levelUpList[i]][3]);
      }
      if (this.linkedMembers == null) return;
      for (byte i = 0; i < this.linkedMembers.length; i = (byte)(i + 1)) {
        this.levelTable[this.linkedMembers[i]][0] = (short)((this.levels[this.linkedMembers[i]] + 1) * 50 * this.baseStats[this.linkedMembers[i]][0] / 10 + this.bonusPoints[this.linkedMembers[i]][2]);
        this.levelTable[this.linkedMembers[i]][1] = (short)((this.levels[this.linkedMembers[i]] + 1) * 30 * this.baseStats[this.linkedMembers[i]][2] / 10 + this.bonusPoints[this.linkedMembers[i]][3]);
      }
    }
  }

  void showStatus(int kind, int trait) {
    // currentState entries are 1-based here; a value of 0 would index -1.
    String txtStatus2 = this.labelTexts[kind][0] + this.bonusTable[kind][(this.currentState[trait][kind] - 1)] + this.labelTexts[kind][1] + this.damageTable[kind][(this.currentState[trait][kind] - 1)] + this.labelTexts[kind][2];

    this.game.dialog = new WrappedText(txtStatus2, false, 40, 162, 152);
    this.game.dialog.setMode(3);
  }

  byte directionCode(int x, int y) {
    // Pairs 0 to 2 form the cycle 0→1→2→0 and give 15, pairs 3 to 5 are the reverse and give 7,
    // and anything else, including equal values, gives 10. For example, (0,1) gives 15, (1,0)
    // gives 7 and (1,1) gives 10.
    for (byte i = 0; i < 3; i = (byte)(i + 1)) {
      if ((x == this.directionPairs[i][0]) && (y == this.directionPairs[i][1])) return 15;
      if ((x == this.directionPairs[(i + 3)][0]) && (y == this.directionPairs[(i + 3)][1])) return 7;
    }
    return 10;
  }

  void drawBoxes(int offsetX, int offsetY) {
    // Entries are drawn from the last to the first. Each entry is drawn twice, the second time
    // with its position moved by 2 and its size reduced by 4, and the y offset is 30.
    for (byte i2 = (byte)(this.boxRects[actionCodes[this.game.mapId]].length - 1); i2 > -1; i2 = (byte)(i2 - 1)) {
      GameCore.screen.setColor(3133405);
      GameCore.screen.g(this.boxRects[actionCodes[this.game.mapId]][i2][1] + 0 + offsetX, this.boxRects[actionCodes[this.game.mapId]][i2][2] + 30 + offsetY, this.boxRects[actionCodes[this.game.mapId]][i2][3], this.boxRects[actionCodes[this.game.mapId]][i2][4]);
      GameCore.screen.setColor(77113);
      GameCore.screen.g(this.boxRects[actionCodes[this.game.mapId]][i2][1] + 2 + 0 + offsetX, this.boxRects[actionCodes[this.game.mapId]][i2][2] + 2 + 30 + offsetY, this.boxRects[actionCodes[this.game.mapId]][i2][3] - 4, this.boxRects[actionCodes[this.game.mapId]][i2][4] - 4);
    }

    // Icons and then texts are drawn after the boxes, so they appear over them.
    drawIcons(0 + offsetX, 30 + offsetY);
    GameCore.screen.setColor(16777215);
    for (byte i2 = 0; i2 < this.drawTexts[actionCodes[this.game.mapId]].length; i2 = (byte)(i2 + 1))
      GameCore.screen.b(this.drawTexts[actionCodes[this.game.mapId]][i2], this.textPositions[actionCodes[this.game.mapId]][i2][0] + 0 + offsetX, this.textPositions[actionCodes[this.game.mapId]][i2][1] + 30 + offsetY, 20);
  }

  void drawIcons(int offsetX, int offsetY)
  {
    for (byte i2 = (byte)(this.iconRects[actionCodes[this.game.mapId]].length - 1); i2 > -1; i2 = (byte)(i2 - 1)) {
      // 1: horizontal connector, 0: vertical connector
      if (this.iconRects[actionCodes[this.game.mapId]][i2][0] == 1) {
        screen.setColor(3133405);
        // Type 1 inner parts are 10x6 moved 2 down, and type 0 parts are 6x10 moved 2 right. Other
        // types are skipped.
        screen.g(this.iconRects[actionCodes[this.game.mapId]][i2][1] + offsetX, this.iconRects[actionCodes[this.game.mapId]][i2][2] + offsetY, 10, 10);
        screen.setColor(77113);
        screen.g(this.iconRects[actionCodes[this.game.mapId]][i2][1] + offsetX, this.iconRects[actionCodes[this.game.mapId]][i2][2] + 2 + offsetY, 10, 6);
      } else if (this.iconRects[actionCodes[this.game.mapId]][i2][0] == 0) {
        screen.setColor(3133405);
        screen.g(this.iconRects[actionCodes[this.game.mapId]][i2][1] + offsetX, this.iconRects[actionCodes[this.game.mapId]][i2][2] + offsetY, 10, 10);
        screen.setColor(77113);
        screen.g(this.iconRects[actionCodes[this.game.mapId]][i2][1] + 2 + offsetX, this.iconRects[actionCodes[this.game.mapId]][i2][2] + offsetY, 6, 10);
      }
    }
  }

  public void drawButtons(int type, int param) {
    String label;
    // A param outside 0 to 3 falls back to the same label as 2.
    if (param == 0) label = "购买";
    else if (param == 1) label = "翻页";
    else if (param == 3) label = "领取";
    else if (param == 2) label = "确定"; else {
      label = "确定";
    }
    screen.setColor(255);
    // Type 0 shows both buttons, type 1 only the left, type 2 only the right, and any other type
    // shows none.
    if (type == 0) {
      screen.b(label, 8, 315, 36);
      screen.b("返回", 232, 315, 40);
    } else if (type == 1) {
      screen.b(label, 8, 315, 36);
    } else if (type == 2)
      screen.b("返回", 232, 315, 40);
  }

  void start()
  {
    drawItemList(0, null, 5);
    initDefaultSave();
    initMenu();
    this.canvas.saveStatus[0] = 0;
    saveByteArray(this.canvas.saveStatus, 2);
    this.game.gameStarted = true;
    this.game.startStage = 1;

    this.gold = 5000;
    // Items already claimed from the gift are granted again on every new start.
    if (this.purchaseCounts[10] == 1) {
      addItem(2, 5, 1);
      addItem(2, 10, 1);
    }
  }
}
