package app.tls;

/**
 * An X.509 certificate: its signed part, the signature algorithm and the signature. The same
 * parts go by the other names the callers use.
 */
public class SignedMessage extends AbstractParser {

	public final SignerInfo structure = new SignerInfo();
	public final SignerInfo info = structure;
	public final SignerInfo signerInfo = structure;
	/** The signature algorithm, one object with the signed part's copy. */
	public final HeaderReader headerReader = structure.signature;
	public final HeaderReader digestInfo = headerReader;
	/** The signature BIT STRING's content, its unused-bits byte first. */
	public final ValueReader content = new ValueReader();

	public SignedMessage() {
		tag = 48;
	}

	public void setData(byte[] der) {
		load(der);
	}

	@Override
	public int parse(byte[] data, int position) {
		return parseNested(data, content.read(data, headerReader.read(data, structure.read(data, position))));
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		BinaryWriter certificate = new BinaryWriter();
		certificate.write(structure.encode());
		SignerInfo.writeAlgorithm(headerReader, certificate);
		content.writeTo(certificate);
		certificate.tag = tag;
		writer.write(certificate.toByteArray());
	}

	public byte[] encoded() {
		return encode();
	}
}
