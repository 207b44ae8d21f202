/*
 * Writes an ASN.1 NULL (tag 5, zero length) while flag is set, and nothing at all otherwise.
 */
package app.tls;

/** The parameters of an AlgorithmIdentifier; this plain one is NULL, or absent where flag is cleared. */
public class AlgorithmParams extends AbstractParser {

	public boolean flag = true;

	@Override
	public void writeTo(BinaryWriter writer) {
		if (flag)
			writer.writeField(new byte[0], 5);
	}
}
