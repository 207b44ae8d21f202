/*
 * One shared instance holds the mode as text, starting as "1"; isEnabled is true only while the
 * mode equals "2".
 */
package app.tls;

/**
 * The global provider mode: 2 requests the named JCA provider, 1 the default providers.
 */
public class OutputSink {

	public static OutputSink instance = new OutputSink();

	public String mode = forMode(1);

	public static String forMode(int mode) {
		// Modes are compared as decimal text, so setMode("2") enables the mode and " 2" does not.
		return String.valueOf(mode);
	}

	public static void setMode(String mode) {
		instance.mode = mode;
	}

	public static boolean isEnabled() {
		return forMode(2).equals(instance.mode);
	}

	public String describe() {
		return mode;
	}
}
