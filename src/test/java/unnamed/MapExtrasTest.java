package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs started from the map in one new game: the premium shop, a script's map effect and the cup
 * game. The cup game cannot be left before its sixth round, so it runs last (names in order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapExtrasTest
{
	private static Game game;
	private static GameCore core;
	private static MidletHost host;

	@BeforeClass
	public static void newGame ()
	{
		game = Game.start().toMap();
		core = game.canvas.game;
		host = core.game;
	}

	/** Map 25 has no event script: hands it one, as a map's event block would. */
	private static void runScript (int... bytes)
	{
		byte[] script = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			script[i] = (byte) bytes[i];
		}
		host.eventPos = new short[1];
		host.eventScripts = new byte[][] { script };
	}

	private static int get (String name) throws Exception
	{
		Field f = GameCore.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(core);
	}

	// Script command 49: startEffect keeps the effect active until its clip (/magic/3.data) has
	// been drawn; the clip's end hands the map back (state 0), the script goes on past the command
	// and the next tick ends the effect.
	@Test
	public void effectOfScriptCommand49LastsUntilItsClipEnds ()
	{
		game.waitFor("free roam", () -> core.state == -10 && host.state == 0);
		runScript(49, 3, 0, 24, 11);
		game.waitFor("the clip's end", () -> host.eventScripts[0] == null);
		assertEquals(-1, core.animFrame2);
		game.waitFor("the effect's end", () -> !core.effectActive);
		assertEquals(0, host.state);
	}

	// J33: menu entry 高级商城, offer 开启双倍经验, confirmed: SmsSender answers unpaid, so the
	// purchase fails with its box (购买失败！) and no marker is kept or saved.
	@Test
	public void premiumShopPurchaseFailsWhileUnpaid () throws Exception
	{
		game.waitFor("free roam", () -> core.state == -10 && host.state == 0);
		RecordStore store = RecordStore.openRecordStore("duanxin", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		game.press(Game.YES);
		game.waitFor("the in-game menu", () -> core.state == 110);
		game.press(Game.YES);
		game.waitFor("the premium shop", () -> core.state == -96 && core.delay == 0);
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		assertEquals(3, core.selectedRow);
		while (core.subState == 0)
		{
			game.press(Game.YES);
		}
		assertEquals(0, core.actionFlag);
		game.press(Game.YES);
		game.waitFor("the answer", () -> core.actionFlag > 2);
		assertEquals(3, core.actionFlag);
		assertEquals(0, core.purchaseCounts[3]);
		assertEquals(1, core.expMultiplier);
		store = RecordStore.openRecordStore("duanxin", false);
		assertArrayEquals(saved, store.getRecord(1));
		store.closeRecordStore();
		for (int i = 0; i < 4; i++)
		{
			game.press(Game.NO);
		}
		game.waitFor("the map", () -> core.state == -10);
	}

	// J34, from script command 16 mode 6: every round shuffles the cups maxRounds times, counted
	// from 0 (initRandomTable each round), not only the first one.
	@Test
	public void shuffleOfTheCupGameRunsEveryRoundItsOwnCount () throws Exception
	{
		game.waitFor("free roam", () -> core.state == -10 && host.state == 0);
		runScript(16, 1, 6);
		game.waitFor("the cup game", () -> core.state == -92 && core.delay == 0);
		game.press(Game.OK);
		for (int round = 0; round < 2; round++)
		{
			game.waitFor("the cups lifted", () -> core.subState == 1);
			assertEquals(0, get("swapCount"));
			game.waitFor("the guess", () -> core.subState == 3 && core.delay == 0);
			assertEquals(get("maxRounds"), get("swapCount"));
			game.press(Game.OK);
		}
	}
}
