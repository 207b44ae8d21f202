/*
 * Shared input cursor: the caller sets inputBuf and the range, and processing advances inputPos
 * toward inputEnd.
 */
package app.tls;

/**
 * The input handed to the compressor: inputBuf[inputPos, inputEnd).
 */
public class InflaterInput {

	/**
	 * @return true when all input handed over has been consumed
	 */
	public boolean isFinished() {
		return inputPos >= inputEnd;
	}

	public byte[] inputBuf = null;
	public int inputPos = 0;
	public int inputEnd = 0;
}
