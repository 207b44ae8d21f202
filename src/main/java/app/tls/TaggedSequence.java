/*
 * Writes an attribute as a SEQUENCE of its type OID followed by the set of values. Only writeTo is
 * overridden.
 */
package app.tls;

/** An attribute: SEQUENCE { type OID, values SET OF }. */
public class TaggedSequence extends Recipient {

	public OidField type = new OidField();
	public NodeList values = new NodeList();

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		type.writeTo(writer);
		values.writeTo(writer);
		writer.endSequence();
	}
}
