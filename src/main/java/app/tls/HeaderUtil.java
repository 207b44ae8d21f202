package app.tls;

public final class HeaderUtil {

	/** Hidden string: hands on to {@link StringTable#lookup}, with the leading text first. */
	public static String decode(String text, int offset, int length, int key) { return text + StringTable.lookup(offset, length, key); }

	/** Hidden string: hands on to {@link StringTable#lookup}. */
	public static String decodeTail(int offset, int length, int key) { return StringTable.lookup(offset, length, key); }
}
