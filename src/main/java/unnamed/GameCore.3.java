package unnamed;

import java.util.Vector;

/**
 * Main game controller - runs the game screens and their key handling
 */
public class GameCore extends BaseScreen implements Drawable, Touchable {

    // Host holding the map, the party and the dialog box
    MidletHost game;

    /**
     * Pulsing / blinking effect counter
     */
    byte effectPhase;

    // Position in the level-up list while the level-up messages are shown
    byte actorIndex;

    byte cursor; // Which row is highlighted (menu cursor)

    short frameCounter; // Used for animation timing

    String[] menuItems; // Current menu option list

    /**
     * Counted down elsewhere. Compare waitCounter in the key handler.
     */
    byte delay; // While above zero, keys only wait for the delay to end

    // Last key code received
    public int keyCode;

    // Battle action slots for each unit
    byte[][] unitInfo;

    // Silver earned from battle
    int silverReward;

    short[][] frameIndex2;

    short[][][] frameData;

    String[] itemNames;
    String[] hintNames;

    // Crafting recipes: [item][0 = material ids, 1 = amounts][material]
    byte[][][] abilityData;

    // Craftable item ids per list
    byte[][] craftItems;

    // Item prices [tab][item]
    int[][] itemPrices;

    // Target type of each spell
    byte[] skillTargetTypes;

    // Mana cost per spell and spell level
    short[][] damageTable;

    // Healing percentage per spell and spell level
    short[][] bonusTable;

    String[][] drawTexts;

    short[][][] statsRects;

    short[][] statsColumns;

    // Equipment class of each item
    byte[] equipClasses;

    // Level needed to equip each item
    byte[] equipLevels;

    com.a.a.bi.p bgImage;

    short[][][] statsPositions;
    short[][][] statsSizes;

    private int[][] cells;

    // Offer texts shown in the offer screen
    String[][] offerTexts;

    byte chosenOffer;

    /**
     * Current game state - controlled by the state machine
     */
    byte state = 1;

    byte subState = 0;
    byte firstRun = 0;

    // Current gold amount
    int gold = 0;

    byte exitChoice = -1;

    com.a.a.bi.p levelUpImage = null;

