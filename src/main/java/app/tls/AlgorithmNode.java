/*
 * Writes its OID and then its parameters inside one SEQUENCE; when the parameters' flag is
 * cleared, the SEQUENCE holds the OID alone.
 */
package app.tls;

/** An AlgorithmIdentifier member: SEQUENCE { algorithm OID, parameters }. */
public class AlgorithmNode {

	public OidField type = new OidField();
	public AlgorithmParams value = new AlgorithmParams();

	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		type.writeTo(writer);
		value.writeTo(writer);
		writer.endSequence();
	}
}
