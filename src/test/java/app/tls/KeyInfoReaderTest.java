/*
 * Checks KeyInfoReader on DER public keys that the JDK generates. The read helper requires the
 * whole encoding to be consumed and writeTo to give back the same bytes. Each test then inspects
 * headerReader, which holds the algorithm and its parameters, and delegate, whose reader type
 * depends on the algorithm. An unknown algorithm and a nonzero unused-bits count both fail with
 * code 225.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KeyInfoReaderTest {

	static PublicKey generate(String algorithm) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		// A named P-256 curve gives a 65-byte point: the byte 4, then 32 bytes each of X and Y.
		if (algorithm.equals("EC"))
			generator.initialize(new ECGenParameterSpec("secp256r1"));
		return generator.generateKeyPair().getPublic();
	}

	/**
	 * read returns the offset where reading stopped, so when it starts from 0 that offset must
	 * equal the encoding's length.
	 */
	static KeyInfoReader read(byte[] der) {
		KeyInfoReader reader = new KeyInfoReader();
		assertEquals(der.length, reader.read(der, 0));
		BinaryWriter writer = new BinaryWriter();
		reader.writeTo(writer);
		assertArrayEquals(der, writer.toByteArray());
		return reader;
	}

	@Test
	void parsesAndReencodesRsaDsaEcAndEd25519Keys() throws Exception {
		RSAPublicKey rsa = (RSAPublicKey) generate("RSA");
		SessionReader session = (SessionReader) read(rsa.getEncoded()).delegate;
		assertEquals(rsa.getModulus(), new BigInteger(session.modulus.value));
		assertEquals(rsa.getPublicExponent(), new BigInteger(session.exponent.value));

		DSAPublicKey dsa = (DSAPublicKey) generate("DSA");
		KeyInfoReader dsaReader = read(dsa.getEncoded());
		assertEquals(AttributeOids.DSA_OID, dsaReader.headerReader.algorithm.oid);
		assertEquals(dsa.getY(), new BigInteger(((ChainReader) dsaReader.delegate).value));
		// 48 is the DER SEQUENCE tag; here it holds the DSA parameters p, q and g.
		assertEquals(48, dsaReader.headerReader.value.tag);

		ECPublicKey ec = (ECPublicKey) generate("EC");
		KeyInfoReader ecReader = read(ec.getEncoded());
		byte[] point = ((ValueReader) ecReader.delegate).value;
		assertEquals(4, point[0]);
		// Signum 1 reads the coordinate bytes as unsigned, since they carry no sign byte.
		assertEquals(ec.getW().getAffineX(), new BigInteger(1, Arrays.copyOfRange(point, 1, 33)));
		assertEquals(ec.getW().getAffineY(), new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
		assertTrue(ecReader.headerReader.value.textual);
		assertEquals("1.2.840.10045.3.1.7", ecReader.headerReader.value.oid);

		byte[] ed = generate("Ed25519").getEncoded();
		KeyInfoReader edReader = read(ed);
		assertEquals(AttributeOids.ED25519_OID, edReader.headerReader.algorithm.oid);
		// Ed25519 keys carry no algorithm parameters.
		assertFalse(edReader.headerReader.value.hasContent);
		assertArrayEquals(Arrays.copyOfRange(ed, ed.length - 32, ed.length), ((ValueReader) edReader.delegate).value);
	}

	@Test
	void rejectsAnUnknownAlgorithmAndUnusedBits() throws Exception {
		byte[] x25519 = generate("X25519").getEncoded();
		TlsException unknown = assertThrows(TlsException.class, () -> new KeyInfoReader().read(x25519, 0));
		assertEquals(225, unknown.code);
		assertTrue(unknown.getMessage().contains("1.3.101.110"));

		byte[] ed = generate("Ed25519").getEncoded();
		// This byte is the bit string's unused-bits count, just before the 32 key bytes.
		ed[ed.length - 33] = 1;
		assertEquals(225, assertThrows(TlsException.class, () -> new KeyInfoReader().read(ed, 0)).code);
	}

	@Test
	void leavesAnElementWithAnotherTagUnread() {
		KeyInfoReader reader = new KeyInfoReader();
		// At offset 3 the tag is 2, not the one the reader takes, so it returns 3 and reads
		// nothing.
		assertEquals(3, reader.read(new byte[] { 9, 9, 2, 1, 0 }, 3));
		assertFalse(reader.hasContent);
		assertNull(reader.delegate);
	}
}
