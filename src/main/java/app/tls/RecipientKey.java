/*
 * Writes only the certificate bytes, as an OCTET STRING with tag 4.
 */
package app.tls;

/** A certificate in a certificate bag: its DER in an OCTET STRING. */
public class RecipientKey extends AlgorithmParams {

	public byte[] certificate;

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.writeField(certificate, 4);
	}
}
