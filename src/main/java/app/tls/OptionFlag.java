/*
 * A single public boolean that the owning structure reads when it writes.
 */
package app.tls;

/** A choice of how a DER structure writes one of its members; the structure says which. */
public class OptionFlag {

	public boolean flag;
}
