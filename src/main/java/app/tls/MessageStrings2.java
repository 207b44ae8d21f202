/*
 * Passes lookups on to StringTable.lookup; the four-argument form puts the given text in front of
 * the result.
 */
package app.tls;

/** Accessor of hidden strings: hands on to {@link StringTable#lookup}. */
public final class MessageStrings2 {

	public static String lookup(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }

	public static String lookup(String text, int offset, int length, int key) { return text + StringTable.lookup(offset, length, key); }
}
