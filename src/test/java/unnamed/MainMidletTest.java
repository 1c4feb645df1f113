package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMidletTest
{
	@Test
	public void startsThroughTheMusicPromptToTheMainMenu ()
	{
		Game g = Game.start().toMainMenu();
		assertEquals(1, g.canvas.slotFlags[0]);
		assertEquals(0, g.canvas.subState);
		g.press(Game.RIGHT);
		assertEquals(1, g.canvas.menuCursor);
	}
}
