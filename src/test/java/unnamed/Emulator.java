/*
 * Starts the device only while DeviceFactory has none, so every later call in the same JVM returns
 * at once; synchronized keeps two callers from starting it twice.
 */
package unnamed;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts MicroEmulator's headless device once per test JVM, as the README's Headless command does. */
final class Emulator
{
	static synchronized void start ()
	{
		if (DeviceFactory.getDevice() == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system" });
		}
	}
}
