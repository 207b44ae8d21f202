/*
 * Tags the AbstractParser as OCTET STRING (4), optionally seeding its value.
 */
package app.tls;

/** An OCTET STRING. */
public class IntValueParser extends AbstractParser {

	public IntValueParser() {
		tag = 4;
	}

	public IntValueParser(byte[] content) {
		this();
		value = content;
	}
}
