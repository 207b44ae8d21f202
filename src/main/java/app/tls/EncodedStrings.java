/*
 * Static pass-through to StringTable.lookup; the offset, length and key are forwarded unchanged.
 */
package app.tls;

/** Accessor of hidden strings: hands on to {@link StringTable#lookup}. */
public final class EncodedStrings {

	public static String decode(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }
}
