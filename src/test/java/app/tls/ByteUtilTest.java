package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;
import org.junit.jupiter.api.Test;

/** The text formats the key and certificate jobs rest on: PEM armour, lists, Base64-or-binary blobs. */
class ByteUtilTest {

	@Test
	void pemArmourInLinesOf64AndBack() {
		byte[] der = new byte[100];
		for (int i = 0; i < der.length; i++)
			der[i] = (byte) (i * 7);
		String pem = ByteUtil.asString(ByteUtil.getBytes(der, "PUBLIC KEY"));
		String[] lines = pem.split("\r\n");
		assertEquals("-----BEGIN PUBLIC KEY-----", lines[0]);
		assertEquals(64, lines[1].length());
		assertEquals("-----END PUBLIC KEY-----", lines[lines.length - 1]);
		assertArrayEquals(der, ByteUtil.removeMarker(ByteUtil.toBytes("text before\n" + pem + "after"), "PUBLIC KEY"));
		assertThrows(TlsException.class, () -> ByteUtil.removeMarker(ByteUtil.toBytes(pem), "PRIVATE KEY"));
	}

	@Test
	void splitTrimsAndDropsEmptyPartsWhereAsked() {
		assertArrayEquals(new String[] { "a", "b", "", "c" }, ByteUtil.split(" a, b,,c ", ","));
		assertArrayEquals(new String[] { "a", "b", "c" }, ByteUtil.split(" a, b,,c ", ",", true, true));
		assertArrayEquals(new String[] { " a", " b" }, StringUtil.splitSimple(" a, b", ","));
	}

	@Test
	void base64TextIsDecodedAndBinaryKeptAsNormalizeBytesNeeds() {
		byte[] blob = { 0, 0, 0, 7, 's', 's', 'h', '-', 'r', 's', 'a' };
		byte[] text = ByteUtil.toBytes(Base64.getMimeEncoder().encodeToString(blob) + "\r\n");
		assertFalse(ByteUtil.hasSignBit(text));
		assertArrayEquals(blob, ByteUtil.pad(1, text, 0, text.length));
		assertTrue(ByteUtil.hasSignBit(blob));
	}
}
