/*
 * Runs the game's full-screen canvas. One thread loads resources behind a splash progress bar,
 * then loops at a fixed frame delay; each frame it handles at most one queued key and paints the
 * current screen. An integer state selects both the key handler and the draw routine for each
 * screen: splash, intro, language list, main menu, the screens driven by GameScreen2, name entry,
 * the score table, the score code and exit. setState is the single point where screens change: it
 * starts a stripe or wipe transition, swaps LCDUI commands on devices without a known soft key
 * code, and sets the frame delay. Settings persist in the "Cfg" record store, and nearly all state
 * sits in static fields read by GameScreen2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Only the constructor creates the running instance. Because the fields are static, a second
 * instance would share and overwrite the same screen, font, layout and transition state.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	private static Init midlet;
	public static ResourceUtil loader = new ResourceUtil();
	private static GameScreen2 scene;
	private static Random random = new Random();
	/**
	 * Holds the most recent non-zero key code from keyPressed, or 0 when none is waiting. tick
	 * consumes it, so a key pressed before tick runs replaces any earlier unhandled key.
	 */
	private static int pendingKey;
	private static Thread thread;
	private static Font titleFont;
	public static Font smallFont;
	public static int fontHeight;
	public static int spaceWidth;
	public static int softKeyWidth;
	private static int okWidth;
	private static int cancelWidth;
	public static KeyInput keys;
	public static HighScores scores;
	public static Vibrator vibrator;
	public static MusicPlayer music;
	public static Strings strings;
	public static MenuList menu = new MenuList();
	private static Display display;
	private static Displayable previousDisplayable;
	public static int width;
	public static int height;
	/**
	 * Target length of one frame in milliseconds. run sleeps only for the part of it not spent in
	 * tick and paint. setState sets it to 80 outside the game and copies GameScreen2.frameDelay
	 * during play.
	 */
	private static int frameDelay = 75;
	/**
	 * Splash bar fill as a percentage from 0 to 100. setProgress only lets it grow.
	 */
	private static int progress;
	private static String loadingText;
	/**
	 * Sixteen RGB colours rising from dark grey to white and back down. Animated text steps
	 * through them by index, and drawScoreTable uses length / 2 to start odd rows half a cycle
	 * away.
	 */
	public static int[] palette = {2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 15790320, 16777215, 15790320, 14737632, 12632256, 10526880, 8421504, 6316128, 4210752};
	public static int selectedIndex;
	private static int lastSelectedIndex;
	private static int listTop;
	/**
	 * -1 means the language list layout has not been computed yet. drawLanguageList computes
	 * lineGap and listTop once, the first time it draws.
	 */
	private static int lineGap = -1;
	/**
	 * -1 never matches a real MenuList selection, so the next drawCodeScreen call always repaints.
	 */
	private static int lastMenuIndex = -1;
	private static int titleMusicId = -1;
	/**
	 * 0 is the main list, where menuIndex runs 0 to 7. 1 is the start sub-list, where optionIndex
	 * runs 0 to 2.
	 */
	private static int subMenu = 0;
	private static int menuIndex = 1;
	private static int optionIndex;
	private static String hintText;
	private static int hintY;
	public static String softKeyLeft;
	private static String okLabel;
	private static String cancelLabel;
	private static Command leftCommand;
	private static Command okCommand;
	private static Command cancelCommand;
	private static int charWidth;
	private static int visibleChars;
	private static int scrollOffset;
	private static int textX;
	private static int textY;
	private static int scrollIndex;
	private static String scrollText;
	/**
	 * Screen codes: 0 splash, 1 intro image, 2 language list, 3 main menu, 4 a screen drawn and
	 * keyed by GameScreen2 (menu entry 2), 5 game in progress, 6 name entry, 7 score table, 8
	 * closing fade, 9 score code.
	 */
	private static int state = 0;
	/**
	 * Set to 1 once init finishes. tick ignores keys until then, so a key cannot reach a handler
	 * before fonts and strings exist.
	 */
	private static byte started;
	/**
	 * 1 while paint is drawing. A repaint that arrives during that time does not draw a second
	 * frame over the first.
	 */
	private static byte painting;
	private static byte hidden;
	/**
	 * 1 means muted, matching the setMuted(true) calls; the same holds for vibrateMuted.
	 */
	private static byte soundMuted;
	private static byte vibrateMuted;
	/**
	 * 1 while a started game can be resumed from menu entry 0. beginGame sets it and onGameOver
	 * clears it.
	 */
	private static byte canContinue;
	private static byte hasSave;
	private static byte needRedraw = 1;
	private static byte showWait;
	/**
	 * Starts true so that paint calls made before run has read the screen size fall through to
	 * super.paint. tick also sets it while a key handler runs.
	 */
	public static boolean updating = true;
	public static boolean redraw = true;
	private static byte listRedraw = 1;
	private static Image logo;
	private static Image loadingBar;
	private static long splashStart;
	private static int musicHandle = -1;
	private static Image introImage;
	private static long introShownAt;
	private static int songHandle = -1;
	private static Font boldFont;
	private static String creditsText;
	private static StringBuffer[] creditsLines;
	private static int creditsX;
	private static int creditsY;
	private static int colorIndex;
	private static int creditsWidth;
	private static int creditsHeight;
	/**
	 * Vertical offset in pixels of the score table inside its window. drawScoreTable moves it by
	 * one pixel per frame.
	 */
	private static int scrollPos = -1;
	private static int scrollDir;
	private static int charPixelWidth;
	private static int lineHeight;
	private static int columnX;
	private static int topMargin;
	private static int bottomY;
	private static int columnCount;
	private static int proportional;
	private static int scoreDigits;
	private static byte confirmFlag;
	private static byte saveFlag;
	private static String alphabet;
	private static String titleText;
	private static String scoreText;
	private static String playerName = "GIANA";
	private static Font nameFont;
	private static int titleX;
	private static int scoreX;
	private static int titleY;
	private static int scoreY;
	private static int newScore;
	private static int cursor;
	private static int cursorChar;
	private static char[] nameChars;
	private static int letterWidth;
	private static int letterHeight;
	private static int letterGap;
	private static int nameX;
	private static int nameY;
	private static int cursorSize;
	private static int cursorPulse;
	private static byte redrawMenu;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean transitioning;
	private static int transitionType;
	private static byte transitionMode;
	private static int transitionStep;
	/**
	 * recentTransitions keeps the last four transition types, oldest first, so random picks avoid
	 * them. transitionModes keeps one flag per type (0 to 7), and the flag flips each time that
	 * type is used.
	 */
	private static int[] recentTransitions;
	private static byte[] transitionModes;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int transitionFlip;
	/**
	 * Twenty-one cumulative percentages for drawWipe, one per step 0 to 20. They rise slowly, then
	 * quickly, then slowly, so the slide eases in and out and ends at exactly 100.
	 */
	private static byte[] stepTable = {1, 2, 4, 7, 11, 16, 22, 29, 37, 45, 53, 61, 69, 77, 85, 90, 94, 96, 98, 99, 100};
	private static Graphics graphics;
	private static Graphics activeGraphics;
	private static byte textDirty = 1;
	/**
	 * The order in which drawCodeScreen writes the six code bytes as hex pairs.
	 */
	private static final byte[] hexOrder = {4, 1, 5, 0, 3, 2};

	public GameScreen(Init midlet, Display display) {
		
		// With false, key events are not suppressed, so keyPressed and keyReleased receive them.
		super(false);
		
		super.setFullScreenMode(true);
		GameScreen.midlet = midlet;
		GameScreen.display = display;
		previousDisplayable = GameScreen.display.getCurrent();
		// The canvas becomes current before the splash images load, so the first repaint from run
		// already has a visible canvas.
		GameScreen.display.setCurrent(this);
		logo = ResourceUtil.loadImage("/de1.png");
		loadingBar = ResourceUtil.loadImage("/de2.png");
		nameChars = new char[5];
		// The thread starts last because run paints the splash and calls init, which uses scene
		// and both splash images.
		scene = new GameScreen2(this);
		System.gc();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Runs the whole program on this thread. It does the initial paint and measures the screen,
	 * then calls init, whose setProgress calls repaint the splash as loading advances. After that
	 * it repeats tick, the game update while in state 5, and paint until exitGame clears thread.
	 */
	public final void run() {
		if (graphics == null) {
			graphics = getGraphics();
		}
		// updating is still true here, so this paint goes through super.paint instead of drawing a
		// screen.
		repaint();
		serviceRepaints();
		width = getWidth();
		height = getHeight();
		updating = false;
		init();
		// The game area starts as the full screen. setState(5) later narrows it to leave room for
		// the soft key label.
		screenWidth = width;
		screenHeight = height;
		while (thread != null) {
			long startTime = System.currentTimeMillis();
			tick();
			if (state == 5) {
				GameScreen2.update();
			}
			paint(graphics);
			long elapsed;
			// Example: with frameDelay 80 and a frame that took 30 ms, the thread sleeps 50 ms. A
			// frame that took 90 ms gets no sleep.
			if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Loads everything the screens need, in order, and reports progress to the splash between
	 * steps. The started flag makes a second call do nothing.
	 */
	private final void init() {
		if (started == 1)
			return;
		// Font arguments follow MIDP constants: face 0 system, 32 monospace; style 0 plain, 1
		// bold; size 8 small, 0 medium, 16 large.
		smallFont = Font.getFont(0, 0, 8);
		spaceWidth = smallFont.charWidth(' ');
		fontHeight = smallFont.getHeight();
		// Screens larger than 230 pixels in both axes get large bold fonts, and larger than 120
		// get medium bold. Anything smaller keeps small plain title fonts with a medium bold name
		// font.
		if (height > 120 && width > 120) {
			if (height > 230 && width > 230) {
				titleFont = Font.getFont(0, 1, 16);
				boldFont = Font.getFont(32, 1, 16);
				nameFont = Font.getFont(0, 1, 16);
			} else {
				titleFont = Font.getFont(0, 1, 0);
				boldFont = Font.getFont(32, 1, 0);
				nameFont = Font.getFont(0, 1, 16);
			}
		} else {
 			titleFont = Font.getFont(0, 0, 8);
 			boldFont = Font.getFont(32, 0, 8);
 			nameFont = Font.getFont(0, 1, 0);
		}
		int i;
		recentTransitions = new int[4];
		transitionModes = new byte[8];
		for (i = 0; i < recentTransitions.length; i++) {
			recentTransitions[i] = -1;
		}
		// Each transition type starts with a random mode bit, so the first use of a type may be
		// either its one-axis or its two-axis variant.
		for (i = 0; i < transitionModes.length; i++) {
			if ((GameScreen.random.nextInt() & 1) != 0) {
				transitionModes[i] = 1;
			}
		}
		setProgress(0, "[Меню]");
		hasSave = loadConfig();
		setProgress(5, null);
		music = new MusicPlayer(15);
		// Saved mute settings apply only when the whole config record was read. Otherwise sound
		// and vibration stay on.
		if (hasSave == 1 && soundMuted == 1) {
			music.setMuted(true);
		}
		setProgress(10, null);
		setProgress(12, "[init Device]");
		vibrator = new Vibrator(display);
		if (hasSave == 1 && vibrateMuted == 1) {
			Vibrator.setMuted(true);
		}
		setProgress(14, null);
		setProgress(17, null);
		keys = new KeyInput(this);
		setProgress(21, "[Рекорды]");
		scores = new HighScores("HiS", 20);
		setProgress(28, null);
		// An empty high score table is filled with 20 entries, so the score screen always has rows
		// to show.
		if (scores.size() == 0) {
			setProgress(35, null);
			GameScreen2.initHighScores(20);
		}
		setProgress(42, "[Язык]");
		strings = new Strings("t");
		setProgress(49, null);
		// The saved index is used only if it is still within the installed language list.
		// Otherwise the language stays as Strings set it.
		if (hasSave == 1 && selectedIndex < Strings.getLanguageCount()) {
			Strings.setLanguage((String)Strings.getLanguages().elementAt(selectedIndex));
		}
		setProgress(56, "[Изображения]");
		setProgress(63, null);
		introImage = ResourceUtil.loadImage("/bi.png");
		setProgress(70, null);
		setProgress(77, "[Музыка]");
		titleMusicId = music.load("/ti.mid");
		songHandle = music.load("/hs.mid");
		scene.initGame();
		// The width of '>' is the cell width for the animated arrow rows drawn by drawScroller.
		charWidth = titleFont.charWidth('>');
		setCommandListener(this);
		setProgress(100, "");
		System.gc();
		// drawSplash compares against this time and moves on one second after loading finishes.
		splashStart = System.currentTimeMillis();
		started = 1;
	}

	/**
	 * Record 1 layout: int selectedIndex, byte soundMuted, byte vibrateMuted, UTF playerName. Returns 1
	 * only when all four were read. If a read fails part way, the fields read before it keep their
	 * new values.
	 */
	private static final byte loadConfig() {
		RecordStore recordStore = null;
		int numRecords;
		byte b = 0;
		try {
			recordStore = RecordStore.openRecordStore("Cfg", true);
			numRecords = recordStore.getNumRecords();
		} catch (Exception ex) {
			return 0;
		}
		// A store just created with no records is not read, so b stays 0.
		if (numRecords != 0) {
			ByteArrayInputStream byteArrayInputStream = null;
			DataInputStream dataInputStream = null;
			try {
				byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
				dataInputStream = new DataInputStream(byteArrayInputStream);
				selectedIndex = dataInputStream.readInt();
				soundMuted = dataInputStream.readByte();
				vibrateMuted = dataInputStream.readByte();
				playerName = dataInputStream.readUTF();
				b = 1;
				byteArrayInputStream.close();
				dataInputStream.close();
			} catch (Exception e) {}
		}
		try {
			recordStore.closeRecordStore();
		} catch (Exception ex2) {}
		return b;
	}

	/**
	 * Writes the four config fields as a single record. The store is deleted and recreated first
	 * so the new record gets ID 1, the first ID of a fresh record store, which is the ID
	 * loadConfig reads. If serialising fails, the store is left empty, and the next loadConfig
	 * treats that as no saved config.
	 */
	private static final void saveConfig() {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			RecordStore.deleteRecordStore("Cfg");
		} catch (Exception ex) {}
		try {
			recordStore = RecordStore.openRecordStore("Cfg", true);
		} catch (Exception ex2) {
			return;
		}
		byteArrayOutputStream = new ByteArrayOutputStream();
		dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		boolean b = false;
		try {
			dataOutputStream.writeInt(selectedIndex);
			dataOutputStream.writeByte(soundMuted);
			dataOutputStream.writeByte(vibrateMuted);
			dataOutputStream.writeUTF(playerName);
		} catch (Exception ex3) {
			b = true;
		}
		if (!b) {
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			try {
				recordStore.addRecord(byteArray, 0, byteArray.length);
			} catch (Exception e) {}
		}
		try {
			byteArrayOutputStream.close();
			dataOutputStream.close();
		} catch (Exception ex4) {}
		try {
			recordStore.closeRecordStore();
		} catch (Exception ex5) {}
	}

	/**
	 * Clearing thread ends run's loop after the current frame. Restoring the earlier displayable
	 * comes before notifyDestroyed.
	 */
	public static final void exitGame() {
		display.setCurrent(previousDisplayable);
		thread = null;
		midlet.notifyDestroyed();
	}

	/**
	 * Ignores calls that do not raise the percentage, including their text. Values above 100 are
	 * capped. A null text keeps the previous caption. Each accepted call repaints synchronously,
	 * so the bar advances even though init is blocking this thread.
	 */
	public final void setProgress(final int progress, final String loadingText) {
		if (progress <= GameScreen.progress) {
			return;
		}
		GameScreen.progress = ((progress > 100) ? 100 : progress);
		if (loadingText != null) {
			GameScreen.loadingText = loadingText;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Stores the new size and asks every screen for a full redraw on its next paint.
	 */
	public final void sizeChanged(final int width, final int height) {
		GameScreen.width = width;
		GameScreen.height = height;
		redraw = true;
		needRedraw = 1;
	}

	/**
	 * The left command (game) and the cancel command (name entry) both return to the menu,
	 * stopping game music first. The OK command only counts in name entry, where it starts the
	 * same two-frame save as the fire key.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == leftCommand || command == cancelCommand) {
			if (state == 5) {
				GameScreen2.stopMusic();
			}
			setState(3);
		}
		if (command == okCommand && state == 6) {
			confirmFlag = 1;
		}
	}

	/**
	 * GameScreen2.startGame receives the start sub-list option, 0 or 1, before setState(5) sets
	 * the game's frame delay and soft key.
	 */
	public final void beginGame() {
		GameScreen2.startGame(optionIndex);
		setState(5);
		hidden = 0;
		canContinue = 1;
	}

	/**
	 * b selects the score path and n is the score. A rank of 0 from the table skips name entry and
	 * shows the score table. Any other rank resets the name entry fields, so drawNameEntry
	 * rebuilds its layout because alphabet is null. With b false, play returns straight to the
	 * menu.
	 */
	public final void onGameOver(final boolean b, final int n) {
		canContinue = 0;
		if (b) {
			int rank = GameScreen.scores.getRank(n);
			if (rank != 0) {
				GameScreen.cursor = 0;
				GameScreen.alphabet = null;
				GameScreen.saveFlag = 0;
				GameScreen.confirmFlag = 0;
				GameScreen.newScore = n;
				setState(6);
			}
			else {
				setState(7);
			}
		}
		else {
			setState(3);
		}
	}

	/**
	 * Called only when KeyInput.rightSoftKey is 0. It replaces key handling with LCDUI commands:
	 * type 7 is Command.EXIT and type 2 is Command.BACK. Menu, score table and code screens remove
	 * every command.
	 */
	private final void updateCommands(final int n) {
		if (n == 5) {
			if (leftCommand != null) {
				removeCommand(leftCommand);
			}
			leftCommand = new Command(softKeyLeft, 7, 1);
			addCommand(leftCommand);
		}
		if (n == 6) {
			if (leftCommand != null) {
				removeCommand(leftCommand);
			}
			okCommand = new Command(okLabel, 7, 1);
			addCommand(okCommand);
			cancelCommand = new Command(cancelLabel, 2, 1);
			addCommand(cancelCommand);
		}
		if (n == 3 || n == 7 || n == 9) {
			if (leftCommand != null) {
				removeCommand(leftCommand);
			}
			if (okCommand != null) {
				removeCommand(okCommand);
			}
			if (cancelCommand != null) {
				removeCommand(cancelCommand);
			}
		}
	}

	/**
	 * Switches screens. It picks the transition, prepares labels and layout sizes for the new
	 * state, marks which screens must replay their music or rebuild cached layout, then stores the
	 * state and the matching frame delay. Setting the current state again does nothing.
	 */
	private final void setState(final int state) {
		if (GameScreen.state == state) {
			return;
		}
		// Entering the game or name entry starts no new transition. Splash to intro and the
		// closing screen use stripes (types 0 to 3). Intro to menu uses a wipe (types 4 to 7).
		// Every other change picks a random type.
		if (state != 6 && state != 5) {
			if (state == 1 && GameScreen.state == 0) {
				startTransition((byte)1);
			}
			else if (state == 3 && GameScreen.state == 1) {
				startTransition((byte)2);
			}
			else if (state == 8) {
				startTransition((byte)1);
			}
			else {
				resetTransition();
			}
		}
		needRedraw = 1;
		if (state == 5) {
			music.stop(0);
			softKeyLeft = Strings.get("m");
			softKeyWidth = GameScreen.smallFont.stringWidth(softKeyLeft);
			// The game area loses one space plus the label width on the right and one text line at
			// the bottom, so the soft key label does not cover play.
			screenWidth = GameScreen.width - softKeyWidth - GameScreen.spaceWidth;
			screenHeight = GameScreen.height - GameScreen.fontHeight;
		}
		if (state == 6) {
			okLabel = Strings.get("mok");
			cancelLabel = Strings.get("mca");
			okWidth = GameScreen.smallFont.stringWidth(okLabel);
			cancelWidth = GameScreen.smallFont.stringWidth(cancelLabel);
		}
		// devices without a known soft key code get LCDUI commands instead
		if (KeyInput.rightSoftKey == 0) {
			updateCommands(state);
		}
		if (state == 3) {
			// The title tune restarts when arriving from the game, name entry, the score table or
			// the startup screens. The check reads the old state, because the new state is stored
			// further down.
			if (GameScreen.state == 5 || GameScreen.state < 3 || GameScreen.state == 7 || GameScreen.state == 6) {
				GameScreen.redrawMenu = 1;
			}
			GameScreen.listRedraw = 1;
		}
		if (state == 7) {
			// Coming from name entry or the code screen keeps the song that was already playing.
			// The table rows are rebuilt on every entry because creditsLines is cleared.
			if (GameScreen.state != 6 && GameScreen.state != 9) {
				GameScreen.redrawMenu = 1;
			}
			GameScreen.creditsLines = null;
		}
		if (state == 6) {
			GameScreen.redrawMenu = 1;
		}
		GameScreen.state = state;
		GameScreen.redraw = true;
		if (GameScreen.state == 5) {
			GameScreen.frameDelay = GameScreen2.frameDelay;
		}
		else {
			GameScreen.frameDelay = 80;
		}
		System.gc();
	}

	/**
	 * When the canvas is hidden during play, game music stops once and hidden records it. Key
	 * state in KeyInput.keyMask is zeroed, and menu music stops as well.
	 */
	public final void hideNotify() {
		if (state == 5 && hidden == 0) {
			if (scene != null) {
				GameScreen2.stopMusic();
			}
			hidden = 1;
		}
		if (keys != null) {
			KeyInput.keyMask = 0;
		}
		if (GameScreen.music != null) {
			GameScreen.music.stop(0);
		}
	}

	/**
	 * A game that was in progress when the canvas was hidden is not resumed directly: it drops to
	 * the main menu. canContinue is unchanged, so resume stays available. Any running transition
	 * is cancelled and the next frame redraws fully.
	 */
	public final void showNotify() {
		GameScreen.redraw = true;
		GameScreen.transitioning = false;
		GameScreen.redrawMenu = 1;
		if (state == 5) {
			if (hidden == 0) {
				if (GameScreen.scene != null) {
					GameScreen2.stopMusic();
				}
				GameScreen.hidden = 1;
			}
			setState(3);
		}
		if (keys != null) {
			KeyInput.keyMask = 0;
		}
	}

	/**
	 * Slides the off-screen buffer in from an edge. Bit 0 of n picks right or left and bit 1 picks
	 * bottom or top. Example: width 176 at step 10 (53 percent) with bit 0 set gives x = 176 - 93
	 * = 83; with bit 0 clear, x = -83. Both reach 0 at step 20, and the transition ends after 21
	 * frames.
	 */
	private static final void drawWipe(final Graphics graphics, final Image image, final int n) {
		int n2 = 0;
		int n3 = 0;
		final int width = image.getWidth();
		final int height = image.getHeight();
		if (transitionStep == 0) {
			// transitionFlip toggles once at the start of each wipe. In mode 1 it chooses whether
			// this wipe moves only horizontally (0) or only vertically (1). Mode 0 moves both axes
			// and gives a diagonal slide.
			transitionFlip ^= 0x1;
		}
		if (transitionMode == 0 || transitionFlip == 0) {
			if ((n & 0x1) != 0x0) {
				n2 = width - width * stepTable[transitionStep] / 100;
			}
			else {
				n2 = width * stepTable[transitionStep] / 100 - width;
			}
		}
		if (transitionMode == 0 || transitionFlip != 0) {
			if ((n & 0x2) != 0x0) {
				n3 = height - height * stepTable[transitionStep] / 100;
			}
			else {
				n3 = height * stepTable[transitionStep] / 100 - height;
			}
		}
		graphics.setClip(0, 0, width, height);
		graphics.drawImage(image, n2, n3, 0);
		if (++transitionStep > 20) {
			GameScreen.transitioning = false;
		}
	}

	/**
	 * Reveals the buffer in 15-pixel bands. Each band grows by one pixel per frame and starts one
	 * frame after the band before it. n 0 runs top to bottom, 1 bottom to top, 2 left to right, 3
	 * right to left. Bands that have passed 16 are counted in n2 and covered by the next band's
	 * clip rather than drawn again.
	 */
	private static final void drawStripes(final Graphics graphics, final Image image, final int n) {
		int n2 = 0;
		final int n3 = (n < 2) ? GameScreen.height : GameScreen.width;
		for (int i = 0; i < n3; i += 15) {
			final int n4 = transitionStep - i / 15;
			if (n4 <= 0) {
				break;
			}
			if (n4 > 16) {
				++n2;
			}
			else if (n2 != 0) {
				++n2;
				if (n == 0) {
					graphics.setClip(0, 0, GameScreen.width, n4 * n2);
				}
				else if (n == 1) {
					graphics.setClip(0, GameScreen.height - i - 15, GameScreen.width, GameScreen.height);
				}
				else if (n == 2) {
					graphics.setClip(0, 0, n4 * n2, GameScreen.height);
				}
				else {
					graphics.setClip(GameScreen.width - i - 15, 0, GameScreen.width, GameScreen.height);
				}
				graphics.drawImage(image, 0, 0, 0);
				n2 = 0;
			}
			else {
				if (n == 0) {
					graphics.setClip(0, i, GameScreen.width, n4);
				}
				else if (n == 1) {
					graphics.setClip(0, GameScreen.height - i - 15, GameScreen.width, n4);
				}
				else if (n == 2) {
					graphics.setClip(i, 0, n4, GameScreen.height);
				}
				else {
					graphics.setClip(GameScreen.width - i - 15, 0, n4, GameScreen.height);
				}
				graphics.drawImage(image, 0, 0, 0);
			}
		}
		// The last band starts on frame n3 / 15 and needs about 15 more. Example: height 208 gives
		// 13 bands, and the transition ends when the step passes 28.
		if (++transitionStep > 15 + n3 / 15) {
			GameScreen.transitioning = false;
		}
	}

	public static final void resetTransition() {
		startTransition((byte)0);
	}

	/**
	 * b 0 picks any of the 8 types not used in the last four transitions. b 1 picks a stripe type
	 * 0 to 3, and b 2 picks a wipe type 4 to 7. Either way the type is appended to the history and
	 * its mode flag is read, then flipped.
	 */
	public static final void startTransition(final byte b) {
		GameScreen.transitioning = true;
		transitionStep = 0;
		if (b == 0) {
			// pick a random transition that is not among the recently used ones
			int n;
			// Only 4 of the 8 types can be in the history, so this loop always finds a free type.
			do {
				GameScreen.transitionType = ((GameScreen.random.nextInt() & 0xFF) % 8);
				for (n = 0; n < GameScreen.recentTransitions.length && GameScreen.transitionType != GameScreen.recentTransitions[n]; ++n) {}
			} while (n != GameScreen.recentTransitions.length);
		}
		else {
			GameScreen.transitionType = (GameScreen.random.nextInt() & 0x3);
            if (b == 2) {
                transitionType += 4;
            }
		}
		int i;
		// Shifts the history left one place, dropping the oldest entry, and writes the new type
		// into the last slot.
		for (i = 0; i < GameScreen.recentTransitions.length - 1; ++i) {
			GameScreen.recentTransitions[i] = GameScreen.recentTransitions[i + 1];
		}
		GameScreen.recentTransitions[i] = GameScreen.transitionType;
		GameScreen.transitionMode = GameScreen.transitionModes[GameScreen.transitionType];
		if (GameScreen.transitionMode == 1) {
			GameScreen.transitionModes[GameScreen.transitionType] = 0;
		}
		else {
			GameScreen.transitionModes[GameScreen.transitionType] = 1;
		}
	}

	public static final void stopTransition() {
		GameScreen.transitioning = false;
	}

	/**
	 * Draws the current screen into the canvas's own off-screen graphics and flushes it. The
	 * system Graphics passed in is only used when this call cannot draw. While a transition runs,
	 * the screen is drawn into bufferImage, and drawStripes or drawWipe copies part of it to the
	 * screen. A call made while painting or while a key is being handled does not draw a frame.
	 */
	public final void paint(Graphics graphics) {
		if (GameScreen.painting != 1 && !GameScreen.updating) {
			GameScreen.painting = 1;
			if (GameScreen.graphics == null) {
				GameScreen.graphics = this.getGraphics();
			}
			final Graphics screenGraphics = GameScreen.graphics;
			// Created once at the size known on first paint, and reused for every later
			// transition.
			if (GameScreen.bufferImage == null) {
				GameScreen.bufferImage = Image.createImage(GameScreen.width, GameScreen.height);
				GameScreen.bufferGraphics = GameScreen.bufferImage.getGraphics();
			}
			// during a transition the screen is drawn off-screen first
			if (GameScreen.bufferGraphics != null && GameScreen.transitioning) {
				GameScreen.activeGraphics = GameScreen.bufferGraphics;
			}
			else {
				GameScreen.activeGraphics = screenGraphics;
			}
			if (GameScreen.titleFont != null) {
				GameScreen.activeGraphics.setFont(GameScreen.titleFont);
			}
			GameScreen.activeGraphics.setClip(0, 0, GameScreen.width, GameScreen.height);
			switch (GameScreen.state) {
				case 0: {
					this.drawSplash(GameScreen.activeGraphics);
					break;
				}
				case 1: {
					this.drawIntro(GameScreen.activeGraphics);
					break;
				}
				case 2: {
					drawLanguageList(GameScreen.activeGraphics);
					break;
				}
				case 3: {
					drawMainMenu(GameScreen.activeGraphics);
					break;
				}
				case 4: {
					GameScreen2.renderMenu(GameScreen.activeGraphics, GameScreen.redraw);
					GameScreen.redraw = false;
					break;
				}
				case 5: {
					drawGame(GameScreen.activeGraphics);
					break;
				}
				case 6: {
					this.drawNameEntry(GameScreen.activeGraphics);
					drawSoftKeys(GameScreen.activeGraphics);
					break;
				}
				case 7: {
					drawScoreTable(GameScreen.activeGraphics);
					break;
				}
				case 8: {
					// The closing screen fades to black through its stripe transition. exitGame
					// runs only after that transition has finished.
					if (GameScreen.redraw) {
						GameScreen.activeGraphics.setColor(0, 0, 0);
						GameScreen.activeGraphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
					}
					if (!GameScreen.transitioning) {
						exitGame();
					}
					break;
				}
				case 9: {
					drawCodeScreen(GameScreen.activeGraphics);
					break;
				}
				default:
					break;
			}
			// At the end the transition helper draws onto the real screen. Type 0 to 3 picks a
			// stripe direction and type 4 to 7 picks wipe direction bits.
			if (GameScreen.bufferGraphics != null && GameScreen.transitioning) {
				GameScreen.activeGraphics = screenGraphics;
				if (GameScreen.transitionType < 4) {
					drawStripes(GameScreen.activeGraphics, GameScreen.bufferImage, GameScreen.transitionType);
				}
				else {
					drawWipe(GameScreen.activeGraphics, GameScreen.bufferImage, GameScreen.transitionType - 4);
				}
			}
			flushGraphics();
			GameScreen.painting = 0;
		}
		else if (graphics != GameScreen.graphics) {
			// MicroEmulator's flushGraphics repaints through paint: show the off-screen buffer.
			super.paint(graphics);
		}
	}

	/**
	 * Used only in name entry. It draws two red rounded buttons of equal width, the wider label
	 * plus one space: OK at the bottom left and Cancel at the bottom right, each with its label
	 * centred.
	 */
	private static final void drawSoftKeys(Graphics graphics) {
		if (GameScreen.state == 6) {
			int barWidth;
			if (GameScreen.cancelWidth > GameScreen.okWidth) {
				barWidth = GameScreen.cancelWidth + GameScreen.spaceWidth;
			}
			else {
				barWidth = GameScreen.okWidth + GameScreen.spaceWidth;
			}
			graphics.setFont(GameScreen.smallFont);
			graphics.setColor(16711680);
			graphics.fillRoundRect(GameScreen.width - barWidth, GameScreen.height - GameScreen.fontHeight, barWidth, GameScreen.fontHeight, 5, 5);
			graphics.setColor(16777215);
			graphics.drawString(GameScreen.cancelLabel, 1 + GameScreen.width - barWidth + (barWidth - GameScreen.cancelWidth) / 2, 1 + GameScreen.height - GameScreen.fontHeight, 0);
			graphics.setColor(16711680);
			graphics.fillRoundRect(0, GameScreen.height - GameScreen.fontHeight, barWidth, GameScreen.fontHeight, 5, 5);
			graphics.setColor(16777215);
			graphics.drawString(GameScreen.okLabel, 1 + (barWidth - GameScreen.okWidth) / 2, 1 + GameScreen.height - GameScreen.fontHeight, 0);
		}
	}

	/**
	 * GameScreen2 gets the full-redraw flag. The frame delay is copied again every frame, so a
	 * delay GameScreen2 changes mid-game takes effect at once.
	 */
	private static final void drawGame(Graphics graphics) {
		GameScreen2.paint(graphics, GameScreen.redraw);
		if (GameScreen.state == 5) {
			GameScreen.redraw = false;
			GameScreen.frameDelay = GameScreen2.frameDelay;
		}
	}

	/**
	 * Shows the logo with the progress bar 3 pixels below it, the pair centred vertically, plus a
	 * caption 10 pixels above the bottom edge. One second after init finishes, the next screen is
	 * chosen.
	 */
	private final void drawSplash(Graphics graphics) {
		if (GameScreen.splashStart != 0L && GameScreen.splashStart + 1000L < System.currentTimeMillis()) {
			this.skipSplash();
			return;
		}
		if (GameScreen.redraw) {
			GameScreen.redraw = false;
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
		}
		if (GameScreen.logo != null) {
			graphics.drawImage(GameScreen.logo, (GameScreen.width - GameScreen.logo.getWidth()) / 2, (GameScreen.height - (GameScreen.logo.getHeight() + GameScreen.loadingBar.getHeight() + 3)) / 2, 20);
		}
		if (GameScreen.loadingBar != null && GameScreen.progress != 0) {
			// The bar image is clipped to the progress share of its width, centred. Example: a
			// 100-pixel bar at 56 percent shows the middle 56 pixels.
			final int n = GameScreen.loadingBar.getWidth() * GameScreen.progress / 100;
			graphics.setClip((GameScreen.width - n) / 2, (GameScreen.height - (GameScreen.logo.getHeight() + GameScreen.loadingBar.getHeight() + 3)) / 2 + GameScreen.logo.getHeight() + 3, n, GameScreen.loadingBar.getHeight());
			graphics.drawImage(GameScreen.loadingBar, (GameScreen.width - GameScreen.loadingBar.getWidth()) / 2, (GameScreen.height - (GameScreen.logo.getHeight() + GameScreen.loadingBar.getHeight() + 3)) / 2 + GameScreen.logo.getHeight() + 3, 20);
		}
		graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
		if (GameScreen.loadingText != null) {
			graphics.setFont(Font.getFont(0, 0, 8));
			graphics.setColor(16777215);
			graphics.fillRect(0, GameScreen.height - graphics.getFont().getHeight() - 10, GameScreen.width, graphics.getFont().getHeight());
			graphics.setColor(0);
			graphics.drawString(GameScreen.loadingText, 0 + (GameScreen.width - graphics.getFont().stringWidth(GameScreen.loadingText)) / 2, 0 + GameScreen.height - graphics.getFont().getHeight() - 10, 0);
		}
	}

	/**
	 * The 3-second hold counts from the first frame drawn after the transition; introShownAt 0
	 * means it has not started.
	 */
	private final void drawIntro(Graphics graphics) {
		if (GameScreen.introShownAt == 0L && !GameScreen.transitioning) {
			GameScreen.introShownAt = System.currentTimeMillis();
		}
		// The image stays up while the transition is still running, before the hold has started,
		// and for 3 seconds after that. Then showMainMenu leaves the screen.
		if (GameScreen.introImage != null && (GameScreen.transitioning || GameScreen.introShownAt == 0L || GameScreen.introShownAt + 3000L >= System.currentTimeMillis())) {
			if (GameScreen.redraw) {
				GameScreen.redraw = false;
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
			}
			graphics.drawImage(GameScreen.introImage, (GameScreen.width - GameScreen.introImage.getWidth()) / 2, (GameScreen.height - GameScreen.introImage.getHeight()) / 2, 0);
			return;
		}
		this.showMainMenu();
	}

	/**
	 * Lists the installed languages centred on a blue background. The selected entry is not drawn
	 * in the loop: its position and text go to textX, textY and scrollText, and drawScroller draws
	 * it every frame with arrows moving outward.
	 */
	private static final void drawLanguageList(Graphics graphics) {
		final Font font = graphics.getFont();
		final int height = font.getHeight();
		// One frame of the wait message is drawn directly by handleLanguageKey before saving,
		// using the language just chosen.
		if (GameScreen.showWait == 1) {
			GameScreen.showWait = 0;
			graphics.setColor(6719709);
			graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
			graphics.setColor(-1);
			final String waitText = Strings.get("w");
			graphics.drawString(waitText, 0 + (GameScreen.width - graphics.getFont().stringWidth(waitText)) / 2, 0 + (GameScreen.height - graphics.getFont().getHeight()) / 2, 0);
			return;
		}
		if (GameScreen.redraw || GameScreen.selectedIndex != GameScreen.lastSelectedIndex) {
			final int count = Strings.getLanguageCount();
			final Vector languages = Strings.getLanguages();
			GameScreen.lastSelectedIndex = GameScreen.selectedIndex;
			GameScreen.redraw = false;
			if (GameScreen.lineGap < 0) {
				// The gap is the spare height split between entries and clamped to 0 through one
				// line height. Example: height 208, 16-pixel font, 4 languages gives (208 - 64) /
				// 3 = 48, clamped to 16, and listTop = (208 - 64 - 48) / 2 = 48.
				GameScreen.lineGap = (GameScreen.height - height * count) / (count - 1);
				if (GameScreen.lineGap > height) {
					GameScreen.lineGap = height;
				}
				else if (GameScreen.lineGap < 0) {
					GameScreen.lineGap = 0;
				}
				GameScreen.listTop = (GameScreen.height - height * count - (count - 1) * GameScreen.lineGap) / 2;
				if (GameScreen.listTop < 0) {
					GameScreen.listTop = 0;
				}
			}
			graphics.setColor(6719709);
			graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
			graphics.setColor(-1);
			for (int i = 0; i < count; i++) {
				final String s = (String) languages.elementAt(i);
				if (i == GameScreen.selectedIndex) {
					GameScreen.textX = 0 + (GameScreen.width - font.stringWidth(s)) / 2;
					GameScreen.textY = 0 + GameScreen.listTop + i * (height + GameScreen.lineGap);
					// One arrow cell more than fits in the left margin, so the arrow rows reach
					// the edges.
					GameScreen.visibleChars = GameScreen.textX / GameScreen.charWidth + 1;
					GameScreen.scrollText = s;
				}
				else {
					graphics.setColor(-1);
					drawOutlinedString(graphics, s, 0, GameScreen.listTop + i * (height + GameScreen.lineGap));
				}
			}
		}
		drawScroller(graphics, GameScreen.palette, -1, 6316128, false);
	}

	/**
	 * Sets the hint for the highlighted entry, building the sound and vibration entries from their
	 * current on or off state. textDirty makes drawMainMenu recentre the text and clear the
	 * screen.
	 */
	private static final void updateHint() {
		GameScreen.textDirty = 1;
		if (GameScreen.subMenu == 0) {
			switch (GameScreen.menuIndex) {
				case 0:
					if (GameScreen.canContinue == 1) {
						GameScreen.hintText = Strings.get("mre");
						break;
					}
					// nothing to resume: fall through to the start entry
					GameScreen.menuIndex = 1;
				case 1:
					GameScreen.hintText = Strings.get("mst");
					break;
				case 2:
					GameScreen.hintText = Strings.get("mhe");
					break;
				case 3:
					GameScreen.hintText = new StringBuffer().append(Strings.get("mso")).append(" ").append(GameScreen.soundMuted == 1 ? Strings.get("off") : Strings.get("on")).toString();
					break;
				case 4:
					GameScreen.hintText = new StringBuffer().append(Strings.get("mvi")).append(" ").append(GameScreen.vibrateMuted == 1 ? Strings.get("off") : Strings.get("on")).toString();
					break;
				case 5:
					GameScreen.hintText = Strings.get("msc");
					break;
				case 6:
					GameScreen.hintText = Strings.get("mla");
					break;
				case 7:
					GameScreen.hintText = Strings.get("mqu");
					break;
				default:
					break;
			}
			return;
		}
		if (GameScreen.subMenu == 1) {
			// Options 0 and 1 read keys "mmo0" and "mmo1". Option 2 is the way back to the main
			// list.
			if (GameScreen.optionIndex < 2) {
				GameScreen.hintText = Strings.get(new StringBuffer().append("mmo").append(GameScreen.optionIndex).toString());
				return;
			}
			GameScreen.hintText = Strings.get("mba");
		}
	}

	/**
	 * Draws scrollText at textX, textY, with a row of visibleChars arrows on each side that move
	 * one pixel per frame. With b true the arrows point and move toward the text; with b false
	 * they point and move away. Colours walk through array starting at scrollIndex, which advances
	 * each frame. Colour -1 tints the text from the palette, and a shadow colour n of -1 draws no
	 * shadow.
	 */
	private static final void drawScroller(final Graphics graphics, final int[] array, final int color, final int n, final boolean b) {
		int b2 = GameScreen.scrollIndex;
		// The left row ends one and a half cells before the text. Example: textX 60 with 8-pixel
		// cells gives 8 arrows starting at 60 - 8 - 4 - 64 = -16.
		int charWidth = GameScreen.textX - GameScreen.charWidth - GameScreen.charWidth / 2;
		charWidth -= GameScreen.visibleChars * GameScreen.charWidth;
		if (++GameScreen.scrollIndex >= array.length) {
			GameScreen.scrollIndex = 0;
		}
		if (b) {
			if (++GameScreen.scrollOffset >= GameScreen.charWidth) {
				GameScreen.scrollOffset = 0;
			}
		}
		else if (--GameScreen.scrollOffset < 0) {
			GameScreen.scrollOffset = GameScreen.charWidth - 1;
		}
		for (int i = 0; i < GameScreen.visibleChars; ++i) {
			if (b) {
				if (--b2 < 0) {
					b2 = array.length - 1;
				}
				graphics.setColor(array[b2]);
				graphics.drawChar('>', charWidth + i * GameScreen.charWidth + GameScreen.scrollOffset, GameScreen.textY, 0);
			}
			else {
				if (++b2 >= array.length) {
					b2 = 0;
				}
				graphics.setColor(array[b2]);
				graphics.drawChar('<', charWidth + i * GameScreen.charWidth + GameScreen.scrollOffset, GameScreen.textY, 0);
			}
		}
		if (n != -1) {
			graphics.setColor(n);
			graphics.drawString(GameScreen.scrollText, GameScreen.textX - 1, GameScreen.textY - 1, 0);
		}
		if (color != -1) {
			graphics.setColor(color);
		}
		else {
			graphics.setColor(array[b2]);
		}
		graphics.drawString(GameScreen.scrollText, GameScreen.textX, GameScreen.textY, 0);
		// The text is centred, so width - textX equals textX plus the text width. Example: width
		// 176, textX 60 and a 56-pixel text put the right row at 128, 12 pixels after the text
		// ends.
		final int width = GameScreen.width - GameScreen.textX + GameScreen.charWidth + GameScreen.charWidth / 2;
		for (int j = 0; j < GameScreen.visibleChars; ++j) {
			if (b) {
				graphics.setColor(array[b2]);
				graphics.drawChar('<', width + j * GameScreen.charWidth - GameScreen.scrollOffset, GameScreen.textY, 0);
				if (++b2 >= array.length) {
					b2 = 0;
				}
			}
			else {
				graphics.setColor(array[b2]);
				graphics.drawChar('>', width + j * GameScreen.charWidth - GameScreen.scrollOffset, GameScreen.textY, 0);
				if (--b2 < 0) {
					b2 = array.length - 1;
				}
			}
		}
	}

	/**
	 * Title music starts once per entry to the menu. textDirty from updateHint recentres the hint
	 * and clears the screen, and GameScreen2.drawTitleMap returns the y where the hint is drawn.
	 */
	private static final void drawMainMenu(final Graphics graphics) {
		if (GameScreen.redrawMenu == 1) {
			GameScreen.redrawMenu = 0;
			GameScreen.music.play(GameScreen.titleMusicId, 0);
		}
		if (GameScreen.listRedraw == 1 || GameScreen.redraw || GameScreen.hintText == null) {
			if (GameScreen.needRedraw == 1) {
				GameScreen.needRedraw = 0;
			}
			updateHint();
			GameScreen.redraw = true;
			GameScreen.listRedraw = 0;
			// The hint line position is computed once, at the bottom text line. drawTitleMap may
			// then move textY for each frame.
			if (GameScreen.hintY == 0) {
				GameScreen.hintY = 0 + GameScreen.height - graphics.getFont().getHeight();
				if (GameScreen.hintY + graphics.getFont().getHeight() > GameScreen.height) {
					GameScreen.hintY = GameScreen.height - graphics.getFont().getHeight();
				}
			}
		}
		if (GameScreen.textDirty == 1) {
			GameScreen.textDirty = 0;
			GameScreen.textX = 0 + (GameScreen.width - graphics.getFont().stringWidth(GameScreen.hintText)) / 2;
			GameScreen.textY = 0 + GameScreen.hintY;
			GameScreen.visibleChars = GameScreen.textX / GameScreen.charWidth + 1;
			GameScreen.scrollText = GameScreen.hintText;
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
			// A full redraw of the title map is forced after the screen was just cleared, even
			// when no redraw was requested.
			GameScreen.textY = GameScreen2.drawTitleMap(graphics, true, GameScreen.textY);
		}
		else {
			GameScreen.textY = GameScreen2.drawTitleMap(graphics, GameScreen.redraw, GameScreen.textY);
		}
		graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
		GameScreen.redraw = false;
		drawScroller(graphics, GameScreen.palette, 16777215, 6316128, true);
	}

	/**
	 * Entry point for returning to the menu from outside this class. The usual menu transition and
	 * command changes apply.
	 */
	public final void returnToMenu() {
		setState(3);
	}

	/**
	 * A character not in the alphabet maps to index 0, so an unknown saved letter starts the up
	 * and down cycle from the first alphabet letter.
	 */
	private static final int indexOfChar(final char c) {
		for (int i = 0; i < GameScreen.alphabet.length(); ++i) {
			if (GameScreen.alphabet.charAt(i) == c) {
				return i;
			}
		}
		return 0;
	}

	private static final void fillBackground(Graphics graphics) {
		graphics.setColor(6719709);
		graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
	}

	/**
	 * Black background under TileMap.paint, then a full-screen clip so later text is not cut by a
	 * clip TileMap.paint may leave set.
	 */
	private static final void drawBackdrop(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
		TileMap.paint(graphics);
		graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
	}

	/**
	 * An x or y of 0 means centre the text on that axis, so a real coordinate of 0 cannot be
	 * requested. The grey shadow sits one pixel up and left, and the caller's colour is restored
	 * for the main text.
	 */
	public static final void drawOutlinedString(final Graphics graphics, final String s, int n, int n2) {
		final Font font = graphics.getFont();
		if (n == 0) {
			n = (GameScreen.width - font.stringWidth(s)) / 2;
		}
		if (n2 == 0) {
			n2 = (GameScreen.height - font.getHeight()) / 2;
		}
		final int color = graphics.getColor();
		graphics.setColor(6316128);
		graphics.drawString(s, 0 + n - 1, 0 + n2 - 1, 0);
		graphics.setColor(color);
		graphics.drawString(s, 0 + n, 0 + n2, 0);
	}

	public static final void drawOutlinedChar(final Graphics graphics, final char c, final int n, final int n2) {
		final int color = graphics.getColor();
		graphics.setColor(6316128);
		graphics.drawChar(c, 0 + n - 1, 0 + n2 - 1, 0);
		graphics.setColor(color);
		graphics.drawChar(c, 0 + n, 0 + n2, 0);
	}

	/**
	 * Lets the player spell a five-letter name for a new high score. The first frame after
	 * onGameOver builds the layout, which is kept until alphabet is cleared. OK or fire shows a
	 * wait message for one frame, then saves the name to the config and the score table on the
	 * next frame and moves to the code screen.
	 */
	private final void drawNameEntry(final Graphics graphics) {
		graphics.setFont(GameScreen.nameFont);
		if (GameScreen.alphabet == null) {
			GameScreen.alphabet = Strings.get("sch");
			GameScreen.titleText = Strings.get("sti");
			GameScreen.scoreText = new StringBuffer().append(Strings.get("sgr")).append(" ").append(GameScreen.scores.getRank(GameScreen.newScore)).toString();
			int n;
			// Pre-fills from the stored player name, up to five letters, and pads any remaining
			// slots with the first alphabet letter.
			for (n = 0; n < GameScreen.nameChars.length && n < GameScreen.playerName.length(); ++n) {
				GameScreen.nameChars[n] = GameScreen.playerName.charAt(n);
			}
			while (n < GameScreen.nameChars.length) {
				GameScreen.nameChars[n] = GameScreen.alphabet.charAt(0);
				++n;
			}
			GameScreen.cursorChar = indexOfChar(GameScreen.nameChars[GameScreen.cursor]);
			int letterWidth = 0;
			for (int i = 0; i < GameScreen.alphabet.length(); ++i) {
				final int charWidth = GameScreen.nameFont.charWidth(GameScreen.alphabet.charAt(i));
				if (charWidth > letterWidth) {
					letterWidth = charWidth;
				}
			}
			// Widths are made even so that cursorSize / 2 puts the chevron tips exactly at the
			// centre of the cell.
			if ((letterWidth & 0x1) != 0x0) {
				++letterWidth;
			}
			GameScreen.letterWidth = letterWidth;
			GameScreen.letterHeight = GameScreen.nameFont.getHeight();
			GameScreen.cursorSize = GameScreen.letterWidth;
			GameScreen.cursorSize &= -2;
			// The free width after five cells and one cell of margin on each side is split over
			// the four gaps, with each gap capped at one cell. Example: width 176, cell 12: 176 -
			// 60 - 24 = 92, 92 / 4 = 23, capped to 12, and nameX = (176 - 60 - 48) / 2 = 34.
			GameScreen.letterGap = GameScreen.width - GameScreen.letterWidth * GameScreen.nameChars.length - 2 * GameScreen.letterWidth;
			if (GameScreen.letterGap > 0) {
				GameScreen.letterGap /= GameScreen.nameChars.length - 1;
				if (GameScreen.letterGap > GameScreen.letterWidth) {
					GameScreen.letterGap = GameScreen.letterWidth;
				}
			}
			else {
				GameScreen.letterGap = 0;
			}
			GameScreen.nameX = (GameScreen.width - GameScreen.letterWidth * GameScreen.nameChars.length - GameScreen.letterGap * (GameScreen.nameChars.length - 1)) / 2;
			GameScreen.titleX = (GameScreen.width - GameScreen.titleFont.stringWidth(GameScreen.titleText)) / 2;
			GameScreen.scoreX = (GameScreen.width - GameScreen.titleFont.stringWidth(GameScreen.scoreText)) / 2;
			// Example: height 208 with 16-pixel letters gives nameY 138, titleY (138 - 32) / 2 =
			// 53 and scoreY (138 - 53 - 16) / 2 + 53 = 87.
			GameScreen.nameY = GameScreen.height * 2 / 3;
			GameScreen.titleY = (GameScreen.nameY - 2 * GameScreen.letterHeight) / 2;
			GameScreen.scoreY = (GameScreen.nameY - GameScreen.titleY - GameScreen.letterHeight) / 2 + GameScreen.titleY;
		}
		if (GameScreen.confirmFlag == 1) {
			// show the wait message for one frame, save on the next
			GameScreen.confirmFlag = 0;
			GameScreen.saveFlag = 1;
			drawBackdrop(graphics);
			final String waitText = Strings.get("w");
			graphics.setFont(GameScreen.titleFont);
			graphics.setColor(16777215);
			drawOutlinedString(graphics, waitText, 0, 0);
			return;
		}
		if (GameScreen.saveFlag == 1) {
			GameScreen.saveFlag = 0;
			GameScreen.playerName = new String(GameScreen.nameChars);
			saveConfig();
			// newScore is the value ranked in onGameOver. The name is trimmed so padding
			// spaces are not stored in the table.
			GameScreen.scores.add(GameScreen.playerName.trim(), GameScreen.newScore);
			GameScreen.scores.save(true);
			setState(9);
			return;
		}
		if (GameScreen.redraw) {
			if (GameScreen.redrawMenu == 1) {
				GameScreen.redrawMenu = 0;
				GameScreen.music.play(GameScreen.songHandle, 0);
			}
			if (GameScreen.needRedraw == 1) {
				GameScreen.needRedraw = 0;
			}
			GameScreen.redraw = false;
			graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
		}
		else {
			// Between full redraws, only the name row and the cursor chevrons above and below it
			// are clipped and repainted.
			graphics.setClip(GameScreen.nameX - GameScreen.letterWidth, GameScreen.nameY - GameScreen.letterHeight, GameScreen.letterWidth * (GameScreen.nameChars.length + 2) + (GameScreen.nameChars.length - 1) * GameScreen.letterGap, 3 * GameScreen.nameFont.getHeight());
		}
		drawBackdrop(graphics);
		graphics.setColor(16777215);
		for (int j = 0; j < GameScreen.nameChars.length; ++j) {
			final int n2 = 1 + (GameScreen.letterWidth - GameScreen.nameFont.charWidth(GameScreen.nameChars[j])) / 2;
			graphics.setColor(16777215);
			drawOutlinedChar(graphics, GameScreen.nameChars[j], GameScreen.nameX + j * GameScreen.letterWidth + j * GameScreen.letterGap + n2, GameScreen.nameY);
		}
		// Advances the cursor colour one palette step per frame.
		if (++GameScreen.colorIndex >= GameScreen.palette.length) {
			GameScreen.colorIndex = 0;
		}
		graphics.setFont(GameScreen.titleFont);
		graphics.setColor(16777215);
		drawOutlinedString(graphics, GameScreen.titleText, GameScreen.titleX, GameScreen.titleY);
		drawOutlinedString(graphics, GameScreen.scoreText, GameScreen.scoreX, GameScreen.scoreY);
		graphics.setFont(GameScreen.nameFont);
		graphics.setColor(GameScreen.palette[GameScreen.colorIndex]);
		// The offset of the chevrons from the letter cycles from 2 up to cursorSize / 4 + 2, then
		// jumps back, so the marks pulse outward.
		if (GameScreen.cursorPulse++ >= GameScreen.cursorSize / 4 + 2) {
			GameScreen.cursorPulse = 2;
		}
		final int n3 = 1 + (GameScreen.letterWidth - GameScreen.nameFont.charWidth(GameScreen.nameChars[GameScreen.cursor])) / 2;
		final int n4 = GameScreen.nameX + GameScreen.cursor * GameScreen.letterWidth + GameScreen.cursor * GameScreen.letterGap;
		// Each chevron is drawn three times at x offsets -1, 0 and 1 to make it three pixels
		// thick.
		for (int n5 = -1; n5 < 2; ++n5) {
			graphics.drawLine(0 + n4 + n5, 0 + GameScreen.nameY - GameScreen.cursorPulse, 0 + n4 + GameScreen.cursorSize / 2 + n5, 0 + GameScreen.nameY - GameScreen.cursorPulse - GameScreen.cursorSize / 2);
			graphics.drawLine(0 + n4 + GameScreen.cursorSize / 2 + n5, 0 + GameScreen.nameY - GameScreen.cursorPulse - GameScreen.cursorSize / 2, 0 + n4 + GameScreen.cursorSize + n5, 0 + GameScreen.nameY - GameScreen.cursorPulse);
			graphics.drawLine(0 + n4 + n5, 0 + GameScreen.nameY + GameScreen.cursorPulse + GameScreen.letterHeight, 0 + n4 + GameScreen.cursorSize / 2 + n5, 0 + GameScreen.nameY + GameScreen.cursorPulse + GameScreen.letterHeight + GameScreen.cursorSize / 2);
			graphics.drawLine(0 + n4 + GameScreen.cursorSize / 2 + n5, 0 + GameScreen.nameY + GameScreen.cursorPulse + GameScreen.letterHeight + GameScreen.cursorSize / 2, 0 + n4 + GameScreen.cursorSize + n5, 0 + GameScreen.nameY + GameScreen.cursorPulse + GameScreen.letterHeight);
		}
		graphics.setColor(GameScreen.palette[GameScreen.colorIndex]);
		drawOutlinedChar(graphics, GameScreen.nameChars[GameScreen.cursor], n4 + n3, GameScreen.nameY);
	}

	/**
	 * Shows the high score table as a scrolling window of dot-padded rows with animated colours
	 * under the title text. The rows are built once per entry, since setState(7) and the exit key
	 * clear creditsLines. While the table is taller than its window, it keeps scrolling up and
	 * down between its ends.
	 */
	private static final void drawScoreTable(final Graphics graphics) {
		graphics.setFont(GameScreen.boldFont);
		if (GameScreen.creditsLines == null) {
			int padding = 0;
			// non-zero when the font is proportional
			GameScreen.proportional = GameScreen.boldFont.charWidth('W') - GameScreen.boldFont.charWidth('.');
			final StringBuffer sb = new StringBuffer(16);
			final StringBuffer sb2 = new StringBuffer(16);
			GameScreen.creditsLines = new StringBuffer[GameScreen.scores.size()];
			for (int n = 0; n < GameScreen.creditsLines.length; ++n) {
				GameScreen.creditsLines[n] = new StringBuffer(20);
			}
			// Each row is the name cut or dot-padded to 5 characters, then padding dots, then the
			// score dot-padded on the left to as many digits as the first row's score.
			for (int i = 1; i <= GameScreen.scores.size(); ++i) {
				sb.setLength(0);
				sb.append(GameScreen.scores.getName(i));
                int n2 = sb.length();
				while (n2 < 5) {
					sb.append('.');
					++n2;
				}
				sb.setLength(5);
				sb2.setLength(0);
				sb2.append(GameScreen.scores.getScore(i));
				if (i == 1) {
					GameScreen.scoreDigits = sb2.length();
					if (GameScreen.proportional != 0) {
						// Example with a monospaced 11-pixel 'W' on a 176-pixel screen and a
						// 5-digit top score: 176 / 11 - 5 - 5 = 6, reduced by one to 5. Rows are
						// then 15 characters, 165 pixels wide, and columnX is 5.
						padding = GameScreen.width / (GameScreen.boldFont.charWidth('W') - 1) - GameScreen.scoreDigits - 5;
					}
					else {
						padding = GameScreen.width / GameScreen.boldFont.charWidth('W') - GameScreen.scoreDigits - 5;
					}
					if (--padding < 0) {
						padding = 0;
					}
				}
				else {
					int n3 = sb2.length();
					while (n3 < GameScreen.scoreDigits) {
						sb2.insert(0, '.');
						++n3;
					}
				}
				GameScreen.creditsLines[i - 1].append(sb);
				for (int n4 = 0; n4 < padding; ++n4) {
					GameScreen.creditsLines[i - 1].append('.');
				}
				GameScreen.creditsLines[i - 1].append(sb2);
			}
			GameScreen.creditsText = Strings.get("msc");
			GameScreen.creditsX = 0 + (GameScreen.width - GameScreen.boldFont.stringWidth(GameScreen.creditsText)) / 2;
			GameScreen.lineHeight = GameScreen.boldFont.getHeight();
			// Proportional fonts get a cell one pixel narrower than 'W', and each character is
			// centred in its cell further down, so columns stay aligned.
			if (GameScreen.proportional != 0) {
				GameScreen.charPixelWidth = GameScreen.boldFont.charWidth('W') - 1;
			}
			else {
				GameScreen.charPixelWidth = GameScreen.boldFont.charWidth('W');
			}
			GameScreen.creditsHeight = GameScreen.creditsLines.length * GameScreen.lineHeight;
			GameScreen.creditsWidth = GameScreen.charPixelWidth * GameScreen.creditsLines[0].length();
			GameScreen.columnX = (GameScreen.width - GameScreen.creditsWidth) / 2;
			GameScreen.columnCount = GameScreen.creditsLines[0].length();
			// The window starts three lines from the top and is bottomY pixels tall. Rows get 1.5
			// line heights of spacing, widened further if the table would otherwise leave space
			// below. Example: height 208, 16-pixel font: topMargin 48, bottomY 144, row spacing
			// 24.
			GameScreen.topMargin = 3 * GameScreen.lineHeight;
			GameScreen.bottomY = GameScreen.height - GameScreen.topMargin - GameScreen.lineHeight;
			GameScreen.lineHeight += GameScreen.lineHeight / 2;
			GameScreen.creditsHeight = GameScreen.creditsLines.length * GameScreen.lineHeight;
			if (GameScreen.creditsHeight < GameScreen.bottomY) {
				GameScreen.lineHeight += (GameScreen.bottomY - GameScreen.creditsHeight - 1) / GameScreen.creditsLines.length;
				GameScreen.creditsHeight = GameScreen.creditsLines.length * GameScreen.lineHeight;
			}
			// Scrolling starts with the first row just below the window, so the table rises into
			// view.
			GameScreen.scrollPos = GameScreen.bottomY;
			GameScreen.scrollDir = 0;
			GameScreen.creditsY = 0 + (GameScreen.topMargin - GameScreen.lineHeight) / 2;
		}
		if (GameScreen.redraw) {
			if (GameScreen.redrawMenu == 1) {
				GameScreen.redrawMenu = 0;
				GameScreen.music.play(GameScreen.songHandle, 0);
			}
			if (GameScreen.needRedraw == 1) {
				GameScreen.needRedraw = 0;
			}
			GameScreen.redraw = false;
			graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
			fillBackground(graphics);
			graphics.setClip(0, GameScreen.topMargin - 1, GameScreen.width, GameScreen.bottomY + 1);
		}
		else {
			graphics.setClip(0, GameScreen.topMargin - 1, GameScreen.width, GameScreen.bottomY + 1);
			fillBackground(graphics);
		}
		if (++GameScreen.colorIndex >= GameScreen.palette.length) {
			GameScreen.colorIndex = 0;
		}
		// If the table fits, it rises until its top reaches 0 and stays there. If it is taller, it
		// rises until its last row is at the bottom of the window, then goes back down until its
		// top is at 0, and repeats.
		if (GameScreen.scrollDir == 0) {
			if (GameScreen.bottomY - GameScreen.creditsHeight > 0) {
				if (--GameScreen.scrollPos <= 0) {
					GameScreen.scrollDir ^= 0x1;
				}
			}
			else if (--GameScreen.scrollPos < GameScreen.bottomY - GameScreen.creditsHeight) {
				GameScreen.scrollDir ^= 0x1;
			}
		}
		else if (GameScreen.bottomY - GameScreen.creditsHeight < 0 && ++GameScreen.scrollPos >= 0) {
			GameScreen.scrollDir ^= 0x1;
		}
		int n5 = 0;
		for (int n6 = 0; n6 < GameScreen.creditsLines.length; ++n6) {
			final int n7 = GameScreen.scrollPos + GameScreen.topMargin + n6 * GameScreen.lineHeight;
			// Rows wholly outside the window are skipped. The clip trims rows that are partly
			// visible.
			if (GameScreen.topMargin <= n7 + GameScreen.lineHeight && GameScreen.topMargin + GameScreen.bottomY >= n7) {
				if (GameScreen.proportional == 0) {
					graphics.setColor(6316128);
					graphics.drawString(GameScreen.creditsLines[n6].toString(), 0 + GameScreen.columnX - 1, 0 + n7 - 1, 0);
				}
				// Even rows step forward through the palette from colorIndex, one colour per
				// character. Odd rows start half a palette away and step backward, so neighbouring
				// rows shimmer in opposite directions.
				if ((n6 & 0x1) == 0x0) {
					int n8 = GameScreen.colorIndex;
					for (int n11 = 0; n11 < GameScreen.columnCount; ++n11) {
						final char char1 = GameScreen.creditsLines[n6].charAt(n11);
						if (GameScreen.proportional != 0) {
							n5 = (GameScreen.charPixelWidth - GameScreen.boldFont.charWidth(char1)) / 2;
						}
						graphics.setColor(GameScreen.palette[n8]);
						graphics.drawChar(char1, 0 + GameScreen.columnX + n11 * GameScreen.charPixelWidth + n5, 0 + n7, 0);
						++n8;
						if (n8 >= GameScreen.palette.length) {
							n8 = 0;
						}
					}
				}
				else {
					int colorPos = (GameScreen.colorIndex + GameScreen.palette.length / 2) % GameScreen.palette.length;
					for (int index = 0; index < GameScreen.columnCount; ++index) {
						final char char2 = GameScreen.creditsLines[n6].charAt(index);
						if (GameScreen.proportional != 0) {
							n5 = (GameScreen.charPixelWidth - GameScreen.boldFont.charWidth(char2)) / 2;
						}
						graphics.setColor(GameScreen.palette[colorPos]);
						graphics.drawChar(char2, 0 + GameScreen.columnX + index * GameScreen.charPixelWidth + n5, 0 + GameScreen.scrollPos + GameScreen.topMargin + n6 * GameScreen.lineHeight, 0);
						--colorPos;
						if (colorPos < 0) {
							colorPos = GameScreen.palette.length - 1;
						}
					}
				}
			}
		}
		graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
		graphics.setColor(GameScreen.palette[GameScreen.colorIndex]);
		drawOutlinedString(graphics, GameScreen.creditsText, GameScreen.creditsX, GameScreen.creditsY);
	}

	/**
	 * Key state goes to KeyInput at once. The code is also kept for tick, which dispatches it to
	 * the current screen on the next frame.
	 */
	public final void keyPressed(final int n) {
		if (GameScreen.keys != null) {
			KeyInput.pressKey(n);
		}
		if (n != 0) {
			GameScreen.pendingKey = n;
		}
	}

	public final void keyReleased(final int n) {
		KeyInput.releaseKey(n);
	}

	/**
	 * Dispatches at most one queued key per frame to the current screen's handler. This happens
	 * only after init has finished and while no paint is running. updating stays true during the
	 * handler, so a paint from another thread does not draw a half-changed screen.
	 */
	private final void tick() {
		if (GameScreen.pendingKey != 0 && GameScreen.started != 0 && GameScreen.painting != 1 && !GameScreen.updating) {
			final int pendingKey = GameScreen.pendingKey;
			GameScreen.pendingKey = 0;
			GameScreen.updating = true;
			switch (GameScreen.state) {
				case 0: {
					this.handleSplashKey(pendingKey);
					break;
				}
				case 1: {
					this.handleIntroKey(pendingKey);
					break;
				}
				case 2: {
					this.handleLanguageKey(pendingKey);
					break;
				}
				case 3: {
					this.handleMenuKey(pendingKey);
					break;
				}
				case 4: {
					GameScreen2.onMenuKey(pendingKey);
					break;
				}
				case 5: {
					this.handleGameKey(pendingKey);
					break;
				}
				case 6: {
					this.handleNameEntryKey(pendingKey);
					break;
				}
				case 7: {
					this.handleScoreTableKey(pendingKey);
					break;
				}
				case 8: {
					exitGame();
					break;
				}
				case 9: {
					this.handleCodeKey(pendingKey);
					break;
				}
				default:
					break;
			}
			GameScreen.updating = false;
		}
	}

	/**
	 * After the splash, the intro image comes first if it loaded. Otherwise the language list is
	 * shown when several languages exist and no valid saved choice does, starting at the first
	 * entry. Otherwise the menu opens. The splash images are then dropped.
	 */
	private final void skipSplash() {
		if (GameScreen.introImage != null) {
			GameScreen.introShownAt = 0L;
			setState(1);
		}
		else if (Strings.getLanguageCount() > 1 && (GameScreen.hasSave != 1 || GameScreen.selectedIndex >= Strings.getLanguageCount())) {
			GameScreen.selectedIndex = 0;
			setState(2);
		}
		else {
			setState(3);
		}
		GameScreen.logo = null;
		GameScreen.loadingBar = null;
		if (GameScreen.musicHandle >= 0) {
			GameScreen.music.release(GameScreen.musicHandle);
		}
		System.gc();
	}

	private final void handleSplashKey(final int n) {
		if (GameScreen.started == 1) {
			this.skipSplash();
		}
	}

	/**
	 * Same choice between language list and menu as after the splash. The intro image is released,
	 * since this runs only when leaving the intro.
	 */
	public final void showMainMenu() {
		if (Strings.getLanguageCount() > 1 && (GameScreen.hasSave != 1 || GameScreen.selectedIndex >= Strings.getLanguageCount())) {
			GameScreen.selectedIndex = 0;
			setState(2);
		}
		else {
			setState(3);
		}
		GameScreen.introImage = null;
		System.gc();
	}

	private final void handleIntroKey(final int n) {
		this.showMainMenu();
	}

	/**
	 * Up and down move the highlight without wrapping. Confirming a different language switches to
	 * it, shows the wait message immediately through this canvas's own graphics, and saves the
	 * index as the stored language. The hint is then rebuilt in the new language before the menu
	 * opens.
	 */
	private final void handleLanguageKey(final int n) {
		if (KeyInput.isUpKey(n)) {
			if (GameScreen.selectedIndex > 0) {
				--GameScreen.selectedIndex;
			}
		}
		else if (KeyInput.isDownKey(n)) {
			if (++GameScreen.selectedIndex >= Strings.getLanguageCount()) {
				GameScreen.selectedIndex = Strings.getLanguageCount() - 1;
			}
		}
		else if (n == KeyInput.leftSoftKey || KeyInput.isFireKey(n)) {
			if (Strings.getLanguage() == null || Strings.getLanguage().compareTo((String)Strings.getLanguages().elementAt(GameScreen.selectedIndex)) != 0) {
				Strings.setLanguage((String)Strings.getLanguages().elementAt(GameScreen.selectedIndex));
				GameScreen.showWait = 1;
				drawLanguageList(this.getGraphics());
				this.flushGraphics();
				saveConfig();
			}
			updateHint();
			setState(3);
		}
	}

	private final void handleMenuKey(final int n) {
		if (KeyInput.isDownKey(n) || KeyInput.isRightKey(n)) {
			if (GameScreen.subMenu == 0) {
				// menuIndex wraps from 7 to 0. An entry that cannot be used is skipped with a
				// second step. Example: at 7 with no game to resume, down goes to 0 and then on to
				// 1.
				if (++GameScreen.menuIndex >= 8) {
					GameScreen.menuIndex = 0;
				}
				// skip "resume" without a running game and "language" with a single language
				if ((GameScreen.menuIndex == 0 && GameScreen.canContinue == 0) || (GameScreen.menuIndex == 6 && Strings.getLanguageCount() <= 1)) {
					if (++GameScreen.menuIndex >= 8) {
						GameScreen.menuIndex = 0;
					}
				}
			}
			else if (GameScreen.subMenu == 1 && ++GameScreen.optionIndex > 2) {
				GameScreen.optionIndex = 0;
			}
			updateHint();
		}
		else if (KeyInput.isUpKey(n) || KeyInput.isLeftKey(n)) {
			if (GameScreen.subMenu == 0) {
				if (--GameScreen.menuIndex < 0) {
					GameScreen.menuIndex = 7;
				}
				if ((GameScreen.menuIndex == 0 && GameScreen.canContinue == 0) || (GameScreen.menuIndex == 6 && Strings.getLanguageCount() <= 1)) {
					if (--GameScreen.menuIndex < 0) {
						GameScreen.menuIndex = 7;
					}
				}
			}
			else if (GameScreen.subMenu == 1 && --GameScreen.optionIndex < 0) {
				GameScreen.optionIndex = 2;
			}
			updateHint();
		}
		else if (n == KeyInput.leftSoftKey || KeyInput.isFireKey(n)) {
			if (GameScreen.subMenu == 0) {
				switch (GameScreen.menuIndex) {
					case 0: {
						setState(5);
						// setState(5) does not start a transition when entering the game, so
						// resuming starts a random one here.
						GameScreen2.resumeGame();
						resetTransition();
						GameScreen.hidden = 0;
						break;
					}
					case 1: {
						GameScreen.subMenu = 1;
						GameScreen.optionIndex = 0;
						updateHint();
						break;
					}
					case 2: {
						setState(4);
						break;
					}
					case 3: {
						if (GameScreen.soundMuted == 1) {
							GameScreen.soundMuted = 0;
							GameScreen.music.setMuted(false);
							// Unmuting sets redrawMenu, so drawMainMenu starts the title tune
							// again on its next frame.
							GameScreen.redrawMenu = 1;
						}
						else {
							GameScreen.soundMuted = 1;
							GameScreen.music.setMuted(true);
						}
						saveConfig();
						updateHint();
						break;
					}
					case 4: {
						if (GameScreen.vibrateMuted == 1) {
							GameScreen.vibrateMuted = 0;
							Vibrator.setMuted(false);
						}
						else {
							GameScreen.vibrateMuted = 1;
							Vibrator.setMuted(true);
						}
						saveConfig();
						updateHint();
						break;
					}
					case 5: {
						setState(7);
						break;
					}
					case 6: {
						setState(2);
						break;
					}
					case 7: {
						GameScreen.music.stop(0);
						// Without the off-screen buffer there is no fade, so the program exits at
						// once. Otherwise state 8 fades to black first.
						if (GameScreen.bufferImage == null) {
							exitGame();
						}
						else {
							setState(8);
						}
						break;
					}
					default:
						break;
				}
			}
			else if (GameScreen.subMenu == 1) {
				// After leaving the sub-list the highlight rests on entry 0. That is resume after
				// a game starts; when nothing can be resumed, updateHint moves it to 1.
				GameScreen.menuIndex = 0;
				GameScreen.subMenu = 0;
				if (GameScreen.optionIndex < 2) {
					this.beginGame();
				}
				else {
					updateHint();
				}
			}
		}
	}

	/**
	 * Up and down move the MenuList selection, and left and right page through it. Any other key
	 * resets the list and shows the score table.
	 */
	private final void handleCodeKey(final int n) {
		if (KeyInput.isUpKey(n)) {
			MenuList.move(-1);
		}
		else if (KeyInput.isDownKey(n)) {
			MenuList.move(1);
		}
		else if (KeyInput.isLeftKey(n)) {
			MenuList.pageUp();
		}
		else if (KeyInput.isRightKey(n)) {
			MenuList.pageDown();
		}
		else {
			MenuList.reset();
			setState(7);
		}
	}

	/**
	 * Builds the six-byte score code once per entry, because setState sets needRedraw. Bytes 0-1
	 * hold the low 16 bits of newScore, low byte first. Bytes 2-3 hold a random 16-bit salt.
	 * Bytes 4-5 hold the low 16 bits of ResourceUtil.crc32 over bytes 0-3.
	 */
	private static final void drawCodeScreen(Graphics graphics) {
		if (GameScreen.needRedraw == 1) {
			GameScreen.needRedraw = 0;
			GameScreen.lastMenuIndex = -1;
			MenuList.reset();
			GameScreen.menu.addText(Strings.get("su"));
			// score code: level, random salt and checksum, hex digits mapped to letters
			byte[] code = new byte[6];
			code[0] = (byte) (GameScreen.newScore & 0xff);
			code[1] = (byte) (GameScreen.newScore >> 8 & 0xff);
			int salt = GameScreen.random.nextInt() & 0xffff;
			code[2] = (byte) (salt & 0xff);
			code[3] = (byte) (salt >> 8 & 0xff);
			long checksum = ResourceUtil.crc32(code, 0, 4);
			code[4] = (byte) (checksum & 0xffL);
			code[5] = (byte) (checksum >> 8 & 0xffL);
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < GameScreen.hexOrder.length; i++) {
				// Bytes from 0 to 15 get a leading zero so every byte takes two hex digits.
				// Negative bytes become two digits after the & 0xff mask.
				if (code[GameScreen.hexOrder[i]] >= 0 && code[GameScreen.hexOrder[i]] < 16) {
					buffer.append('0');
				}
				buffer.append(Integer.toHexString(code[GameScreen.hexOrder[i]] & 0xff));
			}
			String text = buffer.toString();
			// Digits 0 to 9 become letters g to p, so the code contains only letters, and
			// toUpperCase then makes them A to P. Example: a score of 300 is 0x012C, so the
			// code[1] pair reads "01", which becomes "gh", and the code[0] pair reads "2c", which
			// becomes "ic".
			for (int i = 0; i < 10; i++) {
				text = text.replace((char) (48 + i), (char) (103 + i));
			}
			GameScreen.menu.addText(new StringBuffer().append("%b").append(text.toUpperCase()).toString());
			// The last setBounds argument grows with the screen, as in init: 16 on large screens,
			// 0 on medium, 8 on small. The smallest screens also lose the top and bottom margins.
			if (GameScreen.height > 100 && GameScreen.width > 100) {
				if (GameScreen.height > 120 && GameScreen.width > 120) {
					if (GameScreen.height > 230 && GameScreen.width > 230) {
						GameScreen.menu.setBounds(8, 8, GameScreen.width - 8, GameScreen.height - 8, 16);
					}
					else {
						GameScreen.menu.setBounds(8, 8, GameScreen.width - 8, GameScreen.height - 8, 0);
					}
				}
				else {
					GameScreen.menu.setBounds(8, 8, GameScreen.width - 8, GameScreen.height - 8, 8);
				}
			}
			else {
				GameScreen.menu.setBounds(8, 0, GameScreen.width - 8, GameScreen.height - 1, 8);
			}
		}
		// The list repaints only on a full redraw or after the selection moves.
		if (GameScreen.redraw || GameScreen.lastMenuIndex != MenuList.getSelected()) {
			GameScreen.lastMenuIndex = MenuList.getSelected();
			GameScreen.redraw = false;
			graphics.setColor(6719709);
			graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
			graphics.setColor(16777215);
			MenuList.draw(graphics, true, true);
		}
	}

	/**
	 * The right soft key leaves for the menu without saving. Left and right move the cursor
	 * without wrapping and read the alphabet position of the letter under it. Up and down cycle
	 * that letter through the alphabet with wrapping. OK or fire starts the two-frame save in
	 * drawNameEntry.
	 */
	private final void handleNameEntryKey(final int n) {
		if (n == KeyInput.rightSoftKey) {
			setState(3);
		}
		else if (KeyInput.isLeftKey(n)) {
			if (GameScreen.cursor > 0) {
				--GameScreen.cursor;
			}
			GameScreen.cursorChar = indexOfChar(GameScreen.nameChars[GameScreen.cursor]);
		}
		else if (KeyInput.isRightKey(n)) {
			if (++GameScreen.cursor >= GameScreen.nameChars.length) {
				GameScreen.cursor = GameScreen.nameChars.length - 1;
			}
			GameScreen.cursorChar = indexOfChar(GameScreen.nameChars[GameScreen.cursor]);
		}
		else if (KeyInput.isDownKey(n)) {
			if (GameScreen.cursorChar > 0) {
				--GameScreen.cursorChar;
			}
			else {
				GameScreen.cursorChar = GameScreen.alphabet.length() - 1;
			}
			GameScreen.nameChars[GameScreen.cursor] = GameScreen.alphabet.charAt(GameScreen.cursorChar);
		}
		else if (KeyInput.isUpKey(n)) {
			if (++GameScreen.cursorChar >= GameScreen.alphabet.length()) {
				GameScreen.cursorChar = 0;
			}
			GameScreen.nameChars[GameScreen.cursor] = GameScreen.alphabet.charAt(GameScreen.cursorChar);
		}
		else if (n == KeyInput.leftSoftKey || KeyInput.isFireKey(n)) {
			GameScreen.confirmFlag = 1;
		}
	}

	/**
	 * Any soft key or fire returns to the menu. creditsLines is cleared again so the next visit
	 * rebuilds the rows.
	 */
	private final void handleScoreTableKey(final int n) {
		if (n == KeyInput.leftSoftKey || n == KeyInput.rightSoftKey || KeyInput.isFireKey(n)) {
			setState(3);
			GameScreen.creditsLines = null;
		}
	}

	/**
	 * The right soft key pauses to the menu, where the game can be resumed. The left soft key is
	 * passed to GameScreen2 as the fire key when the device defines one; any other key is passed
	 * unchanged.
	 */
	private final void handleGameKey(final int n) {
		if (n == KeyInput.rightSoftKey) {
			GameScreen2.stopMusic();
			setState(3);
		}
		else {
			int fireKey = n;
			if (n == KeyInput.leftSoftKey && KeyInput.fireKey != 0) {
				fireKey = KeyInput.fireKey;
			}
			GameScreen2.onKeyPressed(fireKey);
		}
	}
}
