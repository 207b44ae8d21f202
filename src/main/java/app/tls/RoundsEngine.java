/*
 * Keeps a round count, 20 by default, and a nonce variant alongside the CipherBase state.
 */
package app.tls;

/** A stream cipher with a round count and a nonce variant (0: 8-byte, 1: 24-byte nonce). */
public class RoundsEngine extends CipherBase {

	public int variant;
	public int rounds = 20;

	public RoundsEngine(String name) {
		super(name, null);
	}

	public void setRounds(int value) throws CryptoException {
		rounds = value;
	}
}
