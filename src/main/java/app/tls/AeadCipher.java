/*
 * Wraps the JDK's GCM Cipher as an AEAD engine. Callers set the key (held by CipherBase), nonce,
 * additional data and tag size, then start builds a Cipher for one direction and returns an engine
 * around it. processBlocks streams data through update, and processBytes finishes the operation.
 * On encryption the trailing tag is split off and exposed through getTag; on decryption the
 * expected tag is fed in as the last ciphertext so the JDK checks it.
 */
package app.tls;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AEAD engine over the JDK's GCM: a nonce, additional data and a tag of {@code macSize} bits.
 * Decryption checks the tag; a mismatch is TlsException 2001.
 */
public class AeadCipher extends CipherBase {

	public byte[] tag;
	public byte[] aad = new byte[0];
	public int macSize = 128;

	public AeadCipher(String name) {
		super(name, null);
	}

	public boolean setNonce(byte[] nonce) {
		iv = nonce;
		// An empty nonce is reported as false, but it is stored anyway.
		return nonce.length > 0;
	}

	public void setAad(byte[] data) {
		aad = data;
	}

	public void setMacSize(int bits) {
		macSize = bits;
	}

	@Override
	public BlockCipher createEncryptor() throws CryptoException {
		return start(Cipher.ENCRYPT_MODE);
	}

	@Override
	public BlockCipher createDecryptor() throws CryptoException {
		return start(Cipher.DECRYPT_MODE);
	}

	public AeadEngine start(int direction) throws CryptoException {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(name + "/GCM/NoPadding");
			cipher.init(direction, new SecretKeySpec(key, name), new GCMParameterSpec(macSize, iv));
			// The JDK requires additional data before any data passes through update, so it is
			// supplied straight after init.
			cipher.updateAAD(aad);
		} catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
		// The default of 128 bits gives a 16-byte tag.
		int tagBytes = macSize / 8;
		return new AeadEngine() {
			// Starts from the tag set on the cipher at start time; setExpectedTag can replace it
			// before processBytes.
			byte[] expected = tag;
			byte[] result;

			public void setExpectedTag(byte[] value) {
				expected = value;
			}

			public byte[] getTag() {
				return result;
			}

			public int processBlocks(byte[] in, int inOffset, int length, byte[] out, int outOffset) {
				// GCM decryption in the JDK holds output back until the tag is checked, so update
				// may return null or nothing; both count as zero bytes written.
				byte[] part = cipher.update(in, inOffset, length);
				int n = part == null ? 0 : part.length;
				if (n > 0) {
					System.arraycopy(part, 0, out, outOffset, n);
				}
				return n;
			}

			public byte[] processBytes(byte[] in, int inOffset, int length) {
				try {
					if (direction == Cipher.DECRYPT_MODE) {
						cipher.update(in, inOffset, length);
						// The JDK expects the tag at the end of the ciphertext, so passing it as
						// the final input makes doFinal verify it and return the plaintext.
						return cipher.doFinal(expected);
					}
					byte[] all = cipher.doFinal(in, inOffset, length);
					// The JDK appends the tag to the ciphertext, so the last tagBytes bytes are
					// the tag. For example, 5 bytes of plaintext with a 128-bit tag give 21 bytes,
					// split into 5 bytes of ciphertext and 16 of tag.
					result = ByteUtil.copyOfRange(all, all.length - tagBytes, tagBytes);
					return ByteUtil.copyOfRange(all, 0, all.length - tagBytes);
				} catch (AEADBadTagException e) {
					throw new TlsException(e, 2001, TlsException.describe(e));
				} catch (Exception e) {
					throw new TlsException(e);
				}
			}

			public boolean supportsPartialBlocks() {
				return true;
			}
		};
	}
}
