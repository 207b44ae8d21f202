/*
 * A DigestBase that passes the name held in SHA3_NAME to its base constructor.
 */
package app.tls;

public class Sha3Digest extends DigestBase {

	public Sha3Digest() {
		super(SHA3_NAME);
	}
}
