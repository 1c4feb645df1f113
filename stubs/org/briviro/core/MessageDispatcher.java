/*
 * Stand-in for org.briviro.core.MessageDispatcher of the Android runtime that once carried the
 * game (not served): hands messages to the registered listeners, in the order they registered,
 * until one consumes it. Safe from any thread, and a listener may unregister while it consumes.
 */
package org.briviro.core;

import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners sit in a copy-on-write list; each send walks a snapshot taken as it starts.
 */
public class MessageDispatcher {

	public interface Listener {

		/** True when the message is handled; it then goes to no later listener. */
		boolean consume(Message m);
	}

	private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public static void register(Listener l) {
		listeners.add(l);
	}

	public static void unregister(Listener l) {
		listeners.remove(l);
	}

	/** Delivers a message with the given what on the caller's thread. */
	public static void send(int what) {
		Message m = Message.obtain();
		m.what = what;
		for (Listener l : listeners) {
			if (l.consume(m)) {
				break;
			}
		}
	}
}
