/*
 * The abstract digest contract: subclasses supply reset, update and doFinal, and must store the
 * result in digest and set digestBits. finish and digest build on these three, so a whole message
 * takes one call.
 */
package app.tls;

/**
 * The project's digest base. The final input is given to finish (or digest, for a whole message),
 * which leaves the result in {@link #digest}.
 */
public abstract class Digest {

	public static final String MD5_NAME = "MD5";
	public static final String SHA3_NAME = "SHA3-256";

	public int digestBits;
	public byte[] digest;

	public abstract void reset();

	public abstract void update(byte[] buffer, int offset, int length);

	public abstract byte[] doFinal();

	public byte[] finish(byte[] buffer, int offset, int length) {
		update(buffer, offset, length);
		return doFinal();
	}

	public byte[] digest(byte[] data) {
		return finish(data, 0, data.length);
	}
}
