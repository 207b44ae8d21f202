package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ByteBuilderTest {

	@Test
	void collectsEditsAndReadsBytes() {
		ByteBuilder b = new ByteBuilder(2);
		b.append((byte) 1).append(new byte[] { 2, 3, 4 }).appendInt(0x05060708);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, b.toByteArray());
		b.delete(1, 3);
		assertArrayEquals(new byte[] { 1, 4, 5, 6, 7, 8 }, b.toByteArray());
		b.delete(4, 2);
		assertEquals(6, b.count);
		assertArrayEquals(new byte[] { 6, 7, 8 }, b.tail(3));
		assertArrayEquals(new byte[] { 4, 5 }, b.copyRange(1, 3));
		assertEquals(2, ByteBuilder.indexOf(b.buffer, new byte[] { 5, 6 }, 0, b.count));
		assertEquals(-1, ByteBuilder.indexOf(b.buffer, new byte[] { 8, 9 }, 0, b.count));
		b.replace(new byte[] { 9, 9, 10, 11 }, 2, 2);
		assertArrayEquals(new byte[] { 10, 11 }, b.toByteArray());
		b.put(new byte[] { 12 });
		assertArrayEquals(new byte[] { 10, 11, 12 }, b.toByteArray());
		assertEquals("\n\u000b\u000c", b.toString());
	}

	@Test
	void putFromAnOffsetIntoAnEmptyBuilderTakesTheRange() {
		ByteBuilder b = new ByteBuilder();
		b.put(new byte[] { 1, 2, 3, 4, 5 }, 2, 4);
		assertArrayEquals(new byte[] { 3, 4 }, b.toByteArray());
		b.put(new byte[] { 1, 2, 3, 4, 5 }, 3, 5);
		assertArrayEquals(new byte[] { 3, 4, 4, 5 }, b.toByteArray());
	}
}
