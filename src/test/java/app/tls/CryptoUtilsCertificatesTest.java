/*
 * Builds a three-level chain of X.509 certificates by filling SignedMessage fields and signing
 * them with the JDK: a self-signed RSA root, an EC intermediate and an Ed25519 leaf. The tests
 * then check CryptoUtils against that chain. The JDK's certificate parser confirms the layout. The
 * tests cover ordering a set of certificates by issuer, sorting keyed entries and finding a
 * certificate by name. They also cover following issuers through a text bundle or by key
 * identifier, signature checks per key type, and validateSignature's codes for trust, expiry,
 * name, algorithm and revocation. A local HTTP server shows that the revocation check fetches
 * nothing for these URLs.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** J19: certificates built, ordered, found, verified and validated by CryptoUtils. */
class CryptoUtilsCertificatesTest {

	/**
	 * Generated once per class load. Each certificate is signed by its issuer's private key: INTER
	 * signs the leaf, and ROOT signs both itself and the intermediate. OTHER is an unrelated RSA
	 * key for certificates outside the chain.
	 */
	static final KeyPair ROOT = pair("RSA"), INTER = pair("EC"), LEAF = pair("Ed25519"), OTHER = pair("RSA");
	static final byte[] ROOT_CERT = certificate("CN=Root,O=App", ROOT, "CN=Root,O=App", ROOT, "SHA256withRSA", AttributeOids.SHA256_WITH_RSA, 0, 30, true, null);
	static final byte[] INTER_CERT = certificate("CN=Inter,O=App", INTER, "CN=Root,O=App", ROOT, "SHA256withRSA", AttributeOids.SHA256_WITH_RSA, 0, 30, true, null);
	static final byte[] LEAF_CERT = certificate("CN=Leaf,O=App", LEAF, "CN=Inter,O=App", INTER, "SHA256withECDSA", AttributeOids.SHA256_WITH_ECDSA, 0, 30, false, null);

	/**
	 * EC keys use the secp256r1 curve, Ed25519 takes no parameter, and other algorithms get a
	 * 2048-bit size.
	 */
	static KeyPair pair(String algorithm) {
		try {
			return CryptoUtilsKeyParamsTest.generate(algorithm, algorithm.equals("EC") ? new ECGenParameterSpec("secp256r1")
					: algorithm.equals("Ed25519") ? null : 2048);
		}
		catch (Exception e) {
			// Checked exceptions are wrapped so this can run inside static field initialisers.
			throw new IllegalStateException(e);
		}
	}

	/** DER of a type with its content (short or one-byte long lengths). */
	static byte[] der(int tag, byte[]... parts) {
		ByteBuilder content = new ByteBuilder();
		for (byte[] part : parts)
			content.append(part);
		byte[] body = content.toByteArray();
		ByteBuilder out = new ByteBuilder();
		out.append((byte) tag);
		// Bodies must be at most 255 bytes. Up to 127 takes one length byte, and 128 to 255 gets
		// the 0x81 prefix, so a 200-byte body is written as tag, 0x81, 0xC8, body.
		if (body.length > 127)
			out.append((byte) 0x81);
		out.append((byte) body.length);
		out.append(body);
		return out.toByteArray();
	}

