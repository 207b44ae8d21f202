/*
 * A DigestBase that passes MD5_NAME to its base to select MD5.
 */
package app.tls;

public class Md5Digest extends DigestBase {

	public Md5Digest() {
		super(MD5_NAME);
	}
}
