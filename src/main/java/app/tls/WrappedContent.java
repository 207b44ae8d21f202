package app.tls;

/** An encrypted private key (EncryptedPrivateKeyInfo): SEQUENCE { algorithm, data OCTET STRING }. */
public class WrappedContent extends AbstractParser {

	public AlgorithmNode header = new AlgorithmNode();
	public DataField body = new DataField(4);

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		header.writeTo(writer);
		body.writeTo(writer);
		writer.endSequence();
	}
}
