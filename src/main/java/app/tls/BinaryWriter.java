/*
 * Serves as both a DER encoder and a DER decoder. The reading constructors parse one header, with
 * a short or long-form definite length, and keep the source array; children, content offsets and
 * the cursor all index into that array. decode builds the children of constructed tags lazily.
 * Writing appends to buffer. writeHeader pushes the outer buffer onto a stack and endTagged pops
 * it and writes the inner content as one element, so every open must be matched by a close.
 * toByteArray wraps everything under tag when tag is set.
 */
package app.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * DER writer, and DER reader over given bytes. As a reader it is the element at the start of the
 * bytes (tag, content, children) and also a cursor over the elements that follow one another there.
 */
public class BinaryWriter {

	/** The element's tag; on a writer, a non-zero tag wraps the written content in toByteArray. */
	public int tag;
	/** The whole element, header included. */
	public byte[] raw;
	/** The open element's content while writing. */
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Stack of the elements opened by writeHeader, each holding its tag and the buffer to return
	 * to.
	 */
	private ArrayList<BinaryWriter> open = new ArrayList<>();
	private byte[] source;
	/**
	 * start and end bound the content within source; cursor is the next offset for the sequential
	 * reads and starts at 0.
	 */
	private int start, end, cursor;
	/**
	 * Set only by the one-argument constructor; element then walks the top-level elements of those
	 * bytes instead of children.
	 */
	private boolean top;
	private ArrayList<BinaryWriter> children;

	public BinaryWriter() {
	}

	public BinaryWriter(byte[] data) {
		this(data, 0);
		top = true;
	}

	/** The element that starts at {@code offset}; an empty element past the end of the data. */
	public BinaryWriter(byte[] data, int offset) {
		source = data;
		// An offset at or past the end gives an empty element with tag 0 and start and end both 0.
		if (offset >= data.length) {
			raw = new byte[0];
			return;
		}
		tag = data[offset] & 0xFF;
		// Short form: a length byte below 128 is the length itself.
		int length = data[offset + 1] & 0xFF;
		start = offset + 2;
		// Long form: the low seven bits give how many length bytes follow, read big-endian. For
		// example, 82 01 00 gives count 2 and length 256, with the content starting four bytes
		// after the tag.
		if (length > 127) {
			int count = length & 0x7F;
			length = 0;
			for (int i = 0; i < count; i++)
				length = (length << 8) | (data[start++] & 0xFF);
		}
		end = start + length;
		raw = ByteUtil.copyOfRange(data, offset, end - offset);
	}

	// ---- reading: the element and its children

	/** Reads the children of a constructed element (SEQUENCE, SET, constructed context tags). */
	public void decode() {
		// Children are built once and reused on later calls.
		if (children != null)
			return;
		children = new ArrayList<>();
		// Bit 0x20 marks a constructed tag, so primitive elements get an empty child list. Each
		// child starts where the previous one ended, until the content end.
		for (int p = start; (tag & 0x20) != 0 && p < end; p = children.get(children.size() - 1).end)
			children.add(new BinaryWriter(source, p));
	}

	public void parse() { decode(); }
	public void parseStructure() { decode(); }
	public void parseTlv() { decode(); }
	public void enter() { decode(); }
	public void decodeSingle() { decode(); }

	/** Child {@code index}, or an empty element (tag 0) where there is none. */
	public BinaryWriter get(int index) {
		decode();
		// An index past the last child yields an empty element (tag 0, empty raw) rather than
		// throwing, so optional trailing children can be probed.
		return index < children.size() ? children.get(index) : new BinaryWriter(new byte[0]);
	}

	public BinaryWriter child(int index) { return get(index); }

	/** On bytes given to the constructor, element {@code index} of those bytes; below, child {@code index}. */
	public BinaryWriter element(int index) {
		if (!top)
			return get(index);
		// Walks from offset 0, each element starting where the one before it ended; index 2 builds
		// elements 0 and 1 to find where element 2 begins.
		BinaryWriter element = new BinaryWriter(source, 0);
		for (int i = 0; i < index; i++)
			element = new BinaryWriter(source, element.end);
		return element;
	}

	public int size() {
		decode();
		return children.size();
	}

	public int childCount() { return size(); }
	public int count() { return size(); }

	/** The content octets. */
	public byte[] value() {
		return ByteUtil.copyOfRange(source, start, end - start);
	}

	public byte[] asBytes() { return value(); }

