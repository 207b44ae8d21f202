/*
 * Collects everything one handshake negotiates and derives, and computes from it. The version
 * tests compare version with the wire numbers 0x0300 to 0x0304. active marks the client side, and
 * own maps client or server to the write or read RecordCipher. hashOf and prf switch by version
 * between the SSL 3.0, TLS 1.0/1.1 and TLS 1.2+ forms; the last uses the PRF hash of whichever
 * direction has a suite. Signing and verifying go through the platform's Signature class, and a
 * shared 512-bit RSA key can be made for the export suites.
 */
package app.tls;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * The security state of one handshake and the connection it makes: versions, randoms, secrets,
 * certificates, the key exchange, the PRFs and transcript hashes, and the two directions of the
 * record layer ({@code cipherSuite} reads, {@code writeCipherSuite} writes).
 */
public class TlsSession {

	/**
	 * Static, so every session shares the key made last by createTemporaryRsaKey; a new call
	 * replaces it for all of them.
	 */
	static PrivateKey temporaryKey;

	/**
	 * True on the client side; own, finishedLabel and isClient all read it.
	 */
	public boolean active;
	/** The negotiated version. */
	public short version;
	/** The version the client offered in its hello. */
	public short offeredVersion;
	/** The version of the records sent. */
	public short protocolVersion;
	public byte[] clientRandom;
	public byte[] serverRandom;
	public byte[] sessionId;
	public byte[] masterSecret;
	public byte[] psk;
	/** Set once a HelloRetryRequest was received (client) or sent (server). */
	public boolean retried;
	public byte[] cookie;
	public int selectedGroup;
	public KeyExchange keyExchange;
	public int signatureScheme;
	public int hashAlgorithm;
	public int hashVariant;
	/** The peer's certificate. */
	public CertificateChain peerCertificate;
	/** This side's own certificate and key. */
	public CertificateChain certificate;
	public EncryptedContent temporaryRsa;
	/** The certificate_request_context of TLS 1.3. */
	public byte[] certificateRequestContext;
	public boolean sendCertificate;
	// TLS 1.3 application keys: client key and IV, server key and IV
	public byte[] clientWriteKey;
	public byte[] clientWriteIv;
	public byte[] serverWriteKey;
	public byte[] serverWriteIv;
	public byte[] exporterSecret;
	public RecordCipher cipherSuite = new RecordCipher();
	public RecordCipher writeCipherSuite = new RecordCipher();

	// ----- versions

	public static boolean isTls13(short version) {
		// On the wire 0x0304 is TLS 1.3, 0x0303 TLS 1.2, 0x0302 TLS 1.1, 0x0301 TLS 1.0 and 0x0300
		// SSL 3.0.
		return version == 0x0304;
	}

	public static boolean isTls13Version(short version) { return isTls13(version); }

	public static boolean isSupportedSuite(short version) { return isTls13(version); }

	public static boolean isKnownVersion(short version) {
		return version >= 0x0300 && version <= 0x0304;
	}

	/**
	 * 0 means no version has been negotiated yet.
	 */
	public boolean isNegotiated() { return version != 0; }

	public boolean isTls13() { return isTls13(version); }

	/** Where the parts test this, they mean the TLS 1.3 formats. */
	public boolean isTls12() { return isTls13(); }

	public boolean isSsl3() { return version == 0x0300; }

	public boolean isSsl() { return isSsl3(); }

	public boolean usesDualHash() { return isSsl3(); }

	public boolean isTls() { return !isSsl3(); }

	public boolean usesPrfLabel() { return isTls(); }

	public boolean hasLengthPrefix() { return isTls(); }

	public boolean isDatagram() { return isTls(); }

	/**
	 * True for TLS 1.2 (0x0303) only, not for TLS 1.3.
	 */
	public boolean usesSignatureAlgorithms() { return version == 0x0303; }

	public boolean hasSigAlgs() { return usesSignatureAlgorithms(); }

	/**
	 * True from TLS 1.1 (0x0302) on, TLS 1.3 included.
	 */
	public boolean hasExplicitIv() { return version >= 0x0302; }

