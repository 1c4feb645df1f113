/*
 * Starts its own game and plays one scenario whose steps depend on each other. It levels the hero
 * at the trainer, walks to map 16 and fights, buys and heals there, flees, and heals from the
 * party menu until MP runs short. It then fights again with Spark. turn rotates the command wheel
 * by comparing commandRingIndex with the wanted command, and enemyHp sums HP from splitIndex to
 * unitCount, so any drop shows damage to an enemy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 17: the spells come at level 5 (four talks to the trainer on map 25, which fill HP and MP).
 * In the battle on map 16 BUY buys a Herb and goes back to the wheel and Heal raises the hurt hero's
 * HP for its MP; fled from it, the party menu's 法术 heals with Heal, then Heal lacks the MP; in the
 * next battle Spark costs MP and hurts the enemy.
 */
public class SpellBuyTest
{
	@Test
	public void buysCastsAndHeals ()
	{
		Game g = Game.start().toMap();
		GameCore core = g.canvas.game;
		MidletHost m = core.game;
		MapWalkTest.walk(g, Game.DOWN, 24, 12);
		// Tile by tile to column 20, then south to face the trainer.
		for (int x = 23; x >= 20; x--)
		{
			MapWalkTest.walk(g, Game.LEFT, x, 12);
		}
		for (int i = 0; i < 3 && m.facing != 2; i++)
		{
			g.press(Game.DOWN);
		}
		// OK through every talk and box, at most 80 presses, until level 5 in free roam with no
		// delay.
		for (int i = 0; i < 80 && !(core.levels[0] == 5 && core.state == -10 && core.delay == 0); i++)
		{
			g.press(Game.OK);
		}
		g.waitFor("free roam", () -> core.state == -10 && m.state == 0 && core.delay == 0);
		assertEquals(5, core.levels[0]);

		for (int x = 21; x <= 24; x++)
		{
			MapWalkTest.walk(g, Game.RIGHT, x, 12);
		}
		MapWalkTest.walk(g, Game.UP, 24, 11);
		MapWalkTest.leave(g, Game.RIGHT, 16);
		// Up to ten RIGHT presses until the state leaves -10; a battle is expected within those
		// steps.
		for (int i = 0; i < 10 && core.state == -10; i++)
		{
			g.press(Game.RIGHT);
		}
		g.waitFor("the command wheel", () -> core.state == -70 && core.delay == 0);
		turn(g, 3);
		int gold = core.gold, herbs = g.count(0, 0);
		// OK until the silver changes, at most five presses; the amount taken must equal
		// itemPrices[0][0].
		for (int i = 0; i < 5 && core.gold == gold; i++)
		{
			g.press(Game.OK);
		}
		assertEquals(gold - core.itemPrices[0][0], core.gold);
		assertEquals(herbs + 1, g.count(0, 0));
		g.press(Game.OK);
		g.press(Game.NO);
		assertEquals(-70, core.state);

		turn(g, 4);
		g.waitFor("the enemy's hit", () -> core.state == -70 && core.delay == 0);
		int hp = core.unitStats[0][0];
		// The hero must be below unitStats[0][1], so the later heal has room to raise HP.
		assertTrue(hp < core.unitStats[0][1]);
		turn(g, 1);
		g.press(Game.DOWN);
		for (int i = 0; i < 4 && core.state == -80; i++)
		{
			g.press(Game.OK);
		}
		assertEquals(-75, core.state);
		g.press(Game.OK);
		g.waitFor("the heal", () -> core.unitStats[0][0] > hp);
		// MP goes from 180 to 110: Heal cost 70 in battle.
		assertEquals(180 - 70, core.unitStats[0][2]);
		g.waitFor("the next round", () -> core.state == -70 && core.delay == 0);

		// Command 5 is retried up to ten times, since the wait accepts a return to the wheel (-70)
		// as well as the map.
		for (int i = 0; i < 10 && core.state != -10; i++)
		{
			turn(g, 5);
			g.waitFor("the flight", () -> core.state == -10 || core.state == -70 && core.delay == 0);
		}
		g.waitFor("the map", () -> core.state == -10 && m.state == 0 && core.delay == 0);

		for (int i = 0; i < 4 && core.state != 111; i++)
		{
			g.press(Game.NO);
		}
		for (int key : new int[] { Game.DOWN, Game.DOWN, Game.OK, Game.DOWN })
		{
			g.press(key);
		}
		// Level 5 brought two entries into itemLists[3].
		assertEquals(2, core.itemLists[3].size());
		int hurt = core.unitStats[0][0];
		for (int i = 0; i < 4 && core.unitStats[0][0] == hurt; i++)
		{
			g.press(Game.OK);
		}
		// Out of battle, Heal adds unitStats[0][1] / 100 with integer division; for example, a
		// maximum of 350 adds 3. MP drops from 110 to 40.
		assertEquals(hurt + core.unitStats[0][1] / 100, core.unitStats[0][0]);
		assertEquals(110 - 70, core.unitStats[0][2]);
		g.waitFor("the list", () -> core.delay == 0);
		// A second cast with 40 MP, below the 70 Heal took, is expected to show the shortage
		// message.
		for (int i = 0; i < 4 && !"法力不足,请用物品补充".equals(g.canvas.dialogText); i++)
		{
			g.press(Game.OK);
		}
		assertEquals("法力不足,请用物品补充", g.canvas.dialogText);
		for (int i = 0; i < 6 && core.state != -10; i++)
		{
			g.press(Game.NO);
		}

		for (int i = 0; i < 10 && core.state == -10; i++)
		{
			g.press(Game.RIGHT);
		}
		g.waitFor("the command wheel", () -> core.state == -70 && core.delay == 0);
		turn(g, 1);
		for (int i = 0; i < 4 && core.state == -80; i++)
		{
			g.press(Game.OK);
		}
		int enemy = enemyHp(core);
		g.press(Game.OK);
		g.waitFor("the spark", () -> enemyHp(core) < enemy);
		// MP 40 to 30: Spark cost 10.
		assertEquals(40 - 10, core.unitStats[0][2]);
	}

	/** Turns the command wheel to the command and chooses it. */
	static void turn (Game g, int command)
	{
		GameCore core = g.canvas.game;
		// The direction is chosen by comparing indices, without wrapping.
		while (core.commandRingIndex != command)
		{
			g.press(core.commandRingIndex < command ? Game.RIGHT : Game.LEFT);
		}
		// A pause before OK so the choice falls on the settled wheel position.
		Game.pause(300);
		g.press(Game.OK);
	}

	static int enemyHp (GameCore core)
	{
		int sum = 0;
		// Units from splitIndex up to unitCount are counted as the enemies.
		for (int i = core.splitIndex; i < core.unitCount; i++)
		{
			sum += core.unitStats[i][0];
		}
		return sum;
	}
}
