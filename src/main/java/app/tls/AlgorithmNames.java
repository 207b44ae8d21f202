/*
 * Holds dotted OID strings for RSA, DSA and ECDSA signatures with several digests, and for RSA
 * encryption. Several of these values also appear under the same names in AttributeOids.
 */
package app.tls;

/** OIDs of signature and key algorithms that CryptoUtils.describeCode names. */
public class AlgorithmNames {

	public static final String SHA1_WITH_RSA = "1.2.840.113549.1.1.5";
	public static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
	public static final String SHA384_WITH_RSA = "1.2.840.113549.1.1.12";
	public static final String SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
	public static final String SHA1_WITH_DSA = "1.2.840.10040.4.3";
	public static final String SHA1_WITH_ECDSA = "1.2.840.10045.4.1";
	public static final String SHA256_WITH_ECDSA = "1.2.840.10045.4.3.2";
	public static final String SHA384_WITH_ECDSA = "1.2.840.10045.4.3.3";
	public static final String SHA512_WITH_ECDSA = "1.2.840.10045.4.3.4";
	/**
	 * This is a key algorithm rather than a signature; it equals AttributeOids.RSA_OID.
	 */
	public static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
	public static final String MD5_WITH_RSA = "1.2.840.113549.1.1.4";
}
