package app.tls;

/**
 * An RSA private key (RSAPrivateKey): version, then n, e, d, p, q, dp, dq, qinv as INTEGER contents.
 * flag would add the other primes, which no caller has.
 */
public class ContentBuilder {

	public NumberField version = new NumberField();
	public DataField salt = new DataField(2);
	public DataField iv = new DataField(2);
	public DataField mac = new DataField(2);
	public DataField keyBlock = new DataField(2);
	public DataField nonce = new DataField(2);
	public DataField ciphertext = new DataField(2);
	public DataField header = new DataField(2);
	public DataField tag = new DataField(2);
	public OptionFlag flag = new OptionFlag();

	public byte[] encode() {
		BinaryWriter writer = new BinaryWriter();
		writer.beginSequence();
		version.writeTo(writer);
		DataField[] numbers = {salt, iv, mac, keyBlock, nonce, ciphertext, header, tag};
		for (int i = 0; i < numbers.length; i++)
			numbers[i].writeTo(writer);
		writer.endSequence();
		return writer.toByteArray();
	}
}
