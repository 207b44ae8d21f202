/*
 * Keeps one byte array with two cursors: length, the end of what was written, and position, the
 * read cursor. Every checked read goes through need, which throws TlsException 50 rather than read
 * past length. Writes grow the array through ensureCapacity, at least doubling it. Most members
 * are one-line aliases that fix the byte count given to readUnsigned or writeUnsigned.
 */
package app.tls;

/**
 * Growable big-endian buffer of the TLS wire format. Writes append at {@code length} and leave
 * {@code position} there; reads go from {@code position}. The parts call the same reads and
 * writes by several names, kept here as one-line members.
 */
public class TlsBuffer {

	public byte[] data;
	public int length;
	public int position;

	public TlsBuffer() {
		this(64);
	}

	public TlsBuffer(int capacity) {
		// At least 16 bytes, so doubling never starts from zero; new TlsBuffer(0) gets 16.
		data = new byte[Math.max(capacity, 16)];
	}

	/** Reads over the given bytes from the start. */
	public TlsBuffer(byte[] bytes) {
		// The caller's array is used, not copied, so writeAt changes it in place. Appending writes
		// first reallocate, since the array is already full.
		data = bytes;
		length = bytes.length;
	}

	/** Reads over a copy of {@code len} bytes from {@code off}. */
	public TlsBuffer(byte[] src, int off, int len) {
		this(ByteUtil.copyOfRange(src, off, len));
	}

	public final void ensureCapacity(int extra) {
		if(length + extra > data.length) {
			// Grows to twice the size or to exactly what is needed, whichever is more. A 64-byte
			// array holding 60 bytes, asked for 100 more, becomes 160 bytes.
			byte[] grown = new byte[Math.max(data.length * 2, length + extra)];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
		}
	}

	private void need(int n) {
		// Negative counts are refused too. Asking for 3 bytes with 2 unread throws code 50 and
		// leaves position unchanged.
		if(n < 0 || position + n > length) {
			throw new TlsException(50, "read past the end of the buffer");
		}
	}

	// ----- reads

	public byte readByte() {
		need(1);
		return data[position++];
	}

	public int readUint8() {
		return readByte() & 0xFF;
	}

	public int readLength() { return readUint8(); }

	public short readShort() {
		// Values above 0x7FFF come back negative: the bytes FF FE read as -2.
		return (short) readUnsigned(2);
	}

	public short readUInt16() { return readShort(); }

	public int readUint16() {
		return (int) readUnsigned(2);
	}

	public int readUint24() {
		return (int) readUnsigned(3);
	}

	public int readUInt24() { return readUint24(); }

	public int readUint32() {
		// The cast to int makes values of 0x80000000 and above negative.
		return (int) readUnsigned(4);
	}

	public int readInt() { return readUint32(); }

	public long readUnsigned(int n) {
		need(n);
		long v = peekUnsigned(position, n);
		position += n;
		return v;
	}

	/**
	 * Not checked against length; only the array's own bounds throw. The bytes 01 02 03 with n of
	 * 3 give 0x010203, which is 66051. For n above 8 the leading bytes shift out.
	 */
	public long peekUnsigned(int offset, int n) {
		long v = 0;
		for(int i = 0; i < n; i++) {
			v = (v << 8) | (data[offset + i] & 0xFF);
		}
		return v;
	}

	public int peekUInt16(int offset) {
		return (int) peekUnsigned(offset, 2);
	}

	public byte peekByte(int offset) {
		// Unchecked, like peekUnsigned: it can read bytes past length that are still in the array.
		return data[offset];
	}

	public byte[] readBytes(int n) {
		need(n);
		byte[] out = ByteUtil.copyOfRange(data, position, n);
		position += n;
		return out;
	}

	public void skip(int n) {
		need(n);
		position += n;
	}

	public int remaining() {
		return length - position;
	}

	/** The unread byte count, left unread. */
	public int readShortLength() { return remaining(); }

	public byte[] bytesFrom(int offset) {
		// Copies from offset to the written end, whatever the position.
		return ByteUtil.copyOfRange(data, offset, length - offset);
	}

	public byte[] slice(int offset, int len) {
		return ByteUtil.copyOfRange(data, offset, len);
	}

	public byte[] copyRange(int from, int to) {
		// Takes an end index, where slice takes a length.
		return ByteUtil.copyOfRange(data, from, to - from);
	}

	public byte[] toBytes() {
		return ByteUtil.copyOfRange(data, 0, length);
	}

	public byte[] toByteArray() { return toBytes(); }

	public void rewind() {
		position = 0;
	}

	public void reset() {
		// Keeps the array and its capacity; old bytes stay in it but fall outside length.
		length = 0;
		position = 0;
	}

	// ----- writes

	public void writeUnsigned(long value, int n) {
		ensureCapacity(n);
		// Writes the low n bytes, most significant first: 0x010203 with n of 2 writes 02 03.
		// Higher bits are dropped without error.
		for(int i = n - 1; i >= 0; i--) {
			data[length++] = (byte) (value >>> (8 * i));
		}
		// A write moves the read cursor to the end, so reading after a write starts past
		// everything written so far.
		position = length;
	}

	public void write(long value, int n) { writeUnsigned(value, n); }

	public void writeUint(long value, int n) { writeUnsigned(value, n); }

	public void writeNumber(long value, int n) { writeUnsigned(value, n); }

	public void writeByte(int value) { writeUnsigned(value, 1); }

	public void writeUint8(int value) { writeUnsigned(value, 1); }

	public void writeU8(int value) { writeUnsigned(value, 1); }

	/**
	 * The byte is sign-extended to long, but only its low byte is written, so write((byte) -1)
	 * gives FF.
	 */
	public void write(byte value) { writeUnsigned(value, 1); }

	public void writeShort(int value) { writeUnsigned(value, 2); }

	public void writeUint16(int value) { writeUnsigned(value, 2); }

	public void write(short value) { writeUnsigned(value, 2); }

	public void writeVersion(short value) { writeUnsigned(value, 2); }

	public void writeUint24(int value) { writeUnsigned(value, 3); }

	public void writeLong(long value) { writeUnsigned(value, 8); }

	public void write(long value) { writeUnsigned(value, 8); }

	/** Overwrites the two bytes at {@code offset}. */
	public void writeAt(int offset, long value) {
		// Writes inside the existing array without touching length, position or capacity; offset +
		// 1 must lie within the array.
		data[offset] = (byte) (value >>> 8);
		data[offset + 1] = (byte) value;
	}

	public void write(int offset, long value) { writeAt(offset, value); }

	public void putUint24At(int offset, int value) {
		data[offset] = (byte) (value >>> 16);
		// Three bytes, big-endian: the top byte here, the low two through writeAt. 0x010203 at
		// offset 5 puts 01 02 03 at offsets 5 to 7.
		writeAt(offset + 1, value);
	}

	public void writeBytes(byte[] bytes, int off, int len) {
		ensureCapacity(len);
		// An out-of-range off or len throws IndexOutOfBoundsException from arraycopy after the
		// array may already have grown.
		System.arraycopy(bytes, off, data, length, len);
		length += len;
		position = length;
	}

	public void writeBytes(byte[] bytes) { writeBytes(bytes, 0, bytes.length); }

	public void write(byte[] bytes) { writeBytes(bytes, 0, bytes.length); }

	public void write(byte[] bytes, int off, int len) { writeBytes(bytes, off, len); }

	public void append(byte[] bytes) { writeBytes(bytes, 0, bytes.length); }

	public void append(byte[] bytes, int off, int len) { writeBytes(bytes, off, len); }
}
