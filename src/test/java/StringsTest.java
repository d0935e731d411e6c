/*
 * Loads the two-language resource "t" and checks how languages are chosen, how keys are looked up,
 * and that each language has the same set of keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringsTest {
	@Test
	public void languagesSwitchAndMissingKeysShowTheKey() {
		// Right after loading, no language is chosen and no key can be found.
		new Strings("t");
		assertEquals(2, Strings.getLanguageCount());
		assertNull(Strings.getLanguage());
		assertFalse(Strings.exists("mst"));
		Strings.setLanguage("English");
		assertEquals("English", Strings.getLanguage());
		assertEquals("Start a new game", Strings.get("mst"));
		// Element 0 of the language list is the Russian one, as the next line shows.
		Strings.setLanguage((String) Strings.getLanguages().elementAt(0));
		assertEquals("Новая игра", Strings.get("mst"));
		// An unknown language name leaves the current language as it is.
		Strings.setLanguage("Klingon");
		assertEquals("Русский", Strings.getLanguage());
		assertTrue(Strings.exists("h22"));
		assertFalse(Strings.exists("h23"));
		// A key that is missing comes back as the text itself.
		assertEquals("h23", Strings.get("h23"));
	}

	@Test
	public void everyLanguageHoldsTheSameKeysAndTheDefaultNameLetters() {
		new Strings("t");
		String[] keys = {"m", "mok", "mca", "w", "mre", "mst", "mhe", "mso", "off", "on", "mvi", "msc", "mla", "mqu", "mmo0",
				"mmo1", "mba", "sch", "sti", "sgr", "su", "gti", "gre", "gst", "gbo", "glb", "gov", "end", "cm10", "cm20", "cm11", "cm21"};
		for (int i = 0; i < Strings.getLanguageCount(); i++) {
			Strings.setLanguage((String) Strings.getLanguages().elementAt(i));
			for (int k = 0; k < keys.length; k++) {
				assertTrue(keys[k], Strings.exists(keys[k]));
			}
			// The help texts run from h0 to h22 in every language.
			for (int h = 0; h <= 22; h++) {
				assertTrue("h" + h, Strings.exists("h" + h));
			}
			// Every letter of the default name GIANA must appear in the "sch" text, so that each
			// language can spell that name.
			for (int c = 0; c < "GIANA".length(); c++) {
				assertTrue(Strings.get("sch").indexOf("GIANA".charAt(c)) >= 0);
			}
		}
	}
}
