/*
 * Compares KeyedMacEngine tags with the JDK's HMAC for three digests, reusing one engine across
 * several messages.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** KeyedMacEngine (J06): HMAC over the digest of the given length. */
class KeyedMacEngineTest {

	@Test
	void tagsEqualTheJdkMacAndASecondMessageStartsAfresh() throws Exception {
		byte[] key = "a key of some length".getBytes();
		// SHA-1 and SHA-256 on 64-byte blocks, SHA-512 on 128-byte ones
		for (Object[] kind : new Object[][] { { "HmacSHA1", 64, 20 }, { "HmacSHA256", 64, 32 }, { "HmacSHA512", 128, 64 } }) {
			int blockLen = (Integer) kind[1];
			// The key is passed as given and also zero-padded to the block length; its 20 bytes
			// fit in both block sizes.
			KeyedMacEngine engine = new KeyedMacEngine(key, Arrays.copyOf(key, blockLen), blockLen, (Integer) kind[2]);
			Mac mac = Mac.getInstance((String) kind[0]);
			mac.init(new SecretKeySpec(key, (String) kind[0]));
			// The empty message and a 300-byte one that spans several blocks check that doFinal
			// leaves the engine ready for the next message.
			for (String message : new String[] { "", "one message", "x".repeat(300) }) {
				byte[] data = message.getBytes();
				engine.update(data, 0, data.length);
				engine.doFinal();
				assertArrayEquals(mac.doFinal(data), engine.mac.tag, kind[0] + " " + message.length());
			}
		}
	}
}
