/*
 * Reaches the help screen by moving the main-menu cursor right twice, then checks its paging and
 * the choice of entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/**
 * Issue 12: 游戏帮助 on the main menu lists the help entries and shows the chosen one's text;
 * confirm turns its page.
 */
public class HelpTest
{
	@Test
	public void opensWithItsEntries ()
	{
		Game g = Game.start().toMainMenu();
		g.press(Game.RIGHT);
		g.press(Game.RIGHT);
		g.press(Game.OK);
		assertEquals(3, g.canvas.subState);
		assertEquals(2, g.canvas.helpEntries.length);
		WrappedText first = g.canvas.dialog;
		g.waitFor("the first page shown", () -> first.pagePending);
		g.press(Game.OK);
		// One confirm puts firstLine at 4, the start of the next page.
		assertEquals(4, first.firstLine);
		g.press(Game.DOWN);
		assertEquals(1, g.canvas.game.selectedRow);
		// Choosing another entry builds a new WrappedText instead of reusing the old one.
		assertNotSame(first, g.canvas.dialog);
		g.press(Game.NO);
		// NO leaves help for the main menu: state 60 with subState 0.
		assertEquals(0, g.canvas.subState);
		assertEquals(60, g.canvas.state);
	}
}
