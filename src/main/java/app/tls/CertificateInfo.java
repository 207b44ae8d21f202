/*
 * Carries one EC or OID-only key as byte arrays together with a curve code, which indexes the
 * parallel tables OIDS, NAMES and SIZES; a code outside 0..10 makes the lookups give "" or 0. A
 * key is set up with setCurveOid or setCurveName, then with setPoint or the public fields, and
 * finish fills in an OID-only public key from its private key. encodeBody and getFieldSize read
 * the size through keyLength, so validate should pass before them.
 */
package app.tls;

import java.math.BigInteger;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X448PrivateKeyParameters;

/**
 * The numbers of an EC key (curve code 0 P-256, 1 P-384, 2 P-521, 7 P-160, 8 P-192, 9 P-224,
 * 10 secp256k1: coordinates publicX and publicY, private value) or of an OID-only key (codes 3 Ed25519,
 * 4 Ed448, 5 X25519, 6 X448: raw public and private key), with the curve tables.
 */
public class CertificateInfo {

	public static final String CURVE_P256 = "1.2.840.10045.3.1.7";
	public static final String CURVE_P384 = "1.3.132.0.34";
	public static final String CURVE_P521 = "1.3.132.0.35";
	public static final String CURVE_P160 = "1.3.132.0.8";
	public static final String CURVE_P192 = "1.2.840.10045.3.1.1";
	public static final String CURVE_P224 = "1.3.132.0.33";
	public static final String CURVE_SECP256K1 = "1.3.132.0.10";
	public static final String ED25519_OID = "1.3.101.112";
	public static final String X25519_OID = "1.3.101.110";
	/** With Ed25519, the OID-only curve whose public key is its raw bytes. */
	public static final String ED448_OID = "1.3.101.113";

	/** By curve code: the OID, the JDK's curve name and the byte length of a coordinate or raw key. */
	static final String[] OIDS = { CURVE_P256, CURVE_P384, CURVE_P521, ED25519_OID, ED448_OID, X25519_OID, "1.3.101.111", CURVE_P160, CURVE_P192, CURVE_P224, CURVE_SECP256K1 };
	/**
	 * A new curve must go into OIDS, NAMES and SIZES at the same index, since the curve code is an
	 * index into each.
	 */
	static final String[] NAMES = { "secp256r1", "secp384r1", "secp521r1", "Ed25519", "Ed448", "X25519", "X448", "secp160r1", "secp192r1", "secp224r1", "secp256k1" };
	/** The names that key files give the first three curves. */
	static final String[] FILE_NAMES = { "nistp256", "nistp384", "nistp521" };
	/**
	 * e.g. P-521 needs 66 bytes because 521 bits round up to 66 bytes; Ed448 keys take 57 bytes
	 * and X448 keys 56.
	 */
	static final int[] SIZES = { 32, 48, 66, 32, 57, 32, 56, 20, 24, 28, 32 };

	/**
	 * -1 until a curve is set, and curveIdOf also gives -1 for an unknown name.
	 */
	public int curveId = -1;

	public byte[] publicX;

	public byte[] publicY;

	public byte[] privateKey;

	public byte[] publicKey;

	/** The curve code of a curve OID or name, -1 if unknown. */
	public static int curveIdOf(String name) {
		for (int i = 0; i < OIDS.length; i++)
			if (OIDS[i].equals(name) || NAMES[i].equalsIgnoreCase(name) || i < 3 && FILE_NAMES[i].equalsIgnoreCase(name))
				return i;
		return -1;
	}

	public static String getCurveName(int curveId) {
		return curveId >= 0 && curveId < NAMES.length ? NAMES[curveId] : "";
	}

	public static int keyLength(int curveId) {
		return curveId >= 0 && curveId < SIZES.length ? SIZES[curveId] : 0;
	}

	/** The unsigned value as exactly {@code length} bytes: leading zeros added or stripped. */
	public static byte[] padCoordinate(byte[] value, int length) {
		// BigInteger strips leading zeros but may add a sign byte; e.g. {0xFF} gives magnitude
		// {0x00,0xFF}, so length 3 yields {0,0,0xFF} and length 1 keeps only the low byte {0xFF}.
		byte[] magnitude = new BigInteger(1, value).toByteArray();
		int count = Math.min(magnitude.length, length);
		byte[] result = new byte[length];
		System.arraycopy(magnitude, magnitude.length - count, result, length - count, count);
		return result;
	}

