/*
 * Derives key material from a password in two ways. derive runs a JDK SecretKeyFactory PBKDF2 over
 * the password and salt. The byte-array process runs Argon2 with the fields mode, iterations,
 * memoryKib, lanes and salt, which must be set first.
 */
package app.tls;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/** A password-based key (and IV) derivation. */
public class CipherParams {

	public byte[] salt = new byte[0];
	public String password = "";
	/** The JDK name of the derivation. */
	public String digest;

	/**
	 * Fills {@code key}, then {@code iv} (when given) with the bytes derived from the password and
	 * salt in {@code iterations} rounds.
	 */
	public void derive(int iterations, byte[] key, byte[] iv, boolean flag) throws CryptoException {
		int ivLength = iv == null ? 0 : iv.length;
		try {
			// The requested length covers key and IV together: a 32-byte key and a 16-byte IV ask
			// for 384 bits, split 32 then 16.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, (key.length + ivLength) * 8);
			byte[] out = SecretKeyFactory.getInstance(digest).generateSecret(spec).getEncoded();
			System.arraycopy(out, 0, key, 0, key.length);
			if (ivLength > 0) {
				System.arraycopy(out, key.length, iv, 0, ivLength);
			}
		} catch (Exception e) {
			throw new CryptoException(TlsException.describe(e));
		}
	}

	public void process(int iterations, byte[] key, byte[] iv, boolean flag) throws CryptoException { derive(iterations, key, iv, flag); }

	public void init(int iterations, byte[] key, byte[] iv, boolean flag) throws CryptoException { derive(iterations, key, iv, flag); }

	/** The Argon2 settings of a key file: type (0 d, 1 i, 2 id), passes, memory in KiB, lanes. */
	public int mode = 2;
	public int iterations;
	public int memoryKib;
	public int lanes;

	/** Argon2 (bcprov) of the password bytes: 80 bytes, a key file's cipher key, IV and MAC key. */
	public byte[] process(byte[] password, int offset, int length) {
		Argon2BytesGenerator generator = new Argon2BytesGenerator();
		// Argon2 version 0x13 is fixed, and mode picks the type by the codes documented on the
		// field.
		generator.init(new Argon2Parameters.Builder(mode).withVersion(Argon2Parameters.ARGON2_VERSION_13).withIterations(iterations)
			.withMemoryAsKB(memoryKib).withParallelism(lanes).withSalt(salt).build());
		byte[] out = new byte[80];
		generator.generateBytes(ByteUtil.copyOfRange(password, offset, length), out);
		return out;
	}
}
