/*
 * Stand-in for org.briviro.core.ViewManager of the Android runtime that once carried the game
 * (not served): puts one managed view at a time on the runtime's Activity.
 */
package org.briviro.core;

import android.app.Activity;
import android.view.View;

/**
 * A static field holds the shown view; each show hides the previous one first.
 */
public class ViewManager {

	public interface ManagedView {

		View getView();

		/** True when the view handled the back key. */
		boolean onBack();

		void onHide();

		void onShown();
	}

	private static ManagedView current;

	/** Shows the view in place of the current one. Callable from any thread: the work is done on the UI thread. */
	public static void show(final ManagedView view) {
		final Activity activity = AppManager.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (current != null) {
					current.onHide();
				}
				activity.setContentView(view.getView());
				current = view;
				view.onShown();
			}
		});
	}
}
