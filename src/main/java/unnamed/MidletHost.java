/*
 * Runs the overworld map mode. It loads one map's tile layers, actor, box and trigger tables,
 * event scripts and wandering monsters, moves the hero in 16-pixel steps, and paints the scene
 * each frame. handleKey turns key presses into inputKey and dispatchMove, and updateGameState
 * advances the staged map loads, the event scripts, talk, chest and form-swap sequences, the hero
 * step and the monsters. paintMap draws the layers, actors, hero and overlays in a fixed order.
 * The byte field state selects what a frame does: 0 lets the hero walk, 1 pages a dialog, 2
 * resolves a talk, 5 and 6 change map, and 10 and 11 hold the hero while a script command works.
 * Per-map progress lives in mapBlobs, stateFlags and eventTable, which flushSaveState writes to
 * save slots together with the hero record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MidletHost extends BaseScreen implements KeyCodes, GameConstants {
    /**
     * Set from the Graphics handed to paintMap on every frame. The drawing helpers below draw
     * through this static field rather than through a parameter, so they only work during or after
     * a paintMap call.
     */
    static Graphics mapGraphics;
    /**
     * Wrapper over the same Graphics, rebuilt in each paintMap call. drawDialogPortrait uses its
     * drawImage overload that takes an extra transform argument for the portrait on the right-hand
     * side.
     */
    static GraphicsWrapper renderer;
    WrappedText dialog;
    short scrollMaxX;
    short scrollMinY;
    short scrollMaxY;
    /**
     * Hero pixel position as stored in the save record. loadSaveState and runMapTransition copy it
     * into heroPos[0], and packSaveState copies heroPos[0] back before dividing by 16.
     */
    int heroPixelX;
    int heroPixelY;
    /**
     * Probe tile shared with findActorAt, which takes only a table and compares each row's columns
     * 0 and 1 with these two fields. tryMove, tryInteract, checkBlocked and moveHero must store
     * the tile under test here before calling it.
     */
    byte tileX;
    byte tileY;
    /**
     * Direction 1 up, 2 down, 3 left, 4 right, matching the rows of dirOffsets, wallChecks and
     * stepOffsets. facingFrames is indexed with facing - 1, so 0 is never a usable facing there.
     */
    byte facing;
    /**
     * Standing frame for the current facing and form, set by updateHeroSprite. heroFrame is the
     * frame drawHero actually shows, and updateCamera adds a walk-cycle offset to it while a step
     * runs.
     */
    byte heroFrameBase;
    byte heroFrame;
    /**
     * Mode of the map screen: 0 free walking, 1 dialog paging, 2 talk requested, 5 trigger
     * entered, 6 staged map load, 10 held by a script, 11 waiting for a message, 14 dialog
     * finished, 17 a confirm prompt. Most key handling and monster chasing only happen in state 0.
     */
    byte state;
    /**
     * Set to 5 when moveHero finds an edge trigger, so updateGameState starts the map change only
     * after the current step has ended. Region-check script commands reset it to 0.
     */
    byte actionFlag;
    /**
     * Map and trigger the hero came through. popStack swaps back to them for a trigger whose
     * column 3 is -1, and both are kept in the save record at bytes 5 and 6.
     */
    byte prevMapId;
    byte prevTrigger;
    byte gameFlagA;
    byte gameFlagB;
    /**
     * Row index shared by several tables: the actor being talked to in state 2, the trigger being
     * entered in state 5, or the treasure box being opened. Its meaning depends on which path set
     * it last.
     */
    byte targetIndex;
    /**
     * Per-frame pixel step of the current walk, applied by updateCamera to heroPos[0] and, inside
     * the scroll window, to the camera.
     */
    byte moveDx;
    byte moveDy;
    byte animDelay;
    /**
     * Frames per step. moveTimer counts up from 0 to this value, and code that must wait for the
     * hero to stand still tests moveTimer >= moveDuration.
     */
    byte moveDuration;
    Graphics bufferGraphics;
    short mapWidth;
    short mapHeight;
    short viewWidth;
    short viewHeight;
    byte[][] tileGridA;
    byte[][] tileGridB;
    /**
     * Either a direction 1..4 or a negated key code: handleKey stores -keyCode, scripts and
     * runSceneStep store a direction directly, and dispatchMove treats 1..4 as walking and -53 or
     * 5 as the action key. Triggers compare their column 2 with it.
     */
    byte inputKey;
    /**
     * Screen offset added to map pixel coordinates. It is 0 or negative on maps larger than the
     * view and positive when centerOnAxis centres a small map.
     */
    int cameraX;
    int cameraY;
    short scrollMinX;
    byte chestState;
    /**
     * Sprite ids of the party in companionTable order; index 0 is the leader slot. The leader id
     * is 2 for the transformed form and 3 during the form-swap animation, and updateGameState sets
     * it back to 0 or 2 when the swap ends.
     */
    byte[] partyIds;
    /**
     * Map-change triggers: columns 0 and 1 are the tile, 2 the direction key that fires it, 3 the
     * arrival trigger on the destination (-1 for a return), 4 the destination map, and 5 the
     * firing mode (0 at a map edge, 1 walks one step on arrival, 2 fires on contact).
     */
    byte[][] triggers;
    /**
     * Treasure boxes: columns 0 and 1 are the tile, 2 the state (1 closed, -1 opened), 3 the kind
     * passed to showGain and 4 the amount. Kinds 15..25 use the first box artwork and need party
     * member 1 to open.
     */
    byte[][] treasureBoxes;
    /**
     * Map actors: columns 0 and 1 are the tile, 2 the sprite kind, 4 the visibility (1 and 2
     * drawn, 1 and 3 solid, -1 hidden), 5 the dialog line plus 1, 7 the animation (negative means
     * mirrored), 8 the draw mode, 9 the save flag and 10 a facing frame.
     */
    byte[][] actors;
    /**
     * Per-actor extras: column 0 is the emoji icon drawn above the actor (0 and 11 draw nothing),
     * column 1 starts at 1 on a fresh map. It is saved whole, not by row flag.
     */
    byte[][] actorFlags;
    /**
     * Rows read from the map data with the same column 9 save flag as actors, so flagged rows come
     * back from the map's saved state.
     */
    byte[][] chests;
    /**
     * Door rows: columns 0 and 1 are the tile, and column 4 equal to 1 or 3 makes the tile block
     * walking.
     */
    byte[][] doors;
    /**
     * Script references, one byte per referenced entity: the top two bits go to scratchA and the
     * low six bits, the row index, go to scratchB. Commands 35, 41 and 45 use the low bits to
     * index actors.
     */
    byte[] encodedRefs;
    int eventCount;
    /**
     * Bytecode of each event script of the current map. A script whose stored position is already
     * at or past its length is left null and skipped.
     */
    byte[][] eventScripts;
    /**
     * Current offset into each script. It is the same array object as eventTable[mapId], so script
     * progress written here is what flushSaveState saves.
     */
    short[] eventPos;
    /**
     * Per-map script positions, 84 rows, a null row for maps never loaded. Commands 7, 17 and 34
     * write 24224 into rows of other maps to mark their scripts finished.
     */
    short[][] eventTable;
    /**
     * Registers of the running script command. They survive between frames while a multi-frame
     * command waits, and resetScriptFlags clears them when it completes.
     */
    byte scratchA;
    byte scratchB;
    byte spriteIndex;
    byte effectIndex;
    private int screenX;
    private int screenY;
    int selOffsetX;
    int selOffsetY;
    /**
     * 0 on the first frame a multi-frame command runs, 1 while it waits for its dialog, message or
     * bubble to finish.
     */
    byte subStep;
    String pendingText;
    byte[] pendingData;
    /**
     * Destination captured by script command 22 and passed to runMapTransition on each frame while
     * transitionPhase is 1.
     */
    int transitionMapId;
    int transitionX;
    int transitionY;
    int transitionFacing;
    /**
     * Frames during which updateMonsters only counts down instead of moving monsters. Dialogs and
     * chests set it to 30 or 60 so monsters pause while text is shown.
     */
    byte dialogDelay;
    /**
     * Dialog lines for the current map, one per line of data pack 2. An actor's column 5 holds the
     * line number plus 1, so 0 means the actor has no line.
     */
    String[] menuOptions;
    String[] helpText;
    byte spriteKind;
    byte[][] actorPaths;
    short pixelWidth;
    short pixelHeight;
    byte[][] areaLayout;
    byte[][] areaSprites;
    /**
     * Scratch values for script commands: command 22 keeps the start of its operands in x, and
     * commands 45 and 64 keep the tile to centre the camera on.
     */
    int id;
    int x;
    int y;
    /**
     * Speech bubble set by setSpeechBubble: paintMap draws it while bubbleTimer is above -1 and
     * counts the timer down, and bubbleTarget -1 means the hero, otherwise an actor row.
     */
    byte bubbleIcon = -1;
    byte bubbleTimer = -1;
    byte bubbleTarget = -1;
    byte stepCount = 2;
    /**
     * 100 marks the hero as idle, since it is larger than any moveDuration; moveHero sets it to 0
     * to start a step.
     */
    byte moveTimer = 100;
    byte walkPhase = 0;
    /**
     * Walk-cycle offsets added to heroFrameBase: row 0 for the normal form, row 1 for the
     * transformed form. updateCamera reads columns 0..1 or, when flipFlag is set, columns 2..3.
     */
    byte[][] stepFrameOffsets = {{1, 0, 2, 0}, {1, 2, 2, 3}};
    /**
     * Standing frame per facing (index facing - 1): row 0 for the normal sprite sheet, row 1 for
     * the transformed form.
     */
    byte[][] facingFrames = {{6, 0, 3, 9}, {8, 0, 4, 12}};
    /**
     * 0 for normal walking at 4 px per frame, 1 for the transformed form at 8 px per frame. It
     * picks the dirOffsets row, and monsters only notice or chase the hero while it is 0.
     */
    byte partyMode = 0;
    byte formState = 0;
    /**
     * Current map index into mapBlobs, mapMusic, mapFlags, eventTable and the two stateFlags
     * entries at mapId*2 and mapId*2+1.
     */
    byte mapId = 0;
    /**
     * Set to 1 by a completed script command so runEventScripts runs the next command of the same
     * script in the same frame; cleared before each command.
     */
    byte continueRun = 0;
    /**
     * Which party member leads: partyIds[partySlot] selects the hero sprite, and slot 1 always
     * shows the normal form.
     */
    byte partySlot = 0;
    byte slotBackup = 0;
    boolean paused = false;
    byte pauseTimer = 0;
    int[] fadeColors = {855638016, 1426063360, 1996488704, -1728053248, -1442840576, -872415232, -301989888, -16777216,
            -16777216};
    /**
     * Picture loaded for the cutscene only long enough to build its eleven alpha copies into
     * transFrames.
     */
    Image pictureImage = null;
    /**
     * Toggled on every started step so consecutive steps use alternate halves of the
     * stepFrameOffsets row.
     */
    boolean flipFlag = false;
    /**
     * Source rectangles (x, y, width, height) in baoxiangImage, indexed by the first value of each
     * boxFrames part.
     */
    byte[][] boxRects = {{0, 0, 17, 16}, {0, 16, 17, 14}, {0, 30, 17, 27}, {17, 0, 16, 16}, {17, 16, 16, 14},
            {17, 30, 16, 21}, {33, 0, 12, 6}, {33, 6, 12, 6}, {33, 12, 12, 6}};
    /**
     * Treasure box frames for drawShortFrames, each a list of parts starting with a boxRects
     * index. drawTreasureBox uses frames 0 and 5 as the closed and open states of the first
     * artwork, 6 and 11 for the second.
     */
    byte[][][] boxFrames = {{{0, -8, -16, 0}}, {{0, -8, -16, 0}, {1, -8, -19, 0}}, {{2, -8, -27, 0}, {6, -6, -14, 0}},
            {{2, -8, -27, 0}, {7, -6, -14, 0}}, {{2, -8, -27, 0}, {8, -6, -14, 0}}, {{2, -8, -27, 0}},
            {{3, -8, -16, 0}}, {{3, -8, -16, 0}, {4, -8, -19, 0}}, {{3, -8, -16, 0}, {5, -8, -26, 0}, {6, -6, -14, 0}},
            {{3, -8, -16, 0}, {5, -8, -26, 0}, {7, -6, -14, 0}}, {{3, -8, -16, 0}, {5, -8, -26, 0}, {8, -6, -14, 0}},
            {{3, -8, -16, 0}, {5, -8, -26, 0}}};
    /**
     * Opening sequence per artwork, one frame per updateGameState call. Step 0 equals that
     * artwork's closed frame, so a box drawn at step 0 looks closed.
     */
    byte[][] boxOpenFrames = {{0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, 11}};
    byte boxOpenStep = 0;
    /**
     * True while a treasure box opening plays; updateGameState advances boxOpenStep and calls
     * openTargetBox after the last step.
     */
    boolean pendingTalk = false;
    byte selectedChest = -1;
    /**
     * Cached saved state per map id, as built by packMapState; slot map id + 9 holds its stored
     * copy. clearMapBlobs replaces the array with 82 empty slots.
     */
    byte[][] mapBlobs = new byte[82][];
    /**
     * 1 while runMapTransition is loading a map for script command 22; paintMap then shows only
     * the loading screen.
     */
    byte transitionPhase = 0;
    /**
     * Set by script command 32 and saved; KEY_7 only offers the form change when it is 1.
     */
    byte shapeshiftFlag = 0;
    boolean showBackdrop = false;
    /**
     * Shared by two sequences: the transition slide images of script command 19 and the eleven
     * alpha frames of the opening cutscene.
     */
    Image[] transFrames = null;
    boolean transActive = false;
    byte transType = 0;
    /**
     * Slide distance of the transition images; updateGameState lowers it by 60 per frame while it
     * is not 0, and command 19 completes once it equals 0.
     */
    int transOffset = WIDTH;
    boolean cutsceneActive = false;
    /**
     * Set to 20 with eleven fading copies of the pressed shortcut's button when a shortcut key
     * opens a screen.
     */
    int popupTimer = -1;
    Image[] popupFrames = null;
    Image[] buttonImages = null;
    /**
     * Screen positions of the six buttonImages, drawn only while the hero can walk freely and no
     * menu is open.
     */
    short[][] buttonPos = {{3, 293}, {3, 261}, {3, 229}, {213, 293}, {213, 261}, {213, 229}};
    /**
     * Extra offset of the emoji icon for some icon numbers, chosen per actor in paintMap.
     */
    byte shadowDx = 0;
    byte shadowDy = 0;
    /**
     * Pixel positions: row 0 is the hero's top-left corner, rows 1..3 are followers that
     * setCameraFromTile and command 64 line up 16 px apart behind the hero.
     */
    int[][] heroPos = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    byte[][] followerSteps = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Set to 1 by script command 9; only then does KEY_9 switch the party leader.
     */
    byte eventFlag = 0;
    byte lastEmoji = -1;
    /**
     * isSelected is 0 or 1 and multiplies selOffsetX and selOffsetY, so the bubble is shifted only
     * when its target is the selected actor.
     */
    byte isSelected = 0;
    byte selectedIndex = -1;
    /**
     * Scripted destination for startTransition. returnTrigger -2 means a normal trigger exit, -3
     * places the hero at trigger 0, other values keep the position set by the script.
     */
    byte returnMapId = 0;
    byte returnTrigger = -2;
    /**
     * Trigger the hero arrives at during runSceneStep, used to place the hero and to test for the
     * walk-on arrival mode.
     */
    byte triggerIndex = 0;
    byte pendingIcon = -1;
    /**
     * Frame counter shared by script commands 4 and 47, reset to 0 when their wait ends.
     */
    byte stepCounter = 0;
    /**
     * Toggled each frame while shakeEnabled is on, giving a one-pixel jitter of the whole map.
     */
    boolean shakeEnabled = false;
    /**
     * flashOn alternates each frame while flashEnabled is on, so the white overlay covers every
     * other frame.
     */
    boolean flashEnabled = false;
    boolean shakeToggle = false;
    boolean flashOn = false;
    /**
     * True while script command 51 shows its text box; KEY_5 pages it and sets state 0 when it has
     * finished.
     */
    boolean dialogActive = false;
    /**
     * Allows the collect-weapon hint to be shown once; updateGameState clears it after showing.
     */
    boolean hintShown = false;
    /**
     * Frame count used for monster animation and wander timing; paintMap wraps it to 0 once it
     * passes 10000.
     */
    short frameCounter = 0;
    /**
     * Steps of playActorAnimation; the actor disappears once blinkCount exceeds blinkPeriod + 4.
     */
    byte blinkCount = 0;
    byte blinkPeriod = 4;
    /**
     * Bob offset of up to 3 px, indexed by game.frameCounter modulo 11.
     */
    byte[] bobTable = {0, 1, 1, 2, 2, 3, 2, 2, 1, 1, 0};
    int scrollTargetX = 0;
    int scrollTargetY = 0;
    int scrollStartX = 0;
    int scrollStartY = 0;
    int scrollSpeed = 0;
    int scrollSteps = 0;
    /**
     * Screen effect of script command 53, drawn by drawScreenFlash.
     */
    boolean screenEffectOn = false;
    byte screenEffectKind = 0;
    /**
     * Cleared by script command 35 to hide the hero sprite during scenes.
     */
    boolean showHero = true;
    /**
     * Drives the location-name banner: it is drawn while above -25 and counted down by 1 per
     * paintMap, i.e. 55 frames from 30, and slides upward once it reaches 0 or less.
     */
    int fadeCounter = 30;
    /**
     * flashOffset places the letterbox bars of effect kinds 2 and 5, and flashPhase counts from
     * ±48 to 0 in steps of 12 while they slide.
     */
    int flashOffset = 0;
    int flashPhase = 0;
    /**
     * Cleared elsewhere to stop key presses from moving the hero; playActorAnimation sets it back
     * when the hidden actor's sequence ends.
     */
    boolean canAct = true;
    byte animFrame = 0;
    int[][] shadowSizes = {{6, 15}, {6, 14}, {5, 15}, {4, 15}, {5, 14}, {7, 15}, {6, 16}};
    byte shadowIndex = 0;
    /**
     * Corner probes per direction: pairs at indexes 0..1 and 4..5 test one side, 2..3 and 6..7 the
     * other, and indexes 8 and 9 are the facing to slide toward. Row 0 is empty because facing 0
     * is not a direction.
     */
    final byte[][] wallChecks = {new byte[0], {-16, -16, 16, -16, -16, 0, 16, 0, 3, 4}, {-16, 16, 16, 16, -16, 0, 16, 0, 3, 4},
            {-16, 16, -16, -16, 0, 16, 0, -16, 2, 1}, {16, 16, 16, -16, 0, 16, 0, -16, 2, 1}};
    final byte[][] stepOffsets = {new byte[0], {0, -16}, {0, 16}, {-16, 0}, {16, 0}};
    /**
     * Per-frame step for each direction: row 0 moves 4 px (partyMode 0), row 1 moves 8 px
     * (partyMode 1).
     */
    final byte[][][] dirOffsets = {{new byte[0], {0, -4}, {0, 4}, {-4, 0}, {4, 0}},
            {new byte[0], {0, -8}, {0, 8}, {-8, 0}, {8, 0}}};
    /**
     * Counts blocked presses before moveHero slides the hero around a corner, so the slide starts
     * on the third blocked press.
     */
    byte bumpCount = 0;
    /**
     * Last probe result of moveHero: -1 free, anything else blocked. Script command 30 reads it to
     * change axis when the hero is stuck.
     */
    byte interactResult = 0;
    Image[] weatherImages = null;
    int[] iconTransforms;
    int[] iconAnchors;
    final byte phaseIdle;
    final byte phaseMove;
    final byte phaseTalk;
    final byte phaseWait;
    Image[] dialogIcons;
    short[][] areaTileRects;
    short[] lowerLayerTiles;
    short[] upperLayerTiles;
    short[][] tileTags;
    Image[] areaImages;
    int monsterSpeed;
    byte resetCounter;
    /**
     * Placeholder for one monster until loadMonsterData builds the real array of five entries per
     * spawn point.
     */
    short[] monsterState;
    /**
     * Spawn tiles as x, y pairs, one pair per monster, replaced by the current map's row of the
     * monster data.
     */
    byte[] spawnPoints;
    /**
     * Enemy levels for encounters with wandering monsters, the current map's row of the monster
     * data.
     */
    byte[] dropTable;
    /**
     * One row per spawn level: wander radius, notice radius, leash radius and chase speed, all in
     * pixels except the speed.
     */
    byte[][] monsterRanges;
    /**
     * Copies of the current spawn level's first three monsterRanges values, reloaded at each
     * monster update.
     */
    private byte jitterRange;
    private byte nearRange;
    private byte farRange;
    /**
     * Spawn pair index of the monster last chasing near the hero, used by removeNearestMonster.
     */
    byte nearestIndex;
    private byte spawnLevel;
    /**
     * Portrait index for the current dialog (-1 for none); dialogMode 0 puts the portrait left, 1
     * right.
     */
    byte dialogIcon;
    byte dialogMode;
    /**
     * Speaker name shown for each portrait index; the name box is 22 px wide per character.
     */
    String[] dialogLabels;
    /**
     * True while the four-step swap animation of the leader form plays; drawHero shows sprite
     * sheet 3 meanwhile.
     */
    boolean partySwapActive;
    byte partySwapStep;
    /**
     * Pixel offsets of actors gliding between tiles, one per actors row, sized by
     * loadActorSprites.
     */
    byte[] actorOffsetX;
    byte[] actorOffsetY;
    /**
     * Music track per map id, passed to canvas.startMusic when a map finishes loading.
     */
    byte[] mapMusic;
    byte pageIndex;
    /**
     * storyPage counts the cutscene pages; pageIndex is the image being shown and storyTimer the
     * frames on the current page.
     */
    byte storyStep;
    String[] storyLines;
    int storyTimer;
    byte storyPage;
    /**
     * Host that owns the canvas, save slots, menus, items and battle setup; most game-wide state
     * is read and written through it.
     */
    GameCore game;
    Image baoxiangImage;
    Image[] emojiImages;
    /**
     * Map that was loaded before the current one; loadAreaData compares area groups of the two. It
     * starts at -1 so the first load always reads the area graphics.
     */
    byte prevMapIdSaved;
    /**
     * Two entries per map: entry mapId*2 above 0 means a saved state exists for that map, and
     * entry mapId*2+1 is a bitmask of finished scripts, bit i for script i.
     */
    short[] stateFlags;
    /**
     * One byte per map, 1 when its blob in mapBlobs must be written by flushSaveState.
     */
    byte[] mapFlags;

    public MidletHost(GameCore host) {
        this.iconTransforms = new int[]{0, 3, 2, 3, 7, 5, 6, 6};
        this.iconAnchors = new int[]{20, 36, 24, 40, 20, 24, 36, 40};
        this.phaseIdle = 0;
        this.phaseMove = 1;
        this.phaseTalk = 2;
        this.phaseWait = 3;
        this.dialogIcons = null;
        this.areaTileRects = null;
        this.lowerLayerTiles = null;
        this.upperLayerTiles = null;
        this.tileTags = null;
        this.areaImages = null;
        this.monsterSpeed = 4;
        this.resetCounter = 0;
        // Five shorts per monster: chase speed, x, y, wander target x, wander target y.
        this.monsterState = new short[]{0, 100, 100, 1, 1};
        this.spawnPoints = new byte[]{10, 10, 15, 15, 5, 5};
        this.dropTable = new byte[]{1, 1, 1, 1, 1};
        this.monsterRanges = new byte[][]{{24, 33, 70, 1}, {24, 33, 70, 2}, {24, 33, 70, 3}};
        this.jitterRange = 100;
        this.nearRange = 100;
        this.farRange = 100;
        this.nearestIndex = -1;
        this.spawnLevel = 1;
        this.dialogIcon = -1;
        this.dialogMode = 0;
        this.dialogLabels = new String[]{"\u5a9a \u513f", "\u6768 \u8f76", "\u5a9a \u513f", "\u5a9a \u6f13", "\u795e \u79d8 \u4eba",
                "\u8206 \u53f0", "\u571f\u5730\u516c\u516c", "\u6768 \u8f76", "\u5a9a \u513f", "\u5a9a \u513f"};
        this.partySwapActive = false;
        this.partySwapStep = 0;
        this.actorOffsetX = null;
        this.actorOffsetY = null;
        // Music track per map id, passed to canvas.startMusic after loading.
        this.mapMusic = new byte[]{4, 4, 4, 1, 1, 1, 1, 1, 3, 4, 4, 4, 1, 1, 1, 3, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 2, 2, 1,
                1, 1, 1, 3, 4, 4, 4, 4, 4, 4, 2, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 3, 4, 4, 4,
                4, 4, 2, 2};
        this.pageIndex = 0;
        this.storyStep = 0;
        // storyLines[0..7] are paged by handleKey during pages 0..7, storyLines[8] is shown by
        // drawStoryIntro on page 10.
        this.storyLines = new String[]{"<1\u66fe\u7ecf..\u4e24\u4f4d\u5996\u72d0\u59ca\u59b9\u2014\u2014\u5a9a\u5ae3\u4e0e\u5a9a\u6f13\u7edf\u9886\u7740\u8206\u53f0\u754c..>",
                "<1\u4e00\u65f6\u95f4\uff0c\u5996\u72d0\u59ca\u59b9\u58f0\u540d\u9e4a\u8d77\uff0c\u88ab\u8206\u53f0\u754c\u4f17\u9b3c\u5c0a\u79f0\u4e3a\u4e5d\u5c3e\u3002>",
                "<1\u65e5\u5b50\u4e00\u76f4\u5728\u5e73\u9759\u4e2d\u6e21\u8fc7\uff0c\u76f4\u5230..>",
                "<1\u4e5d\u5c3e\u4e2d\u7684\u59d0\u59d0\u5a9a\u5ae3\u7231\u4e0a\u4e86\u4e00\u4e2a\u8bef\u95ef\u5165\u8206\u53f0\u754c\u7684\u4eba\u7c7b\uff0c\u5e76\u4e0e\u4e4b\u8bde\u4e0b\u4e00\u5973\uff0c\u4e8c\u4eba\u76f8\u7ea6\u5728\u5948\u4f55\u6865\u79c1\u5954.>",
                "<1\u8c01\u60f3\u5230\uff0c\u90a3\u53ea\u56fe\u79c1\u6b32\u4e4b\u4eba\u5c45\u7136\u8d2a\u751f\u6015\u6b7b\uff0c\u72ec\u81ea\u9003\u4e86\u53bb...>",
                "<1\u5a9a\u5ae3\u4f24\u5fc3\u6b32\u7edd\uff0c\u7adf\u4ece\u5948\u4f55\u6865\u4e0a\u4e00\u8dc3\u800c\u4e0b\uff0c\u5f62\u795e\u4ff1\u711a\uff0c\u81f3\u6b64\u4e5d\u5c3e\u5143\u6c14\u5927\u4f24\uff0c\u8206\u53f0\u754c\u4e00\u65f6\u95f4\u5f00\u59cb\u5927\u4e71>",
                "<1\u8c0b\u6743\u7be1\u4f4d\u8005\u4f17\u591a\uff0c\u4f17\u9b3c\u5f00\u59cb\u4e3a\u4e86\u6743\u52bf\u4e92\u76f8\u53ae\u6740\u3002\u59b9\u59b9\u5a9a\u6f13\u89c1\u6b64\u60c5\u5f62\uff0c\u4e5f\u5df2\u662f\u5fc3\u7070\u610f\u51b7..>",
                "<1\u4e8e\u662f\u5e26\u7740\u59d0\u59d0\u7684\u9057\u5b64\u2014\u2014\u5a9a\u513f\u79bb\u5f00\u4e86\u8165\u98ce\u8840\u96e8\u7684\u8206\u53f0\u754c\uff0c\u9690\u5c45\u4eba\u4e16..>",
                "<1\u6211\u4eec\u7684\u6545\u4e8b\uff0c\u4fbf\u7531\u6b64\u5f00\u59cb..>"};
        this.storyTimer = 0;
        this.storyPage = 0;
        this.game = host;
        this.partySlot = 0;
        // Box artwork for every treasure box, cut up by boxRects.
        this.baoxiangImage = host.canvas.loadImage("/baoxiang.png");
        this.emojiImages = new Image[11];
        for (int i = 0; i < this.emojiImages.length; ++i) {
            this.emojiImages[i] = host.canvas.loadImage("/biaoqing/" + i + ".png");
        }
        this.buttonImages = new Image[6];
        // A failing load stops the loop, leaving the remaining buttons null.
        try {
            for (int index = 0; index < this.buttonImages.length; ++index) {
                this.buttonImages[index] = Image.createImage("/buttons/button" + index + ".png");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // -1 makes the first loadAreaData call load the area graphics.
        this.prevMapIdSaved = -1;
        // Must come first: it sets mapId, the hero position, facing and partySlot that everything
        // below uses.
        this.loadSaveState();
        this.loadPartyMembers();
        // Needs partyIds from loadPartyMembers and facing from the save record.
        this.updateHeroSprite();
        // stateFlags must be read before loadMapTables, because readByteRows and
        // readRowsFromSource test stateFlags[mapId*2].
        this.stateFlags = host.readAllShorts(host.accessSaveSlot(8, null, 1));
        this.mapFlags = host.accessSaveSlot(1, null, 1);
        this.loadMapTables();
        this.loadPartySprites();
        this.loadDialogIcons();
        // Maps flagged 1 get their stored blob read into the cache so packing and flushing later
        // has them.
        for (int index = 0; index < this.mapFlags.length; ++index) {
            if (this.mapFlags[index] == 1 && this.mapBlobs[index] == null) {
                this.mapBlobs[index] = host.accessSaveSlot(index + 9, null, 1);
            }
        }
        this.resetCounter = 0;
        // loadWarArea must precede setupMapBounds, whose loadAreaData looks the map up in
        // areaLayout.
        this.loadWarArea();
        this.setupMapBounds();
        host.loadMonster(4);
        this.loadMonsterData();
        this.loadEventScript();
        this.loadMenuLabels();
        this.loadActorSprites();
        // Needs the animation tables that loadActorSprites loads for each actor kind.
        this.buildFrames(this.actors, 0);
    }

    /**
     * Stores the actor's screen position in screenX and screenY. It accepts a 32-pixel margin to
     * the left and top, and the right and bottom limits are fixed at 256 and 336.
     */
    private boolean isOnScreen(byte[] row) {
        this.screenX = this.cameraX + (row[0] << 4);
        this.screenY = this.cameraY + (row[1] << 4);
        return this.screenX >= -32 && this.screenX < 256 && this.screenY >= -32 && this.screenY < 336;
    }

    /**
     * Maps a small offset to a direction code. Example: dx = 5 gives 3, dx = -5 gives 1, dx = 0
     * with dy = -5 gives 2, and offsets of 17 or more give 0.
     */
    private int pickDirection(int dx, int dy) {
        int direction = 0;
        if (dx > 0 && dx < 17) {
            direction = 3;
        } else if (dx < 0 && dx > -17) {
            direction = 1;
        } else if (dy < 0 && dy > -17) {
            direction = 2;
        }
        return direction;
    }

    // Little-endian value of 1, 2, 4 or 8 bytes.
    protected static long bytesToInt(byte[] data) {
        // result is an int, so {0x34, 0x12} gives 0x1234 = 4660. A length other than 1, 2, 4 or 8
        // matches no case and returns 0.
        int result = 0;
        int length = data.length;
        for (int i = 0; i < length; ++i) {
            switch (length) {
                case 1: {
                    result += (byte)((data[i] & 0xFF) << i * 8);
                    break;
                }
                case 2: {
                    result += (short)((data[i] & 0xFF) << i * 8);
                    break;
                }
                case 4: {
                    result += ((data[i] & 0xFF) << i * 8);
                    break;
                }
                case 8: {
                    result = (int)((long)result + ((data[i] & 0xFF) << i * 8));
                    break;
                }
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * True for entries on the hero's row or above. Example: hero y 80 (row 5) puts row 5 (64 < 80)
     * here and row 6 (80, not below 80) in isBelowHero, so the two tests split every entry exactly
     * once.
     */
    private boolean isAboveHero(byte[] entry) {
        return this.heroPos[0][1] > entry[1] * 16 - 16;
    }

    private boolean isBelowHero(byte[] entry) {
        return this.heroPos[0][1] <= entry[1] * 16 - 16;
    }

    /**
     * Returns the first row containing value in any column, or -1. Used to find a map's area group.
     */
    private byte findIndex(int value, byte[][] table) {
        // found stays -1 when no row holds the value; the loops stop at the first match.
        int found = -1;
        for (int i = 0; i < table.length && found == -1; ++i) {
            for (int j = 0; j < table[i].length && found == -1; ++j) {
                found = ((table[i][j] == value) ? i : found);
            }
        }
        return (byte)found;
    }

    private void addMapEvent(Vector vector, int line, int offsetX, int colorIndex, String text) {
        vector.addElement(new MenuItem(this, line, offsetX, colorIndex, text));
    }

    /**
     * Gives each row one three-short animation cursor in SpriteData.actorCursors[slot]. A negative
     * column 7 selects mirroring and its absolute value selects the animation, so -5 plays
     * animation 5 mirrored.
     */
    private void buildFrames(byte[][] rows, int slot) {
        SpriteData.actorCursors[slot] = new short[rows.length][3];
        if (rows != null) {
            for (int i = rows.length - 1; i >= 0; --i) {
                int mirrored = rows[i][7] >= 0 ? 0 : 1;
                SpriteData.initAnimation(SpriteData.actorCursors[slot][i], SpriteData.actorAnims[rows[i][2]][Math.abs(rows[i][7])], mirrored);
            }
        }
    }

    /**
     * True when nextRandom(100) is below percent.
     */
    static boolean chance(int percent) {
        // Used for the monster wander choice: chance(70) is true for 70 of the 100 possible
        // values.
        return nextRandom(100) < percent;
    }

    /**
     * The wander target lies within ±jitterRange px of spawn point spawnIndex, given in tiles. Example:
     * spawn tile 10, range 24 and r = nextRandom(48) give 160 + r - 24, i.e. 136 + r.
     */
    private void jitterPosition(int stateBase, int spawnIndex) {
        int targetX = (this.spawnPoints[spawnIndex] << 4) + nextRandom(this.jitterRange << 1) - this.jitterRange;
        int targetY = (this.spawnPoints[spawnIndex + 1] << 4) + nextRandom(this.jitterRange << 1) - this.jitterRange;
        // A target of -1 in slot 3 stops the monster wandering, as updateMonsters steps toward the
        // target only while slot 3 is 0 or more.
        this.monsterState[stateBase + 3] = (short)targetX;
        this.monsterState[stateBase + 4] = (short)targetY;
    }

    /**
     * Randomness used by monsters, loading tips and jitter goes through this single call to the
     * canvas.
     */
    static int nextRandom(int bound) {
        return MainCanvas.randomIndex(bound);
    }

    /**
     * Moves the actor one tile toward (targetX, targetY) and returns true only once it is on that tile with no
     * pending pixel offset. The tile column changes at once, and the offset is set to the opposite
     * ±16 so the sprite is still drawn at the old tile. decayOffsets then slides it 4 px per call,
     * so 16 → 12 → 8 → 4 → 0. A new step on an axis starts only when that axis' offset is back to
     * 0. When both axes change in one call, the vertical direction decides the animation.
     */
    private boolean moveTowardTarget(int actor, int targetX, int targetY, boolean b) {
        boolean arrived = true;
        // Offsets count as not arrived, so the call keeps returning false until the slide onto the
        // target tile has finished.
        if (this.actors[actor][0] != targetX || this.actors[actor][1] != targetY || this.actorOffsetX[actor] != 0 || this.actorOffsetY[actor] != 0) {
            byte dx = (byte)(this.actors[actor][0] - targetX);
            byte dy = (byte)(this.actors[actor][1] - targetY);
            int direction;
            if (this.actorOffsetX[actor] == 0 && dx != 0) {
                byte[] row = this.actors[actor];
                row[0] = (byte)((dx > 0 ? -1 : 1) + row[0]);
                if (dx > 0) {
                    direction = 3;
                } else {
                    direction = 4;
                }
                // Example: an actor at column 5 heading for column 3 moves to column 4 and gets
                // offset -(-4)*4 = 16, drawing it back at column 5.
                this.actorOffsetX[actor] = (byte)(-this.dirOffsets[0][(dx > 0) ? 3 : 4][0] * 4);
            } else {
                direction = 0;
            }
            if (this.actorOffsetY[actor] == 0 && dy != 0) {
                byte[] row = this.actors[actor];
                row[1] = (byte)((dy > 0 ? -1 : 1) + row[1]);
                if (dy > 0) {
                    direction = 1;
                } else {
                    direction = 2;
                }
                this.actorOffsetY[actor] = (byte)(-this.dirOffsets[0][(dy > 0) ? 1 : 2][1] * 4);
            }
            // Walk directions 1..4 (up, down, left, right) map to animations 6, 4, 5 and 7 in
            // column 7. Those values index SpriteData.actorAnims for the actor's sprite kind, so they
            // must exist in its animation table.
            if (direction == 1) {
                this.actors[actor][7] = 6;
            }
            else if (direction == 2) {
                this.actors[actor][7] = 4;
            }
            else if (direction == 3) {
                this.actors[actor][7] = 5;
            }
            else if (direction == 4) {
                this.actors[actor][7] = 7;
            }
            // decayOffsets slides every actor, not only this one.
            this.decayOffsets();
            arrived = false;
        }
        return arrived;
    }

    /**
     * Area graphics are shared by every map in one areaLayout row. They are reloaded only when the
     * new map's group differs from the previous map's, and otherwise areaTileRects and areaImages are
     * kept.
     */
    private void loadAreaData(int map) {
        // findIndex returns the areaLayout row holding the map id, or -1 when no row does.
        byte oldGroup = this.findIndex(this.prevMapIdSaved, this.areaLayout);
        byte newGroup = this.findIndex(this.mapId, this.areaLayout);
        if (oldGroup != newGroup) {
            byte[] bytes = this.readBytesResource("/data/" + newGroup + ".data");
            // readShortMatrix on game parses from game.readPos, so it must point at the start of
            // the fresh bytes.
            this.game.readPos = 0;
            this.areaTileRects = this.game.readShortMatrix(bytes);
            this.areaImages = new Image[this.areaSprites[newGroup].length];
            for (int i = 0; i < this.areaSprites[newGroup].length; ++i) {
                this.areaImages[i] = this.game.canvas.loadImage("/data/" + this.areaSprites[newGroup][i] + ".png");
            }
        }
    }

    /**
     * Area graphics must load with the layers because drawSpriteList looks each tile value up in
     * areaTileRects.
     */
    private void loadLevel(int map) {
        this.loadAreaData(map);
        this.loadMapLayers(map);
    }

    // Reads map size, the two draw layers and the collision tags from the map file.
    private void loadMapLayers(int map) {
        // File layout: six skipped bytes, a byte giving the width of each coordinate field, a
        // discarded field, width, height, then three layers each made of an id byte, a 4-byte
        // little-endian count and count entries of column, row and a 2-byte value.
        byte[] valueBytes = new byte[2];
        byte[] countBytes = new byte[4];
        String path = "/data/" + map + ".mid";
        try (DataInputStream dataInputStream = new DataInputStream(MIDPHelper.d(this.getClass(), path))) {
            dataInputStream.skip(6L);
            // The field width read here is passed through bytesToInt, so only widths 1, 2, 4 and 8
            // decode.
            byte[] fieldBytes = new byte[dataInputStream.readByte()];
            dataInputStream.readFully(fieldBytes);
            // The first field is read and then overwritten by the width.
            dataInputStream.readFully(fieldBytes);
            this.mapWidth = (short)bytesToInt(fieldBytes);
            dataInputStream.readFully(fieldBytes);
            this.mapHeight = (short)bytesToInt(fieldBytes);
            this.pixelWidth = (short)(this.mapWidth * 16);
            this.pixelHeight = (short)(this.mapHeight * 16);
            // tileTags must be allocated before clearTileMap fills it with -1, the value
            // checkBlocked treats as free.
            this.tileTags = new short[this.mapWidth][this.mapHeight];
            this.clearTileMap();
            for (int m = 0; m < 3; ++m) {
                byte layer = dataInputStream.readByte();
                dataInputStream.readFully(countBytes);
                int count = (int)bytesToInt(countBytes);
                switch (layer) {
                    case 1:
                        this.lowerLayerTiles = new short[count * 3];
                        break;
                    case 3:
                        this.upperLayerTiles = new short[count * 3];
                        break;
                    default:
                        break;
                }
                // count * 3 keeps the loop counter in units of array entries, so layer 2 advances
                // by 3 per entry even though it stores nothing in a list.
                int total = count * 3;
                short pos = 0;
                while (pos < total) {
                    dataInputStream.readFully(fieldBytes);
                    short col = (short)bytesToInt(fieldBytes);
                    dataInputStream.readFully(fieldBytes);
                    // Rows are stored bottom-up; with height 20 a stored 0 becomes row 19.
                    short row = (short)(this.mapHeight - 1 - bytesToInt(fieldBytes));
                    dataInputStream.readFully(valueBytes);
                    short value = (short)bytesToInt(valueBytes);
                    switch (layer) {
                        case 1: {
                            this.lowerLayerTiles[pos++] = col;
                            this.lowerLayerTiles[pos++] = row;
                            this.lowerLayerTiles[pos++] = value;
                            continue;
                        }
                        case 2: {
                            pos += 3;
                            // Only the bits above the low three of a collision value form the tag,
                            // so 43 becomes tag 5.
                            this.tileTags[col][row] = (short)(value >> 3);
                            continue;
                        }
                        case 3: {
                            this.upperLayerTiles[pos++] = col;
                            this.upperLayerTiles[pos++] = row;
                            this.upperLayerTiles[pos++] = value;
                            continue;
                        }
                        default:
                            continue;
                    }
                }
            }
        }
        catch (Exception ex) {
            // A failing read is printed and leaves the map partly loaded.
            ex.printStackTrace();
        }
    }

    /**
     * True when both axes are within range, a square rather than a circle.
     */
    private boolean isNear(int ax, int ay, int bx, int by, int range) {
        return Math.abs(ax - bx) <= range && Math.abs(ay - by) <= range;
    }

    /**
     * Moves the monster at stateBase by up to speed px per axis toward (targetX, targetY) without overshooting: an axis moves
     * only while its distance is at least the step. When both axes still differ and speed > 1, the
     * step drops by 1 to damp diagonal speed. Example: (100, 50) toward (90, 50) at speed 3 moves
     * to (97, 50) at full speed, since y already matches.
     */
    private void stepToward(int stateBase, int targetX, int targetY, int speed) {
        // Example: (100, 50) toward (90, 40) at speed 3 drops to speed 2 and reaches (98, 48). An
        // axis closer than the step never moves, so (100) toward (99) at speed 2 stays 1 px away.
        if (speed > 1 && this.monsterState[stateBase + 1] != targetX && this.monsterState[stateBase + 2] != targetY) {
            --speed;
        }
        if (this.monsterState[stateBase + 1] - targetX >= speed) {
            this.monsterState[stateBase + 1] -= speed;
        }
        else if (this.monsterState[stateBase + 1] - targetX <= -speed) {
            this.monsterState[stateBase + 1] += speed;
        }
        if (this.monsterState[stateBase + 2] - targetY >= speed) {
            this.monsterState[stateBase + 2] -= speed;
        }
        else if (this.monsterState[stateBase + 2] - targetY <= -speed) {
            this.monsterState[stateBase + 2] += speed;
        }
    }

    private void loadWarArea() {
        // Two matrices in one resource: row i of areaLayout lists map ids of area group i, and row
        // i of areaSprites lists the image files of that group.
        byte[] bytes = this.readBytesResource("/war/area.data");
        // readByteMatrix here parses from this.readPos, not game.readPos, so this cursor is the
        // one reset.
        this.readPos = 0;
        this.areaLayout = this.readByteMatrix(bytes);
        this.areaSprites = this.readByteMatrix(bytes);
    }

    private void clearTileMap() {
        // -1 marks a tile with no collision tag; loadMapLayers overwrites it only for tiles in
        // layer 2.
        if (this.tileTags != null) {
            for (int i = 0; i < this.tileTags.length; ++i) {
                for (int j = 0; j < this.tileTags[i].length; ++j) {
                    this.tileTags[i][j] = -1;
                }
            }
        }
    }

    private void centerCamera() {
        // The view is 15 tiles wide and 20 tall, with halves 8 and 10 passed as the edge limits.
        this.cameraX = this.centerOnAxis(this.heroTileX(), this.mapWidth, 15, 8, WIDTH, TILE_WIDTH);
        this.cameraY = this.centerOnAxis(this.heroTileY(), this.mapHeight, 20, 10, HEIGHT, TILE_HEIGHT);
    }

    private void loadMonsterData() {
        int i = 0;
        byte[] bytes = this.readBytesResource("/data/mapmon.data");
        this.readPos = 0;
        // Three matrices in order: the range rows for every spawn level, then per-map spawn pairs
        // and per-map enemy levels, of which only the mapId row is kept.
        this.monsterRanges = this.readByteMatrix(bytes);
        this.spawnPoints = this.readByteMatrix(bytes)[this.mapId];
        this.dropTable = this.readByteMatrix(bytes)[this.mapId];
        // Example: spawnPoints {10, 10, 15, 15} gives two monsters at pixels (160, 160) and (240,
        // 240), with speed 0 (idle) and wander targets 0.
        this.monsterState = new short[this.spawnPoints.length / 2 * 5];
        int j = 0;
        while (i < this.monsterState.length) {
            this.monsterState[i + 1] = (short)(this.spawnPoints[j] * 16);
            this.monsterState[i + 2] = (short)(this.spawnPoints[j + 1] * 16);
            i += 5;
            j += 2;
        }
        // Each map starts with spawn level 1, which selects row 1 of monsterRanges.
        this.spawnLevel = 1;
    }

    private void drawMonsters() {
        for (int i = 0; i < this.monsterState.length; i += 5) {
            // Speed -1 marks a removed monster; 0 and positive values are drawn.
            if (this.monsterState[i] >= 0) {
                // Anchored at the tile's bottom centre, with the frame cycling through four values
                // from frameCounter.
                this.drawSprite(4, 0, this.cameraToScreenX(this.monsterState[i + 1] + 8), this.cameraToScreenY(this.monsterState[i + 2] + 16), this.frameCounter % 4);
            }
        }
    }

    // Each monster uses five entries: chase speed (0 idle, -1 gone), x, y, wander target x, wander target y.
    private void updateMonsters() {
        // While monsters are held they neither move nor start fights.
        if (this.dialogDelay > 0) {
            --this.dialogDelay;
        }
        else {
            this.jitterRange = this.monsterRanges[this.spawnLevel][0];
            this.nearRange = this.monsterRanges[this.spawnLevel][1];
            this.farRange = this.monsterRanges[this.spawnLevel][2];
            byte spawnIndex = 0;
            // stateBase is a byte, so this loop keeps working only while monsterState has at most 125
            // entries, i.e. 25 monsters. spawnIndex walks the matching spawn-point pair, 2 bytes for every
            // 5 state entries.
            for (byte stateBase = 0; stateBase < this.monsterState.length; stateBase += 5) {
                if (this.monsterState[stateBase] == 0) {
                    // An idle monster begins chasing when the hero in the normal form is within
                    // nearRange on both axes; the chase speed comes from column 3 of the level
                    // row.
                    if (this.partyMode == 0 && this.isNear(this.monsterState[stateBase + 1], this.monsterState[stateBase + 2], this.heroPos[0][0], this.heroPos[0][1], this.nearRange)) {
                        this.monsterState[stateBase] = this.monsterRanges[this.spawnLevel][3];
                    }
                    else {
                        // Idle monsters drift 1 px per frame toward their wander target.
                        if (this.monsterState[stateBase + 3] >= 0) {
                            this.stepToward(stateBase, this.monsterState[stateBase + 3], this.monsterState[stateBase + 4], 1);
                        }
                        // Every 24 frames an idle monster picks a new target (70%) or stops (30%).
                        if (this.frameCounter % 24 == 0) {
                            if (chance(70)) {
                                this.jitterPosition(stateBase, spawnIndex);
                            }
                            else {
                                this.monsterState[stateBase + 3] = -1;
                            }
                        }
                    }
                }
                else if (this.monsterState[stateBase] > 0 && this.state == 0 && this.partyMode == 0) {
                    // The leash is measured from the spawn point, not from the monster: once the
                    // hero is farther than farRange from the spawn, the monster goes idle with a
                    // new wander target.
                    if (this.isNear(this.spawnPoints[spawnIndex] << 4, this.spawnPoints[spawnIndex + 1] << 4, this.heroPos[0][0], this.heroPos[0][1], this.farRange)) {
                        if (this.partyMode > 0) {
                            return;
                        }
                        this.nearestIndex = (byte)(spawnIndex / 2);
                        // Within 10 px on both axes the chase turns into a fight, and the method
                        // returns so no other monster moves this frame.
                        if (this.isNear(this.monsterState[stateBase + 1], this.monsterState[stateBase + 2], this.heroPos[0][0], this.heroPos[0][1], 10)) {
                            this.game.canvas.clearTransient();
                            // A transformed leader returns to the normal form before battle setup.
                            if (this.partyIds[0] == 2) {
                                this.partyIds[0] = 0;
                                this.partyMode = 0;
                                this.updateHeroSprite();
                            }
                            // canFlee 0 for these fights, while scripted fights from command 20
                            // set it to 1.
                            this.game.canFlee = 0;
                            this.game.setupUnits();
                            this.game.loadMonsterAssets();
                            this.game.villagerLevels = new byte[this.game.unitCount];
                            // Slots after the party members are enemies, each given a level from
                            // dropTable.
                            for (int i = this.partyIds.length; i < this.game.unitCount; ++i) {
                                this.game.villagerLevels[i] = this.dropTable[GameCore.randomBetween(0, 2)];
                            }
                            this.game.computeEquipBonuses();
                            this.game.buildTable(1);
                            this.game.enterBattle();
                            this.state = 0;
                            return;
                        }
                        this.stepToward(stateBase, this.heroPos[0][0], this.heroPos[0][1], this.monsterState[stateBase]);
                    }
                    else {
                        this.monsterState[stateBase] = 0;
                        this.jitterPosition(stateBase, spawnIndex);
                    }
                }
                spawnIndex += 2;
            }
        }
    }

    private void saveMapData() {
        // Marks the map as having saved state so the next loadMapTables reads the blob, and flags
        // it for writing by flushSaveState.
        this.mapBlobs[this.mapId] = null;
        this.mapBlobs[this.mapId] = this.packMapState();
        this.stateFlags[this.mapId * 2] = 1;
        this.mapFlags[this.mapId] = 1;
    }

    private void drawDialogPortrait() {
        // Mode 0 shows the portrait left and the name box right-aligned; mode 1 shows a right-side
        // portrait through renderer and the name box at the left. Indexes above 9 get a name box
        // but no portrait.
        if (this.dialogIcon != -1) {
            if (this.dialogMode == 0) {
                if (this.dialogIcon <= 9) {
                    MidletHost.mapGraphics.drawImage(this.dialogIcons[this.dialogIcon], 1, 269, 36);
                }
                // The box width is 22 px per character of the speaker name.
                this.game.drawButton(WIDTH - this.dialogLabels[this.dialogIcon].length() * 22, 246, this.dialogLabels[this.dialogIcon].length() * 22, 25);
                MidletHost.mapGraphics.setColor(0);
                MidletHost.mapGraphics.drawString(this.dialogLabels[this.dialogIcon], 226, 269, 40);
            }
            else {
                if (this.dialogIcon <= 9) {
                    MidletHost.renderer.drawImage(this.dialogIcons[this.dialogIcon], WIDTH, 269, 40, 2);
                }
                this.game.drawButton(0, 246, this.dialogLabels[this.dialogIcon].length() * 22, 25);
                MidletHost.mapGraphics.setColor(0);
                MidletHost.mapGraphics.drawString(this.dialogLabels[this.dialogIcon], 14, 269, 36);
            }
        }
        this.drawShortFrames(MidletHost.mapGraphics, this.game.cursorImage, this.game.cursorMeta, this.game.cursorFrames, 6, CENTER_X, CENTER_Y, 0);
        this.dialog.paint(MidletHost.mapGraphics);
    }

    private void decayOffsets() {
        // One call moves every gliding actor 4 px closer to its tile.
        for (byte actor = 0; actor < this.actors.length; ++actor) {
            if (this.actorOffsetX[actor] != 0) {
                this.actorOffsetX[actor] += (byte)((this.actorOffsetX[actor] > 0) ? -4 : 4);
            }
            if (this.actorOffsetY[actor] != 0) {
                this.actorOffsetY[actor] += (byte)((this.actorOffsetY[actor] > 0) ? -4 : 4);
            }
        }
    }

    /**
     * Scripted map change: state 6 hands the next frames to runSceneStep, which goes to map destMap
     * because returnTrigger is not -2.
     */
    public void startTransition(int destMap, int arrivalTrigger) {
        this.state = 6;
        // loadProgress 0 makes the next runSceneStep call start at step 1, and tipIndex picks the
        // hint shown on the loading screen.
        this.game.canvas.loadProgress = 0;
        this.game.canvas.tipIndex = (byte)nextRandom(this.game.canvas.tips.length);
        this.returnMapId = (byte)destMap;
        this.returnTrigger = (byte)arrivalTrigger;
        // moveTimer equal to moveDuration marks the hero's step as finished.
        this.moveTimer = this.moveDuration;
        this.fadeCounter = 30;
    }

    // Decodes UTF-16LE text (after a two-byte header) into lines.
    public String[] parseLines(byte[] data) {
        String[] lines;
        try {
            StringBuffer sb = new StringBuffer("");
            // Starts after the two header bytes; each character is a low byte then a high byte, so
            // an odd byte count throws on the last read and the method returns null.
            int i = 2;
            while (i < data.length) {
                int low = data[i++];
                if (low < 0) {
                    low += 256;
                }
                int high = data[i++];
                if (high < 0) {
                    high += 256;
                }
                sb.append((char)((high << 8) + low));
            }
            String text = sb.toString();
            Vector<String> vector = new Vector<String>();
            int charPos = 0;
            int lineStart = 0;
            for (int index = 0; index < text.length(); ++index) {
                if (text.charAt(index) == '\n') {
                    // charPos - 1 drops the character before the newline, which holds the carriage
                    // return of a CRLF line end; "ab\r\ncd" gives "ab" and "cd".
                    vector.addElement(text.substring(lineStart, charPos - 1));
                    lineStart = charPos + 1;
                }
                ++charPos;
            }
            // Text after the last '\n' is the last line; it has no CR to drop.
            if (lineStart < text.length()) {
                vector.addElement(text.substring(lineStart));
            }
            lines = new String[vector.size()];
            for (int j = 0; j < vector.size(); ++j) {
                lines[j] = vector.elementAt(j);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            lines = null;
        }
        return lines;
    }

    /**
     * Handles the action key by probing the tile in front. dispatchMove passes partyMode 0's
     * per-frame step times stepFrameOffsets's row length, 4 px × 4 = 16 px, exactly one tile, in either
     * mode. Returns 1 when a talk, chest or message started, -1 when nothing was found inside the
     * map, and 0 outside it.
     */
    byte tryMove(int dx, int dy) {
        int result = 1;
        // The probe uses the hero's top-left pixel plus the offset; dispatchMove passes 16 px, so
        // this is the tile directly in front.
        this.tileX = (byte)((this.heroPos[0][0] + dx) / 16);
        this.tileY = (byte)((this.heroPos[0][1] + dy) / 16);
        if (this.tileX >= 0 && this.tileX < this.mapWidth && this.tileY >= 0 && this.tileY < this.mapHeight) {
            byte actor = this.findActorAt(this.actors);
            if (this.state == 0 && !this.dialogActive && actor != -1) {
                // Sprite kind 6 reacts by switching its draw mode and animation instead of
                // talking, unless its animation is already 2.
                if (this.actors[actor][2] == 6 && this.actors[actor][7] != 2) {
                    this.actors[actor][8] = 2;
                    this.actors[actor][7] = 1;
                }
                else {
                    this.state = 2;
                    this.targetIndex = actor;
                }
            }
            // An actor talk sets state 2 and still falls through to the box probe; the method then
            // returns -1 unless a box took the key.
            byte box = this.findActorAt(this.treasureBoxes);
            if (box != -1 && this.treasureBoxes[box][2] != -1) {
                // Kinds outside 15..25 open for any leader; kinds 15..25 need party member 1 in
                // the current slot, and member 0 only gets a message.
                if (this.treasureBoxes[box][3] < 15 || this.treasureBoxes[box][3] > 25) {
                    this.targetIndex = box;
                    this.pendingTalk = true;
                    this.state = 10;
                    // releaseInput stops the held key from repeating the action on the next frame.
                    this.releaseInput();
                    return (byte)result;
                }
                if (this.partyIds[this.partySlot] == 1) {
                    this.targetIndex = box;
                    this.pendingTalk = true;
                    this.state = 10;
                    this.releaseInput();
                    return (byte)result;
                }
                if (this.partyIds[this.partySlot] == 0) {
                    this.releaseInput();
                    this.game.showMessage("\u6309\u5feb\u6377\u952e\u66f4\u6362\u6768\u8f76");
                    return (byte)result;
                }
            }
            result = -1;
        }
        else {
            result = 0;
        }
        return (byte)result;
    }

    byte tryInteract(int dx, int dy) {
        // For positive offsets 15 px are added so the far edge of the 16-px hero is tested.
        // Example: x 32 moving right by 4 probes (32 + 15 + 4) / 16 = column 3; moving left by 4
        // probes 28 / 16 = column 1.
        this.tileX = (byte)(dx >= 0 ? (this.heroPos[0][0] + 15 + dx) / 16 : (this.heroPos[0][0] + dx) / 16);
        this.tileY = (byte)(dy >= 0 ? (this.heroPos[0][1] + 15 + dy) / 16 : (this.heroPos[0][1] + dy) / 16);
        byte result;
        if (this.tileX >= 0 && this.tileX < this.mapWidth && this.tileY >= 0 && this.tileY < this.mapHeight) {
            byte trigger = this.findActorAt(this.triggers);
            // Mode 2 triggers fire on contact; others need inputKey to match column 2. Both set
            // state 5 and return -1, so the hero still steps onto the trigger.
            if (trigger != -1 && (this.triggers[trigger][5] == 2 || this.inputKey == this.triggers[trigger][2])) {
                this.state = 5;
                this.targetIndex = trigger;
                result = -1;
            }
            else {
                byte actor = this.findActorAt(this.actors);
                if (actor != -1 && 0 < this.actors[actor].length) {
                    // Actors with column 4 equal to 1 or 3 block, others let the hero pass.
                    result = (this.actors[actor][4] != 1 && this.actors[actor][4] != 3) ? (byte)-1 : (byte)1;
                }
                else {
                    byte door = this.findActorAt(this.doors);
                    if (door != -1 && (this.doors[door][4] == 1 || this.doors[door][4] == 3)) {
                        result = 1;
                    }
                    else {
                        byte box = this.findActorAt(this.treasureBoxes);
                        // Any treasure box tile returns 1, so boxes always block. Elsewhere a
                        // collision tag blocks by its own value, and -1 is free.
                        result = box != -1 ? this.treasureBoxes[box][2] == 1 ? (byte)1 : (byte)1
                                : this.tileTags[this.tileX][this.tileY] != -1 ? (byte)this.tileTags[this.tileX][this.tileY] : (byte)-1;
                    }
                }
            }
        }
        else {
            // Tiles outside the map return 1, blocking the step.
            result = 1;
        }
        return result;
    }

    /**
     * Takes one walk step of (dx, dy) pixels if the hero's 16×16 box stays inside the map. Otherwise
     * it tries to slide around the blocking corner, or handles leaving the map at an edge trigger.
     * moveDuration times the per-frame step always covers 16 px: 4 frames of 4 px in partyMode 0,
     * and 2 frames of 8 px in partyMode 1.
     */
    void moveHero(int dx, int dy) {
        this.moveDx = (byte)dx;
        this.moveDy = (byte)dy;
        // The whole 16x16 box must stay inside the map after the step; otherwise the edge branch
        // below handles it.
        if (this.heroPos[0][0] + this.moveDx >= 0 && this.heroPos[0][0] + this.moveDx + 15 < this.pixelWidth && this.heroPos[0][1] + this.moveDy >= 0 && this.heroPos[0][1] + this.moveDy + 15 < this.pixelHeight) {
            this.interactResult = this.tryInteract(this.moveDx, this.moveDy);
            // -1 is the only free result; any other value, including tag 0, blocks.
            if (-1 == this.interactResult) {
                if (this.partyMode == 1) {
                    this.moveDuration = 2;
                    // flipFlag alternates on each step. updateCamera uses it to pick which half of
                    // the stepFrameOffsets row drives the walk cycle, so successive steps lead with
                    // alternate feet.
                    this.flipFlag = (this.flipFlag ? false : true);
                }
                else {
                    this.moveDuration = 4;
                    this.flipFlag = (this.flipFlag ? false : true);
                }
                this.moveTimer = 0;
            }
            else {
                // Slide around a corner when only one side of the hero is blocked.
                int firstSideFree;
                // A side counts as free when both its diagonal and its adjacent probe tile are
                // free.
                if (this.checkBlocked(this.wallChecks[this.inputKey][4], this.wallChecks[this.inputKey][5]) == -1 && this.checkBlocked(this.wallChecks[this.inputKey][0], this.wallChecks[this.inputKey][1]) == -1) {
                    firstSideFree = 1;
                }
                else {
                    firstSideFree = 0;
                }
                int secondSideFree = this.checkBlocked(this.wallChecks[this.inputKey][6], this.wallChecks[this.inputKey][7]) == -1 && this.checkBlocked(this.wallChecks[this.inputKey][2], this.wallChecks[this.inputKey][3]) == -1 ? 1 : 0;
                // Sliding happens only when exactly one side is free; both free or both blocked
                // stop the hero.
                if (firstSideFree != secondSideFree) {
                    if (this.bumpCount < 2) {
                        ++this.bumpCount;
                    }
                    else {
                        this.bumpCount = 0;
                        this.moveTimer = 0;
                        byte slideFacing;
                        if (firstSideFree != 0) {
                            // Example: moving up with only the left side free slides with facing
                            // wallChecks[1][8] = 3 (left).
                            slideFacing = this.wallChecks[this.inputKey][8];
                        }
                        else {
                            slideFacing = this.wallChecks[this.inputKey][9];
                        }
                        this.moveDx = this.dirOffsets[this.partyMode][slideFacing][0];
                        this.moveDy = this.dirOffsets[this.partyMode][slideFacing][1];
                        // stepCount becomes 4, the normal-form step count, which the normal branch
                        // uses as the duration.
                        this.stepCount = (byte)this.stepFrameOffsets[this.partyMode].length;
                        if (this.partyMode == 1) {
                            this.moveDuration = 2;
                            this.flipFlag = (this.flipFlag ? false : true);
                        }
                        else {
                            this.moveDuration = this.stepCount;
                            this.flipFlag = (this.flipFlag ? false : true);
                        }
                        this.facing = slideFacing;
                        this.updateHeroSprite();
                    }
                }
                else {
                    this.moveDx = 0;
                    this.moveDy = 0;
                    this.updateHeroSprite();
                }
            }
        }
        else {
            this.moveDx = 0;
            this.moveDy = 0;
            this.updateHeroSprite();
            // tryInteract moved tileX and tileY to the probe; they are reset to the hero's own
            // tile before looking for an edge trigger.
            this.tileX = this.heroTileX();
            this.tileY = this.heroTileY();
            byte trigger = this.findActorAt(this.triggers);
            // Edge exits need mode 0 and the matching direction key. actionFlag 5 lets
            // updateGameState start the change once the step ends.
            if (trigger != -1 && this.triggers[trigger][5] == 0 && this.inputKey == this.triggers[trigger][2]) {
                this.state = 5;
                this.actionFlag = this.state;
                this.targetIndex = trigger;
            }
        }
    }

    /**
     * Same probe rules as tryInteract but without triggers: -1 means free and any other value
     * blocked. Actors and doors block when column 4 is 1 or 3, treasureBoxes block when column 2 is 1, and
     * otherwise the tile tag decides, with -1 free.
     */
    byte checkBlocked(int dx, int dy) {
        // Same edge rule as tryInteract: positive offsets add 15 px. wallChecks passes ±16, so
        // each probe lands on a neighbouring tile.
        this.tileX = (byte)(dx >= 0 ? (this.heroPos[0][0] + 15 + dx) / 16 : (this.heroPos[0][0] + dx) / 16);
        this.tileY = (byte)(dy >= 0 ? (this.heroPos[0][1] + 15 + dy) / 16 : (this.heroPos[0][1] + dy) / 16);
        byte result;
        if (this.tileX >= 0 && this.tileX < this.mapWidth && this.tileY >= 0 && this.tileY < this.mapHeight) {
            byte actor = this.findActorAt(this.actors);
            if (actor != -1) {
                result = (this.actors[actor][4] != 1 && this.actors[actor][4] != 3) ? (byte)-1 : (byte)1;
            }
            else {
                byte door = this.findActorAt(this.doors);
                if (door != -1 && (this.doors[door][4] == 1 || this.doors[door][4] == 3)) {
                    result = 1;
                }
                else {
                    byte box = this.findActorAt(this.treasureBoxes);
                    result = box != -1 ? this.treasureBoxes[box][2] == 1 ? (byte)1 : (byte)-1
                            : this.tileTags[this.tileX][this.tileY] != -1 ? (byte)this.tileTags[this.tileX][this.tileY] : (byte)-1;
                }
            }
        }
        else {
            result = 1;
        }
        return result;
    }

    byte popStack(byte[][] table) {
        byte arrival = -1;
        // Column 3 of -1 means a return: mapId and prevMapId swap, and -1 is returned so
        // runSceneStep places the hero at the trigger it left through before.
        if (table[this.targetIndex][3] == -1) {
            byte oldMapId = this.mapId;
            this.mapId = this.prevMapId;
            this.prevMapId = oldMapId;
            this.prevTrigger = this.targetIndex;
        }
        else {
            // Example: leaving map 5 through trigger 2 with destination 7 and arrival trigger 0
            // stores prevMapId 5 and prevTrigger 2, sets mapId 7 and returns 0.
            this.prevMapId = this.mapId;
            this.prevTrigger = this.targetIndex;
            this.mapId = table[this.targetIndex][4];
            arrival = table[this.targetIndex][3];
        }
        return arrival;
    }

    void setCameraFromTile(byte index, byte[][] table) {
        if (table[index][2] != 0) {
            // Swaps 1 with 2 and 3 with 4: value 1 gives (0)*2 + 1 + 1 = 2, value 4 gives 2 + 1 +
            // 0 = 3, so the hero arrives facing against the trigger's direction key. Column 2 of 0
            // keeps the current facing.
            this.facing = (byte)((table[index][2] - 1) / 2 * 2 + 1 + table[index][2] % 2);
        }
        // Places the hero at the trigger tile and lines the three followers up 16 px apart behind
        // the hero's facing.
        this.heroPos[0][0] = table[index][0] << 4;
        this.heroPos[0][1] = table[index][1] << 4;
        for (int i = 1; i < this.heroPos.length; ++i) {
            if (this.facing == 1) {
                this.heroPos[i][0] = this.heroPos[0][0] + (byte)(i * 0);
                this.heroPos[i][1] = this.heroPos[0][1] + (byte)(i * 16);
            }
            else if (this.facing == 2) {
                this.heroPos[i][0] = this.heroPos[0][0] + (byte)(i * 0);
                this.heroPos[i][1] = this.heroPos[0][1] + (byte)(i * -16);
            }
            else if (this.facing == 3) {
                this.heroPos[i][0] = this.heroPos[0][0] + (byte)(i * 16);
                this.heroPos[i][1] = this.heroPos[0][1] + (byte)(i * 0);
            }
            else if (this.facing == 4) {
                this.heroPos[i][0] = this.heroPos[0][0] + (byte)(i * -16);
                this.heroPos[i][1] = this.heroPos[0][1] + (byte)(i * 0);
            }
        }
    }

    void drawActor(int actor, byte[][] rows, int slot) {
        // Only visible actors (column 4 of 1 or 2) that are on screen are drawn.
        if (this.isOnScreen(rows[actor]) && (rows[actor][4] == 1 || rows[actor][4] == 2)) {
            switch (rows[actor][8]) {
                case 0: {
                    // Draw mode 0 shows the kind's whole image anchored at its bottom centre (33 =
                    // HCENTER | BOTTOM) on the tile's bottom centre plus the glide offset.
                    MidletHost.mapGraphics.drawImage(SpriteData.actorImages[rows[actor][2]], (this.actors[actor][0] << 4) + this.cameraX + 8 + this.actorOffsetX[actor], (this.actors[actor][1] << 4) + this.cameraY + 16 + this.actorOffsetY[actor], 33);
                    break;
                }
                case 1:
                case 2: {
                    this.drawActorFrame(actor, rows, slot);
                    break;
                }
                default:
                    break;
            }
        }
        // The animation advances even for actors not drawn, so off-screen actors keep their
        // timing.
        SpriteData.advanceAnimation(SpriteData.actorCursors[slot][actor], SpriteData.actorAnims[rows[actor][2]][Math.abs(rows[actor][7])], rows[actor]);
    }

    void writeVisibleActors(ByteArrayOutputStream byteArrayOutputStream, byte[][] rows) {
        try {
            for (int i = 0; i < rows.length; ++i) {
                // Only rows flagged in column 9 are written, as raw bytes with no count or length.
                // readByteRows reads them back by overwriting the same flagged rows of the map
                // data, so the row lengths and flags there must match.
                if (rows[i][9] == 1) {
                    byteArrayOutputStream.write(rows[i]);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void showDialog(String text) {
        // dialogDelay 30 holds the monsters. The text box starts at y 272 and is 210 px wide with
        // two lines per page, and state 1 routes the confirm keys to page it.
        this.dialogDelay = 30;
        (this.dialog = new WrappedText(text, false, 0, 272, 210)).setVisibleLines(2);
        this.subStep = 1;
        this.state = 1;
    }

    /**
     * entries holds triples (column, row, value), and a negative value skips the entry. value >> 3
     * picks a row of frames (image index, source x, source y, width, height), and the low three
     * bits go to drawRegion as the transform. When the low two bits are odd, width and height are
     * swapped for culling. Example: value 43 → row 5, transform 3, sizes swapped.
     */
    public void drawSpriteList(short[] entries, Image[] images, int offsetX, int offsetY, short[][] frames, Graphics canvas, int left, int top, int right, int bottom, boolean clear) {
        // Layer tiles are anchored at their bottom-left (36 = LEFT | BOTTOM), and the 16-px shift
        // places that anchor on the bottom of the tile's row.
        int baseY = offsetY - 16;
        if (clear) {
            // clear fills the cull rectangle with black first, used for the lower layer only so
            // the upper layer overlays it.
            canvas.setClip(left, top, right - left, bottom - top);
            canvas.setColor(0);
            canvas.fillRect(left, top, right - left, bottom - top);
        }
        for (int i = 0; i < entries.length; i += 3) {
            if (entries[i + 2] >= 0) {
                int frame = entries[i + 2] >> 3;
                int lowBits = entries[i + 2] & 0x3;
                // paintMap passes the negated camera, so drawX is column * 16 + cameraX.
                int drawX = entries[i] * 16 - offsetX;
                int drawY = entries[i + 1] * 16 - baseY;
                short width;
                short height;
                if (lowBits % 2 == 1) {
                    width = frames[frame][4];
                    height = frames[frame][3];
                }
                else {
                    width = frames[frame][3];
                    height = frames[frame][4];
                }
                // Culling tests against the rectangle left..right by top..bottom, using the bottom anchor:
                // an entry is drawn while its bottom is below top and its top (drawY - height) is
                // above bottom.
                if (width + drawX >= left && drawX <= right && drawY >= top && drawY - height <= bottom) {
                    this.drawRegion(images[frames[frame][0]], frames[frame][1], frames[frame][2], frames[frame][3], frames[frame][4], drawX, drawY, 36, entries[i + 2] & 0x7, canvas);
                }
            }
        }
    }

    byte[] serializeShorts(short[][] rows) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Format: a count byte, then per row a length byte (0 for a null row) and each short as
        // low byte then high byte; readEventTable reads the same layout. Example: row {300} writes
        // 1, 44, 1. Counts and lengths are written as their low 8 bits.
        byteArrayOutputStream.write(rows.length);
        for (int i = 0; i < rows.length; ++i) {
            if (rows[i] == null) {
                byteArrayOutputStream.write(0);
            }
            else {
                byteArrayOutputStream.write(rows[i].length);
                for (int j = 0; j < rows[i].length; ++j) {
                    byteArrayOutputStream.write(rows[i][j] & 0xFF);
                    byteArrayOutputStream.write((rows[i][j] >> 8) & 0xFF);
                }
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    Image[] createImages(Image image, byte[][] rects) {
        int length = rects.length;
        Image[] images = new Image[length];
        try {
            for (int i = 0; i < length; ++i) {
                // Each rectangle is x, y, width, height in the source image.
                images[i] = GameCore.cropImage(image, rects[i][0], rects[i][1], rects[i][2], rects[i][3], 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return images;
    }

    Image[] createShortImages(Image image, short[][] rects) {
        int length = rects.length;
        Image[] images = new Image[length];
        try {
            for (int i = 0; i < length; ++i) {
                images[i] = GameCore.cropImage(image, rects[i][0], rects[i][1], rects[i][2], rects[i][3], 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return images;
    }

    // Reads rows from the map data; rows flagged as saved (column 9) are overwritten from the saved map state.
    byte[][] readByteRows(byte[] data, byte[][] oldRows) {
        // Format: a row count byte, then per row a length byte and its bytes, read through
        // game.readPos.
        byte[][] rows = new byte[data[this.game.readPos++]][];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = new byte[data[this.game.readPos++]];
            for (int j = 0; j < rows[i].length; ++j) {
                rows[i][j] = data[this.game.readPos++];
            }
        }
        // Rows are overwritten in table order from the blob at game.dataPos, which must be where
        // packMapState wrote this table; loadMapTables resets dataPos and reads the tables in the
        // packed order.
        if (this.stateFlags[this.mapId * 2] > 0) {
            for (int k = 0; k < rows.length; ++k) {
                // The flag is taken from the map data row before it is replaced, so the set of
                // overwritten rows comes from the map file.
                if (rows[k][9] == 1) {
                    for (int l = 0; l < rows[k].length; ++l) {
                        rows[k][l] = this.mapBlobs[this.mapId][this.game.dataPos++];
                    }
                }
            }
        }
        return rows;
    }

    void drawLoadingSplash(int n, int n2) {
        this.drawShortFrames(MidletHost.mapGraphics, this.game.canvas.splashImage, this.game.cursorMeta, this.game.cursorFrames, 6, CENTER_X, 236, 0);
    }

    public void setSpeechBubble(int targetNumber, int icon) {
        // Script actor numbers are 1-based, so 0 becomes -1, the hero.
        this.bubbleTarget = (byte)(targetNumber - 1);
        this.bubbleIcon = (byte)icon;
        // Icon 11 gets timer 0, so the bubble lasts one frame and nothing is drawn for it.
        if (this.bubbleIcon == 11) {
            this.bubbleTimer = 0;
        }
        else {
            this.bubbleTimer = 10;
        }
    }

    byte findActorAt(byte[][] rows) {
        // Scans from the last row, so when two rows share a tile the later one wins.
        for (byte index = (byte)(rows.length - 1); index >= 0; --index) {
            if (rows[index][0] == this.tileX && rows[index][1] == this.tileY) {
                return index;
            }
        }
        return -1;
    }

    void drawActorFrame(int actor, byte[][] rows, int slot) {
        this.spriteKind = rows[actor][2];
        // Column 0 of the actor's cursor is the step in its animation, and entry 0 of that step is
        // the sprite frame.
        short frame = SpriteData.actorAnims[this.spriteKind][Math.abs(rows[actor][7])][SpriteData.actorCursors[slot][actor][0]][0];
        this.drawActorSprite(this.spriteKind, frame, this.actorOffsetX[actor] + this.tileToScreenX(rows[actor][0]), this.actorOffsetY[actor] + this.tileToScreenY(rows[actor][1]), SpriteData.actorCursors[slot][actor][2]);
    }

    void writeActorTable(ByteArrayOutputStream byteArrayOutputStream, byte[][] rows) {
        try {
            // Writes a count byte and per row a length byte, so the table can be read back without
            // the map data.
            byteArrayOutputStream.write(rows.length);
            for (int i = 0; i < rows.length; ++i) {
                byteArrayOutputStream.write(rows[i].length);
                byteArrayOutputStream.write(rows[i]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    byte[] readByteBlock(byte[] data, byte[] oldBlock) {
        // A length byte then that many bytes; the old block is replaced.
        byte[] block = new byte[data[this.game.readPos++]];
        for (int i = 0; i < block.length; ++i) {
            block[i] = data[this.game.readPos++];
        }
        return block;
    }

    // Reads rows from the saved map state when one exists, else from the map data.
    byte[][] readRowsFromSource(byte[] data, byte[][] oldRows) {
        byte[][] rows;
        // A map with saved state reads the whole table from its blob and leaves game.readPos
        // alone. The map data holds no actorFlags table, and treasureBoxes and triggers are read
        // last, so the map-data cursor stays in step.
        if (this.stateFlags[this.mapId * 2] > 0) {
            byte[] blob = this.mapBlobs[this.mapId];
            rows = new byte[blob[this.game.dataPos++]][];
            for (int k = 0; k < rows.length; ++k) {
                rows[k] = new byte[blob[this.game.dataPos++]];
                for (int l = 0; l < rows[k].length; ++l) {
                    rows[k][l] = blob[this.game.dataPos++];
                }
            }
        }
        else {
            rows = new byte[data[this.game.readPos++]][];
            for (int i = 0; i < rows.length; ++i) {
                rows[i] = new byte[data[this.game.readPos++]];
                for (int j = 0; j < rows[i].length; ++j) {
                    rows[i][j] = data[this.game.readPos++];
                }
            }
        }
        return rows;
    }

    public short approach(int n, int n2, int n3, boolean b) {
        // Steps n toward n2 by n3 and returns the result, snapping to n2 once within n3. Example:
        // 48 toward 0 by 12 gives 36, 24, 12, 0. With b set the last stretch moves by 1 per call
        // instead of snapping.
        if (n > n2 && n - n3 > n2) {
            n2 = n - n3;
        }
        else if (n < n2 && n + n3 < n2) {
            n2 = n + n3;
        }
        else if (b && n > n2) {
            n2 = n - 1;
        }
        else if (b && n < n2) {
            n2 = n + 1;
        }
        return (short)n2;
    }

    int tileToScreenY(int tile) {
        // +16 gives the bottom of the tile row, matching the bottom anchors used for sprites.
        return this.cameraY + tile * 16 + 16;
    }

    @Override
    byte[] readBytesResource(String path) {
        byte[] data = null;
        try (DataInputStream dataInputStream = new DataInputStream(MIDPHelper.d(this.getClass(), path))) {
            // Each resource starts with a signed big-endian 2-byte length; on failure null or a
            // partly filled array is returned.
            dataInputStream.readFully(data = new byte[dataInputStream.readShort()]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    void playActorAnimation(int actor) {
        this.resetCounter = 0;
        // Kind 35 hides at once; other kinds hide after the count passes blinkPeriod + 4, i.e. on
        // the ninth call with the default period 4.
        if (this.actors[actor][2] == 35) {
            this.actors[actor][4] = -1;
            this.blinkCount = 0;
            this.canAct = true;
        } else {
            if (this.blinkCount > 4) {
                for (int i = 0; i < 4; ++i) {
                    MidletHost.mapGraphics.setClip(this.cameraX + (this.actors[actor][0] << 4), this.cameraY + (this.actors[actor][1] << 4) + i * 4, 16, this.blinkCount - this.blinkPeriod);
                    MidletHost.mapGraphics.setClip(0, 0, WIDTH, HEIGHT);
                }
            }
            ++this.blinkCount;
            if (this.blinkCount > this.blinkPeriod + 4) {
                this.blinkCount = 0;
                // Column 4 of -1 stops drawActor drawing the actor, and canAct lets keys move the
                // hero again.
                this.actors[actor][4] = -1;
                this.canAct = true;
            }
        }
    }

    void drawScreenFlash(int kind) {
        switch (kind) {
            // Kind 1 blacks out the whole screen.
            case 1: {
                MidletHost.mapGraphics.setColor(0);
                MidletHost.mapGraphics.fillRect(0, 0, WIDTH, HEIGHT);
                break;
            }
            case 2:
            case 5: {
                MidletHost.mapGraphics.setColor(0);
                // Two 160-px letterbox bars. Example: kind 2 starts at offset 48, phase 48, with
                // the top bar ending at y 0, and reaches phase 0 with the bar ending at y 48; kind
                // 5 runs the other way.
                MidletHost.mapGraphics.fillRect(0, this.flashOffset - 160 - this.flashPhase, WIDTH, 160);
                MidletHost.mapGraphics.fillRect(0, HEIGHT - this.flashOffset + this.flashPhase, WIDTH, 160);
                break;
            }
            default:
                break;
        }
    }

    void handleKey(int keyCode) {
        // Pages 0..7 are paged by KEY_5; each finished text moves to the next page and opens that
        // page's story line.
        if (this.cutsceneActive && keyCode == KEY_5) {
            if (this.storyPage <= 7) {
                this.dialog.nextPage();
                if (this.dialog.finished) {
                    // Finishing page 6 builds eleven alpha copies of the next picture for the fade
                    // drawStoryIntro plays on page 7.
                    if (this.storyPage == 6) {
                        this.pictureImage = this.game.canvas.loadImage("/kaitou/2.png");
                        this.transFrames = new Image[11];
                        System.gc();
                        for (int i = 0; i < this.transFrames.length; ++i) {
                            this.transFrames[i] = GameCore.applyAlpha(this.pictureImage, i);
                        }
                        this.pictureImage = null;
                    }
                    this.storyTimer = 0;
                    ++this.storyPage;
                    if (this.storyPage <= 7) {
                        (this.dialog = new WrappedText(this.storyLines[this.storyPage], false, 0, 200, 230)).setVisibleLines(4);
                    }
                }
            }
            else if (this.storyPage == 10) {
                this.dialog.nextPage();
                if (this.dialog.finished) {
                    this.cutsceneActive = false;
                    this.transFrames = null;
                    this.pictureImage = null;
                    this.game.backImages = null;
                    this.game.backdropImage = null;
                }
            }
        }
        // Text box of script command 51: finishing it sets state 0, which the command waits for.
        if (this.dialogActive && keyCode == KEY_5) {
            this.dialog.nextPage();
            if (this.dialog.finished) {
                this.state = 0;
            }
            this.releaseInput();
        }
        // State 10 ignores the rest of the keys while a script holds the hero.
        if (this.state != 10) {
            if (this.game.menuIndex != -1) {
                // While a menu is open, keys other than confirm and left move the selection;
                // confirm and left set subState 12, which script command 12 reads as the choice.
                if (keyCode != KEY_GAME_LEFT && keyCode != KEY_5 && keyCode != KEY_FIRE) {
                    this.game.updateMenu();
                    this.inputKey = (byte)keyCode;
                }
                else {
                    this.game.subState = 12;
                }
                this.releaseInput();
            }
            else {
                if (this.state == 1) {
                    // A finished dialog moves to state 14, and updateGameState returns to 0 once
                    // no effect is running.
                    if (keyCode == KEY_GAME_LEFT || keyCode == KEY_5 || keyCode == KEY_FIRE) {
                        this.dialog.advancePage();
                        if (this.dialog.finished) {
                            this.state = 14;
                        }
                        this.releaseInput();
                    }
                    this.releaseInput();
                }
                if (this.state == 17) {
                    // Confirm or left accepts the prompt and switches game.state to 100; right
                    // cancels it.
                    if (keyCode != KEY_GAME_LEFT && keyCode != KEY_5) {
                        if (keyCode == KEY_GAME_RIGHT) {
                            this.state = 0;
                        }
                    }
                    else {
                        this.state = 0;
                        this.paintMap(MidletHost.mapGraphics);
                        this.game.state = 100;
                        this.game.frameCounter = 0;
                    }
                    this.releaseInput();
                }
                else if (this.moveTimer >= this.moveDuration && this.state == 0) {
                    if (keyCode == KEY_GAME_LEFT && this.state == 0 && this.game.state != 98) {
                        this.game.canvas.stopMusic();
                        this.game.setMenuType((byte)0);
                        this.game.effectPhase = 0;
                        this.releaseInput();
                        this.popupTimer = 20;
                        // Each shortcut builds eleven fading copies of its button image for the
                        // popup.
                        this.popupFrames = new Image[11];
                        for (int j = 0; j < this.popupFrames.length; ++j) {
                            this.popupFrames[j] = GameCore.applyAlpha(this.buttonImages[0], j);
                        }
                    }
                    if (keyCode == KEY_GAME_RIGHT && this.state == 0 && this.game.state != 98) {
                        this.game.setMenuType((byte)1);
                        this.game.effectPhase = 0;
                        this.game.cursor = 0;
                        this.popupTimer = 20;
                        this.popupFrames = new Image[11];
                        for (int k = 0; k < this.popupFrames.length; ++k) {
                            this.popupFrames[k] = GameCore.applyAlpha(this.buttonImages[3], k);
                        }
                        this.releaseInput();
                    }
                    // The map shortcut also needs game.state -10, the state in which paintMap
                    // draws monsters and buttons.
                    if (!this.dialogActive && keyCode == KEY_0 && this.state == 0 && this.game.state == -10 && this.game.state != 98) {
                        this.dialogDelay = 30;
                        if (this.game.minimapIds[this.mapId] == -1) {
                            this.game.showMessage("\u65e0\u6cd5\u67e5\u770b\u5730\u56fe");
                        }
                        else {
                            this.game.loadMinimapData();
                            this.game.state = 25;
                            this.game.scrollX = 0;
                            this.game.scrollY = 0;
                            this.game.markerImage = this.game.canvas.loadImage("/map/nao_0.png");
                            this.popupTimer = 20;
                            this.popupFrames = new Image[11];
                            for (int l = 0; l < this.popupFrames.length; ++l) {
                                this.popupFrames[l] = GameCore.applyAlpha(this.buttonImages[2], l);
                            }
                        }
                        this.releaseInput();
                    }
                    if (keyCode == KEY_7 && this.state == 0 && this.game.state != 98) {
                        // The form change needs shapeshiftFlag 1 and a purchase count of 5 at
                        // index 5; without the count it opens the shop instead.
                        if (this.shapeshiftFlag == 1) {
                            if (this.game.purchaseCounts[5] == 5) {
                                // The leader turns into sprite 3 for the swap animation;
                                // updateGameState ends it with id 2 for partyMode 1 or 0 for
                                // partyMode 0.
                                if (this.partyIds[0] == 0 && this.partySlot == 0) {
                                    this.dialogDelay = 30;
                                    this.partyMode = 1;
                                    this.partyIds[0] = 3;
                                    this.partySwapActive = true;
                                    this.state = 10;
                                }
                                else if (this.partyIds[0] == 2 && this.partySlot == 0) {
                                    this.partyMode = 0;
                                    this.dialogDelay = 30;
                                    this.partyIds[0] = 3;
                                    this.partySwapActive = true;
                                    this.state = 10;
                                }
                                else {
                                    this.game.showMessage("\u6768\u8f76\u4e0d\u80fd\u53d8\u8eab");
                                }
                            }
                            else {
                                this.game.initShop(this.game.state, 0, this.game.selectedRow, this.game.scrollTop, 1, 5, 1, 50, 9);
                            }
                        }
                        else {
                            this.game.showMessage("\u529f\u80fd\u672a\u5f00\u542f");
                        }
                        this.releaseInput();
                    }
                    if (keyCode == KEY_1 && this.state == 0 && this.game.state != 98) {
                        this.game.state = -79;
                        this.game.loadQuestTexts(0);
                        this.game.storyTab = 0;
                        this.game.scrollTop = 0;
                        this.game.listWindowRows = 2;
                        // With more than two main quests the list selects the last one and scrolls
                        // it into the two-row window: five quests give selectedRow 4 and scrollTop
                        // 3.
                        if (this.game.itemLists[6].size() > 2) {
                            this.game.selectedRow = this.game.itemLists[6].size() - 1;
                            if (this.game.itemLists[6].size() >= 2) {
                                this.game.scrollTop = (byte)(this.game.selectedRow - 2 + 1);
                            }
                            else {
                                this.game.scrollTop = 0;
                            }
                        }
                        else {
                            this.game.selectedRow = 0;
                        }
                        if (this.game.itemLists[6].size() > 0) {
                            (this.dialog = new WrappedText(this.game.questTexts[((int[])this.game.itemLists[6].elementAt(this.game.selectedRow))[0]], false, 40, 140, 152)).setVisibleLines(4);
                        }
                        this.popupTimer = 20;
                        this.popupFrames = new Image[11];
                        for (int frame = 0; frame < this.popupFrames.length; ++frame) {
                            this.popupFrames[frame] = GameCore.applyAlpha(this.buttonImages[1], frame);
                        }
                        this.releaseInput();
                    }
                    else if (keyCode == KEY_3 && this.state == 0 && this.game.state != 98) {
                        this.game.state = -79;
                        this.game.loadQuestTexts(1);
                        this.game.storyTab = 1;
                        this.game.scrollTop = 0;
                        this.game.selectedRow = 0;
                        this.game.listWindowRows = 2;
                        if (this.game.itemLists[5].size() > 0) {
                            (this.dialog = new WrappedText(this.game.questTexts[((int[])this.game.itemLists[5].elementAt(this.game.selectedRow))[0]], false, 40, 140, 152)).setVisibleLines(4);
                        }
                        this.releaseInput();
                    }
                    if (keyCode == KEY_POUND && this.state == 0 && this.game.state != 98) {
                        this.releaseInput();
                    }
                    if (keyCode == KEY_9 && this.state == 0 && this.game.state != 98 && this.eventFlag == 1) {
                        this.releaseInput();
                        // With two or more members KEY_9 toggles partySlot; switching to slot 1
                        // forces the leader back to the normal form.
                        if (this.partyIds.length > 1) {
                            if (this.partySlot == 0) {
                                this.partySlot = 1;
                                this.partyIds[0] = 0;
                                this.partyMode = 0;
                            }
                            else {
                                this.partySlot = 0;
                                if (this.partyIds[0] == 2) {
                                    this.partyMode = 1;
                                }
                                else {
                                    this.partyMode = 0;
                                }
                            }
                        }
                        else if (this.partyIds[this.partySlot] != 0 && this.partyIds[this.partySlot] != 2) {
                            if (this.partyIds[this.partySlot] == 1) {
                                this.game.showMessage("\u5a9a\u513f\u4e0d\u5728\u961f\u4e2d");
                            }
                        }
                        else {
                            this.game.showMessage("\u6768\u8f76\u4e0d\u5728\u961f\u4e2d");
                        }
                        this.updateHeroSprite();
                        System.gc();
                    }
                    // Every key that reaches here, shortcut or not, also goes to dispatchMove as a
                    // negated code.
                    if (this.canAct) {
                        this.inputKey = (byte)(-keyCode);
                        this.dispatchMove();
                    }
                }
            }
        }
    }

    void setFacing(int direction) {
        this.facing = (byte)direction;
        this.updateHeroSprite();
        // moveTimer equal to moveDuration marks the turn as a finished step, so turning takes no
        // walking frames.
        this.moveDuration = 2;
        this.moveTimer = 2;
        this.moveDx = 0;
        this.moveDy = 0;
        this.animFrame = 0;
    }

    void refreshSprites(int n) {
        this.updateHeroSprite();
    }

    int cameraToScreenX(int pixelX) {
        return this.cameraX + pixelX;
    }

    int cameraToScreenY(int pixelY) {
        return this.cameraY + pixelY;
    }

    void loadNpcSprites(int kind) {
        // Each kind is loaded once; the resource holds rectangles, frames and animations in that
        // order.
        if (SpriteData.actorImages[kind] == null) {
            byte[] bytes = this.readBytesResource("/npc/" + kind + ".data");
            this.readPos = 0;
            SpriteData.actorRects[kind] = this.readShortMatrix(bytes);
            SpriteData.actorFrames[kind] = this.readShortCube(bytes);
            SpriteData.actorAnims[kind] = this.readShortCube(bytes);
            SpriteData.actorImages[kind] = this.game.canvas.loadImage("/npc/" + kind + ".png");
        }
    }

    void drawTreasureBox(int box) {
        if (this.isOnScreen(this.treasureBoxes[box])) {
            // Kinds 15..25 use the first artwork (frames 0 closed, 5 open), others the second (6
            // closed, 11 open).
            if (this.treasureBoxes[box][3] >= 15 && this.treasureBoxes[box][3] <= 25) {
                if (this.treasureBoxes[box][2] == 1) {
                    // The box matching targetIndex shows the opening step; outside an opening
                    // boxOpenStep is 0, whose frame equals the closed one.
                    if (box == this.targetIndex) {
                        this.drawShortFrames(MidletHost.mapGraphics, this.baoxiangImage, this.boxRects, this.boxFrames, this.boxOpenFrames[0][this.boxOpenStep], (this.treasureBoxes[box][0] << 4) + this.cameraX + 8, (this.treasureBoxes[box][1] << 4) + this.cameraY + 16, 0);
                    }
                    else {
                        this.drawShortFrames(MidletHost.mapGraphics, this.baoxiangImage, this.boxRects, this.boxFrames, 0, (this.treasureBoxes[box][0] << 4) + this.cameraX + 8, (this.treasureBoxes[box][1] << 4) + this.cameraY + 16, 0);
                    }
                }
                else if (this.treasureBoxes[box][2] == -1) {
                    this.drawShortFrames(MidletHost.mapGraphics, this.baoxiangImage, this.boxRects, this.boxFrames, 5, (this.treasureBoxes[box][0] << 4) + this.cameraX + 8, (this.treasureBoxes[box][1] << 4) + this.cameraY + 16, 0);
                }
            }
            else if (this.treasureBoxes[box][2] == 1) {
                if (box == this.targetIndex) {
                    this.drawShortFrames(MidletHost.mapGraphics, this.baoxiangImage, this.boxRects, this.boxFrames, this.boxOpenFrames[1][this.boxOpenStep], (this.treasureBoxes[box][0] << 4) + this.cameraX + 8, (this.treasureBoxes[box][1] << 4) + this.cameraY + 16, 0);
                }
                else {
                    this.drawShortFrames(MidletHost.mapGraphics, this.baoxiangImage, this.boxRects, this.boxFrames, 6, (this.treasureBoxes[box][0] << 4) + this.cameraX + 8, (this.treasureBoxes[box][1] << 4) + this.cameraY + 16, 0);
                }
            }
            else if (this.treasureBoxes[box][2] == -1) {
                this.drawShortFrames(MidletHost.mapGraphics, this.baoxiangImage, this.boxRects, this.boxFrames, 11, (this.treasureBoxes[box][0] << 4) + this.cameraX + 8, (this.treasureBoxes[box][1] << 4) + this.cameraY + 16, 0);
            }
        }
    }

    int tileToScreenX(int tile) {
        // +8 gives the tile's horizontal centre.
        return this.cameraX + tile * 16 + 8;
    }

    void clearMapArrays() {
        this.actors = null;
        this.treasureBoxes = null;
        this.triggers = null;
        this.tileGridA = null;
        this.tileGridB = null;
        this.eventScripts = null;
    }

    void drawActorSprite(int kind, int index, int drawX, int drawY, int flags) {
        this.drawShortFrames(MidletHost.mapGraphics, SpriteData.actorImages[kind], SpriteData.actorRects[kind], SpriteData.actorFrames[kind], index, drawX, drawY, flags);
    }

    void paintMap(Graphics g) {
        MidletHost.mapGraphics = g;
        MidletHost.renderer = GraphicsFactory.wrap(g);
        // During a staged load only the loading screen is painted.
        if (this.state != 6 && this.transitionPhase != 1) {
            if (this.shakeEnabled) {
                this.shakeToggle = !this.shakeToggle;
                // The translation alternates between 0 and 1 pixel, and the reset after the upper
                // layer removes it again before the overlays.
                g.translate(this.shakeToggle ? 1 : 0, this.shakeToggle ? 1 : 0);
            }
            this.game.canvas.fillScreen(0);
            this.drawSpriteList(this.lowerLayerTiles, this.areaImages, -this.cameraX, -this.cameraY, this.areaTileRects, g, 0, 0, WIDTH, HEIGHT, true);
            // Actors and boxes on the hero's row or above are drawn before the hero, those below
            // after it, so the nearer sprite covers the farther one.
            if (this.actors != null) {
                for (int i = 0; i < this.actors.length; ++i) {
                    if (this.isAboveHero(this.actors[i])) {
                        this.drawActor(i, this.actors, 0);
                    }
                }
            }
            if (this.treasureBoxes != null) {
                for (int j = 0; j < this.treasureBoxes.length; ++j) {
                    if (this.isAboveHero(this.treasureBoxes[j])) {
                        this.drawTreasureBox(j);
                    }
                }
            }
            if (this.showHero) {
                this.drawHero();
            }
            if (this.actors != null) {
                for (int k = 0; k < this.actors.length; ++k) {
                    if (this.isBelowHero(this.actors[k])) {
                        this.drawActor(k, this.actors, 0);
                    }
                }
            }
            if (this.treasureBoxes != null) {
                for (int l = 0; l < this.treasureBoxes.length; ++l) {
                    if (this.isBelowHero(this.treasureBoxes[l])) {
                        this.drawTreasureBox(l);
                    }
                }
            }
            if (SpriteData.images[4] != null && this.game.state == -10) {
                this.drawMonsters();
            }
            if (this.upperLayerTiles != null) {
                this.drawSpriteList(this.upperLayerTiles, this.areaImages, -this.cameraX, -this.cameraY, this.areaTileRects, g, 0, 0, WIDTH, HEIGHT, false);
            }
            // Clears any shake offset and restores the canvas offset so overlays are not shaken.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.translate(this.game.canvas.offsetX, this.game.canvas.offsetY);
            for (int actor = 0; this.actors != null && actor < this.actors.length; ++actor) {
                if (this.actorFlags[actor][0] != 3 && this.actorFlags[actor][0] != 6) {
                    if (this.actorFlags[actor][0] != 7 && this.actorFlags[actor][0] != 8) {
                        this.shadowDx = 0;
                        this.shadowDy = 0;
                    }
                    else {
                        this.shadowDx = 3;
                        this.shadowDy = 14;
                    }
                }
                else {
                    this.shadowDx = 3;
                    this.shadowDy = 6;
                }
                // Emoji icons are drawn for icons other than 0 and 11 on visible, on-screen actors
                // within 96 px (six tiles) of the hero on both axes, bobbing up to 3 px with
                // bobTable.
                if (this.actorFlags[actor][0] != 11 && this.actorFlags[actor][0] != 0 && (this.actors[actor][4] == 1 || this.actors[actor][4] == 2) && this.isOnScreen(this.actors[actor])
                        && Math.abs(this.heroPos[0][0] - (this.actors[actor][0] << 4)) <= 96 && Math.abs(this.heroPos[0][1] - (this.actors[actor][1] << 4)) <= 96) {
                    g.drawImage(this.emojiImages[this.actorFlags[actor][0]], this.cameraX + (this.actors[actor][0] << 4) - this.shadowDx,
                            this.cameraY - 16 + (this.actors[actor][1] << 4) - this.shadowDy - 14 - 8 + this.bobTable[Math.abs(this.game.frameCounter) % this.bobTable.length], 20);
                }
            }
            if (this.bubbleTimer > -1) {
                if (this.bubbleIcon == 11) {
                    // Icon 11 means none, as in actorFlags: nothing is drawn, and the bubble only
                    // holds command 38 for this frame.
                }
                else if (this.bubbleTarget == -1) {
                    g.drawImage(this.emojiImages[this.bubbleIcon], this.cameraX + this.heroPos[0][0], this.cameraY - 16 + this.heroPos[0][1] - 8 - 8 + this.bobTable[Math.abs(this.game.frameCounter) % this.bobTable.length], 20);
                }
                else {
                    if (this.selectedIndex > -1 && this.bubbleTarget == this.selectedIndex) {
                        this.isSelected = 1;
                    }
                    else {
                        this.isSelected = 0;
                    }
                    g.drawImage(this.emojiImages[this.bubbleIcon], this.cameraX + (this.actors[this.bubbleTarget][0] << 4) + this.selOffsetX * this.isSelected,
                            this.cameraY - 16 + (this.actors[this.bubbleTarget][1] << 4) - 8 - 8 + this.selOffsetY * this.isSelected + this.bobTable[Math.abs(this.game.frameCounter) % this.bobTable.length], 20);
                }
                --this.bubbleTimer;
            }
            // From 30 down to 1 the name stays put; from 0 to -24 it slides up 1 px per frame.
            if (this.fadeCounter > -25) {
                if (this.fadeCounter <= 0) {
                    g.translate(0, this.fadeCounter);
                }
                this.game.drawLocationName();
                if (this.fadeCounter <= 0) {
                    g.translate(0, -this.fadeCounter);
                }
                --this.fadeCounter;
            }
            if (this.game.menuIndex != -1) {
                this.game.drawMenuButtons(240, 80, 30);
            }
            if (this.flashEnabled) {
                this.flashOn = !this.flashOn;
                if (this.flashOn) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, WIDTH, HEIGHT);
                }
            }
            if (this.game.effectActive) {
                this.game.drawCursor();
            }
            // The on-screen buttons are shown only in free walking with no menu open.
            if (this.state == 0 && this.game.state == -10 && this.game.menuIndex == -1) {
                for (int button = 0; button < this.buttonImages.length; ++button) {
                    g.drawImage(this.buttonImages[button], this.buttonPos[button][0], this.buttonPos[button][1], 20);
                }
            }
            if (this.screenEffectOn) {
                this.drawScreenFlash(this.screenEffectKind);
            }
            if (this.cutsceneActive) {
                this.drawStoryIntro();
            }
            if (this.transActive) {
                // Type 0 slides in from the left, type 1 from the right, and type 2 has one image
                // from each side.
                if (this.transType == 0) {
                    g.drawImage(this.transFrames[0], CENTER_X - this.transOffset, 80, 17);
                    g.drawImage(this.transFrames[1], 86 - this.transOffset, 80, 17);
                }
                else if (this.transType == 1) {
                    g.drawImage(this.transFrames[0], this.transOffset + CENTER_X, 80, 17);
                    g.drawImage(this.transFrames[1], this.transOffset + 154, 80, 17);
                }
                else if (this.transType == 2) {
                    g.drawImage(this.transFrames[0], CENTER_X - this.transOffset, 60, 17);
                    g.drawImage(this.transFrames[1], 154 - this.transOffset, 60, 17);
                    g.drawImage(this.transFrames[0], this.transOffset + CENTER_X, 160, 17);
                    g.drawImage(this.transFrames[2], this.transOffset + 86, 160, 17);
                }
            }
            if (this.showBackdrop) {
                g.drawImage(this.game.backdropImage, CENTER_X, 52, 17);
            }
            if (this.dialogActive) {
                this.dialog.paint(g);
                if (this.dialog.finished) {
                    g.drawString("\u6309 \u786e\u5b9a \u952e\u7ee7\u7eed", CENTER_X, 300, 17);
                }
            }
            if (this.state == 1) {
                this.drawDialogPortrait();
            }
            ++this.frameCounter;
            // Wraps once the counter reaches 10001, keeping it within a short.
            if (this.frameCounter > 10000) {
                this.frameCounter = 0;
            }
        }
        else {
            this.drawLoadingScreen();
        }
    }

    // Returns the block at the given index of a pack of length-prefixed blocks.
    byte[] extractChunk(byte[] pack, int index) {
        // The first byte of the pack is skipped, and each block starts with a 2-byte big-endian
        // length. Example: pack {x, 0,2, a,b, 0,1, c} with index = 1 skips block 0 (length 2) and
        // returns {c}. A single byte header is assumed; reading past the last block throws.
        int pos = 1;
        for (int i = 0; i < index; ++i) {
            int skipHigh = (pack[pos] & 0xFF) << 8;
            int skipLowPos = pos + 1;
            // Jumps over the 2-byte length and the block body to the next block's length.
            pos = skipHigh + (pack[skipLowPos] & 0xFF) + (skipLowPos + 1);
        }
        int chunkHigh = (pack[pos] & 0xFF) << 8;
        int chunkLowPos = pos + 1;
        byte[] chunk = new byte[chunkHigh + (pack[chunkLowPos] & 0xFF)];
        System.arraycopy(pack, chunkLowPos + 1, chunk, 0, chunk.length);
        return chunk;
    }

    void releaseInput() {
        // Clears the held-key flag so a press acts once.
        MainCanvas.keyHeld = false;
    }

    /**
     * Returns the camera offset along one axis. heroTile is the hero tile, mapTiles the map size in tiles, viewTiles
     * the view size in tiles, halfView half the view, viewPixels the view in pixels and tileSize the tile size. "viewPixels -
     * mapTiles * tileSize >> 1" parses as (viewPixels - mapTiles*tileSize) >> 1, so a small map is centred: 10 tiles on a 240 view
     * gives 40. On a 30-tile map, tiles 0..7 give 0 and tile 12 gives 120 - 192 - 8 = -80. Tiles
     * 22 and above give 240 - 480 = -240, which pins the map's far edge to the screen edge.
     */
    int centerOnAxis(int heroTile, int mapTiles, int viewTiles, int halfView, int viewPixels, int tileSize) {
        return (mapTiles <= viewTiles) ? (viewPixels - mapTiles * tileSize >> 1) : ((heroTile + 1 <= halfView) ? 0 : ((heroTile >= mapTiles - halfView) ? (viewPixels - mapTiles * tileSize) : (viewPixels / 2 - heroTile * tileSize - tileSize / 2)));
    }

    /**
     * Rewinds the script to its start. With freePlayer set it also frees the player, state 0.
     */
    public void failEvent(int script, boolean freePlayer) {
        if (freePlayer) {
            this.state = 0;
        }
        this.eventPos[script] = 0;
    }

    void runMapTransition(int newMapId, int posX, int posY, int newFacing) {
        // One call per frame: step 1 saves the old map, step 15 loads the new tables and places
        // the hero, step 29 loads the rest and ends.
        ++this.game.canvas.loadProgress;
        if (this.game.canvas.loadProgress == 1) {
            this.game.canvas.stopMusic();
            // Runs before markMapVisited packs the old map's rows.
            this.commitActorOffsets();
            this.markMapVisited();
            this.prevMapIdSaved = this.mapId;
            this.mapId = (byte)newMapId;
        }
        else if (this.game.canvas.loadProgress == 15) {
            this.loadMapTables();
            this.facing = (byte)newFacing;
            this.updateHeroSprite();
            // The destination is given in tiles and stored in pixels.
            this.heroPixelX = posX << 4;
            this.heroPixelY = posY << 4;
            this.heroPos[0][0] = this.heroPixelX;
            this.heroPos[0][1] = this.heroPixelY;
        }
        else if (this.game.canvas.loadProgress == 29) {
            this.resetCounter = 0;
            this.loadWarArea();
            this.setupMapBounds();
            this.loadMenuLabels();
            this.loadActorSprites();
            this.buildFrames(this.actors, 0);
            this.loadEventScript();
            this.game.loadMonster(4);
            this.loadMonsterData();
            this.state = 0;
            this.subStep = 0;
            this.game.canvas.startMusic(this.mapMusic[this.mapId]);
            this.state = 0;
            this.transitionPhase = 0;
            this.game.canvas.loadProgress = 0;
            this.game.canvas.splashImage = null;
            this.game.resetFrameCounter();
        }
        // Resetting to 30 makes the location name show again after loading.
        this.fadeCounter = 30;
    }

    public void clearMapBlobs() {
        this.mapBlobs = null;
        this.mapBlobs = new byte[82][];
    }

    /**
     * companionTable row 0 marks members in the party with 0, and row 1 gives their ids in the same
     * columns.
     */
    void loadPartyMembers() {
        int count = 0;
        for (int i = 0; i < this.game.companionTable[0].length; ++i) {
            if (this.game.companionTable[0][i] == 0) {
                // Example: row 0 {0, 5, 0} with row 1 {0, 1, 2} gives partyIds {0, 2}.
                count = (byte)(count + 1);
            }
        }
        this.partyIds = new byte[count];
        int slot = 0;
        for (int j = 0; j < this.game.companionTable[0].length; ++j) {
            if (this.game.companionTable[0][j] == 0) {
                this.partyIds[slot] = this.game.companionTable[1][j];
                slot++;
            }
        }
    }

    public void loadPartySprites() {
        // The images array is replaced first, so the null check only finds ids loaded earlier in
        // this call. The constructor and command 29 call game.loadMonster(4) afterwards, and
        // drawMonsters tests images[4].
        SpriteData.images = new Image[10];
        for (int i = 0; i < this.partyIds.length; ++i) {
            if (SpriteData.images[this.partyIds[i]] != null) {
                return;
            }
            byte[] bytes = this.readBytesResource("/npc/" + this.partyIds[i] + ".data");
            this.readPos = 0;
            SpriteData.spriteRects[this.partyIds[i]] = this.readShortMatrix(bytes);
            SpriteData.spriteFrames[this.partyIds[i]] = this.readShortCube(bytes);
            SpriteData.spriteAnims[this.partyIds[i]] = this.readShortCube(bytes);
            SpriteData.images[this.partyIds[i]] = this.game.canvas.loadImage("/npc/" + this.partyIds[i] + ".png");
        }
        // Sheet 2 is the transformed form and sheet 3 the swap animation, loaded whatever the
        // party holds.
        byte[] formBytes = this.readBytesResource("/npc/2.data");
        this.readPos = 0;
        SpriteData.spriteRects[2] = this.readShortMatrix(formBytes);
        SpriteData.spriteFrames[2] = this.readShortCube(formBytes);
        SpriteData.spriteAnims[2] = this.readShortCube(formBytes);
        SpriteData.images[2] = this.game.canvas.loadImage("/npc/2.png");
        byte[] deadBytes = this.readBytesResource("/npc/dead.data");
        this.readPos = 0;
        SpriteData.spriteRects[3] = this.readShortMatrix(deadBytes);
        SpriteData.spriteFrames[3] = this.readShortCube(deadBytes);
        SpriteData.spriteAnims[3] = this.readShortCube(deadBytes);
        SpriteData.images[3] = this.game.canvas.loadImage("/npc/dead.png");
    }

    void loadSaveState() {
        this.game.accessSaveSlot(2, null, 0);
        byte[] record = this.game.accessSaveSlot(2, null, 1);
        // A first byte of -1 means no save: a default record and an empty 84-row event table are
        // written.
        if (record[0] == -1) {
            record = new byte[] { 25, 24, 11, 2, 6, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            this.game.accessSaveSlot(2, record, 2);
            this.eventTable = new short[84][];
            this.game.accessSaveSlot(3, this.serializeShorts(this.eventTable), 2);
        }
        else {
            this.eventTable = this.readEventTable();
        }
        // Record layout: 0 map, 1..2 hero tile, 3 facing, 4 frame base, 5..6 previous map and
        // trigger, 7..10 gold, 16 bonus flag, 17..18 game flags, 19 party slot, 20 shapeshift
        // flag, 22 event flag.
        this.mapId = record[0];
        this.heroPixelX = record[1] * 16;
        this.heroPixelY = record[2] * 16;
        this.heroPos[0][0] = this.heroPixelX;
        this.heroPos[0][1] = this.heroPixelY;
        this.facing = record[3];
        this.heroFrameBase = record[4];
        this.prevMapId = record[5];
        this.prevTrigger = record[6];
        // Gold is little-endian: bytes {0x10, 0x27, 0, 0} give 10000.
        this.game.gold = ((record[10] & 0xFF) << 24 | (record[9] & 0xFF) << 16 | (record[8] & 0xFF) << 8 | (record[7] & 0xFF));
        this.game.bonusFlag = record[16];
        this.gameFlagA = record[17];
        this.gameFlagB = record[18];
        this.partySlot = record[19];
        this.shapeshiftFlag = record[20];
        this.eventFlag = record[22];
    }

    void packSaveState() {
        byte[] record = new byte[23];
        record[0] = this.mapId;
        record[5] = this.prevMapId;
        record[6] = this.prevTrigger;
        this.heroPixelX = this.heroPos[0][0];
        this.heroPixelY = this.heroPos[0][1];
        // Pixel positions are cut to whole tiles, so a position inside a tile is saved as that
        // tile.
        record[1] = (byte)(this.heroPixelX / 16);
        record[2] = (byte)(this.heroPixelY / 16);
        record[3] = this.facing;
        record[4] = this.heroFrameBase;
        record[7] = (byte)(this.game.gold & 0xFF);
        record[8] = (byte)(this.game.gold >> 8 & 0xFF);
        record[9] = (byte)(this.game.gold >> 16 & 0xFF);
        record[10] = (byte)(this.game.gold >> 24 & 0xFF);
        record[16] = this.game.bonusFlag;
        record[17] = this.gameFlagA;
        record[18] = this.gameFlagB;
        record[19] = this.partySlot;
        record[20] = this.shapeshiftFlag;
        record[22] = this.eventFlag;
        this.game.accessSaveSlot(2, record, 2);
    }

    void flushSaveState() {
        // Writes the hero record, then caches the current map so its blob is among the ones
        // written.
        this.packSaveState();
        this.storeMapCache();
        for (int i = 0; i < this.stateFlags.length / 2; ++i) {
            // Every map flagged 1 is written to slot index + 9 and unflagged.
            if (this.mapFlags[i] == 1) {
                this.mapFlags[i] = 0;
                this.game.accessSaveSlot(i + 9, this.mapBlobs[i], 2);
            }
        }
        // Afterwards the cache is empty; loadMapTables reads a map's blob back from its slot when
        // it is needed.
        this.clearMapBlobs();
        this.game.accessSaveSlot(8, this.game.packShorts(this.stateFlags), 2);
        this.game.accessSaveSlot(3, this.serializeShorts(this.eventTable), 2);
        this.game.accessSaveSlot(1, this.mapFlags, 2);
    }

    void loadEventScript() {
        int pos = 1;
        byte[] data = this.game.readResourceRecord("event", this.mapId);
        // A one-byte record means the map has no scripts.
        if (data.length == 1) {
            this.eventCount = 0;
            this.eventScripts = null;
        }
        else {
            this.eventCount = data[0];
            // A map without saved state starts every script at 0 and clears its finished bits; the
            // new positions array is registered in eventTable so progress is saved.
            if (this.stateFlags[this.mapId * 2] <= 0) {
                this.eventPos = new short[this.eventCount];
                this.eventTable[this.mapId] = this.eventPos;
                this.stateFlags[this.mapId * 2 + 1] = 0;
            }
            else {
                for (int i = 0; i < this.eventTable[this.mapId].length; ++i) {
                    if ((this.stateFlags[this.mapId * 2 + 1] & 1 << i) != 0) {
                        // Position past the end of any script: the event is finished.
                        this.eventTable[this.mapId][i] = 24224;
                    }
                }
                this.eventPos = this.eventTable[this.mapId];
            }
            // Each script is a 2-byte big-endian length followed by its bytes.
            this.eventScripts = new byte[this.eventCount][];
            for (int j = 0; j < this.eventCount; ++j) {
                int lowPos = pos + 1;
                int high = data[pos] << 8;
                int scriptStart = lowPos + 1;
                short length = (short)(high | (data[lowPos] & 0xFF));
                // Scripts already at or past their end keep a null entry, which runEventScripts
                // skips.
                if (this.eventPos[j] < length) {
                    this.eventScripts[j] = new byte[length];
                    System.arraycopy(data, scriptStart, this.eventScripts[j], 0, this.eventScripts[j].length);
                }
                pos = length + scriptStart;
            }
        }
    }

    void loadMapTables() {
        // Both cursors restart: readPos for the map data chunk, dataPos for the map's blob.
        this.game.readPos = 0;
        this.game.dataPos = 0;
        // Chunk mapId of data pack 0 holds the map's references and tables.
        byte[] mapChunk = this.extractChunk(this.game.loadDataPack(0), this.mapId);
        this.encodedRefs = this.readByteBlock(mapChunk, this.encodedRefs);
        // The blob is read from its save slot if not cached, for readByteRows and
        // readRowsFromSource.
        if (this.mapBlobs[this.mapId] == null) {
            this.mapBlobs[this.mapId] = this.game.accessSaveSlot(this.mapId + 9, null, 1);
        }
        this.actors = this.readByteRows(mapChunk, this.actors);
        // A fresh map gives each actor flags {0, 1}; a saved map restores them whole from the
        // blob.
        if (this.stateFlags[this.mapId * 2] <= 0) {
            this.actorFlags = new byte[this.actors.length][2];
            for (int i = this.actorFlags.length - 1; i >= 0; --i) {
                this.actorFlags[i][1] = 1;
            }
        }
        else {
            this.actorFlags = this.readRowsFromSource(mapChunk, this.actorFlags);
        }
        this.chests = this.readByteRows(mapChunk, this.chests);
        this.doors = this.readByteRows(mapChunk, this.doors);
        this.treasureBoxes = this.readRowsFromSource(mapChunk, this.treasureBoxes);
        this.triggers = this.readRowsFromSource(mapChunk, this.triggers);
        // One path slot per actor, all null.
        this.actorPaths = new byte[this.actors.length][];
    }

    void storeMapCache() {
        this.mapBlobs[this.mapId] = null;
        this.mapBlobs[this.mapId] = this.packMapState();
        this.stateFlags[this.mapId * 2] = 1;
        this.mapFlags[this.mapId] = 1;
    }

    void setupMapBounds() {
        // loadLevel sets mapWidth and mapHeight before centerCamera and the scroll limits use
        // them.
        this.loadLevel(this.mapId);
        this.centerCamera();
        this.pixelWidth = (short)(this.mapWidth * 16);
        this.pixelHeight = (short)(this.mapHeight * 16);
        // The camera follows the hero only while the hero's pixel x is from 112 to pixelWidth -
        // CENTER_X - 8 (y from 152 to pixelHeight - CENTER_Y - 8), so it stops at the map edges.
        this.scrollMinX = 112;
        this.scrollMaxX = (short)(this.pixelWidth - CENTER_X - 8);
        this.scrollMinY = 152;
        this.scrollMaxY = (short)(this.pixelHeight - CENTER_Y - 8);
    }

    void markMapVisited() {
        // The flag table is written to slot 1 at once.
        this.storeMapCache();
        this.mapFlags[this.mapId] = 1;
        this.game.accessSaveSlot(1, this.mapFlags, 2);
    }

    // Loads the next map step by step, one step per frame.
    void runSceneStep() {
        ++this.game.canvas.loadProgress;
        if (this.game.canvas.loadProgress == 1) {
            this.game.canvas.stopMusic();
            this.triggerIndex = 0;
        }
        else if (this.game.canvas.loadProgress == 15) {
            // Saves the old map before any of its tables are replaced.
            this.commitActorOffsets();
            this.saveMapData();
            this.prevMapIdSaved = this.mapId;
            // Exits through a trigger use popStack; a -1 from a return trigger falls back to the
            // trigger saved before the call.
            if (this.returnTrigger == -2) {
                byte savedTrigger = this.prevTrigger;
                this.triggerIndex = this.popStack(this.triggers);
                if (this.triggerIndex == -1) {
                    this.triggerIndex = savedTrigger;
                }
            }
            else if (this.returnTrigger != -2) {
                this.mapId = this.returnMapId;
            }
            this.loadMapTables();
            // -2 places the hero at the arrival trigger and -3 at trigger 0; other values keep the
            // position the script set.
            if (this.returnTrigger == -2) {
                this.setCameraFromTile(this.triggerIndex, this.triggers);
            }
            else if (this.returnTrigger == -3) {
                this.setCameraFromTile((byte)0, this.triggers);
            }
            this.updateHeroSprite();
        }
        else if (this.game.canvas.loadProgress == 16) {
            this.game.loadMonster(4);
        }
        else if (this.game.canvas.loadProgress == 17) {
            this.loadMonsterData();
        }
        else if (this.game.canvas.loadProgress == 18) {
            this.setupMapBounds();
        }
        else if (this.game.canvas.loadProgress == 19) {
            this.loadMenuLabels();
        }
        else if (this.game.canvas.loadProgress == 20) {
            this.loadActorSprites();
        }
        else if (this.game.canvas.loadProgress == 21) {
            this.buildFrames(this.actors, 0);
        }
        else if (this.game.canvas.loadProgress == 22) {
            this.loadEventScript();
        }
        else if (this.game.canvas.loadProgress == 23) {
            // Mode 1 arrival triggers walk the hero one step in its facing.
            if ((this.returnTrigger == -2 || this.returnTrigger == -3) && this.triggers[this.triggerIndex][5] == 1) {
                this.inputKey = this.facing;
                this.dispatchMove();
            }
        }
        else if (this.game.canvas.loadProgress == 24) {
            // -2 makes the next trigger exit a normal one again.
            this.returnTrigger = -2;
            this.resetCounter = 0;
            this.subStep = 0;
            this.releaseInput();
            this.game.accessSaveSlot(0, null, 4);
        }
        else if (this.game.canvas.loadProgress == 25) {
            this.loadMenuLabels();
        }
        else if (this.game.canvas.loadProgress == 29) {
            this.state = 0;
            this.game.canvas.startMusic(this.mapMusic[this.mapId]);
            this.game.canvas.loadProgress = 0;
            this.game.canvas.splashImage = null;
            this.game.backdropImage = null;
            this.game.resetFrameCounter();
        }
    }

    void resetScriptFlags() {
        // Called when a command completes: clears the scratch registers and subStep, sets
        // continueRun so the next command runs this frame, and sets state 0. A command that must
        // keep the hero held cannot complete in the same frame.
        this.scratchA = 0;
        this.scratchB = 0;
        this.subStep = 0;
        this.continueRun = 1;
        this.state = 0;
    }

    // Runs the map's event scripts; a command that completes sets continueRun so the next one runs in the same frame.
    void runEventScripts() {
        for (int script = 0; this.eventScripts != null && script < this.eventScripts.length; ++script) {
            // A command that waits breaks without advancing eventPos, so it runs again next frame.
            // failEvent rewinds the script to 0.
            if (this.eventScripts[script] != null && this.eventPos[script] < this.eventScripts[script].length) {
                do {
                    this.continueRun = 0;
                    // Running off the end nulls the script and sets the script's bit in
                    // stateFlags[mapId*2+1]. loadEventScript reads that bit to mark the script
                    // finished when the map is loaded again, so a finished script stays finished
                    // across map changes and saves.
                    if (this.eventPos[script] >= this.eventScripts[script].length) {
                        this.eventScripts[script] = null;
                        this.stateFlags[this.mapId * 2 + 1] |= 1 << script;
                        break;
                    }
                    switch (this.eventScripts[script][this.eventPos[script]]) {
                        case 1:
                            // Talk condition: state 2 and the talked-to actor is the operand,
                            // given 1-based.
                            if (this.state == 2 && this.targetIndex + 1 == this.eventScripts[script][this.eventPos[script] + 2]) {
                                this.eventPos[script] += 3;
                                this.continueRun = 1;
                            }
                            break;
                        case 2:
                            // Tests bit (operand 3) in the finished mask of map (operand 2).
                            if ((this.stateFlags[this.eventScripts[script][this.eventPos[script] + 2] * 2 + 1] & 1 << this.eventScripts[script][this.eventPos[script] + 3]) != 0) {
                                this.eventPos[script] += 4;
                                this.continueRun = 1;
                            }
                            break;
                        case 3:
                            // Gold must be at least the operand times 100: operand 5 needs 500.
                            if (this.game.gold >= this.eventScripts[script][this.eventPos[script] + 2] * 100) {
                                this.eventPos[script] += 3;
                                this.continueRun = 1;
                                this.resetScriptFlags();
                                break;
                            }
                            this.failEvent(script, false);
                            break;
                        case 4:
                            // Counts frames on the shared stepCounter without holding the hero.
                            if (++this.stepCounter == this.eventScripts[script][this.eventPos[script] + 2]) {
                                this.stepCounter = 0;
                                this.state = 0;
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                            }
                            break;
                        case 5:
                            // hasItem gets operands 3 and 4; the command is 5 bytes long.
                            if (this.game.hasItem(this.eventScripts[script][this.eventPos[script] + 3], this.eventScripts[script][this.eventPos[script] + 4])) {
                                this.eventPos[script] += 5;
                                this.resetScriptFlags();
                                break;
                            }
                            this.failEvent(script, false);
                            break;
                        case 6:
                            // Hero tile inside the inclusive rectangle from (operand 2, operand 3)
                            // to (operand 4, operand 5).
                            if (this.heroPos[0][0] / 16 >= this.eventScripts[script][this.eventPos[script] + 2] && this.heroPos[0][0] / 16 <= this.eventScripts[script][this.eventPos[script] + 4]
                                    && this.heroPos[0][1] / 16 >= this.eventScripts[script][this.eventPos[script] + 3] && this.heroPos[0][1] / 16 <= this.eventScripts[script][this.eventPos[script] + 5]) {
                                this.actionFlag = 0;
                                this.releaseInput();
                                this.eventPos[script] += 6;
                                this.resetScriptFlags();
                            }
                            break;
                        case 7:
                            if (this.game.purchaseCounts[6] == 1) {
                                // stateFlags[5] is map 2's finished mask, and 0x10 is bit 4, so
                                // script 4 of map 2 is marked finished both as a bit and as a
                                // position.
                                this.stateFlags[5] |= 0x10;
                                if (this.eventTable[2] != null) {
                                    this.eventTable[2][4] = 24224;
                                }
                                this.state = 0;
                                break;
                            }
                            this.game.initShop(this.game.state, 0, this.game.selectedRow, this.game.scrollTop, 1, 6, 1, 50, 9);
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 8:
                            // Skipped without effect, 3 bytes long.
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 9:
                            // Enables the KEY_9 leader switch.
                            this.eventFlag = 1;
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 10:
                            // Passes when the leader id equals the operand.
                            if (this.partyIds[this.partySlot] == this.eventScripts[script][this.eventPos[script] + 2]) {
                                this.eventPos[script] += 3;
                                this.continueRun = 1;
                                this.resetScriptFlags();
                                break;
                            }
                            this.failEvent(script, false);
                            break;
                        case 11:
                            this.scratchA = (byte)(this.eventScripts[script][this.eventPos[script] + 2] - 1);
                            // Passes when the actor's draw mode (column 8) equals the operand.
                            if (this.actors[this.scratchA][8] == this.eventScripts[script][this.eventPos[script] + 3]) {
                                this.eventPos[script] += 4;
                                this.continueRun = 1;
                                this.resetScriptFlags();
                                break;
                            }
                            this.failEvent(script, false);
                            break;
                        case 12:
                            if (this.subStep == 0) {
                                // Byte 1 is the option count; each option is a length byte
                                // followed by 2 bytes per character, so scratchA grows by 2 *
                                // length + 1 per option.
                                this.scratchB = this.eventScripts[script][this.eventPos[script] + 1];
                                this.game.menuItems = new String[this.scratchB];
                                for (int i = 0; i < this.scratchB; ++i) {
                                    this.game.menuItems[i] = this.game.readString(this.eventScripts[script], this.eventPos[script] + 2 + this.scratchA + 1, this.eventScripts[script][this.eventPos[script] + 2 + this.scratchA]);
                                    this.scratchA += (this.eventScripts[script][this.eventPos[script] + 2 + this.scratchA] << 1) + 1;
                                }
                                this.game.menuIndex = 0;
                                this.game.subState = 0;
                                this.subStep = 1;
                                this.state = 11;
                                break;
                            }
                            if (this.game.subState == 12) {
                                this.scratchA += 2;
                                short jump = (short)((this.eventScripts[script][this.eventPos[script] + this.scratchA + (this.game.menuIndex << 1)] & 0xFF) << 8
                                        | this.eventScripts[script][this.eventPos[script] + this.scratchA + (this.game.menuIndex << 1) + 1] & 0xFF);
                                short current = this.eventPos[script];
                                // Jumps are 2-byte big-endian offsets from the end of the jump
                                // table. Example: option lengths 3 and 2 give scratchA 12, then
                                // 14; choice 1 with offset 10 goes to position + 14 + 4 + 10.
                                this.eventPos[script] = (short)(jump + (this.scratchA + (this.scratchB << 1)) + current);
                                this.game.menuIndex = -1;
                                this.resetScriptFlags();
                            }
                            break;
                        case 13:
                            if (this.subStep == 0) {
                                // Operand 4 of 0 adds main quest (operand 2) as state 1 and marks
                                // the quest before it as state 2; operand 4 of 1 adds a side quest
                                // with state chosen by operand 3.
                                if (this.eventScripts[script][this.eventPos[script] + 4] == 0) {
                                    this.game.showMessage("\u4e3b\u7ebf\u4efb\u52a1\u66f4\u65b0,\u6309\u5feb\u6377\u952e\u67e5\u770b");
                                    this.game.addItem(6, this.eventScripts[script][this.eventPos[script] + 2], 1);
                                    if (this.eventScripts[script][this.eventPos[script] + 2] > 0) {
                                        this.game.addItem(6, this.eventScripts[script][this.eventPos[script] + 2] - 1, 2);
                                    }
                                }
                                else if (this.eventScripts[script][this.eventPos[script] + 4] == 1) {
                                    if (this.eventScripts[script][this.eventPos[script] + 3] == 1) {
                                        this.game.showMessage("\u652f\u7ebf\u4efb\u52a1\u66f4\u65b0,\u6309\u5feb\u6377\u952e\u67e5\u770b");
                                        this.game.addItem(5, this.eventScripts[script][this.eventPos[script] + 2], 1);
                                    }
                                    else if (this.eventScripts[script][this.eventPos[script] + 3] == 0) {
                                        this.game.showMessage("\u652f\u7ebf\u4efb\u52a1\u66f4\u65b0,\u6309\u5feb\u6377\u952e\u67e5\u770b");
                                        this.game.addItem(5, this.eventScripts[script][this.eventPos[script] + 2], 2);
                                    }
                                }
                                this.subStep = 1;
                                break;
                            }
                            // Completes once the host's message delay has run out.
                            if (this.game.delay == 0) {
                                this.eventPos[script] += 5;
                                this.resetScriptFlags();
                            }
                            break;
                        case 15:
                            // Restarts the script from its start and frees the hero; the next pass
                            // waits for the next frame.
                            this.eventPos[script] = 0;
                            this.state = 0;
                            break;
                        case 16:
                            // Switches the host's mode and repaints the map at once.
                            this.game.mode = this.eventScripts[script][this.eventPos[script] + 2];
                            this.game.setupMode();
                            this.paintMap(MidletHost.mapGraphics);
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 17:
                            this.scratchA = this.eventScripts[script][this.eventPos[script] + 2];
                            this.scratchB = this.eventScripts[script][this.eventPos[script] + 3];
                            // Marks script (operand 3) of map (operand 2) as finished, by bit and,
                            // if that map's row is loaded, by position.
                            if ((this.stateFlags[this.scratchA * 2 + 1] & 1 << this.scratchB) == 0) {
                                this.stateFlags[this.scratchA * 2 + 1] |= 1 << this.scratchB;
                            }
                            if (this.eventTable[this.scratchA] != null) {
                                this.eventTable[this.scratchA][this.scratchB] = 24224;
                            }
                            this.eventPos[script] += 4;
                            this.resetScriptFlags();
                            break;
                        case 18:
                            this.scratchA = this.eventScripts[script][this.eventPos[script] + 2];
                            if (this.subStep == 0) {
                                // Operand 2 chooses the kind: 0 and 1 item lists, 2 equipment, 3
                                // spell, 4 gold. A negative count in operand 4 takes away instead
                                // of giving.
                                if (this.eventScripts[script][this.eventPos[script] + 4] >= 0) {
                                    if (this.scratchA == 0) {
                                        this.game.showMessage("\u5f97\u5230 " + this.eventScripts[script][this.eventPos[script] + 4] + " \u4e2a " + this.game.itemNamesByKind[0][this.eventScripts[script][this.eventPos[script] + 3]]);
                                        this.game.addItem(0, this.eventScripts[script][this.eventPos[script] + 3], this.eventScripts[script][this.eventPos[script] + 4]);
                                    }
                                    else if (this.scratchA == 1) {
                                        this.game.showMessage("\u5f97\u5230 " + this.eventScripts[script][this.eventPos[script] + 4] + " \u4e2a " + this.game.itemNamesByKind[1][this.eventScripts[script][this.eventPos[script] + 3]]);
                                        this.game.addItem(1, this.eventScripts[script][this.eventPos[script] + 3], this.eventScripts[script][this.eventPos[script] + 4]);
                                    }
                                    else if (this.scratchA == 2) {
                                        this.game.showMessage("\u5f97\u5230\u88c5\u5907 " + this.game.itemNamesByKind[2][this.eventScripts[script][this.eventPos[script] + 3]]);
                                        this.game.addItem(2, this.eventScripts[script][this.eventPos[script] + 3], this.eventScripts[script][this.eventPos[script] + 4]);
                                    }
                                    else if (this.scratchA == 3) {
                                        this.game.showMessage("\u5b66\u4f1a\u9b54\u6cd5 " + this.game.magicNames[this.eventScripts[script][this.eventPos[script] + 3]]);
                                        this.game.spellLevels[2][this.eventScripts[script][this.eventPos[script] + 3]] = 1;
                                    }
                                    else if (this.scratchA == 4) {
                                        this.game.showMessage("\u5f97\u5230 " + this.eventScripts[script][this.eventPos[script] + 4] + " \u4e24\u94f6\u5b50");
                                        this.game.gold += this.eventScripts[script][this.eventPos[script] + 4];
                                    }
                                }
                                else if (this.scratchA == 0) {
                                    this.game.showMessage("\u5931\u53bb " + -this.eventScripts[script][this.eventPos[script] + 4] + " \u4e2a " + this.game.itemNamesByKind[0][this.eventScripts[script][this.eventPos[script] + 3]]);
                                    this.game.removeItem(0, this.eventScripts[script][this.eventPos[script] + 3], -this.eventScripts[script][this.eventPos[script] + 4]);
                                }
                                else if (this.scratchA == 1) {
                                    this.game.showMessage("\u5931\u53bb " + -this.eventScripts[script][this.eventPos[script] + 4] + " \u4e2a " + this.game.itemNamesByKind[1][this.eventScripts[script][this.eventPos[script] + 3]]);
                                    this.game.removeItem(1, this.eventScripts[script][this.eventPos[script] + 3], -this.eventScripts[script][this.eventPos[script] + 4]);
                                }
                                else if (this.scratchA == 2) {
                                    this.game.showMessage("\u5931\u53bb\u88c5\u5907 " + this.game.itemNamesByKind[2][this.eventScripts[script][this.eventPos[script] + 3]]);
                                    this.game.removeItem(2, this.eventScripts[script][this.eventPos[script] + 3], -this.eventScripts[script][this.eventPos[script] + 4]);
                                }
                                else if (this.scratchA == 3) {
                                    this.game.showMessage("\u5fd8\u8bb0\u9b54\u6cd5 " + this.game.magicNames[this.eventScripts[script][this.eventPos[script] + 3]]);
                                    this.game.spellLevels[2][this.eventScripts[script][this.eventPos[script] + 3]] = 0;
                                }
                                else if (this.scratchA == 4) {
                                    this.game.showMessage("\u5931\u53bb " + -this.eventScripts[script][this.eventPos[script] + 4] + " \u4e24\u94f6\u5b50");
                                    // The count is negative here, so adding it subtracts gold.
                                    this.game.gold += this.eventScripts[script][this.eventPos[script] + 4];
                                }
                                this.subStep = 1;
                                this.state = 11;
                                break;
                            }
                            if (this.game.delay == 0) {
                                this.eventPos[script] += 5;
                                this.subStep = 0;
                                this.resetScriptFlags();
                            }
                            break;
                        case 19:
                            this.state = 10;
                            // Types 0 and 1 load two images, the second chosen by operand 3; type
                            // 2 loads three; -1 removes them and completes.
                            if (this.eventScripts[script][this.eventPos[script] + 2] != 0 && this.eventScripts[script][this.eventPos[script] + 2] != 1) {
                                if (this.eventScripts[script][this.eventPos[script] + 2] == 2) {
                                    if (!this.transActive) {
                                        this.transOffset = WIDTH;
                                        this.transFrames = new Image[3];
                                        this.transFrames[0] = this.game.canvas.loadImage("/guochang_0.png");
                                        this.transFrames[1] = this.game.canvas.loadImage("/guochang_1.png");
                                        this.transFrames[2] = this.game.canvas.loadImage("/guochang_2.png");
                                        this.transActive = true;
                                        this.transType = this.eventScripts[script][this.eventPos[script] + 2];
                                    }
                                }
                                else if (this.eventScripts[script][this.eventPos[script] + 2] == -1) {
                                    this.state = 0;
                                    this.transActive = false;
                                    this.transFrames = null;
                                    this.eventPos[script] += 4;
                                    this.resetScriptFlags();
                                }
                            }
                            else if (!this.transActive) {
                                this.transOffset = WIDTH;
                                this.transFrames = new Image[2];
                                this.transFrames[0] = this.game.canvas.loadImage("/guochang_0.png");
                                this.transFrames[1] = this.game.canvas.loadImage("/guochang_" + this.eventScripts[script][this.eventPos[script] + 3] + ".png");
                                this.transActive = true;
                                this.transType = this.eventScripts[script][this.eventPos[script] + 2];
                            }
                            // Completes when the slide done in updateGameState reaches 0.
                            if (this.transActive && this.transOffset == 0) {
                                this.state = 0;
                                this.eventPos[script] += 4;
                                this.resetScriptFlags();
                            }
                            break;
                        case 20: {
                            byte[][] enemyGroups = { { 19, 20, 21, 22, 24 }, { 3, 5, 6, 10 }, { 26, 28, 29, 30 }, { 7, 8, 31, 32, 34 }, { 11, 12, 13, 14, 16, 18 }, { 36, 39, 38 } };
                            if (this.partyIds[0] == 2) {
                                this.partyIds[0] = 0;
                                this.partyMode = 0;
                                this.updateHeroSprite();
                            }
                            // Operand 5 of 1 fights one fixed enemy (id operand 3, level operand
                            // 2). Operand 5 of 0 adds operand 6 extra enemies drawn from
                            // enemyGroups row operand 7 at level operand 4.
                            if (this.eventScripts[script][this.eventPos[script] + 5] == 1) {
                                this.game.enemyCount = 1;
                            }
                            else if (this.eventScripts[script][this.eventPos[script] + 5] == 0) {
                                this.game.enemyCount = (byte)(this.eventScripts[script][this.eventPos[script] + 6] + 1);
                            }
                            this.game.unitCount = this.partyIds.length + this.game.enemyCount;
                            this.game.villagerLevels = new byte[this.game.unitCount];
                            this.game.unitInfo = new byte[this.game.unitCount][12];
                            for (int j = 0; j < this.partyIds.length; ++j) {
                                this.game.unitInfo[j][0] = this.partyIds[j];
                                this.game.unitInfo[j][3] = (byte)j;
                            }
                            if (this.eventScripts[script][this.eventPos[script] + 5] == 1) {
                                this.game.unitInfo[this.partyIds.length][0] = this.eventScripts[script][this.eventPos[script] + 3];
                                this.game.unitInfo[this.partyIds.length][3] = (byte)this.partyIds.length;
                                this.game.villagerLevels[this.partyIds.length] = this.eventScripts[script][this.eventPos[script] + 2];
                            }
                            else if (this.eventScripts[script][this.eventPos[script] + 5] == 0) {
                                if (this.eventScripts[script][this.eventPos[script] + 6] == 1) {
                                    this.game.unitInfo[this.partyIds.length][0] = enemyGroups[this.eventScripts[script][this.eventPos[script] + 7]][GameCore.randomBetween(0, enemyGroups[this.eventScripts[script][this.eventPos[script] + 7]].length)];
                                    this.game.unitInfo[this.partyIds.length][3] = (byte)this.partyIds.length;
                                    this.game.villagerLevels[this.partyIds.length] = this.eventScripts[script][this.eventPos[script] + 4];
                                    this.game.unitInfo[this.partyIds.length + 1][0] = this.eventScripts[script][this.eventPos[script] + 3];
                                    this.game.unitInfo[this.partyIds.length + 1][3] = (byte)(this.partyIds.length + 1);
                                    this.game.villagerLevels[this.partyIds.length + 1] = this.eventScripts[script][this.eventPos[script] + 2];
                                }
                                else if (this.eventScripts[script][this.eventPos[script] + 6] == 2) {
                                    this.game.unitInfo[this.partyIds.length][0] = enemyGroups[this.eventScripts[script][this.eventPos[script] + 7]][GameCore.randomBetween(0, enemyGroups[this.eventScripts[script][this.eventPos[script] + 7]].length)];
                                    this.game.unitInfo[this.partyIds.length][3] = (byte)this.partyIds.length;
                                    this.game.villagerLevels[this.partyIds.length] = this.eventScripts[script][this.eventPos[script] + 4];
                                    this.game.unitInfo[this.partyIds.length + 1][0] = this.eventScripts[script][this.eventPos[script] + 3];
                                    this.game.unitInfo[this.partyIds.length + 1][3] = (byte)(this.partyIds.length + 1);
                                    this.game.villagerLevels[this.partyIds.length + 1] = this.eventScripts[script][this.eventPos[script] + 2];
                                    this.game.unitInfo[this.partyIds.length + 2][0] = enemyGroups[this.eventScripts[script][this.eventPos[script] + 7]][GameCore.randomBetween(0, enemyGroups[this.eventScripts[script][this.eventPos[script] + 7]].length)];
                                    this.game.unitInfo[this.partyIds.length + 2][3] = (byte)(this.partyIds.length + 2);
                                    this.game.villagerLevels[this.partyIds.length + 2] = this.eventScripts[script][this.eventPos[script] + 4];
                                }
                            }
                            this.game.splitIndex = (byte)this.partyIds.length;
                            this.game.activeUnit = 0;
                            this.game.currentUnit = 0;
                            this.game.loadMonsterAssets();
                            this.game.computeEquipBonuses();
                            this.game.buildTable(1);
                            this.game.enterBattle();
                            this.game.splitIndex = (byte)this.partyIds.length;
                            this.game.activeUnit = 0;
                            this.game.currentUnit = 0;
                            this.game.damageDealt = new int[this.game.unitCount][this.game.unitCount];
                            this.game.deltaValues = new int[this.game.unitCount];
                            this.game.defendBonus = new short[this.game.unitCount];
                            this.game.enemyStats = new short[this.game.unitCount][2][5];
                            // Scripted fights allow fleeing, and the command is 8 bytes long.
                            this.game.canFlee = 1;
                            this.state = 0;
                            this.eventPos[script] += 8;
                            this.resetScriptFlags();
                            break;
                        }
                        case 21:
                            if (this.subStep == 0) {
                                // adjustMoney's result decides after the message: 1 skips ahead by
                                // the length in byte 1 plus 2, anything else rewinds and frees the
                                // hero.
                                this.scratchA = this.game.adjustMoney(this.eventScripts[script][this.eventPos[script] + 2]);
                                this.subStep = 1;
                                this.state = 11;
                                break;
                            }
                            if (this.game.delay == 0) {
                                if (this.scratchA == 1) {
                                    this.eventPos[script] += this.eventScripts[script][this.eventPos[script] + 1] + 2;
                                    this.resetScriptFlags();
                                    break;
                                }
                                this.state = 0;
                                this.eventPos[script] = 0;
                            }
                            break;
                        case 22:
                            // The command marks its script finished and advances before the map
                            // change, so the script does not run it again.
                            this.x = this.eventPos[script];
                            this.eventPos[script] += 6;
                            this.stateFlags[this.mapId * 2 + 1] |= 1 << script;
                            this.game.canvas.splashImage = this.game.canvas.loadImage("/logo/loading.png");
                            this.game.backdropImage = this.game.canvas.loadImage("/logo/loading1.png");
                            this.game.canvas.loadProgress = 0;
                            this.game.canvas.tipFrame = 0;
                            this.transitionPhase = 1;
                            this.state = 10;
                            this.transitionMapId = this.eventScripts[script][this.x + 2];
                            this.transitionX = this.eventScripts[script][this.x + 3];
                            this.transitionY = this.eventScripts[script][this.x + 4];
                            this.transitionFacing = this.eventScripts[script][this.x + 5];
                            break;
                        case 24:
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 26:
                            this.state = 10;
                            // Waits for the cutscene to end.
                            if (!this.cutsceneActive) {
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                                this.state = 0;
                            }
                            break;
                        case 27: {
                            int listIndex;
                            int idBase;
                            // Ids above 19 belong to list 6, numbered from 20.
                            if (this.eventScripts[script][this.eventPos[script] + 2] > 19) {
                                listIndex = 6;
                                idBase = 20;
                            }
                            else {
                                listIndex = 0;
                                idBase = 0;
                            }
                            this.game.removeItem(listIndex, this.eventScripts[script][this.eventPos[script] + 2] - idBase, this.eventScripts[script][this.eventPos[script] + 3]);
                            this.eventPos[script] += 4;
                            this.resetScriptFlags();
                            break;
                        }
                        case 28:
                            if (this.subStep == 0) {
                                this.scratchA = this.eventScripts[script][this.eventPos[script] + 2];
                                this.dialogIcon = this.eventScripts[script][this.eventPos[script] + 3];
                                // Text starts at byte 5 with operand 4 characters of 2 bytes each;
                                // the dialog mode byte follows the text. Length 10 puts the mode
                                // at byte 25 and advances by 26.
                                this.showDialog(this.game.readString(this.eventScripts[script], this.eventPos[script] + 5, this.eventScripts[script][this.eventPos[script] + 4]));
                                this.dialogMode = this.eventScripts[script][this.eventPos[script] + (this.eventScripts[script][this.eventPos[script] + 4] << 1) + 5];
                                break;
                            }
                            // state 0 comes after the dialog finished (state 14) and
                            // updateGameState released it.
                            if (this.state == 0) {
                                this.dialogDelay = 30;
                                this.eventPos[script] += (this.eventScripts[script][this.eventPos[script] + 4] << 1) + 6;
                                this.subStep = 0;
                                this.resetScriptFlags();
                            }
                            break;
                        case 29:
                            this.state = 10;
                            this.scratchA = this.eventScripts[script][this.eventPos[script] + 2];
                            this.scratchB = this.eventScripts[script][this.eventPos[script] + 3];
                            // Row 0 of companionTable marks party membership with 0, so this adds
                            // or removes a member before the party is rebuilt.
                            this.game.companionTable[0][this.scratchA] = this.scratchB;
                            this.loadPartyMembers();
                            this.loadPartySprites();
                            this.game.loadMonster(4);
                            this.partySlot = 0;
                            this.eventPos[script] += 4;
                            this.state = 0;
                            this.resetScriptFlags();
                            break;
                        case 30:
                            // Operand 2 is a 1-based actor, 0 for the hero; the target tile is
                            // operands 3 and 4 and the final animation operand 6.
                            this.scratchA = (byte)(this.eventScripts[script][this.eventPos[script] + 2] - 1);
                            this.scratchB = this.eventScripts[script][this.eventPos[script] + 3];
                            if (this.scratchA == -1) {
                                if (this.heroPos[0][0] / 16 == this.eventScripts[script][this.eventPos[script] + 3] && this.heroPos[0][1] / 16 == this.eventScripts[script][this.eventPos[script] + 4]) {
                                    if (this.moveTimer >= this.moveDuration) {
                                        this.eventPos[script] += 7;
                                        this.resetScriptFlags();
                                    }
                                    break;
                                }
                                this.state = 10;
                                if (this.moveTimer >= this.moveDuration) {
                                    int dx = this.heroPos[0][0] / 16 - this.eventScripts[script][this.eventPos[script] + 3];
                                    int dy = this.heroPos[0][1] / 16 - this.eventScripts[script][this.eventPos[script] + 4];
                                    // The hero walks along the axis with the larger distance,
                                    // turning first when needed, since dispatchMove only turns
                                    // when facing differs.
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        this.inputKey = dx > 0 ? (byte)3 : (byte)4;
                                    }
                                    else {
                                        this.inputKey = dy > 0 ? (byte)1 : (byte)2;
                                    }
                                    // After a blocked step it prefers the other axis, so the hero
                                    // can walk around an obstacle.
                                    if (this.interactResult != -1) {
                                        if (this.inputKey != 3 && this.inputKey != 4) {
                                            if (dx > 0) {
                                                this.inputKey = 3;
                                            }
                                            else if (dx < 0) {
                                                this.inputKey = 4;
                                            }
                                            else if (dy > 0) {
                                                this.inputKey = 1;
                                            }
                                            else if (dy < 0) {
                                                this.inputKey = 2;
                                            }
                                        }
                                        else if (dy > 0) {
                                            this.inputKey = 1;
                                        }
                                        else if (dy < 0) {
                                            this.inputKey = 2;
                                        }
                                        else if (dx > 0) {
                                            this.inputKey = 3;
                                        }
                                        else if (dx < 0) {
                                            this.inputKey = 4;
                                        }
                                    }
                                    this.dispatchMove();
                                }
                                break;
                            }
                            this.state = 10;
                            if (this.moveTowardTarget(this.scratchA, this.eventScripts[script][this.eventPos[script] + 3], this.eventScripts[script][this.eventPos[script] + 4], true)) {
                                this.actors[this.scratchA][7] = this.eventScripts[script][this.eventPos[script] + 6];
                                SpriteData.actorCursors[0][this.scratchA][0] = 0;
                                this.eventPos[script] += 7;
                                this.resetScriptFlags();
                            }
                            break;
                        case 31:
                            this.eventPos[script] += 4;
                            this.resetScriptFlags();
                            break;
                        case 32:
                            this.shapeshiftFlag = this.eventScripts[script][this.eventPos[script] + 2];
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 33:
                            // Operand 1 puts slot 1 in front; operand 0 restores slot 0, playing
                            // the swap animation when the leader was transformed.
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 1) {
                                this.partySlot = 1;
                                this.partyMode = 0;
                            }
                            else if (this.eventScripts[script][this.eventPos[script] + 2] == 0) {
                                if (this.partyIds[0] == 2) {
                                    this.partyIds[0] = 3;
                                    this.partySwapActive = true;
                                    this.partyMode = 0;
                                }
                                else {
                                    this.partySlot = 0;
                                    this.partyMode = 0;
                                }
                            }
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 34:
                            // Sub-op 0 passes with both of the first member's first two equipment
                            // slots empty; otherwise it marks map 16's script 4 finished without
                            // advancing.
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 0) {
                                if (this.game.equipSlots[0][0] == 0 && this.game.equipSlots[0][1] == 0) {
                                    this.eventPos[script] += 3;
                                    this.continueRun = 1;
                                    this.resetScriptFlags();
                                    break;
                                }
                                if (this.eventTable[16] != null) {
                                    this.eventTable[16][4] = 24224;
                                }
                                this.state = 0;
                                break;
                            }
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 1) {
                                this.game.iconIndex[0] = 2;
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                                break;
                            }
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 2) {
                                this.game.skipBattleGuide = 1;
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                                break;
                            }
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 3) {
                                this.game.skipBattleGuide = 0;
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                                break;
                            }
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 4) {
                                this.game.bonusFlag = 1;
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                            }
                            break;
                        case 35: {
                            byte refIndex = (byte)(this.eventScripts[script][this.eventPos[script] + 2] - 1);
                            if (refIndex >= 0) {
                                this.scratchA = (byte)((this.encodedRefs[refIndex] & 0xFF) >> 6);
                                this.scratchB = (byte)(this.encodedRefs[refIndex] & 0x3F);
                            }
                            if (refIndex == -1) {
                                switch (this.eventScripts[script][this.eventPos[script] + 3]) {
                                    case 0: {
                                        this.showHero = false;
                                        this.state = 0;
                                        break;
                                    }
                                    case 1: {
                                        this.showHero = true;
                                        this.state = 10;
                                        break;
                                    }
                                    case 2: {
                                        this.showHero = true;
                                        this.state = 0;
                                        break;
                                    }
                                    case 3: {
                                        this.showHero = false;
                                        this.state = 10;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            else {
                                // A referenced actor gets operand 3 as its visibility column.
                                this.actors[this.scratchB][4] = this.eventScripts[script][this.eventPos[script] + 3];
                            }
                            this.eventPos[script] += 4;
                            this.resetScriptFlags();
                            break;
                        }
                        case 36:
                            this.scratchA = (byte)(this.eventScripts[script][this.eventPos[script] + 2] - 1);
                            this.scratchB = (byte)(this.eventScripts[script][this.eventPos[script] + 3] + 1);
                            // Stores operand 3 + 1 as the dialog line, so operand 3 is an index
                            // into menuOptions.
                            this.actors[this.scratchA][5] = this.scratchB;
                            this.eventPos[script] += 5;
                            this.resetScriptFlags();
                            break;
                        case 37:
                            if (this.heroPos[0][0] / 16 >= this.eventScripts[script][this.eventPos[script] + 2] && this.heroPos[0][0] / 16 <= this.eventScripts[script][this.eventPos[script] + 4]
                                    && this.heroPos[0][1] / 16 >= this.eventScripts[script][this.eventPos[script] + 3] && this.heroPos[0][1] / 16 <= this.eventScripts[script][this.eventPos[script] + 5]) {
                                this.actionFlag = 0;
                                this.releaseInput();
                                this.eventPos[script] += 6;
                                this.resetScriptFlags();
                            }
                            break;
                        case 38:
                            if (this.subStep == 0) {
                                this.setSpeechBubble(this.eventScripts[script][this.eventPos[script] + 2], this.eventScripts[script][this.eventPos[script] + 3]);
                                this.subStep = 1;
                                this.state = 10;
                                break;
                            }
                            // Completes once paintMap has counted the bubble timer down to -1.
                            if (this.bubbleTimer == -1) {
                                this.state = 0;
                                this.eventPos[script] += 4;
                                this.resetScriptFlags();
                            }
                            break;
                        case 39: {
                            int actor = this.eventScripts[script][this.eventPos[script] + 2];
                            byte emoji = this.eventScripts[script][this.eventPos[script] + 3];
                            if (actor != 0) {
                                // Actor 0 means the hero and is ignored.
                                this.actorFlags[actor - 1][0] = emoji;
                            }
                            this.eventPos[script] += 4;
                            this.resetScriptFlags();
                            break;
                        }
                        case 40:
                            this.scratchA = (byte)(this.eventScripts[script][this.eventPos[script] + 2] - 1);
                            this.scratchB = this.eventScripts[script][this.eventPos[script] + 3];
                            if (this.scratchA == -1) {
                                // Actor 0 turns the hero; others get operand 3 as animation,
                                // restarted from step 0.
                                this.setFacing(this.scratchB);
                            }
                            else {
                                this.actors[this.scratchA][7] = this.scratchB;
                                SpriteData.actorCursors[0][this.scratchA][0] = 0;
                            }
                            this.eventPos[script] += 4;
                            this.resetScriptFlags();
                            break;
                        case 41: {
                            byte refIndex = (byte)(this.eventScripts[script][this.eventPos[script] + 2] - 1);
                            if (refIndex >= 0) {
                                this.scratchA = (byte)((this.encodedRefs[refIndex] & 0xFF) >> 6);
                                this.scratchB = (byte)(this.encodedRefs[refIndex] & 0x3F);
                            }
                            if (refIndex == -1) {
                                // The hero jumps to the tile and the camera is centred on it at
                                // once.
                                this.heroPos[0][0] = this.eventScripts[script][this.eventPos[script] + 3] * 16;
                                this.heroPos[0][1] = this.eventScripts[script][this.eventPos[script] + 4] * 16;
                                this.moveTimer = 100;
                                this.cameraX = this.centerOnAxis(this.eventScripts[script][this.eventPos[script] + 3], this.mapWidth, 15, 8, WIDTH, TILE_WIDTH);
                                this.cameraY = this.centerOnAxis(this.eventScripts[script][this.eventPos[script] + 4], this.mapHeight, 20, 10, HEIGHT, TILE_HEIGHT);
                            }
                            else {
                                this.actors[this.scratchB][0] = this.eventScripts[script][this.eventPos[script] + 3];
                                this.actors[this.scratchB][1] = this.eventScripts[script][this.eventPos[script] + 4];
                            }
                            this.eventPos[script] += 5;
                            this.resetScriptFlags();
                            break;
                        }
                        case 45: {
                            byte refIndex = (byte)(this.eventScripts[script][this.eventPos[script] + 2] - 1);
                            this.game.canvas.idleTimer = 1;
                            if (refIndex >= 0) {
                                this.scratchA = (byte)((this.encodedRefs[refIndex] & 0xFF) >> 6);
                                this.game.canvas.idleTimer = 2;
                                this.scratchB = (byte)(this.encodedRefs[refIndex] & 0x3F);
                            }
                            this.x = 0;
                            this.y = 0;
                            this.game.canvas.idleTimer = 3;
                            if (refIndex == -1) {
                                this.x = this.heroPos[0][0] / 16;
                                this.y = this.heroPos[0][1] / 16;
                            }
                            else {
                                this.x = this.actors[this.scratchB][0];
                                this.y = this.actors[this.scratchB][1];
                            }
                            this.game.canvas.idleTimer = 4;
                            this.state = 10;
                            // The camera pans 4 px per frame toward centring on the hero or actor,
                            // and completes once both axes are within 4 px; a gap of 10 takes two
                            // frames.
                            int panX = this.centerOnAxis(this.x, this.mapWidth, 15, 8, WIDTH, TILE_WIDTH) - this.cameraX;
                            int panY = this.centerOnAxis(this.y, this.mapHeight, 20, 10, HEIGHT, TILE_HEIGHT) - this.cameraY;
                            if (Math.abs(panY) < 4 && Math.abs(panX) < 4) {
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                                break;
                            }
                            if (Math.abs(panX) >= 4) {
                                this.cameraX += panX / Math.abs(panX) * 4;
                            }
                            if (Math.abs(panY) >= 4) {
                                this.cameraY += panY / Math.abs(panY) * 4;
                            }
                            break;
                        }
                        case 46:
                            // Makes the actor (1-based) visible and solid.
                            this.actors[this.eventScripts[script][this.eventPos[script] + 2] - 1][4] = 1;
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 47:
                            this.state = 10;
                            // Like command 4, but the hero is held during the wait.
                            if (++this.stepCounter == this.eventScripts[script][this.eventPos[script] + 2]) {
                                this.stepCounter = 0;
                                this.state = 0;
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                            }
                            break;
                        case 48:
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 1) {
                                this.flashEnabled = true;
                            }
                            else if (this.eventScripts[script][this.eventPos[script] + 2] == 0) {
                                this.flashEnabled = false;
                            }
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 49:
                            // The first frame starts the effect; later frames wait for state 0,
                            // then free the magic images.
                            if (this.game.mapClipId == -1) {
                                this.game.startEffect();
                                this.game.effectActive = true;
                                this.game.mapClipId = this.eventScripts[script][this.eventPos[script] + 2];
                                this.game.cellX = this.eventScripts[script][this.eventPos[script] + 3];
                                this.game.cellY = this.eventScripts[script][this.eventPos[script] + 4];
                                this.state = 10;
                                break;
                            }
                            if (this.state == 0) {
                                SpriteData.magicImages = null;
                                this.eventPos[script] += 5;
                                this.resetScriptFlags();
                                this.game.mapClipId = -1;
                            }
                            break;
                        case 50:
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            // Game state 100 is the same state the confirm prompt of state 17
                            // switches to.
                            this.game.state = 100;
                            this.game.subState = 0;
                            this.game.frameCounter = 0;
                            this.game.choice = 0;
                            break;
                        case 51:
                            if (this.subStep == 0) {
                                // Operand 2 picks the box layout: 0 narrow and indented, 1 full
                                // width high, 2 full width lower; all hold six lines.
                                if (this.eventScripts[script][this.eventPos[script] + 2] == 0) {
                                    (this.dialog = new WrappedText(this.game.readString(this.eventScripts[script], this.eventPos[script] + 4, this.eventScripts[script][this.eventPos[script] + 3]), false, 50, 118, 190)).setVisibleLines(6);
                                }
                                else if (this.eventScripts[script][this.eventPos[script] + 2] == 1) {
                                    (this.dialog = new WrappedText(this.game.readString(this.eventScripts[script], this.eventPos[script] + 4, this.eventScripts[script][this.eventPos[script] + 3]), false, 0, 118, 232)).setVisibleLines(6);
                                }
                                else if (this.eventScripts[script][this.eventPos[script] + 2] == 2) {
                                    (this.dialog = new WrappedText(this.game.readString(this.eventScripts[script], this.eventPos[script] + 4, this.eventScripts[script][this.eventPos[script] + 3]), false, 0, 166, 232)).setVisibleLines(6);
                                }
                                this.dialogActive = true;
                                this.subStep = 1;
                                this.state = 10;
                                break;
                            }
                            if (this.state == 0) {
                                // Text is 2 bytes per character after byte 4.
                                this.eventPos[script] += (this.eventScripts[script][this.eventPos[script] + 3] << 1) + 4;
                                this.subStep = 0;
                                this.dialogActive = false;
                                this.resetScriptFlags();
                            }
                            break;
                        case 52:
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 1) {
                                this.shakeEnabled = true;
                            }
                            else if (this.eventScripts[script][this.eventPos[script] + 2] == 0) {
                                this.shakeEnabled = false;
                            }
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 53:
                            this.scratchA = this.eventScripts[script][this.eventPos[script] + 2];
                            switch (this.scratchA) {
                                case 0:
                                case 3:
                                case 4:
                                    this.state = 10;
                                    this.screenEffectOn = false;
                                    this.screenEffectKind = 0;
                                    this.eventPos[script] += 3;
                                    this.resetScriptFlags();
                                    // continue jumps to the do-while condition; completed kinds
                                    // keep continueRun 1 and go on, waiting kinds leave the loop.
                                    continue;
                                case 1:
                                    this.state = 10;
                                    this.screenEffectOn = true;
                                    this.screenEffectKind = this.scratchA;
                                    this.eventPos[script] += 3;
                                    this.resetScriptFlags();
                                    continue;
                                case 2:
                                    this.state = 10;
                                    this.screenEffectOn = true;
                                    this.screenEffectKind = this.scratchA;
                                    // The bars slide in over four frames: 48, 36, 24, 12, 0.
                                    if (this.flashPhase == 0) {
                                        this.flashPhase = 48;
                                        this.flashOffset = 48;
                                    }
                                    this.flashPhase = this.approach(this.flashPhase, 0, 12, false);
                                    if (this.flashPhase == 0) {
                                        this.eventPos[script] += 3;
                                        this.resetScriptFlags();
                                    }
                                    continue;
                                case 5:
                                    this.state = 10;
                                    if (this.flashPhase == 0) {
                                        this.flashPhase = -48;
                                        this.flashOffset = 0;
                                    }
                                    this.flashPhase = this.approach(this.flashPhase, 0, 12, false);
                                    if (this.flashPhase == 0) {
                                        this.eventPos[script] += 3;
                                        this.screenEffectOn = false;
                                        this.screenEffectKind = 0;
                                        this.resetScriptFlags();
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 54:
                            if (this.subStep == 0) {
                                // The message text starts at byte 3 with operand 2 characters of 2
                                // bytes each.
                                this.game.showMessage(this.game.readString(this.eventScripts[script], this.eventPos[script] + 3, this.eventScripts[script][this.eventPos[script] + 2]));
                                this.subStep = 1;
                                this.state = 11;
                                break;
                            }
                            if (this.game.delay == 0) {
                                this.eventPos[script] += (this.eventScripts[script][this.eventPos[script] + 2] << 1) + 3;
                                this.subStep = 0;
                                this.resetScriptFlags();
                            }
                            break;
                        case 55:
                            // The operand is in tens of milliseconds.
                            this.game.setSleepMillis(this.eventScripts[script][this.eventPos[script] + 2] * 10);
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 58: {
                            this.scratchA = this.eventScripts[script][this.eventPos[script] + 2];
                            this.scratchB = this.eventScripts[script][this.eventPos[script] + 3];
                            // Experience is the product of the two operands, e.g. 5 and 20 give
                            // 100.
                            this.game.pendingExp = this.scratchA * this.scratchB;
                            if (this.subStep == 0) {
                                this.game.distributePoints();
                                this.game.showMessage("\u83b7\u5f97 " + this.game.pendingExp + " \u7ecf\u9a8c");
                                this.subStep = 1;
                                this.state = 11;
                                break;
                            }
                            if (this.game.delay == 0) {
                                // When levels were gained the host shows the level-up screen (game
                                // state -24).
                                if (this.game.levelUpList.length > 0) {
                                    this.game.state = -24;
                                    this.game.firstRun = 0;
                                    this.eventPos[script] += 4;
                                    this.subStep = 0;
                                    this.resetScriptFlags();
                                    break;
                                }
                                this.eventPos[script] += 4;
                                this.subStep = 0;
                                this.resetScriptFlags();
                            }
                            break;
                        }
                        case 61:
                            this.scratchA = this.eventScripts[script][this.eventPos[script] + 2];
                            this.scratchB = this.eventScripts[script][this.eventPos[script] + 3];
                            if (this.scratchA != 0) {
                                // Sets the actor's facing frame to facingFrames row 0 at operand
                                // 3.
                                this.actors[this.scratchA - 1][10] = this.facingFrames[0][this.scratchB];
                            }
                            this.eventPos[script] += 4;
                            this.resetScriptFlags();
                            break;
                        case 62:
                            this.state = 10;
                            if (this.eventScripts[script][this.eventPos[script] + 2] == 0) {
                                this.game.backdropImage = this.game.canvas.loadImage("/guochang.png");
                                this.showBackdrop = true;
                            }
                            else if (this.eventScripts[script][this.eventPos[script] + 2] == 1) {
                                this.game.backdropImage = null;
                                this.showBackdrop = false;
                                this.state = 0;
                            }
                            else if (this.eventScripts[script][this.eventPos[script] + 2] == 2) {
                                this.game.backdropImage = this.game.canvas.loadImage("/guochang1.png");
                                this.showBackdrop = true;
                            }
                            else if (this.eventScripts[script][this.eventPos[script] + 2] == 3) {
                                this.game.state = -69;
                                this.game.frameCounter = 0;
                                this.state = 10;
                            }
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        case 64: {
                            this.scratchA = this.eventScripts[script][this.eventPos[script] + 2];
                            if (this.scratchA != 0) {
                                this.actors[this.scratchA - 1][0] = this.eventScripts[script][this.eventPos[script] + 3];
                                this.actors[this.scratchA - 1][1] = this.eventScripts[script][this.eventPos[script] + 4];
                                this.eventPos[script] += 5;
                                this.resetScriptFlags();
                                break;
                            }
                            // The hero and followers move at once, then the camera pans 4 px per
                            // frame as in command 45.
                            this.heroPos[0][0] = this.eventScripts[script][this.eventPos[script] + 3] * 16;
                            this.heroPos[0][1] = this.eventScripts[script][this.eventPos[script] + 4] * 16;
                            for (int k = 1; k < this.heroPos.length; ++k) {
                                if (this.facing == 1) {
                                    this.heroPos[k][0] = this.heroPos[0][0] + (byte)(k * 0);
                                    this.heroPos[k][1] = this.heroPos[0][1] + (byte)(k * 16);
                                }
                                else if (this.facing == 2) {
                                    this.heroPos[k][0] = this.heroPos[0][0] + (byte)(k * 0);
                                    this.heroPos[k][1] = this.heroPos[0][1] + (byte)(k * -16);
                                }
                                else if (this.facing == 3) {
                                    this.heroPos[k][0] = this.heroPos[0][0] + (byte)(k * 16);
                                    this.heroPos[k][1] = this.heroPos[0][1] + (byte)(k * 0);
                                }
                                else if (this.facing == 4) {
                                    this.heroPos[k][0] = this.heroPos[0][0] + (byte)(k * -16);
                                    this.heroPos[k][1] = this.heroPos[0][1] + (byte)(k * 0);
                                }
                            }
                            this.x = 0;
                            this.y = 0;
                            this.x = this.heroPos[0][0] / 16;
                            this.y = this.heroPos[0][1] / 16;
                            this.state = 10;
                            int panX = this.centerOnAxis(this.x, this.mapWidth, 15, 8, WIDTH, TILE_WIDTH) - this.cameraX;
                            int panY = this.centerOnAxis(this.y, this.mapHeight, 20, 10, HEIGHT, TILE_HEIGHT) - this.cameraY;
                            if (Math.abs(panY) < 4 && Math.abs(panX) < 4) {
                                this.eventPos[script] += 5;
                                this.resetScriptFlags();
                                break;
                            }
                            if (Math.abs(panX) >= 4) {
                                this.cameraX += panX / Math.abs(panX) * 4;
                            }
                            if (Math.abs(panY) >= 4) {
                                this.cameraY += panY / Math.abs(panY) * 4;
                            }
                            break;
                        }
                        case 65:
                            if (this.game.hasMoney(this.eventScripts[script][this.eventPos[script] + 2])) {
                                this.eventPos[script] += 3;
                                this.resetScriptFlags();
                                break;
                            }
                            // A failed check rewinds the script without freeing the hero.
                            this.eventPos[script] = 0;
                            this.continueRun = 0;
                            break;
                        case 68:
                            if (this.subStep == 0) {
                                // Same result handling as command 21, using obtainItem.
                                this.scratchA = this.game.obtainItem(this.eventScripts[script][this.eventPos[script] + 2], this.eventScripts[script][this.eventPos[script] + 3]);
                                this.subStep = 1;
                                this.state = 11;
                                break;
                            }
                            if (this.game.delay == 0) {
                                if (this.scratchA == 1) {
                                    this.eventPos[script] += this.eventScripts[script][this.eventPos[script] + 1] + 2;
                                    this.resetScriptFlags();
                                    break;
                                }
                                this.state = 0;
                                this.eventPos[script] = 0;
                            }
                            break;
                        case 70:
                            // Changes the leader slot and reloads the party sheets.
                            this.partySlot = this.eventScripts[script][this.eventPos[script] + 2];
                            this.loadPartySprites();
                            this.eventPos[script] += 3;
                            this.resetScriptFlags();
                            break;
                        // Any other command byte leaves eventPos unchanged, so the script stays on
                        // it.
                        default:
                            break;
                    }
                } while (this.continueRun == 1);
            }
        }
    }

    void updateGameState() {
        if (this.game.purchaseCounts[0] >= 8 && this.game.purchaseCounts[10] == 0 && this.hintShown) {
            this.game.showMessage("\u53bb\u9886\u53d6\u795e\u5175\u5229\u5668\u5427\uff01");
            this.hintShown = false;
        }
        if (this.transActive && this.transOffset != 0) {
            // The transition slide moves 60 px per frame until its offset is 0.
            this.transOffset -= 60;
        }
        if (this.game.alertFlag && this.game.delay == 0) {
            this.game.showMessage("\u60a8\u5df2\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650");
            this.game.alertFlag = false;
        }
        if (this.game.alarm) {
            // While the host alarm is set the shop opens, and nothing else advances this frame.
            this.game.initShop(this.game.state, 0, this.game.selectedRow, this.game.scrollTop, 1, 8, 1, 50, 9);
        }
        else {
            if (this.game.isLevelup) {
                this.game.showMessage("\u8bf7\u6309\u5feb\u6377\u952e\u67e5\u770b\u4efb\u52a1\u5217\u8868");
            }
            // Waits for the edge step to end before starting the map change.
            if (this.actionFlag == 5 && this.moveTimer >= this.moveDuration) {
                this.actionFlag = 0;
                this.state = 5;
                this.game.clearRunFlag();
            }
            // State 5 becomes 6 once the hero stands still; the loading screen, tip and name
            // banner are set up first.
            if (this.state == 5 && this.moveTimer >= this.moveDuration) {
                this.game.canvas.stopMusic();
                this.state = 6;
                this.game.canvas.splashImage = this.game.canvas.loadImage("/logo/loading.png");
                this.game.backdropImage = this.game.canvas.loadImage("/logo/loading1.png");
                this.game.canvas.loadProgress = 0;
                this.game.canvas.tipIndex = (byte)nextRandom(this.game.canvas.tips.length);
                this.fadeCounter = 30;
            }
            if (this.state == 6) {
                this.runSceneStep();
            }
            else if (this.transitionPhase == 1) {
                this.runMapTransition(this.transitionMapId, this.transitionX, this.transitionY, this.transitionFacing);
            }
            else {
                // Scripts run before the talk check, so a command-1 script that answers with its
                // own dialog moves state off 2 and the default line is skipped.
                this.runEventScripts();
                if (this.state == 2) {
                    this.actionFlag = 2;
                    // Talk shows the actor's default line only when the actor is not hidden
                    // (column 4 not 0) and has a line.
                    if (this.actors[this.targetIndex][4] != 0 && this.actors[this.targetIndex][5] > 0) {
                        this.dialogMode = 0;
                        if (this.actors[this.targetIndex][2] == 0) {
                            this.dialogIcon = 0;
                        }
                        else if (this.actors[this.targetIndex][2] == 1) {
                            this.dialogIcon = 1;
                        }
                        else if (this.actors[this.targetIndex][2] == 7) {
                            this.dialogIcon = 3;
                        }
                        else if (this.actors[this.targetIndex][2] == 34) {
                            this.dialogIcon = 4;
                        }
                        else if (this.actors[this.targetIndex][2] == 16) {
                            this.dialogIcon = 5;
                        }
                        else {
                            this.dialogIcon = -1;
                        }
                        // menuOptions is 0-based while column 5 holds the line plus 1.
                        this.showDialog(this.menuOptions[this.actors[this.targetIndex][5] - 1]);
                    }
                    else {
                        this.state = 0;
                    }
                }
                // The box opening plays the six boxOpenFrames steps, one per frame, before the
                // contents are given and monsters are held for 60 frames.
                if (this.pendingTalk) {
                    if (this.boxOpenStep < this.boxOpenFrames[0].length - 1) {
                        ++this.boxOpenStep;
                    }
                    else {
                        this.pendingTalk = false;
                        this.dialogDelay = 60;
                        this.boxOpenStep = 0;
                        this.openTargetBox();
                        this.state = 0;
                    }
                }
                if (this.partySwapActive) {
                    // The swap animation runs for four steps before the leader's final id is set
                    // from partyMode.
                    if (this.partySwapStep != 4) {
                        ++this.partySwapStep;
                    }
                    else {
                        this.partySwapActive = false;
                        this.state = 0;
                        this.partySwapStep = 0;
                        if (this.partyMode == 1) {
                            this.partyIds[0] = 2;
                        }
                        else if (this.partyMode == 0) {
                            this.partyIds[0] = 0;
                        }
                        this.updateHeroSprite();
                    }
                }
                if (this.state == 14) {
                    this.dialogDelay = 30;
                    // Dialog end waits until no host effect is running.
                    if (this.dialog.finished && !this.game.effectActive) {
                        this.state = 0;
                    }
                }
                // Walking and monsters only advance outside map changes.
                this.updateCamera();
                this.updateMonsters();
            }
        }
    }

    /**
     * Column 2 = -1 marks the box opened: drawTreasureBox shows the open frame and tryMove no longer
     * offers it.
     */
    void openTargetBox() {
        this.game.showGain(this.treasureBoxes[this.targetIndex][3], this.treasureBoxes[this.targetIndex][4]);
        // Column 2 of -1 marks the box opened, and state 11 holds the hero while showGain's
        // message runs.
        this.treasureBoxes[this.targetIndex][2] = -1;
        this.state = 11;
        this.dialogDelay = 30;
    }

    void drawLoadingScreen() {
        MidletHost.mapGraphics.setColor(0);
        MidletHost.mapGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        MidletHost.mapGraphics.drawImage(this.game.canvas.splashImage, 0, 0, 20);
        MidletHost.mapGraphics.drawImage(this.game.backdropImage, CENTER_X, 296, 17);
        // The bar shows loadProgress, which counts up to 29 in runSceneStep.
        this.game.drawFillBar(19, 303, this.game.canvas.loadProgress, 27, 12452042, 6750463, 197);
        this.game.drawOutlinedLabel(this.game.canvas.tips[this.game.canvas.tipIndex], CENTER_X, 280, 150624, 62975, 1);
        MidletHost.mapGraphics.setColor(16777215);
    }

    void dispatchMove() {
        switch (this.inputKey) {
            case -53:
            case 5: {
                // The action key probes the tile in front: the 4-px step times 4 gives 16 px in
                // either form.
                this.tryMove(this.dirOffsets[0][this.facing][0] * this.stepFrameOffsets[0].length, this.dirOffsets[0][this.facing][1] * this.stepFrameOffsets[0].length);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                // The first press in a new direction only turns; the next one walks.
                if (this.facing != this.inputKey) {
                    this.setFacing(this.inputKey);
                    break;
                }
                this.moveHero(this.dirOffsets[this.partyMode][this.inputKey][0], this.dirOffsets[this.partyMode][this.inputKey][1]);
                break;
            }
            default:
                break;
        }
    }

    void updateHeroSprite() {
        if (this.partyIds[0] == 2 && this.partySlot == 0) {
            // Only the transformed leader in slot 0 uses row 1 of facingFrames.
            this.heroFrameBase = this.facingFrames[1][this.facing - 1];
        }
        else {
            this.heroFrameBase = this.facingFrames[0][this.facing - 1];
        }
        this.heroFrame = this.heroFrameBase;
    }

    void updateCamera() {
        if (this.moveTimer < this.moveDuration) {
            // The camera moves opposite to the hero only inside the scroll window, so it stops at
            // the map edges.
            if ((this.moveDx > 0 && this.heroPos[0][0] >= this.scrollMinX && this.heroPos[0][0] < this.scrollMaxX) || (this.moveDx < 0 && this.heroPos[0][0] > this.scrollMinX && this.heroPos[0][0] <= this.scrollMaxX)) {
                this.cameraX -= this.moveDx;
            }
            if ((this.moveDy > 0 && this.heroPos[0][1] >= this.scrollMinY && this.heroPos[0][1] < this.scrollMaxY) || (this.moveDy < 0 && this.heroPos[0][1] > this.scrollMinY && this.heroPos[0][1] <= this.scrollMaxY)) {
                this.cameraY -= this.moveDy;
            }
            this.heroPos[0][0] += this.moveDx;
            this.heroPos[0][1] += this.moveDy;
            // Keeps the hero inside the map in case a step overshoots an edge.
            if (this.heroPos[0][0] < 0) {
                this.heroPos[0][0] = 0;
            }
            if (this.heroPos[0][1] < 0) {
                this.heroPos[0][1] = 0;
            }
            if (this.heroPos[0][0] + 8 >= this.mapWidth * 16) {
                this.heroPos[0][0] = this.mapWidth * 16 - 16;
            }
            if (this.heroPos[0][1] + 8 > this.mapHeight * 16) {
                this.heroPos[0][1] = this.mapHeight * 16 - 16;
            }
            // animDelay stays 0, so the walk frame is recomputed on every frame of a step.
            if (this.animDelay == 0) {
                this.heroFrame = this.heroFrameBase;
                if (this.partyIds[0] == 2 && this.partySlot == 0) {
                    // Walk frame = base + stepFrameOffsets entry. Mode 1 cycles by moveTimer % 2 and
                    // mode 0 by moveTimer / 2, so frames 0..3 give columns 0, 0, 1, 1. The
                    // flipFlag step uses columns 2 and 3 instead.
                    this.heroFrame += this.stepFrameOffsets[1][(this.flipFlag ? 2 : 0) + this.moveTimer % 2];
                }
                else {
                    this.heroFrame += this.stepFrameOffsets[0][(this.flipFlag ? 2 : 0) + this.moveTimer / 2];
                }
                this.animDelay = 0;
            }
            else {
                --this.animDelay;
            }
            ++this.moveTimer;
        }
        else {
            // A finished step returns to the standing frame and the idle marker 100.
            this.moveTimer = 100;
            this.updateHeroSprite();
        }
    }

    void commitActorOffsets() {
        // Runs before the map's rows are packed for saving.
        for (int i = 0; i < this.actors.length; ++i) {
            this.actors[i][0] += this.actorOffsetX[i];
            this.actors[i][1] += this.actorOffsetY[i];
        }
    }

    void loadActorSprites() {
        // Both offset arrays are sized from the actor table, so this must run after loadMapTables.
        this.actorOffsetX = new byte[this.actors.length];
        this.actorOffsetY = new byte[this.actors.length];
        for (int i = 0; i < this.actors.length; ++i) {
            this.loadNpcSprites(this.actors[i][2]);
            this.actorOffsetX[i] = 0;
            this.actorOffsetY[i] = 0;
        }
    }

    void loadDialogIcons() {
        this.dialogIcons = new Image[10];
        for (int i = 0; i < this.dialogIcons.length; ++i) {
            // Icon 6 is skipped and its slot stays null.
            if (i == 6) {
                ++i;
            }
            this.dialogIcons[i] = this.game.canvas.loadImage("/DialogIco/" + i + ".png");
        }
    }

    byte heroTileX() {
        // Tile under the hero's top-left corner.
        return (byte)(this.heroPos[0][0] / 16);
    }

    byte heroTileY() {
        return (byte)(this.heroPos[0][1] / 16);
    }

    /**
     * nearestIndex is the monster number (spawn pair index). A speed entry of -1 removes the
     * monster: drawMonsters skips it, and updateMonsters handles only 0 and positive values.
     */
    public void removeNearestMonster() {
        if (this.nearestIndex >= 0) {
            this.monsterState[this.nearestIndex * 5] = -1;
        }
    }

    /**
     * Builds the per-map blob kept in mapBlobs. The order (actors, actorFlags, chests, doors,
     * treasureBoxes, triggers) must match the order loadMapTables reads them back through readByteRows and
     * readRowsFromSource. The flagged-row tables carry no length of their own, so reordering or
     * dropping one shifts everything after it.
     */
    byte[] packMapState() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        this.writeVisibleActors(byteArrayOutputStream, this.actors);
        this.writeActorTable(byteArrayOutputStream, this.actorFlags);
        this.writeVisibleActors(byteArrayOutputStream, this.chests);
        this.writeVisibleActors(byteArrayOutputStream, this.doors);
        this.writeActorTable(byteArrayOutputStream, this.treasureBoxes);
        this.writeActorTable(byteArrayOutputStream, this.triggers);
        return byteArrayOutputStream.toByteArray();
    }

    short[][] readEventTable() {
        // Same layout as serializeShorts writes: a count byte, then per row a length byte and
        // little-endian shorts.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.game.accessSaveSlot(3, null, 1));
        short[][] table = new short[byteArrayInputStream.read()][];
        for (int i = 0; i < table.length; ++i) {
            int rowLength = byteArrayInputStream.read();
            if (rowLength != 0) {
                table[i] = new short[rowLength];
                for (int j = 0; j < table[i].length; ++j) {
                    table[i][j] = (short)(byteArrayInputStream.read() | byteArrayInputStream.read() << 8);
                }
            }
        }
        return table;
    }

    void loadMenuLabels() {
        // Data pack 2 holds the talk lines, pack 1 the help text, one chunk per map.
        this.menuOptions = this.parseLines(this.extractChunk(this.game.loadDataPack(2), this.mapId));
        this.helpText = this.parseLines(this.extractChunk(this.game.loadDataPack(1), this.mapId));
    }

    void requestRepaint() {
        // serviceRepaints makes the paint finish before the call returns.
        this.game.canvas.repaint();
        this.game.canvas.serviceRepaints();
    }

    void drawHero() {
        if (this.partySwapActive) {
            // Both sprites are drawn anchored at the hero's bottom centre, one pixel above the
            // tile bottom.
            this.drawShortFrames(MidletHost.mapGraphics, SpriteData.images[3], SpriteData.spriteRects[3], SpriteData.spriteFrames[3], this.partySwapStep, this.cameraX + this.heroPos[0][0] + 8, this.cameraY + this.heroPos[0][1] + 16 - 1, 0);
        }
        else {
            this.drawShortFrames(MidletHost.mapGraphics, SpriteData.images[this.partyIds[this.partySlot]], SpriteData.spriteRects[this.partyIds[this.partySlot]], SpriteData.spriteFrames[this.partyIds[this.partySlot]], this.heroFrame, this.cameraX + this.heroPos[0][0] + 8, this.cameraY + this.heroPos[0][1] + 16 - 1, 0);
        }
    }

    void drawStoryIntro() {
        ++this.storyTimer;
        // Pages 0..2 play backImages forward (page 0 after six frames); pages 3..6 step pageIndex
        // back and free the other images.
        if (this.storyPage == 0 && this.storyTimer > 6 || this.storyPage == 1 || this.storyPage == 2) {
            MidletHost.mapGraphics.drawImage(this.game.backImages[this.pageIndex], CENTER_X, 0, 17);
            if (this.pageIndex != this.game.backImages.length - 1) {
                ++this.pageIndex;
            }
        }
        if (this.storyPage == 3 || this.storyPage == 4 || this.storyPage == 5 || this.storyPage == 6) {
            MidletHost.mapGraphics.drawImage(this.game.backdropImage, CENTER_X, 0, 17);
            if (this.pageIndex != 0) {
                --this.pageIndex;
            }
            else {
                for (int i = 1; i < this.game.backImages.length; ++i) {
                    this.game.backImages[i] = null;
                }
            }
        }
        // Page 7 fades the picture in over the backdrop; page 8 holds it for 12 frames, page 9
        // fades it back out.
        if (this.storyPage == 7) {
            MidletHost.mapGraphics.drawImage(this.game.backdropImage, CENTER_X, 0, 17);
            MidletHost.mapGraphics.drawImage(this.transFrames[this.pageIndex], CENTER_X, 0, 17);
            if (this.pageIndex != this.transFrames.length - 1) {
                ++this.pageIndex;
            }
        }
        if (this.storyPage == 8) {
            MidletHost.mapGraphics.drawImage(this.transFrames[this.pageIndex], CENTER_X, 0, 17);
        }
        if (this.storyPage == 9) {
            MidletHost.mapGraphics.drawImage(this.transFrames[this.pageIndex], CENTER_X, 0, 17);
            if (this.pageIndex != 0) {
                --this.pageIndex;
            }
        }
        if (this.storyTimer > 12 && this.storyPage == 8) {
            this.storyPage = 9;
            this.storyTimer = 0;
        }
        // When the fade-out reaches frame 0 the last story line opens on page 10.
        if (this.storyPage == 9 && this.pageIndex == 0) {
            this.storyPage = 10;
            (this.dialog = new WrappedText(this.storyLines[8], false, 0, 200, 230)).setVisibleLines(4);
        }
        if (this.storyPage <= 7 || this.storyPage == 10) {
            this.dialog.paint(MidletHost.mapGraphics);
            if (this.dialog.finished) {
                MidletHost.mapGraphics.drawString("\u6309 \u786e\u5b9a \u952e\u7ee7\u7eed", CENTER_X, 300, 17);
            }
        }
    }
}
