/*
 * Declares a started cipher transform. As AeadCipher's engine uses it, processBlocks streams data
 * into a caller's array and processBytes finishes the operation.
 */
package app.tls;

/** A started encryption or decryption transform (CipherStreamProcessor's KeyStream). */
public interface BlockCipher {

	int processBlocks(byte[] in, int inOffset, int length, byte[] out, int outOffset);

	byte[] processBytes(byte[] in, int inOffset, int length);

	boolean supportsPartialBlocks();
}