    // Inventory lists, each entry is {item id, count}
    Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>()};

    byte columns = 4;
    byte levelCap = 30;
    boolean finished = false;
    byte keyState = 0;
    byte lastTab = 0;
    boolean leadHidden = false;
    byte animPhase = 0;
    byte animFrame = 0;
    byte mode = 0;
    com.a.a.bi.p miniGameExtraImage = null;
    byte splitIndex = 0;
    /**
     * Ally whose action is being chosen. It only moves forward during a round.
     */
    byte activeUnit = -1;
    byte focusedUnit = 0;
    /**
     * Enemy row under the target cursor. It starts at splitIndex, the first enemy row.
     */
    byte cursorTile = 0;
    com.a.a.bi.p[] pointerImages = null;
    int scrollTop = 0;
    int selectedRow = 0;
    byte dirIndex = 0;
    private byte effectFrameMax = 0;
    byte waitCounter = 0;
    byte dialogIndex = 0;
    byte introStage = 0;
    byte equipFlag = 0;
    boolean leadHiddenInMenu = false;
    /**
     * Two entries, so party id 2 shares slot 0 whenever its level is read.
     */
    byte[] levels = {1, 1};
    /**
     * Per unit row: [0] current HP, [1] maximum HP, [2] current mana, [3] maximum mana, [8] level.
     * Allies fill rows 0 to splitIndex - 1 and enemies follow.
     */
    int[][] unitStats = null;
    byte[] levelUpList = null;
    byte[] newSkillList = null;
    byte magicMode = 0;
    byte actionCode = 0;
    /**
     * Spell level per [party id][spell]. A value of n selects column n - 1 of damageTable and
     * bonusTable.
     */
    short[][] currentState = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    com.a.a.bi.p miniGameImage = null;
    byte storyTab = 0;
    byte controlMode = 0;
    byte confirmState = 0;
    byte canEquip = 1;
    byte bagTab = 0;
    byte choice = 0;
    short[][][] battleActions = null;
    int choiceCount = 0;
    /**
     * Row 0 is used by party ids 0 and 2, and row 1 by id 1. An entry of 0 means the slot is
     * empty.
     */
    short[][] equipSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Bonus from items 32 and 33. Column 0 or 1 holds the value for each equipment row, and column
     * 2 mirrors column 0.
     */
    short[][] equipBonus = {{1, 1, 1}, {1, 1, 1}};
    int scrollX = 0;
    int scrollY = 0;
    /**
     * Per dog: {stat, stat}, reset to {10, 1} before each race.
     */
    byte[][] dogStats = {{10, 1}, {10, 1}, {10, 1}};
    short firstDogPos = 0;
    short secondDogPos = 0;
    short thirdDogPos = 0;
    byte betIndex = 0;
    byte firstDogStep = 0;
    byte firstDogSpeed = 0;
    byte secondDogStep = 0;
    byte secondDogSpeed = 0;
    byte thirdDogStep = 0;
    byte thirdDogSpeed = 0;
    short pickIndex = 0;
    private byte hits;
    private byte rounds;
    private byte gridColumn;

    int cost;

    byte fromMainMenu;
    byte savedSubState;
    byte savedState;
    byte savedRow;
    byte savedScrollTop;
    int offerPage;
    byte itemCount;

    boolean alertFlag;
    boolean alarm;

    byte actionFlag;
    byte[] purchaseFlags;
    private short energy;
    boolean finished2;

    GameCanvas canvas;

    /**
     * Key press - triggered when the user presses a button
     * @param keyCode 按键的keyCode
     */
    public void onKeyPressed(int keyCode) {
        // Routes one key press by the current state. The help close key and a pending delay are
        // handled first, and either one ends the call.
        int start = 0;
        keyState = 1;
        this.keyCode = keyCode;


        // Key 5 closes the help screen
        if (state == 98 && keyCode == 53) {
            state = canvas.returnState;
            game.paintMap(graphics);
            canvas.saveGame();

            if (canvas.returnState != 110) {
                // The help screen closes the same way as the options menu, except when it returns
                // to state 110, the options menu itself. In that case the music is not restarted.
                if (canvas.saveData.volume == 0) {
                    canvas.saveGame();
                } else {
                    canvas.loading = true;
                    canvas.dataReady = true;
                    canvas.loadSlot(game.musicNames[game.musicIndex], true);
                }
            }
            clearRunFlag();
            return;
        }

        // If delay is active, only handle that (waiting state)
        if (delay > 0) {
            // While a delay is running, each key press is swallowed. Only once waitCounter has
            // reached 10 does a key clear the delay. The alarm is raised here only if alertFlag is
            // set and purchaseFlags[8] is not 8.
            if (waitCounter == 10) {
                delay = 0;
                waitCounter = 0;
                if (alertFlag && purchaseFlags[8] != 8) alarm = true;

                clearRunFlag();
            }
            return;
        }

        // Main state machine dispatch - jump to the right state handler
        keySwitch:
        switch (state) {
            case -126: // Pay 500 silver to restore HP and MP
                clearRunFlag();
                if (isSpecialType()) {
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
                                refreshRects(0,0);
                            } else {
                                subState = 2;
                            }
                            game.paintMap(graphics);
                            break;
                        case 1:
                            resetEffects();
                            effectPhase = 0;
                            frameCounter = 0;
                            subState = 0;
                            game.tickRate = 30;
                            break;

                        case 2:
                            initShop(state, 0, selectedRow, scrollTop, 0, 1, 3, 160, 6);
                            break;
                    }
                    break;
                }
                // ESC key pressed
                if (keyCode == -7 && subState == 0) {
                    resetEffects();
                    effectPhase = 0;
                    frameCounter = 0;
                    subState = 0;
                    // Closing from here clears the host menu flag only when the lead is not party
                    // id 2 and the selected member is not the first.
                    if (game.party[0] != 2 && game.partyIndex != 0) game.menuFlag = 0;
                }
                break;
            case -121: // Shop: buy items

                if (isSpecialType()) {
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
                if (keyCode == -7) {
                    clearRunFlag();
                    switch (subState) {
                        case 0:
                            // Leave the shop
                            if (canEquip == 1) {
                                setupMode();
                                game.paintMap(graphics);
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
                if (keyCode == -1) {
                    if (subState == 0) {
                        clearRunFlag();
                        prevItem(mode);
                    }
                } else if (keyCode == -2) {
                    if (subState == 0) {
                        clearRunFlag();
                        nextItem(mode);
                    }
                } else if (keyCode == -3) {
                    // LEFT / RIGHT change the quantity
                    if (subState == 1 && choiceCount != 1) choiceCount--;
                } else if (keyCode == -4
                        && subState == 1)
                    if (choiceCount != gold / itemPrices[ mode ][ selectedRow ]) choiceCount++;
                break;
            case -119: // Sell items

                // This branch does not break after handling the confirm key. The arrow and ESC
                // checks below still run, but each of them tests a different keyCode.
                if (isSpecialType()) {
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
                            updateFace(0);
                            System.gc();
                            break;
                    }
                }
                if (keyCode == -1) {
                    switch (subState) {
                        case 0:
                            clearRunFlag();
                            scrollUp(mode);
                            if (mode == 0 || mode == 1) {
                                if (itemLists[ mode ].size() > 0)
                                    showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                            } else if (mode == 2 && itemLists[ 2 ].size() > 0) updateFace(0);
                            break;
                    }
                    break;
                }
                if (keyCode == -2) {

                    switch (subState) {
                        case 0:
                            clearRunFlag();
                            scrollDown(mode);
                            if (mode == 0 || mode == 1) {
                                if (itemLists[ mode ].size() > 0)
                                    showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                            } else if (mode == 2 && itemLists[ 2 ].size() > 0) updateFace(0);
                            break;
                    }

                    break;
                }
                if (keyCode == -3) {

                    // LEFT arrow = previous sell category, or lower quantity on the confirm screen
                    clearRunFlag();
                    if (subState == 0) {
                        scrollTop = 0;
                        selectedRow = 0;
                        columns = 3;
                        // The post-decrement wraps the sell tab from 0 back to 2. Tab 0 steps to
                        // 2, and tabs 1 and 2 step down by one.
                        if (mode-- == 0) mode = 2;
                        if (mode == 0 || mode == 1) {
                            if (itemLists[ mode ].size() > 0)
                                showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                        } else if (mode == 2 && itemLists[ 2 ].size() > 0) updateFace(0);
                    } else if (subState == 1 && choiceCount != 1)
                        choiceCount--;
                    break;
                }
                if (keyCode == -4) {
                    clearRunFlag();
                    // RIGHT arrow = switch to next sell category
                    if (subState == 0) {
                        scrollTop = 0;
                        selectedRow = 0;
                        columns = 3;
                        // The post-increment wraps the sell tab from 2 back to 0.
                        if (mode++ == 2) mode = 0;
                        if (mode == 0 || mode == 1) {
                            if (itemLists[ mode ].size() > 0)
                                showText(((int[]) itemLists[ mode ].elementAt(selectedRow))[ 0 ], mode, 1);
                        } else if (mode == 2 && itemLists[ 2 ].size() > 0) updateFace(0);
                    } else if (subState == 1 && choiceCount != ((int[]) itemLists[ mode ].elementAt(selectedRow))[ 1 ])
                        choiceCount++;
                    break;
                }
                // ESC key pressed
                if (keyCode == -7) {
                    clearRunFlag();

                    switch (subState) {
                        case 0:
                            // Return to shop menu from sell
                            mode = lastTab;
                            setupMode();
                            cursor = 1;

                            game.paintMap(graphics);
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

                if (isSpecialType()) {
                    fromMainMenu = 1;
                    mode = cursor;
                    setupMode();
                    cursor = 0;
                    game.paintMap(graphics);
                    break;
                }

                // ESC key pressed
                if (keyCode == -7) {
                    setMenuType((byte) 0);
                    effectPhase = 0;
                    cursor = 2;

                    break;
                }
                if (keyCode == -1) {
                    // The main menu has four rows, 0 to 3, and the cursor wraps at both ends.
                    if (--cursor < 0) cursor = 3;

                    break;
                }
                if (keyCode == -2) if (++cursor > 3) cursor = 0;

                break;
            case -96: // Offer screen
                clearRunFlag();

                if (keyCode == -6) {
                    if (subState == 0 && delay == 0) {

                        game.dialog.advancePage();
                        if (game.dialog.finished) {
                            if (selectedRow == 3 && purchaseFlags[ selectedRow ] == 3) {
                                showMessage("已经购买双倍经验");
                            } else if (selectedRow == 4) {
                                for (int i = 0; i < game.party.length; i++) {
                                    // Party id 2 reads level slot 0, because levels has only two
                                    // entries. The offer is accepted as soon as any member is
                                    // below levelCap. The cap message is picked by the cap itself,
                                    // 30 or 60.
                                    if (levels[ game.party[ i ] > 1 ? 0 : game.party[ i ] ] < levelCap) {
                                        subState = 1;
                                        chosenOffer = (byte) selectedRow;
                                        actionFlag = 0;
                                        // Party id 2 in the lead slot is swapped to 0 for the
                                        // level-up flow. leadHidden records the swap so it can be
                                        // undone when the flow ends.
                                        if (game.party[ 0 ] == 2) {
                                            game.party[ 0 ] = 0;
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
                                // Offer 0 needs energy of at least 3000 and purchaseFlags[10]
                                // still 0. actionFlag 40 then marks it for the next step.
                                if (energy < 3000) showMessage("您消费不足30元");
                                else if (energy >= 3000 && purchaseFlags[ 10 ] == 0) {
                                    actionFlag = 40;
                                    subState = 1;
                                } else if (energy >= 3000 && purchaseFlags[ 10 ] == 1) showMessage("您已获得神兵利器");
                            }
                            else {
                                subState = 1;
                                chosenOffer = (byte) selectedRow;
                                actionFlag = 0;
                            }
                        }
                    } else if (subState == 1) if (actionFlag == 0) actionFlag = 1;

                    break;
                }
                if (keyCode == -7) {
                    if (subState == 0) {

                        // The outcome depends on soundEnabled. With it off, a finished offer sets
                        // a story flag, may patch an event entry, and returns the host to state 0.
                        // With it on, reloadMenu runs only for an unbought offer 6.
                        if (!canvas.soundEnabled) {

                            if (finished2) {
                                game.stateFlags[5] |= 16;
                                if (game.eventTable[2] != null) game.eventTable[2][4] = 24224;
                                game.state = 0;
                            } else if (actionFlag == 0) subState = 0;
                            else if (actionFlag == 3)
                            {
                                actionFlag = 0;
                            }
                        } else if (chosenOffer == 6 && purchaseFlags[6] != 1) canvas.reloadMenu();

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
                        game.paintMap(graphics);
                    } else if (subState == 1) {
                        if (actionFlag == 0) {
                            subState = 0;
                        } else if (actionFlag == 3)
                        {
                            actionFlag = 0;
                        }
                    }
                } // UP and DOWN arrows scroll through the selection list
                else if (keyCode == -1 || keyCode == 50) {
                    if (offerPage == 0 && subState == 0) {
                        // Moving up from row 0 wraps to the last row, and the window is placed so
                        // the last row is visible. Row 2 is never selectable, so the cursor skips
                        // over it.
                        if (selectedRow-- == 0) {
                            selectedRow = (byte) (itemCount - 1);
                            scrollTop = (byte) (itemCount < columns ? 0 : itemCount - columns);
                            // The scrollTop of 2 or less is pulled back by one row. The skipped
                            // row 2 means one fewer row is visible than columns suggests.
                            if (scrollTop <= 2) scrollTop -= 1;
                        }
                        if (selectedRow == 2) selectedRow--;
                        if (selectedRow < scrollTop) scrollTop = selectedRow;
                        // Each move rebuilds the description box for the new row, showing six
                        // lines at a time.
                        game.dialog = new WrappedText(offerTexts[ selectedRow ][ 1 ], false, 3, 160, 226);
                        game.dialog.setVisibleLines(6);
                    }
                } else if (keyCode == -2 || keyCode == 56)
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
                            if (selectedRow > columns + scrollTop) {
                                scrollTop = selectedRow - columns;
                            }
                        } else {
                            if (selectedRow >= columns + scrollTop) {
                                scrollTop = selectedRow - columns + 1;
                            }
                        }
                        game.dialog = new WrappedText(offerTexts[ selectedRow ][ 1 ], false, 3, 160, 226);
                        game.dialog.setVisibleLines(6);

                    }
                }
                break;

            case -92: // Mini-game costing 100 silver per round

                clearRunFlag();

                if (isSpecialType()) {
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
                            if (cells[ pickIndex ][ 1 ] == 1)
                                hits++;
                            subState = 4;
                            break;

                        case 6:
                            // A new round rebuilds the random table and resets the hit and round
                            // counters. The pick starts again at the middle cell.
                            initRandomTable();
                            hits = 0;
                            rounds = 0;
                            subState = 0;
                            frameCounter = 0;
                            pickIndex = 1;
                            gridColumn = 0;
                            break;
                    }
                    break;
                }

                // ESC key pressed
                if (keyCode == -7) {

                    switch (subState) {
                        case 0:
                        case 6:
                            resetEffects();
                            frameCounter = 0;
                            subState = 0;
                            miniGameImage = null;
                            frameIndex2 = null;
                            frameData = null;
                            miniGameExtraImage = null;
                            break;
                    }
                    break;
                }
                if (keyCode == -3 || keyCode == 52) {

                    if (subState == 3 && delay == 0) {
                        // The pick wraps through the three cells, 0 to 2, and can only move once
                        // the delay has ended.
                        if (pickIndex-- == 0) pickIndex = 2;
                    }
                } else if (keyCode == -4 || keyCode == 54) {
                    if (subState == 3 && delay == 0) if (pickIndex++ == 2) pickIndex = 0;
                }
                break;
            case -91: // Dog race betting
                if (isSpecialType()) {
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
                            dogStats = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
                            firstDogPos = 0;
                            secondDogPos = 0;
                            thirdDogPos = 0;
                            pickIndex = 0;
                            firstDogSpeed = (byte) nextRandom(3);
                            secondDogSpeed = (byte) nextRandom(3);
                            thirdDogSpeed = (byte) nextRandom(3);
                            firstDogStep = 0;
                            secondDogStep = 0;
                            thirdDogStep = 0;

                            break;
                    }
                }
                // ESC key pressed
                else if (keyCode == -7) {

                    switch (subState) {
                        case 0:
                        case 7:
                            resetEffects();
                            frameCounter = 0;
                            subState = 0;
                            miniGameImage = null;
                            frameIndex2 = null;
                            frameData = null;
                            break;

                        case 3:
                            showMessage("请选择您要下注的小狗");
                            subState = 1;
                            break;
                    }
                } else if (keyCode == -3 || keyCode == 52) {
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
                } else if (keyCode == -4 || keyCode == 54) {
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
                if (keyCode == -1) {
                    {
                        // The slot cursor stays within 0 to 3 and does not wrap.
                        if (choiceCount != 0) choiceCount--;
                    }
                }
                // DOWN arrow = next slot
                else if (keyCode == -2) {
                    {
                        if (choiceCount != 3) choiceCount++;
                    }
                }
                // ESC = go back to menu
                else if (keyCode == -7) {
                    {
                        state = 111;
                        choiceCount = 0;
                    }
                } else if (isSpecialType()) {
                    // Open the item list for the chosen slot
                    state = -26;
                    // The item list for the chosen slot is loaded into list 4 before the first
                    // face update reads it.
                    levelUpImage = canvas.loadImage("/war/levelup.png");
                    scrollTop = 0;
                    selectedRow = 0;
                    columns = 3;
                    loadEquipList(choiceCount);
                    updateFace(1);
                }
                break;

            case -82: // Blacksmith: craft and equip items
            {
                // Number of entries hidden at the end of the list
                int hiddenTail;
                if (controlMode == 0) hiddenTail = 2;
                else hiddenTail = 0;


                clearRunFlag();
                if (isSpecialType()) {
                    switch (subState) {
                        case 0:
                            // Check the materials of the recipe
                            for (int i = 0; i < abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 0 ].length; i++) {
                                int slot = findItemIndex(1, abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 0 ][ i ]);
                                if (slot == -1) {
                                    showMessage("材料不足");
                                    subState = 10;
                                    break;
                                }
                                if (((int[]) itemLists[ 1 ].elementAt(slot))[ 1 ] < abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 1 ][ i ]) {
                                    showMessage("材料不足");
                                    subState = 10;
                                    break;
                                }
                                // This is set inside the loop, so it runs again for each material
                                // that passes. A later shortfall still overwrites it with 10.
                                subState = 1;
                                computeSums();
                                buildTable(0);
                            }
                            break;

                        case 1:
                            subState = 2;
                            addItem(2, craftItems[ controlMode ][ selectedRow ], 1);
                            // The crafted item is added to equipment before the materials are
                            // removed, using the amounts from the same recipe row.
                            for (int i = 0; i < abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 0 ].length; i++)
                                removeItem(1, abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 0 ][ i ], abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 1 ][ i ]);
                            break;

                        case 2:
                            subState = 3;
                            choiceCount = 0;
                            pointerImages = new com.a.a.bi.p[ 3 ];
                            pointerImages[ 0 ] = canvas.loadImage("/temp/0.png");
                            pointerImages[ 1 ] = canvas.loadImage("/temp/1.png");
                            pointerImages[ 2 ] = canvas.loadImage("/temp/0.png");
                            break;

                        case 3:
                            int row;
                            // Party ids 0 and 2 share equipment row 0, and id 1 uses row 1.
                            if (game.party[ choiceCount ] == 0 || game.party[ choiceCount ] == 2)
                                row = 0;
                            else row = 1;

                            // Ids 0 and 2 may equip classes 0, 2 and 4, and id 1 may equip classes
                            // 1, 3 and 5. Any other pairing shows the wrong-hero message.
                            if (!((game.party[ choiceCount ] == 0 || game.party[ choiceCount ] == 2)
                                    && (equipClasses[ craftItems[ controlMode ][ selectedRow ] ] == 0
                                    || equipClasses[ craftItems[ controlMode ][ selectedRow ] ] == 2 || equipClasses[ craftItems[ controlMode ][ selectedRow ] ] == 4))
                                    && !(game.party[ choiceCount ] == 1 && (equipClasses[ craftItems[ controlMode ][ selectedRow ] ] == 1
                                    || equipClasses[ craftItems[ controlMode ][ selectedRow ] ] == 3 || equipClasses[ craftItems[ controlMode ][ selectedRow ] ] == 5))) {
                                showMessage("不是" + game.heroNames[ game.party[ choiceCount ] ] + "装备 ");
                                break;
                            }

                            if (unitStats[ game.party[ choiceCount ] ][ 8 ] >= equipLevels[ craftItems[ controlMode ][ selectedRow ] ]) {
                                // Items 21 to 30 always go in slot 2, whatever tab they were
                                // crafted from. Other items go in the slot numbered by
                                // controlMode.
                                if ((craftItems[ controlMode ][ selectedRow ]) >= 21 &&

                                        (craftItems[ controlMode ][ selectedRow ]) <= 30) {
                                    if (equipSlots[ row ][ 2 ] == 0) {
                                        equipSlots[ row ][ 2 ] = (short) (craftItems[ controlMode ][ selectedRow ]);
                                        removeItem(2, craftItems[ controlMode ][ selectedRow ], 1);
                                    }
                                    else {
                                        // When the slot is already filled, the old piece goes back
                                        // into the equipment list before the new one is taken out.
                                        // This way the swap loses no item.
                                        addItem(2, equipSlots[ row ][ 2 ], 1);
                                        equipSlots[ row ][ 2 ] = (short) (craftItems[ controlMode ][ selectedRow ]);
                                        removeItem(2, craftItems[ controlMode ][ selectedRow ], 1);
                                    }

                                    subState = 4;
                                    choiceCount = 0;
                                    computeSums();
                                    buildTable(0);
                                    // The labelled break leaves the whole key switch. The
                                    // level-too-low message after this block is reached only when
                                    // the level check fails.
                                    break keySwitch;
                                }

                                if (equipSlots[ row ][ controlMode ] == 0) {
                                    equipSlots[ row ][ controlMode ] = (short) (craftItems[ controlMode ][ selectedRow ]);
                                    removeItem(2, craftItems[ controlMode ][ selectedRow ], 1);
                                }
                                else {
                                    addItem(2, equipSlots[ row ][ controlMode ], 1);
                                    equipSlots[ row ][ controlMode ] = (short) (craftItems[ controlMode ][ selectedRow ]);
                                    removeItem(2, craftItems[ controlMode ][ selectedRow ], 1);
                                }

                                subState = 4;
                                choiceCount = 0;
                                computeSums();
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
                                // owned, the removal count is the recipe amount minus the amount
                                // owned.
                                for (int i = 0; i < abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 0 ].length; i++) {
                                    int slot = findItemIndex(1, abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 0 ][ i ]);
                                    if (slot != -1) {
                                        int owned = ((int[]) itemLists[ 1 ].elementAt(slot))[ 1 ];

                                        if (abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 1 ][ i ] > owned)
                                            removeItem(1, abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 0 ][ i ], abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 1 ][ i ] - owned);
                                        else
                                            removeItem(1, abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 0 ][ i ], abilityData[ (craftItems[ controlMode ][ selectedRow ]) ][ 1 ][ i ]);
                                    }
                                }
                                gold -= cost;
                                addItem(2, craftItems[ controlMode ][ selectedRow ], 1);
                                subState = 2;
                                computeSums();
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
                if (keyCode == -7) {
                    if (subState == 0) {

                        setupMode();
                        game.paintMap(graphics);
                    } else if (subState == 1 || subState == 2 || subState == 3 || subState == 11) {
                        subState = 0;
                        choiceCount = 0;
                    }
                    break;
                }

                // UP arrow = prev item in the list, or previous party member
                if (keyCode == -1) {
                    if (subState == 0) {
                        if (selectedRow-- == 0) {
                            selectedRow = (byte) (craftItems[ controlMode ].length - hiddenTail - 1);
                            scrollTop = (byte) ((craftItems[ controlMode ].length - hiddenTail >= columns) ? (craftItems[ controlMode ].length - hiddenTail
                                    - columns) : start);
                        }
                        if (selectedRow < scrollTop) scrollTop = selectedRow;
                    }
                    else if (subState == 3 && choiceCount-- == 0) choiceCount = (byte) (game.party.length - 1);
                }
                // DOWN arrow = next item in the list, or next party member
                else if (keyCode == -2) {
                    if (subState == 0) {
                        if (selectedRow++ == (craftItems[ controlMode ].length - hiddenTail - 1)) {
                            selectedRow = 0;
                            scrollTop = 0;
                        }
                        if (selectedRow >= columns + scrollTop) scrollTop = selectedRow - columns + 1;
                    }
                    else if (subState == 3 && choiceCount++ == (game.party.length - 1)) choiceCount = 0;
                }
                break;
            }

            case -80: // Spell list

                if (isSpecialType()) {
                    if (itemLists[ 3 ].size() > 0) {
                        clearRunFlag();
                        game.dialog.advancePage();
                        if (game.dialog.finished) {
                            switch (magicMode) {
                                case 0:
                                    actionCode = (byte) ((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ];
                                    applyChoice(actionCode);
                                    // The mana cost is damageTable[spell][level - 1]. The level
                                    // comes from currentState for the acting hero, so any spell
                                    // offered here must be at level 1 or higher. Otherwise the
                                    // index is -1. A battle spell can be chosen only when that
                                    // cost is no more than the unit's current mana in
                                    // unitStats[unit][2].
                                    if (!(damageTable[ actionCode ][ currentState[ unitInfo[ activeUnit ][ 0 ] ][ actionCode ] - 1 ] <= unitStats[ activeUnit ][ 2 ])) {
                                        showMessage("法力不足,请用物品补充");
                                        break;
                                    }
                                    // The target type decides the next step. Type 0 opens enemy
                                    // selection (-72) and type 2 opens ally selection (-75). Types
                                    // 1 and 3 need no cursor: they record the target at once and
                                    // move on to the next living ally.
                                    switch (skillTargetTypes[ actionCode ]) {
                                        case 0:
                                            state = -72;
                                            unitInfo[ activeUnit ][ 10 ] = 0;
                                            unitInfo[ activeUnit ][ 4 ] = 2;
                                            this.cursorTile = splitIndex;
                                            // This scans up from splitIndex to the first enemy
                                            // with HP above zero. There is no upper bound, so it
                                            // relies on at least one enemy still standing when a
                                            // single-target spell is picked.
                                            while (true) {
                                                if (unitStats[ this.cursorTile ][ 0 ] > 0)
                                                    break;
                                                this.cursorTile++;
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
                                            unitInfo[ activeUnit ][ 2 ] = focusedUnit = (byte) 0;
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

                                        if (damageTable[ actionCode ][ currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1 ] <= unitStats[ game.party[ game.partyIndex ] ][ 2 ]) {
                                            subState = 1;
                                            choiceCount = 0;
                                            pointerImages = new com.a.a.bi.p[ 3 ];
                                            pointerImages[ 0 ] = canvas.loadImage("/temp/0.png");
                                            pointerImages[ 1 ] = canvas.loadImage("/temp/1.png");
                                            pointerImages[ 2 ] = canvas.loadImage("/temp/0.png");
                                        } else {
                                            showMessage("法力不足,请用物品补充");
                                            break;
                                        }
                                    } else if (subState == 1) {
                                        // Spell 2 heals the chosen party member
                                        if (actionCode == 2) {
                                            if (
                                                    damageTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ]

                                                            <= unitStats[ game.party[ game.partyIndex ] ][ 2 ]) {
                                                if (unitStats[ game.party[ choiceCount ] ][ 0 ] < unitStats[ game.party[ choiceCount ] ][ 1 ]) {

                                                    // Healing adds a percentage of the target's maximum
                                                    // HP, then caps at the maximum. With 200 max HP and
                                                    // a bonusTable value of 30, the target gains 200 *
                                                    // 30 / 100 = 60.
                                                    unitStats[ game.party[ choiceCount ] ][ 0 ] += ((unitStats[ game.party[ choiceCount ] ][ 1 ]
                                                            * bonusTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ] / 100));
                                                    // Party id 2 also heals row 0, and its own row is
                                                    // capped the same way. The two rows are kept in step
                                                    // whenever id 2 is healed.
                                                    if (game.party[ choiceCount ] == 2)
                                                    {
                                                        unitStats[ 0 ][ 0 ] += ((unitStats[ game.party[ choiceCount ] ][ 1 ] * bonusTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ] / 100));
                                                    }
                                                    if (unitStats[ game.party[ choiceCount ] ][ 0 ] > unitStats[ game.party[ choiceCount ] ][ 1 ])
                                                        unitStats[ game.party[ choiceCount ] ][ 0 ] = unitStats[ game.party[ choiceCount ] ][ 1 ];
                                                    if (game.party[ choiceCount ] == 2)
                                                    {
                                                        if (unitStats[ 0 ][ 0 ] > unitStats[ 0 ][ 1 ])
                                                            unitStats[ 0 ][ 0 ] = unitStats[ 0 ][ 1 ];
                                                    }
                                                    // When the caster is party id 2, the mana is taken
                                                    // from row 0 rather than from row 2.
                                                    if (game.party[ game.partyIndex ] == 2) {
                                                        unitStats[ 0 ][ 2 ] -= damageTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ];
                                                    } else {
                                                        unitStats[ game.party[ game.partyIndex ] ][ 2 ] -= damageTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ];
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
                                                    damageTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ]

                                                            <= unitStats[ game.party[ game.partyIndex ] ][ 2 ]) {
                                                boolean anyHurt = false;
                                                // The whole-party heal goes ahead only if at least
                                                // one party member is below maximum HP. Otherwise
                                                // the spell would spend mana for no effect.
                                                for (int K = 0; K < game.party.length; K++) {
                                                    if (unitStats[ game.party[ K ] ][ 0 ] != unitStats[ game.party[ K ] ][ 1 ]) {
                                                        anyHurt = true;
                                                        break;
                                                    }
                                                }

                                                if (anyHurt) {
                                                    // This loop runs over every row of unitStats, not
                                                    // only the party members checked above. Each row
                                                    // gains its own percentage and is capped at its
                                                    // maximum.
                                                    for (int K = 0; K < unitStats.length; K++) {
                                                        unitStats[ K ][ 0 ] += ((unitStats[ K ][ 1 ] * bonusTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ] / 100));
                                                        if (unitStats[ K ][ 0 ] > unitStats[ K ][ 1 ])
                                                            unitStats[ K ][ 0 ] = unitStats[ K ][ 1 ];
                                                    }
                                                    if (game.party[ game.partyIndex ] == 2)
                                                    {
                                                        unitStats[ 0 ][ 2 ] -= damageTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ];
                                                    } else {
                                                        unitStats[ game.party[ game.partyIndex ] ][ 2 ] -= damageTable[ actionCode ][ (currentState[ game.party[ game.partyIndex ] ][ actionCode ] - 1) ];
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

                if (keyCode == -7) {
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
                                    game.party[ 0 ] = 2;
                                    leadHiddenInMenu = false;
                                }
                            }
                            break;
                    }
                } else if (keyCode == -1) {
                    if (itemLists[ 3 ].size() > 0 && subState == 0) {
                        scrollUp(3);
                        if (magicMode == 0) showStatus(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], unitInfo[ activeUnit ][ 0 ]);
                        else showStatus(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], game.party[ game.partyIndex ]);
                    } else if (subState == 1 && choiceCount-- == 0) choiceCount = (byte) (game.party.length - 1);

                    clearRunFlag();
                } else if (keyCode == -2) {
                    if (itemLists[ 3 ].size() > 0 && subState == 0) {
                        clearRunFlag();
                        scrollDown(3);
                        if (magicMode == 0) showStatus(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], unitInfo[ activeUnit ][ 0 ]);
                        else showStatus(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], game.party[ game.partyIndex ]);
                    } else if (subState == 1 && choiceCount++ == (game.party.length - 1)) choiceCount = 0;

                    clearRunFlag();
                }
                break;

            case -79: // Hint log with two tabs

                if (keyCode == 53) {
                    game.dialog.advancePage();
                    break;
                }

                if (keyCode == 49 || keyCode == 51) {

                    // Tab 0 shows list 6 and tab 1 shows list 5. Key 1 or key 3 closes the log in
                    // both tabs, except that on tab 1 with entries it first pages the text until
                    // it is finished.
                    if (storyTab == 0) {
                        if (itemLists[ 6 ].size() > 0) {
                            if (game.dialog.finished) {
                                resetEffects();
                                itemNames = null;
                                hintNames = null;
                            } else {
                                resetEffects();
                                itemNames = null;
                                hintNames = null;
                            }
                        }
                    } else if (storyTab == 1) {
                        if (itemLists[ 5 ].size() > 0) {
                            game.dialog.advancePage();
                            if (game.dialog.finished) {
                                resetEffects();
                                itemNames = null;
                                hintNames = null;
                            }
                        } else {
                            resetEffects();
                            itemNames = null;
                            hintNames = null;
                        }
                    }


                    // Clearing the cached view makes the map redraw in full after the log closes.
                    game.cachedView = null;
                    game.cachedViewId = -1;
                    clearRunFlag();
                    break;
                }

                // ESC key pressed
                if (keyCode == -7) {
                    resetEffects();
                    itemNames = null;
                    hintNames = null;
                    game.cachedView = null;
                    game.cachedViewId = -1;
                    clearRunFlag();
                    break;
                }
                // LEFT and RIGHT switch tab

                if (keyCode == -3 || keyCode == -4) {
                    if (storyTab != 1) {
                        loadStory(1);
                        storyTab = 1;
                        scrollTop = 0;
                        selectedRow = 0;
                        columns = 2;
                        if (itemLists[ 5 ].size() > 0) {

                            game.dialog = new WrappedText(hintNames[ ((int[]) itemLists[ 5 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);

                        }
                    } else {
                        loadStory(0);
                        storyTab = 0;
                        scrollTop = 0;
                        columns = 2;
                        // Opening tab 0 jumps to the newest entry and places it at the bottom of
                        // the two-row window. With five entries, the cursor goes to row 4 and the
                        // top row becomes 3.
                        if (itemLists[ 6 ].size() > 1) {

                            selectedRow = itemLists[ 6 ].size() - 1;
                            scrollTop = (byte) ((itemLists[ 6 ].size() < 2) ? 0 : (selectedRow - 2 + 1));

                        }

                        if (itemLists[ 6 ].size() > 0) {
                            game.dialog = new WrappedText(hintNames[ ((int[]) itemLists[ 6 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);

                            game.dialog.setVisibleLines(4);
                        }


                    }

                    clearRunFlag();
                    break;
                }

                // UP scrolls the list
                if (keyCode == -1) {

                    clearRunFlag();
                    if (storyTab == 1) {
                        scrollUp(5);
                        if (itemLists[ 5 ].size() > 0) {

                            game.dialog = new WrappedText(hintNames[ ((int[]) itemLists[ 5 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);

                        }
                    } else {

                        scrollUp(6);
                        if (itemLists[ 6 ].size() > 0) {
                            game.dialog = new WrappedText(hintNames[ ((int[]) itemLists[ 6 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);
                        }
                    }
                    break;
                }
                // DOWN scrolls the list
                if (keyCode == -2) {
                    clearRunFlag();
                    if (storyTab == 1) {
                        scrollDown(5);
                        if (itemLists[ 5 ].size() > 0) {
                            game.dialog = new WrappedText(hintNames[ ((int[]) itemLists[ 5 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);
                        }
                    } else {
                        scrollDown(6);
                        if (itemLists[ 6 ].size() > 0) {
                            game.dialog = new WrappedText(hintNames[ ((int[]) itemLists[ 6 ].elementAt(selectedRow))[ 0 ] ], false, 40, 140, 152);
                            game.dialog.setVisibleLines(4);
                        }
                    }
                    break;
                }
                break;

            case -76: // Item bag
                clearRunFlag();

                if (isSpecialType()) {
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
                                pointerImages = new com.a.a.bi.p[ 3 ];
                                pointerImages[ 0 ] = canvas.loadImage("/temp/0.png");
                                pointerImages[ 1 ] = canvas.loadImage("/temp/1.png");
                                pointerImages[ 2 ] = canvas.loadImage("/temp/0.png");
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
                                if (unitStats[ game.party[ choiceCount ] ][ 0 ] < unitStats[ game.party[ choiceCount ] ][ 1 ]) {
                                    // Healing party id 2 also applies the item to row 0, keeping
                                    // the two rows in step.
                                    applyBuff(unitStats, game.party[ choiceCount ], actionCode, 0);
                                    if (game.party[ choiceCount ] == 2)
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

                                for (int K = 0; K < game.party.length; K++)

                                {
                                    // Group items go ahead if any party member is short of either
                                    // maximum HP or maximum mana. They are then applied to every
                                    // row of unitStats.
                                    if (unitStats[ game.party[ K ] ][ 0 ] != unitStats[ game.party[ K ] ][ 1 ] || unitStats[ game.party[ K ] ][ 2 ] != unitStats[ game.party[ K ] ][ 3 ]) {
                                        anyHurt = true;
                                        break;
                                    }
                                }
                                if (anyHurt) {
                                    for (int K = 0; K < unitStats.length; K++) {
                                        applyBuff(unitStats, K, actionCode, 0);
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
                                if (unitStats[ game.party[ choiceCount ] ][ 2 ] < unitStats[ game.party[ choiceCount ] ][ 3 ]) {
                                    applyBuff(unitStats, game.party[ choiceCount ], actionCode, 0);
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
                    if (keyCode == -7) {
                        clearRunFlag();
                        switch (confirmState) {
                            case 0:
                                startTransition();
                                break;

                            case 1:
                                if (subState == 0) {
                                    state = 111;
                                    refreshRects(0, 0);
                                } else if (subState == 1) {
                                    subState = 0;

                                    if (leadHiddenInMenu) {
                                        game.party[ 0 ] = 2;
                                        leadHiddenInMenu = false;
                                    }
                                }

                                break;
                        }
                    } else if (keyCode == -1) {
                        if (itemLists[ bagTab ].size() > 0 && subState == 0) {
                            scrollUp(bagTab);
                            showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                        } else if (subState == 1 && choiceCount-- == 0) choiceCount = (byte) (game.party.length - 1);
                    } else if (keyCode == -2) {
                        if (itemLists[ bagTab ].size() > 0 && subState == 0) {
                            scrollDown(bagTab);
                            showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                        } else if (subState == 1 && choiceCount++ == (game.party.length - 1)) choiceCount = 0;
                    } else if (keyCode == -3 || keyCode == -4) {
                        if (subState != 0) break;
                        if (bagTab == 0) {
                            bagTab = 1;
                        } else {
                            bagTab = 0;
                        }
                        scrollTop = 0;
                        selectedRow = 0;
                        columns = 3;

                        if (itemLists[ bagTab ].size() > 0)
                            showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                    }
                }
                break;

            case -75: // Choose the party member targeted by a spell or item
                clearRunFlag();

                if (isSpecialType()) {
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
                if (keyCode == -1) {

                    if (focusedUnit != 0) {
                        focusedUnit--;
                    }
                }
                // DOWN selects next unit
                else if (keyCode == -2) {

                    // Ally targeting only moves within rows 0 to splitIndex - 1 and does not wrap.
                    if (focusedUnit != splitIndex - 1) {
                        focusedUnit++;
                    }
                } else if (keyCode == -7)
                {
                    if (unitInfo[ activeUnit ][ 4 ] == 2) {
                        state = -80;
                        if (itemLists[ 3 ].size() > 0) showStatus(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], unitInfo[ activeUnit ][ 0 ]);
                    } else if (unitInfo[ activeUnit ][ 4 ] == 3) {
                        state = -76;

                        if (itemLists[ bagTab ].size() > 0) {
                            showText(((int[]) itemLists[ bagTab ].elementAt(selectedRow))[ 0 ], bagTab, 0);
                        }
                    }
                }
                break;

            case -72: // Choose an enemy as target
                if (isSpecialType()) {
                    unitInfo[ activeUnit ][ 2 ] = this.cursorTile;
                    activeUnit++;
                    while (activeUnit <= splitIndex - 1 && unitStats[ activeUnit ][ 0 ] <= 0)
                        activeUnit++;
                    if (activeUnit <= splitIndex - 1) {
                        // After one ally picks a target, the cursor resets to the first living
                        // enemy for the next ally.
                        this.cursorTile = splitIndex;
                        while (true) {
                            if (unitStats[ this.cursorTile ][ 0 ] > 0)
                                break;
                            this.cursorTile++;
                        }
                        startTransition();
                    } else {
                        runBattleTurn();
                    }
                    clearRunFlag();
                    break;
                }
                // UP selects previous enemy
                if (keyCode == -1) {
                    clearRunFlag();
                    byte savedTile = this.cursorTile;
                    // The cursor steps through slots until it finds a living enemy. It stops early
                    // when it comes back to where it started, so the loop ends even if every other
                    // enemy is down.
                    if (this.cursorTile >= 0) {
                        selectPrevSlot();
                        while (unitStats[ this.cursorTile ][ 0 ] <= 0) {
                            selectPrevSlot();
                            if (this.cursorTile == savedTile)
                                break;
                        }
                    }
                    updateRelation();
                }
                // DOWN selects next enemy
                else if (keyCode == -2) {
                    clearRunFlag();
                    byte savedTile = this.cursorTile;
                    if (this.cursorTile >= 0) {
                        selectNextSlot();
                        while (unitStats[ this.cursorTile ][ 0 ] <= 0) {
                            selectNextSlot();
                            if (this.cursorTile == savedTile)
                                break;
                        }
                    }
                    updateRelation();
                } else if (keyCode == -7)
                {
                    if (unitInfo[ activeUnit ][ 4 ] == 2) {
                        state = -80;
                        if (itemLists[ 3 ].size() > 0) showStatus(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], unitInfo[ activeUnit ][ 0 ]);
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
                    showMessage(game.heroNames[ levelUpList[ choiceCount ] ] + " 升到 " + levels[ levelUpList[ choiceCount ] ] + " 级");
                } else if (frameCounter == 8) {
                    if (newSkillList.length > 0) {
                        state = -23;
                        subState = 0;
                        choiceCount = 0;
                        showMessage(game.heroNames[ newSkillList[ choiceCount ] ] + "学到新法术");
                    } else {
                        refreshRects(0,1);
                        refreshRects(1, 0);
                        distributeSimple();

                        if (levelUpList.length > 0) {
                            state = -71;
                            frameCounter = 0;
                            choiceCount = 0;
                            subState = 0;
                            showMessage(game.heroNames[ levelUpList[ choiceCount ] ] + " 升到 " + levels[ levelUpList[ choiceCount ] ] + " 级");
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
                    // A non-zero battleActions[unit][1][3] means this unit needs no choice, so the
                    // turn moves to the next living ally. Otherwise the input goes to handleKey.
                    if (battleActions[ activeUnit ][ 1 ][ 3 ] != 0) {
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
                            this.cursorTile = splitIndex;
                            // This needs at least one living enemy at or after splitIndex, or the
                            // scan runs past the end of unitStats.
                            while (unitStats[ this.cursorTile ][ 0 ] <= 0) {
                                this.cursorTile++;
                            }
                            startTransition();
                        }
                    } else handleKey();
                }
                clearRunFlag();
                break;

            case -69: // Return to the title menu once the timer reaches 260

                // Key 5 returns to the title only after frameCounter has reached 260. Earlier
                // presses are ignored.
                if (frameCounter >= 260 && keyCode == 53) {
                    resetTimer();
                    releaseMapResources();
                    canvas.menuImages = new com.a.a.bi.p[ 9 ];
                    for (int i = 0; i < canvas.menuImages.length; i++)
                        canvas.menuImages[ i ] = canvas.loadImage("/menu/" + i + ".png");
                    canvas.enterSlot(0);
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
                        if (leadHidden) game.party[ 0 ] = 2;
                        game.paintMap(graphics);

                        if (leadHidden) game.party[ 0 ] = 0;
                        showMessage(game.heroNames[ levelUpList[ actorIndex ] ] + " 升到 " + levels[ levelUpList[ actorIndex ] ] + " 级");
                    } else if (frameCounter == 8) {

                        if (newSkillList.length > 0) {
                            state = -22;
                            subState = 0;
                            levelUpImage = null;
                            if (leadHidden) game.party[ 0 ] = 2;

                            game.paintMap(graphics);

                            if (leadHidden) game.party[ 0 ] = 0;
                            choiceCount = 0;
                            showMessage(game.heroNames[ newSkillList[ choiceCount ] ] + "学到新法术");
                        } else if (firstRun == 0) {
                            state = -10;
                            levelUpImage = null;
                            if (levelUpList.length > 0) {
                                for (int i = 0; i < levelUpList.length; i++) {
                                    showCraftHint(levels[ levelUpList[ i ] ]);
                                }
                            }
                            refreshRects(1, 0);
                            levelUpList = null;
                            choiceCount = 0;
                        } else {
                            levelUpImage = null;
                            choiceCount = 0;
                            actionFlag = 12;
                            refreshRects(1, 0);
                            levelUpList = null;
                            state = -96;
                            offerPage = 0;
                            selectedRow = savedRow;
                            columns = 3;
                            subState = 1;
                            itemCount = 5;
                            // This ends the level-up flow for the offer, so the lead swapped out
                            // in the offer screen is restored here.
                            if (leadHidden) {
                                game.party[ 0 ] = 2;
                                leadHidden = false;
                            }
                        }
                    }
                }

                break;

            case -26: // Choose an item for the equipment slot

                clearRunFlag();

                // ESC = back to the slot choice
                if (keyCode == -7) {
                    state = -88;
                    levelUpImage = null;
                } else if (keyCode == -2) {
                    scrollDown(4);
                    updateFace(1);
                } else if (keyCode == -1) {
                    scrollUp(4);
                    updateFace(1);

                } else if (isSpecialType()) {
                    actionCode = (byte) ((int[]) itemLists[ 4 ].elementAt(selectedRow))[ 0 ];
                    if (game.party[ game.partyIndex ] == 0 || game.party[ game.partyIndex ] == 2)
                        equipFlag = 0;
                    else equipFlag = 1;
                    // Entry 0 unequips the slot
                    if (actionCode == 0) {
                        if (equipSlots[ equipFlag ][ choiceCount ] == 0) {
                            showMessage("无装备可卸载");
                            break;
                        }

                        // Items 32 and 33 each carry a bonus in equipBonus. It drops to 1 on
                        // removal and becomes 2 when equipped. Column 2 of each row mirrors column
                        // 0 after every change.
                        if (equipSlots[ equipFlag ][ choiceCount ] == 32) {
                            equipBonus[ 0 ][ equipFlag ] = 1;
                            equipBonus[ 0 ][ 2 ] = equipBonus[ 0 ][ 0 ];
                        } else if (equipSlots[ equipFlag ][ choiceCount ] == 33) {
                            equipBonus[ 1 ][ equipFlag ] = 1;
                            equipBonus[ 1 ][ 2 ] = equipBonus[ 1 ][ 0 ];
                        }

                        addItem(2, equipSlots[ equipFlag ][ choiceCount ], 1);
                        equipSlots[ equipFlag ][ choiceCount ] = 0;
                        state = -88;
                        levelUpImage = canvas.loadImage("/war/levelup.png");
                        computeSums();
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
                    if (!(((game.party[ game.partyIndex ] == 0 || game.party[ game.partyIndex ] == 2)
                            && (equipClasses[ actionCode ] == 0 || equipClasses[ actionCode ] == 2
                            || equipClasses[ actionCode ] == 4))
                            || (game.party[ game.partyIndex ] == 1 && (equipClasses[ actionCode ] == 1
                            || equipClasses[ actionCode ] == 3 || equipClasses[ actionCode ] == 5)) ||
                            equipClasses[ actionCode ] == 6 || equipClasses[ actionCode ] == 7 ||
                            equipClasses[ actionCode ] == 8)) {

                        showMessage("不是" + game.heroNames[ game.party[ game.partyIndex ] ] + "装备 ");
                        break;
                    }

                    // Check level requirement
                    if (unitStats[ game.party[ game.partyIndex ] ][ 8 ] >= equipLevels[ actionCode ]) {
                        // Swap equipment - return old to inventory, equip new
                        if (equipSlots[ equipFlag ][ choiceCount ] == 0) {
                            equipSlots[ equipFlag ][ choiceCount ] = (short) actionCode;
                            removeItem(2, actionCode, 1);
                            if (actionCode == 32) {
                                equipBonus[ 0 ][ equipFlag ] = 2;
                                equipBonus[ 0 ][ 2 ] = equipBonus[ 0 ][ 0 ];
                            } else if (actionCode == 33) {
                                equipBonus[ 1 ][ equipFlag ] = 2;
                                equipBonus[ 1 ][ 2 ] = equipBonus[ 1 ][ 0 ];
                            }
                        } else {
                            // When the piece being replaced is 32 or 33, both bonus rows for this
                            // hero are set to 2 before the new item's own bonus is applied.
                            if (equipSlots[ equipFlag ][ choiceCount ] == 32) {
                                equipBonus[ 0 ][ equipFlag ] = 2;
                                equipBonus[ 1 ][ equipFlag ] = 2;
                                equipBonus[ 0 ][ 2 ] = equipBonus[ 0 ][ 0 ];
                            } else if (equipSlots[ equipFlag ][ choiceCount ] == 33) {
                                equipBonus[ 1 ][ equipFlag ] = 2;
                                equipBonus[ 0 ][ equipFlag ] = 2;
                                equipBonus[ 1 ][ 2 ] = equipBonus[ 1 ][ 0 ];
                            }

                            if (actionCode == 32) {
                                equipBonus[ 0 ][ equipFlag ] = 2;
                                equipBonus[ 0 ][ 2 ] = equipBonus[ 0 ][ 0 ];
                            } else if (actionCode == 33) {
                                equipBonus[ 1 ][ equipFlag ] = 2;
                                equipBonus[ 1 ][ 2 ] = equipBonus[ 1 ][ 0 ];
                            }
                            addItem(2, equipSlots[ equipFlag ][ choiceCount ], 1);
                            equipSlots[ equipFlag ][ choiceCount ] = (short) actionCode;
                            removeItem(2, actionCode, 1);

                        }

                        state = -88;
                        levelUpImage = canvas.loadImage("/war/levelup.png");
                        computeSums();
                        buildTable(0);
                    } else {
                        showMessage("等级不够不能装备 ");
                    }

                }
                break;

            case -23: // Learn new spell (after level up)

                if (isSpecialType() && subState == 1) {
                    if (choiceCount != newSkillList.length - 1) {
                        choiceCount++;
                        subState = 0;
                        showMessage(game.heroNames[ newSkillList[ choiceCount ] ] + "学到新法术");
                    } else {
                        applyVersions();
                        refreshRects(0,1);
                        refreshRects(1, 0);
                        distributeSimple();

                        if (levelUpList.length > 0) {
                            state = -71;
                            frameCounter = 0;
                            choiceCount = 0;
                            subState = 0;
                            showMessage(game.heroNames[ levelUpList[ choiceCount ] ] + " 升到 " + levels[ levelUpList[ choiceCount ] ] + " 级");
                        } else {
                            state = -41;
                            choiceCount = 0;
                            showMessage("得到 " + silverReward / 2 + " 两银子");
                        }
                    }
                }
                break;

            case -22: // Learn new spell (after an offer)

                if (isSpecialType() && subState == 1) {
                    if (choiceCount != newSkillList.length - 1) {
                        choiceCount++;
                        subState = 0;
                        game.paintMap(graphics);
                        showMessage(game.heroNames[ newSkillList[ choiceCount ] ] + "学到新法术");
                    } else if (firstRun == 0) {
                        applyVersions();
                        state = -10;
                        if (levelUpList.length > 0) {
                            for (int i = 0; i < levelUpList.length; i++) {
                                showCraftHint(levels[ levelUpList[ i ] ]);
                            }
                        }
                        refreshRects(1, 0);
                        levelUpList = null;
                        choiceCount = 0;
                        levelUpImage = null;
                    } else {
                        applyVersions();
                        levelUpImage = null;
                        choiceCount = 0;
                        refreshRects(1, 0);
                        levelUpList = null;
                        actionFlag = 12;
                        state = -96;
                        offerPage = 0;
                        selectedRow = savedRow;
                        columns = 3;
                        subState = 1;
                        itemCount = 5;
                    }
                }
                break;

            case -19: // Sub-menu opened from the main menu

                clearRunFlag();

                if (isSpecialType()) {
                    // Row 0 starts a turn in modes 0 and 1 and releases resources otherwise, row 1
                    // begins a round, and row 2 backs out. fromMainMenu decides whether backing
                    // out returns to the main menu with the cursor on the mode.
                    if (cursor == 0) {
                        if (mode == 0 || mode == 1) {
                            startTurn();
                        } else {
                            releaseResources();
                        }
                        game.paintMap(graphics);
                        System.gc();
                    } else if (cursor == 2) {
                        if (fromMainMenu == 1) {
                            fromMainMenu = 0;
                            state = -112;
                            cursor = mode;
                            game.paintMap(graphics);
                            System.gc();
                        } else {
                            fromMainMenu = 0;
                            menuItems = null;
                            resetEffects();
                            System.gc();
                        }
                    } else if (cursor == 1) {
                        beginRound();
                        game.paintMap(graphics);
                        System.gc();
                    }
                    break;
                }

                // ESC key pressed
                if (keyCode == -7) {
                    if (fromMainMenu == 1) {
                        fromMainMenu = 0;
                        state = -112;
                        cursor = mode;
                        game.paintMap(graphics);
                        System.gc();
                    } else {
                        fromMainMenu = 0;
                        menuItems = null;
                        resetEffects();
                        System.gc();
                    }
                    break;
                }

                if (keyCode == -1) {
                    // The cursor wraps within the current menuItems list, so the list must be set
                    // before this state is entered.
                    if (cursor-- == 0) cursor = (byte) (menuItems.length - 1);
                } else if (keyCode == -2) {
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
                        // 1 aims the cursor at the first enemy. Steps 2 to 7 raise dirIndex and
                        // effectFrameMax by one each. Step 8 hands control to battle state -70.
                        switch (dialogIndex) {
                            case 0:
                                subState = 0;
                                effectFrameMax = 0;
                                dialogIndex = 1;
                                break;
                            case 1:
                                subState = 2;
                                dialogIndex = 2;
                                this.cursorTile = splitIndex;
                                animPhase = getRelation();
                                animFrame = 0;
                                break;
                            case 2:
                                subState = 0;
                                dialogIndex = 3;
                                dirIndex = 1;
                                effectFrameMax = 1;
                                break;
                            case 3:
                                subState = 0;
                                dialogIndex = 4;
                                dirIndex = 2;
                                effectFrameMax = 2;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                subState = 0;
                                dialogIndex++;
                                dirIndex++;
                                effectFrameMax++;
                                break;
                            case 8:
                                state = -70;
                                dirIndex = 0;
                                effectFrameMax = 0;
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
                    introStage = 2;
                    dirIndex = 0;
                    effectFrameMax = 0;
                }
                break;

            case 25: // Scrollable table view
                if (keyCode == -7) {
                    state = -10;
                    // Closing drops every table buffer and the background image, and puts the tick
                    // rate back to 30.
                    statsPositions = null;
                    statsSizes = null;
                    drawTexts = null;
                    statsRects = null;
                    statsColumns = null;
                    game.tickRate = 30;
                    bgImage = null;
                    game.cachedView = null;
                    game.cachedViewId = -1;
                    clearRunFlag();
                } else if (keyCode == -4) {
                    // The right key lowers scrollX and the left key raises it, so the content
                    // moves opposite to the key. Each step is 4 pixels.
                    scrollX -= 4;
                } else if (keyCode == -3) {

                    scrollX += 4;
                } else if (keyCode == -1) {
                    scrollY += 4;
                } else if (keyCode == -2) {
                    scrollY -= 4;
                }
                break;

            case 40: // Exit confirmation
                clearRunFlag();

                if (isSpecialType())
                {
                    // Choice 0 saves with chapter 1 and reloads. Any other choice drops the map
                    // and reloads the nine title images before returning to the title.
                    if (exitChoice == 0) {
                        canvas.chapter = 1;
                        canvas.saveGame();
                        releaseMapResources();
                        canvas.enterLoading();
                    } else {
                        state = 0;
                        menuItems = null;
                        resetTimer();
                        releaseMapResources();
                        canvas.menuImages = new com.a.a.bi.p[ 9 ];
                        for (int i = 0; i < canvas.menuImages.length; i++)
                            canvas.menuImages[ i ] = canvas.loadImage("/menu/" + i + ".png");
                        canvas.enterSlot(0);
                    }
                    break;
                }

                if (keyCode == -1) {
                    if (exitChoice != 0) exitChoice--;
                } else if (keyCode == -2) {
                    if (exitChoice != (menuItems.length - 1)) exitChoice++;
                }
                break;

            case 100: // Confirmation screen opened from the options menu
                clearRunFlag();

                if (subState == 0) {
                    if (isSpecialType()) {
                        subState = 1;
                        game.paintMap(graphics);
                        break;
                    }

                    if (keyCode == -7) {
                        // choice 0 closes the screen and saves or restarts music as the options
                        // menu does. choice 1 opens the pay-to-restore state -126.
                        if (choice == 0) {
                            resetEffects();
                            effectPhase = 0;
                            cursor = 0;
                            frameCounter = 0;
                            subState = 0;
                            if (canvas.saveData.volume == 0) {
                                canvas.saveGame();
                            } else {
                                canvas.loading = true;
                                canvas.dataReady = true;
                                canvas.loadSlot(game.musicNames[ game.musicIndex ], true);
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
                if (isSpecialType()) {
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
                            game.paintMap(graphics);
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
                            game.paintMap(graphics);
                            break;


                        case 4:
                            canvas.state = 60;
                            canvas.openHelp(1);
                            break;
                        case 5:
                            cursor = 0;
                            state = 0;
                            menuItems = null;
                            resetTimer();
                            canvas.menuImages = new com.a.a.bi.p[ 9 ];
                            for (int i = 0; i < canvas.menuImages.length; i++)
                                canvas.menuImages[ i ] = canvas.loadImage("/menu/" + i + ".png");
                            canvas.enterSlot(0);
                            break;
                    }
                }

                // ESC = close the menu
                else if (keyCode == -7) {
                    menuItems = null;
                    resetEffects();
                    // A volume of 0 only saves. Any other volume also restarts the current music
                    // track.
                    if (canvas.saveData.volume == 0) {
                        canvas.saveGame();
                    } else {
                        canvas.loading = true;
                        canvas.dataReady = true;
                        canvas.loadSlot(game.musicNames[ game.musicIndex ], true);
                    }
                    game.cachedView = null;
                    game.cachedViewId = -1;
                } else if (keyCode == -1) {
                    if (--cursor < 0) cursor = (byte) (menuItems.length - 1);
                } else if (keyCode == -2) {
                    if (++cursor > menuItems.length - 1) cursor = 0;
                }
                // LEFT key lowers the volume
                else if (keyCode == -3) {
                    if (cursor == 3 && canvas.saveData.volume != 0) {
                        // The volume moves in steps of 30 from 0 to 90, and each step owns one
                        // flag. Volume 30 uses slotFlags[0], 60 uses [1] and 90 uses [2]. Lowering
                        // clears the flag of the current step before subtracting, so going from 60
                        // to 30 clears slotFlags[1].
                        canvas.slotFlags[ canvas.saveData.volume / 30 - 1 ] = 0;
                        canvas.saveData.volume -= 30;
                    }
                }
                // RIGHT key raises the volume
                else if (keyCode == -4) {
                    if (cursor == 3 && canvas.saveData.volume != 90) {
                        // Raising adds first and then sets the flag of the new step, so going from
                        // 30 to 60 sets slotFlags[1].
                        canvas.saveData.volume += 30;
                        canvas.slotFlags[ canvas.saveData.volume / 30 - 1 ] = 1;
                    }
                }
                clearRunFlag();
                break;

            case 111: // Party menu

                if (isSpecialType()) {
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
                            columns = 3;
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
                            loadSkillList(game.party[ game.partyIndex ]);
                            scrollTop = 0;
                            selectedRow = 0;
                            if (itemLists[ 3 ].size() > 0)
                                showStatus(((int[]) itemLists[ 3 ].elementAt(selectedRow))[ 0 ], game.party[ game.partyIndex ]);
                            columns = 3;
                            subState = 0;
                            break;

                        default:
                            break;
                    }
                    break;
                }
                // ESC = close the menu
                if (keyCode == -7) {
                    menuItems = null;
                    canvas.loadProgress = 0;
                    game.menuFlag = 0;
                    game.partyIndex = game.savedPartyIndex;
                    resetEffects();
                    refreshRects(0, 0);
                    game.cachedView = null;
                    game.cachedViewId = -1;
                    clearRunFlag();
                } else if (keyCode == -1) {
                    clearRunFlag();
                    if (--cursor < 0) cursor = (byte) (menuItems.length - 1);
                } else if (keyCode == -2) {
                    clearRunFlag();
                    if (++cursor > menuItems.length - 1) cursor = 0;
                } else if (keyCode == -3 || keyCode == -4) {
                    // Left and right toggle only between the first and the last party member.
                    if (game.party.length > 1) {
                        if (game.partyIndex != game.party.length - 1)
                            game.partyIndex = (byte) (game.party.length - 1);
                        else game.partyIndex = 0;
                    }
                    clearRunFlag();
                }

                break;
        }

        // Any confirm that falls through a state without clearing its run flag is cleared here.
        if (isSpecialType()) {
            clearRunFlag();
        }
    }
}
