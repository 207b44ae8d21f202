package app.tls;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Static byte and text helpers shared by the components. */
public final class ByteUtil {

	/** The bytes as ISO-8859-1 characters, one a byte. */
	public static String asString(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.ISO_8859_1);
	}

	/** Four bytes, big-endian. */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/** The bytes decoded with the named charset, or the default one where it is null. */
	public static String decode(byte[] data, int offset, int length, String charset) {
		return new String(data, offset, length, charset == null ? Charset.defaultCharset() : Charset.forName(charset));
	}

	/** A copy of {@code length} bytes from {@code offset}. */
	public static byte[] copyOfRange(byte[] source, int offset, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(source, offset, copy, 0, length);
		return copy;
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** {@code value} little-endian into {@code len} bytes at {@code off}, the rest zero (as the XTS tweak). */
	public static void longToBytes(long value, byte[] dst, int off, int len) {
		for (int i = 0; i < len; i++) {
			dst[off + i] = i < 8 ? (byte) (value >>> (8 * i)) : 0;
		}
	}

	/** The text's characters as ISO-8859-1 bytes, one a character. */
	public static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The bytes of {@code first} followed by those of {@code second}. */
	public static byte[] concat(byte[] first, byte[] second) {
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	/** The separator, if it is a line break (CR, LF or CRLF); else TlsException 202. */
	public static String validateSeparator(String separator) {
		if (!separator.equals("\r\n") && !separator.equals("\n") && !separator.equals("\r"))
			throw new TlsException(202, separator);
		return separator;
	}
}
