/*
 * After the header is read, parse notes whether the tag is 6 and, for an OID, turns the encoded
 * element into dotted text through BinaryWriter.asText. Returning end stops any further parsing of
 * the content.
 */
package app.tls;

/** An element kept with its text where it is an OBJECT IDENTIFIER. */
public class StringValue extends AbstractParser {

	/** The dotted OID text. */
	public String oid = "";
	/** Whether the element is an OBJECT IDENTIFIER. */
	public boolean textual;

	@Override
	public int parse(byte[] data, int position) {
		textual = tag == 6;
		if (textual)
			oid = new BinaryWriter(encode()).asText();
		return end;
	}
}
