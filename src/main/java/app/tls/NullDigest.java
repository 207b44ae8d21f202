/*
 * A Digest whose reset and update do nothing.
 */
package app.tls;

/** The "none" digest: it ignores its input and gives an empty result. */
public class NullDigest extends Digest {

	@Override
	public void reset() {
	}

	@Override
	public void update(byte[] buffer, int offset, int length) {
	}

	@Override
	public byte[] doFinal() {
		// A new empty array is made on each call, so callers never share one result.
		digest = new byte[0];
		return digest;
	}
}
