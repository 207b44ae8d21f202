/*
 * Wraps a single KeyEntry slot: reset swaps in a fresh entry, and isEmpty and keyType both test
 * whether the slot's key is null.
 */
package app.tls;

/** A slot that holds one key for ArchiveCoder, with its key type. */
public class ByteQueue {

	public KeyEntry entry = new KeyEntry();

	public void reset() {
		entry = new KeyEntry();
	}

	public boolean isEmpty() {
		return entry.key == null;
	}

	/** The key type of the held key, -1 when there is none. */
	public int keyType() {
		return entry.key == null ? -1 : entry.key.curveId;
	}
}
