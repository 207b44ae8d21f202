/*
 * Writes three INTEGER fields with tag 2, in the fixed order p, q, g, inside one SEQUENCE, and
 * serves wherever AlgorithmParams is written.
 */
package app.tls;

/** DSA domain parameters: SEQUENCE { p, q, g INTEGER }, given as INTEGER contents. */
public class ContentDetails extends AlgorithmParams {

	public DataField p = new DataField(2);
	public DataField q = new DataField(2);
	public DataField g = new DataField(2);

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		p.writeTo(writer);
		q.writeTo(writer);
		g.writeTo(writer);
		writer.endSequence();
	}
}
