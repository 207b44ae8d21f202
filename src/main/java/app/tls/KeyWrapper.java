package app.tls;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** An OID-only key (Ed25519, Ed448, X25519, X448 by curve code) from its raw public and private bytes. */
public class KeyWrapper extends KeyPairData {

	public int type;

	public byte[] publicData;

	public byte[] privateData;

	public KeyWrapper(int curveId, byte[] publicData, byte[] privateData, String comment, String provider) {
		super(4);
		this.type = curveId;
		this.publicData = publicData;
		this.privateData = privateData;
		try {
			KeyFactory factory = getKeyFactory(CertificateInfo.getCurveName(curveId), provider);
			byte[] oid = java.util.HexFormat.of().parseHex("06032b65" + Integer.toHexString(Integer.parseInt(CertificateInfo.OIDS[curveId].substring(8))));
			if (KeyDescriptor.present(publicData))
				publicKey = factory.generatePublic(new X509EncodedKeySpec(sequence(sequence(oid), tagged(3, ByteUtil.concat(new byte[1], publicData)))));
			if (KeyDescriptor.present(privateData))
				privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(sequence(java.util.HexFormat.of().parseHex("020100"), sequence(oid), tagged(4, tagged(4, privateData)))));
		} catch (Exception e) {
			throw new TlsException(e, 280, TlsException.describe(e));
		}
	}

	static byte[] sequence(byte[]... parts) {
		byte[] content = new byte[0];
		for (byte[] part : parts)
			content = ByteUtil.concat(content, part);
		return tagged(0x30, content);
	}

	/** A short DER element: these keys stay under 128 bytes. */
	static byte[] tagged(int tag, byte[] content) {
		return ByteUtil.concat(new byte[] { (byte) tag, (byte) content.length }, content);
	}
}
