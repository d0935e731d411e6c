/*
 * Walks the menu after a first start of the Init MIDlet, in one phone session. The tests run in
 * name order, and each starts on the screen the previous one left. firstStart records the states
 * seen until the language list (state 2) appears. select and config drive the cursor by key
 * presses and read the saved settings record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs on a first start, one phone session, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	/**
	 * One digit per state change; repeats of the same state are kept once.
	 */
	private static StringBuffer states = new StringBuffer();

	@BeforeClass
	public static void firstStart() throws Exception {
		Phone.start("Init");
		long end = System.currentTimeMillis() + 20000;
		while (Phone.state() != 2 && System.currentTimeMillis() < end) {
			// A state is appended only when it differs from the last digit, so polls 0, 0, 1, 1
			// give "01"; the loop ends on state 2 before adding it.
			if (states.length() == 0 || states.charAt(states.length() - 1) != (char) ('0' + Phone.state())) {
				states.append(Phone.state());
			}
			Thread.sleep(10);
		}
	}

	/** Moves the menu cursor down to the item and selects it. */
	static void select(int item) throws Exception {
		// At most 10 DOWN presses; the assert then fails if the item was never reached.
		for (int i = 0; i < 10 && Phone.getInt(GameScreen.class, "menuIndex") != item; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(item, Phone.getInt(GameScreen.class, "menuIndex"));
		Phone.press(Phone.FIRE);
	}

	static DataInputStream config() throws Exception {
		// false means the store must already exist, so this fails if the game never saved its
		// settings.
		RecordStore store = RecordStore.openRecordStore("Cfg", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(record));
	}

	@Test
	public void a_startShowsLoadingAndIntroThenTheLanguageList() throws Exception {
		assertTrue(states.toString(), states.toString().startsWith("01"));
		assertEquals(2, Phone.state());
		// Nothing is loaded until a language is picked, so the name is still null.
		assertNull(Strings.getLanguage());
	}

	@Test
	public void b_theChosenLanguageIsUsedAndSaved() throws Exception {
		for (int i = 0; i < 5 && Phone.getInt(GameScreen.class, "selectedIndex") != 1; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitState(3, 3000);
		assertEquals("English", Strings.getLanguage());
		// The settings record starts with the chosen language's index as an int.
		assertEquals(1, config().readInt());
	}

	@Test
	public void c_theMenuSkipsResumeAndShowsTheHint() throws Exception {
		assertEquals(1, Phone.getInt(GameScreen.class, "menuIndex"));
		Phone.press(Phone.UP);
		// UP from item 1 lands on 7, not on 0, so the resume item is skipped.
		assertEquals(7, Phone.getInt(GameScreen.class, "menuIndex"));
		assertEquals("Quit", Phone.get(GameScreen.class, "hintText"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.getInt(GameScreen.class, "menuIndex"));
		assertEquals("Start a new game", Phone.get(GameScreen.class, "hintText"));
	}

	@Test
	public void d_theScoreTableShowsTwentyGeneratedRows() throws Exception {
		select(5);
		Phone.waitState(7, 2000);
		Thread.sleep(300);
		assertEquals(20, ((Object[]) Phone.get(GameScreen.class, "creditsLines")).length);
		// A first start fills the table with 20 rows, the table's full size.
		assertEquals(20, new HighScores("HiS", 20).size());
		Phone.press(Phone.FIRE);
		Phone.waitState(3, 2000);
		// on a screen tall enough for the list, it scrolls up once and stops; reopened, it scrolls again
		int width = GameScreen.width, height = GameScreen.height;
		// A screen three times as tall fits the whole list, which makes the scroll stop early.
		Phone.screen().sizeChanged(width, 3 * height);
		select(5);
		Phone.waitState(7, 2000);
		Thread.sleep(300);
		// The position is set to 2; after 300 ms it must have scrolled up to 0 and stayed there.
		Phone.set(GameScreen.class, "scrollPos", new Integer(2));
		Thread.sleep(300);
		assertEquals(0, Phone.getInt(GameScreen.class, "scrollPos"));
		Phone.press(Phone.FIRE);
		select(5);
		Phone.waitState(7, 2000);
		Thread.sleep(300);
		assertTrue(Phone.getInt(GameScreen.class, "scrollPos") < Phone.getInt(GameScreen.class, "bottomY"));
		Phone.press(Phone.FIRE);
		Phone.screen().sizeChanged(width, height);
		Phone.waitState(3, 2000);
	}

	@Test
	public void e_helpPagesTurnToTheLastAndAnyOtherKeyLeaves() throws Exception {
		select(2);
		Phone.waitState(4, 2000);
		// 23 presses overshoot the last page, index 22, where the right arrow is off and further
		// presses have no effect.
		for (int page = 1; page <= 23; page++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(22, Phone.getInt(GameScreen2.class, "menuIndex"));
		assertEquals(0, Phone.getInt(GameScreen2.class, "menuArrowRight"));
		Phone.press(Phone.LEFT);
		assertEquals(21, Phone.getInt(GameScreen2.class, "menuIndex"));
		Phone.press(Phone.FIRE);
		Phone.waitState(3, 2000);
	}

	@Test
	public void f_soundAndVibrationTogglesAreSaved() throws Exception {
		// Reads the private player fields of the shared MusicPlayer instance; the title tune must
		// be the one playing.
		Object[] tunes = (Object[]) Phone.get(MusicPlayer.class, "players", GameScreen.music);
		assertEquals(tunes[Phone.getInt(GameScreen.class, "titleMusicId")], Phone.get(MusicPlayer.class, "current", GameScreen.music));
		select(3);
		assertTrue(((Boolean) Phone.get(MusicPlayer.class, "muted", GameScreen.music)).booleanValue());
		assertNull(Phone.get(MusicPlayer.class, "current", GameScreen.music));
		assertEquals("Sound off", Phone.get(GameScreen.class, "hintText"));
		select(4);
		DataInputStream in = config();
		in.readInt();
		// After the language int, the byte for each of the two toggles reads 1 once both items
		// have been selected.
		assertEquals(1, in.readByte());
		assertEquals(1, in.readByte());
		// Back to the sound item; selecting it again unmutes, so the title tune plays once more.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Thread.sleep(200);
		assertEquals(tunes[Phone.getInt(GameScreen.class, "titleMusicId")], Phone.get(MusicPlayer.class, "current", GameScreen.music));
	}

	@Test
	public void g_quitRunsTheExitTransitionAndEndsTheMidlet() throws Exception {
		select(7);
		// Quitting enters state 8, then the test waits up to 5 s for the game thread field to be
		// cleared.
		assertEquals(8, Phone.state());
		long end = System.currentTimeMillis() + 5000;
		while (Phone.get(GameScreen.class, "thread") != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNull(Phone.get(GameScreen.class, "thread"));
	}
}
