package app.tls;

/** DSA domain parameters: SEQUENCE { p, q, g INTEGER }, given as INTEGER contents. */
public class ContentDetails extends AlgorithmParams {

	public DataField signature = new DataField(2);
	public DataField publicKey = new DataField(2);
	public DataField digest = new DataField(2);

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		signature.writeTo(writer);
		publicKey.writeTo(writer);
		digest.writeTo(writer);
		writer.endSequence();
	}
}
