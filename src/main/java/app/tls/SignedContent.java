/*
 * A plain holder of a DSA key's five numbers as byte arrays, with no logic.
 */
package app.tls;

/** The numbers of a DSA key, unsigned big-endian: domain p, q, g, public y, private x. */
public class SignedContent {

	public byte[] p;

	public byte[] q;

	public byte[] g;

	public byte[] y;

	public byte[] x;
}
