/*
 * Plays one game through fixed key sequences and checks what must survive a save and a continue.
 * After the save, gold, the equipped slot and item list 0 are overwritten by hand. The later
 * equalities can therefore only hold if the continue loads them back from the save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 12 (items and equipment, saving and continuing) and issue 8 (a new game and a continue run
 * their loaders to the end): the sword from the south box is equipped, a Herb heals, a 幻忆丸
 * bought in the portable shop pays for a save, and 继续游戏 brings the saved game back.
 */
public class PartySaveTest
{
	@Test
	public void equipsHealsSavesAndContinues ()
	{
		Game g = Game.start().toMap();
		GameCore c = g.canvas.game;
		// A new game reads loadSlot -1; the continue wait requires -1 again.
		assertEquals(-1, c.loadSlot);
		g.press(Game.DOWN);
		g.waitFor("a step south", () -> c.game.heroPos[0][1] == 12 * 16);
		g.press(Game.OK);
		g.waitFor("the sword from the box", () -> g.count(2, 2) == 1);
		g.waitFor("the map again", () -> c.game.state == 0 && c.delay == 0);
		g.press(Game.NO);
		g.press(Game.OK);
		g.press(Game.OK);
		g.press(Game.DOWN);
		g.press(Game.OK);
		assertEquals(2, c.equipSlots[0][0]);
		g.press(Game.NO);
		g.press(Game.DOWN);
		g.press(Game.OK);
		g.press(Game.OK);
		g.press(Game.OK);
		assertEquals(100, c.unitStats[0][0]);
		assertEquals(4, g.count(0, 0));
		g.press(Game.NO);
		g.press(Game.NO);
		g.press(Game.NO);
		// A fixed key path through the menus: any change in their layout shifts every later press.
		for (int key : new int[] { Game.YES, Game.DOWN, Game.DOWN, Game.OK, Game.OK, Game.OK, Game.UP, Game.UP, Game.UP, Game.OK, Game.OK, Game.OK, Game.OK, Game.NO, Game.NO, Game.NO, Game.UP, Game.OK, Game.OK })
		{
			g.press(key);
		}
		g.waitFor("the save", () -> c.state == -10 && g.canvas.saveStatus[0] == 1 && c.delay == 0);
		assertEquals(0, g.count(0, 12));
		int gold = c.gold;
		// Cleared here so the checks after the continue prove the values came from the save, not
		// from memory.
		c.gold = 0;
		c.equipSlots[0][0] = 0;
		c.itemLists[0].removeAllElements();
		g.press(Game.YES);
		g.press(Game.UP);
		g.press(Game.OK);
		g.waitFor("the main menu", () -> g.canvas.state == 60);
		g.press(Game.RIGHT);
		g.press(Game.OK);
		g.waitFor("the continued game", () -> g.canvas.state == 30 && c.state == -10 && c.loadSlot == -1);
		assertEquals(gold, c.gold);
		assertEquals(2, c.equipSlots[0][0]);
		assertEquals(4, g.count(0, 0));
		assertEquals(-1, c.game.treasureBoxes[1][2]);
		// Row 12 (pixel 192), where the hero stood for the box, comes back from the save.
		assertEquals(12 * 16, c.game.heroPos[0][1]);
	}
}
