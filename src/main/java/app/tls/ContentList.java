package app.tls;

import java.util.Vector;

/** A SEQUENCE OF AbstractParser elements. */
public class ContentList extends AbstractParser {

	public Vector items = new Vector();

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		for (int i = 0; i < items.size(); i++)
			((AbstractParser) items.get(i)).writeTo(writer);
		writer.endSequence();
	}
}
