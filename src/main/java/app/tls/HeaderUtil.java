/*
 * Gathers static helpers that hold no state and forward to the JDK or to other helper classes.
 * Cipher work always goes through one JDK Cipher call in encrypt mode. Base64 results go into a
 * ByteAccumulator, and signature coders are picked by a configuration flag. Failures come out as
 * CryptoException or TlsException.
 */
package app.tls;

import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class HeaderUtil {

	/** Hidden string: hands on to {@link StringTable#lookup}, with the leading text first. */
	public static String decode(String text, int offset, int length, int key) { return text + StringTable.lookup(offset, length, key); }

	/** Hidden string: hands on to {@link StringTable#lookup}. */
	public static String decodeTail(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }

	/** Whether the names from the two offsets on are the same, in case or ignoring it. */
	public static boolean regionMatches(char[] name, int offset, char[] other, int otherOffset, boolean ignoreCase) {
		// The remaining lengths must match first, so a name is never reported equal to a longer
		// one. Example: "abc" from 1 against "bc" from 0 compares 2 chars and matches.
		return name.length - offset == other.length - otherOffset
			&& new String(name).regionMatches(ignoreCase, offset, new String(other), otherOffset, name.length - offset);
	}

	/** RC4 over the data (the same both ways). */
	public static byte[] decryptWithKeys(byte[] data, byte[] key) throws CryptoException {
		// RC4 is a stream cipher, so encrypting again with the same key restores the input. No
		// parameters are passed.
		return run("ARCFOUR", new SecretKeySpec(key, "ARCFOUR"), null, data);
	}

	/** RC2-CBC encryption with PKCS#5 padding and the given effective key bits. */
	public static byte[] encryptWithKeys(byte[] data, byte[] key, byte[] iv, int effectiveBits) throws CryptoException {
		// effectiveBits is RC2's effective key length and is separate from the key's byte length.
		return run("RC2/CBC/PKCS5Padding", new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(effectiveBits, iv), data);
	}

	private static byte[] run(String transformation, SecretKeySpec key, AlgorithmParameterSpec params, byte[] data) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			// Always ENCRYPT_MODE; decryptWithKeys relies on RC4 being its own inverse.
			cipher.init(Cipher.ENCRYPT_MODE, key, params);
			return cipher.doFinal(data);
		}
		catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	/** Whether the character belongs to the Base64 alphabet: the two-character test of encoded text. */
	public static boolean isBase64Char(char c) {
		// Only ASCII letters and digits pass, because of the c < 128 check. '=' padding and
		// whitespace are rejected.
		return c < 128 && (Character.isLetterOrDigit(c) || c == '+' || c == '/');
	}

	/**
	 * Masking with 0xff keeps negative bytes from sign-extending; they become 128-255 and fail the
	 * test.
	 */
	public static boolean isBase64Byte(byte b) { return isBase64Char((char) (b & 0xff)); }

	/** Appends the bytes that the Base64 text stands for. */
	public static void decodeInto(String text, ByteAccumulator out) {
		out.addBytes(ByteUtil.decodeBase64(text));
	}

	public static void decode(String text, ByteAccumulator out) { decodeInto(text, out); }

	/** Replaces the content of {@code out} with the Base64 text of the first {@code length} bytes. */
	public static void encodeInto(byte[] data, int length, ByteAccumulator out) {
		// The first length bytes from offset 0 are encoded. out is cleared only after encoding
		// succeeds, so a failure leaves it intact.
		String text = ByteUtil.asString(StringUtil.encodeBase64(8, data, 0, length, false));
		out.clear();
		out.addText(text);
	}

	public static void encode(byte[] data, int length, ByteAccumulator out) { encodeInto(data, length, out); }

	/** Whether the text is well-formed Base64. */
	public static boolean isBase64(String text) {
		try {
			// Only IllegalArgumentException counts as malformed; anything else the decoder throws
			// propagates.
			ByteUtil.decodeBase64(text);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean fileExists(String path) {
		// Directories also count as existing.
		return new File(path).exists();
	}

	public static long fileLength(String path) {
		// Gives 0 when the file does not exist, as File.length does.
		return new File(path).length();
	}

	/** Appends {@code count} random bytes. */
	public static void fillRandom(ByteAccumulator out, int count) {
		out.addBytes(CipherFactory.randomBytes(count));
	}

	/** Appends all that the stream holds; a read error is TlsException 104. */
	public static void readAll(InputStream in, ByteAccumulator out) {
		try {
			// Reads to the end of the stream and does not close it.
			out.addBytes(in.readAllBytes());
		} catch (IOException e) {
			throw new TlsException(e, 104, TlsException.describe(e));
		}
	}

	/** Feeds a chunk to the digest; on the last one, appends the digest's value to {@code out}. */
	public static void transformChunk(Digest digest, byte[] data, int length, boolean last, ByteAccumulator out) {
		// Always reads from index 0 of data; a chunk that is not the last adds nothing to out.
		digest.update(data, 0, length);
		if (last) {
			out.addBytes(digest.doFinal());
		}
	}

	/** The signature implementation: the provider's EncodeCoder in provider mode, else the NativeCoder. */
	public static Object createCoder(String name) {
		// The name goes only to EncodeCoder, and NativeCoder gets none. The flag is read on each
		// call, so changing it affects only later coders.
		return ConfigHandler.useProvider ? new EncodeCoder(name) : new NativeCoder();
	}

	/**
	 * The provider's name of an ECDSA signature over the digest of ArchiveCoder's algorithmId: the
	 * digest names are the hidden ones ArchiveCoder picks by the same id.
	 */
	public static String describeAlgorithm(int algorithmId) {
		int[][] digests = { { 1144, 4, 123 }, { 1148, 6, 10 }, { 1154, 6, 72 }, { 1160, 6, 108 }, { 1166, 6, 68 },
			{ 1172, 3, 95 }, { 1175, 3, 124 }, { 1178, 3, 28 }, { 1181, 7, 88 }, { 1188, 9, 48 } };
		// An id outside 0-9 throws ArrayIndexOutOfBoundsException. Each row is passed as it stands
		// to ConstantStrings.get, so the row order must stay aligned with ArchiveCoder's ids.
		int[] d = digests[algorithmId];
		return ConstantStrings.get(d[0], d[1], d[2]) + "withECDSA";
	}
}
