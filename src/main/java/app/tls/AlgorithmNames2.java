/*
 * Three methods with the same signature, each forwarding offset, length and key unchanged to
 * StringTable.lookup, so all three return the same string for the same arguments.
 */
package app.tls;

/** Accessor of hidden strings: hands on to {@link StringTable#lookup}. */
public final class AlgorithmNames2 {

	public static String reveal(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }

	public static String revealAlt(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }

	public static String get(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }
}
