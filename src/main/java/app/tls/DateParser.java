/*
 * Turns DER time text into a Date by normalising it to fourteen digits and matching it strictly
 * against one UTC pattern. Text that does not match as a whole yields null instead of an
 * exception.
 */
package app.tls;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Reads ASN.1 time text in UTC. */
public class DateParser {

	/** The date read by the first pattern that takes the whole text; null if none does. */
	public static Date parseWithFormats(String text, String[] patterns) {
		for (int i = 0; i < patterns.length; i++) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(patterns[i]);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
				// them over.
				format.setLenient(false);
				ParsePosition position = new ParsePosition(0);
				Date date = format.parse(text, position);
				// The position check rejects trailing text, such as fractional seconds, that the
				// pattern did not consume.
				if (date != null && position.getIndex() == text.length())
					return date;
			}
			catch (IllegalArgumentException e) {
				// not a usable pattern: try the next
			}
		}
		return null;
	}

	/**
	 * A UTCTime or GeneralizedTime value as DER writes it: YYMMDDHHMMSSZ (a year of the 1900s)
	 * or YYYYMMDDHHMMSSZ; null if the text is neither.
	 */
	public static Date parse(String text) {
		String digits = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
		// A 13-character UTCTime loses its Z, leaves 12 digits and gets 19 in front, so both kinds
		// reach the same 14-digit pattern.
		if (digits.length() == 12)
			digits = "19" + digits;
		return parseWithFormats(digits, new String[] {"yyyyMMddHHmmss"});
	}
}
