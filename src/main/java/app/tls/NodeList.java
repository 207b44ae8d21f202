/*
 * A ContentList whose tag is 0x31, the SET OF tag.
 */
package app.tls;

/** A SET OF member of a DER structure, holding AbstractParser elements. */
public class NodeList extends ContentList {

	public NodeList() {
		tag = 0x31;
	}
}
