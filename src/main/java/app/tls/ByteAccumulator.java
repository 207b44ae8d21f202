/*
 * Accumulates bytes in an array that grows on demand, and reads them back as UTF-8 text, as raw
 * bytes or as a cursor over the unread rest. Every setter clears first and then appends through
 * addRange, which calls ensure, so count and capacity stay in step. The fields position and mark
 * both index into the same array, and length and charAt assume position lies between 0 and count.
 * A parser moves position with skipSpaces, advance and takeRest, and appendFrom followed by
 * appendRange copies the unread rest of another accumulator and then keeps one slice of it.
 */
package app.tls;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer that is also read as UTF-8 text, with a read position for the callers
 * that walk it as a text cursor (the position counts bytes, so ASCII separators stay exact).
 */
public class ByteAccumulator {

	/**
	 * Starts with room for 32 bytes; only the first count bytes are content.
	 */
	private byte[] data = new byte[32];
	private int count;
	private int position;
	/** Where the text taken by appendFrom starts, for appendRange. */
	private int mark;

	// ---- replacing the content

	public void clear() {
		// Keeps the array and its capacity without wiping it, and leaves mark as it was.
		count = 0;
		position = 0;
	}

	public void reset() {
		clear();
	}

	public void set(byte[] bytes) {
		clear();
		append(bytes);
	}

	/** The first {@code length} bytes of {@code bytes}. */
	public void setBytesLength(byte[] bytes, int length) {
		clear();
		addRange(bytes, length);
	}

	public void setText(String text) {
		set(text.getBytes(StandardCharsets.UTF_8));
	}

	public void reset(String text) { setText(text); }
	public void setLabel(String text) { setText(text); }

	/** Cuts to {@code length} bytes, or extends with zeros. */
	public void setLength(int length) {
		ensure(length);
		// The zero fill is needed because clear and a shrinking setLength only move count, so
		// bytes past it can still hold earlier content.
		if (length > count)
			Arrays.fill(data, count, length, (byte) 0);
		count = length;
	}

	// ---- appending

	public void addRange(byte[] bytes, int length) {
		// Copies from the start of bytes; length must not exceed bytes.length, or arraycopy throws
		// after capacity has already grown.
		ensure(count + length);
		System.arraycopy(bytes, 0, data, count, length);
		count += length;
	}

	public void append(byte[] bytes) {
		addRange(bytes, bytes.length);
	}

	public void addBytes(byte[] bytes) { append(bytes); }

	public void append(byte value) {
		ensure(count + 1);
		data[count++] = value;
	}

	public void append(ByteAccumulator other) {
		// Takes the first other.count bytes of the other array, ignoring the other's read
		// position.
		addRange(other.data, other.count);
	}

	public void append(String text) {
		append(text.getBytes(StandardCharsets.UTF_8));
	}

	public void addText(String text) { append(text); }
	public void log(String text) { append(text); }

	public void append(String format, Object[] args) {
		append(String.format(format, args));
	}

	public void appendFormat(String format, Object[] args) { append(format, args); }

	private void ensure(int capacity) {
		// Grows to at least double: from 32 bytes, a need of 40 gives 64 and a need of 100 gives
		// 100, so a run of single-byte appends reallocates only now and then.
		if (capacity > data.length)
			data = Arrays.copyOf(data, Math.max(capacity, 2 * data.length));
	}

	// ---- reading

	public int size() {
		return count;
	}

	/** What is left after the read position. */
	public int length() {
		return count - position;
	}

	public int remaining() { return length(); }

	public byte get(int index) {
		return data[index];
	}

	/** The character {@code index} places after the read position. */
	public char charAt(int index) {
		// The index is relative to position, and masking the sign turns each byte into one char
		// from 0 to 255, so a multi-byte UTF-8 character reads as several chars.
		return (char) (data[position + index] & 0xFF);
	}

	public byte[] toBytes() {
		return Arrays.copyOf(data, count);
	}

	public String toText() {
		return new String(data, 0, count, StandardCharsets.UTF_8);
	}

	public String asString() { return toText(); }
	public String getText() { return toText(); }
	public String text() { return toText(); }
	public String build() { return toText(); }

	public boolean contains(String text) {
		return toText().contains(text);
	}

	public int indexOf(String text) {
		return toText().indexOf(text);
	}

	public boolean equalsText(String text) {
		return toText().equals(text);
	}

	/** Whether the content is the first {@code length} bytes of {@code bytes}. */
	public boolean equalsBytes(byte[] bytes, int length) {
		// Both length and content must match, and the ranged Arrays.equals throws where length
		// exceeds bytes.length.
		return count == length && Arrays.equals(data, 0, count, bytes, 0, length);
	}

	public void replace(String target, String replacement) {
		// Round-trips through UTF-8 text, and setText also resets the read position to 0.
		setText(toText().replace(target, replacement));
	}

	// ---- the text cursor

	public void setInput(String text) {
		setText(text);
	}

	public void skipSpaces() {
		// Each byte is widened to an int code point, so bytes with the sign bit set are never
		// skipped; the loop stops at count.
		while (position < count && Character.isWhitespace(data[position]))
			position++;
	}

	/** Moves the read position on by {@code advance}. */
	public void advance(int count) {
		position += count;
	}

	public void takeRest() {
		position = count;
	}

	/** Appends what is left of {@code source}; appendRange then keeps a part of it. */
	public void appendFrom(ByteAccumulator source) {
		// mark records where the appended text begins, so the offsets given to appendRange count
		// from it.
		mark = count;
		// Copies the source's bytes from its position to its count, without moving the source's
		// position.
		addRange(Arrays.copyOfRange(source.data, source.position, source.count), source.length());
	}

	/** Keeps characters {@code from} to {@code to} of the text taken by appendFrom. */
	public void appendRange(int from, int to) {
		// Shifts bytes from..to of the appended part down to mark and cuts count after them; e.g.
		// mark 5, from 2 and to 4 move data[7..8] to data[5..6] and set count to 7. The offsets
		// are bytes, and to must not exceed the appended length.
		System.arraycopy(data, mark + from, data, mark, to - from);
		count = mark + to - from;
	}
}
