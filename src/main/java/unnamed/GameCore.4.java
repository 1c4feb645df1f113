package unnamed;

import com.a.a.bi.o;
import com.a.a.bi.p;
import java.util.Vector;

/**
 * Draws menus, bars, sprite digits and framed text boxes on top of SpriteRenderer, and holds the
 * gold total and the item lists they show.
 */
public class GameCore extends SpriteRenderer implements KeyCodes, GameConstants {
    MidletHost game;
    String[] menuItems;
    p[][] itemIcons;
    p[] equipIcons;
    byte[][] barOffsets;
    byte delay;
    StringBuffer lineBufferA[];
    StringBuffer lineBufferB[];
    StringBuffer lineBufferC[];
    StringBuffer lineBufferD[];
    short[][] cursorMeta;
    short[][][] cursorFrames;
    p cursorImage;
    byte[][][] abilityData;
    int[][] intGrid;
    String[][] itemNames2;
    byte[] equipIconIndexes;
    byte[] equipLevels;
    int[][] equipStats;
    String[][] itemNames3;
    byte state = 1;
    byte subState = 0;
    int gold = 0;
    byte selectedMenuIndex = -1;
    /**
     * Seven lists, one per category; in list 1 each element is an int[] whose slot 1 is the owned
     * count.
     */
    Vector[] itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    byte columns = 4;
    /**
     * One color per scan line of the progress bar frame; barOffsets needs a row for each of these
     * 13 entries.
     */
    int[] bgColors = {10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 7668145, 7668145, 16776960, 16776960, 15515137, 15515137};
    /**
     * Two {top line, bottom line} color pairs chosen by drawGauge's colorIndex, so that index must
     * be 0 or 1.
     */
    int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    int scrollTop = 0;
    int selectedRow = 0;
    byte scrollSpeed = 0;
    boolean isLevelup = false;
    byte boxY, boxX, boxWidth, boxHeight;
    int entryCount;
    byte itemCount;
    p cornerImage;
    MainCanvas canvas;
    p digitSprites;
    p[] numberSprites;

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
     * centerX is the full width: with 240 each 200-wide button starts at 20 and its text is
     * centered on 120.
     */
    void drawItemList(int centerX, int startY, int rowHeight) {
        for (int row = 0; row < menuItems.length; ++row) {
            drawButton((centerX - 200) / 2, rowHeight * row + startY, 200, 24);
            screen.translate(0, -2);
            if (row == selectedMenuIndex) {
                drawOutlinedLabel(menuItems[row], centerX / 2, rowHeight * row + (startY - 1 + 6), 149853, 9830233, 1);
            } else {
                screen.setColor(149853);
            }

            // Runs for every row; after drawOutlinedLabel the current color is its fill color, so
            // the selected row is redrawn in that color.
            screen.b(menuItems[row], centerX / 2, startY - 1 + 6 + rowHeight * row, 17);
            screen.translate(0, 2);
        }

        drawPortraits(0);
    }

    void drawButton(int x, int y, int width, int height) {
        // The wrapper is built once, on first use, around the current screen.
        if (renderer == null) {
            renderer = GraphicsFactory.wrap(screen);
        }

        screen.setColor(10799585);
        screen.g(x, y, width, height);
        screen.setColor(2111069);
        screen.f(x, y, width - 1, height - 1);
        screen.setColor(0);
        screen.f(x + 2, y + 2, width - 5, height - 5);
        screen.setColor(10799585);
        screen.f(x + 1, y + 1, width - 3, height - 3);
        // one corner image, drawn with a different transform at each corner
        screen.a(cornerImage, x, y + 15 + height - 24 - 0, 20);
        renderer.drawImage(cornerImage, x + width - 10, y + 15 + height - 24 - 0, 20, 2);
        renderer.drawImage(cornerImage, x, y, 20, 3);
        renderer.drawImage(cornerImage, x + width - 10, y, 20, 3);
    }

