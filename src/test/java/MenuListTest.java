/*
 * Checks how MenuList wraps text, measures lines and scrolls, reading its static fields directly.
 * A headless phone starts once for the class so fonts are available, and MenuList.reset runs
 * before each test because the list state is static and would otherwise carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuListTest {
	private MenuList box = new MenuList();

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start("Blank");
	}

	@Before
	public void empty() {
		MenuList.reset();
	}

	@Test
	public void wordsWrapIntoTheAreaAndALongWordIsCut() {
		box.addText("one two three four five six seven eight nine ten");
		box.addText("%bWWWWWWWWWWWWWWWWWWWWWWWW");
		// Wrapping and line metrics are worked out here, so the assertions below come after it;
		// they use a plain system font of size 8, the same number as the last argument.
		box.setBounds(0, 0, 60, 200, 8);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
		assertTrue(MenuList.lineCount > 4);
		assertEquals(font.getHeight(), MenuList.lineHeight);
		// Visible lines are the area height divided by the line height, rounded down: a 10-pixel
		// line in 200 pixels gives 20.
		assertEquals(200 / font.getHeight(), MenuList.visibleLines);
	}

	@Test
	public void scrollingStaysWithinTheText() {
		box.setText("a b c d e f g h i j k l m n o p");
		// A width of 5 leaves room for one letter per line, so the 16 letters give 16 lines, and
		// the height fits exactly three of them.
		box.setBounds(0, 0, 5, 3 * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8).getHeight(), 8);
		assertEquals(16, MenuList.lineCount);
		assertEquals(3, MenuList.visibleLines);
		// Moving up from the top keeps the selection at 0.
		MenuList.move(-1);
		assertEquals(0, MenuList.getSelected());
		// A page down moves the first line forward by the three visible lines, from 0 to 3.
		MenuList.pageDown();
		assertEquals(3, MenuList.firstLine);
		// The selection stops at 13, which is 16 lines minus 3 visible, and pageUp then takes the
		// first line from 13 back to 10.
		MenuList.move(100);
		assertEquals(13, MenuList.getSelected());
		MenuList.pageUp();
		assertEquals(10, MenuList.firstLine);
		MenuList.rewind();
		assertEquals(0, MenuList.firstLine);
	}

	@Test
	public void setTextReplacesAndResetEmpties() {
		box.addText("first");
		// The second text replaces the first instead of adding to it, so one line remains.
		box.setText("second");
		box.setBounds(0, 0, 100, 100, 0);
		assertEquals(1, MenuList.lineCount);
		MenuList.reset();
		// The bounds are set again so the emptied list is measured afresh.
		box.setBounds(0, 0, 100, 100, 0);
		assertEquals(0, MenuList.lineCount);
	}
}
