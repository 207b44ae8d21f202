/*
 * Reads every certificate from a byte array with the JDK's X.509 CertificateFactory and keeps them
 * as a collection.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/** The certificates of a bundle (a PKCS#7 set or concatenated certificates), read by the JDK. */
public class RawKey {

	public Collection certificates;

	/** Throws TlsException 271 where the bytes hold no certificate. */
	public void load(byte[] data) {
		try {
			certificates = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
		}
		catch (Exception e) {
			// A parse failure keeps its cause inside TlsException 271.
			throw new TlsException(e, 271, TlsException.describe(e));
		}
		// Input that the factory accepts but that yields no certificate is also 271, with an empty
		// message.
		if (certificates.isEmpty())
			throw new TlsException(271, "");
	}
}