	/** The element that the content holds. */
	public BinaryWriter unwrap() { return new BinaryWriter(value()); }

	/** The content octets from {@code skip} on. */
	public byte[] getValue(int skip) {
		return ByteUtil.copyOfRange(source, start + skip, end - start - skip);
	}

	/** A BIT STRING's content without its unused-bits byte. */
	public byte[] getBytes() { return getValue(1); }
	public byte[] getValueBytes() { return getValue(1); }
	public byte[] bitString() { return getValue(1); }

	/** The content of child {@code index}. */
	public byte[] getBytes(int index) { return get(index).value(); }

	public int getInt() {
		// Reads the content as a signed big-endian two's-complement number and keeps its low 32
		// bits: FF gives -1 and 00 FF gives 255. Empty content makes BigInteger throw
		// NumberFormatException.
		return new BigInteger(value()).intValue();
	}

	/** An OBJECT IDENTIFIER in dotted text; on a constructed element, its first OBJECT IDENTIFIER. */
	public String asText() {
		// A constructed element returns the text of its first OBJECT IDENTIFIER child; with no
		// such child it falls through and decodes its own content as arcs.
		if ((tag & 0x20) != 0) {
			for (int i = 0; i < size(); i++)
				if (get(i).tag == 6)
					return get(i).asText();
		}
		StringBuilder text = new StringBuilder();
		long arc = 0;
		for (int p = start; p < end; p++) {
			// Each byte adds seven bits to the current arc, and a set high bit means more bytes
			// follow.
			arc = (arc << 7) | (source[p] & 0x7F);
			if ((source[p] & 0x80) != 0)
				continue;
			// The first encoded arc packs two. Below 80 it is 40·X + Y with X 0 or 1; from 80 on,
			// X is 2 and Y takes the rest. For example, 42 gives 1.2 and 88 gives 2.8.
			if (text.length() == 0)
				text.append(Math.min(arc / 40, 2)).append('.').append(arc - 40 * Math.min(arc / 40, 2));
			else
				text.append('.').append(arc);
			arc = 0;
		}
		return text.toString();
	}

	public String asString() { return asText(); }
	public String getOid() { return asText(); }

	/** The offset of the content of the element at {@code offset}. */
	public int skipHeader(int offset) {
		// Parses a header again from raw, so offset counts within raw. For example, offset 0 on an
		// element with a two-byte header gives 2.
		return new BinaryWriter(raw, offset).start;
	}

	/** Whether the data holds a DER element; strictly, exactly one. */
	public static boolean isEncoded(byte[] data, boolean strict) {
		try {
			BinaryWriter element = new BinaryWriter(data);
			// Strict mode also requires the first element to end exactly at the end of the data.
			// Any runtime exception while parsing counts as not encoded.
			return element.raw.length > 0 && (!strict || element.end == data.length);
		}
		catch (RuntimeException e) {
			return false;
		}
	}

	// ---- reading with the cursor, element after element

	private BinaryWriter next() {
		BinaryWriter element = new BinaryWriter(source, cursor);
		// The cursor counts from offset 0 of source, whichever element this object stands for.
		cursor = element.end;
		return element;
	}

	public byte[] readBytes() { return next().value(); }
	public int readInt() { return next().getInt(); }
	public void skip() { next(); }
	public boolean isEmpty() { return cursor >= source.length; }

	/** The next element's content; a BIT STRING's without its unused-bits byte. */
	public byte[] readOptionalBytes() {
		BinaryWriter element = next();
		// Tag 3 is BIT STRING, whose first content byte counts the unused bits.
		return element.tag == 3 ? element.getValue(1) : element.value();
	}

	// ---- writing

	/** Writes a DER header: tag and definite length. */
	public static void writeLength(OutputStream out, int tag, int length) throws IOException {
		out.write(tag);
		if (length < 128) {
			out.write(length);
			return;
		}
		// Long form: 0x80 plus the number of length bytes, then the length big-endian. For
		// example, 300 gives 82 01 2C.
		int count = length < 256 ? 1 : length < 65536 ? 2 : length < 16777216 ? 3 : 4;
		out.write(0x80 | count);
		for (int i = count - 1; i >= 0; i--)
			out.write(length >>> (8 * i));
	}

