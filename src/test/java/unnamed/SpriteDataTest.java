/*
 * Checks that SpriteData.initAnimation and advanceAnimation walk a {frame, duration} table by its
 * durations and wrap back to the start. A row with -1 in column 7 is passed throughout.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SpriteDataTest
{
	@Test
	public void stepsThroughFramesAndMirrorsOnNegativeColumn7 ()
	{
		// entries {frame, duration}: frame 0 for 2 ticks, frame 1 for 1, frame 2 for 3
		short[][] anim = { {0, 2}, {1, 1}, {2, 3} };
		short[] cursor = new short[3];
		SpriteData.initAnimation(cursor, anim, 0);
		assertArrayEquals(new short[] {0, 1, 0}, cursor);
		byte[] row = new byte[10];
		row[7] = -1;
		int[] entries = new int[7];
		for (int i = 0; i < entries.length; i++)
		{
			SpriteData.advanceAnimation(cursor, anim, row);
			entries[i] = cursor[0];
		}
		// cursor[0] holds the entry index. Counting init as the first tick, entry 0 lasts its 2
		// ticks, entry 1 lasts 1 and entry 2 lasts 3, then the index wraps to 0.
		assertArrayEquals(new int[] {0, 1, 2, 2, 2, 0, 0}, entries);
		assertArrayEquals(new short[] {0, 0, 1}, cursor);
	}
}
