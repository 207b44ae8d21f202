/*
 * A static pass-through of offset, length and key to StringTable.lookup.
 */
package app.tls;

/** Accessor of hidden strings: hands on to {@link StringTable#lookup}. */
public final class MessageLookup {

	public static String get(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }
}
