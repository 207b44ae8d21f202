/*
 * Splits text on commas in one pass from left to right. It tracks a quote flag and copies
 * backslash escapes through unchanged, so quotes and backslashes stay in the entries.
 */
package app.tls;

import java.util.Vector;

/** Splits a comma-separated list of entries such as a subject or alternative-name text. */
public class TextSplitter {

	/** The entries, trimmed; commas inside double quotes or after a backslash do not split. */
	public static Vector splitEntries(String text) {
		Vector entries = new Vector();
		StringBuilder entry = new StringBuilder();
		boolean quoted = false;
		// For a,"b,c",d the entries are a, "b,c" and d, the quotes kept.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ',' && !quoted) {
				entries.add(entry.toString().trim());
				entry.setLength(0);
				continue;
			}
			if (c == '"')
				quoted = !quoted;
			entry.append(c);
			// The escaped character is appended at once and skipped by the loop, so an escaped
			// quote does not flip the flag and an escaped comma does not split. A trailing
			// backslash is kept alone.
			if (c == '\\' && i + 1 < text.length())
				entry.append(text.charAt(++i));
		}
		// Entries before a comma are kept even when empty, but a blank tail is dropped: a,,b,
		// gives a, an empty entry and b.
		if (entry.toString().trim().length() > 0)
			entries.add(entry.toString().trim());
		return entries;
	}
}
