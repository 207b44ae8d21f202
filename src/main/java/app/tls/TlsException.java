/*
 * A RuntimeException that carries an int code, 0 unless a constructor sets one. The static helpers
 * give an error's message, falling back to its toString, and read the code from any throwable. The
 * named aliases all call describe.
 */
package app.tls;

/** The library's unchecked error, with a numeric code. */
public class TlsException extends RuntimeException {

	public int code;

	public TlsException(String message) {
		super(message);
	}

	public TlsException(int code, String message) {
		super(message);
		this.code = code;
	}

	public TlsException(Throwable cause) {
		// The cause's description becomes the message, and the code stays 0.
		super(describe(cause), cause);
	}

	public TlsException(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	/** The message of an error, or its class name where it has none. */
	public static String describe(Throwable error) {
		// With no message, toString gives the class name, for example java.io.EOFException.
		return error.getMessage() != null ? error.getMessage() : error.toString();
	}

	public static String getMessage(Throwable error) { return describe(error); }

	/** The code an error carries: a TlsException's own, else 0. */
	public static int getCode(Throwable error) {
		return error instanceof TlsException ? ((TlsException) error).code : 0;
	}

	public static String messageOf(Throwable error) { return describe(error); }

	public static String describeException(Throwable error) { return describe(error); }
}
