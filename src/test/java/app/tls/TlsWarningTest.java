/*
 * Checks that TlsWarning, seen through Warning, reports HIGH severity, the id WarningIds.ID and
 * its fixed message.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import warnings.Warning;

class TlsWarningTest {

	@Test
	void reportsAHighWarningWithItsIdAndMessage() {
		Warning warning = new TlsWarning();
		assertEquals(Warning.Severity.HIGH, warning.getSeverity());
		assertEquals(WarningIds.ID, warning.getID());
		assertEquals("s84_41_122", warning.getMessage());
	}
}
