/*
 * Forwards reset and update to a JDK MessageDigest; digestBits comes from its length, so SHA-256's
 * 32 bytes give 256.
 */
package app.tls;

import java.security.MessageDigest;

/** A digest over the JDK's MessageDigest of the given name. */
public class DigestBase extends Digest {

	public MessageDigest md;

	public DigestBase(String name) {
		try {
			md = MessageDigest.getInstance(name);
		}
		catch (Exception e) {
			throw new IllegalInput(TlsException.describe(e));
		}
		digestBits = md.getDigestLength() * 8;
	}

	@Override
	public void reset() {
		md.reset();
	}

	@Override
	public void update(byte[] buffer, int offset, int length) {
		md.update(buffer, offset, length);
	}

	@Override
	public byte[] doFinal() {
		// MessageDigest.digest also resets it, so the next update begins a new message.
		digest = md.digest();
		return digest;
	}
}
