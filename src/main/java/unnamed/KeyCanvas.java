/*
 * Base canvas that runs full-screen, translates raw key codes into negative direction codes, and
 * keeps the last Graphics passed to paint in a static field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class KeyCanvas extends Canvas
{
	/**
	 * These match the direction and fire values in KeyCodes, plus KEY_CLEAR.
	 */
	final byte KEY_UP = -1;
	final byte KEY_DOWN = -2;
	final byte KEY_LEFT = -3;
	final byte KEY_RIGHT = -4;
	final byte KEY_GAME_LEFT = -6;
	final byte KEY_GAME_RIGHT = -7;
	final byte KEY_FIRE = -5;
	final byte KEY_CLEAR = -11;

	protected KeyCanvas ()
	{
		setFullScreenMode( true );
	}
	
	/* *************** Keyboard Handler *************** */
	public int mapKeyCode (int key, boolean down)
	{
		// On press, keypad 2, 4, 6 and 8 and the platform's arrow keys become direction codes;
		// e.g. '2' (50) returns -1, and FIRE returns KEY_5.
		if (down)
		{
			if       ( key == KeyCodes.KEY_2 || key == getKeyCode( UP ) )
			{
				key = KEY_UP;
			}
			else if  ( key == KeyCodes.KEY_4 || key == getKeyCode( LEFT ) )
			{
				key = KEY_LEFT;
			}
			else if  ( key == KeyCodes.KEY_6 || key == getKeyCode( RIGHT ) )
			{
				key = KEY_RIGHT;
			}
			else if  ( key == KeyCodes.KEY_8 || key == getKeyCode( DOWN ) )
			{
				key = KEY_DOWN;
			}

			// 22 and 21 are the Android D-pad right and left key codes
			if ( key == getKeyCode( FIRE ) )
			{
				key = KeyCodes.KEY_5;
			}
			else if ( Math.abs( key ) == 22 )
			{
				key = KEY_GAME_RIGHT;
			}
			else if ( Math.abs( key ) == 21 )
			{
				key = KEY_GAME_LEFT;
			}
		}
		else
		{
			// On release only the D-pad left and right codes are mapped; all other keys, keypad
			// directions included, come back unchanged.
			if ( Math.abs( key ) == 22 )
			{
				key = KEY_GAME_RIGHT;
			}
			else if ( Math.abs( key ) == 21 )
			{
				key = KEY_GAME_LEFT;
			}
		}
		return key;
	}
	static Graphics scr;

	/**
	 * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
	 */
	static Font smallFont = Font.getFont( 0 ,0 ,8 );
	/* *************** Paint Handler *************** */

	@Override
	protected void paint (Graphics g)
	{
		// scr keeps the last Graphics passed to paint.
		scr = g;
	}
}
