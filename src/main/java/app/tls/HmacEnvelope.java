/*
 * Writes MacData through a BinaryWriter as one sequence: the digest node, then the salt, then the
 * optional count.
 */
package app.tls;

/**
 * The MAC of a key container (MacData): SEQUENCE { mac DigestInfo, salt OCTET STRING, iterations };
 * the iteration count is written only where withIterations is set, as the default 1 otherwise.
 */
public class HmacEnvelope extends AbstractParser {

	public DigestNode mac = new DigestNode();
	/**
	 * Tag 4 makes the salt an OCTET STRING.
	 */
	public DataField salt = new DataField(4);
	public OptionFlag withIterations = new OptionFlag();

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		mac.writeTo(writer);
		salt.writeTo(writer);
		if (withIterations.flag)
			writer.writeInt(1);
		writer.endSequence();
	}
}
