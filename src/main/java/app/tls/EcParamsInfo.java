/*
 * Wraps a raw point and its curve id, passing both unchanged to EcKey.
 */
package app.tls;

/** The public raw key of an OID-only curve, as a certificate chain gives it. */
public class EcParamsInfo extends EcKey {

	public EcParamsInfo(byte[] point, CurveId curve) {
		super(point, curve);
	}
}
