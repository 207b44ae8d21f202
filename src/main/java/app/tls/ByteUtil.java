/*
 * Gathers static conversions between bytes and text (ISO-8859-1 for one character a byte, UTF-8 or
 * a named charset), Base64, hex, PEM armour and splitting, with many one-line aliases that forward
 * to a single implementation. The aliases behave exactly as their targets, so a change to
 * asString, toBytes, copyOfRange, split or toPem reaches every alias. Errors surface as the JDK's
 * own exceptions, except in validateSeparator and removeMarker, which throw TlsException.
 */
package app.tls;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Pattern;

/** Static byte and text helpers shared by the components. */
public final class ByteUtil {

	/** The bytes as ISO-8859-1 characters, one a byte. */
	public static String asString(byte[] data, int offset, int length) {
		// ISO-8859-1 maps every byte 0..255 to the char of the same value, so asString and toBytes
		// round-trip any byte array.
		return new String(data, offset, length, StandardCharsets.ISO_8859_1);
	}

	/** Four bytes, big-endian. */
	public static byte[] intToBytes(int value) {
		// e.g. 0x01020304 gives 01 02 03 04; the byte cast keeps only the low eight bits of each
		// shift.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/** The bytes decoded with the named charset, or the default one where it is null. */
	public static String decode(byte[] data, int offset, int length, String charset) {
		// Charset.forName throws for an unknown name rather than falling back to the default.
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
			// A long shift of 64 or more wraps around, so bytes from index 8 on are set to zero
			// explicitly; e.g. value 0x0102 with len 16 gives 02 01 and then fourteen zeros.
			dst[off + i] = i < 8 ? (byte) (value >>> (8 * i)) : 0;
		}
	}

	/** The text's characters as ISO-8859-1 bytes, one a character. */
	public static byte[] toBytes(String text) {
		// Characters above U+00FF cannot be encoded in ISO-8859-1, and getBytes replaces each with
		// '?'.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The bytes of {@code first} followed by those of {@code second}. */
	public static byte[] concat(byte[] first, byte[] second) { return TlsUtils.concat(first, second); }

	/** The separator, if it is a line break (CR, LF or CRLF); else TlsException 202. */
	public static String validateSeparator(String separator) {
		// Only these three exact strings pass; an empty separator or one with extra characters
		// throws 202, and a null separator throws NullPointerException.
		if (!separator.equals("\r\n") && !separator.equals("\n") && !separator.equals("\r"))
			throw new TlsException(202, separator);
		return separator;
	}

	public static final byte[] EMPTY_BYTES = new byte[0];

	public static boolean isEmpty(String text) { return isNullOrEmpty(text); }

	public static boolean isBlank(String text) {
		// trim removes every char up to U+0020, so a string of tabs and line breaks counts as
		// blank.
		return text == null || text.trim().isEmpty();
	}

	/** Null-safe equalsIgnoreCase. */
	public static boolean matchesIgnoreCase(String text, String other) {
		// Null text gives false, and so does a null other, through equalsIgnoreCase.
		return text != null && text.equalsIgnoreCase(other);
	}

	public static boolean matches(String text, String other) { return matchesIgnoreCase(text, other); }

	public static int toInt(String text) {
		// Outer white space is allowed; anything else that is not a decimal int throws
		// NumberFormatException.
		return Integer.parseInt(text.trim());
	}

	/** The characters from {@code start} up to {@code end} (an end index, unlike the byte[] slice). */
	public static String slice(String text, int start, int end) {
		return text.substring(start, end);
	}

	public static String substring(String text, int start, int end) { return slice(text, start, end); }

	/** {@code length} bytes from {@code offset}. */
	public static byte[] slice(byte[] data, int offset, int length) { return copyOfRange(data, offset, length); }

	public static byte[] copyRange(byte[] data, int offset, int length) { return copyOfRange(data, offset, length); }

	public static byte[] copy(byte[] data) {
		return data.clone();
	}

	public static boolean sameBytes(byte[] a, byte[] b) {
		return MessageDigest.isEqual(a, b);
	}

	public static byte[] intBytes(int value) { return intToBytes(value); }

	public static byte[] fromString(String text) { return toBytes(text); }

	public static byte[] toByteArray(String text) { return toBytes(text); }

	public static byte[] encode(String text) { return toBytes(text); }

	public static byte[] encodeUtf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] encodeText(String text, String charset) {
		return text.getBytes(Charset.forName(charset));
	}

	/** The bytes as text, one character a byte. */
	public static String asString(byte[] data) { return asString(data, 0, data.length); }