    void drawProgressBar(int x, int y, int value, int max, int width) {
        int barX = x + 14;
        int innerWidth = width - 1;

        for (int k = 0; k < bgColors.length; ++k) {
            screen.setColor(bgColors[k]);
            // Each barOffsets row holds {start x offset, y offset, end x offset} for one
            // horizontal line.
            screen.e(barOffsets[k][0] + barX, barOffsets[k][1] + y, barX + innerWidth + barOffsets[k][2], barOffsets[k][1] + y);
        }

        // Computed before the value check, so max must never be 0. Example: value 30, max 100,
        // width 101 gives 30 pixels.
        int fillWidth = value * innerWidth / max;

        if (value > 0) {
            screen.setColor(16762967);
            // The fill spans rows 1 to 4, with rows 1 and 4 starting one pixel further in than
            // rows 2 and 3.
            screen.e(barX + 2, y + 1, barX + fillWidth + 0, y + 1);
            screen.e(barX + 1, y + 2, barX + fillWidth + 1, y + 2);
            screen.setColor(16736512);
            screen.e(barX + 1, y + 3, barX + fillWidth + 1, y + 3);
            screen.e(barX + 2, y + 4, fillWidth + barX + 0, y + 4);
        }
    }

    void drawGauge(int x, int y, int value, int max, int colorIndex, int length) {
        // max must be nonzero; the frame is length + 3 wide to enclose the two-line fill.
        int fillLength = value * length / max;

        screen.setColor(5650199);
        screen.g(x - 1, y - 1, length + 3, 4);
        screen.setColor(barColors[colorIndex][0]);
        screen.e(x, y, x + fillLength, y);
        screen.setColor(barColors[colorIndex][1]);
        screen.e(x, y + 1, fillLength + x, y + 1);
    }

    void drawFillBar(int x, int y, int value, int max, int unusedA, int color, int length) {
        if (value > 0) {
            screen.setColor(color);
            // Only reached for a positive value, so a zero max with zero value draws nothing.
            int fillLength = value * length / max;
            screen.f(x + 1, y + 1, fillLength, 3, 2, 2);
        }
    }

    void initShop(int x, int y, int w, int h, int count, int row, int itemCountArg, int dialogWidth, int dialogLines) {
        // Stored as bytes, so values outside -128..127 wrap.
        boxX = (byte) x;
        boxY = (byte) y;
        boxWidth = (byte) w;
        boxHeight = (byte) h;
        state = -96;
        initPurchaseItems();
        entryCount = count;
        selectedRow = row;
        columns = 3;
        subState = 0;

        // selectedRow must index itemNames3; slot 1 of that entry supplies the dialog text.
        game.dialog = new WrappedText(itemNames3[selectedRow][1], false, 3, dialogWidth, 226);
        game.dialog.setVisibleLines(dialogLines);
        itemCount = (byte) itemCountArg;
        scrollTop = 0;
    }

