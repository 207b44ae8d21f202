/*
 * Checks that InflaterStream turns the bytes written to it into raw deflate data. The compress
 * helper feeds the input through write in chunk sizes taken in turn, calls finish and collects the
 * output in a Sink. The inflate helper decodes that output with the JDK's Inflater and requires a
 * complete stream. The tests cover mixed data, incompressible and tiny inputs, empty writes, and
 * writing after finish.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

class InflaterStreamTest {

	/**
	 * Single bytes from writeByte land in the same buffer as array writes, so toByteArray gives
	 * the whole output in order.
	 */
	static class Sink extends ByteArrayOutputStream implements OutputSink2 {
		public void writeByte(byte b) {
			write(b);
		}
	}

	static byte[] compress(byte[] data, int... sizes) throws IOException {
		Sink sink = new Sink();
		InflaterStream stream = new InflaterStream(sink);
		for (int off = 0, i = 0; off < data.length; i++) {
			// Sizes repeat in turn, and the last chunk is cut to what is left: sizes 65000 and 3
			// over 200000 bytes give 65000, 3, 65000, 3, 65000, 3 and then 4991. Empty data skips
			// the loop, so only finish writes.
			int n = Math.min(sizes[i % sizes.length], data.length - off);
			stream.write(data, off, n);
			off += n;
		}
		stream.finish();
		return sink.toByteArray();
	}

	static byte[] inflate(byte[] deflated, int size) throws Exception {
		// true selects raw deflate, with no zlib header or checksum.
		Inflater inflater = new Inflater(true);
		inflater.setInput(deflated);
		// The one spare byte makes surplus output show up as a length mismatch instead of being
		// cut off.
		byte[] out = new byte[size + 1];
		int n = inflater.inflate(out);
		assertTrue(inflater.finished());
		assertEquals(0, inflater.getRemaining());
		return java.util.Arrays.copyOf(out, n);
	}

	static byte[] text(int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; sb.length() < size; i++) {
			sb.append("Record ").append(i * 7919 % 1000).append(": the quick brown fox jumps over ").append(i % 13).append(" lazy dogs.\n");
		}
		return sb.substring(0, size).getBytes();
	}

	static byte[] random(int size, long seed) {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		return b;
	}

	@Test
	void compressesTextRepetitiveAndRandomDataThatInflatesBack() throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(text(60000));
		all.write(new byte[50000]);
		for (int i = 0; i < 2000; i++) {
			all.write("abcabd".getBytes());
		}
		all.write(random(40000, 1));
		all.write(text(30000));
		byte[] data = all.toByteArray();
		byte[] deflated = compress(data, 1, 999, 1000, 1001, 7, 70000, 4096, 333);
		assertArrayEquals(data, inflate(deflated, data.length));
		// Random bytes hardly compress, so they alone cost about 40000; the other 152000 bytes
		// must fit in 20000.
		assertTrue(deflated.length < 40000 + 20000, "compressed to " + deflated.length);
	}

	@Test
	void storesRandomDataAndCodesShortOrEmptyInput() throws Exception {
		byte[] data = random(200000, 2);
		byte[] deflated = compress(data, 65000, 3);
		assertArrayEquals(data, inflate(deflated, data.length));
		assertTrue(deflated.length < data.length + 100, "stored blocks cost " + deflated.length);
		for (byte[] small : new byte[][] { {}, { 42 }, "aaaaaaaaaaaaaaaaaaaaaaaaaaaaab".getBytes() }) {
			deflated = compress(small, 1);
			assertArrayEquals(small, inflate(deflated, small.length));
			assertTrue(deflated.length <= 8);
		}
	}

	@Test
	void aWriteOfNothingChangesNothing() throws Exception {
		byte[] data = text(70000);
		Sink sink = new Sink();
		InflaterStream stream = new InflaterStream(sink);
		stream.write(data, 0, 40000);
		int before = sink.size();
		stream.write(data, 40000, 0);
		stream.write(new byte[0], 0, 0);
		assertEquals(before, sink.size());
		stream.write(data, 40000, 30000);
		stream.finish();
		// Matching a plain run that writes 40000 and then 30000 bytes shows that the empty writes
		// left no trace in the stream.
		assertArrayEquals(compress(data, 40000, 30000), sink.toByteArray());
	}

	@Test
	void writingAfterFinishFailsWithTheStreamsError() throws Exception {
		InflaterStream stream = new InflaterStream(new Sink());
		stream.write(new byte[10], 0, 10);
		stream.finish();
		// A second finish raises nothing; only the write after it fails.
		stream.finish();
		IOException e = assertThrows(IOException.class, () -> stream.write(new byte[10], 0, 10));
		assertEquals("s0_24_62", e.getMessage());
	}
}
