/*
 * Collects what was read: the entries in a raw Vector, empty text, a buffer, and a position that
 * starts at -1.
 */
package app.tls;

import java.util.Vector;

/** What parseInto found: one ResultEntry per key, certificate or container read. */
public class ParseResult {

	public Vector entries = new Vector();
	public String text = "";
	public ByteAccumulator buffer = new ByteAccumulator();
	public int position = -1;
}
