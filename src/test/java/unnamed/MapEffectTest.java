package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MapEffectTest
{
	// The constructors of GameCore and MidletHost load images and tables; the rule below only
	// needs the fields it sets, so the objects are made without running them.
	private static <T> T allocate (Class<T> c) throws Exception
	{
		Class<?> u = Class.forName("sun.misc.Unsafe");
		Field f = u.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return c.cast(u.getMethod("allocateInstance", Class.class).invoke(f.get(null), c));
	}

	// Script command 49: the effect that startEffect (scriptedMode) and the command (effectActive)
	// start stays active while its clip is drawn, even with no effectPhase2 left; the clip's end
	// hands the map back (state 0) and the next tick ends the effect.
	@Test
	public void scriptedMapEffectLastsUntilItsClipEnds () throws Exception
	{
		GameCore core = allocate(GameCore.class);
		core.game = allocate(MidletHost.class);
		core.game.state = 10;
		core.state = 1;
		core.scriptedMode = true;
		core.effectActive = true;
		short[][] clip = { { 0, 1 }, { 0, 1 } };
		short[] cursor = { 0, 0, 0 };
		core.updateScene();
		assertTrue(core.effectActive);
		core.advanceScript(cursor, clip);
		core.updateScene();
		assertTrue(core.effectActive);
		assertEquals(10, core.game.state);
		core.advanceScript(cursor, clip);
		assertEquals(0, core.game.state);
		assertFalse(core.scriptedMode);
		core.updateScene();
		assertFalse(core.effectActive);
	}
}
