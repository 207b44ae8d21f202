/*
 * Decodes through the base class's read; result is the base's algorithm field, taken at
 * construction.
 */
package app.tls;

/** An AlgorithmIdentifier read from a whole element; result is its OID. */
public class OidDecoder extends HeaderReader {

	public final StringValue result = algorithm;

	public void decode(byte[] data, int offset) {
		read(data, offset);
	}
}
