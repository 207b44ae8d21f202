/*
 * Combines two digests over the same input into one result: a SHA-1 digest first, then a second
 * digest picked by a name upper-cased in reset. The digest length is the sum of both bit lengths.
 * update feeds each range to both digests in order, and doFinal finishes both and concatenates
 * their outputs.
 */
package app.tls;

/**
 * Concatenates the output of two digests: a fixed first one and a second one
 * chosen by name.
 */
public class CascadeCipher extends Digest {

	public Digest firstDigest;
	public Digest secondDigest;

	/**
	 * reset must run first because digestBits is read from both digests, which reset creates.
	 */
	public CascadeCipher() {
		reset();
		digestBits = firstDigest.digestBits + secondDigest.digestBits;
		return;
	}

	@Override
	public void reset() {
		try {
			firstDigest = new Sha1Digest();
			// An empty name or one matching none of the alias pairs below falls through to the
			// CryptoException, rethrown unchecked.
			String hashName = HeaderUtil.decode("", 4, 4, 110);

			if (!ByteUtil.isNullOrEmpty(hashName)) {
				hashName = hashName.toUpperCase();
				if (hashName.equals(AlgorithmNames2.revealAlt(35, 4, 2))) {
					secondDigest = new NullDigest();
					return;
				}
				if (hashName.equals(AlgorithmNames2.revealAlt(39, 3, 123))) {
					secondDigest = new Sha1Digest();
					return;
				}
				if (hashName.equals(AlgorithmNames2.revealAlt(42, 7, 109)) || hashName.equals(AlgorithmNames2.revealAlt(49, 6, 6))) {
					secondDigest = new Sha2Digest();
					return;
				}
				if (hashName.equals(AlgorithmNames2.revealAlt(55, 7, 127)) || hashName.equals(Digest.MD5_NAME)) {
					secondDigest = new Md5Digest();
					return;
				}
				if (hashName.equals(AlgorithmNames2.revealAlt(62, 7, 117)) || hashName.equals(Digest.SHA3_NAME)) {
					secondDigest = new Sha3Digest();
					return;
				}
			}
			throw new CryptoException(AlgorithmNames2.revealAlt(69, 15, 32) + hashName +
					AlgorithmNames2.revealAlt(84, 18, 2));
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void update(byte[] buffer, int offset, int length) {

		// A null buffer is refused before either digest is touched, so neither one sees partial
		// input.
		if (buffer == null) {
			throw new IllegalInput(HeaderUtil.decode("", 0, 4, 24));
		}

		firstDigest.update(buffer, offset, length);
		System.arraycopy(buffer, offset, buffer, offset, length);
		secondDigest.update(buffer, offset, length);
		System.arraycopy(buffer, offset, buffer, offset, length);
		return;
	}

	@Override
	public byte[] doFinal() {

		byte[] temp = new byte[0];
		firstDigest.finish(temp, 0, 0);
		secondDigest.finish(temp, 0, 0);

		byte[] firstResult = CipherFactory.extract(firstDigest);
		byte[] secondResult = secondDigest.digest;
		// Sized from digestBits; for two 160-bit digests that is 320 / 8 = 40 bytes, with bytes
		// 0-19 from firstDigest and 20-39 from secondDigest.
		digest = new byte[digestBits / 8];

		System.arraycopy(firstResult, 0, digest, 0, firstResult.length);
		System.arraycopy(secondResult, 0, digest, firstResult.length, secondResult.length);

		return digest;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