	/**
	 * A certificate laid out as buildEnvelope lays it out (the project's SignedMessage), signed by the
	 * JDK: valid from {@code from} days after today for {@code days} days, a CA where {@code ca}, with a
	 * CRL distribution point where {@code crlUrl} is given, and the further extensions.
	 */
	static byte[] certificate(String subject, KeyPair key, String issuer, KeyPair signer, String algorithm, String oid,
			int from, int days, boolean ca, String crlUrl, AttributeEntry... more) {
		try {
			SignedMessage message = new SignedMessage();
			// X.509 encodes version 3 as the value 2, and extensions require version 3.
			message.structure.version.value = 2;
			// The serial is the subject's hash masked to 24 bits. It is never negative, and the
			// same subject always gets the same serial.
			message.structure.serial.value = BigInteger.valueOf(subject.hashCode() & 0xffffff).toByteArray();
			message.structure.issuer = CryptoUtils.parseAttributes(issuer);
			message.structure.subject = CryptoUtils.parseAttributes(subject);
			// The dates are UTCTime text with a two-digit year, and tag 0x17 below marks both as
			// UTCTime. A negative from moves the window into the past, as the expired-leaf case
			// uses.
			DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'");
			ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).plusDays(from);
			message.structure.notBefore.value = utc.format(start).getBytes();
			message.structure.notBefore.tag = 0x17;
			message.structure.notAfter.value = utc.format(start.plusDays(days)).getBytes();
			message.structure.notAfter.tag = 0x17;
			message.structure.keyInfo.load(key.getPublic().getEncoded());
			message.signatureAlgorithm.algorithm.oid = oid;
			// Only signature names ending in RSA mark this algorithm field as present; the ECDSA,
			// DSA and Ed25519 names leave it absent.
			message.signatureAlgorithm.value.hasContent = algorithm.endsWith("RSA");
			SequenceBuilder extensions = new SequenceBuilder();
			if (ca)
				extensions.items.add(extension("2.5.29.19", der(0x30, der(1, new byte[] { -1 }))));
			if (crlUrl != null)
				extensions.items.add(extension("2.5.29.31", der(0x30, der(0x30, der(0xA0, der(0xA0, der(0x86, crlUrl.getBytes())))))));
			extensions.items.addAll(java.util.Arrays.asList(more));
			// The extensions field is written only when at least one extension was added.
			message.structure.attributes.hasContent = extensions.items.size() > 0;
			message.structure.attributes.value = extensions.build();
			Signature signature = Signature.getInstance(algorithm);
			signature.initSign(signer.getPrivate());
			// The signature covers the encoded to-be-signed structure, so every field above must
			// be set before this line.
			signature.update(message.structure.encode());
			byte[] signed = signature.sign();
			// BIT STRING content needs a leading unused-bits byte, left at 0, so the signature is
			// copied in at offset 1.
			message.content.value = new byte[signed.length + 1];
			System.arraycopy(signed, 0, message.content.value, 1, signed.length);
			return message.encode();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value becomes the extension's octets, and the OID names the extension.
	 */
	static AttributeEntry extension(String oid, byte[] value) {
		AttributeEntry entry = new AttributeEntry();
		entry.type.oid = oid;
		entry.value.value = value;
		return entry;
	}

	static String pem(byte[] der) {
		// The MIME encoder breaks the Base64 into 76-character lines separated by CRLF.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
	}

	static CertificateChain chain(byte[]... certificates) {
		StringBuilder text = new StringBuilder();
		for (byte[] certificate : certificates)
			text.append(pem(certificate));
		return new CertificateChain(7, text.toString(), "", "*");
	}

	static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	static SignerEntry entry(byte[] der) {
		SignerEntry entry = new SignerEntry();
		entry.parse(der);
		return entry;
	}

	static String subject(Object entry) {
		// formatName joins the parsed attributes with a comma and a space, giving text such as
		// "CN=Root, O=App".
		return CryptoUtils.formatName(((SignerEntry) entry).message.structure.subject);
	}

	@Test
	void certificatesLaidOutAsBuildEnvelopeReadInTheJdk() throws Exception {
		X509Certificate leaf = x509(LEAF_CERT);
		// parseAttributes keeps the text's order in the DER, which RFC 2253 text reverses
		assertEquals("O=App,CN=Leaf", leaf.getSubjectX500Principal().getName());
		// The leaf's issuer name equals the intermediate's subject name, which chain linking
		// depends on.
		assertEquals(x509(INTER_CERT).getSubjectX500Principal(), leaf.getIssuerX500Principal());
		leaf.verify(INTER.getPublic());
		x509(INTER_CERT).verify(ROOT.getPublic());
		// The JDK reports Integer.MAX_VALUE for a CA with no path length constraint.
		assertEquals(Integer.MAX_VALUE, x509(ROOT_CERT).getBasicConstraints());
	}

	static KeyDescriptor descriptor(KeyPair pair) {
		// The key's type decides which extractor fills which field: 1 for RSA, 2 for DSA, 3 for
		// the EC parameters, and anything else for the certificate info.
		CertificateChain holder = CryptoUtilsKeyParamsTest.chain(pair);
		KeyDescriptor key = new KeyDescriptor();
		key.type = holder.getType();
		if (key.type == 1)
			key.rsa = (EncryptedContent) CryptoUtils.extractRsaKey(holder, false);
		else if (key.type == 2)
			key.dsa = (SignedContent) CryptoUtils.extractDsaKey(holder);
		else if (key.type == 3)
			key.ecKey = (CertificateInfo) CryptoUtils.toEcKeyParams(holder);
		else
			key.certInfo = (CertificateInfo) CryptoUtils.toCertificateInfo(holder);
		return key;
	}

	@Test
	void buildEnvelopeEndsAtTheHiddenLabelOfTheKeyBlock() throws Exception {
		// formatByType armours the public key under one hidden label and buildEnvelope reads it back
		// under another (8242, 10, 118): their placeholders differ, so every key type ends there
		CertificateChain rsaIssuer = chain(ROOT_CERT);
		rsaIssuer.privateKey = ROOT.getPrivate();
		KeyPair dsa = pair("DSA");
		// A self-signed DSA CA lets a DSA key also act as issuer; the OID is DSA with SHA-256.
		CertificateChain dsaIssuer = chain(certificate("CN=Dsa,O=App", dsa, "CN=Dsa,O=App", dsa, "SHA256withDSA", "2.16.840.1.101.3.4.3.2", 0, 30, true, null));
		dsaIssuer.privateKey = dsa.getPrivate();
		// Four key types, each with no issuer, with an RSA issuer and with a DSA issuer: all
		// twelve runs must fail the same way.
		for (KeyPair pair : new KeyPair[] { ROOT, dsa, INTER, LEAF })
			for (CertificateChain issuer : new CertificateChain[] { null, rsaIssuer, dsaIssuer }) {
				TlsException e = assertThrows(TlsException.class,
						() -> CryptoUtils.buildEnvelope(descriptor(pair), "CN=Built,O=App", 7, 0, 30, issuer, null, "SHA256"));
				assertEquals(280, e.code);
				assertEquals("s8242_10_118", e.getMessage());
			}
	}

	@Test
	void orderChainPutsIssuersFirstAndLeftoversLast() {
		byte[] stranger = certificate("CN=Stranger,O=Else", OTHER, "CN=Stranger,O=Else", OTHER, "SHA256withRSA", AttributeOids.SHA256_WITH_RSA, 0, 30, true, null);
		Vector certificates = new Vector();
		// The input order is inter, stranger, leaf, root. The stranger is self-signed under
		// another name and links to nothing.
		for (byte[] der : new byte[][] { INTER_CERT, stranger, LEAF_CERT, ROOT_CERT })
			certificates.add(entry(der));
		CryptoUtils.orderChain(certificates);
		assertEquals(4, certificates.size());
		// Each issuer comes before what it signed, and the unlinked stranger goes to the end.
		String[] expected = { "CN=Root, O=App", "CN=Inter, O=App", "CN=Leaf, O=App", "CN=Stranger, O=Else" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], subject(certificates.get(i)));
	}

