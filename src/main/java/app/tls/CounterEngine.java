/*
 * An AeadCipher that only adds a starting block counter; the name passes unchanged to AeadCipher.
 */
package app.tls;

/** The AEAD form of a counter-based stream cipher (CipherStreamProcessor operation 11 with a nonce). */
public class CounterEngine extends AeadCipher {

	/** The first block counter. */
	public long counter;

	public CounterEngine(String name) {
		super(name);
	}
}
