/*
 * Checks that CipherStreamProcessor's constructor fails while creating its engine: a TlsException
 * with code 101 whose message includes the text that MessageStrings2.lookup(473, 3, 120) returns.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J15: the constructor creates operation 0's engine by its hidden name. */
class CipherStreamProcessorTest {

	@Test
	void constructionEndsAtTheHiddenEngineName() {
		TlsException e = assertThrows(TlsException.class, () -> new CipherStreamProcessor(null, new Object()));
		assertEquals(101, e.code);
		// The actual message is passed as the failure text, so it is shown when the containment
		// check fails.
		assertTrue(e.getMessage().contains(MessageStrings2.lookup(473, 3, 120)), e.getMessage());
	}
}
