/*
 * Parses one DER certificate with the JDK's X.509 CertificateFactory and keeps both the parsed
 * object and its encoded bytes.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** One X.509 certificate from its DER; signer carries its encoding. */
public class KeyContainer {

	public X509Certificate certificate;
	public SignerInfo signer = new SignerInfo();

	/** Throws TlsException 271 where the bytes are not a certificate. */
	public KeyContainer(byte[] der) {
		try {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			// The stored bytes come from the parsed certificate, not from the input array.
			signer.data = certificate.getEncoded();
		}
		catch (Exception e) {
			throw new TlsException(e, 271, TlsException.describe(e));
		}
	}
}
