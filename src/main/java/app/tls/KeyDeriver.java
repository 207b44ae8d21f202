package app.tls;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The key derivation of OpenSSH private key files (bcrypt_pbkdf: SHA-512 and an expensive Blowfish
 * key schedule). Blowfish's initial state is the hex digits of pi, computed once.
 */
public class KeyDeriver {

	/** The file's magic. */
	public static final String ENC_TYPE = "openssh-key-v1";

	private static int[] initialState;

	private final int[] p = new int[18];
	private final int[][] s = new int[4][256];

	/**
	 * Fills {@code key}, then {@code iv}, from the password and salt in {@code rounds} rounds; with no
	 * rounds (a file without a derivation) they stay as they are. The name of the derivation was
	 * compared by the caller.
	 */
	public static void deriveKey(String password, String kdfName, byte[] salt, int rounds, byte[] key, byte[] iv) throws NoSuchAlgorithmException {
		if (rounds <= 0)
			return;
		byte[] out = derive(ByteUtil.encodeUtf8(password), salt, rounds, key.length + iv.length);
		System.arraycopy(out, 0, key, 0, key.length);
		System.arraycopy(out, key.length, iv, 0, iv.length);
	}

	static byte[] derive(byte[] password, byte[] salt, int rounds, int length) throws NoSuchAlgorithmException {
		MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
		byte[] key = new byte[length];
		int stride = (length + 31) / 32;
		byte[] sha2pass = sha512.digest(password);
		for (int count = 1; count <= stride; count++) {
			sha512.update(salt);
			byte[] tmp = hash(sha2pass, sha512.digest(ByteUtil.intToBytes(count)));
			byte[] out = tmp.clone();
			for (int r = 1; r < rounds; r++) {
				tmp = hash(sha2pass, sha512.digest(tmp));
				for (int i = 0; i < out.length; i++)
					out[i] ^= tmp[i];
			}
			// the output bytes are spread over the key with the stride
			for (int i = 0; i < out.length && i * stride + count - 1 < length; i++)
				key[i * stride + count - 1] = out[i];
		}
		return key;
	}

	private static byte[] hash(byte[] sha2pass, byte[] sha2salt) {
		KeyDeriver state = new KeyDeriver();
		state.expand(sha2pass, sha2salt);
		for (int i = 0; i < 64; i++) {
			state.expand(sha2salt, null);
			state.expand(sha2pass, null);
		}
		byte[] text = ByteUtil.toBytes("OxychromaticBlowfishSwatDynamite");
		int[] data = new int[8];
		int[] pos = { 0 };
		for (int i = 0; i < 8; i++)
			data[i] = word(text, pos);
		for (int i = 0; i < 64; i++)
			for (int j = 0; j < 8; j += 2)
				state.encrypt(data, j);
		byte[] out = new byte[32];
		for (int i = 0; i < 8; i++)
			for (int b = 0; b < 4; b++)
				out[4 * i + b] = (byte) (data[i] >>> (8 * b));
		return out;
	}

	private KeyDeriver() {
		if (initialState == null)
			initialState = piWords(18 + 4 * 256);
		System.arraycopy(initialState, 0, p, 0, 18);
		for (int i = 0; i < 4; i++)
			System.arraycopy(initialState, 18 + 256 * i, s[i], 0, 256);
	}

	/** Blowfish's key expansion with the key, mixing in the data where it is given. */
	private void expand(byte[] key, byte[] data) {
		int[] pos = { 0 };
		for (int i = 0; i < 18; i++)
			p[i] ^= word(key, pos);
		int[] block = new int[2];
		pos[0] = 0;
		for (int i = 0; i < 18 + 4 * 256; i += 2) {
			if (data != null) {
				block[0] ^= word(data, pos);
				block[1] ^= word(data, pos);
			}
			encrypt(block, 0);
			int[] target = i < 18 ? p : s[(i - 18) / 256];
			int at = i < 18 ? i : (i - 18) % 256;
			target[at] = block[0];
			target[at + 1] = block[1];
		}
	}

	/** Encrypts the block of two words at {@code at}. */
	private void encrypt(int[] block, int at) {
		int l = block[at], r = block[at + 1];
		for (int i = 0; i < 16; i++) {
			l ^= p[i];
			r ^= ((s[0][l >>> 24] + s[1][(l >>> 16) & 0xff]) ^ s[2][(l >>> 8) & 0xff]) + s[3][l & 0xff];
			int t = l;
			l = r;
			r = t;
		}
		block[at] = r ^ p[17];
		block[at + 1] = l ^ p[16];
	}

	/** The next four bytes, big-endian, cycling over the data. */
	private static int word(byte[] data, int[] pos) {
		int w = 0;
		for (int i = 0; i < 4; i++) {
			w = (w << 8) | (data[pos[0]] & 0xff);
			pos[0] = (pos[0] + 1) % data.length;
		}
		return w;
	}

	/** The first {@code count} 32-bit words of pi's fraction in hex (Machin's formula). */
	private static int[] piWords(int count) {
		int bits = count * 32 + 64;
		BigInteger pi = arctan(5, bits).shiftLeft(4).subtract(arctan(239, bits).shiftLeft(2));
		byte[] fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64).toByteArray();
		int[] words = new int[count];
		int[] pos = { fraction.length - count * 4 };
		for (int i = 0; i < count; i++)
			words[i] = word(fraction, pos);
		return words;
	}

	/** arctan(1/x) in fixed point with {@code bits} fraction bits. */
	private static BigInteger arctan(int x, int bits) {
		BigInteger power = BigInteger.ONE.shiftLeft(bits).divide(BigInteger.valueOf(x));
		BigInteger square = BigInteger.valueOf(x * x);
		BigInteger sum = power;
		for (int k = 1; power.signum() != 0; k++) {
			power = power.divide(square);
			BigInteger term = power.divide(BigInteger.valueOf(2 * k + 1));
			sum = k % 2 == 1 ? sum.subtract(term) : sum.add(term);
		}
		return sum;
	}
}
