package app.tls;

import java.util.Arrays;

/** The Argon2 password hash (RFC 9106, version 0x13) over its own BLAKE2b, which the JDK lacks. */
public final class Argon2 {

	private static final long[] IV = { 0x6a09e667f3bcc908L, 0xbb67ae8584caa73bL, 0x3c6ef372fe94f82bL, 0xa54ff53a5f1d36f1L,
		0x510e527fade682d1L, 0x9b05688c2b3e6c1fL, 0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L };
	/** BLAKE2b's message schedule, a row of hex digits per round. */
	private static final String SIGMA = "0123456789abcdefea489fd61c02b753b8c052fdae3671947931dcbe265a40f8905724afe1bc683d"
		+ "2c6a0b834d75fe19c51fed4a0763928bdb7ec13950f4862a6fe9b308c2d714a5a2847615fb9e3cd0";

	/** {@code length} bytes of Argon2 (type 0 d, 1 i, 2 id) with {@code memory} KiB, no secret and no associated data. */
	public static byte[] derive(int type, int passes, int memory, int lanes, byte[] salt, byte[] password, int length) {
		ByteBuilder h = new ByteBuilder();
		for (int v : new int[] { lanes, length, memory, passes, 0x13, type, password.length })
			h.append(le(v));
		h.append(password).append(le(salt.length)).append(salt).append(le(0)).append(le(0));
		byte[] h0 = blake2b(h.toByteArray(), 64);
		int laneLength = memory / (4 * lanes) * 4, segment = laneLength / 4;
		long[][] b = new long[lanes * laneLength][];
		for (int l = 0; l < lanes; l++)
			for (int i = 0; i < 2; i++)
				b[l * laneLength + i] = words(hashLong(ByteUtil.concat(h0, ByteUtil.concat(le(i), le(l))), 1024));
		for (int pass = 0; pass < passes; pass++)
			for (int slice = 0; slice < 4; slice++)
				for (int lane = 0; lane < lanes; lane++) {
					boolean independent = type == 1 || type == 2 && pass == 0 && slice < 2;
					long[] input = new long[128], address = new long[128];
					long[] zero = new long[128];
					input[0] = pass; input[1] = lane; input[2] = slice; input[3] = (long) lanes * laneLength; input[4] = passes; input[5] = type;
					int start = pass == 0 && slice == 0 ? 2 : 0;
					if (independent && start == 2) {
						input[6]++;
						address = fill(zero, fill(zero, input, null), null);
					}
					for (int i = start; i < segment; i++) {
						int current = lane * laneLength + slice * segment + i;
						int previous = current % laneLength == 0 ? current + laneLength - 1 : current - 1;
						if (independent && i % 128 == 0) {
							input[6]++;
							address = fill(zero, fill(zero, input, null), null);
						}
						long random = independent ? address[i % 128] : b[previous][0];
						int refLane = pass == 0 && slice == 0 ? lane : (int) ((random >>> 32) % lanes);
						boolean sameLane = refLane == lane;
						long area = pass == 0 ? (slice == 0 ? i - 1 : slice * segment + (sameLane ? i - 1 : i == 0 ? -1 : 0))
							: laneLength - segment + (sameLane ? i - 1 : i == 0 ? -1 : 0);
						long x = random & 0xffffffffL;
						x = x * x >>> 32;
						long relative = area - 1 - (area * x >>> 32);
						long startPosition = pass == 0 || slice == 3 ? 0 : (slice + 1) * segment;
						int ref = refLane * laneLength + (int) ((startPosition + relative) % laneLength);
						long[] next = fill(b[previous], b[ref], pass == 0 ? null : b[current]);
						b[current] = next;
					}
				}
		long[] c = b[laneLength - 1].clone();
		for (int l = 1; l < lanes; l++)
			for (int k = 0; k < 128; k++)
				c[k] ^= b[l * laneLength + laneLength - 1][k];
		byte[] last = new byte[1024];
		for (int k = 0; k < 128; k++)
			for (int j = 0; j < 8; j++)
				last[8 * k + j] = (byte) (c[k] >>> (8 * j));
		return hashLong(last, length);
	}

	/** The compression G: P over the rows and the columns of prev ^ ref, xored with it (and with the old block). */
	private static long[] fill(long[] previous, long[] ref, long[] old) {
		long[] r = new long[128];
		for (int k = 0; k < 128; k++)
			r[k] = previous[k] ^ ref[k];
		long[] t = r.clone();
		for (int i = 0; i < 8; i++)
			round(t, 16 * i, 16 * i + 1, 16 * i + 2, 16 * i + 3, 16 * i + 4, 16 * i + 5, 16 * i + 6, 16 * i + 7,
				16 * i + 8, 16 * i + 9, 16 * i + 10, 16 * i + 11, 16 * i + 12, 16 * i + 13, 16 * i + 14, 16 * i + 15);
		for (int i = 0; i < 8; i++)
			round(t, 2 * i, 2 * i + 1, 2 * i + 16, 2 * i + 17, 2 * i + 32, 2 * i + 33, 2 * i + 48, 2 * i + 49,
				2 * i + 64, 2 * i + 65, 2 * i + 80, 2 * i + 81, 2 * i + 96, 2 * i + 97, 2 * i + 112, 2 * i + 113);
		for (int k = 0; k < 128; k++)
			t[k] ^= r[k] ^ (old == null ? 0 : old[k]);
		return t;
	}

