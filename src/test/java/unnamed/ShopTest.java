package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Issue 12 (the shop sells) and issue 10 (打造武器 opens the forge list and leaves the map as it
 * was): the portable shop from the in-game menu sells a Herb at 10 and buys it back at a quarter.
 */
public class ShopTest
{
	@Test
	public void buysSellsBackAndOpensTheForge ()
	{
		Game g = Game.start().toMap();
		GameCore c = g.canvas.game;
		for (int key : new int[] { Game.YES, Game.DOWN, Game.DOWN, Game.OK, Game.OK, Game.OK, Game.OK, Game.OK, Game.OK })
		{
			g.press(key);
		}
		assertEquals(4990, c.gold);
		assertEquals(6, g.count(0, 0));
		for (int key : new int[] { Game.OK, Game.NO, Game.DOWN, Game.OK, Game.OK, Game.OK, Game.OK, Game.OK })
		{
			g.press(key);
		}
		assertEquals(4992, c.gold);
		assertEquals(5, g.count(0, 0));
		for (int key : new int[] { Game.NO, Game.NO, Game.DOWN, Game.DOWN, Game.OK, Game.OK })
		{
			g.press(key);
		}
		assertEquals(-82, c.state);
		assertEquals(0, c.controlMode);
		assertNotNull(c.game.actors);
		assertNotNull(c.game.npcs);
		g.press(Game.NO);
		assertEquals(-19, c.state);
		assertEquals(30, g.canvas.state);
	}
}
