/*
 * Drives one shared game, started and brought onto the map once, through seven tests that press
 * keys and poll until the game's fields reach each expected value. Every test picks up where the
 * one before left the hero, the silver and the quest lists. walkTo and talkTo move the hero along
 * row 12 with MapWalkTest.walk, then face south and press OK. get reads private GameCore fields by
 * reflection for the cup game's counters. Each test ends back on the map so the next one can start
 * from there.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs started from map 25 in one new game, through its event scripts: the spot at (18,12) and the
 * people on row 13, talked to from row 12. The cup game cannot be left before its sixth round and
 * the inn takes the silver the cup game needs; the credits end the game: names keep that order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapExtrasTest
{
	/**
	 * Set once by newGame and shared by every test, so each test sees the state the previous one
	 * left behind.
	 */
	private static Game game;
	private static GameCore core;
	private static MidletHost host;

	@BeforeClass
	public static void newGame ()
	{
		game = Game.start().toMap();
		core = game.canvas.game;
		// host is the object core holds in its game field; its state and heroPos are read
		// alongside core's own state.
		host = core.game;
	}

	/**
	 * Reads a private field of core by name. A wrong name throws and fails the test. Primitive
	 * values come back boxed, so callers compare against a boxed value such as (byte) 0.
	 */
	private static Object get (String name) throws Exception
	{
		Field f = GameCore.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(core);
	}

	/** Walks along row 12 to column x. */
	private static void walkTo (int x)
	{
		// Waits first because walkTo is called right after scripted events; the three fields
		// together are what the tests treat as free roam.
		game.waitFor("free roam", () -> core.state == -10 && host.state == 0 && core.delay == 0);
		// Positions are pixels, 16 per tile, so row 12 is y 192. walk asserts the hero reached
		// (24,12), so this branch only works while the hero stands at column 24.
		if (host.heroPos[0][1] != 12 * 16)
		{
			MapWalkTest.walk(game, Game.DOWN, 24, 12);
		}
		while (host.heroPos[0][0] != x * 16)
		{
			// Steps one tile at a time toward x. For example, from x pixel 384 (column 24) to
			// column 22, the step is -1 and walk targets column 23, then 22. walk asserts each
			// tile, so a blocked tile fails the test.
			int step = host.heroPos[0][0] > x * 16 ? -1 : 1;
			MapWalkTest.walk(game, step < 0 ? Game.LEFT : Game.RIGHT, host.heroPos[0][0] / 16 + step, 12);
		}
	}

	/** Talks to the one standing south of column x on row 13. */
	private static void talkTo (int x)
	{
		walkTo(x);
		// At most three DOWN presses, stopping once facing reads 2; the bound keeps the loop from
		// running forever.
		for (int i = 0; i < 3 && host.facing != 2; i++)
		{
			game.press(Game.DOWN);
		}
		game.press(Game.OK);
	}

	// Script command 49 on the spot (18,12): startEffect keeps the effect active until its clip
	// (/magic/3.data) has been drawn; the clip's end hands the map back (state 0), the script goes
	// on past the command to its quest updates and the next tick ends the effect.
	@Test
	public void effectOfScriptCommand49LastsUntilItsClipEnds ()
	{
		// No key is pressed: standing on column 18 of row 12 is what starts the spot's script.
		walkTo(18);
		// A new entry in itemLists[6] is the sign that the script has got past the clip;
		// questLogShowsTheQuestsTheScriptAdded later checks that entry.
		game.waitFor("the clip's end", () -> core.itemLists[6].size() > 0);
		assertEquals(-1, core.mapClipId);
		game.waitFor("the effect's end", () -> !core.effectActive);
		assertEquals(0, host.state);
		// Waiting for eventScripts[0] to clear keeps the next test from starting while this script
		// still runs.
		game.waitFor("the quest updates", () -> host.eventScripts[0] == null && core.delay == 0);
	}

	// J34, from the bun seller (22,13), script command 16 mode 6: 100 silver for six rounds; every
	// round shuffles the cups maxRounds times, counted from 0 (initRandomTable each round). The bun
	// found each time gives 恭喜您!得到6个包子 and six of item 11, then 继续游戏吗？; -7 leaves.
	@Test
	public void findTheBunPlaysSixRoundsAndGivesTheBunsFound () throws Exception
	{
		talkTo(22);
		game.waitFor("the cup game", () -> core.state == -92 && core.delay == 0);
		// Silver before paying; the first OK takes the 100 at once, which the next line checks.
		int gold = core.gold;
		game.press(Game.OK);
		assertEquals(gold - 100, core.gold);
		for (int round = 0; round < 6; round++)
		{
			// subState 1 is the lift; swapCount must already be back at 0 there, so each round
			// counts its own shuffles.
			game.waitFor("the cups lifted", () -> core.subState == 1);
			assertEquals((byte) 0, get("swapCount"));
			game.waitFor("the guess", () -> core.subState == 3 && core.delay == 0);
			// By the guess, swapCount has reached maxRounds: one shuffle counted per round step.
			assertEquals(get("maxRounds"), get("swapCount"));
			// RIGHT moves the cursor, read from bonusCoins, until it sits on the cell whose second
			// value is 1, the one the test picks as the bun's.
			while (((int[][]) get("cells"))[core.bonusCoins][1] != 1)
			{
				game.press(Game.RIGHT);
			}
			game.press(Game.OK);
		}
		// subState 5 is set just before its message
		game.waitFor("the prize", () -> core.subState == 5 && game.canvas.dialogText.startsWith("恭喜"));
		assertEquals("恭喜您!得到6个包子", game.canvas.dialogText);
		game.waitFor("继续游戏吗？", () -> core.subState == 6);
		assertEquals(6, game.count(0, 11));
		// NO answers the continue question; the test then expects the map back.
		game.press(Game.NO);
		game.waitFor("the map", () -> core.state == -10);
	}

	// J16, from the innkeeper (21,13), script command 16 mode 4: the save prompt saves for free and
	// offers the restore, which takes 500 and fills HP and MP (全部人已恢复); -7 skips the save.
	// Without 500 left: 您的银子不够, and OK leads to the silver offer, which the stand-in refuses.
	@Test
	public void innSavesThenRestoresForFiveHundredUntilTheSilverRunsOut ()
	{
		talkTo(21);
		game.waitFor("the save prompt", () -> core.state == 100);
		// The clone keeps the values from before the restore; without it, hpMp would be the same
		// array, and the comparison would see the new values.
		short[] hpMp = core.partyHpMana[0].clone();
		game.press(Game.OK);
		game.waitFor("the restore offer", () -> core.state == -126);
		// saveStatus[0] at 1 is what the test takes as the free save done.
		assertEquals(1, game.canvas.saveStatus[0]);
		int gold = core.gold;
		game.press(Game.OK);
		assertEquals(1, core.subState);
		assertEquals(gold - 500, core.gold);
		assertTrue(core.partyHpMana[0][0] > hpMp[0] && core.partyHpMana[0][1] > hpMp[1]);
		// After the restore, HP and MP must equal unitStats[0][1] and unitStats[0][3], the values
		// the test treats as their maxima.
		assertEquals(core.unitStats[0][1], core.partyHpMana[0][0]);
		assertEquals(core.unitStats[0][3], core.partyHpMana[0][1]);
		// Each pass closes the result, talks again with OK (the hero still faces the innkeeper),
		// skips the save with NO and buys again. It repeats while a purchase succeeds: subState 1
		// and exactly 500 taken. For example, with 1400 left, two passes pay 500 each, and the
		// third, at 400, fails.
		do
		{
			game.press(Game.OK);
			game.waitFor("the map", () -> core.state == -10);
			game.press(Game.OK);
			game.waitFor("the save prompt", () -> core.state == 100);
			game.press(Game.NO);
			assertEquals(-126, core.state);
			gold = core.gold;
			game.press(Game.OK);
		}
		while (core.subState == 1 && core.gold == gold - 500);
		// The loop left on the failing pass: subState 2, the silver untouched and under 500.
		assertEquals(2, core.subState);
		assertEquals(gold, core.gold);
		assertTrue(gold < 500);
		game.press(Game.OK);
		game.waitFor("the silver offer", () -> core.state == -96);
		// NO is repeated until the map returns rather than pressed a fixed number of times.
		while (core.state != -10)
		{
			game.press(Game.NO);
		}
	}

	// J32, from the trainer (20,13), script command 58: 100 experience a talk, one level each
	// (-24, -40); at level 5 the new spells follow (-22).
	@Test
	public void levelUpsFromTheTrainerEndInNewSpells ()
	{
		// Only the first talk goes through talkTo; the hero stays facing the trainer, so later
		// talks need just OK.
		talkTo(20);
		// Four talks of 100 experience each take the hero from level 1 to 5; the first talk was
		// already opened by talkTo, hence OK only from level 3 on.
		for (int level = 2; level <= 5; level++)
		{
			if (level > 2)
			{
				game.press(Game.OK);
			}
			// delay rising above 0 marks the experience message being shown, when dialogText is
			// checked.
			game.waitFor("the experience", () -> core.delay > 0);
			assertEquals("获得 100 经验", game.canvas.dialogText);
			game.waitFor("the level-up box", () -> core.state == -40);
			assertEquals(level, core.levels[0]);
			while (core.state == -40)
			{
				game.press(Game.OK);
			}
			// Up to level 4 the box returns to the map (-10); at level 5 it leads on to -22
			// instead.
			assertEquals(level < 5 ? -10 : -22, core.state);
		}
		assertTrue(game.canvas.dialogText.endsWith("学到新法术"));
		game.waitFor("the spells", () -> core.subState == 1);
		game.press(Game.OK);
		assertEquals(-10, core.state);
	}

	// J33: menu entry 高级商城, offer 开启双倍经验, confirmed: SmsSender answers unpaid, so the
	// purchase fails with its box (购买失败！) and no marker is kept or saved.
	@Test
	public void premiumShopPurchaseFailsWhileUnpaid () throws Exception
	{
		game.waitFor("free roam", () -> core.state == -10 && host.state == 0);
		// Record 1 of the duanxin store is read first, so the end can check that the failed
		// purchase left it byte for byte unchanged.
		RecordStore store = RecordStore.openRecordStore("duanxin", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		// YES opens the in-game menu (state 110) and YES again opens the premium shop (state -96).
		game.press(Game.YES);
		game.waitFor("the in-game menu", () -> core.state == 110);
		game.press(Game.YES);
		game.waitFor("the premium shop", () -> core.state == -96 && core.delay == 0);
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		// Two DOWN presses reach row 3 because the list holds offers 0, 1, 3 and 4 (see ShopTest):
		// 0 to 1, then 1 to 3.
		assertEquals(3, core.selectedRow);
		while (core.subState == 0)
		{
			game.press(Game.YES);
		}
		// actionFlag still 0 at the confirmation shows nothing was sent yet.
		assertEquals(0, core.actionFlag);
		game.press(Game.YES);
		game.waitFor("the answer", () -> core.actionFlag > 2);
		assertEquals(3, core.actionFlag);
		// No purchase is counted and expMultiplier stays 1, so no doubled experience was granted.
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

	// J17: the spot's script put main quest 0 and side quest 0 into the lists; key 1 shows the main
	// one, 53 turns its pages, 1 closes; key 3 shows the side one and -7 closes.
	@Test
	public void questLogShowsTheQuestsTheScriptAdded ()
	{
		// This test relies on effectOfScriptCommand49LastsUntilItsClipEnds having run first, as
		// its script filled itemLists[6] and [5].
		game.waitFor("free roam", () -> core.state == -10 && host.state == 0 && core.delay == 0);
		assertArrayEquals(new int[] { 0, 1 }, (int[]) core.itemLists[6].elementAt(0));
		assertArrayEquals(new int[] { 0, 1 }, (int[]) core.itemLists[5].elementAt(0));
		game.press(49);
		assertEquals(-79, core.state);
		assertEquals(0, core.storyTab);
		WrappedText text = host.dialog;
		// Pages until the last window. For example, with 10 lines shown 4 at a time, OK moves
		// firstLine from 0 to 4 to 8, and at 8 the loop stops since 8 + 4 is past 10.
		while (text.firstLine + text.visibleLines < text.totalLines)
		{
			int first = text.firstLine;
			// Each OK waits for pagePending and must advance by exactly one window.
			game.waitFor("the page shown", () -> text.pagePending);
			game.press(Game.OK);
			assertEquals(first + text.visibleLines, text.firstLine);
		}
		game.press(49);
		assertEquals(-10, core.state);
		game.press(51);
		assertEquals(-79, core.state);
		assertEquals(1, core.storyTab);
		game.press(Game.NO);
		assertEquals(-10, core.state);
	}

	// J36, from the old man (19,13), script command 62 op 3: the credits scroll up to frame 260,
	// which shows 按 确定 键跳过, and 53 then goes back to the title menu.
	@Test
	public void theCreditsScrollAndOkGoesBackToTheTitle ()
	{
		talkTo(19);
		game.waitFor("the credits", () -> core.state == -69);
		// The wait is for frame 260 exactly, the frame the comment above ties to the skip hint.
		game.waitFor("the skip hint", () -> core.frameCounter == 260);
		game.press(Game.OK);
		// Canvas state 60 is the one PartySaveTest and SaveDataTest wait for as the main menu.
		assertEquals(60, game.canvas.state);
	}
}
