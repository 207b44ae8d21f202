package app.tls;

/** A DigestInfo member: SEQUENCE { digestAlgorithm, digest OCTET STRING }. */
public class DigestNode {

	public AlgorithmNode type = new AlgorithmNode();
	public AbstractParser value = new AbstractParser();

	public DigestNode() {
		value.tag = 4;
	}

	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		type.writeTo(writer);
		value.writeTo(writer);
		writer.endSequence();
	}
}
