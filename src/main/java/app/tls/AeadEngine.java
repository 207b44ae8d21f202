package app.tls;

/** The started transform of an {@link AeadCipher}: the last call checks or yields the tag. */
public interface AeadEngine extends BlockCipher {

	/** The tag that decryption expects. */
	void setExpectedTag(byte[] expected);

	/** The tag of a finished encryption. */
	byte[] getTag();
}
