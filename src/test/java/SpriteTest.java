/*
 * Checks that when a sprite's frames are set again with a larger count, it plays all the new
 * frames.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	@BeforeClass
	public static void phone() throws Exception {
		Phone.start("Blank");
	}

	@Test
	public void aLargerFrameSetPlaysAllItsFrames() {
		Sprite sprite = new Sprite();
		// The 64-by-8 image holds eight 8-by-8 frames in one row.
		Image image = Image.createImage(64, 8);
		sprite.setFrames(image, 0, 0, 8, 8, 4);
		// With the earlier count of 4, index 4 would not be a valid frame, so reaching it shows
		// that the count of 8 is used.
		sprite.setFrames(image, 0, 0, 8, 8, 8);
		for (int i = 0; i < 4; i++) {
			sprite.nextFrame();
		}
		assertEquals(4, sprite.currentFrame);
	}
}
