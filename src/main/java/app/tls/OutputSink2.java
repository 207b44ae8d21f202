/*
 * Two write methods, for one byte or for a slice, both able to throw IOException.
 */
package app.tls;

import java.io.IOException;

/**
 * The sink an {@link InflaterStream} writes its compressed bytes to.
 */
public interface OutputSink2 {

	void writeByte(byte b) throws IOException;

	void write(byte[] data, int offset, int length) throws IOException;
}
