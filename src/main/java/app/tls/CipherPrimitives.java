package app.tls;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block cipher as XTS mode uses it, handed on to the JDK. A schedule holds the key's bytes,
 * one in each int; the round count tells the key's length.
 */
public final class CipherPrimitives {

	/** Fills both schedules from a 16-, 24- or 32-byte key; returns the round count. */
	public static int setupKey(byte[] key, int off, int len, int[] encSchedule, int[] decSchedule) {
		for (int i = 0; i < len; i++) {
			encSchedule[i] = decSchedule[i] = key[off + i];
		}
		return len / 4 + 6;
	}

	public static void encryptBlock(byte[] block, int[] schedule, int rounds) {
		crypt(Cipher.ENCRYPT_MODE, block, schedule, rounds);
	}

	public static void decryptBlock(byte[] block, int[] schedule, int rounds) {
		crypt(Cipher.DECRYPT_MODE, block, schedule, rounds);
	}

	static void crypt(int direction, byte[] block, int[] schedule, int rounds) {
		byte[] key = new byte[4 * (rounds - 6)];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) schedule[i];
		}
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(direction, new SecretKeySpec(key, "AES"));
			aes.doFinal(block, 0, 16, block, 0);
		}
		catch (GeneralSecurityException e) {
			throw new TlsException(e);
		}
	}
}
