package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.Test;

/** J16: CryptoUtils' text formats, through its own static calls. */
class CryptoUtilsTextTest {

	@Test
	void parseHeadersReadsNameValueLinesWithContinuation() {
		Hashtable headers = CryptoUtils.parseHeaders("Proc-Type: 4,ENCRYPTED\r\nDEK-Info: DES-EDE3-CBC,\\\r\n0011AA\r\n");
		assertEquals("4,ENCRYPTED", headers.get("Proc-Type"));
		assertEquals("DES-EDE3-CBC,0011AA", headers.get("DEK-Info"));
		assertNull(CryptoUtils.parseHeaders("no colon here"));
	}

	@Test
	void armourSectionsEndAtTheirHiddenMarkers() {
		String text = "-----BEGIN CERTIFICATE-----\r\nAAAA\r\n-----END CERTIFICATE-----\r\n";
		Vector types = new Vector(), headers = new Vector(), bodies = new Vector();
		// the opening line must start with a hidden marker and then with dashes: no text is both
		assertFalse(CryptoUtils.parseSections(text, types, headers, bodies));
		assertFalse(CryptoUtils.parseSections("s14176_4_21 x s14180_4_6\r\nAAAA\r\n", types, headers, bodies));
		assertNull(CryptoUtils.lookupBinary("s14246_6_64X s14252_4_95X", "X"));
		assertNull(CryptoUtils.lookupBinary(text, "CERTIFICATE"));
		String marker = "s16353_27_23";
		assertArrayEquals(new String[] { "A", marker + "B", marker + "C" }, CryptoUtils.splitSegments("A" + marker + "B" + marker + "C"));
		assertArrayEquals(new String[] { "one" }, CryptoUtils.splitSegments("one"));
	}

	@Test
	void normalizeSubjectGivesOneFormForEqualNames() {
		String expected = "CN=Bob,O=Acme";
		assertEquals(expected, CryptoUtils.normalizeSubject("cn=Bob, o=Acme"));
		assertEquals(expected, CryptoUtils.normalizeSubject("O=Acme,CN=Bob"));
		assertEquals(expected, CryptoUtils.normalizeSubject("2.5.4.3=Bob, O=Acme"));
		// a #hex value is the DER of a string: UTF8String "Bob"
		assertEquals(expected, CryptoUtils.normalizeSubject("CN=#0c03426f62,O=Acme"));
		assertEquals("C=DE,ST=Bayern", CryptoUtils.normalizeSubject("S=Bayern, C=DE"));
		// malformed: returned unchanged
		assertEquals("CN Bob", CryptoUtils.normalizeSubject("CN Bob"));
		assertEquals("CN=\"open", CryptoUtils.normalizeSubject("CN=\"open"));
	}

	@Test
	void formatNamePrintsAParsedName() {
		DistinguishedName name = new DistinguishedName();
		name.parse(new X500Principal("CN=Bob, OU=Dev Team, O=Acme").getEncoded());
		assertEquals("O=Acme, OU=Dev Team, CN=Bob", CryptoUtils.formatName(name));
		name = new DistinguishedName();
		name.parse(new X500Principal("CN=Bob, OID.1.2.3.4=x, O=\"a,b\"").getEncoded());
		assertEquals("O=\"a,b\", 1.2.3.4=x, CN=Bob", CryptoUtils.formatRdnSequence(name, false));
		String hexed = CryptoUtils.formatRdnSequence(name, true);
		assertTrue(hexed.contains("1.2.3.4=#"), hexed);
		assertTrue(hexed.endsWith("CN=Bob"), hexed);
	}

	@Test
	void parseAttributesGivesDerThatX500PrincipalReadsAsTheSameName() {
		DistinguishedName name = CryptoUtils.parseAttributes("CN=a, O=\"b,c\"");
		X500Principal principal = new X500Principal(name.encode());
		assertEquals(new X500Principal("O=b\\,c, CN=a"), principal);
		assertEquals("O=b\\,c,CN=a", principal.getName());
	}

	@Test
	void parseGeneralNamesTypesEachEntryByItsScheme() {
		GeneralNames names = CryptoUtils.parseGeneralNames("s6661_3_70:host.example,ip:10.0.0.1,s6653_5_96:a@b.example");
		assertEquals(3, names.entries.size());
		GeneralName first = (GeneralName) names.entries.get(0);
		assertEquals(0x82, first.type);
		assertEquals("host.example", first.value);
		assertEquals(0x87, ((GeneralName) names.entries.get(1)).type);
		assertEquals(0x81, ((GeneralName) names.entries.get(2)).type);
		assertThrows(TlsException.class, () -> CryptoUtils.parseGeneralNames("nocolon"));
		assertThrows(TlsException.class, () -> CryptoUtils.parseGeneralNames("dns:host.example"));
	}

	@Test
	void keyUsageFlagsRoundTrip() {
		int flags = CryptoUtils.parseKeyUsage("s0_18_102, S36_14_77,unknown");
		assertEquals(0x80 | 0x20, flags);
		assertEquals("s0_18_102, s36_14_77", CryptoUtils.flagsToString(flags));
		assertEquals("s108_15_10, s7195_16_700100", CryptoUtils.flagsToString(0x101));
		assertEquals("", CryptoUtils.flagsToString(0));
	}

	@Test
	void parseDateReadsUtcTime() {
		assertEquals(utc(2025, 1, 2, 3, 4, 5), CryptoUtils.parseDate(23, "250102030405Z"));
		assertEquals(utc(1999, 12, 31, 23, 59, 59), CryptoUtils.parseDate(23, "991231235959Z"));
		assertThrows(NumberFormatException.class, () -> CryptoUtils.parseDate(23, "xx0102030405Z"));
		// GeneralizedTime goes through the hidden date patterns
		assertNull(CryptoUtils.parseDate(24, "20250102030405Z"));
	}

	static Date utc(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		return calendar.getTime();
	}
}
