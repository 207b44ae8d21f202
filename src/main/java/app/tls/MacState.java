/*
 * Holds a MAC key, set by init, and the tag that MacUtil.process writes.
 */
package app.tls;

/** The keyed state of a MAC: the key, and the tag once computed. */
public class MacState {

	public byte[] key;
	public byte[] tag;

	public void init(byte[] key) {
		this.key = key;
	}
}
