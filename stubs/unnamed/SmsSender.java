/*
 * Stand-in for SmsSender, the SMS billing service the game's premium shop pays through (outside
 * code, not served). It sends nothing and answers every purchase unpaid at once. Only a test's own
 * call to setPaidForTest makes it answer paid.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class SmsSender
{
	private static final SmsSender instance = new SmsSender();
	private static boolean paid;

	public static SmsSender getInstance (MIDlet midlet)
	{
		return instance;
	}

	/** True when the message was sent and paid. */
	public boolean sendSms ()
	{
		return paid;
	}

	/** For tests only. */
	static void setPaidForTest (boolean value)
	{
		paid = value;
	}
}
