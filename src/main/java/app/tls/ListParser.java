/*
 * Hands the splitting of a separated list, with its trim and keep-empty options, to
 * ByteUtil.split.
 */
package app.tls;

/** Splits configuration lists. */
public final class ListParser {

	public static String[] cipherSuiteList(String list, String separator, boolean trim, boolean keepEmpty) {
		return ByteUtil.split(list, separator, trim, keepEmpty);
	}
}
