/*
 * Pairs a tag with content octets and hands both to BinaryWriter.writeField when written.
 */
package app.tls;

/** A primitive member of a DER structure given by its content octets: an INTEGER, OCTET STRING, ... */
public class DataField {

	public byte[] data;
	public int tag;

	public DataField(int tag) {
		this.tag = tag;
	}

	public void writeTo(BinaryWriter writer) {
		writer.writeField(data, tag);
	}
}
