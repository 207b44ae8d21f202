/*
 * Writes a constructed element under tag (48 for SEQUENCE by default) holding each item's own
 * encoding in list order. Every item must be an AbstractParser, or the cast fails.
 */
package app.tls;

import java.util.Vector;

/** A SEQUENCE OF AbstractParser elements (a SET OF where tag says so). */
public class ContentList extends AbstractParser {

	public Vector items = new Vector();

	public ContentList() {
		tag = 48;
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.writeHeader(tag);
		for (int i = 0; i < items.size(); i++)
			((AbstractParser) items.get(i)).writeTo(writer);
		writer.endTagged();
	}
}
