/*
 * Holds DSA numbers as BigIntegers. parse fills only p, q and g from a DER SEQUENCE, leaving
 * publicValue and privateValue as they were.
 */
package app.tls;

import java.math.BigInteger;

/** DSA numbers as JCA keys take them; parse reads the domain p, q, g from their DER SEQUENCE. */
public class DsaParams extends KeyPairData {

	public BigInteger p;
	public BigInteger q;
	public BigInteger g;
	/** y */
	public BigInteger publicValue;
	/** x */
	public BigInteger privateValue;

	public DsaParams() {
		super(2);
	}

	public void parse(byte[] der) {
		BinaryWriter reader = new BinaryWriter(der);
		// Signum 1 reads the content octets as unsigned, so a leading zero byte in a DER INTEGER
		// changes nothing.
		p = new BigInteger(1, reader.get(0).value());
		q = new BigInteger(1, reader.get(1).value());
		g = new BigInteger(1, reader.get(2).value());
	}
}
