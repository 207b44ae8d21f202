package app.tls;

/**
 * Base of the keyed MAC engines (HMAC, RFC 2104). {@code kPad} is the key padded with zeros to
 * {@code blockLen} bytes; the digest is the one of {@code digestLen} bytes (MD5, SHA-1, SHA-2).
 * The message goes through {@link #update} into {@code buffer}, the inner hash, keyed here.
 */
public class MacBase {

	public byte[] kPad;
	public int blockLen;
	public int digestLen;
	public Digest buffer;
	public boolean initialised;
	public boolean ready;

	/** The three further sizes (8 at the one caller) are not used by HMAC. */
	public MacBase(byte[] kPad, int wordLen, int lengthLen, int blockLen, int digestLen, int counterLen) {
		this.kPad = kPad;
		this.blockLen = blockLen;
		this.digestLen = digestLen;
		buffer = new DigestBase(digestLen == 16 ? Digest.MD5_NAME : digestLen == 20 ? "SHA-1" : "SHA-" + digestLen * 8);
		buffer.update(MacUtil.pad(kPad, blockLen, 0x36), 0, blockLen);
	}

	public void update(byte[] data, int offset, int length) {
		buffer.update(data, offset, length);
	}

	public void doFinal() {
	}
}
