/*
 * Stand-in for org.briviro.core.AppManager of the Android runtime that once carried the game
 * (not served): the runtime's Activity, its shared Timer and its assets. The host hands over the
 * first two by start(); the assets are read from the class path.
 */
package org.briviro.core;

import android.app.Activity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

public class AppManager {

	private static Activity activity;

	private static Timer timer;

	/** Called by the host when its Activity is created. */
	public static void start(Activity a, Timer t) {
		activity = a;
		timer = t;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Timer getTimer() {
		return timer;
	}

	/** Opens an asset by the path PathResolver gives. */
	public static InputStream openStream(String path) throws IOException {
		InputStream in = AppManager.class.getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		return in;
	}
}
