/*
 * Checks the bit mask of KeyInput: each key's press returns only its own bits, and its release
 * clears them back to zero.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyInputTest {
	@BeforeClass
	public static void phone() throws Exception {
		Phone.start("Blank");
		new KeyInput(new Canvas() {
			protected void paint(Graphics g) {}
		});
	}

	@Test
	public void aPressSetsOnlyItsKeysBitsAndTheReleaseClearsThem() {
		int[][] keys = {{'4', 0x400 | 0x8}, {Phone.RIGHT, 0x10}, {Phone.LEFT_SOFT, 0x40000}};
		for (int i = 0; i < keys.length; i++) {
			// Cleared before every key so that bits left by an earlier key don't show up in the
			// result.
			KeyInput.keyMask = 0;
			assertEquals(keys[i][1], KeyInput.pressKey(keys[i][0]));
			assertEquals(0, KeyInput.releaseKey(keys[i][0]));
		}
	}
}
