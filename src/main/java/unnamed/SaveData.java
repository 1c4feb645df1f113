/*
 * Plays the game's MIDI tracks one at a time through MIDP media Players. playTrack always stops
 * the current track first, and applyVolume and stopTrack only reach the Player held in current. A
 * track's Player is made on its first play and kept in players for every later play of that track.
 */
package unnamed;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player (MainCanvas.musicPlayer). Track 0 is the title music, 1..4 the map music and 5
 * the battle music; MainCanvas.playMusic plays one, MainCanvas.stopMusic stops it.
 */
class SaveData
{
	/** 0, 30, 60 or 90; 0 means no music. The menus step it by 30. */
	public int volume = 30;
	/** The track last asked for, -1 before any. */
	public int currentTrack = -1;
	/** The resource of each track. */
	public String[] trackPaths = {
		"/music/0.mid", "/music/1.mid", "/music/2.mid", "/music/3.mid", "/music/4.mid", "/music/5.mid"
	};
	/** Each track's Player, made once: every new MIDI player opens another synthesizer. */
	private final Player[] players = new Player[6];
	/** The Player now playing, or null. */
	private Player current;

	SaveData(final MainCanvas canvas)
	{
	}

	/**
	 * Stops the music and starts track, looping if loop. True when the track now plays. Where
	 * the machine has no sound the player opens closed: nothing plays then, and the game goes on.
	 */
	boolean playTrack(int track, String key, boolean loop)
	{
		// Stopping comes before the volume check, so asking for a track while the volume is 0
		// still silences the one playing.
		stopTrack();
		// currentTrack is set even when nothing will play, so it records the request, not what is
		// heard.
		currentTrack = track;
		if (volume == 0)
		{
			return false;
		}
		try
		{
			if (players[track] == null)
			{
				// Only a null slot makes a Player; if creation throws, the slot stays null and is
				// tried again on the next request.
				players[track] = Manager.createPlayer(MIDPHelper.d(getClass(), key), "audio/midi");
			}
			Player player = players[track];
			if (player.getState() == Player.CLOSED)
			{
				return false;
			}
			// On a Player already realized or prefetched these calls are ignored, so a kept Player
			// goes through the same steps on every play.
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats without end; 1 plays once.
			player.setLoopCount(loop ? -1 : 1);
			// Rewinding makes a kept Player start the track from its beginning, not from where it
			// was stopped.
			player.setMediaTime(0);
			current = player;
			// The volume is set before start, so the track does not begin at another level.
			applyVolume(true);
			player.start();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Clearing current means a Player that failed is neither stopped nor given a volume
			// later.
			current = null;
			return false;
		}
	}

	/**
	 * Once a frame: gives the playing track the volume the menus set. Starts nothing.
	 */
	void applyVolume(boolean playing)
	{
		if (playing && current != null)
		{
			VolumeControl control = (VolumeControl) current.getControl("VolumeControl");
			if (control != null)
			{
				// volume (0..90) goes straight to setLevel, whose range is 0..100.
				control.setLevel(volume);
			}
		}
	}

	/**
	 * Stops the music. False: nothing plays now.
	 */
	boolean stopTrack()
	{
		if (current != null)
		{
			try
			{
				current.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			current = null;
		}
		return false;
	}
}
