/*
 * Wraps an Enumeration as a cursor.
 */
package app.tls;

import java.util.Enumeration;

/** Walks the keys of a table: next() moves to the following key, which current then holds. */
public class KeyCursor {

	public Object current;
	private Enumeration keys;

	public KeyCursor(Enumeration keys) {
		this.keys = keys;
	}

	public boolean next() {
		// After the last key, current is null and next returns false, and later calls keep doing
		// so.
		current = keys.hasMoreElements() ? keys.nextElement() : null;
		return current != null;
	}
}
