/*
 * Holds one string value, which is set at construction and kept in a public field.
 */
package app.tls;

/** A certificate's serial number, one character a byte. */
public class KeyMaterial {

	public String value;

	public KeyMaterial(String value) {
		this.value = value;
	}
}
