/*
 * Four interchangeable names for one lookup: each passes offset, length and key unchanged to
 * StringTable.lookup, so all four return the same string for the same arguments.
 */
package app.tls;

/** Accessor of hidden strings: hands on to {@link StringTable#lookup}. */
public final class ConstantStrings {

	public static String get(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }

	public static String lookup(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }

	public static String decode(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }

	public static String getString(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }
}
