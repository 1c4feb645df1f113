package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText
{
    /**
     * Pieces in text order; color markup can split one row into several pieces that share a row
     * number.
     */
    private TextLine[] lines;
    MidletHost holder;
    public int visibleLines = 3;
    public int firstLine = 0;
    /**
     * Index of the piece being revealed; pieces before it are drawn whole, pieces after it are not
     * drawn.
     */
    private int currentLine = 0;
    /**
     * Characters of the current piece shown so far; starting at 1 means the first call already
     * shows one.
     */
    private int charIndex = 1;
    public boolean pagePending = false;
    public boolean paged = false;
    public boolean finished = false;
    public int totalLines = 0;
    /**
     * Palette indexed by TextLine.colorIndex; a markup digit past its last entry throws
     * ArrayIndexOutOfBoundsException in paint.
     */
    private int[] colors = new int[] { 0, 16777215, 16724736, 10040319, 15323903 };
    public boolean colorReset = true;
    private int originX = 0;
    private int originY = 0;
    private int width = 0;
    private int blockHeight = 0;
    public Font font;
    public int anchor;
    public boolean centered;
    public int x;
    public int y;
    private int lineSpacing;
    public static int lineHeight;
    
    private void addLine(final Vector vector, final int n, final int n2, final int n3, final String s) {
        vector.addElement(new TextLine(this, n, n2, n3, s));
    }
    
    static {
        // Computed once for the same font spec the constructor uses; rows are spaced this plus 2
        // pixels.
        WrappedText.lineHeight = Font.getFont(0, 0, 8).getHeight();
    }
    
    private void setGreen(final Graphics o) {
        o.setColor(65280);
    }
    
    public WrappedText(final String s, final boolean paged, final int x, final int y, final int width) {
        this.font = Font.getFont(0, 0, 8);
        this.anchor = 20;
        this.centered = false;
        this.x = x;
        this.y = y;
        this.originX = 2;
        this.originY = 0;
        this.width = width;
        this.blockHeight = 0;
        this.lineSpacing = WrappedText.lineHeight + 2;
        this.blockHeight = this.visibleLines * this.lineSpacing;
        // Must be set before wrapText, which reads it to show the whole first page at once.
        this.paged = paged;
        // Wraps 18 pixels short of the width; setString uses 32.
        this.wrapText(s, this.width - 18);
        // Runs last because it reads anchor, width and blockHeight.
        this.applyAnchor();
    }
    
    /**
     * Gives the first lines, in order, color indices 0, 1, 2 and so on, replacing markup colors;
     * lines past the palette length keep theirs.
     */
    public void setColors(final int[] colors) {
        this.colors = colors;
        for (int i = 0; i < this.colors.length; ++i) {
            if (i < this.lines.length) {
                this.lines[i].colorIndex = i;
            }
        }
    }
    
    /**
     * In paged mode, moves currentLine to the first piece below the new page so the whole page
     * shows at once.
     */
    public void setVisibleLines(final int visibleLines) {
        this.visibleLines = visibleLines;
        this.blockHeight = this.visibleLines * this.lineSpacing;
        if (this.paged) {
            boolean b = false;
            for (int i = 0; i < this.lines.length; ++i) {
                if (this.paged && !b && this.lines[i].line >= this.firstLine + this.visibleLines) {
                    this.currentLine = i;
                    b = true;
                }
            }
            if (!b) {
                this.currentLine = this.lines.length;
            }
        }
    }
    
    // Draws the finished lines of the page and reveals the current line one character per call.
    public void paint(final Graphics o) {
        if (this.colorReset) {
            this.setGreen(o);
        }
        o.setFont(this.font);
        // Text starts 10 pixels right of and 4 pixels below the anchored origin.
        final int n = this.originX + 8 + 2;
        final int n2 = this.originY + 4;
        for (int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i].line >= this.firstLine && this.lines[i].line < this.firstLine + this.visibleLines) {
                if (i < this.currentLine) {
                    o.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.centered) {
                        o.drawString(this.lines[i].text, this.lines[i].x + n + this.width / 2, (this.lines[i].line - this.firstLine) * this.lineSpacing + n2, 17);
                    }
                    else {
                        o.drawString(this.lines[i].text, this.lines[i].x + n, (this.lines[i].line - this.firstLine) * this.lineSpacing + n2, 20);
                    }
                }
                else if (i == this.currentLine) {
                    o.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.lines[i].text.length() != 0) {
                        // A one-character piece clamps to 0 and draws nothing; its character
                        // appears once the piece is passed.
                        if (this.charIndex > this.lines[i].text.length() - 1) {
                            this.charIndex = this.lines[i].text.length() - 1;
                        }
                        if (this.centered) {
                            o.drawString(this.lines[i].text.substring(0, this.charIndex), n + this.lines[i].x + this.width / 2, n2 + (this.lines[i].line - this.firstLine) * this.lineSpacing, 17);
                        }
                        else {
                            o.drawString(this.lines[i].text.substring(0, this.charIndex), n + this.lines[i].x, n2 + (this.lines[i].line - this.firstLine) * this.lineSpacing, 20);
                        }
                    }
                    // The last character is never drawn in this branch. For "abc", calls show "a",
                    // then "ab", then the piece is passed and drawn whole, so a piece of length L
                    // takes L-1 calls, at least 1.
                    ++this.charIndex;
                    if (this.charIndex > this.lines[i].text.length() - 1) {
                        this.charIndex = 1;
                        ++this.currentLine;
                        if (this.currentLine < this.lines.length) {
                            // The next piece is below the page, so reveal stalls there until the
                            // page is turned.
                            if (this.lines[this.currentLine].line >= this.firstLine + this.visibleLines) {
                                this.pagePending = true;
                            }
                        }
                        else {
                            this.finished = true;
                        }
                    }
                    // At most one piece advances per call.
                    return;
                }
            }
        }
    }
    
    /**
     * Same as paint, including the reveal state it advances, but drawn 2 pixels further left.
     */
    public void paintShifted(final Graphics o) {
        if (this.colorReset) {
            this.setGreen(o);
        }
        o.setFont(this.font);
        final int n = this.originX + 8 + 2 - 2;
        final int n2 = this.originY + 4;
        for (int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i].line >= this.firstLine && this.lines[i].line < this.firstLine + this.visibleLines) {
                if (i < this.currentLine) {
                    o.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.centered) {
                        o.drawString(this.lines[i].text, this.lines[i].x + n + this.width / 2, (this.lines[i].line - this.firstLine) * this.lineSpacing + n2, 17);
                    }
                    else {
                        o.drawString(this.lines[i].text, this.lines[i].x + n, (this.lines[i].line - this.firstLine) * this.lineSpacing + n2, 20);
                    }
                }
                else if (i == this.currentLine) {
                    o.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.lines[i].text.length() != 0) {
                        if (this.charIndex > this.lines[i].text.length() - 1) {
                            this.charIndex = this.lines[i].text.length() - 1;
                        }
                        if (this.centered) {
                            o.drawString(this.lines[i].text.substring(0, this.charIndex), n + this.lines[i].x + this.width / 2, n2 + (this.lines[i].line - this.firstLine) * this.lineSpacing, 17);
                        }
                        else {
                            o.drawString(this.lines[i].text.substring(0, this.charIndex), n + this.lines[i].x, n2 + (this.lines[i].line - this.firstLine) * this.lineSpacing, 20);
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
    
    // Splits the text into pieces no wider than n; "<d" switches to color d, ">" returns to color 0.
    public void wrapText(final String s, final int n) {
        Vector<TextLine> vector = new Vector<TextLine>();
        final StringBuffer sb = new StringBuffer();
        int colorIndex = 0;
        int x = 0;
        int line = 0;
        // n2 is the pixel width of the current row so far; x is where the next piece starts on
        // that row.
        int n2 = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if (char1 == '<') {
                // Flushes the text before the tag in the old color; the next piece starts where it
                // ended.
                if (i != 0 && sb.length() != 0) {
                    this.addLine(vector, line, x, colorIndex, sb.toString());
                    sb.delete(0, sb.length());
                    x = n2;
                }
                // Exactly one digit must follow '<'; otherwise substring or parseInt throws.
                colorIndex = Integer.parseInt(s.substring(i + 1, i + 2));
                ++i;
            }
            else if (char1 == '>') {
                // With nothing buffered the color stays. A final '>' leaves the last piece to the
                // end-of-text flush, still in the tag's color.
                if (i != s.length() - 1 && sb.length() != 0) {
                    this.addLine(vector, line, x, colorIndex, sb.toString());
                    sb.delete(0, sb.length());
                    x = n2;
                    colorIndex = 0;
                }
            }
            else {
                // Breaks by character, not by word; '\n' is measured and kept in the piece text
                // too.
                n2 += this.font.charWidth(s.charAt(i));
                sb.append(char1);
            }
            // Breaks after the character that reaches n, so a row can run up to one character past
            // n.
            if (n2 >= n || (char1 == '\n' && sb.length() != 0)) {
                this.addLine(vector, line, x, colorIndex, sb.toString());
                sb.delete(0, sb.length());
                ++line;
                n2 = (x = 0);
            }
            else if (i == s.length() - 1 && sb.length() != 0) {
                this.addLine(vector, line, x, colorIndex, sb.toString());
                sb.delete(0, sb.length());
            }
        }
        // Empty text yields no pieces and leaves totalLines as it was.
        this.lines = new TextLine[vector.size()];
        boolean b = false;
        for (int j = 0; j < vector.size(); ++j) {
            this.lines[j] = (TextLine)vector.elementAt(j);
            // Paged mode shows everything above the first piece below the page at once, with a
            // page turn pending.
            if (this.paged && !b && this.lines[j].line >= this.firstLine + this.visibleLines) {
                this.currentLine = j;
                this.pagePending = true;
                b = true;
            }
            if (j == vector.size() - 1) {
                this.totalLines = this.lines[j].line + 1;
            }
        }
        // The whole text fits on one page, so all of it is shown.
        if (this.paged && !b) {
            this.currentLine = this.lines.length;
        }
    }
    
    /**
     * Acts only while a turn is pending; on the last page it sets finished instead. Returns
     * finished.
     */
    public boolean nextPage() {
        if (this.pagePending) {
            // With 7 rows and 3 visible, firstLine goes 0, 3, 6, and the call after that sets
            // finished.
            if (this.firstLine + this.visibleLines < this.totalLines) {
                this.firstLine += this.visibleLines;
                this.pagePending = false;
                if (this.paged) {
                    boolean b2 = false;
                    for (int i = 0; i < this.lines.length; ++i) {
                        if (this.paged && !b2 && this.lines[i].line >= this.firstLine + this.visibleLines) {
                            this.currentLine = i;
                            b2 = true;
                        }
                    }
                    if (!b2) {
                        this.currentLine = this.lines.length;
                    }
                }
            }
            else {
                this.finished = true;
            }
            // Paged text keeps a turn pending, so the next call either turns or finishes.
            if (this.paged) {
                this.pagePending = true;
            }
        }
        return this.finished;
    }
    
    // First call completes the current page at once; a further call turns to the next page.
    public boolean advancePage() {
        if (!this.pagePending) {
            for (int i = 0; i < this.lines.length; ++i) {
                // Jumps past this page. After the turn, non-paged reveal resumes from this piece.
                if (this.lines[i].line >= this.firstLine + this.visibleLines) {
                    this.currentLine = i;
                    this.charIndex = 1;
                    this.pagePending = true;
                    break;
                }
            }
            // No piece lies below the page, so all text is shown; finished is only set by the next
            // call.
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
                    boolean b = false;
                    for (int j = 0; j < this.lines.length; ++j) {
                        if (this.paged && !b && this.lines[j].line >= this.firstLine + this.visibleLines) {
                            this.currentLine = j;
                            b = true;
                        }
                    }
                    if (!b) {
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
    
    protected void applyAnchor() {
        // 17 centers the block on x, 24 right-aligns it and 20 left-aligns it. 33, 36 and 40 do
        // the same with the block's bottom at y.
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
    
    public void setString(final String s) {
        // Resets come before wrapText, which reads firstLine and, in paged mode, sets currentLine
        // and pagePending.
        this.pagePending = false;
        this.finished = false;
        this.firstLine = 0;
        this.currentLine = 0;
        this.charIndex = 1;
        this.wrapText(s, this.width - 32);
    }
}
