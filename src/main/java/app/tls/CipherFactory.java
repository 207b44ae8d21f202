/*
 * Routes creation of digests, MACs and ciphers through one replaceable AlgorithmRegistry, sets
 * fields on CipherBase engines and supplies random bytes from one shared SecureRandom. It also
 * turns the numeric key holders (EncryptedContent, SignedContent, CertificateInfo) into JDK keys
 * for signing, verifying and RSA encryption. Checked JDK failures mostly surface as
 * CryptoException, but the RSA encryption helpers throw TlsException.
 */
package app.tls;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;

/** Static facade over the algorithm registry, the engines' settings and the random source. */
public final class CipherFactory {

	/**
	 * Public and not final, so reassigning it changes every later create call in the program.
	 */
	public static AlgorithmRegistry registry = new AlgorithmFactory();
	/**
	 * Shared by fillRandom and randomBytes across all callers.
	 */
	public static final SecureRandom random = new SecureRandom();

	public static Digest createDigest(String name) {
		try {
			return registry.createDigest(name);
		}
		catch (Throwable t) {
			// sneakyThrow rethrows the checked exception unchanged without declaring it; the throw
			// keyword only satisfies the compiler, since the call never returns.
			throw sneakyThrow(t);
		}
	}

	public static Digest getDigest(String name) { return createDigest(name); }

	/** An HMAC over the named digest ("SHA-256" gives HmacSHA256). */
	public static Digest createHmac(String digestName) {
		// Example: "SHA-256" becomes "hmacsha256", and that lower-cased name is looked up through
		// createMac.
		return createMac("hmac" + digestName.replace("-", "").toLowerCase());
	}

	public static CompressionEncoder createMac(String name) {
		return registry.createRandom(name);
	}

	public static CipherBase createCipher(String name) throws CryptoException {
		return registry.createCipher(name);
	}

	public static CipherBase create(String name) throws CryptoException { return createCipher(name); }

	public static CipherBase create(String name, int variant) throws CryptoException { return createCipher(name); }

