/*
 * Each test plays a few steps of level 1 and opens the game menu. From there it saves and reloads,
 * loads with nothing saved, or visits options, help and level info and returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SavedGameTest {

	// from the main menu into level 1, a few steps taken (one gem), then the game menu
	static MenuScreen playAndOpenGameMenu() {
		MenuScreen screen = Emulator.mainMenu();
		// Deleting the store first means only this test's save can exist.
		Game.deleteStore("Z1");
		Emulator.choose(0);
		// Confirm closes the level info, then the route takes the first item.
		Emulator.press(53, -2, -2, -2, -2, -4, -4, -4);
		assertEquals(1, Level.collected);
		Emulator.press(-6);
		assertEquals(6, MenuScreen.state);
		return screen;
	}

	static void quit() {
		// Up from the first item, then confirm, quits to the main menu.
		Emulator.press(-1, 53);
		assertEquals(5, MenuScreen.state);
	}

	@Test
	public void aSavedGameComesBackFromThePlayMenuAsItWas() {
		MenuScreen screen = playAndOpenGameMenu();
		assertEquals("Continue (1/5)", MenuScreen.items[0]);
		Walker player = Level.player;
		int[] before = { player.x, player.y, player.life, player.energy, Level.collected, Level.total };

		// The second item saves, and the game keeps running in mode 3.
		Emulator.press(-2, 53);
		assertEquals("saved, the game goes on", 3, screen.mode);
		assertTrue(Game.hasRecords("Z1"));
		Emulator.press(-6);
		quit();
		assertNull(screen.sub);
		assertNull(Level.player);

		// With a saved game, the play item opens a choice between Continue and Level 1.
		Emulator.choose(0);
		assertEquals(8, MenuScreen.state);
		assertEquals(Arrays.asList("Continue", "Level 1"), Arrays.asList(MenuScreen.items));
		Emulator.press(53, -6);
		player = Level.player;
		int[] after = { player.x, player.y, player.life, player.energy, Level.collected, Level.total };
		// Position, life, energy and both counts match across the save and reload.
		assertEquals(Arrays.toString(before), Arrays.toString(after));
		assertEquals(0, Level.number);
		quit();
	}

	@Test
	public void loadWithNoSavedGameShowsTheNotAvailableScreen() {
		MenuScreen screen = playAndOpenGameMenu();
		// The third item loads, and with nothing saved it shows state 15 and detaches the level.
		Emulator.press(-2, -2, 53);
		assertEquals(15, MenuScreen.state);
		assertNull(screen.sub);
		Emulator.press(53);
		assertEquals(5, MenuScreen.state);
	}

	@Test
	public void levelInfoOptionsAndHelpFromTheGameMenuReturnToIt() {
		MenuScreen screen = playAndOpenGameMenu();
		Emulator.press(-2, -2, -2, -2, 53);
		assertEquals(9, MenuScreen.state);
		Emulator.press(-7);
		assertEquals(6, MenuScreen.state);
		Emulator.press(-1, -1, 53);
		assertEquals(7, MenuScreen.state);
		Emulator.press(53);
		assertEquals(6, MenuScreen.state);

		Emulator.press(-2, -2, -2, 53);
		// Level info shows the life and energy of the game being played.
		assertEquals(16, MenuScreen.state);
		String text = String.join(" ", MenuScreen.items);
		assertTrue(text, text.contains("Life 65") && text.contains("Energy " + Level.player.energy));

		Emulator.press(53);
		assertEquals(6, MenuScreen.state);
		Emulator.press(53);
		assertEquals(3, screen.mode);
		Emulator.press(-7);
		quit();
	}
}
