/*
 * Holds the fixed names and byte strings a TLS implementation needs (signature-scheme and group
 * names, PRF and key-schedule labels, the HelloRetryRequest random and downgrade sentinels) and a
 * few lookups between names and numeric codes. Every label is built once, when the class loads, as
 * US-ASCII bytes through bytes, and every hex constant is built through ByteUtil.decodeHex. All
 * name and code lookups delegate to NamedGroups, and the concatenation helpers all funnel into the
 * one TlsBuffer loop in concat. The arrays are public static fields shared by every caller, so
 * callers must read them and never write into them.
 */
package app.tls;

import java.nio.charset.StandardCharsets;

/** TLS protocol constants (labels, sentinels, name lists) and small byte helpers. */
public final class TlsUtils {

	// TLS 1.3 signature schemes, the legacy EC curves (SECP256R1 to SECP521R1) and the other groups.
	public static final String ECDSA_SECP256R1_SHA256 = "ecdsa_secp256r1_sha256";
	public static final String ECDSA_SECP384R1_SHA384 = "ecdsa_secp384r1_sha384";
	public static final String ECDSA_SECP521R1_SHA512 = "ecdsa_secp521r1_sha512";
	public static final String ED25519 = "ed25519";
	public static final String ED448 = "ed448";
	public static final String RSA_PSS_RSAE_SHA256 = "rsa_pss_rsae_sha256";
	public static final String RSA_PSS_RSAE_SHA384 = "rsa_pss_rsae_sha384";
	public static final String RSA_PSS_RSAE_SHA512 = "rsa_pss_rsae_sha512";
	public static final String RSA_PKCS1_SHA256 = "rsa_pkcs1_sha256";
	public static final String RSA_PKCS1_SHA384 = "rsa_pkcs1_sha384";
	public static final String RSA_PKCS1_SHA512 = "rsa_pkcs1_sha512";
	public static final String SECP256R1 = "secp256r1";
	public static final String SECP384R1 = "secp384r1";
	public static final String SECP521R1 = "secp521r1";
	public static final String X25519 = "x25519";
	public static final String X448 = "x448";
	public static final String FFDHE2048 = "ffdhe2048";
	public static final String FFDHE3072 = "ffdhe3072";
	public static final String FFDHE4096 = "ffdhe4096";
	public static final String FFDHE6144 = "ffdhe6144";
	public static final String FFDHE8192 = "ffdhe8192";

	// TLS 1.0-1.2 PRF labels
	public static final byte[] PRF_LABEL = bytes("master secret");
	public static final byte[] KEY_EXPANSION_LABEL = bytes("key expansion");
	public static final byte[] CLIENT_WRITE_LABEL = bytes("client write key");
	public static final byte[] SERVER_WRITE_LABEL = bytes("server write key");
	public static final byte[] IV_BLOCK_LABEL = bytes("IV block");
	public static final byte[] CLIENT_FINISHED_LABEL = bytes("client finished");
	public static final byte[] SERVER_FINISHED_LABEL = bytes("server finished");
	// SSL 3.0 Finished senders
	public static final byte[] CLIENT_SENDER = { 0x43, 0x4C, 0x4E, 0x54 };
	public static final byte[] SERVER_SENDER = { 0x53, 0x52, 0x56, 0x52 };

	// TLS 1.3 key schedule labels
	public static final byte[] labelPrefix = bytes("tls13 ");
	public static final byte[] derivedLabel = bytes("derived");
	public static final byte[] clientLabel = bytes("c hs traffic");
	public static final byte[] serverLabel = bytes("s hs traffic");
	public static final byte[] finishedLabel = bytes("finished");
	public static final byte[] CLIENT_APP_TRAFFIC_LABEL = bytes("c ap traffic");
	/**
	 * This field refers to the very same array object as labelPrefix, not a copy of it.
	 */
	public static final byte[] TLS13_LABEL_PREFIX = labelPrefix;
	public static final byte[] SERVER_APP_TRAFFIC_LABEL = bytes("s ap traffic");
	public static final byte[] EXPORTER_LABEL = bytes("exp master");

