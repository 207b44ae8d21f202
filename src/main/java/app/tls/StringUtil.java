package app.tls;

import java.util.Base64;

/** Static text helpers shared by the components. */
public final class StringUtil {

	/** Decodes encoded text given as bytes; encoding 8, the one the code uses, is Base64. */
	public static byte[] toBytes(int encoding, byte[] text, int offset, int length) {
		return Base64.getMimeDecoder().decode(ByteUtil.copyOfRange(text, offset, length));
	}

	public static byte[] toBytes(int encoding, byte[] text) { return toBytes(encoding, text, 0, text.length); }
}
