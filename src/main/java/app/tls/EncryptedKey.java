/*
 * Decrypts a password-protected PKCS#8 key with the JDK. The algorithm named inside the encrypted
 * structure selects both the cipher and the password-based key factory, and the result is left in
 * keySpec.
 */
package app.tls;

import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** A password-encrypted private key (PKCS#8 EncryptedPrivateKeyInfo), decrypted by the JDK. */
public class EncryptedKey {

	/** The decrypted PrivateKeyInfo. */
	public PKCS8EncodedKeySpec keySpec;

	/** Throws TlsException 271 where the bytes are not such a key or the password does not open it. */
	public void load(byte[] data, String password) {
		try {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(data);
			Cipher cipher = Cipher.getInstance(info.getAlgName());
			// The salt and iteration count come from the structure's own parameters. A null
			// password throws NullPointerException, which also ends up as TlsException 271.
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec(password.toCharArray())), info.getAlgParameters());
			keySpec = info.getKeySpec(cipher);
		}
		catch (Exception e) {
			throw new TlsException(e, 271, TlsException.describe(e));
		}
	}
}
