/*
 * A single static step that finishes a MAC and puts the result in its state object.
 */
package app.tls;

public final class MacUtil {

	/** Ends the MAC in {@code mac}: the tag goes to {@code state.tag}, and the MAC starts afresh, keyed, for a next message. */
	public static void process(Digest mac, MacState state) {
		// doFinal's result becomes the stored tag and replaces any earlier tag.
		state.tag = mac.doFinal();
	}
}
