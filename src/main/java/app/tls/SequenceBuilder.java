/*
 * A RelativeDn preset to tag 48 (SEQUENCE). items is the same Vector object as entries, so size,
 * get and build all see one list.
 */
package app.tls;

import java.util.Vector;

/** A certificate's extensions: the SEQUENCE of AttributeEntry. */
public class SequenceBuilder extends RelativeDn {

	public final Vector items = entries;

	public SequenceBuilder() {
		tag = 48;
	}

	public byte[] build() {
		return encode();
	}

	public int size() {
		return entries.size();
	}

	public Object get(int index) {
		return entries.get(index);
	}
}
