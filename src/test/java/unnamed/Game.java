/*
 * Wraps one running MainMidlet for the end-to-end tests. start launches it headless, press and
 * touch drive its canvas with real timing, and waitFor polls game fields until a condition holds
 * or 20 seconds pass. toMainMenu and toMap chain these steps into the common starting points, each
 * returning this, so a test can write Game.start().toMap().
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as README's Headless command does, and
 * plays it with the keys a player presses.
 */
final class Game
{
	/**
	 * OK, UP, DOWN, LEFT and RIGHT are the MIDP number-key codes of '5', '2', '8', '4' and '6',
	 * which are the character codes of those digits.
	 */
	static final int YES = -6, NO = -7, OK = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

	final MainMidlet midlet;
	final MainCanvas canvas;

	private Game (MainMidlet midlet)
	{
		this.midlet = midlet;
		this.canvas = midlet.controller;
	}

	static Game start ()
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.MainMidlet" });
		// The MIDlet is read back from MIDletBridge right after Headless.main, and its controller
		// becomes canvas.
		return new Game((MainMidlet) MIDletBridge.getCurrentMIDlet());
	}

	/** Holds the key for two frames, as a player's press lasts, then lets it go. */
	void press (int key)
	{
		canvas.keyPressed(key);
		pause(150);
		canvas.keyReleased(key);
		pause(100);
	}

	/** Touches the screen at x, y for two frames, as press holds a key. */
	void touch (int x, int y)
	{
		canvas.pointerPressed(x, y);
		pause(150);
		canvas.pointerReleased(x, y);
		pause(100);
	}

	/** Another screen (an incoming call, say) covers the game, which then comes back. */
	void hideThenShow (BooleanSupplier paused)
	{
		// A blank Form replaces the canvas as the current Displayable, which hides the game.
		Display.getDisplay(midlet).setCurrent(new Form(""));
		waitFor("the pause screen", paused);
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	static void pause (long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// An interrupted sleep fails the test rather than letting it go on early.
			throw new AssertionError(e);
		}
	}

	void waitFor (String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Polls every 20 ms; on timeout the test fails, naming what it was waiting for.
			pause(20);
		}
	}

	/** How many of item id the bag's list holds (0 items, 1 materials, 2 equipment). */
	int count (int list, int id)
	{
		for (int i = 0; i < canvas.game.itemLists[list].size(); i++)
		{
			// Each entry is {id, count}; the first entry with the id gives the answer, and an id
			// not in the list counts 0.
			int[] entry = (int[]) canvas.game.itemLists[list].elementAt(i);
			if (entry[0] == id)
			{
				return entry[1];
			}
		}
		return 0;
	}

	/** From the start: the logo, the music prompt answered yes, the main menu. */
	Game toMainMenu ()
	{
		// The music prompt is canvas state 12 with popupStep 10, and YES answers it.
		waitFor("the music prompt", () -> canvas.state == 12 && canvas.game.popupStep == 10);
		press(YES);
		waitFor("the main menu", () -> canvas.state == 60);
		return this;
	}

	/** 新游戏 from the main menu, through loading and the story intro, to the map. */
	Game toMap ()
	{
		toMainMenu();
		// OK picks the main menu's first entry, where the cursor starts.
		press(OK);
		waitFor("the map", () -> canvas.state == 30 && canvas.game.game != null);
		// Each OK moves the intro on; the loop ends when the cutscene flag clears.
		while (canvas.game.game.cutsceneActive)
		{
			press(OK);
		}
		waitFor("free roam", () -> canvas.game.state == -10 && canvas.game.game.state == 0);
		return this;
	}
}
