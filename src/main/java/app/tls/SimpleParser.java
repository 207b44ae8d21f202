/*
 * An AbstractParser preset to the INTEGER tag 2, with all behaviour inherited.
 */
package app.tls;

/** An INTEGER given by its content octets. */
public class SimpleParser extends AbstractParser {

	public SimpleParser() {
		tag = 2;
	}
}
