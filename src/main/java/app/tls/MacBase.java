/*
 * Wraps a CompressionEncoder keyed for HMAC and feeds message bytes into it; the tag is finished
 * through the hmac field.
 */
package app.tls;

/**
 * Base of the keyed MAC engines: HMAC (RFC 2104) over the digest of {@code digestLen} bytes (MD5,
 * SHA-1, SHA-2), the JDK's Mac. It is keyed with {@code kPad}, the key padded with zeros to the
 * block, which HMAC takes as it takes the key. The message goes through {@link #update} into {@code hmac}.
 */
public class MacBase {

	public Digest hmac;
	public boolean initialised;
	public boolean ready;

	/** The sizes besides {@code digestLen} are not used by HMAC. */
	public MacBase(byte[] kPad, int wordLen, int lengthLen, int blockLen, int digestLen, int counterLen) {
		// The digest length picks the algorithm: 16 gives HmacMD5, 20 gives HmacSHA1, and any
		// other length gives eight bits per byte, so 32 gives HmacSHA256 and 64 gives HmacSHA512.
		CompressionEncoder mac = new CompressionEncoder("Hmac" + (digestLen == 16 ? "MD5" : digestLen == 20 ? "SHA1" : "SHA" + digestLen * 8));
		mac.setKey(kPad);
		// The engine is stored under the Digest type, so it is finished through Digest.doFinal.
		hmac = mac;
	}

	public void update(byte[] data, int offset, int length) {
		hmac.update(data, offset, length);
	}

	public void doFinal() {
	}
}
