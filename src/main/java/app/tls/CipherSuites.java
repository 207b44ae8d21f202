/*
 * Builds PKIX trust anchors from the non-null entries of allowedValues, or from the platform's
 * default trust manager when none are configured, then runs the JDK's PKIX validator over the
 * chain with revocation checking off. Any failure along the way becomes the result 1: a malformed
 * certificate, an empty anchor set, or a chain that does not reach an anchor. list reports the DER
 * subject names of the same configured certificates.
 */
package app.tls;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Decides whether a certificate chain leads to a trusted certificate. */
public class CipherSuites {

	/** The trusted certificates (X509Certificate, null entries skipped); where none, the platform's. */
	public Vector allowedValues = new Vector();

	/**
	 * Validates the chain's certificates, first to last, up to a trusted certificate (PKIX, without
	 * revocation, which the caller checks itself). Returns 0 when the chain is trusted, else 1.
	 */
	public int validate(CertificateChain chain, String name, int flags) {
		try {
			Set<TrustAnchor> anchors = new HashSet<>();
			for (int i = 0; i < allowedValues.size(); i++)
				if (allowedValues.get(i) != null)
					anchors.add(new TrustAnchor((X509Certificate) allowedValues.get(i), null));
			// This fallback applies only when no non-null entry is configured. list has no
			// fallback, so in that case it returns an empty Vector.
			if (anchors.isEmpty()) {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (X509Certificate trusted : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers())
					anchors.add(new TrustAnchor(trusted, null));
			}
			// PKIXParameters throws when the anchor set is empty, so an empty platform store also
			// ends in 1.
			PKIXParameters parameters = new PKIXParameters(anchors);
			parameters.setRevocationEnabled(false);
			// The path keeps array order, and PKIX treats its first certificate as the target, so
			// chain.certificates must run from the end entity towards the anchor.
			CertPathValidator.getInstance("PKIX").validate(
					CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain.certificates)), parameters);
			return 0;
		}
		catch (Exception e) {
			return 1;
		}
	}

	/** The subject names (DER) of the trusted certificates, for a CertificateRequest. */
	public Vector list() {
		Vector names = new Vector();
		for (int i = 0; i < allowedValues.size(); i++)
			if (allowedValues.get(i) != null)
				names.add(((X509Certificate) allowedValues.get(i)).getSubjectX500Principal().getEncoded());
		return names;
	}
}