	public boolean isStrictPadding() { return isTls(); }

	public boolean isClient() { return active; }

	// ----- the two directions

	RecordCipher own(boolean client) {
		// A client writes with client keys, so own(true) is writeCipherSuite on a client and
		// cipherSuite on a server; own(false) is the reverse.
		return client == active ? writeCipherSuite : cipherSuite;
	}

	/** Both directions without protection, from sequence number 0. */
	public void reset() {
		// Only the enable flags and sequence counters are cleared; suites and keys stay set.
		cipherSuite.enabled = writeCipherSuite.enabled = false;
		cipherSuite.sequence = writeCipherSuite.sequence = 0;
	}

	public void initCipherStates() { reset(); }

	public void finalizeKeys() { reset(); }

	public void setClientKeys(byte[] key, byte[] iv) {
		// On a client this keys the write direction, on a server the read direction.
		own(true).suite.setKey(key, iv);
	}

	public void setServerKeys(byte[] key, byte[] iv) {
		own(false).suite.setKey(key, iv);
	}

	public void setClientWriteKey(byte[] key, byte[] iv) { setClientKeys(key, iv); }

	public void setServerWriteKey(byte[] key, byte[] iv) { setServerKeys(key, iv); }

	public void setIvs(byte[] client, byte[] server) {
		own(true).suite.fixedIv = client;
		own(false).suite.fixedIv = server;
	}

	public void setMacKeys(byte[] client, byte[] server) {
		own(true).suite.macKey = client;
		own(false).suite.macKey = server;
	}

	/** No pre-shared keys are kept, so {@code psk} stays as it is. */
	public void prepareSecrets() {
	}

	public void copyFrom(TlsSession other) {
		try {
			// getFields returns public fields only, and statics are skipped. Each field is
			// assigned by reference, so both sessions then share the same arrays, certificates and
			// RecordCipher objects.
			for(Field field : TlsSession.class.getFields()) {
				if(!Modifier.isStatic(field.getModifiers())) {
					field.set(this, field.get(other));
				}
			}
		} catch(IllegalAccessException e) {
			throw new TlsException(e);
		}
	}

	public String describeSuite() {
		// With a key exchange it names the group; otherwise it reads the write suite's key
		// algorithm, which needs writeCipherSuite.suite set.
		return keyExchange != null ? NamedGroups.nameOf(keyExchange.group) : writeCipherSuite.suite.getKeyAlgorithm();
	}

	// ----- PRFs and hashes

	CipherSuiteSelector suite() {
		// Prefers the read direction's suite; null only when neither direction has one.
		return cipherSuite.suite != null ? cipherSuite.suite : writeCipherSuite.suite;
	}

