package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small collection of static utility helpers used across the app.
 */
public class Utils {

	/**
	 * This is the maximum number of characters trimTitle keeps from a line, counted before tabs
	 * are replaced and the line is trimmed.
	 */
	private static int MAX_TITLE_LENGTH = 30;

	/**
	 * Convert density-independent pixels (dp) to pixels (px).
	 *
	 * @param context current Context to access display metrics
	 * @param dp value in dp
	 * @return equivalent value in pixels
	 */
	static public int dpToPx(Context context, float dp) {
	    Resources r = context.getResources();
	    // The cast truncates toward zero. For example, 10dp at density 2.625 gives 26px rather
	    // than 26.25.
	    return (int)(dp * r.getDisplayMetrics().density);
	}

	/**
	 * Count the number of leading '.' characters in a string.
	 *
	 * @param str input string (may be null)
	 * @return number of leading '.' characters
	 */
	static int countLeadingDots(String str) {
		if (str == null) {
			return 0;
		}
		int i = 0;
		int len = str.length();
		// Examples: "..a" gives 2, "..." gives 3, and "" gives 0.
		while (i < len && str.substring(i, i + 1).equals(".")) {
			i++;
		}
		return i;
	}

	/**
	 * Parse a color string in a safe manner.
	 *
	 * @param str color string understood by Color.parseColor (or empty string)
	 * @param poutOrNull optional single-element boolean array used to
	 *                   report success (true) or failure (false). If null, failures
	 *                   are ignored.
	 * @return parsed color as int, or 0 if parsing failed or string empty
	 */
	static int parseColorSafe(String str, boolean[] poutOrNull) {
		// An empty string fails without calling Color.parseColor. A null str throws
		// NullPointerException. A successful parse may also return 0 (fully transparent black), so
		// only the flag tells success from failure.
		if (str.length() == 0) {
			if (poutOrNull != null) {
				poutOrNull[0] = false;
			}
			return 0;
		}

		int result = 0;
		try {
			result = Color.parseColor(str);
		}
		catch (IllegalArgumentException ex) {
			if (poutOrNull != null) {
				poutOrNull[0] = false;
			}
			return 0;
		}
		if (poutOrNull != null) {
			poutOrNull[0] = true;
		}
		return result;
	}

	/**
	 * Parse an integer in a safe manner.
	 *
	 * @param str input string
	 * @param poutOrNull optional single-element boolean array used to report success (true) or failure (false).
	 *                   If null, failures are ignored.
	 * @return parsed integer value, or 0 on failure
	 */
	static int parseIntSafe(String str, boolean[] poutOrNull) {
		int result = 0;
		try {
			// A null, empty or out-of-range string, such as "2147483648", throws
			// NumberFormatException and yields 0 with the flag set to false.
			result = Integer.parseInt(str);
		}
		catch (NumberFormatException ex) {
			if (poutOrNull != null) {
				poutOrNull[0] = false;
			}
			return 0;
		}
		if (poutOrNull != null) {
			poutOrNull[0] = true;
		}
		return result;
	}

	/**
	 * Produce a display title for a StyleNode. If the node's title is set, return it; otherwise
	 * derive a title from the node's note with trimTitle, falling back to the default map title.
	 *
	 * @param context Context to resolve string resources
	 * @param item StyleNode for which to compute a title
	 * @return human-readable title string (never null)
	 */
	public static String titleOf(Context context, StyleNode item) {
		String title;
		// getTitle() and getNote() must not return null.
		if (item.getTitle().length() == 0) {
			title = trimTitle(item.getNote());
			if (title.isEmpty()) {
				title = context.getString(R.string.map_default_title);
			}
		}
		else {
			title = item.getTitle();
		}
		return title;
	}

	/**
	 * Normalize newline sequences in a string to a requested style.
	 *
	 * @param source input string
	 * @param normalizeMode mode: 0=NL (\n), 1=CR (\r), 2=CRLF (\r\n); other values leave the string unchanged
	 * @return normalized string using the requested newline style
	 */
	static String normalizeNewlines(String source, int normalizeMode) {
		String result = source;
		switch (normalizeMode) {
		// CRLF must be replaced before a lone CR; otherwise "\r\n" would become "\n\n".
		case 0:	/* NL */
			/* CRLF -> NL, CR -> NL */
			result = source
					.replaceAll("\r\n", "\n")
					.replaceAll("\r", "\n") ;
			break;

		case 1:		/* CR */
			/* CRLF -> CR, NL -> CR */
			result = source
					.replaceAll("\r\n", "\r")
					.replaceAll("\n", "\r");
			break;

		// Everything is first reduced to "\n" so that an existing CRLF does not become "\r\r\n".
		// For example, "a\r\nb\rc" gives "a\r\nb\r\nc".
		case 2:		/* CRLF */
			/* CRLF -> NL, CR -> NL, NL -> CRLF */
			result = source
					.replaceAll("\r\n", "\n")
					.replaceAll("\r", "\n")
					.replaceAll("\n", "\r\n");
			break;
		}
		return result;
	}

