package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A factory to create a wrapped Graphics and images.
 * 
 */
public abstract class GraphicsFactory {
	
	/**
	 * Return a wrapped GraphicsWrapper object.
	 * 
	 * @param graphics
	 *            The MIDP Graphics instance.
	 * @return The wrapped Graphics instance.
	 */
	public static GraphicsWrapper wrap(Graphics graphics) {
		// Each call also replaces the Graphics shared by every GraphicsWrapper.
		return new GraphicsWrapper(graphics);
	}

	/**
	 * Creates a mutable image of the given width and height. The format is
	 * ignored.
	 * 
	 * @param width
	 *            The desired width of the Image
	 * @param height
	 *            The desired height of the Image
	 * @param format
	 *            Not used.
	 * @return The Image.
	 */
	public static Image createImage(int width, int height,
			int format) {
		return Image.createImage(width, height);
	}
	
	/**
	 * Create an immutable Image from a region of image data contained in an
	 * array.
	 * 
	 * @param data
	 *            The byte array of image data.
	 * @param imageoffset
	 *            The offset of the beginning of the data in the array.
	 * @param imagelength
	 *            The length of the data in the array.
	 * @return The Image.
	 */
	public static Image createImage(byte data[], int imageoffset,
			int imagelength) throws IOException {
		// imageoffset and imagelength must lie within data.
		return Image.createImage(data, imageoffset, imagelength);
	}
}
