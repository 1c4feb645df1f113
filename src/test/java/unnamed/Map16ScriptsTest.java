/*
 * Runs one game for all four tests: newGame starts it once and takes the hero to map 16, and the
 * a_ to d_ names with NAME_ASCENDING make each test start where the one before left the hero. A
 * failure early on therefore leaves the later tests starting somewhere else. The helpers drive the
 * game only with key presses and wait on game fields: talk for a villager, buyAndLeave for an
 * offer, meetMonster and fight for a battle, and walkWest for steps back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The four villagers west of map 16's monster, talked to in one new game (names in order): key 7's
 * transformation offer, the story gate, the transformation in battle (two battles) and the party
 * swap with key 9. Both offers meet the unpaid billing stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Map16ScriptsTest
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
		MapWalkTest.leave(game, Game.RIGHT, 16);
	}

	/** Turns to the villager (a push while facing it would slide the hero past) and talks. */
	private static void talk (int key, int facing)
	{
		// Waits for free roam with no delay running, so the presses below are not lost to a
		// message or a step.
		game.waitFor("free roam", () -> core.state == -10 && host.state == 0 && core.delay == 0);
		// In the tests below, facing 1 goes with the UP key and facing 2 with DOWN; a press while
		// already facing the villager would step instead of turn.
		if (host.facing != facing)
		{
			game.press(key);
		}
		game.press(Game.OK);
	}

	/** Confirms the open offer; SmsSender answers unpaid. Then declines back to the map. */
	private static void buyAndLeave ()
	{
		// Presses YES until the offer leaves subState 0; the next YES confirms.
		while (core.subState == 0)
		{
			game.press(Game.YES);
		}
		game.press(Game.YES);
		game.waitFor("the answer", () -> core.actionFlag > 2);
		// actionFlag 3 is the unpaid answer that every test here expects.
		assertEquals(3, core.actionFlag);
		// At most four NO presses while the offer screen, state -96, is up.
		for (int i = 0; i < 4 && core.state == -96; i++)
		{
			game.press(Game.NO);
		}
		game.waitFor("the map", () -> core.state == -10 && host.state == 0);
	}

	/** Walks east into the monster and plays the battle with OK to its end on the map. */
	private static void meetMonster ()
	{
		// At most twelve steps east, stopping as soon as the map state -10 is left.
		for (int i = 0; i < 12 && core.state == -10; i++)
		{
			game.press(Game.RIGHT);
		}
		// The battle shows as either state -70 or state 21.
		game.waitFor("the battle", () -> core.state == -70 || core.state == 21);
	}

	private static void fight ()
	{
		long end = System.currentTimeMillis() + 40000;
		while (core.state != -10)
		{
			assertTrue("timed out in battle state " + core.state, System.currentTimeMillis() < end);
			// Presses OK only when no delay runs and a state is waiting for it: the command wheel,
			// -72, 21, or the level-up box at subState 1, frame 8.
			if (core.delay == 0 && (core.state == -70 || core.state == -72 || core.state == 21
					|| core.state == -71 && core.subState == 1 && core.frameCounter == 8))
			{
				game.press(Game.OK);
			}
			Game.pause(50);
		}
	}

	private static void walkWest (int x)
	{
		// Each step waits until moveTimer reaches moveDuration, so the next press is not taken
		// mid-step.
		for (int i = 0; i < 12 && host.heroPos[0][0] > x * 16; i++)
		{
			game.press(Game.LEFT);
			game.waitFor("the step", () -> host.moveTimer >= host.moveDuration);
		}
		// heroPos is in pixels, so tile x is x * 16; the assert fails if twelve steps did not
		// reach it.
		assertEquals(x * 16, host.heroPos[0][0]);
	}

	// Job 5: actor 1 (1,4) runs command 32; key 7 then opens offer 5 (变身), which stays unpaid.
	@Test
	public void a_keySevenAfterActorOneOffersTheTransformationUnpaid ()
	{
		talk(Game.UP, 1);
		game.waitFor("the message", () -> host.shapeshiftFlag == 1 && host.state == 0 && core.delay == 0);
		assertEquals("按7键变身", game.canvas.dialogText);
		// 55 is the key code of '7'.
		game.press(55);
		game.waitFor("offer 5", () -> core.state == -96 && core.selectedRow == 5);
		buyAndLeave();
		// Nothing was bought, so the hero keeps party id 0 and partyMode 0.
		assertEquals(0, core.purchaseCounts[5]);
		assertEquals(0, host.partyIds[0]);
		assertEquals(0, host.partyMode);
	}

	// Job 10: actor 2 (1,6) runs command 7: offer 6 (激活正版) stays unpaid, declining returns to
	// the map with the gate shut, and the next talk offers it again.
	@Test
	public void b_storyGateOfActorTwoStaysShutWhileUnpaid ()
	{
		talk(Game.DOWN, 2);
		game.waitFor("offer 6", () -> core.state == -96 && core.selectedRow == 6);
		buyAndLeave();
		assertEquals(0, core.purchaseCounts[6]);
		assertFalse(core.finished2);
		// Bit 16 of stateFlags[5] stays clear, along with finished2.
		assertEquals(0, host.stateFlags[5] & 16);
		talk(Game.DOWN, 2);
		game.waitFor("offer 6 again", () -> core.state == -96 && core.selectedRow == 6);
		game.press(Game.NO);
		game.waitFor("the map", () -> core.state == -10 && host.state == 0);
	}

	// Job 6: actor 3 (3,4) runs command 34 op 4 and gives a 回梦丹. The next battle starts changed
	// (bonusFlag 1, then 2); in the one after, FORM spends the 回梦丹 and changes the hero with
	// full HP/MP, and FORM again finds none left.
	@Test
	public void c_formInBattleSpendsTheHuimengdanFromActorThree ()
	{
		// Moves to tile (3, 5) first, from where actor 3 at (3, 4) is above the hero.
		MapWalkTest.walk(game, Game.RIGHT, 3, 5);
		talk(Game.UP, 1);
		game.waitFor("the gift", () -> core.bonusFlag == 1 && host.state == 0 && core.delay == 0);
		// The gift is one item 14 in list 0.
		assertEquals(1, game.count(0, 14));
		meetMonster();
		// This first battle starts with the hero changed: unitInfo[0][0] is 2.
		assertEquals(2, core.unitInfo[0][0]);
		fight();
		assertEquals(2, core.bonusFlag);
		walkWest(3);
		// Leaves map 16 to the west and comes back through tile (24, 11) of map 25, to meet the
		// monster again.
		MapWalkTest.leave(game, Game.LEFT, 25);
		MapWalkTest.walk(game, Game.LEFT, 24, 11);
		MapWalkTest.leave(game, Game.RIGHT, 16);
		meetMonster();
		game.waitFor("the command wheel", () -> core.state == -70 && core.delay == 0);
		// In the second battle the hero starts unchanged.
		assertEquals(0, core.unitInfo[0][0]);
		game.press(Game.LEFT);
		// LEFT from index 0 lands on 6, and the RIGHT below brings it back to 0, so the ring wraps
		// both ways.
		assertEquals(6, core.commandRingIndex);
		game.press(Game.OK);
		game.waitFor("the change", () -> core.state == -70 && core.unitInfo[0][0] == 2);
		assertEquals("消耗了一个回梦丹", game.canvas.dialogText);
		assertEquals(0, game.count(0, 14));
		// Current equals maximum in both pairs of unitStats: full HP and MP.
		assertEquals(core.unitStats[0][1], core.unitStats[0][0]);
		assertEquals(core.unitStats[0][3], core.unitStats[0][2]);
		game.waitFor("the message gone", () -> core.delay == 0);
		game.press(Game.OK);
		assertEquals("回梦丹已用尽", game.canvas.dialogText);
		game.waitFor("the message gone", () -> core.delay == 0);
		game.press(Game.RIGHT);
		assertEquals(0, core.commandRingIndex);
		fight();
	}

	// Job 7: actor 4 (3,6) runs command 9 and lets 杨轶 join (command 29); key 9 then swaps the
	// active member and back; the monster met again (after a round trip to map 25) starts the
	// battle with both members' sprites.
	@Test
	public void d_keyNineSwapsTheMemberActorFourBrings ()
	{
		walkWest(3);
		talk(Game.DOWN, 2);
		game.waitFor("the message", () -> host.eventFlag == 1 && host.state == 0 && core.delay == 0);
		assertEquals(2, host.partyIds.length);
		// 57 is the key code of '9'; each press flips partySlot between 0 and 1.
		game.press(57);
		assertEquals(1, host.partySlot);
		// Slot 1 holds party id 1, the member who joined.
		assertEquals(1, host.partyIds[host.partySlot]);
		game.press(57);
		assertEquals(0, host.partySlot);
		MapWalkTest.leave(game, Game.LEFT, 25);
		MapWalkTest.walk(game, Game.LEFT, 24, 11);
		MapWalkTest.leave(game, Game.RIGHT, 16);
		meetMonster();
	}
}
