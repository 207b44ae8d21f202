/*
 * Each SUITES row becomes one instance through the constructor, which derives the IV length. The
 * static methods filter the table into the codes to offer (selectSuites) and pick from an offer
 * (select). A direction's instance then gets keys through setKey and protects records with encrypt
 * and decrypt; AEAD takes its nonce and additional data from prepareEncrypt or prepareDecrypt
 * first. The static HMAC and HKDF functions build the TLS 1.3 key schedule.
 */
package app.tls;

import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher suite table and its negotiation; an instance is one suite, and the instance a
 * direction's state holds also carries that direction's keys and protects its records.
 */
public class CipherSuiteSelector {

	// wire code, name, key exchange (0 TLS 1.3, 1 RSA, 6 DHE_RSA, 11 ECDHE_ECDSA, 12 ECDHE_RSA),
	// cipher, key length, hash (2 SHA-1, 4 SHA-256, 5 SHA-384: the MAC's, or the PRF's for AEAD), lowest version
	static final Object[][] SUITES = {
		{ 0x1301, "TLS_AES_128_GCM_SHA256", 0, "GCM", 16, 4, 0x0304 },
		{ 0x1302, "TLS_AES_256_GCM_SHA384", 0, "GCM", 32, 5, 0x0304 },
		{ 0x1303, "TLS_CHACHA20_POLY1305_SHA256", 0, "CHACHA", 32, 4, 0x0304 },
		{ 0xC02B, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 11, "GCM", 16, 4, 0x0303 },
		{ 0xC02C, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 11, "GCM", 32, 5, 0x0303 },
		{ 0xC023, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 11, "CBC", 16, 4, 0x0303 },
		{ 0xC009, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 11, "CBC", 16, 2, 0x0301 },
		{ 0xC00A, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 11, "CBC", 32, 2, 0x0301 },
		{ 0xC02F, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 12, "GCM", 16, 4, 0x0303 },
		{ 0xC030, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 12, "GCM", 32, 5, 0x0303 },
		{ 0xC027, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 12, "CBC", 16, 4, 0x0303 },
		{ 0xC013, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 12, "CBC", 16, 2, 0x0301 },
		{ 0xC014, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 12, "CBC", 32, 2, 0x0301 },
		{ 0x009E, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 6, "GCM", 16, 4, 0x0303 },
		{ 0x0033, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 6, "CBC", 16, 2, 0x0300 },
		{ 0x009C, "TLS_RSA_WITH_AES_128_GCM_SHA256", 1, "GCM", 16, 4, 0x0303 },
		{ 0x009D, "TLS_RSA_WITH_AES_256_GCM_SHA384", 1, "GCM", 32, 5, 0x0303 },
		{ 0x003C, "TLS_RSA_WITH_AES_128_CBC_SHA256", 1, "CBC", 16, 4, 0x0303 },
		{ 0x003D, "TLS_RSA_WITH_AES_256_CBC_SHA256", 1, "CBC", 32, 4, 0x0303 },
		{ 0x002F, "TLS_RSA_WITH_AES_128_CBC_SHA", 1, "CBC", 16, 2, 0x0300 },
		{ 0x0035, "TLS_RSA_WITH_AES_256_CBC_SHA", 1, "CBC", 32, 2, 0x0300 },
		{ 0x000A, "TLS_RSA_WITH_3DES_EDE_CBC_SHA", 1, "3DES", 24, 2, 0x0300 },
	};

	// SSL 3.0 MAC pads: pad_1 and pad_2 for MD5 (48 bytes) and for SHA-1 (40 bytes)
	public static final byte[] MD5_PAD_1 = pad(0x36, 48);
	public static final byte[] MD5_PAD_2 = pad(0x5C, 48);
	public static final byte[] SHA_PAD_1 = pad(0x36, 40);
	public static final byte[] SHA_PAD_2 = pad(0x5C, 40);
	public static final byte[] FIRST_INNER_PAD = MD5_PAD_1;
	public static final byte[] FIRST_OUTER_PAD = MD5_PAD_2;
	public static final byte[] SECOND_INNER_PAD = SHA_PAD_1;
	public static final byte[] SECOND_OUTER_PAD = SHA_PAD_2;

	/** The version this selection settles on: 772 for a TLS 1.3 suite. */
	public int negotiatedVersion;
	public int suiteId;
	public String name;
	public String displayName;
	public int keyExchangeType;
	public String cipherKind;
	public int keyLength;
	public int hashAlgorithm;
	public int minVersion;
	public int ivLength;
	/**
	 * The TLS 1.2 Finished verify_data length.
	 */
	public int verifyDataLength = 12;
	/**
	 * Points at itself, so callers reach the MAC through this same instance.
	 */
	public CipherSuiteSelector macEngine = this;

