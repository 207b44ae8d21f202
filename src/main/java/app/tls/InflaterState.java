/*
 * Keeps a 64 KiB window, a 16384-entry hash head table and a prev chain for each position.
 * processWindow finds the longest earlier match for each position and hands literals or
 * length-distance pairs to blockState. drain copies encoded bytes out of blockWriter's pending
 * buffer. Chains are stored as shorts, so positions are read back with & 0xffff, and -1 reads as
 * 65535, the empty marker.
 */
package app.tls;

import java.util.Arrays;

/**
 * DEFLATE (RFC 1951) compressor state: a sliding window with hash chains,
 * matched into {@link BlockState} and encoded by a {@link BlockWriter}.
 * {@link InflaterStream} moves the input in, slides the window and drives the modes.
 */
public class InflaterState extends InflaterInput {

	public InflaterState() {
		window = new byte[65536];
		head = new short[16384];
		prev = new short[65536];
		// Every chain starts empty. prev needs no fill, because a position is read from it only
		// after it has been inserted.
		Arrays.fill(head, (short) -1);
		blockState = new BlockState();
		blockWriter = new BlockWriter();
	}

	/**
	 * Matches the window from windowPos into the block state
	 * 
	 * @param needLookahead stop while fewer than 257 bytes are ahead (else run to windowEnd)
	 * @return true when the block is full and must be written
	 */
	public boolean processWindow(boolean needLookahead) {
		while (true) {
			int avail = windowEnd - windowPos;
			// Stopping with fewer than 257 bytes ahead keeps long matches possible once more input
			// arrives. Without needLookahead, the tail is processed to the end.
			if (avail == 0 || (needLookahead && avail < 257)) {
				return false;
			}
			if (blockState.isFull()) {
				return true;
			}
			int best = 0;
			int distance = 0;
			if (avail >= 3) {
				// Match length is capped at DEFLATE's 258 and at the bytes available.
				int max = Math.min(258, avail);
				int cur = head[hash(windowPos)] & 0xffff;
				// 65535 marks the end of a chain
				for (int chain = 128; cur != 65535 && windowPos - cur <= 32768 && chain > 0; chain--) {
					// Checking the byte at the current best length first skips candidates that
					// cannot beat it.
					if (window[cur + best] == window[windowPos + best]) {
						int n = 0;
						while (n < max && window[cur + n] == window[windowPos + n]) {
							n++;
						}
						if (n > best) {
							best = n;
							distance = windowPos - cur;
							if (n == max) {
								break;
							}
						}
					}
					cur = prev[cur] & 0xffff;
				}
			}
			// A run shorter than 3 is emitted as a single literal with distance 0.
			if (best < 3) {
				best = 1;
				distance = 0;
			}
			blockState.add(window, windowPos, best, distance);
			for (int end = windowPos + best; windowPos < end; windowPos++) {
				// A hash needs three bytes, so the last two positions of the window are not
				// inserted.
				if (windowEnd - windowPos >= 3) {
					int h = hash(windowPos);
					prev[windowPos] = head[h];
					head[h] = (short) windowPos;
				}
			}
		}
	}

	private int hash(int pos) {
		// Mixes the next three bytes into 14 bits (0..16383), the size of head.
		return ((window[pos] & 0xff) << 10 ^ (window[pos + 1] & 0xff) << 5 ^ (window[pos + 2] & 0xff)) & 16383;
	}

	/**
	 * Hands out pending compressed bytes
	 * 
	 * @return the number of bytes copied to out
	 */
	public int drain(byte[] out, int off, int len) {
		BlockWriter writer = blockWriter;
		int count = Math.min(len, writer.pendingEnd - writer.pendingStart);
		System.arraycopy(writer.pending, writer.pendingStart, out, off, count);
		writer.pendingStart += count;
		// Both indexes reset once the buffer is empty, so the next write starts at the front of
		// pending.
		if (writer.pendingStart == writer.pendingEnd) {
			writer.pendingStart = 0;
			writer.pendingEnd = 0;
		}
		return count;
	}

	public byte[] window = null;
	public int windowPos = 0;
	public int windowEnd = 0;
	public short[] head = null;
	public short[] prev = null;
	/** 0 busy, 1 finish requested, 2 finished (drain only), 3 flush requested */
	public int mode = 0;
	public BlockState blockState = null;
	public BlockWriter blockWriter = null;
}
