/*
 * Wraps the bcrypt_pbkdf generator so that one call fills both a cipher key and its IV.
 */
package app.tls;

import org.bouncycastle.crypto.generators.BCrypt;

/** The key derivation of OpenSSH private key files (bcrypt_pbkdf), handed on to bcprov. */
public class KeyDeriver {

	/** The file's magic. */
	public static final String ENC_TYPE = "openssh-key-v1";

	/**
	 * Fills {@code key}, then {@code iv}, from the password and salt in {@code rounds} rounds; with no
	 * rounds (a file without a derivation) they stay as they are. The name of the derivation was
	 * compared by the caller.
	 */
	public static void deriveKey(String password, String kdfName, byte[] salt, int rounds, byte[] key, byte[] iv) {
		if (rounds <= 0)
			return;
		// One output of key.length + iv.length bytes is split in two. Example: a 32-byte key and a
		// 16-byte IV take bytes 0-31 and 32-47. kdfName is not checked here.
		byte[] out = BCrypt.pbkdfGenerate(ByteUtil.encodeUtf8(password), salt, rounds, key.length + iv.length);
		System.arraycopy(out, 0, key, 0, key.length);
		System.arraycopy(out, key.length, iv, 0, iv.length);
	}
}
