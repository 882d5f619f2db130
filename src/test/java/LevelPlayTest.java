/*
 * Plays level 1 in the emulator, with arrow keys, along a route that takes all five items. It then
 * checks the best score and the unlock both in memory and in the stored settings, and that the
 * level info that follows is for level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPlayTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	@Test
	public void levelOneIsPlayedToTheEndWithKeysAndItsScoreAndUnlockAreStored() {
		MenuScreen screen = Emulator.mainMenu();
		Emulator.choose(0);
		assertEquals("a new player goes straight to level 1's info", 16, MenuScreen.state);
		Emulator.press(53);
		assertEquals(3, screen.mode);
		assertEquals(5, Level.total);

		// Four steps south, then three east, reach (4, 5) and take the first item.
		Emulator.press(DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT);
		assertEquals(4, Level.player.x);
		assertEquals(5, Level.player.y);
		assertEquals(1, Level.collected);

		Emulator.press(LEFT, UP, UP, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP, UP,
				RIGHT, RIGHT, RIGHT, RIGHT, DOWN);
		assertEquals(4, Level.collected);
		// This step takes the fifth item, and the win ends the level.
		Emulator.press(DOWN);

		assertEquals(13, MenuScreen.state);
		assertNull(screen.sub);
		// The stored score is the life left, 65.
		assertEquals(65, MenuScreen.flags[13]);
		assertEquals(1, MenuScreen.flags[4]);
		assertEquals(65, Emulator.storedFlag(13));
		assertEquals(1, Emulator.storedFlag(4));

		Emulator.press(53);
		assertEquals(16, MenuScreen.state);
		assertEquals(1, Level.number);
		assertTrue(MenuScreen.items[0].startsWith("Level 2"));
	}
}
