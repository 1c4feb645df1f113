package unnamed;

import com.engine.ui.gfx.Image;
import com.engine.ui.gfx.Surface;
import java.util.Vector;

/**
 * One object draws every screen listed in paint. state picks the screen and subState the step
 * within it. Most data sits in parallel arrays indexed by unit or item id, so their lengths must
 * agree.
 */
public class GameCore extends BaseScreen implements Drawable, Touchable {
    MidletHost game;
    byte actorIndex;
    byte cursor;
    short frameCounter;
    String[] menuItems;
    byte delay;
    short[][] actorBodyMap;
    short[][][] battleTileData;
    byte[][] unitInfo;
    short[][] cursorMeta;
    short[][][] cursorFrames;
    Image cursorImage;
    short[][] unitPositions;
    short[][] frameIndex2;
    short[][][] frameData;
    String[] itemNames;
    byte[][] forgeLists;
    int[][] prices;
    String[][] itemNames2;
    byte[][] baseStats;
    short[][] effectFrames;
    short[][][] effectParts;
    String[] nameList;
    byte[][][][] skillTable;
    String[] magicNames;
    short[][] mapMarkers;
    byte[] activeSlots;
    short[][] boardFrames;
    short[][][] boardParts;
    int[][] damageDealt;
    byte[] equipUsers;
    byte[] equipLevels;
    int[][] equipStats;
    Image markerImage;
    private int[][] cells;
    String[][] productTexts;
    /**
     * 1 matches no case in paint, so nothing is drawn in the switch until state is changed.
     */
    byte state = 1;
    byte subState = 0;
    int gold = 0;
    Image levelUpImage = null;
    Image boardImage = null;
    /**
     * Seven lists, each holding int[] entries whose element 0 is an id and element 1 a count or
     * status. Indexes 0 and 1 are the bag tabs, 3 the spells, 4 equipment, and 5 and 6 the two
     * quest tabs.
     */
    Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>()};
    byte columns = 4;
    boolean active = false;
    Image actorImage = null;
    byte animPhase = 0;
    byte animFrame = 0;
    byte mode = 0;
    Image fingerImage = null;
    byte splitIndex = 0;
    byte currentUnit = 0;
    /**
     * -1 means no unit. Screens that index unitInfo with activeUnit need it set first.
     */
    byte activeUnit = -1;
    byte focusedUnit = 0;
    byte cursorTile = 0;
    Image[] memberImages = null;
    byte hitStyle = 0;
    int scrollTop = 0;
    int selectedRow = 0;
    byte equipOwner = 0;
    boolean slotReset = false;
    /**
     * Two entries, so levelUpList values must be 0 or 1.
     */
    byte[] levels = {1, 1};
    int[][] unitStats = null;
    Image effectImage = null;
    byte[] iconIndex = {0, 1, 2};
    /**
     * Per unit, columns 0 and 1 add to the third and fourth level-up rows, and columns 2 and 3 add
     * to the first and second.
     */
    int[][] bonusPoints = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    byte[] levelUpList = null;
    byte[] skillUnits = null;
    /**
     * 1-based levels. Each value picks row value minus 1 of skillTable.
     */
    byte[] skillLevels = {1, 1, 1};
    byte effectType = -1;
    byte effectPhase = 0;
    boolean effectActive = false;
    boolean delayActive = false;
    byte magicMode = 0;
    byte actionCode = 0;
    Image racerImage = null;
    byte questTab = 0;
    byte controlMode = 0;
    byte confirmState = 0;
    byte bagTab = 0;
    short[][][] enemyStats = null;
    int[] deltaValues = null;
    int choiceCount = 0;
    /**
     * Two owners with four slots each. 0 marks an empty slot, and any other value is an id into
     * equipStats.
     */
    short[][] equipSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    int mapOffsetX = 0;
    int mapOffsetY = 0;
    short bonusA = 0;
    short bonusB = 0;
    short bonusC = 0;
    byte betIndex = 0;
    /**
     * Rows of animation frames. Row 0 cycles eight frames and the others cycle two.
     */
    byte[][] racerFrameTable = {{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
    byte countA = 0;
    byte counterB = 0;
    byte countB = 0;
    byte counterD = 0;
    byte countC = 0;
    byte counterF = 0;
    short bonusCoins = 0;
    int cost;
    int purchaseValue;
    byte purchaseMode;
    byte purchaseState;
    private short spentAmount;
    byte infoMode;
    Image bgImage;
    MainCanvas canvas;

    // Paints the screen for the current state.
    public void paint(Surface surface) {
        // paint changes state as well as drawing it: purchaseState, game.messageTimer, game.blink,
        // game.partySlots, subState, equipOwner, active and frameCounter are all written below.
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
            surface.translate(effectPhase % 2, effectPhase % 2);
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
                String[] title = {"\u8d2d\u4e70\u9053\u5177", "\u8d2d\u4e70\u6750\u6599"};
                game.paintMap(surface);
                surface.setColor(10799585);
                surface.fillRect(30, 58, 180, 194);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 18, 120, 160, 0);
                surface.setColor(0);
                surface.drawString(title[mode], 120, 54 + 10, 17);
                surface.drawString("\u5df2\u6709 " + String.valueOf(getItemValue(mode, selectedRow)) + " \u4e2a", 119, 235, 20);
                surface.drawImage(bgImage, 38, 249, 36);
                drawDigits(surface, 70, 238, String.valueOf(gold));
                drawCharRows(mode, 114, 86, columns, scrollTop, selectedRow, itemNames2);
                game.dialog.draw(surface);
                drawIcons(0, 120, 78, 120, 156);

                switch (subState) {
                    case 1:
                        drawButton(30, 120, 180, 26);
                        surface.setColor(0);
                        surface.drawString("\u8d2d\u4e70  " + choiceCount + "  \u4e2a", 120, 126, 17);
                        drawIcons(1, 46, 127, 194, 127);
                        break;

                    case 2:
                        drawButton(30, 120 - 15, 180, 40);
                        surface.setColor(0);
                        // The total is the unit price times the chosen count. A price of 30 with
                        // choiceCount 4 shows 120. prices[mode] must have an entry for
                        // selectedRow.
                        surface.drawString("\u603b\u5171\u82b1\u8d39 " + (prices[mode][selectedRow] * choiceCount) + " \u4e24", 120, 126 - 16, 17);
                        surface.drawString("\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f", 120, 126, 17);
                        break;

                    case 3:
                        drawButton(20, 126 - 6, 200, 26);
                        surface.setColor(0);
                        surface.drawString("\u8d2d\u4e70\u4e86 " + choiceCount + " \u4e2a " + itemNames2[mode][selectedRow], 120, 126, 17);
                        break;

                    default:
                        break;
                }

                drawPortraits(0);
                break;
            }

            case -119: {
                String[] title = {"\u8d29\u5356\u9053\u5177", "\u8d29\u5356\u6750\u6599", "\u8d29\u5356\u88c5\u5907",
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
                surface.drawString(title[mode], 120, 54 + 10, 17);
                drawIcons(1, 54, 65, 186, 65);
                surface.drawImage(bgImage, 38, 249, 36);
                drawDigits(surface, 70, 238, String.valueOf(gold));

                // The stock count is read only when the list is non-empty. Sub-steps 2 and 3 and
                // the list drawing read element selectedRow directly, so they rely on the list
                // holding that row.
                if (itemLists[mode].size() > 0) {
                    surface.drawString("\u8fd8\u6709 " + ((int[]) itemLists[mode].elementAt(selectedRow))[1] + " \u4e2a", 119, 235, 20);
                    drawIcons(0, 120, 78, 120, 156);
                }

                drawEquipList(itemLists, mode, 114, 86, columns, scrollTop, selectedRow, itemNames2);

                switch (subState) {
                    case 1:
                        drawButton(30, 120, 180, 26);
                        surface.setColor(0);
                        surface.drawString("\u8981\u5356  " + choiceCount + "  \u4e2a", 120, 126, 17);
                        drawIcons(1, 46, 127, 194, 127);
                        break;
                    case 2:
                        drawButton(30, 120 - 15, 180, 40);
                        surface.setColor(0);
                        // The sell value is a quarter of the price, floored per item before
                        // multiplying by the count. A price of 30 sells at 7 each, so 3 items give
                        // 21, not 22.
                        surface.drawString("\u603b\u5171\u5f97\u5230 " + (prices[mode][((int[]) itemLists[mode].elementAt(selectedRow))[0]] / 4 * choiceCount) + " \u4e24", 120, 126 - 16, 17);
                        surface.drawString("\u786e\u5b9a\u8981\u5356\u5417\uff1f", 120, 126, 17);
                        break;
                    case 3:
                        drawButton(30, 120, 180, 26);
                        surface.setColor(0);
                        surface.drawString("\u5356\u4e86 " + choiceCount + " \u4e2a " + itemNames2[mode][((int[]) itemLists[mode].elementAt(selectedRow))[0]], 120, 126, 17);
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
                surface.fillRect(0, 0, 240, 320);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 25, 120, 160, 0);
                drawPurchaseList(120, 58, columns, scrollTop, selectedRow, productTexts, purchaseMode, purchaseValue);
                // Below 3000 the amount is shown divided by 10 with integer division, so 2995
                // shows 299. From 3000 upward a fixed label replaces it.
                if (spentAmount < 3000) {
                    drawOutlinedLabel("\u5df2\u6d88\u8d39 " + spentAmount / 10 + " \u89d2", 120, 298, 150624, 62975, 1);
                } else {
                    drawOutlinedLabel("\u5df2\u6d88\u8d39\u6ee130\u5143", 120, 298, 150624, 62975, 1);
                }
                game.dialog.draw(surface);
                // purchaseState 1 and 2 draw no command labels, so no key hints show while a
                // purchase is in progress.
                if (purchaseState == 3) {
                    drawCommandLabels(2, 0);
                } else if (purchaseState != 1 && purchaseState != 2) {
                    // The last dialog page is reached when offset plus pageSize covers lineCount.
                    // Only then do the end-of-text labels appear, and they differ when row 0 is
                    // selected.
                    if (game.dialog.offset + game.dialog.pageSize >= game.dialog.lineCount) {
                        if (selectedRow == 0) {
                            drawCommandLabels(0, 3);
                        } else {
                            drawCommandLabels(0, 0);
                        }
                    } else {
                        drawCommandLabels(0, 1);
                    }
                }
                if (subState == 1) {
                    if (purchaseState > -1) {
                        // purchaseState picks the text box by range. 0 asks to confirm; 1 and 2
                        // show the in-progress box; 3 shows the failure box; 4 to 14 and 24 to 33
                        // share one success box; 15 has its own box; 16 to 22 have another; 40 to
                        // 48 have a third. Values 23, 34 to 39 and 49 upward draw no box at all.
                        if (purchaseState == 0) {
                            drawTextBox(new String[]{"\u786e\u8ba4\u8d2d\u4e70\uff1f"}, 100, 16, 16, 240, 0);
                        } else if (purchaseState != 1 && purchaseState != 2) {
                            if (purchaseState == 3) {
                                drawTextBox(new String[]{"\u8d2d\u4e70\u5931\u8d25\uff01"}, 120, 16, 16, 240, 0);
                            } else if (purchaseState > 3 && purchaseState < 15 || purchaseState > 23 && purchaseState < 34) {
                                drawTextBox(new String[]{"\u8d2d\u4e70\u5df2\u6210\u529f\uff01"}, 120, 16, 16, 240, 0);
                                if (purchaseState > 23 && purchaseState < 34) {
                                    // The box stays up only while purchaseState is counted up
                                    // here, one step per paint. From 24 it shows for ten frames
                                    // and stops at 34, which draws nothing and is not advanced
                                    // further.
                                    purchaseState++;
                                }
                            } else if (purchaseState == 15) {
                                drawTextBox(new String[]{"\u4fdd\u5b58\u6e38\u620f\u3002"}, 120, 16, 16, 240, 0);
                            } else if (purchaseState < 23) {
                                drawTextBox(new String[]{"\u4fdd\u5b58\u6210\u529f\u3002"}, 120, 16, 16, 240, 0);
                                // The same timer for the 16 to 22 range. Entering at 16 keeps the
                                // box up for seven frames, until purchaseState reaches 23, which
                                // matches no branch.
                                purchaseState++;
                            } else if (purchaseState > 39 && purchaseState < 49) {
                                drawTextBox(new String[]{"\u606d\u559c\u60a8\u83b7\u5f97\u795e\u5175\u5229\u5668"}, 120, 16,
                                        16, 240, 0);
                                if (purchaseState > 39 && purchaseState < 49) {
                                    // Counts 40 up to 49, which keeps this box up for nine frames
                                    // before it disappears.
                                    purchaseState++;
                                }
                            }
                        } else {
                            drawTextBox(new String[]{"\u8d2d\u4e70\u4e2d..."}, 120, 16, 16, 240, 0);
                        }
                    }
                }
                break;

            case -93:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                // A unit below splitIndex gets its own icon and panel. Any other unit shows the
                // panel of its target, unitInfo[currentUnit][2], but only if that target is itself
                // below splitIndex. The break inside the branch leaves the whole switch.
                if (currentUnit < splitIndex) {
                    // Type 1 icons are drawn 7 pixels further left than the others.
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                    break;
                }
                if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                break;

            case -92:
                surface.setColor(8938299);
                surface.fillRect(34, 60, 172, 202);
                drawShortFrames(surface, boardImage, boardFrames, boardParts, 2, 120, 160, 0);
                drawDigits(surface, 115, 71, String.valueOf(gold));
                switch (subState) {
                    case 0:
                        for (int i = 0; i < cells.length; i++) {
                            drawShortFrames(surface, boardImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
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
                                    drawShortFrames(surface, boardImage, boardFrames, boardParts, 4, cells[i][2], cells[i][3], 0);
                                }
                                // Cells are drawn raised by betIndex pixels.
                                drawShortFrames(surface, boardImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3] - betIndex, 0);
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < cells.length; i++) {
                            drawShortFrames(surface, boardImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
                        }
                        break;
                    case 3:
                        for (int i = 0; i < cells.length; i++) {
                            drawShortFrames(surface, boardImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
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
                                drawShortFrames(surface, boardImage, boardFrames, boardParts, 4, cells[i][2], cells[i][3], 0);
                            }
                            // The cell at bonusCoins is left out here, so only its highlight
                            // shows.
                            if (i != bonusCoins) {
                                drawShortFrames(surface, boardImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
                            }
                        }
                        break;
                    case 6:
                        for (int i = 0; i < cells.length; i++) {
                            drawShortFrames(surface, boardImage, boardFrames, boardParts, 3, cells[i][2], cells[i][3], 0);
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
                drawShortFrames(surface, boardImage, boardFrames, boardParts, 0, 120 - bonusCoins, 160, 0);
                // Row 0 of racerFrameTable has eight frames and the other rows have two. Each
                // count must stay below the length of the row its counter selects.
                drawShortFrames(surface, racerImage, frameIndex2, frameData, racerFrameTable[counterB][countA], bonusA + 41 - bonusCoins, 142, 0);
                drawShortFrames(surface, racerImage, frameIndex2, frameData, racerFrameTable[counterD][countB], bonusB + 41 - bonusCoins, 198, 0);
                drawShortFrames(surface, racerImage, frameIndex2, frameData, racerFrameTable[counterF][countC], bonusC + 41 - bonusCoins, 248, 0);
                // 31 tiles of 16 pixels make a 496-pixel strip, wider than the 240-pixel screen,
                // to cover the scrolled range.
                for (int i = 0; i < 31; i++) {
                    drawShortFrames(surface, boardImage, boardFrames, boardParts, 6, i * 16 + 4 - bonusCoins, 98, 0);
                }
                drawShortFrames(surface, boardImage, boardFrames, boardParts, 5, 160 - bonusCoins, 65, 0);
                drawShortFrames(surface, boardImage, boardFrames, boardParts, 5, 1 - bonusCoins, 52, 0);
                drawShortFrames(surface, boardImage, boardFrames, boardParts, 5, 300 - bonusCoins, 10, 0);

                short[][] coo = {{72, 68}, {51, 88}, {107, 83}, {130, 66}, {281, 90}};
                // coo holds five positions, so activeSlots may have at most five entries.
                for (int i = 0; i < activeSlots.length; i++) {
                    game.drawItemIcon(game.actors[activeSlots[i]][2],
                            SpriteData.cacheC[game.actors[activeSlots[i]][2]][Math.abs(game.actors[activeSlots[i]][7])][SpriteData.tableD[0][activeSlots[i]][0]][0],
                            coo[i][0] - bonusCoins, coo[i][1], SpriteData.tableD[0][activeSlots[i]][2]);
                }

                surface.fillRect(44, 268, 152, 36);
                drawShortFrames(surface, boardImage, boardFrames, boardParts, 1, 120, 208, 0);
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
                        surface.drawImage(bgImage, betIndex * 50 + 60, 296, 36);
                        break;
                    case 2:
                        surface.drawImage(bgImage, betIndex * 50 + 60, 296, 36);
                        if (delay == 0) {
                            drawButton(30, 120 + 18, 180, 24);
                            surface.drawImage(bgImage, 54, 157, 36);
                            surface.setColor(0);
                            // The amount grows by 100 per row: row 0 shows 100 and row 4 shows
                            // 500.
                            surface.drawString("" + (selectedRow * 100 + 100), 120 + 14, 120 + 22, 17);
                            drawIcons(1, 89, 144, 182, 144);
                        }
                        break;
                    case 3:
                        surface.drawImage(bgImage, betIndex * 50 + 60, 296, 36);
                        drawButton(48, 120, 144, 24);
                        surface.setColor(0);
                        surface.drawString("\u786e\u5b9a\u5417\uff1f", 120, 123, 17);
                        drawPortraits(0);
                        break;
                    case 4:
                        surface.drawImage(bgImage, betIndex * 50 + 60, 296, 36);
                        drawOutlinedLabel("" + frameCounter, 120, 130, 150624, 62975, 1);
                        break;
                    case 5:
                    case 6:
                        surface.drawImage(bgImage, betIndex * 50 + 60, 296, 36);
                        break;
                    case 7:
                        if (delay == 0) {
                            drawButton(28, 120, 184, 24);
                            surface.setColor(0);
                            surface.drawString("\u7ee7\u7eed\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                            drawPortraits(0);
                        }
                        surface.drawImage(bgImage, betIndex * 50 + 60, 296, 36);
                        break;
                    default:
                        break;
                }
                break;
            }

            case -89:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                surface.drawImage(game.icons[iconIndex[unitInfo[0][0]]], 6, 316, 36);
                drawDetailPanel(0);
                drawUnitEffects();
                drawShortFrames(surface, effectImage, effectFrames, effectParts, frameCounter, unitPositions[0][0], unitPositions[0][1], 0);
                break;

            case -88:
                drawBattleInfo();
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 12, 148, choiceCount * 19 + 184, 0);
                drawLabels(game.partySlots[game.partyIndex]);
                break;

            case -87:
                drawBackground();
                drawBattleFrame();
                drawDamageEffects();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                if (currentUnit < splitIndex) {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                } else if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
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
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                if (currentUnit < splitIndex) {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                } else if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                drawUnitEffects();
                if (delayActive) {
                    drawDelayEffect();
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
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                if (currentUnit < splitIndex) {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                    break;
                }
                if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                break;

            case -82: {
                String[] title = {"\u953b\u9020\u6b66\u5668", "\u953b\u9020\u9632\u5177"};
                game.paintMap(surface);
                surface.setColor(10799585);
                surface.fillRect(30, 58, 180, 194);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 18, 120, 160, 0);
                surface.setColor(0);
                surface.drawString(title[controlMode], 120, 64, 17);
                drawAbilityRows(controlMode, 114, 86, columns, scrollTop, selectedRow, forgeLists);
                drawIcons(0, 120, 78, 120, 156);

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
                        for (int i = 0; i < game.partySlots.length; i++) {
                            // A party slot value of 2 is rewritten to 0 in game.partySlots itself,
                            // not just for this drawing. slotReset records that the rewrite
                            // happened. This keeps the memberImages and unitStats lookups below on
                            // index 0 for that slot.
                            if (game.partySlots[i] == 2) {
                                game.partySlots[i] = 0;
                                slotReset = true;
                            }

                            // Rows are 86 pixels apart, so two party members occupy y 104 and 190.
                            surface.drawImage(memberImages[game.partySlots[i]], 68, i * 86 + 104, 17);
                            surface.setColor(0);
                            surface.drawString("\u653b :", 94, i * 86 + 107, 20);
                            surface.drawString("\u9632 :", 94, i * 86 + 127, 20);
                            drawDigits(surface, 130, i * 86 + 114 - 3, String.valueOf(unitStats[game.partySlots[i]][4]));
                            drawDigits(surface, 130, i * 86 + 134 - 3, String.valueOf(unitStats[game.partySlots[i]][5]));
                            // Forged ids 21 to 30 are always compared on stat column 1 against
                            // equipment slot 2, whatever controlMode is. Other ids compare column
                            // controlMode against slot controlMode. An empty slot (0) shows the
                            // whole new stat as a gain.
                            if (forgeLists[controlMode][selectedRow] >= 21 && forgeLists[controlMode][selectedRow] <= 30) {
                                if (equipSlots[game.partySlots[i]][2] == 0) {
                                    // Style 1 draws a gain and style 0 a loss. Equal stats draw
                                    // three dashes instead of a number.
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[forgeLists[controlMode][selectedRow]][1]), 1, 0);
                                } else if (equipStats[forgeLists[controlMode][selectedRow]][1] > equipStats[equipSlots[game.partySlots[i]][2]][1]) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[forgeLists[controlMode][selectedRow]][1] - equipStats[equipSlots[game.partySlots[i]][2]][1]), 1, 0);
                                } else if (equipStats[forgeLists[controlMode][selectedRow]][1] < equipStats[equipSlots[game.partySlots[i]][2]][1]) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[equipSlots[game.partySlots[i]][2]][1] - equipStats[forgeLists[controlMode][selectedRow]][1]), 0, 0);
                                } else {
                                    surface.drawString("---", 160, i * 86 + 130 - 4, 20);
                                }
                            } else if (controlMode == 0) {
                                if (equipSlots[game.partySlots[i]][controlMode] == 0) {
                                    drawNumbers(surface, 160, i * 86 + 114 - 4, String.valueOf(equipStats[forgeLists[controlMode][selectedRow]][0]), 1, 0);
                                } else if (equipStats[forgeLists[controlMode][selectedRow]][0] > equipStats[equipSlots[game.partySlots[i]][controlMode]][0]) {
                                    drawNumbers(surface, 160, i * 86 + 114 - 4, String.valueOf(equipStats[forgeLists[controlMode][selectedRow]][0] - equipStats[equipSlots[game.partySlots[i]][controlMode]][0]), 1, 0);
                                } else if (equipStats[forgeLists[controlMode][selectedRow]][0] < equipStats[equipSlots[game.partySlots[i]][controlMode]][0]) {
                                    drawNumbers(surface, 160, i * 86 + 114 - 4, String.valueOf(equipStats[equipSlots[game.partySlots[i]][controlMode]][0] - equipStats[forgeLists[controlMode][selectedRow]][0]), 0, 0);
                                } else {
                                    surface.drawString("---", 160, i * 86 + 108 - 4, 20);
                                }
                            } else if (controlMode == 1) {
                                if (equipSlots[game.partySlots[i]][controlMode] == 0) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[forgeLists[controlMode][selectedRow]][1]), 1, 0);
                                } else if (equipStats[forgeLists[controlMode][selectedRow]][1] > equipStats[equipSlots[game.partySlots[i]][controlMode]][1]) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[forgeLists[controlMode][selectedRow]][1] - equipStats[equipSlots[game.partySlots[i]][controlMode]][1]), 1, 0);
                                } else if (equipStats[forgeLists[controlMode][selectedRow]][1] < equipStats[equipSlots[game.partySlots[i]][controlMode]][1]) {
                                    drawNumbers(surface, 160, i * 86 + 134 - 4, String.valueOf(equipStats[equipSlots[game.partySlots[i]][controlMode]][1] - equipStats[forgeLists[controlMode][selectedRow]][1]), 0, 0);
                                } else {
                                    surface.drawString("---", 160, i * 86 + 128 - 4, 20);
                                }
                            }
                        }

                        drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 7, 118, choiceCount * 84 + 128, 0);
                        break;
                    case 4:
                        drawButton(30, 120, 180, 22);
                        surface.setColor(0);
                        surface.drawString("\u88c5\u5907\u6210\u529f", 120, 126 - 5, 17);
                        break;
                    case 11:
                        String[] s = new String[2];
                        s[0] = "\u82b1\u8d39" + cost + "\u91d1\u76f4\u63a5\u6253\u9020";
                        s[1] = "\u786e\u5b9a\u5417\uff1f";
                        drawTextBox(s, 100, 16, 16, 240, 0);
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
                drawItemList(itemLists, 3, 98, 86, columns, scrollTop, selectedRow, magicNames, "\u6ca1\u6709\u6cd5\u672f\u53ef\u4f7f\u7528");
                surface.setColor(0);
                if (magicMode == 0) {
                    // In magic mode 0 the title indexes unitInfo with activeUnit. activeUnit
                    // starts at -1, so it must be set to a real unit before this state is shown.
                    surface.drawString(game.dialogLabels[unitInfo[activeUnit][0]] + "\u7684\u6cd5\u672f", 120, 48 + 8, 17);
                } else {
                    surface.drawString(game.dialogLabels[game.partySlots[game.partyIndex]] + "\u7684\u6cd5\u672f", 120, 48 + 8, 17);
                }

                if (itemLists[3].size() > 0) {
                    drawIcons(0, 120, 76, 120, 156);
                    game.dialog.draw(surface);
                }
                if (magicMode == 1) {
                    switch (subState) {
                        case 1:
                            surface.setColor(10799585);
                            surface.fillRect(34, 80, 172, 174);
                            drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 20, 120, 160, 0);
                            for (int i = 0; i < game.partySlots.length; i++) {
                                if (game.partySlots[i] == 2) {
                                    game.partySlots[i] = 0;
                                    slotReset = true;
                                }
                                surface.drawImage(memberImages[game.partySlots[i]], 68, i * 86 + 50 + 54, 17);
                                drawGauge(96, i * 86 + 50 + 70, unitStats[game.partySlots[i]][0], unitStats[game.partySlots[i]][1], 0, 46);
                                drawGauge(96, i * 86 + 50 + 86, unitStats[game.partySlots[i]][2], unitStats[game.partySlots[i]][3], 1, 46);
                                drawDigits(surface, 100, i * 86 + 50 + 61, String.valueOf(unitStats[game.partySlots[i]][0]) + "/" + String.valueOf(unitStats[game.partySlots[i]][1]));
                                drawDigits(surface, 100, i * 86 + 50 + 76, String.valueOf(unitStats[game.partySlots[i]][2]) + "/" + String.valueOf(unitStats[game.partySlots[i]][3]));
                            }

                            // Action 2 marks only the chosen row. Action 8 marks every party row.
                            // Other actions draw no marker.
                            if (actionCode == 2) {
                                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 7, 118, choiceCount * 86 + 50 + 78, 0);
                            } else if (actionCode == 8) {
                                for (int i = 0; i < game.partySlots.length; i++) {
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
                drawIcons(1, 54, 55, 186, 55);
                drawOutlinedLabel("\u6309 \u786e\u5b9a \u952e\u7ffb\u9875", 120, 235, 150624, 62975, 1);
                drawPortraits(2);
                switch (questTab) {
                    case 0:
                        surface.setColor(0);
                        surface.drawString("\u4e3b\u7ebf\u4efb\u52a1", 120, 54, 17);
                        drawItemList(itemLists, 6, 120, 80, columns, scrollTop, selectedRow, itemNames, "\u6ca1\u6709\u4e3b\u7ebf\u4efb\u52a1");
                        if (itemLists[6].size() > 1) {
                            drawIcons(0, 120, 70, 120, 130);
                        }
                        if (itemLists[6].size() > 0) {
                            if (((int[]) itemLists[6].elementAt(selectedRow))[1] < 2) {
                                game.dialog.draw(surface);
                            } else if (((int[]) itemLists[6].elementAt(selectedRow))[1] > 1) {
                                surface.drawString("\u6b64\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", 120, 160, 17);
                            }
                        }
                        break;
                    case 1:
                        surface.setColor(0);
                        surface.drawString("\u652f\u7ebf\u4efb\u52a1", 120, 54, 17);
                        drawItemList(itemLists, 5, 120, 80, columns, scrollTop, selectedRow, itemNames, "\u6ca1\u6709\u5206\u652f\u4efb\u52a1");
                        if (itemLists[5].size() > 1) {
                            drawIcons(0, 120, 70, 120, 130);
                        }
                        if (itemLists[5].size() > 0) {
                            if (((int[]) itemLists[5].elementAt(selectedRow))[1] == 1) {
                                game.dialog.draw(surface);
                            } else if (((int[]) itemLists[5].elementAt(selectedRow))[1] > 1) {
                                surface.drawString("\u6b64\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", 120, 160, 17);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Slide the message panel into place, then count its timer down.
                int currentX = game.panelOrigins[1][0];
                int currentY = game.panelOrigins[1][1];
                // A timer above 20 makes the loop run zero times, so the panel is drawn at its
                // origin. Timers 10 down to 0 index game.panelImages directly, and the slide uses
                // entry 10, so that array needs at least 11 images.
                if (game.messageTimer > 10) {
                    // Each frame spent in the slide adds up to six shrinking steps, then one-pixel
                    // steps. Timer 14 gives six steps: x moves +32+26+20+14+8+2 = +102 and y moves
                    // -(35+29+23+17+11+5) = -120. Timer 11 adds three unit steps and reaches +105,
                    // -123. That equals the fixed offset used once the timer is 10 or less, so the
                    // panel does not jump when it switches images.
                    for (int step = 0; step < 20 - game.messageTimer; step++) {
                        if (step < 6) {
                            currentX += 32 - step * 6;
                            currentY -= 35 - step * 6;
                        } else {
                            currentX++;
                            currentY--;
                        }
                    }

                    surface.drawImage(game.panelImages[10], currentX, currentY, 0);
                } else if (game.messageTimer > -1 && game.messageTimer <= 10) {
                    surface.drawImage(game.panelImages[game.messageTimer], game.panelOrigins[1][0] + 105, game.panelOrigins[1][1] - 123, 0);
                }
                if (game.messageTimer > -1) {
                    // The timer stops at -1. From then on neither branch draws, so the panel is
                    // hidden until something outside paint sets the timer again.
                    game.messageTimer--;
                }
                break;
            }

            case -76:
                surface.setColor(10799585);
                surface.fillRect(40, 50, 160, 190);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 2, 120, 160, 0);
                drawIcons(1, 54, 59, 186, 59);
                if (bagTab == 0) {
                    surface.setColor(0);
                    surface.drawString("\u9053  \u5177", 120, 47 + 6, 17);
                    drawItemList(itemLists, 0, 120, 86, columns, scrollTop, selectedRow, itemNames2[bagTab], "\u6ca1\u6709\u4efb\u4f55\u9053\u5177");
                } else if (bagTab == 1) {
                    surface.setColor(0);
                    surface.drawString("\u6750   \u6599", 120, 47 + 6, 17);
                    drawItemList(itemLists, 1, 120, 86, columns, scrollTop, selectedRow, itemNames2[bagTab], "\u6ca1\u6709\u4efb\u4f55\u6750\u6599");
                }

                if (itemLists[bagTab].size() > 1) {
                    drawIcons(0, 120, 76, 120, 156);
                }
                if (itemLists[bagTab].size() > 0) {
                    game.dialog.draw(surface);
                }
                if (confirmState == 1) {
                    switch (subState) {
                        case 1:
                            surface.setColor(10799585);
                            surface.fillRect(34, 80, 172, 174);
                            drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 20, 120, 160, 0);
                            for (int i = 0; i < game.partySlots.length; i++) {
                                if (game.partySlots[i] == 2) {
                                    game.partySlots[i] = 0;
                                    slotReset = true;
                                }

                                surface.drawImage(memberImages[game.partySlots[i]], 68, i * 86 + 50 + 54, 17);
                                drawGauge(96, i * 86 + 50 + 70, unitStats[game.partySlots[i]][0], unitStats[game.partySlots[i]][1], 0, 46);
                                drawGauge(96, i * 86 + 50 + 86, unitStats[game.partySlots[i]][2], unitStats[game.partySlots[i]][3], 1, 46);
                                drawDigits(surface, 100, i * 86 + 50 + 61, String.valueOf(unitStats[game.partySlots[i]][0]) + "/" + String.valueOf(unitStats[game.partySlots[i]][1]));
                                drawDigits(surface, 100, i * 86 + 50 + 76, String.valueOf(unitStats[game.partySlots[i]][2]) + "/" + String.valueOf(unitStats[game.partySlots[i]][3]));
                            }

                            // Actions 0, 1, 2, 4, 5 and 6 mark the chosen row. Actions 3, 7, 10
                            // and 11 mark every party row. Other values draw no marker.
                            if (actionCode == 0 || actionCode == 1 || actionCode == 2 || actionCode == 4 || actionCode == 5 || actionCode == 6) {
                                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 7, 118, choiceCount * 86 + 50 + 78, 0);
                            } else if (actionCode == 3 || actionCode == 7 || actionCode == 10 || actionCode == 11) {
                                for (int i = 0; i < game.partySlots.length; i++) {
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
                surface.drawImage(game.icons[iconIndex[unitInfo[focusedUnit][0]]], 6 - iconShift, 316, 36);
                drawDetailPanel(focusedUnit);
                break;
            }

            case -73:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                if (currentUnit < splitIndex) {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(currentUnit);
                } else if (unitInfo[currentUnit][2] < splitIndex) {
                    int iconShift = unitInfo[unitInfo[currentUnit][2]][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[unitInfo[currentUnit][2]][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(unitInfo[currentUnit][2]);
                }
                drawUnitEffects();
                drawSkillEffect();
                if (delayActive) {
                    drawDelayEffect();
                }
                break;

            case -72: {
                drawBackground();
                drawBattleFrame();
                drawUnitEffects();
                drawImageAt(fingerImage, unitPositions[cursorTile][0] + 10, unitPositions[cursorTile][1] - 40, 17);
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                drawPortraits(2);
                int iconShift = unitInfo[activeUnit][0] == 1 ? 8 : 0;
                surface.drawImage(game.icons[iconIndex[unitInfo[activeUnit][0]]], 6 - iconShift, 316, 36);
                drawDetailPanel(activeUnit);
                drawButton(0, 0, 240, 24);
                surface.setColor(0);
                surface.drawString(nameList[unitInfo[cursorTile][0]] + "  " + unitStats[cursorTile][8] + " \u7ea7", 12, 4, 20);
                drawGauge(136, 16, unitStats[cursorTile][0], unitStats[cursorTile][1], 0, 46);
                drawDigits(surface, 142, 5, String.valueOf(unitStats[cursorTile][0]) + "/" + String.valueOf(unitStats[cursorTile][1]));
                break;
            }

            case -71: {
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                // With several units in levelUpList, the panel follows the listed unit. With a
                // single entry, unit 1 is shown only when there are at least two units below
                // splitIndex and the entry is 1. Otherwise unit 0 is shown.
                int iconShift = levelUpList[choiceCount] == 1 ? 8 : 0;
                surface.drawImage(game.icons[iconIndex[levelUpList[choiceCount]]], 6 - iconShift, 316, 36);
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
                surface.drawImage(game.icons[iconIndex[unitInfo[activeUnit][0]]], 6 - iconShift, 316, 36);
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
                surface.fillRect(0, 0, 240, 320);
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
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                int iconShift = unitInfo[activeUnit][0] == 1 ? 8 : 0;
                surface.drawImage(game.icons[iconIndex[unitInfo[activeUnit][0]]], 6 - iconShift, 316, 36);
                drawDetailPanel(activeUnit);
                break;
            }

            case -51:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                if (subState == 10) {
                    int iconShift = unitInfo[0][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[0][0]]], 6 - iconShift, 316, 36);
                    drawDetailPanel(0);
                } else {
                    int iconShift = unitInfo[currentUnit][0] == 1 ? 7 : 0;
                    surface.drawImage(game.icons[iconIndex[unitInfo[currentUnit][0]]], 6 - iconShift, 316, 36);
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
                    surface.drawString(game.dialogLabels[unitInfo[currentUnit][0]] + "\u4f7f\u7528\u4e86" + itemNames2[0][unitInfo[currentUnit][5]], 120, 90, 17);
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
                    drawButton(0, 86, 240, 25);
                    surface.setColor(0);
                    surface.drawString(game.dialogLabels[unitInfo[currentUnit][0]] + "\u662f\u9632\u5fa1\u72b6\u6001", 120, 90, 17);
                }
                break;

            case -41:
            case 50:
            case 51: {
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                int iconShift = unitInfo[0][0] == 1 ? 8 : 0;
                surface.drawImage(game.icons[iconIndex[unitInfo[0][0]]], 6 - iconShift, 316, 36);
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
                int offsetY = 0;
                // 12 pixels per pass, so 27 passes cover rows 0 to 312 of the 320-pixel height.
                while (rowY < 320) {
                    // Wipe made of 6-pixel stripes. Even stripes grow from x = -240 with width
                    // frameCounter*25 + row*8. Odd stripes slide in from x = 240 + row*8 -
                    // frameCounter*25. Each lower row is 8 pixels ahead on the left and 8 pixels
                    // behind on the right. By frameCounter 20 every stripe spans the full
                    // 240-pixel width: row 0 on the left reaches -240+500 = 260.
                    surface.fillRect(-240, rowY, frameCounter * 25 + offsetY * 8, 6);
                    surface.fillRect(offsetY * 8 + 240 - frameCounter * 25, rowY + 6, 240, 6);
                    rowY += 12;
                    offsetY++;
                }
                break;
            }

            case -26: {
                surface.setColor(10799585);
                surface.fillRect(40, 50, 160, 190);
                drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 2, 120, 160, 0);
                surface.setColor(0);
                surface.drawString("\u88c5  \u5907", 120, 57, 17);
                drawItemList(itemLists, 4, 120, 86, columns, scrollTop, selectedRow, itemNames2[2], "\u6ca1\u6709\u4efb\u4f55\u88c5\u5907");
                if (itemLists[4].size() > 1) {
                    drawIcons(0, 120, 76, 120, 156);
                }

                if (choiceCount != 3) {
                    drawOutlinedLabel("\u9002\u7528\u4e8e", 50, 190, 150624, 62975, 0);
                    drawOutlinedLabel("\u653b\u51fb\u529b", 50, 212, 150624, 62975, 0);
                    drawOutlinedLabel("\u9632\u5fa1\u529b", 50, 232, 150624, 62975, 0);
                }
                // equipOwner picks the row of equipSlots. A party slot value of 0 or 2 maps to
                // owner 0, and any other value maps to owner 1.
                if (game.partySlots[game.partyIndex] != 0 && game.partySlots[game.partyIndex] != 2) {
                    equipOwner = 1;
                } else {
                    equipOwner = 0;
                }

                String[] status1 = {" \u5a9a \u513f ", " \u6768 \u8f76 "};
                // paint rewrites subState from the selected item's equipUsers value: 0, 2 or 4
                // give 0, and 1, 3 or 5 give 1. Any other value leaves subState as it was.
                // subState then indexes status1, which has only two entries, so it must end up 0
                // or 1.
                if (equipUsers[((int[]) itemLists[4].elementAt(selectedRow))[0]] != 0
                        && equipUsers[((int[]) itemLists[4].elementAt(selectedRow))[0]] != 2
                        && equipUsers[((int[]) itemLists[4].elementAt(selectedRow))[0]] != 4) {
                    if (equipUsers[((int[]) itemLists[4].elementAt(selectedRow))[0]] == 1
                            || equipUsers[((int[]) itemLists[4].elementAt(selectedRow))[0]] == 3
                            || equipUsers[((int[]) itemLists[4].elementAt(selectedRow))[0]] == 5) {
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
                        if (equipSlots[equipOwner][choiceCount] != 0) {
                            surface.setColor(0);
                            surface.drawString("------", 127, 189, 36);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 199, 20, 3);
                            drawNumbers(surface, 151, 199, String.valueOf(equipStats[equipSlots[equipOwner][choiceCount]][0]), 0, 0);
                            surface.drawString("------", 127, 233, 36);
                            break;
                        }
                        surface.setColor(0);
                        surface.drawString("------", 127, 189, 36);
                        surface.drawString("------", 127, 213, 36);
                        surface.drawString("------", 127, 233, 36);
                        break;
                    }
                    if (equipSlots[equipOwner][choiceCount] != 0) {
                        surface.setColor(0);
                        surface.drawString(status1[subState], 109, 191, 36);
                        surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 191, 40);
                        // When the worn item is stronger, the difference is drawn with style 0 and
                        // the image drawn through extGraphics. When the new item is stronger,
                        // style 1 and the plain image are used. Equal values show dashes.
                        if (equipStats[equipSlots[equipOwner][choiceCount]][0] > equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0]) {
                            drawNumbers(surface, 151, 199, String.valueOf(equipStats[equipSlots[equipOwner][choiceCount]][0] - equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0]), 0, 0);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 199, 20, 3);
                        } else if (equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0] > equipStats[equipSlots[equipOwner][choiceCount]][0]) {
                            drawNumbers(surface, 151, 199, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0] - equipStats[equipSlots[equipOwner][choiceCount]][0]), 1, 0);
                            surface.drawImage(levelUpImage, 119, 199, 20);
                        } else {
                            surface.drawString("------", 127, 213, 36);
                        }
                        surface.drawString("------", 127, 233, 36);
                        break;
                    }
                    surface.setColor(0);
                    surface.drawString(status1[subState], 109, 189, 36);
                    surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 186, 189, 40);
                    surface.drawImage(levelUpImage, 119, 199, 20);
                    drawNumbers(surface, 151, 199, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][0]), 1, 0);
                    surface.drawString("------", 127, 231, 36);
                    break;
                }
                if (choiceCount == 1) {
                    if (((int[]) itemLists[4].elementAt(selectedRow))[0] == 0) {
                        if (equipSlots[equipOwner][choiceCount] != 0) {
                            surface.setColor(0);
                            surface.drawString("------", 127, 189, 36);
                            surface.drawString("------", 127, 213, 36);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 219, 20, 3);
                            drawNumbers(surface, 151, 219, String.valueOf(equipStats[equipSlots[equipOwner][choiceCount]][1]), 0, 0);
                            break;
                        }
                        surface.setColor(0);
                        surface.drawString("------", 127, 189, 36);
                        surface.drawString("------", 127, 213, 36);
                        surface.drawString("------", 127, 233, 36);
                        break;
                    }
                    if (equipSlots[equipOwner][choiceCount] != 0) {
                        surface.setColor(0);
                        surface.drawString(status1[subState], 109, 191, 36);
                        surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 191, 40);
                        surface.drawString("------", 127, 213, 36);
                        if (equipStats[equipSlots[equipOwner][choiceCount]][1] > equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]) {
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[equipSlots[equipOwner][choiceCount]][1] - equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]), 0, 0);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 217, 20, 3);
                            break;
                        }
                        if (equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1] > equipStats[equipSlots[equipOwner][choiceCount]][1]) {
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1] - equipStats[equipSlots[equipOwner][choiceCount]][1]), 1, 0);
                            surface.drawImage(levelUpImage, 119, 217, 20);
                            break;
                        }
                        surface.drawString("------", 127, 231, 36);
                        break;
                    }
                    surface.setColor(0);
                    surface.drawString(status1[subState], 109, 191, 36);
                    surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 191, 40);
                    surface.drawString("------", 127, 213, 36);
                    surface.drawImage(levelUpImage, 119, 217, 20);
                    drawNumbers(surface, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]), 1, 0);
                    break;
                }
                if (choiceCount == 2) {
                    if (((int[]) itemLists[4].elementAt(selectedRow))[0] == 0) {
                        if (equipSlots[equipOwner][choiceCount] != 0) {
                            surface.setColor(0);
                            surface.drawString("------", 127, 189, 36);
                            surface.drawString("------", 127, 213, 36);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 217, 20, 3);
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[equipSlots[equipOwner][choiceCount]][1]), 0, 0);
                            break;
                        }
                        surface.setColor(0);
                        surface.drawString("------", 127, 189, 36);
                        surface.drawString("------", 127, 213, 36);
                        surface.drawString("------", 127, 233, 36);
                        break;
                    }
                    if (equipSlots[equipOwner][choiceCount] != 0) {
                        surface.setColor(0);
                        surface.drawString(status1[subState], 109, 189, 36);
                        surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 189, 40);
                        surface.drawString("------", 127, 213, 36);
                        if (equipStats[equipSlots[equipOwner][choiceCount]][1] > equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]) {
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[equipSlots[equipOwner][choiceCount]][1] - equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]), 0, 0);
                            GameCore.extGraphics.drawImage(levelUpImage, 117, 217, 20, 3);
                            break;
                        }
                        if (equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1] > equipStats[equipSlots[equipOwner][choiceCount]][1]) {
                            drawNumbers(surface, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1] - equipStats[equipSlots[equipOwner][choiceCount]][1]), 1, 0);
                            surface.drawImage(levelUpImage, 119, 217, 20);
                            break;
                        }
                        surface.drawString("------", 127, 231, 36);
                        break;
                    }
                    surface.setColor(0);
                    surface.drawString(status1[subState], 109, 191, 36);
                    surface.drawString(equipLevels[((int[]) itemLists[4].elementAt(selectedRow))[0]] + " \u7ea7", 181, 191, 40);
                    surface.drawString("------", 127, 213, 36);
                    surface.drawImage(levelUpImage, 119, 217, 20);
                    drawNumbers(surface, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(selectedRow))[0]][1]), 1, 0);
                    break;
                }
                if (choiceCount == 3) {
                    // Slot 3 shows a fixed message only when both the selected item and the worn
                    // slot are 0. Otherwise the dialog is drawn.
                    if (((int[]) itemLists[4].elementAt(selectedRow))[0] == 0 && equipSlots[equipOwner][choiceCount] == 0) {
                        surface.drawString("\u65e0\u9970\u54c1\u53ef\u5378\u8f7d", 120, 200, 17);
                        break;
                    }
                    game.dialog.draw(surface);
                }
                break;
            }

            case -23: {
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                int iconShift = skillUnits[choiceCount] == 1 ? 8 : 0;
                surface.drawImage(game.icons[iconIndex[skillUnits[choiceCount]]], 6 - iconShift, 316, 36);
                // The same panel choice as the level-up screen, driven by skillUnits.
                if (skillUnits.length > 1) {
                    drawDetailPanel(skillUnits[choiceCount]);
                } else if (splitIndex > 1 && skillUnits[choiceCount] == 1) {
                    drawDetailPanel(1);
                } else {
                    drawDetailPanel(0);
                }
                if (subState == 1) {
                    // skillLevels are 1-based: level 1 reads row 0 of skillTable for that unit. A
                    // level of 0 would index -1.
                    for (int i = 0; i < skillTable[skillUnits[choiceCount]][skillLevels[skillUnits[choiceCount]] - 1].length; i++) {
                        // Each pass draws a taller button from the same top edge. With three
                        // skills the heights are 26, 44 and 62, and the last one covers the
                        // earlier ones. The text rows below then sit 18 pixels apart from y 73.
                        drawButton(60, 70, 120, i * 18 + 26);
                    }
                    for (int i = 0; i < skillTable[skillUnits[choiceCount]][skillLevels[skillUnits[choiceCount]] - 1].length; i++) {
                        surface.setColor(0);
                        surface.drawString(magicNames[skillTable[skillUnits[choiceCount]][skillLevels[skillUnits[choiceCount]] - 1][i][0]], 70, i * 18 + 73, 20);
                        surface.drawString(skillTable[skillUnits[choiceCount]][skillLevels[skillUnits[choiceCount]] - 1][i][1] + " \u7ea7", 144, i * 18 + 73, 20);
                    }
                }
                break;
            }

            case -22:
                if (subState == 1 && subState == 1) {
                    // Same skill list as the -23 screen, drawn without the battle background.
                    for (int i = 0; i < skillTable[skillUnits[choiceCount]][skillLevels[skillUnits[choiceCount]] - 1].length; i++) {
                        drawButton(60, 70, 120, i * 18 + 26);
                    }
                    for (int i = 0; i < skillTable[skillUnits[choiceCount]][skillLevels[skillUnits[choiceCount]] - 1].length; i++) {
                        surface.setColor(0);
                        surface.drawString(magicNames[skillTable[skillUnits[choiceCount]][skillLevels[skillUnits[choiceCount]] - 1][i][0]], 70, i * 18 + 73, 20);
                        surface.drawString(skillTable[skillUnits[choiceCount]][skillLevels[skillUnits[choiceCount]] - 1][i][1] + " \u7ea7", 144, i * 18 + 73, 20);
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
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                break;

            case -11:
                // The overlay is filled at most four times. paint itself advances frameCounter, so
                // the count is of frames painted, not of updates.
                if (frameCounter < 4) {
                    GameCore.extGraphics.setARGBColor(1345532723);
                    surface.fillRect(0, 0, 240, 320);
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
                        surface.drawImage(game.icons[iconIndex[unitInfo[activeUnit][0]]], 6, 316, 36);
                        drawDetailPanel(activeUnit);
                        break;
                    case 0:
                        drawOrbit();
                        drawBattle();
                        surface.drawImage(game.icons[iconIndex[unitInfo[activeUnit][0]]], 6, 316, 36);
                        drawDetailPanel(activeUnit);
                        break;
                    case 1:
                        drawOrbit();
                        drawBattle();
                        drawDetailPanel(activeUnit);
                        drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 6, 120, 160, 0);
                        game.dialog.draw(surface);
                        break;
                    case 2:
                        drawImageAt(fingerImage, unitPositions[cursorTile][0] + 10, unitPositions[cursorTile][1] - 40, 17);
                        drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                        surface.drawImage(game.icons[iconIndex[unitInfo[activeUnit][0]]], 6, 316, 36);
                        drawDetailPanel(activeUnit);
                        drawButton(0, 0, 240, 24);
                        surface.setColor(0);
                        surface.drawString(nameList[unitInfo[cursorTile][0]] + "  " + unitStats[cursorTile][8] + " \u7ea7", 12, 2, 20);
                        drawGauge(112, 16, unitStats[cursorTile][0], unitStats[cursorTile][1], 0, 46);
                        drawDigits(surface, 116, 5, String.valueOf(unitStats[cursorTile][0]) + "/" + String.valueOf(unitStats[cursorTile][1]));
                        break;
                    case 3:
                        drawImageAt(fingerImage, unitPositions[cursorTile][0] + 10, unitPositions[cursorTile][1] - 40, 17);
                        drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                        surface.drawImage(game.icons[iconIndex[unitInfo[activeUnit][0]]], 6, 316, 36);
                        drawDetailPanel(activeUnit);
                        drawButton(0, 0, 240, 24);
                        surface.setColor(0);
                        surface.drawString(nameList[unitInfo[cursorTile][0]] + "  " + unitStats[cursorTile][8] + " \u7ea7", 12, 2, 20);
                        drawGauge(112, 16, unitStats[cursorTile][0], unitStats[cursorTile][1], 0, 46);
                        drawDigits(surface, 116, 5, String.valueOf(unitStats[cursorTile][0]) + "/" + String.valueOf(unitStats[cursorTile][1]));
                        drawShortFrames(surface, cursorImage, cursorMeta, cursorFrames, 6, 120, 80, 0);
                        // Only the dialog is moved 3 pixels down. The translate is reversed right
                        // after, so later drawing is unaffected.
                        surface.translate(0, 3);
                        game.dialog.draw(surface);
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
                game.dialog.draw(surface);
                break;

            case 25: {
                game.paintMap(surface);
                drawBoxes(mapOffsetX, mapOffsetY);
                // blink flips on every paint, so the marker is shown on every other frame.
                game.blink = !game.blink;
                if (game.blink) {
                    // The marker is placed at the location's stored point plus 25, 30 and the
                    // current map offset.
                    surface.drawImage(markerImage, mapMarkers[game.locationIndex][0] + 25 + mapOffsetX, mapMarkers[game.locationIndex][1] + 30 + mapOffsetY, 20);
                }
                drawPortraits(2);
                int currentX = game.panelOrigins[2][0];
                int currentY = game.panelOrigins[2][1];
                if (game.messageTimer > 10) {
                    // Same slide with a y step of 25 - step*4. Six steps give x +102, y -90, and
                    // three unit steps bring it to +105, -93, matching the offsets used below.
                    for (int step = 0; step < 20 - game.messageTimer; step++) {
                        if (step < 6) {
                            currentX += 32 - step * 6;
                            currentY -= 25 - step * 4;
                        } else {
                            currentX++;
                            currentY--;
                        }
                    }
                    surface.drawImage(game.panelImages[10], currentX, currentY, 0);
                } else if (game.messageTimer > -1 && game.messageTimer <= 10) {
                    surface.drawImage(game.panelImages[game.messageTimer], game.panelOrigins[2][0] + 105, game.panelOrigins[2][1] - 93, 0);
                }
                if (game.messageTimer > -1) {
                    game.messageTimer--;
                }
                break;
            }

            case 40:
                drawBackground();
                drawBattleFrame();
                drawShortFrames(surface, actorImage, actorBodyMap, battleTileData, actionTable[animPhase][animFrame], 120, 160, 0);
                drawUnitEffects();
                drawEffect(240, 80, 30);
                break;

            case 98:
                surface.setColor(0);
                surface.fillRect(0, 0, 240, 320);
                drawButton(0, 160, 240, 25);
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
                drawMainMenu();
                if (cursor == 3) {
                    drawPortraits(2);
                } else {
                    drawPortraits(0);
                }
                int currentX = game.panelOrigins[0][0];
                int currentY = game.panelOrigins[0][1];
                if (game.messageTimer > 10) {
                    // Here y shrinks by 44 - step*8. Six steps give -(44+36+28+20+12+4) = -144,
                    // plus three gives -147, matching the fixed offset below. x ends at +105 as in
                    // the other panels.
                    for (int step = 0; step < 20 - game.messageTimer; step++) {
                        if (step < 6) {
                            currentX += 32 - step * 6;
                            currentY -= 44 - step * 8;
                        } else {
                            currentX++;
                            currentY--;
                        }
                    }
                    surface.drawImage(game.panelImages[10], currentX, currentY, 0);
                } else if (game.messageTimer > -1 && game.messageTimer <= 10) {
                    surface.drawImage(game.panelImages[game.messageTimer], game.panelOrigins[0][0] + 105, game.panelOrigins[0][1] - 147, 0);
                }
                if (game.messageTimer > -1) {
                    game.messageTimer--;
                }
                break;
            }

            case 111: {
                game.paintMap(surface);
                drawBattleInfo();
                drawLabels(game.partySlots[game.partyIndex]);
                drawPortraits(0);
                int currentX = game.panelOrigins[3][0];
                int currentY = game.panelOrigins[3][1];
                if (game.messageTimer > 10) {
                    // This panel slides left instead: x falls by 102 then 3, reaching -105, and y
                    // reaches -123. Both match the fixed offsets used below.
                    for (int step = 0; step < 20 - game.messageTimer; step++) {
                        if (step < 6) {
                            currentX -= 32 - step * 6;
                            currentY -= 35 - step * 6;
                        } else {
                            currentX--;
                            currentY--;
                        }
                    }
                    surface.drawImage(game.panelImages[10], currentX, currentY, 0);
                } else if (game.messageTimer > -1 && game.messageTimer <= 10) {
                    surface.drawImage(game.panelImages[game.messageTimer], game.panelOrigins[3][0] - 105, game.panelOrigins[3][1] - 123, 0);
                }
                if (game.messageTimer > -1) {
                    game.messageTimer--;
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
            drawPendingImage();
        }

        canvas.scanCount = 9997;
        // The info overlay is drawn last of all, above the pending image.
        if (infoMode != 0) {
            drawInfo();
        }

        canvas.scanCount = 9998;
    }
}
