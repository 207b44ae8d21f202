/*
 * Builds the S-box and its inverse once at class load. setupKey expands a key into an encryption
 * round-key schedule and a reversed copy for decryption, and the cipher and inverse cipher run in
 * place on 16-byte arrays using those schedules. Blocks are held column by column, so byte i is
 * row i % 4 of column i / 4.
 */
package app.tls;

/**
 * The AES block cipher (FIPS 197) on int-word round-key schedules, as XTS mode uses it. The
 * decryption schedule holds the round keys in reverse order for the inverse cipher.
 */
public final class CipherPrimitives {

	public static final int[] SBOX = new int[256];
	public static final int[] INV_SBOX = new int[256];
	static final int[] MIX = { 2, 3, 1, 1 };
	static final int[] INV_MIX = { 14, 11, 13, 9 };

	static {
		// p runs over the multiplicative group by powers of 3, q over the inverses
		int p = 1, q = 1;
		do {
			// Multiplies p by 3 in GF(2^8); the 0x1b term reduces the overflow bit.
			p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1b : 0)) & 0xff;
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q &= 0xff;
			q ^= (q & 0x80) != 0 ? 0x09 : 0;
			// q is the inverse of p; the rotations and 0x63 are the AES affine transform.
			int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4) ^ 0x63;
			SBOX[p] = x;
			INV_SBOX[x] = p;
		} while (p != 1);
		// Zero has no inverse and never appears in the loop, so its entries are set by hand.
		SBOX[0] = 0x63;
		INV_SBOX[0x63] = 0;
	}

	static int rotl8(int x, int shift) {
		return ((x << shift) | (x >>> (8 - shift))) & 0xff;
	}

	static int mul(int a, int b) {
		int result = 0;
		for (; b != 0; b >>>= 1) {
			if ((b & 1) != 0) {
				result ^= a;
			}
			a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0);
		}
		return result;
	}

	static int subWord(int w) {
		return SBOX[w >>> 24] << 24 | SBOX[(w >>> 16) & 0xff] << 16 | SBOX[(w >>> 8) & 0xff] << 8 | SBOX[w & 0xff];
	}

	/** Fills both schedules from a 16-, 24- or 32-byte key; returns the round count. */
	public static int setupKey(byte[] key, int off, int len, int[] encSchedule, int[] decSchedule) {
		int nk = len / 4;
		// Example: a 16-byte key gives nk 4, 10 rounds and 44 schedule words; a 32-byte key gives
		// nk 8, 14 rounds and 60 words. Both arrays must hold that many words.
		int rounds = nk + 6;
		int words = 4 * (rounds + 1);
		int rcon = 1;
		for (int i = 0; i < words; i++) {
			if (i < nk) {
				encSchedule[i] = (key[off + 4 * i] & 0xff) << 24 | (key[off + 4 * i + 1] & 0xff) << 16 | (key[off + 4 * i + 2] & 0xff) << 8 | (key[off + 4 * i + 3] & 0xff);
				continue;
			}
			int temp = encSchedule[i - 1];
			if (i % nk == 0) {
				temp = subWord(temp << 8 | temp >>> 24) ^ (rcon << 24);
				rcon = mul(rcon, 2);
			}
			else if (nk > 6 && i % nk == 4) {
				temp = subWord(temp);
			}
			encSchedule[i] = encSchedule[i - nk] ^ temp;
		}
		for (int r = 0; r <= rounds; r++) {
			// Only the order of the 4-word round groups is reversed, without InvMixColumns,
			// because decryptBlock adds each round key before its InvMixColumns.
			System.arraycopy(encSchedule, 4 * (rounds - r), decSchedule, 4 * r, 4);
		}
		return rounds;
	}

	public static void encryptBlock(byte[] block, int[] schedule, int rounds) {
		addRoundKey(block, schedule, 0);
		for (int r = 1; r <= rounds; r++) {
			subShift(block, SBOX, 1);
			if (r < rounds) {
				mixColumns(block, MIX);
			}
			addRoundKey(block, schedule, r);
		}
	}

	public static void decryptBlock(byte[] block, int[] schedule, int rounds) {
		addRoundKey(block, schedule, 0);
		for (int r = 1; r <= rounds; r++) {
			subShift(block, INV_SBOX, -1);
			addRoundKey(block, schedule, r);
			if (r < rounds) {
				mixColumns(block, INV_MIX);
			}
		}
	}

	static void addRoundKey(byte[] block, int[] schedule, int round) {
		for (int i = 0; i < 16; i++) {
			block[i] ^= schedule[4 * round + i / 4] >>> (24 - 8 * (i % 4));
		}
	}

	/** SubBytes and ShiftRows (direction 1), or their inverses (direction -1). */
	static void subShift(byte[] block, int[] box, int direction) {
		byte[] old = block.clone();
		for (int i = 0; i < 16; i++) {
			int row = i % 4, column = i / 4;
			// SubBytes and ShiftRows commute, so one pass does both: row r takes its byte from
			// column (c + r) mod 4, or from (c - r) mod 4 in the inverse.
			block[i] = (byte) box[old[row + 4 * ((column + direction * row) & 3)] & 0xff];
		}
	}

	static void mixColumns(byte[] block, int[] matrix) {
		for (int c = 0; c < 16; c += 4) {
			int[] a = { block[c] & 0xff, block[c + 1] & 0xff, block[c + 2] & 0xff, block[c + 3] & 0xff };
			for (int i = 0; i < 4; i++) {
				int b = 0;
				for (int j = 0; j < 4; j++) {
					// Output byte i sums matrix[(j - i) & 3] times input byte j; for i = 0 with
					// MIX that is 2a0 + 3a1 + a2 + a3.
					b ^= mul(a[j], matrix[(j - i) & 3]);
				}
				block[c + i] = (byte) b;
			}
		}
	}
}