	@Test
	void sortVectorKeysKeepsEveryEntryOfEqualKeys() {
		// Entries that compare equal must all survive the sort; only the issuer's place is fixed.
		SignerEntry inter = entry(INTER_CERT), leaf = entry(LEAF_CERT);
		// the same leaf twice, before and after its issuer
		for (SignerEntry[] keys : new SignerEntry[][] { { leaf, leaf, inter }, { inter, leaf, leaf } }) {
			Vector entries = new Vector();
			for (SignerEntry key : keys) {
				KeyedEntry keyed = new KeyedEntry();
				keyed.key = key;
				entries.add(keyed);
			}
			Vector given = new Vector(entries);
			CryptoUtils.sortVectorKeys(entries);
			assertSame(inter, ((KeyedEntry) entries.get(0)).key);
			// containsAll checks that every original KeyedEntry is still present, so no duplicate
			// was dropped or replaced.
			assertTrue(entries.containsAll(given));
		}
	}

	@Test
	void findCertificateIndexMatchesExactNormalizedThenSubstring() {
		Vector certificates = new Vector();
		// The search skips the null at index 0, so the first real certificate sits at index 1.
		certificates.add(null);
		for (byte[] der : new byte[][] { ROOT_CERT, INTER_CERT, LEAF_CERT })
			certificates.add(entry(der));
		// Both "*" and null select the first non-null certificate.
		assertEquals(1, CryptoUtils.findCertificateIndex(certificates, "*"));
		assertEquals(1, CryptoUtils.findCertificateIndex(certificates, null));
		// The name text matches exactly as given.
		assertEquals(3, CryptoUtils.findCertificateIndex(certificates, "CN=Leaf,O=App"));
		// The name in formatName's order and spacing matches the intermediate.
		assertEquals(2, CryptoUtils.findCertificateIndex(certificates, "O=App, CN=Inter"));
		// A plain word matches as a case-insensitive substring of the subject.
		assertEquals(3, CryptoUtils.findCertificateIndex(certificates, "leaf"));
		// the DN-form substring is compared lower-cased on both sides
		assertEquals(2, CryptoUtils.findCertificateIndex(certificates, "o=app, cn=inter"));
		assertEquals(-1, CryptoUtils.findCertificateIndex(certificates, "CN=Nobody"));
		assertEquals(-1, CryptoUtils.findCertificateIndex(new Vector(), "*"));
	}

