/*
 * Builds digest, signer, cipher, key-agreement and random implementations from an algorithm name.
 * Each name is checked against an inherited name set, and a few aliases are mapped to the name the
 * implementation receives. An unknown name ends in a CryptoException. Methods whose signatures
 * declare no checked exception rethrow it through sneakyThrow.
 */
package app.tls;

/**
 * Default {@link AlgorithmRegistry} that creates the algorithm implementations by name.
 */
public class AlgorithmFactory extends AlgorithmRegistry {

	@Override
	public DigestBase createDigest(String algorithm) throws CryptoException {
		// Lower-casing makes the lookup case-insensitive, and one alias is swapped before it, so
		// only the replacement has to be in digestNames.
		String name = algorithm.toLowerCase();
		if (name.equals(AlgorithmNames2.reveal(2434, 3, 88))) {
			name = AlgorithmNames2.reveal(2437, 7, 52);
		}
		if (!digestNames.contains(name)) {
			throw new CryptoException(TextBuilder.build(2487, 16, 56, TextBuilder.build(2444, 43, 101, new StringBuilder(), algorithm)));
		}
		return new DigestImpl(name);
	}

	@Override
	public SignerBase createSigner(String algorithm) {
		try {
			// The name is not lower-cased here, so the match is case-sensitive; two literal names
			// are accepted besides signerNames.
			if (!signerNames.contains(algorithm) && !algorithm.equals(AlgorithmNames2.reveal(2211, 4, 89)) && !algorithm.equals(AlgorithmNames2.reveal(2215, 5, 71))) {
				throw new CryptoException(TextBuilder.build(2260, 16, 64, TextBuilder.build(2220, 40, 46, new StringBuilder(), algorithm)));
			}
			return new EncodeCoder(algorithm);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public CipherBase createCipher(String algorithm) throws CryptoException {
		boolean isBlock = false;
		String name = algorithm.toLowerCase();
		// These two names count as block ciphers and reach BlockCipherAdapter without any
		// cipherNames check; every other name must be listed and yields a StreamCipherAdapter.
		if (name.equals(AlgorithmNames2.reveal(2503, 7, 38)) || name.equals(AlgorithmNames2.reveal(2510, 6, 91))) {
			isBlock = true;
		}
		if (isBlock == false) {
			if (!cipherNames.contains(name)) {
				throw new CryptoException(TextBuilder.build(2555, 16, 60, TextBuilder.build(2516, 39, 121, new StringBuilder(), algorithm)));
			}
			return new StreamCipherAdapter(name, null);
		}

		return new BlockCipherAdapter(name, null);
	}

	@Override
	public Digest createAgreement(String algorithm) {
		try {
			String name = algorithm.toLowerCase();
			// The set is checked before the alias mapping below, so an alias passes only if it is
			// itself in agreementNames; four aliases are then replaced.
			if (!agreementNames.contains(name)) {
				throw new CryptoException(TextBuilder.build(2362, 16, 10, TextBuilder.build(2328, 34, 98, new StringBuilder(), algorithm)));
			}
			if (AlgorithmNames2.reveal(2276, 6, 28).equals(name)) {
				name = AlgorithmNames2.reveal(2282, 7, 25);
			}
			else if (AlgorithmNames2.reveal(2289, 6, 81).equals(name)) {
				name = AlgorithmNames2.reveal(2295, 7, 93);
			}
			else if (AlgorithmNames2.reveal(2302, 6, 43).equals(name)) {
				name = AlgorithmNames2.reveal(2308, 7, 24);
			}
			else if (AlgorithmNames2.reveal(2315, 6, 117).equals(name)) {
				name = AlgorithmNames2.reveal(2321, 7, 32);
			}
			return new KeyAgreementImpl(name, null);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public Digest createKeyGenerator(String algorithm) {
		return createAgreement(algorithm);
	}

	@Override
	public CompressionEncoder createRandom(String algorithm) {
		try {
			String name = algorithm.toLowerCase();
			if (!macNames.contains(name)) {
				throw new CryptoException(TextBuilder.build(2418, 16, 96, TextBuilder.build(2378, 40, 42, new StringBuilder(), algorithm)));
			}
			return new RandomImpl(name);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static final String NAME = AlgorithmNames2.reveal(2170, 41, 41);

	/**
	 * Throws any Throwable, checked ones included, without declaring it; the cast is erased, and
	 * the RuntimeException return type only lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