	/**
	 * Hashes the parts in order as one stream. Any failure, such as an unknown algorithm name,
	 * becomes a TlsException.
	 */
	static byte[] digest(String algorithm, byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			for(byte[] part : parts) {
				md.update(part);
			}
			return md.digest();
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	/** The transcript hash: MD5 and SHA-1 before TLS 1.2, the suite's hash from then on. */
	public byte[] hashOf(byte[] transcript) {
		// Below TLS 1.2 the 16-byte MD5 and the 20-byte SHA-1 are joined into 36 bytes.
		if(version < 0x0303) {
			return TlsUtils.concat(digest("MD5", transcript), digest("SHA-1", transcript));
		}
		return digest(CipherSuiteSelector.hashName(suite().prfHash()), transcript);
	}

	public byte[] hash(byte[] transcript) { return hashOf(transcript); }

	public byte[] transcriptHash(byte[] transcript) { return hashOf(transcript); }

	public byte[] computeHandshakeHash(byte[] transcript) { return hashOf(transcript); }

	/** The PRF of the version, over a seed that already holds the label. */
	public byte[] prf(byte[] secret, byte[] seed, int length) {
		// Each 16-byte block is MD5(secret, SHA-1(salt, secret, seed)), with salt A, then BB, then
		// CCC. 48 bytes take three rounds, and the output is cut to length.
		if(isSsl3()) {
			TlsBuffer out = new TlsBuffer();
			for(int i = 0; out.length < length; i++) {
				byte[] salt = new byte[i + 1];
				java.util.Arrays.fill(salt, (byte) ('A' + i));
				out.writeBytes(digest("MD5", secret, digest("SHA-1", salt, secret, seed)));
			}
			return ByteUtil.copyOfRange(out.data, 0, length);
		}
		if(version < 0x0303) {
			// The secret is split into two halves that share the middle byte when its length is
			// odd. 47 bytes give halves of 24: bytes 0 to 23 and bytes 23 to 46.
			int half = (secret.length + 1) / 2;
			byte[] md5 = pHash(1, ByteUtil.copyOfRange(secret, 0, half), seed, length);
			byte[] sha = pHash(2, ByteUtil.copyOfRange(secret, secret.length - half, half), seed, length);
			// The two P_hash streams are XORed byte by byte into the first array, which is
			// returned.
			for(int i = 0; i < length; i++) {
				md5[i] ^= sha[i];
			}
			return md5;
		}
		// From TLS 1.2 on, a single P_hash with the suite's PRF hash over the whole secret.
		return pHash(suite().prfHash(), secret, seed, length);
	}

	public byte[] computePrf(byte[] secret, byte[] label, byte[] seed, int length) {
		// Label and seed are joined here because prf expects the label inside the seed.
		return prf(secret, TlsUtils.concat(label, seed), length);
	}

	static byte[] pHash(int hash, byte[] secret, byte[] seed, int length) {
		TlsBuffer out = new TlsBuffer();
		byte[] a = seed;
		// A(0) is the seed. Each round sets A(i) = HMAC(secret, A(i-1)) and appends HMAC(secret,
		// A(i) + seed), so 48 bytes from a 32-byte hash take two rounds, and the 64 bytes are cut
		// to 48.
		while(out.length < length) {
			a = CipherSuiteSelector.hmac(hash, secret, a);
			out.writeBytes(CipherSuiteSelector.hmac(hash, secret, TlsUtils.concat(a, seed)));
		}
		return ByteUtil.copyOfRange(out.data, 0, length);
	}

	/** The Finished label (sender under SSL 3.0) of this side ({@code own}) or of the peer. */
	public byte[] finishedLabel(boolean own) {
		// client is true when the wanted Finished is the client's: this side's own on a client, or
		// the peer's on a server.
		boolean client = own == active;
		if(isSsl3()) {
			return client ? TlsUtils.CLIENT_SENDER : TlsUtils.SERVER_SENDER;
		}
		return client ? TlsUtils.CLIENT_FINISHED_LABEL : TlsUtils.SERVER_FINISHED_LABEL;
	}

	public byte[] getClientVerifyData(boolean own) { return finishedLabel(own); }

	// ----- signatures

	/** What a TLS 1.3 CertificateVerify signs: 64 spaces, the context string, 0 and the transcript hash. */
	public byte[] signatureInput(byte[] transcript, boolean server) {
		byte[] spaces = CipherSuiteSelector.pad(0x20, 64);
		byte[] context = TlsUtils.bytes(server ? "TLS 1.3, server CertificateVerify" : "TLS 1.3, client CertificateVerify");
		// The single zero byte separates the context string from the transcript hash.
		return TlsUtils.concat(spaces, context, new byte[1], hashOf(transcript));
	}

	public byte[] digest(byte[] transcript, boolean server) { return signatureInput(transcript, server); }

	/** A signature engine for a signature scheme, or null for none. */
	public Signature signatureEngine(int scheme) {
		try {
			// The high byte of the scheme picks the hash and the low byte the signature. 0x0403
			// gives hash 4 and signature 3, so it becomes hashName(4) without dashes plus
			// withECDSA.
			int hash = scheme >> 8 & 0xFF, sig = scheme & 0xFF;
			if(scheme == 0) {
				return null;
			}
			// 0x0807 and 0x0808 are the EdDSA schemes, which take no separate hash.
			if(scheme == 0x0807 || scheme == 0x0808) {
				return Signature.getInstance(scheme == 0x0807 ? "Ed25519" : "Ed448");
			}
			// High byte 8 covers the RSASSA-PSS schemes. The salt length is set to the digest
			// length and the trailer field to 1.
			if(hash == 8) {
				String name = TlsUtils.digestForScheme(scheme);
				Signature pss = Signature.getInstance("RSASSA-PSS");
				pss.setParameter(new PSSParameterSpec(name, "MGF1", new MGF1ParameterSpec(name), MessageDigest.getInstance(name).getDigestLength(), 1));
				return pss;
			}
			// Every other scheme is low byte 3 for ECDSA, or any other value for RSA PKCS#1.
			return Signature.getInstance(CipherSuiteSelector.hashName(hash).replace("-", "") + (sig == 3 ? "withECDSA" : "withRSA"));
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	/** Signs with this side's key: under TLS 1.3 by the scheme, else the hash as it is. */
	public byte[] sign(byte[] data) {
		try {
			// Before TLS 1.3 the data is already a hash. It is signed as given with NONEwithRSA or
			// NONEwithECDSA, chosen by the certificate's key type.
			Signature signer = isTls13() ? signatureEngine(signatureScheme) : prehashed(certificate);
			signer.initSign(getKeyForCert(certificate));
			signer.update(data);
			return signer.sign();
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	public byte[] deriveSecret(byte[] hash) { return sign(hash); }

	static Signature prehashed(CertificateChain key) throws Exception {
		// Key type 1 selects RSA; every other type selects ECDSA.
		return Signature.getInstance(key.getKeyType() == 1 ? "NONEwithRSA" : "NONEwithECDSA");
	}

	/** Checks a signature with the key of a certificate: by the engine given, else over the hash as it is. */
	public boolean verifySignature(CertificateChain key, byte[] data, byte[] signature, String digestName, Object params) {
		try {
			// A non-null params is cast to Signature and used as the engine; otherwise the engine
			// for the key's type that takes the hash as given.
			Signature verifier = params != null ? (Signature) params : prehashed(key);
			verifier.initVerify(getPublicKey(key));
			verifier.update(data);
			return verifier.verify(signature);
		} catch(Exception e) {
			// Any failure, such as a malformed key or params of the wrong type, counts as a failed
			// check rather than an error.
			return false;
		}
	}

	public boolean applyCipher(CertificateChain key, byte[] hash, byte[] signature, String digestName, boolean pss) {
		// Checks the given hash as it is, with the engine chosen by the key's type.
		return verifySignature(key, hash, signature, digestName, null);
	}

	public PrivateKey getKeyForCert(CertificateChain chain) {
		return chain.getPrivateKey();
	}

	public PublicKey getPublicKey(CertificateChain chain) {
		return chain.getPublicKey();
	}

	// ----- the temporary RSA key of the export suites

	public static EncryptedContent createTemporaryRsaKey() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(512);
			KeyPair pair = generator.generateKeyPair();
			// Kept in the shared static field, not in this session; only the public numbers are
			// returned.
			temporaryKey = pair.getPrivate();
			EncryptedContent key = new EncryptedContent();
			// toByteArray is two's complement, so a modulus with its top bit set gets a leading
			// zero byte; toUnsigned removes such zeros.
			key.modulus = ((RSAPublicKey) pair.getPublic()).getModulus().toByteArray();
			key.publicExponent = ((RSAPublicKey) pair.getPublic()).getPublicExponent().toByteArray();
			return key;
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	public static PrivateKey temporaryPrivateKey() {
		return temporaryKey;
	}

	public void setTemporaryRsa(EncryptedContent key) {
		temporaryRsa = key;
	}

	public void setTemporaryRsaKey(EncryptedContent key) { setTemporaryRsa(key); }

	public boolean hasTemporaryRsa() {
		return temporaryRsa != null;
	}

	public boolean isResumed() { return hasTemporaryRsa(); }

	/** The value without its leading zero bytes. */
	public static byte[] toUnsigned(byte[] value) {
		// For 00 00 01 the result is 01.
		return ByteUtil.stripLeadingZeros(value);
	}

	public static byte[] normalizeKey(byte[] value) { return toUnsigned(value); }
}
