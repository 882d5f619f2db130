/*
 * Drives the main menu in the emulator: options toggle and store music and vibration, help pages,
 * about shows its text, the level list marks replays, reset asks before clearing, and a state with
 * no title clears the old one. Tests that change flags set them back, because all tests of the
 * class share one running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void optionsToggleMusicAndVibrationAndStoreThem() {
		Emulator.mainMenu();
		// The third item opens options in state 9.
		Emulator.choose(2);
		assertEquals(9, MenuScreen.state);
		assertEquals("Music: on", MenuScreen.items[0]);

		Emulator.press(53);
		assertEquals("Music: off", MenuScreen.items[0]);
		assertEquals(0, MenuScreen.selectedMenuItem);
		assertFalse(GameScreen.soundEnabled);
		assertEquals(0, Emulator.storedFlag(6));

		// Down and confirm switches vibration off, stored as flag 7.
		Emulator.press(-2, 53);
		assertEquals("Vibration: off", MenuScreen.items[1]);
		assertFalse(GameScreen.vibraEnabled);
		assertEquals(0, Emulator.storedFlag(7));

		// Confirm switches vibration on again, then up and confirm switch music back on; the seed
		// in flag 5 is stored unchanged.
		Emulator.press(53, -1, 53);
		assertTrue(GameScreen.vibraEnabled);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(1, Emulator.storedFlag(6));
		assertEquals(1, Emulator.storedFlag(7));
		assertEquals(MenuScreen.flags[5], Emulator.storedFlag(5));

		Emulator.press(-7);
		assertEquals(5, MenuScreen.state);
	}

	@Test
	public void helpOpensAndPages() {
		Emulator.mainMenu();
		Emulator.choose(3);
		assertEquals(7, MenuScreen.state);
		assertTrue(MenuScreen.items.length > 7);
		assertTrue(MenuScreen.items[0].startsWith("Walk the maze"));

		// Down moves a page of seven items, or fewer when fewer remain below.
		Emulator.press(-2);
		assertEquals(Math.min(7, MenuScreen.items.length - 7), MenuScreen.selectedMenuItem);
		Emulator.press(-1);
		assertEquals(0, MenuScreen.selectedMenuItem);

		Emulator.press(53);
		assertEquals(5, MenuScreen.state);
	}

	@Test
	public void aboutShowsTheAboutText() {
		Emulator.mainMenu();
		Emulator.choose(4);
		assertEquals(12, MenuScreen.state);
		assertEquals("A maze game", MenuScreen.items[0]);
		Emulator.press(-7);
		assertEquals(5, MenuScreen.state);
	}

	@Test
	public void levelListListsTheUnlockedLevelsAndMarksPassedOnesAsReplays() {
		Emulator.mainMenu();
		// With flags[4] at 2 the list shows the latest level first, then the passed levels with
		// their best scores.
		MenuScreen.flags[4] = 2;
		MenuScreen.flags[14] = 33;
		Emulator.choose(1);
		assertEquals(10, MenuScreen.state);
		assertEquals(3, MenuScreen.items.length);
		assertEquals("Latest: level 3", MenuScreen.items[0]);
		assertEquals("Level 2 (33)", MenuScreen.items[1]);
		assertEquals("Level 1 (0)", MenuScreen.items[2]);

		// The second item opens level index 1 as a replay, number 101.
		Emulator.press(-2, 53);
		assertEquals(16, MenuScreen.state);
		assertEquals(101, Level.number);
		assertTrue(MenuScreen.items[0].startsWith("Level 2"));

		Emulator.press(-7);
		assertEquals(10, MenuScreen.state);
		// The latest entry opens level index 2 as a new play, number 2.
		Emulator.press(53);
		assertEquals(2, Level.number);
		Emulator.press(-7, -7);
		assertEquals(5, MenuScreen.state);
		MenuScreen.flags[4] = 0;
		MenuScreen.flags[14] = 0;
	}

	@Test
	public void resetClearsProgressAndTheSavedGameAndReturnsToTheTitle() {
		Emulator.mainMenu();
		// Progress, a stored flag and a saved game are set up; the reset must keep flag 8 and the
		// seed in flag 5.
		MenuScreen.flags[4] = 2;
		MenuScreen.flags[13] = 50;
		MenuScreen.flags[8] = 7;
		MenuScreen.saveFlags();
		Game.recordData("Z1", new byte[] { 1 });
		int seed = MenuScreen.flags[5];

		Emulator.choose(5);
		assertEquals(11, MenuScreen.state);
		// The first choice on the reset screen keeps everything.
		Emulator.press(53);
		assertEquals("no keeps it all", 5, MenuScreen.state);
		assertEquals(2, MenuScreen.flags[4]);

		Emulator.choose(5);
		// The second choice clears progress and the saved game and shows level 1's info.
		Emulator.press(-2, 53);
		assertEquals(16, MenuScreen.state);
		assertEquals(0, Level.number);
		assertEquals(0, MenuScreen.flags[4]);
		assertEquals(0, Emulator.storedFlag(13));
		assertEquals(7, Emulator.storedFlag(8));
		assertEquals(seed, Emulator.storedFlag(5));
		assertFalse(Game.hasRecords("Z1"));

		Emulator.press(-7);
		assertEquals(1, MenuScreen.state);
		MenuScreen.flags[8] = 0;
	}

	@Test
	public void aStateWithoutTitleClearsTheTitleOfTheStateBefore() {
		MenuScreen screen = Emulator.mainMenu();
		// Locked as the paint locks it; state 0 has no title, so the old one must be cleared.
		synchronized (screen) {
			screen.setState(0);
			screen.update(0);
		}
		assertNull(screen.message);
		Emulator.press(53);
		assertEquals(5, MenuScreen.state);

		// MainScreen keeps the same rule for its subtitle.
		MainScreen other = new MainScreen(GameScreen.midlet);
		other.setScreen(5);
		other.update(0);
		other.setScreen(0);
		other.update(0);
		assertNull(other.subtitle);
	}
}
