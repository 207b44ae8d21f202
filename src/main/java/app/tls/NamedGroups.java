/*
 * Maps between TLS names and wire codes for named groups and signature schemes, using two pairs of
 * parallel arrays in which entry i of a name array matches entry i of its code array. Name lookups
 * ignore case and surrounding white space, and code lookups fall back to the decimal code.
 */
package app.tls;

/** The TLS named groups and signature schemes: their names and wire codes. */
public final class NamedGroups {

	static final String[] GROUP_NAMES = { "secp256r1", "secp384r1", "secp521r1", "x25519", "x448",
		"ffdhe2048", "ffdhe3072", "ffdhe4096", "ffdhe6144", "ffdhe8192" };
	/**
	 * Must keep the order of GROUP_NAMES: 23 is secp256r1 and 256 is ffdhe2048.
	 */
	static final int[] GROUP_IDS = { 23, 24, 25, 29, 30, 256, 257, 258, 259, 260 };

	static final String[] SCHEME_NAMES = { "ecdsa_secp256r1_sha256", "ecdsa_secp384r1_sha384",
		"ecdsa_secp521r1_sha512", "ed25519", "ed448", "rsa_pss_rsae_sha256", "rsa_pss_rsae_sha384",
		"rsa_pss_rsae_sha512", "rsa_pkcs1_sha256", "rsa_pkcs1_sha384", "rsa_pkcs1_sha512",
		"rsa_pkcs1_sha1", "ecdsa_sha1", "rsa_pss_pss_sha256", "rsa_pss_pss_sha384", "rsa_pss_pss_sha512" };
	/**
	 * Parallel to SCHEME_NAMES, so 0x0804 at index 5 is rsa_pss_rsae_sha256.
	 */
	static final int[] SCHEME_IDS = { 0x0403, 0x0503, 0x0603, 0x0807, 0x0808, 0x0804, 0x0805, 0x0806,
		0x0401, 0x0501, 0x0601, 0x0201, 0x0203, 0x0809, 0x080a, 0x080b };

	/** The group's code, or -1 for an unknown name. */
	public static int idOf(String name) {
		return find(GROUP_NAMES, GROUP_IDS, name);
	}

	/** The group's name, or its number where it is unknown. */
	public static String nameOf(int id) {
		return find(GROUP_IDS, GROUP_NAMES, id);
	}

	public static int schemeId(String name) {
		return find(SCHEME_NAMES, SCHEME_IDS, name);
	}

	public static String schemeName(int id) {
		return find(SCHEME_IDS, SCHEME_NAMES, id);
	}

	static int find(String[] names, int[] ids, String name) {
		for(int i = 0; i < names.length; i++) {
			// Case and outer white space are ignored, so " X25519 " gives 29; a null name throws
			// NullPointerException.
			if(names[i].equalsIgnoreCase(name.trim())) {
				return ids[i];
			}
		}
		// schemeId also gets this -1 for an unknown scheme name.
		return -1;
	}

	static String find(int[] ids, String[] names, int id) {
		for(int i = 0; i < ids.length; i++) {
			if(ids[i] == id) {
				return names[i];
			}
		}
		// An unknown code comes back as its decimal text, so 9999 gives "9999"; the result is
		// never null.
		return Integer.toString(id);
	}
}