	public int getKeySize() {
		return keyLength(curveId);
	}

	/** Sets the curve (or the OID-only key's kind) from its OID or name. */
	public void setCurveOid(String oid) {
		curveId = curveIdOf(oid);
	}

	public void setCurveName(String name) { setCurveOid(name); }

	/** Sets publicX and publicY from an uncompressed point 04 || X || Y. */
	public void setPoint(byte[] point) {
		if (point.length < 3 || point[0] != 4)
			throw new TlsException(280, "compressed or empty point");
		// A 65-byte point gives 32-byte coordinates.
		int length = (point.length - 1) / 2;
		publicX = ByteUtil.copyOfRange(point, 1, length);
		publicY = ByteUtil.copyOfRange(point, 1 + length, length);
	}

	public void setPublicBytes(byte[] point) { setPoint(point); }

	/** The uncompressed point 04 || X || Y. */
	public byte[] encodeBody(boolean compressed) {
		ByteBuilder point = new ByteBuilder();
		point.append((byte) 4);
		// Both coordinates are padded to the curve's size, so P-256 gives 1 + 32 + 32 = 65 bytes.
		point.append(padCoordinate(publicX, getKeySize()));
		point.append(padCoordinate(publicY, getKeySize()));
		return point.toByteArray();
	}

	public void validate() {
		if (getKeySize() == 0)
			throw new TlsException(280, "unknown curve");
	}

	/** Completes an OID-only key: where only the private key was read, derives the public key (bcprov). */
	public void finish() {
		// Returns when a public key is already there or there is no private key to derive one
		// from.
		if (KeyDescriptor.present(publicKey) || !KeyDescriptor.present(privateKey))
			return;
		// Only codes 3 to 6 are derived; an EC key's public point is not computed here.
		if (curveId == 3)
			publicKey = new Ed25519PrivateKeyParameters(privateKey).generatePublicKey().getEncoded();
		else if (curveId == 4)
			publicKey = new Ed448PrivateKeyParameters(privateKey).generatePublicKey().getEncoded();
		else if (curveId == 5)
			publicKey = new X25519PrivateKeyParameters(privateKey).generatePublicKey().getEncoded();
		else if (curveId == 6)
			publicKey = new X448PrivateKeyParameters(privateKey).generatePublicKey().getEncoded();
	}

	/** An OID-only key rather than an EC one. */
	public boolean isOidOnly() {
		return curveId >= 3 && curveId <= 6;
	}

	public boolean hasPrivateKey() {
		return KeyDescriptor.present(privateKey);
	}

	public boolean hasPublicKey() {
		return KeyDescriptor.present(publicKey) || KeyDescriptor.present(publicX);
	}

	public boolean hasRawPublicKey() { return KeyDescriptor.present(publicKey); }

	public boolean isReady() { return hasPublicKey(); }

	/** The OID of the curve, or of the OID-only key's algorithm. */
	public String getFormat() {
		return curveId >= 0 && curveId < OIDS.length ? OIDS[curveId] : "";
	}

	/** Takes the curve and the numbers of another key. */
	public void copyFrom(CertificateInfo other, boolean withPrivate) {
		curveId = other.curveId;
		publicX = other.publicX;
		publicY = other.publicY;
		publicKey = other.publicKey;
		// The arrays are shared with other, not copied; without withPrivate the private key is
		// cleared, so the result holds only the public part.
		privateKey = withPrivate ? other.privateKey : null;
	}

	/** The size of the curve's field in bits. */
	public int getFieldSize() {
		// P-521's 66 bytes times 8 would be 528, so its 521-bit field is special-cased; P-256
		// gives 32 * 8 = 256.
		return curveId == 2 ? 521 : keyLength(curveId) * 8;
	}

	/** The key's DER where it was imported as such (a private key's PKCS#8). */
	public byte[] encoded;

	/** Takes the key of a key slot, its private part only when asked. */
	public void setEntry(KeyEntry entry, boolean privatePart) {
		// A slot without a key leaves this object unchanged.
		if (entry.key != null) {
			copyFrom(entry.key, privatePart);
		}
	}
}
