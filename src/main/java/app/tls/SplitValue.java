/*
 * Reuses SessionReader's two-INTEGER reading under the names first and second, which are the same
 * objects as modulus and exponent. writeTo builds the SEQUENCE from their raw value bytes through
 * writeBytes.
 */
package app.tls;

/** A DSA or ECDSA signature, SEQUENCE { r INTEGER, s INTEGER }: the shape of an RSA public key. */
public class SplitValue extends SessionReader {

	public final AbstractParser first = modulus;
	public final AbstractParser second = exponent;

	/** Reads the signature that starts at {@code offset}. */
	public void split(byte[] signature, int offset) {
		// Reads from offset with the inherited read; first and second then hold r and s.
		read(signature, offset);
	}

	/** Writes r and s, given as unsigned magnitudes. */
	@Override
	public void writeTo(BinaryWriter writer) {
		BinaryWriter content = new BinaryWriter();
		content.writeBytes(first.value);
		content.writeBytes(second.value);
		content.tag = tag;
		writer.write(content.toByteArray());
	}
}
