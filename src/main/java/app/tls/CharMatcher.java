package app.tls;

import java.util.regex.Pattern;

/** A compiled regular expression with its java.util.regex flags. */
public class CharMatcher {

	public Pattern pattern;

	public CharMatcher(String regex, int flags) {
		pattern = Pattern.compile(regex, flags);
	}
}
