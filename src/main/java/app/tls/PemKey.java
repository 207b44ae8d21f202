/*
 * Turns the text into bytes with ISO-8859-1, one byte per character, and loads them the way RawKey
 * does.
 */
package app.tls;

import java.nio.charset.StandardCharsets;

/** The certificates of a whole armoured text. */
public class PemKey extends RawKey {

	public void load(String text) {
		load(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
