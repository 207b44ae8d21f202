/*
 * Collects what a key reader found in one object. type selects which holder is meaningful, and
 * each private-part test looks only at that holder, so a filled holder of another kind is ignored.
 * reset replaces the holders with new empty ones instead of clearing them, so references taken
 * earlier keep the old values.
 */
package app.tls;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * A key of one of four kinds ({@link #type}: 1 RSA, 2 DSA, 3 EC, 4 an OID-only key such as Ed25519),
 * with one holder for each kind and the text attributes read with it (a comment, for instance).
 */
public class KeyDescriptor {

	public int type;

	public EncryptedContent rsa = new EncryptedContent();

	public SignedContent dsa = new SignedContent();

	public CertificateInfo ecKey = new CertificateInfo();

	/**
	 * ecKey and certInfo are separate objects of the same class, one for each kind.
	 */
	public CertificateInfo certInfo = new CertificateInfo();

	public Hashtable attributes = new Hashtable();

	public void reset() {
		type = 0;
		rsa = new EncryptedContent();
		dsa = new SignedContent();
		ecKey = new CertificateInfo();
		certInfo = new CertificateInfo();
		attributes.clear();
	}

	/** True when the key of its kind holds its private part. */
	public boolean hasPrivatePart() {
		// Example: type 3 with an empty ecKey.privateKey gives false, even when rsa holds a
		// private exponent.
		return hasRsaPrivateKey() || hasDsaPrivateKey() || hasEcPrivateKey() || hasOidPrivateKey();
	}

	/** An RSA key with its private exponent. */
	public boolean hasRsaPrivateKey() {
		return type == 1 && present(rsa.privateExponent);
	}

	/** A DSA key with its private value. */
	public boolean hasDsaPrivateKey() {
		return type == 2 && present(dsa.x);
	}

	/** An EC key with its private value. */
	public boolean hasEcPrivateKey() {
		return type == 3 && present(ecKey.privateKey);
	}

	/** An OID-only key with its private value. */
	public boolean hasOidPrivateKey() {
		return type == 4 && present(certInfo.privateKey);
	}

	public EncryptedContent getEncryptedContent() {
		return rsa;
	}

	public SignedContent getSignedContent() {
		return dsa;
	}

	public CertificateInfo getEcKey() {
		return ecKey;
	}

	public CertificateInfo getOidKey() {
		return certInfo;
	}

	/**
	 * Both aliases return the same holder as getOidKey.
	 */
	public CertificateInfo getRaw() { return getOidKey(); }

	public CertificateInfo getCertInfo() { return getOidKey(); }

	/** The DSA numbers with the public value y = g^x mod p filled in from the private one. */
	public SignedContent buildSignedContent(SignedContent source) {
		// Overwrites y in place and returns the same object. The value is in BigInteger's
		// two's-complement form, so it may carry a leading zero byte. Example: g=2, x=3, p=11
		// gives 8.
		source.y = new BigInteger(1, source.g).modPow(new BigInteger(1, source.x), new BigInteger(1, source.p)).toByteArray();
		return source;
	}

	static boolean present(byte[] value) {
		// Null and empty arrays both count as absent.
		return value != null && value.length > 0;
	}
}
