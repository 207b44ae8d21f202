/*
 * A DigestBase under another name, with no behaviour of its own.
 */
package app.tls;

public class DigestImpl extends DigestBase {

	public DigestImpl(String name) {
		super(name);
	}
}
