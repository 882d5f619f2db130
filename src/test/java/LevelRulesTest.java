/*
 * Each test opens a level in a fresh Level, edits the static state (positions, energy, flags),
 * calls update with chosen milliseconds and keys, and checks the result. Tests that end a level
 * walk back to the title, and the others call release.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules, on a Level owned by the running MenuScreen while that shows the main menu (so its
 * thread leaves the game alone), driven by update() as MenuScreen drives it.
 */
public class LevelRulesTest {

	// holds the canvas as its paint does, so a level's end changes the menu between two paints
	static void update(Level game, int ms, int key) {
		synchronized (game.owner) {
			game.update(ms, key);
		}
	}

	static Level open(int level, int replay) {
		Level game = new Level(Emulator.mainMenu());
		// A level without a slot-0 walker would fail here.
		assertEquals(0, game.load(level, (byte) replay));
		return game;
	}

	// the level's end shows screen 13; its info and back lead to the title
	static void leaveLevelOver() {
		Emulator.toState(13);
		// Confirm closes the info screen, and -7 goes back.
		Emulator.press(53, -7);
		Emulator.toState(1);
	}

	@Test
	public void movesStopAtWallsAndWithoutEnergyAndRepeatWhileHeld() {
		Level game = open(0, 0);
		Walker player = Level.player;
		assertEquals(62, player.energy);

		// Up and then 9 (south-east) are both refused at (1, 1), and a refused step costs nothing.
		update(game, 1, -1);
		update(game, 1, 57);
		assertEquals(1, player.x);
		assertEquals(1, player.y);
		assertEquals(62, player.energy);

		// The step east costs one point: 62 to 61.
		update(game, 1, -4);
		assertEquals(2, player.x);
		assertEquals(61, player.energy);
		update(game, 1, 57);
		assertEquals("a diagonal does not cut past a wall", 2, player.x);

		// With these two fields set, the owner reports the right key as held.
		GameScreen.lastKey = -4;
		GameScreen.keyState = 1;
		update(game, 1, -4);
		// One REPEAT_TIME adds exactly one more step, from 3 to 4.
		update(game, Level.REPEAT_TIME, 0);
		assertEquals("held, it repeats", 4, player.x);
		GameScreen.keyState = 0;
		update(game, Level.REPEAT_TIME, 0);
		assertEquals(4, player.x);

		// With no energy the step fails and sets lowEnergy; one REGAIN_TIME later there is one
		// point and the flag is clear.
		player.energy = 0;
		update(game, 1, -4);
		assertEquals(4, player.x);
		assertTrue(Level.lowEnergy);
		assertTrue(Level.message == 65536 + 42 || Level.message == 65536 + 43);
		update(game, Level.REGAIN_TIME, 0);
		assertEquals(1, player.energy);
		assertFalse(Level.lowEnergy);
		Level.release();
	}

	@Test
	public void fireHitsTheFoeInFrontAndRemovesItAtZero() {
		Level game = open(1, 0);
		Walker player = Level.player;
		// The foe stands at (2, 1), east of the player, with kind 1, facing west, in slot 1.
		Walker foe = new Walker(2, 1, 1, 4, 1);
		Level.walkers = new Walker[] { player, foe };

		// Facing south, the shot finds no target, so neither life nor energy changes.
		player.direction = 6;
		update(game, 1, 53);
		assertEquals(52, foe.life);
		assertEquals(62, player.energy);

		update(game, 1, -4);
		assertEquals("a move into a foe turns to it", 1, player.x);
		update(game, 1, 53);
		// 62 >> 3 is 7 damage, and the shot costs 4 energy: 62 to 58.
		assertEquals(52 - (62 >> 3), foe.life);
		assertEquals(58, player.energy);

		// At 3 life, a 7-point shot removes the foe; -5 is the other fire key.
		foe.life = 3;
		update(game, 1, -5);
		assertArrayEquals(new Walker[] { player }, Level.walkers);
		Level.release();
	}

	@Test
	public void aFoeThatSeesThePlayerClosesInByThePath() {
		Level game = open(1, 0);
		Walker player = Level.player;
		player.x = 9;
		// The foe is 2 cells away and faces east toward the player, but a wall blocks the straight
		// line, so the path turns south.
		Walker foe = new Walker(7, 1, 1, 0, 1);
		Level.walkers = new Walker[] { player, foe };

		// a wall stands between them: the path starts south
		update(game, Level.FOE_TIME, 0);
		assertEquals(7, foe.x);
		assertEquals(2, foe.y);

		foe.y = 1;
		// Facing west it does not chase; it may still wander, so the test only checks that it did
		// not step south.
		foe.direction = 4;
		update(game, Level.FOE_TIME, 0);
		assertNotEquals("facing away it does not follow", 2, foe.y);
		Level.release();
	}

	@Test
	public void aHitLowersLifeAndLifeAtZeroEndsTheLevel() {
		Level game = open(1, 0);
		MenuScreen screen = game.owner;
		screen.sub = game;
		Walker player = Level.player;
		// Beside the player, this foe gets a power of 104 from calPowers and so hits for 13,
		// turning west to face it.
		Walker foe = new Walker(2, 1, 3, 0, 3);
		foe.power = foe.calPowers();
		Level.walkers = new Walker[] { player, foe };

		update(game, Level.FOE_TIME, 0);
		assertEquals(65 - (104 >> 3), player.life);
		assertEquals(4, foe.direction);

		// At 5 life the 13-point hit ends the level lost, and level 1's score flag stays 0.
		player.life = 5;
		update(game, Level.FOE_TIME, 0);
		assertEquals(13, MenuScreen.state);
		assertNull(screen.sub);
		assertNull(Level.player);
		assertEquals("lost: the same level next", 1, Level.number);
		assertEquals(0, MenuScreen.flags[14]);
		leaveLevelOver();
	}

	@Test
	public void winningKeepsTheBestScoreAndUnlocksOnlyLevelsThatExist() {
		// A stored 100 beats the 65 left, so the replay keeps 100.
		MenuScreen.flags[4] = 1;
		MenuScreen.flags[13] = 100;
		Level game = open(0, 1);
		Level.collected = Level.total;
		update(game, 1, 0);
		assertEquals("a replay keeps the better score", 100, MenuScreen.flags[13]);
		assertEquals(1, MenuScreen.flags[4]);
		assertEquals(1, Level.number);
		leaveLevelOver();

		// A stored 10 loses to 65, which is also written to the record.
		MenuScreen.flags[13] = 10;
		game = open(0, 1);
		Level.collected = Level.total;
		update(game, 1, 0);
		assertEquals(65, MenuScreen.flags[13]);
		assertEquals(65, Emulator.storedFlag(13));
		leaveLevelOver();

		// Level index 2 is the last one in the archive, so nothing is unlocked.
		MenuScreen.flags[4] = 2;
		game = open(2, 0);
		Level.collected = Level.total;
		update(game, 1, 0);
		assertEquals("no level 4 to unlock", 2, MenuScreen.flags[4]);
		assertEquals(3, Level.number);
		assertEquals("Level 4|Not available", Level.info(3, null)[0]);
		leaveLevelOver();
	}
}