	/**
	 * Drop the first n characters from a string.
	 *
	 * @param str source string
	 * @param n number of leading characters to remove
	 * @return substring starting from index n; returns empty string if n >= length
	 */
	static String dropPrefix(String str, int n) {
		// A negative n returns str unchanged. A null str throws NullPointerException.
		if (n >= str.length()) {
			return "";
		}
		if (n > 0) {
			return str.substring(n, str.length());
		}
		return str;
	}
	
	/**
	 * Drop the last n characters from a string.
	 *
	 * @param str source string
	 * @param n  number of trailing characters to drop (non-negative)
	 * @return substring without the last n characters; empty string if n >= length
	 */
	static String dropSuffix(String str, int n) {
		if (n >= str.length()) {
			return "";
		}
		if (n > 0) {
			// Example: dropSuffix("abcde", 2) gives "abc".
			return str.substring(0, str.length() - n);
		}
		return str;
	}
	
	/**
	 * Return the last n characters of a string. If the string is shorter than n,
	 * the entire string is returned.
	 *
	 * @param str source string
	 * @param n maximum number of trailing characters to return (non-negative)
	 * @return substring containing the trailing min(length, n) characters
	 */
	static String takeSuffix(String str, int n) {
		if (n < 0) {
			 n = 0;
		}
		if (n > str.length()) {
			n = str.length();
		}
		// Examples: takeSuffix("abcde", 2) gives "de", 9 gives "abcde", and -1 gives "".
		return str.substring(str.length() - n, str.length());
	}

	/**
	 * Replace every line break (CRLF, CR, LF) and every slash with a space,
	 * trim the result, and return it.
	 *
	 * @param str input string
	 * @return single-line string with surrounding whitespace trimmed
	 */
	static String collapseWhitespace(String str) {
		// CRLF is replaced first so that it becomes one space rather than two. For example,
		// "a\r\nb/c" gives "a b c".
		return str
		    .replaceAll("\r\n", " ")
		    .replaceAll("[\n\r/]", " ")
		    .trim();
	}

	/**
	 * Take the first line that does not start with a space, tab or newline,
	 * cut it to {@link #MAX_TITLE_LENGTH} characters, turn tabs into spaces and trim it.
	 *
	 * @param str raw input string
	 * @return trimmed title string, or an empty string if there is no such line
	 */
	public static String trimTitle(String str) {
		// find() starts at the first character that is not a space, tab or newline, even in the
		// middle of a line. With MULTILINE, ".*$" then takes the rest of that line. For example, "
		// foo bar\nbaz" gives "foo bar". A 40-character line is cut to its first 30 characters.
		Matcher matcher = Pattern.compile("[^ \t\n].*$", Pattern.MULTILINE).matcher(str);
		if (matcher.find()) {
			String line = matcher.group();
			if (MAX_TITLE_LENGTH < line.length()) {
				line = line.substring(0, MAX_TITLE_LENGTH);
			}
			return line.replaceAll("\t", " ").trim();
		}
		return "";
	}

	/**
	 * A count of zero or less returns "".
	 */
	static String repeat(String str, int count) {
		String r = "";
		for (int i = 0; i < count; i++) {
			r += str;
		}
		return r;
	}

    /**
     * Clear View references held by the InputMethodManager that belong to the given
     * context, so the context is not leaked. Stops at the first View field bound to
     * another context.
     *
     * @param context application/activity context used to obtain system services
     */
    public static void clearInputMethodLeaks(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager inputMethodManager = null;

        try {
            //Get InputMethodManager instance
            inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (inputMethodManager == null) {
            return;
        }

        //Loop all fields
        Field[] inputMethodManagerFields = inputMethodManager.getClass().getDeclaredFields();
        for (Field field : inputMethodManagerFields) {
            try {
                // Each field is tried on its own; any failure is printed, and the loop moves on to
                // the next field.
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                //Get the field value
                Object fieldValue = field.get(inputMethodManager);
                //Check if the field type is View
                if (fieldValue != null && fieldValue instanceof View) {
                    View view = (View) fieldValue;
                    //Check if the view is bound to current activity
                    if (view.getContext() == context) {
                        //set null to the field
                        field.set(inputMethodManager, null);
                    } else {
                        break;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
