/*
 * Adds one public int, extra, to a KeyEngine created by name.
 */
package app.tls;

/** The engine of CipherStreamProcessor operation 7, mode 1, with its lane count and extra value. */
public class SegmentEngine extends KeyEngine {

	public int extra;

	public SegmentEngine(String name) {
		super(name);
	}
}
