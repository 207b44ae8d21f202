/*
 * Encodes an encrypted private key by nesting its two fields in one SEQUENCE.
 */
package app.tls;

/** An encrypted private key (EncryptedPrivateKeyInfo): SEQUENCE { algorithm, data OCTET STRING }. */
public class WrappedContent extends AbstractParser {

	public AlgorithmNode algorithm = new AlgorithmNode();
	public DataField encryptedData = new DataField(4);

	@Override
	public void writeTo(BinaryWriter writer) {
		// The field order here fixes the encoding: algorithm first, then the OCTET STRING, with
		// the sequence left open until both are written.
		writer.beginSequence();
		algorithm.writeTo(writer);
		encryptedData.writeTo(writer);
		writer.endSequence();
	}
}
