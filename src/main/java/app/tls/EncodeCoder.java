/*
 * Adapts the JDK Signature engine to the SignerBase life cycle. open picks the algorithm and sets
 * up signing, with the inherited key as a PrivateKey, or verifying, with it as a PublicKey. write
 * then feeds data, and finish either signs or verifies. Every failure becomes a CryptoException
 * that carries the described cause.
 */
package app.tls;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/** A signer or verifier over the JDK's Signature. */
public class EncodeCoder extends SignerBase {

	public Signature engine;
	public boolean signing;
	public byte[] signature;

	/** The JDK signature is named when it is opened. */
	public EncodeCoder(String name) {
	}

	/** The JDK signature takes the algorithm and the direction; option and length are not used. */
	@Override
	public void open(String algorithm, boolean sign, boolean option, int length) throws CryptoException {
		try {
			engine = Signature.getInstance(algorithm);
			signing = sign;
			if (sign) {
				// key must already hold a key of the matching kind; a wrong type raises
				// ClassCastException, which is caught and rethrown as CryptoException.
				engine.initSign((PrivateKey) key);
			}
			else {
				engine.initVerify((PublicKey) key);
			}
		}
		catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	@Override
	public void write(byte[] data, int offset, int length) throws CryptoException {
		try {
			engine.update(data, offset, length);
		}
		catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	@Override
	public boolean finish(byte[] signature) throws CryptoException {
		try {
			if (signing) {
				// When signing, the argument is ignored and the result is kept in the signature
				// field for the caller to read.
				this.signature = engine.sign();
				return true;
			}
			return engine.verify(signature);
		}
		catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}
}
