package app.tls;

import java.io.IOException;

/**
 * Runs the data written to it through an {@link InflaterState} and passes
 * the produced bytes to an output sink.
 */
public class InflaterStream {

	public InflaterStream(OutputSink2 output) {
		this.output = output;
		window = new byte[4096];
		inflater = new InflaterState();
	}

	/**
	 * Write a 16-bit value, low byte first
	 * 
	 * @param toWrite the value to write
	 * @throws IOException
	 */
	public void writeShort(int toWrite) throws IOException {
		output.writeByte((byte) (toWrite));
		output.writeByte((byte) (toWrite >> 8));
	}

	/**
	 * Passes the data to the state and writes the produced output
	 * 
	 * @param data the data to write
	 * @param offset the start offset in data
	 * @param length the number of bytes to write
	 * @throws IOException
	 */
	public void write(byte[] data, int offset, int length) throws IOException {
		int chunk = 0;

		// the input is handed over in chunks of at most 1000 bytes
		while (length > 0) {
			chunk = 1000;

			if (length < 1000) {
				chunk = length;
			}

			inflater.inputBuf = data;
			inflater.inputPos = offset;
			offset += chunk;
			inflater.inputEnd = offset;

			while (inflater.isFinished() == false) {
				int pushed = deflate();

				if (pushed <= 0 && inflater.isFinished() == false) {
					throw new IOException(HeaderUtil.decode("", 0, 24, 62));
				}
			}

			length -= chunk;
		}
	}

	/**
	 * Runs one step of the state and writes its output
	 * 
	 * @return number of pushed bytes
	 * @throws IOException
	 */
	public final int deflate() throws IOException {
		byte[] buf = window;
		int length = buf.length;
		InflaterState state = (InflaterState) inflater;
		int pushed = 0;

		if (state.blockState.isActive()) {
			int inputPos = state.inputPos;
			int inputEnd = state.inputEnd;
			if (inputPos < inputEnd) {
				int windowEnd = state.windowEnd;
				// drop everything more than 32768 bytes behind windowPos when the input would not fit
				if (inputEnd + windowEnd - inputPos >= 65535) {
					int shift = state.windowPos - 32768;
					byte[] data = state.window;
					System.arraycopy(data, shift, data, 0, windowEnd - shift);
					// 65535 marks an empty entry
					for (int j = 0; j < 16384; j++) {
						short[] head = state.head;
						int pos = head[j] & 0xffff;
						if (pos != 65535) {
							if (pos < shift) {
								head[j] = -1;
							}
							else {
								head[j] -= (short) shift;
							}
						}
					}
					for (int j = shift; j < state.windowPos; j++) {
						short[] prev = state.prev;
						int pos = prev[j] & 0xffff;
						if (pos != 65535 && pos >= shift) {
							prev[j - shift] = (short) (pos - shift);
						}
						else {
							prev[j - shift] = -1;
						}
					}
					state.windowPos -= shift;
					state.windowEnd -= shift;
				}
				int count = Math.min(65535 - state.windowPos, state.inputEnd - state.inputPos);
				System.arraycopy(state.inputBuf, state.inputPos, state.window, state.windowEnd, count);
				state.windowEnd += count;
				state.inputPos += count;
			}

			if (state.windowPos + 257 > state.windowEnd || !state.processWindow(true)) {
				int mode = state.mode;
				if (mode != 1 && mode != 3) {
					if (mode == 2) {
						pushed = state.drain(buf, 0, length);
					}
					else {
						pushed = 0;
					}
				}
				else {
					state.processWindow(false);
					if (state.windowPos == state.windowEnd) {
						state.blockWriter.writeBlock(state.blockState, state.mode == 1);
						state.blockWriter.flush();
						if (state.mode == 1) {
							state.blockState.reset();
						}
						state.mode = state.mode != 1 ? 0 : 2;
					}
					else {
						state.blockWriter.writeBlock(state.blockState, false);
						state.blockWriter.flush();
					}
					pushed = state.drain(buf, 0, length);
				}
			}
			else {
				state.blockWriter.writeBlock(state.blockState, false);
				state.blockWriter.flush();
				pushed = state.drain(buf, 0, length);
			}
		}
		else {
			pushed = state.drain(buf, 0, length);
		}

		if (pushed > 0) {
			output.write(window, 0, pushed);
		}

		return pushed;
	}

	/**
	 * Ends the stream: writes the last block and passes all output to the sink
	 * 
	 * @throws IOException
	 */
	public void finish() throws IOException {
		InflaterState state = (InflaterState) inflater;
		if (state.mode == 0) {
			state.mode = 1;
		}
		while (deflate() > 0 || state.mode == 1) {
		}
	}

	public InflaterInput inflater = null;
	public OutputSink2 output = null;
	public byte[] window = null;
}
