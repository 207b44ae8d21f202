/*
 * Reuses ContentInfo's recipients list under the name attributes, so both names refer to one list.
 */
package app.tls;

/** A bag holding an encrypted private key, with its attributes. */
public class Envelope extends ContentInfo {

	public final NodeList attributes = recipients;
}
