/*
 * Exposes stored key bytes as a PublicKey. The algorithm is the curve's name looked up by its
 * code, and getEncoded returns the stored array itself, not a copy.
 */
package app.tls;

import java.security.PublicKey;

/** A raw key of an OID-only curve: its bytes and its curve. */
public class EcKey implements PublicKey {

	public byte[] point;

	public CurveId curve;

	public EcKey(byte[] point, CurveId curve) {
		this.point = point;
		this.curve = curve;
	}

	public String getAlgorithm() {
		return CertificateInfo.getCurveName(curve.code);
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return point;
	}
}
