/*
 * Represents a BIT STRING node, universal tag 3.
 */
package app.tls;

/** A BIT STRING, or a public key's raw bytes. */
public class ValueReader extends AbstractParser {

	public ValueReader() {
		tag = 3;
	}

	public ValueReader(byte[] raw) {
		this();
		// Keeps the caller's array itself, not a copy.
		value = raw;
	}
}
