/*
 * Plain data holder with public fields and no checks. KeyDescriptor tests privateExponent to
 * decide whether a private RSA key is present.
 */
package app.tls;

/** The numbers of an RSA key, unsigned big-endian; the private ones may be null. */
public class EncryptedContent {

	public byte[] modulus;

	public byte[] publicExponent;

	public byte[] privateExponent;

	public byte[] prime1;

	public byte[] prime2;

	public byte[] exponent1;

	public byte[] exponent2;

	public byte[] coefficient;
}
