/*
 * Splits a string into colored pieces placed on rows, then reveals them typewriter style, inside a
 * window of visibleLines rows that starts at firstLine. Each paint call draws every earlier piece
 * in the window in full and one more character of the piece at currentLine, moving on when that
 * piece is done. When the next piece falls below the window, paint sets pagePending, and nextPage
 * or advancePage then moves firstLine down by one page. In paged mode, wrapText and every page
 * turn place currentLine past the window, so each whole page appears at once. The constructor
 * wraps first and then turns (x, y) and the anchor into the top-left origin that both paint
 * methods draw from.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText
{
    /**
     * Pieces in reading order; row numbers never decrease along the array, and one row holds
     * several pieces when the color changes within it.
     */
    private TextLine[] lines;
    MidletHost holder;
    public int visibleLines = 3;
    public int firstLine = 0;
    /**
     * Index of a piece, not of a row; lower indexes draw in full, and lines.length means
     * everything is revealed.
     */
    private int currentLine = 0;
    /**
     * Count of leading characters of the current piece that are drawn; it restarts at 1 for each
     * new piece.
     */
    private int charIndex = 1;
    /**
     * Set when the next piece to reveal lies below the window; the page-turning methods act on it.
     */
    public boolean pagePending = false;
    public boolean paged = false;
    public boolean finished = false;
    public int totalLines = 0;
    /**
     * Packed RGB values passed to setColor and indexed by each piece's colorIndex, so every digit
     * that follows "<" in the text must be a valid index here.
     */
    private int[] colors = new int[] { 0, 16777215, 16724736, 10040319, 15323903 };
    public boolean colorReset = true;
    private int originX = 0;
    private int originY = 0;
    private int width = 0;
    /**
     * Height of the visible window, visibleLines times lineSpacing; only the bottom anchors in
     * applyAnchor use it.
     */
    private int blockHeight = 0;
    public Font font;
    public int anchor;
    public boolean centered;
    public int x;
    public int y;
    private int lineSpacing;
    public static int lineHeight;
    
    private void addLine(final Vector vector, final int line, final int x, final int colorIndex, final String text) {
        vector.addElement(new TextLine(this, line, x, colorIndex, text));
    }
    
    static {
        // Small plain system font, the same font the constructor assigns, so row spacing matches
        // the glyphs that are drawn.
        WrappedText.lineHeight = Font.getFont(0, 0, 8).getHeight();
    }
    
    private void setGreen(final Graphics g) {
        g.setColor(65280);
    }
    
    public WrappedText(final String text, final boolean paged, final int x, final int y, final int width) {
        this.font = Font.getFont(0, 0, 8);
        this.anchor = 20;
        this.centered = false;
        this.x = x;
        this.y = y;
        this.originX = 2;
        this.originY = 0;
        this.width = width;
        this.blockHeight = 0;
        // Set before blockHeight, which is derived from it, and the font is set before wrapText,
        // which measures characters with charWidth.
        this.lineSpacing = WrappedText.lineHeight + 2;
        this.blockHeight = this.visibleLines * this.lineSpacing;
        this.paged = paged;
        // The constructor wraps to width minus 18, while setString wraps to width minus 32.
        this.wrapText(text, this.width - 18);
        this.applyAnchor();
    }
    
    /**
     * Also gives piece i color i for every i below both array lengths, replacing colors chosen by
     * "<d" tags in those pieces.
     */
    public void setColors(final int[] colors) {
        this.colors = colors;
        for (int i = 0; i < this.colors.length; ++i) {
            if (i < this.lines.length) {
                this.lines[i].colorIndex = i;
            }
        }
    }
    
    public void setVisibleLines(final int visibleLines) {
        this.visibleLines = visibleLines;
        this.blockHeight = this.visibleLines * this.lineSpacing;
        // In paged mode, moves currentLine to the first piece below the resized window, or past
        // the end if none, so the page shows in full; the origin is left as it was.
        if (this.paged) {
            boolean pageBreakFound = false;
            for (int i = 0; i < this.lines.length; ++i) {
                if (this.paged && !pageBreakFound && this.lines[i].line >= this.firstLine + this.visibleLines) {
                    this.currentLine = i;
                    pageBreakFound = true;
                }
            }
            if (!pageBreakFound) {
                this.currentLine = this.lines.length;
            }
        }
    }
    
    // Draws the finished lines of the page and reveals the current line one character per call.
    public void paint(final Graphics g) {
        // Each drawn piece sets its own color, so this green only reaches drawing done before any
        // piece is drawn.
        if (this.colorReset) {
            this.setGreen(g);
        }
        g.setFont(this.font);
        // Text starts 10 pixels right of and 4 pixels below the origin; a row's y is (row minus
        // firstLine) times lineSpacing plus textY, so with a lineSpacing of 15, row 4 seen from
        // firstLine 3 sits 15 pixels below textY.
        final int textX = this.originX + 8 + 2;
        final int textY = this.originY + 4;
        for (int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i].line >= this.firstLine && this.lines[i].line < this.firstLine + this.visibleLines) {
                if (i < this.currentLine) {
                    g.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.centered) {
                        // Centered pieces use anchor 17 (HCENTER|TOP) at the middle of the width,
                        // so each piece is centered on its own.
                        g.drawString(this.lines[i].text, this.lines[i].x + textX + this.width / 2, (this.lines[i].line - this.firstLine) * this.lineSpacing + textY, 17);
                    }
                    else {
                        g.drawString(this.lines[i].text, this.lines[i].x + textX, (this.lines[i].line - this.firstLine) * this.lineSpacing + textY, 20);
                    }
                }
                else if (i == this.currentLine) {
                    g.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.lines[i].text.length() != 0) {
                        // Shows one character fewer than the piece length at most: for "Hello",
                        // calls draw "H", "He", "Hel" and "Hell", and the next call draws the full
                        // piece through the branch above once currentLine has moved on.
                        if (this.charIndex > this.lines[i].text.length() - 1) {
                            this.charIndex = this.lines[i].text.length() - 1;
                        }
                        if (this.centered) {
                            g.drawString(this.lines[i].text.substring(0, this.charIndex), textX + this.lines[i].x + this.width / 2, textY + (this.lines[i].line - this.firstLine) * this.lineSpacing, 17);
                        }
                        else {
                            g.drawString(this.lines[i].text.substring(0, this.charIndex), textX + this.lines[i].x, textY + (this.lines[i].line - this.firstLine) * this.lineSpacing, 20);
                        }
                    }
                    // A one-character piece is clamped to index 0, so it draws nothing, and after
                    // this increment to 1 it finishes on that same call.
                    ++this.charIndex;
                    if (this.charIndex > this.lines[i].text.length() - 1) {
                        this.charIndex = 1;
                        ++this.currentLine;
                        if (this.currentLine < this.lines.length) {
                            // Reaching a piece below the window stops the reveal until a page
                            // turn; running off the end of the array sets finished instead.
                            if (this.lines[this.currentLine].line >= this.firstLine + this.visibleLines) {
                                this.pagePending = true;
                            }
                        }
                        else {
                            this.finished = true;
                        }
                    }
                    // Returning here leaves all later pieces undrawn for this frame.
                    return;
                }
            }
        }
    }
    
    public void paintShifted(final Graphics g) {
        if (this.colorReset) {
            this.setGreen(g);
        }
        g.setFont(this.font);
        // Same logic as paint with text 2 pixels further left; changes to the reveal steps must be
        // made in both methods.
        final int textX = this.originX + 8 + 2 - 2;
        final int textY = this.originY + 4;
        for (int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i].line >= this.firstLine && this.lines[i].line < this.firstLine + this.visibleLines) {
                if (i < this.currentLine) {
                    g.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.centered) {
                        g.drawString(this.lines[i].text, this.lines[i].x + textX + this.width / 2, (this.lines[i].line - this.firstLine) * this.lineSpacing + textY, 17);
                    }
                    else {
                        g.drawString(this.lines[i].text, this.lines[i].x + textX, (this.lines[i].line - this.firstLine) * this.lineSpacing + textY, 20);
                    }
                }
                else if (i == this.currentLine) {
                    g.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.lines[i].text.length() != 0) {
                        if (this.charIndex > this.lines[i].text.length() - 1) {
                            this.charIndex = this.lines[i].text.length() - 1;
                        }
                        if (this.centered) {
                            g.drawString(this.lines[i].text.substring(0, this.charIndex), textX + this.lines[i].x + this.width / 2, textY + (this.lines[i].line - this.firstLine) * this.lineSpacing, 17);
                        }
                        else {
                            g.drawString(this.lines[i].text.substring(0, this.charIndex), textX + this.lines[i].x, textY + (this.lines[i].line - this.firstLine) * this.lineSpacing, 20);
                        }
                    }
                    ++this.charIndex;
                    if (this.charIndex > this.lines[i].text.length() - 1) {
                        this.charIndex = 1;
                        ++this.currentLine;
                        if (this.currentLine < this.lines.length) {
                            if (this.lines[this.currentLine].line >= this.firstLine + this.visibleLines) {
                                this.pagePending = true;
                            }
                        }
                        else {
                            this.finished = true;
                        }
                    }
                    return;
                }
            }
        }
    }
    
    // Splits the text into pieces no wider than maxWidth; "<d" switches to color d, ">" returns to color 0.
    public void wrapText(final String text, final int maxWidth) {
        Vector<TextLine> vector = new Vector<TextLine>();
        final StringBuffer sb = new StringBuffer();
        int colorIndex = 0;
        int x = 0;
        int line = 0;
        // rowWidth is the pixel width of the current row so far; x is where the next piece starts on
        // that row.
        int rowWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            // A color tag closes the pending piece, and the next piece starts at x = rowWidth on
            // the same row: with 6-pixel letters, "ab<2cd" gives "ab" at x 0 in color 0 and "cd"
            // at x 12 in color 2.
            if (c == '<') {
                if (i != 0 && sb.length() != 0) {
                    this.addLine(vector, line, x, colorIndex, sb.toString());
                    sb.delete(0, sb.length());
                    x = rowWidth;
                }
                // Reads exactly one digit after "<" and skips it; "<" as the last character makes
                // substring throw.
                colorIndex = Integer.parseInt(text.substring(i + 1, i + 2));
                ++i;
            }
            else if (c == '>') {
                // The color returns to 0 only when text is pending, so a ">" right after a tag or
                // a row break leaves the color as it is.
                if (i != text.length() - 1 && sb.length() != 0) {
                    this.addLine(vector, line, x, colorIndex, sb.toString());
                    sb.delete(0, sb.length());
                    x = rowWidth;
                    colorIndex = 0;
                }
            }
            else {
                // A newline is measured and appended too, so it stays at the end of its piece's
                // text.
                rowWidth += this.font.charWidth(text.charAt(i));
                sb.append(c);
            }
            // Breaks after the character that reaches maxWidth, so a row can run up to one character past
            // maxWidth.
            if (rowWidth >= maxWidth || (c == '\n' && sb.length() != 0)) {
                // Rows break at any character, not at spaces, so words can be split across rows.
                this.addLine(vector, line, x, colorIndex, sb.toString());
                sb.delete(0, sb.length());
                ++line;
                // Each new row starts at offset 0 with nothing measured, while the current color
                // carries on.
                rowWidth = (x = 0);
            }
            else if (i == text.length() - 1 && sb.length() != 0) {
                // Flushes the last piece; this also covers text that ends in a tag, since the "<"
                // branch has already moved i onto the last index.
                this.addLine(vector, line, x, colorIndex, sb.toString());
                sb.delete(0, sb.length());
            }
        }
        // With empty text the array is empty and totalLines keeps its earlier value.
        this.lines = new TextLine[vector.size()];
        boolean pageBreakFound = false;
        for (int j = 0; j < vector.size(); ++j) {
            this.lines[j] = vector.elementAt(j);
            // In paged mode the first piece below the first page marks where revealing stops, and
            // pagePending is set at once.
            if (this.paged && !pageBreakFound && this.lines[j].line >= this.firstLine + this.visibleLines) {
                this.currentLine = j;
                this.pagePending = true;
                pageBreakFound = true;
            }
            if (j == vector.size() - 1) {
                this.totalLines = this.lines[j].line + 1;
            }
        }
        // Text that fits on one page is shown whole, and pagePending stays false.
        if (this.paged && !pageBreakFound) {
            this.currentLine = this.lines.length;
        }
    }
    
    /**
     * Does nothing unless pagePending is set; with visibleLines 3 and totalLines 7, calls move
     * firstLine from 0 to 3 and then to 6, and the next call sets finished.
     */
    public boolean nextPage() {
        if (this.pagePending) {
            if (this.firstLine + this.visibleLines < this.totalLines) {
                this.firstLine += this.visibleLines;
                this.pagePending = false;
                // Outside paged mode, currentLine stays on the piece that was waiting, so the
                // reveal resumes on the new page.
                if (this.paged) {
                    boolean pageBreakFound = false;
                    for (int i = 0; i < this.lines.length; ++i) {
                        if (this.paged && !pageBreakFound && this.lines[i].line >= this.firstLine + this.visibleLines) {
                            this.currentLine = i;
                            pageBreakFound = true;
                        }
                    }
                    if (!pageBreakFound) {
                        this.currentLine = this.lines.length;
                    }
                }
            }
            else {
                this.finished = true;
            }
            // In paged mode the next page is already whole, so the flag stays set and the
            // following call turns again.
            if (this.paged) {
                this.pagePending = true;
            }
        }
        return this.finished;
    }
    
    // First call completes the current page at once; a further call turns to the next page.
    public boolean advancePage() {
        // Regardless of paged, the first press jumps currentLine to the first piece below the
        // window (or past the end), so every piece on the page draws in full at the next paint.
        if (!this.pagePending) {
            for (int i = 0; i < this.lines.length; ++i) {
                if (this.lines[i].line >= this.firstLine + this.visibleLines) {
                    this.currentLine = i;
                    this.charIndex = 1;
                    this.pagePending = true;
                    break;
                }
            }
            if (!this.pagePending) {
                this.currentLine = this.lines.length;
                this.pagePending = true;
                this.charIndex = 1;
            }
        }
        else {
            if (this.firstLine + this.visibleLines < this.totalLines) {
                this.firstLine += this.visibleLines;
                this.pagePending = false;
                if (this.paged) {
                    boolean pageBreakFound = false;
                    for (int j = 0; j < this.lines.length; ++j) {
                        if (this.paged && !pageBreakFound && this.lines[j].line >= this.firstLine + this.visibleLines) {
                            this.currentLine = j;
                            pageBreakFound = true;
                        }
                    }
                    if (!pageBreakFound) {
                        this.currentLine = this.lines.length;
                    }
                }
            }
            else {
                this.finished = true;
            }
            if (this.paged) {
                this.pagePending = true;
            }
        }
        return this.finished;
    }
    
    /**
     * Turns (x, y) into the top-left origin using the Graphics anchor values: 17 HCENTER|TOP, 20
     * LEFT|TOP, 24 RIGHT|TOP, 33 HCENTER|BOTTOM, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM; with anchor 40,
     * x 176, y 208, width 176 and blockHeight 45, the origin is (0, 163), and any other anchor
     * leaves the origin unchanged.
     */
    protected void applyAnchor() {
        switch (this.anchor) {
            case 17: {
                this.originX = this.x - (this.width >> 1);
                this.originY = this.y;
                break;
            }
            case 20: {
                this.originX = this.x;
                this.originY = this.y;
                break;
            }
            case 24: {
                this.originX = this.x - this.width;
                this.originY = this.y;
                break;
            }
            case 33: {
                this.originX = this.x - (this.width >> 1);
                this.originY = this.y - this.blockHeight;
                break;
            }
            case 36: {
                this.originX = this.x;
                this.originY = this.y - this.blockHeight;
                break;
            }
            case 40: {
                this.originX = this.x - this.width;
                this.originY = this.y - this.blockHeight;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public void setString(final String text) {
        this.pagePending = false;
        this.finished = false;
        this.firstLine = 0;
        // Restarts the reveal at the first piece; in paged mode, wrapText then moves currentLine
        // to the first piece below the page.
        this.currentLine = 0;
        this.charIndex = 1;
        this.wrapText(text, this.width - 32);
    }
}