	public SecretKeySpec key;
	public byte[] fixedIv = ConfigHandler.EMPTY_BYTES;
	public byte[] macKey = ConfigHandler.EMPTY_BYTES;
	/**
	 * The CBC cipher is kept across records, so each record continues from the previous record's
	 * last block; setKey clears it, and run opens it on first use.
	 */
	public Cipher chained;
	/**
	 * Set by prepareEncrypt or prepareDecrypt and read by the next AEAD run.
	 */
	public byte[] nonce;
	public byte[] aad;
	public byte[] tag;

	public CipherSuiteSelector(Object[] row) {
		suiteId = (Integer) row[0];
		name = displayName = (String) row[1];
		keyExchangeType = (Integer) row[2];
		cipherKind = (String) row[3];
		keyLength = (Integer) row[4];
		hashAlgorithm = (Integer) row[5];
		minVersion = (Integer) row[6];
		// Example: TLS_AES_128_GCM_SHA256 gets 12, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 gets 4
		// (the fixed part of the GCM nonce), an AES-CBC suite gets 16 and 3DES gets 8.
		ivLength = isTls13() ? 12 : isAead() ? 4 : blockSize();
	}

	static byte[] pad(int value, int length) {
		byte[] out = new byte[length];
		java.util.Arrays.fill(out, (byte) value);
		return out;
	}

	static Object[] row(int code) {
		for(Object[] row : SUITES) {
			if((Integer) row[0] == code) {
				return row;
			}
		}
		return null;
	}

	public static CipherSuiteSelector forCode(int code) {
		// Only the low 16 bits are compared, so a code sign-extended from a short still finds its
		// row.
		Object[] row = row(code & 0xFFFF);
		if(row == null) {
			throw new TlsException(278, "unknown cipher suite " + Integer.toHexString(code & 0xFFFF));
		}
		return new CipherSuiteSelector(row);
	}

	public static String suiteName(int code) {
		Object[] row = row(code & 0xFFFF);
		return row == null ? "0x" + Integer.toHexString(code & 0xFFFF) : (String) row[1];
	}

	public static String nameOf(int code) { return suiteName(code); }

	public static boolean isEcSuite(int code) {
		Object[] row = row(code & 0xFFFF);
		// Types 11 and 12 are the ECDHE suites.
		return row != null && ((Integer) row[2] == 11 || (Integer) row[2] == 12);
	}

	public static boolean hasEcSuites(int[] codes) {
		for(int code : codes) {
			if(isEcSuite(code)) {
				return true;
			}
		}
		return false;
	}

	/** A comma-separated list of names, '*' matching any run of characters; null matches all. */
	static boolean matches(String pattern, String name) {
		if(pattern == null) {
			return true;
		}
		for(String part : ByteUtil.split(pattern, ",", true, false)) {
			// Each part is quoted literally, and every '*' reopens as ".*". "*GCM*" becomes
			// \Q\E.*\QGCM\E.*\Q\E and matches any name containing GCM; upper-casing both sides
			// makes the match ignore case.
			String regex = ("\\Q" + part.trim().toUpperCase() + "\\E").replace("*", "\\E.*\\Q");
			if(name.toUpperCase().matches(regex)) {
				return true;
			}
		}
		return false;
	}

	/** The suites to offer: those that some enabled version up to {@code version} can use. */
	public static int[] selectSuites(String pattern, int version, boolean allowWeakDh, int versionMask, String globalPattern) {
		Vector<Integer> out = new Vector<>();
		for(Object[] row : SUITES) {
			CipherSuiteSelector suite = new CipherSuiteSelector(row);
			// The table's order, not the pattern's, sets the order of the result.
			if(suite.usableUpTo(version, versionMask) && matches(pattern, suite.name) && matches(globalPattern, suite.name)) {
				out.add(suite.suiteId);
			}
		}
		int[] codes = new int[out.size()];
		for(int i = 0; i < codes.length; i++) {
			codes[i] = out.get(i);
		}
		return codes;
	}

