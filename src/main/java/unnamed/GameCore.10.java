package unnamed;

import com.engine.graphics.Sprite;
import java.util.Vector;

/**
 * Battle and minigame screen driven by a byte state code. updateScene advances whichever phase
 * state names by one tick, then runs the timers shared by all states.
 */
public class GameCore extends BaseScreen implements Drawable, Touchable {
    Game game;
    byte levelUpIndex;
    short frameCounter;
    String[] menuItems;
    byte delay;
    byte[][] unitInfo;
    String[] dialogTitles;
    int pendingAmount;
    int silverReward;
    int unitCount;
    byte[] aliveIndices;
    byte[][][] requirements;
    byte[][] requirementTable;
    int[][] itemPrices;
    byte[] formValues;
    byte[] activeSlots;
    private byte[] pairIndex;
    private byte[][] gridSlots;
    private int[][] cells;
    byte canFlee = 0;
    byte state = 1;
    byte subState = 0;
    byte targetIndex = -1;
    int gold = 0;
    byte menuIndex = -1;
    Sprite levelUpImage = null;
    /**
     * Seven item lists. Entries of list 1 are int arrays whose index 1 holds the owned count.
     */
    Vector[] itemLists = {
        new Vector(), new Vector(),
        new Vector(), new Vector(),
        new Vector(), new Vector(),
        new Vector()
    };
    boolean finished = false;
    boolean altDrawMode = false;
    byte animPhase = 0;
    byte animFrame = 0;
    byte splitIndex = 0;
    byte currentUnit = 0;
    byte activeUnit = -1;
    boolean battleRunning = true;
    boolean anyDefeated = false;
    int scrollTop = 0;
    int selectedRow = 0;
    byte textDelay = 0;
    private byte textHold = 0;
    byte waitCounter = 0;
    byte hasEnemy = 1;
    byte dialogIndex = 0;
    byte reviveMode = 0;
    byte[] levels = {1, 1};
    int[][] unitStats = null;
    byte[] levelUpList = null;
    byte[] pendingLevels = null;
    byte effectType = -1;
    byte effectPhase2 = 0;
    boolean effectActive = false;
    boolean delayActive = false;
    boolean attackReady = false;
    boolean flashActive = false;
    byte flashFrame = 0;
    /**
     * Two flash sequences of four frames each. The flash length is taken from row 0, so both rows
     * should keep the same length.
     */
    byte[][] flashFrames = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    byte shopIndex = 0;
    byte choice = 0;
    short[] statPenalty = null;
    byte turnPhase = 0;
    short[][][] enemyStats = null;
    int choiceCount = 0;
    boolean bonusRound = false;
    /**
     * Finish position for the race. The race ends once any runner's position reaches this value.
     */
    short threshold = 274;
    /**
     * One row per runner: {ticks left at this speed, speed}. The start value {10, 1} keeps speed 1
     * for 10 ticks, and a new speed is rolled on the 11th.
     */
    byte[][] runnerSpeeds = {{10, 1}, {10, 1}, {10, 1}};
    short bonusA = 0;
    short bonusB = 0;
    short bonusC = 0;
    byte betIndex = 0;
    /**
     * Rows 0 to 2 are idle animations. Row 3 is only assigned when the race starts.
     */
    byte[][] runnerFrames = {{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
    byte frameA = 0;
    byte animA = 0;
    byte frameB = 0;
    byte animB = 0;
    byte frameC = 0;
    byte animC = 0;
    short bonusCoins = 0;
    private byte swapDistance;
    private byte dumplingsWon;
    private byte roundCount;
    private byte swapCount;
    private byte maxRounds;
    private byte swapSteps;
    private byte patternIndex;
    private byte gridColumn;
    int totalCost;
    byte expMultiplier;
    MainCanvas canvas;

    /**
     * Called once per tick. After the state switch, the attack delay, effect, flash and delay
     * counters advance in every state.
     */
    public void updateScene() {
        switch (state) {
            case -126:
                game.refreshTimer = 30;
                break;
            case -121:
                if (subState == 10 && delay == 0) {
                    showList(state, 0, selectedRow, scrollTop, 0, 1, 3, 160, 6);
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
                            resetRound();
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
                            game.render(messageWall);
                        }
                        break;
                    case 10:
                        if (delay == 0) {
                            showList(state, 0, selectedRow, scrollTop, 0, 1, 3, 160, 6);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -91:
                // Sprite animations advance every tick in every subState.
                for (int i = 0; i < activeSlots.length; i++) {
                    SpriteData.advanceAnimation(SpriteData.tableD[0][activeSlots[i]],
                            SpriteData.cacheC[game.spriteStates[activeSlots[i]][2]][Math.abs(game.spriteStates[activeSlots[i]][7])],
                            game.spriteStates[activeSlots[i]]);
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
                        // Counts frameCounter down to 1 while calling setPanelIndex(800) each
                        // tick, then starts the race with every runner on animation row 3.
                        if (frameCounter != 1) {
                            setPanelIndex(800);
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
                        bonusRound = true;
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
                            showList(state, 0, selectedRow, scrollTop, 0, 1, 3, 160, 6);
                        }
                        break;
                    default:
                        break;
                }
                if (bonusRound) {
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
                    bonusA += runnerSpeeds[0][1];
                    bonusB += runnerSpeeds[1][1];
                    bonusC += runnerSpeeds[2][1];
                    // A tie between A and B goes to A. C takes the lead on a tie with the current
                    // leader, so A = B = C gives leader 2.
                    int leader;
                    if (bonusA < bonusB) {
                        leader = 1;
                    } else {
                        leader = 0;
                    }
                    if (bonusC >= (leader == 1 ? bonusB : bonusA)) {
                        leader = 2;
                    }
                    // Coins build up by the leader's speed only while the leader's position is
                    // strictly between 40 and 160.
                    if (leader == 0 && bonusA > 40 && bonusA < 160 || leader == 1 && bonusB > 40 && bonusB < 160
                            || leader == 2 && bonusC > 40 && bonusC < 160) {
                        bonusCoins += runnerSpeeds[leader][1];
                    }
                    if (bonusA < threshold && bonusB < threshold && bonusC < threshold) {
                        break;
                    }
                    bonusRound = false;
                    // Here betIndex holds the runner the player backed, 0 to 2. If several runners
                    // cross on the same tick, the player wins when their runner is among them.
                    if (bonusA >= threshold && betIndex == 0 || bonusB >= threshold && betIndex == 1
                            || bonusC >= threshold && betIndex == 2) {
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
                // when reviveMode is 1.
                if (frameCounter++ >= 12) {
                    state = -70;
                    unitInfo[0][3] = (byte) unitCount;
                    unitInfo[0][0] = 2;
                    unitInfo[0][1] = 0;
                    SpriteData.tableE[0][unitInfo[0][3]][0] = 0;
                    unitStats[0][0] = unitStats[0][1];
                    unitStats[0][2] = unitStats[0][3];
                    unitStats[0][6] = formValues[unitInfo[0][0]];
                    showMessage("\u6d88\u8017\u4e86\u4e00\u4e2a\u56de\u68a6\u4e39");
                }
                break;
            case -87:
                if (frameCounter++ >= 8) {
                    switch (unitInfo[currentUnit][4]) {
                        case 1:
                            // A target at or below 0 is switched to status 4 once. The check on
                            // status 4 keeps tickSlot from running twice for the same unit.
                            if (unitStats[unitInfo[currentUnit][2]][0] <= 0) {
                                if (unitInfo[unitInfo[currentUnit][2]][0] == 2) {
                                    unitInfo[unitInfo[currentUnit][2]][3] = 0;
                                    unitInfo[0][0] = 0;
                                    SpriteData.tableE[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                                    unitStats[0][6] = formValues[unitInfo[0][0]];
                                }
                                if (unitInfo[unitInfo[currentUnit][2]][1] != 4) {
                                    SpriteData.tableE[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                                    unitInfo[unitInfo[currentUnit][2]][1] = 4;
                                    tickSlot(0, unitInfo[currentUnit][2]);
                                    SpriteData.tableE[0][unitInfo[currentUnit][3]][0] = 0;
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
                                    tickSlot(0, aliveIndices[i]);
                                    if (unitInfo[aliveIndices[i]][0] == 2) {
                                        unitInfo[aliveIndices[i]][3] = 0;
                                        unitInfo[0][0] = 0;
                                        SpriteData.tableE[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                                        unitStats[0][6] = formValues[unitInfo[0][0]];
                                    }
                                    SpriteData.tableE[0][unitInfo[aliveIndices[i]][3]][0] = 0;
                                }
                            }
                            break;
                        }
                        SpriteData.tableE[0][unitInfo[currentUnit][3]][0] = 0;
                        currentUnit++;
                        runBattleTurn();
                        break;
                    }
                    if (unitStats[unitInfo[currentUnit][2]][0] <= 0) {
                        if (unitInfo[unitInfo[currentUnit][2]][1] != 4) {
                            SpriteData.tableE[0][unitInfo[currentUnit][2]][0] = 0;
                            unitInfo[unitInfo[currentUnit][2]][1] = 4;
                        }
                        tickSlot(0, unitInfo[currentUnit][2]);
                        if (unitInfo[unitInfo[currentUnit][2]][0] == 2) {
                            unitInfo[unitInfo[currentUnit][2]][3] = 0;
                            unitInfo[0][0] = 0;
                            SpriteData.tableE[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                            unitStats[0][6] = formValues[unitInfo[0][0]];
                        }
                        SpriteData.tableE[0][unitInfo[currentUnit][3]][0] = 0;
                        break;
                    }
                    SpriteData.tableE[0][unitInfo[currentUnit][3]][0] = 0;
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
                    byte[][] required = requirements[requirementTable[shopIndex][selectedRow]];
                    for (int i = 0; i < required[0].length; i++) {
                        int itemIndex = indexOfItem(1, required[0][i]);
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
                    totalCost = missingCost + shortfallCost;
                    break;
                }
                if (subState == 12 && delay == 0) {
                    showList(state, 11, selectedRow, scrollTop, 0, 1, 5, 160, 6);
                }
                break;
            case -72:
                if (animFrame < animSequences[animPhase].length - 1) {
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
                    if (hasEnemy == 0) {
                        state = 20;
                        subState = -1;
                        dialogIndex = 0;
                        showMessage("\u73b0\u5728\u6211\u4eec\u8fdb\u5165\u4e86\u6218\u6597");
                    } else if (reviveMode == 1) {
                        state = 21;
                        game.textBox = new WrappedText(reviveText, false, 0, 272, 230);
                        game.textBox.setStyle(2);
                        textDelay = 6;
                        textHold = 6;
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
                                    tickSlot(0, aliveIndices[i]);
                                    if (unitInfo[aliveIndices[i]][0] == 2) {
                                        unitInfo[aliveIndices[i]][3] = 0;
                                        unitInfo[0][0] = 0;
                                        SpriteData.tableE[0][unitInfo[unitInfo[currentUnit][2]][3]][0] = 0;
                                    }
                                    SpriteData.tableE[0][unitInfo[aliveIndices[i]][3]][0] = 0;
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
                            for (int i = 0; i < statPenalty.length; i++) {
                                // Remove each unit's temporary penalty and zero it so it is not
                                // subtracted again.
                                unitStats[i][5] -= statPenalty[i];
                                statPenalty[i] = 0;
                            }
                            for (int i = 0; i < enemyStats.length; i++) {
                                tickSlot(1, i);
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
                            applyEffect(unitStats, unitInfo[currentUnit][2], unitInfo[currentUnit][5], 1);
                        } else if (currentUnit < splitIndex) {
                            for (int i = 0; i < splitIndex; i++) {
                                applyEffect(unitStats, i, unitInfo[currentUnit][5], 1);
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
                            // State -10 makes a later updateScene call game.finishScene() if this
                            // screen is still running.
                            state = -10;
                            endBattle();
                            canvas.screenMode = 65;
                            canvas.enterMap(game.slotIds[game.currentSlot]);
                            clearBattle();
                            refreshRects(0, 1);
                            game.refreshTimer = 30;
                            game.restoreState();
                            switchScreen(4);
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
                    SpriteData.tableE[0][unitInfo[currentUnit][3]][0] = 0;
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
                    canvas.screenMode = 65;
                    canvas.enterMap(game.slotIds[game.currentSlot]);
                    pendingLevels = null;
                    clearBattle();
                    // levelUpList must be non-null here. It is cleared only after the level-ups
                    // have run.
                    if (levelUpList.length > 0) {
                        for (int i = 0; i < levelUpList.length; i++) {
                            onLevelUp(levels[levelUpList[i]]);
                        }
                    }
                    // game.onBattleWon() is reported only when canFlee is 0.
                    if (canFlee == 0) {
                        game.onBattleWon();
                    }
                    game.restoreState();
                    switchScreen(4);
                    levelUpList = null;
                }
                break;
            case -40:
                if (delay == 0) {
                    subState = 1;
                }
                // drawModes[0] is set to 2 only around this render call and then put back to 0.
                if (altDrawMode) {
                    game.drawModes[0] = 2;
                }
                game.render(messageWall);
                if (altDrawMode) {
                    game.drawModes[0] = 0;
                }
                if (subState == 1 && frameCounter != 8) {
                    frameCounter++;
                }
                break;
            case -30:
                // 240 - frameCounter * 8 first goes negative at frameCounter 31 (240 - 248 = -8).
                // Before that, it only moves on when targetIndex is -1.
                if (targetIndex == -1 && 240 - frameCounter * 8 < 0) {
                    state = -50;
                    frameCounter = 0;
                    if (reviveMode == 1) {
                        unitInfo[0][3] = (byte) unitCount;
                        unitInfo[0][0] = 2;
                        unitInfo[0][1] = 0;
                        SpriteData.tableE[0][unitInfo[0][3]][0] = 0;
                        unitStats[0][0] = unitStats[0][1];
                        unitStats[0][2] = unitStats[0][3];
                        unitStats[0][6] = formValues[unitInfo[0][0]];
                    }
                }
                frameCounter++;
                break;
            case -24:
                state = -40;
                game.render(messageWall);
                levelUpIndex = 0;
                subState = 0;
                frameCounter = 0;
                levelUpImage = canvas.loadImage("/war/levelup.png");
                // levelUpList must hold at least one entry when this state is entered.
                showMessage(game.unitNames[levelUpList[levelUpIndex]] + "\u5347\u5230" + levels[levelUpList[levelUpIndex]] + " \u7ea7");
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
                game.render(messageWall);
                break;
            case -15:
                if (delay == 0) {
                    state = 40;
                    canvas.screenMode = 65;
                    menuItems = new String[]{"\u518d\u63a5\u518d\u52b1", "\u9000\u51fa\u6e38\u620f"};
                    menuIndex = 0;
                }
                break;
            case -11:
                if (frameCounter >= 4) {
                    resetEffects();
                }
                break;
            case -10:
                game.finishScene();
                break;
            case 20:
                // In subState 1, frameCounter only runs for dialog entries after the first.
                if (subState == 0 || subState == 1 && dialogIndex != 0) {
                    frameCounter++;
                }
                if (subState == -1 && delay == 0) {
                    subState = 1;
                    game.textBox = new WrappedText(dialogTitles[dialogIndex], false, 0, 272, 230);
                    game.textBox.setStyle(2);
                    break;
                }
                if (subState == 0) {
                    if (canvas.stateTimer++ == 10) {
                        subState = 1;
                        game.textBox = new WrappedText(dialogTitles[dialogIndex], false, 0, 272, 230);
                        game.textBox.setStyle(2);
                        canvas.stateTimer = 0;
                    }
                    break;
                }
                if (subState == 2) {
                    if (animFrame < animSequences[animPhase].length - 1) {
                        animFrame++;
                    }
                    if (canvas.stateTimer++ == 15) {
                        subState = 3;
                        game.textBox = new WrappedText(dialogTitles[dialogIndex], false, 0, 188, 230);
                        game.textBox.setStyle(2);
                        canvas.stateTimer = 0;
                    }
                }
                break;
            case 21:
                frameCounter++;
                break;
            case 25:
                game.finishScene();
                game.refreshTimer = 30;
                break;
            case 50:
                if (delay == 0) {
                    state = 51;
                    // distributeAmount runs before the message is built from pendingAmount and
                    // expMultiplier.
                    distributeAmount();
                    showMessage("\u83b7\u5f97" + pendingAmount * expMultiplier + "\u7ecf\u9a8c");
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
                        showMessage(game.unitNames[levelUpList[choiceCount]] + " \u5347\u5230 " + levels[levelUpList[choiceCount]] + " \u7ea7");
                        break;
                    }
                    state = -41;
                    refreshRects(0, 1);
                    showMessage("\u5f97\u5230 " + silverReward / 2 + " \u4e24\u94f6\u5b50");
                }
                break;
            case 100:
                game.refreshTimer = 30;
                if (subState == 1 && frameCounter == 1) {
                    boolean usedTransform;
                    // One of item 12 in list 0 is consumed only when owned and finished is false.
                    // finished is then cleared either way.
                    if (getItemValue(0, 12) > 0 && !finished) {
                        removeItem(0, 12, 1);
                        usedTransform = true;
                    } else {
                        usedTransform = false;
                    }
                    finished = false;
                    startGame();
                    frameCounter = 0;
                    if (choice == 0) {
                        resetEffects();
                        if (usedTransform) {
                            showMessage("\u6d88\u8017\u4e86\u4e00\u4e2a\u5e7b\u5fc6\u4e38");
                        }
                        // Save when saveData.status is 0. Otherwise reload the current slot.
                        if (canvas.saveData.status == 0) {
                            canvas.saveGame();
                            break;
                        }
                        canvas.loading = true;
                        canvas.dataReady = true;
                        canvas.loadSlot(game.slotIds[game.currentSlot], true);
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
            // The effect stays active one tick after effectPhase2 reaches 0, then resets to type
            // -1.
            if (effectPhase2 > 0) {
                effectPhase2--;
            } else {
                effectActive = false;
                effectType = -1;
                effectPhase2 = 0;
            }
        }
        // The compare uses the value before the increment, so the flash covers frame values 0 to 3
        // and stops on its fourth tick.
        if (flashActive && flashFrame++ == flashFrames[0].length - 1) {
            flashActive = false;
            flashFrame = 0;
        }
        // Many states act only when delay reaches 0, so this single decrement per tick sets their
        // pace.
        if (delay != 0) {
            delay--;
        } else if (waitCounter == 10) {
            delay = 0;
            waitCounter = 0;
        }
    }
}
