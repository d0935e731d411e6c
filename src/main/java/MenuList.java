import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text box drawn in the caller's colour. All state is static, so there is one box.
 * Paragraphs are word-wrapped into lines when the area is set; a paragraph starting "%b" is bold.
 */
public final class MenuList {
	public static int lineHeight;
	/**
	 * Index of the first line shown, 0..lineCount - visibleLines.
	 */
	public static int firstLine;
	public static int lineCount;
	public static int visibleLines;
	private static Vector paragraphs = new Vector();
	private static Vector lines = new Vector();
	private static Vector boldLines = new Vector();
	private static Font font;
	private static Font boldFont;
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	private static int left;
	private static int top;

	public final void addText(String text) {
		paragraphs.addElement(text);
	}

	public final void setText(String text) {
		paragraphs.removeAllElements();
		addText(text);
	}

	/**
	 * Sets the area from (x1, y1) to (x2, y2) and a MIDP font size (0 medium, 8 small, 16 large),
	 * then wraps the text into it.
	 */
	public final void setBounds(int x1, int y1, int x2, int y2, int size) {
		areaX = x1;
		areaY = y1;
		areaWidth = x2 - x1;
		areaHeight = y2 - y1;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
		lineHeight = font.getHeight();
		visibleLines = areaHeight / lineHeight;
		lines.removeAllElements();
		boldLines.removeAllElements();
		for (int i = 0; i < paragraphs.size(); i++) {
			String text = (String) paragraphs.elementAt(i);
			Boolean bold = new Boolean(text.startsWith("%b"));
			Font f = bold.booleanValue() ? boldFont : font;
			if (bold.booleanValue()) {
				text = text.substring(2);
			}
			// Words are added while the line still fits; a word wider than the area is cut.
			String line = "";
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf(' ', start);
				if (end < 0) {
					end = text.length();
				}
				String word = text.substring(start, end);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (f.stringWidth(joined) <= areaWidth) {
					line = joined;
					start = end + 1;
				} else if (line.length() != 0) {
					lines.addElement(line);
					boldLines.addElement(bold);
					line = "";
				} else {
					int cut = 1;
					while (cut < word.length() && f.stringWidth(word.substring(0, cut + 1)) <= areaWidth) {
						cut++;
					}
					line = word.substring(0, cut);
					start += cut;
				}
			}
			lines.addElement(line);
			boldLines.addElement(bold);
		}
		lineCount = lines.size();
		move(0);
	}

	/**
	 * Scrolls by the given number of lines, kept within the text.
	 */
	public static final void move(int delta) {
		firstLine += delta;
		if (firstLine > lineCount - visibleLines) {
			firstLine = lineCount - visibleLines;
		}
		if (firstLine < 0) {
			firstLine = 0;
		}
	}

	public static final void pageUp() {
		move(-visibleLines);
	}

	public static final void pageDown() {
		move(visibleLines);
	}

	public static final void rewind() {
		firstLine = 0;
	}

	/**
	 * Clears the text, the scroll position and the shifts.
	 */
	public static final void reset() {
		paragraphs.removeAllElements();
		lines.removeAllElements();
		boldLines.removeAllElements();
		lineCount = 0;
		firstLine = 0;
		left = 0;
		top = 0;
	}

	public static final int getSelected() {
		return firstLine;
	}

	/**
	 * Shifts the text down from the top of the area.
	 */
	public static final void setTop(int y) {
		top = y;
	}

	/**
	 * Shifts the text right from the left of the area.
	 */
	public static final void setLeft(int x) {
		left = x;
	}

	/**
	 * Draws the lines from firstLine in the current colour, one more than fit so a shifted text
	 * has no gap. clip keeps them inside the area; marks adds arrows where more text lies above
	 * or below.
	 */
	public static final void draw(Graphics g, boolean clip, boolean marks) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		Font callerFont = g.getFont();
		if (clip) {
			g.clipRect(areaX, areaY, areaWidth, areaHeight);
		}
		for (int i = firstLine; i < lineCount && i <= firstLine + visibleLines; i++) {
			g.setFont(((Boolean) boldLines.elementAt(i)).booleanValue() ? boldFont : font);
			g.drawString((String) lines.elementAt(i), areaX + left, areaY + top + (i - firstLine) * lineHeight, 0);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setFont(callerFont);
		if (marks) {
			int x = areaX + areaWidth + 1;
			if (firstLine > 0) {
				g.fillTriangle(x, areaY + 4, x + 3, areaY, x + 6, areaY + 4);
			}
			if (firstLine + visibleLines < lineCount) {
				int y = areaY + visibleLines * lineHeight;
				g.fillTriangle(x, y - 4, x + 3, y, x + 6, y - 4);
			}
		}
	}
}
