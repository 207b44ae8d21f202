/*
 * Collects dotted object identifiers as string constants, grouped by use: public-key algorithms,
 * signature algorithms, PKCS#12 password-based encryption, content types, bags and attributes.
 * Alias pairs such as ALG_RSA and OID_RSA hold the same string as the constant they point to, so
 * comparing against any of the names gives the same result.
 */
package app.tls;

/** Object identifiers; one value under each name the code uses for it. */
public final class AttributeOids {

	// public-key algorithms
	public static final String RSA_OID = "1.2.840.113549.1.1.1";
	public static final String DSA_OID = "1.2.840.10040.4.1";
	public static final String EC_OID = "1.2.840.10045.2.1";
	/**
	 * X25519 and X448 are the key-agreement curves, and Ed25519 and Ed448 the signature curves.
	 */
	public static final String X25519_OID = "1.3.101.110";
	public static final String X448_OID = "1.3.101.111";
	public static final String ED25519_OID = "1.3.101.112";
	public static final String ED448_OID = "1.3.101.113";

	public static final String ALG_RSA = RSA_OID, OID_RSA = RSA_OID;
	public static final String ALG_DSA = DSA_OID, OID_DSA = DSA_OID;
	public static final String ALG_EC = EC_OID, OID_EC = EC_OID;

	// signature algorithms: RSA with MD2, MD5, SHA-1 (two OIDs), SHA-256, SHA-384, SHA-512, SHA-224
	public static final String MD2_WITH_RSA = "1.2.840.113549.1.1.2";
	public static final String MD5_WITH_RSA = "1.2.840.113549.1.1.4";
	public static final String SHA1_WITH_RSA = "1.2.840.113549.1.1.5";
	/**
	 * Both this and SHA1_WITH_RSA denote SHA-1 with RSA, so a comparison against only one of them
	 * misses the other.
	 */
	public static final String SHA1_WITH_RSA_OIW = "1.3.14.3.2.29";
	public static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
	public static final String SHA384_WITH_RSA = "1.2.840.113549.1.1.12";
	public static final String SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
	public static final String SHA224_WITH_RSA = "1.2.840.113549.1.1.14";
	// DSA with SHA-1; ECDSA with SHA-256, SHA-384, SHA-512
	public static final String SHA1_WITH_DSA = "1.2.840.10040.4.3";
	public static final String SHA256_WITH_ECDSA = "1.2.840.10045.4.3.2";
	public static final String SHA384_WITH_ECDSA = "1.2.840.10045.4.3.3";
	public static final String SHA512_WITH_ECDSA = "1.2.840.10045.4.3.4";

	// password-based encryption (PKCS#12): SHA-1 with RC4-128, RC4-40, 3-key 3DES, 2-key 3DES, RC2-128, RC2-40
	public static final String RC4_128_OID = "1.2.840.113549.1.12.1.1";
	public static final String RC4_40_OID = "1.2.840.113549.1.12.1.2";
	public static final String TRIPLE_DES_OID = "1.2.840.113549.1.12.1.3";
	public static final String TRIPLE_DES_2KEY_OID = "1.2.840.113549.1.12.1.4";
	public static final String RC2_128_OID = "1.2.840.113549.1.12.1.5";
	public static final String RC2_40_OID = "1.2.840.113549.1.12.1.6";
	/**
	 * The SHA-1 digest itself, not a cipher, even though it sits with the password-based
	 * encryption entries.
	 */
	public static final String SHA1_OID = "1.3.14.3.2.26";

	// content types, bags and attributes
	public static final String DATA_OID = "1.2.840.113549.1.7.1";
	/**
	 * PKCS#7 content types for plain data and for encrypted data.
	 */
	public static final String ENCRYPTED_DATA_OID = "1.2.840.113549.1.7.6";
	/**
	 * PKCS#12 bag types: a password-shrouded key and a certificate.
	 */
	public static final String SHROUDED_KEY_BAG_OID = "1.2.840.113549.1.12.10.1.2";
	public static final String CERT_BAG_OID = "1.2.840.113549.1.12.10.1.3";
	/**
	 * The certificate type held inside a certificate bag: an X.509 certificate.
	 */
	public static final String X509_CERTIFICATE_OID = "1.2.840.113549.1.9.22.1";
	/**
	 * PKCS#9 bag attributes: the friendly name and the local key id.
	 */
	public static final String FRIENDLY_NAME_OID = "1.2.840.113549.1.9.20";
	public static final String LOCAL_KEY_ID_OID = "1.2.840.113549.1.9.21";
	/**
	 * Name attributes: the PKCS#9 e-mail address and unstructured name, and the domain component.
	 */
	public static final String EMAIL_OID = "1.2.840.113549.1.9.1";
	public static final String UNSTRUCTURED_NAME_OID = "1.2.840.113549.1.9.2";
	public static final String DOMAIN_COMPONENT_OID = "0.9.2342.19200300.100.1.25";
	public static final String URI_OID = "1.3.6.1.4.1.250.1.57";
}
