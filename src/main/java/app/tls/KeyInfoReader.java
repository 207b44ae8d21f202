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
		if (headerReader.hasContent == false) {
			return pos;
		}

		pos = valueReader.read(data, pos);
		if (valueReader.hasContent == false) {
			return pos;
		}

		byte[] subData = valueReader.value;
		if (subData[0] != 0) {
			throw new TlsException(225, MessageStrings.message(342, 31, 22));
		}
		byte[] bytes = new byte[subData.length - 1];
		System.arraycopy(subData, 1, bytes, 0, bytes.length);

		if (headerReader.algorithm.oid.equals(AttributeOids.SESSION)) {
			delegate = new SessionReader();
			delegate.read(bytes, 0);
		}
		else if (headerReader.algorithm.oid.equals(AttributeOids.CHAIN)) {
			delegate = new ChainReader();
			delegate.read(bytes, 0);
		}
		else if (headerReader.algorithm.oid.equals(AttributeOids.VALUE)) {
			delegate = new ValueReader(bytes);
		}
		else if (headerReader.algorithm.oid.equals(AttributeOids.RAW_A) || headerReader.algorithm.oid.equals(AttributeOids.RAW_B)) {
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
