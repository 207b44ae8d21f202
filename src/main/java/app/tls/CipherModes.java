/*
 * A single constant, DEFAULT, with the value zero.
 */
package app.tls;

/** How a certificate chain is read from its bytes. */
public class CipherModes {

	public static final int DEFAULT = 0;
}
