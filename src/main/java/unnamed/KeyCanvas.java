package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class KeyCanvas extends Canvas
{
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
	public int mapKeyCode (int easyKey, boolean down)
	{
		if (down)
		{
			// On key down, number keys 2, 4, 6 and 8 and the device direction keys become the
			// negative direction codes.
			if       ( easyKey == KeyCodes.KEY_2 || easyKey == getKeyCode( UP ) )
			{
				easyKey = KEY_UP;
			}
			else if  ( easyKey == KeyCodes.KEY_4 || easyKey == getKeyCode( LEFT ) )
			{
				easyKey = KEY_LEFT;
			}
			else if  ( easyKey == KeyCodes.KEY_6 || easyKey == getKeyCode( RIGHT ) )
			{
				easyKey = KEY_RIGHT;
			}
			else if  ( easyKey == KeyCodes.KEY_8 || easyKey == getKeyCode( DOWN ) )
			{
				easyKey = KEY_DOWN;
			}

			// 22 and 21 are the Android D-pad right and left key codes
			if ( easyKey == getKeyCode( FIRE ) )
			{
				easyKey = KeyCodes.KEY_5;
			}
			else if ( Math.abs( easyKey ) == 22 )
			{
				easyKey = KEY_GAME_RIGHT;
			}
			else if ( Math.abs( easyKey ) == 21 )
			{
				easyKey = KEY_GAME_LEFT;
			}
		}
		else
		{
			// On key up only 21 and 22 are mapped. Other codes pass through unchanged.
			if ( Math.abs( easyKey ) == 22 )
			{
				easyKey = KEY_GAME_RIGHT;
			}
			else if ( Math.abs( easyKey ) == 21 )
			{
				easyKey = KEY_GAME_LEFT;
			}
		}
		return easyKey;
	}
	static Graphics scr;

	/**
	 * Face 0, style 0, size 8, which is the MIDP small size.
	 */
	static Font transform = Font.getFont( 0 ,0 ,8 );
	/* *************** Paint Handler *************** */

	@Override
	protected void paint (Graphics g)
	{
		// scr keeps the Graphics from the latest paint call.
		scr = g;
	}
}
