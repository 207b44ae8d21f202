/*
 * Imports keys in many encodings through CryptoUtils and compares the numbers read with the JDK's
 * own keys. Helpers build the inputs byte by byte: DER elements, armoured text, SSH
 * length-prefixed fields, a vendor blob, the OpenSSH key file and a PKCS#12 store made by keytool.
 * parseInto is the common entry. It fills a ParseResult and reports through two one-element arrays
 * the kind of input it recognised and whether the bytes named a file. Unrecognised input gives no
 * entries. Malformed input for a specific parser, or an encryption that does not complete, ends in
 * a TlsException with code 271 or 280.
 */
package app.tls;

import static app.tls.CryptoUtilsKeyParamsTest.number;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J17: key import through parseInto and the parsers it reaches, on keys the JDK generates. */
class CryptoUtilsKeyImportTest {

	/**
	 * A String parameter is a curve name and becomes an ECGenParameterSpec. Anything else passes
	 * through unchanged: an Integer is a key size, and null means no parameter.
	 */
	static KeyPair generate(String algorithm, Object parameter) throws Exception {
		return CryptoUtilsKeyParamsTest.generate(algorithm, parameter instanceof String ? new ECGenParameterSpec((String) parameter) : parameter);
	}

	/** One DER element: tag, length, the parts' bytes. */
	static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts)
			body.writeBytes(part);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = body.size();
		// Short form below 128, otherwise 0x82 and two length bytes, so bodies go up to 65535
		// bytes. For example, a 300-byte body gets 0x82, 0x01, 0x2C.
		if (length < 128)
			out.write(length);
		else
			out.writeBytes(new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length });
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	static byte[] integer(BigInteger value) {
		// toByteArray is two's complement, so a value with its top bit set gains a leading zero
		// byte, as a DER INTEGER requires.
		return der(2, value.toByteArray());
	}

	static String pem(byte[] der, String label) {
		return "-----BEGIN " + label + "-----\r\n" + Base64.getMimeEncoder().encodeToString(der) + "\r\n-----END " + label + "-----\r\n";
	}

	static byte[] point(ECPublicKey key, int length) {
		// An uncompressed point: 0x04, then X and Y, each padded to length bytes. For P-256 with
		// 32, that is 65 bytes.
		byte[] x = CertificateInfo.padCoordinate(key.getW().getAffineX().toByteArray(), length);
		return ByteUtil.concat(new byte[] { 4 }, ByteUtil.concat(x, CertificateInfo.padCoordinate(key.getW().getAffineY().toByteArray(), length)));
	}

	static byte[] rawPublic(KeyPair pair) {
		byte[] encoded = pair.getPublic().getEncoded();
		// For Ed25519, Ed448, X25519 and X448, the JDK's SubjectPublicKeyInfo opens with a 12-byte
		// header. Skipping it leaves the raw key bytes.
		return Arrays.copyOfRange(encoded, 12, encoded.length);
	}

	/** An entry marked as the code's markers name it (the markers are hidden strings: placeholders). */
	static KeyDescriptor entry(String text) {
		KeyDescriptor key = new KeyDescriptor();
		CryptoUtils.parseKeyEntry(key, text);
		return key;
	}

	/**
	 * Only the public numbers are compared here; callers check the private parts where the format
	 * carries them.
	 */
	static void assertRsa(KeyPair pair, KeyDescriptor key) {
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) pair.getPrivate();
		assertEquals(1, key.type);
		assertEquals(rsa.getModulus(), number(key.rsa.modulus));
		assertEquals(rsa.getPublicExponent(), number(key.rsa.publicExponent));
	}

	static void assertEc(KeyPair pair, KeyDescriptor key) {
		ECPublicKey ec = (ECPublicKey) pair.getPublic();
		assertEquals(3, key.type);
		// Curve id 0 is what the import assigns to the secp256r1 keys these tests use.
		assertEquals(0, key.ecKey.curveId);
		assertEquals(ec.getW().getAffineX(), number(key.ecKey.publicX));
		assertEquals(ec.getW().getAffineY(), number(key.ecKey.publicY));
	}

	/** PKCS#1 RSA and SEC1 EC, as their sections' handler reads them (PKCS#8: CryptoUtilsKeyExportTest). */
	@Test
	void derPrivateKeysGiveTheirNumbers() throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		// A PKCS#1 RSAPrivateKey: version 0, then the eight numbers in their standard order.
		byte[] pkcs1 = der(0x30, integer(BigInteger.ZERO), integer(crt.getModulus()), integer(crt.getPublicExponent()),
				integer(crt.getPrivateExponent()), integer(crt.getPrimeP()), integer(crt.getPrimeQ()),
				integer(crt.getPrimeExponentP()), integer(crt.getPrimeExponentQ()), integer(crt.getCrtCoefficient()));
		KeyDescriptor key = new KeyDescriptor();
		// The second argument picks the format: 1 for RSA here, and 3 for EC below.
		CryptoUtils.decodeBinary(key, 1, pkcs1);
		assertRsa(rsa, key);
		assertEquals(crt.getPrivateExponent(), number(key.rsa.privateExponent));
		assertEquals(crt.getPrimeExponentQ(), number(key.rsa.exponent2));
		assertEquals(crt.getCrtCoefficient(), number(key.rsa.coefficient));
		KeyPair ec = generate("EC", "secp256r1");
		key = new KeyDescriptor();
		CryptoUtils.decodeBinary(key, 3, sec1(ec));
		assertEc(ec, key);
		assertEquals(((ECPrivateKey) ec.getPrivate()).getS(), number(key.ecKey.privateKey));
		// A single byte that is no DER structure fails with code 280.
		assertEquals(280, assertThrows(TlsException.class, () -> CryptoUtils.decodeBinary(new KeyDescriptor(), 1, new byte[] { 5 })).code);
	}

	/** SEC1 ECPrivateKey with the curve ([0]) and the public point ([1]). */
	static byte[] sec1(KeyPair ec) {
		// Version 1, then the private scalar padded to 32 bytes in an OCTET STRING. Then [0] with
		// the curve OID, and [1] with a BIT STRING whose zero unused-bits byte comes before the
		// point.
		return der(0x30, integer(BigInteger.ONE), der(4, CertificateInfo.padCoordinate(((ECPrivateKey) ec.getPrivate()).getS().toByteArray(), 32)),
				der(0xa0, der(6, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 3, 1, 7 })), der(0xa1, der(3, new byte[1], point((ECPublicKey) ec.getPublic(), 32))));
	}

	/**
	 * parseKeyData's text: the armoured key in Base64, found by a marker in that Base64 text (a
	 * placeholder here, whose letters and digits count as Base64: padded to a whole group).
	 */
	static String encoded(String marker, byte[] der, String label) {
		// Underscores are not Base64, so only the other characters count. A marker with 10 of them
		// gets "AA", reaching 12, a multiple of 4.
		String padded = marker + "AAA".substring(0, (4 - marker.replace("_", "").length() % 4) % 4);
		// The armour is encoded as ISO-8859-1, so each character becomes one byte before the
		// Base64 step.
		return padded + Base64.getEncoder().encodeToString(pem(der, label).getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void keyEntriesGiveThePublicNumbers() throws Exception {
		// This outer marker and a space come before the inner label line and the armoured DER.
		String outer = "s10217_11_104 ";
		KeyPair rsa = generate("RSA", 2048);
		assertRsa(rsa, entry(outer + "s12234_11_54\r\n" + pem(rsa.getPrivate().getEncoded(), "s12245_11_72")));
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		// An RSAPublicKey SEQUENCE of modulus and exponent, reached through the Base64 marker
		// path.
		assertRsa(rsa, entry(encoded("s11910_10_31", der(0x30, integer(crt.getModulus()), integer(crt.getPublicExponent())), "s11920_14_75")));
		KeyPair ec = generate("EC", "secp256r1");
		assertEc(ec, entry(outer + "s12210_10_119\r\n" + pem(sec1(ec), "s12220_14_17")));
		// a PKCS#8 DSA key holds x only: y is computed for the export
		KeyPair dsa = generate("DSA", 2048);
		KeyDescriptor key = entry(outer + "s12234_11_54\r\n" + pem(dsa.getPrivate().getEncoded(), "s12245_11_72"));
		// PKCS#8 DSA holds no y (g^x mod p), so matching the JDK's y shows the import computed it.
		assertEquals(((DSAPublicKey) dsa.getPublic()).getY(), number(key.dsa.y));
		// OID-only keys: the JDK's PKCS#8 holds no public key, which is derived from the private one
		for (String name : new String[] { "Ed25519", "Ed448", "X25519", "X448" }) {
			KeyPair pair = generate(name, null);
			// The derived public key must equal the raw bytes after the JDK's SubjectPublicKeyInfo
			// header.
			assertArrayEquals(rawPublic(pair), entry(outer + "s12234_11_54\r\n" + pem(pair.getPrivate().getEncoded(), "s12245_11_72")).certInfo.publicKey, name);
		}
		// Ed25519 as OneAsymmetricKey with its public key ([1], a BIT STRING)
		KeyPair ed = generate("Ed25519", null);
		byte[] pkcs8 = ed.getPrivate().getEncoded();
		// Bytes 5 to 11 of the JDK's Ed25519 PKCS#8 are the algorithm identifier, and the rest is
		// the private key OCTET STRING. Version 1 permits the trailing [1] public key.
		byte[] v2 = der(0x30, integer(BigInteger.ONE), Arrays.copyOfRange(pkcs8, 5, 12), Arrays.copyOfRange(pkcs8, 12, pkcs8.length), der(0x81, new byte[1], rawPublic(ed)));
		key = entry(outer + "s12234_11_54\r\n" + pem(v2, "s12245_11_72"));
		// Curve id 3 is what the import assigns to Ed25519.
		assertEquals(3, key.certInfo.curveId);
		assertArrayEquals(rawPublic(ed), key.certInfo.publicKey);
		// The outer marker without a key block, and text with no marker, both fail with 271.
		assertEquals(271, assertThrows(TlsException.class, () -> entry(outer + "x")).code);
		assertEquals(271, assertThrows(TlsException.class, () -> entry("no key")).code);
	}

	/**
	 * kind receives the recognised input kind, and fromFile, when given, whether the data named a
	 * file that was read.
	 */
	static ParseResult parse(byte[] data, String password, int[] kind, boolean[] fromFile) {
		ParseResult result = new ParseResult();
		CryptoUtils.parseInto(result, data, password, null, fromFile, kind);
		return result;
	}

	static KeyDescriptor parsedKey(ParseResult result) {
		assertEquals(1, result.entries.size());
		return ((ResultEntry) result.entries.get(0)).keyDescriptor;
	}

	@Test
	void rubbishGivesAnEmptyResult() {
		// kind starts at -1 to show that the parser writes 0 for each unrecognised input,
		// including the marker followed by a Base64 word.
		int[] kind = { -1 };
		for (String rubbish : new String[] { "", "x", "AAAA", "{\"a\":1}", "<a/>", "s11123_8_125 AAAA" }) {
			assertTrue(parse(rubbish.getBytes(StandardCharsets.ISO_8859_1), "pw", kind, null).entries.isEmpty(), rubbish);
			assertEquals(0, kind[0]);
		}
		// A well-formed DER SEQUENCE holding INTEGER 0 is still no key.
		assertTrue(parse(new byte[] { 0x30, 3, 2, 1, 0 }, "pw", kind, null).entries.isEmpty());
	}

	/** SSH wire fields: each a 32-bit length and its bytes (Strings as Latin-1, numbers as two's complement). */
	static byte[] ssh(Object... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object field : fields) {
			byte[] bytes = field instanceof String ? ((String) field).getBytes(StandardCharsets.ISO_8859_1)
					: field instanceof BigInteger ? ((BigInteger) field).toByteArray() : (byte[]) field;
			// Only the low 16 bits of the length are written, so each field must be shorter than
			// 65536 bytes.
			out.writeBytes(new byte[] { 0, 0, (byte) (bytes.length >> 8), (byte) bytes.length });
			out.writeBytes(bytes);
		}
		return out.toByteArray();
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static String base64url(BigInteger value) {
		// Takes the unsigned big-endian magnitude, without the sign byte toByteArray may add, and
		// encodes it as unpadded URL-safe Base64.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(CertificateInfo.padCoordinate(value.toByteArray(), (value.bitLength() + 7) / 8));
	}

	@Test
	void oneLineKeysAndKeyBlobs(@TempDir Path dir) throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		byte[] blob = ssh("s11412_7_115", crt.getPublicExponent(), crt.getModulus());
		int[] kind = { 0 };
		boolean[] fromFile = { true };
		// One line: a type word, the Base64 of a blob holding the type, e and n, and a trailing
		// comment.
		String line = "s11123_8_125 " + base64(blob) + " me@host\n";
		KeyDescriptor key = parsedKey(parse(line.getBytes(), null, kind, fromFile));
		assertRsa(rsa, key);
		assertEquals("me@host", key.attributes.get("s11229_7_4"));
		// Text given directly gives kind 10 and sets fromFile to false.
		assertEquals(10, kind[0]);
		assertFalse(fromFile[0]);
		Path file = dir.resolve("key.pub");
		Files.writeString(file, line);
		// The same line given as a path name is read from the file: kind 13 and fromFile true.
		assertRsa(rsa, parsedKey(parse(file.toString().getBytes(), null, kind, fromFile)));
		assertEquals(13, kind[0]);
		assertTrue(fromFile[0]);

		KeyPair ed = generate("Ed25519", null);
		// The raw blob, without Base64 text, is also kind 10.
		key = parsedKey(parse(ssh("s518_11_72", rawPublic(ed)), null, kind, null));
		assertEquals(10, kind[0]);
		assertArrayEquals(rawPublic(ed), key.certInfo.publicKey);
		KeyPair ec = generate("EC", "secp256r1");
		key = new KeyDescriptor();
		// An EC blob: the type name, the curve name again, and the uncompressed point.
		CryptoUtils.importKey(key, ssh("s11512_11_1nistp256", "nistp256", point((ECPublicKey) ec.getPublic(), 32)));
		assertEc(ec, key);
		// An unknown type name fails with 271.
		assertEquals(271, assertThrows(TlsException.class, () -> CryptoUtils.importKey(new KeyDescriptor(), ssh("other", "x"))).code);
	}

	@Test
	void keyPropertiesInJson() throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		String member = "s10027_6_71";
		// The key type member, a nested object, then n, e and d as base64url members whose names
		// share one prefix.
		String json = "{\"s9973_9_102\": \"s9982_3_65\", \"s10021_6_28\": {\"n\": 0, \"e\": 0, \"d\": 0}, \"" + member + "n\": \"" + base64url(crt.getModulus())
				+ "\", \"" + member + "e\": \"" + base64url(crt.getPublicExponent()) + "\", \"" + member + "d\": \"" + base64url(crt.getPrivateExponent()) + "\"}";
		int[] kind = { 0 };
		KeyDescriptor key = parsedKey(parse(json.getBytes(), null, kind, null));
		// Kind 19 for this JSON form.
		assertEquals(19, kind[0]);
		assertRsa(rsa, key);
		assertEquals(crt.getPrivateExponent(), number(key.rsa.privateExponent));

		// an unknown key type: nothing read
		assertTrue(parse("{\"s9973_9_102\": \"other\"}".getBytes(), null, kind, null).entries.isEmpty());
	}

	@Test
	void xmlKeyList() throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		KeyPair dsa = generate("DSA", 2048);
		DSAPublicKey y = (DSAPublicKey) dsa.getPublic();
		// A list holding an RSA element with modulus, exponent and D, then a DSA element with P,
		// Q, G and Y. The values are Base64 of two's-complement bytes.
		String xml = "<s13922_11_55><s13975_11_24><s13993_8_41>" + base64(crt.getModulus().toByteArray()) + "</s13993_8_41><s13986_7_66>"
				+ base64(crt.getPublicExponent().toByteArray()) + "</s13986_7_66><D>" + base64(crt.getPrivateExponent().toByteArray()) + "</D></s13975_11_24>"
				+ "<s14009_11_12><P>" + base64(y.getParams().getP().toByteArray()) + "</P><Q>" + base64(y.getParams().getQ().toByteArray()) + "</Q><G>"
				+ base64(y.getParams().getG().toByteArray()) + "</G><Y>" + base64(y.getY().toByteArray()) + "</Y></s14009_11_12></s13922_11_55>";
		int[] kind = { 0 };
		ParseResult result = parse(xml.getBytes(), null, kind, null);
		assertEquals(17, kind[0]);
		// later siblings come first
		assertEquals(y.getY(), number(((ResultEntry) result.entries.get(0)).keyDescriptor.dsa.y));
		KeyDescriptor key = ((ResultEntry) result.entries.get(1)).keyDescriptor;
		assertRsa(rsa, key);
		assertEquals(crt.getPrivateExponent(), number(key.rsa.privateExponent));
	}

	@Test
	void textKeyFile() throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		// The public blob holds the type, e and n. The private blob holds d, p, q and the CRT
		// coefficient, each in SSH field form.
		String publicBlob = base64(ssh("s504_7_12", crt.getPublicExponent(), crt.getModulus()));
		String privateBlob = base64(ssh(crt.getPrivateExponent(), crt.getPrimeP(), crt.getPrimeQ(), crt.getCrtCoefficient()));
		// the headers the code asks for, each under its own placeholder; no encryption
		String text = "s14294_21_99: s14389_7_41\ns14368_21_58: s14389_7_41\ns14315_10_94: x\ns14487_10_78: s14576_4_17\ns9674_10_58: s1666_4_46\n"
				+ "s14325_7_108: me\ns14332_12_40: 1\ns14344_13_26: 1\ns14357_11_109: 00\n"
				+ "s14256_12_8: 1\n" + publicBlob + "\ns14274_13_118: 1\n" + privateBlob + "\n";
		int[] kind = { 0 };
		KeyDescriptor key = parsedKey(parse(text.getBytes(), null, kind, null));
		// Kind 15 for this header-and-blob text format.
		assertEquals(15, kind[0]);
		assertRsa(rsa, key);
		assertEquals(crt.getCrtCoefficient(), number(key.rsa.coefficient));
		assertEquals(crt.getPrimeQ(), number(key.rsa.prime2));
		// an encrypted one ends at the hidden cipher name: the code's 271
		String encrypted = text.replace("s9674_10_58: s1666_4_46", "s9674_10_58: s1670_10_101");
		assertEquals(271, assertThrows(TlsException.class, () -> CryptoUtils.parseKeyText(new KeyDescriptor(), encrypted, "pw")).code);
	}

	@Test
	void sshKeyFile() throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		byte[] publicBlob = ssh("s11660_7_2", crt.getPublicExponent(), crt.getModulus());
		// The private section: the type, then n, e, d, coefficient, p, q and a comment.
		byte[] privateSection = ssh("s11775_7_45", crt.getModulus(), crt.getPublicExponent(),
				crt.getPrivateExponent(), crt.getCrtCoefficient(), crt.getPrimeP(), crt.getPrimeQ(), "me");
		KeyDescriptor key = new KeyDescriptor();
		// The unencrypted file needs no password.
		CryptoUtils.parseResponse(key, sshFile("s1666_4_46", "s11656_4_60", publicBlob, privateSection), null);
		assertRsa(rsa, key);
		assertEquals(crt.getPrimeQ(), number(key.rsa.prime2));
		assertEquals(crt.getCrtCoefficient(), number(key.rsa.coefficient));
		// an encrypted file ends at the hidden cipher name
		byte[] encrypted = sshFile("s11711_3_71s11742_4_109", "s11705_6_75", publicBlob, privateSection);
		TlsException e = assertThrows(TlsException.class, () -> CryptoUtils.parseResponse(new KeyDescriptor(), encrypted, "pw"));
		assertEquals(271, e.code);
	}

	/** The other vendor's key blob: magic, type, cipher, then the body with numbers as bit count and bytes. */
	@Test
	void vendorKeyBlob() throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Four zero bytes open the body. Then each number follows as a 32-bit bit count and its
		// unsigned bytes, in the order e, d, n, coefficient, q, p.
		body.writeBytes(new byte[4]);
		for (BigInteger value : new BigInteger[] { crt.getPublicExponent(), crt.getPrivateExponent(), crt.getModulus(), crt.getCrtCoefficient(), crt.getPrimeQ(), crt.getPrimeP() }) {
			byte[] magnitude = CertificateInfo.padCoordinate(value.toByteArray(), (value.bitLength() + 7) / 8);
			body.writeBytes(new byte[] { 0, 0, (byte) (value.bitLength() >> 8), (byte) value.bitLength() });
			body.writeBytes(magnitude);
		}
		// Eight bytes: four bytes of magic, then four zero bytes.
		byte[] magic = { 0x3f, 0x6f, (byte) 0xf9, (byte) 0xeb, 0, 0, 0, 0 };
		KeyDescriptor key = new KeyDescriptor();
		CryptoUtils.parseEncryptedKeyBlob(key, ByteUtil.concat(magic, ssh("s10934_16_42", "s1190_4_44", body.toByteArray())), null);
		assertRsa(rsa, key);
		assertEquals(crt.getPrimeQ(), number(key.rsa.prime2));
		// an encrypted body ends at the hidden cipher name
		byte[] encrypted = ByteUtil.concat(magic, ssh("s10934_16_42", "s1242_11_122", body.toByteArray()));
		assertEquals(271, assertThrows(TlsException.class, () -> CryptoUtils.parseEncryptedKeyBlob(new KeyDescriptor(), encrypted, "pw")).code);
	}

	/** The key file: magic, cipher, derivation and its options, one public key, the private section. */
	static byte[] sshFile(String cipher, String kdf, byte[] publicBlob, byte[] privateSection) {
		// With the first derivation name there are no options. Otherwise the options are a 16-byte
		// zero salt and a round count of 16.
		byte[] options = kdf.equals("s11656_4_60") ? new byte[0] : ByteUtil.concat(ssh(new byte[16]), new byte[] { 0, 0, 0, 16 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The file magic is the text openssh-key-v1 followed by a NUL byte.
		out.writeBytes("openssh-key-v1\0".getBytes());
		out.writeBytes(ssh(cipher, kdf, options));
		// Exactly one key follows.
		out.writeBytes(new byte[] { 0, 0, 0, 1 });
		// The private section opens with two equal 32-bit check values, here both 7.
		out.writeBytes(ssh(publicBlob, ByteUtil.concat(new byte[] { 0, 0, 0, 7, 0, 0, 0, 7 }, privateSection)));
		return out.toByteArray();
	}

	/** A PKCS#12 file with an RSA key and its self-signed certificate, made by the JDK's keytool. */
	static KeyStore keytool(Path dir, String password) throws Exception {
		Path store = dir.resolve("keys.p12");
		// Runs the JDK's own keytool from java.home to make an RSA key under alias k with subject
		// CN=test; its output is merged into one stream.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "k",
				"-keyalg", "RSA", "-dname", "CN=test", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", password).redirectErrorStream(true).start();
		// A non-zero exit fails the test before the store is loaded.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(store), password.toCharArray());
		return keys;
	}

	@Test
	void passwordContainerAndEncryptedPrivateKey(@TempDir Path dir) throws Exception {
		java.security.cert.Certificate certificate = keytool(dir, "secret1").getCertificate("k");
		byte[] container = Files.readAllBytes(dir.resolve("keys.p12"));
		int[] kind = { 0 };
		ParseResult result = parse(container, "secret1", kind, null);
		// Kind 3 for a PKCS#12 container given as bytes.
		assertEquals(3, kind[0]);
		assertTrue(((ResultEntry) result.entries.get(0)).keyStore.store.isKeyEntry("k"));
		// the certificate alone: the certificate probe ends at its hidden charset name, the bundle probe reads it
		assertEquals(certificate, ((ResultEntry) parse(certificate.getEncoded(), null, kind, null).entries.get(0)).rawKey.certificates.iterator().next());
		// Kind 12 for a lone DER certificate read as a bundle.
		assertEquals(12, kind[0]);
		String xml = "<s13922_11_55><s13952_8_57><s13960_15_61>" + base64(certificate.getEncoded()) + "</s13960_15_61></s13952_8_57></s13922_11_55>";
		// in the XML list it ends at the hidden charset name too: nothing read
		assertTrue(parse(xml.getBytes(), null, kind, null).entries.isEmpty());
		// The store's path text is read as a file: kind 2 and one entry.
		assertEquals(1, parse(dir.resolve("keys.p12").toString().getBytes(), "secret1", kind, null).entries.size());
		assertEquals(2, kind[0]);
		// a wrong password ends parsing with the container's kind and no entry
		assertTrue(parse(container, "wrong", kind, null).entries.isEmpty());
		assertEquals(3, kind[0]);

		// PKCS#8 encrypted with PBES2 (PBKDF2, AES-256), by the JDK; as Base64 text
		KeyPair ec = generate("EC", "secp256r1");
		// PBES2 with HMAC-SHA256 key derivation and AES-256, using a zero salt and IV and 1000
		// iterations.
		Cipher cipher = Cipher.getInstance("PBEWithHmacSHA256AndAES_256");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithHmacSHA256AndAES_256").generateSecret(new PBEKeySpec("pw".toCharArray())),
				new PBEParameterSpec(new byte[16], 1000, new IvParameterSpec(new byte[16])));
		byte[] pbes2 = { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 5, 0x0d };
		// EncryptedPrivateKeyInfo: a SEQUENCE holding the algorithm identifier (the PBES2 OID and
		// the cipher's encoded parameters) and the ciphertext as an OCTET STRING.
		byte[] encrypted = der(0x30, der(0x30, der(6, pbes2), cipher.getParameters().getEncoded()), der(4, cipher.doFinal(ec.getPrivate().getEncoded())));
		result = parse(base64(encrypted).getBytes(), "pw", kind, null);
		// Base64 text with the right password gives kind 21, and the decrypted PKCS#8 matches the
		// original.
		assertEquals(21, kind[0]);
		assertArrayEquals(ec.getPrivate().getEncoded(), ((ResultEntry) result.entries.get(0)).encryptedKey.keySpec.getEncoded());
		// The raw DER with a wrong password yields no entry rather than an exception.
		assertTrue(parse(encrypted, "wrong", kind, null).entries.isEmpty());
		// the section handler's own PBES2 branch ends at the scheme's hidden OID: its 271
		assertEquals(271, assertThrows(TlsException.class, () -> CryptoUtils.parseKeyContainer(new KeyDescriptor(), encrypted, false, true, "pw")).code);
	}
}