	private static void round(long[] v, int... i) {
		mix(v, i[0], i[4], i[8], i[12], 0, 0, true); mix(v, i[1], i[5], i[9], i[13], 0, 0, true);
		mix(v, i[2], i[6], i[10], i[14], 0, 0, true); mix(v, i[3], i[7], i[11], i[15], 0, 0, true);
		mix(v, i[0], i[5], i[10], i[15], 0, 0, true); mix(v, i[1], i[6], i[11], i[12], 0, 0, true);
		mix(v, i[2], i[7], i[8], i[13], 0, 0, true); mix(v, i[3], i[4], i[9], i[14], 0, 0, true);
	}

	/** BLAKE2b's G with message words x and y; with {@code blaMka}, Argon2's multiplying variant (no message). */
	private static void mix(long[] v, int a, int b, int c, int d, long x, long y, boolean blaMka) {
		v[a] += v[b] + x + (blaMka ? 2 * (v[a] & 0xffffffffL) * (v[b] & 0xffffffffL) : 0);
		v[d] = Long.rotateRight(v[d] ^ v[a], 32);
		v[c] += v[d] + (blaMka ? 2 * (v[c] & 0xffffffffL) * (v[d] & 0xffffffffL) : 0);
		v[b] = Long.rotateRight(v[b] ^ v[c], 24);
		v[a] += v[b] + y + (blaMka ? 2 * (v[a] & 0xffffffffL) * (v[b] & 0xffffffffL) : 0);
		v[d] = Long.rotateRight(v[d] ^ v[a], 16);
		v[c] += v[d] + (blaMka ? 2 * (v[c] & 0xffffffffL) * (v[d] & 0xffffffffL) : 0);
		v[b] = Long.rotateRight(v[b] ^ v[c], 63);
	}

	/** H': BLAKE2b of any output length. */
	private static byte[] hashLong(byte[] data, int length) {
		byte[] input = ByteUtil.concat(le(length), data);
		if (length <= 64)
			return blake2b(input, length);
		ByteBuilder out = new ByteBuilder();
		byte[] v = blake2b(input, 64);
		for (int left = length; left > 64; left -= 32) {
			out.append(Arrays.copyOf(v, 32));
			v = blake2b(v, left - 32 > 64 ? 64 : left - 32);
		}
		return out.append(v).toByteArray();
	}

	/** Unkeyed BLAKE2b (RFC 7693). */
	static byte[] blake2b(byte[] data, int length) {
		long[] h = IV.clone();
		h[0] ^= 0x01010000L ^ length;
		int blocks = Math.max(1, (data.length + 127) / 128);
		for (int n = 0; n < blocks; n++) {
			long[] m = words(Arrays.copyOfRange(data, n * 128, n * 128 + 128));
			long[] v = new long[16];
			System.arraycopy(h, 0, v, 0, 8);
			System.arraycopy(IV, 0, v, 8, 8);
			v[12] ^= Math.min(data.length, n * 128 + 128);
			if (n == blocks - 1)
				v[14] = ~v[14];
			for (int r = 0; r < 12; r++) {
				int[] s = new int[16];
				for (int k = 0; k < 16; k++)
					s[k] = Character.digit(SIGMA.charAt(16 * (r % 10) + k), 16);
				for (int k = 0; k < 8; k++) {
					int a = k < 4 ? k : k - 4, b = k < 4 ? k + 4 : 4 + (k - 3) % 4, c = k < 4 ? k + 8 : 8 + (k - 2) % 4, d = k < 4 ? k + 12 : 12 + (k - 1) % 4;
					mix(v, a, b, c, d, m[s[2 * k]], m[s[2 * k + 1]], false);
				}
			}
			for (int k = 0; k < 8; k++)
				h[k] ^= v[k] ^ v[k + 8];
		}
		byte[] out = new byte[length];
		for (int k = 0; k < length; k++)
			out[k] = (byte) (h[k / 8] >>> (8 * (k % 8)));
		return out;
	}

	/** Little-endian 64-bit words of the bytes. */
	private static long[] words(byte[] data) {
		long[] w = new long[data.length / 8];
		for (int k = 0; k < data.length; k++)
			w[k / 8] |= (data[k] & 0xffL) << (8 * (k % 8));
		return w;
	}

	private static byte[] le(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}
}
