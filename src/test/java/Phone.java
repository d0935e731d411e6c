import java.lang.reflect.Field;

/**
 * Test helper: starts a MIDlet in MicroEmulator's headless phone, in this JVM and on the system
 * class loader so the tests see the game's own classes, and presses its keys.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static void start(String midletClass) throws Exception {
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", midletClass});
	}

	public static Object get(Class type, String name) throws Exception {
		return get(type, name, null);
	}

	public static Object get(Class type, String name, Object owner) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static int getInt(Class type, String name) throws Exception {
		return ((Number) get(type, name)).intValue();
	}

	public static void set(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The screen state of GameScreen: 2 languages, 3 menu, 4 help, 5 game, 6 name entry, 7 table, 9 code. */
	public static int state() throws Exception {
		return getInt(GameScreen.class, "state");
	}

	/** Waits until the state is reached; fails after the timeout. */
	public static void waitState(int state, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + ", expected " + state);
			}
			Thread.sleep(20);
		}
	}

	static GameScreen screen() throws Exception {
		return (GameScreen) get(GameScreen2.class, "engine");
	}

	/** Holds a key for the given time, as a finger would. */
	public static void hold(int key, long millis) throws Exception {
		screen().keyPressed(key);
		Thread.sleep(millis);
		screen().keyReleased(key);
		Thread.sleep(120);
	}

	public static void press(int key) throws Exception {
		hold(key, 120);
	}
}
