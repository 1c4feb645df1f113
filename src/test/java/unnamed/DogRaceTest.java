/*
 * Walks from the starting map to map 42, bets on a dog, waits out the race and checks the payout
 * for either result, then declines the next race and returns to map 25. The race is random, so the
 * test reads runnerPosB, the dog picked, to decide which text and gold it expects.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J2 of issue 16: from map 25 the hero walks onto the way to map 42 and talks to the bookie there;
 * map 42's script starts the dog race (command 16 mode 5): bet, countdown, race, result, 继续游戏吗？.
 */
public class DogRaceTest
{
	@Test
	public void betsOnADogWatchesTheRaceAndIsPaidByTheResult ()
	{
		Game g = Game.start().toMap();
		GameCore core = g.canvas.game;
		MidletHost m = core.game;
		MapWalkTest.walk(g, Game.DOWN, 24, 12);
		MapWalkTest.walk(g, Game.RIGHT, 25, 12);
		MapWalkTest.leave(g, Game.RIGHT, 42);
		// heroPos is in pixels: {16, 80} is tile (1, 5) with 16-pixel tiles.
		assertArrayEquals(new int[] { 16, 80 }, m.heroPos[0]);
		MapWalkTest.walk(g, Game.RIGHT, 3, 5);

		g.press(Game.OK);
		g.waitFor("the dog race", () -> core.state == -91);
		int gold = core.gold;
		g.press(Game.OK);
		g.waitFor("the dogs", () -> core.subState == 1 && core.delay == 0);
		// One press right moves the choice from dog 0 to dog 1, which the runnerPosB check below
		// takes as the bet.
		g.press(Game.RIGHT);
		assertEquals(1, core.betIndex);
		g.press(Game.OK);
		g.waitFor("the amounts", () -> core.subState == 2 && core.delay == 0);
		// Right once from the first amount picks the 200 stake, which is taken from gold when
		// confirmed.
		g.press(Game.RIGHT);
		g.press(Game.OK);
		assertEquals(3, core.subState);
		g.press(Game.OK);
		assertEquals(gold - 200, core.gold);
		g.waitFor("the race", () -> core.subState == 5);
		g.waitFor("the result", () -> core.subState == 7 && core.delay == 0);
		// The race ends only once some runner has reached finishLine.
		assertTrue(Math.max(core.runnerPosA, Math.max(core.runnerPosB, core.runnerPosC)) >= core.finishLine);
		boolean won = core.runnerPosB >= core.finishLine;
		assertEquals(won ? "您赢得了400两银子" : "很遗憾!您输了!", g.canvas.dialogText);
		// A win pays 400 against the 200 staked, so gold ends 200 up; a loss leaves it 200 down.
		assertEquals(won ? gold + 200 : gold - 200, core.gold);

		// 继续游戏吗？ yes offers a new race; no there leaves it. Command 15 lets the bookie start it again.
		g.press(Game.OK);
		assertEquals(0, core.subState);
		g.press(Game.NO);
		g.waitFor("the village", () -> core.state == -10 && m.state == 0);
		g.press(Game.OK);
		g.waitFor("the dog race again", () -> core.state == -91);
		g.press(Game.NO);
		g.waitFor("the village", () -> core.state == -10 && m.state == 0);
		MapWalkTest.leave(g, Game.LEFT, 25);
		// Back on map 25 at tile (26, 12).
		assertArrayEquals(new int[] { 26 * 16, 12 * 16 }, m.heroPos[0]);
	}
}
