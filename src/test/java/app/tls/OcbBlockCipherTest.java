/*
 * Checks OcbBlockCipher as XTS-AES. The xts helper sets counter to the data-unit number before
 * calling processBytes, and published vectors pin both encryption and decryption. With
 * bytesPerCounter set, processBlocks steps that number once per unit. CipherPrimitives is compared
 * with the JDK's AES one block at a time.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** XTS-AES (J04) and its AES core. */
class OcbBlockCipherTest {

	static final HexFormat HEX = HexFormat.of();

	static byte[] xts(String key, long unit, byte[] data, boolean encrypt) {
		// The key holds two AES keys of equal length, so 32 decoded bytes mean AES-128 and 64 mean
		// AES-256.
		OcbBlockCipher cipher = new OcbBlockCipher(HEX.parseHex(key), encrypt);
		cipher.counter = unit;
		return cipher.processBytes(data, 0, data.length);
	}

	@Test
	void publishedVectorsEncryptAndDecryptBack() {
		// IEEE P1619 XTS-AES-128 vector 1: a 32-byte unit
		String key = "00".repeat(32);
		byte[] ciphertext = HEX.parseHex("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e");
		assertArrayEquals(ciphertext, xts(key, 0, new byte[32], true));
		assertArrayEquals(new byte[32], xts(key, 0, ciphertext, false));

		// vectors 15 and 18 (unit "9a78563412", little-endian): 17 and 20 bytes, the last block partial
		key = "fffefdfcfbfaf9f8f7f6f5f4f3f2f1f0bfbebdbcbbbab9b8b7b6b5b4b3b2b1b0";
		for (String[] v : new String[][] { { "000102030405060708090a0b0c0d0e0f10", "6c1625db4671522d3d7599601de7ca09ed" },
				{ "000102030405060708090a0b0c0d0e0f10111213", "9d84c813f719aa2c7be3f66171c7c5c2edbf9dac" } }) {
			assertArrayEquals(HEX.parseHex(v[1]), xts(key, 0x123456789aL, HEX.parseHex(v[0]), true));
			assertArrayEquals(HEX.parseHex(v[0]), xts(key, 0x123456789aL, HEX.parseHex(v[1]), false));
		}
	}

	@Test
	void dataShorterThanABlockEndsInCryptoException() {
		// Fifteen bytes are less than one 16-byte block, and XTS cannot process that.
		CryptoException error = assertThrows(CryptoException.class, () -> xts("00".repeat(32), 0, new byte[15], true));
		assertEquals("s0_14_61", error.getMessage());
	}

	@Test
	void blocksStepTheDataUnitEveryBytesPerCounter() {
		// one call over three 32-byte units equals each unit on its own with its own number
		String key = "0123456789abcdef".repeat(4);
		byte[] plain = new byte[96];
		Arrays.fill(plain, (byte) 0x5a);
		OcbBlockCipher cipher = new OcbBlockCipher(HEX.parseHex(key), true);
		cipher.counter = 7;
		// The unit number rises by one after each 32 bytes, so 96 bytes move counter from 7 to 10.
		cipher.bytesPerCounter = 32;
		byte[] out = new byte[96];
		assertEquals(96, cipher.processBlocks(plain, 0, 96, out, 0));
		for (int unit = 0; unit < 3; unit++) {
			assertArrayEquals(xts(key, 7 + unit, Arrays.copyOf(plain, 32), true), Arrays.copyOfRange(out, 32 * unit, 32 * unit + 32));
		}
		assertEquals(10, cipher.counter);
	}

	@Test
	void partialBlocksOfLongerUnitsDecryptBack() {
		// 77 bytes are four full blocks and 13 more, so the last block is partial.
		byte[] plain = new byte[77];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (i * 7);
		}
		for (String key : new String[] { "11".repeat(16) + "22".repeat(16), "33".repeat(32) + "44".repeat(32) }) {
			byte[] ciphertext = xts(key, 3, plain, true);
			assertFalse(Arrays.equals(plain, ciphertext));
			assertArrayEquals(plain, xts(key, 3, ciphertext, false));
		}
	}

	@Test
	void aesCoreEqualsTheJdkForEachKeySize() throws Exception {
		for (int keyLen : new int[] { 16, 24, 32 }) {
			byte[] key = new byte[keyLen];
			byte[] block = new byte[16];
			for (int i = 0; i < keyLen; i++) {
				key[i] = (byte) (i * 13 + keyLen);
			}
			for (int i = 0; i < 16; i++) {
				block[i] = (byte) (i * 31);
			}
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] expected = aes.doFinal(block);
			// 64 words fit the largest schedule: AES-256 needs 15 round keys of 4 words each,
			// which makes 60.
			int[] enc = new int[64], dec = new int[64];
			int rounds = CipherPrimitives.setupKey(key, 0, keyLen, enc, dec);
			// AES uses 10, 12 and 14 rounds for 16, 24 and 32 key bytes.
			assertEquals(keyLen / 4 + 6, rounds);
			byte[] work = block.clone();
			CipherPrimitives.encryptBlock(work, enc, rounds);
			assertArrayEquals(expected, work);
			// The dec schedule must undo encryptBlock in place.
			CipherPrimitives.decryptBlock(work, dec, rounds);
			assertArrayEquals(block, work);
		}
	}
}
