/*
 * A DigestBase that names SHA-256 to its base constructor.
 */
package app.tls;

public class Sha2Digest extends DigestBase {

	public Sha2Digest() {
		super("SHA-256");
	}
}
