/*
 * Starts the game to its main menu, checks the music answer and the cursor, and leaves the pause
 * screen in two ways.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMidletTest
{
	/** Hidden at the main menu, the game shows its pause screen, which a touch or 是 leaves. */
	@Test
	public void startsThroughTheMusicPromptToTheMainMenuAndLeavesItsPauseScreen ()
	{
		Game g = Game.start().toMainMenu();
		// Answering yes to the music prompt leaves one volume bar.
		assertEquals(1, g.canvas.volumeBars[0]);
		assertEquals(0, g.canvas.subState);
		g.press(Game.RIGHT);
		assertEquals(1, g.canvas.menuCursor);

		g.hideThenShow(() -> g.canvas.state == 98);
		g.touch(120, 160);
		assertEquals(60, g.canvas.state);
		g.hideThenShow(() -> g.canvas.state == 98);
		g.press(Game.YES);
		assertEquals(60, g.canvas.state);
		// Coming back from the pause screen keeps the cursor where it was.
		assertEquals(1, g.canvas.menuCursor);
	}
}
