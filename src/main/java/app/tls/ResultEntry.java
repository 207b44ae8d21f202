/*
 * One field for each kind of item parsed; the fields of the other kinds stay null.
 */
package app.tls;

/** One thing parseInto read; the field of its kind is set. */
public class ResultEntry {

	public RawKey rawKey;
	public KeyContainer container;
	public KeyDescriptor keyDescriptor;
	public PemKey pemKey;
	public KeyStoreEntry keyStore;
	public EncryptedKey encryptedKey;
}
