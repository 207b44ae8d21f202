package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J17: key import through parseInto and the parsers it reaches, on keys the JDK generates. */
class CryptoUtilsKeyImportTest {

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
		if (length < 128)
			out.write(length);
		else {
			byte[] bytes = BigInteger.valueOf(length).toByteArray();
			int skip = bytes[0] == 0 ? 1 : 0;
			out.write(0x80 | (bytes.length - skip));
			out.write(bytes, skip, bytes.length - skip);
		}
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	static byte[] integer(BigInteger value) {
		return der(2, value.toByteArray());
	}

	static String pem(byte[] der, String label) {
		return "-----BEGIN " + label + "-----\r\n" + Base64.getMimeEncoder().encodeToString(der) + "\r\n-----END " + label + "-----\r\n";
	}

	static BigInteger number(byte[] bytes) {
		return new BigInteger(1, bytes);
	}

	static byte[] point(ECPublicKey key, int length) {
		byte[] point = new byte[1 + 2 * length];
		point[0] = 4;
		byte[] x = CertificateInfo.padCoordinate(key.getW().getAffineX().toByteArray(), length);
		byte[] y = CertificateInfo.padCoordinate(key.getW().getAffineY().toByteArray(), length);
		System.arraycopy(x, 0, point, 1, length);
		System.arraycopy(y, 0, point, 1 + length, length);
		return point;
	}

	static byte[] rawPublic(KeyPair pair) {
		byte[] encoded = pair.getPublic().getEncoded();
		return Arrays.copyOfRange(encoded, 12, encoded.length);
	}

	/** An entry marked as the code's markers name it (the markers are hidden strings: placeholders). */
	static KeyDescriptor entry(String text) {
		KeyDescriptor key = new KeyDescriptor();
		CryptoUtils.parseKeyEntry(key, text);
		return key;
	}

