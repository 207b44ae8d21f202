/*
 * Checks that each engine AlgorithmFactory builds agrees with the JDK's own implementation of the
 * same algorithm. Digests and MACs are compared by equal output, the signer by cross-verification,
 * the cipher by a round trip, and key agreement by both sides deriving one secret. Each test also
 * asks for a name absent from the factory's list and expects CryptoException.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** AlgorithmFactory (J08): an engine of each kind by a listed name; an unlisted name fails. */
class AlgorithmFactoryTest {

	final AlgorithmFactory factory = new AlgorithmFactory();
	final byte[] data = "some data to work on".getBytes();

	@Test
	void digestEqualsMessageDigest() throws Exception {
		Digest digest = factory.createDigest("SHA-256");
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest.digest(data));
		assertThrows(CryptoException.class, () -> factory.createDigest("sha-999"));
	}

	@Test
	void signersSignatureVerifiesWithTheJdk() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		// The cast reaches the signature field, which finish fills when signing.
		EncodeCoder signer = (EncodeCoder) factory.createSigner("SHA256withECDSA");
		signer.key = keys.getPrivate();
		// The second argument true sets up signing with a private key; the verifier below passes
		// false with the public key.
		signer.open("SHA256withECDSA", true, false, -1);
		signer.write(data, 0, data.length);
		// When signing, finish takes null and leaves the result in signer.signature for the JDK to
		// verify.
		assertTrue(signer.finish(null));
		Signature jdk = Signature.getInstance("SHA256withECDSA");
		jdk.initVerify(keys.getPublic());
		jdk.update(data);
		assertTrue(jdk.verify(signer.signature));

		SignerBase verifier = factory.createSigner("SHA256withECDSA");
		verifier.key = keys.getPublic();
		verifier.open("SHA256withECDSA", false, false, -1);
		verifier.write(data, 0, data.length);
		assertTrue(verifier.finish(signer.signature));
		// The lowercase form of a working name fails, so signer names are matched
		// case-sensitively, unlike cipher names.
		assertThrows(CryptoException.class, () -> factory.createSigner("sha256withecdsa"));
	}

	@Test
	void cipherRoundTrips() throws Exception {
		CipherBase cipher = factory.createCipher("RC4");
		byte[] key = "0123456789abcdef".getBytes();
		// RC4 takes no IV, so null is passed, and each init restarts the keystream; that is why a
		// fresh initDecrypt with the same key recovers the data.
		byte[] encrypted = cipher.initEncrypt(key, null).doFinal(data, 0, data.length);
		assertArrayEquals(data, cipher.initDecrypt(key, null).doFinal(encrypted, 0, encrypted.length));
		// the name's case does not matter
		assertArrayEquals(encrypted, factory.createCipher("ArcFour").initEncrypt(key, null).doFinal(data, 0, data.length));
		// AES is refused even though the JDK offers it, because it is not in the factory's list.
		assertThrows(CryptoException.class, () -> factory.createCipher("AES"));
	}

	@Test
	void twoAgreementsReachTheSameSecret() {
		for (String name : new String[] { "X25519", "ECDH" }) {
			KeyAgreementImpl alice = (KeyAgreementImpl) factory.createAgreement(name);
			// createKeyGenerator returns the same KeyAgreementImpl type with its own key pair.
			// Each side's digest of the other's public key must give one shared secret.
			KeyAgreementImpl bob = (KeyAgreementImpl) factory.createKeyGenerator(name);
			assertArrayEquals(alice.digest(bob.publicKey), bob.digest(alice.publicKey));
		}
		assertThrows(CryptoException.class, () -> factory.createAgreement("mqv"));
	}

	@Test
	void macEngineEqualsTheJdkMac() throws Exception {
		CompressionEncoder encoder = factory.createRandom("HmacSHA256");
		byte[] key = "mac key".getBytes();
		// setKey has to come before doFinal, as it does for the JDK Mac init below.
		encoder.setKey(key);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		assertArrayEquals(mac.doFinal(data), encoder.doFinal(data));
		assertThrows(CryptoException.class, () -> factory.createRandom("hmacsha999"));
	}
}
