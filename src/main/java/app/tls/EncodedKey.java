/*
 * Parses DER certificate bytes entirely through KeyContainer's constructor and adds nothing.
 */
package app.tls;

/** A certificate read from an XML key list: the same thing as KeyContainer, under that code's name. */
public class EncodedKey extends KeyContainer {

	public EncodedKey(byte[] der) {
		super(der);
	}
}
