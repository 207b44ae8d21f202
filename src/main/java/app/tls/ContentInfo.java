/*
 * Encodes either form from one object, chosen by whether the inherited type value is set. The bag
 * form relies on Attribute's encoding and adds recipients through writeMore. The key form is
 * written here field by field, with extensions appended as raw bytes.
 */
package app.tls;

/**
 * With a type, a bag of a key container: SEQUENCE { type OID, [0] content, attributes SET OPTIONAL }.
 * Without, a private key (PKCS#8 PrivateKeyInfo): SEQUENCE { version, algorithm, key OCTET STRING,
 * extensions }; the key is body, which holds an encoded structure where constructed is set, and
 * otherwise the octets of an inner OCTET STRING.
 */
public class ContentInfo extends Attribute {

	public final NodeHolder content = values;
	public NodeList recipients = new NodeList();
	public NumberField version = new NumberField();
	public AlgorithmNode algorithm = new AlgorithmNode();
	public DataField body = new DataField(4);
	public OptionFlag constructed = new OptionFlag();
	/** Encoded elements written after the key (the [1] public key). */
	public byte[] extensions;

	@Override
	public void writeTo(BinaryWriter writer) {
		if (type.value != null) {
			super.writeTo(writer);
			return;
		}
		writer.beginSequence();
		version.writeTo(writer);
		algorithm.writeTo(writer);
		// With constructed clear, the key is wrapped twice: an outer OCTET STRING header, then
		// body's own OCTET STRING, so the key octets sit one level deeper.
		if (constructed.flag)
			body.writeTo(writer);
		else {
			writer.writeHeader(4);
			body.writeTo(writer);
			writer.endTagged();
		}
		if (extensions != null)
			writer.write(extensions);
		writer.endSequence();
	}

	@Override
	protected void writeMore(BinaryWriter writer) {
		// An empty recipients list writes nothing, so the element is then absent from the
		// encoding.
		if (recipients.items.size() > 0)
			recipients.writeTo(writer);
	}
}
