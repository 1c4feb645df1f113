/*
 * One list entry holding a row, a horizontal offset, a colour index and its text; the constructor
 * sets them, but the fields are public and not final, so other code can change them later.
 */
package unnamed;

/**
 * One map event entry that MidletHost.addMapEvent adds to a list: row number, pixel offset,
 * palette index and text, the twin of TextLine.
 */
class MenuItem
{
    public int x;
    private final MidletHost owner;
    public int line;
    public String text;
    public int colorIndex;
    
    MenuItem(final MidletHost owner, final int line, final int x, final int colorIndex, final String text) {
        this.owner = owner;
        this.line = line;
        this.x = x;
        this.colorIndex = colorIndex;
        this.text = text;
    }
}
