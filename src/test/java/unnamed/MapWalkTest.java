/*
 * Starts its own game and walks the hero through map 25's two boxes and villager to map 16 and
 * back, checking positions in pixels, 16 per tile. walk and leave are shared with MapExtrasTest
 * and SpellBuyTest. walk presses one direction up to three times, waiting out each step's timer,
 * and asserts the target tile. leave presses toward an exit until the host leaves state 0, then
 * waits for the named map.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On map 25 the hero walks, opens both boxes, talks to the villager, goes east to map 16 and
 * comes back through its exit; hidden there, the game pauses until a touch or 是.
 */
public class MapWalkTest
{
	@Test
	public void walksOpensBothBoxesTalksAndChangesMaps ()
	{
		Game g = Game.start().toMap();
		GameCore core = g.canvas.game;
		MidletHost m = core.game;
		// The start tile is (24,11): pixels 384 and 176.
		assertArrayEquals(new int[] { 24 * 16, 11 * 16 }, m.heroPos[0]);

		walk(g, Game.DOWN, 24, 12);
		g.press(Game.OK);
		// A box's third value turning -1 marks it opened; both stay -1 after the round trip, as
		// checked at the end.
		g.waitFor("the south box open", () -> m.treasureBoxes[1][2] == -1 && m.state == 0 && core.delay == 0);
		assertEquals("获得1个Sword", g.canvas.dialogText);
		assertArrayEquals(new int[] { 2, 1 }, (int[]) core.itemLists[2].elementAt(0));

		walk(g, Game.UP, 24, 11);
		g.press(Game.OK);
		g.waitFor("the north box open", () -> m.treasureBoxes[0][2] == -1 && m.state == 0 && core.delay == 0);
		assertEquals("获得1个Herb", g.canvas.dialogText);
		assertArrayEquals(new int[] { 0, 6 }, (int[]) core.itemLists[0].elementAt(0));

		g.press(Game.LEFT);
		g.press(Game.OK);
		g.waitFor("the dialogue", () -> m.state == 1);
		assertEquals(0, m.targetIndex);
		// actors[0][5] is used as a 1-based index into menuOptions, hence the -1.
		assertTrue(m.menuOptions[m.actors[0][5] - 1].startsWith("Hello!"));
		// At most five OK presses, so a longer talk fails at the next wait instead of looping.
		for (int i = 0; i < 5 && m.state == 1; i++)
		{
			g.press(Game.OK);
		}
		g.waitFor("the dialogue closed", () -> m.state == 0);

		leave(g, Game.RIGHT, 16);
		// Map 16 puts the hero at pixels (16, 80), tile (1,5).
		assertArrayEquals(new int[] { 16, 80 }, m.heroPos[0]);
		walk(g, Game.RIGHT, 2, 5);
		leave(g, Game.LEFT, 25);
		// Back on map 25 at (25,11), one tile east of the start tile.
		assertArrayEquals(new int[] { 25 * 16, 11 * 16 }, m.heroPos[0]);
		assertEquals(-1, m.treasureBoxes[0][2]);
		assertEquals(-1, m.treasureBoxes[1][2]);

		// Hiding and showing must bring state 98; both a touch and YES return to -10.
		g.hideThenShow(() -> g.canvas.game.state == 98);
		g.touch(120, 160);
		assertEquals(-10, g.canvas.game.state);
		g.hideThenShow(() -> g.canvas.game.state == 98);
		g.press(Game.YES);
		assertEquals(-10, g.canvas.game.state);
	}

	/** Presses the key until the hero, turned that way, stands on the tile. */
	static void walk (Game g, int key, int x, int y)
	{
		MidletHost m = g.canvas.game.game;
		// Three tries cover a press that only turns the hero plus the step itself; the assert
		// after the loop fails if the tile still differs.
		for (int i = 0; i < 3 && (m.heroPos[0][0] != x * 16 || m.heroPos[0][1] != y * 16); i++)
		{
			g.press(key);
			// The position is compared only after moveTimer reaches moveDuration, when the step is
			// complete.
			g.waitFor("the step", () -> m.moveTimer >= m.moveDuration);
		}
		assertArrayEquals(new int[] { x * 16, y * 16 }, m.heroPos[0]);
	}

	/** Walks onto the exit that way and waits for free roam on the map it leads to. */
	static void leave (Game g, int key, int mapId)
	{
		MidletHost m = g.canvas.game.game;
		// Pressing stops once host state leaves 0, the start of the map change.
		for (int i = 0; i < 3 && m.state == 0; i++)
		{
			g.press(key);
			// The step wait also ends on a state change, since a step onto an exit may never reach
			// moveDuration.
			g.waitFor("the step", () -> m.moveTimer >= m.moveDuration || m.state != 0);
		}
		g.waitFor("map " + mapId, () -> m.mapId == mapId && m.state == 0 && g.canvas.game.state == -10);
	}
}
