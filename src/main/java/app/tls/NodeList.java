package app.tls;

import java.util.Vector;

/** A SET OF member of a DER structure, holding AbstractParser elements. */
public class NodeList {

	public Vector items = new Vector();

	public void writeTo(BinaryWriter writer) {
		writer.writeHeader(0x31);
		for (int i = 0; i < items.size(); i++)
			((AbstractParser) items.get(i)).writeTo(writer);
		writer.endTagged();
	}
}
