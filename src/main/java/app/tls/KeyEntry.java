/*
 * Holds one key slot in two forms, as numbers and as DER.
 */
package app.tls;

/**
 * A key slot: the key of a {@link ByteQueue}, or the key a {@link NativeCoder} imported, as the
 * numbers of a CertificateInfo ({@code key}, null when empty) and as DER ({@code bytes}).
 */
public class KeyEntry {

	public CertificateInfo key;
	public byte[] bytes;

	public boolean hasData() {
		// Tests only bytes, not key.
		return bytes != null && bytes.length > 0;
	}

	/** Takes the key of {@code info}; its private part only when asked. A keyless info empties the slot. */
	public void fill(CertificateInfo info, boolean privatePart) {
		// A new CertificateInfo is made on each fill, so the slot never holds info itself; bytes
		// is not touched here.
		key = NativeCoder.hasKey(info) ? new CertificateInfo() : null;
		if (key != null) {
			key.copyFrom(info, privatePart);
		}
	}
}
