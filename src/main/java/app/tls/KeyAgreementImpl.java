/*
 * Fits JDK key agreement into the Digest interface. update collects the peer's X.509-encoded
 * public key. doFinal decodes that key with a KeyFactory for the own key's algorithm, runs a
 * single-phase agreement and returns the shared secret. The own pair is fixed at construction and
 * reused for every agreement.
 */
package app.tls;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.KeyAgreement;

/**
 * A key agreement over the JDK's KeyAgreement, in the shape of a Digest: the input is the peer's
 * encoded public key, the result the shared secret.
 */
public class KeyAgreementImpl extends Digest {

	public String name;
	public KeyPair keys;
	/** The own public key, encoded (X.509), for the peer. */
	public byte[] publicKey;
	public ByteArrayOutputStream peerKey = new ByteArrayOutputStream();

	/** With no key pair, one is generated ("ecdh" keys are EC keys). */
	public KeyAgreementImpl(String name, KeyPair keys) {
		this.name = name;
		try {
			// name is used directly as the generator algorithm, except "ecdh", which maps to EC.
			// initialize is never called, so the provider's defaults apply.
			this.keys = keys != null ? keys : KeyPairGenerator.getInstance(name.equals("ecdh") ? "EC" : name).generateKeyPair();
		}
		catch (Exception e) {
			throw new IllegalInput(TlsException.describe(e));
		}
		publicKey = this.keys.getPublic().getEncoded();
	}

	@Override
	public void reset() {
		peerKey.reset();
	}

	@Override
	public void update(byte[] buffer, int offset, int length) {
		peerKey.write(buffer, offset, length);
	}

	@Override
	public byte[] doFinal() {
		try {
			// name must also be a KeyAgreement algorithm the provider knows; failures become
			// IllegalInput.
			KeyAgreement agreement = KeyAgreement.getInstance(name);
			agreement.init(keys.getPrivate());
			KeyFactory factory = KeyFactory.getInstance(keys.getPublic().getAlgorithm());
			agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(peerKey.toByteArray())), true);
			digest = agreement.generateSecret();
		}
		catch (Exception e) {
			throw new IllegalInput(TlsException.describe(e));
		}
		// Clearing the buffer lets the next agreement start without a reset call; the secret stays
		// in digest.
		reset();
		return digest;
	}
}
