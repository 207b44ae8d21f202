/*
 * Unchecked, so engine code can throw it without declaring it.
 */
package app.tls;

/** Unchecked error for an argument that an engine cannot take. */
public class IllegalInput extends IllegalArgumentException {

	public IllegalInput(String message) {
		super(message);
	}
}
