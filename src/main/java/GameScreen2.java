/*
 * Runs a side-scrolling platform game level by level. Static state for the player, up to ten
 * enemies, a homing shot, a rising item and a ride platform is advanced by update at most every 80
 * ms and drawn by paint, while key events arrive through onKeyPressed. gameState selects the
 * phase: 0 is the level intro that also loads the map, 1 is play, 2 is the level-end time bonus, 3
 * is game over, 4 is the final life tally and 5 is the scrolling credits; paint hands every state
 * but play to drawState. initGame must run before startGame, which resets the run and enters state
 * 0, and showResult hands the score back to the engine. Per-level tables indexed by levelIndex
 * supply object markers, start and checkpoint cells, tile palettes and the choice of music, and a
 * help screen (renderMenu, onMenuKey) reuses the same sheets.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {
	/**
	 * The one GameScreen handed to the constructor; the static methods call back into it for load
	 * progress, the end-of-game result and the return to the menu.
	 */
	private static GameScreen engine;
	private static KeyInput input;
	private static HighScores highScores;
	private static Vibrator vibrator;
	private static Strings strings;
	private static MusicPlayer sounds;
	private static ResourceUtil images;
	private static MenuList scroller;

	/**
	 * Used only by initHighScores to spread the seeded scores.
	 */
	private static Random random;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * setGameState sets it to 80 while playing and to 50 in every other state.
	 */
	public static int frameDelay = 80;

	/**
	 * Seed names for the high-score table; each of the three lists gets its own score range in
	 * initHighScores.
	 */
	private static final String[] highNames =
	{ "Тим", "Лев", "Ян", "Гор", "Дин", "Рой", "Зак", "Кир",
			"Вел" };
	private static final String[] middleNames =
	{ "Оскар", "Глеб", "Рем", "Вит", "Лука", "Нил" };
	private static final String[] lowNames =
	{ "Эмиль", "Марат", "Ефим", "Давид", "Егор" };

	/**
	 * An 8-by-8 map created in initGame and set as the viewport of every sprite that is drawn in
	 * map coordinates.
	 */
	public static TileMap tileMap;
	/**
	 * Scratch result buffer for map collision queries; after collideWithMap or collectCells the
	 * hit cells are read from CellQuery's static arrays at indexes below the returned count.
	 */
	private static CellQuery objects;
	/**
	 * The play viewport, centred on screen by startLevel, with its width capped at 304 pixels (38
	 * cells) and its height at the level height.
	 */
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int backgroundIndex;
	/**
	 * Left scroll limit on a main level; paint only ever moves it right, and update stops the
	 * player from walking left of it.
	 */
	private static int cameraX;
	private static int score;
	/**
	 * Coins wrap at 100 into an extra life in collectCoin, so the count stays below 100 and fits a
	 * byte.
	 */
	private static byte coins;
	/**
	 * startGame sets 5 at the start of every run; 99 comes from a cheat code.
	 */
	private static byte lives = 3;
	private static long lastUpdate;
	/**
	 * Starts at -1 so setGameState(0) in startGame is not dropped as a repeat of the current
	 * state.
	 */
	private static int gameState = -1;
	/**
	 * When the current state began; a key press zeroes it, which makes the timed intro, tally and
	 * game-over screens end at their next check.
	 */
	private static long stateStartTime;
	/**
	 * 1 asks the next paint to clear and redraw the whole screen; setGameState and resumeGame set
	 * it, and the paint that honours it clears it.
	 */
	private static byte redrawFlag = 1;
	private static String currentMap;
	private static short levelWidth;
	private static short levelHeight;
	/**
	 * Level timer counted in updates; the player dies when it reaches 0, and the HUD and the level
	 * bonus use it divided by 10.
	 */
	private static short timeLeft = 1000;
	/**
	 * Zero-based level number, 0..15; it indexes every per-level table and picks the map layer
	 * /gs1 to /gs16.
	 */
	private static byte levelIndex;
	/**
	 * Keeps the intro state from calling startLevel on every paint; it is cleared when the intro
	 * is drawn.
	 */
	private static byte levelLoaded;
	private static Sprite player = new Sprite();
	/**
	 * Player sheet, also shared by the HUD icons, the digits, the rising item and the shot;
	 * loadPlayerSheet replaces it.
	 */
	private static Image sheetImage;

	/**
	 * 0 or 1: picks the /g0.png or /g1.png sheet and gates coin blocks, brick breaking and rank
	 * items.
	 */
	private static byte poweredUp;

	/**
	 * Top-left of the player's 22-by-24 frame in map pixels; the collision box is inset 4 px at
	 * the sides and 8 px at the top.
	 */
	private static int playerX;
	private static int playerY;

	/**
	 * Position before the latest move in update; the push-out methods compare cells with it to
	 * tell which side the player entered from.
	 */
	private static int prevPlayerX;
	private static int prevPlayerY;
	/**
	 * Main-level position saved on entering a bonus room; exitBonusLevel returns there, and
	 * startLevel uses savedX for the checkpoint test when the player died inside the room.
	 */
	private static int savedX;
	private static int savedY;
	/**
	 * 0 stand, 1 run, 2 fall, 3 rising jump, 4 growing, 5 dying, as used by setPlayerState,
	 * setFacing and update.
	 */
	private static byte playerState = 0;
	/**
	 * 0 faces right and 1 left; the right key gives 0 unless reverseFlag flips it.
	 */
	private static byte facing = 0;
	private static byte character;
	/**
	 * Per-update pixel steps; speedX stays within -8..8, and a positive speedY moves down.
	 */
	private static int speedX;
	private static int speedY;
	/**
	 * Y where the current jump began; the rise ends 45 px above it.
	 */
	private static int jumpBaseY;
	/**
	 * Start time of the growth, death and exit timers.
	 */
	private static long stateTime;
	/**
	 * playerState to resume once the 500 ms growth is over.
	 */
	private static byte savedState;
	private static String sheetPath;
	/**
	 * Text drawn over the field while dying; only a timeout sets it, right after setPlayerState(5)
	 * has cleared it.
	 */
	private static String message;
	/**
	 * Set when the last life is lost; paint turns it into game-over state 3 after the final frame
	 * is drawn.
	 */
	private static byte gameOverPending;
	/**
	 * The player's shot. chaseDirX 0 moves it right and chaseDirY 0 moves it down; 1 is the
	 * opposite way.
	 */
	private static Sprite chaser = new Sprite();
	private static byte chaseDirX = 0;
	private static byte chaseDirY = 0;
	/**
	 * 1 while the shot is in flight or bursting.
	 */
	private static byte chaseActive;
	/**
	 * Enemy slot the shot homes on, or -1; killEnemy clears it when that enemy dies.
	 */
	private static int targetIndex = -1;
	/**
	 * Bounce memory for the shot's vertical course in updateChaserAI; both clear once a horizontal
	 * step hits nothing.
	 */
	private static byte bouncedUp;
	private static byte bouncedDown;
	/**
	 * Cycles 0..4 through the bonus room layers /b1 to /b5.
	 */
	private static byte bonusRoomIndex;
	/**
	 * 0 on the main level, 1 inside a bonus room; enemies, items, shooting and the bonus key only
	 * work at 0.
	 */
	private static byte mapMode;
	private static String bonusPath;
	/**
	 * Ride platform: 1 rises out of a bonus room, 0 bobs on a main level and sinks off the bottom
	 * once boarded.
	 */
	private static byte direction;
	/**
	 * 0 while the platform waits for the player, 1 while it carries them.
	 */
	private static byte phase;
	/**
	 * Top of the bobbing range, the y the platform was placed at.
	 */
	private static short floorY;
	private static byte bobPhase;
	private static Sprite itemSprite = new Sprite();
	/**
	 * Power level 0..6: 1 enables the shot, 2 makes it rebound off walls, 3 makes it home on
	 * enemies; above 3 the bonus key spends one level as freeze (4), bomb (5) or shield (6). It
	 * also indexes the item frame tables.
	 */
	private static int rank;
	/**
	 * 1 while the item climbs out of its block; afterwards updateItem walks it and lets it fall.
	 */
	private static byte itemRising;
	private static int itemTopY;
	/**
	 * 0 walks right and 1 left; it also chooses forward or backward animation.
	 */
	private static byte itemDir = 0;
	/**
	 * 1 after an item raised the rank, until the bonus key spends it.
	 */
	private static byte bonusReady;
	/**
	 * Shield and freeze each last 7500 ms from bonusTime; bombFlash whitens the view for 150 ms
	 * after a bomb.
	 */
	private static byte shieldOn;
	private static byte freezeOn;
	private static long bonusTime;
	private static byte bombFlash;
	/**
	 * 1 from hitting the exit block until its 3 s pause runs out; meanwhile the timer is stopped
	 * and update does not move the player.
	 */
	private static byte exitPending;
	/**
	 * Enemy sheet shared by every live enemy and the ride platform; enemySheetIndex names which
	 * entry of enemySheetPaths is loaded, -1 for none.
	 */
	private static Image enemyImage;
	private static byte enemySheetIndex = -1;

	/**
	 * Ten enemy slots with parallel arrays; a slot is free while its sprite has no image.
	 */
	private static Sprite[] enemies = new Sprite[10];
	private static byte[] enemyType = new byte[10];
	/**
	 * For walkers 0 moves right and 1 left; for types 0 and 6 it is 0 going down and 1 going up.
	 * spawnEnemy sets 1.
	 */
	private static byte[] enemyDir = new byte[10];
	/**
	 * Non-zero after killEnemy; dead enemies no longer hurt the player and stop walking.
	 */
	private static byte[] enemyDead = new byte[10];
	private static short[] enemyX = new short[10];
	/**
	 * Top of the vertical run of types 0 and 6, taken from the spawn y.
	 */
	private static short[] enemyMinY = new short[10];
	/**
	 * Lift of a coin splash in 8 px steps, indexed by splashTimer; slot timers run 1..4, so a
	 * splash sits 16, 24, 16 and then 8 px above its start, and index 0 never shows because 0
	 * marks an idle slot.
	 */
	private static byte[] splashFrames =
	{ 1, 2, 3, 2, 1 };
	private static byte[] splashTimer = new byte[2];
	private static int[] splashY = new int[2];
	private static int[] splashX = new int[2];

	/**
	 * Shown on the level intro, indexed by character.
	 */
	private static final String[] characterNames =
	{ "Гиана", "Мария" };
	/**
	 * Player sheet frame sequences; setFacing picks the right-facing or left-facing version for
	 * the current state.
	 */
	private static final byte[] frameIdle =
	{ 0 };
	private static final byte[] frameIdleLeft =
	{ 7 };

	private static final byte[] frameRun =
	{ 1, 2, 3, 4 };
	private static final byte[] frameRunLeft =
	{ 8, 9, 10, 11 };

	private static final byte[] frameJump =
	{ 5 };
	private static final byte[] frameJumpLeft =
	{ 12 };
	private static final byte[] frameGrow =
	{ 15, 16, 17 };
	private static final byte[] frameDie =
	{ 14 };

	/**
	 * Used only as an animation on a help page.
	 */
	private static final byte[] frameFall =
	{ 1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 13 };
	/**
	 * Queued as a map-cell animation when a powered player strikes a brick from below.
	 */
	private static final byte[] frameDust =
	{ 32, 33, 34, 35, 36, 56, 0 };

	/**
	 * Animation for coin blocks of cell kinds 40..49, with the row picked by kind minus 40; row 0
	 * is also played on the exit block.
	 */
	private static final byte[][] multiCoinFrames =
	{
	{ 41, 42, 43, 41, 44 },
			{ 41, 42, 43, 41, 46 },
			{ 41, 42, 43, 41, 47 },
			{ 41, 42, 43, 41, 48 },
			{ 41, 42, 43, 41, 49 },
			{ 41, 42, 43, 41, 50 },
			{ 41, 42, 43, 41, 51 },
			{ 41, 42, 43, 41, 52 },
			{ 41, 42, 43, 41, 53 },
			{ 41, 42, 43, 41, 54 },
	};

	/**
	 * Item frames by rank: source x, y, width, height and frame count; help pages 5..11 show the
	 * same seven items.
	 */
	private static final short[] frameSrcX =
	{ 22, 49, 119, 102, 57, 24, 137 };
	private static final short[] frameSrcY =
	{ 59, 59, 60, 75, 74, 74, 59 };
	private static final byte[] frameW =
	{ 9, 22, 14, 17, 15, 11, 16 };
	private static final byte[] frameH =
	{ 15, 15, 14, 18, 17, 16, 16 };
	private static final byte[] frameCounts =
	{ 3, 3, 1, 3, 3, 3, 1 };

	/**
	 * Enemy sheet frames, indexed by enemy type 0..11, in step with enemyScore, enemySheet and the
	 * four frame tables below.
	 */
	private static final short[] enemySrcX =
	{ 0, 60, 0, 0, 0, 0, 60, 0, 0, 72, 0, 0 };
	private static final short[] enemySrcY =
	{ 124, 78, 114, 0, 0, 14, 58, 84, 101, 97, 0, 32 };
	private static final short[] enemyW =
	{ 24, 23, 20, 24, 85, 24, 20, 20, 24, 24, 44, 30 };
	private static final short[] enemyH =
	{ 20, 19, 10, 14, 24, 18, 20, 17, 13, 17, 21, 26 };
	private static final byte[] enemyFrames =
	{ 3, 4, 6, 6, 6, 6, 4, 3, 3, 3, 6, 7 };

	/**
	 * Points per enemy type. Positive types can be stomped and die from one shot; negative types
	 * hurt on any contact and take 12 shot hits, scoring their absolute value; zero types cannot
	 * be killed by shots or the bomb.
	 */
	private static final short[] enemyScore =
	{ 0, 50, 25, 90, -500, 20, 0, 0, 30, 50, -500, 0 };
	/**
	 * Which entry of enemySheetPaths each type's frames come from.
	 */
	private static final byte[] enemySheet =
	{ 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 1, 0 };

	/**
	 * Per-type sequences, grouped further down into standFrames, walkFrames, hitFrames and
	 * fallFrames, one entry per enemy type.
	 */
	private static final byte[] idleAnim =
	{ 0, 1, 1, 2, 1, 1 };
	private static final byte[] walkIdle =
	{ 0 };
	private static final byte[] hitIdle =
	{ 0 };
	private static final byte[] fallIdle =
	{ 0 };

	private static final byte[] runAnim =
	{ 0, 1, 2 };
	private static final byte[] walkRun =
	{ 0 };
	private static final byte[] hitRun =
	{ 3 };
	private static final byte[] fallRun =
	{ 3 };

	private static final byte[] jumpAnim =
	{ 0, 1 };
	private static final byte[] walkJump =
	{ 3, 4 };
	private static final byte[] hitJump =
	{ 2 };
	private static final byte[] fallJump =
	{ 5 };

	private static final byte[] fallAnim =
	{ 0, 1 };
	private static final byte[] walkFall =
	{ 3, 4 };
	private static final byte[] hitFall =
	{ 2 };
	private static final byte[] fallFall =
	{ 5 };

	private static final byte[] hitAnim =
	{ 0, 1, 2, 1, 0, 3, 4, 5, 4, 3 };
	private static final byte[] walkHit =
	{ 0 };
	private static final byte[] hitHit =
	{ 0 };
	private static final byte[] fallHit =
	{ 0 };
	private static final byte[] dieAnim =
	{ 0, 1 };
	private static final byte[] walkDie =
	{ 3, 4 };
	private static final byte[] hitDie =
	{ 2 };
	private static final byte[] fallDie =
	{ 5 };

	private static final byte[] dustAnim =
	{ 0, 0, 1, 1 };
	private static final byte[] walkDust =
	{ 2, 2, 3, 3 };
	private static final byte[] hitDust =
	{ 0 };
	private static final byte[] fallDust =
	{ 2 };

	private static final byte[] climbAnim =
	{ 0, 1, 2 };
	private static final byte[] walkClimb =
	{ 0, 1, 2 };
	private static final byte[] hitClimb =
	{ 0 };
	private static final byte[] fallClimb =
	{ 0 };

	private static final byte[] duckAnim =
	{ 0, 1 };
	private static final byte[] walkDuck =
	{ 0, 1 };
	private static final byte[] hitDuck =
	{ 2 };
	private static final byte[] fallDuck =
	{ 2 };

	private static final byte[] spinAnim =
	{ 0, 1 };
	private static final byte[] walkSpin =
	{ 0, 1 };
	private static final byte[] hitSpin =
	{ 2 };
	private static final byte[] fallSpin =
	{ 2 };
	private static final byte[] flyAnim =
	{ 0, 1, 2, 3, 4, 5 };
	private static final byte[] walkFly =
	{ 0 };
	private static final byte[] hitFly =
	{ 0 };
	private static final byte[] fallFly =
	{ 0 };

	private static final byte[] wiggleAnim =
	{ 0, 1, 2, 3, 4, 5, 6 };
	private static final byte[] walkWiggle =
	{ 6, 5, 4, 3, 2, 1, 0 };
	private static final byte[] hitWiggle =
	{ 0 };
	private static final byte[] fallWiggle =
	{ 0 };

	// смещения по x и y для летающих врагов (типы 4 и 10)
	private static final byte[] swayX =
	{ 4, 4, 4, 6, 6, 6, 8, 8, 10, 4, 4, 4, 8, 8, 8, 4, 4, 4, -4, -4, -6, -4, -6, -4, -4,
			-4, -4, 8, 8, -6, -8, -8, -4, -4, -4, -4, -4, -4, -2, 8, 8, -4, -4, -4, -8, -8, -8, -4, -4, -4 };
	private static final byte[] swayY =
	{ 0, 0, 0, 3, 3, 4, 4, 0, 6, 0, 0, 0, 0, -3, -3, 0, 0, 0, 0, -4, -4, 0, -3, -3, 0,
			0, 0, 0, 3, 3, -3, -3, 0, 0, -2, 0, -2, 0, 2, 0, 2, 0, 3, 3, -2, -2, -2, 0, 0, 0 };

	/**
	 * One sway position shared by every type 4 and type 10 enemy; spawnEnemy restarts it.
	 */
	private static byte swayIndex;
	/**
	 * Shot hits landed on negative-score enemies; 12 kill one, and spawnEnemy resets the count.
	 */
	private static byte toughHits;
	/**
	 * Indexed by enemy type. standFrames shows while a walker moves left (enemyDir 1, the spawn
	 * state) and walkFrames while it moves right; after a kill hitFrames or fallFrames take over
	 * for those same two directions.
	 */
	private static final byte[][] standFrames =
	{ idleAnim, runAnim, jumpAnim, fallAnim, hitAnim,
			dieAnim, dustAnim, climbAnim, duckAnim,
			spinAnim, flyAnim, wiggleAnim };
	private static final byte[][] walkFrames =
	{ walkIdle, walkRun, walkJump, walkFall, walkHit,
			walkDie, walkDust, walkClimb, walkDuck,
			walkSpin, walkFly, walkWiggle };
	private static final byte[][] hitFrames =
	{ hitIdle, hitRun, hitJump, hitFall, hitHit,
			hitDie, hitDust, hitClimb, hitDuck, hitSpin,
			hitFly, hitWiggle };
	private static final byte[][] fallFrames =
	{ fallIdle, fallRun, fallJump, fallFall, fallHit,
			fallDie, fallDust, fallClimb, fallDuck,
			fallSpin, fallFly, fallWiggle };
	/**
	 * Enemy sheets, indexed by enemySheet.
	 */
	private static final String[] enemySheetPaths =
	{ "/emy.png", "/sp.png", "/dr.png" };
	// тип объекта для каждого маркера (64+) на уровне
	private static final byte[][] objectKinds =
	{
	{ 9, 9, 9, 9, 9 },
			{ 9, 5, 3, 5, 3, 3, 3, 1 },
			{ 9, 8, 9, 9, 0, 8, 9 },
			{ 5, 5, 5, 8, 0, 0, 10 },
			{ 9, 9, 8, 3, 3, 3, 9, 9, 1, 12 },
			{ 5, 1, 5, 2, 5, 9 },
			{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 9, 1, 1, 1, 1 },
			{ 5, 5, 5, 5, 5, 2, 8, 8, 10 },
			{ 11, 11, 11, 11, 8, 11, 11, 9, 9, 12 },
			{ 11, 11, 1, 11, 1, 1, 8, 1, 1, 9, 9, 8, 8, 8, 11, 11, 12 },
			{ 9, 1, 1, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 9, 2, 2, 2 },
			{ 5, 6, 8, 6, 3, 2, 3, 2, 4 },
			{ 9, 8, 9, 9, 0, 9, 8, 8, 9, 9, 0, 1, 1 },
			{ 5, 5, 5, 5, 5, 3, 5, 6, 0 },
			{ 11, 11, 8, 11, 1, 11, 11, 2, 9, 11, 0, 0, 12 },
			{ 5, 5, 7, 7, 6, 6, 6, 5, 8, 4 } };
	/**
	 * Marker positions in 8 px cells, in step with objectKinds: marker kind 64 + c on level n
	 * spawns objectKinds[n][c] at these coordinates.
	 */
	private static final short[][] objectXs =
	{
	{ 76, 90, 139, 189, 194 },
			{ 41, 52, 81, 114, 148, 184, 193, 232 },
			{ 46, 66, 101, 105, 132, 184, 214 },
			{ 51, 86, 105, 153, 177, 189, 244 },
			{ 64, 70, 88, 117, 124, 143, 168, 202, 212, 243 },
			{ 42, 72, 102, 112, 179, 209 },
			{ 41, 51, 62, 78, 82, 103, 111, 121, 149, 153, 197, 197, 201, 203 },
			{ 40, 72, 74, 81, 85, 142, 174, 188, 244 },
			{ 42, 52, 99, 104, 118, 154, 161, 215, 223, 244 },
			{ 41, 44, 50, 59, 84, 87, 95, 118, 122, 127, 132, 145, 151, 154, 184,
					200, 243 },
			{ 53, 54, 78, 81, 97, 111, 119, 122, 128, 149, 152, 175, 180, 184,
					202, 225, 232, 237 },
			{ 54, 79, 86, 103, 158, 166, 169, 188, 242 },
			{ 41, 53, 59, 64, 92, 120, 125, 128, 145, 164, 202, 238, 240 },
			{ 40, 63, 112, 132, 140, 143, 146, 168, 202 },
			{ 41, 50, 51, 57, 81, 89, 99, 130, 151, 163, 186, 201, 243 },
			{ 49, 62, 102, 115, 131, 138, 145, 179, 200, 242 } };

	private static final byte[][] objectYs =
	{
	{ 13, 19, 13, 19, 19 },
			{ 12, 18, 13, 12, 20, 12, 12, 9 },
			{ 19, 15, 11, 11, 7, 4, 7 },
			{ 18, 20, 20, 8, 12, 12, 18 },
			{ 9, 9, 8, 20, 20, 20, 12, 18, 5, 8 },
			{ 16, 7, 18, 14, 18, 12 },
			{ 10, 13, 8, 3, 6, 7, 6, 9, 4, 12, 7, 6, 4, 5 },
			{ 14, 14, 14, 14, 14, 9, 14, 14, 18 },
			{ 7, 19, 19, 13, 19, 19, 19, 11, 7, 8 },
			{ 19, 19, 16, 19, 13, 6, 17, 17, 15, 19, 19, 12, 6, 19, 19, 19, 8 },
			{ 13, 7, 7, 5, 11, 11, 4, 12, 6, 6, 12, 2, 4, 5, 19, 17, 11, 17 },
			{ 12, 12, 9, 12, 10, 11, 10, 11, 17 },
			{ 19, 12, 19, 19, 7, 19, 12, 6, 19, 13, 13, 4, 3 },
			{ 10, 10, 8, 8, 18, 12, 18, 12, 16 },
			{ 19, 11, 3, 19, 8, 19, 19, 13, 19, 19, 15, 15, 8 },
			{ 8, 8, 20, 9, 12, 12, 12, 10, 14, 17 } };

	// стартовая позиция игрока на уровне (в клетках по 8)
	private static final byte[] levelStartX =
	{ 0, 3, 0, 0, 0, 3, 9, 0, 0, 0, 0, 0, 0, 3, 0, 0 };
	private static final byte[] levelStartY =
	{ 19, 0, 18, 10, 18, 0, 19, 9, 19, 18, 19, 8, 18, 0, 18, 18 };
	// позиция контрольной точки на уровне (в клетках по 8)
	private static final byte[] checkpointX =
	{ 96, 91, 90, 91, 92, 91, 95, 91, 90, 91, 91, 97, 93, 90, 92, 100 };
	private static final byte[] checkpointY =
	{ 13, 18, 19, 18, 19, 18, 13, 14, 19, 19, 19, 12, 11, 18, 19, 14 };

	/**
	 * 1 makes a level play /i2.mid instead of /i1.mid.
	 */
	private static final byte[] musicFlags =
	{ 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	/**
	 * Tileset palettes of four RGB triples each, passed to loadPaletteImage; levelColors picks one
	 * per level.
	 */
	private static final short[] keptColors =
	{ 0x6C, 0x3A, 0x04, 0x6C, 0x3A, 0x04, 0xA4, 0x5A, 0x04, 0xA4, 0x5A, 0x04 };
	private static final short[] purpleColors =
	{ 0x6C, 0x3A, 0x04, 0x80, 0x40, 0x80, 0xA4, 0x5A, 0x04, 0x80, 0x40, 0xFF };
	private static final short[] greyColors =
	{ 0x6C, 0x3A, 0x04, 0x60, 0x60, 0x60, 0xA4, 0x5A, 0x04, 0xC0, 0xC0, 0xC0 };
	private static final short[] redColors =
	{ 0x6C, 0x3A, 0x04, 0x80, 0x00, 0x00, 0xA4, 0x5A, 0x04, 0xFF, 0x40, 0x40 };
	private static final short[][] levelColors =
	{ keptColors, redColors, keptColors, keptColors, keptColors, redColors, keptColors, purpleColors, keptColors,
			keptColors, keptColors, greyColors, keptColors, purpleColors, keptColors, redColors };

	/**
	 * HUD icons and digits, cut from the player sheet by loadPlayerSheet; ballSprite is also
	 * borrowed to draw coin splashes.
	 */
	private static Sprite ballSprite = new Sprite();
	private static Sprite livesSprite = new Sprite();
	private static Sprite scoreSprite = new Sprite();
	private static Sprite timeSprite = new Sprite();
	private static Sprite digitSprite = new Sprite();
	/**
	 * Ride platform, plus the hook drawn at the view's right edge while the platform is off
	 * screen.
	 */
	private static Sprite rideSprite = new Sprite();
	private static Sprite hookSprite = new Sprite();

	/**
	 * Each hook frame holds for four paints.
	 */
	private static final byte[] hookFrames =
	{ 0, 0, 0, 0, 1, 1, 1, 1 };
	/**
	 * Piece knocked out of a block; it falls and settles as a new cell.
	 */
	private static Sprite sideSprite = new Sprite();

	/**
	 * Palette for the second character's recoloured sheet.
	 */
	private static final short[] characterColors =
	{ 0xFC, 0xFE, 0x04, 0x00, 0xFE, 0x00, 0x04, 0x02, 0xAC, 0xCA, 0x00, 0xCA };

	/**
	 * Markers left of this x are removed without spawning, so a checkpoint restart does not bring
	 * back enemies behind the player.
	 */
	private static int minViewX;
	/**
	 * Title map scroll position and bounce directions, moved 3 px per axis on each call of
	 * drawTitleMap.
	 */
	private static int titleX;
	private static int titleY;
	private static byte titleDirX;
	private static byte titleDirY;
	private static long titleTime;
	private static long titleLastSwap;
	/**
	 * Caption animation state: step index, slide direction (0 in, 1 out), side flip, the two lines
	 * on show and the next string set.
	 */
	private static byte captionIndex;
	private static byte captionDir;
	private static byte captionFlip;
	private static String captionA;
	private static String captionB;
	private static byte captionSet;
	/**
	 * Percent of screen width for each of the 21 steps, easing the slide in and out.
	 */
	private static final byte[] captionSteps =
	{ 1, 2, 3, 5, 7, 11, 16, 23, 32, 41, 51, 60, 69, 78, 85, 90, 94, 96, 98, 99,
			100 };

	/**
	 * 1 once the title view is laid out; captionY and hudY hold the computed positions.
	 */
	private static byte titleLaidOut;
	private static int captionY;
	private static int hudY;
	/**
	 * 1 from launch until the shot first stops overlapping the player.
	 */
	private static byte shotOnPlayer;

	// последовательности кодов клавиш для чит-кодов
	private static final byte[][] cheatCodes =
	{
	{ 52, 50, 54, 52, 55, 56, 51, 55, 55 },
			{ 54, 52, 51, 57, 52 },
			{ 48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48 },
			{ 48, 50, 49, 49, 55, 51, 48, 54, 51, 53, 48 },
			{ 50, 55, 54, 52, 54 } };

	/**
	 * Last 11 key codes, oldest first; 11 is the length of the longest cheat code.
	 */
	private static byte[] keyHistory = new byte[11];
	/**
	 * Set by any cheat except the last one; showResult then reports a score of 0.
	 */
	private static byte cheated;
	private static byte timerStopped;
	private static byte reverseFlag;
	/**
	 * Shot sequence: index 0 is the flying frame; advancing past it plays the burst, and wrapping
	 * back to 0 ends the shot.
	 */
	private static final byte[] shotFrames = { 0, 1, 1, 2, 2 };

	/**
	 * HUD digit row y and the x of the lives, coins, score and time numbers, set by layoutHud.
	 */
	private static int statsY;
	private static int[] statsX = new int[4];
	/**
	 * Credits scroll offset and phase: 0 scrolls lines up, 1 scrolls the last page off.
	 */
	private static int creditsY;
	private static int creditsPhase;
	/**
	 * Keeps the life bonus from being added again when the credits are set up a second time.
	 */
	private static byte lifeBonusAdded;
	/**
	 * Toggled on each paint so map animations advance every second frame.
	 */
	private static byte frameToggle;
	/**
	 * Start of the 7.5 s before the soft-key hint slides away.
	 */
	private static long lastTick;
	private static byte hintDrawn;
	/**
	 * Cycles through GameScreen.palette for flashing text and arrows.
	 */
	private static byte colorIndex;
	private static Image previewImage;
	/**
	 * Help page index, -1 outside help; the next fields cache the last drawn selection and enemy
	 * sheet, and menuDirty asks for a page rebuild.
	 */
	private static byte menuIndex = -1;
	private static byte menuLastIndex = -1;
	private static byte menuLastSheet = -1;
	private static byte menuDirty = 1;
	private static byte savedPoweredUp;

	/**
	 * Animated picture at the top of each help page.
	 */
	private static Sprite menuSprite = new Sprite();
	private static byte menuBlink;
	private static byte menuArrowRight = 1;
	private static byte[] menuFrames =
	{ 0, 1, 2, 3, 2, 1 };
	/**
	 * Enemy types shown on help pages 12 and up, in this order.
	 */
	private static final byte[] menuItemOrder =
	{ 9, 5, 3, 1, 8, 2, 6, 7, 11, 10, 4 };

	/**
	 * Stores the engine in a static field, so every static method below can reach it.
	 */
	public GameScreen2(GameScreen engine) {
		this.engine = engine;
		random = new Random();
	}

	/**
	 * Seeds 20 entries. nextInt() % 7500 lies in -7499..7499, so adding 7500 and truncating to
	 * hundreds gives 0..14900; for example -123 gives 7377, stored as 7300. The other two lists
	 * use 5000 and 2500 the same way.
	 */
	public static final void initHighScores(int unused) {
		highScores = GameScreen.scores;
		for (int i = 0; i < highNames.length; i++) {
			highScores.add(highNames[i], (random.nextInt() % 7500 + 7500) / 100 * 100);
		}
		for (int i = 0; i < middleNames.length; i++) {
			highScores.add(middleNames[i], (random.nextInt() % 5000 + 5000) / 100 * 100);
		}
		for (int i = 0; i < lowNames.length; i++) {
			highScores.add(lowNames[i], (random.nextInt() % 2500 + 2500) / 100 * 100);
		}
		highScores.save(true);
	}

	/**
	 * Pulls the shared services from GameScreen statics, creates the map and collision buffer,
	 * loads the five tunes and the grey title layer, then allocates the ten enemy sprites; it must
	 * run before startGame, since startLevel and spawnEnemy use those sprites.
	 */
	public final void initGame() {
		vibrator = GameScreen.vibrator;
		highScores = GameScreen.scores;
		sounds = GameScreen.music;
		strings = GameScreen.strings;
		input = GameScreen.keys;
		images = GameScreen.loader;
		scroller = GameScreen.menu;

		engine.setProgress(70, "[init Engine]");
		tileMap = new TileMap(8, 8);
		engine.setProgress(75, null);
		objects = new CellQuery(10);
		engine.setProgress(80, "[Музыка]");
		// Handles into sounds, narrowed to bytes; -1 until loaded.
		musicI1 = (byte) sounds.load("/i1.mid");
		musicI2 = (byte) sounds.load("/i2.mid");
		musicGr = (byte) sounds.load("/gr.mid");
		musicDy = (byte) sounds.load("/dy.mid");
		musicWa = (byte) sounds.load("/wa.mid");

		engine.setProgress(90, "[Карта]");
		tileMap.loadLayer("/title");
		engine.setProgress(95, "[Графика]");
		// The title layer's tilesets are recoloured grey here; startLevel recolours them per
		// level.
		reloadTilesets(greyColors);

		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Sprite();
		}
		gcPause();
		engine.setProgress(100, "");
	}

	/**
	 * Asks for a collection and sleeps 50 ms; callers use it after dropping image references so
	 * memory is freed before the next large load.
	 */
	private static final void gcPause() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception ex) {
		}
	}

	/**
	 * Resets every sprite cut from the player sheet and drops the sheet, so loadPlayerSheet never
	 * holds two sheets at once.
	 */
	private static final void clearSprites() {
		player.reset();
		itemSprite.reset();
		ballSprite.reset();
		livesSprite.reset();
		scoreSprite.reset();
		timeSprite.reset();
		digitSprite.reset();
		chaser.reset();
		sheetImage = null;
		gcPause();
	}

	/**
	 * Frees all enemy slots, the ride and hook sprites, and the enemy sheet.
	 */
	private static final void clearEnemies() {
		rideSprite.reset();
		hookSprite.reset();
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].reset();
		}
		enemyImage = null;
		gcPause();
	}

	// перезагружает тайлсеты с другой палитрой
	private static final void reloadTilesets(short[] pixels) {
		// Only three tileset slots are checked. A slot matches a file when its name is a prefix of
		// the file name, and its image is dropped and collected before the recoloured copy loads.
		for (int i = 0; i < 3; i++) {
			if (TileMap.tilesets[i] != null
					&& TileMap.tilesets[i].image != null) {
				TileMap.tilesets[i].image = null;
				gcPause();
				if ("/ba.png".startsWith(TileMap.tilesets[i].name)) {
					TileMap.tilesets[i].image = images.loadPaletteImage(
							"/ba.png", 3095, pixels);
				} else if ("/ts1.png".startsWith(TileMap.tilesets[i].name)) {
					TileMap.tilesets[i].image = images.loadPaletteImage(
							"/ts1.png", 5916, pixels);
				} else if ("/ts2.png".startsWith(TileMap.tilesets[i].name)) {
					TileMap.tilesets[i].image = images.loadPaletteImage(
							"/ts2.png", 2781, pixels);
				}
			}
		}
		gcPause();
	}

	private static final void startLevel() {
		// Loads level levelIndex: drops the previous map layer, loads /gs<n>, recolours the tiles,
		// places the player at the start or the checkpoint, sizes the viewport and reloads the
		// first enemy sheet. It runs from the intro state once per life.
		timeLeft = 1000;
		if (currentMap != null) {
			TileMap.removeLayer(currentMap);
			currentMap = null;
		}
		currentMap = "/gs" + (levelIndex + 1);
		tileMap.loadLayer(currentMap);
		backgroundIndex = TileMap.findTileset("/ba");
		reloadTilesets(levelColors[levelIndex]);
		TileMap.selectLayer(currentMap);
		levelWidth = (short) TileMap.getPixelWidth();
		levelHeight = (short) TileMap.getPixelHeight();

		// A death inside a bonus room still restarts by the main-level x saved on entry.
		if (mapMode == 1) {
			playerX = savedX;
		}
		// продолжение с контрольной точки, если она уже пройдена
		if (playerX >= checkpointX[levelIndex] * 8) {
			// Example: on the first level the checkpoint cell (96, 13) gives playerX 768 and
			// playerY 104, with cameraX 704 so the player starts 64 px into the view. startGame
			// and the level tally set playerX to 0, so a fresh level always begins at its start
			// cell.
			playerX = checkpointX[levelIndex] * 8;
			playerY = checkpointY[levelIndex] * 8;
			cameraX = playerX - 64;
			minViewX = playerX;
		} else {
			playerX = levelStartX[levelIndex] * 8;
			playerY = levelStartY[levelIndex] * 8;
			cameraX = 0;
			minViewX = 0;
		}
		playerState = 0;
		facing = 0;
		speedX = 0;
		speedY = 0;
		// mapMode is cleared only after the checkpoint test, so the restart is always on the main
		// level.
		mapMode = 0;
		rideSprite.reset();
		hookSprite.reset();
		sideSprite.reset();

		viewWidth = screenWidth;
		viewHeight = screenHeight;
		if (viewHeight > levelHeight) {
			viewHeight = levelHeight;
		}
		if (viewWidth > 38 * 8) {
			viewWidth = 38 * 8;
		}
		// Example: on a 240x320 screen with a 200 px tall level the view is 240x200 at (0, 60).
		viewX = (screenWidth - viewWidth) / 2;
		viewY = (screenHeight - viewHeight) / 2;
		TileMap.setViewport(viewX, viewY, viewWidth, viewHeight);
		// Loading the sheet resets the player sprite, so facing and position are set after it.
		loadPlayerSheet();
		setFacing(facing);
		player.setPosition(playerX, playerY);

		chaseActive = 0;
		// Clearing enemies before loading sheet 0 keeps enemySheetIndex in step with enemyImage.
		clearEnemies();
		enemyImage = ResourceUtil.loadImage(enemySheetPaths[0]);
		enemySheetIndex = 0;
		// Clears held keys so a key held from before the restart does not move the player.
		KeyInput.keyMask = 0;

		gcPause();
	}

	private static byte musicI1 = -1;
	private static byte musicI2 = -1;
	private static byte musicGr = -1;
	private static byte musicDy = -1;
	private static byte musicWa = -1;

	private static final void startRide(int startX, int startY, int arg) {
		// Cuts the 72x7 platform and the two-frame hook from the enemy sheet; enterBonusLevel
		// passes arg 1 and spawnFromMarker passes 0.
		rideSprite.setFrames(enemyImage, 72, 124, 72, 7, 1);
		rideSprite.setPosition(startX, startY);
		rideSprite.viewport = tileMap;
		direction = (byte) arg;
		bobPhase = 0;
		phase = 0;
		floorY = (short) startY;
		rideSprite.setBounds(8, -1, 56, 8);
		hookSprite.setFrames(enemyImage, 120, 114, 9, 7, 2);
		hookSprite.setSequence(hookFrames);
	}

	private static final byte updateRide() {
		// Example for direction 0 with floorY 96: the platform goes 96, 101, ..., 176, then 181
		// clamps to 177 and it climbs back to 96, repeating until boarded.
		if (phase == 0) {
			if (direction == 0) {
				if (bobPhase == 0) {
					if ((rideSprite.y += 5) >= 177) {
						rideSprite.y = 177;
						bobPhase = 1;
					}
				} else if ((rideSprite.y -= 5) <= floorY) {
					rideSprite.y = floorY;
					bobPhase = 0;
				}
			}
			// Boarding needs an overlap with the top of the player's collision box (playerY + 8)
			// above the platform's top.
			if (rideSprite.overlaps(player)
					&& (playerY + 8 < rideSprite.y)) {
				setPlayerState((byte) 0, facing);
				phase = 1;
			}
		}

		if (phase == 1) {
			// Once boarded it moves 5 px per update, up until above y 40 or down past the level
			// bottom; then it vanishes and either leaves the bonus room or ends the level through
			// state 2.
			if ((direction == 1 && (rideSprite.y -= 5) < 40)
					|| (direction == 0 && (rideSprite.y += 5) > levelHeight)) {
				rideSprite.reset();
				hookSprite.reset();
				if (mapMode == 1) {
					exitBonusLevel();
					return 0;
				}
				setGameState(2);
			}
			// The player rides 24 px above the platform, one frame height, with speeds zeroed; the
			// return of 1 makes update skip its own physics this tick.
			playerX = rideSprite.x;
			playerY = rideSprite.y - 24;
			speedX = 0;
			speedY = 0;
			return 1;
		}
		return 0;
	}

	private static final void enterBonusLevel() {
		// Loads the next bonus room layer while the main level layer stays loaded for
		// exitBonusLevel. The player starts at (24, 0) and a rising platform waits at (240, 184)
		// to carry them out.
		mapMode = 1;
		chaseActive = 0;
		if (bonusPath != null) {
			TileMap.removeLayer(bonusPath);
			bonusPath = null;
		}
		bonusPath = "/b" + (bonusRoomIndex + 1);
		tileMap.loadLayer(bonusPath);
		savedX = playerX;
		savedY = playerY;
		playerX = 24;
		playerY = 0;
		speedX = 0;
		speedY = 0;
		playerState = 0;
		facing = 0;
		startRide(240, 184, 1);

		TileMap.setViewport(viewX, viewY, viewWidth, viewHeight);
	}

	private static final void exitBonusLevel() {
		// Returns to the saved spot 16 px higher, in a rising jump at speed -13; jumpBaseY is the
		// saved y, so the 45 px jump limit counts from there.
		mapMode = 0;
		playerX = savedX;
		playerY = savedY - 16;
		player.setPosition(playerX, playerY);
		facing = 0;
		jumpBaseY = savedY;
		setPlayerState((byte) 3, facing);
		speedX = 0;
		speedY = -13;
		// Moves to the next room for the next visit, wrapping after the fifth.
		if (++bonusRoomIndex >= 5) {
			bonusRoomIndex = 0;
		}
		TileMap.selectLayer(currentMap);
		TileMap.setViewport(viewX, viewY, viewWidth, viewHeight);
	}

	public static final void startGame(int char_a) {
		// Starts a new run with 5 lives at the first level and enters the intro state; startLevel
		// itself runs later from drawState.
		screenWidth = GameScreen.width;
		screenHeight = GameScreen.height;
		character = (byte) char_a;

		score = 0;
		coins = 0;
		lives = 5;
		levelIndex = 0;
		cheated = 0;
		timerStopped = 0;
		reverseFlag = 0;
		playerX = 0;
		playerY = 0;
		poweredUp = 0;
		gameState = -1;
		setGameState(0);
		rank = 0;
		bonusRoomIndex = 0;
		itemRising = 0;
		itemTopY = 0;
		itemDir = 0;
		gcPause();
		KeyInput.keyMask = 0;
	}

	public static final void stopMusic() {
		sounds.stop(0);
	}

	public static final void resumeGame() {
		// Restores a paused game: the level tune if playing, the active layer and viewport, a
		// player-centred scroll and the player's frames, then clears held keys.
		if (gameState == 1) {
			if (musicFlags[levelIndex] == 0) {
				sounds.play(musicI1, 0);
			} else {
				sounds.play(musicI2, 0);
			}
		}
		if (mapMode == 1) {
			TileMap.selectLayer(bonusPath);
		} else {
			TileMap.selectLayer(currentMap);
		}

		TileMap.setViewport(viewX, viewY, viewWidth, viewHeight);

		// Centres the 22-wide, 24-high player frame in the view; clampScroll keeps the scroll
		// inside the map.
		TileMap.clampScrollX(playerX + 24 - 2 - viewWidth / 2);
		TileMap.clampScrollY(playerY - (viewHeight - 24) / 2);

		setFacing(facing);
		KeyInput.keyMask = 0;
		// In the credits this repeats their setup, restarting the tune and the scroll;
		// lifeBonusAdded keeps the bonus from doubling.
		if (gameState == 5) {
			redrawFlag = 1;
		}
		// Restarts the 7.5 s countdown of the soft-key hint in drawSoftKeyHint.
		lastTick = System.currentTimeMillis();
	}

	// выезжающие и затухающие подписи на титульном экране
	private static final void drawCaptionFade(Graphics g, boolean sc, long t) {
		// Slides the two caption lines in over 21 steps while brightening, holds them for 2.5 s,
		// then slides them out while dimming and loads the next pair. Example on a 240 px screen:
		// step 10 is 51%, so i is 122, giving an offset of 118 or -118 by captionFlip, and
		// brightness 255*10/21 = 121.
		int i = 0;
		int b = 255;

		if (captionIndex >= captionSteps.length) {
			// The hold is timed from the end of a slide-in; after a slide-out that time has long
			// passed, so the next caption starts at once.
			if (titleLastSwap + 2500L < t) {
				captionFlip ^= 1;
				captionDir ^= 1;
				captionIndex = 0;

				if (captionDir == 0) {
					captionFlip ^= 1;
					captionA = null;
				} else if ((captionSet & 1) == 0) {
					captionFlip ^= 1;
				}
			}
			// At rest the text is only redrawn on a full repaint (sc).
			if (!sc) {
				return;
			}
		} else {
			i = GameScreen.width * captionSteps[captionIndex] / 100;
			if (captionDir == 0) {
				b = 255 * captionIndex / captionSteps.length;
				i = captionFlip != 0 ? GameScreen.width - i
						: i - GameScreen.width;
			} else {
				if (captionFlip != 0) {
					i = -i;
				}
				b = 255 - 255 * captionIndex / captionSteps.length;
			}
			if (++captionIndex >= captionSteps.length && captionDir == 0) {
				titleLastSwap = t;
			}
		}
		// A new pair is read from keys cm1<n> and cm2<n>; n wraps to 0 when the next cm1 key does
		// not exist. Brightness 0 on that call draws only the black band.
		if (captionA == null) {
			b = 0;
			captionA = Strings.get("cm1" + captionSet);
			captionB = Strings.get("cm2" + captionSet);
			if (!Strings.exists("cm1" + ++captionSet)) {
				captionSet = 0;
			}
		}
		// The band, two lines high, is cleared on every call before the text is drawn at its new
		// offset.
		g.setColor(0);
		g.fillRect(0, captionY, GameScreen.width,
				(g.getFont().getHeight() << 1) + 1);
		if (b == 0) {
			return;
		}
		Font f = g.getFont();
		g.setColor(b, b, b);
		// Centred text passes its brightness capped at 96 as the last drawOutlinedText argument,
		// moving text caps it at 64.
		if (i == 0) {
			images.drawOutlinedText(g, captionA,
					(GameScreen.width - f.stringWidth(captionA)) / 2,
					captionY + 1, b > 96 ? 96 : b);
			images.drawOutlinedText(g, captionB,
					(GameScreen.width - f.stringWidth(captionB)) / 2,
					captionY + f.getHeight(),
					b > 96 ? 96 : b);
		} else {
			images.drawOutlinedText(g, captionA, i
					+ (GameScreen.width - f.stringWidth(captionA)) / 2,
					captionY + 1, b > 64 ? 64 : b);
			images.drawOutlinedText(g, captionB, i
					+ (GameScreen.width - f.stringWidth(captionB)) / 2,
					captionY + f.getHeight(),
					b > 64 ? 64 : b);
		}
	}

	public static final int drawTitleMap(Graphics g, boolean sc, int i) {
		// Lays out the title view on the first call, or on a full repaint after another layer was
		// selected. Example: a 240x320 screen, 16 px font and 200 px map give h2 200 and a view at
		// y 32 + 36 = 68, so captionY is 18 and hudY 286.
		if (sc
				&& ((TileMap.getLayerName() != null && TileMap.getLayerName()
						.compareTo("/title") != 0) || titleLaidOut == 0)) {
			int h = g.getFont().getHeight();
			hudY = i;
			titleLaidOut = 1;

			TileMap.selectLayer("/title");
			int w = GameScreen.width;
			int h2 = GameScreen.height - (h * 3);
			if (h2 > TileMap.getPixelHeight()) {
				h2 = TileMap.getPixelHeight();
			}
			TileMap.setViewport((GameScreen.width - w) / 2,
					2 * h + (GameScreen.height - h * 3 - h2) / 2, w, h2);
			if (h2 == TileMap.getPixelHeight()) {
				captionY = (TileMap.offsetY - (h << 1)) / 2;
				hudY = (GameScreen.height - TileMap.offsetY - TileMap.viewHeight - h)
						/ 2 + TileMap.offsetY + TileMap.viewHeight;
			}
		}

		// The scroll bounces: each axis moves 3 px and reverses when clampScroll returns a
		// different value, meaning the map edge was reached.
		if (titleDirX == 0) {
			titleX += 3;
		} else {
			titleX -= 3;
		}
		if (titleDirY == 0) {
			titleY += 3;
		} else {
			titleY -= 3;
		}
		int tx = TileMap.clampScrollX(titleX);
		if (titleX != tx) {
			titleDirX ^= 1;
		}
		titleX = tx;
		int ty = TileMap.clampScrollY(titleY);
		if (titleY != ty) {
			titleDirY ^= 1;
		}
		titleY = ty;
		// Tile animations advance at most once per 80 ms, however often the title is painted.
		long t = System.currentTimeMillis();
		drawCaptionFade(g, sc, t);
		if (t - titleTime >= 80) {
			titleTime = t;
			TileMap.advanceAnimations();
		}
		TileMap.paint(g);
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
		return hudY;
	}

	// выпускает снаряд и выбирает ближайшую цель впереди игрока
	private static final void fireShot() {
		// The shot starts 7 px right and 8 px below the player's top-left, heading the way the
		// player faces. At rank 3 and above it targets the living positive-score enemy whose
		// centre lies ahead and is nearest by x plus y distance; otherwise targetIndex stays -1
		// and it flies straight.
		int c = -1;
		chaseActive = 1;
		bouncedUp = 0;
		chaser.setFrame(0);
		chaseDirX = facing;
		chaseDirY = 0;
		chaser.setPosition(player.x + 7, player.y + 8);
		shotOnPlayer = 1;

		if (rank >= 3) {
			int shift = 100000;
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].image != null
						&& enemyDead[i] == 0 && enemyScore[enemyType[i]] > 0) {
					int ex = enemies[i].x + enemies[i].frameWidth / 2;
					if ((facing == 0 ? chaser.x <= ex
							: chaser.x >= ex)) {
						int ey = enemies[i].y + enemies[i].frameHeight / 2;
						int sh = Math.abs(chaser.x - ex) + Math.abs(chaser.y - ey);
						if (sh < shift) {
							shift = sh;
							c = i;
						}
					}
				}
			}
		}
		targetIndex = c;
	}

	private static final void checkCombo(int keyCode) {
		// Shifts the history left and appends the new key, then compares each code with the newest
		// entries of the same length. The first four codes mark the run as cheated: growth with
		// rank 3, ending the level, 99 lives with the timer stopped, and 99 coins; the last code
		// toggles mirrored controls without marking it.
		int i = 0;

		for (i = 0; i < keyHistory.length - 1; i++) {
			keyHistory[i] = keyHistory[i + 1];
		}
		keyHistory[i] = (byte) keyCode;
		for (int c = 0; c < cheatCodes.length; c++) {
			for (i = 0; i < cheatCodes[c].length; i++) {
				if (cheatCodes[c][i] != keyHistory[keyHistory.length
						- cheatCodes[c].length + i]) {
					break;
				}
			}
			if (i == cheatCodes[c].length) {
				if (c != 4) {
					cheated = 1;
				}

				if (c == 0) {
					if (poweredUp == 0) {
						setPlayerState((byte) 4, facing);
					}
					rank = 3;
				} else if (c == 1) {
					setGameState(2);
				} else if (c == 2) {
					// timerStopped stops the level timer in updatePlayer.
					lives = 99;
					timerStopped = 1;
				} else if (c == 3) {
					coins = 99;
				} else {
					reverseFlag ^= 1;
				}
			}
		}
	}

	public static final void onKeyPressed(int keyCode) {
		// Outside play a key only shortens screens: in the credits a fire key after 3 s sets
		// stateStartTime to 0, which drawState takes as the signal to finish; in the other states
		// any key zeroes it so their timed waits end at the next check.
		if (gameState != 1) {
			if (gameState == 5) {
				if (stateStartTime + 3000L < System.currentTimeMillis()
						&& KeyInput.isFireKey(keyCode)) {
					stateStartTime = 0;
					return;
				}
			} else {
				stateStartTime = 0;
			}
			return;
		}

		// While dying a key zeroes stateTime, so the 4 s wait in update before the respawn ends
		// early.
		if (playerState == 5) {
			stateTime = 0;
			return;
		}

		checkCombo(keyCode);

		// клавиша 0 использует накопленный бонус
		if (keyCode == 48 && rank > 3 && bonusReady == 1
				&& mapMode == 0 && exitPending == 0) {
			// The bonus key spends rank 4 as freeze, 5 as a bomb killing every live enemy with a
			// non-zero score, and 6 as a shield, then drops rank by one; bonusReady has to be
			// earned again from another item.
			shieldOn = 0;
			freezeOn = 0;
			if (rank == 4) {
				freezeOn = 1;
			} else if (rank == 5) {
				bombFlash = 1;
				for (int c = 0; c < enemies.length; c++) {
					if (enemies[c].image != null && enemyDead[c] == 0 && enemyScore[enemyType[c]] != 0) {
						killEnemy(c);
					}
				}
			} else {
				shieldOn = 1;
			}
			bonusTime = System.currentTimeMillis();
			rank--;
			bonusReady = 0;
		}

		// A new shot can start when none is active or the previous one is already bursting.
		if (KeyInput.isFireKey(keyCode) && rank != 0
				&& (chaseActive == 0 || chaser.currentFrame != 0)
				&& mapMode == 0 && exitPending == 0) {
			fireShot();
		}

		// Key codes 49 and 51 count as left and right here and as up below, so each one jumps
		// diagonally from standing or running.
		if (KeyInput.isLeftKey(keyCode)
				|| keyCode == 49) {
			if (playerState == 0) {
				setPlayerState((byte) 1, (byte) (1 ^ reverseFlag));
			} else {
				setFacing((byte) (1 ^ reverseFlag));
			}
		} else if (KeyInput.isRightKey(keyCode)
				|| keyCode == 51) {
			if (playerState == 0) {
				setPlayerState((byte) 1, (byte) (0 ^ reverseFlag));
			} else {
				setFacing((byte) (0 ^ reverseFlag));
			}
		}
		if (KeyInput.isUpKey(keyCode)
				|| keyCode == 49
				|| keyCode == 51) {
			// A jump starts only from standing or running, rising at 9 px per update from the
			// current y.
			if (playerState == 1 || playerState == 0) {
				jumpBaseY = playerY;
				setPlayerState((byte) 3, facing);
				speedY = -9;
			}
		}
	}

	private static final void setPlayerState(byte state, byte dir) {
		// A call with the current state returns early, so the running animation is not restarted.
		if (state == playerState) {
			return;
		}
		playerState = state;

		// Growth vibrates and plays frameGrow; updatePlayer finishes it after 500 ms.
		if (state == 4) {
			Vibrator.vibrate(400);
			stateTime = System.currentTimeMillis();
			player.setSequence(frameGrow);
		} else if (state == 5) {
			player.setSequence(frameDie);
			speedY = -18;
			rank = 0;
			message = null;
			gameOverPending = 0;
			sounds.play(musicDy, 1);
			stateTime = System.currentTimeMillis();
		} else {
			setFacing(dir);
		}
		player.setFrame(0);
	}

	private static final void setFacing(byte dir) {
		// States 4 and 5 keep their own sequence; only facing is stored.
		facing = dir;
		switch (playerState) {
			case 0:
				if (facing == 0) {
					player.setSequence(frameIdle);
				} else {
					player.setSequence(frameIdleLeft);
				}
				break;
			case 1:
				if (facing == 0) {
					player.setSequence(frameRun);
				} else {
					player.setSequence(frameRunLeft);
				}
				break;
			case 3:
			case 2:
				if (facing == 0) {
					player.setSequence(frameJump);
				} else {
					player.setSequence(frameJumpLeft);
				}
				break;
		}
	}

	private static final void spawnEnemy(int type, int x, int y) {
		// Every live enemy shares one sheet, so switching sheets first frees all enemies and the
		// ride platform.
		if (enemySheetIndex != enemySheet[type]) {
			enemySheetIndex = enemySheet[type];
			clearEnemies();
			enemyImage = ResourceUtil.loadImage(enemySheetPaths[enemySheet[type]]);
		}

		int c;
		for (c = 0; c < enemies.length
				&& enemies[c].image != null; c++);
		// With all 10 slots in use the marker is lost, because spawnFromMarker removes it anyway.
		if (c == enemies.length) {
			return;
		}

		// Frames come from the type's row of the enemy tables; the enemy starts moving left with
		// its standFrames sequence.
		enemies[c].setFrames(enemyImage, enemySrcX[type], enemySrcY[type],
				enemyW[type], enemyH[type], enemyFrames[type]);
		enemyType[c] = (byte) type;
		enemyX[c] = (short) x;
		enemyMinY[c] = (short) y;
		enemyDir[c] = 1;
		enemyDead[c] = 0;

		// These are shared, so each spawn restarts the sway cycle and the tough-hit count for
		// every enemy.
		swayIndex = 0;
		toughHits = 0;

		enemies[c].viewport = tileMap;
		enemies[c].setPosition(x, y);

		// The hit box is inset 3 px at each side and 3 px at the top; type 11 is inset 5 px at the
		// sides.
		if (type != 11) {
			enemies[c].setBounds(3, 3, enemies[c].frameWidth - 6,
					enemies[c].frameHeight - 3);
		} else {
			enemies[c].setBounds(5, 3, enemies[c].frameWidth - 10,
					enemies[c].frameHeight - 3);
		}

		enemies[c].setSequence(standFrames[type]);
	}

	// бонус, выезжающий из блока
	private static final void releaseItem(int x, int y, int w, int h) {
		// releaseItem: an item rises 3 pixels per update out of the block until its bottom meets the
		// block top. Before the power-up it is the power-up item; after, it is the item for the
		// current rank.
		if (itemSprite.image != null) {
			itemSprite.reset();
		}

		// Before the power-up the item is the 18x16 power item; afterwards it is the item for the
		// current rank, which indexes the frame tables.
		if (poweredUp == 0) {
			itemSprite.setFrames(sheetImage, 0, 83, 18, 16, 8);
		} else {
			itemSprite
					.setFrames(sheetImage, frameSrcX[rank], frameSrcY[rank], frameW[rank], frameH[rank], frameCounts[rank]);
		}

		itemSprite.viewport = tileMap;
		itemSprite.setPosition(x + ((w - itemSprite.frameWidth) / 2), y);

		itemRising = 1;
		// Example: a block top at y 80 with a 16 px item gives itemTopY 64; the item climbs 77,
		// 74, ..., 65, then 62 clamps to 64 and it starts walking.
		itemTopY = y - itemSprite.frameHeight;
		itemDir = 0;
	}

	private static final void loadPlayerSheet() {
		// Swaps the player sheet to match poweredUp and rebuilds every sprite cut from it; the
		// second character's sheet is recoloured through characterColors. The shot only gets
		// frames while powered, as clearSprites left it empty.
		clearSprites();
		switch (poweredUp) {
			case 0:
				sheetPath = "/g0.png";
				break;
			default:
				sheetPath = "/g1.png";
				break;
		}

		if (character == 0) {
			sheetImage = ResourceUtil.loadImage(sheetPath);
		} else {
			sheetImage = images.loadPaletteImage(sheetPath,
					poweredUp == 0 ? 3348 : 3127, characterColors);
		}
		// The player uses an 18-frame strip of 22x24 frames with a 14x16 collision box at (4, 8).
		player.setFrames(sheetImage, 0, 11, 22, 24, 18);
		player.setBounds(4, 8, 14, 16);
		player.viewport = tileMap;
		ballSprite.setFrames(sheetImage, 24, 0, 9, 9, 6);
		livesSprite.setFrames(sheetImage, 0, 0, 11, 11, 1);
		scoreSprite.setFrames(sheetImage, 78, 0, 13, 11, 1);
		timeSprite.setFrames(sheetImage, 11, 0, 13, 11, 1);
		digitSprite.setFrames(sheetImage, 91, 0, 6, 7, 10);
		// The HUD is laid out again because its sprites were just rebuilt.
		layoutHud();
		if (poweredUp == 1) {
			chaser.setFrames(sheetImage, 0, 83, 8, 7, 3);
			chaser.viewport = tileMap;
			chaser.setBounds(0, 1, chaser.frameWidth,
					chaser.frameHeight - 1);
			chaser.setSequence(shotFrames);
		}
	}

	private static final void updateItem() {
		// Rises 3 px per update to itemTopY, then falls 9 px and walks 3 px per update, landing on
		// and turning at cells in the 20..63 kind range.
		if (itemRising == 1) {
			if ((itemSprite.y -= 3) < itemTopY) {
				itemSprite.y = (short) itemTopY;
				itemRising = 0;
			}
		} else {
			itemSprite.y += 9;

			if (itemSprite.collideWithMap(objects, 20, 63) != 0) {
				// Sets the item on the top of the first cell it hit.
				itemSprite.y = (short) (CellQuery.minY[0] - itemSprite.frameHeight);
			}

			if (itemDir == 0) {
				itemSprite.x += 3;
			} else {
				itemSprite.x -= 3;
			}
			if (itemSprite.collideWithMap(objects, 20, 63) != 0) {
				// Undoes the step into the wall and turns around.
				if (itemDir == 0) {
					itemSprite.x -= 3;
				} else {
					itemSprite.x += 3;
				}
				itemDir ^= 1;
			}
		}

		if (itemDir == 0) {
			itemSprite.nextFrame();
		} else {
			itemSprite.prevFrame();
		}
	}

	private static final void updateChaser() {
		// Runs from paint, so hits are checked every frame. While the shot bursts, further hits
		// are skipped unless the first enemy sheet is loaded.
		if (chaser.currentFrame != 0 && enemySheetIndex != 0) {
			return;
		}

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].image != null && enemyDead[i] == 0
					&& chaser.overlaps(enemies[i])) {
				if (chaser.currentFrame == 0) {
					chaser.nextFrame();
				}

				// Positive-score enemies die at once; negative ones die after 12 hits in total.
				if (enemyScore[enemyType[i]] > 0) {
					killEnemy(i);
				} else if (enemyScore[enemyType[i]] < 0 && ++toughHits >= 12
						&& enemyDead[i] == 0) {
					killEnemy(i);
				}
			}
		}

		if (chaser.overlaps(player)) {
			// shotOnPlayer is set at launch, so the shot does not burst on the player until it has
			// once left them.
			if (shotOnPlayer == 0 && chaser.currentFrame == 0) {
				chaser.nextFrame();
			}
		} else {
			shotOnPlayer = 0;
		}
	}

	private static final void updateChaserAI() {
		int ey = 0;
		int y;
		int x;

		// A bursting shot only steps its burst frames, and the shot ends when the sequence wraps
		// to 0.
		if (chaser.currentFrame != 0) {
			chaser.nextFrame();
			if (chaser.currentFrame == 0) {
				chaseActive = 0;
			}
			return;
		}

		if (targetIndex >= 0 && enemies[targetIndex].image != null
				&& enemyDead[targetIndex] == 0) {
			// Homing aims at the target's centre and splits a 16 px step between the axes by each
			// one's share of the distance.
			int ex = enemies[targetIndex].x + enemies[targetIndex].frameWidth / 2;
			ey = enemies[targetIndex].y + enemies[targetIndex].frameHeight / 2;
			if (chaser.x < ex) {
				chaseDirX = 0;
			} else {
				chaseDirX = 1;
			}

			if (chaser.y < ey) {
				chaseDirY = 0;
			} else {
				chaseDirY = 1;
			}

			// шаг по y пропорционален доле вертикального расстояния
			int yDiff = Math.abs(chaser.y - ey);
			// Fixed-point split: for dx 30 and dy 10, 160000 / 40 = 4000, times 10 is 40000,
			// divided by 10000 gives y 4, so x is 12.
			y = 160000 / (Math.abs(chaser.x - ex) + yDiff) * yDiff / 10000;
			x = 16 - y;
		} else {
			// Without a target the shot flies 15 px ahead and drifts 3 px vertically per update.
			x = 15;
			y = 3;
		}

		int tx;
		int ty;

		if (chaseDirX == 0) {
			chaser.x += x;
		} else {
			chaser.x -= x;
		}
		// Below rank 2 a wall bursts the shot; from rank 2 it is placed beside the wall, using its
		// 8 px width, and turns back.
		if ((tx = chaser.collideWithMap(objects, 20, 63)) != 0) {
			if (rank < 2) {
				chaser.nextFrame();
			} else {
				if (chaseDirX == 0) {
					for (int i = 0; i < tx; i++) {
						chaser.x = (short) (CellQuery.minX[i] - 8 - 1);
					}
				} else {
					for (int i = 0; i < tx; i++) {
						chaser.x = (short) (CellQuery.maxX[i] + 1);
					}
				}
				chaseDirX ^= 1;
			}

			// With a target, a wall hit also sets a vertical course: upward if it was already
			// bouncing up or is at or below the target's centre, unless it bounced down before,
			// and the next vertical step is a full 16 px.
			if (targetIndex >= 0) {
				if (bouncedDown != 1 && (bouncedUp != 0 || chaser.y >= ey)) {
					chaseDirY = 1;
					bouncedUp = 1;
				} else {
					bouncedDown = 1;
					chaseDirY = 0;
				}
				y = 16;
			}
		} else {
			bouncedUp = 0;
			bouncedDown = 0;
		}
		if (chaseDirY == 0) {
			chaser.y += y;
		} else {
			chaser.y -= y;
		}
		// A floor or ceiling bursts the shot if it was bouncing up; otherwise it is placed against
		// the cell, using its 7 px height, and reverses.
		if ((ty = chaser.collideWithMap(objects, 20, 63)) != 0) {
			if (bouncedUp == 1) {
				chaser.nextFrame();
			} else {
				if (chaseDirY == 0) {
					bouncedDown = 0;
					bouncedUp = 1;
					for (int i = 0; i < ty; i++) {
						chaser.y = (short) (CellQuery.minY[i] - 7 - 1);
					}
				} else {
					for (int i = 0; i < ty; i++) {
						chaser.y = (short) (CellQuery.maxY[i] + 1);
					}
				}
				chaseDirY ^= 1;
			}
		}
		// A shot that leaves the screen ends.
		if (!chaser.isVisible()) {
			chaseActive = 0;
		}
	}

	private static final void moveEnemy(Sprite sprite, int index, int distance) {
		// Steps back by distance, reverses, and shows the sequence of the new direction:
		// standFrames once it turns left, walkFrames once it turns right.
		if (enemyDir[index] == 0) {
			sprite.x -= distance;
			sprite.setSequence(standFrames[enemyType[index]]);
		} else {
			sprite.x += distance;
			sprite.setSequence(walkFrames[enemyType[index]]);
		}
		enemyDir[index] ^= 1;
	}

	private static final void updateEnemies() {
		// Freeze stops animation and each enemy's own movement for 7500 ms, but the gravity step
		// below still applies to all types except 1 and 4.
		int frozen = 0;

		if (freezeOn == 1 && bonusTime + 7500L > System.currentTimeMillis()) {
			frozen = 1;
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].image != null) {
				Sprite s1 = enemies[i];

				// Killed flyers (types 4 and 10) drop 4 px per update until drawEnemies frees them
				// below the level.
				if (enemyDead[i] != 0
						&& (enemyType[i] == 10 || enemyType[i] == 4)) {
					s1.y += 4;
				} else {
					if (frozen == 0) {
						if (enemyType[i] != 10) {
							s1.nextFrame();
						}

						// Types 0 and 6 move only vertically at 7 px per update: type 0 drops
						// until it lands and type 6 until it passes the level bottom, then both
						// climb back to enemyMinY.
						if (enemyType[i] == 0 || enemyType[i] == 6) {
							if (enemyDir[i] == 0) {
								s1.y += 7;
								if (enemyType[i] == 0
										&& s1.collideWithMap(objects, 20, 63) != 0) {
									s1.y = (short) (CellQuery.minY[0] - s1.frameHeight);
									enemyDir[i] = 1;
									continue;
								}
								if (enemyType[i] == 6 && s1.y > levelHeight) {
									s1.y = levelHeight;
									s1.setSequence(standFrames[6]);
									enemyDir[i] = 1;
								}
								continue;
							}
							if ((s1.y -= 7) < enemyMinY[i]) {
								s1.y = enemyMinY[i];
								enemyDir[i] = 0;

								if (enemyType[i] == 6) {
									s1.setSequence(walkFrames[6]);
								}
							}
							continue;
						}
					}

					boolean drop = false;
					// Gravity is 9 px per update for every type but 4 and a living type 1; drop
					// records that nothing was below.
					if ((enemyType[i] != 1 || enemyDead[i] != 0)
							&& enemyType[i] != 4) {
						s1.y += 9;
						if (s1.collideWithMap(objects, 20, 63) != 0) {
							s1.y = (short) (CellQuery.minY[0] - s1.frameHeight);
						} else {
							drop = true;
						}
					}

					if (frozen != 1 && enemyDead[i] == 0) {
						if (enemyType[i] == 10) {
							if (swayX[swayIndex] >= 0) {
								s1.nextFrame();
							} else {
								s1.prevFrame();
							}
							s1.x -= swayX[swayIndex];
							if (++swayIndex >= swayX.length) {
								swayIndex = 0;
							}
						} else if (enemyType[i] == 4) {
							s1.nextFrame();
							s1.x -= swayX[swayIndex];
							s1.y -= swayY[swayIndex];
							if (++swayIndex >= swayX.length) {
								swayIndex = 0;
							}
						} else {
							// Walkers step 3 px per update and types 1, 2 and 6 step 6; type 1
							// passes through cells.
							int s = 1;
							if (enemyType[i] == 1
									|| enemyType[i] == 2
									|| enemyType[i] == 6) {
								s++;
							}
							if (enemyDir[i] == 0) {
								s1.x += s * 3;
							} else {
								s1.x -= s * 3;
							}
							if (enemyType[i] != 1) {
								if (s1.collideWithMap(objects, 20, 63) != 0) {
									moveEnemy(s1, i, 3);
								}

								// стоящие на земле враги 2 и 8 разворачиваются у края
								if (!drop && (enemyType[i] == 2
										|| enemyType[i] == 8)) {
									// The probe is a single pixel 2 px beyond the front edge just
									// under the feet; finding no cell there turns the enemy
									// around.
									if (enemyDir[i] == 1
											&& TileMap.collectCells(
													objects, s1.x - 2, s1.y
															+ s1.frameHeight + 1,
													1, 1, 20, 63) == 0
											|| enemyDir[i] == 0
											&& TileMap.collectCells(
													objects, s1.x
															+ s1.frameWidth + 2,
													s1.y + s1.frameHeight + 1,
													1, 1, 20, 63) == 0) {
										moveEnemy(s1, i, 0);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private static final void drawSplashes(Graphics g) {
		// Borrows the HUD coin sprite: sets the map viewport and position for each splash, then
		// restores both so the HUD icon still draws in screen space.
		for (int i = 0; i < splashTimer.length; i++) {
			if (splashTimer[i] != 0) {
				short x = ballSprite.x;
				short y = ballSprite.y;
				ballSprite.viewport = tileMap;
				ballSprite.setPosition(splashX[i],
						splashY[i] - splashFrames[splashTimer[i]] * 8);
				ballSprite.paint(g);
				ballSprite.viewport = null;
				ballSprite.x = x;
				ballSprite.y = y;
				// Each paint advances a splash by one step.
				if (++splashTimer[i] >= splashFrames.length) {
					splashTimer[i] = 0;
				}
			}
		}
	}

	private static final void startFallingPiece(int x, int y) {
		// Three 24x16 frames from the background tileset; the hit box is inset 3 px at the sides.
		sideSprite.setFrames(TileMap.tilesets[backgroundIndex].image, 24, 72,
				24, 16, 3);
		sideSprite.setBounds(3, 0, sideSprite.frameWidth - 6,
				sideSprite.frameHeight);
		sideSprite.setPosition(x, y);
		sideSprite.viewport = tileMap;
	}

	private static final void updateFallingPiece() {
		// Shows the first two frames, then falls 11 px per update; on landing it becomes cell 34
		// of the background tileset, resting on the cell it hit.
		if (sideSprite.currentFrame < 2) {
			sideSprite.nextFrame();
			return;
		}
		sideSprite.y += 11;

		if (sideSprite.collideWithMap(objects, 20, 63) != 0) {
			TileMap.placeCell(backgroundIndex, 34, sideSprite.x,
					CellQuery.minY[0] - sideSprite.frameHeight);
			sideSprite.reset();
		}
	}

	private static final void addSplash(int x, int y) {
		// Takes the first idle slot, or slot 0 when both are busy, and centres the splash on the
		// point.
		int c = 0;
		for (c = 0; c < splashTimer.length; c++) {
			if (splashTimer[c] == 0) {
				break;
			}
		}
		if (c == splashTimer.length) {
			c = 0;
		}

		splashTimer[c] = 1;
		splashX[c] = x - (ballSprite.frameWidth / 2);
		splashY[c] = y - (ballSprite.frameHeight / 2);
	}

	private static final void updatePlayer() {
		// timeLeft drops once per 80 ms update, and not while the exit pauses, so 1000 lasts about
		// 80 seconds. The HUD shows it divided by 10.
		if (timerStopped == 0 && exitPending == 0 && --timeLeft == 0) {
			setPlayerState((byte) 5, facing);
			message = Strings.get("gti");
		}
		if (playerState == 5) {
			// While dying, speedY is the fall speed. It starts at -18 (upward) and grows by 3
			// per update up to 9.
			if (speedY < 9 && (speedY += 3) > 9) {
				speedY = 9;
			}
			return;
		}

		// After the exit block's 3 s pause the level ends; together with the ++ in drawState's
		// tally this moves levelIndex ahead by three.
		if (exitPending == 1 && System.currentTimeMillis() - stateTime > 3000L) {
			exitPending = 0;
			setGameState(2);
			levelIndex += 2;
			return;
		}

		player.nextFrame();

		// Growth pauses the rest of the update for 500 ms, then swaps to the powered sheet and
		// resumes the state saved by paintItem.
		if (playerState == 4) {
			if (System.currentTimeMillis() - stateTime <= 500L) {
				return;
			}
			poweredUp = 1;
			loadPlayerSheet();
			setPlayerState(savedState, facing);
		}
		// The falling piece, shot, enemies and rising item advance here once per update; enemies
		// and the item only on the main level.
		if (sideSprite.image != null) {
			updateFallingPiece();
		}
		if (chaseActive == 1) {
			updateChaserAI();
		}
		if (mapMode == 0) {
			updateEnemies();
			if (itemSprite.image != null) {
				updateItem();
			}
		}
		if (reverseFlag == 1) {
			speedX *= -1;
		}

		// speedX runs -8..8. The 0x210 key bits raise it, the 0x88 bits lower it,
		// and it eases to 0 with no key held. Negating before and after mirrors the controls when
		// reverseFlag is set.
		if ((KeyInput.keyMask & 0x210) != 0 && speedX < 8) {
			speedX++;
		} else if ((KeyInput.keyMask & 0x88) != 0 && speedX > -8) {
			speedX--;
		} else if (speedX > 0) {
			speedX--;
		} else if (speedX < 0) {
			speedX++;
		}
		if (reverseFlag == 1) {
			speedX *= -1;
		}
		// A rising jump ends, at speed -4, when none of the 0x281 key bits are held, or once 45 px
		// are climbed; at 9 px per update that is five updates.
		if (playerState == 3) {
			if ((KeyInput.keyMask & 0x281) == 0) {
				setPlayerState((byte) 2, facing);
				speedY = -4;
				return;
			}
			if (jumpBaseY - playerY >= 45) {
				speedY--;
				setPlayerState((byte) 2, facing);
				return;
			}
		} else if (playerState == 2 && speedY < 9 && (speedY += 3) > 9) {
			speedY = 9;
		}
	}

	private static final byte isMoving() {
		// Moving means a horizontal key is held or speedX has not yet eased to 0.
		if ((KeyInput.keyMask & 0x210) == 0 && (KeyInput.keyMask & 0x88) == 0 && speedX == 0) {
			return 0;
		}
		return 1;
	}

	// маркер объекта на карте: создаёт врага или платформу
	private static final void spawnFromMarker(int i) {
		// A marker cell's kind minus 64 indexes the level's object tables; types below 12 spawn an
		// enemy, 12 a bobbing ride platform. Example: kind 66 on the first level spawns type 9 at
		// (1112, 104). The marker is removed either way, so it fires once.
		int c = CellQuery.kind[i] - 64;

		if (CellQuery.minX[i] >= minViewX) {
			if (objectKinds[levelIndex][c] < 12) {
				spawnEnemy(objectKinds[levelIndex][c],
						objectXs[levelIndex][c] * 8,
						objectYs[levelIndex][c] * 8);
			} else {
				startRide(objectXs[levelIndex][c] * 8,
						objectYs[levelIndex][c] * 8, 0);
			}
		}

		TileMap.removeCell(CellQuery.minX[i], CellQuery.minY[i]);
	}

	private static final void pushOutSideways(int i) {
		// The inner box runs from playerX + 4 to + 18. A cell whose left edge lies past the
		// previous right edge stops the player at its left side, and one ending before the
		// previous left edge stops them at its right. Example: cell minX 200 and previous x 170
		// give playerX 182.
		if (CellQuery.minX[i] > prevPlayerX + 22 - 1 - 4) {
			playerX = CellQuery.minX[i] - 22 + 4;
			speedX = 0;
			return;
		}
		if (CellQuery.maxX[i] < prevPlayerX + 4) {
			playerX = CellQuery.maxX[i] - 4 + 1;
			speedX = 0;
		}
	}

	private static final void pushOutVertically(int i) {
		// A cell top below the previous feet is a landing: the tile may crumble and the player
		// stands on it, 1 px lower on kinds 26 and 29, in run state. A cell bottom above the
		// previous box top (y + 8) is a head bump: the player moves below it and falls with the
		// speed turned downward.
		if (CellQuery.minY[i] > prevPlayerY + 24 - 1 - 0) {
			crumbleTile(i);
			if (CellQuery.kind[i] != 26 && CellQuery.kind[i] != 29) {
				playerY = CellQuery.minY[i] - 24 + 0;
			} else {
				playerY = CellQuery.minY[i] - 24 + 0 + 1;
			}
			setPlayerState((byte) 1, facing);
			speedY = 0;
			return;
		}
		if (CellQuery.maxY[i] < prevPlayerY + 8) {
			playerY = CellQuery.maxY[i] - 8 + 1;
			setPlayerState((byte) 2, facing);
			if (speedY < 0) {
				speedY *= -1;
			}
		}
	}

	private static final void crumbleTile(int i) {
		// Only tiles of the background tileset crumble. Each call steps subtype 29 to 25, 30 to
		// 26, 25 to 27, 26 to 28, 27 to 57 and 28 to 58, and removes 57 and 58; 24 becomes 25 with
		// a 26 added 8 px to its right. update calls this on every tick the player stands on such
		// cells, so they step toward removal.
		if (CellQuery.layer[i] != backgroundIndex) {
			return;
		}

		int newTile = 0;
		switch (CellQuery.subtype[i]) {
			case 24: {
				TileMap.updateCell(CellQuery.layer[i], 25, CellQuery.minX[i],
						CellQuery.minY[i]);
				TileMap.placeCell(CellQuery.layer[i], 26, CellQuery.minX[i]
						+ 8, CellQuery.minY[i]);
				break;
			}
			case 25:
				newTile = 27;
				break;
			case 26:
				newTile = 28;
				break;
			case 27:
				newTile = 57;
				break;
			case 28:
				newTile = 58;
				break;
			case 29:
				newTile = 25;
				break;
			case 30:
				newTile = 26;
				break;
			case 57:
			case 58:
				TileMap.removeCell(CellQuery.minX[i], CellQuery.minY[i]);
				break;
			default:
				break;
		}

		if (newTile != 0) {
			TileMap.updateCell(CellQuery.layer[i], newTile, CellQuery.minX[i],
					CellQuery.minY[i]);
		}
	}

	private static final void collectCoin() {
		// 25 points per coin; the hundredth coin becomes a life and the count restarts at 0.
		score += 25;
		if (++coins >= 100) {
			coins -= 100;
			lives++;
		}
	}

	// находится ли клетка над головой игрока
	private static final byte isCellOverhead(int i) {
		// A cell counts as overhead when its top is above the player's and it overlaps the inner
		// box by at least 5 px at one edge, or spans the whole box. Example: box 100..114 and cell
		// 110..126 overlap by 4 px, so it does not count.
		int sX = playerX + 4;
		int sX2 = playerX + 22 - 4;
		if (CellQuery.minY[i] < playerY) {
			if ((sX2 > CellQuery.minX[i] && (sX2 < CellQuery.maxX[i] && (sX2 - CellQuery.minX[i] >= 5)))
					|| (sX > CellQuery.minX[i] && (sX < CellQuery.maxX[i] && (CellQuery.maxX[i]
							- sX >= 5)))
					|| (sX >= CellQuery.minX[i] && (sX2 <= CellQuery.maxX[i]))) {
				return 1;
			}
		}
		return 0;
	}

	private static final void handleCells(int objCnt, boolean hor) {
		// Handles the cells from the last collision query in order; hor tells a horizontal move
		// from a vertical one. Markers spawn objects, kinds 20 and up are solid, and the switch
		// applies each kind's effect. A return stops the loop, so later cells are skipped after
		// death, level end or entering a bonus room.
		int i = 0;
		while (i < objCnt) {
			if (CellQuery.kind[i] >= 64) {
				spawnFromMarker(i);
			} else {
				// A powered player hitting a coin block (kinds 40..49) from below plays its
				// animation, shows a splash and collects a coin.
				if (!hor && CellQuery.kind[i] >= 40 && CellQuery.kind[i] <= 49
						&& poweredUp == 1 && isCellOverhead(i) == 1) {
					TileMap.queueAnimation(multiCoinFrames[CellQuery.kind[i] - 40],
							CellQuery.layer[i], CellQuery.minX[i],
							CellQuery.minY[i]);
					addSplash(
							CellQuery.minX[i] + ((CellQuery.maxX[i] - CellQuery.minX[i]) / 2),
							CellQuery.minY[i]);
					collectCoin();
				}

				if (CellQuery.kind[i] >= 20) {
					if (hor) {
						pushOutSideways(i);
					} else {
						pushOutVertically(i);
					}
				}
			}

			// Kinds 1, 3 and 5 kill; 2 is a loose coin; 4 kills unless the shield is active; 7 is
			// the exit block, hit from below while rising; 8 opens a bonus room; 9 ends the level.
			switch (CellQuery.kind[i]) {
				case 1:
				case 3:
				case 5:
					setPlayerState((byte) 5, facing);
					return;
				case 2:
					TileMap.removeCell(CellQuery.minX[i], CellQuery.minY[i]);
					collectCoin();
					break;
				case 4:
					if (shieldOn == 1 && bonusTime + 7500L > System.currentTimeMillis()) {
						break;
					}
					setPlayerState((byte) 5, facing);
					return;
				case 7:
					if (isCellOverhead(i) != 0 && speedY < 0) {
						exitPending = 1;
						TileMap.updateCell(backgroundIndex, 31, CellQuery.minX[i],
								CellQuery.minY[i]);
						TileMap.queueAnimation(multiCoinFrames[0], backgroundIndex, CellQuery.minX[i], CellQuery.minY[i]);
						sounds.play(musicWa, 1);
						stateTime = System.currentTimeMillis();
						return;
					}
					break;
				case 8:
					TileMap.updateCell(CellQuery.layer[i], 24, CellQuery.minX[i],
							CellQuery.minY[i]);
					// Depending on the subtype a 29 or 24 cell is placed 16 px to the right before
					// the room opens.
					if (CellQuery.subtype[i] == 93) {
						TileMap.placeCell(CellQuery.layer[i], 29,
								CellQuery.minX[i] + 16, CellQuery.minY[i]);
					} else if (CellQuery.subtype[i] == 94) {
						TileMap.placeCell(CellQuery.layer[i], 24,
								CellQuery.minX[i] + 16, CellQuery.minY[i]);
					}
					enterBonusLevel();
					return;
				case 9:
					setGameState(2);
					return;
				default:
					// The remaining kinds only react to vertical moves.
					if (hor) {
						break;
					}
					switch (CellQuery.kind[i]) {
						case 21:
							// Kind 21 gives one coin and becomes 23; kind 24 becomes 23 and
							// releases an item; kind 25 knocks out a falling piece when powered.
							if (isCellOverhead(i) == 1) {
								TileMap.updateCell(CellQuery.layer[i], 23,
										CellQuery.minX[i], CellQuery.minY[i]);
								collectCoin();
								addSplash(
										CellQuery.minX[i]
												+ ((CellQuery.maxX[i] - CellQuery.minX[i]) / 2),
										CellQuery.minY[i]);
							}
							break;
						case 23:
							if (poweredUp == 1 && isCellOverhead(i) == 1) {
								TileMap.queueAnimation(frameDust,
										CellQuery.layer[i], CellQuery.minX[i],
										CellQuery.minY[i]);
							}
							break;
						case 24:
							if (isCellOverhead(i) == 1) {
								TileMap.updateCell(CellQuery.layer[i],
										23, CellQuery.minX[i], CellQuery.minY[i]);
								releaseItem(CellQuery.minX[i],
										CellQuery.minY[i],
										CellQuery.maxX[i] - CellQuery.minX[i],
										CellQuery.maxY[i] - CellQuery.minY[i]);
							}
							break;
						case 25:
							if (poweredUp == 1 && isCellOverhead(i) == 1) {
								TileMap.removeCell(CellQuery.minX[i],
										CellQuery.minY[i]);
								startFallingPiece(CellQuery.minX[i],
										CellQuery.minY[i]);
							}
							break;
						case 27:
							// Kind 27 is treated as two 24 px halves: both become cell 31, and
							// maxX and minX are shifted so isCellOverhead tests each half for the
							// dust animation.
							if (poweredUp == 1 && CellQuery.minY[i] < playerY) {
								TileMap.updateCell(backgroundIndex,
										31, CellQuery.minX[i],
										CellQuery.minY[i]);
								TileMap.placeCell(backgroundIndex, 31,
										CellQuery.minX[i] + 24,
										CellQuery.minY[i]);
								CellQuery.maxX[i] -= 24;
								if (isCellOverhead(i) == 1) {
									TileMap.queueAnimation(frameDust,
											backgroundIndex, CellQuery.minX[i],
											CellQuery.minY[i]);
								}
								CellQuery.minX[i] += 24;
								CellQuery.maxX[i] += 24;
								if (poweredUp == 1 && isCellOverhead(i) == 1) {
									TileMap.queueAnimation(frameDust,
											backgroundIndex, CellQuery.minX[i],
											CellQuery.minY[i]);
								}
							}
							break;
						case 28:
							// Kind 28 works the same way, with its second part 16 px below.
							if (poweredUp == 1 && CellQuery.minY[i] < playerY) {
								TileMap.updateCell(backgroundIndex,
										31, CellQuery.minX[i],
										CellQuery.minY[i]);
								TileMap.placeCell(backgroundIndex, 31,
										CellQuery.minX[i], CellQuery.minY[i]
												+ 16);
								if (isCellOverhead(i) == 1) {
									TileMap.queueAnimation(frameDust,
											backgroundIndex, CellQuery.minX[i],
											CellQuery.minY[i] + 16);
								}
							}
							break;
						default:
							break;
					}
					break;
			}
			i++;
		}
	}

	public final static void update() {
		// Runs at most once per 80 ms while playing: the player update, then the death fall, the
		// ride, the ground check, vertical and then horizontal movement with collisions, and the
		// stand or run switch.
		long t = System.currentTimeMillis();
		if (gameState != 1) {
			return;
		}
		if (t - lastUpdate < 80L) {
			return;
		}
		lastUpdate = t;

		updatePlayer();
		// Growth and the exit pause keep the player in place.
		if (playerState == 4 || exitPending == 1) {
			return;
		}

		// Dying: the player falls by speedY; once below the level and at least 4 s after death,
		// the power-up is lost and a life spent, and the intro state restarts the level.
		if (playerState == 5) {
			playerY += speedY;

			if (playerY > levelHeight + speedY
					&& t - stateTime > 4000L) {
				poweredUp = 0;
				// Reaching 0 lives ends the game. paint handles gameOverPending so
				// the last frame is still drawn.
				if (--lives <= 0) {
					gameOverPending = 1;
					return;
				}
				setGameState(0);
			}
			return;
		}

		if (rideSprite.image != null && updateRide() == 1) {
			setPlayerState((byte) 0, facing);
			return;
		}

		// проверка опоры под ногами
		if (playerState == 0 || playerState == 1) {
			// Probes a strip just under the feet, 1 px wider than the box on each side; with no
			// cell there, or no overlap 1 px lower, the player starts falling at 9. Cells stood on
			// go through crumbleTile every update.
			int h = 0;
			player.setPosition(playerX, playerY + 1);
			if (TileMap.collectCells(objects,
					player.x + player.boundsX - 1, player.y
							+ player.frameHeight, player.boundsWidth + 2, 1,
					20, 63) == 0) {
				speedY = 9;
				setPlayerState((byte) 2, facing);
			} else if ((h = player.collideWithMap(objects, 20,
					63)) == 0) {
				speedY = 9;
				setPlayerState((byte) 2, facing);
			} else {
				for (int i = 0; i < h; i++) {
					crumbleTile(i);
				}
			}
		}

		if (speedY != 0) {
			int h = 0;
			prevPlayerY = playerY;
			playerY += speedY;

			// Falling into the bottom 12 px of the level kills.
			if (playerY > levelHeight - 12) {
				setPlayerState((byte) 5, facing);
				return;
			}

			player.setPosition(playerX, playerY);
			// Rising uses collideWithMap; falling first counts cells in a slightly widened box and
			// asks collideWithMap only when more than one was found.
			if (speedY < 0) {
				h = player.collideWithMap(objects, 1, 1);
			} else {
				if ((h = TileMap.collectCells(objects,
						player.x + player.boundsX - 1, player.y
								+ player.boundsY, player.boundsWidth + 2,
						player.boundsHeight, 1, 1)) > 1) {
					h = player.collideWithMap(objects, 1, 1);
				}
			}

			if (h != 0) {
				handleCells(h, false);
			}
			player.setPosition(playerX, playerY);
		}

		if (speedX != 0) {
			int h = 0;
			prevPlayerX = playerX;
			playerX += speedX;
			player.setPosition(playerX, playerY);
			if ((h = player.collideWithMap(objects, 1, 1)) != 0) {
				handleCells(h, true);
			}

			// Clamps x so the frame's right edge meets the end of the level, and the left side to
			// cameraX on a main level or 0 in a bonus room.
			if (playerX > levelWidth - 24 + 2) {
				speedX = 0;
				playerX = levelWidth - 24 + 2;
			} else if (mapMode == 0 && playerX < cameraX) {
				speedX = 0;
				playerX = cameraX;
			} else if (mapMode == 1 && playerX < 0) {
				speedX = 0;
				playerX = 0;
			}
			player.setPosition(playerX, playerY);
		}

		// Running turns to standing once nothing keeps the player moving, and back again.
		if (playerState == 1 && isMoving() == 0) {
			setPlayerState((byte) 0, facing);
			return;
		} else if (playerState == 0 && isMoving() == 1) {
			setPlayerState((byte) 1, facing);
		}
	}

	private static final void paintItem(Graphics g) {
		// Runs from paint, so pickup is tested on every frame.
		if (itemSprite.image == null) {
			return;
		}

		// While rising out of a block, the item is clipped to the part above the block top. With a
		// height of 16 and y 5 pixels below itemTopY, 11 rows show.
		if (itemRising == 1) {
			g.setClip(itemSprite.x + TileMap.offsetX - TileMap.scrollX,
					itemSprite.y + TileMap.offsetY - TileMap.scrollY,
					itemSprite.frameWidth, itemSprite.frameHeight
							- (itemSprite.y - itemTopY));
			itemSprite.paint(g);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			itemSprite.paint(g);
		}

		// Pickup needs the item out of its block. Unpowered, it starts growth and remembers the
		// state to resume; powered, it raises the rank and sets bonusReady, and reaching 7 trades
		// the rank for a life with rank back at 3.
		if (itemRising != 0 || itemSprite.overlaps(player) == false) {
			return;
		}

		if (poweredUp == 0) {
			savedState = playerState;
			setPlayerState((byte) 4, facing);
		} else {
			if (++rank >= frameSrcX.length) {
				lives++;
				rank = 3;
			}
			bonusReady = 1;
		}
		itemSprite.reset();
	}

	private static final void killEnemy(int i) {
		// The death sequence follows the walking direction; the score adds the absolute value, so
		// a tough enemy gives 500.
		if (enemyDir[i] == 0) {
			enemies[i].setSequence(fallFrames[enemyType[i]]);
		} else {
			enemies[i].setSequence(hitFrames[enemyType[i]]);
		}
		enemyDead[i]++;
		score += Math.abs(enemyScore[enemyType[i]]);
		if (targetIndex == i) {
			targetIndex = -1;
		}
	}

	private static final void drawEnemies(Graphics g) {
		// Draws enemies near the camera and frees those outside the level or left of cameraX.
		// Contact with a living enemy kills the player, except that a positive-score enemy is
		// stomped when the player is jumping or falling, not moving up, and their feet are no
		// lower than its bottom (6 px lower on type 2).
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].image != null) {
				Sprite s1;
				if ((s1 = enemies[i]).y + s1.frameHeight >= 0
						&& s1.y <= levelHeight
						&& s1.x + s1.frameWidth >= cameraX
						&& s1.x <= levelWidth) {
					s1.paint(g);
					if (enemyDead[i] == 0 && s1.overlaps(player)) {
						if (enemyScore[enemyType[i]] > 0) {
							// сверху врага можно раздавить прыжком
							if (playerState != 3 && playerState != 2
									|| speedY < 0
									|| playerY + player.frameHeight > s1.y
											+ s1.frameHeight
									&& (enemyType[i] != 2 || playerY
											+ player.frameHeight > s1.y
											+ s1.frameHeight + 6)) {
								setPlayerState((byte) 5, facing);
							} else {
								killEnemy(i);
							}
						} else {
							setPlayerState((byte) 5, facing);
						}
					}
				} else {
					s1.reset();
				}
			}
		}
	}

	private static final void drawNumber(Graphics g, int num, int x, int y,
			int maxDigits) {
		// Draws num right-aligned in 8 px cells from x, with leading zeros and the high digits
		// dropped past maxDigits; negatives show as 0, and maxDigits of 0 or less uses the digit
		// count, still drawing one digit for 0. Example: 345 with 5 digits draws 00345, 123456
		// with 5 draws 23456.
		int t = 1;
		int i;
		if (num < 0) {
			num = 0;
		}
		if (maxDigits <= 0) {
			maxDigits = 0;
			while (num / t != 0) {
				maxDigits++;
				t *= 10;
			}
		}

		if (maxDigits > 0) {
			maxDigits--;
		}
		i = x + maxDigits * 8;

		for (t = 1; maxDigits >= 0; t *= 10) {
			digitSprite.setFrame(num / t % 10);
			digitSprite.setPosition(i, y);
			digitSprite.paint(g);
			i -= 8;
			maxDigits--;
		}
	}

	private static final void layoutHud() {
		// Lays the HUD along the top of the view: lives at the left, time at the right, coins and
		// score spaced evenly between in the room left after 80 px. Example: a view at x 0 and 240
		// wide puts the time icon at 207, the gap at (207 - 26 - 80) / 3 = 33, the coin icon at 59
		// and the score icon at 118.
		int y = viewY + 3;
		int x = viewX + 3;

		statsY = y + 2;

		livesSprite.setPosition(x, y);
		statsX[0] = x + 11 + 3;

		timeSprite.setPosition(viewX + viewWidth - 12 - 2 - 6 - 13,
				y + 0);
		statsX[3] = timeSprite.x + 13 + 3;

		x = statsX[0] + 3 + 6;
		int middleGap = timeSprite.x - x;
		middleGap -= 80;
		middleGap /= 3;

		ballSprite.setPosition(x + middleGap, y + 1);
		statsX[1] = ballSprite.x + 9 + 3;

		x = statsX[1] + 12 + 2 + middleGap;
		scoreSprite.setPosition(x, y + 0);
		statsX[2] = x + 13 + 3;
	}

	private static final void drawStats(Graphics g) {
		// Digit counts: 1 for lives, 2 for coins, 5 for score and 2 for timeLeft divided by 10.
		drawNumber(g, lives, statsX[0], statsY, 1);
		livesSprite.paint(g);

		// The coin icon spins in the direction the player faces.
		if (facing == 0) {
			ballSprite.nextFrame();
		} else {
			ballSprite.prevFrame();
		}

		drawNumber(g, coins, statsX[1], statsY, 2);
		ballSprite.paint(g);

		drawNumber(g, score, statsX[2], statsY, 5);
		scoreSprite.paint(g);
		drawNumber(g, timeLeft / 10, statsX[3], statsY, 2);
		timeSprite.paint(g);
	}

	private static final void setGameState(int state) {
		// Changing state stamps its start time, resets the hint timer and asks for a full redraw.
		// Entering the intro stops the music unless the player is dying; entering play starts the
		// level tune.
		if (gameState == state) {
			return;
		}

		gameState = state;
		stateStartTime = System.currentTimeMillis();
		lastTick = stateStartTime;
		redrawFlag = 1;
		if (state == 0 && playerState != 5) {
			sounds.stop(0);
		}
		if (state == 1) {
			frameDelay = 80;
			if (musicFlags[levelIndex] == 0) {
				sounds.play(musicI1, 0);
			} else {
				sounds.play(musicI2, 0);
			}
		} else {
			frameDelay = 50;
		}
	}

	private static final void drawCenteredText(Graphics g, String s, int y) {
		// Draws s centred with a grey copy 1 px up and left as a shadow, then restores the colour.
		Font f = g.getFont();
		int c = g.getColor();
		g.setColor(0x606060);
		g.drawString(s, ((screenWidth - f.stringWidth(s)) / 2) - 1, y - 1,
				0);
		g.setColor(c);
		g.drawString(s, (screenWidth - f.stringWidth(s)) / 2, y,
				0);
	}

	// экраны вне игрового процесса: заставка уровня, итоги, конец игры, финал
	private static final void drawState(Graphics g, boolean sc) {
		// Draws and times every screen outside play. A screen transition in progress is stopped
		// and that frame skipped.
		Font font = g.getFont();

		if (GameScreen.transitioning) {
			GameScreen.stopTransition();
			return;
		}

		switch (gameState) {
			case 0: {
				// The intro is drawn once; later paints load the level once and switch to play 5.5
				// s after the intro began.
				if (redrawFlag == 0) {
					if (levelLoaded == 0) {
						startLevel();
						levelLoaded = 1;
					}
					if (System.currentTimeMillis() - stateStartTime >= 5500L) {
						setGameState(1);
						GameScreen.resetTransition();
					}
					return;
				}
				levelLoaded = 0;
				if (redrawFlag != 1 && !sc) {
					break;
				}
				redrawFlag = 0;
				sounds.play(musicGr, 1);
				stateStartTime = System.currentTimeMillis();
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);

				// Three lines spaced by a quarter of the spare height, but at most one line height
				// apart; when capped, sy2 shifts the block toward the middle.
				int lhy = (screenHeight - 3 * font.getHeight()) / 4;
				int sy2 = 0;
				if (lhy > font.getHeight()) {
					lhy = font.getHeight();
					sy2 = (screenHeight - 5 * lhy) / 2 - lhy;
				}

				drawCenteredText(g, characterNames[character], lhy + sy2);
				drawCenteredText(g, Strings.get("gre"), lhy * 2
						+ font.getHeight() + sy2);
				drawCenteredText(g, Strings.get("gst") + " "
						+ (levelIndex + 1), lhy * 3 + 2 * font.getHeight()
						+ sy2);
				return;
			}
			case 2:
			case 4: {
				if (redrawFlag == 1 && gameState == 2) {
					redrawFlag = 0;
					sounds.stop(0);
				}

				// d counts 50 ms ticks. The level tally counts the remaining time down and the
				// score up by 10 per tick, never past the time left, and after 100 ticks adds
				// timeLeft / 10 * 10 for real and moves on, to state 4 after the sixteenth level.
				// Example: timeLeft 437 shows 43, reads 33 x 10 : score + 100 at tick 10, and adds
				// 430 at the end.
				long d = (System.currentTimeMillis() - stateStartTime) / 50L;
				if (gameState == 2) {
					if (d > 100L) {
						score += timeLeft / 10 * 10;
						playerX = 0;
						playerY = 0;
						if (++levelIndex >= 16) {
							setGameState(4);
							return;
						}
						setGameState(0);
						return;
					}
				} else if (System.currentTimeMillis() - stateStartTime >= 3500L) {
					// The final tally shows the life bonus for 3.5 s before the credits.
					setGameState(5);
				}

				if (timeLeft / 10 - d < 0L) {
					d = timeLeft / 10;
				}

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				int lnh = (screenHeight - font.getHeight() * 2) / 3;
				int sy2 = 0;
				if (lnh > font.getHeight()) {
					sy2 = (screenHeight - 3 * font.getHeight()) / 2;
				}
				if (++colorIndex >= GameScreen.palette.length) {
					colorIndex = 0;
				}
				g.setColor(0xFFFFFF);
				if (gameState == 2) {
					drawCenteredText(g, Strings.get("gbo"), sy2);
				} else {
					drawCenteredText(g, Strings.get("glb"), sy2);
				}
				g.setColor(GameScreen.palette[colorIndex]);

				if (gameState == 2) {
					drawCenteredText(
							g,
							Integer.toString(timeLeft / 10 - (int) d) + " x 10 : "
									+ (score + (int) d * 10),
							lnh * 2);
					return;
				}
				drawCenteredText(
						g,
						lives + " x 1000 : " + lives * 1000,
						lnh * 2);
				return;
			}
			case 3:
				// Game over is drawn once and after 3.5 s ends the run through showResult.
				if (redrawFlag != 1 && !sc) {
					if (System.currentTimeMillis() - stateStartTime >= 3500L) {
						showResult();
						return;
					}
					break;
				}
				redrawFlag = 0;
				g.setColor(0xFFFFFF);
				drawCenteredText(g, Strings.get("gov"), (screenHeight - font.getHeight()) / 2);
				return;
			case 5:
				// First credits paint: adds 1000 per life once, loads the end text and sizes the
				// scroller to the screen, with a last argument of 8, 0 or 16 by screen size.
				if (redrawFlag == 1) {
					sounds.play(musicI2, 0);
					if (lifeBonusAdded == 0) {
						lifeBonusAdded = 1;
						score += 1000 * lives;
					}
					int height = Font.getFont(64, 0, 0).getHeight();
					redrawFlag = 0;
					creditsPhase = 0;
					MenuList.reset();
					scroller.setText(Strings.get("end"));
					if (screenHeight > 100 && screenWidth > 100) {
						if (screenHeight > 120 && screenWidth > 120) {
							if (screenHeight > 230 && screenWidth > 230) {
								scroller.setBounds(8, 0, screenWidth - 8, screenHeight + height, 16);
							} else {
								scroller.setBounds(8, 0, screenWidth - 8, screenHeight + height, 0);
							}
						} else {
							scroller.setBounds(8, 0, screenWidth - 8, screenHeight + height, 8);
						}
					} else {
						scroller.setBounds(8, 0, screenWidth - 8, screenHeight + height, 8);
					}
					creditsY = screenHeight;
				}
				// A zeroed stateStartTime, set by the fire key, ends the credits.
				if (stateStartTime == 0L) {
					showResult();
					return;
				}
				// прокрутка финальных титров
				if (creditsPhase == 0) {
					// Phase 0 scrolls 1 px per paint and moves one line each time a full line has
					// passed, until the last page shows; phase 1 scrolls that page off and starts
					// again from the top.
					if (--creditsY <= -MenuList.lineHeight) {
						creditsY = 0;
						MenuList.move(1);
						if (MenuList.firstLine == MenuList.lineCount - MenuList.visibleLines) {
							creditsPhase++;
						}
					}
				} else if (--creditsY <= -MenuList.visibleLines * MenuList.lineHeight) {
					creditsPhase = 0;
					creditsY = screenHeight;
					MenuList.rewind();
				}
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The text is drawn twice, grey 1 px up-left and then white, for a shadow.
				g.setColor(0x606060);
				MenuList.setTop(creditsY - 1);
				MenuList.setLeft(-1);
				MenuList.draw(g, true, false);
				MenuList.setLeft(0);
				MenuList.setTop(creditsY);
				g.setColor(0xFFFFFF);
				MenuList.draw(g, true, false);
				break;
			default:
				break;
		}
	}

	public static final boolean paint(Graphics g, boolean sc) {
		// In play this draws the map, sprites and HUD and also runs the per-frame logic: shot
		// hits, enemy contact and item pickup.
		if (gameState != 1) {
			drawState(g, sc);
			return true;
		}
		if (redrawFlag == 1 || sc) {
			redrawFlag = 0;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// After a bomb the view stays white for 150 ms.
		if (bombFlash == 1) {
			if (bonusTime + 150L > System.currentTimeMillis()) {
				g.setColor(0xFFFFFF);
				g.fillRect(viewX, viewY, viewWidth, viewHeight);
				return true;
			}
			bombFlash = 0;
		}

		// камера не возвращается назад на обычном уровне
		if (mapMode == 0) {
			// On a main level the camera only moves right: it follows the player centre (x + 22 -
			// 160) forward, at most to levelWidth - 304, and the view scrolls to the player unless
			// that would pass left of cameraX.
			if (playerX + 24 - 2 - (320 / 2) > cameraX
					&& playerX + 24 - 2 - (320 / 2) <= levelWidth - 304) {
				cameraX = playerX + 24 - 2 - (320 / 2);
			}
			if (playerX + 24 - 2 - viewWidth / 2 < cameraX) {
				cameraX = TileMap.clampScrollX(cameraX);
			} else {
				TileMap.clampScrollX(playerX + 24 - 2 - viewWidth / 2);
			}
		} else {
			TileMap.clampScrollX(playerX + 24 - 2 - viewWidth / 2);
		}
		TileMap.clampScrollY(playerY - (viewHeight - 24) / 2);

		// Map animations advance on every second paint.
		if ((frameToggle ^= 1) != 0) {
			TileMap.advanceAnimations();
		}
		TileMap.paint(g);
		g.setClip(0, 0, screenWidth, screenHeight);

		if (sideSprite.image != null) {
			sideSprite.paint(g);
		}

		if (rideSprite.image != null) {
			// Off screen, the platform is marked by the hook at the view's right edge at its
			// height, only on a main level.
			if (rideSprite.isVisible()) {
				rideSprite.paint(g);
			} else if (mapMode == 0) {
				g.setClip(TileMap.offsetX, TileMap.offsetY,
						TileMap.viewWidth, TileMap.viewHeight);

				hookSprite.x = (short) (viewX + viewWidth - 7 - 2);
				hookSprite.y = (short) (rideSprite.y + TileMap.offsetY - TileMap.scrollY);
				hookSprite.paint(g);
				hookSprite.nextFrame();
			}
		}

		if (chaseActive == 1) {
			updateChaser();
		}
		if (mapMode == 0) {
			drawEnemies(g);
			paintItem(g);
		}
		if (chaseActive == 1) {
			chaser.paint(g);
		}

		player.setPosition(playerX, playerY);
		player.paint(g);

		drawSplashes(g);
		drawStats(g);

		if (playerState == 5 && message != null
				&& gameOverPending == 0) {
			g.setColor(0xFFFFFF);
			drawCenteredText(g, message, (screenHeight - g.getFont()
					.getHeight()) / 2);
		}

		// The switch to game over waits until this final frame has been drawn.
		if (gameOverPending == 1) {
			gameOverPending = 0;
			setGameState(3);
		}
		drawSoftKeyHint(g);
		return true;
	}

	// подсказка на софт-клавише, уезжающая вниз через 7.5 секунд
	private static final void drawSoftKeyHint(Graphics g) {
		// The hint sits at the bottom right for 7.5 s after lastTick, then slides down 1 px each
		// 125 ms and stops drawing once it has moved a font height; at 8.5 s it is 8 px lower.
		// While it slides, its old area is blacked out first.
		int alpha = 0;
		long th;
		if ((th = (System.currentTimeMillis() - lastTick)) > 7500L) {
			alpha = (int) ((th - 7500L) / 125L);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		if (alpha != 0) {
			if (alpha < GameScreen.fontHeight
					|| hintDrawn == 1) {
				int y2 = GameScreen.screenHeight;
				if (GameScreen.screenHeight < viewY + viewHeight) {
					y2 = viewY + viewHeight;
				}
				hintDrawn = 0;
				g.setColor(0x000000);
				g.fillRect(GameScreen.screenWidth, y2,
						GameScreen.softKeyWidth + GameScreen.spaceWidth,
						GameScreen.fontHeight);
				g.fillRect(viewX + viewWidth, GameScreen.screenHeight,
						screenWidth - viewX - viewWidth, GameScreen.fontHeight);
			}
			if (alpha > GameScreen.fontHeight) {
				return;
			}
		}
		g.setFont(GameScreen.smallFont);
		g.setColor(0xFF0000);
		g.fillRoundRect(GameScreen.screenWidth, GameScreen.screenHeight + alpha,
				GameScreen.softKeyWidth + GameScreen.spaceWidth, GameScreen.fontHeight,
				5, 5);
		g.setColor(0xFFFFFF);
		g.drawString(GameScreen.softKeyLeft, 1 + screenWidth
				- GameScreen.softKeyWidth - GameScreen.spaceWidth / 2, 1
				+ screenHeight - GameScreen.fontHeight + alpha,
				0);

		hintDrawn = 1;
	}

	private static final void showResult() {
		// Frees both sheets, stops the music and hands the score to the engine; a cheated run
		// reports 0.
		clearEnemies();
		clearSprites();
		sounds.stop(0);
		lifeBonusAdded = 0;
		// с читами рекорд не засчитывается
		if (cheated == 1) {
			engine.onGameOver(true, 0);
			return;
		}
		engine.onGameOver(true, score);
	}

	// спрайт для текущей страницы справки
	private static final void loadHelpSprite() {
		// Help pages 0..4 show the unpowered sheet and later pages the powered one, reloading only
		// on change. Page 0 shows running, 1 the frameFall sequence, 2 and 3 background tiles, 4
		// the power item, 5..11 the rank items, and 12 and up enemies in menuItemOrder.
		menuSprite.reset();

		if (sheetImage == null || (menuIndex <= 4 && poweredUp == 1)) {
			poweredUp = 0;
			loadPlayerSheet();
		} else if (menuIndex > 4 && poweredUp == 0) {
			poweredUp = 1;
			loadPlayerSheet();
		}

		if (menuIndex == 0 || menuIndex == 1) {
			menuSprite.setFrames(sheetImage, 0, 11, 22, 24, 18);
			if (menuIndex == 0) {
				menuSprite.setSequence(frameRun);
			} else {
				menuSprite.setSequence(frameFall);
			}
		} else if (menuIndex == 2) {
			menuSprite.setFrames(TileMap.tilesets[TileMap.findTileset("/ba")].image, 0, 0, 16, 16, 8);
		} else if (menuIndex == 3) {
			menuSprite.setFrames(TileMap.tilesets[TileMap.findTileset("/ba")].image, 0, 56, 24, 16, 4);
			menuSprite.setSequence(menuFrames);
		} else if (menuIndex == 4) {
			menuSprite.setFrames(sheetImage, 0, 83, 18, 16, 8);
		} else if (menuIndex > 4 && menuIndex < 4 + 8) {
			menuSprite.setFrames(sheetImage, frameSrcX[menuIndex - 5],
					frameSrcY[menuIndex - 5], frameW[menuIndex - 5],
					frameH[menuIndex - 5], frameCounts[menuIndex - 5]);
		} else {
			byte index = menuItemOrder[menuIndex - (4 + 8)];
			// The enemy sheet is reloaded only when a page needs a different one.
			if (menuLastSheet != enemySheet[index]) {
				menuLastSheet = enemySheet[index];
				previewImage = ResourceUtil.loadImage(enemySheetPaths[menuLastSheet]);
			}
			menuSprite.setFrames(previewImage, enemySrcX[index],
					enemySrcY[index], enemyW[index], enemyH[index], enemyFrames[index]);
			menuSprite.setSequence(standFrames[index]);
		}
	}

	public static final void renderMenu(Graphics g, boolean sc) {
		// Entering help remembers the current poweredUp, so onMenuKey can restore it.
		if (menuIndex == -1) {
			menuIndex = 0;
			savedPoweredUp = poweredUp;
			poweredUp = 1;
		}

		// A page change rebuilds the picture and loads its help text h<n> into the scroller below
		// it.
		if (menuDirty == 1) {
			menuDirty = 0;
			menuLastIndex = -1;
			loadHelpSprite();

			menuSprite.setPosition((GameScreen.width - menuSprite.frameWidth)
					/ 2, 4 - 1);

			MenuList.reset();
			scroller.setText(Strings.get("h" + menuIndex));
			scroller.setBounds(8, menuSprite.frameHeight + 2 + 4, GameScreen.width - 8, GameScreen.height - 1, 0);
		}

		// The page text is redrawn on a full repaint or when the scroll position changed.
		if (sc || menuLastIndex != MenuList.getSelected()) {
			menuLastIndex = (byte) MenuList.getSelected();
			g.setColor(0x6688DD);
			g.fillRect(0, 0, GameScreen.width, GameScreen.height);
			g.setColor(0xFFFFFF);
			MenuList.draw(g, true, true);
			menuBlink = 0;
		}

		// The picture animates on every second call.
		menuBlink ^= 1;

		if (menuBlink != 0) {
			menuSprite.nextFrame();
		}
		g.setColor(0x6688DD);
		g.fillRect(0, 4 - 1, GameScreen.width, menuSprite.frameHeight);
		menuSprite.paint(g);
		if (++colorIndex >= GameScreen.palette.length) {
			colorIndex = 0;
		}

		g.setColor(GameScreen.palette[colorIndex]);

		// The arrows sit halfway between the picture and the screen edge and shift with
		// colorIndex, so they pulse with the colour cycle; the left one is hidden on page 0 and
		// the right one when no next page exists.
		int x = (menuSprite.x - g.getFont().charWidth('<') + GameScreen.palette.length) / 2 - colorIndex;
		int y = menuSprite.y + (menuSprite.frameHeight - g.getFont().getHeight()) / 2;
		if (menuIndex > 0) {
			g.drawChar('<', x, y, 0);
		}
		if (menuArrowRight == 1) {
			g.drawChar('>', GameScreen.width
					- x - g.getFont().charWidth('>'), y, 0);
		}
	}

	public static final void onMenuKey(int keyCode) {
		// Up and down scroll, left and right turn pages.
		if (KeyInput.isUpKey(keyCode)) {
			MenuList.move(-1);
		} else if (KeyInput.isDownKey(keyCode)) {
			MenuList.move(1);
		} else if (KeyInput.isLeftKey(keyCode)) {
			if (menuIndex > 0) {
				menuIndex--;
				menuDirty = 1;
			}
		} else if (KeyInput.isRightKey(keyCode)) {
			if (menuArrowRight == 1) {
				menuIndex++;
				menuDirty = 1;
			}
		} else {
			// Any key other than the arrows leaves help and reloads the sheet if poweredUp was
			// changed.
			menuSprite.reset();
			menuLastSheet = menuLastIndex = -1;
			menuIndex = -1;
			previewImage = null;
			menuArrowRight = 1;
			menuDirty = 1;
			MenuList.reset();

			gcPause();
			if (savedPoweredUp != poweredUp) {
				poweredUp = savedPoweredUp;
				loadPlayerSheet();
			}
			engine.returnToMenu();

			return;
		}

		// The right arrow stays on only while the string for the next page exists.
		if (Strings.exists("h" + (menuIndex + 1))) {
			menuArrowRight = 1;
		} else {
			menuArrowRight = 0;
		}
	}
}
