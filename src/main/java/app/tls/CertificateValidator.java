/*
 * Parses the peer chain from text, re-encodes each certificate to DER and joins them into one
 * CertificateChain. It then checks the leaf's names against the host before asking a CipherSuites
 * instance, loaded with the parsed trust anchors, to judge the chain. The host check runs first,
 * so a chain that is both misnamed and untrusted reports HOST_MISMATCH. A parse or crypto failure
 * also puts its description in reason[0].
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Checks a peer's certificate chain: that it leads to one of the trusted certificates (through
 * {@link CipherSuites}) and that the leaf names the host. Returns 0, a problem code for the
 * application to judge, or 280 for a chain that cannot be read.
 */
public final class CertificateValidator {

	public static final int HOST_MISMATCH = 282, UNTRUSTED = 283;

	/**
	 * @param chain the certificates as base64 DER text (PEM armour allowed), leaf first
	 * @param trusted the trusted certificates as PEM blocks, or as base64 DER separated by commas
	 */
	public static int validate(CertificateChain leaf, Vector chain, String trusted, String alias, int flags, String host,
		String signatureSchemes, String[] reason, String[] result, boolean verbose) {
		// Cleared first so that a success leaves an empty message; result and reason must each
		// have at least one slot.
		result[0] = "";
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			TlsBuffer der = new TlsBuffer();
			// Each entry is parsed and re-encoded, so armour and line breaks are gone before the
			// joined DER reaches CertificateChain.
			for(Object text : chain) {
				der.writeBytes(read(factory, (String) text).getEncoded());
			}
			CertificateChain certificates = new CertificateChain(0, der.toBytes(), "", "*", null);
			if(host != null && host.length() > 0 && !matchesHost(certificates.certificates[0], host)) {
				return problem(HOST_MISMATCH, "certificate does not name " + host, result);
			}
			CipherSuites trust = new CipherSuites();
			// Splitting on each END armour line or on commas gives one piece per certificate. The
			// BEGIN lines left in a piece are stripped by read, and blank pieces, such as the text
			// after the last END line, are skipped. A null list loads no anchors.
			for(String text : trusted == null ? new String[0] : trusted.split("-----END[^\\n]*-----|,")) {
				if(text.trim().length() > 0) {
					trust.allowedValues.add(read(factory, text));
				}
			}
			if(trust.validate(certificates, host, flags) != 0) {
				X509Certificate last = certificates.certificates[certificates.certificates.length - 1];
				return problem(UNTRUSTED, "certificate not trusted: " + last.getIssuerX500Principal(), result);
			}
			return 0;
		} catch(Exception e) {
			reason[0] = TlsException.describe(e);
			return problem(280, reason[0], result);
		}
	}

	/** A certificate from its base64 DER, armour lines ("-----...") left out. */
	static X509Certificate read(CertificateFactory factory, String text) throws Exception {
		// The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
		// wrapped PEM bodies decode once the armour lines are removed.
		String base64 = text.replaceAll("-----[^\\n]*-----", "");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
	}

	static int problem(int code, String text, String[] result) {
		result[0] = text;
		return code;
	}

	/** The host against the DNS names of the leaf, or its common name where it has none; "*." matches one label. */
	static boolean matchesHost(X509Certificate cert, String host) throws Exception {
		Vector<String> names = new Vector<>();
		Collection<List<?>> alternatives = cert.getSubjectAlternativeNames();
		if(alternatives != null) {
			for(List<?> entry : alternatives) {
				// Types 2 (dNSName) and 7 (iPAddress) are the name kinds kept; the JDK gives both
				// as strings.
				if((Integer) entry.get(0) == 2 || (Integer) entry.get(0) == 7) {
					names.add((String) entry.get(1));
				}
			}
		}
		if(names.isEmpty()) {
			for(String part : cert.getSubjectX500Principal().getName().split(",")) {
				if(part.startsWith("CN=")) {
					names.add(part.substring(3));
				}
			}
		}
		// A wildcard covers exactly one leftmost label: "*.b.c" matches "a.b.c" because ".b.c"
		// equals the name after its star, but it matches neither "x.a.b.c" nor "b.c".
		for(String name : names) {
			if(name.equalsIgnoreCase(host) || name.startsWith("*.") && host.indexOf('.') > 0
				&& host.substring(host.indexOf('.')).equalsIgnoreCase(name.substring(1))) {
				return true;
			}
		}
		return false;
	}
}
