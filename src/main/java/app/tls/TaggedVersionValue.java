/*
 * Wraps a ProtocolVersionValue in the context tag [0]. parse reads the inner number from the [0]
 * content and copies its value up. writeTo puts the plain number between writeHeader and
 * endTagged.
 */
package app.tls;

/** A version number in an EXPLICIT [0] tag, as a certificate carries it. */
public class TaggedVersionValue extends ProtocolVersionValue {

	public TaggedVersionValue() {
		tag = 0xA0;
	}

	@Override
	public int parse(byte[] data, int position) {
		ProtocolVersionValue number = new ProtocolVersionValue();
		number.read(data, position);
		value = number.value;
		// Returns end, skipping the whole [0] content whatever the inner read consumed.
		return end;
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.writeHeader(tag);
		super.writeTo(writer);
		writer.endTagged();
	}
}
