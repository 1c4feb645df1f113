package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The music jobs as MainCanvas runs them through SaveData: the prompt's yes plays the title
 * track, a battle stops it and asks for track 5, and with the volume at 0 a map change asks for none.
 */
public class SaveDataTest
{
	@BeforeClass
	public static void device ()
	{
		Emulator.start();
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
