/*
 * entries is the same Vector object as the base's items, under another name.
 */
package app.tls;

import java.util.Vector;

/** The bags of a key container (SafeContents). */
public class RecipientSet extends ContentList {

	public final Vector entries = items;
}
