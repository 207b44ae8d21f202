/*
 * Reads a SEQUENCE of two INTEGERs (tag 2). parse chains the reads so that each starts where the
 * previous one ended, then gives the last position to parseNested.
 */
package app.tls;

/** An RSA public key: SEQUENCE { modulus INTEGER, publicExponent INTEGER }. */
public class SessionReader extends AbstractParser {

	public AbstractParser modulus = new AbstractParser();
	public AbstractParser exponent = new AbstractParser();

	public SessionReader() {
		tag = 48;
		modulus.tag = 2;
		exponent.tag = 2;
	}

	@Override
	public int parse(byte[] data, int position) {
		return parseNested(data, exponent.read(data, modulus.read(data, position)));
	}
}
