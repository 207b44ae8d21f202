/*
 * An INTEGER, tag 2, whose number is kept as an int.
 */
package app.tls;

import java.math.BigInteger;

/** A version number: an INTEGER. */
public class ProtocolVersionValue extends AbstractParser {

	/** The number; it hides the content octets, which read fills in the base class. */
	public int value;

	public ProtocolVersionValue() {
		tag = 2;
	}

	@Override
	public int parse(byte[] data, int position) {
		// The content octets are read as signed two's complement, and intValue keeps only the low
		// 32 bits of a longer number.
		value = new BigInteger(super.value).intValue();
		return end;
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.writeInt(value);
	}
}
