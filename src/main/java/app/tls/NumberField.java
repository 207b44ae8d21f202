/*
 * Holds an int and writes it as a DER INTEGER through BinaryWriter.
 */
package app.tls;

/** A small INTEGER member of a DER structure (a version or a count). */
public class NumberField {

	public int value;

	public void writeTo(BinaryWriter writer) {
		writer.writeInt(value);
	}
}
