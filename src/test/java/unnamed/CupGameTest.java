package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class CupGameTest
{
	// The constructors of GameCore, MidletHost and MainCanvas load images and tables; the cup game
	// only needs the fields it sets, so the objects are made without running them.
	private static <T> T allocate (Class<T> c) throws Exception
	{
		Class<?> u = Class.forName("sun.misc.Unsafe");
		Field f = u.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return c.cast(u.getMethod("allocateInstance", Class.class).invoke(f.get(null), c));
	}

	private static int get (GameCore core, String name) throws Exception
	{
		Field f = GameCore.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(core);
	}

	// Runs the shuffle (state -92, subState 2) until the guess starts and counts the swaps begun.
	private static int shuffle (GameCore core) throws Exception
	{
		core.subState = 2;
		int swaps = 0;
		for (int tick = 0; core.subState == 2 && tick < 10000; tick++)
		{
			int before = get(core, "patternIndex");
			core.updateScene();
			if (before == 0 && get(core, "patternIndex") == 1) swaps++;
		}
		assertEquals(3, core.subState);
		return swaps;
	}

	// Every round (initRandomTable) shuffles the cups maxRounds times, not only the first one.
	@Test
	public void everyRoundShufflesItsOwnCount () throws Exception
	{
		GameCore core = allocate(GameCore.class);
		core.game = allocate(MidletHost.class);
		core.canvas = allocate(MainCanvas.class);
		core.state = -92;
		core.initRandomTable();
		assertEquals(get(core, "maxRounds"), shuffle(core));
		core.initRandomTable();
		assertEquals(get(core, "maxRounds"), shuffle(core));
	}
}
