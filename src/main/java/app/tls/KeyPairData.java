/*
 * A base holder for a parsed key: a kind code plus the JCA public and private keys, which
 * subclasses fill in.
 */
package app.tls;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/** A key as JCA objects, with its numbers in the subclass of its kind (1 RSA, 2 DSA, 3 EC, 4 OID-only). */
public class KeyPairData {

	public int kind;

	public PublicKey publicKey;

	public PrivateKey privateKey;

	public KeyPairData(int kind) {
		this.kind = kind;
	}

	/**
	 * A null or empty provider name selects the default providers; any other name must belong to
	 * an installed provider.
	 */
	public static KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
		return provider == null || provider.length() == 0 ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
	}
}
