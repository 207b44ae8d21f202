/*
 * Encodes EC key algorithm parameters as the bare curve OID, with no sequence around it.
 */
package app.tls;

/** EC key parameters in a PrivateKeyInfo: the named curve's OID. */
public class FormatInfo extends AlgorithmParams {

	public String curveOid;

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.writeOid(curveOid);
	}
}
