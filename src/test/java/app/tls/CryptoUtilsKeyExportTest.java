/*
 * Round-trips private keys of six kinds through CryptoUtils. The JDK's PKCS#8 is imported and
 * exported as armoured text, and the DER inside is read back by the JDK's KeyFactory. It is then
 * imported again and compared as text. The public half is exported as SubjectPublicKeyInfo,
 * checked against the JDK's public key and re-imported as a Base64 entry. Two further tests show
 * that a password on the key export or on the certificate-and-key container fails with code 271.
 */
package app.tls;

import static app.tls.CryptoUtilsKeyImportTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: key export as text and DER, and the password-protected container. */
class CryptoUtilsKeyExportTest {

	/** The key as the private-key sections' handler reads it from the JDK's PKCS#8. */
	static KeyDescriptor imported(KeyPair pair) {
		KeyDescriptor key = new KeyDescriptor();
		CryptoUtils.parseKeyContainer(key, pair.getPrivate().getEncoded(), false, false, null);
		return key;
	}

	/** The DER inside exported armour. */
	static byte[] der(String text) {
		// Exported lines end in CRLF. The first and last lines are the armour markers, and
		// everything between is Base64.
		String[] lines = text.trim().split("\r\n");
		return Base64.getMimeDecoder().decode(String.join("", Arrays.copyOfRange(lines, 1, lines.length - 1)));
	}

	@Test
	void exportedKeysReadBackAsTheSameKeys() throws Exception {
		// Each kind is a JDK algorithm name and its parameter: a key size, a curve name, or none.
		Object[][] kinds = { { "RSA", 2048 }, { "DSA", 2048 }, { "EC", "secp256r1" }, { "EC", "secp521r1" }, { "Ed25519", null }, { "Ed448", null } };
		for (Object[] kind : kinds) {
			KeyPair pair = generate((String) kind[0], kind[1]);
			KeyFactory factory = KeyFactory.getInstance((String) kind[0]);
			KeyDescriptor key = imported(pair);
			String text = CryptoUtils.toDisplayString(key);
			// With an empty password, protectValue returns the plain export unchanged.
			assertEquals(text, CryptoUtils.protectValue(key, ""));
			byte[] pkcs8 = der(text);
			PrivateKey read = factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			// For type 4, the Edwards keys, the private keys are compared by their raw bytes. For
			// RSA, DSA and EC, the JDK's key must equal the one read from the export.
			if (key.type == 4) {
				// the public key, derived on import, goes out as version 2 with [1], a BIT STRING
				byte[] tagged = CryptoUtilsKeyImportTest.der(0x81, new byte[1], rawPublic(pair));
				assertArrayEquals(tagged, Arrays.copyOfRange(pkcs8, pkcs8.length - tagged.length, pkcs8.length));
				assertArrayEquals(((EdECPrivateKey) pair.getPrivate()).getBytes().get(), ((EdECPrivateKey) read).getBytes().get());
			}
			else
				assertEquals(pair.getPrivate(), read, (String) kind[0]);
			// and through the import again: the same numbers
			KeyDescriptor again = new KeyDescriptor();
			CryptoUtils.parseKeyContainer(again, pkcs8, false, false, null);
			// A second import of the exported DER must format identically, so neither direction
			// loses a field.
			assertEquals(CryptoUtils.toDisplayString(key), CryptoUtils.toDisplayString(again));
			// the JDK's EC PKCS#8 holds no public part: the public export takes it from the JDK's key
			if (key.type == 3)
				key.ecKey.setPoint(point((ECPublicKey) pair.getPublic(), key.ecKey.getKeySize()));
			byte[] spki = der(CryptoUtils.formatByType(key));
			// The exported public DER must decode to the JDK's own public key.
			assertEquals(pair.getPublic(), factory.generatePublic(new X509EncodedKeySpec(spki)), (String) kind[0]);
			KeyDescriptor publicKey = entry(encoded("s11980_10_24", spki, "s11990_10_7"));
			// The public key read back from its Base64 entry exports to the same text.
			assertEquals(CryptoUtils.formatByType(key), CryptoUtils.formatByType(publicKey));
		}
	}

	@Test
	void aPasswordProtectedKeyEndsAtTheHiddenCipherName() throws Exception {
		KeyDescriptor key = imported(generate("EC", "secp256r1"));
		// A non-empty password takes the encrypting path, which fails with code 271.
		assertEquals(271, assertThrows(TlsException.class, () -> CryptoUtils.protectValue(key, "pw")).code);
	}

	/** The container's key derivation names its digest by a hidden name: the code's 271 comes back. */
	@Test
	void containerForACertificateAndKeyEndsAtTheHiddenDigestName(@TempDir Path dir) throws Exception {
		KeyStore keys = keytool(dir, "secret1");
		KeyDescriptor key = new KeyDescriptor();
		// The key comes from a PKCS#12 store made by keytool under the password secret1.
		CryptoUtils.parseKeyContainer(key, keys.getKey("k", "secret1".toCharArray()).getEncoded(), false, false, null);
		byte[] certificate = keys.getCertificate("k").getEncoded();
		assertEquals(271, assertThrows(TlsException.class, () -> CryptoUtils.encryptForRecipient(certificate, "pw", key, null)).code);
	}
}
