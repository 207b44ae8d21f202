/*
 * Writes its OID and then its parameters inside one SEQUENCE. Reading is inherited from
 * AbstractParser, which keeps only the tag and content.
 */
package app.tls;

/** A typed value with explicit parameters: SEQUENCE { oid, [0] params } (a certificate bag's content). */
public class AlgorithmIdentifier extends AbstractParser {

	public OidField oid = new OidField();
	public NodeHolder params = new NodeHolder();

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		oid.writeTo(writer);
		params.writeTo(writer);
		writer.endSequence();
	}
}
