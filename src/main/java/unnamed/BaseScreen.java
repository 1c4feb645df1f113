/*
 * Holds the shared drawing state and the readers that decode the packed tables the screens use.
 * readBytesResource loads a length-prefixed resource into memory, and the read* methods decode it
 * by moving the single cursor readPos. drawSprite and drawShortFrames paint a sprite frame by
 * cutting regions out of one image. The readers must be called in the order the table stores its
 * parts, since each starts where the last stopped, and a caller sets readPos to 0 before a new
 * table. The draw methods that use the static screen only paint once a paint has set it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Superclass of GameCore and MidletHost (some headers call it SpriteRenderer): the Graphics the
 * screens draw on, the sprite frame drawer and the readers of the packed data tables.
 *
 * Table format (each reader reads at readPos and advances it): every array level starts with an
 * unsigned count byte, then its elements; a short is 2 bytes and an int 4 bytes, little-endian; a
 * string is a count byte c and c UTF-16LE code units. A count of 0 gives an empty array.
 */
public class BaseScreen {
    // The Graphics of the current paint.
    static Graphics screen;
    // Wrapper for the 5-argument drawImage; every wrapper draws on the last wrapped Graphics.
    static GraphicsWrapper extGraphics;
    // Read cursor of the table readers, reset to 0 by the caller before a run of reads.
    int readPos;

