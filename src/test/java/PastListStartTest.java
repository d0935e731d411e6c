/*
 * Saves a language index of 5 and checks that the game shows the language screen with no language
 * chosen and the first entry selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PastListStartTest {
	@Test
	public void aSavedLanguagePastTheListAsksAgain() throws Exception {
		SeededInit.languageIndex = 5;
		Phone.start("SeededInit");
		Phone.waitState(2, 20000);
		assertNull(Strings.getLanguage());
		assertEquals(0, Phone.getInt(GameScreen.class, "selectedIndex"));
	}
}
