/*
 * Block cipher over 16-byte blocks using a key split into a data half and a tweak half. Each block
 * is XORed with a tweak, encrypted or decrypted, and XORed again; the tweak is then doubled in
 * GF(2^128). Every 512 bytes a counter is bumped and the tweak is re-derived by encrypting it. A
 * trailing partial block is handled by ciphertext stealing with the last full block.
 */
package app.tls;

public class OcbBlockCipher implements BlockCipher {

	public boolean encrypting;
	public int rounds = 10;
	public int[] roundKeys = new int[64];
	public int[] tweakKeys = null;
	public byte[] buffer = null;
	public byte[] tweak = null;
	public long counter;
	public int bytesPerCounter = 512;

	public OcbBlockCipher(byte[] key, boolean encrypt) {

		encrypting = encrypt;
		int keyLen = key.length / 2;
		tweakKeys = new int[64];
		// Receives the schedule the chosen direction does not need.
		int[] unusedKeys = new int[64];
		buffer = new byte[16];

		// The first half of the key is the data key; the direction decides
		// which of the two schedules ends up in roundKeys.
		if (encrypt == true) {
			rounds = CipherPrimitives.setupKey(key, 0, keyLen, roundKeys, unusedKeys);
		}
		else {
			rounds = CipherPrimitives.setupKey(key, 0, keyLen, unusedKeys, roundKeys);
		}

		// The second half of the key is used for the tweak.
		CipherPrimitives.setupKey(key, keyLen, keyLen, tweakKeys, unusedKeys);
	}

	@Override
	public int processBlocks(byte[] in, int inOffset, int length, byte[] out, int outOffset) {
		// Only whole blocks are passed on; 40 bytes gives 32 processed and 8 left to the caller.
		int bytesProcessed = (length / 16) * 16;
		processSegment(in, inOffset, bytesProcessed, out, outOffset, false);
		return bytesProcessed;
	}

	@Override
	public byte[] processBytes(byte[] in, int inOffset, int length) {
		byte[] out = new byte[length];
		processSegment(in, inOffset, length, out, 0, true);
		return out;
	}

	@Override
	public boolean supportsPartialBlocks() {
		return true;
	}

	public final void processSegment(byte[] in, int inOffset, int length, byte[] out, int outOffset, boolean partialSupported) {
		try {
			if (length == 0) {
				return;
			}

			// Any non-empty input needs at least one full block, even when a partial tail is
			// allowed.
			if (length < 16) {
				throw new CryptoException(HeaderUtil.decode("", 0, 14, 61));
			}

			int fullBlockCount = length / 16;
			int partialByteCount = length % 16;

			if (!partialSupported && partialByteCount > 0) {
				throw new CryptoException(HeaderUtil.decode("", 14, 14, 53));
			}

			// the last full block is processed together with the partial one
			if (partialByteCount != 0) {
				fullBlockCount--;
			}

			if (tweak == null) {
				tweak = new byte[16];
				reinitTweak();
			}

			int processed = 0;
			// process full blocks
			int i;
			for (i = 0; i < fullBlockCount; i++) {
				if (length <= 0) {
					break;
				}

				System.arraycopy(in, inOffset, buffer, 0, 16);
				inOffset += 16;
				// With bytesPerCounter 512 this fires every 32 blocks (i = 32, 64, …), re-deriving
				// the tweak from the incremented counter instead of continuing the doubling chain.
				if ((i % (bytesPerCounter / 16)) == 0 && i != 0) {
					counter++;
					reinitTweak();
				}

				for (int j = 0; j < buffer.length; j++) {
					buffer[j] ^= tweak[j];
				}

				cryptBuffer();

				for (int j = 0; j < buffer.length; j++) {
					buffer[j] ^= tweak[j];
				}

				doubleTweak();
				System.arraycopy(buffer, 0, out, outOffset, 16);
				outOffset += 16;
				length -= 16;
				processed = i + 1;
			}

			// Applies the same 32-block rule once the loop ends, so 32 full blocks leave counter
			// raised by one before any tail.
			if ((processed % (bytesPerCounter / 16)) == 0 && i != 0) {
				counter++;
				reinitTweak();
			}

			if (partialByteCount > 0) {
				byte[] tempTweak = new byte[16];
				// When decrypting, the last full block takes the tweak after this one: the current
				// tweak is saved and reused for the final stealing step.
				if (encrypting == false) {
					System.arraycopy(tweak, 0, tempTweak, 0, 16);
					doubleTweak();
				}
				System.arraycopy(in, inOffset, buffer, 0, 16);
				inOffset += 16;

				for (int j = 0; j < buffer.length; j++) {
					buffer[j] ^= tweak[j];
				}

				cryptBuffer();

				for (int j = 0; j < buffer.length; j++) {
					buffer[j] ^= tweak[j];
				}

				if (encrypting == true) {
					doubleTweak();
				}

				// The first bytes of the processed full block become the output tail; the partial
				// input fills the front of buffer, which keeps the rest of the earlier result, and
				// is processed again.
				byte[] overflow = new byte[partialByteCount];
				System.arraycopy(buffer, 0, overflow, 0, partialByteCount);
				System.arraycopy(in, inOffset, buffer, 0, partialByteCount);

				if (encrypting == false) {
					System.arraycopy(tempTweak, 0, tweak, 0, 16);
				}

				for (int j = 0; j < buffer.length; j++) {
					buffer[j] ^= tweak[j];
				}

				cryptBuffer();

				for (int j = 0; j < buffer.length; j++) {
					buffer[j] ^= tweak[j];
				}

				System.arraycopy(buffer, 0, out, outOffset, 16);
				System.arraycopy(overflow, 0, out, outOffset + 16, partialByteCount);
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final void reinitTweak() {
		// The counter is written into the 16-byte tweak, which is always encrypted with tweakKeys,
		// whatever the direction.
		ByteUtil.longToBytes(counter, tweak, 0, 16);
		CipherPrimitives.encryptBlock(tweak, tweakKeys, rounds);
	}

	public final void doubleTweak() {
		byte carry = 0, lastCarry = 0;

		// double the last tweak
		for (int j = 0; j < 16; j++) {
			// Bytes are shifted from index 0 upward, so byte 0 holds the low bits and the carry
			// out of byte 15 is folded into byte 0.
			lastCarry = (byte) ((tweak[j] >> 7) & 1);
			tweak[j] = (byte) (((tweak[j] << 1)) & 0xff);
			tweak[j] += carry;
			carry = lastCarry;
		}

		if (lastCarry != 0) {
			// irreducible polynomial for 128-bit numbers
			tweak[0] ^= 0x87;
		}
	}

	public final void cryptBuffer() {
		if (encrypting) {
			CipherPrimitives.encryptBlock(buffer, roundKeys, rounds);
		}
		else {
			CipherPrimitives.decryptBlock(buffer, roundKeys, rounds);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
