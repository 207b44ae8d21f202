/*
 * A DigestBase that names SHA-1 to its base constructor.
 */
package app.tls;

public class Sha1Digest extends DigestBase {

	public Sha1Digest() {
		super("SHA-1");
	}
}
