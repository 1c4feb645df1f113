/*
 * Example of the host's part of the Android runtime that once carried the game (the runtime is
 * not served): an Activity that hands itself and the shared Timer to AppManager, gives the
 * SplashScreen feature its settings and sends the 47872 that starts it. The logos are
 * placeholder images in src/test/resources/assets/.
 */
package org.briviro.example;

import android.app.Activity;
import android.os.Bundle;

import com.engine.core.feature.Feature;

import java.util.Timer;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;
import org.briviro.plugin.feature.SplashScreen;

/**
 * Starts the runtime and the splash feature in onCreate. newTimer is the only point a subclass
 * replaces, as SplashScreenTest.Host does to pass in its TestTimer.
 */
public class ExampleHost extends Activity {

	/**
	 * Matching lists: logo1.png shows for 3 seconds on 336699 and logo2.png for 12 on FFCC00, so
	 * the test expects tasks at 0, 3000 and 15000 ms.
	 */
	static final String SETTINGS = "<feature name=\"SplashScreen\">"
			+ "<LOGO>logo1.png;logo2.png</LOGO>"
			+ "<DURATION>3;12</DURATION>"
			+ "<BACKGROUND>336699;FFCC00</BACKGROUND>"
			+ "</feature>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppManager gets the timer before the feature is made and initialised.
		AppManager.start(this, newTimer());
		Feature splash = new SplashScreen();
		splash.init(SETTINGS);
		MessageDispatcher.send(47872);
	}

	/** The runtime's shared timer. */
	protected Timer newTimer() {
		// A daemon timer: its thread does not keep the process alive on its own.
		return new Timer(true);
	}
}
