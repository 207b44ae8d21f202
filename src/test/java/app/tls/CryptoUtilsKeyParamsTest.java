package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** J20: key parameters that CryptoUtils gives other components, and the JDK key bridges. */
class CryptoUtilsKeyParamsTest {

	static KeyPair generate(String algorithm, Object parameter) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		if (parameter instanceof Integer)
			generator.initialize((Integer) parameter);
		else if (parameter != null)
			generator.initialize((ECGenParameterSpec) parameter);
		return generator.generateKeyPair();
	}

	/** A chain holding the pair, as PEM PUBLIC KEY and PRIVATE KEY blocks. */
	static CertificateChain chain(KeyPair pair) {
		Base64.Encoder encoder = Base64.getMimeEncoder();
		String text = "-----BEGIN PUBLIC KEY-----\n" + encoder.encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n"
				+ "-----BEGIN PRIVATE KEY-----\n" + encoder.encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		return new CertificateChain(7, text, "", "*");
	}

	static BigInteger number(byte[] bytes) {
		return new BigInteger(1, bytes);
	}

	@Test
	void toEcKeyParamsGivesTheCurveCodeAndTheKeysNumbers() throws Exception {
		KeyPair pair = generate("EC", new ECGenParameterSpec("secp256r1"));
		CertificateInfo info = (CertificateInfo) CryptoUtils.toEcKeyParams(chain(pair));
		assertEquals(0, info.curveId);
		assertEquals(32, info.privateKey.length);
		assertEquals(((ECPrivateKey) pair.getPrivate()).getS(), number(info.privateKey));
		assertEquals(((ECPublicKey) pair.getPublic()).getW().getAffineX(), number(info.publicX));
		assertEquals(((ECPublicKey) pair.getPublic()).getW().getAffineY(), number(info.publicY));
		assertEquals(32, info.publicY.length);
		KeyPair p384 = generate("EC", new ECGenParameterSpec("secp384r1"));
		assertEquals(1, ((CertificateInfo) CryptoUtils.toEcKeyParams(chain(p384))).curveId);
		// a key of another kind is not an EC key
		assertThrows(ClassCastException.class, () -> CryptoUtils.toEcKeyParams(chain(generate("Ed25519", null))));
	}

	@Test
	void toCertificateInfoGivesAnEd25519KeysCodeAndRawBytes() throws Exception {
		KeyPair pair = generate("Ed25519", null);
		CertificateInfo info = (CertificateInfo) CryptoUtils.toCertificateInfo(chain(pair));
		assertEquals(3, info.curveId);
		byte[] encoded = pair.getPublic().getEncoded();
		assertArrayEquals(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length), info.publicKey);
		assertArrayEquals(((EdECPrivateKey) pair.getPrivate()).getBytes().get(), info.privateKey);
		assertEquals(4, ((CertificateInfo) CryptoUtils.toCertificateInfo(chain(generate("Ed448", null)))).curveId);
		// a private key alone: the curve comes from it
		info = (CertificateInfo) CryptoUtils.toCertificateInfo(new CertificateChain(7, "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n", "", "*"));
		assertEquals(3, info.curveId);
		assertArrayEquals(((EdECPrivateKey) pair.getPrivate()).getBytes().get(), info.privateKey);
	}

	@Test
	void rsaKeyCrossesBothBridgesWithEveryNumber() throws Exception {
		KeyPair pair = generate("RSA", 2048);
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) pair.getPrivate();
		EncryptedContent rsa = (EncryptedContent) CryptoUtils.extractRsaKey(chain(pair), false);
		assertEquals(crt.getModulus(), number(rsa.modulus));
		assertEquals(crt.getPrimeExponentQ(), number(rsa.exponent2));
		assertEquals(crt.getCrtCoefficient(), number(rsa.coefficient));
		assertNull(((EncryptedContent) CryptoUtils.extractRsaKey(chain(pair), true)).privateExponent);

		KeyDescriptor key = new KeyDescriptor();
		key.type = 1;
		key.rsa = rsa;
		// the RSA key factory is named by a hidden string: the lookup fails in the code's own error
		assertEquals(280, assertThrows(TlsException.class, () -> CryptoUtils.loadKeyPair(key, null)).code);
		RsaParams params = new RsaParams();
		params.modulus = crt.getModulus();
		params.publicExponent = crt.getPublicExponent();
		params.privateExponent = crt.getPrivateExponent();
		params.prime1 = crt.getPrimeP();
		params.prime2 = crt.getPrimeQ();
		params.exponent1 = crt.getPrimeExponentP();
		params.exponent2 = crt.getPrimeExponentQ();
		params.coefficient = crt.getCrtCoefficient();
		KeyDescriptor back = new KeyDescriptor();
		CryptoUtils.fillFromKeySpec(back, params);
		assertEquals(1, back.type);
		byte[][] in = { rsa.modulus, rsa.publicExponent, rsa.privateExponent, rsa.prime1, rsa.prime2, rsa.exponent1, rsa.exponent2, rsa.coefficient };
		byte[][] out = { back.rsa.modulus, back.rsa.publicExponent, back.rsa.privateExponent, back.rsa.prime1, back.rsa.prime2, back.rsa.exponent1, back.rsa.exponent2, back.rsa.coefficient };
		for (int i = 0; i < in.length; i++)
			assertEquals(number(in[i]), number(out[i]), "number " + i);
	}

	@Test
	void dsaKeyCrossesBothBridges() throws Exception {
		KeyPair pair = generate("DSA", 2048);
		SignedContent dsa = (SignedContent) CryptoUtils.extractDsaKey(chain(pair));
		assertEquals(((DSAPublicKey) pair.getPublic()).getY(), number(dsa.y));
		assertEquals(((DSAPrivateKey) pair.getPrivate()).getX(), number(dsa.x));
		assertEquals(((DSAPublicKey) pair.getPublic()).getParams().getQ(), number(dsa.q));

		KeyDescriptor key = new KeyDescriptor();
		key.type = 2;
		key.dsa.p = dsa.p;
		key.dsa.q = dsa.q;
		key.dsa.g = dsa.g;
		key.dsa.x = dsa.x;
		// the DSA key factory is named by a hidden string, after y is derived from x
		assertEquals(280, assertThrows(TlsException.class, () -> CryptoUtils.loadKeyPair(key, null)).code);
		DsaParams params = new DsaParams();
		params.p = number(dsa.p);
		params.q = number(dsa.q);
		params.g = number(dsa.g);
		params.publicValue = ((DSAPublicKey) pair.getPublic()).getY();
		params.privateValue = ((DSAPrivateKey) pair.getPrivate()).getX();
		KeyDescriptor back = new KeyDescriptor();
		CryptoUtils.fillFromKeySpec(back, params);
		assertEquals(number(dsa.y), number(back.dsa.y));
		assertEquals(number(dsa.x), number(back.dsa.x));
		assertEquals(number(dsa.g), number(back.dsa.g));

	}

	@Test
	void ecAndOidOnlyKeysCrossBothBridges() throws Exception {
		KeyPair pair = generate("EC", new ECGenParameterSpec("secp256r1"));
		CertificateInfo info = (CertificateInfo) CryptoUtils.toEcKeyParams(chain(pair));
		KeyDescriptor key = new KeyDescriptor();
		key.type = 3;
		key.ecKey = info;
		EcParams params = (EcParams) CryptoUtils.loadKeyPair(key, null);
		assertEquals(((ECPublicKey) pair.getPublic()).getW(), ((ECPublicKey) params.publicKey).getW());
		KeyDescriptor back = new KeyDescriptor();
		CryptoUtils.fillFromKeySpec(back, params);
		assertEquals(3, back.type);
		assertArrayEquals(info.privateKey, back.ecKey.privateKey);
		assertArrayEquals(info.publicX, back.ecKey.publicX);
		// a private value alone still names its curve
		key.ecKey.publicX = null;
		assertEquals(((ECPrivateKey) pair.getPrivate()).getS(), ((ECPrivateKey) CryptoUtils.loadKeyPair(key, null).privateKey).getS());

		KeyPair ed = generate("Ed25519", null);
		key = new KeyDescriptor();
		key.type = 4;
		key.certInfo = (CertificateInfo) CryptoUtils.toCertificateInfo(chain(ed));
		KeyWrapper wrapper = (KeyWrapper) CryptoUtils.loadKeyPair(key, null);
		assertEquals(ed.getPublic(), wrapper.publicKey);
		back = new KeyDescriptor();
		CryptoUtils.fillFromKeySpec(back, wrapper);
		assertEquals(4, back.type);
		assertEquals(3, back.certInfo.curveId);
		assertArrayEquals(key.certInfo.privateKey, back.certInfo.privateKey);
	}
}
