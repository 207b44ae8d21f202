/*
 * Builds a chain of X.509 certificates with keys, from PEM text or certificate DER, and derives
 * the fields the rest of the code reads. Both public constructors end in init, which records the
 * kind, takes the first certificate's public key unless a PUBLIC KEY block already set one, and
 * fills keyIdentity, keyType and publicKeyData; node stays null when no certificate was read. Most
 * getters read only certificates[0] and give "" or null where there is none, while getValue,
 * getSubjectName and getIssuerName need at least one. The extension readers walk the DER from
 * getExtensionValue with BinaryWriter.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.EdECKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.XECKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Vector;

/**
 * A certificate, or a chain of them, with the keys of the first. Read from PEM text (CERTIFICATE,
 * PUBLIC KEY and PRIVATE KEY blocks, the last two as X.509 and PKCS#8 DER) or from certificate DER,
 * over the JDK's CertificateFactory and KeyFactory.
 */
public class CertificateChain {

	/** The key kinds that resolveAlgorithm names. */
	public static final String RSA_TYPE = "RSA", DSA_TYPE = "DSA", EC_TYPE = "EC", DH_TYPE = "XDH";

	/** The certificates; the first is the one the chain stands for. */
	public X509Certificate[] certificates = new X509Certificate[0];
	public PublicKey publicKey;
	public PrivateKey privateKey;
	/** This chain where it holds a certificate (getValue gives it), else null. */
	public CertificateChain node;
	/** The first certificate's serial number, a character a byte. */
	public KeyMaterial keyIdentity;
	/** The kind given to the constructor. */
	public int kindCode;
	/** The key's algorithm name, and its public key DER. */
	public String keyType = "";
	public byte[] publicKeyData;