	/** Writes a primitive element. */
	public void writeField(byte[] content, int tag) {
		try {
			// ByteArrayOutputStream does not actually throw IOException; the catch exists only
			// because writeLength's signature declares it.
			writeLength(buffer, tag, content.length);
		}
		catch (IOException e) {
			throw new TlsException(e);
		}
		buffer.write(content, 0, content.length);
	}

	public void writeBytes(byte[] content, int tag) { writeField(content, tag); }
	public void writeTagged(byte[] content, int tag) { writeField(content, tag); }
	public void writeOctetString(byte[] content, int tag) { writeField(content, tag); }

	/** Writes a BIT STRING with no unused bits. */
	public void writeBitString(byte[] content, int tag) {
		// The leading zero byte is the unused-bits count.
		byte[] bits = new byte[content.length + 1];
		System.arraycopy(content, 0, bits, 1, content.length);
		writeField(bits, tag);
	}

	/** Writes an INTEGER of the unsigned magnitude. */
	public void writeBytes(byte[] magnitude) {
		// Signum 1 reads the bytes as unsigned, and toByteArray adds a zero byte where the top bit
		// is set. So a magnitude starting 0x80 is written as 00 80 and stays positive, while
		// leading zero bytes of the input are dropped.
		writeField(new BigInteger(1, magnitude).toByteArray(), 2);
	}

	public void writeInt(int value) {
		// Minimal two's complement: 128 gives 00 80 and -1 gives FF.
		writeField(BigInteger.valueOf(value).toByteArray(), 2);
	}

	public void writeInteger(int value) { writeInt(value); }

	/** Writes an OBJECT IDENTIFIER given in dotted text. */
	public void writeOid(String oid) {
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			// The first two arcs merge into 40·first + second, so 1.2.840 encodes 42 and then 840.
			long arc = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
			// Emits seven-bit groups from the highest down, every group but the last with bit 0x80
			// set. For example, 840 becomes 86 48.
			for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7)
				out.write(0x80 | (int) (arc >>> shift) & 0x7F);
			out.write((int) arc & 0x7F);
		}
		writeField(out.toByteArray(), 6);
	}


	/** Opens an element with the given tag; the matching close writes it with its length. */
	public void writeHeader(int tag) {
		// The outer buffer is parked in a placeholder writer on the stack, and a fresh buffer
		// collects the new element's content.
		BinaryWriter outer = new BinaryWriter();
		outer.tag = tag;
		outer.buffer = buffer;
		open.add(outer);
		buffer = new ByteArrayOutputStream();
	}

	public void writeTag(int tag) { writeHeader(tag); }
	public void beginSequence() { writeHeader(48); }
	public void beginSection() { writeHeader(48); }

	/** Closes the element opened last. */
	public void endTagged() {
		// Pops the innermost open element, restores its outer buffer and writes the collected
		// content there under the saved tag, now that its length is known. Closing with nothing
		// open makes remove throw.
		byte[] content = buffer.toByteArray();
		BinaryWriter outer = open.remove(open.size() - 1);
		buffer = outer.buffer;
		writeField(content, outer.tag);
	}

	public void endContext() { endTagged(); }
	public void endSequence() { endTagged(); }
	public void endSection() { endTagged(); }

	/** Appends bytes as they are. */
	public void write(byte[] data) {
		buffer.write(data, 0, data.length);
	}

	public void writeRaw(byte[] data) { write(data); }
	public void writeBlock(byte[] data) { write(data); }

	/** Appends what another writer wrote. */
	public void writeNested(BinaryWriter writer) { write(writer.toByteArray()); }
	public void writeBuffer(BinaryWriter writer) { writeNested(writer); }

	/** Starts again; toByteArray then wraps the content in a SEQUENCE. */
	public void reset() {
		// Clears only the current buffer; any elements still open on the stack stay open.
		buffer.reset();
		tag = 48;
	}

	/** Lets toByteArray wrap the content in a SEQUENCE. */
	public void finish() {
		tag = 48;
	}

	/** The written bytes; wrapped in an element where {@code tag} is set. */
	public byte[] toByteArray() {
		// With tag 0 the content is returned as written. Otherwise a one-off writer adds the
		// header; for example, tag 48 around 3 bytes gives 30 03 followed by the bytes.
		if (tag == 0)
			return buffer.toByteArray();
		BinaryWriter wrapper = new BinaryWriter();
		wrapper.writeField(buffer.toByteArray(), tag);
		return wrapper.toByteArray();
	}

	public byte[] toBytes() { return toByteArray(); }
}
