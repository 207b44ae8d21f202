/*
 * Writes the salt, then the iteration count, inside one sequence through BinaryWriter.
 */
package app.tls;

/** Password-based encryption parameters: SEQUENCE { salt OCTET STRING, iterations INTEGER }. */
public class KeyDerivationParams extends AlgorithmParams {

	/**
	 * Tag 4 makes the salt an OCTET STRING.
	 */
	public DataField salt = new DataField(4);
	public NumberField iterations = new NumberField();

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		salt.writeTo(writer);
		iterations.writeTo(writer);
		writer.endSequence();
	}
}