	public static String encode(byte[] data) { return asString(data); }

	public static String toText(byte[] data) { return asString(data); }

	public static String decodeText(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	public static String decodeText(byte[] data, String charset) { return decode(data, 0, data.length, charset); }

	/** Base64, line breaks and other characters outside its alphabet skipped. */
	public static byte[] decodeBase64(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	public static byte[] decode(String text) { return decodeBase64(text); }

	/** A base64url value without padding (as the members of a JSON key). */
	public static byte[] decodeValue(String text) {
		return Base64.getUrlDecoder().decode(text);
	}

	public static byte[] decodeHex(String text) {
		// parseHex needs an even number of hex digits and no separators once outer white space is
		// trimmed.
		return HexFormat.of().parseHex(text.trim());
	}

	public static String encodeHex(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	public static String hexOf(int value) {
		return Integer.toHexString(value);
	}

	/** {@code value} in hex, zero-padded to {@code digits}. */
	public static String toHex(long value, int digits) { return formatInt(value, digits, true); }

	public static String formatHex(long value, int digits) { return toHex(value, digits); }

	public static String formatInt(long value, int digits, boolean hex) {
		// Builds a pattern such as %04x; e.g. 255 with 4 digits in hex gives 00ff, and a value
		// wider than digits is not cut.
		return String.format("%0" + digits + (hex ? "x" : "d"), value);
	}

	/** Splits at each {@code separator}; {@code trim} trims the parts, {@code dropEmpty} leaves out empty ones. */
	public static String[] split(String text, String separator, boolean trim, boolean dropEmpty) {
		ArrayList<String> parts = new ArrayList<>();
		// Pattern.quote makes the separator literal, and limit -1 keeps trailing empty parts, so
		// "a,,b," split at "," yields a, "", b, "" before dropEmpty filters.
		for (String part : text.split(Pattern.quote(separator), -1)) {
			if (trim)
				part = part.trim();
			if (!dropEmpty || part.length() > 0)
				parts.add(part);
		}
		return parts.toArray(new String[0]);
	}

	public static String[] split(String text, String separator) { return split(text, separator, true, false); }

	public static String[] splitString(String text, String separator, boolean trim, boolean dropEmpty) { return split(text, separator, trim, dropEmpty); }

	public static byte[] stripLeadingZeros(byte[] data) {
		int i = 0;
		// Stops before the last byte, so an all-zero array keeps one zero: {0,0,5} gives {5},
		// {0,0} gives {0}, and an empty array stays empty.
		while (i < data.length - 1 && data[i] == 0)
			i++;
		return copyOfRange(data, i, data.length - i);
	}

	/**
	 * Whether the data is binary rather than Base64 text: some byte lies outside the Base64
	 * alphabet, its padding and white space (a set sign bit, a control byte ...).
	 */
	public static boolean isBinary(byte[] data) {
		for (byte b : data) {
			// Negative bytes are caught first, so only ASCII letters and digits count as Base64
			// characters.
			if (b < 0 || (!Character.isLetterOrDigit(b) && "+/=\r\n\t ".indexOf(b) < 0))
				return true;
		}
		return false;
	}

	/** DER in PEM armour: the BEGIN line, Base64 in lines of 64, the END line. */
	public static byte[] toPem(byte[] der, String label) {
		// The MIME encoder breaks lines every 64 characters with CRLF but adds none after the last
		// line, hence the explicit CRLF before the END line.
		String body = Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(der);
		return toBytes("-----BEGIN " + label + "-----\r\n" + body + "\r\n-----END " + label + "-----\r\n");
	}

	public static byte[] encodeWith(byte[] der, String label) { return toPem(der, label); }

	public static byte[] applyLabel(byte[] der, String label) { return toPem(der, label); }

	public static byte[] convert(byte[] der, String label) { return toPem(der, label); }

	/** The DER inside the PEM armour with this label; TlsException where there is none. */
	public static byte[] removeMarker(byte[] pem, String label) {
		String text = asString(pem);
		String begin = "-----BEGIN " + label + "-----";
		int start = text.indexOf(begin);
		int end = text.indexOf("-----END " + label + "-----");
		// A missing BEGIN, or an END before it, throws 280; a missing END gives -1 and so also
		// fails this test.
		if (start < 0 || end < start)
			throw new TlsException(280, label);
		// Only the first block with this label is read, and the MIME decoder skips the line breaks
		// between the markers.
		return decodeBase64(text.substring(start + begin.length(), end));
	}

	public static byte[] extractBlock(byte[] pem, String label) { return removeMarker(pem, label); }
}
