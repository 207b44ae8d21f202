/*
 * Wraps one int curve code as an object with a mutable field.
 */
package app.tls;

/** A curve by its code (see {@link CertificateInfo}). */
public class CurveId {

	public int code;

	public CurveId(int code) {
		this.code = code;
	}
}
