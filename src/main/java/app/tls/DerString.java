/*
 * Holds the raw content of a time element and, on decode, hands its text and tag to
 * CryptoUtils.parseDate.
 */
package app.tls;

import java.nio.charset.StandardCharsets;

/** An ASN.1 time, UTCTime (23) or GeneralizedTime (24), read as a Date. */
public class DerString extends AbstractParser {

	public DerString() {
	}

	/** The content of a time element; its length tells the two kinds apart. */
	public DerString(byte[] content) {
		value = content;
		// UTCTime content is 13 characters and GeneralizedTime content is 15, so a length above 13
		// marks tag 24.
		tag = content.length > 13 ? 24 : 23;
	}

	/** Reads the whole element. */
	public void parse(byte[] element) {
		read(element, 0);
	}

	public Object decode() {
		return CryptoUtils.parseDate(tag, new String(value, StandardCharsets.ISO_8859_1));
	}
}
