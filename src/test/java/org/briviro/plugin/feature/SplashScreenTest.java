/*
 * Checks the splash feature on a Robolectric Activity whose timer the test moves by hand. Host
 * gives ExampleHost the static TestTimer, and the feature schedules its tasks on it. runAt runs
 * the tasks due at a given delay, then idles the main Looper so that what they post takes effect
 * before the asserts. The same TestTimer serves both hosts in the test, so tasks holds the tasks
 * of both.
 */
package org.briviro.plugin.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.briviro.core.MessageDispatcher;
import org.briviro.example.ExampleHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	/**
	 * The runtime's Timer with time passed by the test: runAt runs the tasks due then that are not
	 * cancelled, each on a thread of its own. Tasks are also scheduled an hour late on the Timer
	 * itself, so that cancel() tells whether one is still pending.
	 */
	static class TestTimer extends Timer {

		/**
		 * Insertion order keeps the tasks in the order they were scheduled, which the expected
		 * list 0, 3000, 15000 relies on.
		 */
		final Map<TimerTask, Long> tasks = new LinkedHashMap<TimerTask, Long>();

		TestTimer() {
			super(true);
		}

		@Override
		public void schedule(TimerTask task, long delay) {
			tasks.put(task, delay);
			// The extra hour keeps the real Timer from running the task during the test, while
			// cancel() still returns true for it.
			super.schedule(task, delay + 3600000);
		}

		void runAt(long time) throws InterruptedException {
			for (Map.Entry<TimerTask, Long> e : tasks.entrySet()) {
				// cancel() returns true only for a task still pending, so a task the feature
				// cancelled, or one runAt already ran, is skipped; a second host's tasks at the
				// same delay still run.
				if (e.getValue() == time && e.getKey().cancel()) {
					Thread t = new Thread(e.getKey());
					// A fresh thread keeps the task off the main thread, as a Timer thread would,
					// and join finishes it before the next task.
					t.start();
					t.join();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static final TestTimer timer = new TestTimer();

	public static class Host extends ExampleHost {

		@Override
		protected Timer newTimer() {
			return timer;
		}
	}

	/**
	 * The splash shows exactly one ImageView in the content view, with a drawable and a
	 * ColorDrawable background; the expected colour is the setting with full alpha, so 336699
	 * becomes 0xFF336699.
	 */
	private static ImageView shown(Activity host, int background) {
		ViewGroup content = host.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		ImageView logo = (ImageView) content.getChildAt(0);
		assertNotNull(logo.getDrawable());
		assertEquals(background, ((ColorDrawable) logo.getBackground()).getColor());
		return logo;
	}

	@Test
	public void showsLogosInTurnAndSends47872OnceAtTheEndOrOnClickOfLongLogo() throws Exception {
		Activity host = Robolectric.buildActivity(Host.class).setup().get();
		final List<Integer> sent = new ArrayList<Integer>();
		MessageDispatcher.Listener listener = new MessageDispatcher.Listener() {
			@Override
			public boolean consume(Message m) {
				return sent.add(m.what);
			}
		};
		MessageDispatcher.register(listener);
		// One task at each logo's start (0 and 3000 ms) and one at 3 + 12 seconds for the end.
		assertEquals(Arrays.asList(0L, 3000L, 15000L), new ArrayList<Long>(timer.tasks.values()));

		timer.runAt(0);
		shown(host, 0xFF336699);
		timer.runAt(3000);
		// A click on the second, 12-second logo sends the message at once.
		shown(host, 0xFFFFCC00).performClick();
		assertEquals(Arrays.asList(47872), sent);

		timer.runAt(15000);
		// The end task falls due, but the message is not sent a second time.
		assertEquals(Arrays.asList(47872), sent);

		// Without a click, the end task sends it once, after the last logo's time.
		MessageDispatcher.unregister(listener);
		// The new host schedules its own three tasks on the same timer; the first host's tasks are
		// already spent, so the runs below act on the new ones.
		host = Robolectric.buildActivity(Host.class).setup().get();
		MessageDispatcher.register(listener);
		timer.runAt(0);
		timer.runAt(3000);
		shown(host, 0xFFFFCC00);
		assertEquals(Arrays.asList(47872), sent);
		timer.runAt(15000);
		// sent still holds the first host's message, so one more send makes two entries.
		assertEquals(Arrays.asList(47872, 47872), sent);
	}
}