	@Test
	void buildCertificateChainFollowsIssuersThroughTheBundle() {
		Vector out = new Vector();
		CertificateChain leaf = chain(LEAF_CERT);
		CryptoUtils.buildCertificateChain(leaf, pem(INTER_CERT) + pem(ROOT_CERT), out);
		// splitSegments cuts the bundle at a hidden marker: the whole text is one candidate, which
		// stands for its first certificate, so the root is not reached
		assertEquals(2, out.size());
		assertSame(leaf, out.get(0));
		assertEquals("O=App, CN=Inter", ((CertificateChain) out.get(1)).getSubjectText());
		out.clear();
		CryptoUtils.buildCertificateChain(leaf, pem(ROOT_CERT) + pem(INTER_CERT), out);
		// With the root first, only the leaf itself is returned, since its issuer is not reached.
		assertEquals(1, out.size());
		out.clear();
		CryptoUtils.buildCertificateChain(chain(INTER_CERT), pem(ROOT_CERT), out);
		// Starting from the intermediate, the root is its direct issuer and is found, giving two
		// entries.
		assertEquals(2, out.size());
	}

	@Test
	void buildCertificateChainLinksTheIssuerWhoseKeyIdTheLeafNames() {
		byte[] keyId = { 1, 2, 3, 4 };
		CertificateChain leaf = chain(certificate("CN=Leaf,O=App", LEAF, "CN=Inter,O=App", INTER, "SHA256withECDSA", AttributeOids.SHA256_WITH_ECDSA, 0, 30, false, null,
				extension("2.5.29.14", der(4, new byte[] { 9, 9 })), extension("2.5.29.35", der(0x30, der(0x80, keyId)))));
		// the issuer's subject key id is the leaf's authority key id; another key of the same name is not linked
		for (byte[] subjectKeyId : new byte[][] { keyId, { 5, 6, 7, 8 } }) {
			Vector out = new Vector();
			CryptoUtils.buildCertificateChain(leaf, pem(certificate("CN=Inter,O=App", INTER, "CN=Root,O=App", ROOT, "SHA256withRSA", AttributeOids.SHA256_WITH_RSA,
					0, 30, true, null, extension("2.5.29.14", der(4, subjectKeyId)))), out);
			// An issuer with the same name but a different subject key identifier is not linked,
			// which leaves only the leaf.
			assertEquals(subjectKeyId == keyId ? 2 : 1, out.size());
		}
	}

