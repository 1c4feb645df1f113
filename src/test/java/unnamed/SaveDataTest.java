/*
 * Starts a game, declines the music prompt and runs the 声音 setting twice from the main menu. After
 * each key it checks the player's volume and the canvas's volume bars.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The music player through the main menu's 声音 entry: left/right step the volume by 30 between 0
 * and 90 and light one bar per step; leaving with a volume plays the title track 0, leaving at 0
 * stops the music.
 */
public class SaveDataTest
{
	@Test
	public void soundSettingStepsTheVolumeAndPlaysOrStopsTheTitleMusic ()
	{
		Game game = Game.start();
		MainCanvas canvas = game.canvas;
		game.waitFor("the music prompt", () -> canvas.state == 12 && canvas.game.popupStep == 10);
		game.press(Game.NO);
		game.waitFor("the main menu", () -> canvas.state == 60);
		SaveData music = canvas.musicPlayer;
		// Declining the prompt leaves volume 0 and no track (-1).
		assertEquals(0, music.volume);
		assertEquals(-1, music.currentTrack);

		// 新游戏 → 退出游戏 → 声音
		game.press(Game.LEFT);
		game.press(Game.LEFT);
		game.press(Game.OK);
		assertTrue(canvas.inHelpMode);
		// Four RIGHT presses from 0 give 30, 60, 90, then still 90: the top is held, not wrapped.
		for (int i = 0; i < 4; i++)
		{
			game.press(Game.RIGHT);
		}
		assertEquals(90, music.volume);
		assertArrayEquals(new byte[] { 1, 1, 1 }, canvas.volumeBars);
		// One LEFT gives 60, and only the third bar goes dark.
		game.press(Game.LEFT);
		assertEquals(60, music.volume);
		assertArrayEquals(new byte[] { 1, 1, 0 }, canvas.volumeBars);
		game.press(Game.OK);
		game.waitFor("the title music", () -> !canvas.inHelpMode && music.currentTrack == 0 && canvas.musicOn);

		game.press(Game.OK);
		// Three LEFT presses from 60 give 30, 0, then still 0: held at the bottom.
		for (int i = 0; i < 3; i++)
		{
			game.press(Game.LEFT);
		}
		assertEquals(0, music.volume);
		assertArrayEquals(new byte[] { 0, 0, 0 }, canvas.volumeBars);
		game.press(Game.OK);
		game.waitFor("the music stopped", () -> !canvas.inHelpMode && !canvas.musicOn);
	}
}
