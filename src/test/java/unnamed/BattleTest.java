/*
 * Plays one battle through the headless game using only key presses, then reads the game's fields
 * to check the rewards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On map 16 the hero walks into the roaming monster, attacks until the battle is won, and gets
 * the experience (one level) and the silver.
 */
public class BattleTest
{
	@Test
	public void meetsTheMonsterAndWinsTheBattle ()
	{
		Game g = Game.start().toMap();
		GameCore core = g.canvas.game;
		MidletHost m = core.game;
		MapWalkTest.leave(g, Game.RIGHT, 16);
		// Presses right up to ten times, stopping as soon as the map state -10 is left for the
		// battle.
		for (int i = 0; i < 10 && core.state == -10; i++)
		{
			g.press(Game.RIGHT);
		}
		g.waitFor("the command wheel", () -> core.state == -70);
		assertEquals(5, g.canvas.musicPlayer.currentTrack);
		// Every unit but the first counts as an enemy, and the rewards below scale with this
		// number.
		int enemies = core.unitCount - 1;
		long end = System.currentTimeMillis() + 30000;
		while (core.state != -71)
		{
			assertTrue("timed out in battle state " + core.state, System.currentTimeMillis() < end);
			// OK is pressed only in states -70 and -72; in other states the game runs on, polled
			// every 50 ms.
			if (core.state == -70 || core.state == -72)
			{
				g.press(Game.OK);
			}
			Game.pause(50);
		}
		assertEquals(10 * enemies, core.pendingExp);
		assertEquals(2, core.levels[0]);
		// Ten points per enemy, less the 10 that reaching level 2 took: with three enemies, 30 are
		// pending and 20 are left.
		assertEquals(10 * enemies - 10, core.expPoints[0]);
		g.waitFor("the level-up box", () -> core.subState == 1 && core.frameCounter == 8);
		g.press(Game.OK);
		g.waitFor("the map", () -> core.state == -10);
		// 50 silver per enemy on top of the starting 5000.
		assertEquals(5000 + 50 * enemies, core.gold);
		assertEquals(-1, m.monsterState[0]);
	}
}
