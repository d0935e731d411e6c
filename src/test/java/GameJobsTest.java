import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game jobs, one phone session, in order; the player is driven with key presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	@BeforeClass
	public static void toTheMenu() throws Exception {
		SeededInit.languageIndex = 1;
		Phone.start("SeededInit");
		Phone.waitState(3, 20000);
	}

	static int game(String name) throws Exception {
		return Phone.getInt(GameScreen2.class, name);
	}

	static void waitGame(String name, int value, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (game(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " " + game(name) + ", expected " + value);
			}
			Thread.sleep(20);
		}
	}

	/** Starts a game with the character from the menu and waits for play. */
	static void newGame(int character) throws Exception {
		MenuJobsTest.select(1);
		for (int i = 0; i < character; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitState(5, 2000);
		waitGame("gameState", 1, 10000);
	}

	/** Runs right (or left) until the player is near x, then lets go and waits until she stands. */
	static void runTo(int x) throws Exception {
		int key = game("playerX") < x ? Phone.RIGHT : Phone.LEFT;
		Phone.screen().keyPressed(key);
		long end = System.currentTimeMillis() + 10000;
		while (Math.abs(game("playerX") - x) > 4 * Math.abs(game("swing")) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		Phone.screen().keyReleased(key);
		while (game("swing") != 0 || game("actionTimer") != 0) {
			Thread.sleep(20);
		}
	}

	/** Jumps straight up, holding the key for the given time. */
	static void jump(long millis) throws Exception {
		Phone.hold(Phone.UP, millis);
		long end = System.currentTimeMillis() + 3000;
		while ((game("actionTimer") != 0 || game("playerState") >= 2) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void a_newGameWithTheSecondCharacterUsesTheSwappedSheet() throws Exception {
		newGame(1);
		assertEquals(1, game("character"));
		int[] pixel = new int[1];
		((Image) Phone.get(GameScreen2.class, "sheetImage")).getRGB(pixel, 0, 1, 5, 20, 1, 1);
		assertEquals(0x00FE00, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void b_playRunsCollectsCoinsAndHitsACoinBlock() throws Exception {
		int time = game("timeLeft");
		runTo(92);
		assertEquals(152, game("playerY"));
		jump(400);
		assertEquals(1, TileMap.collectCells(null, 96, 128, 16, 16, 22, 23));
		assertEquals(2, game("ticks"));
		runTo(200);
		assertEquals(7, game("ticks"));
		assertEquals(7 * 25, game("score"));
		assertTrue(TileMap.scrollX > 0);
		assertTrue(time > game("timeLeft"));
	}

	/** Moves the player along the ground to x, as the tests' shortcut past pits. */
	static void teleport(int x) throws Exception {
		Phone.set(GameScreen2.class, "playerX", new Integer(x));
		Thread.sleep(200);
	}

	static void keys(String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++) {
			Phone.press(digits.charAt(i));
		}
	}

	@Test
	public void c_theItemBlockGivesThePowerUpThenBlocksBreakAndRankItemsCome() throws Exception {
		runTo(126);
		jump(400);
		runTo(250);
		waitGame("variant", 1, 6000);
		// multi-coin block at x 160: one coin, one fewer left
		teleport(158);
		int ticks = game("ticks");
		jump(400);
		Thread.sleep(500);
		assertEquals(ticks + 1, game("ticks"));
		assertEquals(1, TileMap.collectCells(null, 160, 128, 16, 16, 40, 41));
		// breakable block at x 192: gone, its piece lands on the ground
		runTo(190);
		jump(400);
		Thread.sleep(600);
		assertEquals(0, TileMap.collectCells(null, 192, 128, 16, 16, 20, 63));
		assertEquals(1, TileMap.collectCells(null, 192, 160, 24, 16, 20, 63));
		// the next item block (x 720) holds rank item 1; then fire shoots
		teleport(718);
		jump(400);
		runTo(770);
		waitGame("rank", 1, 6000);
		Phone.press(Phone.FIRE);
		assertEquals(1, game("chaseActive"));
		// double block at x 864 splits in two; the half above the player crumbles to dust and goes
		runTo(862);
		jump(400);
		Thread.sleep(1000);
		assertEquals(0, TileMap.collectCells(null, 864, 128, 24, 16, 20, 63));
		assertEquals(1, TileMap.collectCells(null, 888, 128, 24, 16, 20, 63));
	}

	static Sprite enemy(int i) throws Exception {
		return ((Sprite[]) Phone.get(GameScreen2.class, "enemies"))[i];
	}

	/** Taps right once: a step that touches what lies there. */
	static void step() throws Exception {
		Phone.hold(Phone.RIGHT, 60);
		Thread.sleep(300);
	}

	@Test
	public void d_markersSpawnWalkersThatDieByShotAndKillByTouch() throws Exception {
		// rank 3 by cheat code 0: shots home in
		keys("426478377");
		assertEquals(3, game("rank"));
		// the marker at x 1000 spawns object 2 of level 1, a walker, at x 1112
		teleport(990);
		step();
		assertEquals(9, ((byte[]) Phone.get(GameScreen2.class, "enemyType"))[0]);
		assertTrue(enemy(0).image != null);
		int x = enemy(0).x;
		Thread.sleep(300);
		assertTrue(enemy(0).x < x);
		int score = game("score");
		Phone.press(Phone.FIRE);
		assertEquals(0, game("targetIndex"));
		Thread.sleep(1500);
		assertEquals(1, ((byte[]) Phone.get(GameScreen2.class, "enemyDead"))[0]);
		assertEquals(score + 50, game("score"));
		// past the next pit, object 3 walks into the player
		teleport(1402);
		step();
		waitGame("playerState", 5, 8000);
	}

	@Test
	public void e_aDeathCostsALifeAndRestartsFromTheCheckpointAndTheLastEndsTheGame() throws Exception {
		int lives = game("stage");
		waitGame("gameState", 0, 8000);
		waitGame("gameState", 1, 10000);
		assertEquals(lives - 1, game("stage"));
		assertEquals(96 * 8, game("playerX"));
		Phone.set(GameScreen2.class, "stage", new Byte((byte) 1));
		teleport(1010);
		waitGame("gameState", 3, 8000);
		// a cheated game does not rank: straight to the table
		Phone.waitState(7, 8000);
		Phone.press(Phone.FIRE);
		Phone.waitState(3, 2000);
	}
}
