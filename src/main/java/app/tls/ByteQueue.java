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

	/** True while the slot holds no key (the same as isEmpty). */
	public boolean hasPending() {
		return isEmpty();
	}

	/** The key type of the held key, -1 when there is none. */
	public int takeId() {
		return entry.key == null ? -1 : entry.key.curveId;
	}
}
