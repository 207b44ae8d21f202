/*
 * Reads and writes a certificate SEQUENCE made of the signed part (SignerInfo), the signature
 * algorithm and the signature bits. parse reads the three in order, each from the end of the one
 * before. writeTo encodes the signed part, writes the algorithm through SignerInfo.writeAlgorithm,
 * adds the signature and gives the result this element's tag.
 */
package app.tls;

/** An X.509 certificate: its signed part, the signature algorithm and the signature. */
public class SignedMessage extends AbstractParser {

	public final SignerInfo structure = new SignerInfo();
	/** The signature algorithm, one object with the signed part's copy. */
	public final HeaderReader signatureAlgorithm = structure.signature;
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
		// signatureAlgorithm is the same object as structure.signature, so reading the outer
		// algorithm overwrites the one read inside the signed part.
		return parseNested(data, content.read(data, signatureAlgorithm.read(data, structure.read(data, position))));
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		BinaryWriter certificate = new BinaryWriter();
		certificate.write(structure.encode());
		SignerInfo.writeAlgorithm(signatureAlgorithm, certificate);
		content.writeTo(certificate);
		certificate.tag = tag;
		writer.write(certificate.toByteArray());
	}

	public byte[] encoded() {
		return encode();
	}
}
