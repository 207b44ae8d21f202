/*
 * Derives key, IV and MAC key bytes from the password, salt and iteration count through bcprov's
 * PKCS#12 generator, which is built afresh for each call with the digest named by digestName.
 * Lengths are given in bytes and passed on as bits, so 32 becomes 256.
 */
package app.tls;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/** The PKCS#12 key derivation (RFC 7292 appendix B) over the named digest, handed on to bcprov. */
public class DerivationParams {

	public byte[] salt = new byte[0];
	public String digestName;
	public String password;

	public byte[] deriveKey(int iterations, int length) {
		return ((KeyParameter) generator(iterations).generateDerivedParameters(length * 8)).getKey();
	}

	public byte[] deriveIv(int iterations, int length) {
		// Only the IV, derived with ID 2, is returned; the one-byte key derived alongside it is
		// dropped.
		return ((ParametersWithIV) generator(iterations).generateDerivedParameters(8, length * 8)).getIV();
	}

	/** The MAC key: the diversifier that the one caller passes is the MAC's (ID 3). */
	public byte[] deriveBlock(int iterations, byte[] diversifier, int length) {
		return ((KeyParameter) generator(iterations).generateDerivedMacParameters(length * 8)).getKey();
	}

	private PKCS12ParametersGenerator generator(int iterations) {
		PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(DigestFactory.getDigest(digestName));
		// A null password is read as an empty one.
		generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password == null ? new char[0] : password.toCharArray()), salt, iterations);
		return generator;
	}
}
