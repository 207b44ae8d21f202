/*
 * Wraps one SignedMessage, reachable as message or cert, and loads it from DER bytes.
 */
package app.tls;

/** A certificate of a list, read from its DER. */
public class SignerEntry {

	public final SignedMessage message = new SignedMessage();
	public final SignedMessage cert = message;

	public void parse(byte[] der) {
		message.setData(der);
	}
}
