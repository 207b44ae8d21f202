/*
 * Exercises ArchiveCoder's signature check end to end, using keys and signatures made by the JDK
 * or Bouncy Castle. A coder gets the public key through process as an option string carrying the
 * Base64 of its X.509 encoding. It then receives either a precomputed hash in outputData or the
 * message itself through inputBytes, inputPath or inputStream, plus the signature in inputData,
 * and execute returns whether the signature verifies. Failures surface as TlsException codes, and
 * progress and errors are passed on to a ProgressListener2.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: ArchiveCoder verifies a signature with a key given by its option. */
class ArchiveCoderTest {

	/**
	 * The option's name comes from ConstantStrings. process sets the option with "=value" appended
	 * and returns its value without it.
	 */
	static final String PUBLIC_KEY = ConstantStrings.get(256, 10, 89);
	static final byte[] MESSAGE = "the signed data".getBytes();

	static KeyPair ecPair(String curve, boolean jdk) throws Exception {
		KeyPairGenerator generator = jdk ? KeyPairGenerator.getInstance("EC") : KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		generator.initialize(new ECGenParameterSpec(curve));
		return generator.generateKeyPair();
	}

	static byte[] sign(KeyPair pair, String algorithm, byte[] data) throws Exception {
		// Ed algorithms use the default JDK providers; every other algorithm signs through a
		// Bouncy Castle provider, which also serves the secp256k1 pair.
		Signature signer = algorithm.startsWith("Ed") ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, new BouncyCastleProvider());
		signer.initSign(pair.getPrivate());
		signer.update(data);
		return signer.sign();
	}

	static ArchiveCoder coderWithKey(Object listener, KeyPair pair) {
		ArchiveCoder coder = new ArchiveCoder(listener, new Object());
		// getEncoded on a public key gives its X.509 SubjectPublicKeyInfo bytes, Base64-encoded
		// here as the option value.
		coder.process(PUBLIC_KEY + "=" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		return coder;
	}

	static boolean verifyHash(KeyPair pair, byte[] hash, byte[] signature) {
		// A new coder on every call keeps inputs from one verification out of the next.
		ArchiveCoder coder = coderWithKey(null, pair);
		coder.outputData.addBytes(hash);
		coder.inputData.addBytes(signature);
		return coder.execute();
	}

	@Test
	void curveSignatureOverHashVerifiesAndFailsWhenAByteChanges() throws Exception {
		// P-256 through the JDK, secp256k1 through bcprov.
		for (KeyPair pair : new KeyPair[] { ecPair("secp256r1", true), ecPair("secp256k1", false) }) {
			byte[] signature = sign(pair, "SHA256withECDSA", MESSAGE);
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
			assertTrue(verifyHash(pair, hash, signature));
			// Flipping one bit of the hash must make the same signature fail.
			hash[5] ^= 1;
			assertFalse(verifyHash(pair, hash, signature));
		}
	}

	@Test
	void keyOfRemoteCertificateChainVerifies() throws Exception {
		KeyPair pair = ecPair("secp256r1", true);
		String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded())
			+ "\n-----END PUBLIC KEY-----\n";
		ArchiveCoder coder = new ArchiveCoder(null, new Object());
		// With no key option set, the key comes from the PEM in the remote certificate chain
		// instead.
		coder.remoteCert = new CertificateChain(0, pem, null, "*");
		coder.outputData.addBytes(MessageDigest.getInstance("SHA-256").digest(MESSAGE));
		coder.inputData.addBytes(sign(pair, "SHA256withECDSA", MESSAGE));
		assertTrue(coder.execute());
	}

	@Test
	void base64ModeDecodesHashAndSignature() throws Exception {
		KeyPair pair = ecPair("secp256r1", true);
		ArchiveCoder coder = coderWithKey(null, pair);
		// In this mode both the hash and the signature are given as Base64 text and decoded before
		// checking.
		coder.base64Mode = true;
		coder.outputData.addText(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(MESSAGE)));
		coder.inputData.addText(Base64.getEncoder().encodeToString(sign(pair, "SHA256withECDSA", MESSAGE)));
		assertTrue(coder.execute());
	}

	@Test
	void ed25519SignatureOverWholeMessageVerifies(@TempDir Path dir) throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		byte[] signature = sign(pair, "Ed25519", MESSAGE);
		ArchiveCoder coder = coderWithKey(null, pair);
		// Ed25519 signs the whole message, so the message goes into inputBytes and outputData
		// stays empty.
		coder.inputBytes.addBytes(MESSAGE);
		coder.inputData.addBytes(signature);
		assertTrue(coder.execute());
		// The same message from a file, then from the caller's stream.
		coder.inputBytes.clear();
		coder.inputPath.addText(Files.write(dir.resolve("message"), MESSAGE).toString());
		assertTrue(coder.execute());
		coder.inputPath.clear();
		coder.inputStream = new ByteArrayInputStream(MESSAGE);
		assertTrue(coder.execute());
		coder.inputBytes.addBytes(MESSAGE);
		// Only the signature changes here, and a single flipped bit must turn the result false.
		signature[10] ^= 1;
		coder.inputData.clear();
		coder.inputData.addBytes(signature);
		assertFalse(coder.execute());
	}

	@Test
	void dataThroughDigestEndsAtItsHiddenName() throws Exception {
		KeyPair pair = ecPair("secp256r1", true);
		ArchiveCoder coder = coderWithKey(null, pair);
		coder.inputBytes.addBytes(MESSAGE);
		coder.inputData.addBytes(sign(pair, "SHA256withECDSA", MESSAGE));
		// ECDSA given a message instead of a hash needs a digest step, and that ends in code 106.
		TlsException e = assertThrows(TlsException.class, coder::execute);
		assertEquals(106, e.code);
		// algorithmId 2, the default, names its digest by hidden string (1154, 6).
		assertTrue(e.getMessage().contains(ConstantStrings.get(1154, 6, 72)), e.getMessage());
	}

	@Test
	void optionsReportTheKey() throws Exception {
		KeyPair pair = ecPair("secp521r1", true);
		ArchiveCoder coder = coderWithKey(null, pair);
		// A P-521 key reports ALGORITHM_NAME_2 and "521", and a P-384 key reports ALGORITHM_NAME_1
		// and "384". Read without a value, the key option gives back the same Base64 it was set
		// with.
		assertEquals(ArchiveCoder.ALGORITHM_NAME_2, coder.process(ConstantStrings.get(179, 5, 54)));
		assertEquals("521", coder.process(ConstantStrings.get(184, 7, 30)));
		assertEquals(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()), coder.process(PUBLIC_KEY));
		coder = coderWithKey(null, ecPair("secp384r1", true));
		assertEquals(ArchiveCoder.ALGORITHM_NAME_1, coder.process(ConstantStrings.get(179, 5, 54)));
		assertEquals("384", coder.process(ConstantStrings.get(184, 7, 30)));
		// A boolean option set with "=true" reads back as the string "true".
		coder.process(ConstantStrings.get(466, 19, 51) + "=true");
		assertEquals("true", coder.process(ConstantStrings.get(466, 19, 51)));
	}

	@Test
	void missingKeyOrSignatureEndsInItsCode() throws Exception {
		ArchiveCoder coder = new ArchiveCoder(null, new Object());
		coder.outputData.addBytes(new byte[32]);
		coder.inputData.addBytes(new byte[8]);
		// With no key at all, execute fails with 102, and exporting the key fails with 702.
		assertEquals(102, assertThrows(TlsException.class, coder::execute).code);
		// Without a key there is none to export either.
		assertEquals(702, assertThrows(TlsException.class, () -> coder.process(PUBLIC_KEY)).code);
		ArchiveCoder keyed = coderWithKey(null, ecPair("secp256r1", true));
		keyed.outputData.addBytes(new byte[32]);
		// With a key but an empty inputData, execute fails with 124 instead.
		assertEquals(124, assertThrows(TlsException.class, keyed::execute).code);
	}

	@Test
	void progressAndErrorsReachTheListener() throws Exception {
		List<String> heard = new ArrayList<>();
		ProgressListener2 listener = new ProgressListener2() {
			public void onError(int code, String message) {
				heard.add(code + " " + message);
			}

			public void onProgress(long processed, int percent) {
				heard.add(processed + " " + percent);
			}
		};
		ArchiveCoder coder = coderWithKey(listener, ecPair("secp256r1", true));
		// Worked through: 150 of 1000 gives "150 15"; -1 is not reported; 2000 more makes 2150,
		// which is 215 %, reported capped at 100; the error comes through as code and message.
		coder.totalLength = 1000;
		coder.onProgress(150);
		coder.onProgress(-1);
		coder.onProgress(2000);
		coder.onException(new TlsException(106, "failed"));
		assertEquals(List.of("150 15", "2150 100", "106 failed"), heard);
	}
}
