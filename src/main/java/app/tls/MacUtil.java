package app.tls;

public final class MacUtil {

	/**
	 * Ends an HMAC: the inner hash in {@code inner} is finished and hashed under the outer pad into
	 * {@code state.tag}; {@code inner} is then keyed again for a next message.
	 */
	public static void process(Digest inner, MacState state) {
		// MD5, SHA-1 and SHA-224/256 work on 64-byte blocks, SHA-384/512 on 128-byte ones
		int blockLen = inner.digestBits > 256 ? 128 : 64;
		byte[] innerHash = inner.doFinal();
		inner.update(pad(state.key, blockLen, 0x5c), 0, blockLen);
		state.tag = inner.finish(innerHash, 0, innerHash.length);
		inner.update(pad(state.key, blockLen, 0x36), 0, blockLen);
	}

	/** The key, zero-padded to {@code blockLen} bytes, each XORed with {@code pad}. */
	public static byte[] pad(byte[] key, int blockLen, int pad) {
		byte[] block = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			block[i] = (byte) ((i < key.length ? key[i] : 0) ^ pad);
		}
		return block;
	}
}
