/*
 * Builds JCA keys for the curve codes that have only an OID by wrapping the raw bytes in the DER
 * structures a key factory accepts: a SubjectPublicKeyInfo for the public part and a PKCS#8
 * PrivateKeyInfo for the private part. keyInfo writes the shared start of both structures, and the
 * constructor appends the key bytes themselves.
 */
package app.tls;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** An OID-only key (Ed25519, Ed448, X25519, X448 by curve code) from its raw public and private bytes. */
public class KeyWrapper extends KeyPairData {

	public int curveCode;

	public byte[] publicData;

	public byte[] privateData;

	public KeyWrapper(int curveId, byte[] publicData, byte[] privateData, String comment, String provider) {
		super(4);
		this.curveCode = curveId;
		this.publicData = publicData;
		this.privateData = privateData;
		try {
			// The key factory's algorithm is the curve's name from CertificateInfo, taken from the
			// named provider if one is given.
			KeyFactory factory = getKeyFactory(CertificateInfo.getCurveName(curveId), provider);
			if (KeyDescriptor.present(publicData)) {
				BinaryWriter info = keyInfo(curveId, false);
				// The public bytes go into a BIT STRING, tag 3.
				info.writeBitString(publicData, 3);
				publicKey = factory.generatePublic(new X509EncodedKeySpec(info.toByteArray()));
			}
			if (KeyDescriptor.present(privateData)) {
				BinaryWriter info = keyInfo(curveId, true);
				// The raw private key is an OCTET STRING (tag 4) nested in the PrivateKeyInfo's
				// own OCTET STRING; writeHeader(4) opens that outer one and endTagged closes it.
				info.writeHeader(4);
				info.writeField(privateData, 4);
				info.endTagged();
				privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(info.toByteArray()));
			}
		} catch (Exception e) {
			// Any failure, whether bad bytes or an unknown algorithm, becomes TlsException 280.
			throw new TlsException(e, 280, TlsException.describe(e));
		}
	}

	/** A SubjectPublicKeyInfo or PrivateKeyInfo (version 0) up to its key, which the caller writes. */
	static BinaryWriter keyInfo(int curveId, boolean withVersion) {
		BinaryWriter info = new BinaryWriter();
		// 48 is the SEQUENCE tag of the outer structure.
		info.tag = 48;
		if (withVersion)
			info.writeInt(0);
		// The AlgorithmIdentifier holds just the OID, with no parameters.
		info.beginSequence();
		info.writeOid(CertificateInfo.OIDS[curveId]);
		info.endSequence();
		return info;
	}
}