	@Test
	void verifySignatureChecksAnEd25519SignatureWithTheCertificatesKey() throws Exception {
		byte[] self = certificate("CN=Ed,O=App", LEAF, "CN=Ed,O=App", LEAF, "Ed25519", AttributeOids.ED25519_OID, 0, 30, false, null);
		// verifySignature takes the certificate and then its issuer's certificate; a self-signed
		// certificate is its own issuer.
		assertTrue(CryptoUtils.verifySignature(self, self));
		byte[] changed = self.clone();
		// Flipping the last byte changes the final signature byte, so the check must fail.
		changed[changed.length - 1] ^= 1;
		assertFalse(CryptoUtils.verifySignature(changed, self));
		SignedMessage message = entry(self).message;
		// The signed bytes are cloned, so the flip below does not alter the parsed message.
		byte[] data = message.structure.getSignedBytes().clone();
		assertTrue(CryptoUtils.verifySignatureWithKey(message.content.value, data, message.signatureAlgorithm.algorithm.oid, chain(self)));
		data[data.length - 1] ^= 1;
		assertFalse(CryptoUtils.verifySignatureWithKey(message.content.value, data, message.signatureAlgorithm.algorithm.oid, chain(self)));
		// another certificate's key refuses it
		byte[] other = certificate("CN=Ed2,O=App", pair("Ed25519"), "CN=Ed2,O=App", LEAF, "Ed25519", AttributeOids.ED25519_OID, 0, 30, false, null);
		assertFalse(CryptoUtils.verifySignature(self, other));
	}

	@Test
	void verifySignatureEndsAtTheHiddenAlgorithmNamesOfRsaDsaAndEc() throws Exception {
		KeyPair dsa = pair("DSA");
		byte[] dsaCert = certificate("CN=Dsa,O=App", dsa, "CN=Dsa,O=App", dsa, "SHA256withDSA", "2.16.840.1.101.3.4.3.2", 0, 30, false, null);
		// the hash names: toJavaAlgorithmName (RSA), getAlgorithmName (EC), a constant (DSA)
		byte[][][] cases = { { INTER_CERT, ROOT_CERT }, { LEAF_CERT, INTER_CERT }, { dsaCert, dsaCert } };
		String[] names = { "s2081_6_101withRSA", "s2132_6_62withECDSA", "s2067_4_96withDSAinP1363Format" };
		// Each case pairs a certificate with its issuer: the RSA-signed intermediate, the
		// EC-signed leaf and the self-signed DSA certificate.
		for (int i = 0; i < cases.length; i++) {
			byte[][] pair = cases[i];
			String message = assertThrows(CryptoException.class, () -> CryptoUtils.verifySignature(pair[0], pair[1])).getMessage();
			// Only the name and the space after it are checked; the rest of the message is not.
			assertTrue(message.startsWith(names[i] + " "), message);
		}
		// an OID that toJavaAlgorithmName does not know is the code's own error
		SignedMessage inter = entry(INTER_CERT).message;
		assertEquals("s2105_17_22", assertThrows(CryptoException.class,
				() -> CryptoUtils.verifySignatureWithKey(inter.content.value, inter.structure.data, "1.2.3.4", chain(ROOT_CERT))).getMessage());
	}

	/** validateSignature on the leaf with the texts of the chain, trusting {@code trusted}: its code, then the two messages. */
	static String[] validate(byte[] leaf, String trusted, int flags, String name, String algorithms, boolean checkRemote) {
		// The texts hold the leaf's and the intermediate's PEM; the root comes only through
		// trusted.
		Vector texts = new Vector();
		texts.add(pem(leaf));
		texts.add(pem(INTER_CERT));
		String[] error = new String[1], validation = new String[1];
		int code = CryptoUtils.validateSignature(chain(leaf), texts, trusted, "", flags, name, algorithms, error, validation, checkRemote);
		// The code is returned as hexadecimal text, so results compare as strings together with
		// the two message slots.
		return new String[] { Integer.toHexString(code), validation[0], error[0] };
	}

