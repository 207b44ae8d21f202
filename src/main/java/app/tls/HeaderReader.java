/*
 * Parses and writes an AlgorithmIdentifier with the AbstractParser machinery. The outer tag is
 * fixed to SEQUENCE (48) and the algorithm's tag to OID (6).
 */
package app.tls;

/** An AlgorithmIdentifier: the algorithm's OID and its optional parameters. */
public class HeaderReader extends AbstractParser {

	public StringValue algorithm = new StringValue();
	/** The same holder as algorithm. */
	public final StringValue identifier = algorithm;
	/** The parameters; hasContent is false where there are none. */
	public StringValue value = new StringValue();

	public HeaderReader() {
		tag = 48;
		algorithm.tag = 6;
	}

	@Override
	public int parse(byte[] data, int position) {
		int pos = algorithm.read(data, position);
		// Parameters are read only when bytes remain before end, so an identifier with no
		// parameters leaves value empty.
		if (pos < end)
			pos = value.read(data, pos);
		return parseNested(data, pos);
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		BinaryWriter content = new BinaryWriter();
		algorithm.writeTo(content);
		// Absent parameters are left out rather than written as NULL.
		if (value.hasContent)
			value.writeTo(content);
		content.tag = tag;
		writer.write(content.toByteArray());
	}
}
