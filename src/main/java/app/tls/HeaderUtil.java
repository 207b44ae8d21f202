package app.tls;

import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HeaderUtil {

	/** Hidden string: hands on to {@link StringTable#lookup}, with the leading text first. */
	public static String decode(String text, int offset, int length, int key) { return text + StringTable.lookup(offset, length, key); }

	/** Hidden string: hands on to {@link StringTable#lookup}. */
	public static String decodeTail(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }

	/** Whether the names from the two offsets on are the same, in case or ignoring it. */
	public static boolean regionMatches(char[] name, int offset, char[] other, int otherOffset, boolean ignoreCase) {
		return name.length - offset == other.length - otherOffset
			&& new String(name).regionMatches(ignoreCase, offset, new String(other), otherOffset, name.length - offset);
	}

	/** RC4 over the data (the same both ways). */
	public static byte[] decryptWithKeys(byte[] data, byte[] key) throws CryptoException {
		return run("ARCFOUR", new SecretKeySpec(key, "ARCFOUR"), null, data);
	}

	/** RC2-CBC encryption with PKCS#5 padding and the given effective key bits. */
	public static byte[] encryptWithKeys(byte[] data, byte[] key, byte[] iv, int effectiveBits) throws CryptoException {
		return run("RC2/CBC/PKCS5Padding", new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(effectiveBits, iv), data);
	}

	private static byte[] run(String transformation, SecretKeySpec key, AlgorithmParameterSpec params, byte[] data) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, key, params);
			return cipher.doFinal(data);
		}
		catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}
}