	@Test
	void validateSignatureTrustsAChainUpToItsTrustedRoot() {
		// A good chain gives code 0, validation message OK and no error.
		assertArrayEquals(new String[] { "0", "OK", null }, validate(LEAF_CERT, pem(ROOT_CERT), 0, null, null, false));
		// This root has the real root's name but a different key, so the intermediate's signature
		// does not verify against it.
		byte[] otherRoot = certificate("CN=Root,O=App", OTHER, "CN=Root,O=App", OTHER, "SHA256withRSA", AttributeOids.SHA256_WITH_RSA, 0, 30, true, null);
		assertArrayEquals(new String[] { "800b0109", "s16440_113_88", null }, validate(LEAF_CERT, pem(otherRoot), 0, null, null, false));
		// Valid from 60 days ago for 30 days, so it ended 30 days before today.
		byte[] expired = certificate("CN=Leaf,O=App", LEAF, "CN=Inter,O=App", INTER, "SHA256withECDSA", AttributeOids.SHA256_WITH_ECDSA, -60, 30, false, null);
		assertArrayEquals(new String[] { "800b0101", "s16383_57_61", null }, validate(expired, pem(ROOT_CERT), 0, null, null, false));
		// CAUTHENTICODE skips the validity count; the trust check then refuses the expired certificate
		assertArrayEquals(new String[] { "800b0109", "s16440_113_88", null },
				validate(expired, pem(ROOT_CERT), CryptoUtils.CAUTHENTICODE, null, null, false));
	}

	@Test
	void validateSignatureNameAndAlgorithmChecksEndAtHiddenNames() {
		// the subject's and alternative names' prefixes are hidden: no name matches, not even the leaf's own
		assertArrayEquals(new String[] { "113", "s16588_45_9", null }, validate(LEAF_CERT, pem(ROOT_CERT), 0, "Other", null, false));
		assertArrayEquals(new String[] { "113", "s16588_45_9", null }, validate(LEAF_CERT, pem(ROOT_CERT), 0, "Leaf", null, false));
		// the JDK's signature algorithm name is compared with hidden names: none matches
		assertArrayEquals(new String[] { "118", "s16938_53_58SHA256withECDSA).", null },
				validate(LEAF_CERT, pem(ROOT_CERT), 0, null, "sha256-ecdsa", false));
	}

	@Test
	void revocationCheckFetchesNoHttpUrl() throws Exception {
		// Port 0 lets the system pick a free port. Every request is counted and answered with 404
		// and no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicInteger requests = new AtomicInteger();
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/leaf.crl";
			byte[] leaf = certificate("CN=Leaf,O=App", LEAF, "CN=Inter,O=App", INTER, "SHA256withECDSA", AttributeOids.SHA256_WITH_ECDSA, 0, 30, false, url);
			// The URL written into the distribution point extension reads back unchanged.
			assertEquals(url, chain(leaf).getCrlUrls().get(0));
			// the two URL prefixes are hidden: the http URL is skipped, nothing is fetched
			assertArrayEquals(new String[] { "0", "OK", null }, validate(leaf, pem(ROOT_CERT), 0, null, null, true));
			assertEquals(0, requests.get());
			byte[] marked = certificate("CN=Leaf,O=App", LEAF, "CN=Inter,O=App", INTER, "SHA256withECDSA", AttributeOids.SHA256_WITH_ECDSA, 0, 30, false,
					"s17071_7_64" + url.substring(7));
			// a URL that starts with the first prefix's placeholder passes the filter, is no URL, and the
			// empty download then fails to parse: E_EXCEPTION, with the message in the error slot
			String[] result = validate(marked, pem(ROOT_CERT), 0, null, null, true);
			assertEquals("113", result[0]);
			assertEquals("OK", result[1]);
			assertTrue(result[2].startsWith("s16553_35_124"), result[2]);
			assertEquals(0, requests.get());
		}
		finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}
}
