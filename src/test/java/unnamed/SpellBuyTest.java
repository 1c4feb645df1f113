package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 17: the party menu's 法术 heals the hero with Heal; in the battle on map 16 BUY buys a Herb
 * and goes back to the wheel, Heal raises the hero's HP, then Heal lacks the MP, and Spark costs MP
 * and hurts the enemy.
 */
public class SpellBuyTest
{
	@Test
	public void healsBuysAndCasts ()
	{
		Game g = Game.start().toMap();
		GameCore core = g.canvas.game;
		for (int key : new int[] { Game.NO, Game.DOWN, Game.DOWN, Game.OK, Game.DOWN })
		{
			g.press(key);
		}
		assertEquals(2, core.itemLists[3].size());
		assertEquals(60, core.unitStats[0][0]);
		for (int i = 0; i < 4 && core.unitStats[0][0] == 60; i++)
		{
			g.press(Game.OK);
		}
		assertEquals(90, core.unitStats[0][0]);
		assertEquals(48 - 18, core.unitStats[0][2]);
		g.press(Game.NO);
		g.press(Game.NO);
		g.press(Game.NO);
		g.waitFor("the map", () -> core.state == -10);

		MapWalkTest.leave(g, Game.RIGHT, 16);
		for (int i = 0; i < 10 && core.state == -10; i++)
		{
			g.press(Game.RIGHT);
		}
		g.waitFor("the command wheel", () -> core.state == -70 && core.delay == 0);
		turn(g, 3);
		int gold = core.gold, herbs = g.count(0, 0);
		for (int i = 0; i < 5 && core.gold == gold; i++)
		{
			g.press(Game.OK);
		}
		assertEquals(gold - core.itemPrices[0][0], core.gold);
		assertEquals(herbs + 1, g.count(0, 0));
		g.press(Game.OK);
		g.press(Game.NO);
		assertEquals(-70, core.state);

		turn(g, 1);
		g.press(Game.DOWN);
		for (int i = 0; i < 4 && core.state == -80; i++)
		{
			g.press(Game.OK);
		}
		assertEquals(-75, core.state);
		g.press(Game.OK);
		g.waitFor("the heal", () -> core.unitStats[0][0] > 90);
		assertEquals(30 - 18, core.unitStats[0][2]);
		g.waitFor("the next round", () -> core.state == -70 && core.delay == 0);

		turn(g, 1);
		g.press(Game.DOWN);
		for (int i = 0; i < 4 && !"法力不足,请用物品补充".equals(g.canvas.dialogText); i++)
		{
			g.press(Game.OK);
		}
		assertEquals("法力不足,请用物品补充", g.canvas.dialogText);
		assertEquals(-80, core.state);
		g.waitFor("the message gone", () -> core.delay == 0);
		g.press(Game.UP);
		for (int i = 0; i < 4 && core.state == -80; i++)
		{
			g.press(Game.OK);
		}
		int hp = enemyHp(core);
		g.press(Game.OK);
		g.waitFor("the spark", () -> enemyHp(core) < hp);
		assertEquals(12 - 10, core.unitStats[0][2]);
		g.waitFor("the round's end", () -> core.state == -70 || core.state == -71);
	}

	/** Turns the command wheel to the command and chooses it. */
	static void turn (Game g, int command)
	{
		GameCore core = g.canvas.game;
		while (core.dirIndex != command)
		{
			g.press(core.dirIndex < command ? Game.RIGHT : Game.LEFT);
		}
		Game.pause(300);
		g.press(Game.OK);
	}

	static int enemyHp (GameCore core)
	{
		int sum = 0;
		for (int i = core.splitIndex; i < core.unitCount; i++)
		{
			sum += core.unitStats[i][0];
		}
		return sum;
	}
}
