package unnamed;
import java.util.Vector;

public class GameCore extends SpriteRenderer implements Drawable, Touchable {

    MapData game;
    byte effectPhase;
    byte actorIndex;
    byte cursor;
    byte effectIndex;
    short frameCounter;
    String[] menuItems;
    com.a.a.bi.p[][] itemIcons;
    com.a.a.bi.p[] equipIcons;
    String[] descriptions;
    public int keyCode;

    short[][] actorBodyMap;
    short[][][] battleTileData;
    byte[][] actions;
    int unitCount;
    short[][][] enemySkillTable;
    short[][] bonusTable;
    byte[] activeSlots;
    int[][] damageTable;
    byte state = 1;
    byte subState = 0;
    byte loadSlot = -1;
    byte menuIndex = -1;
    Vector[] itemLists = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
            new Vector(), new Vector()};
    int damageMultiplier = 1;
    boolean finished = false;
    com.a.a.bi.p actorImage = null;
    byte animPhase = 0;
    byte animFrame = 0;
    byte mode = 0;
    com.a.a.bi.p fingerImage = null;
    byte splitIndex = 0;
    byte currentUnit = 0;
    byte activeUnit = -1;
    byte cursorTile = 0;
    byte hitStyle = 0;
    byte[][] statusGrid = {{0, 1}, {0, 1}};
    byte[] levels = {1, 1};
    short[][] levelTable = {{60, 48}, {70, 36}};
    short[] countTable = {0, 0};
    int[][] unitStats = null;
    byte[] orderSlots = {0, 1, 2};
    int[][] bonusPoints = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    byte[] memberFlags = {1, 1, 1};
    short[][] currentState = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    byte choice = 0;
    short[][][] enemyStats = null;
    byte[][] elementPairs = {{0, 1}, {1, 2}, {2, 0}, {0, 2}, {2, 1}, {1, 0}};
    byte[] hitFactors = null;
    short[][] equipSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    short[][] equipBonus = {{1, 1, 1}, {1, 1, 1}};
    byte[][] slotSettings = {{10, 1}, {10, 1}, {10, 1}};
    short bonusA = 0;
    short bonusB = 0;
    short bonusC = 0;
    byte countA = 0;
    byte counterB = 0;
    byte countB = 0;
    byte counterD = 0;
    byte countC = 0;
    byte counterF = 0;
    short bonusCoins = 0;
    private byte slotColumn;
    private byte slotRow;
    MainCanvas canvas;

    void setupMode() {
        if (this.mode == 6) {
            this.state = -92;
            this.fingerImage = this.canvas.loadImage("/war/finger.png");
            initRandomTable();
            loadSaigouData();
            this.slotColumn = 0;
            this.slotRow = 0;
            subState = 0;
            this.frameCounter = 0;
            this.bonusCoins = 1;
        } else if (this.mode == 5) {
            this.slotSettings = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
            this.bonusA = 0;
            this.bonusB = 0;
            this.bonusC = 0;
            this.bonusCoins = 0;
            // Each counter is drawn with nextRandom(3) each time this mode starts, while the
            // matching counts restart at 0.
            this.counterB = (byte) nextRandom(3);
            this.counterD = (byte) nextRandom(3);
            this.counterF = (byte) nextRandom(3);
            this.countA = 0;
            this.countB = 0;
            this.countC = 0;
            this.state = -91;

            // activeSlots is replaced only for maps 29 and 42. On any other map it keeps its
            // previous contents, which may be null.
            if (this.game.mapId == 29) {
                this.activeSlots = new byte[]{28, 26, 23, 27, 11};
            } else if (this.game.mapId == 42) {
                this.activeSlots = new byte[]{22, 20, 16, 19, 21};
            }

            loadSaigouData();
            subState = 0;
            this.frameCounter = 0;
        } else if (this.mode == 4) {
            this.state = 100;
            this.choice = 1;
            subState = 0;
            this.game.waitFrames = 30;
            this.finished = true;
        } else {
            // Modes 0 and 1 share the first label. Reaching this branch with a mode above 5 other
            // than 6 would index past the labels.
            String[] labels = {"购  买", "购  买", "锻  造", "缝  纫", "出  售", "离  开"};
            this.state = -19;
            // The menu always holds the mode's own action followed by entries 4 and 5 of labels.
            this.menuItems = new String[]{labels[this.mode], labels[4], labels[5]};
        }
    }

    void updateTargetType() {
        // hitStyle is derived from the same action columns computeDamage used: 4 for the kind, 2
        // for the target, 10 for the scope and 5 for the sub-kind.
        switch (this.actions[this.currentUnit][4]) {
            case 1:
                if (this.hitFactors[this.actions[this.currentUnit][2]] == 12) {
                    hitStyle = 3;
                } else {
                    hitStyle = 0;
                }

                break;
            case 2:
                switch (this.actions[this.currentUnit][10]) {
                    case 0:
                        if (this.hitFactors[this.actions[this.currentUnit][2]] == 12) {
                            hitStyle = 3;
                        } else {
                            hitStyle = 0;
                        }

                        break;
                    case 1:
                        int idx;
                        if (this.currentUnit < this.splitIndex) {
                            // Each pass overwrites hitStyle, so after the loop it reflects only
                            // the last unit in the opposing range.
                            for (idx = this.splitIndex; idx < this.unitCount; ++idx) {
                                if (this.hitFactors[idx] == 12) {
                                    hitStyle = 3;
                                } else {
                                    hitStyle = 0;
                                }
                            }
                        } else {
                            for (idx = 0; idx < this.splitIndex; ++idx) {
                                if (this.hitFactors[idx] == 12) {
                                    hitStyle = 3;
                                } else {
                                    hitStyle = 0;
                                }
                            }
                        }

                        break;
                    case 2:
                    case 3:
                        hitStyle = 1;
                }

                break;
            case 3:
                switch (this.actions[this.currentUnit][5]) {
                    case 0:
                    case 1:
                    case 2:
                        hitStyle = 1;
                        break;
                    // These values and any unlisted ones keep whatever hitStyle was set before.
                    case 3:
                    case 7:
                    case 10:
                    case 11:
                    case 12:
                    default:
                        break;
                    case 4:
                    case 5:
                    case 6:
                        hitStyle = 2;
                        break;
                    case 8:
                    case 9:
                    case 13:
                        hitStyle = 1;
                }
        }

    }

    // hitFactors holds a per-target factor in tenths: 12 for a boosted hit, 10 for a normal one
    void computeDamage() {
        // hitFactors is rebuilt on every call, so any unit not rolled in this call reads 0, not
        // 10. Call this before updateTargetType, which reads these entries.
        this.hitFactors = new byte[this.unitCount];
        // One roll serves the single-target paths. The all-targets path (scope 1) draws a fresh
        // roll2 per target, so targets in one sweep can differ.
        byte roll = (byte) nextRandom(101);
        switch (this.actions[this.currentUnit][4]) {
            case 1:
                // Units below splitIndex form one side and units from splitIndex to unitCount form
                // the other. A unit on the first side strikes the second, and the reverse.
                if (this.currentUnit < this.splitIndex) {
                    // A first-side unit whose stat 0 is under 10% of stat 1 gets the boosted
                    // factor whenever roll <= 50. For example, stat 1 = 250 gives a threshold of
                    // 25. Everyone else is boosted only on a roll in 40–45, 60–65 or 80–85, which
                    // is 18 values.
                    if (this.unitStats[this.currentUnit][0] < this.unitStats[this.currentUnit][1] * 10 / 100) {
                        if (roll <= 50) {
                            this.hitFactors[this.actions[this.currentUnit][2]] = 12;
                        } else {
                            this.hitFactors[this.actions[this.currentUnit][2]] = 10;
                        }
                    } else if (roll >= 40 && roll <= 45 || roll >= 60 && roll <= 65 || roll >= 80 && roll <= 85) {
                        this.hitFactors[this.actions[this.currentUnit][2]] = 12;
                    } else {
                        this.hitFactors[this.actions[this.currentUnit][2]] = 10;
                    }
                } else if (roll >= 40 && roll <= 45 || roll >= 60 && roll <= 65 || roll >= 80 && roll <= 85) {
                    this.hitFactors[this.actions[this.currentUnit][2]] = 12;
                } else {
                    this.hitFactors[this.actions[this.currentUnit][2]] = 10;
                }

                // Each bonus term is integer-divided by 100 before it multiplies, so it adds
                // nothing until the inner sum reaches 100. For the attacker that needs stat 8 >=
                // 920, and for the defender stat 8 >= 336. Example: attack 50 and stat 8 of 30
                // give (3+8)/100 = 0. Defence 20 gives (50-20) = 30. With a directionCode of 10
                // that is 30*10/10 = 30, and a factor of 12 gives 30*12/10 = 36. The order of *
                // and / fixes where truncation happens.
                this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = (this.unitStats[this.currentUnit][4]
                        + this.unitStats[this.currentUnit][4]
                        * ((this.unitStats[this.currentUnit][8] / 10 + 7 + 1) / 100)
                        - (this.unitStats[this.actions[this.currentUnit][2]][5]
                        + this.unitStats[this.actions[this.currentUnit][2]][5]
                        * ((this.unitStats[this.actions[this.currentUnit][2]][8] / 4 + 15
                        + 1) / 100)))
                        * directionCode(this.unitStats[this.currentUnit][6],
                        this.unitStats[this.actions[this.currentUnit][2]][6])
                        / 10
                        * this.hitFactors[this.actions[this.currentUnit][2]]
                        / 10;
                if (this.currentUnit < this.splitIndex) {
                    // The equipment bonus applies only to basic attacks (kind 1) and only on the
                    // first side. It is applied before the minimum check, so a result of 1 or less
                    // still falls to the random floor.
                    this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = this.equipBonus[1][this.actions[this.currentUnit][0]]
                            * this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]];
                }

                // Any result of 1 or less, including a negative one when defence beats attack, is
                // replaced by nextRandom(5)+5. damageMultiplier is applied after this, so the
                // floor is scaled too.
                if (this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] <= 1) {
                    this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = nextRandom(5) + 5;
                }

                if (this.currentUnit < this.splitIndex) {
                    this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]]
                            * this.damageMultiplier;
                }
                break;
            case 2:
                if (this.actions[this.currentUnit][10] == 0) {
                    if (this.currentUnit < this.splitIndex) {
                        if (this.unitStats[this.currentUnit][0] < this.unitStats[this.currentUnit][1] * 10 / 100) {
                            if (roll <= 50) {
                                this.hitFactors[this.actions[this.currentUnit][2]] = 12;
                            } else {
                                this.hitFactors[this.actions[this.currentUnit][2]] = 10;
                            }
                        } else if (roll >= 40 && roll <= 45 || roll >= 60 && roll <= 65 || roll >= 80 && roll <= 85) {
                            this.hitFactors[this.actions[this.currentUnit][2]] = 12;
                        } else {
                            this.hitFactors[this.actions[this.currentUnit][2]] = 10;
                        }
                    } else if (roll >= 40 && roll <= 45 || roll >= 60 && roll <= 65 || roll >= 80 && roll <= 85) {
                        this.hitFactors[this.actions[this.currentUnit][2]] = 12;
                    } else {
                        this.hitFactors[this.actions[this.currentUnit][2]] = 10;
                    }

                    if (this.currentUnit < this.splitIndex) {
                        // A skill's bonus is looked up as bonusTable[skill][level-1] with the
                        // level taken from currentState. A skill used here must have a level of at
                        // least 1, because the default 0 indexes -1.
                        this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = (this.bonusTable[this.actions[this.currentUnit][6]][this.currentState[this.actions[this.currentUnit][0]][this.actions[this.currentUnit][6]]
                                - 1]
                                + this.unitStats[this.currentUnit][4]
                                + this.unitStats[this.currentUnit][4]
                                * ((this.unitStats[this.currentUnit][8] / 10 + 7
                                + 1) / 100)
                                - (this.unitStats[this.actions[this.currentUnit][2]][5]
                                + this.unitStats[this.actions[this.currentUnit][2]][5]
                                * ((this.unitStats[this.actions[this.currentUnit][2]][8]
                                / 4 + 15 + 1) / 100)))
                                * directionCode(this.unitStats[this.currentUnit][6],
                                this.unitStats[this.actions[this.currentUnit][2]][6])
                                / 10
                                * this.hitFactors[this.actions[this.currentUnit][2]]
                                / 10;
                    } else {
                        // The other side takes its skill bonus from
                        // enemySkillTable[actor][2][skill] instead of from bonusTable and levels.
                        this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = (this.enemySkillTable[this.actions[this.currentUnit][0]][2][this.actions[this.currentUnit][6]]
                                + this.unitStats[this.currentUnit][4]
                                + this.unitStats[this.currentUnit][4]
                                * ((this.unitStats[this.currentUnit][8] / 10 + 7
                                + 1) / 100)
                                - (this.unitStats[this.actions[this.currentUnit][2]][5]
                                + this.unitStats[this.actions[this.currentUnit][2]][5]
                                * ((this.unitStats[this.actions[this.currentUnit][2]][8]
                                / 4 + 15 + 1) / 100)))
                                * directionCode(this.unitStats[this.currentUnit][6],
                                this.unitStats[this.actions[this.currentUnit][2]][6])
                                / 10
                                * this.hitFactors[this.actions[this.currentUnit][2]]
                                / 10;
                    }

                    if (this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] <= 1) {
                        this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = nextRandom(5) + 5;
                    }

                    if (this.currentUnit < this.splitIndex) {
                        this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]]
                                * this.damageMultiplier;
                    }
                } else if (this.actions[this.currentUnit][10] == 1) {
                    if (this.currentUnit < this.splitIndex) {
                        for (int idx = this.splitIndex; idx < this.unitCount; ++idx) {
                            byte roll2 = (byte) nextRandom(101);
                            if (this.unitStats[this.currentUnit][0] < this.unitStats[this.currentUnit][1] * 10 / 100) {
                                if (roll2 <= 50) {
                                    this.hitFactors[idx] = 12;
                                } else {
                                    this.hitFactors[idx] = 10;
                                }
                            } else if (roll2 >= 40 && roll2 <= 45 || roll2 >= 60 && roll2 <= 65 || roll2 >= 80
                                    && roll2 <= 85) {
                                this.hitFactors[idx] = 12;
                            } else {
                                this.hitFactors[idx] = 10;
                            }

                            this.damageTable[this.currentUnit][idx] = (this.bonusTable[this.actions[this.currentUnit][6]][this.currentState[this.actions[this.currentUnit][0]][this.actions[this.currentUnit][6]]
                                    - 1]
                                    + this.unitStats[this.currentUnit][4]
                                    + this.unitStats[this.currentUnit][4]
                                    * ((this.unitStats[this.currentUnit][8] / 10
                                    + 7 + 1) / 100)
                                    - (this.unitStats[idx][5]
                                    + this.unitStats[idx][5]
                                    * ((this.unitStats[idx][8] / 4 + 15 + 1) / 100)))
                                    * directionCode(this.unitStats[this.currentUnit][6], this.unitStats[idx][6])
                                    / 10
                                    * this.hitFactors[idx]
                                    / 10;
                            if (this.damageTable[this.currentUnit][idx] <= 1) {
                                this.damageTable[this.currentUnit][idx] = nextRandom(5) + 5;
                            }

                            if (this.currentUnit < this.splitIndex) {
                                this.damageTable[this.currentUnit][idx] = this.damageTable[this.currentUnit][idx]
                                        * this.damageMultiplier;
                            }
                        }
                    } else {
                        // This branch never applies damageMultiplier, unlike the first-side loop
                        // above.
                        for (int idx = 0; idx < this.splitIndex; ++idx) {
                            byte roll2 = (byte) nextRandom(101);
                            if (this.unitStats[this.currentUnit][0] < this.unitStats[this.currentUnit][1] * 10 / 100) {
                                if (roll2 <= 50) {
                                    this.hitFactors[idx] = 12;
                                } else {
                                    this.hitFactors[idx] = 10;
                                }
                            } else if (roll2 >= 40 && roll2 <= 45 || roll2 >= 60 && roll2 <= 65 || roll2 >= 80
                                    && roll2 <= 85) {
                                this.hitFactors[idx] = 12;
                            } else {
                                this.hitFactors[idx] = 10;
                            }

                            this.damageTable[this.currentUnit][idx] = (this.enemySkillTable[this.actions[this.currentUnit][0]][2][this.actions[this.currentUnit][6]]
                                    + this.unitStats[this.currentUnit][4]
                                    + this.unitStats[this.currentUnit][4]
                                    * ((this.unitStats[this.currentUnit][8] / 10
                                    + 7 + 1) / 100)
                                    - (this.unitStats[idx][5]
                                    + this.unitStats[idx][5]
                                    * ((this.unitStats[idx][8] / 4 + 15 + 1) / 100)))
                                    * directionCode(this.unitStats[this.currentUnit][6], this.unitStats[idx][6])
                                    / 10
                                    * this.hitFactors[idx]
                                    / 10;
                            if (this.damageTable[this.currentUnit][idx] <= 1) {
                                this.damageTable[this.currentUnit][idx] = nextRandom(5) + 5;
                            }
                        }
                    }
                } else if (this.actions[this.currentUnit][10] == 3) {
                    // Scope 3 always writes to units 0 to splitIndex-1, whichever side casts. Each
                    // entry is a percentage of that unit's stat 1. For example, 300 with a bonus
                    // of 20 gives 300*20/100 = 60.
                    for (int idx = 0; idx < this.splitIndex; ++idx) {
                        this.damageTable[this.currentUnit][idx] = this.unitStats[idx][1]
                                * this.bonusTable[this.actions[this.currentUnit][6]][this.currentState[this.actions[this.currentUnit][0]][this.actions[this.currentUnit][6]]
                                - 1] / 100;
                    }
                } else if (this.actions[this.currentUnit][10] == 2) {
                    if (this.currentUnit < this.splitIndex) {
                        // For a first-side caster, skills 2 and 9 take a percentage of the
                        // target's stat 1 and skill 6 a percentage of its stat 5. Any other skill
                        // leaves the previous damageTable entry untouched.
                        if (this.actions[this.currentUnit][6] != 2 && this.actions[this.currentUnit][6] != 9) {
                            if (this.actions[this.currentUnit][6] == 6) {
                                this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = this.unitStats[this.actions[this.currentUnit][2]][5]
                                        * this.bonusTable[this.actions[this.currentUnit][6]][this.currentState[this.actions[this.currentUnit][0]][this.actions[this.currentUnit][6]]
                                        - 1] / 100;
                                // The skill-6 result is also stored in enemyStats[target][0][0]
                                // after a narrowing cast to short, and [1][0] is set to 4.
                                this.enemyStats[this.actions[this.currentUnit][2]][0][0] = (short) this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]];
                                this.enemyStats[this.actions[this.currentUnit][2]][1][0] = 4;
                            }
                        } else {
                            this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = this.unitStats[this.actions[this.currentUnit][2]][1]
                                    * this.bonusTable[this.actions[this.currentUnit][6]][this.currentState[this.actions[this.currentUnit][0]][this.actions[this.currentUnit][6]]
                                    - 1] / 100;
                        }
                    } else if (this.actions[this.currentUnit][9] == 6) {
                        this.damageTable[this.currentUnit][this.actions[this.currentUnit][2]] = this.enemySkillTable[this.actions[this.currentUnit][0]][2][this.actions[this.currentUnit][6]];
                    }
                }
        }

    }

    void clearActionFlags() {
        for (int i = 0; i < this.splitIndex; ++i) {
            // Items are added for flagged first-side units before the flags are cleared. Reversing
            // the two loops would add nothing.
            if (this.actions[i][11] == 1) {
                this.addItem(0, this.actions[i][5], 1);
            }
        }

        // Flags are cleared on every action row, both sides included.
        for (int ix = 0; ix < this.actions.length; ++ix) {
            this.actions[ix][11] = 0;
        }

    }

    void resetTables() {
        this.resetCounts();
        this.itemLists[3].removeAllElements();
        this.itemLists[5].removeAllElements();
        this.itemLists[6].removeAllElements();
        // These values must match the field initialisers so that a reset state equals a fresh one.
        // itemLists 0, 1, 2 and 4 are deliberately left untouched here.
        this.statusGrid = new byte[][]{{0, 1}, {0, 1}};
        this.levels = new byte[]{1, 1};
        this.levelTable = new short[][]{{60, 48}, {70, 36}};
        this.countTable = new short[]{0, 0};
        this.bonusPoints = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.equipSlots = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.memberFlags = new byte[]{1, 1, 1};
        this.currentState = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        this.orderSlots = new byte[]{0, 1, 2};
    }

    // 2 when the two units' elements form a pair from the first half of elementPairs,
    // 1 when they form one from the second half, 0 otherwise
    byte getRelation() {
        // activeUnit starts at -1, so it and cursorTile must point at valid unitStats rows before
        // this runs. Equal elements, or ones outside 0–2, give 0.
        byte result = 0;

        for (int k = 0; k < 3; ++k) {
            if (this.unitStats[this.activeUnit][6] == this.elementPairs[k][0]
                    && this.unitStats[this.cursorTile][6] == this.elementPairs[k][1]) {
                result = 2;
                break;
            }

            if (this.unitStats[this.activeUnit][6] == this.elementPairs[k + 3][0]
                    && this.unitStats[this.cursorTile][6] == this.elementPairs[k + 3][1]) {
                result = 1;
                break;
            }
        }

        return result;
    }

    void updateRelation() {
        // Phases 1 and 2 match relation values 1 and 2 and hold steady. Phases 0, 5 and 8 belong
        // to relation 0, phases 1, 3 and 7 to relation 1, and phases 2, 4 and 6 to relation 2. A
        // change of relation moves to a new phase from its group and restarts animFrame. A phase
        // already in the group for the current relation matches no branch and stays.
        if (this.animPhase != this.getRelation()) {
            if ((this.animPhase == 0 || this.animPhase == 5 || this.animPhase == 8) && this.getRelation() == 2) {
                this.animPhase = 2;
                this.animFrame = 0;
            } else if ((this.animPhase == 0 || this.animPhase == 5 || this.animPhase == 8) && this.getRelation() == 1) {
                this.animPhase = 1;
                this.animFrame = 0;
            } else if ((this.animPhase == 1 || this.animPhase == 3 || this.animPhase == 7) && this.getRelation() == 2) {
                this.animPhase = 4;
                this.animFrame = 0;
            } else if ((this.animPhase == 1 || this.animPhase == 3 || this.animPhase == 7) && this.getRelation() == 0) {
                this.animPhase = 5;
                this.animFrame = 0;
            } else if ((this.animPhase == 2 || this.animPhase == 4 || this.animPhase == 6) && this.getRelation() == 0) {
                this.animPhase = 8;
                this.animFrame = 0;
            } else if ((this.animPhase == 2 || this.animPhase == 4 || this.animPhase == 6) && this.getRelation() == 1) {
                this.animPhase = 7;
                this.animFrame = 0;
            }
        }

    }

    void loadBattleAssets() {
        this.actorImage = this.canvas.loadImage("/war/battle.png");
        byte[] data = this.readBytesResource("/war/battle.data");
        // Both tables are read from the same buffer in sequence. readPos must start at 0, and the
        // body map must be read before the tile data.
        this.readPos = 0;
        this.actorBodyMap = this.readShortTable2(data);
        this.battleTileData = this.readShortTable3(data);
    }

    void drawBattle() {
        this.drawShortFrames(this.screen, this.actorImage, this.actorBodyMap, this.battleTileData, 0, 120, 160, 0);
    }

    void drawScreenFrame() {
        this.drawDashedBar(0, 0, 240, 320, this.frameCounter + 1, 6, 1, 2, 16777215, 4802889);
    }

    void updateMenu() {
        this.clearRunFlag();
        // menuIndex stays within 0 and length-1. Starting from -1, only key -2 moves it onto the
        // first entry.
        if (this.keyCode == -2 && this.menuIndex < this.menuItems.length - 1) {
            ++this.menuIndex;
        } else if (this.keyCode == -1 && this.menuIndex > 0) {
            --this.menuIndex;
        }

        if (this.isSpecialType()) {
            ;
        }
    }

    void enterLoading() {
        this.cursor = 0;
        this.effectPhase = 0;
        this.effectIndex = 0;
        this.actorIndex = 0;
        this.subState = 0;
        System.gc();
        this.state = -30;
        // The game is saved before switching to slot 5. LoadTask is started only when no load slot
        // was chosen.
        this.canvas.saveGame();
        this.canvas.enterSlot(5);
        this.canvas.framePeriodMs = 80;
        if (this.loadSlot == -1) {
            new LoadTask(this, 1);
        }

        this.frameCounter = 0;
    }

    void resetScroll() {
        this.frameCounter = 0;
    }

    void drawPendingImage() {
        if (this.canvas.dialogText != null) {
            this.drawPending();
        }

    }

    void loadEquipIcons() {
        this.equipIcons = null;
        this.equipIcons = new com.a.a.bi.p[9];

        for (int idx = 0; idx < this.equipIcons.length; ++idx) {
            this.equipIcons[idx] = this.canvas
                    .loadImage("/zhuangbei/" + idx + ".png");
        }

    }

    void loadItemIcons() {
        this.itemIcons = (com.a.a.bi.p[][]) null;
        this.itemIcons = new com.a.a.bi.p[2][16];

        int k;
        for (k = 0; k < this.itemIcons[0].length; ++k) {
            this.itemIcons[0][k] = this.canvas.loadImage("/item/0_" + k
                    + ".png");
        }

        // Only 11 of the 16 icons in row 1 are loaded, so entries 11–15 stay null.
        for (k = 0; k < 11; ++k) {
            this.itemIcons[1][k] = this.canvas.loadImage("/item/1_" + k
                    + ".png");
        }

    }

    void resetEffects() {
        this.cursor = 0;
        this.effectPhase = 0;
        this.effectIndex = 0;
        this.actorIndex = 0;
        this.subState = 0;
        this.canvas.state = 30;
        this.state = -10;
        System.gc();
    }

    void drawPending() {
        this.animatePopup(this.canvas.dialogText);
    }

    void drawLocationName() {
        // descriptions is indexed by mapId, so every map id must have an entry in
        // initLocationNames. The name shows only in state -10, which resetEffects sets.
        if (this.state == -10 && this.descriptions != null) {
            this.drawButton(0, 0, 90, 25);
            GameCore.screen.setColor(150624);
            GameCore.screen.b(this.descriptions[this.game.mapId], 46, 5, 17);
        }

    }

    void initLocationNames() {
        this.descriptions = new String[]{"\u767e \u8349 \u8c37", "\u767e\u8349\u5c0f\u5f84", "\u767e \u8349 \u6da7",
                "\u53e4\u5893\u5165\u53e3", "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883",
                "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883", "\u4e3b \u5893 \u5ba4",
                "\u4e1c\u90ca\u5c0f\u8def", "\u4e1c\u90ca\u9759\u5cad", "\u5df4\u5c71\u5893\u9053",
                "\u6c34 \u9053 \u524d", "\u6c34\u9053\u66f2\u5f84", "\u6c34\u9053\u56de\u5eca",
                "\u5927\u79b9\u6c34\u9053", "\u8001\u5b85\u95e8\u53e3", "\u8001\u5b85\u901a\u5e7d",
                "\u5e03 \u6599 \u5e97", "\u65c5  \u9986", "\u6c11  \u5b85", "\u94c1\u5320\u94fa",
                "\u4ed9\u9038\u5c45\u5185", "\u6768  \u5b85", "\u836f  \u5e97", "\u8001 \u5b85 \u5185",
                "\u8fde  \u5e9c", "\u6c34\u9053\u4f20\u9001", "\u6cd7 \u6c34 \u9547", "\u6cd7\u6c34\u9547\u897f",
                "\u6cd7\u6c34\u4e1c\u90ca", "\u79d8\u9053\u4e00\u5c42", "\u79d8\u9053\u4e8c\u5c42",
                "\u79d8\u9053\u4e09\u5c42", "\u79d8\u9053\u56db\u5c42", "\u571f \u5730 \u5e99", "\u5e99  \u5802",
                "\u571f\u5730\u5e99\u524d", "\u4e91\u95f4\u5c0f\u5f84", "\u4ed9 \u4eba \u8def", "\u4ed9  \u5c71",
                "\u4ed9\u5c9b\u4f20\u9001", "\u4ed9 \u9038 \u6751", "\u4ed9 \u9038 \u5c45", "\u6843  \u6797",
                "\u6843\u82b1\u5c0f\u8def", "\u91ce\u5916\u5c71\u8def", "\u6cd7\u6c34\u897f\u90ca",
                "\u9634 \u9633 \u9053", "\u901a \u5e7d \u5f84", "\u5deb  \u5c71", "\u5996 \u9b54 \u9053",
                "\u5e7d \u51a5 \u6751", "\u5343\u56de\u4e00\u5c42", "\u5343\u56de\u4e8c\u5c42",
                "\u5343\u56de\u4e09\u5c42", "\u5343\u56de\u56db\u5c42", "\u5343\u56de\u4e94\u5c42",
                "\u5343\u56de\u516d\u5c42", "\u5730  \u7262", "\u5206\u5c94\u8def\u53e3", "\u5948\u4f55\u6865\u4e00",
                "\u5948\u4f55\u6865\u4e8c", "\u5f80 \u751f \u9053", "\u6cd7\u6c34\u5357\u90ca",
                "\u5357\u90ca\u91ce\u5916", "\u5357\u90ca\u6843\u6797", "\u6843 \u6e90 \u8def",
                "\u6843\u82b1\u6797\u524d", "\u9a90\u9aa5\u5e7b\u9a7f", "\u68a6  \u5883"};
        // Besides filling the names, this empties every item list, counting down from the last
        // one.
        int i = (byte)this.itemLists.length - 1;

        while (i >= 0) {
            this.itemLists[i--].removeAllElements();
        }

    }


}
