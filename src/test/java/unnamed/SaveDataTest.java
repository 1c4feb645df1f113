package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The music jobs as MainCanvas runs them through SaveData: the prompt's yes plays the title
 * track, a battle stops it and asks for track 5, and with the volume at 0 a map change asks for none.
 */
public class SaveDataTest
{
	/** A Canvas needs an emulated device: MicroEmulator's default one, without a window. */
	@BeforeClass
	public static void device () throws Exception
	{
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext()
		{
			public DisplayComponent getDisplayComponent () { return null; }
			public InputMethod getDeviceInputMethod () { return input; }
			public DeviceDisplay getDeviceDisplay () { return display[0]; }
			public FontManager getDeviceFontManager () { return fonts; }
			public InputStream getResourceAsStream (String name) { return SaveDataTest.class.getResourceAsStream(name); }
			public boolean platformRequest (String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		DeviceFactory.setDevice(DeviceImpl.create(context, SaveDataTest.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	@Test
	public void promptBattleAndSilenceAskForTheRightTracks ()
	{
		MainCanvas canvas = new MainCanvas(null);
		canvas.saveData = new SaveData(canvas);

		// the prompt's yes
		canvas.dataReady = true;
		canvas.loadSlot(0, true);
		assertEquals(0, canvas.saveData.activeSlot);

		// a battle: saveGame() stops the music, enterSlot(5) plays the battle track
		canvas.saveGame();
		assertFalse(canvas.dataReady);
		canvas.enterSlot(5);
		assertEquals(5, canvas.saveData.activeSlot);

		// the prompt's no sets the volume to 0: a map change then starts no track
		canvas.saveData.volume = 0;
		canvas.saveGame();
		canvas.enterSlot(2);
		assertEquals(5, canvas.saveData.activeSlot);
	}
}
