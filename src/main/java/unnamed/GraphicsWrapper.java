/*
 * Forwards drawing calls to one MIDP Graphics held in a static field and adds quad and triangle
 * helpers built from lines and filled triangles. Each constructor call replaces that shared
 * Graphics, so all drawing goes to the context passed most recently.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Graphics instance and offers extra drawing helpers on top of
 * it. The wrapped instance is shared by all wrappers.
 */
public class GraphicsWrapper {

	static final byte ANCHOR_CENTER = 3;

	static final byte ANCHOR_TOP = 2;

	static final byte ANCHOR_LEFT = 1;

	static final byte ANCHOR_BOTTOM = 6;

	static final byte ANCHOR_RIGHT = 5;

	static Graphics g;

	public GraphicsWrapper(Graphics graphics) {
		g = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int transform) {
		// Draws the whole image as a region from (0,0), so the transform, such as a rotation or
		// mirror, applies to the full image.
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
				anchor);
	}

	public void drawPixels(int[] pixels, boolean transparency, int offset,
			int scanlength, int x, int y, int width, int height,
			int manipulation, int format) {
		// manipulation and format are ignored; pixels are read as int ARGB values, and
		// transparency decides whether their alpha is used.
		g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
	}

	// Draws the outline of the quad 0-1-2-3, as fillPolygon fills it.
	public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints,
			int yOffset, int nPoints, int argbColor) {
		// MIDP setColor ignores the top byte, so the alpha part of argbColor has no effect here or
		// in the other color setters.
		g.setColor(argbColor);
		// Only points 0 to 3 are read; nPoints and both offsets are ignored, so each array needs
		// at least four entries.
		g.drawLine(xPoints[0],yPoints[0],xPoints[1],yPoints[1]);
		g.drawLine(xPoints[1],yPoints[1],xPoints[2],yPoints[2]);
		g.drawLine(xPoints[2],yPoints[2],xPoints[3],yPoints[3]);
		g.drawLine(xPoints[3],yPoints[3],xPoints[0],yPoints[0]);
	}

	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3,
			int argbColor) {
		g.setColor(argbColor);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x1, y1, x3, y3);
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints,
			int yOffset, int nPoints, int argbColor) {
		g.setColor(argbColor);
		// Triangles 0-1-2 and 0-3-2 share the diagonal 0-2 and together cover a convex quad; e.g.
		// corners (0,0), (10,0), (10,10), (0,10) fill the whole square.
		g.fillTriangle(xPoints[0],yPoints[0],xPoints[1],yPoints[1],xPoints[2],yPoints[2]);
		g.fillTriangle(xPoints[0],yPoints[0],xPoints[3],yPoints[3],xPoints[2],yPoints[2]);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3,
			int argbColor) {
		g.setColor(argbColor);
		g.fillTriangle(x1,y1,x2,y2,x3,y3);
	}

	public void getPixels(byte[] pixels, byte[] transparencyMask, int offset,
			int scanlength, int x, int y, int width, int height, int format) {
		
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x,
			int y, int width, int height, int format) {
		
	}

	public void setARGBColor(int argbColor) {
		g.setColor(argbColor);
	}
}