	/**
	 * Reads the PEM blocks of the text. With a selector other than "*" the certificate whose
	 * subject text contains it comes first. Text without a certificate leaves node null.
	 */
	public CertificateChain(int kind, String text, String password, String selector) {
		Vector found = new Vector();
		try {
			// begin + 11 skips "-----BEGIN ", and each search restarts one past the last BEGIN, so
			// the blocks are visited in text order.
			for (int begin = text.indexOf("-----BEGIN "); begin >= 0; begin = text.indexOf("-----BEGIN ", begin + 1)) {
				int start = text.indexOf("-----", begin + 11);
				// The label runs up to the next five dashes, so "-----BEGIN CERTIFICATE-----"
				// gives "CERTIFICATE", and start + 5 then lands just after the label line's
				// dashes.
				String label = text.substring(begin + 11, start);
				// A block without its END marker makes indexOf give -1, the substring throws, and
				// the catch below turns that into TlsException.
				byte[] der = Base64.getMimeDecoder().decode(text.substring(start + 5, text.indexOf("-----END " + label, start)));
				// Blocks with other labels are decoded and skipped; one CERTIFICATE block may hold
				// several certificates, all appended in order, and a later key block replaces an
				// earlier key of the same kind.
				if (label.equals("CERTIFICATE"))
					found.addAll(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(der)));
				else if (label.equals("PUBLIC KEY"))
					publicKey = KeyFactory.getInstance(new BinaryWriter(der).get(0).asText()).generatePublic(new X509EncodedKeySpec(der));
				else if (label.equals("PRIVATE KEY"))
					privateKey = KeyFactory.getInstance(new BinaryWriter(der).get(1).asText()).generatePrivate(new PKCS8EncodedKeySpec(der));
			}
		}
		catch (Exception e) {
			throw new TlsException(e);
		}
		// Runs only for a selector other than null and "*", matching against the subject as text;
		// the first match moves to the front and the rest keep their order.
		for (int i = 0; selector != null && !selector.equals("*") && i < found.size(); i++) {
			if (((X509Certificate) found.get(i)).getSubjectX500Principal().toString().contains(selector)) {
				found.add(0, found.remove(i));
				break;
			}
		}
		// init runs after every key block has been read, so a PUBLIC KEY block takes precedence
		// over the certificate's own key.
		init(kind, (X509Certificate[]) found.toArray(new X509Certificate[0]));
	}

	/** Reads the certificates of the DER; mode is the caller's cipher mode, which reading needs not. */
	public CertificateChain(int kind, byte[] der, String password, String selector, Object mode) {
		// Reads any number of concatenated DER certificates; this constructor never sets a private
		// key.
		try {
			init(kind, CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(der))
					.toArray(new X509Certificate[0]));
		}
		catch (CertificateException e) {
			throw new TlsException(e);
		}
	}

	private CertificateChain(X509Certificate certificate) {
		// Kind 0 and no private key; getCertificates uses this for its single-certificate chains.
		init(0, new X509Certificate[] { certificate });
	}

	private void init(int kind, X509Certificate[] read) {
		kindCode = kind;
		certificates = read;
		// With no certificate, node and keyIdentity stay null, and only a key from a PEM block
		// sets keyType.
		if (read.length > 0) {
			node = this;
			if (publicKey == null)
				publicKey = read[0].getPublicKey();
			// The serial's two's-complement bytes, a leading zero included, become one char each;
			// e.g. serial 255 gives the chars 0x00 and 0xFF.
			keyIdentity = new KeyMaterial(new String(read[0].getSerialNumber().toByteArray(), StandardCharsets.ISO_8859_1));
		}
		if (publicKey != null) {
			keyType = publicKey.getAlgorithm();
			// keyType is the JCA algorithm name, such as "RSA" or "EC", and publicKeyData is the
			// key's X.509 encoding.
			publicKeyData = publicKey.getEncoded();
		}
	}

	/** The first certificate. */
	public Object getValue() {
		return certificates[0];
	}

	/** How many of the certificates are outside their validity period now. */
	public int countExpired() {
		int expired = 0;
		for (X509Certificate certificate : certificates) {
			try {
				// CertificateExpiredException and CertificateNotYetValidException both extend
				// CertificateException, so certificates that are not yet valid are counted too.
				certificate.checkValidity();
			}
			catch (CertificateException e) {
				expired++;
			}
		}
		return expired;
	}

	/** Each certificate as a chain of its own; the first keeps the private key. */
	public CertificateChain[] getCertificates() {
		CertificateChain[] chains = new CertificateChain[certificates.length];
		for (int i = 0; i < chains.length; i++)
			chains[i] = new CertificateChain(certificates[i]);
		if (chains.length > 0)
			chains[0].privateKey = privateKey;
		return chains;
	}

	/** The first certificate's DER; empty where there is none. */
	public byte[] getEncoded() {
		try {
			return certificates.length > 0 ? certificates[0].getEncoded() : new byte[0];
		}
		catch (CertificateException e) {
			throw new TlsException(e);
		}
	}

	public byte[] getData() {
		return getEncoded();
	}

	/** The subject as text, as in "CN=a, O=b"; "" without a certificate. */
	public String getSubjectText() {
		return certificates.length > 0 ? certificates[0].getSubjectX500Principal().toString() : "";
	}

	public DistinguishedName getSubjectName() {
		// Throws ArrayIndexOutOfBoundsException when there is no certificate;
		// DistinguishedName.parse reads the name's DER.
		return name(certificates[0].getSubjectX500Principal().getEncoded());
	}

	public DistinguishedName getIssuerName() {
		return name(certificates[0].getIssuerX500Principal().getEncoded());
	}

	private static DistinguishedName name(byte[] der) {
		DistinguishedName name = new DistinguishedName();
		name.parse(der);
		return name;
	}

	/** The alternative names, in the text of CryptoUtils.formatSubjectAltNames; "" where none. */
	public String getAltNames() {
		byte[] names = certificates.length > 0 ? certificates[0].getExtensionValue("2.5.29.17") : null;
		return names == null ? "" : CryptoUtils.formatSubjectAltNames(new BinaryWriter(names).value());
	}

	/** The subject key identifier in hex; "" where there is none. */
	public String getIdentifier() throws CryptoException {
		byte[] identifier = certificates.length > 0 ? certificates[0].getExtensionValue("2.5.29.14") : null;
		return identifier == null ? "" : HexFormat.of().formatHex(new BinaryWriter(new BinaryWriter(identifier).value()).value());
	}

	/** The key id of the authority key identifier in hex; "" where there is none. */
	public String getAuthorityIdentifier() {
		byte[] identifier = certificates.length > 0 ? certificates[0].getExtensionValue("2.5.29.35") : null;
		BinaryWriter keyId = identifier == null ? null : new BinaryWriter(identifier).unwrap().get(0);
		// Tag 0x80 is the context-specific [0] keyIdentifier; when the first element is another
		// field, "" is returned.
		return keyId == null || keyId.tag != 0x80 ? "" : HexFormat.of().formatHex(keyId.value());
	}

	/** The URIs of the first certificate's CRL distribution points. */
	public Vector getCrlUrls() {
		Vector urls = new Vector();
		byte[] points = certificates.length > 0 ? certificates[0].getExtensionValue("2.5.29.31") : null;
		if (points != null)
			collectUris(new BinaryWriter(new BinaryWriter(points).value()), urls);
		return urls;
	}

	private static void collectUris(BinaryWriter element, Vector urls) {
		// 0x86 is the context-specific [6] tag of a URI general name; its bytes become text one
		// char a byte.
		if (element.tag == 0x86)
			urls.add(new String(element.value(), StandardCharsets.ISO_8859_1));
		// Recursion enters only constructed elements (bit 0x20), so the whole tree is searched and
		// URIs come out in encoding order.
		for (int i = 0; (element.tag & 0x20) != 0 && i < element.size(); i++)
			collectUris(element.get(i), urls);
	}

	public String getSignatureAlgorithm() {
		return certificates.length > 0 ? certificates[0].getSigAlgName() : null;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** The public key DER in hex; "" without a public key. */
	public String getKeyData() {
		return publicKey == null ? "" : HexFormat.of().formatHex(publicKey.getEncoded());
	}

	public boolean hasPrivateKey() {
		return privateKey != null;
	}

	public boolean isPrivateAllowed() { return hasPrivateKey(); }

	/** Whether there is a private key, which getEcKey gives. */
	public boolean hasKeyInfo() { return hasPrivateKey(); }

	/** 1 RSA, 2 DSA, 3 EC, 4 the curves with OID-named keys (Ed25519, Ed448, X25519, X448); 0 none. */
	public int getType() {
		// The public key decides when both are present, so a chain holding only a private key
		// still gets a type.
		Key key = publicKey != null ? publicKey : privateKey;
		return key instanceof RSAKey ? 1 : key instanceof DSAKey ? 2 : key instanceof ECKey ? 3
				: key instanceof EdECKey || key instanceof XECKey ? 4 : 0;
	}

	public int getKeyType() { return getType(); }

	/** The curve's name: its standard name, or for EC its OID; "" for other keys. */
	public String getCurveName() {
		try {
			if (publicKey instanceof ECKey) {
				AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
				parameters.init(((ECKey) publicKey).getParams());
				return parameters.getParameterSpec(ECGenParameterSpec.class).getName();
			}
			if (publicKey instanceof EdECKey)
				return ((EdECKey) publicKey).getParams().getName();
			return publicKey instanceof XECKey ? ((NamedParameterSpec) ((XECKey) publicKey).getParams()).getName() : "";
		}
		catch (Exception e) {
			// Any lookup failure, such as parameters the JDK cannot name, becomes TlsException.
			throw new TlsException(e);
		}
	}

	/** A type-4 public key: its raw value and curve code; null where there is none. */
	public Object getKeyInfo() {
		if (getType() != 4 || publicKey == null)
			return null;
		// In the public key's encoding, element 0 names the algorithm and element 1 holds the raw
		// key bits; the algorithm text goes through curveIdOf, so an unknown one gives code -1.
		BinaryWriter info = new BinaryWriter(publicKey.getEncoded());
		return new EcParamsInfo(info.get(1).getBytes(), new CurveId(CertificateInfo.curveIdOf(info.get(0).asText())));
	}

	/** A type-4 private key: its raw value and curve code; null where there is none. */
	public Object getEcKey() {
		if (getType() != 4 || privateKey == null)
			return null;
		BinaryWriter info = new BinaryWriter(privateKey.getEncoded());
		// In the PKCS#8 encoding, element 1 names the algorithm and element 2 is an OCTET STRING
		// wrapping another OCTET STRING, the raw private key that unwrap().value() reaches.
		return new EcKey(info.get(2).unwrap().value(), new CurveId(CertificateInfo.curveIdOf(info.get(1).asText())));
	}
}
