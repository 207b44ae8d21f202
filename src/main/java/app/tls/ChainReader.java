/*
 * Presets the inherited tag to 2, the DER INTEGER tag.
 */
package app.tls;

/** A DSA public key: the INTEGER y. */
public class ChainReader extends AbstractParser {

	public ChainReader() {
		tag = 2;
	}
}