    // Payload of a resource stored as a signed big-endian 2-byte length and that many bytes; null on failure.
    byte[] readBytesResource(String path) {
        // A caller gets null for a missing resource, a read past its end or a negative length:
        // each throws inside the try, is printed and caught, and data stays null.
        byte[] data = null;
        try {
            DataInputStream in = new DataInputStream(MIDPHelper.d(this.getClass(), path));
            // The length is a signed short, so one resource holds at most 32767 bytes; a length of
            // 0 gives an empty array, not null.
            byte[] bytes = new byte[in.readShort()];
            in.readFully(bytes);
            data = bytes;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    // One image per {x, y, w, h} row of rects.
    Image[] createImages(Image img, byte[][] rects) {
        Image[] images = new Image[rects.length];
        for (int i = 0; i < rects.length; ++i) {
            // Crops with transform 0, so each image keeps the region as stored; the rect values
            // are signed bytes, so each of x, y, w and h lies in -128..127 here.
            images[i] = cropImage(img, rects[i][0], rects[i][1], rects[i][2], rects[i][3], 0);
        }
        return images;
    }

    static Image cropImage(Image img, int x, int y, int w, int h, int transform) {
        return Image.createImage(img, x, y, w, h, transform);
    }

    // lo <= result < hi.
    static int randomBetween(int lo, int hi) {
        // Example: randomBetween(3, 7) asks nextRandom for a value below 4 and adds 3.
        return lo + GameCore.nextRandom(hi - lo);
    }

    void drawImageAt(Image img, int x, int y, int anchor) {
        screen.drawImage(img, x, y, anchor);
    }

    void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform, Graphics g) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    // Draws frame of the sprite in SpriteData slot at the anchor (x, y).
    void drawSprite(int slot, int mirror, int x, int y, int frame) {
        // All four per-slot tables are indexed by the same slot, so a slot's image, rects and
        // frames must all be loaded before it is drawn.
        this.drawShortFrames(screen, SpriteData.images[slot], SpriteData.spriteRects[slot], SpriteData.spriteFrames[slot], frame, x, y, mirror);
    }

    /**
     * Draws frames[frame]: each part {rect, dx, dy, transform} draws rects[rect] = {sx, sy, w, h}
     * of img with its top-left at (x + dx, y + dy). (x, y) is the sprite's anchor; mirror != 0
     * reflects the frame about x.
     */
    void drawShortFrames(Graphics g, Image img, short[][] rects, short[][][] frames, int frame, int x, int y, int mirror) {
        // frame indexes the table directly; a frame outside it throws
        // ArrayIndexOutOfBoundsException.
        short[][] parts = frames[frame];
        for (int i = 0; i < parts.length; ++i) {
            // parts[i][0] selects the rect, so one source rect can be drawn several times in a
            // frame at different offsets and transforms.
            short[] r = rects[parts[i][0]];
            drawPart(g, img, r[0], r[1], r[2], r[3], parts[i][1], parts[i][2], parts[i][3], x, y, mirror);
        }
    }

    /**
     * Same as the short version, for tables stored as bytes, where every rect value and offset
     * lies in -128..127.
     */
    void drawShortFrames(Graphics g, Image img, byte[][] rects, byte[][][] frames, int frame, int x, int y, int mirror) {
        byte[][] parts = frames[frame];
        for (int i = 0; i < parts.length; ++i) {
            byte[] r = rects[parts[i][0]];
            drawPart(g, img, r[0], r[1], r[2], r[3], parts[i][1], parts[i][2], parts[i][3], x, y, mirror);
        }
    }

    private static void drawPart(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int transform, int x, int y, int mirror) {
        if (mirror != 0) {
            // Transforms 4..7 turn the region, so its width on screen is h.
            dx = -dx - (transform < 4 ? w : h);
            // Adds a horizontal flip to the MIDP transform: XOR 2 swaps NONE with MIRROR and
            // ROT180 with MIRROR_ROT180; for the turned transforms, XOR 1 swaps MIRROR_ROT270 with
            // ROT90 and ROT270 with MIRROR_ROT90.
            transform ^= transform < 4 ? 2 : 1;
        }
        // The anchor is always TOP | LEFT, so dx and dy place the top-left corner of the region as
        // it appears on screen after the transform.
        g.drawRegion(img, sx, sy, w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    byte[] readByteArray(byte[] d) {
        // The count byte is masked to 0..255, so a count of 200, stored as the byte -56, still
        // gives 200 elements.
        byte[] a = new byte[d[this.readPos++] & 0xFF];
        for (int i = 0; i < a.length; ++i) {
            a[i] = d[this.readPos++];
        }
        return a;
    }

    byte[][] readByteMatrix(byte[] d) {
        // Each row reads its own count, so rows can differ in length.
        byte[][] a = new byte[d[this.readPos++] & 0xFF][];
        for (int i = 0; i < a.length; ++i) {
            a[i] = this.readByteArray(d);
        }
        return a;
    }

    byte[][][] readByteCube3(byte[] d) {
        byte[][][] a = new byte[d[this.readPos++] & 0xFF][][];
        for (int i = 0; i < a.length; ++i) {
            a[i] = this.readByteMatrix(d);
        }
        return a;
    }

    byte[][][][] readByteCube4(byte[] d) {
        byte[][][][] a = new byte[d[this.readPos++] & 0xFF][][][];
        for (int i = 0; i < a.length; ++i) {
            a[i] = this.readByteCube3(d);
        }
        return a;
    }

    short[] readShortArray(byte[] d) {
        short[] a = new short[d[this.readPos++] & 0xFF];
        for (int i = 0; i < a.length; ++i) {
            // Only the low byte is masked; the high byte keeps its sign and the cast to short
            // keeps the 16 bits. Example: F8 FF gives 0xF8 | 0xFFFFFF00, which is -8.
            a[i] = (short)((d[this.readPos] & 0xFF) | d[this.readPos + 1] << 8);
            this.readPos += 2;
        }
        return a;
    }

    short[][] readShortMatrix(byte[] d) {
        short[][] a = new short[d[this.readPos++] & 0xFF][];
        for (int i = 0; i < a.length; ++i) {
            a[i] = this.readShortArray(d);
        }
        return a;
    }

    short[][][] readShortCube(byte[] d) {
        short[][][] a = new short[d[this.readPos++] & 0xFF][][];
        for (int i = 0; i < a.length; ++i) {
            a[i] = this.readShortMatrix(d);
        }
        return a;
    }

    int[] readIntArray(byte[] d) {
        int[] a = new int[d[this.readPos++] & 0xFF];
        for (int i = 0; i < a.length; ++i) {
            // The top byte needs no mask, because shifting it by 24 drops any sign bits above it.
            // Example: 78 56 34 12 gives 0x12345678.
            a[i] = (d[this.readPos] & 0xFF) | (d[this.readPos + 1] & 0xFF) << 8 | (d[this.readPos + 2] & 0xFF) << 16 | d[this.readPos + 3] << 24;
            this.readPos += 4;
        }
        return a;
    }

    int[][] readIntMatrix(byte[] d) {
        int[][] a = new int[d[this.readPos++] & 0xFF][];
        for (int i = 0; i < a.length; ++i) {
            a[i] = this.readIntArray(d);
        }
        return a;
    }

    // count UTF-16LE code units from d[off]; the cursor is not used.
    String readString(byte[] d, int off, byte count) {
        // Each unit becomes one char, so a character outside the BMP takes two units, as a
        // surrogate pair.
        char[] c = new char[count & 0xFF];
        for (int i = 0; i < c.length; ++i) {
            c[i] = (char)((d[off + 2 * i] & 0xFF) | (d[off + 2 * i + 1] & 0xFF) << 8);
        }
        return new String(c);
    }

    String[] readStringArray(byte[] d) {
        String[] a = new String[d[this.readPos++] & 0xFF];
        for (int i = 0; i < a.length; ++i) {
            // The count is read without moving readPos; the advance below skips the count byte and
            // the 2 * count bytes of the string. Example: "hi" has count 2 and moves readPos by 5.
            byte count = d[this.readPos];
            a[i] = this.readString(d, this.readPos + 1, count);
            this.readPos += 1 + 2 * (count & 0xFF);
        }
        return a;
    }

    String[][] readStringMatrix(byte[] d) {
        String[][] a = new String[d[this.readPos++] & 0xFF][];
        for (int i = 0; i < a.length; ++i) {
            a[i] = this.readStringArray(d);
        }
        return a;
    }
}