    public void drawDashedBar(int x, int y, int width, int height, int dashHeight, int dashCount, int step, int mode, int bgColor, int color) {
        // the background is only filled when the color carries an alpha byte
        if ((bgColor & 0xffffff << 24) != 0) {
            screen.setColor(bgColor);
            screen.g(x, y, width, height);
        }

        screen.setColor(color);

        // Mode 1 stacks dashes downward from y, mode 2 upward from y + height; any other mode
        // draws only the background.
        if (mode == 1) {
            int gap = 1;

            for (int elapsed = y; elapsed < y + height; ) {
                screen.g(x, elapsed, width, dashHeight);
                elapsed = elapsed + dashHeight + gap;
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

            for (int elapsed = y + height; elapsed > y; ) {
                screen.g(x, elapsed - dashHeight, width, dashHeight);
                elapsed = elapsed - dashHeight - gap;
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

    void drawAbilityRows(int side, int x, int y, int count, int first, int selected, byte[][] bs) {
        // On side 0 the last two entries of bs[0] are never listed.
        int margin = side == 0 ? 2 : 0;

        screen.setColor(0);

        for (byte row = (byte) first; row < first + count && row < bs[side].length - margin; ++row) {
            if (row == selected) {
                drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 17, 132, (row - first) * 20 + y + 160 - 145, 0);

                // abilityData[id][0] holds material item ids and abilityData[id][1] the required
                // count for each.
                for (int j = 0; j < abilityData[bs[side][selected]][0].length; ++j) {
                    screen.a(itemIcons[1][abilityData[bs[side][selected]][0][j]], 40, j * 24 + 194 + 0, 36);
                    screen.b(itemNames2[1][abilityData[bs[side][selected]][0][j]], 106, j * 24 + 172 + 3, 17);
                }

                // owned / required amount of each material, red when too few are owned
                for (int j = 0; j < abilityData[bs[side][selected]][0].length; ++j) {
                    int itemIndex = findItemIndex(1, abilityData[bs[side][selected]][0][j]);

                    if (itemIndex != -1 && ((int[]) ((int[]) itemLists[1].elementAt(itemIndex)))[1] >= abilityData[bs[side][selected]][1][j]) {
                        screen.setColor(0);
                    } else {
                        screen.setColor(16711680);
                    }

                    if (itemIndex == -1) {
                        screen.b(new StringBuffer().append(String.valueOf(0)).append("  /  ").append(String.valueOf(abilityData[bs[side][selected]][1][j])).toString(), 200, j * 24 + 194 - 2, 40);
                    } else if (((int[]) ((int[]) itemLists[1].elementAt(itemIndex)))[1] >= abilityData[bs[side][selected]][1][j]) {
                        screen.b(new StringBuffer().append(String.valueOf(((int[]) ((int[]) itemLists[1].elementAt(itemIndex)))[1])).append("  /  ").append(String.valueOf(abilityData[bs[side][selected]][1][j])).toString(), 200, j * 24 + 194 - 2, 40);
                    } else if (((int[]) ((int[]) itemLists[1].elementAt(itemIndex)))[1] < abilityData[bs[side][selected]][1][j]) {
                        screen.b(new StringBuffer().append(String.valueOf(((int[]) ((int[]) itemLists[1].elementAt(itemIndex)))[1])).append("  /  ").append(String.valueOf(abilityData[bs[side][selected]][1][j])).toString(), 200, j * 24 + 194 - 2, 40);
                    }

                    screen.setColor(0);
                    // Repaints the required count in black at the same point and anchor as the
                    // full string above.
                    screen.b(String.valueOf(abilityData[bs[side][selected]][1][j]), 200, j * 24 + 194 - 2, 40);
                }
            }

            drawOutlinedLabel(itemNames2[2][bs[side][row]], x, y + 5 + (row - first) * 20 + 2, 16777215, 0, 1);
            screen.b(new StringBuffer().append(String.valueOf(equipLevels[bs[side][row]])).append("级").toString(), 190, y + 26 + (row - first) * 20 - 3, 40);
            screen.a(equipIcons[equipIconIndexes[bs[side][row]]], 38, y + 2 + 24 + (row - first) * 20 - 1, 36);
        }

        // side 0 labels attack and side 1 defense, matching the column read from equipStats.
        String[] ss = {"攻击力 :", "防御力 :"};

        screen.b(ss[side], 76, 250, 36);
        // selected must be a valid index into bs[side] even when it is outside the visible rows.
        drawDigits(screen, 139, 238, String.valueOf(equipStats[bs[side][selected]][side]));
    }

    void drawCharRows(int side, int x, int y, int count, int first, int selected, String[][] ss) {
        screen.setColor(0);

        // intGrid[side] and itemIcons[side] must be at least as long as ss[side].
        for (byte row = (byte) first; row < first + count && row < ss[side].length; ++row) {
            if (row == selected) {
                drawShortFrames(screen, cursorImage, cursorMeta, cursorFrames, 17, 132, (row - first) * 20 + y + 160 - 145, 0);
            }

            drawOutlinedLabel(ss[side][row], x, y + 6 + (row - first) * 20, 16777215, 0, 1);
            screen.b(String.valueOf(intGrid[side][row]), 190, y + 26 + (row - first) * 20 - 2, 40);
            screen.a(itemIcons[side][row], 38, y + 2 + 24 + (row - first) * 20 - 1, 36);
        }
    }

    void drawShopMenu(int x, int y, int count, int first, int selected, String[][] ss, int total, int mode) {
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
                    drawOutlinedLabel(ss[idx][0], x, y + 5 + (row - first) * 26 - 8 + 0, 150624, 62975, 1);
                    idx = (byte) (idx + 1);
                }
                drawIcons(0, 118, 25, 118, 141);
                break;
            case 1:
                drawOutlinedLabel(ss[selected][0], 120, 10, 150624, 62975, 1);
                break;

            default:

                break;
        }
    }

    void drawOutlinedText(int outlineColor, int fillColor, String s, int x, int y, int anchor) {
        screen.setColor(outlineColor);
        // Four offset copies make the outline; the current color is left as fillColor.
        screen.b(s, x - 1, y, anchor);
        screen.b(s, x, y - 1, anchor);
        screen.b(s, x + 1, y, anchor);
        screen.b(s, x, y + 1, anchor);
        screen.setColor(fillColor);
        screen.b(s, x, y, anchor);
    }

    public void drawDigits(o target, int x, int y, String s) {
        int offset = 0;
        for (int index = 0; index < s.length(); ++index) {
            char charAt = s.charAt(index);
            if (charAt >= '0' && charAt <= '9') {
                int digit = Integer.parseInt(s.substring(index, index + 1));
                // Digit d is the 8x10 cell at x d*8 and '/' the cell at 80; any other character
                // leaves an 8-pixel blank.
                target.a(digitSprites, digit * 8, 0, 8, 10, 0, x + offset, y, 24);
            } else if (charAt == '/') {
                target.a(digitSprites, 80, 0, 8, 10, 0, x + offset, y, 24);
            }
            offset = offset + 8;
        }
    }

    public void drawNumbers(o target, int x, int y, String s, int index, int arg) {
        // arg picks one of these two anchors, so it must be 0 or 1.
        int[] heights = {24, 40};
        int widths = 11;
        int offset = 0;
        for (int i = 0; i < s.length(); ++i) {
            char character = s.charAt(i);
            if (character >= '0' && character <= '9') {
                int nibble = Integer.parseInt(s.substring(i, i + 1));;
                // Sheet 3 uses 13x18 cells; the others use 11x13.
                if (index == 3) {
                    target.a(numberSprites[index], nibble * 13, 0, 13, 18, 0, x + offset, y, 20);
                } else {
                    target.a(numberSprites[index], nibble * widths, 0, widths, 13, 0, x + offset, y, heights[arg]);
                }
            } else if (character == '-') {
                // '-' is always the 8x9 cell at x 80 with anchor 20, whatever the sheet.
                target.a(numberSprites[index], 80, 0, 8, 9, 0, x + offset, y, 20);
            }

            if (index == 3) {
                offset = offset + 13;
            } else {
                offset = offset + 11;
            }
        }
    }

    void showMessage(String s) {
        // Resets both timers and clears scrolling and the level-up flag, so the message shows as
        // plain text.
        game.messageTimer = 30;
        delay = 20;
        scrollSpeed = 0;
        isLevelup = false;
        canvas.dialogText = s;
    }

    /**
     * Splits text into lines of the given width for one of four slots; other slot values are
     * ignored.
     */
    public void setImage(String text, int width, int slot) {
        if (slot == 0) {
            lineBufferA = splitText(text, width);
        } else if (slot == 1) {
            lineBufferB = splitText(text, width);
        } else if (slot == 2) {
            lineBufferC = splitText(text, width);
        } else if (slot == 3) {
            lineBufferD = splitText(text, width);
        }
    }

    void drawOutlinedLabel(String s, int x, int y, int outlineColor, int fillColor, int anchor) {
        // anchor is an index into this table, so only 0 and 1 are valid.
        int[] anchors = {36, 17};
        screen.setColor(outlineColor);
        screen.b(s, x - 1, y, anchors[anchor]);
        screen.b(s, x + 1, y, anchors[anchor]);
        screen.b(s, x, y - 1, anchors[anchor]);
        screen.b(s, x, y + 1, anchors[anchor]);
        screen.setColor(fillColor);
        screen.b(s, x, y, anchors[anchor]);
    }

    public void drawLabel(String s, int x, int y, int charWidth, int height, int extra, int dy) {
        // The button is length * charWidth + 16 wide: "OK" at charWidth 12 gives 40, with the text
        // centered at x + 20.
        drawButton(x, y, s.length() * charWidth + 16, height + 8);
        screen.setColor(0);
        screen.b(s, (s.length() * charWidth + 16) / 2 + x, y + 4 + dy, 17);
    }

    public void drawTextBox(String[] ss, int y, int charWidth, int lineHeight, int screenWidth, int dy) {
        int maxLength = 0;
        for (int i = 0; i < ss.length; ++i) {
            if (ss[i].length() > maxLength) {
                maxLength = ss[i].length();
            }
        }
        // The box is centered on screenWidth / 2: 3 lines, longest 5 chars, charWidth 12 and
        // lineHeight 16 give 80 x 54. An empty array gives 20 x 6.
        drawButton(screenWidth / 2 - (maxLength * charWidth + 20) / 2, y, maxLength * charWidth + 20, ss.length * lineHeight + 6);
        screen.setColor(0);
        for (int i = 0; i < ss.length; ++i) {
            screen.b(ss[i], screenWidth / 2, y + 3 + lineHeight * i + dy + 0, 17);
        }
    }
}
