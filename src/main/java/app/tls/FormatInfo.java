package app.tls;

/** EC key parameters in a PrivateKeyInfo: the named curve's OID. */
public class FormatInfo extends AlgorithmParams {

	public String format;

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.writeOid(format);
	}
}
