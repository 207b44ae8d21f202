/*
 * A SET, tag 49, of attribute entries, read one after another.
 */
package app.tls;

import java.util.Vector;

/** A RelativeDistinguishedName: the SET of a name's attributes at one level. */
public class RelativeDn extends ContentList {

	public final Vector entries = items;

	public RelativeDn() {
		tag = 49;
	}

	/** The element type of the list. */
	protected AbstractParser newEntry() {
		// A subclass can override this to read another element type.
		return new AttributeEntry();
	}

	@Override
	public int parse(byte[] data, int position) {
		int pos = position;
		// Reads entries until end, the content limit from the base class, or until an entry comes
		// back without content.
		while (pos < end) {
			AbstractParser entry = newEntry();
			pos = entry.read(data, pos);
			if (!entry.hasContent)
				break;
			entries.add(entry);
		}
		// The position after the last entry read goes on to parseNested.
		return parseNested(data, pos);
	}
}
