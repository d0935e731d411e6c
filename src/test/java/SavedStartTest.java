/*
 * Saves English and sound off before the game starts, then checks that both apply at the menu and
 * that the "HiS" score table holds 20 entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedStartTest {
	@Test
	public void aSavedLanguageAndSoundSettingAreUsedAtTheNextStart() throws Exception {
		SeededInit.languageIndex = 1;
		SeededInit.soundOff = 1;
		Phone.start("SeededInit");
		Phone.waitState(3, 20000);
		assertEquals("English", Strings.getLanguage());
		assertTrue(((Boolean) Phone.get(MusicPlayer.class, "muted", GameScreen.music)).booleanValue());
		assertEquals(20, new HighScores("HiS", 20).size());
	}
}
