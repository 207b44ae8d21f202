/*
 * Writes one SEQUENCE holding the algorithm identifier and then the digest, whose tag the
 * constructor sets to 4 for OCTET STRING.
 */
package app.tls;

/** A DigestInfo member: SEQUENCE { digestAlgorithm, digest OCTET STRING }. */
public class DigestNode {

	public AlgorithmNode algorithm = new AlgorithmNode();
	public AbstractParser digest = new AbstractParser();

	public DigestNode() {
		digest.tag = 4;
	}

	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		algorithm.writeTo(writer);
		digest.writeTo(writer);
		writer.endSequence();
	}
}
