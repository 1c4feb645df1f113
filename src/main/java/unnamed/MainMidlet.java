/*
 * Entry-point MIDlet that builds the MainCanvas, makes it the current display and starts its
 * thread in the constructor, so startApp has nothing to do.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
	public MainMidlet ()
	{
		super();
		controller = new MainCanvas(this);
		Display.getDisplay(this).setCurrent((Displayable) controller);
		controller.startThread();
	}

	/*
	 * Variables
	 */

	public MainCanvas controller;

	/*
	 * As MIDlet
	 */

	public void openUrl (String levelFile)
	{
		try
		{
			platformRequest(levelFile);
		} catch (Exception e) {
			// A failed platform request ends the application.
			destroyApp(true);
		}
	}

	@Override
	public void startApp ()
	{
	}
	@Override
	public void pauseApp ()
	{
		controller.hideNotify();
	}
	@Override
	public void destroyApp (boolean unconditional)
	{
		controller.stopGame();
		notifyDestroyed();
	}
}
