/*
 * Static wrappers over ByteUtil for Base64, hex and conversions between text and bytes, plus a few
 * helpers of their own. Several methods take an encoding number or a flag that they never read;
 * only the bytes and the range matter. Methods that take bytes turn them into a string first where
 * the ByteUtil call expects text.
 */
package app.tls;

import java.util.Base64;

/** Static text helpers shared by the components. */
public final class StringUtil {

	/** Decodes encoded text given as bytes; encoding 8, the one the code uses, is Base64. */
	public static byte[] fromBase64(int encoding, byte[] text, int offset, int length) {
		// The encoding number is not read. The range is turned into a string first, then
		// Base64-decoded.
		return ByteUtil.decodeBase64(ByteUtil.asString(text, offset, length));
	}

	/**
	 * The whole array; a null text throws NullPointerException at text.length.
	 */
	public static byte[] fromBase64(int encoding, byte[] text) { return fromBase64(encoding, text, 0, text.length); }

	public static boolean isEmpty(String text) { return ByteUtil.isNullOrEmpty(text); }

	/** The text with its line breaks as LF and without surrounding white space. */
	public static String normalize(String text) {
		// Order matters. CRLF is collapsed first, so a\r\nb gives one LF, not two; a lone CR then
		// becomes LF.
		return text.replace("\r\n", "\n").replace('\r', '\n').trim();
	}

	/**
	 * Keeps empty pieces; the four-argument form can drop them.
	 */
	public static String[] split(String text, String separator, boolean trim) { return ByteUtil.split(text, separator, trim, false); }

	public static String[] split(String text, String separator, boolean trim, boolean dropEmpty) { return ByteUtil.split(text, separator, trim, dropEmpty); }

	public static String[] splitSimple(String text, String separator) { return ByteUtil.split(text, separator, false, false); }

	public static String substringFrom(String text, int start) {
		// Throws StringIndexOutOfBoundsException when start is negative or past the length.
		return text.substring(start);
	}

	public static String decodeText(byte[] data, String charset) { return ByteUtil.decodeText(data, charset); }

	public static String bytesToString(byte[] data) { return ByteUtil.asString(data); }

	public static String toText(byte[] data) { return ByteUtil.asString(data); }

	/** A file name given as bytes, in the platform's charset as file names are. */
	public static String bytesToPath(byte[] data) {
		// Uses the platform default charset, unlike decodeText, which takes a named one.
		return new String(data);
	}

	public static byte[] getBytes(String text) { return ByteUtil.toBytes(text); }

	public static byte[] toAsciiBytes(String text) { return ByteUtil.toBytes(text); }

	public static boolean bytesEqual(byte[] a, byte[] b) { return ByteUtil.sameBytes(a, b); }

	public static String toHex(byte[] data) { return ByteUtil.encodeHex(data); }

	public static byte[] hexToBytes(String text) { return ByteUtil.decodeHex(text); }

	/** The IV's hex text as bytes (the number is the code's encoding argument, not looked at). */
	public static byte[] decodeHex(int encoding, byte[] hexText) { return ByteUtil.decodeHex(ByteUtil.asString(hexText)); }

	public static byte[] decodeBase64(String text) { return ByteUtil.decodeBase64(text); }

	/** Base64 of the bytes (the encoding number and the flag are not looked at). */
	public static byte[] encodeBase64(int encoding, byte[] data, int offset, int length, boolean flag) {
		// The third argument is a length, so the bytes from offset to offset + length are encoded.
		// The result is the Base64 text as bytes, not a String.
		return Base64.getEncoder().encode(ByteUtil.copyOfRange(data, offset, length));
	}
}
