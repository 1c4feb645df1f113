/*
 * Checks KeyCanvas.mapKeyCode in both directions: on key down it maps digits, game actions and two
 * raw codes; on key up it leaves digits as they are.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyCanvasTest
{
	@BeforeClass
	public static void device ()
	{
		Emulator.start();
	}

	@Test
	public void keyDownMapsDigitsDirectionsFireAndDpad ()
	{
		// An empty anonymous subclass is enough, since only mapKeyCode and getKeyCode are used.
		KeyCanvas c = new KeyCanvas() {};
		assertEquals(KeyCodes.KEY_UP, c.mapKeyCode(KeyCodes.KEY_2, true));
		assertEquals(KeyCodes.KEY_LEFT, c.mapKeyCode(c.getKeyCode(Canvas.LEFT), true));
		assertEquals(KeyCodes.KEY_RIGHT, c.mapKeyCode(KeyCodes.KEY_6, true));
		assertEquals(KeyCodes.KEY_DOWN, c.mapKeyCode(c.getKeyCode(Canvas.DOWN), true));
		assertEquals(KeyCodes.KEY_5, c.mapKeyCode(c.getKeyCode(Canvas.FIRE), true));
		// Besides the digits, the raw codes -22 and 21 map to the game's right and left keys.
		assertEquals(KeyCodes.KEY_GAME_RIGHT, c.mapKeyCode(-22, true));
		assertEquals(KeyCodes.KEY_GAME_LEFT, c.mapKeyCode(21, true));
		assertEquals(KeyCodes.KEY_1, c.mapKeyCode(KeyCodes.KEY_1, true));
	}

	@Test
	public void keyUpMapsOnlyDpad ()
	{
		KeyCanvas c = new KeyCanvas() {};
		assertEquals(KeyCodes.KEY_2, c.mapKeyCode(KeyCodes.KEY_2, false));
		// On key up, -21 still maps to the game's left key, while the digit 2 stays 2.
		assertEquals(KeyCodes.KEY_GAME_LEFT, c.mapKeyCode(-21, false));
	}
}
