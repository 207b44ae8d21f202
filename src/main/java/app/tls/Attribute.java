/*
 * Writes a SEQUENCE holding its type OID, then its values, then whatever a subclass adds in
 * writeMore. The name and critical fields set by the second constructor play no part in that
 * encoding.
 */
package app.tls;

/**
 * A typed value: in a key container a ContentInfo, SEQUENCE { type OID, [0] value }; in a
 * certificate an extension given by name (OID), value octets and criticality.
 */
public class Attribute extends AbstractParser {

	public OidField type = new OidField();
	public NodeHolder values = new NodeHolder();
	public String name;
	public boolean critical;

	public Attribute() {
	}

	public Attribute(String name, byte[] value, boolean critical) {
		this.name = name;
		// Stores the octets in the inherited content field, which this writeTo does not use.
		this.value = value;
		this.critical = critical;
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		type.writeTo(writer);
		values.writeTo(writer);
		writeMore(writer);
		writer.endSequence();
	}

	/** Writes what follows the value inside the SEQUENCE. */
	protected void writeMore(BinaryWriter writer) {
	}
}
