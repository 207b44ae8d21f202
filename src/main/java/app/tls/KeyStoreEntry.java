/*
 * Loads a PKCS#12 store from bytes into a JDK KeyStore and turns any failure into a TlsException
 * code.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

/** A password-protected key and certificate container (PKCS#12), read by the JDK. */
public class KeyStoreEntry {

	public KeyStore store;

	/**
	 * Throws TlsException 500 where the bytes are such a container but the password does not open
	 * it, and 271 where they are not one.
	 */
	public void load(byte[] data, String password) {
		try {
			store = KeyStore.getInstance("PKCS12");
			// A null password is passed on as a null char array rather than as an empty one.
			store.load(new ByteArrayInputStream(data), password == null ? null : password.toCharArray());
		}
		catch (Exception e) {
			// Only an exception whose cause is UnrecoverableKeyException maps to 500; every other
			// failure, including bytes of an unknown format, maps to 271.
			throw new TlsException(e, e.getCause() instanceof UnrecoverableKeyException ? 500 : 271, TlsException.describe(e));
		}
	}
}
