/*
 * Writes an EncryptedContentInfo through a BinaryWriter, emitting the fields in declaration order
 * inside one sequence.
 */
package app.tls;

/** An EncryptedContentInfo: SEQUENCE { contentType OID, algorithm, [0] IMPLICIT encrypted content }. */
public class EncryptedPart {

	public OidField contentType = new OidField();
	public AlgorithmNode algorithm = new AlgorithmNode();
	/**
	 * Tag 0x80 makes the payload a context-specific [0] primitive field.
	 */
	public DataField payload = new DataField(0x80);

	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		contentType.writeTo(writer);
		algorithm.writeTo(writer);
		payload.writeTo(writer);
		writer.endSequence();
	}
}
