/*
 * Holds the one identifier under which warnings are reported.
 */
package app.tls;

/** Identifiers under which the library's warnings are reported to the warnings host. */
public final class WarningIds {

	public static final String ID = "app.tls.TlsWarning";
}
