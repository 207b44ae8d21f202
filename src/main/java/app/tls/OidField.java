/*
 * Holds dotted OID text and writes it through BinaryWriter.writeOid.
 */
package app.tls;

/** An OBJECT IDENTIFIER member of a DER structure, in dotted text. */
public class OidField {

	public String value;

	public void writeTo(BinaryWriter writer) {
		writer.writeOid(value);
	}
}
