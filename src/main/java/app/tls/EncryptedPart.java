package app.tls;

/** An EncryptedContentInfo: SEQUENCE { contentType OID, algorithm, [0] IMPLICIT encrypted content }. */
public class EncryptedPart {

	public OidField type = new OidField();
	public AlgorithmNode value = new AlgorithmNode();
	public DataField payload = new DataField(0x80);

	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		type.writeTo(writer);
		value.writeTo(writer);
		payload.writeTo(writer);
		writer.endSequence();
	}
}