	/** The server random of a HelloRetryRequest: SHA-256 of "HelloRetryRequest". */
	public static final byte[] RETRY_RANDOM = ByteUtil.decodeHex("CF21AD74E59A6111BE1D8C021E65B891C2A211167ABB8C5E079E09E2C8A8339C");
	public static final byte[] ZERO_RANDOM = RETRY_RANDOM;
	/** The downgrade sentinels at the end of a server random ("DOWNGRD" and 1 or 0). */
	public static final byte[] RANDOM_SUFFIX_V12 = ByteUtil.decodeHex("444F574E47524401");
	public static final byte[] RANDOM_SUFFIX_OLDER = ByteUtil.decodeHex("444F574E47524400");
	public static final byte[] SIG_PAD_TLS12 = RANDOM_SUFFIX_V12;
	public static final byte[] SIG_PAD_TLS10 = RANDOM_SUFFIX_OLDER;

	/**
	 * US-ASCII gives one byte per character, so the label bytes match the text exactly. A
	 * character outside ASCII would be replaced by the charset's replacement byte, so only ASCII
	 * text belongs here.
	 */
	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/** Content types 20 to 23 (change_cipher_spec, alert, handshake, application_data). */
	public static boolean isTlsRecordType(byte type) {
		// A Java byte is signed, so an incoming 0x80 arrives as -128 and fails the range check,
		// while 22 passes.
		return type >= 20 && type <= 23;
	}

	/**
	 * Writes the parts in argument order into one fresh buffer, so the result's length is the sum
	 * of the parts' lengths; for example, {1} and {2, 3} give {1, 2, 3}.
	 */
	public static byte[] concat(byte[]... parts) {
		TlsBuffer out = new TlsBuffer();
		for(byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toBytes();
	}

	/**
	 * This method and the next three only fix how many parts go to concat; apart from that they do
	 * exactly what concat does.
	 */
	public static byte[] combine(byte[] a, byte[] b) { return concat(a, b); }

	public static byte[] computeSeed(byte[] a, byte[] b) { return concat(a, b); }

	public static byte[] concatPair(byte[] a, byte[] b) { return concat(a, b); }

	public static byte[] buildBlock(byte[] a, byte[] b, byte[] c) { return concat(a, b, c); }

	/**
	 * These three name-to-code methods make the same NamedGroups.idOf call, and the two
	 * code-to-name methods below make the same nameOf call, so each group of methods always gives
	 * equal results.
	 */
	public static int nameToId(String group) { return NamedGroups.idOf(group); }

	public static int suiteCodeOf(String group) { return NamedGroups.idOf(group); }

	public static int parseValue(String group) { return NamedGroups.idOf(group); }

	public static String groupName(int group) { return NamedGroups.nameOf(group); }

	public static String suiteLabel(int group) { return NamedGroups.nameOf(group); }

	/**
	 * The scheme lookups follow the same pattern, with three name-to-code aliases and two
	 * code-to-name aliases over NamedGroups.
	 */
	public static int signatureNameToId(String scheme) { return NamedGroups.schemeId(scheme); }

	public static int parseSuite(String scheme) { return NamedGroups.schemeId(scheme); }

	public static int suiteCode(String scheme) { return NamedGroups.schemeId(scheme); }

	public static String suiteName(int scheme) { return NamedGroups.schemeName(scheme); }

	public static String formatAlgorithm(int scheme) { return NamedGroups.schemeName(scheme); }

	public static String toHex(int value) {
		// Only the low 16 bits are kept and no leading zeros are added, so -1 gives "ffff" and
		// 0x0804 gives "804".
		return Integer.toHexString(value & 0xFFFF);
	}

	/** The digest of a signature scheme (its low byte names the signature, its high byte the hash). */
	public static String digestForScheme(int scheme) {
		// The mask makes the switch compare only the low 16 bits, so 0x10403 matches like 0x0403
		// and gives "SHA-256". A code that is not listed returns an empty string instead of
		// throwing.
		switch(scheme & 0xFFFF) {
		case 0x0201: case 0x0203: return "SHA-1";
		case 0x0403: case 0x0804: case 0x0809: case 0x0401: return "SHA-256";
		case 0x0503: case 0x0805: case 0x080a: case 0x0501: return "SHA-384";
		case 0x0603: case 0x0806: case 0x080b: case 0x0601: return "SHA-512";
		default: return "";
		}
	}
}
