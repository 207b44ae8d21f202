/*
 * Writes a PFX as one SEQUENCE holding the version, the content and the MAC data, in that order.
 */
package app.tls;

/** A key container (PFX): SEQUENCE { version, content ContentInfo, mac MacData }. */
public class MessageEnvelope extends AbstractParser {

	public NumberField version = new NumberField();
	public Attribute authSafe = new Attribute();
	public HmacEnvelope mac;

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		version.writeTo(writer);
		authSafe.writeTo(writer);
		// mac has no default value, so it must be set before writeTo is called.
		mac.writeTo(writer);
		writer.endSequence();
	}
}