	public static CipherBase getCipher(String name) {
		try {
			return createCipher(name);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static void setKey(CipherBase engine, byte[] key) {
		engine.key = key;
	}

	/** Takes the chaining-mode code (1 CBC ... 7 XTS). */
	public static void setMode(CipherBase engine, int mode) {
		engine.mode = mode;
	}

	/** Takes the padding code (1 none, 2 PKCS#7 ...). */
	public static void setPadding(CipherBase engine, int padding) {
		engine.padding = padding;
	}

	public static int getKeySize(CipherBase engine) {
		return engine.keySize;
	}

	public static int getTagBits(CipherBase engine) {
		return engine.tagLength;
	}

	public static void fillRandom(byte[] buffer, int offset, int length) {
		// Fills a fresh array and copies it in; buffer must hold offset + length bytes, or
		// arraycopy throws.
		byte[] bytes = randomBytes(length);
		System.arraycopy(bytes, 0, buffer, offset, length);
	}

	public static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	/** The result of a digest that has had its final input. */
	public static byte[] extract(Digest digest) {
		return digest.digest;
	}

	public static byte[] intToBytes(int value) { return ByteUtil.intToBytes(value); }

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original Throwable, checked or not, leaves the method
		// unchanged.
		throw (T) thrown;
	}

	/** The unsigned number's bytes as a minimal positive DER INTEGER content (as the halves of a raw r|s signature). */
	public static byte[] toPositiveInteger(byte[] number) {
		// Example: {0x80} becomes {0x00, 0x80}, where the added sign byte keeps it positive, and
		// {0x00, 0x00, 0x05} becomes {0x05}; all zeros give {0x00}.
		return new BigInteger(1, number).toByteArray();
	}

	/** PBKDF2 by the JDK name of the derivation: {@code length} bytes from the password and salt. */
	public static byte[] deriveKey(int iterations, String name, byte[] password, byte[] salt, int length) throws CryptoException {
		// The password bytes become the String that CipherParams expects, and no IV array is
		// passed, so all derived bits go to the key.
		CipherParams params = new CipherParams();
		params.digest = name;
		params.password = ByteUtil.asString(password);
		params.salt = salt;
		byte[] key = new byte[length];
		params.derive(iterations, key, null, false);
		return key;
	}

	/** An EC public point without the unused-bits byte of the BIT STRING it came in, where it still has it. */
	public static byte[] stripUnusedBits(byte[] point) {
		// An uncompressed point (0x04, X, Y) has odd length, so an even length with a leading zero
		// byte marks the leftover unused-bits byte, which is dropped.
		return point.length % 2 == 0 && point.length > 0 && point[0] == 0 ? ByteUtil.copyOfRange(point, 1, point.length - 1) : point;
	}

	/**
	 * Signs the data with the private key of a holder: EncryptedContent (RSA), SignedContent (DSA,
	 * raw r|s), CertificateInfo (EC, raw r|s; an OID-only key by its own algorithm, {@code hash} null).
	 */
	public static byte[] sign(Object key, byte[] data, String hash) throws CryptoException {
		try {
			// toKey with true builds the private key; a holder of any other type fails its cast
			// with ClassCastException rather than CryptoException.
			Signature signer = signature(key, hash, true);
			signer.initSign((PrivateKey) toKey(key, true));
			signer.update(data);
			return signer.sign();
		}
		catch (GeneralSecurityException e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	/** Checks a signature with the public key of a holder (as {@link #sign}, but an EC signature in DER). */
	public static boolean verify(Object key, byte[] signature, byte[] data, String hash) throws CryptoException {
		try {
			Signature verifier = signature(key, hash, false);
			verifier.initVerify((PublicKey) toKey(key, false));
			verifier.update(data);
			return verifier.verify(signature);
		}
		catch (GeneralSecurityException e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	private static Signature signature(Object key, String hash, boolean rawEc) throws GeneralSecurityException {
		if (key instanceof CertificateInfo info && info.isOidOnly())
			return Signature.getInstance(CertificateInfo.getCurveName(info.curveId));
		// Example: hash "SHA-384" with a CertificateInfo key gives "SHA384withECDSAinP1363Format"
		// when signing and "SHA384withECDSA" (DER) when verifying; DSA stays in P1363 form both
		// ways.
		return Signature.getInstance(hash.replace("-", "") + (key instanceof EncryptedContent ? "withRSA"
			: key instanceof SignedContent ? "withDSAinP1363Format" : rawEc ? "withECDSAinP1363Format" : "withECDSA"));
	}

	/** Whether the holder's private numbers make a key; CryptoException where they don't. */
	public static void validate(Object key) throws CryptoException {
		// Building the private key is the check; the key itself is discarded.
		toKey(key, true);
	}

	/** The JDK key of a holder's numbers, its private or its public part. */
	public static Key toKey(Object key, boolean privatePart) throws CryptoException {
		try {
			// number() reads each byte array as an unsigned magnitude, so a leading byte of 0x80
			// or more never makes a negative value.
			if (key instanceof EncryptedContent rsa) {
				KeyFactory factory = KeyFactory.getInstance("RSA");
				if (!privatePart)
					return factory.generatePublic(new RSAPublicKeySpec(number(rsa.modulus), number(rsa.publicExponent)));
				// With prime1 present the full CRT form is built, and every CRT field must then be
				// set; without it only the modulus and private exponent are used.
				return factory.generatePrivate(rsa.prime1 == null ? new RSAPrivateKeySpec(number(rsa.modulus), number(rsa.privateExponent))
					: new RSAPrivateCrtKeySpec(number(rsa.modulus), number(rsa.publicExponent), number(rsa.privateExponent), number(rsa.prime1),
						number(rsa.prime2), number(rsa.exponent1), number(rsa.exponent2), number(rsa.coefficient)));
			}
			if (key instanceof SignedContent dsa) {
				KeyFactory factory = KeyFactory.getInstance("DSA");
				return privatePart ? factory.generatePrivate(new DSAPrivateKeySpec(number(dsa.x), number(dsa.p), number(dsa.q), number(dsa.g)))
					: factory.generatePublic(new DSAPublicKeySpec(number(dsa.y), number(dsa.p), number(dsa.q), number(dsa.g)));
			}
			CertificateInfo info = (CertificateInfo) key;
			if (!info.isOidOnly()) {
				KeyFactory factory = KeyFactory.getInstance("EC");
				// The curve parameters come from EcParams by curve id; public keys are rebuilt
				// from the affine X and Y coordinates.
				ECParameterSpec spec = EcParams.specFor(info.curveId);
				return privatePart ? factory.generatePrivate(new ECPrivateKeySpec(number(info.privateKey), spec))
					: factory.generatePublic(new ECPublicKeySpec(new ECPoint(number(info.publicX), number(info.publicY)), spec));
			}
			// an OID-only key: its raw bytes in a PKCS#8 or SubjectPublicKeyInfo structure
			BinaryWriter der = new BinaryWriter();
			// Opens the outer SEQUENCE. The private form adds version 0 first, making a PKCS#8
			// PrivateKeyInfo, and both forms then carry an AlgorithmIdentifier that holds only the
			// OID.
			der.beginSequence();
			if (privatePart)
				der.writeInt(0);
			der.beginSequence();
			der.writeOid(info.getFormat());
			der.endSequence();
			// The private form wraps the raw key in an OCTET STRING inside another OCTET STRING;
			// the public form puts it in a BIT STRING, which makes a SubjectPublicKeyInfo.
			if (privatePart) {
				BinaryWriter inner = new BinaryWriter();
				inner.writeOctetString(info.privateKey, 4);
				der.writeOctetString(inner.toByteArray(), 4);
			}
			else
				der.writeBitString(info.publicKey, 3);
			der.endSequence();
			// The KeyFactory, like the signature, is looked up by the curve's name rather than by
			// "EC".
			KeyFactory factory = KeyFactory.getInstance(CertificateInfo.getCurveName(info.curveId));
			return privatePart ? factory.generatePrivate(new PKCS8EncodedKeySpec(der.toByteArray()))
				: factory.generatePublic(new X509EncodedKeySpec(der.toByteArray()));
		}
		catch (GeneralSecurityException e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	private static BigInteger number(byte[] magnitude) {
		return new BigInteger(1, magnitude);
	}

	/** RSA (PKCS#1 v1.5) encryption with a public key, as of a TLS premaster secret (the flag is not looked at). */
	public static byte[] encrypt(PublicKey key, byte[] data, boolean flag) { return rsa(Cipher.ENCRYPT_MODE, key, data); }

	public static byte[] decryptBlock(PrivateKey key, byte[] data, boolean flag) { return rsa(Cipher.DECRYPT_MODE, key, data); }

	private static byte[] rsa(int mode, Key key, byte[] data) {
		try {
			// Uses PKCS#1 v1.5 padding with a new Cipher per call, and checked failures become
			// TlsException.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e) {
			throw new TlsException(e);
		}
	}
}
