/*
 * Checks that constructing CascadeCipher fails at once with a CryptoException carrying a fixed
 * message, and that Sha1Digest gives the standard SHA-1 of "abc" when the input arrives in two
 * pieces.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** CascadeCipher (J07) and the digests it reaches. */
class CascadeCipherTest {

	@Test
	void theHiddenSecondDigestNameEndsInCryptoException() {
		// the configured name is a placeholder, upper-cased, and matches no digest
		CryptoException error = assertThrows(CryptoException.class, CascadeCipher::new);
		assertEquals("s69_15_32S4_4_110s84_18_2", error.getMessage());
	}

	@Test
	void sha1DigestHashesAbcThroughUpdateAndFinish() {
		Digest sha1 = new Sha1Digest();
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		// One byte goes through update and two through finish, so input must carry over between
		// calls before the digest is produced.
		sha1.update(abc, 0, 1);
		sha1.finish(abc, 1, 2);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HexFormat.of().formatHex(CipherFactory.extract(sha1)));
		assertEquals(160, sha1.digestBits);
		// a finished digest starts afresh
		assertArrayEquals(sha1.digest, sha1.digest(abc));
	}
}
