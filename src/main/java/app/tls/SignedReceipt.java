/*
 * Writes an EncryptedData SEQUENCE: version, then content, between beginSequence and endSequence.
 * Only writeTo is overridden, so reading is left to AbstractParser.
 */
package app.tls;

/** Password-encrypted content (EncryptedData): SEQUENCE { version, EncryptedContentInfo }. */
public class SignedReceipt extends AbstractParser {

	public NumberField version = new NumberField();
	public EncryptedPart content = new EncryptedPart();

	@Override
	public void writeTo(BinaryWriter writer) {
		writer.beginSequence();
		version.writeTo(writer);
		content.writeTo(writer);
		writer.endSequence();
	}
}
