/*
 * A single method that returns a public key as DER bytes.
 */
package app.tls;

/** Something that holds a public key and gives it as DER SubjectPublicKeyInfo. */
public interface RsaCollector {

	byte[] getPublicKey();
}
