package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game controller - runs the game screens and their key handling
 */
/**
 * Draws menus, bars, sprite digits and framed text boxes on top of BaseScreen, and holds the
 * gold total and the item lists they show.
 */
/**
 * Holds the tables parsed from packed resources, save store access, battle effect rules and the
 * drawing of status panels.
 */
/**
 * One object draws every screen listed in paint. state picks the screen and subState the step
 * within it. Most data sits in parallel arrays indexed by unit or item id, so their lengths must
 * agree.
 */
/**
 * Battle and minigame screen driven by a byte state code. updateScene advances whichever phase
 * state names by one tick, then runs the timers shared by all states.
 */
/**
 * Battle units share one index space: players sit at 0..splitIndex-1 and enemies at
 * splitIndex..unitCount-1. unitStats, unitInfo and enemyStats are all indexed this way.
 */
public class GameCore extends BaseScreen implements KeyCodes, GameConstants {
    // Host holding the map, the party and the dialog box
    MidletHost game;
    /**
     * Pulsing / blinking effect counter
     */
    byte effectPhase;
    // Position in the level-up list while the level-up messages are shown
    byte actorIndex;
    byte cursor; // Which row is highlighted (menu cursor)
    byte effectIndex;
    short frameCounter; // Used for animation timing
    String[] menuItems; // Current menu option list
    String title;
    private RecordStore recordStore;
    Image[] backImages;
    Image[][] itemIcons;
    Image[] equipIcons;
    // 存档记录库 "liaozhai"
    RecordStore saveSlotStore;
    // Read cursor into the map blob of record mapId + 9, beside the table cursor readPos
    int dataPos;
    byte[][] barOffsets;
    byte level;
    byte subState2;
    byte lastItemId = 0;
    String[] messageLines;
    String[] locationNames;
    byte pageIndex;
    byte[] dataBytes;
    StringBuffer[] lineBufferA;
    StringBuffer[] lineBufferB;
    StringBuffer[] lineBufferC;
    StringBuffer[] lineBufferD;
    short[] shortTable;
    // Last key code received
    public int keyCode;
    short[][] actorImageRects;
    short[][][] actorImageFrames;
    // Battle action slots for each unit
    byte[][] unitInfo;
    String[] warAboutLines;
    int pendingExp;
    // Silver earned from battle
    int silverReward;
    // 主角数据（zhujue）
    byte[] unitRaceGroups;
    /**
     * Number of units in the battle, players included. Enemies occupy indices splitIndex through
     * unitCount-1.
     */
    int unitCount;
    short[][] debuffFrames;
    short[][][] debuffSequences;
    Image debuffImage;
    byte[] aliveIndices;
    String[] headings;
    short[][] cursorMeta;
    short[][][] cursorFrames;
    Image cursorImage;
    short[][] unitPositions;
    short[][] effectImageRects;
    short[][][] effectImageFrames;
    String[] questTitles;
    String[] questTexts;
    // Crafting recipes: [item][0 = material ids, 1 = amounts][material]
    // 道具数据（item/item）
    byte[][][] craftRecipes;
    // Craftable item ids per list
    byte[][] craftItems;
    // Item prices [tab][item]
    int[][] itemPrices;
    String[][] itemNamesByKind;
    String[][] itemDescsByKind;
    byte[][] baseStats;
    byte[] unitElements;
    short[] expPerEnemyLevel;
    short[] silverPerEnemyLevel;
    int[] expToNextLevel;
    short[][] effectFrames;
    short[][][] effectParts;
    String[] nameList;
    // 法术数据（magic/magic）
    short[][][] enemySkills;
    byte[][][][] skillTable;
    byte[][] heroSpellLists;
    // Target type of each spell
    byte[] skillTargets;
    byte[] byteB;
    // Mana cost per spell and spell level
    short[][] manaCostTable;
    // Healing percentage per spell and spell level
    short[][] spellPowerTable;
    String[][] spellDescParts;
    String[] magicNames;
    String[][] drawTexts;
    short[][][] textPositions;
    short[][] mapMarkers;
    byte[] activeSlots;
    short[][] boardFrames;
    short[][][] boardParts;
    int[][] damageDealt;
    // 装备数据（zhuangbei/zhuangbei）
    // Equipment class of each item
    byte[] equipClasses;
    // Level needed to equip each item
    byte[] equipLevels;
    byte[] byteF;
    int[][] equipStats;
    Image markerImage;
    short[][][] boxRects;
    short[][][] iconRects;
    byte byteG;
    byte byteH;
    private byte[] pairIndex;
    private byte[][] gridSlots;
    private int[][] cells;
    // Offer texts shown in the offer screen
    String[][] offerTexts;
    byte purchaseIndex;
    byte canFlee = 0;
    /**
     * Current game state - controlled by the state machine
     */
    /**
     * 1 matches no case in paint, so nothing is drawn in the switch until state is changed.
     */
    byte state = 1;//状态
    byte subState = 0;
    byte firstRun = 0;
    byte loadSlot = -1;
    // Current gold amount
    int gold = 0;
    byte menuIndex = -1;
    // MainCanvas's prompt before a new game overwrites the save: 0 goes on, 1 goes back.
    byte confirmChoice;
    Image levelUpImage = null;
    Image backdropImage = null;
    Image loadingImage;
    // Inventory lists, each entry is {item id, count}
    /**
     * Seven lists, one per category; in list 1 each element is an int[] whose slot 1 is the owned
     * count.
     */
    /**
     * Seven lists used by the list drawers. Each entry is an int[] with [0] the item id and [1] a
     * count.
     */
    /**
     * Seven item lists. Entries of list 1 are int arrays whose index 1 holds the owned count.
     */
    /**
     * Seven lists in all. The group save methods write indices 0-3, 5 and 6. Index 4 is not saved
     * by them.
     */
    /**
     * Seven lists, each holding int[] entries whose element 0 is an id and element 1 a count or
     * status. Indexes 0 and 1 are the bag tabs, 3 the spells, 4 equipment, and 5 and 6 the two
     * quest tabs.
     */
    Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>()};
    byte listWindowRows = 4;
    /**
     * Both point distribution paths stop crediting points at this level.
     */
    byte levelCap = 30;
    String[] messages;
    int damageMultiplier = 1;
    boolean active = false;
    boolean finished = false;
    byte keyState = 0;
    byte[] stepCounts;
    byte lastTab = 0;
    Image imageTr;
    byte indexTs;
    boolean leadHidden = false;
    Image actorImage = null;
    byte[][] actionTable;
    byte animPhase = 0;
    byte animFrame = 0;
    /**
     * One color per scan line of the progress bar frame; barOffsets needs a row for each of these
     * 13 entries.
     */
    int[] bgColors={0x9f58ff, 0x9f58ff, 0x9f58ff, 0x9f58ff, 0x9f58ff, 0x9f58ff, 0x9f58ff, 0x7501b1, 0x7501b1, 0xffff00, 0xffff00,0xecbe01, 0xecbe01 };					//血條背景
    byte effectStep;
    byte[] battleBackdropIds;
    byte mode = 0;
    byte modeTL;
    Image[] buffImages = null;
    /**
     * Two {top line, bottom line} color pairs chosen by drawGauge's colorIndex, so that index must
     * be 0 or 1.
     */
    int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    String[] statLabels = new String[]{"命", "心", "攻", "防", "经验"};
    short[][] slotTable;
    Image fingerImage = null;
    byte splitIndex = 0;
    byte currentUnit = 0;
    /**
     * -1 means no unit. Screens that index unitInfo with activeUnit need it set first.
     */
    /**
     * Ally whose action is being chosen. It only moves forward during a round.
     */
    byte activeUnit = -1;
    byte focusedUnit = 0;
    /**
     * Enemy row under the target cursor. It starts at splitIndex, the first enemy row.
     */
    byte targetCursorUnit = 0;
    Image[] memberImages = null;
    byte healUsed = 0;
    byte enemyTurnCounter = 0;
    boolean battleRunning = true;
    boolean enemiesDefeated = false;
    boolean playersDefeated = false;
    boolean anyDefeated = false;
    byte[] bytesUe;
    boolean hasPendingEffects = false;
    byte hitStyle = 0;
    int scrollTop = 0;
    int selectedRow = 0;
    Image[] commandIcons = null;
    byte commandRingIndex = 0;
    private byte[][] orbitOffsets = null;
    private short[][] orbitDeltas = null;
    private byte orbitSteps = 0;
    private byte ringIconIndex = 0;
    boolean[] enabledFlags = { true, true, true, true, true, true, true };
    byte enemyCount=0;
    byte[] monsterImageIds={0,1,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13,14,14,15,15,16,16,17,17,18,18,19,20,21,22,23,24};
    short savedX = 0;
    short savedY = 0;
    byte popupStep = 0;
    boolean isLevelup = false;
    String introText;
    byte skipBattleGuide = 1;
    byte dialogIndex = 0;
    byte bonusFlag = 0;
    byte equipRow = 0;
    boolean leadHiddenInMenu = false;
    /**
     * Only companionTable[0] is written to and read from record 8.
     */
    byte[][] companionTable = {{0, 1}, {0, 1}};
    /**
     * Two entries, so party id 2 shares slot 0 whenever its level is read.
     */
    /**
     * Two entries, so levelUpList values must be 0 or 1.
     */
    byte[] levels={1,1};																																													//等級
    short[][] partyHpMana={{60,48},{70,36}};
    short[] expPoints = {0, 0};
    byte[] villagerLevels=null;																																													//村民的等級
    /**
     * Per unit row: [0] current HP, [1] maximum HP, [2] current mana, [3] maximum mana, [8] level.
     * Allies fill rows 0 to splitIndex - 1 and enemies follow.
     */
    int[][] unitStats = null;
    Image extraImage = null;
    byte[] iconIndex = {0, 1, 2};
    /**
     * Per unit, columns 0 and 1 add to the third and fourth level-up rows, and columns 2 and 3 add
     * to the first and second.
     */
    int[][] bonusPoints={{0,0,0,0},{0,0,0,0}};																										//等級點數
    byte[] levelUpList = null;
    byte[] companionList = null;
    byte[] rankUpList = null;
    /**
     * 1-based levels. Each value picks row value minus 1 of skillTable.
     */
    /**
     * rankLevels is indexed by character id and starts at rank 1. It selects the skillTable
     * row as rank - 1.
     */
    byte[] rankLevels = {1, 1, 1};
    byte effectType = -1;
    byte effectTicksLeft = 0;
    boolean effectActive = false;
    boolean scriptedMode = false;
    byte mapClipId = -1;
    byte cellX = 0;
    byte cellY = 0;
    boolean delayActive = false;
    boolean attackReady = false;
    byte magicMode = 0;
    byte actionCode = 0;
    /**
     * Three rows by ten columns. The row comes from unitInfo[unit][0] or a hero slot, the column
     * from a skill id, and the cell holds a level.
     */
    /**
     * Spell level per [party id][spell]. A value of n selects column n - 1 of manaCostTable and
     * spellPowerTable.
     */
    short[][] spellLevels = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    Image effectImage=null;
    boolean attackPending = false;
    byte hitFrameIndex=0;
    /**
     * Two flash sequences of four frames each. The flash length is taken from row 0, so both rows
     * should keep the same length.
     */
    /**
     * Row 0 holds the effect frames used for allied actors and row 1 those used for enemy
     * single-target effects. hitFrameIndex selects the column.
     */
    byte[][] effectFrameGrid={ {0,1,2,3 }, {4,5,6,7 } };
    boolean flagVQ;
    byte modeVR;
    byte modeVS;
    byte forgeKind = 0;
    byte confirmState = 0;
    byte canEquip = 1;
    byte bagTab = 0;
    byte choice = 0;
    short[] defendBonus = null;
    byte turnPhase = 0;
    short[][][] enemyStats = null;
    byte[][] elementPairs = {{0, 1}, {1, 2}, {2, 0}, {0, 2}, {2, 1}, {1, 0}};
    byte[] hitFactors = null;
    // 各技能类型的回复百分比
    int[] recoveryPercents = new int[]{10, 40, 70, 0, 10, 30, 50, 0, 30, 50, 60, 50, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] deltaValues = null;
    int choiceCount = 0;
    /**
     * Two owners with four slots each. 0 marks an empty slot, and any other value is an id into
     * equipStats.
     */
    /**
     * Row 0 is used by party ids 0 and 2, and row 1 by id 1. An entry of 0 means the slot is
     * empty.
     */
    short[][] equipSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    String[][] specialEquipTexts;
    /**
     * Bonus from items 32 and 33. Column 0 or 1 holds the value for each equipment row, and column
     * 2 mirrors column 0.
     */
    short[][] equipBonus = {{1, 1, 1}, {1, 1, 1}};
    int scrollX = 0;
    int scrollY = 0;
    byte[] minimapIds;
    boolean raceRunning = false;
    /**
     * Finish position for the race. The race ends once any runner's position reaches this value.
     */
    short finishLine = 274;
    /**
     * Per dog: {stat, stat}, reset to {10, 1} before each race.
     */
    /**
     * One row per runner: {ticks left at this speed, speed}. The start value {10, 1} keeps speed 1
     * for 10 ticks, and a new speed is rolled on the 11th.
     */
    byte[][] runnerSpeeds = {{10, 1}, {10, 1}, {10, 1}};
    short runnerPosA = 0;
    short runnerPosB = 0;
    short runnerPosC = 0;
    byte betIndex = 0;
    /**
     * Rows of animation frames. Row 0 cycles eight frames and the others cycle two.
     */
    /**
     * Rows 0 to 2 are idle animations. Row 3 is only assigned when the race starts.
     */
    byte[][] runnerFrames = {{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
    byte modeWO;
    byte modeWP;
    byte frameA = 0;
    byte animA = 0;
    byte frameB = 0;
    byte animB = 0;
    byte frameC = 0;
    byte animC = 0;
    short bonusCoins = 0;
    final short baseHp = 20;
    final short baseMp = 40;
    final short maxHp = 150;
    final short maxMp = 100;
    private byte initFlag;
    private byte privateModeXc;
    private byte privateModeXd;
    private byte privateModeXe;
    private byte privateModeXf;
    private byte maxRounds;
    private byte swapSteps;
    private byte patternIndex;
    private byte gridColumn;
    int cost;
    byte fromMainMenu;
    byte expMultiplier;
    byte savedSubState;
    byte savedState;
    byte savedRow;
    byte savedScrollTop;
    int offerPage;
    byte itemCount;
    boolean alertFlag;
    boolean alarm;
    byte actionFlag;
    byte[][] costTable;
    byte[] purchaseCounts;
    short[] increments;
    private short energy;
    boolean finished2;
    byte infoMode;
    byte modeXJ;
    byte modeXK;
    byte modeXL;
    String[] infoLines;
    Image cornerImage;
    Image backgroundImage;
    MainCanvas canvas;
    Image digitSprites;
    Image icon;
    Image[] numberSprites;
    Image[] images;
  byte debugIndex;
  byte debugValue;

    /**
     * Counted down elsewhere. Compare popupStep in the key handler.
     */
    byte delay; // While above zero, keys only wait for the delay to end

    byte storyTab = 0;

    private byte swapDistance;
    private byte dumplingsWon;
    private byte roundCount;
    private byte swapCount;
	
    byte[][] textData;

    String[] textLines;

    Image overlayImage = null;

    private byte rollState;

    private byte rollIndex;

    /**
     * Fills every field with its starting value, then loads sprites through the given canvas. The
     * first two loads use the parameter directly, before this.canvas is assigned.
     */
    public GameCore(MainCanvas canvas) {
        this.canFlee = 0;
        this.state = 1;
        this.subState = 0;
        this.firstRun = 0;
        this.loadSlot = -1;
        this.gold = 0;
        this.menuIndex = -1;
        this.levelUpImage = null;
        this.backdropImage = null;
        this.loadingImage = null;
        this.itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
                new Vector()};
        this.listWindowRows = 4;
        this.levelCap = 30;
        this.messages = new String[]{"吾既去", "君莫怜", "独一行清泪", "笑意嫣然", "感谢您选择《聊斋3媚狐传》",
                "感谢您对正版游戏的支持", "您的支持是我们最大的动力", "我们会一直努力下去", "期待与您的下次相见"};
        this.damageMultiplier = 1;
        this.active = false;
        this.finished = false;
        this.keyState = 0;
        this.stepCounts = new byte[]{10, 7, 15};
        this.lastTab = 0;
        this.imageTr = null;
        this.indexTs = -1;
        this.leadHidden = false;
        this.actorImage = null;
        // Rows differ in length (some hold a single entry), so any index into a row must stay
        // within that row's own length.
        this.actionTable = new byte[][]{{0}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7}, {0, 9, 10, 11, 12, 13, 14, 15, 16, 13, 14, 15, 16},
                {7}, {17, 18, 19, 20, 21, 13, 14, 15, 16, 13, 14, 15, 16}, {4, 3, 2, 1, 0}, {16}, {21, 20, 19, 18, 17, 8, 7, 6, 5, 4, 8, 7, 6, 5, 4},
                {12, 11, 10, 9, 0}};
        this.animPhase = 0;
        this.animFrame = 0;
        this.bgColors = new int[]{10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 7668145, 7668145, 16776960,
                16776960, 15515137, 15515137};
        this.effectStep = 0;
        this.battleBackdropIds = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
                1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
        this.mode = 0;
        this.modeTL = 0;
        this.buffImages = null;
        this.barColors = new int[][]{{14498863, 12397601}, {3133405, 1741226}};
        this.statLabels = new String[]{"命", "心", "攻", "防", "经验"};
        this.slotTable = new short[][]{{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
        this.fingerImage = null;
        this.splitIndex = 0;
        this.currentUnit = 0;
        this.activeUnit = -1;
        this.focusedUnit = 0;
        this.targetCursorUnit = 0;
        this.memberImages = null;
        this.healUsed = 0;
        this.enemyTurnCounter = 0;
        this.battleRunning = true;
        this.enemiesDefeated = false;
        this.playersDefeated = false;
        this.anyDefeated = false;
        this.bytesUe = null;
        this.hasPendingEffects = false;
        this.hitStyle = 0;
        this.scrollTop = 0;
        this.selectedRow = 0;
        this.commandIcons = null;
        this.commandRingIndex = 0;
        this.orbitOffsets = null;
        this.orbitDeltas = null;
        this.orbitSteps = 0;
        this.ringIconIndex = 0;
        this.enabledFlags = new boolean[]{true, true, true, true, true, true, true};
        this.enemyCount = 0;
        this.monsterImageIds = new byte[]{0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16,
                16, 17, 17, 18, 18, 19, 20, 21, 22, 23, 24};
        this.savedX = 0;
        this.savedY = 0;
        this.popupStep = 0;
        this.isLevelup = false;
        this.introText = "媚儿的潜能被激发了！在以后的战斗中，可选择<2【变】>来变身，变身后不仅能瞬间补满全部生命和心法，还可使用两个威力很强的招式<2修罗之森>和<2炼狱狂雷>，且使用普通技能时均<3不再消耗心法>。每次变身，需要消耗一个<2【回梦丹】>。";
        this.skipBattleGuide = 1;
        this.dialogIndex = 0;
        this.bonusFlag = 0;
        this.equipRow = 0;
        this.leadHiddenInMenu = false;
        this.companionTable = new byte[][]{{0, 1}, {0, 1}};
        this.levels = new byte[]{1, 1};
        this.partyHpMana = new short[][]{{60, 48}, {70, 36}};
        this.expPoints = new short[]{0, 0};
        this.villagerLevels = null;
        this.unitStats = null;
        this.extraImage = null;
        this.iconIndex = new byte[]{0, 1, 2};
        this.bonusPoints = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.levelUpList = null;
        this.companionList = null;
        this.rankUpList = null;
        this.rankLevels = new byte[]{1, 1, 1};
        this.effectType = -1;
        this.effectTicksLeft = 0;
        this.effectActive = false;
        this.scriptedMode = false;
        this.mapClipId = -1;
        this.cellX = 0;
        this.cellY = 0;
        this.delayActive = false;
        this.attackReady = false;
        this.magicMode = 0;
        this.actionCode = 0;
        this.spellLevels = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        this.effectImage = null;
        this.attackPending = false;
        this.hitFrameIndex = 0;
        this.effectFrameGrid = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}};
        this.flagVQ = false;
        this.modeVR = 0;
        this.modeVS = 0;
        this.forgeKind = 0;
        this.confirmState = 0;
        this.canEquip = 1;
        this.bagTab = 0;
        this.choice = 0;
        this.defendBonus = null;
        this.turnPhase = 0;
        this.enemyStats = null;
        this.elementPairs = new byte[][]{{0, 1}, {1, 2}, {2, 0}, {0, 2}, {2, 1}, {1, 0}};
        this.hitFactors = null;
        this.recoveryPercents = new int[]{10, 40, 70, 0, 10, 30, 50, 0, 30, 50, 60, 50, 0, 0, 0, 0, 0, 0, 0, 0};
        this.deltaValues = null;
        this.choiceCount = 0;
        this.equipSlots = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.specialEquipTexts = new String[][]{{"卸载后生命上限降低150", "卸载后将失去战斗获得双倍经验的效果", "卸载后攻击力降低，但法术将可以继续使用"},
                {"由翡翠精心打磨而成，命上限+150", "相传为九尾家族世代至宝，佩戴可获得双倍经验", "聚合鱼之怨气，大幅提升攻击力，但由怨气所致，佩戴时无法使用法术"}};
        this.equipBonus = new short[][]{{1, 1, 1}, {1, 1, 1}};
        this.scrollX = 0;
        this.scrollY = 0;
        this.minimapIds = new byte[]{1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, 2, 2, 2, -1, -1, -1, -1, -1, -1, 1, 4, 4, 4, -1, 4, 4, 5, 5, 0, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, 3, 3, 3, 5, 5, -1, -1};
        this.raceRunning = false;
        this.finishLine = 274;
        this.runnerSpeeds = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
        this.runnerPosA = 0;
        this.runnerPosB = 0;
        this.runnerPosC = 0;
        this.betIndex = 0;
        this.runnerFrames = new byte[][]{{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
        this.modeWO = 0;
        this.modeWP = 0;
        this.frameA = 0;
        this.animA = 0;
        this.frameB = 0;
        this.animB = 0;
        this.frameC = 0;
        this.animC = 0;
        this.bonusCoins = 0;
        this.initFlag = 0;
        this.privateModeXc = 0;
        this.privateModeXd = 0;
        this.privateModeXe = 0;
        this.privateModeXf = 0;
        this.maxRounds = 20;
        this.swapSteps = 0;
        this.patternIndex = 0;
        this.gridColumn = 0;
        this.cost = 0;
        this.fromMainMenu = 0;
        this.expMultiplier = 1;
        this.savedSubState = 0;
        this.savedState = 0;
        this.savedRow = 0;
        this.savedScrollTop = 0;
        this.offerPage = 0;
        this.itemCount = 0;
        this.alertFlag = false;
        this.alarm = false;
        this.actionFlag = -1;
        this.costTable = new byte[][]{{0, 0, 0}, {2, 1, 1}, {2, 1, 2}, {2, 1, 3}, {2, 1, 4}, {2, 1, 5}, {2, 1, 6}, {2, 1, 7},
                {2, 1, 8}};
        this.purchaseCounts = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.increments = new short[]{0, 300, 800, 500, 100, 900, 390, 200, 400};
        this.energy = 0;
        this.finished2 = false;
        this.infoMode = 0;
        this.modeXJ = 0;
        this.modeXK = -1;
        this.modeXL = 0;
        this.infoLines = new String[]{"调试模式 *返回", "0不遇敌", "1地图跳转", "上 改npc", "左 得道具", "右 战斗逃跑", "3 win", "7进入战斗", "9得到道具", "#得到怪兽"};
        this.cornerImage = canvas.loadImage("/jiemian/kuang.png");
        this.backgroundImage = canvas.loadImage("/jiemian/yuanbao.png");
        this.canvas = canvas;
        this.digitSprites = canvas.loadImage("/num/num.png");
        this.icon = canvas.loadImage("/jiantou/0.png");
        this.numberSprites = new Image[4];
        this.numberSprites[0] = canvas.loadImage("/num/red.png");
        this.numberSprites[1] = canvas.loadImage("/num/green.png");
        this.numberSprites[2] = canvas.loadImage("/num/bule.png");
        this.numberSprites[3] = canvas.loadImage("/num/yellow.png");
        this.images = new Image[2];
        this.images[0] = canvas.loadImage("/jiemian/_0.png");
        this.images[1] = canvas.loadImage("/jiemian/_1.png");
        // These run last, after every field above, including this.canvas and the sprite arrays,
        // has its value.
        this.loadItemIcons();
        this.loadEquipIcons();
        this.loadMenuImages();
    }

    /**
     * Returns a new sprite built from a copy of image's pixels, with their alpha scaled by a
     * level from 0 to 10. Levels outside that range are clamped, and a null image gives null.
     */
    public static final Image applyAlpha(Image image, int alpha) {
        if (image == null) {
            return null;
        } else {
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 10) {
                alpha = 10;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            // alpha 0..10 scaled to 0..255 in the top byte, colour bits kept
            int mask = (alpha * 255 / 10) << 24 | 16777215;

            // Each pixel's alpha is scaled by the mask's top byte, so it becomes
            // original * scaled / 255. For alpha 5 the scaled byte is 127 (0x7F): an opaque 0xFF
            // pixel becomes 0x7F, a 0x80 pixel 0x3F, and a fully transparent 0x00 pixel stays
            // 0x00. Alpha 10 gives 255, so the pixels come through unchanged. Alpha 0 clears
            // every alpha byte.
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = ((pixels[i] >>> 24) * (mask >>> 24) / 255) << 24 | pixels[i] & 16777215;
            }

            return Image.createRGBImage(pixels, width, height, true);
        }
    }

    // Draws the text in a light colour on all eight sides, then the dark text on top.
    private void drawOutlinedText(String text, int x, int y, int flags) {
        screen.setColor(15466218);
        screen.drawString(text, x - 1, y - 1, flags);
        screen.drawString(text, x - 1, y + 1, flags);
        screen.drawString(text, x + 1, y - 1, flags);
        screen.drawString(text, x + 1, y + 1, flags);
        screen.drawString(text, x - 1, y, flags);
        screen.drawString(text, x, y + 1, flags);
        screen.drawString(text, x + 1, y, flags);
        screen.drawString(text, x, y - 1, flags);
        // The screen colour stays at this dark value after the method returns, so later drawing
        // inherits it.
        screen.setColor(4129131);
        screen.drawString(text, x, y, flags);
    }

    // Each row is written as "value#value#...@" into one UTF string.
    private void saveVectorRecord(Vector records, int slot) {
        try {
            StringBuffer buffer = new StringBuffer("");

            // The counters are bytes, so a row count or row length above 127 wraps the counter
            // negative. Keep both at 127 or below.
            for (byte i = 0; i < records.size(); i++) {
                int[] row = (int[]) records.elementAt(i);

                for (byte j = 0; j < row.length; j++) {
                    buffer.append(row[j] + "#");
                }

                buffer.append("@");
            }

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // writeUTF throws UTFDataFormatException once the encoded text passes 65535 bytes.
            // That caps the total size of one record, counting every digit, '#' and '@'.
            dataStream.writeUTF(buffer.toString());
            byte[] bytes = byteStream.toByteArray();
            // The store is opened and closed on each save, and recordStore only holds the latest
            // handle.
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            this.recordStore.setRecord(slot, bytes, 0, bytes.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveIntRecord(int[][] records, int slot) {
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte i = 0; i < records.length; i++) {
                for (byte j = 0; j < records[i].length; j++) {
                    buffer.append(records[i][j] + "#");
                }

                buffer.append("@");
            }

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(buffer.toString());
            byte[] bytes = byteStream.toByteArray();
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            this.recordStore.setRecord(slot, bytes, 0, bytes.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values are written as decimal text in the same format as saveIntRecord, so loadIntRecord's
     * parsing reads them back.
     */
    private void saveShortRecord(short[][] records, int slot) {
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte i = 0; i < records.length; i++) {
                for (byte j = 0; j < records[i].length; j++) {
                    buffer.append(records[i][j] + "#");
                }

                buffer.append("@");
            }

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(buffer.toString());
            byte[] bytes = byteStream.toByteArray();
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            this.recordStore.setRecord(slot, bytes, 0, bytes.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int nextRandom(int limit) {
        return MainCanvas.randomIndex(limit);
    }

    // Integer square root, resolving two bits per step.
    static int isqrt(int x) {
        int remainder = x;
        int root = 0;

        // shift starts at the largest power of four an int holds and drops by a factor of four
        // each step. For x = 10, shift 4 leaves remainder 6 and root 4. Then shift 1 leaves
        // remainder 1 and root 3, so the result is 3. A negative x never passes the test and gives
        // 0.
        for (int shift = 1 << 30; shift > 0; shift >>= 2) {
            if (remainder >= root + shift) {
                remainder -= root + shift;
                root = (root >> 1) + shift;
            } else {
                root >>= 1;
            }
        }

        return root;
    }

    // Reads back rows written by saveIntRecord.
    private void loadIntRecord(int[][] records, int slot) {
        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] data = this.recordStore.getRecord(slot);
            this.recordStore.closeRecordStore();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            String str = dataStream.readUTF();
            int startIndex = 0;

            // The shape of records decides what is read. Only as many rows, and values per row, as
            // records already has are parsed, and any extra saved values are ignored. If the saved
            // text runs short, indexOf returns -1 and substring throws. Rows parsed before that
            // point keep their new values, and the rest keep their old ones. An empty saved string
            // therefore changes nothing in a non-empty records.
            for (byte i = 0; i < records.length; i++) {
                int endIndex = str.indexOf('@', startIndex);
                String row = str.substring(startIndex, endIndex);
                int colStart = 0;

                for (byte j = 0; j < records[i].length; j++) {
                    int colEnd = row.indexOf('#', colStart);
                    String value = row.substring(colStart, colEnd);
                    // Text that is not a decimal integer throws NumberFormatException. The load
                    // stops at this cell, and earlier cells stay overwritten.
                    records[i][j] = Integer.valueOf(value).intValue();
                    // Moves past the value and its '#', the same position as colEnd + 1. For row
                    // "3#-1#", colStart goes 0, then 2, then 5.
                    colStart = colStart + value.length() + 1;
                }

                // Moves past the row and its '@', the same position as endIndex + 1.
                startIndex = startIndex + row.length() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  
  private void loadShortRecord(short[][] records, int slot)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("dazhuang", true);
      byte[] data = recordStore.getRecord(slot);
      recordStore.closeRecordStore();
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      
      DataInputStream dataStream = new DataInputStream(byteStream);
      String str = dataStream.readUTF();
      
      // rows end with '@', values within a row end with '#'
      int startIndex = 0;
      for (byte j = 0; j < records.length; j++)
      {
        String row = str.substring(startIndex, str.indexOf(64, startIndex));
        int colStart = 0;
        for (byte i = 0; i < records[j].length; i++)
        {
          String value = row.substring(colStart, row.indexOf(35, colStart));
          
          // Integer.valueOf accepts the full int range, and shortValue keeps only the low 16 bits.
          records[j][i] = Integer.valueOf(value).shortValue();
          colStart = colStart + value.length() + 1;
        }
        startIndex = startIndex + row.length() + 1;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Big-endian. For example, 0x1234 gives {0x12, 0x34}. bytesToShort is the inverse.
   */
  public static byte[] shortToBytes(short s) {
    byte[] b = new byte[2];
    b[1] = ((byte)(s & 0xFF));
    b[0] = ((byte)(s >> 8 & 0xFF));
    return b;
  }
  
  /**
   * Returns "" if the resource is absent or reading fails. A resource with fewer than three bytes
   * throws at the mark check, so it also yields "".
   */
  private String readTextResource(String fileName)
    throws IOException
  {
    InputStream inputstream = MIDPHelper.d(getClass(), fileName);
    String data = "";
    if (inputstream != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int b = 0;
      try {
        for (;;) {
          b = inputstream.read();
          if (b == -1)
            break;
          // line breaks are dropped
          if ((b != 13) && (b != 10))
          {

            baos.write(b);
          }
        }
        byte[] bytes = baos.toByteArray();
        // strip a UTF-8 byte order mark
        if ((bytes[0] == -17) && (bytes[1] == -69) && (bytes[2] == -65)) {
          byte[] unmarked = new byte[bytes.length - 3];
          System.arraycopy(bytes, 3, unmarked, 0, bytes.length - 3);
          bytes = unmarked;
        }
        data = new String(bytes, "UTF-8");
        inputstream.close();
        baos.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    return data;
  }
  
  /**
   * Left/right step with wrap-around. For example, min 0, max 3, pos 0 with key -3 gives 3. The
   * result is cast to byte, so the range must lie within -128..127.
   */
  private byte cycleIndex(int selectedPos, int minIndex, int maxIndex)
  {
    if (this.keyCode == KEY_LEFT) {
      selectedPos--;
      if (selectedPos < minIndex) {
        selectedPos = maxIndex;
      }
    } else if (this.keyCode == KEY_RIGHT) {
      selectedPos++;
      if (selectedPos > maxIndex) {
        selectedPos = minIndex;
      }
    }
    return (byte)selectedPos;
  }
  
  /**
   * Same as cycleIndex but driven by the '7' and '9' key codes.
   */
  private byte cycleIndexAlt(int selectedPos, int minIndex, int maxIndex)
  {
    if (this.keyCode == KEY_7) {
      selectedPos--;
      if (selectedPos < minIndex) {
        selectedPos = maxIndex;
      }
    } else if (this.keyCode == KEY_9) {
      selectedPos++;
      if (selectedPos > maxIndex) {
        selectedPos = minIndex;
      }
    }
    return (byte)selectedPos;
  }
  
  /**
   * Draws the seven command icons around (120,134), anchored HCENTER|TOP. Slot i shows image
   * (commandRingIndex + i) mod 7, so slot 0 holds the selected command. commandIcons must have at least
   * seven entries.
   */
  private void drawOrbit()
  {
    initOrbit();
    byte posNum = (byte)this.orbitOffsets.length;
    if (this.orbitSteps > 0)
      this.orbitSteps--;
    this.ringIconIndex = this.commandRingIndex;
    for (byte i = 0; i < posNum; i++) {
      short offsetX = (short)(this.orbitDeltas[i][0] * this.orbitSteps / 3);
      short offsetY = (short)(this.orbitDeltas[i][1] * this.orbitSteps / 3);
      if (this.orbitSteps == 0) {
        offsetX = offsetY = 0;
      }
      // Only when settled and enabled does the top icon also flash backdropImage, 2 px lower,
      // every third frame.
      if ((this.orbitSteps == 0) && (i == 0) && (this.enabledFlags[this.commandRingIndex] == true)) {
        screen.drawImage(this.commandIcons[this.ringIconIndex], 120 + this.orbitOffsets[i][0] + offsetX, 
          134 + this.orbitOffsets[i][1] + offsetY, 17);
        if (this.frameCounter % 3 == 0) {
          screen.drawImage(this.backdropImage, offsetX + (120 + this.orbitOffsets[i][0]), 
            offsetY + (136 + this.orbitOffsets[i][1]), 17);
        }
        
      }
      else
      {
        screen.drawImage(this.commandIcons[this.ringIconIndex], offsetX + (120 + this.orbitOffsets[i][0]), 
          offsetY + (134 + this.orbitOffsets[i][1]), 17);
      }
      
      // After seven wraps this is back at commandRingIndex, which handleOrbitKey relies on to know the chosen
      // command.
      this.ringIconIndex++;
      if (this.ringIconIndex > posNum - 1) {
        this.ringIconIndex = 0;
      }
    }
  }
  
  /**
   * Built once, on first draw. handleOrbitKey needs these arrays, so drawOrbit must run before any key
   * is handled.
   */
  private void initOrbit() {
    if (this.orbitOffsets == null) {
      this.orbitOffsets = new byte[][] { { 0, -50 }, { 39, -31 }, { 48, 12 }, { 21, 45 }, { -21, 45 }, { -48, 12 }, { -39, -31 } };
      
      // scale the positions to 80%
      for (int i = 0; i < this.orbitOffsets.length; i++) {
        // Integer division truncates toward zero. For example, {39,-31} becomes {31,-24}.
        this.orbitOffsets[i][0] = (byte)(this.orbitOffsets[i][0] * 8 / 10);
        this.orbitOffsets[i][1] = (byte)(this.orbitOffsets[i][1] * 8 / 10);
      }
      this.orbitDeltas = new short[this.orbitOffsets.length][2];
    }
  }
  
  // rotates the command orbit left or right, or runs the selected command
  private void handleOrbitKey() {
    int posNum = this.orbitOffsets.length;
    if (this.keyCode == KEY_LEFT)
    {
      for (byte i = (byte)(posNum - 1); i > -1; i--) {
        this.orbitDeltas[i][0] = ((short)(this.orbitOffsets[(i - 1 < 0 ? posNum - 1 : i - 1)][0] - this.orbitOffsets[i][0]));
        this.orbitDeltas[i][1] = ((short)(this.orbitOffsets[(i - 1 < 0 ? posNum - 1 : i - 1)][1] - this.orbitOffsets[i][1]));
      }
      this.orbitSteps = 3;
      this.commandRingIndex--;
      if (this.commandRingIndex < 0) {
        this.commandRingIndex = (byte)(posNum - 1);
      }
      this.ringIconIndex = this.commandRingIndex;
    }
    else if (this.keyCode == KEY_RIGHT) {
      for (byte i = (byte)(posNum - 1); i > -1; i--) {
        this.orbitDeltas[i][0] = ((short)(this.orbitOffsets[(i + 1 > posNum - 1 ? 0 : i + 1)][0] - this.orbitOffsets[i][0]));
        this.orbitDeltas[i][1] = ((short)(this.orbitOffsets[(i + 1 > posNum - 1 ? 0 : i + 1)][1] - this.orbitOffsets[i][1]));
      }
      this.orbitSteps = 3;
      this.commandRingIndex++;
      if (this.commandRingIndex > posNum - 1) {
        this.commandRingIndex = 0;
      }
      this.ringIconIndex = this.commandRingIndex;
    }
    else if (isConfirmKey()) {
      switch (this.ringIconIndex) {
      case 0: 
        this.state = -72;
        this.unitInfo[this.activeUnit][4] = 1;
        // Targets are searched from splitIndex up with no bound. At least one unit at or after
        // splitIndex must have stat 0 above zero.
        for (this.targetCursorUnit = this.splitIndex; this.unitStats[this.targetCursorUnit][0] <= 0; this.targetCursorUnit++) {}
        this.animPhase = getRelation();
        this.animFrame = 0;
        
        clearRunFlag();
        break;
      case 1: 
        if (this.equipBonus[1][this.unitInfo[this.activeUnit][0]] == 1) {
          this.state = -80;
          this.magicMode = 0;
          rebuildMagicList(this.unitInfo[this.activeUnit][0]);
          this.scrollTop = 0;
          this.selectedRow = 0;
          if (this.itemLists[3].size() > 0)
            showMagicInfo(((int[])this.itemLists[3].elementAt(this.selectedRow))[0], this.unitInfo[this.activeUnit][0]);
          this.listWindowRows = 3;
          this.subState = 0;
        }
        else {
          showMessage("已装备鱼骨项链");
        }
        break;
      case 2: 
        this.state = -76;
        this.scrollTop = 0;
        this.selectedRow = 0;
        this.listWindowRows = 3;
        this.bagTab = 0;
        this.confirmState = 0;
        if (this.itemLists[this.bagTab].size() > 0)
          showText(((int[])this.itemLists[this.bagTab].elementAt(this.selectedRow))[0], this.bagTab, 0);
        this.subState = 0;
        break;
      case 3: 
        this.mode = 0;
        enterBuyScreen();
        this.canEquip = 0;
        break;
      case 4: 
        this.unitInfo[this.activeUnit][4] = 5;
        // Adds 25% of stat 5, for example 40 + 10. The amount is kept so that stepping back with
        // -7 can remove exactly it.
        this.defendBonus[this.activeUnit] = ((short)(this.unitStats[this.activeUnit][5] * 25 / 100));
        this.unitStats[this.activeUnit][5] += this.defendBonus[this.activeUnit];

        // Moves to the next living unit below splitIndex. When none is left, every unit has a
        // command and the turn runs.
        for (this.activeUnit++; (this.activeUnit <= this.splitIndex - 1) && 
          (this.unitStats[this.activeUnit][0] <= 0); this.activeUnit++) {}
        if (this.activeUnit > this.splitIndex - 1) {
          runBattleTurn();
        }
        else {
          for (this.targetCursorUnit = this.splitIndex; this.unitStats[this.targetCursorUnit][0] <= 0; this.targetCursorUnit++) {}
          startTransition();
        }
        break;
      case 5: 
        if (this.canFlee == 1) {
          showMessage("不能逃跑");
        } else {
          this.unitInfo[this.activeUnit][4] = 4;
          for (this.activeUnit++; (this.activeUnit <= this.splitIndex - 1) && 
            (this.unitStats[this.activeUnit][0] <= 0); this.activeUnit++) {}
          if (this.activeUnit > this.splitIndex - 1) {
            runBattleTurn();
          }
          else {
            for (this.targetCursorUnit = this.splitIndex; this.unitStats[this.targetCursorUnit][0] <= 0; this.targetCursorUnit++) {}
            startTransition();
          }
        }
        clearRunFlag();
        break;
      case 6: 
        // List 0 must hold item 14. One is removed once the change is accepted.
        int itemIndex = findItemIndex(0, 14);
        if (this.unitInfo[this.activeUnit][0] == 1) {
          showMessage("不能变身");
        } else if (this.bonusFlag > 0) {
          if (itemIndex == -1) {
            showMessage("回梦丹已用尽");
          }
          else if (this.unitInfo[this.activeUnit][0] == 2) {
            showMessage("已变身");
          } else {
            this.unitInfo[0][1] = 6;
            
            SpriteData.spriteCursors[0][this.unitInfo[0][3]][0] = 0;
            
            this.state = -89;
            this.frameCounter = 6;
            removeItem(0, 14, 1);
          }
          
        }
        else
        {
          showMessage("功能未开启");
        }
        break; }
    } else if ((this.keyCode == KEY_GAME_RIGHT) && (this.activeUnit != 0)) {
      // Steps back to the previous living unit, never below 0. The forward loop handles a dead
      // unit 0 and ends at the unit just left, since that unit is alive.
      this.activeUnit--;
      while ((this.unitStats[this.activeUnit][0] <= 0) && (this.activeUnit != 0)) {
        this.activeUnit--;
      }
      while (this.unitStats[this.activeUnit][0] <= 0) {
        this.activeUnit++;
      }
      
      // Undoes that unit's pending action: state 3 returns the item held in field 5, and state 5
      // removes the boost.
      if (this.unitInfo[this.activeUnit][4] == 3) {
        addItem(0, this.unitInfo[this.activeUnit][5], 1);
        this.unitInfo[this.activeUnit][11] = 0;
      } else if (this.unitInfo[this.activeUnit][4] == 5) {
        this.unitStats[this.activeUnit][5] -= this.defendBonus[this.activeUnit];
        this.defendBonus[this.activeUnit] = 0;
      }
    }
  }
  
  /**
   * Fills the first gridSlots[2][gridColumn] entries (at most 3) with distinct values from
   * gridSlots[4], leaving the rest at -1. gridSlots[4] must hold that many distinct values, or the
   * redraw loop never ends.
   */
  private byte[] pickDistinctBytes()
  {
    byte[] picks = new byte[3];
    for (byte i = 0; i < picks.length; i++) {
      picks[i] = -1;
    }
    for (byte i = 0; i < this.gridSlots[2][this.gridColumn]; i++) {
      picks[i] = this.gridSlots[4][nextRandom(this.gridSlots[4].length)];
      byte j = 0;
      // draw again until the value differs from all earlier ones
      while (j < i) {
        if (picks[j] == picks[i]) {
          picks[i] = this.gridSlots[4][nextRandom(this.gridSlots[4].length)];
          j = 0;
        } else {
          j++;
        }
      }
    }
    // Swaps the last entry with entry r, so a -1 can move forward. For example, {a,b,-1} with r 0
    // gives {-1,b,a}.
    byte r = (byte)nextRandom(2);
    byte temp = picks[(picks.length - 1)];
    picks[(picks.length - 1)] = picks[r];
    picks[r] = temp;
    return picks;
  }
  /**
   * Debug overlay in red, one view per infoMode from 1 to 7.
   */
  private void drawDebugInfo()
  {
    screen.setColor(16711680);
    if (this.infoMode == 1) {
      for (int i = 0; i < this.infoLines.length; i++) {
        drawOutlinedText(this.infoLines[i], 10, 18 + i * 18, 20);
      }
      // Collects garbage first so the used-memory figure reflects live objects.
      System.gc();
      drawOutlinedText("run_state" + this.state + "M: " + 
        ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L) + 
        " / " + Runtime.getRuntime().totalMemory() / 1024L + "k", 1, 1, 20);
    }
    else if (this.infoMode == 2) {
      String line = "目标地图<" + this.debugIndex + ">" + this.locationNames[this.debugIndex];
      drawOutlinedText(line, 120, 16, 17); } else {
      if (this.infoMode == 3) {
        String line = "生成<" + this.debugIndex + ">" + this.locationNames[this.debugIndex] + "<" + this.debugValue + "级>";
        drawOutlinedText(line, 120, 16, 17);
        drawOutlinedText("46选怪79改级", 120, 32, 17); } else { if (this.infoMode == 4) {
          String line = "战斗怪物<" + this.debugIndex + ">" + this.locationNames[this.debugIndex] + "<" + this.debugValue + "级>";
          drawOutlinedText(line, 120, 16, 17);
        } else if (this.infoMode == 5) {
          // Money is shown in hundreds. debugValue 5 reads "500".
          String line = this.debugIndex == -1 ? "moeny  " + this.debugValue + "00" : 
            "道具<" + this.debugIndex + ">" + this.itemNamesByKind[this.debugIndex] + "<" + this.debugValue + "个>";
          drawOutlinedText(line, 120, 16, 17);
        } else if (this.infoMode == 6) {
          String line = "地图<" + this.debugIndex + ">" + this.locationNames[this.debugIndex];
          drawOutlinedText(line, 120, 16, 17);
          for (byte i = 0; i < 16; i++) {
            // Bit i of the map's odd-indexed flag word, next to its event value. The selected row
            // is indented to x 20.
            int flagBit = (this.game.stateFlags[(this.debugIndex * 2 + 1)] & 1 << i) == 0 ? 0 : 1;
            short eventValue = 0;
            if ((this.game.eventTable[this.debugIndex] != null) && (this.game.eventTable[this.debugIndex].length > i)) {
              eventValue = this.game.eventTable[this.debugIndex][i];
            }
            if (this.debugValue == i) {
              drawOutlinedText(i + ":" + flagBit + "  " + eventValue, 20, i * 16 + 30, 20);
            } else {
              drawOutlinedText(i + ":" + flagBit + "  " + eventValue, 10, i * 16 + 30, 20);
            }
          }
        } else if (this.infoMode == 7) {
          String line = "door id<" + this.debugIndex + ">方向无上下左右<" + this.game.triggers[this.debugIndex][2] + ">";
          drawOutlinedText(line, 120, 16, 17);
        }
      }
    }
  }
  
  /**
   * Returns field 1 of the entry, or 0 for a negative or absent id.
   */
  private int getItemCount(int type, int itemId) {
    if (itemId < 0) {
      return 0;
    }
    int itemIndex = findItemIndex(type, itemId);
    if (itemIndex != -1) {
      return ((int[])this.itemLists[type].elementAt(itemIndex))[1];
    }
    return 0;
  }
  
  /**
   * Searches from the end, so the last matching entry wins. Returns -1 if there is none.
   */
  private int findItemIndex(int type, int itemId)
  {
    for (int i = this.itemLists[type].size() - 1; i >= 0; i--) {
      if (itemId == ((int[])this.itemLists[type].elementAt(i))[0]) {
        return i;
      }
    }
    return -1;
  }
  

  public static short bytesToShort(byte[] b)
  {
    // The masks stop sign extension, so {0x12, (byte)0xF0} gives 0x12F0.
    return (short)(b[1] & 0xFF | (b[0] & 0xFF) << 8);
  }

  // Two big-endian bytes per short, as shortToBytes; readAllShorts is the inverse.
  byte[] packShorts(short[] values)
  {
    byte[] b = new byte[values.length * 2];
    for (int i = 0; i < values.length; i++) {
      b[i * 2] = (byte)(values[i] >> 8);
      b[i * 2 + 1] = (byte)values[i];
    }
    return b;
  }

  short[] readAllShorts(byte[] b)
  {
    short[] values = new short[b.length / 2];
    for (int i = 0; i < values.length; i++) {
      values[i] = (short)(b[i * 2 + 1] & 0xFF | (b[i * 2] & 0xFF) << 8);
    }
    return values;
  }

    /**
     * Key press - triggered when the user presses a button
     * @param keyCode 按键的keyCode
     */
    public void onKeyPressed(int keyCode) {
        // Routes one key press by the current state. The help close key and a pending delay are
        // handled first, and either one ends the call.
        keyState = 1;
        this.keyCode = keyCode;


        // A confirm key closes the pause screen
        if (state == 98 && isConfirmKey()) {
            state = canvas.returnState;
            game.paintMap(screen);
            canvas.stopMusic();

            if (canvas.returnState != 110) {
                // The help screen closes the same way as the options menu, except when it returns
                // to state 110, the options menu itself. In that case the music is not restarted.
                if (canvas.musicPlayer.volume == 0) {
                    canvas.stopMusic();
                } else {
                    canvas.musicPlaying = true;
                    canvas.musicOn = true;
                    canvas.playMusic(game.mapMusic[game.mapId], true);
                }
            }
            clearRunFlag();
            return;
        }

        // If delay is active, only handle that (waiting state)
        if (delay > 0) {
            // While a delay is running, each key press is swallowed. Only once popupStep has
            // reached 10 does a key clear the delay. The alarm is raised here only if alertFlag is
            // set and purchaseCounts[8] is not 8.
            if (popupStep == 10) {
                delay = 0;
                popupStep = 0;
                if (alertFlag && purchaseCounts[8] != 8) alarm = true;

                clearRunFlag();
            }
            return;
        }

        // Main state machine dispatch - jump to the right state handler
        keySwitch:
        switch (state) {
            case -126: // Pay 500 silver to restore HP and MP
                clearRunFlag();
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            // Check gold before paying
                            if (gold >= 500) {
                                subState = 1;
                                gold -= 500;

                                // Paying rebuilds the table first, then sets current HP (column 0)
                                // to maximum (column 1). It also sets current mana (column 2) to
                                // maximum (column 3) for all three stat rows.
                                buildTable(0);
                                unitStats[ 0][ 0 ] = unitStats[ 0][ 1 ];
                                unitStats[ 1][ 0 ] = unitStats[ 1][ 1 ];
                                unitStats[ 2][ 0 ] = unitStats[ 2][ 1 ];
                                unitStats[ 0][ 2 ] = unitStats[ 0][ 3 ];
                                unitStats[ 1][ 2 ] = unitStats[ 1][ 3 ];
                                unitStats[ 2][ 2 ] = unitStats[ 2][ 3 ];
                                updatePartyHpMp(0,0);
                            } else {
                                subState = 2;
                            }
                            game.paintMap(screen);
                            break;
                        case 1:
                            returnToMap();
                            effectPhase = 0;
                            frameCounter = 0;
                            subState = 0;
                            game.dialogDelay = 30;
                            break;

                        case 2:
                            initShop(state, 0, selectedRow, scrollTop, 0, 1, 4, 160, 6);
                            break;
                    }
                    break;
                }
                // ESC key pressed
                if (keyCode == KEY_GAME_RIGHT && subState == 0) {
                    returnToMap();
                    effectPhase = 0;
                    frameCounter = 0;
                    subState = 0;
                    // Closing from here clears the host's partyMode only when the lead is not party
                    // id 2 and the lead slot is not the first.
                    if (game.partyIds[0] != 2 && game.partySlot != 0) game.partyMode = 0;
                }
                break;
            case -121: // Shop: buy items

                if (isConfirmKey()) {
                    clearRunFlag();
                    switch (subState) {
                        case 0:
                            // Confirm buying a single item
                            if (gold >= itemPrices[ mode ][ selectedRow ]) {
                                subState = 1;
                                choiceCount = 1;
                            } else {
                                showMessage("您的银子不够");
                                subState = 10;
                            }
                            break;
                        case 1:
                            subState = 2;
                            break;
                        case 2:
                            subState = 3;
                            // Deduct gold and add item to inventory
                            gold -= itemPrices[ mode ][ selectedRow ] * choiceCount;
                            addItem(mode, selectedRow, choiceCount);
                            break;
                        case 3:
                            subState = 0;
                            break;
                    }
                    break;
                }
                // ESC key pressed
                if (keyCode == KEY_GAME_RIGHT) {
                    clearRunFlag();
                    switch (subState) {
                        case 0:
                            // Leave the shop
                            if (canEquip == 1) {
                                setupMode();
                                game.paintMap(screen);
                            } else if (canEquip == 0) {
                                state = -70;
                            }
                            break;

                        case 1:
                            subState = 0;
                            break;

                        case 2:
                            subState = 1;
                            break;

                        case 3:
                            subState = 0;
                            break;
                    }
                    break;
                }

                // UP / DOWN browse the goods
                if (keyCode == KEY_UP) {
                    if (subState == 0) {
                        clearRunFlag();
                        prevItem(mode);
                    }
                } else if (keyCode == KEY_DOWN) {
                    if (subState == 0) {
                        clearRunFlag();
                        nextItem(mode);
                    }
                } else if (keyCode == KEY_LEFT) {
                    // LEFT / RIGHT change the quantity
                    if (subState == 1 && choiceCount != 1) choiceCount--;
                } else if (keyCode == KEY_RIGHT
                        && subState == 1)
                    if (choiceCount != gold / itemPrices[ mode ][ selectedRow ]) choiceCount++;
                break;
            case -119: // Sell items

                // This branch does not break after handling the confirm key. The arrow and ESC
                // checks below still run, but each of them tests a different keyCode.
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            if (itemLists[ mode ].size() > 0) {
                                // Items 5, 10, 31, 32 and 33 cannot be sold
                                if (mode == 2
                                        && (((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ] == 5
                                        || ((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ] == 10
                                        || ((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ] == 31 ||
                                        ((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ] == 32 ||
                                        ((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ] == 33)) {
                                    showMessage("此装备不能卖");
                                    break;
                                }

                                subState = 1;
                                choiceCount = 1;
                            } else {
                                showMessage("没有物品可卖");
                            }
                            break;
                        case 1:
                            subState = 2;
                            break;
                        case 2:
                            subState = 3;
                            break;
                        case 3:
                            // Selling gives quarter of buy price
                            gold += itemPrices[ mode ][ ((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ] ] / 4 * choiceCount;

                            // Remove sold item from inventory
                            removeItem(mode, ((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], choiceCount);
                            clampCursor(mode);
                            subState = 0;
                            if ((mode == 0 || mode == 1) && itemLists[ mode ].size() > 0)
                                showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                            updateEquipDescription(0);
                            System.gc();
                            break;
                    }
                }
                if (keyCode == KEY_UP) {
                    switch (subState) {
                        case 0:
                            clearRunFlag();
                            scrollUp(mode);
                            if (mode == 0 || mode == 1) {
                                if (itemLists[ mode ].size() > 0)
                                    showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                            } else if (mode == 2 && itemLists[ 2 ].size() > 0) updateEquipDescription(0);
                            break;
                    }
                    break;
                }
                if (keyCode == KEY_DOWN) {

                    switch (subState) {
                        case 0:
                            clearRunFlag();
                            scrollDown(mode);
                            if (mode == 0 || mode == 1) {
                                if (itemLists[ mode ].size() > 0)
                                    showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                            } else if (mode == 2 && itemLists[ 2 ].size() > 0) updateEquipDescription(0);
                            break;
                    }

                    break;
                }
                if (keyCode == KEY_LEFT) {

                    // LEFT arrow = previous sell category, or lower quantity on the confirm screen
                    clearRunFlag();
                    if (subState == 0) {
                        scrollTop = 0;
                        selectedRow = 0;
                        listWindowRows = 3;
                        // The post-decrement wraps the sell tab from 0 back to 2. Tab 0 steps to
                        // 2, and tabs 1 and 2 step down by one.
                        if (mode-- == 0) mode = 2;
                        if (mode == 0 || mode == 1) {
                            if (itemLists[ mode ].size() > 0)
                                showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                        } else if (mode == 2 && itemLists[ 2 ].size() > 0) updateEquipDescription(0);
                    } else if (subState == 1 && choiceCount != 1)
                        choiceCount--;
                    break;
                }
                if (keyCode == KEY_RIGHT) {
                    clearRunFlag();
                    // RIGHT arrow = switch to next sell category
                    if (subState == 0) {
                        scrollTop = 0;
                        selectedRow = 0;
                        listWindowRows = 3;
                        // The post-increment wraps the sell tab from 2 back to 0.
                        if (mode++ == 2) mode = 0;
                        if (mode == 0 || mode == 1) {
                            if (itemLists[ mode ].size() > 0)
                                showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                        } else if (mode == 2 && itemLists[ 2 ].size() > 0) updateEquipDescription(0);
                    } else if (subState == 1 && choiceCount != ((int[]) itemLists[ mode ].elementAt(selectedRow))[ 1 ])
                        choiceCount++;
                    break;
                }
                // ESC key pressed
                if (keyCode == KEY_GAME_RIGHT) {
                    clearRunFlag();

                    switch (subState) {
                        case 0:
                            // Return to shop menu from sell
                            mode = lastTab;
                            setupMode();
                            cursor = 1;

                            game.paintMap(screen);
                            System.gc();
                            break;

                        case 3:
                            break;

                        default:
                            subState--;
                            break;
                    }
                }
                break;
            case -112: // Main menu
                clearRunFlag();

                if (isConfirmKey()) {
                    fromMainMenu = 1;
                    mode = cursor;
                    setupMode();
                    cursor = 0;
                    game.paintMap(screen);
                    break;
                }

                // ESC key pressed
                if (keyCode == KEY_GAME_RIGHT) {
                    setMenuType((byte) 0);
                    effectPhase = 0;
                    cursor = 2;

                    break;
                }
                if (keyCode == KEY_UP) {
                    // The main menu has four rows, 0 to 3, and the cursor wraps at both ends.
                    if (--cursor < 0) cursor = 3;

                    break;
                }
                if (keyCode == KEY_DOWN) if (++cursor > 3) cursor = 0;

                break;
            case -96: // Offer screen
                clearRunFlag();

                if (keyCode == KEY_GAME_LEFT) {
                    if (subState == 0 && delay == 0) {

                        game.dialog.advancePage();
                        if (game.dialog.finished) {
                            if (selectedRow == 3 && purchaseCounts[ selectedRow ] == 3) {
                                showMessage("已经购买双倍经验");
                            } else if (selectedRow == 4) {
                                for (int i = 0; i < game.partyIds.length; i++) {
                                    // Party id 2 reads level slot 0, because levels has only two
                                    // entries. The offer is accepted as soon as any member is
                                    // below levelCap. The cap message is picked by the cap itself,
                                    // 30 or 60.
                                    if (levels[ game.partyIds[ i ] > 1 ? 0 : game.partyIds[ i ] ] < levelCap) {
                                        subState = 1;
                                        purchaseIndex = (byte) selectedRow;
                                        actionFlag = 0;
                                        // Party id 2 in the lead slot is swapped to 0 for the
                                        // level-up flow. leadHidden records the swap so it can be
                                        // undone when the flow ends.
                                        if (game.partyIds[ 0 ] == 2) {
                                            game.partyIds[ 0 ] = 0;
                                            leadHidden = true;
                                        }
                                        break;
                                    }
                                    if (levelCap == 30) {
                                        showMessage("您已达到等级上限");
                                    } else if (levelCap == 60) {
                                        showMessage("您已达到满级");
                                    }
                                }
                            }
                            else if (selectedRow == 0)
                            {
                                // Offer 0 needs energy of at least 3000 and purchaseCounts[10]
                                // still 0. actionFlag 40 then marks it for the next step.
                                if (energy < 3000) showMessage("您消费不足30元");
                                else if (energy >= 3000 && purchaseCounts[ 10 ] == 0) {
                                    actionFlag = 40;
                                    subState = 1;
                                } else if (energy >= 3000 && purchaseCounts[ 10 ] == 1) showMessage("您已获得神兵利器");
                            }
                            else {
                                subState = 1;
                                purchaseIndex = (byte) selectedRow;
                                actionFlag = 0;
                            }
                        }
                    } else if (subState == 1) if (actionFlag == 0) actionFlag = 1;

                    break;
                }
                if (keyCode == KEY_GAME_RIGHT) {
                    if (subState == 0) {

                        // The outcome depends on canvas.revert. With it off, a finished offer sets
                        // a story flag, may patch an event entry, and returns the host to state 0.
                        // With it on, reloadMenu runs only for an unbought offer 6.
                        if (!canvas.revert) {

                            if (finished2) {
                                game.stateFlags[5] |= 16;
                                if (game.eventTable[2] != null) game.eventTable[2][4] = 24224;
                                game.state = 0;
                            } else if (actionFlag == 0) subState = 0;
                            else if (actionFlag == 3)
                            {
                                actionFlag = 0;
                            }
                        } else if (purchaseIndex == 6 && purchaseCounts[6] != 1) canvas.reloadMenu();

                        if (selectedRow == 6) {
                            state = -10;
                            offerTexts = null;
                            break;
                        }

                        else if (selectedRow == 7) {
                            state = -15;
                            canvas.framePeriodMs = 65;
                            showMessage("战斗失败");
                            offerTexts = null;
                            break;
                        }
                        else if (selectedRow == 8) {
                            state = -10;
                            offerTexts = null;
                            alarm = false;
                            break;
                        }
                        // Return to the screen that opened the offer
                        state = savedState;
                        subState = savedSubState;
                        selectedRow = savedRow;
                        scrollTop = savedScrollTop;

                        if (savedState == -121) showText(selectedRow, mode, 1);
                        offerTexts = null;
                        game.paintMap(screen);
                    } else if (subState == 1) {
                        if (actionFlag == 0) {
                            subState = 0;
                        } else if (actionFlag == 3)
                        {
                            actionFlag = 0;
                        }
                    }
                } // UP and DOWN arrows scroll through the selection list
                else if (keyCode == KEY_UP || keyCode == KEY_2) {
                    if (offerPage == 0 && subState == 0) {
                        // Moving up from row 0 wraps to the last row, and the window is placed so
                        // the last row is visible. Row 2 is never selectable, so the cursor skips
                        // over it.
                        if (selectedRow-- == 0) {
                            selectedRow = (byte) (itemCount - 1);
                            scrollTop = (byte) (itemCount < listWindowRows ? 0 : itemCount - listWindowRows);
                            // The scrollTop of 2 or less is pulled back by one row. The skipped
                            // row 2 means one fewer row is visible than listWindowRows suggests.
                            if (scrollTop <= 2) scrollTop -= 1;
                        }
                        if (selectedRow == 2) selectedRow--;
                        if (selectedRow < scrollTop) scrollTop = selectedRow;
                        // Each move rebuilds the description box for the new row, showing six
                        // lines at a time.
                        game.dialog = new WrappedText(offerTexts[ selectedRow ][ 1 ], false, 3, 160, 226);
                        game.dialog.setVisibleLines(6);
                    }
                } else if (keyCode == KEY_DOWN || keyCode == KEY_8)
                {
                    if (offerPage == 0 && subState == 0) {
                        if (selectedRow++ == itemCount - 1) {
                            selectedRow = 0;
                            scrollTop = 0;
                        }
                        // Row 2 is skipped going down as well, keeping it out of reach from both
                        // directions.
                        if (selectedRow == 2) selectedRow++;
                        // While the window is still near the top and the cursor is past the
                        // skipped row, the window follows one row later than usual.
                        if (scrollTop <= 2 && selectedRow >= 2) {
                            if (selectedRow > listWindowRows + scrollTop) {
                                scrollTop = selectedRow - listWindowRows;
                            }
                        } else {
                            if (selectedRow >= listWindowRows + scrollTop) {
                                scrollTop = selectedRow - listWindowRows + 1;
                            }
                        }
                        game.dialog = new WrappedText(offerTexts[ selectedRow ][ 1 ], false, 3, 160, 226);
                        game.dialog.setVisibleLines(6);

                    }
                }
                break;

            case -92: // Mini-game costing 100 silver per round

                clearRunFlag();

                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            if (delay == 0) {
                                if (gold >= 100) {
                                    gold -= 100;
                                    betIndex = 40;
                                    subState = 1;
                                    showMessage("游戏开始");
                                } else {
                                    showMessage("您的金钱不足!");
                                    subState = 0;
                                }
                            }
                            break;

                        case 3:
                            // A pick counts as a hit when column 1 of the chosen cell is 1.
                            if (cells[ bonusCoins ][ 1 ] == 1)
                                dumplingsWon++;
                            subState = 4;
                            break;

                        case 6:
                            // A new round rebuilds the random table and resets the hit and round
                            // counters. The pick starts again at the middle cell.
                            initRandomTable();
                            dumplingsWon = 0;
                            roundCount = 0;
                            subState = 0;
                            frameCounter = 0;
                            bonusCoins = 1;
                            gridColumn = 0;
                            break;
                    }
                    break;
                }

                // ESC key pressed
                if (keyCode == KEY_GAME_RIGHT) {

                    switch (subState) {
                        case 0:
                        case 6:
                            returnToMap();
                            frameCounter = 0;
                            subState = 0;
                            effectImage = null;
                            effectImageRects = null;
                            effectImageFrames = null;
                            fingerImage = null;
                            break;
                    }
                    break;
                }
                if (keyCode == KEY_LEFT || keyCode == KEY_4) {

                    if (subState == 3 && delay == 0) {
                        // The pick wraps through the three cells, 0 to 2, and can only move once
                        // the delay has ended.
                        if (bonusCoins-- == 0) bonusCoins = 2;
                    }
                } else if (keyCode == KEY_RIGHT || keyCode == KEY_6) {
                    if (subState == 3 && delay == 0) if (bonusCoins++ == 2) bonusCoins = 0;
                }
                break;
            case -91: // Dog race betting
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            // Check gold for dog bet
                            if (gold >= 100) {
                                showMessage("请选择您要下注的小狗");
                                subState = 1;
                                betIndex = 0;
                            } else {
                                showMessage("您的金钱不足");
                                subState = 0;
                            }
                            break;
                        case 1:
                            showMessage("请选择您要下注的钱数");
                            subState = 2;
                            selectedRow = 0;
                            break;
                        case 2:
                            if (delay == 0) {
                                // Check gold for bet amount
                                if (gold >= selectedRow * 100 + 100) {
                                    subState = 3;
                                } else {
                                    showMessage("您的金钱不足");
                                    subState = 0;
                                }
                            }
                            break;
                        case 3:
                            gold -= selectedRow * 100 + 100;
                            subState = 4;
                            frameCounter = 4;
                            break;
                        case 7:
                            subState = 0;
                            frameCounter = 0;
                            // A new race resets every dog's stats and position and draws a random
                            // speed for each from nextRandom(3).
                            runnerSpeeds = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
                            runnerPosA = 0;
                            runnerPosB = 0;
                            runnerPosC = 0;
                            bonusCoins = 0;
                            animA = (byte) nextRandom(3);
                            animB = (byte) nextRandom(3);
                            animC = (byte) nextRandom(3);
                            frameA = 0;
                            frameB = 0;
                            frameC = 0;

                            break;
                    }
                }
                // ESC key pressed
                else if (keyCode == KEY_GAME_RIGHT) {

                    switch (subState) {
                        case 0:
                        case 7:
                            returnToMap();
                            frameCounter = 0;
                            subState = 0;
                            effectImage = null;
                            effectImageRects = null;
                            effectImageFrames = null;
                            break;

                        case 3:
                            showMessage("请选择您要下注的小狗");
                            subState = 1;
                            break;
                    }
                } else if (keyCode == KEY_LEFT || keyCode == KEY_4) {
                    switch (subState) {
                        case 1:
                            // The chosen dog wraps through the three dogs, 0 to 2, in both
                            // directions.
                            if (betIndex-- == 0) betIndex = 2;
                            break;

                        case 2:
                            if (delay == 0 && selectedRow != 0) selectedRow--;
                            break;
                    }
                } else if (keyCode == KEY_RIGHT || keyCode == KEY_6) {
                    switch (subState) {
                        case 1:
                            if (betIndex++ == 2) betIndex = 0;
                            break;

                        case 2:
                            if (delay == 0 && selectedRow != 4) selectedRow++;
                            break;
                    }
                }
                clearRunFlag();
                break;
            case -88: // Choose an equipment slot
                clearRunFlag();

                // UP arrow = previous slot
                if (keyCode == KEY_UP) {
                    {
                        // The slot cursor stays within 0 to 3 and does not wrap.
                        if (choiceCount != 0) choiceCount--;
                    }
                }
                // DOWN arrow = next slot
                else if (keyCode == KEY_DOWN) {
                    {
                        if (choiceCount != 3) choiceCount++;
                    }
                }
                // ESC = go back to menu
                else if (keyCode == KEY_GAME_RIGHT) {
                    {
                        state = 111;
                        choiceCount = 0;
                    }
                } else if (isConfirmKey()) {
                    // Open the item list for the chosen slot
                    state = -26;
                    // The item list for the chosen slot is loaded into list 4 before the first
                    // face update reads it.
                    levelUpImage = canvas.loadImage("/war/levelup.png");
                    scrollTop = 0;
                    selectedRow = 0;
                    listWindowRows = 3;
                    rebuildEquipChoiceList(choiceCount);
                    updateEquipDescription(1);
                }
                break;

            case -82: // Blacksmith: craft and equip items
            {
                // Number of entries hidden at the end of the list
                int hiddenTail;
                if (forgeKind == 0) hiddenTail = 2;
                else hiddenTail = 0;


                clearRunFlag();
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            // Check the materials of the recipe
                            for (int i = 0; i < craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 0 ].length; i++) {
                                int slot = findItemIndex(1, craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 0 ][ i ]);
                                if (slot == -1) {
                                    showMessage("材料不足");
                                    subState = 10;
                                    break;
                                }
                                if (((int[]) itemLists[ 1 ].elementAt(slot))[ 1 ] < craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 1 ][ i ]) {
                                    showMessage("材料不足");
                                    subState = 10;
                                    break;
                                }
                                // This is set inside the loop, so it runs again for each material
                                // that passes. A later shortfall still overwrites it with 10.
                                subState = 1;
                                computeEquipBonuses();
                                buildTable(0);
                            }
                            break;

                        case 1:
                            subState = 2;
                            addItem(2, craftItems[ forgeKind ][ selectedRow ], 1);
                            // The crafted item is added to equipment before the materials are
                            // removed, using the amounts from the same recipe row.
                            for (int i = 0; i < craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 0 ].length; i++)
                                removeItem(1, craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 0 ][ i ], craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 1 ][ i ]);
                            break;

                        case 2:
                            subState = 3;
                            choiceCount = 0;
                            memberImages = new Image[ 3 ];
                            memberImages[ 0 ] = canvas.loadImage("/temp/0.png");
                            memberImages[ 1 ] = canvas.loadImage("/temp/1.png");
                            memberImages[ 2 ] = canvas.loadImage("/temp/0.png");
                            break;

                        case 3:
                            int row;
                            // Party ids 0 and 2 share equipment row 0, and id 1 uses row 1.
                            if (game.partyIds[ choiceCount ] == 0 || game.partyIds[ choiceCount ] == 2)
                                row = 0;
                            else row = 1;

                            // Ids 0 and 2 may equip classes 0, 2 and 4, and id 1 may equip classes
                            // 1, 3 and 5. Any other pairing shows the wrong-hero message.
                            if (!((game.partyIds[ choiceCount ] == 0 || game.partyIds[ choiceCount ] == 2)
                                    && (equipClasses[ craftItems[ forgeKind ][ selectedRow ] ] == 0
                                    || equipClasses[ craftItems[ forgeKind ][ selectedRow ] ] == 2 || equipClasses[ craftItems[ forgeKind ][ selectedRow ] ] == 4))
                                    && !(game.partyIds[ choiceCount ] == 1 && (equipClasses[ craftItems[ forgeKind ][ selectedRow ] ] == 1
                                    || equipClasses[ craftItems[ forgeKind ][ selectedRow ] ] == 3 || equipClasses[ craftItems[ forgeKind ][ selectedRow ] ] == 5))) {
                                showMessage("不是" + game.dialogLabels[ game.partyIds[ choiceCount ] ] + "装备 ");
                                break;
                            }

                            if (unitStats[ game.partyIds[ choiceCount ] ][ 8 ] >= equipLevels[ craftItems[ forgeKind ][ selectedRow ] ]) {
                                // Items 21 to 30 always go in slot 2, whatever tab they were
                                // crafted from. Other items go in the slot numbered by
                                // forgeKind.
                                if ((craftItems[ forgeKind ][ selectedRow ]) >= 21 &&

                                        (craftItems[ forgeKind ][ selectedRow ]) <= 30) {
                                    if (equipSlots[ row ][ 2 ] == 0) {
                                        equipSlots[ row ][ 2 ] = craftItems[ forgeKind ][ selectedRow ];
                                        removeItem(2, craftItems[ forgeKind ][ selectedRow ], 1);
                                    }
                                    else {
                                        // When the slot is already filled, the old piece goes back
                                        // into the equipment list before the new one is taken out.
                                        // This way the swap loses no item.
                                        addItem(2, equipSlots[ row ][ 2 ], 1);
                                        equipSlots[ row ][ 2 ] = craftItems[ forgeKind ][ selectedRow ];
                                        removeItem(2, craftItems[ forgeKind ][ selectedRow ], 1);
                                    }

                                    subState = 4;
                                    choiceCount = 0;
                                    computeEquipBonuses();
                                    buildTable(0);
                                    // The labelled break leaves the whole key switch. The
                                    // level-too-low message after this block is reached only when
                                    // the level check fails.
                                    break keySwitch;
                                }

                                if (equipSlots[ row ][ forgeKind ] == 0) {
                                    equipSlots[ row ][ forgeKind ] = craftItems[ forgeKind ][ selectedRow ];
                                    removeItem(2, craftItems[ forgeKind ][ selectedRow ], 1);
                                }
                                else {
                                    addItem(2, equipSlots[ row ][ forgeKind ], 1);
                                    equipSlots[ row ][ forgeKind ] = craftItems[ forgeKind ][ selectedRow ];
                                    removeItem(2, craftItems[ forgeKind ][ selectedRow ], 1);
                                }

                                subState = 4;
                                choiceCount = 0;
                                computeEquipBonuses();
                                buildTable(0);
                                break keySwitch;
                            }

                            showMessage("等级不够不能装备 ");
                            break;

                        case 4:
                            subState = 0;
                            break;

                        case 11:
                            if (gold >= cost) {
                                // Paying gold covers the missing materials. Each owned material is
                                // removed up to the amount the recipe needs, and if fewer are
                                // owned, all owned units are removed.
                                for (int i = 0; i < craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 0 ].length; i++) {
                                    int slot = findItemIndex(1, craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 0 ][ i ]);
                                    if (slot != -1) {
                                        int owned = ((int[]) itemLists[ 1 ].elementAt(slot))[ 1 ];

                                        if (craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 1 ][ i ] > owned)
                                            removeItem(1, craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 0 ][ i ], owned);
                                        else
                                            removeItem(1, craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 0 ][ i ], craftRecipes[ (craftItems[ forgeKind ][ selectedRow ]) ][ 1 ][ i ]);
                                    }
                                }
                                gold -= cost;
                                addItem(2, craftItems[ forgeKind ][ selectedRow ], 1);
                                subState = 2;
                                computeEquipBonuses();
                                buildTable(0);
                                break;
                            }
                            subState = 12;
                            showMessage("您的金钱不足!");
                            break;

                    }
                    break;
                }
                // ESC key pressed
                if (keyCode == KEY_GAME_RIGHT) {
                    if (subState == 0) {

                        setupMode();
                        game.paintMap(screen);
                    } else if (subState == 1 || subState == 2 || subState == 3 || subState == 11) {
                        subState = 0;
                        choiceCount = 0;
                    }
                    break;
                }

                // UP arrow = prev item in the list, or previous party member
                if (keyCode == KEY_UP) {
                    if (subState == 0) {
                        if (selectedRow-- == 0) {
                            selectedRow = (byte) (craftItems[ forgeKind ].length - hiddenTail - 1);
                            scrollTop = (byte) ((craftItems[ forgeKind ].length - hiddenTail >= listWindowRows) ? (craftItems[ forgeKind ].length - hiddenTail
                                    - listWindowRows) : 0);
                        }
                        if (selectedRow < scrollTop) scrollTop = selectedRow;
                    }
                    else if (subState == 3 && choiceCount-- == 0) choiceCount = (byte) (game.partyIds.length - 1);
                }
                // DOWN arrow = next item in the list, or next party member
                else if (keyCode == KEY_DOWN) {
                    if (subState == 0) {
                        if (selectedRow++ == (craftItems[ forgeKind ].length - hiddenTail - 1)) {
                            selectedRow = 0;
                            scrollTop = 0;
                        }
                        if (selectedRow >= listWindowRows + scrollTop) scrollTop = selectedRow - listWindowRows + 1;
                    }
                    else if (subState == 3 && choiceCount++ == (game.partyIds.length - 1)) choiceCount = 0;
                }
                break;
            }

            case -80: // Spell list

                if (isConfirmKey()) {
                    if (itemLists[ 3 ].size() > 0) {
                        clearRunFlag();
                        game.dialog.advancePage();
                        if (game.dialog.finished) {
                            switch (magicMode) {
                                case 0:
                                    actionCode = (byte) ((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ];
                                    applyChoice(actionCode);
                                    // The mana cost is manaCostTable[spell][level - 1]. The level
                                    // comes from spellLevels for the acting hero, so any spell
                                    // offered here must be at level 1 or higher. Otherwise the
                                    // index is -1. A battle spell can be chosen only when that
                                    // cost is no more than the unit's current mana in
                                    // unitStats[unit][2].
                                    if (!(manaCostTable[ actionCode ][ spellLevels[ unitInfo[ activeUnit ][ 0 ] ][ actionCode ] - 1 ] <= unitStats[ activeUnit ][ 2 ])) {
                                        showMessage("法力不足,请用物品补充");
                                        break;
                                    }
                                    // The target type decides the next step. Type 0 opens enemy
                                    // selection (-72) and type 2 opens ally selection (-75). Types
                                    // 1 and 3 need no cursor: they record the target at once and
                                    // move on to the next living ally.
                                    switch (skillTargets[ actionCode ]) {
                                        case 0:
                                            state = -72;
                                            unitInfo[ activeUnit ][ 10 ] = 0;
                                            unitInfo[ activeUnit ][ 4 ] = 2;
                                            this.targetCursorUnit = splitIndex;
                                            // This scans up from splitIndex to the first enemy
                                            // with HP above zero. There is no upper bound, so it
                                            // relies on at least one enemy still standing when a
                                            // single-target spell is picked.
                                            while (true) {
                                                if (unitStats[ this.targetCursorUnit ][ 0 ] > 0)
                                                    break;
                                                this.targetCursorUnit++;
                                            }
                                            animPhase = getRelation();
                                            animFrame = 0;
                                            break;
                                        case 1:
                                            unitInfo[ activeUnit ][ 10 ] = 1;
                                            unitInfo[ activeUnit ][ 4 ] = 2;
                                            unitInfo[ activeUnit ][ 2 ] = splitIndex;
                                            activeUnit++;
                                            // This skips allies whose HP is zero or below. Allies
                                            // fill rows 0 to splitIndex - 1. Once the index passes
                                            // the last ally, every living ally has an action
                                            // queued and the round runs.
                                            while (activeUnit <= splitIndex - 1 && unitStats[ activeUnit ][ 0 ] <= 0)
                                                activeUnit++;
                                            if (activeUnit > splitIndex - 1)
                                                runBattleTurn();
                                            else startTransition();
                                            break;
                                        case 2:
                                            state = -75;
                                            unitInfo[ activeUnit ][ 10 ] = 2;
                                            unitInfo[ activeUnit ][ 4 ] = 2;
                                            focusedUnit = 0;
                                            break;
                                        case 3:
                                            unitInfo[ activeUnit ][ 10 ] = 3;
                                            unitInfo[ activeUnit ][ 4 ] = 2;
                                            unitInfo[ activeUnit ][ 2 ] = focusedUnit = 0;
                                            activeUnit++;
                                            while (activeUnit <= splitIndex - 1 && unitStats[ activeUnit ][ 0 ] <= 0)
                                                activeUnit++;
                                            if (activeUnit > splitIndex - 1)
                                                runBattleTurn();
                                            else startTransition();
                                            break;
                                    }
                                    break;
                                case 1:
                                    if (subState == 0) {
                                        actionCode = (byte) ((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ];

                                        // Outside battle only spells 2 and 8 can be cast. Every
                                        // other spell shows the battle-only message.
                                        if (actionCode != 2 && actionCode != 8) {
                                            showMessage("只能在战斗中使用");
                                            break;
                                        }

                                        if (manaCostTable[ actionCode ][ spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1 ] <= unitStats[ game.partyIds[ game.partySlot ] ][ 2 ]) {
                                            subState = 1;
                                            choiceCount = 0;
                                            memberImages = new Image[ 3 ];
                                            memberImages[ 0 ] = canvas.loadImage("/temp/0.png");
                                            memberImages[ 1 ] = canvas.loadImage("/temp/1.png");
                                            memberImages[ 2 ] = canvas.loadImage("/temp/0.png");
                                        } else {
                                            showMessage("法力不足,请用物品补充");
                                            break;
                                        }
                                    } else if (subState == 1) {
                                        // Spell 2 heals the chosen party member
                                        if (actionCode == 2) {
                                            if (
                                                    manaCostTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ]

                                                            <= unitStats[ game.partyIds[ game.partySlot ] ][ 2 ]) {
                                                if (unitStats[ game.partyIds[ choiceCount ] ][ 0 ] < unitStats[ game.partyIds[ choiceCount ] ][ 1 ]) {

                                                    // Healing adds a percentage of the target's maximum
                                                    // HP, then caps at the maximum. With 200 max HP and
                                                    // a spellPowerTable value of 30, the target gains 200 *
                                                    // 30 / 100 = 60.
                                                    unitStats[ game.partyIds[ choiceCount ] ][ 0 ] += ((unitStats[ game.partyIds[ choiceCount ] ][ 1 ]
                                                            * spellPowerTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ] / 100));
                                                    // Party id 2 also heals row 0, and its own row is
                                                    // capped the same way. The two rows are kept in step
                                                    // whenever id 2 is healed.
                                                    if (game.partyIds[ choiceCount ] == 2)
                                                    {
                                                        unitStats[ 0 ][ 0 ] += ((unitStats[ game.partyIds[ choiceCount ] ][ 1 ] * spellPowerTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ] / 100));
                                                    }
                                                    if (unitStats[ game.partyIds[ choiceCount ] ][ 0 ] > unitStats[ game.partyIds[ choiceCount ] ][ 1 ])
                                                        unitStats[ game.partyIds[ choiceCount ] ][ 0 ] = unitStats[ game.partyIds[ choiceCount ] ][ 1 ];
                                                    if (game.partyIds[ choiceCount ] == 2)
                                                    {
                                                        if (unitStats[ 0 ][ 0 ] > unitStats[ 0 ][ 1 ])
                                                            unitStats[ 0 ][ 0 ] = unitStats[ 0 ][ 1 ];
                                                    }
                                                    // When the caster is party id 2, the mana is taken
                                                    // from row 0 as well as from row 2, keeping them in step.
                                                    if (game.partyIds[ game.partySlot ] == 2) {
                                                        unitStats[ 0 ][ 2 ] -= manaCostTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ];
                                                        unitStats[ 2 ][ 2 ] -= manaCostTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ];
                                                    } else {
                                                        unitStats[ game.partyIds[ game.partySlot ] ][ 2 ] -= manaCostTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ];
                                                    }
                                                } else {
                                                    showMessage("无需使用");
                                                    break;
                                                }
                                            } else {
                                                showMessage("法力不足,请用物品补充");
                                                break;
                                            }
                                        } else if (actionCode == 8) {
                                            // Spell 8 heals every unit
                                            if (
                                                    manaCostTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ]

                                                            <= unitStats[ game.partyIds[ game.partySlot ] ][ 2 ]) {
                                                boolean anyHurt = false;
                                                // The whole-party heal goes ahead only if at least
                                                // one party member is below maximum HP. Otherwise
                                                // the spell would spend mana for no effect.
                                                for (int slot = 0; slot < game.partyIds.length; slot++) {
                                                    if (unitStats[ game.partyIds[ slot ] ][ 0 ] != unitStats[ game.partyIds[ slot ] ][ 1 ]) {
                                                        anyHurt = true;
                                                        break;
                                                    }
                                                }

                                                if (anyHurt) {
                                                    // This loop runs over every row of unitStats, not
                                                    // only the party members checked above. Each row
                                                    // gains its own percentage and is capped at its
                                                    // maximum.
                                                    for (int unit = 0; unit < unitStats.length; unit++) {
                                                        unitStats[ unit ][ 0 ] += ((unitStats[ unit ][ 1 ] * spellPowerTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ] / 100));
                                                        if (unitStats[ unit ][ 0 ] > unitStats[ unit ][ 1 ])
                                                            unitStats[ unit ][ 0 ] = unitStats[ unit ][ 1 ];
                                                    }
                                                    if (game.partyIds[ game.partySlot ] == 2)
                                                    {
                                                        unitStats[ 0 ][ 2 ] -= manaCostTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ];
                                                        unitStats[ 2 ][ 2 ] -= manaCostTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ];
                                                    } else {
                                                        unitStats[ game.partyIds[ game.partySlot ] ][ 2 ] -= manaCostTable[ actionCode ][ (spellLevels[ game.partyIds[ game.partySlot ] ][ actionCode ] - 1) ];
                                                    }
                                                } else {
                                                    showMessage("无需使用");
                                                    break;
                                                }
                                            } else {
                                                showMessage("法力不足,请用物品补充");
                                                break;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    } else {
                        clearRunFlag();
                        showMessage("没有法术可用");
                    }
                    break;
                }

                if (keyCode == KEY_GAME_RIGHT) {
                    clearRunFlag();
                    switch (magicMode) {
                        case 0:
                            startTransition();
                            break;
                        case 1:
                            if (subState == 0) {
                                state = 111;
                            } else if (subState == 1) {
                                subState = 0;

                                if (leadHiddenInMenu) {
                                    game.partyIds[ 0 ] = 2;
                                    leadHiddenInMenu = false;
                                }
                            }
                            break;
                    }
                } else if (keyCode == KEY_UP) {
                    if (itemLists[ 3 ].size() > 0 && subState == 0) {
                        scrollUp(3);
                        if (magicMode == 0) showMagicInfo(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], unitInfo[ activeUnit ][ 0 ]);
                        else showMagicInfo(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], game.partyIds[ game.partySlot ]);
                    } else if (subState == 1 && choiceCount-- == 0) choiceCount = (byte) (game.partyIds.length - 1);

                    clearRunFlag();
                } else if (keyCode == KEY_DOWN) {
                    if (itemLists[ 3 ].size() > 0 && subState == 0) {
                        clearRunFlag();
                        scrollDown(3);
                        if (magicMode == 0) showMagicInfo(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], unitInfo[ activeUnit ][ 0 ]);
                        else showMagicInfo(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], game.partyIds[ game.partySlot ]);
                    } else if (subState == 1 && choiceCount++ == (game.partyIds.length - 1)) choiceCount = 0;

                    clearRunFlag();
                }
                break;

            case -79: // Hint log with two tabs

                if (keyCode == KEY_5) {
                    game.dialog.advancePage();
                    break;
                }

                if (keyCode == KEY_1 || keyCode == KEY_3) {

                    // Tab 0 shows list 6 and tab 1 shows list 5. Key 1 or key 3 closes the log in
                    // both tabs, except that on tab 1 with entries it first pages the text until
                    // it is finished.
                    if (storyTab == 0) {
                        if (itemLists[ 6 ].size() > 0) {
                            if (game.dialog.finished) {
                                returnToMap();
                                questTitles = null;
                                questTexts = null;
                            } else {
                                returnToMap();
                                questTitles = null;
                                questTexts = null;
                            }
                        } else {
                            returnToMap();
                            questTitles = null;
                            questTexts = null;
                        }
                    } else if (storyTab == 1) {
                        if (itemLists[ 5 ].size() > 0) {
                            game.dialog.advancePage();
                            if (game.dialog.finished) {
                                returnToMap();
                                questTitles = null;
                                questTexts = null;
                            }
                        } else {
                            returnToMap();
                            questTitles = null;
                            questTexts = null;
                        }
                    }


                    // Clearing the cached view makes the map redraw in full after the log closes.
                    game.popupFrames = null;
                    game.popupTimer = -1;
                    clearRunFlag();
                    break;
                }

                // ESC key pressed
                if (keyCode == KEY_GAME_RIGHT) {
                    returnToMap();
                    questTitles = null;
                    questTexts = null;
                    game.popupFrames = null;
                    game.popupTimer = -1;
                    clearRunFlag();
                    break;
                }
                // LEFT and RIGHT switch tab

                if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT) {
                    if (storyTab != 1) {
                        loadQuestTexts(1);
                        storyTab = 1;
                        scrollTop = 0;
                        selectedRow = 0;
                        listWindowRows = 2;
                        if (itemLists[ 5 ].size() > 0) {

                            game.dialog = new WrappedText(questTexts[ ((int[]) itemLists[ 5 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);

                        }
                    } else {
                        loadQuestTexts(0);
                        storyTab = 0;
                        scrollTop = 0;
                        listWindowRows = 2;
                        // Opening tab 0 jumps to the newest entry and places it at the bottom of
                        // the two-row window. With five entries, the cursor goes to row 4 and the
                        // top row becomes 3.
                        if (itemLists[ 6 ].size() > 1) {

                            selectedRow = itemLists[ 6 ].size() - 1;
                            scrollTop = (byte) ((itemLists[ 6 ].size() < 2) ? 0 : (selectedRow - 2 + 1));

                        }

                        if (itemLists[ 6 ].size() > 0) {
                            game.dialog = new WrappedText(questTexts[ ((int[]) itemLists[ 6 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);

                            game.dialog.setVisibleLines(4);
                        }


                    }

                    clearRunFlag();
                    break;
                }

                // UP scrolls the list
                if (keyCode == KEY_UP) {

                    clearRunFlag();
                    if (storyTab == 1) {
                        scrollUp(5);
                        if (itemLists[ 5 ].size() > 0) {

                            game.dialog = new WrappedText(questTexts[ ((int[]) itemLists[ 5 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);

                        }
                    } else {

                        scrollUp(6);
                        if (itemLists[ 6 ].size() > 0) {
                            game.dialog = new WrappedText(questTexts[ ((int[]) itemLists[ 6 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);
                        }
                    }
                    break;
                }
                // DOWN scrolls the list
                if (keyCode == KEY_DOWN) {
                    clearRunFlag();
                    if (storyTab == 1) {
                        scrollDown(5);
                        if (itemLists[ 5 ].size() > 0) {
                            game.dialog = new WrappedText(questTexts[ ((int[]) itemLists[ 5 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);
                        }
                    } else {
                        scrollDown(6);
                        if (itemLists[ 6 ].size() > 0) {
                            game.dialog = new WrappedText(questTexts[ ((int[]) itemLists[ 6 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);
                        }
                    }
                    break;
                }
                break;

            case -76: // Item bag
                clearRunFlag();

                if (isConfirmKey()) {
                    if (confirmState == 0) {
                        // Use an item in battle
                        if (itemLists[ bagTab ].size() > 0) {

                            actionCode = (byte) ((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ];

                            if (bagTab == 0) {
                                // Items 12 and 14 cannot be used here
                                if (actionCode == 12 || actionCode == 14) {
                                    showMessage("不能使用此道具");
                                    break;
                                }

                                // Items 10 and 11 act on the whole side with no target choice. The
                                // item is spent now, and the turn moves on to the next living
                                // ally.
                                if (actionCode == 10 || actionCode == 11) {
                                    focusedUnit = 0;
                                    unitInfo[ activeUnit ][ 2 ] = focusedUnit;
                                    unitInfo[ activeUnit ][ 4 ] = 3;
                                    unitInfo[ activeUnit ][ 11 ] = 1;
                                    unitInfo[ activeUnit ][ 5 ] = actionCode;
                                    removeItem(0, unitInfo[ activeUnit ][ 5 ], 1);
                                    activeUnit++;
                                    while (true) {
                                        if ((activeUnit <= splitIndex - 1)
                                                && (unitStats[ activeUnit ][ 0 ] <= 0)) {
                                            activeUnit++;
                                            continue;
                                        }
                                        break;
                                    }
                                    if (activeUnit > splitIndex - 1) runBattleTurn();
                                    else startTransition();
                                    break;
                                }
                                state = -75;
                                focusedUnit = 0;
                                unitInfo[ activeUnit ][ 4 ] = 3;
                                unitInfo[ activeUnit ][ 5 ] = actionCode;
                                break;
                            }

                            if (bagTab == 1) {
                                // Materials cannot be used directly
                                showMessage("不能使用材料");
                            }
                        } else {
                            showMessage("没有物品可用");
                        }
                    } else if (confirmState == 1) {
                        if (subState == 0) {
                            if (itemLists[ bagTab ].size() > 0) {

                                actionCode = (byte) ((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ];

                                if (bagTab == 1) {
                                    showMessage("不能使用材料");
                                    break;
                                }

                                if (
                                        actionCode == 12 || actionCode == 14) {
                                    showMessage("不能使用此道具");
                                    break;
                                }

                                if (actionCode == 13 || actionCode == 9 || actionCode == 8) {
                                    showMessage("只能在战斗中使用");
                                    break;
                                }

                                subState = 1;
                                choiceCount = 0;
                                memberImages = new Image[ 3 ];
                                memberImages[ 0 ] = canvas.loadImage("/temp/0.png");
                                memberImages[ 1 ] = canvas.loadImage("/temp/1.png");
                                memberImages[ 2 ] = canvas.loadImage("/temp/0.png");
                            } else {
                                showMessage("没有物品可用");
                            }
                        } else if (subState == 1) {
                            if (actionCode == 0 || actionCode == 1 || actionCode == 2) {
                                // The item count is checked again before use, because an earlier
                                // use may have spent the last one while the target list stayed
                                // open.
                                if (findItemIndex(0, actionCode) == -1) {
                                    showMessage("此物品已用完");
                                    break;
                                }
                                if (unitStats[ game.partyIds[ choiceCount ] ][ 0 ] < unitStats[ game.partyIds[ choiceCount ] ][ 1 ]) {
                                    // Healing party id 2 also applies the item to row 0, keeping
                                    // the two rows in step.
                                    applyBuff(unitStats, game.partyIds[ choiceCount ], actionCode, 0);
                                    if (game.partyIds[ choiceCount ] == 2)
                                    {
                                        applyBuff(unitStats, 0, actionCode, 0);
                                    }
                                    removeItem(0, actionCode, 1);
                                    clampCursor(0);
                                } else {
                                    showMessage("无需使用");
                                    break;
                                }
                            } else if (actionCode == 3 || actionCode == 7 || actionCode == 10 || actionCode == 11) {
                                if (findItemIndex(0, actionCode) == -1) {
                                    showMessage("此物品已用完");
                                    break;
                                }
                                boolean anyHurt = false;

                                for (int slot = 0; slot < game.partyIds.length; slot++)

                                {
                                    // Group items go ahead if any party member is short of either
                                    // maximum HP or maximum mana. They are then applied to every
                                    // row of unitStats.
                                    if (unitStats[ game.partyIds[ slot ] ][ 0 ] != unitStats[ game.partyIds[ slot ] ][ 1 ] || unitStats[ game.partyIds[ slot ] ][ 2 ] != unitStats[ game.partyIds[ slot ] ][ 3 ]) {
                                        anyHurt = true;
                                        break;
                                    }
                                }
                                if (anyHurt) {
                                    for (int unit = 0; unit < unitStats.length; unit++) {
                                        applyBuff(unitStats, unit, actionCode, 0);
                                    }

                                    removeItem(0, actionCode, 1);
                                    clampCursor(0);
                                } else {
                                    showMessage("无需使用");
                                    break;
                                }
                            } else if (actionCode == 4 || actionCode == 5 || actionCode == 6) {
                                if (findItemIndex(0, actionCode) == -1) {
                                    showMessage("此物品已用完");
                                    break;
                                }
                                if (unitStats[ game.partyIds[ choiceCount ] ][ 2 ] < unitStats[ game.partyIds[ choiceCount ] ][ 3 ]) {
                                    applyBuff(unitStats, game.partyIds[ choiceCount ], actionCode, 0);
                                    removeItem(0, actionCode, 1);
                                    clampCursor(0);
                                } else {
                                    showMessage("无需使用");
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // ESC key pressed
                    if (keyCode == KEY_GAME_RIGHT) {
                        clearRunFlag();
                        switch (confirmState) {
                            case 0:
                                startTransition();
                                break;

                            case 1:
                                if (subState == 0) {
                                    state = 111;
                                    updatePartyHpMp(0, 0);
                                } else if (subState == 1) {
                                    subState = 0;

                                    if (leadHiddenInMenu) {
                                        game.partyIds[ 0 ] = 2;
                                        leadHiddenInMenu = false;
                                    }
                                }

                                break;
                        }
                    } else if (keyCode == KEY_UP) {
                        if (itemLists[ bagTab ].size() > 0 && subState == 0) {
                            scrollUp(bagTab);
                            showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                        } else if (subState == 1 && choiceCount-- == 0) choiceCount = (byte) (game.partyIds.length - 1);
                    } else if (keyCode == KEY_DOWN) {
                        if (itemLists[ bagTab ].size() > 0 && subState == 0) {
                            scrollDown(bagTab);
                            showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                        } else if (subState == 1 && choiceCount++ == (game.partyIds.length - 1)) choiceCount = 0;
                    } else if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT) {
                        if (subState != 0) break;
                        if (bagTab == 0) {
                            bagTab = 1;
                        } else {
                            bagTab = 0;
                        }
                        scrollTop = 0;
                        selectedRow = 0;
                        listWindowRows = 3;

                        if (itemLists[ bagTab ].size() > 0)
                            showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                    }
                }
                break;

            case -75: // Choose the party member targeted by a spell or item
                clearRunFlag();

                if (isConfirmKey()) {
                    if (unitInfo[ activeUnit ][ 4 ] == 2) {
                        switch (unitInfo[ activeUnit ][ 9 ]) {
                            case 1:
                                // Ally targeting is checked by spell kind (unitInfo[unit][9]).
                                // Kind 1 needs a living target, kind 2 a living target below
                                // maximum HP, and kind 4 a fallen one.
                                if (unitStats[ focusedUnit ][ 0 ] <= 0) {
                                    showMessage("无法使用");
                                    break;
                                }
                                unitInfo[ activeUnit ][ 2 ] = focusedUnit;
                                activeUnit++;
                                while (activeUnit <= splitIndex - 1 && unitStats[ activeUnit ][ 0 ] <= 0)
                                    activeUnit++;
                                if (activeUnit <= splitIndex - 1) {
                                    startTransition();
                                } else {
                                    runBattleTurn();
                                }
                                break;
                            case 2:
                                if (unitStats[ focusedUnit ][ 0 ] <= 0) {
                                    showMessage("无法使用");
                                    break;
                                }
                                if (unitStats[ focusedUnit ][ 0 ] >= unitStats[ focusedUnit ][ 1 ]) {
                                    showMessage("无需加血");
                                    break;
                                }
                                unitInfo[ activeUnit ][ 2 ] = focusedUnit;
                                activeUnit++;
                                while (activeUnit <= splitIndex - 1 && unitStats[ activeUnit ][ 0 ] <= 0)
                                    activeUnit++;
                                if (activeUnit <= splitIndex - 1) {
                                    startTransition();
                                } else {
                                    runBattleTurn();
                                }
                                break;
                            case 4:
                                if (unitStats[ focusedUnit ][ 0 ] > 0) {
                                    showMessage("无法使用");
                                    break;
                                }
                                unitInfo[ activeUnit ][ 2 ] = focusedUnit;
                                activeUnit++;
                                while (activeUnit <= splitIndex - 1 && unitStats[ activeUnit ][ 0 ] <= 0)
                                    activeUnit++;
                                if (activeUnit <= splitIndex - 1) {
                                    startTransition();
                                } else {
                                    runBattleTurn();
                                }
                                break;
                        }
                    } else if (unitInfo[ activeUnit ][ 4 ] == 3) {
                        // Items 8 and 9 need a fallen target. Items 0 to 2 need a living target
                        // below maximum HP, and items 4 to 6 a living target below maximum mana.
                        // The item is spent only once one of these checks passes.
                        if (((unitInfo[ activeUnit ][ 5 ] == 8) || (unitInfo[ activeUnit ][ 5 ] == 9))
                                && (unitStats[ focusedUnit ][ 0 ] > 0)) {
                            showMessage("无需使用");
                        } else if (((unitInfo[ activeUnit ][ 5 ] == 0) || (unitInfo[ activeUnit ][ 5 ] == 1) || (unitInfo[ activeUnit ][ 5 ] == 2))
                                && ((unitStats[ focusedUnit ][ 0 ] <= 0)
                                || (unitStats[ focusedUnit ][ 0 ] >= unitStats[ focusedUnit ][ 1 ]))) {
                            showMessage("无法使用");
                        } else if (((unitInfo[ activeUnit ][ 5 ] == 4) || (unitInfo[ activeUnit ][ 5 ] == 5) || (unitInfo[ activeUnit ][ 5 ] == 6))
                                && ((unitStats[ focusedUnit ][ 0 ] <= 0)
                                || (unitStats[ focusedUnit ][ 2 ] >= unitStats[ focusedUnit ][ 3 ]))) {
                            showMessage("无法使用");
                        } else {
                            unitInfo[ activeUnit ][ 2 ] = focusedUnit;
                            removeItem(0, unitInfo[ activeUnit ][ 5 ], 1);
                            activeUnit++;
                            while (activeUnit <= splitIndex - 1 && unitStats[ activeUnit ][ 0 ] <= 0)
                                activeUnit++;
                            if (activeUnit <= splitIndex - 1) {
                                startTransition();
                            } else {
                                runBattleTurn();
                            }
                        }
                    }
                    break;
                }

                // UP selects previous unit
                if (keyCode == KEY_UP) {

                    if (focusedUnit != 0) {
                        focusedUnit--;
                    }
                }
                // DOWN selects next unit
                else if (keyCode == KEY_DOWN) {

                    // Ally targeting only moves within rows 0 to splitIndex - 1 and does not wrap.
                    if (focusedUnit != splitIndex - 1) {
                        focusedUnit++;
                    }
                } else if (keyCode == KEY_GAME_RIGHT)
                {
                    if (unitInfo[ activeUnit ][ 4 ] == 2) {
                        state = -80;
                        if (itemLists[ 3 ].size() > 0) showMagicInfo(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], unitInfo[ activeUnit ][ 0 ]);
                    } else if (unitInfo[ activeUnit ][ 4 ] == 3) {
                        state = -76;

                        if (itemLists[ bagTab ].size() > 0) {
                            showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                        }
                    }
                }
                break;

            case -72: // Choose an enemy as target
                if (isConfirmKey()) {
                    unitInfo[ activeUnit ][ 2 ] = this.targetCursorUnit;
                    activeUnit++;
                    while (activeUnit <= splitIndex - 1 && unitStats[ activeUnit ][ 0 ] <= 0)
                        activeUnit++;
                    if (activeUnit <= splitIndex - 1) {
                        // After one ally picks a target, the cursor resets to the first living
                        // enemy for the next ally.
                        this.targetCursorUnit = splitIndex;
                        while (true) {
                            if (unitStats[ this.targetCursorUnit ][ 0 ] > 0)
                                break;
                            this.targetCursorUnit++;
                        }
                        startTransition();
                    } else {
                        runBattleTurn();
                    }
                    clearRunFlag();
                    break;
                }
                // UP selects previous enemy
                if (keyCode == KEY_UP) {
                    clearRunFlag();
                    byte startUnit = this.targetCursorUnit;
                    // The cursor steps through slots until it finds a living enemy. It stops early
                    // when it comes back to where it started, so the loop ends even if every other
                    // enemy is down.
                    if (this.targetCursorUnit >= 0) {
                        selectPrevEnemy();
                        while (unitStats[ this.targetCursorUnit ][ 0 ] <= 0) {
                            selectPrevEnemy();
                            if (this.targetCursorUnit == startUnit)
                                break;
                        }
                    }
                    updateRelation();
                }
                // DOWN selects next enemy
                else if (keyCode == KEY_DOWN) {
                    clearRunFlag();
                    byte startUnit = this.targetCursorUnit;
                    if (this.targetCursorUnit >= 0) {
                        selectNextEnemy();
                        while (unitStats[ this.targetCursorUnit ][ 0 ] <= 0) {
                            selectNextEnemy();
                            if (this.targetCursorUnit == startUnit)
                                break;
                        }
                    }
                    updateRelation();
                } else if (keyCode == KEY_GAME_RIGHT)
                {
                    if (unitInfo[ activeUnit ][ 4 ] == 2) {
                        state = -80;
                        if (itemLists[ 3 ].size() > 0) showMagicInfo(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], unitInfo[ activeUnit ][ 0 ]);
                    } else startTransition();

                    clearRunFlag();
                }
                break;

            case -71: // Level-up messages after battle

                // Level-up messages move on only when subState is 1 and frameCounter has reached
                // 8. This lets each message finish showing before a key advances it.
                if (subState != 1) break;

                // Next level-up character
                if (choiceCount != levelUpList.length - 1
                        && frameCounter == 8) {
                    choiceCount++;
                    subState = 0;
                    frameCounter = 0;
                    // Party ids index levels directly here, so each id in levelUpList must be 0 or
                    // 1.
                    showMessage(game.dialogLabels[ levelUpList[ choiceCount ] ] + " 升到 " + levels[ levelUpList[ choiceCount ] ] + " 级");
                } else if (frameCounter == 8) {
                    if (rankUpList.length > 0) {
                        state = -23;
                        subState = 0;
                        choiceCount = 0;
                        showMessage(game.dialogLabels[ rankUpList[ choiceCount ] ] + "学到新法术");
                    } else {
                        updatePartyHpMp(0,1);
                        updatePartyHpMp(1, 0);
                        distributeSimple();

                        if (levelUpList.length > 0) {
                            state = -71;
                            frameCounter = 0;
                            choiceCount = 0;
                            subState = 0;
                            showMessage(game.dialogLabels[ levelUpList[ choiceCount ] ] + " 升到 " + levels[ levelUpList[ choiceCount ] ] + " 级");
                            break;
                        }
                        state = -41;
                        levelUpImage = null;
                        choiceCount = 0;
                        // Only half the battle silver is announced. For example, a silverReward of
                        // 301 shows 150.
                        showMessage("得到 " + silverReward / 2 + " 两银子");
                    }
                }
                break;

            case -70: // Move on to the next unit that still has to act

                if (delay == 0) {
                    // A non-zero enemyStats[unit][1][3] means this unit needs no choice, so the
                    // turn moves to the next living ally. Otherwise the input goes to handleOrbitKey.
                    if (enemyStats[ activeUnit ][ 1 ][ 3 ] != 0) {
                        activeUnit++;
                        while (true) {
                            if ((activeUnit <= splitIndex - 1)
                                    && (unitStats[ activeUnit ][ 0 ] <= 0)) {
                                activeUnit++;
                                continue;
                            }
                            break;
                        }
                        if (activeUnit > splitIndex - 1) runBattleTurn();
                        else {
                            this.targetCursorUnit = splitIndex;
                            // This needs at least one living enemy at or after splitIndex, or the
                            // scan runs past the end of unitStats.
                            while (unitStats[ this.targetCursorUnit ][ 0 ] <= 0) {
                                this.targetCursorUnit++;
                            }
                            startTransition();
                        }
                    } else handleOrbitKey();
                }
                clearRunFlag();
                break;

            case -69: // Return to the title menu once the timer reaches 260

                // Key 5 returns to the title only after frameCounter has reached 260. Earlier
                // presses are ignored.
                if (frameCounter >= 260 && keyCode == KEY_5) {
                    switchToMainMenu();
                    releaseResources();
                    canvas.menuImages = new Image[ 9 ];
                    for (int i = 0; i < canvas.menuImages.length; i++)
                        canvas.menuImages[ i ] = canvas.loadImage("/menu/" + i + ".png");
                    canvas.startMusic(0);
                    game.state = 0;
                    frameCounter = 0;
                }
                break;

            case -40: // Level-up messages after an offer

                if (subState == 1) {
                    if (actorIndex != levelUpList.length - 1 && frameCounter == 8) {
                        actorIndex++;
                        subState = 0;
                        frameCounter = 0;
                        // The lead is put back to id 2 only for the repaint, then hidden again.
                        // The map shows the real lead, while the level-up logic keeps using id 0.
                        if (leadHidden) game.partyIds[ 0 ] = 2;
                        game.paintMap(screen);

                        if (leadHidden) game.partyIds[ 0 ] = 0;
                        showMessage(game.dialogLabels[ levelUpList[ actorIndex ] ] + " 升到 " + levels[ levelUpList[ actorIndex ] ] + " 级");
                    } else if (frameCounter == 8) {

                        if (rankUpList.length > 0) {
                            state = -22;
                            subState = 0;
                            levelUpImage = null;
                            if (leadHidden) game.partyIds[ 0 ] = 2;

                            game.paintMap(screen);

                            if (leadHidden) game.partyIds[ 0 ] = 0;
                            choiceCount = 0;
                            showMessage(game.dialogLabels[ rankUpList[ choiceCount ] ] + "学到新法术");
                        } else if (firstRun == 0) {
                            state = -10;
                            levelUpImage = null;
                            if (levelUpList.length > 0) {
                                for (int i = 0; i < levelUpList.length; i++) {
                                    showCraftHint(levels[ levelUpList[ i ] ]);
                                }
                            }
                            updatePartyHpMp(1, 0);
                            levelUpList = null;
                            choiceCount = 0;
                        } else {
                            levelUpImage = null;
                            choiceCount = 0;
                            actionFlag = 12;
                            updatePartyHpMp(1, 0);
                            levelUpList = null;
                            state = -96;
                            offerPage = 0;
                            selectedRow = savedRow;
                            listWindowRows = 3;
                            subState = 1;
                            itemCount = 5;
                            // This ends the level-up flow for the offer, so the lead swapped out
                            // in the offer screen is restored here.
                            if (leadHidden) {
                                game.partyIds[ 0 ] = 2;
                                leadHidden = false;
                            }
                        }
                    }
                }

                break;

            case -26: // Choose an item for the equipment slot

                clearRunFlag();

                // ESC = back to the slot choice
                if (keyCode == KEY_GAME_RIGHT) {
                    state = -88;
                    levelUpImage = null;
                } else if (keyCode == KEY_DOWN) {
                    scrollDown(4);
                    updateEquipDescription(1);
                } else if (keyCode == KEY_UP) {
                    scrollUp(4);
                    updateEquipDescription(1);

                } else if (isConfirmKey()) {
                    actionCode = (byte) ((int[]) itemLists[ 4 ].elementAt(selectedRow))[ 0 ];
                    if (game.partyIds[ game.partySlot ] == 0 || game.partyIds[ game.partySlot ] == 2)
                        equipRow = 0;
                    else equipRow = 1;
                    // Entry 0 unequips the slot
                    if (actionCode == 0) {
                        if (equipSlots[ equipRow ][ choiceCount ] == 0) {
                            showMessage("无装备可卸载");
                            break;
                        }

                        // Items 32 and 33 each carry a bonus in equipBonus. It drops to 1 on
                        // removal and becomes 2 when equipped. Column 2 of each row mirrors column
                        // 0 after every change.
                        if (equipSlots[ equipRow ][ choiceCount ] == 32) {
                            equipBonus[ 0 ][ equipRow ] = 1;
                            equipBonus[ 0 ][ 2 ] = equipBonus[ 0 ][ 0 ];
                        } else if (equipSlots[ equipRow ][ choiceCount ] == 33) {
                            equipBonus[ 1 ][ equipRow ] = 1;
                            equipBonus[ 1 ][ 2 ] = equipBonus[ 1 ][ 0 ];
                        }

                        addItem(2, equipSlots[ equipRow ][ choiceCount ], 1);
                        equipSlots[ equipRow ][ choiceCount ] = 0;
                        state = -88;
                        levelUpImage = canvas.loadImage("/war/levelup.png");
                        computeEquipBonuses();
                        buildTable(0);
                        break;
                    }

                    // Slot 3 pages its description first, and the equip only happens on the key
                    // press that finishes the dialog. The early return also skips the trailing
                    // clearRunFlag check.
                    if (choiceCount == 3) {

                        game.dialog.advancePage();
                        if (!game.dialog.finished) return;

                    }
                    // Ids 0 and 2 take classes 0, 2 and 4, and id 1 takes classes 1, 3 and 5.
                    // Classes 6, 7 and 8 can be worn by anyone.
                    if (!(((game.partyIds[ game.partySlot ] == 0 || game.partyIds[ game.partySlot ] == 2)
                            && (equipClasses[ actionCode ] == 0 || equipClasses[ actionCode ] == 2
                            || equipClasses[ actionCode ] == 4))
                            || (game.partyIds[ game.partySlot ] == 1 && (equipClasses[ actionCode ] == 1
                            || equipClasses[ actionCode ] == 3 || equipClasses[ actionCode ] == 5)) ||
                            equipClasses[ actionCode ] == 6 || equipClasses[ actionCode ] == 7 ||
                            equipClasses[ actionCode ] == 8)) {

                        showMessage("不是" + game.dialogLabels[ game.partyIds[ game.partySlot ] ] + "装备 ");
                        break;
                    }

                    // Check level requirement
                    if (unitStats[ game.partyIds[ game.partySlot ] ][ 8 ] >= equipLevels[ actionCode ]) {
                        // Swap equipment - return old to inventory, equip new
                        if (equipSlots[ equipRow ][ choiceCount ] == 0) {
                            equipSlots[ equipRow ][ choiceCount ] = actionCode;
                            removeItem(2, actionCode, 1);
                            if (actionCode == 32) {
                                equipBonus[ 0 ][ equipRow ] = 2;
                                equipBonus[ 0 ][ 2 ] = equipBonus[ 0 ][ 0 ];
                            } else if (actionCode == 33) {
                                equipBonus[ 1 ][ equipRow ] = 2;
                                equipBonus[ 1 ][ 2 ] = equipBonus[ 1 ][ 0 ];
                            }
                        } else {
                            // When the piece being replaced is 32 or 33, its bonus drops to 1
                            // before the new item's own bonus is applied.
                            if (equipSlots[ equipRow ][ choiceCount ] == 32) {
                                equipBonus[ 0 ][ equipRow ] = 1;
                                equipBonus[ 0 ][ 2 ] = equipBonus[ 0 ][ 0 ];
                            } else if (equipSlots[ equipRow ][ choiceCount ] == 33) {
                                equipBonus[ 1 ][ equipRow ] = 1;
                                equipBonus[ 1 ][ 2 ] = equipBonus[ 1 ][ 0 ];
                            }

                            if (actionCode == 32) {
                                equipBonus[ 0 ][ equipRow ] = 2;
                                equipBonus[ 0 ][ 2 ] = equipBonus[ 0 ][ 0 ];
                            } else if (actionCode == 33) {
                                equipBonus[ 1 ][ equipRow ] = 2;
                                equipBonus[ 1 ][ 2 ] = equipBonus[ 1 ][ 0 ];
                            }
                            addItem(2, equipSlots[ equipRow ][ choiceCount ], 1);
                            equipSlots[ equipRow ][ choiceCount ] = actionCode;
                            removeItem(2, actionCode, 1);

                        }

                        state = -88;
                        levelUpImage = canvas.loadImage("/war/levelup.png");
                        computeEquipBonuses();
                        buildTable(0);
                    } else {
                        showMessage("等级不够不能装备 ");
                    }

                }
                break;

            case -23: // Learn new spell (after level up)

                if (isConfirmKey() && subState == 1) {
                    if (choiceCount != rankUpList.length - 1) {
                        choiceCount++;
                        subState = 0;
                        showMessage(game.dialogLabels[ rankUpList[ choiceCount ] ] + "学到新法术");
                    } else {
                        applyRankUpBonuses();
                        updatePartyHpMp(0,1);
                        updatePartyHpMp(1, 0);
                        distributeSimple();

                        if (levelUpList.length > 0) {
                            state = -71;
                            frameCounter = 0;
                            choiceCount = 0;
                            subState = 0;
                            showMessage(game.dialogLabels[ levelUpList[ choiceCount ] ] + " 升到 " + levels[ levelUpList[ choiceCount ] ] + " 级");
                        } else {
                            state = -41;
                            choiceCount = 0;
                            showMessage("得到 " + silverReward / 2 + " 两银子");
                        }
                    }
                }
                break;

            case -22: // Learn new spell (after an offer)

                if (isConfirmKey() && subState == 1) {
                    if (choiceCount != rankUpList.length - 1) {
                        choiceCount++;
                        subState = 0;
                        game.paintMap(screen);
                        showMessage(game.dialogLabels[ rankUpList[ choiceCount ] ] + "学到新法术");
                    } else if (firstRun == 0) {
                        applyRankUpBonuses();
                        state = -10;
                        if (levelUpList.length > 0) {
                            for (int i = 0; i < levelUpList.length; i++) {
                                showCraftHint(levels[ levelUpList[ i ] ]);
                            }
                        }
                        updatePartyHpMp(1, 0);
                        levelUpList = null;
                        choiceCount = 0;
                        levelUpImage = null;
                    } else {
                        applyRankUpBonuses();
                        levelUpImage = null;
                        choiceCount = 0;
                        updatePartyHpMp(1, 0);
                        levelUpList = null;
                        actionFlag = 12;
                        state = -96;
                        offerPage = 0;
                        selectedRow = savedRow;
                        listWindowRows = 3;
                        subState = 1;
                        itemCount = 5;
                    }
                }
                break;

            case -19: // Sub-menu opened from the main menu

                clearRunFlag();

                if (isConfirmKey()) {
                    // Row 0 starts a turn in modes 0 and 1 and opens the forge/sew list otherwise, row 1
                    // begins a round, and row 2 backs out. fromMainMenu decides whether backing
                    // out returns to the main menu with the cursor on the mode.
                    if (cursor == 0) {
                        if (mode == 0 || mode == 1) {
                            enterBuyScreen();
                        } else {
                            enterCraftScreen();
                        }
                        game.paintMap(screen);
                        System.gc();
                    } else if (cursor == 2) {
                        if (fromMainMenu == 1) {
                            fromMainMenu = 0;
                            state = -112;
                            cursor = mode;
                            game.paintMap(screen);
                            System.gc();
                        } else {
                            fromMainMenu = 0;
                            menuItems = null;
                            returnToMap();
                            System.gc();
                        }
                    } else if (cursor == 1) {
                        enterSellScreen();
                        game.paintMap(screen);
                        System.gc();
                    }
                    break;
                }

                // ESC key pressed
                if (keyCode == KEY_GAME_RIGHT) {
                    if (fromMainMenu == 1) {
                        fromMainMenu = 0;
                        state = -112;
                        cursor = mode;
                        game.paintMap(screen);
                        System.gc();
                    } else {
                        fromMainMenu = 0;
                        menuItems = null;
                        returnToMap();
                        System.gc();
                    }
                    break;
                }

                if (keyCode == KEY_UP) {
                    // The cursor wraps within the current menuItems list, so the list must be set
                    // before this state is entered.
                    if (cursor-- == 0) cursor = (byte) (menuItems.length - 1);
                } else if (keyCode == KEY_DOWN) {
                    if (cursor++ == (menuItems.length - 1)) cursor = 0;
                }
                break;

            case -10: // Map screen handles the key
                game.handleKey(keyCode);
                break;

            case 20: // Dialog pages before a battle
                if (subState == 1 || subState == 3) {
                    game.dialog.nextPage();
                    if (game.dialog.finished) {
                        // Each finished dialog page advances the pre-battle script one step. Step
                        // 1 aims the cursor at the first enemy. Steps 2 to 7 raise commandRingIndex and
                        // ringIconIndex by one each. Step 8 hands control to battle state -70.
                        switch (dialogIndex) {
                            case 0:
                                subState = 0;
                                ringIconIndex = 0;
                                dialogIndex = 1;
                                break;
                            case 1:
                                subState = 2;
                                dialogIndex = 2;
                                this.targetCursorUnit = splitIndex;
                                animPhase = getRelation();
                                animFrame = 0;
                                break;
                            case 2:
                                subState = 0;
                                dialogIndex = 3;
                                commandRingIndex = 1;
                                ringIconIndex = 1;
                                break;
                            case 3:
                                subState = 0;
                                dialogIndex = 4;
                                commandRingIndex = 2;
                                ringIconIndex = 2;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                subState = 0;
                                dialogIndex++;
                                commandRingIndex++;
                                ringIconIndex++;
                                break;
                            case 8:
                                state = -70;
                                commandRingIndex = 0;
                                ringIconIndex = 0;
                                break;
                        }
                    }
                }
                clearRunFlag();
                break;

            case 21: // Dialog before a battle
                game.dialog.nextPage();
                if (game.dialog.finished) {
                    state = -70;
                    bonusFlag = 2;
                    commandRingIndex = 0;
                    ringIconIndex = 0;
                }
                break;

            case 25: // Scrollable table view
                if (keyCode == KEY_GAME_RIGHT) {
                    state = -10;
                    // Closing drops every table buffer and the background image, and puts the tick
                    // rate back to 30.
                    boxRects = null;
                    iconRects = null;
                    drawTexts = null;
                    textPositions = null;
                    mapMarkers = null;
                    game.dialogDelay = 30;
                    markerImage = null;
                    game.popupFrames = null;
                    game.popupTimer = -1;
                    clearRunFlag();
                } else if (keyCode == KEY_RIGHT) {
                    // The right key lowers scrollX and the left key raises it, so the content
                    // moves opposite to the key. Each step is 4 pixels.
                    scrollX -= 4;
                } else if (keyCode == KEY_LEFT) {

                    scrollX += 4;
                } else if (keyCode == KEY_UP) {
                    scrollY += 4;
                } else if (keyCode == KEY_DOWN) {
                    scrollY -= 4;
                }
                break;

            case 40: // Exit confirmation
                clearRunFlag();

                if (isConfirmKey())
                {
                    // Choice 0 saves with loadMode 1 and reloads. Any other choice drops the map
                    // and reloads the nine title images before returning to the title.
                    if (menuIndex == 0) {
                        canvas.loadMode = 1;
                        canvas.stopMusic();
                        releaseResources();
                        canvas.startLoading();
                    } else {
                        state = 0;
                        menuItems = null;
                        switchToMainMenu();
                        releaseResources();
                        canvas.menuImages = new Image[ 9 ];
                        for (int i = 0; i < canvas.menuImages.length; i++)
                            canvas.menuImages[ i ] = canvas.loadImage("/menu/" + i + ".png");
                        canvas.startMusic(0);
                    }
                    break;
                }

                if (keyCode == KEY_UP) {
                    if (menuIndex != 0) menuIndex--;
                } else if (keyCode == KEY_DOWN) {
                    if (menuIndex != (menuItems.length - 1)) menuIndex++;
                }
                break;

            case 100: // Confirmation screen opened from the options menu
                clearRunFlag();

                if (subState == 0) {
                    if (isConfirmKey()) {
                        subState = 1;
                        game.paintMap(screen);
                        break;
                    }

                    if (keyCode == KEY_GAME_RIGHT) {
                        // choice 0 closes the screen and saves or restarts music as the options
                        // menu does. choice 1 opens the pay-to-restore state -126.
                        if (choice == 0) {
                            returnToMap();
                            effectPhase = 0;
                            cursor = 0;
                            frameCounter = 0;
                            subState = 0;
                            if (canvas.musicPlayer.volume == 0) {
                                canvas.stopMusic();
                            } else {
                                canvas.musicPlaying = true;
                                canvas.musicOn = true;
                                canvas.playMusic(game.mapMusic[ game.mapId ], true);
                            }
                        } else if (choice == 1) {
                            state = -126;
                            subState = 0;
                        }
                        finished = false;
                    }
                }
                break;

            case 110: // In-game options menu
                if (isConfirmKey()) {
                    switch (cursor) {
                        case 0:
                            initShop(state, 0, selectedRow, scrollTop, 0, 0, 5, 160, 6);
                            break;

                        case 1:
                            // This entry needs item 12 in list 0. The confirmation state 100 is
                            // opened only while one is held.
                            if (findItemIndex(0, 12) == -1) {
                                showMessage("幻忆丸已用完");
                                break;
                            }
                            game.paintMap(screen);
                            effectPhase = 0;
                            state = 100;
                            frameCounter = 0;
                            subState = 0;
                            choice = 0;
                            break;

                        case 2:
                            state = -112;
                            menuItems = null;
                            cursor = 0;
                            game.paintMap(screen);
                            break;


                        case 4:
                            canvas.state = 60;
                            canvas.openHelp(1);
                            break;
                        case 5:
                            cursor = 0;
                            state = 0;
                            menuItems = null;
                            switchToMainMenu();
                            canvas.menuImages = new Image[ 9 ];
                            for (int i = 0; i < canvas.menuImages.length; i++)
                                canvas.menuImages[ i ] = canvas.loadImage("/menu/" + i + ".png");
                            canvas.startMusic(0);
                            break;
                    }
                }

                // ESC = close the menu
                else if (keyCode == KEY_GAME_RIGHT) {
                    menuItems = null;
                    returnToMap();
                    // A volume of 0 only saves. Any other volume also restarts the current music
                    // track.
                    if (canvas.musicPlayer.volume == 0) {
                        canvas.stopMusic();
                    } else {
                        canvas.musicPlaying = true;
                        canvas.musicOn = true;
                        canvas.playMusic(game.mapMusic[ game.mapId ], true);
                    }
                    game.popupFrames = null;
                    game.popupTimer = -1;
                } else if (keyCode == KEY_UP) {
                    if (--cursor < 0) cursor = (byte) (menuItems.length - 1);
                } else if (keyCode == KEY_DOWN) {
                    if (++cursor > menuItems.length - 1) cursor = 0;
                }
                // LEFT key lowers the volume
                else if (keyCode == KEY_LEFT) {
                    if (cursor == 3 && canvas.musicPlayer.volume != 0) {
                        // The volume moves in steps of 30 from 0 to 90, and each step owns one
                        // flag. Volume 30 uses volumeBars[0], 60 uses [1] and 90 uses [2]. Lowering
                        // clears the flag of the current step before subtracting, so going from 60
                        // to 30 clears volumeBars[1].
                        canvas.volumeBars[ canvas.musicPlayer.volume / 30 - 1 ] = 0;
                        canvas.musicPlayer.volume -= 30;
                    }
                }
                // RIGHT key raises the volume
                else if (keyCode == KEY_RIGHT) {
                    if (cursor == 3 && canvas.musicPlayer.volume != 90) {
                        // Raising adds first and then sets the flag of the new step, so going from
                        // 30 to 60 sets volumeBars[1].
                        canvas.musicPlayer.volume += 30;
                        canvas.volumeBars[ canvas.musicPlayer.volume / 30 - 1 ] = 1;
                    }
                }
                clearRunFlag();
                break;

            case 111: // Party menu

                if (isConfirmKey()) {
                    clearRunFlag();
                    switch (cursor) {
                        case 0:
                            // Equipment
                            state = -88;
                            choiceCount = 0;
                            break;

                        case 1:
                            // Items
                            state = -76;
                            scrollTop = 0;
                            selectedRow = 0;
                            listWindowRows = 3;
                            bagTab = 0;
                            confirmState = 1;
                            if (itemLists[ bagTab ].size() > 0)
                                showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                            subState = 0;
                            break;

                        case 2:
                            // Spells
                            state = -80;
                            magicMode = 1;
                            rebuildMagicList(game.partyIds[ game.partySlot ]);
                            scrollTop = 0;
                            selectedRow = 0;
                            if (itemLists[ 3 ].size() > 0)
                                showMagicInfo(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], game.partyIds[ game.partySlot ]);
                            listWindowRows = 3;
                            subState = 0;
                            break;

                        default:
                            break;
                    }
                    break;
                }
                // ESC = close the menu
                if (keyCode == KEY_GAME_RIGHT) {
                    menuItems = null;
                    canvas.loadProgress = 0;
                    game.partyMode = 0;
                    game.partySlot = game.slotBackup;
                    returnToMap();
                    updatePartyHpMp(0, 0);
                    game.popupFrames = null;
                    game.popupTimer = -1;
                    clearRunFlag();
                } else if (keyCode == KEY_UP) {
                    clearRunFlag();
                    if (--cursor < 0) cursor = (byte) (menuItems.length - 1);
                } else if (keyCode == KEY_DOWN) {
                    clearRunFlag();
                    if (++cursor > menuItems.length - 1) cursor = 0;
                } else if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT) {
                    // Left and right toggle only between the first and the last party member.
                    if (game.partyIds.length > 1) {
                        if (game.partySlot != game.partyIds.length - 1)
                            game.partySlot = (byte) (game.partyIds.length - 1);
                        else game.partySlot = 0;
                    }
                    clearRunFlag();
                }

                break;
        }

        // Any confirm that falls through a state without clearing its run flag is cleared here.
        if (isConfirmKey()) {
            clearRunFlag();
        }
    }

    /**
     * Amounts are in hundreds: -3 takes 300 from gold and reports 300. Always returns 1.
     */
    byte adjustMoney(int amount) {
        if (amount >= 0) {
            gold += amount * 100;
            showMessage("获得现金" + (amount * 100));
        } else {
            gold += amount * 100;
            showMessage("失去现金" + (-amount * 100));
        }
        return 1;
    }

    /**
     * Compares against amount times ten, so 5 needs at least 50 gold.
     */
    boolean hasMoney(int amount) {
        return gold >= amount * 10;
    }

    /**
     * screenWidth is the full width: with 240 each 200-wide button starts at 20 and its text is
     * centered on 120.
     */
    void drawMenuButtons(int screenWidth, int startY, int rowHeight) {
        for (int row = 0; row < menuItems.length; ++row) {
            drawButton((screenWidth - 200) / 2, rowHeight * row + startY, 200, 24);
            screen.translate(0, -2);
            if (row == menuIndex) {
                drawOutlinedLabel(menuItems[row], screenWidth / 2, rowHeight * row + (startY - 1 + 6), 149853, 9830233, 1);
            } else {
                screen.setColor(149853);
            }

            // Runs for every row; after drawOutlinedLabel the current color is its fill color, so
            // the selected row is redrawn in that color.
            screen.drawString(menuItems[row], screenWidth / 2, startY - 1 + 6 + rowHeight * row, 17);
            screen.translate(0, 2);
        }

        drawPortraits(0);
    }

    void drawButton(int x, int y, int width, int height) {
        // The wrapper is built once, on first use, around the current screen.
        if (extGraphics == null) {
            extGraphics = GraphicsFactory.wrap(screen);
        }

        screen.setColor(10799585);
        screen.fillRect(x, y, width, height);
        screen.setColor(2111069);
        screen.drawRect(x, y, width - 1, height - 1);
        screen.setColor(0);
        screen.drawRect(x + 2, y + 2, width - 5, height - 5);
        screen.setColor(10799585);
        screen.drawRect(x + 1, y + 1, width - 3, height - 3);
        // one corner image, drawn with a different transform at each corner
        screen.drawImage(cornerImage, x, y + 15 + height - 24 - 0, 20);
        extGraphics.drawImage(cornerImage, x + width - 10, y + 15 + height - 24 - 0, 20, 2);
        extGraphics.drawImage(cornerImage, x, y, 20, 1);
        extGraphics.drawImage(cornerImage, x + width - 10, y, 20, 3);
    }

    void drawProgressBar(int x, int y, int value, int max, int width) {
        int barX = x + 14;
        int innerWidth = width - 1;

        for (int k = 0; k < bgColors.length; ++k) {
            screen.setColor(bgColors[k]);
            // Each barOffsets row holds {start x offset, y offset, end x offset} for one
            // horizontal line.
            screen.drawLine(barOffsets[k][0] + barX, barOffsets[k][1] + y, barX + innerWidth + barOffsets[k][2], barOffsets[k][1] + y);
        }

        // Computed before the value check, so max must never be 0. Example: value 30, max 100,
        // width 101 gives 30 pixels.
        int fillWidth = value * innerWidth / max;

        if (value > 0) {
            screen.setColor(16762967);
            // The fill spans rows 1 to 4, with rows 1 and 4 starting one pixel further in than
            // rows 2 and 3.
            screen.drawLine(barX + 2, y + 1, barX + fillWidth + 0, y + 1);
            screen.drawLine(barX + 1, y + 2, barX + fillWidth + 1, y + 2);
            screen.setColor(16736512);
            screen.drawLine(barX + 1, y + 3, barX + fillWidth + 1, y + 3);
            screen.drawLine(barX + 2, y + 4, fillWidth + barX + 0, y + 4);
        }
    }

    void drawGauge(int x, int y, int value, int max, int colorIndex, int length) {
        // max must be nonzero; the frame is length + 3 wide to enclose the two-line fill.
        int fillLength = value * length / max;

        screen.setColor(5650199);
        screen.fillRect(x - 1, y - 1, length + 3, 4);
        screen.setColor(barColors[colorIndex][0]);
        screen.drawLine(x, y, x + fillLength, y);
        screen.setColor(barColors[colorIndex][1]);
        screen.drawLine(x, y + 1, fillLength + x, y + 1);
    }

    void drawFillBar(int x, int y, int value, int max, int unusedA, int color, int length) {
        if (value > 0) {
            screen.setColor(color);
            // Only reached for a positive value, so a zero max with zero value draws nothing.
            int fillLength = value * length / max;
            screen.fillRoundRect(x + 1, y + 1, fillLength, 3, 2, 2);
        }
    }

    void initShop(int stateToRestore, int subStateToRestore, int rowToRestore, int scrollTopToRestore, int page, int row, int itemCountArg, int dialogWidth, int dialogLines) {
        // Stored as bytes, so values outside -128..127 wrap.
        savedState = (byte) stateToRestore;
        savedSubState = (byte) subStateToRestore;
        savedRow = (byte) rowToRestore;
        savedScrollTop = (byte) scrollTopToRestore;
        state = -96;
        initPurchaseItems();
        offerPage = page;
        selectedRow = row;
        listWindowRows = 3;
        subState = 0;

        // selectedRow must index offerTexts; slot 1 of that entry supplies the dialog text.
        game.dialog = new WrappedText(offerTexts[selectedRow][1], false, 3, dialogWidth, 226);
        game.dialog.setVisibleLines(dialogLines);
        itemCount = (byte) itemCountArg;
        scrollTop = 0;
    }

    public void drawDashedBar(int x, int y, int width, int height, int dashHeight, int dashCount, int step, int mode, int bgColor, int color) {
        // the background is only filled when the color carries an alpha byte
        if ((bgColor & 0xffffff << 24) != 0) {
            screen.setColor(bgColor);
            screen.fillRect(x, y, width, height);
        }

        screen.setColor(color);

        // Mode 1 stacks dashes downward from y, mode 2 upward from y + height; any other mode
        // draws only the background.
        if (mode == 1) {
            int gap = 1;

            for (int dashY = y; dashY < y + height; ) {
                screen.fillRect(x, dashY, width, dashHeight);
                dashY = dashY + dashHeight + gap;
                dashHeight -= step;

                // Each dash is step pixels shorter than the last; once it reaches zero the gap
                // widens by one while under the remaining dashCount, and dashes stay 1 pixel tall.
                if (dashHeight <= 0) {
                    if (gap < --dashCount) {
                        ++gap;
                    }

                    dashHeight = 1;
                }
            }
        } else if (mode == 2) {
            int gap = 1;

            for (int dashY = y + height; dashY > y; ) {
                screen.fillRect(x, dashY - dashHeight, width, dashHeight);
                dashY = dashY - dashHeight - gap;
                dashHeight -= step;

                if (dashHeight <= 0) {
                    if (gap < --dashCount) {
                        ++gap;
                    }

                    dashHeight = 1;
                }
            }
        }
    }

    void drawCraftRows(int side, int x, int y, int count, int first, int selected, byte[][] craftLists) {
        // On side 0 the last two entries of craftLists[0] are never listed.
        int margin = side == 0 ? 2 : 0;

        screen.setColor(0);

        for (byte row = (byte) first; row < first + count && row < craftLists[side].length - margin; ++row) {
            if (row == selected) {
                drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 17, 132, (row - first) * 20 + y + 160 - 145, 0);

                // craftRecipes[id][0] holds material item ids and craftRecipes[id][1] the required
                // count for each.
                for (int j = 0; j < craftRecipes[craftLists[side][selected]][0].length; ++j) {
                    screen.drawImage(itemIcons[1][craftRecipes[craftLists[side][selected]][0][j]], 40, j * 24 + 194 + 0, 36);
                    screen.drawString(itemNamesByKind[1][craftRecipes[craftLists[side][selected]][0][j]], 106, j * 24 + 172 + 3, 17);
                }

                // owned / required amount of each material, red when too few are owned
                for (int j = 0; j < craftRecipes[craftLists[side][selected]][0].length; ++j) {
                    int itemIndex = findItemIndex(1, craftRecipes[craftLists[side][selected]][0][j]);

                    if (itemIndex != -1 && ((int[]) itemLists[1].elementAt(itemIndex))[1] >= craftRecipes[craftLists[side][selected]][1][j]) {
                        screen.setColor(0);
                    } else {
                        screen.setColor(16711680);
                    }

                    if (itemIndex == -1) {
                        screen.drawString(new StringBuffer().append(String.valueOf(0)).append("  /  ").append(String.valueOf(craftRecipes[craftLists[side][selected]][1][j])).toString(), 200, j * 24 + 194 - 2, 40);
                    } else if (((int[]) itemLists[1].elementAt(itemIndex))[1] >= craftRecipes[craftLists[side][selected]][1][j]) {
                        screen.drawString(new StringBuffer().append(String.valueOf(((int[]) itemLists[1].elementAt(itemIndex))[1])).append("  /  ").append(String.valueOf(craftRecipes[craftLists[side][selected]][1][j])).toString(), 200, j * 24 + 194 - 2, 40);
                    } else if (((int[]) itemLists[1].elementAt(itemIndex))[1] < craftRecipes[craftLists[side][selected]][1][j]) {
                        screen.drawString(new StringBuffer().append(String.valueOf(((int[]) itemLists[1].elementAt(itemIndex))[1])).append("  /  ").append(String.valueOf(craftRecipes[craftLists[side][selected]][1][j])).toString(), 200, j * 24 + 194 - 2, 40);
                    }

                    screen.setColor(0);
                    // Repaints the required count in black at the same point and anchor as the
                    // full string above.
                    screen.drawString(String.valueOf(craftRecipes[craftLists[side][selected]][1][j]), 200, j * 24 + 194 - 2, 40);
                }
            }

            drawOutlinedLabel(itemNamesByKind[2][craftLists[side][row]], x, y + 5 + (row - first) * 20 + 2, 16777215, 0, 1);
            screen.drawString(new StringBuffer().append(String.valueOf(equipLevels[craftLists[side][row]])).append("级").toString(), 190, y + 26 + (row - first) * 20 - 3, 40);
            screen.drawImage(equipIcons[equipClasses[craftLists[side][row]]], 38, y + 2 + 24 + (row - first) * 20 - 1, 36);
        }

        // side 0 labels attack and side 1 defense, matching the column read from equipStats.
        String[] equipStatLabels = {"攻击力 :", "防御力 :"};

        screen.drawString(equipStatLabels[side], 76, 250, 36);
        // selected must be a valid index into craftLists[side] even when it is outside the visible rows.
        drawDigits(screen, 139, 238, String.valueOf(equipStats[craftLists[side][selected]][side]));
    }

    void drawShopRows(int side, int x, int y, int count, int first, int selected, String[][] names) {
        screen.setColor(0);

        // itemPrices[side] and itemIcons[side] must be at least as long as names[side].
        for (byte row = (byte) first; row < first + count && row < names[side].length; ++row) {
            if (row == selected) {
                drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 17, 132, (row - first) * 20 + y + 160 - 145, 0);
            }

            drawOutlinedLabel(names[side][row], x, y + 6 + (row - first) * 20, 16777215, 0, 1);
            screen.drawString(String.valueOf(itemPrices[side][row]), 190, y + 26 + (row - first) * 20 - 2, 40);
            screen.drawImage(itemIcons[side][row], 38, y + 2 + 24 + (row - first) * 20 - 1, 36);
        }
    }

    void drawShopMenu(int x, int y, int count, int first, int selected, String[][] offers, int total, int mode) {
        // Mode 0 draws the list, mode 1 only the selected entry's title, any other mode nothing.
        switch (mode) {
            case 0:
                drawOutlinedLabel("高级商城", 120, 7, 16777215, 0, 1);
                drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 9, 120, 160, 0);
                screen.setColor(0);
                int idx = (byte) first;
                for (byte row = (byte) first; row < first + count && row < total; row++) {
                    // entry 2 is never listed
                    if (idx == 2) {
                        ++idx;
                        idx = (byte) idx;
                    }
                    // selected is compared with the entry index, not the row: from first 0, rows
                    // 0..3 show entries 0, 1, 3, 4.
                    if (idx == selected) {
                        drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 17, 120, (row - first) * 26 + y + 160 - 146 - 8 + 0, 0);
                    }
                    drawOutlinedLabel(offers[idx][0], x, y + 5 + (row - first) * 26 - 8 + 0, 150624, 62975, 1);
                    idx = (byte) (idx + 1);
                }
                drawArrows(0, 118, 25, 118, 141);
                break;
            case 1:
                drawOutlinedLabel(offers[selected][0], 120, 10, 150624, 62975, 1);
                break;

            default:

                break;
        }
    }

    void drawOutlinedText(int outlineColor, int fillColor, String s, int x, int y, int anchor) {
        screen.setColor(outlineColor);
        // Four offset copies make the outline; the current color is left as fillColor.
        screen.drawString(s, x - 1, y, anchor);
        screen.drawString(s, x, y - 1, anchor);
        screen.drawString(s, x + 1, y, anchor);
        screen.drawString(s, x, y + 1, anchor);
        screen.setColor(fillColor);
        screen.drawString(s, x, y, anchor);
    }

    public void drawDigits(Graphics target, int x, int y, String s) {
        int offset = 0;
        for (int index = 0; index < s.length(); ++index) {
            char ch = s.charAt(index);
            if (ch >= '0' && ch <= '9') {
                int digit = Integer.parseInt(s.substring(index, index + 1));
                // Digit d is the 8x10 cell at x d*8 and '/' the cell at 80; any other character
                // leaves an 8-pixel blank.
                target.drawRegion(digitSprites, digit * 8, 0, 8, 10, 0, x + offset, y, 24);
            } else if (ch == '/') {
                target.drawRegion(digitSprites, 80, 0, 8, 10, 0, x + offset, y, 24);
            }
            offset = offset + 8;
        }
    }

    public void drawNumbers(Graphics target, int x, int y, String s, int sheet, int anchorIndex) {
        // anchorIndex picks one of these two anchors, so it must be 0 or 1.
        int[] anchors = {24, 40};
        int cellWidth = 11;
        int offset = 0;
        for (int i = 0; i < s.length(); ++i) {
            char character = s.charAt(i);
            if (character >= '0' && character <= '9') {
                int digit = Integer.parseInt(s.substring(i, i + 1));
                // Sheet 3 uses 13x18 cells; the others use 11x13.
                if (sheet == 3) {
                    target.drawRegion(numberSprites[sheet], digit * 13, 0, 13, 18, 0, x + offset, y, 20);
                } else {
                    target.drawRegion(numberSprites[sheet], digit * cellWidth, 0, cellWidth, 13, 0, x + offset, y, anchors[anchorIndex]);
                }
            } else if (character == '-') {
                // '-' is always the 8x9 cell at x 80 with anchor 20, whatever the sheet.
                target.drawRegion(numberSprites[sheet], 80, 0, 8, 9, 0, x + offset, y, 20);
            }

            if (sheet == 3) {
                offset = offset + 13;
            } else {
                offset = offset + 11;
            }
        }
    }

    void showMessage(String s) {
        // Resets both timers and clears scrolling and the level-up flag, so the message shows as
        // plain text.
        game.dialogDelay = 30;
        delay = 20;
        popupStep = 0;
        isLevelup = false;
        canvas.dialogText = s;
    }

    /**
     * Splits text into lines of the given width for one of four slots; other slot values are
     * ignored.
     */
    public void wrapToLineBuffer(String text, int width, int slot) {
        if (slot == 0) {
            lineBufferA = canvas.wrapText(text, width);
        } else if (slot == 1) {
            lineBufferB = canvas.wrapText(text, width);
        } else if (slot == 2) {
            lineBufferC = canvas.wrapText(text, width);
        } else if (slot == 3) {
            lineBufferD = canvas.wrapText(text, width);
        }
    }

    void drawOutlinedLabel(String s, int x, int y, int outlineColor, int fillColor, int anchor) {
        // anchor is an index into this table, so only 0 and 1 are valid.
        int[] anchors = {36, 17};
        screen.setColor(outlineColor);
        screen.drawString(s, x - 1, y, anchors[anchor]);
        screen.drawString(s, x + 1, y, anchors[anchor]);
        screen.drawString(s, x, y - 1, anchors[anchor]);
        screen.drawString(s, x, y + 1, anchors[anchor]);
        screen.setColor(fillColor);
        screen.drawString(s, x, y, anchors[anchor]);
    }

    public void drawLabel(String s, int x, int y, int charWidth, int height, int extra, int dy) {
        // The button is length * charWidth + 16 wide: "OK" at charWidth 12 gives 40, with the text
        // centered at x + 20.
        drawButton(x, y, s.length() * charWidth + 16, height + 8);
        screen.setColor(0);
        screen.drawString(s, (s.length() * charWidth + 16) / 2 + x, y + 4 + dy, 17);
    }

    public void drawTextBox(String[] lines, int y, int charWidth, int lineHeight, int screenWidth, int dy) {
        int maxLength = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].length() > maxLength) {
                maxLength = lines[i].length();
            }
        }
        // The box is centered on screenWidth / 2: 3 lines, longest 5 chars, charWidth 12 and
        // lineHeight 16 give 80 x 54. An empty array gives 20 x 6.
        drawButton(screenWidth / 2 - (maxLength * charWidth + 20) / 2, y, maxLength * charWidth + 20, lines.length * lineHeight + 6);
        screen.setColor(0);
        for (int i = 0; i < lines.length; ++i) {
            screen.drawString(lines[i], screenWidth / 2, y + 3 + lineHeight * i + dy + 0, 17);
        }
    }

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

                byte itemId = (byte)((int[])lists[listIndex].elementAt(row))[0];
                drawOutlinedLabel(names[itemId], x, y + 4 + 3 + (row - firstRow) * 20, 16777215, 0, 1);
                if (listIndex == 3) {
                    // With magicMode 0 the level row comes from the active unit, so activeUnit
                    // must not be -1 there. Otherwise the row comes from the game's current hero
                    // slot.
                    if (this.magicMode == 0) {
                        screen.drawString("" + this.spellLevels[this.unitInfo[this.activeUnit][0]][itemId] + " \u7ea7", 156, y + 4 + 3 + (row - firstRow) * 20, 0);
                    } else {
                        screen.drawString("" + this.spellLevels[this.game.partyIds[this.game.partySlot]][itemId] + " \u7ea7", 156, y + 4 + 3 + (row - firstRow) * 20, 0);
                    }
                } else if (listIndex == 0 || listIndex == 1) {
                    screen.setColor(0);
                    screen.drawString("" + ((int[])lists[listIndex].elementAt(row))[1], 178, y + 1 + 27 + (row - firstRow) * 20 - 5, 40);
                    screen.drawImage(this.itemIcons[listIndex][itemId], 58, y + 2 + 24 + (row - firstRow) * 20 - 1, 36);
                } else if (listIndex == 4) {
                    // Id 0 in list 4 is drawn with its name only, without a count or icon.
                    if (itemId != 0) {
                        screen.setColor(0);
                        screen.drawString("" + ((int[])lists[listIndex].elementAt(row))[1], 178, y + 1 + 27 + (row - firstRow) * 20 - 3, 40);
                        screen.drawImage(this.equipIcons[this.equipClasses[itemId]], 58, y + 2 + 24 + (row - firstRow) * 20 - 1, 36);
                    }
                }
            }
        } else if (listIndex == 5 || listIndex == 6) {
            screen.drawString(emptyText, 120, 158, 17);
        } else {
            screen.drawString(emptyText, 120, 112, 17);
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

                byte itemId = (byte)((int[])lists[listIndex].elementAt(row))[0];
                drawOutlinedLabel(names[listIndex][itemId], x, y + 5 + (row - firstRow) * 20 + 2 + 0, 16777215, 0, 1);
                // The shown figure is a quarter of the grid value, for example 100 shows 25.
                screen.drawString("" + this.itemPrices[listIndex][itemId] / 4, 190, y + 28 + (row - firstRow) * 20 - 3, 40);
                if (listIndex == 0 || listIndex == 1) {
                    screen.drawImage(this.itemIcons[listIndex][itemId], 38, y + 2 + 24 + (row - firstRow) * 20 - 2, 36);
                } else if (listIndex == 2) {
                    screen.drawImage(this.equipIcons[this.equipClasses[itemId]], 38, y + 2 + 24 + (row - firstRow) * 20 - 2, 36);
                }
            }

            // Items, materials and the equipment ids 31..33 show the dialog panel instead of equipment stats
            if (listIndex == 0 || listIndex == 1 || listIndex == 2 && (((int[])this.itemLists[2].elementAt(this.selectedRow))[0] == 31
                    || ((int[])this.itemLists[2].elementAt(this.selectedRow))[0] == 32 || ((int[])this.itemLists[2].elementAt(this.selectedRow))[0] == 33)) {
                this.game.dialog.paint(screen);
            } else {
                this.drawOutlinedLabel("\u9002\u7528\u4e8e", 39, 188, 150624, 62975, 0);
                this.drawOutlinedLabel("\u653b\u51fb\u529b", 39, 208, 150624, 62975, 0);
                this.drawOutlinedLabel("\u9632\u5fa1\u529b", 39, 228, 150624, 62975, 0);
                String[] ownerNames = new String[]{" \u5a9a \u513f ", " \u6768 \u8f76 "};
                byte owner = 0;
                // Equipment types 1, 3 and 5 map to owner 1, and every other type maps to owner 0.
                if (this.equipClasses[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]] != 0
                        && this.equipClasses[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]] != 2
                        && this.equipClasses[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]] != 4) {
                    if (this.equipClasses[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]] != 1
                            && this.equipClasses[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]] != 3
                            && this.equipClasses[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]] != 5) {
                        owner = 0;
                    } else {
                        owner = 1;
                    }
                } else {
                    owner = 0;
                }

                screen.setColor(0);
                screen.drawString(ownerNames[owner], 104, 187, 36);
                screen.drawString("" + this.equipLevels[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]] + " \u7ea7", 196, 187, 40);
                // Ids above 10 show equipStats[id][1] on the lower line, and ids up to 10 show
                // equipStats[id][0] on the upper line.
                if (((int[])this.itemLists[2].elementAt(this.selectedRow))[0] > 10) {
                    drawDigits(screen, 134, 213, String.valueOf(this.equipStats[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]][1]));
                } else {
                    drawDigits(screen, 134, 195, String.valueOf(this.equipStats[((int[])this.itemLists[2].elementAt(this.selectedRow))[0]][0]));
                }
            }
        } else {
            // listIndex must be 0..2 here to index categoryNames.
            screen.drawString("\u6ca1\u6709\u4efb\u4f55" + categoryNames[listIndex], 120, 120, 17);
        }

    }

    // Reads a '#'-separated list of numbers from the given record into values
    void loadShortArray(short[] values, int recordId) {
        try {
            int offset = 0;
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] data = this.recordStore.getRecord(recordId);
            this.recordStore.closeRecordStore();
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
                    this.effectTicksLeft = (byte)(script[cursor[0]][1] * 2);
                } else {
                    this.effectTicksLeft = (byte)script[cursor[0]][1];
                }

                this.effectActive = true;
                ++cursor[0];
            } else if (cursor[0] < script.length && script[cursor[0]][0] == 5 && !this.scriptedMode) {
                // unitInfo[u][10] selects the target mode: 0 is the single target unitInfo[u][2],
                // and 1 is every unit listed in aliveIndices. Hit units get state 3 and their
                // sprite slot unitInfo[t][3] is reset to frame 0.
                if (this.unitInfo[this.currentUnit][10] == 0) {
                    if (this.unitInfo[this.unitInfo[this.currentUnit][2]][1] != 3) {
                        SpriteData.spriteCursors[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                        this.unitInfo[this.unitInfo[this.currentUnit][2]][1] = 3;
                        this.attackPending = true;
                        SpriteData.spriteCursors[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                    }
                } else if (this.unitInfo[this.currentUnit][10] == 1) {
                    int index;
                    if (this.currentUnit < this.splitIndex) {
                        for (index = 0; index < this.aliveIndices.length; ++index) {
                            if (this.unitInfo[this.aliveIndices[index]][1] != 3) {
                                SpriteData.spriteCursors[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                                this.unitInfo[this.aliveIndices[index]][1] = 3;
                                this.attackPending = true;
                                SpriteData.spriteCursors[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                            }
                        }
                    } else {
                        for (index = 0; index < this.aliveIndices.length; ++index) {
                            if (this.unitInfo[this.aliveIndices[index]][1] != 3) {
                                SpriteData.spriteCursors[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                                this.unitInfo[this.aliveIndices[index]][1] = 3;
                                this.attackPending = true;
                                SpriteData.spriteCursors[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                            }
                        }
                    }
                }

                ++cursor[0];
            } else if (cursor[0] < script.length && script[cursor[0]][0] == 6 && !this.scriptedMode) {
                this.frameCounter = 0;
                this.delayActive = true;
                this.attackReady = false;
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
                                SpriteData.spriteCursors[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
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
                    this.effectTicksLeft = (byte)(script[cursor[0]][1] * 2);
                } else {
                    this.effectTicksLeft = (byte)script[cursor[0]][1];
                }

                this.effectActive = true;
                ++cursor[0];
            }

            if (action[1] == 1 && cursor[0] < script.length && script[cursor[0]][0] == 5) {
                if (this.unitInfo[this.unitInfo[this.currentUnit][2]][1] != 3) {
                    SpriteData.spriteCursors[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
                    this.unitInfo[this.unitInfo[this.currentUnit][2]][1] = 3;
                    SpriteData.spriteCursors[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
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
                        // Other units below splitIndex pay manaCostTable[kind][level - 1]. The level
                        // is taken from spellLevels, so it must be at least 1 for this index to
                        // be valid.
                        this.unitStats[this.currentUnit][2] -= this.manaCostTable[this.unitInfo[this.currentUnit][6]][this.spellLevels[this.unitInfo[this.currentUnit][0]][this.unitInfo[this.currentUnit][6]] - 1];
                    }

                    if (this.unitStats[this.currentUnit][2] <= 0) {
                        this.unitStats[this.currentUnit][2] = 0;
                    }

                    // action[8] selects the magicCursors slot that is reset to frame 0.
                    SpriteData.magicCursors[0][action[8]][0] = 0;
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
                    // State -51 is the only branch that also calls tickStatusEffects on each defeated unit.
                    // Units at 0 or below get state 5.
                    if (this.state == -51) {
                        for (int index = 0; index < this.aliveIndices.length; ++index) {
                            if (this.unitStats[this.aliveIndices[index]][0] <= 0) {
                                this.tickStatusEffects(0, this.aliveIndices[index]);
                                this.unitInfo[this.aliveIndices[index]][1] = 5;
                                SpriteData.spriteCursors[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                            }
                        }

                        this.state = -93;
                    } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == 1) {
                        for (int index = 0; index < this.aliveIndices.length; ++index) {
                            if (this.unitStats[this.aliveIndices[index]][0] <= 0) {
                                this.unitInfo[this.aliveIndices[index]][1] = 5;
                                SpriteData.spriteCursors[0][this.unitInfo[this.aliveIndices[index]][3]][0] = 0;
                            }
                        }

                        this.state = -93;
                    } else {
                        // Single-target case: the target is set to state 5 without checking its
                        // value.
                        this.unitInfo[this.unitInfo[this.currentUnit][2]][1] = 5;
                        SpriteData.spriteCursors[0][this.unitInfo[this.unitInfo[this.currentUnit][2]][3]][0] = 0;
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
                    data[targetIndex][0] += (data[targetIndex][1] * recoveryPercents[buffType]) / 100 + 100;
                    if (data[targetIndex][0] > data[targetIndex][1]) {
                        data[targetIndex][0] = data[targetIndex][1];
                    }
                }
                if (mode == 1) {
                    // The recorded amount is the uncapped one. It goes in the column named by
                    // unitInfo of the acting unit, not in targetIndex.
                    damageDealt[currentUnit][unitInfo[currentUnit][2]] = (data[targetIndex][1] * recoveryPercents[buffType]) / 100 + 100;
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
                    data[targetIndex][2] += (data[targetIndex][3] * recoveryPercents[buffType]) / 100 + 100;
                    if (data[targetIndex][2] > data[targetIndex][3]) {
                        data[targetIndex][2] = data[targetIndex][3];
                    }
                }
                if (mode == 1) {
                    damageDealt[currentUnit][unitInfo[currentUnit][2]] = (data[targetIndex][3] * recoveryPercents[buffType]) / 100 + 100;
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
                    data[targetIndex][0] += (recoveryPercents[buffType] * data[targetIndex][1]) / 100;
                    if (data[targetIndex][0] > data[targetIndex][1]) {
                        data[targetIndex][0] = data[targetIndex][1];
                    }
                }
                if (mode == 1) {
                    damageDealt[currentUnit][unitInfo[currentUnit][2]] = (recoveryPercents[buffType] * data[targetIndex][1]) / 100;
                }
                // These resets apply whatever column 0 held.
                unitInfo[targetIndex][1] = 0;
                unitInfo[targetIndex][4] = 6;
                SpriteData.spriteCursors[0][unitInfo[targetIndex][3]][0] = 0;
                break;
            case 10:
                if (data[targetIndex][0] > 0) {
                    data[targetIndex][0] += (recoveryPercents[buffType] * data[targetIndex][1]) / 100;
                    data[targetIndex][2] += (recoveryPercents[buffType] * data[targetIndex][3]) / 100;
                    if (mode == 1) {
                        damageDealt[currentUnit][targetIndex] = (data[targetIndex][1] *
                                recoveryPercents[buffType]) / 100;
                        deltaValues[targetIndex] = (data[targetIndex][3] * recoveryPercents[buffType]) / 100;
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
                if (saveSlotStore != null) {
                    saveSlotStore.closeRecordStore();
                    saveSlotStore = null;
                }
            } else {
                if (saveSlotStore == null) {
                    saveSlotStore = RecordStore.openRecordStore("liaozhai", true);
                }

                // 记录库为空时先建好全部记录
                if (saveSlotStore.getNumRecords() == 0) {
                    byte[] saveBuffer1 = new byte[164];
                    byte[] saveBuffer2 = new byte[328];
                    byte[] saveBuffer3 = new byte[20];
                    saveBuffer1[0] = -1;

                    for (; i < 92; ++i) {
                        if (i == 7) {
                            saveSlotStore.addRecord(saveBuffer2, 0, saveBuffer2.length);
                        } else if (i < 9) {
                            saveSlotStore.addRecord(saveBuffer1, 0, saveBuffer1.length);
                        } else {
                            saveSlotStore.addRecord(saveBuffer3, 0, saveBuffer3.length);
                        }
                    }
                }

                if (mode != 0) {
                    if (mode == 1) {
                        byte[] record = saveSlotStore.getRecord(slotIndex);
                        saveSlotStore.closeRecordStore();
                        saveSlotStore = null;
                        result = record;
                    } else if (mode == 2) {
                        // saveData must be non-null, and its whole length is written.
                        saveSlotStore.setRecord(slotIndex, saveData, 0, saveData.length);
                        saveSlotStore.closeRecordStore();
                        saveSlotStore = null;
                    } else if (mode == 3) {
                        // Modes 3 and 5 still open the store, and may fill it above, before
                        // closing and deleting it.
                        if (saveSlotStore != null) {
                            saveSlotStore.closeRecordStore();
                            saveSlotStore = null;
                        }

                        RecordStore.deleteRecordStore("liaozhai");
                    } else if (mode == 5) {
                        if (saveSlotStore != null) {
                            saveSlotStore.closeRecordStore();
                            saveSlotStore = null;
                        }

                        RecordStore.deleteRecordStore("liaozhai");
                        RecordStore.deleteRecordStore("dazhuang");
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
    public int[] getPixels(Image sprite) {
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int[] rgbData = new int[width * height];

        sprite.getRGB(rgbData, 0, width, 0, 0, width, height);
        return rgbData;
    }

    /**
     * 从图中按区域切出多个子图
     *
     * @param sprite 源图
     * @param regions 区域数组，每个区域四个参数
     * @return 切出的子图数组
     */
    Image[] buildSprites(Image sprite, short[][] regions) {
        int regionCount = regions.length;
        Image[] result = new Image[regionCount];

        // Each region passes its four values and a final 0 to cropImage. After the first failure
        // the loop stops, and the remaining entries stay null.
        for (int i = 0; i < regionCount; ++i) {
            try {
                result[i] = this.cropImage(sprite, regions[i][0], regions[i][1], regions[i][2], regions[i][3], 0);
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
                this.unitRaceGroups = this.readByteArray(data);
                this.baseStats = this.readByteMatrix(data);
                this.unitElements = this.readByteArray(data);
                this.expPerEnemyLevel = this.readShortArray(data);
                this.silverPerEnemyLevel = this.readShortArray(data);
                this.expToNextLevel = this.readIntArray(data);
                this.effectFrames = this.readShortMatrix(data);
                this.effectParts = this.readShortCube(data);
                this.nameList = this.readStringArray(data);
                break;
            }
            case 1: {
                byte[] data = this.readResource("magic/magic");
                this.readPos = 0;
                this.enemySkills = this.readShortCube(data);
                this.skillTable = this.readByteCube4(data);
                this.heroSpellLists = this.readByteMatrix(data);
                this.skillTargets = this.readByteArray(data);
                this.byteB = this.readByteArray(data);
                this.manaCostTable = this.readShortMatrix(data);
                this.spellPowerTable = this.readShortMatrix(data);
                this.spellDescParts = this.readStringMatrix(data);
                this.magicNames = this.readStringArray(data);
                break;
            }
            case 2: {
                byte[] data = this.readResource("item/item");
                this.readPos = 0;
                this.craftRecipes = this.readByteCube3(data);
                this.craftItems = this.readByteMatrix(data);
                this.itemPrices = this.readIntMatrix(data);
                this.itemNamesByKind = this.readStringMatrix(data);
                this.itemDescsByKind = this.readStringMatrix(data);
                break;
            }
            case 3: {
                byte[] data = this.readResource("zhuangbei/zhuangbei");
                this.readPos = 0;
                equipClasses = this.readByteArray(data);
                equipLevels = this.readByteArray(data);
                byteF = this.readByteArray(data);
                equipStats = this.readIntMatrix(data);
                break;
            }
        }
    }

    String getMaterialName(int index) {
        return this.itemNamesByKind[1][index];
    }

    /**
     * Indexes 0 to 13 map to group 0, and 14 to 24 map to group 1 entries 0 to 10. Indexes from 25
     * up map to group 2 starting at entry 1, so 30 gives group 2 entry 6. Each lookup also calls
     * addItem with field 4 of the current NPC.
     */
    String grantItemByIndex(int index) {
        String text;
        if (index < 14) {
            this.addItem(0, index, this.game.treasureBoxes[this.game.targetIndex][4]);
            text = this.itemNamesByKind[0][index];
        } else if (index >= 14 && index <= 24) {
            this.addItem(1, index - 14, this.game.treasureBoxes[this.game.targetIndex][4]);
            text = this.itemNamesByKind[1][index - 14];
        } else {
            this.addItem(2, index - 24, this.game.treasureBoxes[this.game.targetIndex][4]);
            text = this.itemNamesByKind[2][index - 24];
        }

        return text;
    }

    byte[] loadDataPack(int index) {
        return this.readResourceEntry("4", index);
    }

    void drawTitle(int y) {
        // This draws only in state -10 after locationNames is loaded, and the text is chosen by the
        // current map id.
        if (this.state == -10 && this.locationNames != null) {
            this.drawButton(0, y + 0, 90, 25);
            GameCore.screen.setColor(150624);
            GameCore.screen.drawString(this.locationNames[this.game.mapId], 46, y + 5, 17);
        }
    }

    void drawPortraits(int side) {
        // Side 0 draws both portraits, 1 draws only the left one and 2 only the right one. Other
        // values draw nothing.
        switch(side) {
            case 0:
                GameCore.screen.drawImage(this.canvas.interfaceImages[0], 0, 303, 20);
                GameCore.screen.drawImage(this.canvas.interfaceImages[1], 240, 303, 24);
                break;
            case 1:
                GameCore.screen.drawImage(this.canvas.interfaceImages[0], 0, 303, 20);
                break;
            case 2:
                GameCore.screen.drawImage(this.canvas.interfaceImages[1], 240, 303, 24);
                break;
        }
    }

    void drawStatusPanel(int unitIndex) {
        // Index 2 shows unit 0's stats.
        if (unitIndex == 2) {
            unitIndex = 0;
        }

        GameCore.screen.setColor(6948);

        for(int i = 0; i < 5; ++i) {
            // Labels go at y = 43, 63, 83, 103 and 123 for rows 0 to 4.
            GameCore.screen.drawString(this.statLabels[i], 134, i * 20 + 40 + 3, 20);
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
    Vector readVectorRecord(int recordId) {
        Vector entries = new Vector();

        try {
            this.recordStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.recordStore.getRecord(recordId);
            this.recordStore.closeRecordStore();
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
    void drawBuffIcons(int unitIndex) {
        if (this.enemyStats[unitIndex][1][0] != 0) {
            this.drawImageAt(this.buffImages[0], 158, 276, 17);
        }

        if (this.enemyStats[unitIndex][1][1] != 0) {
            this.drawImageAt(this.buffImages[1], 176, 282, 17);
        }

        if (this.enemyStats[unitIndex][1][3] != 0) {
            this.drawImageAt(this.buffImages[3], 158, 302, 17);
        }

        if (this.enemyStats[unitIndex][1][4] != 0) {
            this.drawImageAt(this.buffImages[4], 176, 302, 17);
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
            SpriteData.spriteRects[index] = this.readShortMatrix(data);
            SpriteData.spriteFrames[index] = this.readShortCube(data);
            SpriteData.spriteAnims[index] = this.readShortCube(data);
            SpriteData.images[index] = this.canvas.loadImage("/war/mon.png");
        }

    }

    void drawBadge(int index) {
        // Only unit type 1 maps to flag 1 and the first image, while types 0 and 2 use the second.
        // The index argument does not affect the result.
        if (this.iconIndex[this.game.partyIds[this.game.partySlot]] == 1) {
            GameCore.screen.drawImage(this.images[0], 190, 98, 20);
        } else {
            GameCore.screen.drawImage(this.images[1], 190, 98, 20);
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
        this.drawBuffIcons(unitIndex);
    }
		
	void buildTable(int id) {
		switch(id){
			case 0:
			{
				// Each unitStats row holds: 0 current HP, 1 max HP, 2 current MP, 3 max MP, 4
				// attack, 5 defense, 6 race id, 7 always zero, 8 level.
				unitStats=new int[3][9];
				// Only rows 0 and 1 are computed here. Row 2 is filled from row 0 after the loop.
				for(int i=0;i<unitStats.length-1;i++){
					//生命
					unitStats[i][1]=(levels[i]+1)*50*baseStats[i][0]/10+bonusPoints[i][2];
					unitStats[i][0]=unitStats[i][1];
					//魔力
					unitStats[i][3]=(levels[i]+1)*30*baseStats[i][2]/10+bonusPoints[i][3];
					unitStats[i][2]=unitStats[i][3];
					//攻擊=(等級*10+40)*種族攻擊值/10+加點
					unitStats[i][4]=(levels[i]*10+40)*baseStats[i][4]/10+bonusPoints[i][0];
					//防禦=(等級*2+20)*種族防禦值/10+加點
					unitStats[i][5]=(levels[i]*2+20)*baseStats[i][5]/10+bonusPoints[i][1]; 
					//種族編號
					unitStats[i][6]=unitElements[i];
					unitStats[i][7]=0;
					//人物等級
					unitStats[i][8]=levels[i];
					//目前生命與魔力
					unitStats[i][0]=partyHpMana[i][0];
					unitStats[i][2]=partyHpMana[i][1];
					if(unitStats[i][0]>unitStats[i][1])
						unitStats[i][0]=unitStats[i][1];	
				}	
				//第三個單位沿用第一個單位的數值
				unitStats[2][1]=unitStats[0][1];
				unitStats[2][0]=unitStats[0][0];
				unitStats[2][3]=unitStats[0][3];
				unitStats[2][2]=unitStats[0][2];
				unitStats[2][4]=unitStats[0][4];
				unitStats[2][5]=unitStats[0][5];
				unitStats[2][6]=unitElements[2];
				unitStats[2][7]=0;
				unitStats[2][8]=unitStats[0][8];
				break;	
			}
		    case 1:
				// Hero rows come first, in partyIds order. Villager rows fill the rest, up to
				// unitCount.
				unitStats=new int[unitCount][9];
				for(int i=0;i<game.partyIds.length;i++){
					//生命
					unitStats[i][1]=(levels[game.partyIds[i]]+1)*50*baseStats[game.partyIds[i]][0]/10+bonusPoints[game.partyIds[i]][2];
					unitStats[i][0]=unitStats[i][1];
					//魔力
					unitStats[i][3]=(levels[game.partyIds[i]]+1)*30*baseStats[game.partyIds[i]][2]/10+bonusPoints[game.partyIds[i]][3];
					unitStats[i][2]=unitStats[i][3];
					//攻擊=(等級*10+40)*種族攻擊值/10+加點
					unitStats[i][4]=(levels[game.partyIds[i]]*10+40)*baseStats[game.partyIds[i]][4]/10+bonusPoints[game.partyIds[i]][0];
					//防禦=(等級*2+20)*種族防禦值/10+加點
					unitStats[i][5]=(levels[game.partyIds[i]]*2+20)*baseStats[game.partyIds[i]][5]/10+bonusPoints[game.partyIds[i]][1]; 
					//種族編號
					if(game.partyIds[i] == 2){
						unitStats[i][6]=unitElements[2];
					}else{
						unitStats[i][6]=unitElements[game.partyIds[i]];
					}
					unitStats[i][7]=0;
					//人物等級
					unitStats[i][8]=levels[game.partyIds[i]];
					//目前生命與魔力
					unitStats[i][0]=partyHpMana[game.partyIds[i]][0];
					unitStats[i][2]=partyHpMana[game.partyIds[i]][1];
				}
				//Creates and inits all leftover (villager) units
				for(int i=game.partyIds.length;i<unitCount;i++){
					// unitRaceGroups picks the race row of baseStats, where 0, 1 and 2 mean rows 2, 3
					// and 4. Any other value leaves the row all zeros.
					if(unitRaceGroups[unitInfo[i][0]]==0){
						//生命
						unitStats[i][1]=(villagerLevels[i]+1)*50*baseStats[2][0]/10;
						unitStats[i][0]=unitStats[i][1];
						//魔力
						unitStats[i][3]=(villagerLevels[i]+1)*30*baseStats[2][2]/10;
						unitStats[i][2]=unitStats[i][3];
						//攻擊=(等級*10+40)*種族攻擊值/10
						unitStats[i][4]=(villagerLevels[i]*10+40)*baseStats[2][4]/10;
						//防禦=(等級*2+20)*種族防禦值/10
						unitStats[i][5]=(villagerLevels[i]*2+20)*baseStats[2][5]/10;
						//種族編號
						unitStats[i][6]=unitElements[unitInfo[i][0]];
						unitStats[i][7]=0;
						//人物等級
						unitStats[i][8]=villagerLevels[i];
					}else if(unitRaceGroups[unitInfo[i][0]]==1){
						//生命
						unitStats[i][1]=(villagerLevels[i]+1)*50*baseStats[3][0]/10;
						unitStats[i][0]=unitStats[i][1];
						//魔力
						unitStats[i][3]=(villagerLevels[i]+1)*30*baseStats[3][2]/10;
						unitStats[i][2]=unitStats[i][3];
						//攻擊=(等級*10+40)*種族攻擊值/10
						unitStats[i][4]=(villagerLevels[i]*10+40)*baseStats[3][4]/10;
						//防禦=(等級*2+20)*種族防禦值/10
						unitStats[i][5]=(villagerLevels[i]*2+20)*baseStats[3][5]/10;
						//種族編號
						unitStats[i][6]=unitElements[unitInfo[i][0]];
						unitStats[i][7]=0;
						//人物等級
						unitStats[i][8]=villagerLevels[i];
					}else if(unitRaceGroups[unitInfo[i][0]]==2){
						//生命
						unitStats[i][1]=(villagerLevels[i]+1)*50*baseStats[4][0]/10;
						unitStats[i][0]=unitStats[i][1];
						//魔力
						unitStats[i][3]=(villagerLevels[i]+1)*30*baseStats[4][2]/10;
						unitStats[i][2]=unitStats[i][3];
						//攻擊=(等級*10+40)*種族攻擊值/10
						unitStats[i][4]=(villagerLevels[i]*10+40)*baseStats[4][4]/10;
						//防禦=(等級*2+20)*種族防禦值/10
						unitStats[i][5]=(villagerLevels[i]*2+20)*baseStats[4][5]/10;
						//種族編號
						unitStats[i][6]=unitElements[unitInfo[i][0]];
						unitStats[i][7]=0;
						//人物等級
						unitStats[i][8]=villagerLevels[i];
					}
				}
				
				pendingExp=0;
				silverReward=0;

				byte minHeroLv = 0; 

				if(game.partyIds.length>1){
					if(unitStats[0][8]>=unitStats[1][8])
							minHeroLv =(byte) unitStats[0][8];
					else
							minHeroLv =(byte) unitStats[1][8];
					}else{
						minHeroLv =(byte) unitStats[0][8];
					}
				
				// A unit five or more levels below unit 0 adds only 5% of its expPerEnemyLevel entry.
				// For example, 200 becomes 200*5/100 = 10. The levels index expPerEnemyLevel and
				// silverPerEnemyLevel directly, so those tables must cover every level in use.
				for(int i=splitIndex;i< unitStats.length;i++){
					if(unitStats[0][8]-unitStats[i][8]< 5){
						pendingExp+=expPerEnemyLevel[unitStats[i][8]];
					}else{
						pendingExp+=expPerEnemyLevel[unitStats[i][8]]*5/100;
					}
					silverReward+=silverPerEnemyLevel[unitStats[i][8]];
			}	

		}
	}
	void applyChoice(int option ) {
		// Slot 6 keeps the raw choice. Slots 9 and 8 are derived from it below.
		unitInfo[activeUnit][6] = (byte)option;
		switch(option){																																											//選項改變數值
			case 0:
				// For choices 0, 1, 3 and 4, a spellLevels value of exactly 5 selects a different
				// slot-9 value.
				if(spellLevels[game.partyIds[activeUnit]][option]!=5)
					unitInfo[activeUnit][9] = 0;
				else
					unitInfo[activeUnit][9] = 3;
				unitInfo[activeUnit][8]=0;
				break;
			case 1:
				if(spellLevels[game.partyIds[activeUnit]][option]!=5)
					unitInfo[activeUnit][9] = 1;
				else
					unitInfo[activeUnit][9] = 4;
				unitInfo[activeUnit][8]=0;
				break;
			case 2:
				unitInfo[activeUnit][9]=2;
				unitInfo[activeUnit][8]=0;
				break;
			case 3:
				if(spellLevels[game.partyIds[activeUnit]][option]!=5)
					unitInfo[activeUnit][9]=0;
				else
					unitInfo[activeUnit][9] = 2;
				unitInfo[activeUnit][8] = 2;
				break; 
			case 4:
				if(spellLevels[game.partyIds[activeUnit]][option]!=5)
					unitInfo[activeUnit][9]=1;
				else
					unitInfo[activeUnit][9] = 3;
				unitInfo[activeUnit][8] = 2;
				break;   
			case 5:
				unitInfo[activeUnit][9]=0;
				unitInfo[activeUnit][8]=1;
				break;   
			case 6:
				unitInfo[activeUnit][9]=1;
				unitInfo[activeUnit][8]=1;
				break;
			case 7:
				unitInfo[activeUnit][9] = 2;
				unitInfo[activeUnit][8] = 1;
				break;
			case 8:
				unitInfo[activeUnit][9] = 3;
				unitInfo[activeUnit][8] = 1;
				break;
			case 9:
				unitInfo[activeUnit][9] = 4;
				unitInfo[activeUnit][8] = 1;
				break;
		}
	}
	void rebuildMagicList(int heroId ){
		itemLists[3].removeAllElements();
				for(int i=0;i < heroSpellLists[heroId].length;i++){
					if(spellLevels[heroId][heroSpellLists[heroId][i]]>0){
						addItem(3,heroSpellLists[heroId][i], 1);
					}
				}	
	}
	void loadQuestTexts(int mode ) {
		if(mode == 0) {
			byte[] data = readResource("renwu/zhuxianrenwu");
			// readPos must be reset first, because the two string arrays are read one after the
			// other from the start of the data.
			readPos = 0;
			questTitles = readStringArray(data);
			questTexts = readStringArray(data);
		} else if(mode == 1) {
			byte[] data = readResource("renwu/fenzhirenwu");
			readPos = 0;
			questTitles = readStringArray(data);
			questTexts = readStringArray(data);
		}
	}
	void updateEquipDescription(int n ) {
		if(n== 0 ){
			if(itemLists[2].size()>0){
				// Ids 31 to 33 map to specialEquipTexts[1][0..2]. setVisibleLines is only reached
				// for those ids, after their dialog has been created.
				if(mode == 2 && ((int[])itemLists[2].elementAt(selectedRow))[0]==31)
					game.dialog = new WrappedText(specialEquipTexts[1][0], false, 40, 162, 152);
				if(mode == 2 && ((int[])itemLists[2].elementAt(selectedRow))[0]==32)
					game.dialog = new WrappedText(specialEquipTexts[1][1], false, 40, 162, 152);
				if(mode == 2 && ((int[])itemLists[2].elementAt(selectedRow))[0]==33)
					game.dialog = new WrappedText(specialEquipTexts[1][2], false, 40, 162, 152);
				if(mode == 2 && (((int[])itemLists[2].elementAt(selectedRow))[0]>30&&((int[])itemLists[2].elementAt(selectedRow))[0]<34))
					game.dialog.setVisibleLines(3);
			}
		}else {
			// Heroes 0 and 2 share equipment row 0, and all others use row 1. drawEquippedNames uses the
			// same split.
			if(game.partyIds[game.partySlot]==0 || game.partyIds[game.partySlot]==2)
				equipRow = 0;
			else
				equipRow = 1;
			if(choiceCount == 3) {
				if(((int[])itemLists[4].elementAt(selectedRow))[0]==31) {
					game.dialog = new WrappedText(specialEquipTexts[1][0], false, 40, 162, 152);
				}
				if(((int[])itemLists[4].elementAt(selectedRow))[0]==32)
					game.dialog = new WrappedText(specialEquipTexts[1][1], false, 40, 162, 152);
				if(((int[])itemLists[4].elementAt(selectedRow))[0]==33)
					game.dialog = new WrappedText(specialEquipTexts[1][2], false, 40, 162, 152);
				// Id 0 is the leading entry added by rebuildEquipChoiceList. With it selected, the
				// description of the item already in the slot is shown.
				if(((int[])itemLists[4].elementAt(selectedRow))[0]==0&& equipSlots[equipRow][choiceCount] ==31)
					game.dialog = new WrappedText(specialEquipTexts[0][0], false, 40, 162, 152);
				if(((int[])itemLists[4].elementAt(selectedRow))[0]==0&& equipSlots[equipRow][choiceCount]==32)
					game.dialog = new WrappedText(specialEquipTexts[0][1], false, 40, 162, 152);
				if(((int[])itemLists[4].elementAt(selectedRow))[0]==0&& equipSlots[equipRow][choiceCount] ==33)
					game.dialog = new WrappedText(specialEquipTexts[0][2], false, 40, 162, 152);
				if(((int[])itemLists[4].elementAt(selectedRow))[0]==0&& equipSlots[equipRow][choiceCount] !=0)
					game.dialog.setVisibleLines(3);
			}
		}	
	}
	void rebuildEquipChoiceList(int category ) {
		itemLists[4].removeAllElements();
		// List 4 always starts with an id-0 entry, then gets the list-2 items whose equipClasses category
		// equals category.
		addItem(4, 0, 1);
		if(itemLists[2].size()>0){
			for(int i =0 ;i<itemLists[2].size();i++){
			if(equipClasses[(byte)((int[])itemLists[2].elementAt(i))[0]]==category )
					addItem(4, (byte)((int[])itemLists[2].elementAt(i))[0], (byte)((int[])itemLists[2].elementAt(i))[1]);
					}
		}
	}
	void drawEquippedNames(int unitIndex ) {
		screen.setColor(0x322006);
		for(int i=0;i<4;i++){
			if(unitIndex == 0 || unitIndex == 2){
				if(equipSlots[0][i]!=0)			
					screen.drawString(itemNamesByKind[2][equipSlots[0][i]], 148, i*19 + 174+2, 17);	
			}else{
				if(equipSlots[1][i]!=0)			
					screen.drawString(itemNamesByKind[2][equipSlots[1][i]], 148, i*19 + 174+2, 17);	
			}

		}
	}
	void scrollUp(int listIndex ) {
			if(selectedRow>0) {
				--selectedRow;	
			} else {
				// On wrap from the top, the cursor goes to the last entry and the window shows the
				// last `listWindowRows` rows. An empty list gives 0 for both.
				selectedRow = (byte)(itemLists[listIndex].size()-1>=0?itemLists[listIndex].size()-1:0);
				scrollTop = (byte)(itemLists[listIndex].size()>=listWindowRows?itemLists[listIndex].size()-listWindowRows:0);
			}
			if(selectedRow < scrollTop) {
				scrollTop = selectedRow;
			}
	}
	void scrollDown(int listIndex ) {
		if(selectedRow < itemLists[listIndex].size()-1) {
			++selectedRow;
		} else {
			selectedRow = 0;
			scrollTop = 0;
		}
		// This keeps the cursor inside a window of `listWindowRows` rows. With 4 listWindowRows and row 5
		// selected, scrollTop becomes 2.
		if(selectedRow >= listWindowRows+scrollTop) {
			scrollTop = selectedRow-listWindowRows+1;
		}	
	}
	void prevItem(int listIndex ) {
		// The post-decrement tests the old value, so only stepping up from row 0 wraps to the end.
		if(selectedRow--==0) {
			selectedRow = (byte)(itemNamesByKind[listIndex].length-1);
			scrollTop = (byte)(itemNamesByKind[listIndex].length<listWindowRows?0:itemNamesByKind[listIndex].length-listWindowRows);
		}
		if(selectedRow < scrollTop) {
			scrollTop = selectedRow;
		}
		//顯示說明
		showText(selectedRow,mode,1);
	}
	void nextItem(int listIndex ) {
		// The post-increment tests the old value, so only stepping past the last row wraps to 0.
		if(selectedRow++==itemNamesByKind[listIndex].length-1) {
			selectedRow = 0;
			scrollTop = 0;
		}
		if(selectedRow >= listWindowRows+scrollTop) {
			scrollTop = selectedRow-listWindowRows+1;
		}
		//顯示說明
		showText(selectedRow,mode,1);
	}
	void clampCursor(int listIndex ) {
		// An empty list first gives -1, which the next check raises to 0.
		if(selectedRow>itemLists[listIndex].size()-1)
			selectedRow = itemLists[listIndex].size()-1;
		if(selectedRow < 0)
			selectedRow = 0;
		else if(selectedRow < scrollTop) {
			scrollTop = selectedRow;
		}
	}
	void setSleepMillis(int millis ) {
		canvas.sleepMillis = millis;
	}
	public void setItemCount(int listIndex , int itemId , int count)	{
		// Negative ids are ignored.
		if(itemId<0)
			return;
		int index = findItemIndex(listIndex, itemId);
		if(index==-1) {
			itemLists[listIndex].addElement(new int[]{itemId, count});	
		} else {
			((int[])itemLists[listIndex].elementAt(index))[1] = count;
		}	
	}
	void drawBar(int leftX, int y , int current, int max, int width) {
		int x = leftX+14;
		for(int i=0;i<bgColors.length;i++) {
			screen.setColor(bgColors[i]);
			// barOffsets needs at least as many rows as bgColors, which has 13.
			int startDx = barOffsets[i][0];
			int dy = barOffsets[i][1];
			int endDx = barOffsets[i][2];
			screen.drawLine(x+startDx, y+dy, x+width-1+endDx, y+dy);
		}
		// For example, current 50, max 100 and width 41 give a length of 50*40/100 = 20. A max of
		// 0 throws ArithmeticException.
		int length = (current*(width-1))/max;
		// At zero or below, only the background is drawn.
		if(current>0) {
			screen.setColor(0xfff9);
			screen.drawLine(x+2, y+1, x+0+length, y+1);
			screen.drawLine(x+1, y+2, x+1+length, y+2);
			screen.setColor(0x7ba9ff);
			screen.drawLine(x+1, y+3, x+1+length, y+3);
			screen.drawLine(x+2, y+4, x+0+length, y+4);
		}
	}
	void drawGauge2(int leftX, int y, int current, int max, int colorPair, int barLength) {
		// For example, 30*40/60 = 20 pixels. colorPair picks the colour pair in barColors and must be
		// 0 or 1.
		int length = (current * barLength) / max;

		screen.setColor(0x24C60);
		screen.fillRect(leftX -1 , y + 0, barLength + 3, 4);
		screen.setColor(barColors[colorPair][0]);
		screen.drawLine(leftX, y + 1, leftX + length, y + 1); //上部
		screen.setColor(barColors[colorPair][1]);
		screen.drawLine(leftX, y + 2, length + leftX, y + 2); //下部
	}

    // Paints the screen for the current state.
    public void paint(Graphics surface) {
        // paint changes state as well as drawing it: actionFlag, game.popupTimer, game.paused,
        // game.partyIds, subState, equipRow, active and frameCounter are all written below.
        // Each call therefore moves those timers one step, and calling paint an extra time (or
        // skipping one) speeds up or slows the effects that depend on them.
        screen = surface;
        // extGraphics is static and is used directly by several states below, so it has to wrap
        // this frame's surface before the switch runs.
        extGraphics = GraphicsFactory.wrap(surface);
        // scanCount is written at fixed checkpoints (1, 2, then 9996 to 9998). The last value left
        // in it shows how far the most recent paint got.
        canvas.scanCount = 1;
        if (effectActive && effectType == 1) {
            // Shakes the whole frame while effect type 1 runs. Odd phases shift by one pixel on
            // both axes and even phases by none. Phase 3 gives (1, 1). A negative phase would give
            // -1, because Java's % keeps the sign. The shift is not undone within paint, so
            // everything drawn after it moves too.
            surface.translate(effectTicksLeft % 2, effectTicksLeft % 2);
        }
        canvas.scanCount = 2;

        switch (state) {
            case -126: {
                game.paintMap(surface);
                String[] prompts = {"\u786e\u5b9a\u8981\u6062\u590d\u5417\uff1f", "\u5168\u90e8\u4eba\u5df2\u6062\u590d",
                        "\u60a8\u7684\u94f6\u5b50\u4e0d\u591f"};
                drawButton(8, 110, 224, 24);
                surface.setColor(0);
                // prompts has three entries, so subState must be 0 to 2 here.
                surface.drawString(prompts[subState], 120, 113, 17);
                if (subState == 0) {
                    drawPortraits(0);
                } else if (subState == 1 || subState == 2) {
                    drawPortraits(1);
                }
                break;
            }

            case -121: {
                String[] titles = {"\u8d2d\u4e70\u9053\u5177", "\u8d2d\u4e70\u6750\u6599"};
                game.paintMap(surface);
                surface.setColor(10799585);
                surface.fillRect(30, 58, 180, 194);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 18, 120, 160, 0);
                surface.setColor(0);
                surface.drawString(titles[mode], 120, 54 + 10, 17);
                surface.drawString("\u5df2\u6709 " + String.valueOf(getItemCount(mode, selectedRow)) + " \u4e2a", 119, 235, 20);
                surface.drawImage(backgroundImage, 38, 249, 36);
                drawDigits(surface, 70, 238, String.valueOf(gold));
                drawShopRows(mode, 114, 86, listWindowRows, scrollTop, selectedRow, itemNamesByKind);
                game.dialog.paint(surface);
                drawArrows(0, 120, 78, 120, 156);

                switch (subState) {
                    case 1:
                        drawButton(30, 120, 180, 26);
                        surface.setColor(0);
                        surface.drawString("\u8d2d\u4e70  " + choiceCount + "  \u4e2a", 120, 126, 17);
                        drawArrows(1, 46, 127, 194, 127);
                        break;

                    case 2:
                        drawButton(30, 120 - 15, 180, 40);
                        surface.setColor(0);
                        // The total is the unit price times the chosen count. A price of 30 with
                        // choiceCount 4 shows 120. itemPrices[mode] must have an entry for
                        // selectedRow.
                        surface.drawString("\u603b\u5171\u82b1\u8d39 " + (itemPrices[mode][selectedRow] * choiceCount) + " \u4e24", 120, 126 - 16, 17);
                        surface.drawString("\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f", 120, 126, 17);
                        break;

                    case 3:
                        drawButton(20, 126 - 6, 200, 26);
                        surface.setColor(0);
                        surface.drawString("\u8d2d\u4e70\u4e86 " + choiceCount + " \u4e2a " + itemNamesByKind[mode][selectedRow], 120, 126, 17);
                        break;

                    default:
                        break;
                }

                drawPortraits(0);
                break;
            }

            case -119: {
                String[] titles = {"\u8d29\u5356\u9053\u5177", "\u8d29\u5356\u6750\u6599", "\u8d29\u5356\u88c5\u5907",
                        "\u8d29\u5356\u88c5\u5907"};
                // The map is painted only on the first frame after active is set. Later frames
                // draw the panel over what is already on screen.
                if (active) {
                    game.paintMap(surface);
                    active = false;
                }
                surface.setColor(10799585);
                surface.fillRect(30, 58, 180, 194);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 18, 120, 160, 0);
                surface.setColor(0);
                surface.drawString(titles[mode], 120, 54 + 10, 17);
                drawArrows(1, 54, 65, 186, 65);
                surface.drawImage(backgroundImage, 38, 249, 36);
                drawDigits(surface, 70, 238, String.valueOf(gold));

                // The stock count is read only when the list is non-empty. Sub-steps 2 and 3 and
                // the list drawing read element selectedRow directly, so they rely on the list
                // holding that row.
                if (itemLists[mode].size() > 0) {
                    surface.drawString("\u8fd8\u6709 " + ((int[]) itemLists[mode].elementAt(selectedRow))[1] + " \u4e2a", 119, 235, 20);
                    drawArrows(0, 120, 78, 120, 156);
                }

                drawEquipList(itemLists, mode, 114, 86, listWindowRows, scrollTop, selectedRow, itemNamesByKind);

                switch (subState) {
                    case 1:
                        drawButton(30, 120, 180, 26);
                        surface.setColor(0);
                        surface.drawString("\u8981\u5356  " + choiceCount + "  \u4e2a", 120, 126, 17);
                        drawArrows(1, 46, 127, 194, 127);
                        break;
                    case 2:
                        drawButton(30, 120 - 15, 180, 40);
                        surface.setColor(0);
                        // The sell value is a quarter of the price, floored per item before
                        // multiplying by the count. A price of 30 sells at 7 each, so 3 items give
                        // 21, not 22.
                        surface.drawString("\u603b\u5171\u5f97\u5230 " + (itemPrices[mode][((int[]) itemLists[mode].elementAt(selectedRow))[0]] / 4 * choiceCount) + " \u4e24", 120, 126 - 16, 17);
                        surface.drawString("\u786e\u5b9a\u8981\u5356\u5417\uff1f", 120, 126, 17);
                        break;
                    case 3:
                        drawButton(30, 120, 180, 26);
                        surface.setColor(0);
                        surface.drawString("\u5356\u4e86 " + choiceCount + " \u4e2a " + itemNamesByKind[mode][((int[]) itemLists[mode].elementAt(selectedRow))[0]], 120, 126, 17);
                        break;
                    default:
                        break;
                }
                drawPortraits(0);
                break;
            }

            case -112: {
                surface.setColor(10799585);
                surface.fillRect(60, 104, 120, 116);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 24, 120, 160, 0);
                String[] commands = {"\u8d2d \u4e70 \u9053 \u5177", "\u8d2d \u4e70 \u6750 \u6599",
                        "\u6253 \u9020 \u6b66 \u5668", "\u7f1d \u5236 \u9632 \u5177"};

                for (int i = 0; i < commands.length; i++) {
                    if (i == cursor) {
                        surface.setColor(13627640);
                    } else {
                        surface.setColor(8427182);
                    }

                    surface.fillRoundRect(80, i * 19 + 125, 78, 16, 2, 2);
                    if (i == cursor) {
                        surface.setColor(150624);
                    } else {
                        surface.setColor(6948);
                    }

                    surface.drawString(commands[i], 120, i * 19 + 125 + 0, 17);
                }

                drawPortraits(0);
                break;
            }

            case -96:
                surface.setColor(10799585);
                surface.fillRect(0, 0, WIDTH, HEIGHT);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 25, 120, 160, 0);
                drawShopMenu(120, 58, listWindowRows, scrollTop, selectedRow, offerTexts, itemCount, offerPage);
                // Below 3000 the amount is shown divided by 10 with integer division, so 2995
                // shows 299. From 3000 upward a fixed label replaces it.
                if (energy < 3000) {
                    drawOutlinedLabel("\u5df2\u6d88\u8d39 " + energy / 10 + " \u89d2", 120, 298, 150624, 62975, 1);
                } else {
                    drawOutlinedLabel("\u5df2\u6d88\u8d39\u6ee130\u5143", 120, 298, 150624, 62975, 1);
                }
                game.dialog.paint(surface);
                // actionFlag 1 and 2 draw no command labels, so no key hints show while a
                // purchase is in progress.
                if (actionFlag == 3) {
                    drawSoftKeyLabels(2, 0);
                } else if (actionFlag != 1 && actionFlag != 2) {
                    // The last dialog page is reached when firstLine plus visibleLines covers totalLines.
                    // Only then do the end-of-text labels appear, and they differ when row 0 is
                    // selected.
                    if (game.dialog.firstLine + game.dialog.visibleLines >= game.dialog.totalLines) {
                        if (selectedRow == 0) {
                            drawSoftKeyLabels(0, 3);
                        } else {
                            drawSoftKeyLabels(0, 0);
                        }
                    } else {
                        drawSoftKeyLabels(0, 1);
                    }
                }
                if (subState == 1) {
                    if (actionFlag > -1) {
                        // actionFlag picks the text box by range. 0 asks to confirm; 1 and 2
                        // show the in-progress box; 3 shows the failure box; 4 to 14 and 24 to 33
                        // share one success box; 15 has its own box; 16 to 22 have another; 40 to
                        // 48 have a third. Values 23, 34 to 39 and 49 upward draw no box at all.
                        if (actionFlag == 0) {
                            drawTextBox(new String[]{"\u786e\u8ba4\u8d2d\u4e70\uff1f"}, 100, 16, 16, WIDTH, 0);
                        } else if (actionFlag != 1 && actionFlag != 2) {
                            if (actionFlag == 3) {
                                drawTextBox(new String[]{"\u8d2d\u4e70\u5931\u8d25\uff01"}, 120, 16, 16, WIDTH, 0);
                            } else if (actionFlag > 3 && actionFlag < 15 || actionFlag > 23 && actionFlag < 34) {
                                drawTextBox(new String[]{"\u8d2d\u4e70\u5df2\u6210\u529f\uff01"}, 120, 16, 16, WIDTH, 0);
                                if (actionFlag > 23 && actionFlag < 34) {
                                    // The box stays up only while actionFlag is counted up
                                    // here, one step per paint. From 24 it shows for ten frames
                                    // and stops at 34, which draws nothing and is not advanced
                                    // further.
                                    actionFlag++;
                                }
                            } else if (actionFlag == 15) {
                                drawTextBox(new String[]{"\u4fdd\u5b58\u6e38\u620f\u3002"}, 120, 16, 16, WIDTH, 0);
                            } else if (actionFlag < 23) {
                                drawTextBox(new String[]{"\u4fdd\u5b58\u6210\u529f\u3002"}, 120, 16, 16, WIDTH, 0);
                                // The same timer for the 16 to 22 range. Entering at 16 keeps the
                                // box up for seven frames, until actionFlag reaches 23, which
                                // matches no branch.
                                actionFlag++;
                            } else if (actionFlag > 39 && actionFlag < 49) {
                                drawTextBox(new String[]{"\u606d\u559c\u60a8\u83b7\u5f97\u795e\u5175\u5229\u5668"}, 120, 16,
                                        16, WIDTH, 0);
                                if (actionFlag > 39 && actionFlag < 49) {
                                    // Counts 40 up to 49, which keeps this box up for nine frames
                                    // before it disappears.
                                    actionFlag++;
                                }
                            }
                        } else {
                            drawTextBox(new String[]{"\u8d2d\u4e70\u4e2d..."}, 120, 16, 16, WIDTH, 0);
                        }
                    }
                }
                break;

            case -93:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                // A unit below splitIndex gets its own icon and panel. Any other unit shows the
                // panel of its target, unitInfo[currentUnit][2], but only if that target is itself
                // below splitIndex. The break inside the branch leaves the whole switch.
                if (currentUnit < splitIndex) {
                    // Type 1 icons are drawn 7 pixels further left than the others.
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                    break;
                }
                if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                break;

            case -92:
                surface.setColor(8938299);
                surface.fillRect(34, 60, 172, 202);
                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 2, 120, 160, 0);
                drawDigits(surface, 115, 71, String.valueOf(gold));
                switch (subState) {
                    case 0:
                        for (int i = 0; i < cells.length; i++) {
                            drawShortFrames(surface, backdropImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
                        }

                        // While delay is nonzero the prompt and cell contents are held back.
                        if (delay == 0) {
                            drawButton(38, 120, 164, 24);
                            surface.setColor(0);
                            surface.drawString("\u5f00\u59cb\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                            drawPortraits(0);
                        }
                        break;
                    case 1:
                        if (delay == 0) {
                            for (int i = 0; i < cells.length; i++) {
                                if (cells[i][1] == 1) {
                                    drawShortFrames(surface, backdropImage, boardFrames, boardParts, 4, cells[i][2], cells[i][3], 0);
                                }
                                // Cells are drawn raised by betIndex pixels.
                                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3] - betIndex, 0);
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < cells.length; i++) {
                            drawShortFrames(surface, backdropImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
                        }
                        break;
                    case 3:
                        for (int i = 0; i < cells.length; i++) {
                            drawShortFrames(surface, backdropImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
                        }
                        if (delay == 0) {
                            // The finger points at cell bonusCoins, 6 pixels right of and 16
                            // pixels above its stored position.
                            surface.drawImage(fingerImage, cells[bonusCoins][2] + 6, cells[bonusCoins][3] - 16, 17);
                        }
                        break;
                    case 4:
                        for (int i = 0; i < cells.length; i++) {
                            if (cells[i][1] == 1) {
                                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 4, cells[i][2], cells[i][3], 0);
                            }
                            // The cell at bonusCoins is left out here, so only its highlight
                            // shows.
                            if (i != bonusCoins) {
                                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
                            }
                        }
                        break;
                    case 6:
                        for (int i = 0; i < cells.length; i++) {
                            drawShortFrames(surface, backdropImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
                        }
                        drawButton(36, 120, 168, 24);
                        surface.setColor(0);
                        surface.drawString("\u7ee7\u7eed\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                        drawPortraits(0);
                        break;
                    default:
                        break;
                }
                break;

            case -91: {
                surface.setColor(8938299);
                surface.fillRect(4, 6, 232, 308);
                // bonusCoins acts as a horizontal scroll here. It is subtracted from every x on
                // the track, so raising it moves the whole scene left.
                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 0, 120 - bonusCoins, 160, 0);
                // Row 0 of runnerFrames has eight frames and the other rows have two. Each
                // count must stay below the length of the row its counter selects.
                drawShortFrames(surface, effectImage, effectImageRects, effectImageFrames, runnerFrames[animA][frameA], runnerPosA + 41 - bonusCoins, 142, 0);
                drawShortFrames(surface, effectImage, effectImageRects, effectImageFrames, runnerFrames[animB][frameB], runnerPosB + 41 - bonusCoins, 198, 0);
                drawShortFrames(surface, effectImage, effectImageRects, effectImageFrames, runnerFrames[animC][frameC], runnerPosC + 41 - bonusCoins, 248, 0);
                // 31 tiles of 16 pixels make a 496-pixel strip, wider than the 240-pixel screen,
                // to cover the scrolled range.
                for (int i = 0; i < 31; i++) {
                    drawShortFrames(surface, backdropImage, boardFrames, boardParts, 6, i * 16 + 4 - bonusCoins, 98, 0);
                }
                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 5, 160 - bonusCoins, 65, 0);
                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 5, 1 - bonusCoins, 52, 0);
                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 5, 300 - bonusCoins, 10, 0);

                short[][] slotPositions = {{72, 68}, {51, 88}, {107, 83}, {130, 66}, {281, 90}};
                // slotPositions holds five positions, so activeSlots may have at most five entries.
                for (int i = 0; i < activeSlots.length; i++) {
                    game.drawActorSprite(game.actors[activeSlots[i]][2],
                            SpriteData.actorAnims[game.actors[activeSlots[i]][2]][Math.abs(game.actors[activeSlots[i]][7])][SpriteData.actorCursors[0][activeSlots[i]][0]][0],
                            slotPositions[i][0] - bonusCoins, slotPositions[i][1], SpriteData.actorCursors[0][activeSlots[i]][2]);
                }

                surface.fillRect(44, 268, 152, 36);
                drawShortFrames(surface, backdropImage, boardFrames, boardParts, 1, 120, 208, 0);
                switch (subState) {
                    case 0:
                        drawButton(8, 120, 224, 24);
                        surface.setColor(0);
                        surface.drawString("\u5f00\u59cb\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                        drawPortraits(0);
                        break;
                    case 1:
                        // The marker sits 50 pixels per bet slot from x 60, so betIndex 2 puts it
                        // at 160.
                        surface.drawImage(backgroundImage, betIndex * 50 + 60, 296, 36);
                        break;
                    case 2:
                        surface.drawImage(backgroundImage, betIndex * 50 + 60, 296, 36);
                        if (delay == 0) {
                            drawButton(30, 120 + 18, 180, 24);
                            surface.drawImage(backgroundImage, 54, 157, 36);
                            surface.setColor(0);
                            // The amount grows by 100 per row: row 0 shows 100 and row 4 shows
                            // 500.
                            surface.drawString("" + (selectedRow * 100 + 100), 120 + 14, 120 + 22, 17);
                            drawArrows(1, 89, 144, 182, 144);
                        }
                        break;
                    case 3:
                        surface.drawImage(backgroundImage, betIndex * 50 + 60, 296, 36);
                        drawButton(48, 120, 144, 24);
                        surface.setColor(0);
                        surface.drawString("\u786e\u5b9a\u5417\uff1f", 120, 123, 17);
                        drawPortraits(0);
                        break;
                    case 4:
                        surface.drawImage(backgroundImage, betIndex * 50 + 60, 296, 36);
                        drawOutlinedLabel("" + frameCounter, 120, 130, 150624, 62975, 1);
                        break;
                    case 5:
                    case 6:
                        surface.drawImage(backgroundImage, betIndex * 50 + 60, 296, 36);
                        break;
                    case 7:
                        if (delay == 0) {
                            drawButton(28, 120, 184, 24);
                            surface.setColor(0);
                            surface.drawString("\u7ee7\u7eed\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                            drawPortraits(0);
                        }
                        surface.drawImage(backgroundImage, betIndex * 50 + 60, 296, 36);
                        break;
                    default:
                        break;
                }
                break;
            }

            case -89:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                surface.drawImage(game.dialogIcons[iconIndex[unitInfo[0][0]]], 6, 316, 36);
                drawDetailPanel(0);
                drawUnitEffects();
                drawShortFrames(surface, extraImage, effectFrames, effectParts, frameCounter, unitPositions[0][0], unitPositions[0][1], 0);
                break;

            case -88:
                drawBattleInfo();
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 12, 148, choiceCount * 19 + 184, 0);
                drawEquippedNames(game.partyIds[game.partySlot]);
                break;

            case -87:
                drawBackground();
                drawBattleFrame();
                drawDamageNumbers();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                if (currentUnit < splitIndex) {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                } else if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                drawUnitEffects();
                // Damage numbers are shown for six frames, rising one pixel per frame from 36
                // pixels above the unit.
                if (frameCounter < 6) {
                    // Action 3 with variants 10 or 11 hits every unit below splitIndex that still
                    // has a positive first stat. It draws damage and, 9 pixels lower, the
                    // deltaValues entry. The break leaves the switch, so the single-target number
                    // is skipped.
                    if (unitInfo[currentUnit][4] == 3 && (unitInfo[currentUnit][5] == 10 || unitInfo[currentUnit][5] == 11)) {
                        for (int i = 0; i < splitIndex; i++) {
                            if (unitStats[i][0] > 0) {
                                drawNumbers(surface, unitPositions[i][0], unitPositions[i][1] - 36 - frameCounter, String.valueOf(damageDealt[currentUnit][i]), 1, 0);
                                drawNumbers(surface, unitPositions[i][0], unitPositions[i][1] - 36 + 9 - frameCounter, String.valueOf(deltaValues[i]), 2, 0);
                            }
                        }
                        break;
                    }
                    // Action 3 with variants 3 or 7 shows damage and delta for the one target
                    // only. Any other action shows just the damage, styled by hitStyle.
                    if (unitInfo[currentUnit][4] == 3 && (unitInfo[currentUnit][5] == 3 || unitInfo[currentUnit][5] == 7)) {
                        drawNumbers(surface, unitPositions[unitInfo[currentUnit][2]][0], unitPositions[unitInfo[currentUnit][2]][1] - 36 - frameCounter, String.valueOf(damageDealt[currentUnit][unitInfo[currentUnit][2]]), 1, 0);
                        drawNumbers(surface, unitPositions[unitInfo[currentUnit][2]][0], unitPositions[unitInfo[currentUnit][2]][1] - 36 + 9 - frameCounter, String.valueOf(deltaValues[unitInfo[currentUnit][2]]), 2, 0);
                        break;
                    }
                    drawNumbers(surface, unitPositions[unitInfo[currentUnit][2]][0], unitPositions[unitInfo[currentUnit][2]][1] - 36 - frameCounter, String.valueOf(damageDealt[currentUnit][unitInfo[currentUnit][2]]), hitStyle, 0);
                }
                break;

            case -86:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                if (currentUnit < splitIndex) {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                } else if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                drawUnitEffects();
                if (delayActive) {
                    drawScreenFrame();
                }
                break;

            case -85:
                drawBackground();
                drawUnitEffects();
                if (unitInfo[currentUnit][4] == 1 && currentUnit < splitIndex) {
                    drawBoard();
                } else {
                    drawBattleFrame();
                }
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                if (currentUnit < splitIndex) {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                    break;
                }
                if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                break;

            case -82: {
                String[] titles = {"\u953b\u9020\u6b66\u5668", "\u953b\u9020\u9632\u5177"};
                game.paintMap(surface);
                surface.setColor(10799585);
                surface.fillRect(30, 58, 180, 194);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 18, 120, 160, 0);
                surface.setColor(0);
                surface.drawString(titles[forgeKind], 120, 64, 17);
                drawCraftRows(forgeKind, 114, 86, listWindowRows, scrollTop, selectedRow, craftItems);
                drawArrows(0, 120, 78, 120, 156);

                switch (subState) {
                    case 1:
                        drawButton(30, 120, 180, 24);
                        surface.setColor(0);
                        surface.drawString("\u786e\u5b9a\u8981\u6253\u9020\u5417?", 120, 126 - 5, 17);
                        break;
                    case 2:
                        drawButton(30, 120, 180, 24);
                        surface.setColor(0);
                        surface.drawString("\u6253\u9020\u6210\u529f,\u9700\u8981\u88c5\u5907\u5417?", 120, 126 - 5, 17);
                        break;

                    case 3:
                        surface.setColor(10799585);
                        surface.fillRect(34, 80, 172, 174);
                        drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 20, 120, 160, 0);
                        for (int i = 0; i < game.partyIds.length; i++) {
                            // A party slot value of 2 is rewritten to 0 in game.partyIds itself,
                            // not just for this drawing. leadHiddenInMenu records that the rewrite
                            // happened. This keeps the memberImages and unitStats lookups below on
                            // index 0 for that slot.
                            if (game.partyIds[i] == 2) {
                                game.partyIds[i] = 0;
                                leadHiddenInMenu = true;
                            }

                            // Rows are 86 pixels apart, so two party members occupy y 104 and 190.
                            surface.drawImage(memberImages[game.partyIds[i]], 68, i * 86 + 104, 17);
                            surface.setColor(0);
                            surface.drawString("\u653b :", 94, i * 86 + 107, 20);
                            surface.drawString("\u9632 :", 94, i * 86 + 127, 20);
                            drawDigits(surface, 130, i * 86 + 114 - 3, String.valueOf(unitStats[game.partyIds[i]][4]));
                            drawDigits(surface, 130, i * 86 + 134 - 3, String.valueOf(unitStats[game.partyIds[i]][5]));
                            // Forged ids 21 to 30 are always compared on stat column 1 against
                            // equipment slot 2, whatever forgeKind is. Other ids compare column
                            // forgeKind against slot forgeKind. An empty slot (0) shows the
                            // whole new stat as a gain.
                            if (craftItems[forgeKind][selectedRow] >= 21 && craftItems[forgeKind][selectedRow] <= 30) {
                                if (equipSlots[game.partyIds[i]][2] == 0) {
                                    // Style 1 draws a gain and style 0 a loss. Equal stats draw
                                    // three dashes instead of a number.
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[craftItems[forgeKind][selectedRow]][1]), 1, 0);
                                } else if (equipStats[craftItems[forgeKind][selectedRow]][1] > equipStats[equipSlots[game.partyIds[i]][2]][1]) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[craftItems[forgeKind][selectedRow]][1] - equipStats[equipSlots[game.partyIds[i]][2]][1]), 1, 0);
                                } else if (equipStats[craftItems[forgeKind][selectedRow]][1] < equipStats[equipSlots[game.partyIds[i]][2]][1]) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[equipSlots[game.partyIds[i]][2]][1] - equipStats[craftItems[forgeKind][selectedRow]][1]), 0, 0);
                                } else {
                                    surface.drawString("---", 160, i * 86 + 130 - 4, 20);
                                }
                            } else if (forgeKind == 0) {
                                if (equipSlots[game.partyIds[i]][forgeKind] == 0) {
                                    drawNumbers(surface, 160, i * 86 + 114 - 4, String.valueOf(equipStats[craftItems[forgeKind][selectedRow]][0]), 1, 0);
                                } else if (equipStats[craftItems[forgeKind][selectedRow]][0] > equipStats[equipSlots[game.partyIds[i]][forgeKind]][0]) {
                                    drawNumbers(surface, 160, i * 86 + 114 - 4, String.valueOf(equipStats[craftItems[forgeKind][selectedRow]][0] - equipStats[equipSlots[game.partyIds[i]][forgeKind]][0]), 1, 0);
                                } else if (equipStats[craftItems[forgeKind][selectedRow]][0] < equipStats[equipSlots[game.partyIds[i]][forgeKind]][0]) {
                                    drawNumbers(surface, 160, i * 86 + 114 - 4, String.valueOf(equipStats[equipSlots[game.partyIds[i]][forgeKind]][0] - equipStats[craftItems[forgeKind][selectedRow]][0]), 0, 0);
                                } else {
                                    surface.drawString("---", 160, i * 86 + 108 - 4, 20);
                                }
                            } else if (forgeKind == 1) {
                                if (equipSlots[game.partyIds[i]][forgeKind] == 0) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[craftItems[forgeKind][selectedRow]][1]), 1, 0);
                                } else if (equipStats[craftItems[forgeKind][selectedRow]][1] > equipStats[equipSlots[game.partyIds[i]][forgeKind]][1]) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[craftItems[forgeKind][selectedRow]][1] - equipStats[equipSlots[game.partyIds[i]][forgeKind]][1]), 1, 0);
                                } else if (equipStats[craftItems[forgeKind][selectedRow]][1] < equipStats[equipSlots[game.partyIds[i]][forgeKind]][1]) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[equipSlots[game.partyIds[i]][forgeKind]][1] - equipStats[craftItems[forgeKind][selectedRow]][1]), 0, 0);
                                } else {
                                    surface.drawString("---", 160, i * 86 + 128 - 4, 20);
                                }
                            }
                        }

                        drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 7, 118, choiceCount * 86 + 128, 0);
                        break;
                    case 4:
                        drawButton(30, 120, 180, 22);
                        surface.setColor(0);
                        surface.drawString("\u88c5\u5907\u6210\u529f", 120, 126 - 5, 17);
                        break;
                    case 11:
                        String[] lines = new String[2];
                        lines[0] = "\u82b1\u8d39" + cost + "\u91d1\u76f4\u63a5\u6253\u9020";
                        lines[1] = "\u786e\u5b9a\u5417\uff1f";
                        drawTextBox(lines, 100, 16, 16, WIDTH, 0);
                        break;
                    default:
                        break;
                }

                drawPortraits(0);
                break;
            }

            case -80:
                surface.setColor(10799585);
                surface.fillRect(40, 50, 160, 190);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 2, 120, 160, 0);
                drawItemList(itemLists, 3, 98, 86, listWindowRows, scrollTop, selectedRow, magicNames, "\u6ca1\u6709\u6cd5\u672f\u53ef\u4f7f\u7528");
                surface.setColor(0);
                if (magicMode == 0) {
                    // In magic mode 0 the title indexes unitInfo with activeUnit. activeUnit
                    // starts at -1, so it must be set to a real unit before this state is shown.
                    surface.drawString(game.dialogLabels[unitInfo[activeUnit][0]] + "\u7684\u6cd5\u672f", 120, 48 + 8, 17);
                } else {
                    surface.drawString(game.dialogLabels[game.partyIds[game.partySlot]] + "\u7684\u6cd5\u672f", 120, 48 + 8, 17);
                }

                if (itemLists[3].size() > 0) {
                    drawArrows(0, 120, 76, 120, 156);
                    game.dialog.paint(surface);
                }
                if (magicMode == 1) {
                    switch (subState) {
                        case 1:
                            surface.setColor(10799585);
                            surface.fillRect(34, 80, 172, 174);
                            drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 20, 120, 160, 0);
                            for (int i = 0; i < game.partyIds.length; i++) {
                                if (game.partyIds[i] == 2) {
                                    game.partyIds[i] = 0;
                                    leadHiddenInMenu = true;
                                }
                                surface.drawImage(memberImages[game.partyIds[i]], 68, i * 86 + 50 + 54, 17);
                                drawGauge(96, i * 86 + 50 + 70, unitStats[game.partyIds[i]][0], unitStats[game.partyIds[i]][1], 0, 46);
                                drawGauge(96, i * 86 + 50 + 86, unitStats[game.partyIds[i]][2], unitStats[game.partyIds[i]][3], 1, 46);
                                drawDigits(surface, 100, i * 86 + 50 + 61, String.valueOf(unitStats[game.partyIds[i]][0]) + "/" + String.valueOf(unitStats[game.partyIds[i]][1]));
                                drawDigits(surface, 100, i * 86 + 50 + 76, String.valueOf(unitStats[game.partyIds[i]][2]) + "/" + String.valueOf(unitStats[game.partyIds[i]][3]));
                            }

                            // Action 2 marks only the chosen row. Action 8 marks every party row.
                            // Other actions draw no marker.
                            if (actionCode == 2) {
                                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 7, 118, choiceCount * 86 + 50 + 78, 0);
                            } else if (actionCode == 8) {
                                for (int i = 0; i < game.partyIds.length; i++) {
                                    drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 7, 118, i * 86 + 50 + 78, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (confirmState == 0) {
                    drawPortraits(2);
                } else if (confirmState == 1) {
                    drawPortraits(0);
                }
                break;

            case -79: {
                game.paintMap(surface);
                surface.setColor(10799585);
                surface.fillRect(40, 48, 160, 208);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 22, 120, 160, 0);
                drawArrows(1, 54, 55, 186, 55);
                drawOutlinedLabel("\u6309 \u786e\u5b9a \u952e\u7ffb\u9875", 120, 235, 150624, 62975, 1);
                drawPortraits(2);
                switch (storyTab) {
                    case 0:
                        surface.setColor(0);
                        surface.drawString("\u4e3b\u7ebf\u4efb\u52a1", 120, 54, 17);
                        drawItemList(itemLists, 6, 120, 80, listWindowRows, scrollTop, selectedRow, questTitles, "\u6ca1\u6709\u4e3b\u7ebf\u4efb\u52a1");
                        if (itemLists[6].size() > 1) {
                            drawArrows(0, 120, 70, 120, 130);
                        }
                        if (itemLists[6].size() > 0) {
                            if (((int[]) itemLists[6].elementAt(selectedRow))[1] < 2) {
                                game.dialog.paint(surface);
                            } else if (((int[]) itemLists[6].elementAt(selectedRow))[1] > 1) {
                                surface.drawString("\u6b64\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", 120, 160, 17);
                            }
                        }
                        break;
                    case 1:
                        surface.setColor(0);
                        surface.drawString("\u652f\u7ebf\u4efb\u52a1", 120, 54, 17);
                        drawItemList(itemLists, 5, 120, 80, listWindowRows, scrollTop, selectedRow, questTitles, "\u6ca1\u6709\u5206\u652f\u4efb\u52a1");
                        if (itemLists[5].size() > 1) {
                            drawArrows(0, 120, 70, 120, 130);
                        }
                        if (itemLists[5].size() > 0) {
                            if (((int[]) itemLists[5].elementAt(selectedRow))[1] == 1) {
                                game.dialog.paint(surface);
                            } else if (((int[]) itemLists[5].elementAt(selectedRow))[1] > 1) {
                                surface.drawString("\u6b64\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", 120, 160, 17);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Slide the message panel into place, then count its timer down.
                int currentX = game.buttonPos[1][0];
                int currentY = game.buttonPos[1][1];
                // A timer above 20 makes the loop run zero times, so the panel is drawn at its
                // origin. Timers 10 down to 0 index game.popupFrames directly, and the slide uses
                // entry 10, so that array needs at least 11 images.
                if (game.popupTimer > 10) {
                    // Each frame spent in the slide adds up to six shrinking steps, then one-pixel
                    // steps. Timer 14 gives six steps: x moves +32+26+20+14+8+2 = +102 and y moves
                    // -(35+29+23+17+11+5) = -120. Timer 11 adds three unit steps and reaches +105,
                    // -123. That equals the fixed offset used once the timer is 10 or less, so the
                    // panel does not jump when it switches images.
                    for (int step = 0; step < 20 - game.popupTimer; step++) {
                        if (step < 6) {
                            currentX += 32 - step * 6;
                            currentY -= 35 - step * 6;
                        } else {
                            currentX++;
                            currentY--;
                        }
                    }

                    surface.drawImage(game.popupFrames[10], currentX, currentY, 0);
                } else if (game.popupTimer > -1 && game.popupTimer <= 10) {
                    surface.drawImage(game.popupFrames[game.popupTimer], game.buttonPos[1][0] + 105, game.buttonPos[1][1] - 123, 0);
                }
                if (game.popupTimer > -1) {
                    // The timer stops at -1. From then on neither branch draws, so the panel is
                    // hidden until something outside paint sets the timer again.
                    game.popupTimer--;
                }
                break;
            }

            case -76:
                surface.setColor(10799585);
                surface.fillRect(40, 50, 160, 190);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 2, 120, 160, 0);
                drawArrows(1, 54, 59, 186, 59);
                if (bagTab == 0) {
                    surface.setColor(0);
                    surface.drawString("\u9053  \u5177", 120, 47 + 6, 17);
                    drawItemList(itemLists, 0, 120, 86, listWindowRows, scrollTop, selectedRow, itemNamesByKind[bagTab], "\u6ca1\u6709\u4efb\u4f55\u9053\u5177");
                } else if (bagTab == 1) {
                    surface.setColor(0);
                    surface.drawString("\u6750   \u6599", 120, 47 + 6, 17);
                    drawItemList(itemLists, 1, 120, 86, listWindowRows, scrollTop, selectedRow, itemNamesByKind[bagTab], "\u6ca1\u6709\u4efb\u4f55\u6750\u6599");
                }

                if (itemLists[bagTab].size() > 1) {
                    drawArrows(0, 120, 76, 120, 156);
                }
                if (itemLists[bagTab].size() > 0) {
                    game.dialog.paint(surface);
                }
                if (confirmState == 1) {
                    switch (subState) {
                        case 1:
                            surface.setColor(10799585);
                            surface.fillRect(34, 80, 172, 174);
                            drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 20, 120, 160, 0);
                            for (int i = 0; i < game.partyIds.length; i++) {
                                if (game.partyIds[i] == 2) {
                                    game.partyIds[i] = 0;
                                    leadHiddenInMenu = true;
                                }

                                surface.drawImage(memberImages[game.partyIds[i]], 68, i * 86 + 50 + 54, 17);
                                drawGauge(96, i * 86 + 50 + 70, unitStats[game.partyIds[i]][0], unitStats[game.partyIds[i]][1], 0, 46);
                                drawGauge(96, i * 86 + 50 + 86, unitStats[game.partyIds[i]][2], unitStats[game.partyIds[i]][3], 1, 46);
                                drawDigits(surface, 100, i * 86 + 50 + 61, String.valueOf(unitStats[game.partyIds[i]][0]) + "/" + String.valueOf(unitStats[game.partyIds[i]][1]));
                                drawDigits(surface, 100, i * 86 + 50 + 76, String.valueOf(unitStats[game.partyIds[i]][2]) + "/" + String.valueOf(unitStats[game.partyIds[i]][3]));
                            }

                            // Actions 0, 1, 2, 4, 5 and 6 mark the chosen row. Actions 3, 7, 10
                            // and 11 mark every party row. Other values draw no marker.
                            if (actionCode == 0 || actionCode == 1 || actionCode == 2 || actionCode == 4 || actionCode == 5 || actionCode == 6) {
                                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 7, 118, choiceCount * 86 + 50 + 78, 0);
                            } else if (actionCode == 3 || actionCode == 7 || actionCode == 10 || actionCode == 11) {
                                for (int i = 0; i < game.partyIds.length; i++) {
                                    drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 7, 118, i * 86 + 50 + 78, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (confirmState == 0) {
                    drawPortraits(2);
                } else if (confirmState == 1) {
                    drawPortraits(0);
                }
                break;

            case -75: {
                drawBackground();
                drawBattleFrame();
                drawUnitEffects();
                GameCore.extGraphics.drawImage(fingerImage, unitPositions[focusedUnit][0] - 14, unitPositions[focusedUnit][1] - 60, 17, 2);
                drawBattle();
                // This screen shifts type 1 icons by 8 rather than 7.
                int iconShift = unitInfo[focusedUnit][0] == 1 ? 8 : 0;
                surface.drawImage(game.dialogIcons[iconIndex[unitInfo[focusedUnit][0]]], 6 - iconShift, 316, 36);
                drawDetailPanel(focusedUnit);
                break;
            }

            case -73:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                if (currentUnit < splitIndex) {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                } else if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                drawUnitEffects();
                drawSpecials();
                if (delayActive) {
                    drawScreenFrame();
                }
                break;

            case -72: {
                drawBackground();
                drawBattleFrame();
                drawUnitEffects();
                drawImageAt(fingerImage, unitPositions[targetCursorUnit][0] + 10, unitPositions[targetCursorUnit][1] - 40, 17);
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                drawPortraits(2);
                int iconShift = unitInfo[activeUnit][0] == 1 ? 8 : 0;
                surface.drawImage(game.dialogIcons[iconIndex[unitInfo[activeUnit][0]]], 6 - iconShift, 316, 36);
                drawDetailPanel(activeUnit);
                drawButton(0, 0, WIDTH, 24);
                surface.setColor(0);
                surface.drawString(nameList[unitInfo[targetCursorUnit][0]] + "  " + unitStats[targetCursorUnit][8] + " \u7ea7", 12, 4, 20);
                drawGauge(136, 16, unitStats[targetCursorUnit][0], unitStats[targetCursorUnit][1], 0, 46);
                drawDigits(surface, 142, 5, String.valueOf(unitStats[targetCursorUnit][0]) + "/" + String.valueOf(unitStats[targetCursorUnit][1]));
                break;
            }

            case -71: {
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                // With several units in levelUpList, the panel follows the listed unit. With a
                // single entry, unit 1 is shown only when there are at least two units below
                // splitIndex and the entry is 1. Otherwise unit 0 is shown.
                int iconShift = levelUpList[choiceCount] == 1 ? 8 : 0;
                surface.drawImage(game.dialogIcons[iconIndex[levelUpList[choiceCount]]], 6 - iconShift, 316, 36);
                if (levelUpList.length > 1) {
                    drawDetailPanel(levelUpList[choiceCount]);
                } else if (splitIndex > 1 && levelUpList[choiceCount] == 1) {
                    drawDetailPanel(1);
                } else {
                    drawDetailPanel(0);
                }
                if (subState == 1) {
                    drawButton(30, 90, 180, 80);
                    surface.setColor(0);
                    // Rows appear one at a time as frameCounter passes 1, 3, 5 and 7. Holding
                    // frameCounter below 2 keeps the box empty.
                    if (frameCounter > 1) {
                        surface.drawString("\u547d", 47, 97, 20);
                        // The left number uses the current level and the right number uses the
                        // next level, so the row previews the gain. Example: level 3, base 12,
                        // bonus 5 gives 3*50*12/10+5 = 185 now and 4*50*12/10+5 = 245 next.
                        // Multiplying before dividing by 10 keeps the tenths from being dropped
                        // early.
                        drawNumbers(surface, 87, 113, String.valueOf((levels[levelUpList[choiceCount]] - 1 + 1) * 50 * baseStats[levelUpList[choiceCount]][0] / 10 + bonusPoints[levelUpList[choiceCount]][2]), 1, 1);
                        drawNumbers(surface, 138, 98, String.valueOf((levels[levelUpList[choiceCount]] + 1) * 50 * baseStats[levelUpList[choiceCount]][0] / 10 + bonusPoints[levelUpList[choiceCount]][2]), 3, 0);
                        surface.drawImage(levelUpImage, 121, 100, 20);
                    }
                    if (frameCounter > 3) {
                        surface.drawString("\u5fc3", 47, 113, 20);
                        drawNumbers(surface, 87, 129, String.valueOf((levels[levelUpList[choiceCount]] - 1 + 1) * 30 * baseStats[levelUpList[choiceCount]][2] / 10 + bonusPoints[levelUpList[choiceCount]][3]), 1, 1);
                        drawNumbers(surface, 138, 114, String.valueOf((levels[levelUpList[choiceCount]] + 1) * 30 * baseStats[levelUpList[choiceCount]][2] / 10 + bonusPoints[levelUpList[choiceCount]][3]), 3, 0);
                        surface.drawImage(levelUpImage, 121, 116, 20);
                    }
                    if (frameCounter > 5) {
                        surface.drawString("\u653b", 47, 129, 20);
                        // This row grows by 10 per level from a base of 40. Level 3 with base 12:
                        // (2*10+40)*12/10 = 72 now and (3*10+40)*12/10 = 84 next, with the bonus
                        // added after the division.
                        drawNumbers(surface, 87, 145, String.valueOf(((levels[levelUpList[choiceCount]] - 1) * 10 + 40) * baseStats[levelUpList[choiceCount]][4] / 10 + bonusPoints[levelUpList[choiceCount]][0]), 1, 1);
                        drawNumbers(surface, 138, 130, String.valueOf((levels[levelUpList[choiceCount]] * 10 + 40) * baseStats[levelUpList[choiceCount]][4] / 10 + bonusPoints[levelUpList[choiceCount]][0]), 3, 0);
                        surface.drawImage(levelUpImage, 121, 132, 20);
                    }
                    if (frameCounter > 7) {
                        surface.drawString("\u9632", 47, 145, 20);
                        // This row grows by 2 per level from 20. Level 3 with base 12: 24*12/10 =
                        // 28 now (28.8 truncated) and 26*12/10 = 31 next.
                        drawNumbers(surface, 87, 161, String.valueOf(((levels[levelUpList[choiceCount]] - 1) * 2 + 20) * baseStats[levelUpList[choiceCount]][5] / 10 + bonusPoints[levelUpList[choiceCount]][1]), 1, 1);
                        drawNumbers(surface, 138, 146, String.valueOf((levels[levelUpList[choiceCount]] * 2 + 20) * baseStats[levelUpList[choiceCount]][5] / 10 + bonusPoints[levelUpList[choiceCount]][1]), 3, 0);
                        surface.drawImage(levelUpImage, 121, 148, 20);
                    }
                }
                break;
            }

            case -70: {
                drawBackground();
                drawBattleFrame();
                drawUnitEffects();
                drawOrbit();
                drawBattle();
                int iconShift = unitInfo[activeUnit][0] == 1 ? 8 : 0;
                surface.drawImage(game.dialogIcons[iconIndex[unitInfo[activeUnit][0]]], 6 - iconShift, 316, 36);
                drawDetailPanel(activeUnit);
                // A nonzero flag at enemyStats[activeUnit][1][3] adds a banner above the field.
                if (enemyStats[activeUnit][1][3] != 0) {
                    drawButton(30, 80, 180, 22);
                    surface.setColor(0);
                    surface.drawString("\u5904\u4e8e\u9ebb\u75f9\u72b6\u6001", 120, 80 + 3, 17);
                }
                break;
            }

            case -69:
                surface.setColor(0);
                surface.fillRect(0, 0, WIDTH, HEIGHT);
                for (int i = 0; i < messages.length; i++) {
                    // Lines scroll up one pixel per frame, 20 pixels apart. At frameCounter 0 the
                    // first line sits at y 320, the bottom edge.
                    drawOutlinedLabel(messages[i], 120, i * 20 + (320 - frameCounter), 150624, 62975, 1);
                }

                surface.setColor(16777215);
                // The skip hint appears only once frameCounter reaches 260.
                if (frameCounter >= 260) {
                    surface.drawString("\u6309 \u786e\u5b9a \u952e\u8df3\u8fc7", 120, 300, 17);
                }
                break;

            case -60:
            case -50: {
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                int iconShift = unitInfo[activeUnit][0] == 1 ? 8 : 0;
                surface.drawImage(game.dialogIcons[iconIndex[unitInfo[activeUnit][0]]], 6 - iconShift, 316, 36);
                drawDetailPanel(activeUnit);
                break;
            }

            case -51:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                if (subState == 10) {
                    int iconShift = unitInfo[0][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[0][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(0);
                } else {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.dialogIcons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                }
                drawUnitEffects();
                if (subState == 10) {
                    for (int i = 0; i < enemyStats.length; i++) {
                        // Loops over enemyStats but also indexes unitStats and unitPositions with
                        // the same i, so those arrays must be at least as long as enemyStats.
                        if (enemyStats[i][1][1] != 0 && unitStats[i][0] > 0) {
                            drawNumbers(surface, unitPositions[i][0], unitPositions[i][1] - 36 - frameCounter, String.valueOf(enemyStats[i][0][1]), 0, 0);
                        }
                    }
                } else if (unitInfo[currentUnit][4] == 3) {
                    drawButton(10, 86, 220, 25);
                    surface.setColor(0);
                    surface.drawString(game.dialogLabels[unitInfo[currentUnit][0]] + "\u4f7f\u7528\u4e86" + itemNamesByKind[0][unitInfo[currentUnit][5]], 120, 90, 17);
                } else if (unitInfo[currentUnit][4] == 4) {
                    drawButton(20, 86, 200, 25);
                    surface.setColor(0);
                    if (subState == 1) {
                        surface.drawString(game.dialogLabels[unitInfo[currentUnit][0]] + "\u8bd5\u56fe\u9003\u8dd1", 120, 90, 17);
                    } else if (subState == 2) {
                        surface.drawString("\u9003\u8dd1\u6210\u529f", 120, 90, 17);
                    } else if (subState == 3) {
                        surface.drawString("\u9003\u8dd1\u5931\u8d25", 120, 90, 17);
                    }
                } else if (unitInfo[currentUnit][4] == 5) {
                    drawButton(0, 86, WIDTH, 25);
                    surface.setColor(0);
                    surface.drawString(game.dialogLabels[unitInfo[currentUnit][0]] + "\u662f\u9632\u5fa1\u72b6\u6001", 120, 90, 17);
                }
                break;

            case -41:
            case 50:
            case 51: {
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                int iconShift = unitInfo[0][0] == 1 ? 8 : 0;
                surface.drawImage(game.dialogIcons[iconIndex[unitInfo[0][0]]], 6 - iconShift, 316, 36);
                drawDetailPanel(0);
                break;
            }

            case -40:
                if (subState == 1) {
                    drawButton(30, 90, 180, 80);
                    surface.setColor(0);
                    if (frameCounter > 1) {
                        surface.drawString("\u547d", 47, 90 + 7, 20);
                        // Same four preview rows and formulas as the -71 screen, but the unit
                        // comes from levelUpList[actorIndex] instead of choiceCount.
                        drawNumbers(surface, 87, 90 + 23, String.valueOf((levels[levelUpList[actorIndex]] - 1 + 1) * 50 * baseStats[levelUpList[actorIndex]][0] / 10 + bonusPoints[levelUpList[actorIndex]][2]), 1, 1);
                        drawNumbers(surface, 138, 90 + 8, String.valueOf((levels[levelUpList[actorIndex]] + 1) * 50 * baseStats[levelUpList[actorIndex]][0] / 10 + bonusPoints[levelUpList[actorIndex]][2]), 3, 0);
                        surface.drawImage(levelUpImage, 91 + 30, 90 + 10, 20);
                    }
                    if (frameCounter > 3) {
                        surface.drawString("\u5fc3", 47, 114, 20);
                        drawNumbers(surface, 87, 130, String.valueOf((levels[levelUpList[actorIndex]] - 1 + 1) * 30 * baseStats[levelUpList[actorIndex]][2] / 10 + bonusPoints[levelUpList[actorIndex]][3]), 1, 1);
                        drawNumbers(surface, 138, 114, String.valueOf((levels[levelUpList[actorIndex]] + 1) * 30 * baseStats[levelUpList[actorIndex]][2] / 10 + bonusPoints[levelUpList[actorIndex]][3]), 3, 0);
                        surface.drawImage(levelUpImage, 121, 116, 20);
                    }
                    if (frameCounter > 5) {
                        surface.drawString("\u653b", 47, 130, 20);
                        drawNumbers(surface, 87, 146, String.valueOf(((levels[levelUpList[actorIndex]] - 1) * 10 + 40) * baseStats[levelUpList[actorIndex]][4] / 10 + bonusPoints[levelUpList[actorIndex]][0]), 1, 1);
                        drawNumbers(surface, 138, 130, String.valueOf((levels[levelUpList[actorIndex]] * 10 + 40) * baseStats[levelUpList[actorIndex]][4] / 10 + bonusPoints[levelUpList[actorIndex]][0]), 3, 0);
                        surface.drawImage(levelUpImage, 121, 132, 20);
                    }
                    if (frameCounter > 7) {
                        surface.drawString("\u9632", 47, 146, 20);
                        drawNumbers(surface, 87, 162, String.valueOf(((levels[levelUpList[actorIndex]] - 1) * 2 + 20) * baseStats[levelUpList[actorIndex]][5] / 10 + bonusPoints[levelUpList[actorIndex]][1]), 1, 1);
                        drawNumbers(surface, 138, 146, String.valueOf((levels[levelUpList[actorIndex]] * 2 + 20) * baseStats[levelUpList[actorIndex]][5] / 10 + bonusPoints[levelUpList[actorIndex]][1]), 3, 0);
                        surface.drawImage(levelUpImage, 121, 148, 20);
                    }
                }
                break;

            case -30: {
                surface.setColor(0);
                int rowY = 0;
                int row = 0;
                // 12 pixels per pass, so 27 passes cover rows 0 to 312 of the 320-pixel height.
                while (rowY < 320) {
                    // Wipe made of 6-pixel stripes. Even stripes grow from x = -240 with width
                    // frameCounter*25 + row*8. Odd stripes slide in from x = 240 + row*8 -
                    // frameCounter*25. Each lower row is 8 pixels ahead on the left and 8 pixels
                    // behind on the right. By frameCounter 20 every stripe spans the full
                    // 240-pixel width: row 0 on the left reaches -240+500 = 260.
                    surface.fillRect(-240, rowY, frameCounter * 25 + row * 8, 6);
                    surface.fillRect(row * 8 + 240 - frameCounter * 25, rowY + 6, 240, 6);
                    rowY += 12;
                    row++;
                }
                break;
            }

            case -26: {
                surface.setColor(10799585);
                surface.fillRect(40, 50, 160, 190);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 2, 120, 160, 0);
                surface.setColor(0);
                surface.drawString("\u88c5  \u5907", 120, 57, 17);
                drawItemList(itemLists, 4, 120, 86, listWindowRows, scrollTop, selectedRow, itemNamesByKind[2], "\u6ca1\u6709\u4efb\u4f55\u88c5\u5907");
                if (itemLists[4].size() > 1) {
                    drawArrows(0, 120, 76, 120, 156);
                }

                if (choiceCount != 3) {
                    drawOutlinedLabel("\u9002\u7528\u4e8e", 50, 190, 150624, 62975, 0);
                    drawOutlinedLabel("\u653b\u51fb\u529b", 50, 212, 150624, 62975, 0);
                    drawOutlinedLabel("\u9632\u5fa1\u529b", 50, 232, 150624, 62975, 0);
                }
                // equipRow picks the row of equipSlots. A party slot value of 0 or 2 maps to
                // owner 0, and any other value maps to owner 1.
                if (game.partyIds[game.partySlot] != 0 && game.partyIds[game.partySlot] != 2) {
                    equipRow = 1;
                } else {
                    equipRow = 0;
                }

                String[] ownerNames = {" \u5a9a \u513f ", " \u6768 \u8f76 "};
                // paint rewrites subState from the selected item's equipClasses value: 0, 2 or 4
                // give 0, and 1, 3 or 5 give 1. Any other value leaves subState as it was.
                // subState then indexes ownerNames, which has only two entries, so it must end up 0
                // or 1.
                if (equipClasses[((int[]) itemLists[4].elementAt(selectedRow))[0]] != 0
                        && equipClasses[((int[]) itemLists[4].elementAt(selectedRow))[0]] != 2
                        && equipClasses[((int[]) itemLists[4].elementAt(selectedRow))[0]] != 4) {
                    if (equipClasses[((int[]) itemLists[4].elementAt(selectedRow))[0]] == 1
                            || equipClasses[((int[]) itemLists[4].elementAt(selectedRow))[0]] == 3
                            || equipClasses[((int[]) itemLists[4].elementAt(selectedRow))[0]] == 5) {
                        subState = 1;
                    }
                } else {
                    subState = 0;
                }
                // choiceCount is the equipment slot being compared, 0 to 3. Slot 0 compares stat
                // column 0 on the upper row, and slots 1 and 2 compare column 1 on the lower row.
                // An item id of 0 in the list means no item, so only the currently worn value, if
                // any, is shown as a loss.
                if (choiceCount == 0) {
                    if (((int[]) itemLists[4].elementAt(selectedRow))[0] == 0) {
                        if (equipSlots[equipRow][choiceCount] != 0) {
                            surface.setColor(0);
                            surface.drawString("------", 127, 189, 36);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 199, 20, 3);
                            drawNumbers(surface, 151, 199, String.valueOf(equipStats[equipSlots[equipRow][choiceCount]][0]), 0, 0);
                            surface.drawString("------", 127, 233, 36);
                            break;
                        }
                        surface.setColor(0);
                        surface.drawString("------", 127, 189, 36);
                        surface.drawString("------", 127, 213, 36);
                        surface.drawString("------", 127, 233, 36);
                        break;
                    }
                    if (equipSlots[equipRow][choiceCount] != 0) {
                        surface.setColor(0);
                        surface.drawString(ownerNames[subState], 109, 191, 36);
                        surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 191, 40);
                        // When the worn item is stronger, the difference is drawn with style 0 and
                        // the image drawn through extGraphics. When the new item is stronger,
                        // style 1 and the plain image are used. Equal values show dashes.
                        if (equipStats[equipSlots[equipRow][choiceCount]][0] > equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0]) {
                            drawNumbers(surface, 151, 199, String.valueOf(equipStats[equipSlots[equipRow][choiceCount]][0] - equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0]), 0, 0);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 199, 20, 3);
                        } else if (equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0] > equipStats[equipSlots[equipRow][choiceCount]][0]) {
                            drawNumbers(surface, 151, 199, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0] - equipStats[equipSlots[equipRow][choiceCount]][0]), 1, 0);
                            surface.drawImage(levelUpImage, 119, 199, 20);
                        } else {
                            surface.drawString("------", 127, 213, 36);
                        }
                        surface.drawString("------", 127, 233, 36);
                        break;
                    }
                    surface.setColor(0);
                    surface.drawString(ownerNames[subState], 109, 189, 36);
                    surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 186, 189, 40);
                    surface.drawImage(levelUpImage, 119, 199, 20);
                    drawNumbers(surface, 151, 199, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0]), 1, 0);
                    surface.drawString("------", 127, 231, 36);
                    break;
                }
                if (choiceCount == 1) {
                    if (((int[]) itemLists[4].elementAt(selectedRow))[0] == 0) {
                        if (equipSlots[equipRow][choiceCount] != 0) {
                            surface.setColor(0);
                            surface.drawString("------", 127, 189, 36);
                            surface.drawString("------", 127, 213, 36);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 219, 20, 3);
                            drawNumbers(surface, 151, 219, String.valueOf(equipStats[equipSlots[equipRow][choiceCount]][1]), 0, 0);
                            break;
                        }
                        surface.setColor(0);
                        surface.drawString("------", 127, 189, 36);
                        surface.drawString("------", 127, 213, 36);
                        surface.drawString("------", 127, 233, 36);
                        break;
                    }
                    if (equipSlots[equipRow][choiceCount] != 0) {
                        surface.setColor(0);
                        surface.drawString(ownerNames[subState], 109, 191, 36);
                        surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 191, 40);
                        surface.drawString("------", 127, 213, 36);
                        if (equipStats[equipSlots[equipRow][choiceCount]][1] > equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]) {
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[equipSlots[equipRow][choiceCount]][1] - equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]), 0, 0);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 217, 20, 3);
                            break;
                        }
                        if (equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1] > equipStats[equipSlots[equipRow][choiceCount]][1]) {
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1] - equipStats[equipSlots[equipRow][choiceCount]][1]), 1, 0);
                            surface.drawImage(levelUpImage, 119, 217, 20);
                            break;
                        }
                        surface.drawString("------", 127, 231, 36);
                        break;
                    }
                    surface.setColor(0);
                    surface.drawString(ownerNames[subState], 109, 191, 36);
                    surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 191, 40);
                    surface.drawString("------", 127, 213, 36);
                    surface.drawImage(levelUpImage, 119, 217, 20);
                    drawNumbers(surface, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]), 1, 0);
                    break;
                }
                if (choiceCount == 2) {
                    if (((int[]) itemLists[4].elementAt(selectedRow))[0] == 0) {
                        if (equipSlots[equipRow][choiceCount] != 0) {
                            surface.setColor(0);
                            surface.drawString("------", 127, 189, 36);
                            surface.drawString("------", 127, 213, 36);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 217, 20, 3);
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[equipSlots[equipRow][choiceCount]][1]), 0, 0);
                            break;
                        }
                        surface.setColor(0);
                        surface.drawString("------", 127, 189, 36);
                        surface.drawString("------", 127, 213, 36);
                        surface.drawString("------", 127, 233, 36);
                        break;
                    }
                    if (equipSlots[equipRow][choiceCount] != 0) {
                        surface.setColor(0);
                        surface.drawString(ownerNames[subState], 109, 189, 36);
                        surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 189, 40);
                        surface.drawString("------", 127, 213, 36);
                        if (equipStats[equipSlots[equipRow][choiceCount]][1] > equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]) {
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[equipSlots[equipRow][choiceCount]][1] - equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]), 0, 0);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 217, 20, 3);
                            break;
                        }
                        if (equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1] > equipStats[equipSlots[equipRow][choiceCount]][1]) {
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1] - equipStats[equipSlots[equipRow][choiceCount]][1]), 1, 0);
                            surface.drawImage(levelUpImage, 119, 217, 20);
                            break;
                        }
                        surface.drawString("------", 127, 231, 36);
                        break;
                    }
                    surface.setColor(0);
                    surface.drawString(ownerNames[subState], 109, 191, 36);
                    surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 191, 40);
                    surface.drawString("------", 127, 213, 36);
                    surface.drawImage(levelUpImage, 119, 217, 20);
                    drawNumbers(surface, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]), 1, 0);
                    break;
                }
                if (choiceCount == 3) {
                    // Slot 3 shows a fixed message only when both the selected item and the worn
                    // slot are 0. Otherwise the dialog is drawn.
                    if (((int[]) itemLists[4].elementAt(selectedRow))[0] == 0 && equipSlots[equipRow][choiceCount] == 0) {
                        surface.drawString("\u65e0\u9970\u54c1\u53ef\u5378\u8f7d", 120, 200, 17);
                        break;
                    }
                    game.dialog.paint(surface);
                }
                break;
            }

            case -23: {
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                int iconShift = rankUpList[choiceCount] == 1 ? 8 : 0;
                surface.drawImage(game.dialogIcons[iconIndex[rankUpList[choiceCount]]], 6 - iconShift, 316, 36);
                // The same panel choice as the level-up screen, driven by rankUpList.
                if (rankUpList.length > 1) {
                    drawDetailPanel(rankUpList[choiceCount]);
                } else if (splitIndex > 1 && rankUpList[choiceCount] == 1) {
                    drawDetailPanel(1);
                } else {
                    drawDetailPanel(0);
                }
                if (subState == 1) {
                    // rankLevels are 1-based: level 1 reads row 0 of skillTable for that unit. A
                    // level of 0 would index -1.
                    for (int i = 0; i < skillTable[rankUpList[choiceCount]][rankLevels[rankUpList[choiceCount]] - 1].length; i++) {
                        // Each pass draws a taller button from the same top edge. With three
                        // skills the heights are 26, 44 and 62, and the last one covers the
                        // earlier ones. The text rows below then sit 18 pixels apart from y 73.
                        drawButton(60, 70, 120, i * 18 + 26);
                    }
                    for (int i = 0; i < skillTable[rankUpList[choiceCount]][rankLevels[rankUpList[choiceCount]] - 1].length; i++) {
                        surface.setColor(0);
                        surface.drawString(magicNames[skillTable[rankUpList[choiceCount]][rankLevels[rankUpList[choiceCount]] - 1][i][0]], 70, i * 18 + 73, 20);
                        surface.drawString(skillTable[rankUpList[choiceCount]][rankLevels[rankUpList[choiceCount]] - 1][i][1] + " \u7ea7", 144, i * 18 + 73, 20);
                    }
                }
                break;
            }

            case -22:
                if (subState == 1 && subState == 1) {
                    // Same skill list as the -23 screen, drawn without the battle background.
                    for (int i = 0; i < skillTable[rankUpList[choiceCount]][rankLevels[rankUpList[choiceCount]] - 1].length; i++) {
                        drawButton(60, 70, 120, i * 18 + 26);
                    }
                    for (int i = 0; i < skillTable[rankUpList[choiceCount]][rankLevels[rankUpList[choiceCount]] - 1].length; i++) {
                        surface.setColor(0);
                        surface.drawString(magicNames[skillTable[rankUpList[choiceCount]][rankLevels[rankUpList[choiceCount]] - 1][i][0]], 70, i * 18 + 73, 20);
                        surface.drawString(skillTable[rankUpList[choiceCount]][rankLevels[rankUpList[choiceCount]] - 1][i][1] + " \u7ea7", 144, i * 18 + 73, 20);
                    }
                }
                break;

            case -19:
                // Same one-time map paint as the sell screen. Clearing active means the menu
                // redraws over the previous frame.
                if (active) {
                    game.paintMap(surface);
                    active = false;
                }
                surface.setColor(10799585);
                surface.fillRect(88, 118, 64, 76);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 5, 120, 200, 0);
                for (int i = 0; i < menuItems.length; i++) {
                    if (i == cursor) {
                        surface.setColor(3894393);
                    } else {
                        surface.setColor(8427182);
                    }
                    surface.fillRoundRect(100, i * 20 + 128 - 1, 42, 16, 2, 2);
                    if (i == cursor) {
                        surface.setColor(65023);
                    } else {
                        surface.setColor(0);
                    }
                    surface.drawString(menuItems[i], 121, i * 20 + 126, 17);
                }
                drawPortraits(0);
                break;

            case -15:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                break;

            case -11:
                // The overlay is filled at most four times. paint itself advances frameCounter, so
                // the count is of frames painted, not of updates.
                if (frameCounter < 4) {
                    GameCore.extGraphics.setARGBColor(1345532723);
                    surface.fillRect(0, 0, WIDTH, HEIGHT);
                    frameCounter++;
                }
                break;

            case -10:
                game.paintMap(surface);
                break;

            case 20:
                drawBackground();
                drawBattleFrame();
                switch (subState) {
                    case -1:
                        drawOrbit();
                        drawBattle();
                        surface.drawImage(game.dialogIcons[iconIndex[unitInfo[activeUnit][0]]], 6, 316, 36);
                        drawDetailPanel(activeUnit);
                        break;
                    case 0:
                        drawOrbit();
                        drawBattle();
                        surface.drawImage(game.dialogIcons[iconIndex[unitInfo[activeUnit][0]]], 6, 316, 36);
                        drawDetailPanel(activeUnit);
                        break;
                    case 1:
                        drawOrbit();
                        drawBattle();
                        drawDetailPanel(activeUnit);
                        drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 6, 120, 160, 0);
                        game.dialog.paint(surface);
                        break;
                    case 2:
                        drawImageAt(fingerImage, unitPositions[targetCursorUnit][0] + 10, unitPositions[targetCursorUnit][1] - 40, 17);
                        drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                        surface.drawImage(game.dialogIcons[iconIndex[unitInfo[activeUnit][0]]], 6, 316, 36);
                        drawDetailPanel(activeUnit);
                        drawButton(0, 0, WIDTH, 24);
                        surface.setColor(0);
                        surface.drawString(nameList[unitInfo[targetCursorUnit][0]] + "  " + unitStats[targetCursorUnit][8] + " \u7ea7", 12, 2, 20);
                        drawGauge(112, 16, unitStats[targetCursorUnit][0], unitStats[targetCursorUnit][1], 0, 46);
                        drawDigits(surface, 116, 5, String.valueOf(unitStats[targetCursorUnit][0]) + "/" + String.valueOf(unitStats[targetCursorUnit][1]));
                        break;
                    case 3:
                        drawImageAt(fingerImage, unitPositions[targetCursorUnit][0] + 10, unitPositions[targetCursorUnit][1] - 40, 17);
                        drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                        surface.drawImage(game.dialogIcons[iconIndex[unitInfo[activeUnit][0]]], 6, 316, 36);
                        drawDetailPanel(activeUnit);
                        drawButton(0, 0, WIDTH, 24);
                        surface.setColor(0);
                        surface.drawString(nameList[unitInfo[targetCursorUnit][0]] + "  " + unitStats[targetCursorUnit][8] + " \u7ea7", 12, 2, 20);
                        drawGauge(112, 16, unitStats[targetCursorUnit][0], unitStats[targetCursorUnit][1], 0, 46);
                        drawDigits(surface, 116, 5, String.valueOf(unitStats[targetCursorUnit][0]) + "/" + String.valueOf(unitStats[targetCursorUnit][1]));
                        drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 6, 120, 80, 0);
                        // Only the dialog is moved 3 pixels down. The translate is reversed right
                        // after, so later drawing is unaffected.
                        surface.translate(0, 3);
                        game.dialog.paint(surface);
                        surface.translate(0, -3);
                        break;
                    default:
                        break;
                }
                // This color is set after all drawing in this state, so it only affects whatever
                // draws next.
                surface.setColor(16711680);
                break;

            case 21:
                drawBackground();
                drawBattleFrame();
                drawOrbit();
                drawBattle();
                drawDetailPanel(activeUnit);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 6, 120, 160, 0);
                game.dialog.paint(surface);
                break;

            case 25: {
                game.paintMap(surface);
                drawMinimap(scrollX, scrollY);
                // paused (the blink flag) flips on every paint, so the marker is shown on every other frame.
                game.paused = !game.paused;
                if (game.paused) {
                    // The marker is placed at the location's stored point plus 25, 30 and the
                    // current map offset.
                    surface.drawImage(markerImage, mapMarkers[game.mapId][0] + 25 + scrollX, mapMarkers[game.mapId][1] + 30 + scrollY, 20);
                }
                drawPortraits(2);
                int currentX = game.buttonPos[2][0];
                int currentY = game.buttonPos[2][1];
                if (game.popupTimer > 10) {
                    // Same slide with a y step of 25 - step*4. Six steps give x +102, y -90, and
                    // three unit steps bring it to +105, -93, matching the offsets used below.
                    for (int step = 0; step < 20 - game.popupTimer; step++) {
                        if (step < 6) {
                            currentX += 32 - step * 6;
                            currentY -= 25 - step * 4;
                        } else {
                            currentX++;
                            currentY--;
                        }
                    }
                    surface.drawImage(game.popupFrames[10], currentX, currentY, 0);
                } else if (game.popupTimer > -1 && game.popupTimer <= 10) {
                    surface.drawImage(game.popupFrames[game.popupTimer], game.buttonPos[2][0] + 105, game.buttonPos[2][1] - 93, 0);
                }
                if (game.popupTimer > -1) {
                    game.popupTimer--;
                }
                break;
            }

            case 40:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorImageRects, actorImageFrames, actionTable[animPhase][animFrame], 120, 160, 0);
                drawUnitEffects();
                drawMenuButtons(WIDTH, 80, 30);
                break;

            case 98:
                surface.setColor(0);
                surface.fillRect(0, 0, WIDTH, HEIGHT);
                drawButton(0, 160, WIDTH, 25);
                surface.setColor(0);
                surface.drawString("\u6e38\u620f\u6682\u505c\uff0c\u6309 \u786e\u5b9a \u952e\u8fd4\u56de", 120, 165, 17);
                break;

            case 100: {
                String[] prompts = {"\u786e\u5b9a\u8981\u5b58\u50a8\u8bb0\u5f55\u5417\uff1f",
                        "\u5b58\u50a8\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u5019"};
                drawButton(28, 110, 184, 24);
                surface.setColor(0);
                // prompts has two entries, so subState must be 0 or 1 here.
                surface.drawString(prompts[subState], 120, 113, 17);
                if (subState == 0) {
                    drawPortraits(0);
                }
                if (subState == 1) {
                    // Painting the waiting prompt sets frameCounter to 1 on every frame this
                    // sub-step is shown.
                    frameCounter = 1;
                }
                break;
            }

            case 110: {
                game.paintMap(surface);
                drawSkillMenu();
                if (cursor == 3) {
                    drawPortraits(2);
                } else {
                    drawPortraits(0);
                }
                int currentX = game.buttonPos[0][0];
                int currentY = game.buttonPos[0][1];
                if (game.popupTimer > 10) {
                    // Here y shrinks by 44 - step*8. Six steps give -(44+36+28+20+12+4) = -144,
                    // plus three gives -147, matching the fixed offset below. x ends at +105 as in
                    // the other panels.
                    for (int step = 0; step < 20 - game.popupTimer; step++) {
                        if (step < 6) {
                            currentX += 32 - step * 6;
                            currentY -= 44 - step * 8;
                        } else {
                            currentX++;
                            currentY--;
                        }
                    }
                    surface.drawImage(game.popupFrames[10], currentX, currentY, 0);
                } else if (game.popupTimer > -1 && game.popupTimer <= 10) {
                    surface.drawImage(game.popupFrames[game.popupTimer], game.buttonPos[0][0] + 105, game.buttonPos[0][1] - 147, 0);
                }
                if (game.popupTimer > -1) {
                    game.popupTimer--;
                }
                break;
            }

            case 111: {
                game.paintMap(surface);
                drawBattleInfo();
                drawEquippedNames(game.partyIds[game.partySlot]);
                drawPortraits(0);
                int currentX = game.buttonPos[3][0];
                int currentY = game.buttonPos[3][1];
                if (game.popupTimer > 10) {
                    // This panel slides left instead: x falls by 102 then 3, reaching -105, and y
                    // reaches -123. Both match the fixed offsets used below.
                    for (int step = 0; step < 20 - game.popupTimer; step++) {
                        if (step < 6) {
                            currentX -= 32 - step * 6;
                            currentY -= 35 - step * 6;
                        } else {
                            currentX--;
                            currentY--;
                        }
                    }
                    surface.drawImage(game.popupFrames[10], currentX, currentY, 0);
                } else if (game.popupTimer > -1 && game.popupTimer <= 10) {
                    surface.drawImage(game.popupFrames[game.popupTimer], game.buttonPos[3][0] - 105, game.buttonPos[3][1] - 123, 0);
                }
                if (game.popupTimer > -1) {
                    game.popupTimer--;
                }
                break;
            }

            default:
                break;
        }

        canvas.scanCount = 9996;
        // The pending image is drawn after the switch so it lands on top of every screen. It is
        // skipped when game is null, when game.state is -77 or when delay is 0.
        if (game != null && game.state != -77 && delay != 0) {
            drawPendingMessage();
        }

        canvas.scanCount = 9997;
        // The info overlay is drawn last of all, above the pending image.
        if (infoMode != 0) {
            drawDebugInfo();
        }

        canvas.scanCount = 9998;
    }

  void switchToMainMenu()
  {
    this.canvas.state = 60;
  }

  // Records are stored as a UTF string of '#'-terminated numbers.
  void saveByteArray(byte[] data, int slot)
  {
    int i = 0;
    try
    {
      StringBuffer buf = new StringBuffer("");
      // The counter wraps as a byte, so the array is expected to hold at most 127 entries.
      for (; i < data.length; i = (byte)(i + 1)) {
        // Each value is written in decimal and followed by '#', so {3, -1} becomes "3#-1#".
        buf.append(data[i] + "#");
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // writeUTF throws if the encoded string exceeds 65535 bytes; the exception is printed and
      // the record is not written.
      dos.writeUTF(buf.toString());
      byte[] record = baos.toByteArray();
      this.recordStore = RecordStore.openRecordStore("dazhuang", true);
      this.recordStore.setRecord(slot, record, 0, record.length);
      this.recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void loadSettings(byte[] data, int slot)
  {
    try
    {
      int pos = 0;
      // This reads from the "duanxin" store, while the other loaders use "dazhuang".
      this.recordStore = RecordStore.openRecordStore("duanxin", true);
      byte[] message = this.recordStore.getRecord(slot);
      this.recordStore.closeRecordStore();
      ByteArrayInputStream bais = new ByteArrayInputStream(message);
      DataInputStream dis = new DataInputStream(bais);
      String s = dis.readUTF();
      for (int i = 0; i < data.length; i = (byte)(i + 1)) {
        // A missing '#' makes indexOf return -1 and substring throw. The exception is swallowed,
        // so entries from that point on keep their previous values.
        String token = s.substring(pos, s.indexOf('#', pos));
        // byteValue keeps only the low 8 bits, so stored values outside -128..127 change.
        data[i] = Integer.valueOf(token).byteValue();
        pos += token.length() + 1;
      }
    } catch (Exception localException1) {
    }
    // Slot 1 also pulls two bytes from slot 2 into energy. Slot 2 does not recurse, so the
    // recursion is one level deep.
    if (slot == 1) {
      byte[] bitfield = new byte[2];
      loadSettings(bitfield, 2);
      this.energy = bytesToShort(bitfield);
    }
  }

  void setMenuType(byte type)
  {
    this.subState = 0;
    this.frameCounter = 0;
    if (type == 0) {
      this.menuItems = new String[] { "高  级  商  城", "存  储  游  戏", "随  身  商  店", " 声      音", "游  戏  帮  助", "回  主  菜  单" };

      this.state = 110;
    } else {
      this.menuItems = new String[] { "装  备", "道  具", "法  术" };

      this.state = 111;
      // The tab is reset before the sums and the table are built from it.
      this.game.slotBackup = this.game.partySlot;
      computeEquipBonuses();
      buildTable(0);
      this.canvas.loadProgress = 0;
      this.canvas.stateTimer = 0;
    }
  }

  void showText(int storyId, int pageId, int type)
  {
    String content = this.itemDescsByKind[pageId][storyId];
    if (type == 0) {
      this.game.dialog = new WrappedText(content, false, 40, 162, 152); } else {
      this.game.dialog = new WrappedText(content, false, 24, 162, 180);
    }
    this.game.dialog.setVisibleLines(3);
  }

  void createHost()
  {
    this.game = new MidletHost(this);
  }

  byte obtainItem(int itemId, int count)
  {
    addItem(1, itemId, count);
    this.lastItemId = (byte)itemId;
    showMessage("获得           " + getMaterialName((byte)itemId) + count + "个");

    return 1;
  }

  void drawArrows(int style, int srcX1, int srcY1, int srcX2, int srcY2)
  {
    switch (style) {
    case 0:
      extGraphics.drawImage(this.icon, srcX1, srcY1, 17, 5);
      extGraphics.drawImage(this.icon, srcX2, srcY2, 17, 6);
      break;
    case 1:
      screen.drawImage(this.icon, srcX1, srcY1, 17);
      extGraphics.drawImage(this.icon, srcX2, srcY2, 17, 2);
    }
  }

  void saveProgress() {
    this.game.flushSaveState();
    // The flag is set and saved to slot 2 before the groups are loaded.
    this.canvas.saveStatus[0] = 1;
    saveByteArray(this.canvas.saveStatus, 2);
    saveInventoryRecords();
    saveMagicRecords();
    savePartyRecords();
    accessSaveSlot(0, null, 4);
  }

  void loadIntArray(int[] data, int slot) {
    try {
      int pos = 0;
      this.recordStore = RecordStore.openRecordStore("dazhuang", true);
      byte[] record = this.recordStore.getRecord(slot);
      this.recordStore.closeRecordStore();
      ByteArrayInputStream bais = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bais);
      String text = dis.readUTF();
      for (int i = 0; i < data.length; i = (byte)(i + 1)) {
        String token = text.substring(pos, text.indexOf('#', pos));
        data[i] = Integer.valueOf(token).intValue();
        pos += token.length() + 1;
      }
    } catch (Exception e) {
    }
  }

  void saveIntArray(int[] data, int slot) {
    int i = 0;
    try {
      StringBuffer buf = new StringBuffer("");
      for (; i < data.length; i = (byte)(i + 1)) {
        buf.append(data[i] + "#");
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(buf.toString());
      byte[] record = baos.toByteArray();
      this.recordStore = RecordStore.openRecordStore("dazhuang", true);
      this.recordStore.setRecord(slot, record, 0, record.length);
      this.recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void saveShortArray(short[] data, int slot) {
    int i = 0;
    try {
      StringBuffer buf = new StringBuffer("");
      for (; i < data.length; i = (byte)(i + 1)) {
        buf.append(data[i] + "#");
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(buf.toString());
      byte[] record = baos.toByteArray();
      this.recordStore = RecordStore.openRecordStore("dazhuang", true);
      this.recordStore.setRecord(slot, record, 0, record.length);
      this.recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void loadByteArray(byte[] data, int slot) {
    try {
      int pos = 0;
      this.recordStore = RecordStore.openRecordStore("dazhuang", true);
      byte[] record = this.recordStore.getRecord(slot);
      this.recordStore.closeRecordStore();
      ByteArrayInputStream bais = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bais);
      String text = dis.readUTF();
      for (int i = 0; i < data.length; i = (byte)(i + 1)) {
        String token = text.substring(pos, text.indexOf('#', pos));
        data[i] = Integer.valueOf(token).byteValue();
        pos += token.length() + 1;
      }
    } catch (Exception e) {
    }
  }

  // Skips the leading byte and `index` entries, each prefixed by a big-endian 16-bit length.
  byte[] extractSegment(byte[] data, int index) {
    int pos = 1;
    for (int i = 0; i < index; i++) {
      int next = pos + 1;
      pos = ((data[pos] & 0xFF) << 8 | data[next] & 0xFF) + (next + 1);
    }
    int next = pos + 1;
    byte[] sliced = new byte[(data[pos] & 0xFF) << 8 | data[next] & 0xFF];
    System.arraycopy(data, next + 1, sliced, 0, sliced.length);
    return sliced;
  }

  byte[] readResource(String resource) {
    DataInputStream dis = null;
    byte[] data = null;
    try {
      dis = new DataInputStream(MIDPHelper.d(getClass(), "/" + resource));
      // readShort is signed, so a prefix above 32767 gives a negative size; the exception is
      // swallowed and null is returned.
      data = new byte[dis.readShort()];
      dis.readFully(data);
      dis.close();
    }
    catch (Exception e)
    {
    }
    return data;
  }

  byte[] readResourceEntry(String resource, int index) {
    DataInputStream dis = null;
    byte[] data = null;
    try {
      dis = new DataInputStream(MIDPHelper.d(getClass(), "/" + resource));
      dis.readByte();
      for (int i = 0; i < index; i = (byte)(i + 1)) {
        dis.skip(dis.readShort());
      }
      data = new byte[dis.readShort()];
      dis.readFully(data);
      dis.close();
    }
    catch (Exception e)
    {
    }
    return data;
  }

  byte[] readResourceRecord(String resource, int index) {
    DataInputStream dis = null;
    byte[] data = null;
    try {
      dis = new DataInputStream(MIDPHelper.d(getClass(), "/" + resource));
      // A negative index reads the first length-prefixed block at offset 0 with no header byte
      // skipped.
      if (index > -1) {
        dis.readByte();
        for (int i = 0; i < index; i = (byte)(i + 1))
          dis.skip(dis.readShort());
      }
      data = new byte[dis.readShort()];
      dis.readFully(data);
      dis.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }

  void releaseResources() {
    if (this.game != null)
      this.game.clearMapArrays();
    clearStrings();
  }

  void drawMagicFrame(int borderIndex, int srcX, int srcY, int dstX, int dstY) {
    drawShortFrames(screen, SpriteData.magicImages[borderIndex], SpriteData.magicRects[borderIndex], SpriteData.magicFrames[borderIndex], srcX, srcY, dstX, dstY);
  }

  void drawUnitFrame(int frameType, int srcX, int srcY, int dstX, int dstY) {
    drawShortFrames(screen, SpriteData.images[frameType], SpriteData.spriteRects[frameType], SpriteData.spriteFrames[frameType], srcX, srcY, dstX, dstY);
  }

  String getMapName(byte itemId) {
    return this.locationNames[itemId];
  }

  public void addItem(int list, int id, int count) {
    // Negative ids are ignored. Entries are {id, count} pairs, and a repeated id adds to the
    // existing count.
    if (id >= 0) {
      int index = findItemIndex(list, id);
      if (index == -1)
        this.itemLists[list].addElement(new int[] { id, count });
      else
        ((int[])this.itemLists[list].elementAt(index))[1] += count;
    }
  }

  public void removeItem(int list, int id, int count)
  {
    // An unknown id is ignored. The entry is dropped once its count falls below 1.
    int index = findItemIndex(list, id);
    if ((index != -1) && 
      ((((int[])this.itemLists[list].elementAt(index))[1] -= count) < 1))
      this.itemLists[list].removeElementAt(index);
  }

  boolean hasItem(int id, int count)
  {
    boolean result = false;
    int list = 0;
    int offset = 0;
    // Ids 15 and above map into list 1 with 15 subtracted, so id 17 is entry 2 of list 1.
    if (id > 14) {
      list = 1;
      offset = 15;
    }
    int index = findItemIndex(list, id - offset);
    if ((index != -1) && 
      (((int[])this.itemLists[list].elementAt(index))[1] >= count)) {
      result = true;
    }
    return result;
  }

  void animatePopup(String text)
  {
    // This is half the text width at 18 px per character, so 4 characters give 36.
    int width = text.length() * 18 / 2;

    // Steps 1–3 widen the box. Steps 4–10 draw it at full size with the text, and step 0 draws
    // nothing.
    switch (this.popupStep) {
    case 1:
      drawButton(110, 126, 16, 27);
      break;
    case 2:
      drawButton(110 - width / 4, 126, width / 4 * 2 + 16, 27);

      break;
    case 3:
      drawButton(110 - width / 2, 126, width / 2 * 2 + 16, 27);

      break;
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
      // For 4 characters the box spans x 70 to 170, centred on the text anchor at 120
      // (HCENTER|TOP).
      drawButton(110 - width - 4, 126, width * 2 + 28, 27);

      screen.setColor(0);
      screen.drawString(text, 120, 132, 17);
    }

    // The step stops at 10, so the full popup stays drawn on later frames.
    if (this.popupStep < 10)
      this.popupStep = (byte)(this.popupStep + 1);
  }

    /**
     * Called once per tick. After the state switch, the attack delay, effect, flash and delay
     * counters advance in every state.
     */
    public void updateScene() {
        switch (state) {
            case -126:
                game.dialogDelay = 30;
                break;
            case -121:
                if (subState == 10 && delay == 0) {
                    initShop(state, 0, selectedRow, scrollTop, 0, 1, 4, 160, 6);
                }
                break;
            case -96:
                update();
                break;
            case -93:
                currentUnit++;
                runBattleTurn();
                break;
            case -92:
                switch (subState) {
                    case 1:
                        if (delay == 0) {
                            if (betIndex != 0) {
                                // Counts down 2 per tick from 40, so the wait before shuffling
                                // lasts 20 ticks. Start values must be even, because the wait only
                                // ends at exactly 0.
                                betIndex -= 2;
                            } else {
                                subState = 2;
                                betIndex = 40;
                            }
                        }
                        break;
                    case 2:
                        {
                            // A patternIndex of 0 means no swap is in progress. Start a new one,
                            // or after maxRounds swaps move on to guessing.
                            if (patternIndex <= 0) {
                                if (swapCount < maxRounds) {
                                    // pick two different cups to swap
                                    patternIndex = 1;
                                    swapCount++;
                                    pairIndex[0] = (byte) nextRandom(3);
                                    // This loop only ends if nextRandom(3) can return two
                                    // different values.
                                    do {
                                        pairIndex[1] = (byte) nextRandom(3);
                                    } while (pairIndex[1] == pairIndex[0]);
                                    // Order the pair so pairIndex[0] is the cup with the smaller
                                    // x. That cup moves right and the other moves left.
                                    // swapDistance is briefly used as the swap temporary.
                                    if (cells[pairIndex[1]][2] < cells[pairIndex[0]][2]) {
                                        swapDistance = pairIndex[1];
                                        pairIndex[1] = pairIndex[0];
                                        pairIndex[0] = swapDistance;
                                    }
                                    // swapDistance is the arc radius, half the x gap. For x 100
                                    // and 180 the gap is 80 and the radius 40. With a step of 8
                                    // from gridSlots[1], that gives 80 / 8 = 10 steps. The step
                                    // must be nonzero and no larger than the gap, or swapSteps
                                    // becomes 0 and the moves below divide by zero.
                                    swapDistance = (byte) (Math.abs(cells[pairIndex[1]][2] - cells[pairIndex[0]][2]) / 2);
                                    swapSteps = (byte) (swapDistance * 2 / gridSlots[1][gridColumn]);
                                    break;
                                }
                                patternIndex = 0;
                                subState = 3;
                                showMessage("\u8bf7\u627e\u51fa\u5305\u5b50");
                                break;
                            }
                            if (patternIndex > swapSteps) {
                                // swap finished: sort cups by x and snap them to their slots
                                patternIndex = 0;
                                // This exchange sort leaves cells in ascending x order. Each row
                                // is copied through a 4-int buffer, so every cell row must have
                                // exactly 4 entries.
                                int[] swapBuffer = new int[4];
                                for (int i = 0; i < cells.length; i++) {
                                    for (int j = 0; j < cells.length; j++) {
                                        if (cells[j][2] > cells[i][2]) {
                                            System.arraycopy(cells[i], 0, swapBuffer, 0, swapBuffer.length);
                                            System.arraycopy(cells[j], 0, cells[i], 0, cells[j].length);
                                            System.arraycopy(swapBuffer, 0, cells[j], 0, swapBuffer.length);
                                        }
                                    }
                                }
                                // Snap the three cups onto their slot x positions and the baseline
                                // y of 150. This removes any drift left by the integer step.
                                for (int i = 0; i < 3; i++) {
                                    cells[i][2] = gridSlots[0][i] + 100;
                                    cells[i][3] = 150;
                                }
                                break;
                            }
                            // move both cups along half circles in opposite directions
                            patternIndex++;
                            cells[pairIndex[0]][2] += swapDistance * 2 / swapSteps;
                            int offset = swapDistance * 2 / swapSteps * patternIndex;
                            cells[pairIndex[0]][3] = 150 - isqrt(swapDistance * swapDistance
                                    - (offset - swapDistance) * (offset - swapDistance));
                            cells[pairIndex[1]][2] -= swapDistance * 2 / swapSteps;
                            cells[pairIndex[1]][3] = isqrt(swapDistance * swapDistance
                                    - (offset - swapDistance) * (offset - swapDistance)) + 150;
                            break;
                        }
                    case 4:
                        if (frameCounter != 16) {
                            frameCounter++;
                            break;
                        }
                        // roundCount 1 uses column 0, 2 and 3 use column 1, 4 and 5 use column 2.
                        // Reaching 6 ends the game. gridColumn picks the per-step distance from
                        // gridSlots[1].
                        if (++roundCount != 6) {
                            if (roundCount != 0 && roundCount != 1) {
                                if (roundCount != 2 && roundCount != 3) {
                                    gridColumn = 2;
                                } else {
                                    gridColumn = 1;
                                }
                            } else {
                                gridColumn = 0;
                            }
                            // Re-arm the 20-tick countdown of subState 1 for the next round.
                            betIndex = 40;
                            initRandomTable();
                            frameCounter = 0;
                            subState = 1;
                            showMessage("\u6e38\u620f\u5f00\u59cb");
                            break;
                        }
                        subState = 5;
                        showMessage("\u606d\u559c\u60a8!\u5f97\u5230" + dumplingsWon + "\u4e2a\u5305\u5b50");
                        break;
                    case 5:
                        if (delay == 0) {
                            // Grant the reward before dumplingsWon is cleared on the next line.
                            addItem(0, 11, dumplingsWon);
                            subState = 6;
                            roundCount = 0;
                            dumplingsWon = 0;
                            game.paintMap(screen);
                        }
                        break;
                    case 10:
                        if (delay == 0) {
                            initShop(state, 0, selectedRow, scrollTop, 0, 1, 4, 160, 6);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -91:
                // Sprite animations advance every tick in every subState.
                for (int i = 0; i < activeSlots.length; i++) {
                    SpriteData.advanceAnimation(SpriteData.actorCursors[0][activeSlots[i]],
                            SpriteData.actorAnims[game.actors[activeSlots[i]][2]][Math.abs(game.actors[activeSlots[i]][7])],
                            game.actors[activeSlots[i]]);
                }
                // Outside the race each runner plays one idle animation to its end, then picks
                // another at random.
                if (subState != 5) {
                    if (frameA != runnerFrames[animA].length - 1) {
                        frameA++;
                    } else {
                        animA = (byte) nextRandom(3);
                        frameA = 0;
                    }
                    if (frameB != runnerFrames[animB].length - 1) {
                        frameB++;
                    } else {
                        animB = (byte) nextRandom(3);
                        frameB = 0;
                    }
                    if (frameC != runnerFrames[animC].length - 1) {
                        frameC++;
                    } else {
                        frameC = 0;
                        animC = (byte) nextRandom(3);
                    }
                }
                switch (subState) {
                    case 4:
                        // Counts frameCounter down to 1 while calling setSleepMillis(800) each
                        // tick, then starts the race with every runner on animation row 3.
                        if (frameCounter != 1) {
                            setSleepMillis(800);
                            frameCounter--;
                            break;
                        }
                        subState = 5;
                        frameCounter = 0;
                        animA = 3;
                        animB = 3;
                        animC = 3;
                        frameA = 0;
                        frameB = 0;
                        frameC = 0;
                        raceRunning = true;
                        break;
                    case 5:
                        if (frameA != runnerFrames[animA].length - 1) {
                            frameA++;
                        } else {
                            frameA = 0;
                        }
                        if (frameB != runnerFrames[animB].length - 1) {
                            frameB++;
                        } else {
                            frameB = 0;
                        }
                        if (frameC != runnerFrames[animC].length - 1) {
                            frameC++;
                            break;
                        }
                        frameC = 0;
                        break;
                    case 6:
                        if (delay == 0) {
                            // Payout is (selectedRow * 100 + 100) * 2: row 0 pays 200, row 2 pays
                            // 600. The message shows it now and subState 8 adds the same amount to
                            // gold on a later tick, so the two expressions must stay equal.
                            showMessage("\u60a8\u8d62\u5f97\u4e86" + (selectedRow * 100 + 100) * 2 + "\u4e24\u94f6\u5b50");
                            subState = 8;
                        }
                        break;
                    case 8:
                        if (delay == 0) {
                            gold += (selectedRow * 100 + 100) * 2;
                            subState = 7;
                        }
                        break;
                    case 10:
                        if (delay == 0) {
                            initShop(state, 0, selectedRow, scrollTop, 0, 1, 4, 160, 6);
                        }
                        break;
                    default:
                        break;
                }
                if (raceRunning) {
                    for (int i = 0; i < runnerSpeeds.length; i++) {
                        // When a runner's timer runs out it rolls a new speed. Speed 3 lasts
                        // nextRandom(3)+1 ticks, speed 2 lasts +3 and speed 1 lasts +5, so faster
                        // bursts are shorter.
                        if (runnerSpeeds[i][0] < 1) {
                            runnerSpeeds[i][1] = (byte) (nextRandom(3) + 1);
                            if (runnerSpeeds[i][1] == 3) {
                                runnerSpeeds[i][0] = (byte) (nextRandom(3) + 1);
                            } else if (runnerSpeeds[i][1] == 2) {
                                runnerSpeeds[i][0] = (byte) (nextRandom(3) + 3);
                            } else {
                                runnerSpeeds[i][0] = (byte) (nextRandom(3) + 5);
                            }
                        } else {
                            runnerSpeeds[i][0]--;
                        }
                    }
                    runnerPosA += runnerSpeeds[0][1];
                    runnerPosB += runnerSpeeds[1][1];
                    runnerPosC += runnerSpeeds[2][1];
                    // A tie between A and B goes to A. C takes the lead on a tie with the current
                    // leader, so A = B = C gives leader 2.
                    int leader;
                    if (runnerPosA < runnerPosB) {
                        leader = 1;
                    } else {
                        leader = 0;
                    }
                    if (runnerPosC >= (leader == 1 ? runnerPosB : runnerPosA)) {
                        leader = 2;
                    }
                    // Coins build up by the leader's speed only while the leader's position is
                    // strictly between 40 and 160.
                    if (leader == 0 && runnerPosA > 40 && runnerPosA < 160 || leader == 1 && runnerPosB > 40 && runnerPosB < 160
                            || leader == 2 && runnerPosC > 40 && runnerPosC < 160) {
                        bonusCoins += runnerSpeeds[leader][1];
                    }
                    if (runnerPosA < finishLine && runnerPosB < finishLine && runnerPosC < finishLine) {
                        break;
                    }
                    raceRunning = false;
                    // Here betIndex holds the runner the player backed, 0 to 2. If several runners
                    // cross on the same tick, the player wins when their runner is among them.
                    if (runnerPosA >= finishLine && betIndex == 0 || runnerPosB >= finishLine && betIndex == 1
                            || runnerPosC >= finishLine && betIndex == 2) {
                        showMessage("\u606d\u559c\u60a8!\u60a8\u8d62\u4e86!");
                        subState = 6;
                        break;
                    }
                    showMessage("\u5f88\u9057\u61be!\u60a8\u8f93\u4e86!");
                    subState = 7;
                }
                break;
            case -89:
                // After 13 ticks, restore unit 0 with the same field copies that state -30 makes
                // when bonusFlag is 1.
                if (frameCounter++ >= 12) {
                    state = -70;
                    unitInfo[0][3] = (byte) unitCount;
                    unitInfo[0][0] = 2;
                    unitInfo[0][1] = 0;
                    SpriteData.spriteCursors[0][unitInfo[0][3]][0] = 0;
                    unitStats[0][0] = unitStats[0][1];
                    unitStats[0][2] = unitStats[0][3];
                    unitStats[0][6] = unitElements[unitInfo[0][0]];
                    showMessage("\u6d88\u8017\u4e86\u4e00\u4e2a\u56de\u68a6\u4e39");
                }
                break;
            case -87:
                if (frameCounter++ >= 8) {
                    switch (unitInfo[currentUnit][4]) {
                        case 1:
                            // A target at or below 0 is switched to status 4 once. The check on
                            // status 4 keeps tickStatusEffects from running twice for the same unit.
                            if (unitStats[unitInfo[currentUnit][2]][0] <= 0) {
                                if (unitInfo[unitInfo[currentUnit][2]][0] == 2) {
                                    unitInfo[unitInfo[currentUnit][2]][3] = 0;
                                    unitInfo[0][0] = 0;
                                    SpriteData.spriteCursors[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                                    unitStats[0][6] = unitElements[unitInfo[0][0]];
                                }
                                if (unitInfo[unitInfo[currentUnit][2]][1] != 4) {
                                    SpriteData.spriteCursors[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                                    unitInfo[unitInfo[currentUnit][2]][1] = 4;
                                    tickStatusEffects(0, unitInfo[currentUnit][2]);
                                    SpriteData.spriteCursors[0][unitInfo[currentUnit][3]][0] = 0;
                                }
                                break;
                            }
                            currentUnit++;
                            runBattleTurn();
                            break;
                        case 3:
                            currentUnit++;
                            runBattleTurn();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -86:
                // attackReady is set by the delayActive block at the end of this method.
                if (attackReady) {
                    // A flag of 1 in column 10 hits every unit in aliveIndices. Any other value
                    // hits only the target in column 2.
                    if (unitInfo[currentUnit][10] == 1) {
                        for (int i = 0; i < aliveIndices.length; i++) {
                            if (unitStats[aliveIndices[i]][0] <= 0) {
                                anyDefeated = true;
                                break;
                            }
                        }
                        if (anyDefeated) {
                            for (int i = 0; i < aliveIndices.length; i++) {
                                if (unitStats[aliveIndices[i]][0] <= 0 && unitInfo[aliveIndices[i]][1] != 4) {
                                    unitInfo[aliveIndices[i]][1] = 4;
                                    tickStatusEffects(0, aliveIndices[i]);
                                    if (unitInfo[aliveIndices[i]][0] == 2) {
                                        unitInfo[aliveIndices[i]][3] = 0;
                                        unitInfo[0][0] = 0;
                                        SpriteData.spriteCursors[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                                        unitStats[0][6] = unitElements[unitInfo[0][0]];
                                    }
                                    SpriteData.spriteCursors[0][unitInfo[aliveIndices[i]][3]][0] = 0;
                                }
                            }
                            break;
                        }
                        SpriteData.spriteCursors[0][unitInfo[currentUnit][3]][0] = 0;
                        currentUnit++;
                        runBattleTurn();
                        break;
                    }
                    if (unitStats[unitInfo[currentUnit][2]][0] <= 0) {
                        if (unitInfo[unitInfo[currentUnit][2]][1] != 4) {
                            SpriteData.spriteCursors[0][unitInfo[currentUnit][2]][0] = 0;
                            unitInfo[unitInfo[currentUnit][2]][1] = 4;
                            tickStatusEffects(0, unitInfo[currentUnit][2]);
                        }
                        if (unitInfo[unitInfo[currentUnit][2]][0] == 2) {
                            unitInfo[unitInfo[currentUnit][2]][3] = 0;
                            unitInfo[0][0] = 0;
                            SpriteData.spriteCursors[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                            unitStats[0][6] = unitElements[unitInfo[0][0]];
                        }
                        SpriteData.spriteCursors[0][unitInfo[currentUnit][3]][0] = 0;
                        break;
                    }
                    SpriteData.spriteCursors[0][unitInfo[currentUnit][3]][0] = 0;
                    currentUnit++;
                    runBattleTurn();
                }
                break;
            case -82:
                if (subState == 10 && delay == 0) {
                    subState = 11;
                    // price of the missing items plus the items not owned at all
                    int shortfallCost = 0;
                    int missingCost = 0;
                    // required[0] holds item ids and required[1] the counts, as parallel arrays.
                    // An item not owned at all costs price * count. An owned item costs only the
                    // shortfall: with 3 needed at 50 each, owning 1 costs 100 and owning none
                    // costs 150.
                    byte[][] required = craftRecipes[craftItems[forgeKind][selectedRow]];
                    for (int i = 0; i < required[0].length; i++) {
                        int itemIndex = findItemIndex(1, required[0][i]);
                        if (itemIndex == -1) {
                            missingCost += itemPrices[1][required[0][i]] * required[1][i];
                        } else {
                            int owned = ((int[]) itemLists[1].elementAt(itemIndex))[1];
                            if (owned < required[1][i]) {
                                int price = itemPrices[1][required[0][i]];
                                shortfallCost += (required[1][i] - owned) * price;
                            }
                        }
                    }
                    cost = missingCost + shortfallCost;
                    break;
                }
                if (subState == 12 && delay == 0) {
                    initShop(state, 11, selectedRow, scrollTop, 0, 1, 5, 160, 6);
                }
                break;
            case -72:
                if (animFrame < actionTable[animPhase].length - 1) {
                    animFrame++;
                }
                break;
            case -71:
                if (delay == 0) {
                    subState = 1;
                }
                if (subState == 1 && frameCounter != 8) {
                    frameCounter++;
                }
                break;
            case -70:
                frameCounter++;
                break;
            case -69:
                // Steps of 2 stop only at exactly 260, so the starting value must be even.
                if (frameCounter != 260) {
                    frameCounter += 2;
                }
                break;
            case -60:
                // After 5 ticks, choose between the battle intro dialog, the revive text, or going
                // straight to state -70.
                if (frameCounter++ >= 4) {
                    if (skipBattleGuide == 0) {
                        state = 20;
                        subState = -1;
                        dialogIndex = 0;
                        showMessage("\u73b0\u5728\u6211\u4eec\u8fdb\u5165\u4e86\u6218\u6597");
                    } else if (bonusFlag == 1) {
                        state = 21;
                        game.dialog = new WrappedText(introText, false, 0, 272, 230);
                        game.dialog.setVisibleLines(2);
                        commandRingIndex = 6;
                        ringIconIndex = 6;
                    } else {
                        state = -70;
                    }
                    frameCounter = 0;
                }
                break;
            case -51:
                if (subState == 10) {
                    // Damage from enemyStats is applied only on the tick where frameCounter equals
                    // 7, so each alive unit is hit exactly once.
                    if (frameCounter == 7) {
                        for (int i = 0; i < aliveIndices.length; i++) {
                            unitStats[aliveIndices[i]][0] -= enemyStats[aliveIndices[i]][0][1];
                        }
                    }
                    if (frameCounter++ >= 8) {
                        for (int i = 0; i < aliveIndices.length; i++) {
                            if (unitStats[aliveIndices[i]][0] <= 0) {
                                anyDefeated = true;
                                break;
                            }
                        }
                        if (anyDefeated) {
                            for (int i = 0; i < aliveIndices.length; i++) {
                                if (unitStats[aliveIndices[i]][0] <= 0 && unitInfo[aliveIndices[i]][1] != 4) {
                                    unitInfo[aliveIndices[i]][1] = 4;
                                    tickStatusEffects(0, aliveIndices[i]);
                                    if (unitInfo[aliveIndices[i]][0] == 2) {
                                        unitInfo[aliveIndices[i]][3] = 0;
                                        unitInfo[0][0] = 0;
                                        SpriteData.spriteCursors[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                                    }
                                    SpriteData.spriteCursors[0][unitInfo[aliveIndices[i]][3]][0] = 0;
                                }
                            }
                        } else {
                            currentUnit = 0;
                            state = -70;
                            turnPhase = 0;
                            activeUnit = 0;
                            // Picks the first unit with stat 0 above 0. At least one must exist,
                            // or the index runs past the array.
                            while (unitStats[activeUnit][0] <= 0) {
                                activeUnit++;
                            }
                            for (int i = 0; i < defendBonus.length; i++) {
                                // Remove each unit's temporary penalty and zero it so it is not
                                // subtracted again.
                                unitStats[i][5] -= defendBonus[i];
                                defendBonus[i] = 0;
                            }
                            for (int i = 0; i < enemyStats.length; i++) {
                                tickStatusEffects(1, i);
                            }
                        }
                    }
                    break;
                }
                if (unitInfo[currentUnit][4] == 3) {
                    unitInfo[currentUnit][11] = 0;
                    if (frameCounter++ >= 5) {
                        state = -87;
                        // Effects 10 and 11 apply to every index below splitIndex, but only when
                        // the acting unit is itself below splitIndex. Other effects apply to the
                        // target in column 2 alone.
                        if (unitInfo[currentUnit][5] != 10 && unitInfo[currentUnit][5] != 11) {
                            applyBuff(unitStats, unitInfo[currentUnit][2], unitInfo[currentUnit][5], 1);
                        } else if (currentUnit < splitIndex) {
                            for (int i = 0; i < splitIndex; i++) {
                                applyBuff(unitStats, i, unitInfo[currentUnit][5], 1);
                            }
                        }
                        frameCounter = 0;
                    }
                    break;
                }
                if (unitInfo[currentUnit][4] == 4) {
                    // A new roll is drawn every tick, but only the tick that closes subState 1
                    // uses it. Rolls of 1 or 7 fail the escape and the rest succeed.
                    byte roll = (byte) nextRandom(11);
                    if (subState == 1) {
                        if (frameCounter++ >= 8) {
                            if (roll != 1 && roll != 7) {
                                subState = 2;
                            } else {
                                subState = 3;
                            }
                            frameCounter = 0;
                        }
                        break;
                    }
                    if (subState == 2) {
                        if (frameCounter++ >= 8) {
                            // State -10 makes a later updateScene call game.updateGameState() if this
                            // screen is still running.
                            state = -10;
                            clearActionFlags();
                            canvas.framePeriodMs = 65;
                            canvas.startMusic(game.mapMusic[game.mapId]);
                            cleanUpBattle();
                            updatePartyHpMp(0, 1);
                            game.dialogDelay = 30;
                            game.loadPartySprites();
                            loadMonster(4);
                        }
                        break;
                    }
                    if (subState == 3 && frameCounter++ >= 8) {
                        currentUnit++;
                        runBattleTurn();
                    }
                    break;
                }
                if (unitInfo[currentUnit][4] == 5 && frameCounter++ >= 8) {
                    SpriteData.spriteCursors[0][unitInfo[currentUnit][3]][0] = 0;
                    currentUnit++;
                    runBattleTurn();
                    frameCounter = 0;
                }
                break;
            case -50:
                if (frameCounter++ == 10) {
                    state = -60;
                    battleRunning = true;
                    frameCounter = 0;
                }
                break;
            case -41:
                if (delay == 0) {
                    // Integer half, so 75 gives 37. This matches the amount shown in state 51.
                    gold += silverReward / 2;
                    state = -10;
                    canvas.framePeriodMs = 65;
                    canvas.startMusic(game.mapMusic[game.mapId]);
                    companionList = null;
                    cleanUpBattle();
                    // levelUpList must be non-null here. It is cleared only after the level-ups
                    // have run.
                    if (levelUpList.length > 0) {
                        for (int i = 0; i < levelUpList.length; i++) {
                            showCraftHint(levels[levelUpList[i]]);
                        }
                    }
                    // game.removeNearestMonster() is reported only when canFlee is 0.
                    if (canFlee == 0) {
                        game.removeNearestMonster();
                    }
                    game.loadPartySprites();
                    loadMonster(4);
                    levelUpList = null;
                }
                break;
            case -40:
                if (delay == 0) {
                    subState = 1;
                }
                // partyIds[0] is set to 2 only around this paintMap call and then put back to 0.
                if (leadHidden) {
                    game.partyIds[0] = 2;
                }
                game.paintMap(screen);
                if (leadHidden) {
                    game.partyIds[0] = 0;
                }
                if (subState == 1 && frameCounter != 8) {
                    frameCounter++;
                }
                break;
            case -30:
                // 240 - frameCounter * 8 first goes negative at frameCounter 31 (240 - 248 = -8).
                // Before that, it only moves on when loadSlot is -1.
                if (loadSlot == -1 && 240 - frameCounter * 8 < 0) {
                    state = -50;
                    frameCounter = 0;
                    if (bonusFlag == 1) {
                        unitInfo[0][3] = (byte) unitCount;
                        unitInfo[0][0] = 2;
                        unitInfo[0][1] = 0;
                        SpriteData.spriteCursors[0][unitInfo[0][3]][0] = 0;
                        unitStats[0][0] = unitStats[0][1];
                        unitStats[0][2] = unitStats[0][3];
                        unitStats[0][6] = unitElements[unitInfo[0][0]];
                    }
                }
                frameCounter++;
                break;
            case -24:
                state = -40;
                game.paintMap(screen);
                actorIndex = 0;
                subState = 0;
                frameCounter = 0;
                levelUpImage = canvas.loadImage("/war/levelup.png");
                // levelUpList must hold at least one entry when this state is entered.
                showMessage(game.dialogLabels[levelUpList[actorIndex]] + "\u5347\u5230" + levels[levelUpList[actorIndex]] + " \u7ea7");
                break;
            case -23:
                if (delay == 0) {
                    subState = 1;
                }
                break;
            case -22:
                if (delay == 0) {
                    subState = 1;
                }
                game.paintMap(screen);
                break;
            case -15:
                if (delay == 0) {
                    state = 40;
                    canvas.framePeriodMs = 65;
                    menuItems = new String[]{"\u518d\u63a5\u518d\u52b1", "\u9000\u51fa\u6e38\u620f"};
                    menuIndex = 0;
                }
                break;
            case -11:
                if (frameCounter >= 4) {
                    returnToMap();
                }
                break;
            case -10:
                game.updateGameState();
                break;
            case 20:
                // In subState 1, frameCounter only runs for dialog entries after the first.
                if (subState == 0 || subState == 1 && dialogIndex != 0) {
                    frameCounter++;
                }
                if (subState == -1 && delay == 0) {
                    subState = 1;
                    game.dialog = new WrappedText(warAboutLines[dialogIndex], false, 0, 272, 230);
                    game.dialog.setVisibleLines(2);
                    break;
                }
                if (subState == 0) {
                    if (canvas.stateTimer++ == 10) {
                        subState = 1;
                        game.dialog = new WrappedText(warAboutLines[dialogIndex], false, 0, 272, 230);
                        game.dialog.setVisibleLines(2);
                        canvas.stateTimer = 0;
                    }
                    break;
                }
                if (subState == 2) {
                    if (animFrame < actionTable[animPhase].length - 1) {
                        animFrame++;
                    }
                    if (canvas.stateTimer++ == 15) {
                        subState = 3;
                        game.dialog = new WrappedText(warAboutLines[dialogIndex], false, 0, 188, 230);
                        game.dialog.setVisibleLines(2);
                        canvas.stateTimer = 0;
                    }
                }
                break;
            case 21:
                frameCounter++;
                break;
            case 25:
                game.updateGameState();
                game.dialogDelay = 30;
                break;
            case 50:
                if (delay == 0) {
                    state = 51;
                    // distributeAmount runs before the message is built from pendingExp and
                    // expMultiplier.
                    distributeAmount();
                    showMessage("\u83b7\u5f97" + pendingExp * expMultiplier + "\u7ecf\u9a8c");
                }
                break;
            case 51:
                if (delay == 0) {
                    // With no level-ups, skip straight to the silver reward in state -41.
                    if (levelUpList.length > 0) {
                        state = -71;
                        levelUpImage = canvas.loadImage("/war/levelup.png");
                        frameCounter = 0;
                        choiceCount = 0;
                        subState = 0;
                        showMessage(game.dialogLabels[levelUpList[choiceCount]] + " \u5347\u5230 " + levels[levelUpList[choiceCount]] + " \u7ea7");
                        break;
                    }
                    state = -41;
                    updatePartyHpMp(0, 1);
                    showMessage("\u5f97\u5230 " + silverReward / 2 + " \u4e24\u94f6\u5b50");
                }
                break;
            case 100:
                game.dialogDelay = 30;
                if (subState == 1 && frameCounter == 1) {
                    boolean usedTransform;
                    // One of item 12 in list 0 is consumed only when owned and finished is false.
                    // finished is then cleared either way.
                    if (getItemCount(0, 12) > 0 && !finished) {
                        removeItem(0, 12, 1);
                        usedTransform = true;
                    } else {
                        usedTransform = false;
                    }
                    finished = false;
                    saveProgress();
                    frameCounter = 0;
                    if (choice == 0) {
                        returnToMap();
                        if (usedTransform) {
                            showMessage("\u6d88\u8017\u4e86\u4e00\u4e2a\u5e7b\u5fc6\u4e38");
                        }
                        // Save when saveData.volume is 0. Otherwise reload the current slot.
                        if (canvas.musicPlayer.volume == 0) {
                            canvas.stopMusic();
                            break;
                        }
                        canvas.musicPlaying = true;
                        canvas.musicOn = true;
                        canvas.playMusic(game.mapMusic[game.mapId], true);
                        break;
                    }
                    if (choice == 1) {
                        state = -126;
                        subState = 0;
                    }
                }
                break;
            default:
                break;
        }
        // This post-increments the same frameCounter the state code uses, so while delayActive is
        // set, states that also count it advance twice per tick.
        if (delayActive && frameCounter++ >= 5) {
            delayActive = false;
            attackReady = true;
        }
        if (effectActive) {
            // The effect stays active one tick after effectTicksLeft reaches 0, then resets to type
            // -1; a map script's clip (scriptedMode) stays active until it ends.
            if (effectTicksLeft > 0) {
                effectTicksLeft--;
            } else {
                effectActive = scriptedMode;
                effectType = -1;
                effectTicksLeft = 0;
            }
        }
        // The compare uses the value before the increment, so the flash covers frame values 0 to 3
        // and stops on its fourth tick.
        if (attackPending && hitFrameIndex++ == effectFrameGrid[0].length - 1) {
            attackPending = false;
            hitFrameIndex = 0;
        }
        // Many states act only when delay reaches 0, so this single decrement per tick sets their
        // pace.
        if (delay != 0) {
            delay--;
        } else if (popupStep == 10) {
            delay = 0;
            popupStep = 0;
        }
    }

	void drawSkillMenu() {
		screen.setColor(0xa4c9e1);
		screen.fillRect(52, 62, 138, 200);
		drawShortFrames(screen, cursorImage, cursorMeta,
				cursorFrames, 3, CENTER_X, CENTER_Y, 0);
		for (int idx = 0; idx < menuItems.length; idx++) {
			if (idx == cursor) {
				screen.setColor(0xcff0f8);
 			} else {
				screen.setColor(0x8096ae);
			}
			screen.fillRoundRect(70, idx * 21
					+ 88, 100, 18, 2, 2);
			if (idx == cursor) {
				screen.setColor(0x024c60);
			} else {
				screen.setColor(0x001B24);
			}
			if (idx == 0 || idx == 2 || idx == 3) {
				drawOutlinedLabel(menuItems[idx],
						120, idx * 21 +
						88 + 0, 0x024c60, 0x00f5ff, 1);
			} else {
				screen.drawString(menuItems[idx], 120, idx * 21 +
						88 + 1 + 0, 17);
			}
			// This sits inside the loop, so the slot bars are redrawn on every pass; the fill
			// hides row 3's label.
			if (cursor == 3) {
				screen.setColor(0xcff0f8);
				screen.fillRect(72, cursor * 21
						+ 88, 94, 18);
				screen.setColor(0x024c60);
				for (int idx2 = 0; idx2 < canvas.volumeBars.length; idx2++) {
					if (canvas.volumeBars[idx2] == 0) {
						// Bar idx2 starts 2*idx2 higher and is 2*idx2 taller, so all bottoms line
						// up: bar 0 spans 157 to 167 and bar 1 spans 155 to 167 when cursor is 3.
						screen.drawRect(idx2 * 12
								+ 104, cursor * 21
								+ 88 + 6
								- idx2 * 2, 5, idx2 * 2
								+ 10);
					} else {
						screen.fillRect(idx2 * 12 +
							104, cursor *
							21 + 88 +
							6 - idx2 * 2, 5,
							idx2 * 2 + 10);
					}
				}
				drawArrows(1, 83, cursor * 21
						+ 88 + 2, 154, cursor * 21
						+ 88 + 2);
			}
		}
	}
	void drawBattleInfo() {
		screen.setColor(0xa4c9e1);
		screen.fillRect(2, 26, 236, 264);
		drawShortFrames(screen, cursorImage, cursorMeta,
				cursorFrames, 0, CENTER_X, CENTER_Y, 0);
		screen.setColor(0x3b6c9f);
		screen.fillRoundRect(11, 38, 115, 121, 4, 4);
		screen.setColor(0x7196a4);
		screen.fillRoundRect(12, 39, 113, 119, 4, 4);
		screen.setColor(0xdef6f7);
		screen.fillRoundRect(13, 40, 111, 80, 4, 4);
		screen.setColor(0x3b6c79);
		screen.fillRoundRect(14, 41, 109, 78, 4, 4);
		drawShortFrames(screen, cursorImage, cursorMeta,
				cursorFrames, 8, CENTER_X, CENTER_Y, 0);
		// The portrait is clipped to the frame, then the clip goes back to the full 240x320
		// screen.
		screen.setClip(11, 42, 97, 76);
		// A portrait index of 2 wraps back to 0 before drawing.
		if (iconIndex[game.partyIds[game.partySlot]] == 2) {
		    iconIndex[game.partyIds[game.partySlot]] = 0;
		}	
		screen.drawImage(game.dialogIcons[iconIndex[game.partyIds[game.partySlot]]], 66, 32, 17);
		screen.setClip(0, 0, WIDTH, HEIGHT);
		if (game.partyIds.length > 1) {
			drawArrows(1, 19, 112, 118, 112);
		}
		for (int idx = 0; idx < menuItems.length; idx++) {
			if (idx == cursor) {
				drawShortFrames(screen, cursorImage,
						cursorMeta, cursorFrames,
						21, 38, cursor * 28 + 194,
						0);
				screen.setColor(0x024c60);
			} else {
				screen.setColor(0x001B24);
			}
			screen.drawString(menuItems[idx], 17, idx * 28 + 178, 20);
		}
		drawArrows(0, 38, 163, 38, 256);
		screen.drawImage(backgroundImage, 24, 156, 36);
		drawDigits(screen, 60, 146, String.valueOf(gold));
		drawBadge(game.partyIds[game.partySlot]);
		screen.setColor(0);
		screen.drawString(game.dialogLabels[game.partyIds[game.partySlot]],
				24, 144, 36);
		// Party member 2 has no row of its own in levels or expPoints, which hold two entries, so
		// it reads member 0's level and counter.
		if (game.partyIds[game.partySlot] == 2) {
			screen.drawString(levels[0] + " 级", 108, 144, 40);
		} else {
			screen.drawString(levels[game.partyIds[game.partySlot]] + " 级", 108,
					144, 40);
		}
		drawStatusPanel(game.partyIds[game.partySlot]);
		if (game.partyIds[game.partySlot] == 2) {
			drawGauge2(144, 151, expPoints[0],
					expToNextLevel[levels[0]], 1, 70);
			drawDigits(screen, 158, 140,
					String.valueOf(expPoints[0])
							+ "/"
							+ String.valueOf(expToNextLevel[levels[0]]));
		} else {
			drawGauge2(144, 151,
					expPoints[game.partyIds[game.partySlot]],
					expToNextLevel[levels[game.partyIds[game.partySlot]]],
					1, 70);
			drawDigits(screen, 158, 140,
					String.valueOf(
							expPoints[game.partyIds[game.partySlot]])
							+ "/"
							+ String
									.valueOf(expToNextLevel[levels[game.partyIds[game.partySlot]]]));
		}
		byte[][] grid = {
				{ 0, 2, 4, 6 },
				{ 1, 3, 5, 6 },
				{ 0, 2, 4, 6 } };
		for (int idx = 0; idx < grid[0].length; idx++) {
			// This rewrites shared party entries of 2 to 0 while drawing, so after this screen no
			// party entry is 2.
			for (int idx2 = 0; idx2 < game.partyIds.length; idx2++) {
				if (game.partyIds[idx2] == 2) {
					game.partyIds[idx2] = 0;
				}
			}
			// Column 3 icon follows equip slot 3: 32 gives icon 7, 33 gives icon 8, anything else
			// gives icon 6.
			if (equipSlots[game.partyIds[game.partySlot]][3] == 32) {
				grid[game.partyIds[game.partySlot]][3] = 7;
			} else if (equipSlots[game.partyIds[game.partySlot]][3] == 33) {
				grid[game.partyIds[game.partySlot]][3] = 8;
			} else {
				grid[game.partyIds[game.partySlot]][3] = 6;
			}
			screen.drawImage(
					equipIcons[grid[game.partyIds[game.partySlot]][idx]],
					80, idx * 19 + 176, 20);
		}
		screen.setColor(0x001B24);
		String[] hints = {
				"确定 键换装，快捷键返回",
				"确定 键用道具，快捷键返回",
				"确定 键施法，快捷键返回" };
		// Indexed by cursor, so cursor must be 0 to 2 here.
		screen.drawString(hints[cursor], 120, 270, 17);
	}
	void cleanUpBattle() {
		releaseBattleImages();
		// Restored after releaseBattleImages so the next turn starts without a multiplier.
		damageMultiplier=1;
	}
	void moveCursor() {
		// Key -2 moves down and -1 moves up, kept within 0 to length-1; from the starting -1 only
		// -2 moves it, to 0.
		if (keyCode == KEY_DOWN && menuIndex < menuItems.length - 1) {
			menuIndex++;
		} else if (keyCode == KEY_UP && menuIndex > 0) {
			menuIndex--;
		}
	}
	void startTransition() {
		// A negative state with the timer and subState reset starts the transition from its first
		// frame.
		state = -70;
		canvas.stateTimer = 0;
		subState = 0;
	}
	void clearRunFlag() {
		MainCanvas.keyHeld = false;
	}
	void drawBackground() {
		screen.setColor(0);
		screen.fillRect(0, 0, WIDTH, HEIGHT);
		screen.drawImage(backImages[0], 0, 0, 20);
	}
	byte showGain(int itemIndex, int count) {
		String itemName;
		itemName = grantItemByIndex((byte) itemIndex);
		showMessage("获得" + count + "个" + itemName);
		// Always returns 1.
		return 1;
	}
	void saveRecord(byte[] data, int slot) {
		try {
			// stored as one UTF string of '#'-terminated byte values
			StringBuffer recordBuffer = new StringBuffer("");
			// The byte counter caps data at 127 entries; past that it wraps negative, the index
			// throws, and the catch below drops the whole save. Each value is written as decimal
			// text plus '#', so {5,-3} becomes "5#-3#" before writeUTF adds its two-byte length
			// prefix.
			for (byte i = 0; i < data.length; i++) {
				recordBuffer.append(data[i] + "#");
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeUTF(recordBuffer.toString());
			byte[] data2 = byteArrayOutputStream.toByteArray();
			recordStore = RecordStore.openRecordStore("duanxin", true);
			recordStore.setRecord(slot, data2, 0, data2.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Slot 1 also stores energy in slot 2; this runs even when the slot 1 write failed, and
		// the nested call stops because its slot is 2.
		if (slot == 1) {
			saveRecord(shortToBytes(energy), 2);
		}
	}
	void initDefaultSave() {
		try {
			recordStore = RecordStore.openRecordStore("dazhuang", true);
			// Defaults are written only into an empty store: 23 records of one byte each, holding
			// 1, since only the first array entry is copied.
			if (recordStore.getNumRecords() < 1) {
				for (int idx = 0; idx < 23; idx++) {
					recordStore.addRecord(new byte[] { 1, 0, 0 },
							0, 1);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	void drawUnitEffects() {
		for (int idx = 0; idx < unitCount; idx++) {
			if (enemyStats[idx][1][1] != 0) {
				// Frame 2*type is drawn while status [1][1] is nonzero, and frame 2*type+1 while
				// [1][3] is nonzero.
				drawShortFrames(screen, debuffImage, debuffFrames,
						debuffSequences, unitInfo[idx][0]
								+ unitInfo[idx][0], unitPositions[idx][0],
						unitPositions[idx][1], 0);
			}
			if (enemyStats[idx][1][3] != 0) {
				drawShortFrames(screen, debuffImage, debuffFrames,
						debuffSequences, unitInfo[idx][0]
								+ unitInfo[idx][0] + 1,
						unitPositions[idx][0],
						unitPositions[idx][1], 0);
			}
		}
	}
	void loadMenuImages() {
		cursorImage = canvas.loadImage(new StringBuffer()
				.append("/jiemian/").append("menu").append(".png").toString());
		byte[] bytes = readBytesResource(new StringBuffer()
				.append("/jiemian/").append("menu").append(".data").toString());
		// readPos must be reset before reading, and the two tables must be read in this order from
		// the same bytes.
		readPos = 0;
		cursorMeta = readShortMatrix(bytes);
		cursorFrames = readShortCube(bytes);
	}
	void setupUnits() {
		if (game.partyIds.length == 1) {
			// Solo parties get one more than nextRandom(2) enemies, larger parties one more than
			// nextRandom(3); an empty party leaves enemyCount unchanged.
			enemyCount = (byte) (nextRandom(2) + 1);
		} else if (game.partyIds.length > 1) {
			enemyCount = (byte) (nextRandom(3) + 1);
		}
		// Party units fill the first rows and enemies the rest; column 0 is the type and column 3
		// the unit's own index.
		unitCount = game.partyIds.length + enemyCount;
		int[] dims = { unitCount, 12 };
		unitInfo = (byte[][]) Array.newInstance(byte.class, dims);
		for (int idx = 0; idx < game.partyIds.length; idx++) {
			unitInfo[idx][0] = game.partyIds[idx];
			unitInfo[idx][3] = (byte) idx;
		}
		for (int idx = game.partyIds.length; idx < unitCount; idx++) {
			unitInfo[idx][0] = game.dropTable[randomBetween(2,
					game.dropTable.length)];
			unitInfo[idx][3] = (byte) idx;
		}
		// splitIndex marks the first enemy row.
		splitIndex = (byte) game.partyIds.length;
		activeUnit = 0;
		currentUnit = 0;
		int[] damageDims = { unitCount, unitCount };
		damageDealt = (int[][]) Array.newInstance(int.class, damageDims);
		deltaValues = new int[unitCount];
		defendBonus = new short[unitCount];
		int[] statDims = { unitCount, 2, 5 };
		enemyStats = (short[][][]) Array.newInstance(short.class, statDims);
	}
	void loadMagicAssets() {
		healUsed = 0;
		enemyTurnCounter = 0;
		SpriteData.magicImages = null;
		SpriteData.magicImages = new Image[4];
		for (int idx2 = 0; idx2 < 4; idx2++) {
			byte[] bytes = readBytesResource(new StringBuffer()
					.append("/magic/").append(idx2).append(".data").toString());
			readPos = 0;
			SpriteData.magicRects[idx2] = readShortMatrix(bytes);
			SpriteData.magicFrames[idx2] = readShortCube(bytes);
			SpriteData.magicAnims[idx2] = readShortCube(bytes);
			SpriteData.magicImages[idx2] = canvas.loadImage(new StringBuffer()
					.append("/magic/").append(idx2).append(".png").toString());
		}
		int[] dims = { 4, 3 };
		SpriteData.magicCursors[0] = (short[][]) Array.newInstance(short.class, dims);
		for (int i = 3; i >= 0; i--) {
			// The facing comes from the sign of the first unit's column 1, so setupUnits must run
			// first.
			int facing = unitInfo[0][1] >= 0 ? 0 : 1;
			SpriteData.initAnimation(SpriteData.magicCursors[0][i],
					SpriteData.magicAnims[i][Math.abs(i)], facing);
		}
		extraImage = canvas.loadImage("/war/change.png");
	}
	void loadDefaultMagic() {
		SpriteData.magicImages = null;
		SpriteData.magicImages = new Image[4];
		byte[] bytes = readBytesResource("/magic/3.data");
		readPos = 0;
		SpriteData.magicRects[0] = readShortMatrix(bytes);
		SpriteData.magicFrames[0] = readShortCube(bytes);
		SpriteData.magicAnims[0] = readShortCube(bytes);
		SpriteData.magicImages[0] = canvas.loadImage(
				"/magic/3.png");
		int[] dims = { 4, 3 };
		SpriteData.magicCursors[0] = (short[][]) Array.newInstance(short.class, dims);
		SpriteData.initAnimation(SpriteData.magicCursors[0][0],
				SpriteData.magicAnims[0][Math.abs(0)], 0);
	}
	// Map script command 49: the clip is drawn by drawCursor and ends by setting game.state = 0.
	void startEffect() {
		loadDefaultMagic();
		scriptedMode = true;
	}
	void loadMonsterAssets() {
		short[][] spots = { {191, 205}, {193,156}, {193,245}, {88,128}, {60,194}, {88,266} };
		SpriteData.images = null;
		SpriteData.images = new Image[10];
		// The sign of column 1 picks the direction and its absolute value picks the clip, so both
		// start from clip 0 facing forward.
		for (int idx = 0; idx < unitInfo.length; idx++) {
			unitInfo[idx][1] = 0;
		}
		for (int idx = 0; idx < game.partyIds.length; idx++) {
			byte[] bytes = readBytesResource(new StringBuffer()
					.append("/mon/").append(game.partyIds[idx]).append(".data").toString());
			readPos = 0;
			SpriteData.spriteRects[idx] = readShortMatrix(bytes);
			SpriteData.spriteFrames[idx] = readShortCube(bytes);
			SpriteData.spriteAnims[idx] = readShortCube(bytes);
			SpriteData.images[idx] = canvas.loadImage(new StringBuffer()
					.append("/mon/").append(game.partyIds[idx]).append(".png").toString());
		}
		for (int idx = game.partyIds.length; idx < unitCount; idx++) {
			byte[] bytes = readBytesResource(new StringBuffer()
					.append("/mon/").append(unitInfo[idx][0]).append(".data").toString());
			readPos = 0;
			SpriteData.spriteRects[idx] = readShortMatrix(bytes);
			SpriteData.spriteFrames[idx] = readShortCube(bytes);
			SpriteData.spriteAnims[idx] = readShortCube(bytes);
			// The data file is chosen by unit type but the image by monsterImageIds[type], so several
			// types share one picture; the type must be below 41.
			SpriteData.images[idx] = canvas.loadImage(new StringBuffer()
					.append("/mon/").append(monsterImageIds[unitInfo[idx][0]]).append(".png").toString());
		}
		int[] dims = { unitCount, 2 };
		unitPositions = (short[][]) Array.newInstance(short.class, dims);
		for (int idx = 0; idx < game.partyIds.length; idx++) {
			// A lone member stands on spot 0; otherwise member idx uses spot idx+1, so at most two
			// members fit.
			if (game.partyIds.length == 1) {
				unitPositions[idx][0] = spots[0][0];
				unitPositions[idx][1] = spots[0][1];
			} else {
				unitPositions[idx][0] = spots[idx + 1][0];
				unitPositions[idx][1] = spots[idx + 1][1];
			}
		}
		int idx = 0;
		for (int idx2 = game.partyIds.length; idx2 < unitCount; idx2++) {
			// A single enemy takes spot 4; more take spots 3, 4, 5 in turn, so at most three
			// enemies fit.
			if (enemyCount == 1) {
				unitPositions[idx2][0] = spots[4][0];
				unitPositions[idx2][1] = spots[4][1];
			} else {
				unitPositions[idx2][0] = spots[idx + 3][0];
				unitPositions[idx2][1] = spots[idx + 3][1];
				idx++;
			}
		}
		// One row more than unitCount, for the extra sprite loaded below.
		int[] frameDims = { unitCount + 1, 3 };
		SpriteData.spriteCursors[0] = (short[][]) Array.newInstance(short.class, frameDims);
		for (int i = unitCount - 1; i >= 0; i--) {
			int facing = unitInfo[i][1] >= 0 ? 0 : 1;
			SpriteData.initAnimation(SpriteData.spriteCursors[0][i],
					SpriteData.spriteAnims[i][Math.abs(unitInfo[i][1])], facing);
		}
		byte[] bytes = readBytesResource("/mon/2.data");
		readPos = 0;
		// An extra /mon/2 sprite takes the slot just past the last unit, so unitCount must stay
		// below 10, the size of images.
		SpriteData.spriteRects[unitCount] = readShortMatrix(bytes);
		SpriteData.spriteFrames[unitCount] = readShortCube(bytes);
		SpriteData.spriteAnims[unitCount] = readShortCube(bytes);
		SpriteData.images[unitCount] = canvas.loadImage("/mon/2.png");
		int facing = unitInfo[0][1] >= 0 ? 0 : 1;
		SpriteData.initAnimation(SpriteData.spriteCursors[0][unitCount],
				SpriteData.spriteAnims[unitCount][Math.abs(unitInfo[0][1])], facing);
	}
	void drawBattleFrame() {
		canvas.scanCount=2;
		if (effectActive) {
			// Effect types 2, 3 and 4 cover the screen in black, white and red; other types draw
			// no fill.
			if (effectType == 2) {
				screen.setColor(0);
				screen.fillRect(0, 0, WIDTH, HEIGHT);
			} else if (effectType == 3) {
				screen.setColor(0xffffff);
				screen.fillRect(0, 0, WIDTH, HEIGHT);
			} else if (effectType == 4) {
				screen.setColor(0xff0000);
				screen.fillRect(0, 0, WIDTH, HEIGHT);
			}
		}
		canvas.scanCount=3;
		for (int idx = 0; idx < unitCount; idx++) {
			canvas.scanCount=4;
			// Wraps the frame counter to 0 once it reaches the clip length, before it is used as
			// an index below.
			if (SpriteData.spriteCursors[0][unitInfo[idx][3]][0] >= SpriteData.spriteAnims[unitInfo[idx][3]][Math
					.abs(unitInfo[idx][1])].length) {
				SpriteData.spriteCursors[0][unitInfo[idx][3]][0] = 0;
			}
			canvas.scanCount=5;
			// Sprite data is looked up by the unit's stored index in column 3, while the screen
			// position comes from the loop position.
			drawUnitFrame(unitInfo[idx][3],
					SpriteData.spriteAnims[unitInfo[idx][3]][Math
					.abs(unitInfo[idx][1])][SpriteData.spriteCursors[0][unitInfo[idx][3]][0]][0],
					unitPositions[idx][0], unitPositions[idx][1],
					SpriteData.spriteCursors[0][unitInfo[idx][3]][2]);
			canvas.scanCount=6;
			advanceAction(SpriteData.spriteCursors[0][unitInfo[idx][3]],
					SpriteData.spriteAnims[unitInfo[idx][3]][Math
					.abs(unitInfo[idx][1])], unitInfo[idx]);
			canvas.scanCount=7;
		}
		canvas.scanCount=8;
		if (attackPending) {
			// Units below splitIndex are the party; the rest are enemies.
			if (currentUnit < splitIndex) {
				// Mode 1, or mode 2 with column 10 at 0, hits the single target in column 2; mode
				// 2 with column 10 at 1 hits every living unit on the other side.
				if (unitInfo[currentUnit][4] == 1
						|| (unitInfo[currentUnit][4] == 2
						&& unitInfo[currentUnit][10] == 0)) {
					drawShortFrames(screen, effectImage,
							effectImageRects, effectImageFrames,
							effectFrameGrid[0][hitFrameIndex],
							unitPositions[unitInfo[currentUnit][2]][0],
							unitPositions[unitInfo[currentUnit][2]][1],
							0);
				} else if (unitInfo[currentUnit][4] == 2
						&& unitInfo[currentUnit][10] == 1) {
					canvas.scanCount=9;
					for (int idx = splitIndex; idx < unitCount; idx++) {
						if (unitStats[idx][0] > 0) {
							drawShortFrames(screen, effectImage,
									effectImageRects, effectImageFrames,
									effectFrameGrid[0][hitFrameIndex],
									unitPositions[idx][0],
									unitPositions[idx][1],
									0);
						}
					}
					canvas.scanCount=10;
				}
			} else if (unitInfo[currentUnit][4] == 1
					|| (unitInfo[currentUnit][4] == 2
					&& unitInfo[currentUnit][10] == 0)) {
				drawShortFrames(screen, effectImage, effectImageRects,
						effectImageFrames, effectFrameGrid[1][hitFrameIndex],
						unitPositions[unitInfo[currentUnit][2]][0],
						unitPositions[unitInfo[currentUnit][2]][1], 0);
			} else if (unitInfo[currentUnit][4] == 2
					&& unitInfo[currentUnit][10] == 1) {
				canvas.scanCount=11;
				for (int idx = 0; idx < splitIndex; idx++) {
					if (unitStats[idx][0] > 0) {
						drawShortFrames(screen, effectImage,
								effectImageRects, effectImageFrames,
								effectFrameGrid[1][hitFrameIndex],
								unitPositions[idx][0],
								unitPositions[idx][1], 0);
					}
				}
			}
		}
		canvas.scanCount=12;
	}

    void drawBoard() {
        // full-screen flash while an effect is active
        if (this.effectActive) {
            // Colour 0 is black, 16777215 is white and 16711680 is red. Each fill covers the whole
            // 240x320 screen.
            if (this.effectType == 2) {
                this.screen.setColor(0);
                this.screen.fillRect(0, 0, WIDTH, HEIGHT);
            } else if (this.effectType == 3) {
                this.screen.setColor(16777215);
                this.screen.fillRect(0, 0, WIDTH, HEIGHT);
            } else if (this.effectType == 4) {
                this.screen.setColor(16711680);
                this.screen.fillRect(0, 0, WIDTH, HEIGHT);
            }
        }
        // Units are drawn from the last slot down to slot 0, so lower slots are painted on top.
        for (int unit = this.unitCount - 1; unit > -1; unit--) {
            // The frame index is wrapped to 0 before it is used. Without this, the lookup below
            // would run past the end of the action's frame list.
            if (SpriteData.spriteCursors[0][this.unitInfo[unit][3]][0] >= SpriteData.spriteAnims[this.unitInfo[unit][3]][Math.abs(this.unitInfo[unit][1])].length) {
                SpriteData.spriteCursors[0][this.unitInfo[unit][3]][0] = 0;
            }
            drawUnitFrame(this.unitInfo[unit][3], SpriteData.spriteAnims[this.unitInfo[unit][3]][Math.abs(this.unitInfo[unit][1])][SpriteData.spriteCursors[0][this.unitInfo[unit][3]][0]][0], this.unitPositions[unit][0], this.unitPositions[unit][1], SpriteData.spriteCursors[0][this.unitInfo[unit][3]][2]);
            advanceAction(SpriteData.spriteCursors[0][this.unitInfo[unit][3]], SpriteData.spriteAnims[this.unitInfo[unit][3]][Math.abs(this.unitInfo[unit][1])], this.unitInfo[unit]);
        }
        int target;
        if (this.attackPending) {
            // Slots below splitIndex are allies and the rest are enemies. An ally acting on a
            // single target uses effectFrameGrid row 0. An ally hitting every target
            // (unitInfo[..][10] == 1) draws on each living enemy.
            if (this.currentUnit < this.splitIndex) {
                if (this.unitInfo[this.currentUnit][4] == 1 || (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == 0)) {
                    drawShortFrames(this.screen, this.effectImage, this.effectImageRects, this.effectImageFrames, this.effectFrameGrid[0][this.hitFrameIndex], this.unitPositions[this.unitInfo[this.currentUnit][2]][0], this.unitPositions[this.unitInfo[this.currentUnit][2]][1], 0);
                } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == 1) {
                    for (target = this.splitIndex; target < this.unitCount; target++) {
                        if (this.unitStats[target][0] > 0) {
                            drawShortFrames(this.screen, this.effectImage, this.effectImageRects, this.effectImageFrames, this.effectFrameGrid[0][this.hitFrameIndex], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                        }
                    }
                }
            } else if (this.unitInfo[this.currentUnit][4] == 1 || (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == 0)) {
                // Unlike the ally case, an enemy's single-target effect uses row 1.
                drawShortFrames(this.screen, this.effectImage, this.effectImageRects, this.effectImageFrames, this.effectFrameGrid[1][this.hitFrameIndex], this.unitPositions[this.unitInfo[this.currentUnit][2]][0], this.unitPositions[this.unitInfo[this.currentUnit][2]][1], 0);
            } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == 1) {
                for (target = 0; target < this.splitIndex; target++) {
                    if (this.unitStats[target][0] > 0) {
                        drawShortFrames(this.screen, this.effectImage, this.effectImageRects, this.effectImageFrames, this.effectFrameGrid[0][this.hitFrameIndex], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                    }
                }
            }
        }
    }

    // sums the stats of the four equipped items of both characters
    void computeEquipBonuses() {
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

    // adds pendingExp to every party member and collects level-ups
    void distributePoints() {
        int h;
        int stepLevel;
        int i = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            // With purchaseCounts[8] equal to 8, points are added without clamping to the remaining
            // need. Only members below levelCap receive them.
            if (this.purchaseCounts[8] == 8) {
                if (this.levels[this.game.partyIds[h]] < this.levelCap) {
                    // expPoints is a short, so a total above 32767 wraps when cast back.
                    this.expPoints[this.game.partyIds[h]] = (short) (this.expPoints[this.game.partyIds[h]] + this.pendingExp);
                } else {
                    this.pendingExp = 0;
                }
            } else if (this.levels[this.game.partyIds[h]] < this.levelCap) {
                stepLevel = this.levels[this.game.partyIds[h]];
                int sum = 0;
                while (stepLevel < this.levelCap) {
                    sum += this.expToNextLevel[stepLevel];
                    stepLevel++;
                }
                // need is the points left before levelCap: the sum of expToNextLevel from the current
                // level up to levelCap - 1, minus the points already held. For example, level 28
                // with cap 30, expToNextLevel[28]=100, expToNextLevel[29]=200 and 50 held gives need 250.
                int need = sum - this.expPoints[this.game.partyIds[h]];
                if (this.pendingExp <= need) {
                    this.expPoints[this.game.partyIds[h]] = (short) (this.expPoints[this.game.partyIds[h]] + this.pendingExp);
                } else {
                    this.expPoints[this.game.partyIds[h]] = (short) (this.expPoints[this.game.partyIds[h]] + need);
                    // pendingExp is shared by the whole loop, so clamping it here also lowers
                    // what every later party member receives. A member already at the cap sets it
                    // to 0 for everyone after it.
                    this.pendingExp = need;
                }
            } else {
                this.pendingExp = 0;
            }
        }
        int count = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            if (this.game.partyIds[h] == 2) {
            }
            // The first pass only counts, so levelUpList can be sized exactly. The second pass
            // uses the same test and does the level change. Each member gains at most one level
            // per call, because expToNextLevel[level] is subtracted only once. A member at levelCap still
            // indexes expToNextLevel[levelCap], so expToNextLevel needs at least levelCap + 1 entries.
            if (this.expPoints[this.game.partyIds[h]] >= this.expToNextLevel[this.levels[this.game.partyIds[h]]]) {
                count++;
                count = (byte) count;
            }
        }
        this.levelUpList = new byte[count];
        int fill = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            if (this.expPoints[this.game.partyIds[h]] >= this.expToNextLevel[this.levels[this.game.partyIds[h]]]) {
                this.expPoints[this.game.partyIds[h]] = (short) (this.expPoints[this.game.partyIds[h]] - this.expToNextLevel[this.levels[this.game.partyIds[h]]]);
                this.levels[this.game.partyIds[h]]++;
                this.levelUpList[fill] = this.game.partyIds[h];
                fill++;
            }
        }
        count = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            // A rank-up happens when the level is exactly rankLevels * 5 and still below 46. For
            // example, rank 2 triggers at level 10.
            if (this.levels[this.game.partyIds[h]] < 46 && this.levels[this.game.partyIds[h]] == this.rankLevels[this.game.partyIds[h]] * 5) {
                count++;
                count = (byte) count;
            }
        }
        this.rankUpList = new byte[count];
        fill = 0;
        for (h = 0; h < this.game.partyIds.length; h++) {
            if (this.levels[this.game.partyIds[h]] < 46 && this.levels[this.game.partyIds[h]] == this.rankLevels[this.game.partyIds[h]] * 5) {
                this.rankUpList[fill] = this.game.partyIds[h];
                fill++;
            }
        }
        // Companions are only synced when the party has fewer than two members. Each id flagged 1
        // in companionTable[0] takes the id from companionTable[1] at the same position, and that
        // character is set to the leader's level.
        if (this.game.partyIds.length < 2) {
            count = 0;
            for (h = 0; h < this.companionTable[0].length; h++) {
                if (this.companionTable[0][h] == 1) {
                    count++;
                    count = (byte) count;
                }
            }
            this.companionList = new byte[count];
            fill = 0;
            for (h = 0; h < this.companionTable[0].length; h++) {
                if (this.companionTable[0][h] == 1) {
                    this.companionList[fill] = this.companionTable[1][h];
                    fill++;
                }
            }
            for (h = 0; h < this.companionList.length; h++) {
                this.levels[this.companionList[h]] = this.levels[this.game.partyIds[this.game.partySlot]];
            }
        }
        while (i < this.game.partyIds.length) {
            // alertFlag is raised for any member at or above levelCap. alarm is raised only
            // outside the purchaseCounts[8] == 8 mode.
            if (this.levels[this.game.partyIds[i]] >= this.levelCap) {
                this.alertFlag = true;
                if (this.purchaseCounts[8] != 8) {
                    this.alarm = true;
                }
            }
            i++;
        }
    }

    // adds pendingExp (scaled by expMultiplier) to the living allies and collects level-ups
    void distributeAmount() {
        int h;
        int i2;
        int stepLevel;
        int i = 0;
        int aliveCount = 0;
        // active holds the character ids (unitInfo[..][0]) of allied slots below splitIndex whose
        // unitStats[..][0] is above zero, in slot order. The first loop sizes the array and the
        // second fills it.
        for (i2 = 0; i2 < this.splitIndex; i2++) {
            if (this.unitStats[i2][0] > 0) {
                aliveCount++;
                aliveCount = (byte) aliveCount;
            }
        }
        byte[] active = new byte[aliveCount];
        int fill = 0;
        for (i2 = 0; i2 < this.splitIndex; i2++) {
            if (this.unitStats[i2][0] > 0) {
                active[fill] = this.unitInfo[i2][0];
                fill++;
            }
        }
        for (i2 = 0; i2 < active.length; i2++) {
            if (this.levels[active[i2]] < this.levelCap) {
                // pendingExp itself is multiplied here, so the result carries over to every
                // later member in active.
                for (h = 0; h < this.splitIndex; h++) {
                    if (this.equipBonus[0][this.unitInfo[h][0]] == 2) {
                        this.pendingExp *= this.equipBonus[0][this.unitInfo[h][0]];
                    }
                }
            }
            if (this.purchaseCounts[8] == 8) {
                if (this.levels[active[i2]] < this.levelCap) {
                    this.expPoints[active[i2]] = (short) (this.expPoints[active[i2]] + (this.pendingExp * this.expMultiplier));
                } else {
                    this.pendingExp = 0;
                }
            } else if (this.levels[active[i2]] < this.levelCap) {
                stepLevel = this.levels[active[i2]];
                int sum = 0;
                while (stepLevel < this.levelCap) {
                    sum += this.expToNextLevel[stepLevel];
                    stepLevel++;
                }
                int need = sum - this.expPoints[active[i2]];
                // The amount credited is pendingExp * expMultiplier. When it is clamped,
                // pendingExp is scaled back by the same factor, so expMultiplier must not be 0
                // on this path. For example, need 90 with multiplier 2 leaves pendingExp at 45.
                if (this.pendingExp * this.expMultiplier <= need) {
                    this.expPoints[active[i2]] = (short) (this.expPoints[active[i2]] + (this.pendingExp * this.expMultiplier));
                } else {
                    this.expPoints[active[i2]] = (short) (this.expPoints[active[i2]] + need);
                    this.pendingExp = need / this.expMultiplier;
                }
            } else {
                this.pendingExp = 0;
            }
        }
        int count = 0;
        for (h = 0; h < active.length; h++) {
            if (this.expPoints[active[h]] >= this.expToNextLevel[this.levels[active[h]]]) {
                count++;
                count = (byte) count;
            }
        }
        this.levelUpList = new byte[count];
        int fill2 = 0;
        for (h = 0; h < active.length; h++) {
            if (this.expPoints[active[h]] >= this.expToNextLevel[this.levels[active[h]]]) {
                this.expPoints[active[h]] = (short) (this.expPoints[active[h]] - this.expToNextLevel[this.levels[active[h]]]);
                this.levels[active[h]]++;
                this.levelUpList[fill2] = active[h];
                fill2++;
            }
        }
        count = 0;
        // Rank-ups are checked only for members who levelled in this call, not for the whole
        // party.
        for (h = 0; h < this.levelUpList.length; h++) {
            if (this.levels[this.levelUpList[h]] < 46 && this.levels[this.levelUpList[h]] == this.rankLevels[this.levelUpList[h]] * 5) {
                count++;
                count = (byte) count;
            }
        }
        this.rankUpList = new byte[count];
        fill = 0;
        for (h = 0; h < this.levelUpList.length; h++) {
            if (this.levels[this.levelUpList[h]] < 46 && this.levels[this.levelUpList[h]] == this.rankLevels[this.levelUpList[h]] * 5) {
                this.rankUpList[fill] = this.levelUpList[h];
                fill++;
            }
        }
        count = 0;
        for (h = 0; h < this.companionTable[0].length; h++) {
            if (this.companionTable[0][h] == 1) {
                count++;
                count = (byte) count;
            }
        }
        this.companionList = new byte[count];
        fill = 0;
        for (h = 0; h < this.companionTable[0].length; h++) {
            if (this.companionTable[0][h] == 1) {
                this.companionList[fill] = this.companionTable[1][h];
                fill++;
            }
        }
        for (h = 0; h < this.companionList.length; h++) {
            this.levels[this.companionList[h]] = this.levels[this.game.partyIds[this.game.partySlot]];
        }
        while (i < active.length) {
            if (this.levels[active[i]] >= this.levelCap) {
                this.alertFlag = true;
                if (this.purchaseCounts[8] != 8) {
                    this.alarm = true;
                }
            }
            i++;
        }
    }

    // collects level-ups of the living allies without adding points
    void distributeSimple() {
        // Converts points already held in expPoints into level-ups without adding any. The list
        // building follows the same count-then-fill steps as distributeAmount.
        int i2;
        int i = 0;
        int aliveCount = 0;
        for (i2 = 0; i2 < this.splitIndex; i2++) {
            if (this.unitStats[i2][0] > 0) {
                aliveCount++;
                aliveCount = (byte) aliveCount;
            }
        }
        byte[] active = new byte[aliveCount];
        int fill = 0;
        for (i2 = 0; i2 < this.splitIndex; i2++) {
            if (this.unitStats[i2][0] > 0) {
                active[fill] = this.unitInfo[i2][0];
                fill++;
            }
        }
        int count = 0;
        for (i2 = 0; i2 < active.length; i2++) {
            if (this.expPoints[active[i2]] >= this.expToNextLevel[this.levels[active[i2]]]) {
                count++;
                count = (byte) count;
            }
        }
        this.levelUpList = new byte[count];
        int fill2 = 0;
        for (i2 = 0; i2 < active.length; i2++) {
            if (this.expPoints[active[i2]] >= this.expToNextLevel[this.levels[active[i2]]]) {
                this.expPoints[active[i2]] = (short) (this.expPoints[active[i2]] - this.expToNextLevel[this.levels[active[i2]]]);
                this.levels[active[i2]]++;
                this.levelUpList[fill2] = active[i2];
                fill2++;
            }
        }
        count = 0;
        for (i2 = 0; i2 < this.levelUpList.length; i2++) {
            if (this.levels[this.levelUpList[i2]] < 46 && this.levels[this.levelUpList[i2]] == this.rankLevels[this.levelUpList[i2]] * 5) {
                count++;
                count = (byte) count;
            }
        }
        this.rankUpList = new byte[count];
        int fill3 = 0;
        for (i2 = 0; i2 < this.levelUpList.length; i2++) {
            if (this.levels[this.levelUpList[i2]] < 46 && this.levels[this.levelUpList[i2]] == this.rankLevels[this.levelUpList[i2]] * 5) {
                this.rankUpList[fill3] = this.levelUpList[i2];
                fill3++;
            }
        }
        count = 0;
        for (i2 = 0; i2 < this.companionTable[0].length; i2++) {
            if (this.companionTable[0][i2] == 1) {
                count++;
                count = (byte) count;
            }
        }
        this.companionList = new byte[count];
        fill3 = 0;
        for (i2 = 0; i2 < this.companionTable[0].length; i2++) {
            if (this.companionTable[0][i2] == 1) {
                this.companionList[fill3] = this.companionTable[1][i2];
                fill3++;
            }
        }
        for (i2 = 0; i2 < this.companionList.length; i2++) {
            this.levels[this.companionList[i2]] = this.levels[this.game.partyIds[this.game.partySlot]];
        }
        while (i < this.splitIndex) {
            if (this.unitStats[i][8] == this.levelCap) {
                this.alertFlag = true;
                if (this.purchaseCounts[8] != 8) {
                    this.alarm = true;
                }
            }
            i++;
        }
    }

    // applies the stat bonuses of the next rank to ranked-up members and companions
    void applyRankUpBonuses() {
        // rankUpList is read without a null check, so one of the distribute methods must have run
        // first. Rank r uses skillTable[id][r - 1]. Each entry is a {column, value} pair that
        // overwrites spellLevels[id][column], so every column must be 0 to 9. The rank is raised
        // afterwards, so the next call reads the next table.
        for (int i = 0; i < this.rankUpList.length; i++, i = (byte) i) {
            for (int j = 0; j < this.skillTable[this.rankUpList[i]][this.rankLevels[this.rankUpList[i]] - 1].length; j++, j = (byte) j) {
                byte[] bonus = this.skillTable[this.rankUpList[i]][this.rankLevels[this.rankUpList[i]] - 1][j];
                this.spellLevels[this.rankUpList[i]][bonus[0]] = bonus[1];
            }
            this.rankLevels[this.rankUpList[i]]++;
        }
        // Companions get the bonus table of their own current rank and also move up one rank.
        if (this.companionList != null) {
            for (int i = 0; i < this.companionList.length; i++, i = (byte) i) {
                for (int j = 0; j < this.skillTable[this.companionList[i]][this.rankLevels[this.companionList[i]] - 1].length; j++, j = (byte) j) {
                    byte[] bonus = this.skillTable[this.companionList[i]][this.rankLevels[this.companionList[i]] - 1][j];
                    this.spellLevels[this.companionList[i]][bonus[0]] = bonus[1];
                }
                this.rankLevels[this.companionList[i]]++;
            }
        }
        // Row 2 of spellLevels always ends as a copy of row 0, whichever rows were changed above.
        for (int i = 0; i < this.spellLevels[0].length; i++) {
            this.spellLevels[2][i] = this.spellLevels[0][i];
        }
    }

    void loadAidaEffect() {
        if (this.effectImage == null) {
            // Loaded only once. Later calls keep the image and tables until effectImage is set back
            // to null.
            this.effectImage = this.canvas.loadImage("/magic/aida.png");
            byte[] bytes = readBytesResource("/magic/aida.data");
            // readPos is the cursor for both table reads on bytes. It must be reset first, and the
            // frame index table must be read before the frame data because they sit one after the
            // other.
            this.readPos = 0;
            this.effectImageRects = readShortMatrix(bytes);
            this.effectImageFrames = readShortCube(bytes);
        }
    }

    void drawSpecials() {
        int target;
        // Scope 0 or 2 draws on the single target in unitInfo[..][2]. Scope 3 draws on every
        // living ally, whoever acts. Any other scope draws on each living unit of the side
        // opposite the actor.
        if (this.unitInfo[this.currentUnit][10] == 0 || this.unitInfo[this.currentUnit][10] == 2) {
            drawMagicFrame(this.unitInfo[this.currentUnit][8], SpriteData.magicAnims[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])][SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]][0]][0], this.unitPositions[this.unitInfo[this.currentUnit][2]][0], this.unitPositions[this.unitInfo[this.currentUnit][2]][1], SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]][2]);
        } else if (this.unitInfo[this.currentUnit][10] == 3) {
            for (target = 0; target < this.splitIndex; target++) {
                if (this.unitStats[target][0] > 0) {
                    drawMagicFrame(this.unitInfo[this.currentUnit][8], SpriteData.magicAnims[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])][SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]][0]][0], this.unitPositions[target][0], this.unitPositions[target][1], SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]][2]);
                }
            }
        } else if (this.currentUnit < this.splitIndex) {
            for (target = this.splitIndex; target < this.unitCount; target++) {
                if (this.unitStats[target][0] > 0) {
                    drawMagicFrame(this.unitInfo[this.currentUnit][8], SpriteData.magicAnims[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])][SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]][0]][0], this.unitPositions[target][0], this.unitPositions[target][1], SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]][2]);
                }
            }
        } else {
            for (target = 0; target < this.splitIndex; target++) {
                if (this.unitStats[target][0] > 0) {
                    drawMagicFrame(this.unitInfo[this.currentUnit][8], SpriteData.magicAnims[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])][SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]][0]][0], this.unitPositions[target][0], this.unitPositions[target][1], SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]][2]);
                }
            }
        }
        // The script advances once per call after drawing, so all targets show the same frame.
        advanceScript(SpriteData.magicCursors[0][this.unitInfo[this.currentUnit][8]], SpriteData.magicAnims[this.unitInfo[this.currentUnit][8]][Math.abs(this.unitInfo[this.currentUnit][9])]);
    }

    void drawCursor() {
        if (this.effectActive) {
            // effectTicksLeft % 2 moves the drawing by 0 or 1 pixel on both axes.
            if (this.effectType == 1) {
                // screen shake
                this.screen.translate(this.effectTicksLeft % 2, this.effectTicksLeft % 2);
            } else if (this.effectType == 2) {
                this.screen.setColor(0);
                this.screen.fillRect(0, 0, WIDTH, HEIGHT);
            } else if (this.effectType == 3) {
                this.screen.setColor(16777215);
                this.screen.fillRect(0, 0, WIDTH, HEIGHT);
            } else if (this.effectType == 4) {
                this.screen.setColor(16711680);
                this.screen.fillRect(0, 0, WIDTH, HEIGHT);
            }
        }
        // Cells are 16 pixels wide, so the cursor sits at cell * 16 plus the camera offset plus 8
        // across and 16 down. For example, cellX 3 gives 56 + cameraX.
        drawMagicFrame(0, SpriteData.magicAnims[0][Math.abs(this.mapClipId)][SpriteData.magicCursors[0][0][0]][0], (this.cellX << 4) + this.game.cameraX + 8, (this.cellY << 4) + this.game.cameraY + 16, SpriteData.magicCursors[0][0][2]);
        advanceScript(SpriteData.magicCursors[0][0], SpriteData.magicAnims[0][Math.abs(this.mapClipId)]);
    }

    void drawDamageNumbers() {
        int target;
        int i;
        updateTargetType();
        // Numbers are shown only for action kind 2 (unitInfo[..][4]).
        if (this.unitInfo[this.currentUnit][4] == 2 && (this.unitInfo[this.currentUnit][10] == 0 || this.unitInfo[this.currentUnit][10] == 2)) {
            // Numbers start 36 pixels above the unit and rise one pixel per frameCounter step.
            // damageDealt is indexed [acting slot][target slot].
            drawNumbers(this.screen, this.unitPositions[this.unitInfo[this.currentUnit][2]][0], (this.unitPositions[this.unitInfo[this.currentUnit][2]][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]]), this.hitStyle, 0);
        } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == 1) {
            if (this.currentUnit < this.splitIndex) {
                for (target = this.splitIndex; target < this.unitCount; target++) {
                    if (this.unitStats[target][0] > 0) {
                        drawNumbers(this.screen, this.unitPositions[target][0], (this.unitPositions[target][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][target]), this.hitStyle, 0);
                    }
                }
            } else {
                for (i = 0; i < this.splitIndex; i++) {
                    if (this.unitStats[i][0] > 0) {
                        drawNumbers(this.screen, this.unitPositions[i][0], (this.unitPositions[i][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][i]), this.hitStyle, 0);
                    }
                }
            }
        } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][10] == 3) {
            // Scope 3 shows numbers on the actor's own side, while scope 1 shows them on the
            // opposite side.
            if (this.currentUnit < this.splitIndex) {
                for (i = 0; i < this.splitIndex; i++) {
                    if (this.unitStats[i][0] > 0) {
                        drawNumbers(this.screen, this.unitPositions[i][0], (this.unitPositions[i][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][i]), this.hitStyle, 0);
                    }
                }
            } else {
                for (target = this.splitIndex; target < this.unitCount; target++) {
                    if (this.unitStats[target][0] > 0) {
                        drawNumbers(this.screen, this.unitPositions[target][0], (this.unitPositions[target][1] - 36) - this.frameCounter, String.valueOf(this.damageDealt[this.currentUnit][target]), this.hitStyle, 0);
                    }
                }
            }
        }
        if (this.currentUnit >= this.splitIndex) {
            // For an enemy actor, effect action 7 or 5 writes fixed values into the target's
            // enemyStats, but only while enemyStats[target][1][4] is 0. The values are assigned
            // rather than added, so repeated calls give the same result.
            if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][9] == 7 && this.enemyStats[this.unitInfo[this.currentUnit][2]][1][4] == 0) {
                this.enemyStats[this.unitInfo[this.currentUnit][2]][0][1] = 30;
                this.enemyStats[this.unitInfo[this.currentUnit][2]][1][1] = 3;
            } else if (this.unitInfo[this.currentUnit][4] == 2 && this.unitInfo[this.currentUnit][9] == 5 && this.enemyStats[this.unitInfo[this.currentUnit][2]][1][4] == 0) {
                this.enemyStats[this.unitInfo[this.currentUnit][2]][0][3] = 30;
                this.enemyStats[this.unitInfo[this.currentUnit][2]][1][3] = 2;
            }
        }
    }

    void setupMode() {
        if (this.mode == 6) {
            this.state = -92;
            this.fingerImage = this.canvas.loadImage("/war/finger.png");
            initRandomTable();
            loadSaigouData();
            this.dumplingsWon = 0;
            this.roundCount = 0;
            subState = 0;
            this.frameCounter = 0;
            this.bonusCoins = 1;
        } else if (this.mode == 5) {
            this.runnerSpeeds = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
            this.runnerPosA = 0;
            this.runnerPosB = 0;
            this.runnerPosC = 0;
            this.bonusCoins = 0;
            // Each counter is drawn with nextRandom(3) each time this mode starts, while the
            // matching counts restart at 0.
            this.animA = (byte) nextRandom(3);
            this.animB = (byte) nextRandom(3);
            this.animC = (byte) nextRandom(3);
            this.frameA = 0;
            this.frameB = 0;
            this.frameC = 0;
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
            this.game.dialogDelay = 30;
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
        switch (this.unitInfo[this.currentUnit][4]) {
            case 1:
                if (this.hitFactors[this.unitInfo[this.currentUnit][2]] == 12) {
                    hitStyle = 3;
                } else {
                    hitStyle = 0;
                }

                break;
            case 2:
                switch (this.unitInfo[this.currentUnit][10]) {
                    case 0:
                        if (this.hitFactors[this.unitInfo[this.currentUnit][2]] == 12) {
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
                switch (this.unitInfo[this.currentUnit][5]) {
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
        switch (this.unitInfo[this.currentUnit][4]) {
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
                            this.hitFactors[this.unitInfo[this.currentUnit][2]] = 12;
                        } else {
                            this.hitFactors[this.unitInfo[this.currentUnit][2]] = 10;
                        }
                    } else if (roll >= 40 && roll <= 45 || roll >= 60 && roll <= 65 || roll >= 80 && roll <= 85) {
                        this.hitFactors[this.unitInfo[this.currentUnit][2]] = 12;
                    } else {
                        this.hitFactors[this.unitInfo[this.currentUnit][2]] = 10;
                    }
                } else if (roll >= 40 && roll <= 45 || roll >= 60 && roll <= 65 || roll >= 80 && roll <= 85) {
                    this.hitFactors[this.unitInfo[this.currentUnit][2]] = 12;
                } else {
                    this.hitFactors[this.unitInfo[this.currentUnit][2]] = 10;
                }

                // Each bonus term is integer-divided by 100 before it multiplies, so it adds
                // nothing until the inner sum reaches 100. For the attacker that needs stat 8 >=
                // 920, and for the defender stat 8 >= 336. Example: attack 50 and stat 8 of 30
                // give (3+8)/100 = 0. Defence 20 gives (50-20) = 30. With a elementFactor of 10
                // that is 30*10/10 = 30, and a factor of 12 gives 30*12/10 = 36. The order of *
                // and / fixes where truncation happens.
                this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = (this.unitStats[this.currentUnit][4]
                        + this.unitStats[this.currentUnit][4]
                        * ((this.unitStats[this.currentUnit][8] / 10 + 7 + 1) / 100)
                        - (this.unitStats[this.unitInfo[this.currentUnit][2]][5]
                        + this.unitStats[this.unitInfo[this.currentUnit][2]][5]
                        * ((this.unitStats[this.unitInfo[this.currentUnit][2]][8] / 4 + 15
                        + 1) / 100)))
                        * elementFactor(this.unitStats[this.currentUnit][6],
                        this.unitStats[this.unitInfo[this.currentUnit][2]][6])
                        / 10
                        * this.hitFactors[this.unitInfo[this.currentUnit][2]]
                        / 10;
                if (this.currentUnit < this.splitIndex) {
                    // The equipment bonus applies only to basic attacks (kind 1) and only on the
                    // first side. It is applied before the minimum check, so a result of 1 or less
                    // still falls to the random floor.
                    this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = this.equipBonus[1][this.unitInfo[this.currentUnit][0]]
                            * this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                }

                // Any result of 1 or less, including a negative one when defence beats attack, is
                // replaced by nextRandom(5)+5. damageMultiplier is applied after this, so the
                // floor is scaled too.
                if (this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] <= 1) {
                    this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = nextRandom(5) + 5;
                }

                if (this.currentUnit < this.splitIndex) {
                    this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]]
                            * this.damageMultiplier;
                }
                break;
            case 2:
                if (this.unitInfo[this.currentUnit][10] == 0) {
                    if (this.currentUnit < this.splitIndex) {
                        if (this.unitStats[this.currentUnit][0] < this.unitStats[this.currentUnit][1] * 10 / 100) {
                            if (roll <= 50) {
                                this.hitFactors[this.unitInfo[this.currentUnit][2]] = 12;
                            } else {
                                this.hitFactors[this.unitInfo[this.currentUnit][2]] = 10;
                            }
                        } else if (roll >= 40 && roll <= 45 || roll >= 60 && roll <= 65 || roll >= 80 && roll <= 85) {
                            this.hitFactors[this.unitInfo[this.currentUnit][2]] = 12;
                        } else {
                            this.hitFactors[this.unitInfo[this.currentUnit][2]] = 10;
                        }
                    } else if (roll >= 40 && roll <= 45 || roll >= 60 && roll <= 65 || roll >= 80 && roll <= 85) {
                        this.hitFactors[this.unitInfo[this.currentUnit][2]] = 12;
                    } else {
                        this.hitFactors[this.unitInfo[this.currentUnit][2]] = 10;
                    }

                    if (this.currentUnit < this.splitIndex) {
                        // A skill's bonus is looked up as spellPowerTable[skill][level-1] with the
                        // level taken from spellLevels. A skill used here must have a level of at
                        // least 1, because the default 0 indexes -1.
                        this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = (this.spellPowerTable[this.unitInfo[this.currentUnit][6]][this.spellLevels[this.unitInfo[this.currentUnit][0]][this.unitInfo[this.currentUnit][6]]
                                - 1]
                                + this.unitStats[this.currentUnit][4]
                                + this.unitStats[this.currentUnit][4]
                                * ((this.unitStats[this.currentUnit][8] / 10 + 7
                                + 1) / 100)
                                - (this.unitStats[this.unitInfo[this.currentUnit][2]][5]
                                + this.unitStats[this.unitInfo[this.currentUnit][2]][5]
                                * ((this.unitStats[this.unitInfo[this.currentUnit][2]][8]
                                / 4 + 15 + 1) / 100)))
                                * elementFactor(this.unitStats[this.currentUnit][6],
                                this.unitStats[this.unitInfo[this.currentUnit][2]][6])
                                / 10
                                * this.hitFactors[this.unitInfo[this.currentUnit][2]]
                                / 10;
                    } else {
                        // The other side takes its skill bonus from
                        // enemySkills[actor][2][skill] instead of from spellPowerTable and levels.
                        this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = (this.enemySkills[this.unitInfo[this.currentUnit][0]][2][this.unitInfo[this.currentUnit][6]]
                                + this.unitStats[this.currentUnit][4]
                                + this.unitStats[this.currentUnit][4]
                                * ((this.unitStats[this.currentUnit][8] / 10 + 7
                                + 1) / 100)
                                - (this.unitStats[this.unitInfo[this.currentUnit][2]][5]
                                + this.unitStats[this.unitInfo[this.currentUnit][2]][5]
                                * ((this.unitStats[this.unitInfo[this.currentUnit][2]][8]
                                / 4 + 15 + 1) / 100)))
                                * elementFactor(this.unitStats[this.currentUnit][6],
                                this.unitStats[this.unitInfo[this.currentUnit][2]][6])
                                / 10
                                * this.hitFactors[this.unitInfo[this.currentUnit][2]]
                                / 10;
                    }

                    if (this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] <= 1) {
                        this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = nextRandom(5) + 5;
                    }

                    if (this.currentUnit < this.splitIndex) {
                        this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]]
                                * this.damageMultiplier;
                    }
                } else if (this.unitInfo[this.currentUnit][10] == 1) {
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

                            this.damageDealt[this.currentUnit][idx] = (this.spellPowerTable[this.unitInfo[this.currentUnit][6]][this.spellLevels[this.unitInfo[this.currentUnit][0]][this.unitInfo[this.currentUnit][6]]
                                    - 1]
                                    + this.unitStats[this.currentUnit][4]
                                    + this.unitStats[this.currentUnit][4]
                                    * ((this.unitStats[this.currentUnit][8] / 10
                                    + 7 + 1) / 100)
                                    - (this.unitStats[idx][5]
                                    + this.unitStats[idx][5]
                                    * ((this.unitStats[idx][8] / 4 + 15 + 1) / 100)))
                                    * elementFactor(this.unitStats[this.currentUnit][6], this.unitStats[idx][6])
                                    / 10
                                    * this.hitFactors[idx]
                                    / 10;
                            if (this.damageDealt[this.currentUnit][idx] <= 1) {
                                this.damageDealt[this.currentUnit][idx] = nextRandom(5) + 5;
                            }

                            if (this.currentUnit < this.splitIndex) {
                                this.damageDealt[this.currentUnit][idx] = this.damageDealt[this.currentUnit][idx]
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

                            this.damageDealt[this.currentUnit][idx] = (this.enemySkills[this.unitInfo[this.currentUnit][0]][2][this.unitInfo[this.currentUnit][6]]
                                    + this.unitStats[this.currentUnit][4]
                                    + this.unitStats[this.currentUnit][4]
                                    * ((this.unitStats[this.currentUnit][8] / 10
                                    + 7 + 1) / 100)
                                    - (this.unitStats[idx][5]
                                    + this.unitStats[idx][5]
                                    * ((this.unitStats[idx][8] / 4 + 15 + 1) / 100)))
                                    * elementFactor(this.unitStats[this.currentUnit][6], this.unitStats[idx][6])
                                    / 10
                                    * this.hitFactors[idx]
                                    / 10;
                            if (this.damageDealt[this.currentUnit][idx] <= 1) {
                                this.damageDealt[this.currentUnit][idx] = nextRandom(5) + 5;
                            }
                        }
                    }
                } else if (this.unitInfo[this.currentUnit][10] == 3) {
                    // Scope 3 always writes to units 0 to splitIndex-1, whichever side casts. Each
                    // entry is a percentage of that unit's stat 1. For example, 300 with a bonus
                    // of 20 gives 300*20/100 = 60.
                    for (int idx = 0; idx < this.splitIndex; ++idx) {
                        this.damageDealt[this.currentUnit][idx] = this.unitStats[idx][1]
                                * this.spellPowerTable[this.unitInfo[this.currentUnit][6]][this.spellLevels[this.unitInfo[this.currentUnit][0]][this.unitInfo[this.currentUnit][6]]
                                - 1] / 100;
                    }
                } else if (this.unitInfo[this.currentUnit][10] == 2) {
                    if (this.currentUnit < this.splitIndex) {
                        // For a first-side caster, skills 2 and 9 take a percentage of the
                        // target's stat 1 and skill 6 a percentage of its stat 5. Any other skill
                        // leaves the previous damageDealt entry untouched.
                        if (this.unitInfo[this.currentUnit][6] != 2 && this.unitInfo[this.currentUnit][6] != 9) {
                            if (this.unitInfo[this.currentUnit][6] == 6) {
                                this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = this.unitStats[this.unitInfo[this.currentUnit][2]][5]
                                        * this.spellPowerTable[this.unitInfo[this.currentUnit][6]][this.spellLevels[this.unitInfo[this.currentUnit][0]][this.unitInfo[this.currentUnit][6]]
                                        - 1] / 100;
                                // The skill-6 result is also stored in enemyStats[target][0][0]
                                // after a narrowing cast to short, and [1][0] is set to 4.
                                this.enemyStats[this.unitInfo[this.currentUnit][2]][0][0] = (short) this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]];
                                this.enemyStats[this.unitInfo[this.currentUnit][2]][1][0] = 4;
                            }
                        } else {
                            this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = this.unitStats[this.unitInfo[this.currentUnit][2]][1]
                                    * this.spellPowerTable[this.unitInfo[this.currentUnit][6]][this.spellLevels[this.unitInfo[this.currentUnit][0]][this.unitInfo[this.currentUnit][6]]
                                    - 1] / 100;
                        }
                    } else if (this.unitInfo[this.currentUnit][9] == 6) {
                        this.damageDealt[this.currentUnit][this.unitInfo[this.currentUnit][2]] = this.enemySkills[this.unitInfo[this.currentUnit][0]][2][this.unitInfo[this.currentUnit][6]];
                    }
                }
        }

    }

    void clearActionFlags() {
        for (int i = 0; i < this.splitIndex; ++i) {
            // Items are added for flagged first-side units before the flags are cleared. Reversing
            // the two loops would add nothing.
            if (this.unitInfo[i][11] == 1) {
                this.addItem(0, this.unitInfo[i][5], 1);
            }
        }

        // Flags are cleared on every action row, both sides included.
        for (int ix = 0; ix < this.unitInfo.length; ++ix) {
            this.unitInfo[ix][11] = 0;
        }

    }

    void resetTables() {
        this.resetInventory();
        this.itemLists[3].removeAllElements();
        this.itemLists[5].removeAllElements();
        this.itemLists[6].removeAllElements();
        // These values must match the field initialisers so that a reset state equals a fresh one.
        // itemLists 0, 1, 2 and 4 are deliberately left untouched here.
        this.companionTable = new byte[][]{{0, 1}, {0, 1}};
        this.levels = new byte[]{1, 1};
        this.partyHpMana = new short[][]{{60, 48}, {70, 36}};
        this.expPoints = new short[]{0, 0};
        this.bonusPoints = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.equipSlots = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.rankLevels = new byte[]{1, 1, 1};
        this.spellLevels = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        this.iconIndex = new byte[]{0, 1, 2};
    }

    // The new-game step InitThread runs after resetTables. Nothing needs it to do anything.
    void initModels() {
    }

    // 2 when the two units' elements form a pair from the first half of elementPairs,
    // 1 when they form one from the second half, 0 otherwise
    byte getRelation() {
        // activeUnit starts at -1, so it and targetCursorUnit must point at valid unitStats rows before
        // this runs. Equal elements, or ones outside 0–2, give 0.
        byte result = 0;

        for (int k = 0; k < 3; ++k) {
            if (this.unitStats[this.activeUnit][6] == this.elementPairs[k][0]
                    && this.unitStats[this.targetCursorUnit][6] == this.elementPairs[k][1]) {
                result = 2;
                break;
            }

            if (this.unitStats[this.activeUnit][6] == this.elementPairs[k + 3][0]
                    && this.unitStats[this.targetCursorUnit][6] == this.elementPairs[k + 3][1]) {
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
        this.actorImageRects = this.readShortMatrix(data);
        this.actorImageFrames = this.readShortCube(data);
    }

    void drawBattle() {
        this.drawShortFrames(this.screen, this.actorImage, this.actorImageRects, this.actorImageFrames, 0, CENTER_X, CENTER_Y, 0);
    }

    void drawScreenFrame() {
        this.drawDashedBar(0, 0, WIDTH, HEIGHT, this.frameCounter + 1, 6, 1, 2, 16777215, 4802889);
    }

    void updateMenu() {
        this.clearRunFlag();
        // menuIndex stays within 0 and length-1. Starting from -1, only key -2 moves it onto the
        // first entry.
        if (this.keyCode == KEY_DOWN && this.menuIndex < this.menuItems.length - 1) {
            ++this.menuIndex;
        } else if (this.keyCode == KEY_UP && this.menuIndex > 0) {
            --this.menuIndex;
        }

        if (this.isConfirmKey()) {
            ;
        }
    }

    void enterBattle() {
        this.cursor = 0;
        this.effectPhase = 0;
        this.effectIndex = 0;
        this.actorIndex = 0;
        this.subState = 0;
        System.gc();
        this.state = -30;
        // The game is saved before switching to slot 5. InitThread is started only when no load slot
        // was chosen.
        this.canvas.stopMusic();
        this.canvas.startMusic(5);
        this.canvas.framePeriodMs = 80;
        if (this.loadSlot == -1) {
            new InitThread(this, 1);
        }

        this.frameCounter = 0;
    }

    void resetFrameCounter() {
        this.frameCounter = 0;
    }

    void drawPendingMessage() {
        if (this.canvas.dialogText != null) {
            this.drawPending();
        }

    }

    void loadEquipIcons() {
        this.equipIcons = null;
        this.equipIcons = new Image[9];

        for (int idx = 0; idx < this.equipIcons.length; ++idx) {
            this.equipIcons[idx] = this.canvas
                    .loadImage("/zhuangbei/" + idx + ".png");
        }

    }

    void loadItemIcons() {
        this.itemIcons = null;
        this.itemIcons = new Image[2][16];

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

    void returnToMap() {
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
        // locationNames is indexed by mapId, so every map id must have an entry in
        // initLocationNames. The name shows only in state -10, which returnToMap sets.
        if (this.state == -10 && this.locationNames != null) {
            this.drawButton(0, 0, 90, 25);
            GameCore.screen.setColor(150624);
            GameCore.screen.drawString(this.locationNames[this.game.mapId], 46, 5, 17);
        }

    }

    void initLocationNames() {
        this.locationNames = new String[]{"\u767e \u8349 \u8c37", "\u767e\u8349\u5c0f\u5f84", "\u767e \u8349 \u6da7",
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

    // Start-up steps MainCanvas runs around initLocationNames. Nothing needs them to do anything.
    void loadResources() {
    }

    void loadTextures() {
    }

    void initEntities() {
    }

    void clearStrings() {
        textLines = null;
        textData = null;
    }

    // Soft keys (-6, -5) and the '5' key confirm.
    public boolean isConfirmKey() {
        return keyCode == KEY_GAME_LEFT || keyCode == KEY_5 || keyCode == KEY_FIRE;
    }

    void loadFingerImage() {
        backImages = new Image[1];
        backImages[0] = canvas.loadImage(new StringBuffer().append("/bj/").append(battleBackdropIds[game.mapId]).append(".png").toString());
        fingerImage = canvas.loadImage("/war/finger.png");
    }

    void loadZhilingImages() {
        backdropImage = null;
        backdropImage = canvas.loadImage("/war/zhiling1.png");
        commandIcons = null;
        commandIcons = new Image[7];
        for (int index = 0; index < commandIcons.length; index++) {
            commandIcons[index] = canvas.loadImage(new StringBuffer().append("/zhiling/").append(index).append(".png").toString());
        }
    }

    void selectPrevEnemy() {
        // Wraps within the enemy range [splitIndex, unitCount-1]. With splitIndex 2 and
        // unitCount 5, stepping back from 2 lands on 4.
        targetCursorUnit--;
        if (targetCursorUnit < splitIndex) {
            targetCursorUnit = (byte) (unitCount - 1);
        }
    }

    void selectNextEnemy() {
        // Wraps forward the same way, so from 4 it returns to 2 in that example.
        targetCursorUnit++;
        if (targetCursorUnit > (byte) (unitCount - 1)) {
            targetCursorUnit = splitIndex;
        }
    }

    // Picks a living target for the current unit and, for enemy units, an action from the skill table.
    void chooseEnemyAction() {
        // Precondition: at least one living unit on the opposing side. Otherwise the re-roll loops
        // below never end.
        int random;
        if (currentUnit < splitIndex) {
            // Player units only re-roll when column 10 is not 1 and column 6 is not 9. The target
            // is redrawn until it is a living enemy.
            if (unitInfo[currentUnit][10] != 1 && unitInfo[currentUnit][6] != 9) {
                while (unitStats[unitInfo[currentUnit][2]][0] < 1) {
                    unitInfo[currentUnit][2] = (byte) (nextRandom(unitCount - splitIndex) + splitIndex);
                }
            }
        } else {
            unitInfo[currentUnit][2] = (byte) nextRandom(splitIndex);
            while (unitStats[unitInfo[currentUnit][2]][0] < 1) {
                unitInfo[currentUnit][2] = (byte) nextRandom(splitIndex);
            }
            // A first skill entry of -1 means the unit has no skills, so it always takes action 1.
            if (enemySkills[unitInfo[currentUnit][0]][0][0] == -1) {
                unitInfo[currentUnit][4] = 1;
            } else if (enemySkills[unitInfo[currentUnit][0]][1].length > 1) {
                // The self-heal branch runs when column 0 is below 30% of column 1. Integer math
                // applies, so a column 1 of 250 gives a threshold of 75, and a column 1 below 4
                // gives 0, which never triggers. Skill 6 must be the first skill, and healUsed
                // limits this to one use until it is reset.
                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100 && enemySkills[unitInfo[currentUnit][0]][0][0] == 6 && healUsed == 0) {
                    unitInfo[currentUnit][4] = 2;
                    unitInfo[currentUnit][8] = 3;
                    unitInfo[currentUnit][9] = (byte) enemySkills[unitInfo[currentUnit][0]][0][0];
                    unitInfo[currentUnit][10] = skillTargets[unitInfo[currentUnit][9]];
                    unitInfo[currentUnit][6] = 0;
                    healUsed = 1;
                } else {
                    // With two skills, a roll at or below [1][0] picks the first skill. A roll at
                    // or above [1][1] picks the second. Anything between falls back to action 1.
                    random = nextRandom(101);
                    if (random <= enemySkills[unitInfo[currentUnit][0]][1][0]) {
                        unitInfo[currentUnit][4] = 2;
                        unitInfo[currentUnit][8] = 3;
                        unitInfo[currentUnit][9] = (byte) enemySkills[unitInfo[currentUnit][0]][0][0];
                        unitInfo[currentUnit][10] = skillTargets[unitInfo[currentUnit][9]];
                        unitInfo[currentUnit][6] = 0;
                    } else if (random >= enemySkills[unitInfo[currentUnit][0]][1][1]) {
                        unitInfo[currentUnit][4] = 2;
                        unitInfo[currentUnit][8] = 3;
                        unitInfo[currentUnit][9] = (byte) enemySkills[unitInfo[currentUnit][0]][0][1];
                        unitInfo[currentUnit][10] = skillTargets[unitInfo[currentUnit][9]];
                        unitInfo[currentUnit][6] = 1;
                        // Skill 5 is only allowed on turns where enemyTurnCounter is a multiple of
                        // 3 (0, 3, 6...). On other turns it drops back to action 1.
                        if (unitInfo[currentUnit][9] == 5 && enemyTurnCounter % 3 != 0) {
                            unitInfo[currentUnit][4] = 1;
                        }
                    } else {
                        unitInfo[currentUnit][4] = 1;
                    }
                }
            } else if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100 && enemySkills[unitInfo[currentUnit][0]][0][0] == 6 && healUsed == 0) {
                unitInfo[currentUnit][4] = 2;
                unitInfo[currentUnit][8] = 3;
                unitInfo[currentUnit][9] = (byte) enemySkills[unitInfo[currentUnit][0]][0][0];
                unitInfo[currentUnit][10] = skillTargets[unitInfo[currentUnit][9]];
                unitInfo[currentUnit][6] = 0;
                healUsed = 1;
            } else if (nextRandom(101) <= enemySkills[unitInfo[currentUnit][0]][1][0]) {
                unitInfo[currentUnit][4] = 2;
                unitInfo[currentUnit][8] = 3;
                unitInfo[currentUnit][9] = (byte) enemySkills[unitInfo[currentUnit][0]][0][0];
                unitInfo[currentUnit][10] = skillTargets[unitInfo[currentUnit][9]];
                unitInfo[currentUnit][6] = 0;
                if (unitInfo[currentUnit][9] == 5 && enemyTurnCounter % 3 != 0) {
                    unitInfo[currentUnit][4] = 1;
                }
            } else {
                unitInfo[currentUnit][4] = 1;
            }
            // Skill 6 targets the caster's own side. It hits the caster itself when low, and
            // otherwise a random living unit in the enemy range. The current unit is alive, so
            // that loop ends.
            if (unitInfo[currentUnit][4] == 2 && unitInfo[currentUnit][9] == 6) {
                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100) {
                    unitInfo[currentUnit][2] = currentUnit;
                } else {
                    unitInfo[currentUnit][2] = (byte) (nextRandom(unitCount - splitIndex) + splitIndex);
                    while (unitStats[unitInfo[currentUnit][2]][0] < 1) {
                        unitInfo[currentUnit][2] = (byte) (nextRandom(unitCount - splitIndex) + splitIndex);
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
        for (byte i = splitIndex; i < unitCount; ++i) {
            this.enemiesDefeated = true;
            if (unitStats[i][0] > 0) {
                this.enemiesDefeated = false;
                break;
            }
        }
        for (byte i = 0; i < splitIndex; ++i) {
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
        buffImages = new Image[5];
        for (int index = 0; index < buffImages.length; index++) {
            buffImages[index] = canvas.loadImage(new StringBuffer().append("/buff/").append(index).append(".png").toString());
        }
        turnPhase = 0;
        this.debuffImage = canvas.loadImage("/buff/debuff.png");
        // readPos is a shared cursor. It must be zeroed before parsing, and the frame table must
        // be read before the animation table to match the resource layout.
        byte[] bytes = readBytesResource("/buff/debuff.data");
        readPos = 0;
        debuffFrames = readShortMatrix(bytes);
        debuffSequences = readShortCube(bytes);
    }

    /**
     * Rebuilds aliveIndices with the living units on the side opposite currentUnit. It counts
     * first so the array has the exact length, and the array is empty when no unit qualifies.
     */
    void collectAliveIndices() {
        if (currentUnit < splitIndex) {
            byte count = 0;
            for (int index = splitIndex; index < unitCount; ++index) {
                if (unitStats[index][0] > 0) {
                    count++;
                }
            }
            aliveIndices = null;
            aliveIndices = new byte[count];
            int pos = 0;
            for (int index = splitIndex; index < unitCount; ++index) {
                if (unitStats[index][0] > 0) {
                    aliveIndices[pos] = (byte) index;
                    pos++;
                }
            }
        } else {
            byte count = 0;
            for (int index = 0; index < splitIndex; ++index) {
                if (unitStats[index][0] > 0) {
                    count++;
                }
            }
            aliveIndices = null;
            aliveIndices = new byte[count];
            int pos = 0;
            for (int index = 0; index < splitIndex; ++index) {
                if (unitStats[index][0] > 0) {
                    aliveIndices[pos] = (byte) index;
                    pos++;
                }
            }
        }
    }

    void runBattleTurn() {
        anyDefeated = false;
        collectAliveIndices();
        // The end check runs before any unit acts, which also guarantees the target loops in
        // chooseEnemyAction have a living unit to find.
        if (isBattleOver()) {
            battleRunning = false;
            if (this.playersDefeated) {
                initShop(state, 0, selectedRow, scrollTop, 1, 7, 1, 50, 9);
                clearActionFlags();
            }
            if (this.enemiesDefeated) {
                state = 50;
                clearActionFlags();
                // On victory, unit 0's action code 2 is reverted to 0, and stat 6 is restored from
                // unitElements[0].
                if (unitInfo[0][0] == 2) {
                    unitInfo[0][0] = 0;
                    unitStats[0][6] = this.unitElements[unitInfo[0][0]];
                }
                showMessage("\u6218\u6597\u80dc\u5229");
            }
        }
        if (battleRunning) {
            int unit = currentUnit;
            while (unit < unitCount) {
                // Units are skipped when they are dead, when enemyStats[unit][1][3] is set, or
                // when they have action 6.
                if (unitStats[unit][0] <= 0 || this.enemyStats[unit][1][3] != 0 || unitInfo[unit][4] == 6) {
                    unit++;
                    unit = (byte) unit;
                    continue;
                }
                currentUnit = (byte) unit;
                // Actions 3, 4 and 5 bypass target and damage selection and go to substate 1 of
                // state -51 instead.
                if (unitInfo[currentUnit][4] != 4 && unitInfo[currentUnit][4] != 3 && unitInfo[currentUnit][4] != 5) {
                    chooseEnemyAction();
                    computeDamage();
                    state = -85;
                    // Column 1 records the action actually chosen, which chooseEnemyAction may
                    // have downgraded to 1.
                    unitInfo[currentUnit][1] = unitInfo[currentUnit][4];
                    SpriteData.spriteCursors[0][unitInfo[currentUnit][3]][0] = 0;
                } else {
                    state = -51;
                    frameCounter = 0;
                    subState = 1;
                }
                break;
            }
            if (unit >= unitCount) {
                for (int index = 0; index < this.enemyStats.length; ++index) {
                    if (this.enemyStats[index][1][1] != 0) {
                        this.hasPendingEffects = true;
                        break;
                    }
                }
                // Once every unit has acted, pending effects get one extra phase over all living
                // units. effectPhase 1 makes the next call skip this and start a new round.
                if (this.hasPendingEffects && turnPhase == 0) {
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
                    turnPhase = 1;
                    frameCounter = 0;
                    subState = 10;
                    return;
                }
                currentUnit = 0;
                state = -70;
                clearActionFlags();
                turnPhase = 0;
                activeUnit = 0;
                // Starts the cursor at the first living unit from index 0. The defeat check above
                // ensures a living player exists.
                while (unitStats[activeUnit][0] <= 0) {
                    activeUnit++;
                }
                // Penalties are subtracted once from column 5 and then zeroed, so they never apply
                // twice.
                for (int index = 0; index < defendBonus.length; ++index) {
                    unitStats[index][5] -= defendBonus[index];
                    defendBonus[index] = 0;
                }
                for (int index = 0; index < this.enemyStats.length; ++index) {
                    tickStatusEffects(1, index);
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
        screen.drawImage(cornerImage, x, y + 15, 20);
        // The corner pieces sit at x and x+64, with each call passing a different last argument,
        // 2, 1 and 3.
        extGraphics.drawImage(cornerImage, x + 56 + 8, y + 15, 20, 2);
        extGraphics.drawImage(cornerImage, x, y, 20, 1);
        extGraphics.drawImage(cornerImage, x + 56 + 8, y, 20, 3);
    }

    /**
     * Writes lists 0-2 to records 3, 4 and 5. loadInventoryRecords reads the same record ids back, so the
     * ids must stay in step.
     */
    public void saveInventoryRecords() {
        saveVectorRecord(itemLists[0], 3);
        saveVectorRecord(itemLists[1], 4);
        saveVectorRecord(itemLists[2], 5);
    }

    public void saveMagicRecords() {
        saveVectorRecord(itemLists[3], 6);
        saveShortRecord(spellLevels, 7);
    }

    /**
     * Record ids 8-18 here must match loadPartyRecords one for one.
     */
    public void savePartyRecords() {
        saveByteArray(companionTable[0], 8);
        saveByteArray(levels, 9);
        saveShortRecord(partyHpMana, 10);
        saveShortArray(expPoints, 11);
        saveIntRecord(bonusPoints, 12);
        saveShortRecord(equipSlots, 13);
        saveByteArray(rankLevels, 14);
        saveVectorRecord(itemLists[5], 15);
        saveVectorRecord(itemLists[6], 16);
        saveByteArray(iconIndex, 17);
        saveShortRecord(equipBonus, 18);
    }

    void loadInventoryRecords() {
        // Clearing before replacing also empties the old Vector objects for any other holder of
        // them.
        itemLists[0].removeAllElements();
        itemLists[1].removeAllElements();
        itemLists[2].removeAllElements();
        itemLists[0] = readVectorRecord(3);
        itemLists[1] = readVectorRecord(4);
        itemLists[2] = readVectorRecord(5);
    }

    void loadMagicRecords() {
        itemLists[3].removeAllElements();
        itemLists[3] = readVectorRecord(6);
        loadShortRecord(spellLevels, 7);
    }

    void loadPartyRecords() {
        loadByteArray(companionTable[0], 8);
        loadByteArray(levels, 9);
        loadShortRecord(partyHpMana, 10);
        loadShortArray(expPoints, 11);
        loadIntRecord(bonusPoints, 12);
        loadShortRecord(equipSlots, 13);
        loadByteArray(rankLevels, 14);
        itemLists[5] = readVectorRecord(15);
        itemLists[6] = readVectorRecord(16);
        loadByteArray(iconIndex, 17);
        loadShortRecord(equipBonus, 18);
    }

    /**
     * Empties lists 0-2 and then adds items 0, 1, 4 and 5 to list 0, each with a value of 5.
     */
    void resetInventory() {
        itemLists[0].removeAllElements();
        itemLists[1].removeAllElements();
        itemLists[2].removeAllElements();
        addItem(0, 0, 5);
        addItem(0, 1, 5);
        addItem(0, 4, 5);
        addItem(0, 5, 5);
    }

    void releaseBattleImages() {
        backImages = null;
        commandIcons = null;
        backdropImage = null;
        buffImages = null;
        overlayImage = null;
        extraImage = null;
        SpriteData.magicImages = null;
    }

    void loadMinimapData() {
        // The five reads consume one shared stream in a fixed order, so reordering them misreads
        // every later table.
        byte[] bytes = readResource("map/minimap");
        readPos = 0;
        boxRects = readShortCube(bytes);
        iconRects = readShortCube(bytes);
        drawTexts = readStringMatrix(bytes);
        textPositions = readShortCube(bytes);
        mapMarkers = readShortMatrix(bytes);
    }

    void loadSaigouData() {
        backdropImage = canvas.loadImage("/saigou/saigou.png");
        byte[] bytes = readBytesResource("/saigou/saigou.data");
        readPos = 0;
        boardFrames = readShortMatrix(bytes);
        boardParts = readShortCube(bytes);
        effectImage = canvas.loadImage("/npc/12.png");
        // A second resource reuses the cursor, so readPos is reset again.
        bytes = readBytesResource("/npc/12.data");
        readPos = 0;
        effectImageRects = readShortMatrix(bytes);
        effectImageFrames = readShortCube(bytes);
    }

    void initRandomTable() {
        pairIndex = null;
        pairIndex = new byte[2];
        gridSlots = null;
        // The first row holds horizontal offsets. Adding 100 places the three slots at 65, 119 and
        // 175.
        gridSlots = new byte[][]{{-35, 19, 75}, {8, 13, 25}, {1, 1, 1}, {6, 4, 2}, {1}};
        cells = null;
        cells = new int[3][4];
        rollIndex = 0;
        byte[] values = pickDistinctBytes();
        // Each slotTable row holds the slot index, the rolled value, the x position and a fixed
        // 150.
        for (int i = 0; i < 3; i++) {
            cells[i][0] = i;
            cells[i][1] = values[i];
            cells[i][2] = gridSlots[0][i] + 100;
            cells[i][3] = 150;
        }
        // The roll length grows with gridColumn. When gridColumn is 1, maxRounds is 3 plus
        // nextRandom(3).
        maxRounds = (byte) (nextRandom(gridColumn + 2) + 2 + gridColumn);
        swapCount = 0;
        rollState = 0;
    }

    void loadWarAbout() {
        byte[] bytes = readResource("warabout");
        readPos = 0;
        warAboutLines = readStringArray(bytes);
    }

    void initPurchaseItems() {
        new String("");
        // Each entry is a title followed by its body text.
        offerTexts = new String[][]{{"\u514d\u8d39\u5927\u793c\u5305",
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
        if (this.purchaseIndex == 6) { this.finished2 = true; saveProgress();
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
          else { this.canvas.revert = true; this.purchaseCounts[this.costTable[this.purchaseIndex][2]] = 0; }
        }
      }
    }
    // This is set only on a successful send, and only while purchaseCounts[10] is 0. Step 48 sets
    // that slot to 1.
    if ((this.actionFlag == 4) && (this.energy >= 3000) && (this.purchaseCounts[10] == 0))
    {
      this.game.hintShown = true;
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
        this.savedRow = (byte)this.selectedRow;
        this.state = -40;
        // partyIds[0] is switched to 2 only for this paint and restored right after, so the
        // order of these three lines matters.
        if (this.leadHidden) this.game.partyIds[0] = 2;
        this.game.paintMap(screen);
        if (this.leadHidden) this.game.partyIds[0] = 0;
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
      // These purchases jump to 24 instead of staying at 15, which would run saveProgress on the next
      // update.
      if ((this.actionFlag == 15) && ((this.purchaseIndex == 7) || (((this.purchaseIndex == 1) || (this.purchaseIndex == 2)) && (this.canEquip == 0))))
      {
        this.actionFlag = 24;
      }
    } else if (this.actionFlag == 15) {
      saveProgress();
      this.actionFlag = 16;
    } else if (this.actionFlag == 23) {
      saveRecord(this.purchaseCounts, 1);
      this.actionFlag = -1;
      if ((this.purchaseIndex == 5) || (this.purchaseIndex == 6) || (this.purchaseIndex == 8))
        returnToMap();
      this.subState = 0;
    } else if (this.actionFlag == 34) {
      saveRecord(this.purchaseCounts, 1);
      this.actionFlag = -1;
      this.subState = 0;
      // Purchase 7 restores, for the first splitIndex units, column 0 from column 1 and column 2
      // from column 3, then resets the turn state.
      if (this.purchaseIndex == 7) {
        this.playersDefeated = false;
        this.deltaValues = new int[this.unitCount];
        this.defendBonus = new short[this.unitCount];
        this.enemyStats = new short[this.unitCount][2][5];
        for (int j = 0; j < this.splitIndex; j++) {
          this.unitStats[j][0] = this.unitStats[j][1];
          this.unitStats[j][2] = this.unitStats[j][3];
          this.unitInfo[j][1] = 0;
          SpriteData.spriteCursors[0][this.unitInfo[j][3]][0] = 0;
        }
        this.currentUnit = 0;
        this.turnPhase = 0;
        this.activeUnit = 0;
        this.battleRunning = true;
        this.state = -70;
        this.damageMultiplier = 10000;
        this.offerTexts = ((String[][])(String[][])null);
      }
    } else if (this.actionFlag == 48) {
      // This grants the same two items that startNewGame() re-grants when purchaseCounts[10] is 1, marks
      // that slot as claimed, and goes to 15 so the next update runs saveProgress.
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
      this.recordStore = RecordStore.openRecordStore("duanxin", true);
      // a new store gets its default records
      if (this.recordStore.getNumRecords() < 1) {
        for (byte j = 0; j < 2; 
          j = (byte)(j + 1)) {
          if (j == 0) {
            this.recordStore.addRecord(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, 1);
          } else {
            this.recordStore.addRecord(new byte[] { 1 }, 0, 1);
          }
        }
        byte[] buffer = shortToBytes(this.energy);
        this.recordStore.addRecord(buffer, 0, buffer.length);
      }
      this.recordStore.closeRecordStore();
    } catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  void computeUpgrades() {
    boolean[] updateFlags = new boolean[2];
    updateFlags[0] = false; updateFlags[1] = false;

    int upgradeCount = 0;
    for (byte i = 0; i < this.game.partyIds.length; i++) {
      // Member ids above 1 share level slot 0, so a party of {2, 1} uses slots 0 and 1.
      // updateFlags has two entries, so the party is assumed to hold at most two members.
      if (this.levels[((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i])] < this.levelCap)
      {
        int levelIndex = ((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i]);
        this.levels[levelIndex]++;
        updateFlags[i] = true;
        upgradeCount = (byte)(upgradeCount + 1);
      }
    }
    this.levelUpList = new byte[upgradeCount];
    upgradeCount = 0;
    for (byte i = 0; i < this.game.partyIds.length; i++) {
      // A member is raised only while below levelCap, so its new level is at most levelCap, and
      // every flagged member is listed.
      if ((this.levels[((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i])] > this.levelCap) || 
        (!updateFlags[i])) continue;
      this.levelUpList[upgradeCount] = ((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i]);
      upgradeCount = (byte)(upgradeCount + 1);
    }

    updateFlags[0] = false; updateFlags[1] = false;
    upgradeCount = 0;
    // members whose level reached the next promotion step
    for (byte i = 0; i < this.game.partyIds.length; i++) {
      // A promotion is due when the level equals the rank times 5 and is below 46; for example,
      // rank 1 gives level 5. rankLevels is not advanced here, and rankUpList stores the
      // member id, not the level slot.
      if ((this.levels[((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i])] < 46) && 
        (this.levels[((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i])] == this.rankLevels[((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i])] * 5))
      {
        upgradeCount = (byte)(upgradeCount + 1);
      }
    }
    this.rankUpList = new byte[upgradeCount];
    upgradeCount = 0;
    for (byte i = 0; i < this.game.partyIds.length; i++) {
      if ((this.levels[((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i])] < 46) && 
        (this.levels[((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i])] == this.rankLevels[((this.game.partyIds[i] > 1) ? 0 : this.game.partyIds[i])] * 5))
      {
        this.rankUpList[upgradeCount] = this.game.partyIds[i];
        upgradeCount++;
      }
    }

    // with a single active member the reserve members follow its level
    if (this.game.partyIds.length < 2) {
      byte i = 0;
      // Entries flagged with 1 in companionTable[0] take their member id from companionTable[1]
      // and copy the leader's level.
      for (byte j = 0; j < this.companionTable[0].length; j++) {
        if (this.companionTable[0][j] != 1) continue;
        i++;
      }
      this.companionList = new byte[i];
      i = 0;
      for (byte j = 0; j < this.companionTable[0].length; j++) {
        if (this.companionTable[0][j] != 1) continue;
        this.companionList[i] = this.companionTable[1][j];
        i++;
      }
      for (byte j = 0; j < this.companionList.length; j++) {
        this.levels[((this.companionList[j] > 1) ? 0 : this.companionList[j])] = this.levels[((this.game.partyIds[this.game.partySlot] > 1) ? 0 : this.game.partyIds[this.game.partySlot])];
      }
    }
  }

  void enterCraftScreen() {
    this.state = -82;
    // Modes other than 2 and 3 leave forgeKind as it was.
    if (this.mode == 2) {
      this.forgeKind = 0;
    } else if (this.mode == 3) {
      this.forgeKind = 1;
    }

    this.scrollTop = 0;
    this.selectedRow = 0;
    this.listWindowRows = 3;
    this.subState = 0;
  }

  void enterBuyScreen() {
    this.canEquip = 1;
    this.state = -121;
    this.active = true;
    this.scrollTop = 0;
    this.selectedRow = 0;
    this.listWindowRows = 3;
    this.subState = 0;
    showText(this.selectedRow, this.mode, 1);
  }

  void tickStatusEffects(int kind, int slot) {
    // Kind 0 clears fields 1 to 4 in both rows but keeps field 0.
    if (kind == 0) {
      this.enemyStats[slot][1][4] = 0; this.enemyStats[slot][0][4] = 0;
      this.enemyStats[slot][1][1] = 0; this.enemyStats[slot][0][1] = 0;
      this.enemyStats[slot][1][3] = 0; this.enemyStats[slot][0][3] = 0;
      this.enemyStats[slot][1][2] = 0; this.enemyStats[slot][0][2] = 0;
    }
    else if (kind == 1) {
      // Row 1 holds remaining durations. When one is already 0, the matching value in row 0 is
      // cleared. Field 0 is first subtracted from unitStats[slot][5]; for example, a value of 20
      // with duration 0 removes 20 and then clears it.
      if (this.enemyStats[slot][1][0] != 0) { this.enemyStats[slot][1][0]--;
      } else { this.unitStats[slot][5] -= this.enemyStats[slot][0][0];
        this.enemyStats[slot][0][0] = 0;
      }
      if (this.enemyStats[slot][1][1] != 0) this.enemyStats[slot][1][1]--; else {
        this.enemyStats[slot][0][1] = 0;
      }
      if (this.enemyStats[slot][1][4] != 0) this.enemyStats[slot][1][4]--; else {
        this.enemyStats[slot][0][4] = 0;
      }
      if (this.enemyStats[slot][1][3] != 0) this.enemyStats[slot][1][3]--; else {
        this.enemyStats[slot][0][3] = 0;
      }
      if (this.enemyStats[slot][1][2] != 0) this.enemyStats[slot][1][2]--; else
        this.enemyStats[slot][0][2] = 0; 
    }
  }

  void enterSellScreen() {
    // lastTab keeps the mode before 3 is folded into 2.
    this.lastTab = this.mode;
    if ((this.mode == 2) || (this.mode == 3)) this.mode = 2;

    this.state = -119;
    this.active = true;
    this.selectedRow = 0;
    this.scrollTop = 0;
    this.subState = 0;
    this.listWindowRows = 3;
    // Text is shown only for modes 0 and 1 with a non-empty list, using element [0] of the first
    // entry.
    if (((this.mode == 0) || (this.mode == 1)) && 
      (this.itemLists[this.mode].size() > 0)) {
      showText(((int[])this.itemLists[this.mode].elementAt(this.selectedRow))[0], this.mode, 1);
    }

    updateEquipDescription(0);
  }

  void updatePartyHpMp(int type, int param) {
    if (type == 0) {
      for (byte i = 0; i < this.game.partyIds.length; i++) {
        // Member id 2 always writes into row 0. A stored value of zero or less is replaced by 10.
        if (this.game.partyIds.length > 1) {
          if (this.game.partyIds[0] == 2) {
            this.partyHpMana[0][0] = (short)this.unitStats[0][0];
            this.partyHpMana[0][1] = (short)this.unitStats[0][2];
          } else {
            this.partyHpMana[i][0] = (short)this.unitStats[i][0];
            this.partyHpMana[i][1] = (short)this.unitStats[i][2];
          }
        }
        else if (this.game.partyIds.length == 1) {
          if ((this.game.partyIds[0] == 0) || (this.game.partyIds[0] == 2)) {
            this.partyHpMana[0][0] = (short)this.unitStats[0][0];
            this.partyHpMana[0][1] = (short)this.unitStats[0][2];
          } else if ((this.game.partyIds[0] == 1) && 
            (param == 0)) {
            this.partyHpMana[1][0] = (short)this.unitStats[1][0];
            this.partyHpMana[1][1] = (short)this.unitStats[1][2];
          } else if ((this.game.partyIds[0] == 1) && 
            (param == 1)) {
            this.partyHpMana[1][0] = (short)this.unitStats[0][0];
            this.partyHpMana[1][1] = (short)this.unitStats[0][2];
          }

        }

        if (this.partyHpMana[i][0] <= 0) this.partyHpMana[i][0] = 10;
      }
    }
    else if (type == 1) {
      for (byte i = 0; i < this.levelUpList.length; i++) {
        // levels already holds the raised level here. For example, level 4, base 12 and bonus 5
        // give 5*50*12/10+5 = 305. The short cast wraps results above 32767.
        this.partyHpMana[this.levelUpList[i]][0] = (short)((this.levels[this.levelUpList[i]] + 1) * 50 * this.baseStats[this.levelUpList[i]][0] / 10 + this.bonusPoints[this.levelUpList[i]][2]);
        this.partyHpMana[this.levelUpList[i]][1] = (short)((this.levels[this.levelUpList[i]] + 1) * 30 * this.baseStats[this.levelUpList[i]][2] / 10 + this.bonusPoints[this.levelUpList[i]][3]);
      }
      if (this.companionList == null) return;
      for (byte i = 0; i < this.companionList.length; i++) {
        this.partyHpMana[this.companionList[i]][0] = (short)((this.levels[this.companionList[i]] + 1) * 50 * this.baseStats[this.companionList[i]][0] / 10 + this.bonusPoints[this.companionList[i]][2]);
        this.partyHpMana[this.companionList[i]][1] = (short)((this.levels[this.companionList[i]] + 1) * 30 * this.baseStats[this.companionList[i]][2] / 10 + this.bonusPoints[this.companionList[i]][3]);
      }
    }
  }

  void showMagicInfo(int kind, int memberId) {
    // spellLevels entries are 1-based here; a value of 0 would index -1.
    String statusText = this.spellDescParts[kind][0] + this.spellPowerTable[kind][(this.spellLevels[memberId][kind] - 1)] + this.spellDescParts[kind][1] + this.manaCostTable[kind][(this.spellLevels[memberId][kind] - 1)] + this.spellDescParts[kind][2];

    this.game.dialog = new WrappedText(statusText, false, 40, 162, 152);
    this.game.dialog.setVisibleLines(3);
  }

  byte elementFactor(int attackerElement, int targetElement) {
    // Pairs 0 to 2 form the cycle 0→1→2→0 and give 15, pairs 3 to 5 are the reverse and give 7,
    // and anything else, including equal values, gives 10. For example, (0,1) gives 15, (1,0)
    // gives 7 and (1,1) gives 10.
    for (byte i = 0; i < 3; i++) {
      if ((attackerElement == this.elementPairs[i][0]) && (targetElement == this.elementPairs[i][1])) return 15;
      if ((attackerElement == this.elementPairs[(i + 3)][0]) && (targetElement == this.elementPairs[(i + 3)][1])) return 7;
    }
    return 10;
  }

  void drawMinimap(int offsetX, int offsetY) {
    // Entries are drawn from the last to the first. Each entry is drawn twice, the second time
    // with its position moved by 2 and its size reduced by 4, and the y offset is 30.
    for (byte i = (byte)(this.boxRects[minimapIds[this.game.mapId]].length - 1); i > -1; i--) {
      GameCore.screen.setColor(3133405);
      GameCore.screen.fillRect(this.boxRects[minimapIds[this.game.mapId]][i][1] + 0 + offsetX, this.boxRects[minimapIds[this.game.mapId]][i][2] + 30 + offsetY, this.boxRects[minimapIds[this.game.mapId]][i][3], this.boxRects[minimapIds[this.game.mapId]][i][4]);
      GameCore.screen.setColor(77113);
      GameCore.screen.fillRect(this.boxRects[minimapIds[this.game.mapId]][i][1] + 2 + 0 + offsetX, this.boxRects[minimapIds[this.game.mapId]][i][2] + 2 + 30 + offsetY, this.boxRects[minimapIds[this.game.mapId]][i][3] - 4, this.boxRects[minimapIds[this.game.mapId]][i][4] - 4);
    }

    // Icons and then texts are drawn after the boxes, so they appear over them.
    drawMinimapConnectors(0 + offsetX, 30 + offsetY);
    GameCore.screen.setColor(16777215);
    for (byte i = 0; i < this.drawTexts[minimapIds[this.game.mapId]].length; i++)
      GameCore.screen.drawString(this.drawTexts[minimapIds[this.game.mapId]][i], this.textPositions[minimapIds[this.game.mapId]][i][0] + 0 + offsetX, this.textPositions[minimapIds[this.game.mapId]][i][1] + 30 + offsetY, 20);
  }

  void drawMinimapConnectors(int offsetX, int offsetY)
  {
    for (byte i = (byte)(this.iconRects[minimapIds[this.game.mapId]].length - 1); i > -1; i--) {
      // 1: horizontal connector, 0: vertical connector
      if (this.iconRects[minimapIds[this.game.mapId]][i][0] == 1) {
        screen.setColor(3133405);
        // Type 1 inner parts are 10x6 moved 2 down, and type 0 parts are 6x10 moved 2 right. Other
        // types are skipped.
        screen.fillRect(this.iconRects[minimapIds[this.game.mapId]][i][1] + offsetX, this.iconRects[minimapIds[this.game.mapId]][i][2] + offsetY, 10, 10);
        screen.setColor(77113);
        screen.fillRect(this.iconRects[minimapIds[this.game.mapId]][i][1] + offsetX, this.iconRects[minimapIds[this.game.mapId]][i][2] + 2 + offsetY, 10, 6);
      } else if (this.iconRects[minimapIds[this.game.mapId]][i][0] == 0) {
        screen.setColor(3133405);
        screen.fillRect(this.iconRects[minimapIds[this.game.mapId]][i][1] + offsetX, this.iconRects[minimapIds[this.game.mapId]][i][2] + offsetY, 10, 10);
        screen.setColor(77113);
        screen.fillRect(this.iconRects[minimapIds[this.game.mapId]][i][1] + 2 + offsetX, this.iconRects[minimapIds[this.game.mapId]][i][2] + offsetY, 6, 10);
      }
    }
  }

  public void drawSoftKeyLabels(int type, int labelId) {
    String label;
    // A labelId outside 0 to 3 falls back to the same label as 2.
    if (labelId == 0) label = "购买";
    else if (labelId == 1) label = "翻页";
    else if (labelId == 3) label = "领取";
    else if (labelId == 2) label = "确定"; else {
      label = "确定";
    }
    screen.setColor(255);
    // Type 0 shows both buttons, type 1 only the left, type 2 only the right, and any other type
    // shows none.
    if (type == 0) {
      screen.drawString(label, 8, 315, 36);
      screen.drawString("返回", 232, 315, 40);
    } else if (type == 1) {
      screen.drawString(label, 8, 315, 36);
    } else if (type == 2)
      screen.drawString("返回", 232, 315, 40);
  }

  void startNewGame()
  {
    accessSaveSlot(0, null, 5);
    initDefaultSave();
    createHost();
    this.canvas.saveStatus[0] = 0;
    saveByteArray(this.canvas.saveStatus, 2);
    this.game.cutsceneActive = true;
    this.game.storyStep = 1;

    this.gold = 5000;
    // Items already claimed from the gift are granted again on every new start.
    if (this.purchaseCounts[10] == 1) {
      addItem(2, 5, 1);
      addItem(2, 10, 1);
    }
  }
}
