/*
 * Shares one game between two tests run in name order, so buysSellsBackAndOpensTheForge sees the
 * starting silver and premiumListsWrapBothWays sees what it left. The local walk is unlike
 * MapWalkTest.walk: its arguments alternate a key and the selectedRow expected right after that
 * key. Each test presses through menus by fixed key sequences, so the assertions depend on the
 * menus' layouts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 12 (the shop sells), issue 10 (打造武器 opens the forge list and leaves the map as it
 * was) and issue 18 (the premium shop's lists wrap), in one new game: the second job spends all
 * the silver, so it runs last (names in order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
{
	private static Game g;
	private static GameCore c;

	@BeforeClass
	public static void newGame ()
	{
		g = Game.start().toMap();
		c = g.canvas.game;
	}

	/** Presses each key and checks the premium shop's cursor lands on the offer after it. */
	private static void walk (int... keysAndOffers)
	{
		for (int i = 0; i < keysAndOffers.length; i += 2)
		{
			g.press(keysAndOffers[i]);
			assertEquals(keysAndOffers[i + 1], c.selectedRow);
		}
	}

	// The portable shop from the in-game menu sells a Herb at 10 and buys it back at a quarter.
	@Test
	public void buysSellsBackAndOpensTheForge ()
	{
		// 4990 after one Herb at 10 means the purchase started from 5000.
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
		// Selling back pays a quarter of 10, rounded down to 2: 4990 + 2 = 4992.
		assertEquals(4992, c.gold);
		assertEquals(5, g.count(0, 0));
		for (int key : new int[] { Game.NO, Game.NO, Game.DOWN, Game.DOWN, Game.OK, Game.OK })
		{
			g.press(key);
		}
		assertEquals(-82, c.state);
		assertEquals(0, c.forgeKind);
		// The forge keeps the map's actors and boxes loaded.
		assertNotNull(c.game.actors);
		assertNotNull(c.game.treasureBoxes);
		g.press(Game.NO);
		// NO leaves the forge to -19 with the canvas still at 30; three more NO presses back out.
		assertEquals(-19, c.state);
		assertEquals(30, g.canvas.state);
		for (int key : new int[] { Game.NO, Game.NO, Game.NO })
		{
			g.press(key);
		}
	}

	// 高级商城 lists offers 0, 1, 3, 4; buying a Herb without the silver (您的银子不够) opens the
	// 3-row list on offer 1 of 0, 1, 3. Past either end the cursor wraps, and the game goes on.
	@Test
	public void premiumListsWrapBothWays ()
	{
		g.waitFor("free roam", () -> c.state == -10 && c.game.state == 0);
		g.press(Game.YES);
		g.press(Game.YES);
		// DOWN goes 0, 1, 3, 4 and wraps to 0; UP from 0 wraps to 4.
		walk(Game.DOWN, 1, Game.DOWN, 3, Game.DOWN, 4, Game.DOWN, 0, Game.UP, 4);
		for (int key : new int[] { Game.NO, Game.DOWN, Game.DOWN, Game.OK, Game.OK, Game.OK, Game.OK })
		{
			g.press(key);
		}
		// RIGHT is held, not pressed, so choiceCount keeps rising. Each wait also accepts the
		// silver's cap, gold / 10. With 4992 left the cap is 499, so the wait for 500 passes at
		// 499.
		g.canvas.keyPressed(Game.RIGHT);
		for (int n = 100; n < 600; n += 100)
		{
			// n is copied because a lambda can only read an effectively final variable.
			int herbs = n;
			g.waitFor(herbs + " herbs", () -> c.choiceCount >= Math.min(herbs, c.gold / 10));
		}
		g.canvas.keyReleased(Game.RIGHT);
		for (int key : new int[] { Game.OK, Game.OK, Game.OK, Game.OK })
		{
			g.press(key);
		}
		g.waitFor("the 3-row list", () -> c.state == -96 && c.delay == 0);
		assertEquals(1, c.selectedRow);
		// In the three-row list, DOWN goes from 1 to 3, 0 and 1; UP goes from 1 to 0, 3 and 1.
		walk(Game.DOWN, 3, Game.DOWN, 0, Game.DOWN, 1, Game.UP, 0, Game.UP, 3, Game.UP, 1);
	}
}
