/*
 * Every accessor ends in lookup, which builds its result from the three numbers alone. For offset
 * 3, length 5 and key 7 it returns s3_5_7. No table is read, so equal arguments always give equal
 * text, and the accessors differ only in name.
 */
package app.tls;

/**
 * Accessor of the hidden strings. Every accessor of the project hands on to {@link #lookup}, which
 * returns a placeholder made from its own arguments only.
 */
public final class StringTable {

	public static String lookup(int offset, int length, int key) {
		// Never null. Negative numbers keep their sign in the text, so offset -1 gives text
		// starting with s-1_.
		return "s" + offset + "_" + length + "_" + key;
	}

	public static String get(int offset, int length, int key) { return lookup(offset, length, key); }

	public static String stringAt(int offset, int length, int key) { return lookup(offset, length, key); }

	public static String decode(int offset, int length, int key) { return lookup(offset, length, key); }

	public static String label(int offset, int length, int key) { return lookup(offset, length, key); }

	public static String text(int offset, int length, int key) { return lookup(offset, length, key); }

	public static String getString(int offset, int length, int key) { return lookup(offset, length, key); }

	public static String lookupText(int offset, int length, int key) { return lookup(offset, length, key); }

	public static String getMessage(int offset, int length, int key) { return lookup(offset, length, key); }
}
