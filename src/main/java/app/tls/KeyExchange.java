/*
 * Implements finite-field Diffie-Hellman for one side of a handshake. init picks an RFC 7919 group
 * by its TLS code and fixes the generator at 2. prepare makes the key pair once, getPublicValue
 * gives the public value padded to the prime's length, and computeSharedSecret combines the
 * private key with the peer bytes that setPeerPublicKey stored. A subclass can change the
 * agreement by overriding agreementName and peerKey. The group must be set before prepare, and the
 * peer value must be set before the secret is computed.
 */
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
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;

/**
 * One side of a (EC)DH key exchange: its own key pair, the peer's public value and the shared
 * secret. This class does finite-field DH (the RFC 7919 groups or explicit parameters);
 * {@link EcdheKeyExchange} does the elliptic curves.
 */
public class KeyExchange {

	/** The RFC 7919 groups, named groups 256 to 260. */
	static final DHParameters[] FFDHE = { DHStandardGroups.rfc7919_ffdhe2048, DHStandardGroups.rfc7919_ffdhe3072,
		DHStandardGroups.rfc7919_ffdhe4096, DHStandardGroups.rfc7919_ffdhe6144, DHStandardGroups.rfc7919_ffdhe8192 };

	/**
	 * The TLS named-group code, 256 to 260, that init was given.
	 */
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

	/** Takes a named group and makes this side's key pair. */
	public void init(boolean unused, int group, boolean generate) {
		this.group = group;
		// Group codes 256 to 260 index FFDHE 0 to 4, so 257 gives ffdhe3072; any other code throws
		// ArrayIndexOutOfBoundsException.
		prime = FFDHE[group - 256].getP();
		// Every RFC 7919 group uses generator 2, so the generator is set here rather than read
		// from the parameters.
		generator = BigInteger.TWO;
		// The key size in bits, such as 2048 for ffdhe2048, which getPublicValue turns into (2048
		// + 7) / 8 = 256 bytes.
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
		// A key pair made earlier is kept, so getPublicValue and computeSharedSecret share one
		// private key however often they call this.
		if(keyPair != null) {
			return;
		}
		try {
			KeyPairGenerator generatorOfKeys = KeyPairGenerator.getInstance("DH");
			generatorOfKeys.initialize(new DHParameterSpec(prime, generator));
			keyPair = generatorOfKeys.generateKeyPair();
			// Y, the public value, is kept as a number for getPublicValue.
			publicKey = ((DHPublicKey) keyPair.getPublic()).getY();
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	/** This side's public value, as long as the prime. */
	public byte[] getPublicValue() {
		prepare();
		// toByteArray gives a minimal two's-complement form, which can be shorter than the prime
		// or carry an extra zero byte; padCoordinate is given the prime's byte length to bring it
		// to that size.
		return CertificateInfo.padCoordinate(publicKey.toByteArray(), (keySize + 7) / 8);
	}

	public byte[] getEncoded() { return getPublicValue(); }

	public byte[] getKeyBytes() { return getPublicValue(); }

	public byte[] getModulus() {
		// The bytes are two's complement, so a leading zero byte appears whenever the prime's top
		// bit is set.
		return prime.toByteArray();
	}

	public void setPeerPublicKey(byte[] value) {
		// The bytes are only stored here; peerKey parses them when computeSharedSecret runs.
		peerValue = value;
	}

	public void receivePeerKey(byte[] value) { setPeerPublicKey(value); }

	public void setSecret(byte[] value) { setPeerPublicKey(value); }

	public void computeSharedSecret() {
		// Makes this side's key pair if none exists yet, so the secret can be computed without an
		// earlier getPublicValue call.
		prepare();
		try {
			KeyAgreement agreement = KeyAgreement.getInstance(agreementName());
			agreement.init(keyPair.getPrivate());
			// With true, doPhase ends a two-party agreement after this single peer key.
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
		// The secret is computed again on each call, while getSharedSecret returns the last
		// result, or null before any computation.
		computeSharedSecret();
		return sharedSecret;
	}

	/**
	 * A subclass can override this together with peerKey to use another agreement algorithm.
	 */
	String agreementName() {
		return "DH";
	}

	PublicKey peerKey() throws Exception {
		// The peer bytes are read as an unsigned big-endian number (sign flag 1), so a first byte
		// of 0x80 or more does not make the value negative.
		return KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(1, peerValue), prime, generator));
	}
}
