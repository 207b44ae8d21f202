/*
 * Presents a private scalar and its curve parameters as a JDK ECPrivateKey, so code that expects
 * the standard interface can use them. The PKCS#8 encoding is rebuilt on demand through the JDK's
 * EC KeyFactory.
 */
package app.tls;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;

/** An EC private key from its value on a named curve (the public coordinates and the name are not kept). */
public class EcPrivateKey implements ECPrivateKey {

	public final BigInteger s;

	public final ECParameterSpec spec;

	public EcPrivateKey(BigInteger s, BigInteger x, BigInteger y, ECParameterSpec spec, String curveName) {
		this.s = s;
		this.spec = spec;
	}

	public BigInteger getS() {
		return s;
	}

	public ECParameterSpec getParams() {
		return spec;
	}

	public String getAlgorithm() {
		return "EC";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		try {
			// Each call builds a new key through the EC KeyFactory. Any failure, from the factory
			// lookup or from the spec, returns null instead of throwing, so callers must check for
			// null.
			return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(s, spec)).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}
}
