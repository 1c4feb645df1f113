/*
 * Feeds hand-built tables to the BaseScreen readers and checks both the arrays and that readPos
 * ends exactly at the end of the data, which shows each reader takes its counts and elements and
 * nothing more.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseScreenTest
{
	private static byte[] bytes (int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
		{
			// The cast keeps the low 8 bits, so 0xF8 is stored as the byte -8 with the same bit
			// pattern the readers decode.
			b[i] = (byte) v[i];
		}
		return b;
	}

	// A sprite file (/war/mon.data) read as the sprite loaders read it: rects, frames, animations.
	@Test
	public void readsSpriteRectsFramesAndAnimations ()
	{
		// The rects matrix is one row {0, 0, 16, 16}; the frames cube has four frames of one part
		// {0, -8, -16, 0}, where F8 FF and F0 FF are -8 and -16; the anims cube has one anim of
		// four {frame, 1} entries.
		byte[] data = bytes(
			1, 4, 0, 0, 0, 0, 16, 0, 16, 0,
			4, 1, 4, 0, 0, 0xF8, 0xFF, 0xF0, 0xFF, 0, 0,
			   1, 4, 0, 0, 0xF8, 0xFF, 0xF0, 0xFF, 0, 0,
			   1, 4, 0, 0, 0xF8, 0xFF, 0xF0, 0xFF, 0, 0,
			   1, 4, 0, 0, 0xF8, 0xFF, 0xF0, 0xFF, 0, 0,
			1, 4, 2, 0, 0, 1, 0, 2, 1, 0, 1, 0, 2, 2, 0, 1, 0, 2, 3, 0, 1, 0);
		BaseScreen s = new BaseScreen();
		s.readPos = 0;
		short[][] rects = s.readShortMatrix(data);
		short[][][] frames = s.readShortCube(data);
		short[][][] anims = s.readShortCube(data);
		assertArrayEquals(new short[][] { { 0, 0, 16, 16 } }, rects);
		assertEquals(4, frames.length);
		assertArrayEquals(new short[][] { { 0, -8, -16, 0 } }, frames[3]);
		assertArrayEquals(new short[][] { { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 } }, anims[0]);
		assertEquals(data.length, s.readPos);
	}

	// Count 0 gives an empty array, not null; strings are a count byte and UTF-16LE units.
	@Test
	public void emptyTablesAreEmptyArraysAndStringsFollowThem ()
	{
		// Read in order: two empty counts, a string array of "hi" and one string with unit 0x4E2F,
		// an empty byte array, then one int from 78 56 34 12.
		byte[] data = bytes(0, 0, 2, 2, 'h', 0, 'i', 0, 1, 0x2F, 0x4E, 0, 1, 0x78, 0x56, 0x34, 0x12);
		BaseScreen s = new BaseScreen();
		s.readPos = 0;
		assertEquals(0, s.readShortMatrix(data).length);
		assertEquals(0, s.readShortCube(data).length);
		assertArrayEquals(new String[] { "hi", "\u4e2f" }, s.readStringArray(data));
		assertEquals(0, s.readByteArray(data).length);
		assertArrayEquals(new int[] { 0x12345678 }, s.readIntArray(data));
		assertEquals(data.length, s.readPos);
	}
}
