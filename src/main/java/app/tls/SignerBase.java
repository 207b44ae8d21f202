/*
 * A contract for streaming signature work. Set key, call open with the algorithm and whether to
 * sign, pass data through write any number of times, then call finish. Subclasses decide what
 * option and length mean.
 */
package app.tls;

import java.security.Key;

/** A streaming signer or verifier: open, write the data, finish. */
public abstract class SignerBase {

	/** The private key to sign with, or the public key to verify with. */
	public Key key;

	public abstract void open(String algorithm, boolean sign, boolean option, int length) throws CryptoException;

	public abstract void write(byte[] data, int offset, int length) throws CryptoException;

	/** Verifies the given signature, or when signing, keeps the signature in the signer. */
	public abstract boolean finish(byte[] signature) throws CryptoException;
}
