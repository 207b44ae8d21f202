/*
 * Drives ConfigHandler.process with option strings: a bare name reads an option's value as text,
 * name=value sets it, and an unknown name fails with code 202. The tests also cover the global
 * enabled switch and its inverse, the static strict flag, the error slot where the first error
 * wins, and a provider option whose failure leaves OutputSink disabled. Static state touched here
 * is restored in finally blocks, so other tests see the defaults.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ConfigHandlerTest {

	// option names are the placeholders of their hidden strings
	static final String PATH = "s661_7_100", PATH2 = "s668_8_35", MODE = "s676_11_9";
	static final String ENABLED = "s148_22_114", DISABLED = "s170_22_54", PROVIDER = "s213_19_5";

	/**
	 * JUnit makes a new instance for each test method, so each test gets a fresh handler. The
	 * static strict flag and enabled switch are not reset by this.
	 */
	final ConfigHandler handler = new ConfigHandler(new Object());

	@Test
	void queriesAndSetsOptionsByName() {
		assertEquals("", handler.process(PATH));
		assertEquals("", handler.process(PATH + "=dir/file"));
		assertEquals("dir/file", handler.process(PATH));
		// PATH2 reads the value set through PATH, so both names reach one stored option.
		assertEquals("dir/file", handler.process(PATH2));
		handler.process(MODE + "=3");
		assertEquals("3", handler.process(MODE));
	}

	@Test
	void unknownOptionEndsIn202() {
		TlsException e = assertThrows(TlsException.class, () -> handler.process("nosuch=1"));
		assertEquals(202, e.code);
		// The message is a fixed prefix followed by the unknown name, a closing quote and a
		// period.
		assertEquals("s737_30_93nosuch\".", e.getMessage());
	}

	@Test
	void globalSwitchItsInverseAndStrictMode() {
		try {
			handler.process(ENABLED + "=false");
			assertEquals("false", handler.process(ENABLED));
			// Setting DISABLED to false turns the global switch back on, so the two names are
			// inverses of one flag.
			assertEquals("true", handler.process(DISABLED));
			handler.process(DISABLED + "=false");
			assertEquals("true", handler.process(ENABLED));
			ConfigHandler.strict = true;
			TlsException e = assertThrows(TlsException.class, () -> handler.process(ENABLED + "=true"));
			// With strict on, even a valid setting is refused, with code 702.
			assertEquals(702, e.code);
		}
		finally {
			ConfigHandler.strict = false;
			ConfigHandler.setEnabled(true);
		}
	}

	@Test
	void keepsTheFirstErrorAndRethrowsItOnce() {
		handler.setError(new IOException("first"));
		// This second error is dropped because one is already stored.
		handler.setError(new TlsException(5, "second"));
		TlsException e = assertThrows(TlsException.class, handler::rethrow);
		assertEquals("first", e.getMessage());
		assertInstanceOf(IOException.class, e.getCause());
		// A second rethrow returns quietly, so the first one cleared the stored error.
		handler.rethrow();
	}

	@Test
	void providerSwitchEndsAtItsHiddenProviderName() {
		TlsException e = assertThrows(TlsException.class, () -> handler.process(PROVIDER + "=true"));
		assertEquals("s238_64_36", e.getMessage());
		// After the failed switch, the option reads false and output stays disabled rather than
		// half enabled.
		assertEquals("false", handler.process(PROVIDER));
		assertFalse(OutputSink.isEnabled());
	}
}
