/*
 * Serialises RSA private key numbers as one DER SEQUENCE: the version first, then eight INTEGER
 * fields, each with tag 2 and holding the content octets the caller set.
 */
package app.tls;

/**
 * An RSA private key (RSAPrivateKey): version, then n, e, d, p, q, dp, dq, qinv as INTEGER contents.
 * flag would add the other primes, which no caller has.
 */
public class ContentBuilder {

	public NumberField version = new NumberField();
	public DataField modulus = new DataField(2);
	public DataField publicExponent = new DataField(2);
	public DataField privateExponent = new DataField(2);
	public DataField prime1 = new DataField(2);
	public DataField prime2 = new DataField(2);
	public DataField exponent1 = new DataField(2);
	public DataField exponent2 = new DataField(2);
	public DataField coefficient = new DataField(2);
	public OptionFlag flag = new OptionFlag();

	public byte[] encode() {
		BinaryWriter writer = new BinaryWriter();
		writer.beginSequence();
		version.writeTo(writer);
		// This is the order RSAPrivateKey fixes, and decoders read by position, so swapping two
		// entries silently yields a different key.
		DataField[] numbers = {modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient};
		for (int i = 0; i < numbers.length; i++)
			numbers[i].writeTo(writer);
		writer.endSequence();
		return writer.toByteArray();
	}
}
