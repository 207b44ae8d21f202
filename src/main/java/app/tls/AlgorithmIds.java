/*
 * Looks up curve codes by name through CertificateInfo.
 */
package app.tls;

public class AlgorithmIds {

	/** The curve code of a curve name (see {@link CertificateInfo}), -1 if unknown. */
	public static int fromName(String name) {
		return CertificateInfo.curveIdOf(name);
	}
}
