package app.tls;

/** OIDs of signature and key algorithms that CryptoUtils.describeCode names. */
public class AlgorithmNames {

	public static final String ALG_A = "1.2.840.113549.1.1.5";
	public static final String ALG_B = "1.2.840.113549.1.1.11";
	public static final String ALG_C = "1.2.840.113549.1.1.12";
	public static final String ALG_D = "1.2.840.113549.1.1.13";
	public static final String ALG_E = "1.2.840.10040.4.3";
	public static final String ALG_F = "1.2.840.10045.4.1";
	public static final String ALG_G = "1.2.840.10045.4.3.2";
	public static final String ALG_H = "1.2.840.10045.4.3.3";
	public static final String ALG_I = "1.2.840.10045.4.3.4";
	public static final String ALG_J = "1.2.840.113549.1.1.1";
	public static final String ALG_K = "1.2.840.113549.1.1.4";
}
