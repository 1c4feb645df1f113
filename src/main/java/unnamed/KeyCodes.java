/*
 * Shared key codes: negative values for direction, game and fire keys, and the character codes of
 * the keypad digits, star and pound.
 */
package unnamed;

/* *************** Key Codes *************** */
public interface KeyCodes
{
	// Direction Key 
	final byte KEY_UP = (byte) -1;
	final byte KEY_DOWN = (byte) -2;
	final byte KEY_LEFT = (byte) -3;
	final byte KEY_RIGHT = (byte) -4;
	final byte KEY_GAME_LEFT = (byte) -6;
	final byte KEY_GAME_RIGHT = (byte) -7;
	
	// Functional Key
	final byte KEY_FIRE = (byte) -5;

	// Num Key
	final byte KEY_1 = 49; //'1'
	final byte KEY_2 = 50; //'2'
	final byte KEY_3 = 51; //'3'
	final byte KEY_4 = 52; //'4'
	/**
	 * KEY_5 is also what KeyCanvas returns for the FIRE key.
	 */
	final byte KEY_5 = 53; //'5'
	final byte KEY_6 = 54; //'6'
	final byte KEY_7 = 55; //'7'
	final byte KEY_8 = 56; //'8'
	final byte KEY_9 = 57; //'9'
	final byte KEY_0 = 48; //'0'
	final byte KEY_START = -10;

	// Other Key
	final byte KEY_STAR = 42; //'*'
	final byte KEY_POUND = 35;//'#'
}
