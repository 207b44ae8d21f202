/*
 * Reads and writes the signed part of a certificate field by field. read keeps a copy of the whole
 * element's bytes in data when it has content. parse reads version, serial, algorithm, issuer, the
 * validity SEQUENCE, subject and key info, and reads the [3] extensions only if bytes remain
 * before end. writeTo encodes the same fields in the same order into a fresh BinaryWriter and
 * gives it this element's tag.
 */
package app.tls;

/**
 * The signed part of a certificate (TBSCertificate), with the DER it was read from. Where a
 * container holds a whole certificate, data and getEncoded give that certificate's DER.
 */
public class SignerInfo extends AbstractParser {

	public byte[] data;
	public ProtocolVersionValue version = new TaggedVersionValue();
	public AbstractParser serial = new AbstractParser();
	/** The signature algorithm; the certificate writes the same one after this part. */
	public HeaderReader signature = new HeaderReader();
	public DistinguishedName issuer = new DistinguishedName();
	/** The validity times: UTCTime or GeneralizedTime elements. */
	public AbstractParser notBefore = new AbstractParser();
	public AbstractParser notAfter = new AbstractParser();
	public DistinguishedName subject = new DistinguishedName();
	public KeyInfoReader keyInfo = new KeyInfoReader();
	/** The extensions: [3] holding the SEQUENCE of AttributeEntry, written where it has content. */
	public AbstractParser attributes = new AbstractParser();

	public SignerInfo() {
		tag = 48;
		serial.tag = 2;
		attributes.tag = 0xA3;
		// a NULL parameter, which type-4 signatures leave out
		signature.value.tag = 5;
		signature.value.value = new byte[0];
		signature.value.hasContent = true;
	}

	@Override
	public int read(byte[] bytes, int position) {
		int next = super.read(bytes, position);
		if (hasContent)
			data = ByteUtil.copyOfRange(bytes, position, next - position);
		return next;
	}

	@Override
	public int parse(byte[] bytes, int position) {
		// Drops the constructor's NULL parameter before reading. writeAlgorithm writes a parameter
		// only where hasContent is set, so the NULL is not added back to a read certificate unless
		// the read sets the flag again.
		signature.value.hasContent = false;
		// Each read returns the position after its element, so the nested calls read version,
		// serial, algorithm and issuer one after another.
		int pos = issuer.read(bytes, signature.read(bytes, serial.read(bytes, version.read(bytes, position))));
		AbstractParser validity = new AbstractParser();
		validity.tag = 48;
		pos = validity.read(bytes, pos);
		// The two times are read from the validity element's own content starting at 0, so they do
		// not move pos.
		notAfter.read(validity.value, notBefore.read(validity.value, 0));
		pos = keyInfo.read(bytes, subject.read(bytes, pos));
		// The extensions are optional: when subject and key info reach end, attributes is left
		// unread.
		if (pos < end)
			pos = attributes.read(bytes, pos);
		return parseNested(bytes, pos);
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		BinaryWriter content = new BinaryWriter();
		version.writeTo(content);
		serial.writeTo(content);
		writeAlgorithm(signature, content);
		issuer.writeTo(content);
		// Validity is not kept as read but rebuilt as a SEQUENCE around the two times.
		content.beginSequence();
		notBefore.writeTo(content);
		notAfter.writeTo(content);
		content.endSequence();
		subject.writeTo(content);
		keyInfo.writeTo(content);
		// Extensions are written only where attributes has content, so a part read without them is
		// written without them.
		if (attributes.hasContent)
			attributes.writeTo(content);
		content.tag = tag;
		writer.write(content.toByteArray());
	}

	/** Writes an AlgorithmIdentifier from its dotted OID and its parameter where it has one. */
	public static void writeAlgorithm(HeaderReader algorithm, BinaryWriter writer) {
		writer.beginSequence();
		// Only the dotted OID text is given; the writer encodes it.
		writer.writeOid(algorithm.algorithm.oid);
		if (algorithm.value.hasContent)
			algorithm.value.writeTo(writer);
		writer.endSequence();
	}

	/**
	 * Same array as getSignedBytes: null before a read, otherwise the DER read last.
	 */
	public byte[] getEncoded() {
		return data;
	}

	/** The signed bytes: the DER of this part. */
	public byte[] getSignedBytes() {
		return data;
	}
}
