/*
 * A CipherBase whose transformation string is just its name, with no mode or padding appended.
 */
package app.tls;

import java.security.Provider;

/** A stream cipher: the JDK cipher is named without mode and padding. */
public class StreamCipherAdapter extends CipherBase {

	public StreamCipherAdapter(String name, Provider provider) {
		super(name, provider);
	}

	@Override
	public String transformation() {
		return name;
	}
}
