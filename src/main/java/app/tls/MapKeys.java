/*
 * Wraps a Hashtable's key enumeration in a KeyCursor for walking its keys.
 */
package app.tls;

import java.util.Hashtable;

/** Cursors over the keys of a table. */
public class MapKeys {

	public static KeyCursor iterate(Hashtable table) {
		return new KeyCursor(table.keys());
	}
}