	boolean usableUpTo(int version, int versionMask) {
		if(isTls13()) {
			// TLS 1.3 suites need version 0x0304 or higher and a bit of 0x3000 set in the mask.
			return version >= 0x0304 && (versionMask & 0x3000) != 0;
		}
		int[] masks = { 0x30, 0xC0, 0x300, 0xC00 };
		// Checks each version from the suite's lowest (at least SSL 3.0) up to the lesser of
		// version and TLS 1.2 against its two mask bits. A suite from 0x0301 asked up to 0x0303
		// tests 0xC0, 0x300 and 0xC00, and it is usable if any of them is set.
		for(int v = Math.max(minVersion, 0x0300); v <= Math.min(version, 0x0303); v++) {
			if((versionMask & masks[v - 0x0300]) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first offered suite, in the client's order, that the credential, the pattern and the
	 * offered groups allow; with {@code tls13} only TLS 1.3 suites count. Null when none fits.
	 */
	public static CipherSuiteSelector select(int[] offered, CertificateChain credential, Vector groups, String pattern,
		boolean resumed, boolean allowWeakDh, boolean tls13, short maxVersion) {
		// certType is 0 without a credential, which rules out every suite below.
		int certType = credential == null ? 0 : credential.getType();
		for(int code : offered) {
			Object[] row = row(code);
			if(row == null) {
				continue;
			}
			CipherSuiteSelector suite = new CipherSuiteSelector(row);
			// Only one family is considered per call: with tls13 true every pre-1.3 suite is
			// skipped, and without it every 1.3 suite is.
			if(suite.isTls13() != tls13 || !tls13 && suite.minVersion > maxVersion || !matches(pattern, suite.name)) {
				continue;
			}
			// TLS 1.3 accepts any credential; ECDSA suites need type 3, and the remaining RSA,
			// DHE_RSA and ECDHE_RSA suites need type 1.
			boolean keyFits = suite.isTls13() ? certType != 0 : suite.isEcdsa() ? certType == 3 : certType == 1;
			// ECDHE suites also need at least one offered group; DHE and RSA suites do not.
			if(!keyFits || (suite.requiresKeyExchange() && (groups == null || groups.isEmpty()))) {
				continue;
			}
			// Below TLS 1.3 the result records maxVersion, not the suite's lowest version.
			suite.negotiatedVersion = tls13 ? 0x0304 : maxVersion;
			return suite;
		}
		return null;
	}

	/** A fresh instance of this suite, to hold one direction's keys. */
	public CipherSuiteSelector createCipher(Object keyMaterial) {
		// The new instance comes from the same table row and copies only the negotiated version,
		// so keys and cipher state are never shared with this one.
		CipherSuiteSelector copy = new CipherSuiteSelector(row(suiteId));
		copy.negotiatedVersion = negotiatedVersion;
		return copy;
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isTls13() { return keyExchangeType == 0; }

	public boolean isAead() { return cipherKind.equals("GCM") || cipherKind.equals("CHACHA"); }

	public boolean isAnonymous() { return false; }

	public boolean isEcdsa() { return keyExchangeType == 11; }

	public boolean isExportable() { return false; }

	public int exportKeyLength() { return keyLength; }

	public boolean requiresKeyExchange() { return keyExchangeType == 11 || keyExchangeType == 12; }

	public boolean usesCertificateKey() { return false; }

	public boolean hasStrongHash() { return hashAlgorithm >= 4; }

	/** The RFC 7919 group of a DHE server: ffdhe2048. */
	public int dheGroup() { return 256; }

	public String getKeyAlgorithm() {
		// Type 6 is DHE; types 11 and 12 fall through to ECDHE.
		return keyExchangeType == 1 ? "RSA" : keyExchangeType == 6 ? "DHE" : keyExchangeType == 0 ? "TLS13" : "ECDHE";
	}

	public String hashName() { return hashName(hashAlgorithm); }

	public int hashLength() { return hashLength(hashAlgorithm); }

	static String hashName(int hash) {
		// Any other code, including 4, names SHA-256; hashLength follows the same mapping.
		return hash == 1 ? "MD5" : hash == 2 ? "SHA-1" : hash == 5 ? "SHA-384" : hash == 6 ? "SHA-512" : "SHA-256";
	}

	static int hashLength(int hash) {
		return hash == 1 ? 16 : hash == 2 ? 20 : hash == 5 ? 48 : hash == 6 ? 64 : 32;
	}

	/** The hash of the TLS 1.2 PRF and of the handshake transcript. */
	public int prfHash() { return hashAlgorithm == 5 ? 5 : 4; }

	public String getMacName() { return "Hmac" + hashName().replace("-", ""); }

	public String macAlgorithm() { return hashName(); }

	/** The tag length of an AEAD suite, the MAC length of the others. */
	public int macLength() { return isAead() ? 16 : hashLength(); }

	/**
	 * Example: AES_128_CBC_SHA gives 20, AES_128_CBC_SHA256 gives 32, and every GCM or ChaCha20
	 * suite gives 16.
	 */
	public int getMacLength() { return macLength(); }

	public int blockSize() { return cipherKind.equals("CBC") ? 16 : cipherKind.equals("3DES") ? 8 : 0; }

	/** True for a stream cipher: no IV and no padding. */
	public boolean isStreamCipher() { return blockSize() == 0 && !isAead(); }

	public int ivLength() { return ivLength; }

	public byte[] getFixedIv() { return fixedIv; }

	public byte[] getMacKey() { return macKey; }

	// ----- keys and record protection

	public void setKey(byte[] keyBytes, byte[] iv) {
		// The JDK key algorithm follows the cipher kind; resetting chained makes the next CBC
		// record start from the new IV.
		key = new SecretKeySpec(keyBytes, cipherKind.equals("3DES") ? "DESede" : cipherKind.equals("CHACHA") ? "ChaCha20" : "AES");
		fixedIv = iv;
		chained = null;
	}

	/** HMAC with the MAC key (the record MAC; under TLS 1.3 the Finished key). */
	public byte[] mac(byte[] data) {
		return hmac(hashAlgorithm, macKey, data);
	}

	public byte[] compute(byte[] data) { return mac(data); }

	public void prepareEncrypt(byte[] nonce, byte[] aad, byte[] unused) {
		this.nonce = nonce;
		this.aad = aad;
	}

	public void prepareDecrypt(byte[] nonce, byte[] aad, byte[] tag) {
		this.nonce = nonce;
		this.aad = aad;
		this.tag = tag;
	}

	/** Encrypts a record body: AEAD with the nonce and data given before, else CBC chained across records. */
	public byte[] encrypt(byte[] plaintext) {
		return run(Cipher.ENCRYPT_MODE, plaintext);
	}

	public byte[] decrypt(byte[] ciphertext) {
		// The JDK's AEAD decrypt expects the tag appended to the ciphertext, so the tag saved by
		// prepareDecrypt is joined on.
		return run(Cipher.DECRYPT_MODE, isAead() ? TlsUtils.concat(ciphertext, tag) : ciphertext);
	}

	byte[] run(int mode, byte[] input) {
		try {
			if(isAead()) {
				// A new AEAD cipher is set up for each record from the current nonce and
				// additional data, with a 128-bit GCM tag.
				Cipher cipher = Cipher.getInstance(cipherKind.equals("GCM") ? "AES/GCM/NoPadding" : "ChaCha20-Poly1305");
				cipher.init(mode, key, cipherKind.equals("GCM") ? new GCMParameterSpec(128, nonce) : new IvParameterSpec(nonce));
				cipher.updateAAD(aad);
				return cipher.doFinal(input);
			}
			if(chained == null) {
				// The direction of the first run fixes the chained cipher's mode, and with
				// NoPadding each input must already be whole blocks.
				chained = Cipher.getInstance(key.getAlgorithm() + "/CBC/NoPadding");
				chained.init(mode, key, new IvParameterSpec(fixedIv));
			}
			return chained.update(input);
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	// ----- HMAC and the TLS 1.3 key schedule (RFC 5869, RFC 8446 7.1)

	public static byte[] hmac(int hash, byte[] key, byte[] data) {
		try {
			// Example: hash 5 gives "HmacSHA384".
			String algorithm = "Hmac" + hashName(hash).replace("-", "");
			Mac mac = Mac.getInstance(algorithm);
			// HMAC pads its key with zeros, so an empty key equals a single zero byte
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, algorithm));
			return mac.doFinal(data);
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	public static byte[] extract(int hash, byte[] salt, byte[] ikm) {
		// HKDF-Extract: the salt is the HMAC key and the input keying material is the message.
		return hmac(hash, salt, ikm);
	}

	public static byte[] expandLabel(int hash, byte[] secret, byte[] label, byte[] context, int length, byte[] prefix) {
		// Builds the HkdfLabel: the two-byte output length, then prefix and label as one
		// length-prefixed field, then the length-prefixed context.
		TlsBuffer info = new TlsBuffer();
		info.writeShort(length);
		info.writeByte(prefix.length + label.length);
		info.writeBytes(prefix);
		info.writeBytes(label);
		info.writeByte(context.length);
		info.writeBytes(context);
		TlsBuffer out = new TlsBuffer();
		byte[] block = ConfigHandler.EMPTY_BYTES;
		// HKDF-Expand computes T(i) = HMAC(secret, T(i-1) | info | i), starting from an empty
		// T(0). With SHA-256, 32 bytes take one block, and 48 bytes take two blocks cut to 48.
		for(int i = 1; out.length < length; i++) {
			block = hmac(hash, secret, TlsUtils.concat(block, info.toBytes(), new byte[] { (byte) i }));
			out.writeBytes(block);
		}
		return ByteUtil.copyOfRange(out.data, 0, length);
	}

	public static byte[] deriveSecret(int hash, byte[] secret, byte[] label, byte[] transcriptHash, byte[] prefix) {
		// The output length is the hash length and the context is the transcript hash, for example
		// 48 bytes with SHA-384.
		return expandLabel(hash, secret, label, transcriptHash, hashLength(hash), prefix);
	}

	public static byte[] deriveRecordKey(int hash, byte[] secret, byte[] label, byte[] transcriptHash, byte[] prefix) {
		return deriveSecret(hash, secret, label, transcriptHash, prefix);
	}
}
