/*
 * Holds the numbers of an RSA key pair as public big integers, and passes 1 to the KeyPairData
 * constructor.
 */
package app.tls;

import java.math.BigInteger;

public class RsaParams extends KeyPairData {

	public BigInteger modulus;
	public BigInteger publicExponent;
	public BigInteger privateExponent;
	public BigInteger prime1;
	public BigInteger prime2;
	public BigInteger exponent1;
	public BigInteger exponent2;
	public BigInteger coefficient;

	public RsaParams() {
		super(1);
	}
}
