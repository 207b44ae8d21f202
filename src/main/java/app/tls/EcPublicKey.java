/*
 * Presents affine coordinates and their curve parameters as a JDK ECPublicKey. The point is built
 * once in the constructor, and the X.509 encoding is produced on each call by the JDK's EC
 * KeyFactory.
 */
package app.tls;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/** An EC public key from its coordinates on a named curve. */
public class EcPublicKey implements ECPublicKey {

	public final ECPoint point;

	public final ECParameterSpec spec;

	/**
	 * curveName is not stored; the curve is known only through spec.
	 */
	public EcPublicKey(BigInteger x, BigInteger y, ECParameterSpec spec, String curveName) {
		this.point = new ECPoint(x, y);
		this.spec = spec;
	}

	public ECPoint getW() {
		return point;
	}

	public ECParameterSpec getParams() {
		return spec;
	}

	public String getAlgorithm() {
		return "EC";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		try {
			// A failing KeyFactory lookup or key build returns null instead of throwing.
			return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec)).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}
}
