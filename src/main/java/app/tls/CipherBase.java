/*
 * Builds JDK transformation strings from numeric mode and padding codes, opens Cipher objects with
 * the held or given key and IV, and wraps them as BlockCipher streams. Mode 7 bypasses the JDK and
 * goes to OcbBlockCipher. The key and iv fields must be set (CipherFactory.setKey, setIv) before
 * doFinal or the create methods, which read them.
 */
package app.tls;

import java.security.Provider;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric cipher by name over the JDK's Cipher. {@code mode}: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS,
 * 6 CTR, 7 XTS; {@code padding}: 1 none, 2 PKCS#7, 5 ISO 10126 (3 and 4 have no JDK padding).
 */
public class CipherBase {

	public static final String[] MODES = { "", "CBC", "ECB", "OFB", "CFB", "CTS", "CTR" };
	public static final String[] PADDINGS = { "", "NoPadding", "PKCS5Padding", "ZeroBytePadding", "X9.23Padding", "ISO10126Padding" };

	public String name;
	public Provider provider;
	public int mode = 1;
	public int padding = 2;
	public byte[] key;
	public byte[] iv;
	public int blockSize;
	public int keySize;
	public int tagLength;

	public CipherBase(String name, Provider provider) {
		this.name = name;
		this.provider = provider;
	}

	public String transformation() {
		// Example: name "AES", mode 1 and padding 2 give "AES/CBC/PKCS5Padding", the JDK name
		// whose padding works as PKCS#7.
		return name + "/" + MODES[mode] + "/" + PADDINGS[padding];
	}

	/** A JDK cipher started in the given direction. */
	public Cipher open(int direction, byte[] key, byte[] iv) throws CryptoException {
		try {
			// A null provider lets the JDK pick the first provider that supports the
			// transformation.
			Cipher cipher = provider == null ? Cipher.getInstance(transformation()) : Cipher.getInstance(transformation(), provider);
			// The key's algorithm is the upper-cased cipher name; a null IV passes no parameters,
			// as ECB needs.
			cipher.init(direction, new SecretKeySpec(key, name.toUpperCase(Locale.ROOT)), iv == null ? null : new IvParameterSpec(iv));
			return cipher;
		}
		catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	public Cipher initEncrypt(byte[] key, byte[] iv) throws CryptoException {
		return open(Cipher.ENCRYPT_MODE, key, iv);
	}

	public Cipher initDecrypt(byte[] key, byte[] iv) throws CryptoException {
		return open(Cipher.DECRYPT_MODE, key, iv);
	}

	public Cipher initWith(byte[] key, byte[] iv) throws CryptoException { return initEncrypt(key, iv); }

	/** Encrypts the data at once with the key and IV set. */
	public byte[] doFinal(byte[] data) {
		try {
			// A fresh cipher is opened for each call, and any failure becomes the unchecked
			// TlsException.
			return initEncrypt(key, iv).doFinal(data);
		}
		catch (Exception e) {
			throw new TlsException(e);
		}
	}

	public byte[] apply(byte[] data) { return doFinal(data); }

	/** Sets the IV. */
	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public BlockCipher createEncryptor() throws CryptoException {
		return mode == 7 ? new OcbBlockCipher(key, true) : stream(initEncrypt(key, iv));
	}

	public BlockCipher createDecryptor() throws CryptoException {
		return mode == 7 ? new OcbBlockCipher(key, false) : stream(initDecrypt(key, iv));
	}

	public static BlockCipher stream(Cipher cipher) {
		return new BlockCipher() {
			public int processBlocks(byte[] in, int inOffset, int length, byte[] out, int outOffset) {
				try {
					// update keeps the cipher's chaining state between calls, while the doFinal in
					// processBytes ends the stream and resets it.
					return cipher.update(in, inOffset, length, out, outOffset);
				}
				catch (Exception e) {
					throw new TlsException(e);
				}
			}

			public byte[] processBytes(byte[] in, int inOffset, int length) {
				try {
					return cipher.doFinal(in, inOffset, length);
				}
				catch (Exception e) {
					throw new TlsException(e);
				}
			}

			public boolean supportsPartialBlocks() {
				return true;
			}
		};
	}

	public void setBlockSize(int value) {
		blockSize = value;
	}

	/**
	 * The value is only stored; CipherFactory.getKeySize reads it back.
	 */
	public void setKeySize(int value) throws CryptoException {
		keySize = value;
	}

	public void setTagLength(int value) {
		tagLength = value;
	}
}
