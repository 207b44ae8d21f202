package app.tls;

/** A stream cipher with a round count and a nonce variant (0: 8-byte, 1: 24-byte nonce); the JDK's has 20 rounds. */
public class RoundsEngine extends CipherBase {

	public int variant;
	public int rounds = 20;

	public RoundsEngine(String name) {
		super(name, null);
	}

	public void setRounds(int value) throws CryptoException {
		if (value != 20) {
			throw new CryptoException("rounds: " + value);
		}
		rounds = value;
	}
}
