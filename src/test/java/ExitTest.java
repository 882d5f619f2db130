/*
 * Choosing the seventh main-menu item shows state 2. The test then waits until the game thread
 * stops and checks that the splash delay passed and the first sound was released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitShowsItsScreenThenEndsTheMidlet() {
		MenuScreen screen = Emulator.mainMenu();
		Emulator.choose(6);
		assertEquals(2, MenuScreen.state);
		Emulator.waitFor("the game loop to end", () -> !screen.thread.isAlive());
		assertFalse(screen.running);
		assertTrue(screen.lastFrameTime - MenuScreen.splashStarted > MenuScreen.SPLASH_DELAY);
		assertNull(GameScreen.sounds[0]);
	}
}
