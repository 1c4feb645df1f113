/*
 * Starts its own game and checks the map's quest-list and minimap views, polling only where the
 * game changes state over time. Each pair in keys is an opening and a closing key, so every list
 * is opened twice: once closed by its own key and once by NO. The minimap part first checks that
 * map 25 refuses it, then moves to map 16 with MapWalkTest.leave.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 17: on the map, keys 1 and 3 open the quest lists (none yet) and 1/3/-7 close them; key 0
 * says map 25 has no minimap, and on map 16 opens it with its rooms and blinking marker, scrolls
 * with the arrows and closes with -7.
 */
public class MapViewsTest
{
	@Test
	public void questListsAndMinimap ()
	{
		Game g = Game.start().toMap();
		GameCore core = g.canvas.game;
		MidletHost m = core.game;
		int[][] keys = { { 49, 49 }, { 51, 51 }, { 49, Game.NO }, { 51, Game.NO } };
		for (int[] k : keys)
		{
			g.press(k[0]);
			assertEquals(-79, core.state);
			assertEquals(k[0] == 49 ? 0 : 1, core.storyTab);
			// A new game has no quests yet, so the list for key 49 (itemLists[6]) and for key 51
			// (itemLists[5]) are both empty.
			assertEquals(0, core.itemLists[k[0] == 49 ? 6 : 5].size());
			assertNotNull(core.questTexts);
			g.press(Game.OK);
			assertEquals(-79, core.state);
			g.press(k[1]);
			g.waitFor("the map", () -> core.state == -10 && m.state == 0);
		}

		g.press(48);
		assertEquals("无法查看地图", g.canvas.dialogText);
		assertEquals(-10, core.state);
		// The message must be gone before leaving, or the next key would meet it.
		g.waitFor("the message gone", () -> core.delay == 0 && m.dialogDelay == 0);

		MapWalkTest.leave(g, Game.RIGHT, 16);
		g.waitFor("the map settled", () -> m.dialogDelay == 0);
		g.press(48);
		assertEquals(25, core.state);
		assertEquals(3, core.boxRects[core.minimapIds[16]].length);
		assertNotNull(core.markerImage);
		// The blink is seen as paused flipping, so the wait holds whatever value it started at.
		boolean blink = m.paused;
		g.waitFor("the marker blinks", () -> m.paused != blink);
		g.press(Game.RIGHT);
		g.press(Game.DOWN);
		// RIGHT and DOWN move the view into negative offsets.
		assertTrue(core.scrollX < 0 && core.scrollY < 0);
		g.press(Game.NO);
		assertEquals(-10, core.state);
		// Closing clears mapMarkers back to null.
		assertEquals(null, core.mapMarkers);
	}
}
