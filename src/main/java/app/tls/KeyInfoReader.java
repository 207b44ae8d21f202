/*
 * Parses a public-key structure with tag 48: an algorithm header, then a value whose leading zero
 * byte is stripped. The remaining bytes go to a reader chosen by the algorithm OID. writeTo writes
 * the header and value back under the same tag.
 */
package app.tls;

public class KeyInfoReader extends AbstractParser {

	public HeaderReader headerReader = new HeaderReader();
	public ValueReader valueReader = new ValueReader();
	public AbstractParser delegate = null;

	public KeyInfoReader() {
		tag = 48;
	}

	@Override
	public int parse(byte[] data, int position) {
		int pos = position;

		pos = headerReader.read(data, pos);
		// A missing header or value stops parsing and returns the position reached so far.
		if (headerReader.hasContent == false) {
			return pos;
		}

		pos = valueReader.read(data, pos);
		if (valueReader.hasContent == false) {
			return pos;
		}

		byte[] subData = valueReader.value;
		// A value with any other leading byte is rejected with code 225.
		if (subData[0] != 0) {
			throw new TlsException(225, MessageStrings.message(342, 31, 22));
		}
		byte[] bytes = new byte[subData.length - 1];
		System.arraycopy(subData, 1, bytes, 0, bytes.length);

		// RSA and DSA bytes are parsed further; EC, Ed25519 and Ed448 bytes are kept raw in a
		// ValueReader.
		if (headerReader.algorithm.oid.equals(AttributeOids.RSA_OID)) {
			delegate = new SessionReader();
			delegate.read(bytes, 0);
		}
		else if (headerReader.algorithm.oid.equals(AttributeOids.DSA_OID)) {
			delegate = new ChainReader();
			delegate.read(bytes, 0);
		}
		else if (headerReader.algorithm.oid.equals(AttributeOids.EC_OID)) {
			delegate = new ValueReader(bytes);
		}
		else if (headerReader.algorithm.oid.equals(AttributeOids.ED25519_OID) || headerReader.algorithm.oid.equals(AttributeOids.ED448_OID)) {
			delegate = new ValueReader(bytes);
		}
		else {
			// unknown algorithm
			throw new TlsException(225, TextBuilder.build(new StringBuilder().append(MessageStrings.message(373, 43, 39)), headerReader.algorithm.oid, ")."));
		}

		return parseNested(data, pos);
	}

	@Override
	public void writeTo(BinaryWriter writer) {

		BinaryWriter bytesWriter = new BinaryWriter();
		headerReader.writeTo(bytesWriter);
		bytesWriter.writeField(valueReader.value, valueReader.tag);

		bytesWriter.tag = tag;
		writer.write(bytesWriter.toByteArray());
	}
}
