/*
 * Collects one DEFLATE block's symbols for BlockWriter. add records literals and matches with
 * their distances and counts the literal/length and distance codes they will need. It also copies
 * the covered bytes into raw while they fit, so a stored block stays possible. The static tables
 * hold DEFLATE's base values and extra-bit counts, and lengthCode and distCode search them
 * downward. reset empties the block after each write, and closed marks that the final block has
 * been written.
 */
package app.tls;

import java.util.Arrays;

/**
 * The literals and matches of one DEFLATE block, their code counts and,
 * while they fit a stored block, the raw bytes they stand for.
 */
public class BlockState {

	/** base length and extra bits of length codes 257..285, base distance and extra bits of distance codes */
	public static final int[] LENGTH_BASE = new int[29], LENGTH_EXTRA = new int[29], DIST_BASE = new int[30], DIST_EXTRA = new int[30];

	static {
		for (int i = 0, base = 3; i < 29; base += 1 << LENGTH_EXTRA[i++]) {
			// Length codes: extra bits grow by one every four codes after the first eight, and
			// code 28 is the lone length 258 with no extra bits. For example, code 8 starts at
			// length 11 with one extra bit.
			LENGTH_EXTRA[i] = i < 8 || i == 28 ? 0 : i / 4 - 1;
			LENGTH_BASE[i] = i == 28 ? 258 : base;
		}
		for (int i = 0, base = 1; i < 30; base += 1 << DIST_EXTRA[i++]) {
			// Distance codes: the first four take no extra bits, then each pair of codes takes one
			// more. For example, code 4 has base 5 and one extra bit.
			DIST_EXTRA[i] = i < 4 ? 0 : i / 2 - 1;
			DIST_BASE[i] = base;
		}
	}

	public static int lengthCode(int length) {
		int code = 28;
		// Returns the highest code whose base is at most length; for example, length 12 gives code
		// 8 (base 11, one extra bit).
		while (LENGTH_BASE[code] > length) {
			code--;
		}
		return code;
	}

	public static int distCode(int distance) {
		int code = 29;
		while (DIST_BASE[code] > distance) {
			code--;
		}
		return code;
	}

	/**
	 * Records a literal (distance 0, length 1) or a match of window[pos, pos + length)
	 */
	public void add(byte[] window, int pos, int length, int distance) {
		if (distance == 0) {
			symbols[count] = window[pos] & 0xff;
			litFreq[window[pos] & 0xff]++;
		}
		else {
			symbols[count] = length;
			litFreq[257 + lengthCode(length)]++;
			distFreq[distCode(distance)]++;
		}
		distances[count++] = distance;
		// Once the block outgrows raw the copy stops, but rawLength keeps growing. That tells
		// BlockWriter the stored form is no longer possible.
		if (rawLength + length <= raw.length) {
			System.arraycopy(window, pos, raw, rawLength, length);
		}
		rawLength += length;
	}

	public boolean isFull() {
		return count == symbols.length;
	}

	/**
	 * @return false once the last block has been written
	 */
	public boolean isActive() {
		return !closed;
	}

	/**
	 * Empties the block for the next one
	 */
	public void reset() {
		count = 0;
		rawLength = 0;
		Arrays.fill(litFreq, 0);
		Arrays.fill(distFreq, 0);
	}

	/**
	 * Holds up to 16384 symbols per block; isFull tells the caller when the block must be written.
	 */
	public int[] symbols = new int[16384];
	public int[] distances = new int[16384];
	public int count = 0;
	public int[] litFreq = new int[286];
	public int[] distFreq = new int[30];
	public byte[] raw = new byte[65535];
	public int rawLength = 0;
	public boolean closed = false;
}
