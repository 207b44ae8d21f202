/*
 * Runs ephemeral elliptic-curve Diffie-Hellman for TLS named groups. Each group number maps to a
 * JDK curve name, and the group decides whether the XDH or the EC provider path is used. The
 * inherited group must be set first through setCurve or one of its two aliases. The inherited
 * keyPair is then made either at once on request or later by prepare. getPublicValue encodes the
 * own key for the wire, and peerKey decodes the inherited peerValue back into a JDK PublicKey for
 * the agreement that agreementName names.
 */
package app.tls;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;

/** ECDH(E) on the named curves secp256r1/384r1/521r1 and X25519/X448. */
public class EcdheKeyExchange extends KeyExchange {

	public CertificateInfo ecParams;
	public CertificateInfo peerParams;

	/** The curve's name for the JDK: the named groups 23/24/25 and 29/30. */
	static String jdkName(int group) {
		switch(group) {
		case 23: return "secp256r1";
		case 24: return "secp384r1";
		case 25: return "secp521r1";
		case 29: return "X25519";
		case 30: return "X448";
		// Any other group number is rejected here with TlsException 278.
		default: throw new TlsException(278, "unsupported group " + group);
		}
	}

	/** The named group of a curve index (0, 1, 2 = P-256, P-384, P-521). */
	public static int groupFor(int curveIndex) {
		// Example: index 2 gives 25 (secp521r1). No range check is made, so index 3 gives 26,
		// which jdkName rejects.
		return 23 + curveIndex;
	}

	boolean isX() {
		return group == 29 || group == 30;
	}

	public void setCurve(int group, boolean generate) {
		// The group is stored even when no key is generated. Setting a new group leaves any
		// existing keyPair in place, and prepare will not replace it.
		this.group = group;
		if(generate) {
			generate();
		}
	}

	public void initGroup(int group, boolean generate) { setCurve(group, generate); }

	public void setNamedGroup(int group, boolean generate) { setCurve(group, generate); }

	public void generate() {
		try {
			// X25519 and X448 use the XDH generator with a NamedParameterSpec, and the secp curves
			// use EC with an ECGenParameterSpec. Provider errors are wrapped in TlsException.
			KeyPairGenerator generator = KeyPairGenerator.getInstance(isX() ? "XDH" : "EC");
			generator.initialize(isX() ? new NamedParameterSpec(jdkName(group)) : new ECGenParameterSpec(jdkName(group)));
			keyPair = generator.generateKeyPair();
		} catch(Exception e) {
			throw new TlsException(e);
		}
	}

	public void generateKeyPair() { generate(); }

	@Override
	public void prepare() {
		// Generates only once; later calls keep the same pair, so the public value that is sent
		// and the private key that is used stay matched.
		if(keyPair == null) {
			generate();
		}
	}

	/** The public point: uncompressed for the secp curves, little-endian u for X25519/X448. */
	@Override
	public byte[] getPublicValue() {
		prepare();
		if(isX()) {
			// u is fitted to 32 bytes for X25519 or 56 for X448, then reversed, because BigInteger
			// bytes are big-endian while the wire form is little-endian.
			byte[] u = CertificateInfo.padCoordinate(((XECPublicKey) keyPair.getPublic()).getU().toByteArray(), group == 29 ? 32 : 56);
			return reverse(u);
		}
		ECPublicKey key = (ECPublicKey) keyPair.getPublic();
		// The field size is rounded up to whole bytes: 256 bits gives 32, and 521 bits gives
		// (521+7)/8 = 66.
		int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
		// The result is 0x04 followed by X and then Y at that width, for example 1 + 32 + 32 = 65
		// bytes for secp256r1.
		return TlsUtils.concat(new byte[] { 4 }, CertificateInfo.padCoordinate(key.getW().getAffineX().toByteArray(), size),
			CertificateInfo.padCoordinate(key.getW().getAffineY().toByteArray(), size));
	}

	@Override
	String agreementName() {
		return isX() ? "XDH" : "ECDH";
	}

	@Override
	PublicKey peerKey() throws Exception {
		if(isX()) {
			// The peer's little-endian u is reversed and read as an unsigned big-endian number.
			return KeyFactory.getInstance("XDH").generatePublic(
				new XECPublicKeySpec(new NamedParameterSpec(jdkName(group)), new BigInteger(1, reverse(peerValue))));
		}
		// The full curve parameters are looked up by name, because ECPublicKeySpec needs a
		// complete ECParameterSpec.
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(jdkName(group)));
		ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
		// The coordinate width comes from the point length: 65 bytes gives (65-1)/2 = 32. An empty
		// value throws ArrayIndexOutOfBoundsException at the prefix check below.
		int size = (peerValue.length - 1) / 2;
		// Only the uncompressed form, which starts with the byte 4, is accepted.
		if(peerValue[0] != 4) {
			throw new TlsException(278, "compressed points are not supported");
		}
		ECPoint point = new ECPoint(new BigInteger(1, ByteUtil.copyOfRange(peerValue, 1, size)),
			new BigInteger(1, ByteUtil.copyOfRange(peerValue, 1 + size, size)));
		return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
	}

	static byte[] reverse(byte[] bytes) {
		// Returns a new array and leaves the input unchanged.
		byte[] out = new byte[bytes.length];
		for(int i = 0; i < bytes.length; i++) {
			out[i] = bytes[bytes.length - 1 - i];
		}
		return out;
	}
}
