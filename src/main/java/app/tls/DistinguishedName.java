/*
 * Reuses RelativeDn with tag 48 for SEQUENCE, and reads each entry as a RelativeDn. rdns aliases
 * the inherited entries, and parse defers to load.
 */
package app.tls;

import java.util.Vector;

/** A Name: the SEQUENCE of its RelativeDn levels. */
public class DistinguishedName extends RelativeDn {

	public final Vector rdns = entries;

	public DistinguishedName() {
		tag = 48;
	}

	@Override
	protected AbstractParser newEntry() {
		return new RelativeDn();
	}

	/** Reads the name from its whole element. */
	public void parse(byte[] element) {
		load(element);
	}
}
