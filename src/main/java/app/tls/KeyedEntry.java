/*
 * A single public field holds the object by which entries are ordered.
 */
package app.tls;

/** An entry sorted by its key; the key is the certificate entry that orders the list. */
public class KeyedEntry {

	public Object key;
}
