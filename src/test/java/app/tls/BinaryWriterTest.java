/*
 * Checks BinaryWriter both as a DER writer and as a DER reader, byte for byte against encodings
 * from the JDK and against hand-worked DER. Writing nests elements with begin and end calls, and
 * the outer tag can be set just before toByteArray. Reading parses a tree (size, get, child,
 * element) or walks a flat cursor (skip, readBytes, isEmpty), and static isEncoded checks a buffer
 * holds one complete element.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class BinaryWriterTest {

	static String hex(byte[] b) {
		return HexFormat.of().formatHex(b);
	}

	@Test
	void writesAnRsaPublicKeyInfoAsTheJdkDoes() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
		BinaryWriter rsaKey = new BinaryWriter();
		rsaKey.reset();
		// BigInteger.toByteArray gives the minimal two's-complement form, with a leading zero when
		// the top bit is set, which matches DER INTEGER content.
		rsaKey.writeBytes(key.getModulus().toByteArray());
		rsaKey.writeBytes(key.getPublicExponent().toByteArray());
		BinaryWriter out = new BinaryWriter();
		out.beginSequence();
		out.beginSection();
		out.writeOid(AttributeOids.RSA_OID);
		// Tag 5 with length 0 is the NULL parameter inside RSA's AlgorithmIdentifier.
		BinaryWriter.writeLength(out.buffer, 5, 0);
		out.endSection();
		out.writeBitString(rsaKey.toByteArray(), 3);
		out.endSequence();
		assertArrayEquals(key.getEncoded(), out.toBytes());
	}

	@Test
	void writesIntegersOidsAndLengthsInDer() {
		BinaryWriter out = new BinaryWriter();
		out.writeInt(0);
		out.writeInteger(128);
		out.writeInt(-1);
		out.writeOid("2.999.3");
		out.writeHeader(161);
		out.writeTagged(new byte[200], 4);
		out.endContext();
		String written = hex(out.toByteArray());
		// 128 needs 02 02 00 80, because 0x80 alone would read as negative. In the OID, 2*40+999 =
		// 1079 = 0x437 becomes 88 37 in base 128. Context tag 161 holds 3 header bytes plus 200,
		// so its length 203 = 0xcb takes the long form 81 cb.
		assertTrue(written.startsWith("020100" + "02020080" + "0201ff" + "0603883703" + "a181cb" + "0481c8"), written);
		out.tag = 48;
		// The content is 3+4+3+5+3+203 = 221 = 0xdd bytes, so a SEQUENCE tag yields 30 81 dd.
		assertTrue(hex(out.toByteArray()).startsWith("3081dd020100"));
	}

	@Test
	void readsTheTreeAndTheCursorOfAnEcKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		byte[] der = generator.generateKeyPair().getPublic().getEncoded();

		BinaryWriter root = new BinaryWriter(der);
		root.parse();
		// A SubjectPublicKeyInfo holds two elements. get past the end returns a node with tag 0
		// instead of throwing.
		assertEquals(2, root.size());
		assertEquals(AttributeOids.EC_OID, root.get(0).getOid());
		assertEquals("1.2.840.10045.3.1.7", root.child(0).child(1).asString());
		// 65 bytes is an uncompressed P-256 point, 04 then 32 bytes each for X and Y, with the BIT
		// STRING's unused-bits byte left out.
		assertEquals(65, root.get(1).getBytes().length);
		assertEquals(0, root.get(2).tag);
		assertArrayEquals(der, root.element(0).raw);
		assertEquals(48, root.element(0).element(0).tag);

		BinaryWriter cursor = new BinaryWriter(root.get(0).value());
		assertEquals(AttributeOids.EC_OID, new BinaryWriter(cursor.raw).asText());
		cursor.skip();
		assertFalse(cursor.isEmpty());
		// After skip passes the EC OID, the cursor returns the content of the curve OID shown
		// above and is then empty.
		assertEquals("2a8648ce3d030107", hex(cursor.readBytes()));
		assertTrue(cursor.isEmpty());
		// readInt reads only the first element, 02 01 07, and ignores the BIT STRING after it.
		assertEquals(7, new BinaryWriter(new byte[] { 2, 1, 7, 3, 2, 0, 9 }).readInt());
		// The leading 00 of the BIT STRING counts unused bits and is dropped, which leaves {9}.
		assertArrayEquals(new byte[] { 9 }, new BinaryWriter(new byte[] { 3, 2, 0, 9 }).readOptionalBytes());
		assertEquals(new BigInteger("65537"), new BigInteger(1, new BinaryWriter(new byte[] { 2, 3, 1, 0, 1 }).value()));
	}

	@Test
	void isEncodedAcceptsOneWholeElement() {
		// 48, 3 plus three content bytes is exactly five bytes. With true a trailing byte is
		// refused, with false it is allowed; a length beyond the data and an empty buffer both
		// fail.
		assertTrue(BinaryWriter.isEncoded(new byte[] { 48, 3, 2, 1, 0 }, true));
		assertFalse(BinaryWriter.isEncoded(new byte[] { 48, 3, 2, 1, 0, 0 }, true));
		assertTrue(BinaryWriter.isEncoded(new byte[] { 48, 3, 2, 1, 0, 0 }, false));
		assertFalse(BinaryWriter.isEncoded(new byte[] { 48, 4, 2, 1, 0 }, false));
		assertFalse(BinaryWriter.isEncoded(new byte[0], false));
	}

	@Test
	void aGenericNodeKeepsTheTagItFindsAndWritesItBack() {
		AbstractParser node = new AbstractParser();
		node.strict = false;
		// With strict off, tag 30 is kept as found, and encode writes back only the two bytes the
		// length covers, dropping the trailing 0.
		node.load(new byte[] { 30, 2, 0, 65, 0 });
		assertEquals(30, node.tag);
		assertArrayEquals(new byte[] { 0, 65 }, node.value);
		assertArrayEquals(new byte[] { 30, 2, 0, 65 }, node.encode());
		AbstractParser integer = new AbstractParser();
		integer.tag = 2;
		// A node expecting tag 2 reads 0 bytes from data with tag 30 and stays empty.
		assertEquals(0, integer.read(new byte[] { 30, 2, 0, 65 }, 0));
		assertFalse(integer.hasContent);
	}
}