	static void assertRsa(KeyPair pair, KeyDescriptor key) {
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) pair.getPrivate();
		assertEquals(1, key.type);
		assertEquals(rsa.getModulus(), number(key.rsa.modulus));
		assertEquals(rsa.getPublicExponent(), number(key.rsa.publicExponent));
	}

	static void assertEc(KeyPair pair, KeyDescriptor key) {
		ECPublicKey ec = (ECPublicKey) pair.getPublic();
		assertEquals(3, key.type);
		assertEquals(0, key.ecKey.curveId);
		assertEquals(ec.getW().getAffineX(), number(key.ecKey.publicX));
		assertEquals(ec.getW().getAffineY(), number(key.ecKey.publicY));
	}

	/** What the private-key sections' handlers read: each key's own numbers. */
	@Test
	void derPrivateKeysGiveTheirNumbers() throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		KeyDescriptor key = new KeyDescriptor();
		CryptoUtils.parseKeyContainer(key, crt.getEncoded(), false, false, null);
		assertRsa(rsa, key);
		assertEquals(crt.getCrtCoefficient(), number(key.rsa.coefficient));
		byte[] pkcs1 = der(0x30, integer(BigInteger.ZERO), integer(crt.getModulus()), integer(crt.getPublicExponent()),
				integer(crt.getPrivateExponent()), integer(crt.getPrimeP()), integer(crt.getPrimeQ()),
				integer(crt.getPrimeExponentP()), integer(crt.getPrimeExponentQ()), integer(crt.getCrtCoefficient()));
		key = new KeyDescriptor();
		CryptoUtils.decodeBinary(key, 1, pkcs1);
		assertEquals(crt.getPrivateExponent(), number(key.rsa.privateExponent));
		assertEquals(crt.getPrimeExponentQ(), number(key.rsa.exponent2));

		KeyPair dsa = generate("DSA", 2048);
		key = new KeyDescriptor();
		CryptoUtils.parseKeyContainer(key, dsa.getPrivate().getEncoded(), false, false, null);
		assertEquals(2, key.type);
		assertEquals(((DSAPrivateKey) dsa.getPrivate()).getX(), number(key.dsa.x));
		assertEquals(((DSAPublicKey) dsa.getPublic()).getParams().getQ(), number(key.dsa.q));

		KeyPair ec = generate("EC", "secp256r1");
		BigInteger s = ((ECPrivateKey) ec.getPrivate()).getS();
		key = new KeyDescriptor();
		CryptoUtils.parseKeyContainer(key, ec.getPrivate().getEncoded(), false, false, null);
		assertEquals(0, key.ecKey.curveId);
		assertEquals(s, number(key.ecKey.privateKey));
		key = new KeyDescriptor();
		CryptoUtils.decodeBinary(key, 3, sec1(ec));
		assertEc(ec, key);
		assertEquals(s, number(key.ecKey.privateKey));

		KeyPair ed = generate("Ed25519", null);
		key = new KeyDescriptor();
		CryptoUtils.parseKeyContainer(key, ed.getPrivate().getEncoded(), false, false, null);
		assertEquals(4, key.type);
		assertEquals(3, key.certInfo.curveId);
		assertArrayEquals(((EdECPrivateKey) ed.getPrivate()).getBytes().get(), key.certInfo.privateKey);
		assertEquals(280, assertThrows(TlsException.class, () -> CryptoUtils.decodeBinary(new KeyDescriptor(), 1, new byte[] { 5 })).code);
	}

	/** SEC1 ECPrivateKey with the curve ([0]) and the public point ([1]). */
	static byte[] sec1(KeyPair ec) {
		return der(0x30, integer(BigInteger.ONE), der(4, CertificateInfo.padCoordinate(((ECPrivateKey) ec.getPrivate()).getS().toByteArray(), 32)),
				der(0xa0, der(6, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 3, 1, 7 })), der(0xa1, der(3, new byte[1], point((ECPublicKey) ec.getPublic(), 32))));
	}

	@Test
	void privateKeyEntriesGiveThePublicNumbers() throws Exception {
		String outer = "s10217_11_104 ";
		KeyPair rsa = generate("RSA", 2048);
		assertRsa(rsa, entry(outer + "s12234_11_54\r\n" + pem(rsa.getPrivate().getEncoded(), "s12245_11_72")));
		KeyPair ec = generate("EC", "secp256r1");
		assertEc(ec, entry(outer + "s12210_10_119\r\n" + pem(sec1(ec), "s12220_14_17")));
		// PKCS#8 with the SEC1 key that holds its public point
		byte[] pkcs8 = ec.getPrivate().getEncoded();
		assertEc(ec, entry(outer + "s12234_11_54\r\n" + pem(der(0x30, integer(BigInteger.ZERO), Arrays.copyOfRange(pkcs8, 5, 26), der(4, sec1(ec))), "s12245_11_72")));
		KeyPair dsa = generate("DSA", 2048);
		KeyDescriptor key = entry(outer + "s12234_11_54\r\n" + pem(dsa.getPrivate().getEncoded(), "s12245_11_72"));
		assertEquals(((DSAPublicKey) dsa.getPublic()).getY(), number(key.dsa.y));
		// Ed25519 as OneAsymmetricKey with its public key ([1])
		KeyPair ed = generate("Ed25519", null);
		pkcs8 = ed.getPrivate().getEncoded();
		byte[] v2 = der(0x30, integer(BigInteger.ONE), Arrays.copyOfRange(pkcs8, 5, 12), Arrays.copyOfRange(pkcs8, 12, pkcs8.length), der(0x81, rawPublic(ed)));
		key = entry(outer + "s12234_11_54\r\n" + pem(v2, "s12245_11_72"));
		assertEquals(3, key.certInfo.curveId);
		assertArrayEquals(rawPublic(ed), key.certInfo.publicKey);
		assertEquals(271, assertThrows(TlsException.class, () -> entry(outer + "x")).code);
	}

	/**
	 * parseKeyData's text: the armoured key in Base64, found by a marker in that Base64 text (a
	 * placeholder here, whose letters and digits count as Base64: padded to a whole group).
	 */
	static String encoded(String marker, byte[] der, String label) {
		String padded = marker + "AAA".substring(0, (4 - marker.replace("_", "").length() % 4) % 4);
		return padded + Base64.getEncoder().encodeToString(pem(der, label).getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void publicKeyBlocksGiveTheirNumbers() throws Exception {
		KeyPair rsa = generate("RSA", 2048);
		assertRsa(rsa, entry(encoded("s11980_10_24", rsa.getPublic().getEncoded(), "s11990_10_7")));
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivate();
		assertRsa(rsa, entry(encoded("s11910_10_31", der(0x30, integer(crt.getModulus()), integer(crt.getPublicExponent())), "s11920_14_75")));
		KeyPair ec = generate("EC", "secp256r1");
		assertEc(ec, entry(encoded("s11980_10_24", ec.getPublic().getEncoded(), "s11990_10_7")));
		KeyPair dsa = generate("DSA", 2048);
		KeyDescriptor key = entry(encoded("s11980_10_24", dsa.getPublic().getEncoded(), "s11990_10_7"));
		assertEquals(((DSAPublicKey) dsa.getPublic()).getY(), number(key.dsa.y));
		KeyPair ed = generate("Ed25519", null);
		key = entry(encoded("s11980_10_24", ed.getPublic().getEncoded(), "s11990_10_7"));
		assertEquals(3, key.certInfo.curveId);
		assertArrayEquals(rawPublic(ed), key.certInfo.publicKey);
		// no marker: the code's own error
		assertEquals(271, assertThrows(TlsException.class, () -> entry("no key")).code);
	}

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
		int[] kind = { -1 };
		for (String rubbish : new String[] { "", "x", "AAAA", "{\"a\":1}", "<a/>", "s11123_8_125 AAAA" }) {
			assertTrue(parse(rubbish.getBytes(StandardCharsets.ISO_8859_1), "pw", kind, null).entries.isEmpty(), rubbish);
			assertEquals(0, kind[0]);
		}
		assertTrue(parse(new byte[] { 0x30, 3, 2, 1, 0 }, "pw", kind, null).entries.isEmpty());
	}

	@Test
	void armouredSectionsEndAtTheHiddenMarkers(@TempDir Path dir) throws Exception {
		// a private key block in armour: the opening line must start with a hidden marker and with
		// dashes, so no section is found and no other parser reads armour
		KeyPair ec = generate("EC", "secp256r1");
		int[] kind = { -1 };
		boolean[] fromFile = { false };
		String text = pem(ec.getPrivate().getEncoded(), "s15049_11_37");
		assertTrue(parse(text.getBytes(StandardCharsets.ISO_8859_1), "", kind, fromFile).entries.isEmpty());
		Path file = dir.resolve("key.pem");
		Files.writeString(file, text);
		assertTrue(parse(file.toString().getBytes(), "", kind, fromFile).entries.isEmpty());
		assertTrue(fromFile[0]);
	}
}
