/*
 * Adapts a JDK Mac to the Digest contract: reset, update and doFinal pass straight to the Mac, and
 * digestBits is the MAC length in bits, so HmacSHA256's 32 bytes give 256. The constructor keys
 * the Mac once, so it is usable before setKey is called.
 */
package app.tls;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A keyed MAC engine over the JDK's Mac of the given name; it is also a Digest. */
public class CompressionEncoder extends Digest {

	public Mac mac;

	public CompressionEncoder(String name) {
		try {
			mac = Mac.getInstance(name);
		}
		catch (Exception e) {
			throw new IllegalInput(TlsException.describe(e));
		}
		digestBits = mac.getMacLength() * 8;
		// HMAC pads the key with zeros, so one zero byte keys it as the empty key does
		setKey(new byte[1]);
	}

	public void setKey(byte[] key) {
		try {
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		}
		catch (Exception e) {
			throw new IllegalInput(TlsException.describe(e));
		}
	}

	@Override
	public void reset() {
		mac.reset();
	}

	@Override
	public void update(byte[] buffer, int offset, int length) {
		mac.update(buffer, offset, length);
	}

	@Override
	public byte[] doFinal() {
		// Mac.doFinal also resets the Mac under the same key, so the next update starts a new
		// message.
		digest = mac.doFinal();
		return digest;
	}

	public byte[] doFinal(byte[] data) { return digest(data); }
}
