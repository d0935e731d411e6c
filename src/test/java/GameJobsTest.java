import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
		while (Math.abs(game("playerX") - x) > 4 * Math.abs(game("speedX")) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		Phone.screen().keyReleased(key);
		while (game("speedX") != 0 || game("speedY") != 0) {
			Thread.sleep(20);
		}
	}

	/** Jumps straight up, holding the key for the given time. */
	static void jump(long millis) throws Exception {
		Phone.hold(Phone.UP, millis);
		long end = System.currentTimeMillis() + 3000;
		while ((game("speedY") != 0 || game("playerState") >= 2) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void a_newGameWithTheSecondCharacterUsesTheSwappedSheet() throws Exception {
		MenuJobsTest.select(1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.getInt(GameScreen.class, "subMenu"));
		assertEquals(3, Phone.state());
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
		assertEquals(2, game("coins"));
		runTo(200);
		assertEquals(7, game("coins"));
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
		waitGame("poweredUp", 1, 6000);
		// multi-coin block at x 160: one coin, one fewer left
		teleport(158);
		int coins = game("coins");
		jump(400);
		Thread.sleep(500);
		assertEquals(coins + 1, game("coins"));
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

	/** Holds right until the player moves: a step that touches what lies there. */
	static void step() throws Exception {
		int x = game("playerX");
		Phone.screen().keyPressed(Phone.RIGHT);
		long end = System.currentTimeMillis() + 1000;
		while (game("playerX") == x && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		Phone.screen().keyReleased(Phone.RIGHT);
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
		// the rank-5 bonus passes over the walker still falling dead
		Phone.set(GameScreen2.class, "rank", new Integer(5));
		Phone.set(GameScreen2.class, "bonusReady", new Byte((byte) 1));
		Phone.press('0');
		assertEquals(score + 50, game("score"));
		// past the next pit, object 3 walks into the player
		teleport(1402);
		step();
		waitGame("playerState", 5, 8000);
	}

	@Test
	public void e_aDeathCostsALifeAndRestartsFromTheCheckpointAndTheLastEndsTheGame() throws Exception {
		int lives = game("lives");
		waitGame("gameState", 0, 8000);
		waitGame("gameState", 1, 10000);
		assertEquals(lives - 1, game("lives"));
		assertEquals(96 * 8, game("playerX"));
		Phone.set(GameScreen2.class, "lives", new Byte((byte) 1));
		teleport(1010);
		waitGame("gameState", 3, 8000);
		// a cheated game does not rank: straight to the table
		Phone.waitState(7, 8000);
		Phone.press(Phone.FIRE);
		Phone.waitState(3, 2000);
	}

	@Test
	public void f_theLevelEndCellTalliesTheTimeBonusAndStartsTheNextLevel() throws Exception {
		newGame(0);
		teleport(1990);
		step();
		waitGame("gameState", 2, 2000);
		int score = game("score");
		int bonus = game("timeLeft") / 10 * 10;
		waitGame("gameState", 0, 8000);
		assertEquals(score + bonus, game("score"));
		assertEquals(1, game("levelIndex"));
		waitGame("gameState", 1, 10000);
	}

	@Test
	public void g_theTrapdoorLeadsIntoABonusRoomAndTheRideBringsThePlayerBack() throws Exception {
		// level 2: the trapdoor at x 552
		teleport(554);
		waitGame("mapMode", 1, 3000);
		assertEquals("/b1", Phone.get(GameScreen2.class, "bonusPath"));
		waitGame("speedY", 0, 3000);
		// the room's left edge stops the player
		Phone.hold(Phone.LEFT, 600);
		waitGame("speedX", 0, 2000);
		assertEquals(0, game("playerX"));
		int coins = game("coins");
		runTo(260);
		assertTrue(game("coins") > coins);
		waitGame("mapMode", 0, 8000);
		assertEquals(1, game("bonusRoomIndex"));
		assertEquals("/gs2", TileMap.getLayerName());
	}

	@Test
	public void h_theHiddenBlockSkipsAheadAndLevelSixteenEndsWithTheBonusAndTheEndText() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		newGame(0);
		// level 1: the hidden exit block at x 480, hit from below
		teleport(482);
		Phone.hold(Phone.UP, 400);
		waitGame("exitPending", 1, 2000);
		// the clock stops for the exit: too little time left does not end the level in a death
		Phone.set(GameScreen2.class, "timeLeft", new Short((short) 20));
		waitGame("gameState", 2, 5000);
		waitGame("gameState", 0, 8000);
		assertEquals(3, game("levelIndex"));
		waitGame("gameState", 1, 10000);
		Phone.set(GameScreen2.class, "levelIndex", new Byte((byte) 15));
		keys("64394");
		waitGame("gameState", 4, 8000);
		int score = game("score");
		int lives = game("lives");
		waitGame("gameState", 5, 6000);
		Thread.sleep(200);
		assertEquals(score + 1000 * lives, game("score"));
		assertTrue(MenuList.lineCount > MenuList.visibleLines);
		Thread.sleep(3000);
		Phone.press(Phone.FIRE);
		Phone.waitState(7, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitState(3, 2000);
	}

	@Test
	public void i_theRightSoftKeyPausesAndResumeContinues() throws Exception {
		newGame(0);
		runTo(60);
		int x = game("playerX");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(3, 2000);
		assertEquals("Resume the game", Phone.get(GameScreen.class, "hintText"));
		// a third coin splash, both slots busy: slot 0 starts over
		byte[] splash = (byte[]) Phone.get(GameScreen2.class, "splashTimer");
		splash[0] = 4;
		splash[1] = 2;
		Method addSplash = GameScreen2.class.getDeclaredMethod("addSplash", new Class[] {int.class, int.class});
		addSplash.setAccessible(true);
		addSplash.invoke(null, new Object[] {new Integer(100), new Integer(100)});
		assertEquals(1, splash[0]);
		Phone.press(Phone.FIRE);
		Phone.waitState(5, 2000);
		assertEquals(1, game("gameState"));
		assertEquals(x, game("playerX"));
		Phone.screen().hideNotify();
		Phone.screen().showNotify();
		Phone.waitState(3, 2000);
		Phone.press(Phone.FIRE);
		Phone.waitState(5, 2000);
	}

	@Test
	public void j_keyCombinationsAndRankBonuses() throws Exception {
		keys("02304945380");
		assertEquals(99, game("lives"));
		int time = game("timeLeft");
		Thread.sleep(400);
		assertEquals(time, game("timeLeft"));
		keys("02117306350");
		assertEquals(99, game("coins"));
		keys("27646");
		assertEquals(1, game("reverseFlag"));
		Phone.screen().keyPressed(Phone.RIGHT);
		Thread.sleep(300);
		assertTrue(game("speedX") < 0);
		Phone.screen().keyReleased(Phone.RIGHT);
		keys("27646");
		assertEquals(0, game("reverseFlag"));
		// key 0 spends a rank bonus: rank 4 freezes, 5 bombs, 6 shields
		for (int rank = 4; rank <= 6; rank++) {
			Phone.set(GameScreen2.class, "rank", new Integer(rank));
			Phone.set(GameScreen2.class, "bonusReady", new Byte((byte) 1));
			Phone.press('0');
			assertEquals(rank - 1, game("rank"));
			assertEquals(0, game("bonusReady"));
			assertEquals(rank == 4 ? 1 : 0, game("freezeOn"));
		}
		assertEquals(1, game("shieldOn"));
	}

	@Test
	public void k_theRidePlatformEndsTheLevel() throws Exception {
		Phone.set(GameScreen2.class, "levelIndex", new Byte((byte) 3));
		keys("64394");
		waitGame("levelIndex", 4, 8000);
		waitGame("gameState", 1, 10000);
		// level 5: the marker at x 1832 starts object 9, a ride down from (1944, 64)
		teleport(1826);
		step();
		assertTrue(((Sprite) Phone.get(GameScreen2.class, "rideSprite")).image != null);
		teleport(1950);
		waitGame("phase", 1, 5000);
		waitGame("gameState", 2, 5000);
	}

	@Test
	public void l_timeRunningOutOnTheLastLifeEndsTheGameAndARankingScoreOpensNameEntry() throws Exception {
		waitGame("gameState", 1, 15000);
		Phone.press(Phone.RIGHT_SOFT);
		newGame(0);
		Phone.set(GameScreen2.class, "lives", new Byte((byte) 1));
		Phone.set(GameScreen2.class, "score", new Integer(99999));
		Phone.set(GameScreen2.class, "timeLeft", new Short((short) 3));
		waitGame("playerState", 5, 2000);
		assertEquals("Time is up!", Phone.get(GameScreen2.class, "message"));
		Phone.waitState(6, 15000);
		Thread.sleep(300);
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.getInt(GameScreen.class, "cursor"));
		Phone.press(Phone.FIRE);
		Phone.waitState(9, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitState(7, 2000);
		HighScores table = new HighScores("HiS", 20);
		assertEquals("HIANA", table.getName(1));
		assertEquals(99999, table.getScore(1));
	}

	@Test
	public void m_wallsStopTheRunnerAStompKillsAndRanksStopAtTheLastItem() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitState(3, 2000);
		newGame(0);
		// level 1: the wall at x 400
		teleport(330);
		runTo(440);
		assertEquals(400 - 22 + 4, game("playerX"));
		// the marker at x 496 spawns a walker at x 608; the player drops onto it
		teleport(490);
		step();
		Thread.sleep(800);
		Sprite walker = enemy(0);
		int score = game("score");
		Phone.set(GameScreen2.class, "playerX", new Integer(walker.x));
		Phone.set(GameScreen2.class, "playerY", new Integer(walker.y - 40));
		waitGame("playerY", 152, 3000);
		assertEquals(1, ((byte[]) Phone.get(GameScreen2.class, "enemyDead"))[0]);
		assertEquals(score + 50, game("score"));
		// at rank 6 after the power-up, the next rank item gives a life and rank 3
		Phone.set(GameScreen2.class, "poweredUp", new Byte((byte) 1));
		Phone.set(GameScreen2.class, "rank", new Integer(6));
		int lives = game("lives");
		teleport(718);
		jump(400);
		runTo(770);
		waitGame("rank", 3, 6000);
		assertEquals(lives + 1, game("lives"));
	}
}
