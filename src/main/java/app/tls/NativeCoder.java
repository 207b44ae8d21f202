/*
 * Holds one signature key and verifies signatures with it. setKey imports a DER key, finds its
 * type by looking for a curve OID near its start, and keeps the raw numbers in a CertificateInfo;
 * load copies in a key that is already split that way. verify rebuilds a JCA PublicKey from those
 * numbers in publicKey, or calls the rfc8032 classes directly for prehashed EdDSA-type checks.
 * Curve codes 0 to 2 use the JDK's default providers, and higher curve codes use one BouncyCastle
 * provider that is made on first use and shared by all instances.
 */
package app.tls;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.math.ec.rfc8032.Ed448;

/**
 * The project's signature engine for the key types of CertificateInfo: the curves by their codes
 * (0 P-256, 1 P-384, 2 P-521, 7 P-160, 8 P-192, 9 P-224, 10 secp256k1) and the EdDSA-type keys
 * (3 Ed25519, 4 Ed448; 5 and 6 are their agreement twins). The JDK verifies what it has, bcprov
 * the curves it lacks. A curve signature is DER over a hash; an EdDSA-type one is over the
 * message, or over its prehash when {@code prehash} is set.
 */
public class NativeCoder {

	/** The SubjectPublicKeyInfo head of an Ed25519 and an Ed448 key; the raw key follows it. */
	static final String[] ED_HEADS = { "302a300506032b6570032100", "3043300506032b6571033a00" };

	/**
	 * Made once, on the first call to provider(), and shared by every instance.
	 */
	static Provider bc;

	/**
	 * The key's code from CertificateInfo, which decides the verification path.
	 */
	public int type;
	public boolean prehash;
	public CertificateInfo key;
	public KeyEntry payload = new KeyEntry();
	public byte[] rawKey;

	/**
	 * Drops the key and gives payload a fresh KeyEntry; type and prehash keep their values.
	 */
	public void reset() {
		key = null;
		payload = new KeyEntry();
	}

	public static boolean isEd(int type) {
		return type >= 3 && type <= 6;
	}

	public static boolean hasKey(CertificateInfo info) {
		// Any single part counts, so a key with only its private part passes.
		return info != null && (info.publicX != null || info.publicKey != null || info.privateKey != null);
	}

