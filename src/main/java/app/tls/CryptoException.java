/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package app.tls;

/** The checked error of the crypto engines. */
public class CryptoException extends Exception {

	public CryptoException(String message) {
		super(message);
	}
}
