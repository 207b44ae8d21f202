/*
 * A static pass-through to StringTable.lookup with the same three arguments.
 */
package app.tls;

/** Accessor of hidden strings: hands on to {@link StringTable#lookup}. */
public final class ListMessages {

	public static String lookup(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }
}
