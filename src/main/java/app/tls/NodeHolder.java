/*
 * Writes its value inside a context-specific constructed [0] wrapper (0xA0), which endTagged
 * closes.
 */
package app.tls;

/** The explicitly tagged [0] content of a DER structure. */
public class NodeHolder {

	public AbstractParser value;

	public void writeTo(BinaryWriter writer) {
		writer.writeHeader(0xA0);
		value.writeTo(writer);
		writer.endTagged();
	}
}
