/*
 * Starts the MIDlet and checks that the splash in state 3 loads the sounds, background, sprites,
 * layout and strings before the title. Confirm on the title then opens the seven-item main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashLoadsTheGameAndLeadsToTheTitleThenTheMainMenu() {
		MenuScreen screen = Emulator.start();
		assertEquals(3, MenuScreen.state);
		Emulator.toState(1);
		assertTrue(screen.progress >= screen.maxProgress);
		assertEquals(4, GameScreen.sounds.length);
		for (int i = 0; i < 4; i++)
			assertNotNull(GameScreen.sounds[i]);
		assertNotNull(screen.background);
		assertEquals(8, Level.tiles.frameWidth);
		assertEquals(5, Level.digits.frameWidth);
		// layout[1] packs the map view size as width << 12 | height: 128 by 116.
		assertEquals(128 << 12 | 116, Level.layout[1]);
		assertEquals("v1.", MenuScreen.str(19));

		Emulator.press(53);
		Emulator.toState(5);
		assertEquals(7, MenuScreen.items.length);
		assertEquals("MAIN MENU", screen.message);
	}
}