	/**
	 * Imports a key from DER: a SubjectPublicKeyInfo, or a PKCS#8 private key. The type comes from
	 * the curve OID.
	 */
	public void setKey(byte[] der) {
		int found = -1;
		// The first code whose OID bytes appear wins; only the first 32 bytes of the DER are
		// searched, where the algorithm identifier stands.
		for (int t = 0; t < CertificateInfo.OIDS.length && found < 0; t++) {
			// The curve OID as DER, as it stands in the key's algorithm identifier.
			BinaryWriter oid = new BinaryWriter();
			oid.writeOid(CertificateInfo.OIDS[t]);
			if (ByteBuilder.indexOf(der, oid.toByteArray(), 0, Math.min(der.length, 32)) >= 0) {
				found = t;
			}
		}
		if (found < 0) {
			// Also thrown when the OID only appears after the first 32 bytes.
			throw new TlsException(280, "unknown key type");
		}
		CertificateInfo info = new CertificateInfo();
		info.curveId = found;
		// n is the byte length of one coordinate or of the raw key for this type.
		int n = CertificateInfo.keyLength(found);
		try {
			// A PKCS#8 key starts with its version, an INTEGER; a SubjectPublicKeyInfo with a SEQUENCE.
			if (der[(der[1] & 0x80) == 0 ? 2 : 2 + (der[1] & 0x7f)] == 2) {
				PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
				// An EdDSA-type key gives its raw bytes, and an absent value throws
				// NoSuchElementException, which is caught below; a curve key gives S, which
				// toByteArray may lengthen with a zero sign byte or shorten.
				info.privateKey = isEd(found) ? ((EdECPrivateKey) KeyFactory.getInstance("EdDSA").generatePrivate(spec)).getBytes().get()
					: ((ECPrivateKey) keyFactory(found).generatePrivate(spec)).getS().toByteArray();
				// Only a private import keeps the DER in encoded, for an export that includes the
				// private part.
				info.encoded = der;
			} else if (isEd(found)) {
				// The raw public key is taken as the last n bytes of the DER.
				info.publicKey = ByteUtil.copyOfRange(der, der.length - n, n);
			} else {
				// An uncompressed point ends the DER with X and then Y, each n bytes long, so if n
				// is 32, X starts 64 bytes before the end and Y starts 32 bytes before it.
				info.publicX = ByteUtil.copyOfRange(der, der.length - 2 * n, n);
				info.publicY = ByteUtil.copyOfRange(der, der.length - n, n);
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new TlsException(e, 280, TlsException.describe(e));
		}
		// The fields change only after a successful parse, so a failed setKey leaves the previous
		// key in place.
		type = found;
		key = info;
		payload.fill(info, true);
		// payload ends up holding the full DER, whatever fill set before.
		payload.bytes = der;
	}

	public void load(CertificateInfo info) throws CryptoException {
		if (!hasKey(info)) {
			throw new CryptoException("no key");
		}
		key = new CertificateInfo();
		// type is not changed here, so it must already match the key being loaded.
		key.copyFrom(info, true);
	}

	public CertificateInfo export(boolean privatePart) {
		CertificateInfo info = new CertificateInfo();
		if (key != null) {
			info.copyFrom(key, privatePart);
			// encoded goes out only with the private part; a public export has it null.
			info.encoded = privatePart ? key.encoded : null;
		}
		// With no key loaded, the result is an empty CertificateInfo.
		return info;
	}

	/** Verifies a signature over {@code data}: a hash for a curve key, the message (or its prehash) for an EdDSA-type key. */
	public boolean verify(byte[] data, byte[] signature) throws CryptoException {
		// A key with only its private part cannot verify.
		if (key == null || (key.publicX == null && key.publicKey == null)) {
			throw new CryptoException("no public key");
		}
		// Ed25519 and its agreement twin share one path; the other EdDSA-type codes take the Ed448
		// path.
		boolean ed25519 = type == 3 || type == 5;
		try {
			if (isEd(type) && prehash) {
				// The context is empty, and the signature, the key and the data are all read from
				// offset 0.
				return ed25519 ? Ed25519.verifyPrehash(signature, 0, key.publicKey, 0, new byte[0], data, 0)
					: Ed448.verifyPrehash(signature, 0, key.publicKey, 0, new byte[0], data, 0);
			}
			Signature verifier = isEd(type) ? Signature.getInstance(ed25519 ? "Ed25519" : "Ed448")
				: type <= 2 ? Signature.getInstance("NONEwithECDSA") : Signature.getInstance("NONEwithECDSA", provider());
			verifier.initVerify(publicKey());
			verifier.update(data);
			return verifier.verify(signature);
		} catch (java.security.SignatureException e) {
			// A signature that does not parse does not verify.
			return false;
		} catch (GeneralSecurityException e) {
			// Any other failure, such as an unknown algorithm or a bad key, becomes
			// CryptoException; SignatureException is a subclass of GeneralSecurityException, so
			// its catch must stay above this one.
			throw new CryptoException(TlsException.describe(e));
		}
	}

	public PublicKey publicKey() throws GeneralSecurityException {
		if (isEd(type)) {
			// The head is chosen by type, and the raw key is appended to it to form a whole
			// SubjectPublicKeyInfo.
			byte[] head = HexFormat.of().parseHex(ED_HEADS[type == 3 || type == 5 ? 0 : 1]);
			return KeyFactory.getInstance("EdDSA").generatePublic(new X509EncodedKeySpec(ByteUtil.concat(head, key.publicKey)));
		}
		AlgorithmParameters params = type <= 2 ? AlgorithmParameters.getInstance("EC") : AlgorithmParameters.getInstance("EC", provider());
		// The named curve's parameters come from its name, using the same provider choice as
		// keyFactory.
		params.init(new ECGenParameterSpec(CertificateInfo.getCurveName(type)));
		// The coordinates are read unsigned big-endian, so a first byte of 0x80 or more still
		// gives a positive value.
		ECPoint point = new ECPoint(new BigInteger(1, key.publicX), new BigInteger(1, key.publicY));
		return keyFactory(type).generatePublic(new ECPublicKeySpec(point, params.getParameterSpec(ECParameterSpec.class)));
	}

	static KeyFactory keyFactory(int type) throws GeneralSecurityException {
		// Codes up to 2 use the default EC factory, and higher curve codes use BouncyCastle.
		return type <= 2 ? KeyFactory.getInstance("EC") : KeyFactory.getInstance("EC", provider());
	}

	/**
	 * synchronized so that concurrent first calls make only one provider; the provider is passed
	 * straight to getInstance and not registered with the JCA here.
	 */
	static synchronized Provider provider() {
		if (bc == null) {
			bc = new BouncyCastleProvider();
		}
		return bc;
	}
}
