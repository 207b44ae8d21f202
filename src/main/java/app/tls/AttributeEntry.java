/*
 * Reads and writes a SEQUENCE of a type, an optional flag and a value. parse reads the three
 * elements in order from the content start, and writeTo rebuilds the SEQUENCE from the type's
 * dotted text. The constructor fixes the expected tags: SEQUENCE, OBJECT IDENTIFIER, BOOLEAN and
 * OCTET STRING.
 */
package app.tls;

/**
 * A SEQUENCE of an OBJECT IDENTIFIER, an optional BOOLEAN and a value: an attribute of a name
 * (type and string value) or a certificate extension (id, critical flag, OCTET STRING).
 */
public class AttributeEntry extends AbstractParser {

	/** The type; written from its dotted text. */
	public StringValue type = new StringValue();
	/** An extension's critical flag, written where it has content. */
	public AbstractParser critical = new AbstractParser();
	/** The value: an extension's OCTET STRING, or a string element whose tag is its string type. */
	public AbstractParser value = new AbstractParser();

	public AttributeEntry() {
		tag = 48;
		type.tag = 6;
		critical.tag = 1;
		value.tag = 4;
	}

	@Override
	public int parse(byte[] data, int position) {
		int pos = type.read(data, position);
		// Comparing against end keeps the read inside this SEQUENCE. The BOOLEAN counts only if it
		// is present with tag 1; otherwise read returns pos unchanged.
		if (pos < end)
			pos = critical.read(data, pos);
		// reading takes any string type
		value.tag = -1;
		// The value keeps the tag it was found with, so writeTo writes it back under its original
		// string type.
		return parseNested(data, value.read(data, pos));
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		BinaryWriter content = new BinaryWriter();
		content.writeOid(type.oid);
		if (critical.hasContent)
			critical.writeTo(content);
		value.writeTo(content);
		// A non-zero tag on the inner writer makes toByteArray wrap the content in a header with
		// that tag and its length.
		content.tag = tag;
		writer.write(content.toByteArray());
	}
}
