import java.util.Hashtable;
import java.util.Vector;

/**
 * UI texts in several languages, all static. "/<name>.txt" lists the language names, one a line,
 * in the order the language list shows them; the texts of the i-th language are the key=value
 * lines of "/<name><i>.txt". Files are UTF-8; blank lines and lines starting with # are skipped.
 */
public final class Strings {
	private static ResourceUtil resources = new ResourceUtil();
	private static String baseName;
	private static Vector languages = new Vector();
	private static String language;
	private static Hashtable texts = new Hashtable();

	public Strings(String baseName) {
		Strings.baseName = baseName;
		languages.removeAllElements();
		Vector lines = readLines("/" + baseName + ".txt");
		for (int i = 0; i < lines.size(); i++) {
			languages.addElement(lines.elementAt(i));
		}
	}

	private static final Vector readLines(String path) {
		Vector lines = new Vector();
		byte[] data = resources.readResource(path);
		if (data == null) {
			return lines;
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			return lines;
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			if (line.length() != 0 && line.charAt(0) != '#') {
				lines.addElement(line);
			}
			start = end + 1;
		}
		return lines;
	}

	public static final int getLanguageCount() {
		return languages.size();
	}

	public static final Vector getLanguages() {
		return languages;
	}

	/**
	 * Loads the texts of the named language; a name not in the list changes nothing.
	 */
	public static final void setLanguage(String name) {
		int index = languages.indexOf(name);
		if (index < 0) {
			return;
		}
		language = name;
		texts.clear();
		Vector lines = readLines("/" + baseName + index + ".txt");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int split = line.indexOf('=');
			if (split > 0) {
				texts.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
			}
		}
	}

	/**
	 * null until a language is set.
	 */
	public static final String getLanguage() {
		return language;
	}

	/**
	 * A missing key gives the key itself, so the screen shows what is missing.
	 */
	public static final String get(String key) {
		String text = (String) texts.get(key);
		return text != null ? text : key;
	}

	public static final boolean exists(String key) {
		return texts.containsKey(key);
	}
}
