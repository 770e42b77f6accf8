/*
 * Converts a StyleNode tree to and from a line-based text format and handles the key=value header
 * above it. toText and toTextWithHeader walk the tree in pre-order and write each non-root node
 * with formatLine as a dotted line, optionally followed by note lines. parseText cuts the text
 * into entries at every line starting with '.'. attachLine places each entry under the last node
 * one level up, so entries must come in that same pre-order. Escaping titles and putting a space
 * before dotted note lines keeps real entry lines as the only ones starting with '.'.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.graphics.Color;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemSerializer {
	/**
	 * Header values read from or written above the node lines; body holds the raw header text,
	 * including lines this class does not interpret.
	 */
	public static class MapHeader implements Serializable {
		public static final int DEFAULT_COLOR = HsvPalette.getColor(1);

		float version;
		int backgroundColor = DEFAULT_COLOR;
		String body = "";
	}

	private final Context context;

	public ItemSerializer(Context context) {
		this.context = context;
	}

	/**
	 * Written without '#'; parseLine and parseHeader add it back before parsing the color.
	 */
	private String toHexColor(int n) {
		String s = "000000" + Integer.toHexString(n);
		return Utils.takeSuffix(s, 6);
	}

	/**
	 * A node without a parent (the tree root) writes no line; every other node writes its entry,
	 * separated from earlier output by '\n'.
	 */
	private void appendTextTree(StringBuffer sb, StyleNode n) {
		if (n.getParent() != null) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(formatLine(n));
		}
		List<StyleNode> children = n.getChildren();
		for (int i = 0; i < children.size(); i++) {
			appendTextTree(sb, children.get(i));
		}
	}

	/**
	 * Starting at the root, descends depth - 1 times into the last child, so one dot attaches to
	 * the root and two dots to the root's last child. When a level has no child yet the descent
	 * stays there, so a line deeper than the tree so far lands under the deepest last node.
	 */
	private void attachLine(StyleNode parent, String line) {
		StyleNode item = parseLine(line);
		int depth = countDotDepth(line);
		for (int j = 0; j < depth - 1; j++) {
			if (parent.getChildren().size() > 0) {
				parent = parent.getChildren().get(parent.getChildren().size() - 1);
			}
		}
		parent.addChild(item);
	}

	/**
	 * Line format is dots for depth, the escaped title, TAB, the font name and TAB. Then come
	 * comma fields: rsv, x offset, y offset, collapsed, font size, background, frame and font color.
	 * Integer.MAX_VALUE is written as N/A and parses back to it.
	 */
	private String formatLine(StyleNode n) {
		StringBuffer line = new StringBuffer();
		line.append(Utils.repeat(".", n.getDepth()));
		line.append(escapeText(n.getTitle()));
		line.append("\t" + n.fontName);
		line.append('\t');

		line.append("rsv" + ',');
		int offsetX = n.getOffsetX();
		if (offsetX == Integer.MAX_VALUE) {
			line.append("N/A" + ',');
		} else {
			line.append(String.valueOf(offsetX) + ',');
		}
		int offsetY = n.getOffsetY();
		if (offsetY == Integer.MAX_VALUE) {
			line.append("N/A" + ',');
		} else {
			line.append(String.valueOf(offsetY) + ',');
		}
		line.append((n.collapsed ? "1" : "0") + ',');
		line.append(String.valueOf(n.getFontSize()) + ',');
		line.append(toHexColor(n.getBackgroundColor()) + ',');
		line.append(toHexColor(n.getFrameColor()) + ',');
		line.append(toHexColor(n.getFontColor()));

		// The note is written after the entry line, without title escaping; parseLine treats
		// everything after the first '\n' as the note.
		String note = n.getNote();
		if (note.length() > 0) {
			line.append('\n');
			// Note lines starting with '.' get a leading space so parseText does not take them as
			// node lines. parseLine removes it again.
			line.append(Pattern.compile("^\\.", Pattern.MULTILINE).matcher(note).replaceAll(" \\."));
		}
		return line.toString();
	}

	/**
	 * Splits on every '=', so a value containing '=' keeps only the part before the second '='. A
	 * line without '=' yields the line and an empty value. "KEY=" yields one element because split
	 * drops trailing empty strings; parseHeader skips that line, but formatHeader still matches it
	 * by key.
	 */
	private String[] splitKeyValue(String line) {
		String[] split = null;
		if (line.indexOf("=") < 0) {
			split = new String[2];
			split[0] = line;
			split[1] = "";
		} else {
			split = line.split("=");
			if (2 <= split.length)
				split[1] = split[1].trim();
		}
		return split;
	}

	/**
	 * Counts leading '.' characters; null gives 0.
	 */
	private int countDotDepth(String line) {
		if (line == null)
			return 0;
		int depth = 0;
		for (int i = 0; i < line.length(); i++) {
			if (!line.substring(i, i + 1).equals("."))
				break;
			depth++;
		}
		return depth;
	}

	/**
	 * Parses one entry from parseText. The first line carries the title and fields; any further
	 * lines are the note, with the space before dotted note lines removed again.
	 */
	private StyleNode parseLine(String line) {
		StyleNode item = new StyleNode(context);
		String title = line;
		int idx = line.indexOf("\n");
		if (idx < 0) {
			item.setNote("");
		} else {
			title = line.substring(0, idx);
			if (idx + 1 < line.length()) {
				item.setNote(Pattern.compile("^ \\.", Pattern.MULTILINE).matcher(line.substring(idx + 1, line.length())).replaceAll("."));
			} else {
				item.setNote("");
			}
		}
		String[] split = title.split("\t");
		final int depth = Utils.countLeadingDots(split[0]);
		title = Utils.dropPrefix(split[0], depth);
		item.setTitle(unescapeText(title));
		if (2 <= split.length) {
			item.fontName = split[1];
		}
		// Field 0 is the "rsv" slot and is ignored; fields missing at the end leave the
		// StyleNode's own values.
		if (3 <= split.length) {
			String[] fields = split[2].split(",");
			for (int i = 0; i < fields.length; i++) {
				switch (i) {
				case 1:
					try {
						item.setOffsetX(Integer.parseInt(fields[1]));
					} catch (NumberFormatException e) {
						item.setOffsetX(Integer.MAX_VALUE);
					}
					break;
				case 2:
					try {
						item.setOffsetY(Integer.parseInt(fields[2]));
					} catch (NumberFormatException e) {
						item.setOffsetY(Integer.MAX_VALUE);
					}
					break;
				case 3:
					// Only a leading '1' means collapsed; any other value, including an empty
					// field, clears it.
					if (!fields[3].isEmpty() && fields[3].charAt(0) == '1') {
						item.collapsed = true;
					} else {
						item.collapsed = false;
					}
					break;
				case 4:
					item.setFontSize(Utils.parseIntSafe(fields[4], null));
					break;
				case 5:
					item.setBackgroundColor(Utils.parseColorSafe("#" + fields[5], null));
					break;
				case 6:
					item.setFrameColor(Utils.parseColorSafe("#" + fields[6], null));
					break;
				case 7:
					item.setFontColor(Utils.parseColorSafe("#" + fields[7], null));
					break;
				}
			}
		}
		return item;
	}

	// Undoes escapeText; a backslash before any other character drops both.
	private String unescapeText(String title) {
		// Removes the space escapeText put before a leading dot.
		if (1 < title.length() && title.charAt(0) == ' ' && title.charAt(1) == '.')
			title = title.substring(1, title.length());
		// Output lags one character behind: prevChar holds the pending character, and '\0' means
		// none. A character after a backslash replaces the pending backslash (n gives a newline, t
		// a tab, a backslash itself, anything else nothing) and is then cleared. Example: a, \, n,
		// b gives a, newline, b.
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		char prevChar = '\0';
		while (i < title.length()) {
			char c = title.charAt(i);
			if (prevChar == '\\') {
				if (c != '\\') {
					if (c == 'n') {
						prevChar = '\n';
					} else if (c == 't') {
						prevChar = '\t';
					} else {
						prevChar = '\0';
					}
				}
				c = '\0';
			}
			if (prevChar != '\0')
				buffer.append(prevChar);
			i++;
			prevChar = c;
		}
		if (prevChar != '\0')
			buffer.append(prevChar);
		return buffer.toString();
	}

	private String escapeText(String title) {
		if (title.length() == 0)
			return title;
		// A leading dot would read as extra depth, so it is shielded with a space. Backslashes are
		// doubled, newlines become "\n" to keep the title on one line and tabs become "\t" to keep
		// it out of the fields.
		if (title.charAt(0) == '.')
			title = " " + title;
		// replaceAll treats backslashes in the replacement specially, so each output backslash is
		// doubled again in the Java literal: one backslash becomes two and a newline becomes
		// backslash plus n.
		return title.replaceAll("\\\\", "\\\\\\\\").replaceAll("\n", "\\\\n").replaceAll("\t", "\\\\t");
	}

	public String toText(StyleNode root) {
		StringBuffer sb = new StringBuffer();
		appendTextTree(sb, root);
		return sb.toString();
	}
	
	/**
	 * formatHeader ends with '\n' and appendTextTree adds another before the first entry, so one
	 * empty line separates the header from the nodes.
	 */
	public String toTextWithHeader(StyleNode root, MapHeader header) {
		StringBuffer sb = new StringBuffer();
		sb.append(formatHeader(header));
		appendTextTree(sb, root);
		return sb.toString();
	}

	/**
	 * Keeps the body's other lines. The first VERSION line becomes VERSION=2.0, whatever the
	 * version field holds, and the first HM:BACKGROUND_COLOR line gets the header's color. Later
	 * duplicates and empty lines are dropped, and either key is appended when absent. Every output
	 * line ends with '\n'.
	 */
	public String formatHeader(MapHeader header) {
		final String[] lines = header.body.split("\n");
		final String defaultVersion = "VERSION=" + String.valueOf(2.0F);
		final String defaultBgColor = "HM:BACKGROUND_COLOR=" + toHexColor(header.backgroundColor);
		boolean foundVersion = false;
		boolean foundBgColor = false;

		for (int i = 0; i < lines.length; i++) {
			final String[] keyValue = splitKeyValue(lines[i]);
			if (keyValue == null || keyValue.length < 1)
				continue;
			if ("VERSION".equals(keyValue[0])) {
				if (foundVersion) {
					lines[i] = "";
				} else {
					lines[i] = defaultVersion;
					foundVersion = true;
				}
			} else if ("HM:BACKGROUND_COLOR".equals(keyValue[0])) {
				if (foundBgColor) {
					lines[i] = "";
				} else {
					lines[i] = defaultBgColor;
					foundBgColor = true;
				}
			}
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() > 0) {
				sb.append(lines[i] + "\n");
			}
		}
		if (!foundVersion) {
			sb.append(defaultVersion + "\n");
		}
		if (!foundBgColor) {
			sb.append(defaultBgColor + "\n");
		}
		return sb.toString();
	}

	/**
	 * The header is all text before the first line starting with '.'; without such a line there
	 * are no nodes and null is returned. Unknown keys stay only in body; a bad VERSION value gives
	 * 0.0 and a bad color gives DEFAULT_COLOR.
	 */
	public MapHeader parseHeader(String text) {
		Matcher matcher = Pattern.compile("^\\.", Pattern.MULTILINE).matcher(text);

		MapHeader header = new MapHeader();
		if (matcher.find()) {
			header.body = text.substring(0, matcher.start());
		} else {
			return null;
		}

		final String[] lines = header.body.split("\n");
		for (int i = 0; i < lines.length; i++) {
			final String[] keyValue = splitKeyValue(lines[i]);
			if (keyValue == null || keyValue.length < 2)
				continue;
			if ("VERSION".equals(keyValue[0])) {
				try {
					header.version = Float.parseFloat(keyValue[1]);
				} catch (NumberFormatException e) {
					header.version = 0.0f;
				}
			} else if ("HM:BACKGROUND_COLOR".equals(keyValue[0])) {
				try {
					header.backgroundColor = Color.parseColor("#" + keyValue[1]);
				} catch (Exception e) {
					header.backgroundColor = MapHeader.DEFAULT_COLOR;
				}
			}
		}

		return header;
	}

	/**
	 * Each entry runs from one line starting with '.' to the next such line, so note lines, which
	 * never start with '.', stay with their entry. Text before the first such line is the header
	 * and is skipped; if there is no such line, null is returned.
	 */
	public StyleNode parseText(String text) {
		StyleNode root = new StyleNode();
		int startIndex, endIndex;

		Pattern splitPattern = Pattern.compile("^\\..*$", Pattern.MULTILINE);
		Matcher matcher = splitPattern.matcher(text);
		matcher.reset();

		if (matcher.find()) {
			startIndex = matcher.start();
		} else {
			return null;
		}
		while (matcher.find()) {
			endIndex = matcher.start();
			String line = text.substring(startIndex, endIndex);
			// The newline before the next entry is trimmed; the last entry runs to the end of the
			// text untouched.
			if (Utils.takeSuffix(line, 1).equals("\n"))
				line = Utils.dropSuffix(line, 1);
			attachLine(root, line);
			startIndex = endIndex;
		}
		attachLine(root, text.substring(startIndex, text.length()));
		return root;
	}
}
