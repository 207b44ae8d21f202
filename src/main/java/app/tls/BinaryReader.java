/*
 * Adds SSH key-format reads and an overwriting write on top of TlsBuffer's big-endian buffer.
 * Every read advances the shared position, so the calls must follow the field order of the key
 * file.
 */
package app.tls;

import java.nio.charset.StandardCharsets;

/**
 * Reads the SSH key formats: uint32 integers, uint32-length-prefixed strings and byte strings,
 * bit-count-prefixed integers (mpint of the SSH.com format), over the big-endian buffer of TLS.
 */
public class BinaryReader extends TlsBuffer {

	public BinaryReader(byte[] bytes) {
		super(bytes);
	}

	/** A byte string: its uint32 length, then its bytes. */
	public byte[] readBytes() {
		return readBytes(readInt());
	}

	public String readString() {
		return new String(readBytes(), StandardCharsets.ISO_8859_1);
	}

	/** An integer of the SSH.com format: its uint32 bit count, then its magnitude. */
	public byte[] readMpint() {
		// The bit count is rounded up to whole bytes: 1023 and 1024 bits both read 128 bytes, and
		// 1025 bits read 129.
		return readBytes((readInt() + 7) / 8);
	}

	/** The zero-terminated format name at the start of a key file. */
	public String readType() {
		int start = position;
		while (readByte() != 0)
			;
		// position - 1 leaves out the zero terminator that the loop consumed.
		return new String(data, start, position - 1 - start, StandardCharsets.ISO_8859_1);
	}

	/** The next {@code length} bytes. */
	public byte[] readBlock(int length) {
		return readBytes(length);
	}

	/** Writes over the content from the read position, which stays where it is. */
	@Override
	public void write(byte[] bytes, int off, int len) {
		// Asks for room for the bytes that run past the current length. length grows only when the
		// write passes it, so a write inside the content leaves the bytes after it in place.
		ensureCapacity(position + len - length);
		System.arraycopy(bytes, off, data, position, len);
		length = Math.max(length, position + len);
	}
}
