/*
 * Reads and writes one DER element. read decodes the header at a position through BinaryWriter and
 * checks the tag against the expected one. It then stores the tag and content and passes the
 * content start to parse, which subclasses override to read their own parts. writeTo, reached
 * through encode, asBytes and write, writes the tag and content back as one primitive element.
 */
package app.tls;

/**
 * A DER element: its tag and content. Subclasses read their parts in {@link #parse} and write
 * them in {@link #writeTo}.
 */
public class AbstractParser {

	/** The tag that read expects; -1 takes any and keeps the one found. */
	public int tag = -1;
	/** The content octets. */
	public byte[] value;
	/** Whether the last read found the element. */
	public boolean hasContent;
	/** Callers relax this for hand-typed input; read takes the first element either way. */
	public boolean strict = true;
	/** Where the element last read ends. */
	protected int end;

	/**
	 * Reads the element at {@code pos} if it has the expected tag, and returns the position after
	 * it; otherwise leaves hasContent false and returns {@code pos}, so optional elements work.
	 */
	public int read(byte[] data, int pos) {
		BinaryWriter element = new BinaryWriter(data, pos);
		// An element past the end of the data has an empty raw, so a missing trailing element
		// reads as absent rather than failing; a tag of -1 matches any tag.
		hasContent = element.raw.length > 0 && (tag < 0 || element.tag == tag);
		if (!hasContent)
			return pos;
		// Keeps the tag actually found, so an element read with -1 is written back under the tag
		// it had.
		tag = element.tag;
		value = element.value();
		end = pos + element.raw.length;
		// end - value.length is where the content starts after the header. For example, at pos 10
		// a 2-byte header and 5 content bytes give end 17 and a content start of 12.
		return parse(data, end - value.length);
	}

	/** Reads the content, which starts at {@code pos}; returns the position after the element. */
	public int parse(byte[] data, int pos) {
		// The base element has no parts to read, so it jumps straight to the end found by read.
		return end;
	}

	/** Skips what is left of the element's content; returns the position after the element. */
	public int parseNested(byte[] data, int pos) {
		return end;
	}

	public void load(byte[] data) {
		read(data, 0);
	}

	public void writeTo(BinaryWriter writer) {
		writer.writeField(value, tag);
	}

	public void write(BinaryWriter writer) {
		writeTo(writer);
	}

	public byte[] encode() {
		BinaryWriter writer = new BinaryWriter();
		writeTo(writer);
		return writer.toByteArray();
	}

	public byte[] asBytes() {
		return encode();
	}
}
