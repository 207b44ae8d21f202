/*
 * Declares a factory that builds digests, signers, ciphers, key agreements, key generators and
 * random sources from algorithm names, and names the registry itself. The static lists record the
 * names each kind accepts. They are built with List.of, so they are immutable and cannot gain
 * names at run time.
 */
package app.tls;

import java.util.List;

/**
 * Creates algorithm implementations by name. The lists hold the names each kind accepts, in the
 * case its check uses: lower case for digests, ciphers, agreements and MACs, as given for signers.
 */
public abstract class AlgorithmRegistry {

	/**
	 * Includes the truncated SHA-512 variants and the SHA-3 family, spelled with the hyphens and
	 * slash of their standard names.
	 */
	public static final List<String> digestNames = List.of("md5", "sha-1", "sha-224", "sha-256", "sha-384", "sha-512", "sha-512/224", "sha-512/256", "sha3-224", "sha3-256", "sha3-384", "sha3-512");

	/**
	 * Mixed case, unlike the other lists; the Ed25519 and Ed448 entries carry no digest in their
	 * names.
	 */
	public static final List<String> signerNames = List.of("SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "RSASSA-PSS",
			"SHA1withDSA", "SHA224withDSA", "SHA256withDSA",
			"SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA", "Ed25519", "Ed448");

	/** Stream ciphers; the block ciphers are the two names that bypass this list. */
	public static final List<String> cipherNames = List.of("rc4", "arcfour");

	public static final List<String> agreementNames = List.of("ecdh", "dh", "x25519", "x448");

	public static final List<String> macNames = List.of("hmacmd5", "hmacsha1", "hmacsha224", "hmacsha256", "hmacsha384", "hmacsha512");

	public abstract DigestBase createDigest(String algorithm) throws CryptoException;

	public abstract SignerBase createSigner(String algorithm);

	public abstract CipherBase createCipher(String algorithm) throws CryptoException;

	public abstract Digest createAgreement(String algorithm);

	public abstract Digest createKeyGenerator(String algorithm);

	public abstract CompressionEncoder createRandom(String algorithm);

	public abstract String getName();
}
