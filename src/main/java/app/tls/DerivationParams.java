package app.tls;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** The PKCS#12 key derivation (RFC 7292 appendix B) over the named digest. */
public class DerivationParams {

	public byte[] salt = new byte[0];
	public String digestName;
	public String password;

	public byte[] deriveKey(int iterations, int length) throws NoSuchAlgorithmException { return deriveBlock(iterations, diversifier(1), length); }

	public byte[] deriveIv(int iterations, int length) throws NoSuchAlgorithmException { return deriveBlock(iterations, diversifier(2), length); }

	/** The ID byte repeated over the digest's block (64 bytes, 128 for digests longer than 32). */
	private byte[] diversifier(int id) throws NoSuchAlgorithmException {
		byte[] d = new byte[MessageDigest.getInstance(digestName).getDigestLength() > 32 ? 128 : 64];
		Arrays.fill(d, (byte) id);
		return d;
	}

	/** {@code length} bytes derived with the diversifier D, whose length is the digest's block size. */
	public byte[] deriveBlock(int iterations, byte[] diversifier, int length) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(digestName);
		int v = diversifier.length;
		byte[] pass = password == null || password.isEmpty() ? new byte[0] : (password + "\0").getBytes(StandardCharsets.UTF_16BE);
		byte[] i = ByteUtil.concat(fill(salt, v), fill(pass, v));
		byte[] out = new byte[length];
		for (int off = 0; off < length; off += md.getDigestLength()) {
			md.update(diversifier);
			byte[] a = md.digest(i);
			for (int r = 1; r < iterations; r++)
				a = md.digest(a);
			System.arraycopy(a, 0, out, off, Math.min(a.length, length - off));
			BigInteger b = new BigInteger(1, fill(a, v), 0, v).add(BigInteger.ONE);
			for (int j = 0; j < i.length; j += v) {
				byte[] sum = new BigInteger(1, i, j, v).add(b).toByteArray();
				int n = Math.min(v, sum.length);
				Arrays.fill(i, j, j + v - n, (byte) 0);
				System.arraycopy(sum, sum.length - n, i, j + v - n, n);
			}
		}
		return out;
	}

	/** The data repeated to fill a whole number of v-byte blocks (none where it is empty). */
	private static byte[] fill(byte[] data, int v) {
		byte[] out = new byte[data.length == 0 ? 0 : (data.length + v - 1) / v * v];
		for (int k = 0; k < out.length; k++)
			out[k] = data[k % data.length];
		return out;
	}
}
