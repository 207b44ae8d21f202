package app.tls;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * One side of a (EC)DH key exchange: its own key pair, the peer's public value and the shared
 * secret. This class does finite-field DH (the RFC 7919 groups or explicit parameters);
 * {@link EcdheKeyExchange} does the elliptic curves.
 */
public class KeyExchange {

	static final int[] FFDHE_BITS = { 2048, 3072, 4096, 6144, 8192 };
	static final long[] FFDHE_X = { 560316, 2625351, 5736041, 15705020, 10965728 };

	public int group;
	public int keySize;
	public BigInteger prime;
	public BigInteger generator;
	public BigInteger publicKey;
	public KeyPair keyPair;
	public byte[] peerValue;
	public byte[] sharedSecret;

	public static KeyExchange createEcdhe() { return new EcdheKeyExchange(); }

	public static KeyExchange createEcdh() { return createEcdhe(); }

	public static KeyExchange createDh() { return new KeyExchange(); }

	public static KeyExchange createRsa() { return createDh(); }

	public static KeyExchange create() { return createDh(); }

	static final BigInteger[] FFDHE_PRIMES = new BigInteger[FFDHE_BITS.length];

	/** The prime of an RFC 7919 group: 2^b - 2^(b-64) + ([2^(b-130) e] + X) * 2^64 - 1, computed once. */
	static synchronized BigInteger ffdhePrime(int group) {
		if(FFDHE_PRIMES[group - 256] != null) {
			return FFDHE_PRIMES[group - 256];
		}
		int b = FFDHE_BITS[group - 256];
		BigInteger term = BigInteger.ONE.shiftLeft(b - 130 + 64), e = BigInteger.ZERO;
		for(int k = 1; term.signum() > 0; k++) {
			e = e.add(term);
			term = term.divide(BigInteger.valueOf(k));
		}
		e = e.shiftRight(64).add(BigInteger.valueOf(FFDHE_X[group - 256]));
		return FFDHE_PRIMES[group - 256] = BigInteger.ONE.shiftLeft(b).subtract(BigInteger.ONE.shiftLeft(b - 64)).add(e.shiftLeft(64)).subtract(BigInteger.ONE);
	}

	/** Takes a named group and makes this side's key pair. */
	public void init(boolean unused, int group, boolean generate) {
		this.group = group;
		prime = ffdhePrime(group);
		generator = BigInteger.TWO;
		keySize = prime.bitLength();
		if(generate) {
			prepare();
		}
	}

	/** Takes the group of the server's parameters and makes this side's key pair. */
	public void init(int group, int bits, boolean unused) {
		init(false, group, true);
	}

	/** Makes this side's key pair for the parameters set, unless it has one. */
	public void prepare() {
		if(keyPair != null) {
			return;
		}
		try {
			KeyPairGenerator generatorOfKeys = KeyPairGenerator.getInstance("DH");
			generatorOfKeys.initialize(new DHParameterSpec(prime, generator));
			keyPair = generatorOfKeys.generateKeyPair();
			publicKey = ((DHPublicKey) keyPair.getPublic()).getY();
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	/** This side's public value, as long as the prime. */
	public byte[] getPublicValue() {
		prepare();
		return CertificateInfo.padCoordinate(publicKey.toByteArray(), (keySize + 7) / 8);
	}

	public byte[] getEncoded() { return getPublicValue(); }

	public byte[] getKeyBytes() { return getPublicValue(); }

	public byte[] getModulus() {
		return prime.toByteArray();
	}

	public void setPeerPublicKey(byte[] value) {
		peerValue = value;
	}

	public void receivePeerKey(byte[] value) { setPeerPublicKey(value); }

	public void setSecret(byte[] value) { setPeerPublicKey(value); }

	public void computeSharedSecret() {
		prepare();
		try {
			KeyAgreement agreement = KeyAgreement.getInstance(agreementName());
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(peerKey(), true);
			sharedSecret = agreement.generateSecret();
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	public byte[] getSharedSecret() {
		return sharedSecret;
	}

	public byte[] getSecret() {
		computeSharedSecret();
		return sharedSecret;
	}

	String agreementName() {
		return "DH";
	}

	PublicKey peerKey() throws Exception {
		return KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(1, peerValue), prime, generator));
	}
}
