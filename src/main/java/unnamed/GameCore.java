package unnamed;

import com.app.platform.graphics.Sprite;
import com.app.platform.storage.DataFile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class GameCore extends BaseScreen implements Drawable, Touchable {
    MapData game;
    byte effectPhase;
    byte actorIndex;
    byte cursor;
    byte effectIndex;
    short frameCounter;
    String[] menuItems;
    String title;
    private DataFile recordStore;
    Sprite[] backImages;
    Sprite[][] itemIcons;
    Sprite[] equipIcons;
    DataFile fontImage;
    byte[][] barOffsets;
    byte level;
    byte subState2;
    byte lastItemId;
    String[] messageLines;
    String[] descriptions;
    byte pageIndex;
    byte[] dataBytes;
    StringBuffer[] lineBufferA;
    StringBuffer[] lineBufferB;
    StringBuffer[] lineBufferC;
    StringBuffer[] lineBufferD;
    short[] shortTable;
    public int keyCode;
    short[][] actorBodyMap;
    short[][][] battleTileData;
    byte[][] unitInfo;
    String[] dialogTitles;
    int pendingAmount;
    int silverReward;
    byte[] byteBuffer;
    int unitCount;
    short[][] monsterFrameA;
    short[][][] frameTables;
    Sprite bannerImage;
    byte[] aliveIndices;
    String[] headings;
    short[][] cursorMeta;
    short[][][] cursorFrames;
    Sprite cursorImage;
    short[][] unitPositions;
    short[][] frameIndex2;
    short[][][] frameData;
    String[] itemNames;
    String[] hintNames;
    byte[][][] abilityData;
    byte[][] byteGridA;
    int[][] intGrid;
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
    short[][][] attackTable;
    byte[][][][] byteQuad;
    byte[][] byteGridC;
    byte[] byteA;
    byte[] byteB;
    short[][] damageTable;
    short[][] bonusTable;
    String[][] labelTexts;
    String[] magicNames;
    String[][] drawTexts;
    short[][][] dataB;
    short[][] dataC;
    byte[] activeSlots;
    short[][] panelTiles;
    short[][][] panelLayers;
    int[][] damageDealt;
    byte[] byteD;
    byte[] byteE;
    byte[] byteF;
    int[][] equipStats;
    Sprite bgImage;
    short[][][] boxRects;
    short[][][] iconRects;
    byte byteG;
    byte byteH;
    private byte[] pairIndex;
    private byte[][] gridSlots;
    private int[][] cells;
    String[][] itemNames3;
    byte byteI;
    byte canFlee;
    byte state;
    byte subState;
    byte firstRun;
    byte indexK;
    int gold;
    byte indexO;
    Sprite levelUpImage;
    Sprite backdropImage;
    Sprite imageTa;
    Vector[] itemLists;
    byte columns;
    byte levelCap;
    String[] messages;
    int damageMultiplier;
    boolean active;
    boolean finished;
    byte modeTm;
    byte[] stepCounts;
    byte lastTab;
    Sprite imageTr;
    byte indexTs;
    boolean flagTt;
    Sprite actorImage;
    byte[][] actionTable;
    byte animPhase;
    byte animFrame;
    int[] bgColors;
    byte effectStep;
    byte[] moveFlags;
    byte mode;
    byte modeTL;
    Sprite[] buffImages;
    int[][] barColors;
    String[] skillNames;
    short[][] slotTable;
    Sprite fingerImage;
    byte splitIndex;
    byte currentUnit;
    byte activeUnit;
    byte focusedUnit;
    byte cursorTile;
    Sprite[] imagesTX;
    byte bossFlag;
    byte magicStep;
    boolean battleRunning;
    boolean flagUb;
    boolean enemyDefeated;
    boolean anyDefeated;
    byte[] bytesUe;
    boolean flagUk;
    byte hitStyle;
    int scrollTop;
    int selectedRow;
    Sprite[] imagesUs;
    byte dirIndex;
    private byte[][] orbitOffsets;
    private short[][] orbitDeltas;
    private byte orbitSteps;
    private byte effectFrameMax;
    boolean[] enabledFlags;
    byte extraUnits;
    byte[] levelSteps;
    short savedX;
    short savedY;
    byte byteUF;
    boolean flagUG;
    String introText;
    byte hasEnemy;
    byte dialogIndex;
    byte bonusFlag;
    byte equipFlag;
    boolean flagUN;
    byte[][] byteGridUO;
    byte[] levels;
    short[][] levelTable;
    short[] countTable;
    byte[] bytesUS;
    int[][] unitStats;
    Sprite extraImage;
    byte[] bytesUX;
    int[][] bonusPoints;
    byte[] levelUpList;
    byte[] bytesVj;
    byte[] bytesVu;
    byte[] bytesVv;
    byte effectType;
    byte effectPhase2;
    boolean effectActive;
    boolean flagVz;
    byte animFrame2;
    byte cellX;
    byte cellY;
    boolean delayActive;
    boolean flagVE;
    byte magicMode;
    byte actionCode;
    short[][] currentState;
    Sprite imageVI;
    boolean attackPending;
    byte colorIndex;
    byte[][] byteGridVN;
    boolean flagVQ;
    byte modeVR;
    byte modeVS;
    byte controlMode;
    byte confirmState;
    byte canEquip;
    byte bagTab;
    byte choice;
    short[] damageBuffer;
    byte modeWe;
    short[][][] enemyStats;
    byte[][] byteGridWh;
    byte[] bytesWi;
    int[] growthRates;
    int[] deltaValues;
    int choiceCount;
    short[][] equipSlots;
    String[][] descriptionsWr;
    short[][] equipBonus;
    int countWt;
    int countWu;
    byte[] actionCodes;
    boolean bonusRound;
    short threshold;
    byte[][] byteGridWG;
    short bonusA;
    short bonusB;
    short bonusC;
    byte betIndex;
    byte[][] byteGridWN;
    byte modeWO;
    byte modeWP;
    byte countA;
    byte counterB;
    byte countB;
    byte counterD;
    byte countC;
    byte counterF;
    short bonusCoins;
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
    private byte privateModeXh;
    private byte patternIndex;
    private byte gridColumn;
    int cost;
    byte modeXo;
    byte expMultiplier;
    byte modeXq;
    byte modeXr;
    byte boxWidth;
    byte boxHeight;
    int countXv;
    byte itemCount;
    boolean alertFlag;
    boolean alarm;
    byte actionFlag;
    byte[][] costTable;
    byte[] bytesXC;
    short[] increments;
    private short energy;
    boolean finished2;
    byte infoMode;
    byte modeXJ;
    byte modeXK;
    byte modeXL;
    String[] infoLines;
    Sprite cornerImage;
    Sprite backgroundImage;
    MainCanvas canvas;
    Sprite digitSprites;
    Sprite icon;
    Sprite[] imagesSV;
    Sprite[] images;

    /**
     * Fills every field with its starting value, then loads sprites through the given canvas. The
     * first two loads use the parameter directly, before this.canvas is assigned.
     */
    public GameCore(MainCanvas canvas) {
        this.canFlee = 0;
        this.state = 1;
        this.subState = 0;
        this.firstRun = 0;
        this.indexK = -1;
        this.gold = 0;
        this.indexO = -1;
        this.levelUpImage = null;
        this.backdropImage = null;
        this.imageTa = null;
        this.itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
                new Vector()};
        this.columns = 4;
        this.levelCap = 30;
        this.messages = new String[]{"吾既去", "君莫怜", "独一行清泪", "笑意嫣然", "感谢您选择《聊斋3媚狐传》",
                "感谢您对正版游戏的支持", "您的支持是我们最大的动力", "我们会一直努力下去", "期待与您的下次相见"};
        this.damageMultiplier = 1;
        this.active = false;
        this.finished = false;
        this.modeTm = 0;
        this.stepCounts = new byte[]{10, 7, 15};
        this.lastTab = 0;
        this.imageTr = null;
        this.indexTs = -1;
        this.flagTt = false;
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
        this.moveFlags = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
                1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
        this.mode = 0;
        this.modeTL = 0;
        this.buffImages = null;
        this.barColors = new int[][]{{14498863, 12397601}, {3133405, 1741226}};
        this.skillNames = new String[]{"命", "心", "攻", "防", "经验"};
        this.slotTable = new short[][]{{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
        this.fingerImage = null;
        this.splitIndex = 0;
        this.currentUnit = 0;
        this.activeUnit = -1;
        this.focusedUnit = 0;
        this.cursorTile = 0;
        this.imagesTX = null;
        this.bossFlag = 0;
        this.magicStep = 0;
        this.battleRunning = true;
        this.flagUb = false;
        this.enemyDefeated = false;
        this.anyDefeated = false;
        this.bytesUe = null;
        this.flagUk = false;
        this.hitStyle = 0;
        this.scrollTop = 0;
        this.selectedRow = 0;
        this.imagesUs = null;
        this.dirIndex = 0;
        this.orbitOffsets = (byte[][]) null;
        this.orbitDeltas = (short[][]) null;
        this.orbitSteps = 0;
        this.effectFrameMax = 0;
        this.enabledFlags = new boolean[]{true, true, true, true, true, true, true};
        this.extraUnits = 0;
        this.levelSteps = new byte[]{0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16,
                16, 17, 17, 18, 18, 19, 20, 21, 22, 23, 24};
        this.savedX = 0;
        this.savedY = 0;
        this.byteUF = 0;
        this.flagUG = false;
        this.introText = "媚儿的潜能被激发了！在以后的战斗中，可选择<2【变】>来变身，变身后不仅能瞬间补满全部生命和心法，还可使用两个威力很强的招式<2修罗之森>和<2炼狱狂雷>，且使用普通技能时均<3不再消耗心法>。每次变身，需要消耗一个<2【回梦丹】>。";
        this.hasEnemy = 1;
        this.dialogIndex = 0;
        this.bonusFlag = 0;
        this.equipFlag = 0;
        this.flagUN = false;
        this.byteGridUO = new byte[][]{{0, 1}, {0, 1}};
        this.levels = new byte[]{1, 1};
        this.levelTable = new short[][]{{60, 48}, {70, 36}};
        this.countTable = new short[]{0, 0};
        this.bytesUS = null;
        this.unitStats = (int[][]) null;
        this.extraImage = null;
        this.bytesUX = new byte[]{0, 1, 2};
        this.bonusPoints = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.levelUpList = null;
        this.bytesVj = null;
        this.bytesVu = null;
        this.bytesVv = new byte[]{1, 1, 1};
        this.effectType = -1;
        this.effectPhase2 = 0;
        this.effectActive = false;
        this.flagVz = false;
        this.animFrame2 = -1;
        this.cellX = 0;
        this.cellY = 0;
        this.delayActive = false;
        this.flagVE = false;
        this.magicMode = 0;
        this.actionCode = 0;
        this.currentState = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        this.imageVI = null;
        this.attackPending = false;
        this.colorIndex = 0;
        this.byteGridVN = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}};
        this.flagVQ = false;
        this.modeVR = 0;
        this.modeVS = 0;
        this.controlMode = 0;
        this.confirmState = 0;
        this.canEquip = 1;
        this.bagTab = 0;
        this.choice = 0;
        this.damageBuffer = null;
        this.modeWe = 0;
        this.enemyStats = (short[][][]) null;
        this.byteGridWh = new byte[][]{{0, 1}, {1, 2}, {2, 0}, {0, 2}, {2, 1}, {1, 0}};
        this.bytesWi = null;
        this.growthRates = new int[]{10, 40, 70, 0, 10, 30, 50, 0, 30, 50, 60, 50, 0, 0, 0, 0, 0, 0, 0, 0};
        this.deltaValues = null;
        this.choiceCount = 0;
        this.equipSlots = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.descriptionsWr = new String[][]{{"卸载后生命上限降低150", "卸载后将失去战斗获得双倍经验的效果", "卸载后攻击力降低，但法术将可以继续使用"},
                {"由翡翠精心打磨而成，命上限+150", "相传为九尾家族世代至宝，佩戴可获得双倍经验", "聚合鱼之怨气，大幅提升攻击力，但由怨气所致，佩戴时无法使用法术"}};
        this.equipBonus = new short[][]{{1, 1, 1}, {1, 1, 1}};
        this.countWt = 0;
        this.countWu = 0;
        this.actionCodes = new byte[]{1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, 2, 2, 2, -1, -1, -1, -1, -1, -1, 1, 4, 4, 4, -1, 4, 4, 5, 5, 0, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, 3, 3, 3, 5, 5, -1, -1};
        this.bonusRound = false;
        this.threshold = 274;
        this.byteGridWG = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
        this.bonusA = 0;
        this.bonusB = 0;
        this.bonusC = 0;
        this.betIndex = 0;
        this.byteGridWN = new byte[][]{{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
        this.modeWO = 0;
        this.modeWP = 0;
        this.countA = 0;
        this.counterB = 0;
        this.countB = 0;
        this.counterD = 0;
        this.countC = 0;
        this.counterF = 0;
        this.bonusCoins = 0;
        this.initFlag = 0;
        this.privateModeXc = 0;
        this.privateModeXd = 0;
        this.privateModeXe = 0;
        this.privateModeXf = 0;
        this.maxRounds = 20;
        this.privateModeXh = 0;
        this.patternIndex = 0;
        this.gridColumn = 0;
        this.cost = 0;
        this.modeXo = 0;
        this.expMultiplier = 1;
        this.modeXq = 0;
        this.modeXr = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
        this.countXv = 0;
        this.itemCount = 0;
        this.alertFlag = false;
        this.alarm = false;
        this.actionFlag = -1;
        this.costTable = new byte[][]{{0, 0, 0}, {2, 1, 1}, {2, 1, 2}, {2, 1, 3}, {2, 1, 4}, {2, 1, 5}, {2, 1, 6}, {2, 1, 7},
                {2, 1, 8}};
        this.bytesXC = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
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
        this.imagesSV = new Sprite[4];
        this.imagesSV[0] = canvas.loadImage("/num/red.png");
        this.imagesSV[1] = canvas.loadImage("/num/green.png");
        this.imagesSV[2] = canvas.loadImage("/num/bule.png");
        this.imagesSV[3] = canvas.loadImage("/num/yellow.png");
        this.images = new Sprite[2];
        this.images[0] = canvas.loadImage("/jiemian/_0.png");
        this.images[1] = canvas.loadImage("/jiemian/_1.png");
        // These run last, after every field above, including this.canvas and the sprite arrays,
        // has its value.
        this.loadItemIcons();
        this.loadEquipIcons();
        this.loadMenuImages();
    }

    /**
     * Returns a new sprite built from a copy of image's pixels, with their alpha limited by a
     * level from 0 to 10. Levels outside that range are clamped, and a null image gives null.
     */
    public static final Sprite applyAlpha(Sprite image, int alpha) {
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
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            // alpha 0..10 scaled to 0..255 in the top byte, colour bits kept
            int mask = ((int) (alpha * 255 / 10)) << 24 | 16777215;

            // The mask is ANDed in rather than replacing the alpha byte, so each pixel's alpha
            // becomes original & scaled. For alpha 5 the scaled byte is 127 (0x7F): an opaque 0xFF
            // pixel becomes 0x7F, and a fully transparent 0x00 pixel stays 0x00. Alpha 10 gives an
            // all-ones mask, so the pixels come through unchanged. Alpha 0 clears every alpha
            // byte.
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = pixels[i] & mask;
            }

            Sprite spriteRst = Sprite.fromPixels(pixels, width, height, true);
            return spriteRst;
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
            for (byte i = 0; i < records.size(); i = (byte) (i + 1)) {
                int[] arr = (int[]) (int[]) records.elementAt(i);

                for (byte j = 0; j < arr.length; j = (byte) (j + 1)) {
                    buffer.append(arr[j] + "#");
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
            this.recordStore = DataFile.open("dazhuang", true);
            this.recordStore.writeRecord(slot, bytes, 0, bytes.length);
            this.recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveIntRecord(int[][] records, int slot) {
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte i = 0; i < records.length; i = (byte) (i + 1)) {
                for (byte j = 0; j < records[i].length; j = (byte) (j + 1)) {
                    buffer.append(records[i][j] + "#");
                }

                buffer.append("@");
            }

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(buffer.toString());
            byte[] bytes = byteStream.toByteArray();
            this.recordStore = DataFile.open("dazhuang", true);
            this.recordStore.writeRecord(slot, bytes, 0, bytes.length);
            this.recordStore.close();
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

            for (byte i = 0; i < records.length; i = (byte) (i + 1)) {
                for (byte j = 0; j < records[i].length; j = (byte) (j + 1)) {
                    buffer.append(records[i][j] + "#");
                }

                buffer.append("@");
            }

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(buffer.toString());
            byte[] bytes = byteStream.toByteArray();
            this.recordStore = DataFile.open("dazhuang", true);
            this.recordStore.writeRecord(slot, bytes, 0, bytes.length);
            this.recordStore.close();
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
            this.recordStore = DataFile.open("dazhuang", true);
            byte[] data = this.recordStore.readRecord(slot);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            String str = dataStream.readUTF();
            int startIndex = 0;

            // The shape of records decides what is read. Only as many rows, and values per row, as
            // records already has are parsed, and any extra saved values are ignored. If the saved
            // text runs short, indexOf returns -1 and substring throws. Rows parsed before that
            // point keep their new values, and the rest keep their old ones. An empty saved string
            // therefore changes nothing in a non-empty records.
            for (byte i = 0; i < records.length; i = (byte) (i + 1)) {
                int endIndex = str.indexOf('@', startIndex);
                String row = str.substring(startIndex, endIndex);
                int colStart = 0;

                for (byte j = 0; j < records[i].length; j = (byte) (j + 1)) {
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

            this.recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
