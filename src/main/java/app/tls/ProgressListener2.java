/*
 * A callback interface: onError gets a code and a message, and onProgress gets the running byte
 * count and a percentage.
 */
package app.tls;

/**
 * What a caller implements to hear of a running component's progress and errors (ArchiveCoder,
 * CipherStreamProcessor).
 */
public interface ProgressListener2 {

	void onError(int code, String message);

	/** Bytes processed so far, and the percentage of the total or -1 where it is unknown. */
	void onProgress(long processed, int percent);
}
