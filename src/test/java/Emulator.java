import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in this JVM (one JVM per test class) under MicroEmulator's headless
 * host, record stores in memory, and drives its canvas with key presses as a user makes them.
 */
public final class Emulator {

	public static MenuScreen screen;

	public interface Condition {
		boolean holds();
	}

	public static MenuScreen start() {
		if (screen == null) {
			Headless.main(new String[] { "--appclassloader", "system", "Game" });
			waitFor("the MIDlet's canvas", () -> GameScreen.midlet != null && ((Game) GameScreen.midlet).canvas != null);
			screen = ((Game) GameScreen.midlet).canvas;
		}
		return screen;
	}

	public static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Game.sleep(2);
		}
	}

	// waits until n more frames have started
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			final long t = screen.lastFrameTime;
			waitFor("a frame", () -> screen.lastFrameTime != t);
			Game.sleep(2);
		}
	}

	// a key pressed and released, and the frame that took it
	public static void press(int... keys) {
		for (int key : keys) {
			screen.keyPressed(key);
			screen.keyReleased(key);
			waitFor("key " + key + " taken", () -> MenuScreen.pendingKey == 0);
			frames(2);
		}
	}

	public static void toState(int state) {
		waitFor("state " + state, () -> MenuScreen.state == state);
		frames(1);
	}

	// started and on the main menu, from the title if it is there
	public static MenuScreen mainMenu() {
		start();
		waitFor("the title or the main menu", () -> MenuScreen.state == 1 || MenuScreen.state == 5);
		if (MenuScreen.state == 1) {
			press(53);
			toState(5);
		}
		return screen;
	}

	// the settings as the record store "Ms" holds them, read the way MenuScreen's static block does
	public static int storedFlag(int index) {
		byte[] settings = Game.recordData("Ms", null);
		if (settings == null || settings.length != MenuScreen.flags.length * 4)
			throw new AssertionError("no settings record");
		return (int) Game.readNumber(settings, index << 2, 4);
	}

	// from the main menu: down n times, then confirm
	public static void choose(int n) {
		for (int i = 0; i < n; i++)
			press(-2);
		press(53);
	}
}
