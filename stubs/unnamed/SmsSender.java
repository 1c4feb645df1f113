/*
 * Stand-in for SmsSender, the SMS billing service the game's premium shop pays through (outside
 * code, not served). It sends nothing and answers every purchase unpaid at once.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Returns one shared instance whatever MIDlet is passed.
 */
public class SmsSender
{
	private static final SmsSender instance = new SmsSender();

	public static SmsSender getInstance (MIDlet midlet)
	{
		return instance;
	}

	/** True when the message was sent and paid: never, here. */
	public boolean sendSms ()
	{
		return false;
	}
}
