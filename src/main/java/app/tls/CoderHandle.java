/*
 * Wraps a signature implementation and keeps the algorithm, prehash, encrypt and strict settings
 * beside it. When impl is a NativeCoder, the handle forwards reset, key loading, export and
 * verification to it, and copies type and prehash into it. Otherwise impl is cast to SignerBase,
 * which receives only a public key built by a temporary NativeCoder.
 */
package app.tls;

import java.security.GeneralSecurityException;

/**
 * The signature implementation that ArchiveCoder drives, a {@link NativeCoder} or in provider
 * mode an EncodeCoder, with its settings.
 */
public class CoderHandle {

	public Object impl;
	public int algorithm;
	public boolean encrypt;
	public boolean prehash;
	public boolean strict;

	public CoderHandle(Object impl) {
		this.impl = impl;
	}

	/** Drops the key. */
	public void reset() {
		if (impl instanceof NativeCoder) {
			((NativeCoder) impl).reset();
		}
	}

	public void setStrict(boolean value) {
		strict = value;
	}

	public void setEncrypt(boolean value) {
		encrypt = value;
	}

	/** The key type; the native coder's follows the key it imported. */
	public int getAlgorithm() {
		// Reading the native coder's type means a key import that changed it shows here, while
		// algorithm keeps the last value set.
		return impl instanceof NativeCoder ? ((NativeCoder) impl).type : algorithm;
	}

	public void setAlgorithm(int value) {
		algorithm = value;
		if (impl instanceof NativeCoder) {
			((NativeCoder) impl).type = value;
		}
	}

	public boolean isPrehash() {
		return prehash;
	}

	public void setPrehash(boolean value) {
		prehash = value;
	}

	/** Hands the settings on to the implementation before it is used. */
	public void prepare() {
		if (impl instanceof NativeCoder) {
			((NativeCoder) impl).prehash = prehash;
		}
	}

	/** Takes the key; the provider's signer gets it as the JDK's public key. */
	public void load(CertificateInfo info) throws CryptoException {
		// Copies prehash first, so a setPrehash made after construction takes effect for this
		// load.
		prepare();
		if (impl instanceof NativeCoder) {
			((NativeCoder) impl).load(info);
			return;
		}
		// A throwaway NativeCoder parses info under the configured algorithm and turns it into a
		// JDK PublicKey for the signer.
		NativeCoder keys = new NativeCoder();
		keys.type = algorithm;
		keys.load(info);
		try {
			((SignerBase) impl).key = keys.publicKey();
		} catch (GeneralSecurityException e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	public CertificateInfo export(boolean privatePart) {
		return impl instanceof NativeCoder ? ((NativeCoder) impl).export(privatePart) : new CertificateInfo();
	}

	/** Verifies a signature over a hash. */
	public boolean verify(byte[] hash, byte[] signature) throws CryptoException {
		prepare();
		// impl must be a NativeCoder here, because verify is not forwarded to a SignerBase.
		return ((NativeCoder) impl).verify(hash, signature);
	}
}
