/*
 * Stand-in for com.engine.core.feature.Feature, the plug-in interface of the Android runtime
 * that once carried the game (not served). Only the members SplashScreen implements are here.
 */
package com.engine.core.feature;

public interface Feature {

	/** Called once by the runtime with the feature's settings text. */
	void init(String xml);

	String getName();

	/** Called by the runtime when it is done with the feature. */
	void onDestroy();
}
