/*
 * A CipherBase subclass with no second constructor argument and a public starting block counter.
 */
package app.tls;

/** A counter-based stream cipher (CipherStreamProcessor operation 11 without a nonce). */
public class KeyParams extends CipherBase {

	/** The first block counter. */
	public long counter;

	public KeyParams(String name) {
		super(name, null);
	}
}
