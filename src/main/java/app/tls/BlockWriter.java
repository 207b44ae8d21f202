/*
 * Turns a BlockState into DEFLATE bits. writeBlock prices the block three ways: stored bytes,
 * fixed codes, and dynamic codes built by lengths and codes. It emits the cheapest and then resets
 * the state. Bits gather LSB first in a 64-bit buffer, and putBits drains them four bytes at a
 * time into pending, whose live bytes lie between pendingStart and pendingEnd. flush must run
 * before any byte-aligned output, so that no partial byte is left waiting ahead of it.
 */
package app.tls;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Encodes a {@link BlockState} as one DEFLATE block (stored, fixed or dynamic
 * Huffman, whichever is shortest) into a bit buffer; flush() moves the complete
 * bytes to the pending output.
 */
public class BlockWriter {

	/**
	 * The order in which DEFLATE's dynamic header lists the code-length code lengths.
	 */
	private static final int[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
	private static final int[] FIXED_LIT = new int[288], FIXED_DIST = new int[30];

	static {
		for (int i = 0; i < 288; i++) {
			// Fixed literal/length code lengths: 8 bits for 0–143, 9 for 144–255, 7 for 256–279
			// and 8 for 280–287.
			FIXED_LIT[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
		}
		Arrays.fill(FIXED_DIST, 5);
	}

	/**
	 * Writes the block and empties it; the last block is closed and padded to a byte
	 */
	public void writeBlock(BlockState block, boolean lastBlock) {
		// Forces a code for the end-of-block symbol, which ends every block.
		block.litFreq[256] = 1;
		int[] litLen = lengths(block.litFreq, 15);
		int[] distLen = lengths(block.distFreq, 15);
		// Extra bits cost the same under fixed and dynamic codes, so they are added only once,
		// when both are compared against the stored form.
		int extra = 0;
		for (int i = 0; i < 29; i++) {
			extra += block.litFreq[257 + i] * BlockState.LENGTH_EXTRA[i];
		}
		for (int i = 0; i < 30; i++) {
			extra += block.distFreq[i] * BlockState.DIST_EXTRA[i];
		}
		// code lengths of the dynamic header, run-length coded: symbol | extra value << 8
		int hlit = 286;
		// Trims trailing unused codes while keeping at least 257 literal/length codes and 1
		// distance code, as the header fields require.
		while (hlit > 257 && litLen[hlit - 1] == 0) {
			hlit--;
		}
		int hdist = 30;
		while (hdist > 1 && distLen[hdist - 1] == 0) {
			hdist--;
		}
		int[] all = new int[hlit + hdist];
		System.arraycopy(litLen, 0, all, 0, hlit);
		System.arraycopy(distLen, 0, all, hlit, hdist);
		int[] runs = new int[all.length];
		int runCount = 0;
		int[] clFreq = new int[19];
		for (int i = 0; i < all.length;) {
			int run = 1;
			while (i + run < all.length && all[i + run] == all[i]) {
				run++;
			}
			// Runs of zeros use code 17 for 3–10 zeros and code 18 for 11–138, with the count
			// above the minimum kept from bit 8 up. For example, 20 zeros give 18 | 9 << 8.
			if (all[i] == 0 && run >= 3) {
				run = Math.min(run, 138);
				runs[runCount++] = run >= 11 ? 18 | (run - 11) << 8 : 17 | (run - 3) << 8;
			}
			else if (run >= 4) {
				run = Math.min(run - 1, 6);
				runs[runCount++] = all[i];
				runs[runCount++] = 16 | (run - 3) << 8;
				run++;
			}
			else {
				// Runs too short for a repeat code go out one length at a time.
				run = 1;
				runs[runCount++] = all[i];
			}
			i += run;
		}
		for (int i = 0; i < runCount; i++) {
			clFreq[runs[i] & 0xff]++;
		}
		// Code-length codes are limited to 7 bits because each length is written in a 3-bit field.
		int[] clLen = lengths(clFreq, 7);
		int hclen = 19;
		// Drops trailing zero entries in ORDER, keeping the minimum of four.
		while (hclen > 4 && clLen[ORDER[hclen - 1]] == 0) {
			hclen--;
		}
		// The 17 bits are the 3-bit block header plus the 5, 5 and 4-bit counts. To those are
		// added 3 bits per code-length entry, the extra bits of repeat codes 16, 17 and 18 (2, 3
		// and 7), and the Huffman-coded data.
		long dynamicBits = 17 + 3 * hclen + 2 * clFreq[16] + 3 * clFreq[17] + 7 * clFreq[18] + cost(clFreq, clLen)
				+ cost(block.litFreq, litLen) + cost(block.distFreq, distLen);
		// A fixed block costs only its 3-bit header on top of the coded data.
		long fixedBits = 3 + cost(block.litFreq, FIXED_LIT) + cost(block.distFreq, FIXED_DIST);
		int last = lastBlock ? 1 : 0;
		// The stored form needs every byte in raw. The 42 bits cover the 3-bit header, up to 7
		// bits of padding and the 32 bits of LEN and NLEN.
		if (block.rawLength <= block.raw.length && 8L * block.rawLength + 42 < Math.min(fixedBits, dynamicBits) + extra) {
			putBits(last, 3);
			// Pads to a byte boundary before flushing; the skipped bits are zeros, because bits
			// only ever holds shifted-in values.
			bitCount = (bitCount + 7) & ~7;
			flush();
			putBits(block.rawLength, 16);
			// NLEN is the ones' complement of LEN in 16 bits.
			putBits(~block.rawLength & 0xffff, 16);
			// putByte bypasses the bit buffer, so every pending bit must be out before the raw
			// bytes follow LEN and NLEN.
			flush();
			for (int i = 0; i < block.rawLength; i++) {
				putByte(block.raw[i]);
			}
		}
		else {
			if (fixedBits <= dynamicBits) {
				putBits(last | 2, 3);
				litLen = FIXED_LIT;
				distLen = FIXED_DIST;
			}
			else {
				putBits(last | 4, 3);
				putBits(hlit - 257, 5);
				putBits(hdist - 1, 5);
				putBits(hclen - 4, 4);
				for (int i = 0; i < hclen; i++) {
					putBits(clLen[ORDER[i]], 3);
				}
				int[] clCode = codes(clLen);
				for (int i = 0; i < runCount; i++) {
					int sym = runs[i] & 0xff;
					putBits(clCode[sym], clLen[sym]);
					if (sym >= 16) {
						// Repeat-code extra bits: 2 for code 16, 3 for 17 and 7 for 18.
						putBits(runs[i] >> 8, sym == 16 ? 2 : sym == 17 ? 3 : 7);
					}
				}
			}
			int[] litCode = codes(litLen);
			int[] distCode = codes(distLen);
			for (int i = 0; i < block.count; i++) {
				int value = block.symbols[i];
				int distance = block.distances[i];
				if (distance == 0) {
					putBits(litCode[value], litLen[value]);
				}
				else {
					int code = BlockState.lengthCode(value);
					putBits(litCode[257 + code], litLen[257 + code]);
					// The extra bits carry the offset above the code's base; for example, length
					// 12 is code 8 (symbol 265) with an extra value of 1.
					putBits(value - BlockState.LENGTH_BASE[code], BlockState.LENGTH_EXTRA[code]);
					code = BlockState.distCode(distance);
					putBits(distCode[code], distLen[code]);
					putBits(distance - BlockState.DIST_BASE[code], BlockState.DIST_EXTRA[code]);
				}
			}
			putBits(litCode[256], litLen[256]);
		}
		if (lastBlock) {
			// The final block is padded to a whole byte, so flush can hand out every remaining
			// bit.
			bitCount = (bitCount + 7) & ~7;
			block.closed = true;
		}
		block.reset();
	}

	private static long cost(int[] freq, int[] len) {
		long bits = 0;
		for (int i = 0; i < freq.length; i++) {
			bits += (long) freq[i] * len[i];
		}
		return bits;
	}

	/**
	 * Huffman code lengths of at most limit bits; counts are halved until the tree fits.
	 * At least two symbols get a code, so every tree is complete.
	 */
	private static int[] lengths(int[] freq, int limit) {
		int n = freq.length;
		// Works on a copy, so the caller's counts stay unchanged for the cost sums.
		int[] f = freq.clone();
		int used = 0;
		for (int i = 0; i < n; i++) {
			used += f[i] > 0 ? 1 : 0;
		}
		// Gives count 1 to the lowest unused symbols until two symbols have codes, because a
		// one-leaf tree yields no code length. An empty distance table thus gives symbols 0 and 1
		// length 1.
		for (int i = 0; used < 2; i++) {
			if (f[i] == 0) {
				f[i] = 1;
				used++;
			}
		}
		while (true) {
			int[] weight = new int[2 * n];
			int[] parent = new int[2 * n];
			// The queue holds node indices ordered by weight; leaves are 0..n-1, and merged nodes
			// take indices from n upward.
			PriorityQueue<Integer> queue = new PriorityQueue<>((a, b) -> weight[a] - weight[b]);
			for (int i = 0; i < n; i++) {
				if (f[i] > 0) {
					weight[i] = f[i];
					queue.add(i);
				}
			}
			int next = n;
			while (queue.size() > 1) {
				int a = queue.poll();
				int b = queue.poll();
				weight[next] = weight[a] + weight[b];
				parent[a] = next;
				parent[b] = next;
				queue.add(next++);
			}
			int[] len = new int[n];
			int max = 0;
			for (int i = 0; i < n; i++) {
				if (f[i] > 0) {
					// A leaf's depth is the number of parent steps up to the root, which is the
					// last node made (next - 1).
					for (int j = i; j != next - 1; j = parent[j]) {
						len[i]++;
					}
					max = Math.max(max, len[i]);
				}
			}
			if (max <= limit) {
				return len;
			}
			for (int i = 0; i < n; i++) {
				if (f[i] > 0) {
					// Halving flattens the counts, and the | 1 keeps every used symbol above zero;
					// the tree is rebuilt until its depth fits within limit.
					f[i] = (f[i] >> 1) | 1;
				}
			}
		}
	}

	/** canonical codes, bit-reversed for LSB-first output */
	private static int[] codes(int[] len) {
		int[] count = new int[16];
		for (int l : len) {
			count[l]++;
		}
		// Unused symbols (length 0) take no code space.
		count[0] = 0;
		int[] next = new int[16];
		for (int bits = 1, code = 0; bits < 16; bits++) {
			// Canonical codes: each length starts after the codes of all shorter lengths, doubled.
			// For example, lengths 1, 2, 2 give codes 0, 10 and 11.
			code = (code + count[bits - 1]) << 1;
			next[bits] = code;
		}
		int[] codes = new int[len.length];
		for (int i = 0; i < len.length; i++) {
			if (len[i] > 0) {
				// DEFLATE sends Huffman codes from their top bit, but putBits fills from the
				// bottom, so each code is bit-reversed within its length.
				codes[i] = Integer.reverse(next[len[i]]++) >>> (32 - len[i]);
			}
		}
		return codes;
	}

	private void putBits(int value, int count) {
		// bitCount stays below 32 between calls and no call adds more than 16 bits, so the shifted
		// value always fits the long.
		bits |= (long) value << bitCount;
		bitCount += count;
		if (bitCount >= 32) {
			// Drains exactly four bytes, keeping any bits above 32 for later.
			for (int i = 0; i < 4; i++) {
				putByte((byte) bits);
				bits >>>= 8;
			}
			bitCount -= 32;
		}
	}

	/**
	 * Moves the complete bytes of the bit buffer to the pending output
	 */
	public void flush() {
		while (bitCount >= 8) {
			putByte((byte) bits);
			bits >>>= 8;
			bitCount -= 8;
		}
	}

	private void putByte(byte b) {
		if (pendingEnd == pending.length) {
			// When the array is full: if more than half of it lies before pendingStart, the live
			// bytes move to the front in place; otherwise they move to a new array of twice the
			// size.
			byte[] grown = pendingStart > pending.length / 2 ? pending : new byte[pending.length * 2];
			System.arraycopy(pending, pendingStart, grown, 0, pendingEnd - pendingStart);
			pending = grown;
			pendingEnd -= pendingStart;
			pendingStart = 0;
		}
		pending[pendingEnd++] = b;
	}

	public byte[] pending = new byte[8192];
	public int pendingStart = 0;
	public int pendingEnd = 0;
	private long bits = 0;
	private int bitCount = 0;
}
