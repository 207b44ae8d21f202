/*
 * Extends CipherBase with a lanes count, passing only the name and null to it.
 */
package app.tls;

/** The engine of CipherStreamProcessor operation 7, mode 2, with its lane count. */
public class KeyEngine extends CipherBase {

	public int lanes;

	public KeyEngine(String name) {
		super(name, null);
	}
}
