/*
 * Holds one drawable piece of wrapped text: its row number, its pixel offset within that row, an
 * index into the owner's color table, and the characters to draw.
 */
package unnamed;

class TextLine
{
    public int x;
    private final WrappedText owner;
    public int line;
    public String text;
    public int colorIndex;
    
    TextLine(final WrappedText owner, final int line, final int x, final int colorIndex, final String text) {
        this.owner = owner;
        this.line = 0;
        this.text = "";
        this.colorIndex = 0;
        this.line = line;
        this.x = x;
        this.colorIndex = colorIndex;
        this.text = text;
    }
    
    TextLine(final WrappedText owner) {
        this.owner = owner;
        this.line = 0;
        this.text = "";
        this.colorIndex = 0;
    }
}
