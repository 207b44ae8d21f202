/*
 * Checks that PacketEncoder writes an Ed25519 private key as PKCS#8 that the JDK's KeyFactory
 * accepts. The encoding has version 0 on its own, and version 1 once extraData holds the public
 * key.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PacketEncoderTest {

	@Test
	void encodesAnEd25519PrivateKeyTheJdkAccepts() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		byte[] pkcs8 = pair.getPrivate().getEncoded();
		// The JDK's encoding ends in the 32-byte seed.
		byte[] seed = Arrays.copyOfRange(pkcs8, pkcs8.length - 32, pkcs8.length);

		PacketEncoder encoder = new PacketEncoder();
		encoder.label = AttributeOids.ED25519_OID;
		encoder.keyBytes = seed;
		BinaryWriter writer = new BinaryWriter();
		encoder.write(writer);
		byte[] der = writer.toByteArray();
		PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der));
		assertEquals(pair.getPrivate(), key);
		assertEquals(0, new BinaryWriter(der).get(0).getInt());

		byte[] pub = pair.getPublic().getEncoded();
		// The last 33 bytes are the bit string's unused-bits byte followed by the 32-byte public
		// key.
		encoder.extraData = Arrays.copyOfRange(pub, pub.length - 33, pub.length);
		BinaryWriter withPublic = new BinaryWriter(encoder.encode());
		assertEquals(1, withPublic.get(0).getInt());
		// 0x81 is the context-specific tag [1] that marks the public key in the version-1 layout.
		assertEquals(0x81, withPublic.get(3).tag);
		assertArrayEquals(encoder.extraData, withPublic.get(3).value());
		KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(withPublic.raw));
	}
}
