/*
 * Stand-in for org.briviro.core.BitmapLoader of the Android runtime that once carried the game
 * (not served): decodes an image stream with Android's BitmapFactory.
 */
package org.briviro.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a null from BitmapFactory into an IOException.
 */
public class BitmapLoader {

	/** The decoded image; an IOException when the stream holds none. */
	public static Bitmap decode(InputStream in) throws IOException {
		Bitmap b = BitmapFactory.decodeStream(in);
		if (b == null) {
			throw new IOException("Not an image");
		}
		return b;
	}
}
