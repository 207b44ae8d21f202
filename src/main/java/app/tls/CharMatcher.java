/*
 * Compiling in the constructor makes an invalid pattern throw PatternSyntaxException there.
 */
package app.tls;

import java.util.regex.Pattern;

/** A regular expression with its java.util.regex flags, compiled to check it: no caller matches with it. */
public class CharMatcher {

	public CharMatcher(String regex, int flags) {
		Pattern.compile(regex, flags);
	}
}
