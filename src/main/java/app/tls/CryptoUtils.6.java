package app.tls;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Helpers for building signed messages, picking entries out of a certificate list, and loading keys.
 */
public class CryptoUtils {
    /**
     * Index i gives bit i of a byte counted from the most significant end, so BIT_MASKS[0] is
     * 0x80.
     */
    public static final int[] BIT_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
    public static final String CONSTANT_B = ConstantStrings.get(137, 17, 23);
    public static final String CONSTANT_C = ConstantStrings.get(154, 17, 72);
    public static final String CONSTANT_D = ConstantStrings.get(176, 20, 42);

    /**
     * Builds a signed message for the given subject, signed either with the issuer's key or with the key itself.
     */
    public static SignedMessage buildEnvelope(KeyDescriptor keyInfo, String subjectDn, int serialValue,
                                               int validityDays, int fileIndex, CertificateChain signingCert,
                                               Vector extensions, String signatureOid) throws CryptoException {
        // The signing certificate's type decides the algorithm when one is given. Otherwise the
        // key's own type decides.
        int keyType = signingCert == null ? keyInfo.type : signingCert.getType();
        String oid;
        if (keyType == 1) {
            if (signatureOid != null && signatureOid.length() > 0) {
                String upperOid = signatureOid.toUpperCase();
                // Tests run in order and the first substring hit wins. A name that contains
                // another tested name must be checked before it.
                if (upperOid.indexOf(ConstantStrings.get(2189, 3, 12)) >= 0)
                    oid = AttributeOids.RSA;
                else if (upperOid.indexOf(ConstantStrings.get(2192, 3, 97)) >= 0)
                    oid = AttributeOids.DSA;
                else if (upperOid.indexOf(ConstantStrings.get(2195, 4, 61)) >= 0 || upperOid.indexOf(ConstantStrings.get(2199, 5, 21)) >= 0)
                    oid = AttributeOids.ECDSA;
                else if (upperOid.indexOf(ConstantStrings.get(2204, 6, 38)) >= 0 || upperOid.indexOf(ConstantStrings.get(2210, 7, 21)) >= 0)
                    oid = AttributeOids.SHA512;
                else if (upperOid.indexOf(ConstantStrings.get(2217, 6, 26)) >= 0 || upperOid.indexOf(ConstantStrings.get(2223, 7, 89)) >= 0)
                    oid = AttributeOids.SHA384;
                else if (upperOid.indexOf(ConstantStrings.get(2230, 6, 109)) >= 0 || upperOid.indexOf(ConstantStrings.get(2236, 7, 41)) >= 0)
                    oid = AttributeOids.SHA256;
                else if (upperOid.indexOf(ConstantStrings.get(2243, 6, 25)) >= 0 || upperOid.indexOf(ConstantStrings.get(2249, 7, 22)) >= 0)
                    oid = AttributeOids.ECDSA_SHA512;
                else
                    oid = signatureOid;
            } else {
                // A null or empty signatureOid falls back to ECDSA. A non-empty one that matches
                // nothing is used unchanged.
                oid = AttributeOids.ECDSA;
            }
        } else if (keyType == 2) {
            oid = AttributeOids.PLAIN;
        } else if (keyType == 3) {
            int curveId = keyInfo.certInfo.curveId;
            // Curve ids 0, 7, 8, 9 and 10 share one OID. Any id other than these, 1 or 2 throws.
            if (curveId == 0 || curveId == 10 || curveId == 9 || curveId == 8 || curveId == 7)
                oid = AttributeOids.EC_ALT;
            else if (curveId == 1)
                oid = AttributeOids.RSA_ALT;
            else if (curveId == 2)
                oid = AttributeOids.DSA_ALT;
            else
                throw new CryptoException(ConstantStrings.get(2167, 22, 7));
        } else if (keyType == 4) {
            oid = keyInfo.wrapInfo.getKeyText();
        } else {
            // Any other key type signs with an empty algorithm name.
            oid = "";
        }

        ProtocolVersionValue protoVal = new TaggedVersionValue();
        protoVal.value = 2;
        SignedMessage signed = new SignedMessage();
        signed.structure.header.version = protoVal;
        // The int's bytes are read as an unsigned magnitude, so toByteArray adds a leading 0x00
        // whenever the top bit is set (0x80 becomes 00 80). The serial therefore never encodes as
        // negative.
        signed.structure.serial.value = new BigInteger(1, ByteUtil.intToBytes(serialValue)).toByteArray();
        if (signingCert == null) {
            signed.structure.issuer.name = parseAttributes(subjectDn);
        } else {
            SignedMessage issuerMsg = new SignedMessage();
            issuerMsg.setData(signingCert.getData());
            // The issuer is copied from the signing certificate's subject, so removeMatchingEntry
            // can later pair the two by name.
            signed.structure.issuer.name = issuerMsg.structure.subject.name;
        }
        // Single-slot out-parameter shared by both format calls. Each length must be read before
        // the next call overwrites it.
        int[] dateLen = new int[1];
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, validityDays);
        Date start = cal.getTime();
        // Calendar.add accumulates, so the end date is fileIndex days after the start, not after
        // today. For example, validityDays=0 and fileIndex=365 gives today to today+365.
        cal.add(Calendar.DATE, fileIndex);
        Date end = cal.getTime();
        signed.structure.signer.notBefore.value = formatTimeForCertificate(start, dateLen);
        signed.structure.signer.notBefore.length = dateLen[0];
        signed.structure.signer.notAfter.value = formatTimeForCertificate(end, dateLen);
        signed.structure.signer.notAfter.length = dateLen[0];
        signed.structure.subject.name = parseAttributes(subjectDn);
        KeyInfoReader keyData = new KeyInfoReader();
        if (keyInfo.hasPrivateKey()) CipherFactory.validate(keyInfo.rsaParams);
        if (keyInfo.hasPublicKey()) CipherFactory.validate(keyInfo.dsaParams);
        byte[] keyBytes = ByteUtil.encode(ByteUtil.encode(formatByType(keyInfo)), ConstantStrings.get(8242, 10, 118));
        keyData.writeTo(keyBytes);
        signed.structure.keyInfo = keyData;
        signed.signedContent.algorithm.name = oid;
        // A null or empty vector leaves attributes absent. Every element must be an Attribute or
        // the cast fails.
        if (extensions != null && extensions.size() > 0) {
            signed.structure.attributes.present = true;
            SequenceBuilder attrBuilder = new SequenceBuilder();
            for (int i = 0; i < extensions.size(); i++) {
                Attribute attr = (Attribute) extensions.get(i);
                String attrOid = attr.name;
                AttributeEntry obj = new AttributeEntry();
                obj.oid.name = attrOid;
                obj.data.bytes = attr.value;
                if (attr.critical) {
                    obj.parser.critical = true;
                    // A critical entry carries one 0xFF byte. A non-critical entry leaves the
                    // value unset.
                    obj.parser.value = new byte[]{-1};
                } else {
                    obj.parser.critical = false;
                }
                attrBuilder.items.add(obj);
            }
            signed.structure.attributes.value = attrBuilder.build();
        }
        // If no branch below assigns encoded, it stays null and the copy after the branches throws
        // NullPointerException.
        byte[] encoded = null;
        if (signingCert != null) {
            if (signingCert.getType() == 1) {
                signed.headerReader.oid.name = oid;
                encoded = CipherFactory.encrypt((EncryptedContent) extractRsaKey(signingCert, false), signed.structure.encode(), toJavaAlgorithmName(oid));
            } else if (signingCert.getType() == 2) {
                signed.headerReader.oid.name = oid;
                byte[] sig = CipherFactory.encrypt((SignedContent) extractDsaKey(signingCert), signed.structure.encode(), ConstantStrings.get(1882, 4, 51));
                SplitValue dsaParsed = new SplitValue();
                // The split here is fixed at two 20-byte halves, so sig must hold at least 40
                // bytes.
                dsaParsed.first.value = ByteUtil.slice(sig, 0, 20);
                dsaParsed.second.value = ByteUtil.slice(sig, 20, 20);
                encoded = dsaParsed.encode();
            } else if (signingCert.getType() == 3) {
                throw new TlsException(ConstantStrings.get(1886, 45, 75));
            } else if (signingCert.getType() == 4) {
                throw new TlsException(ConstantStrings.get(1931, 45, 62));
            }
        } else if (keyInfo.hasPrivateKey()) {
            signed.headerReader.oid.name = oid;
            encoded = CipherFactory.encrypt(keyInfo.getWrapped(), signed.structure.encode(), toJavaAlgorithmName(oid));
        } else if (keyInfo.hasPublicKey()) {
            signed.headerReader.oid.name = oid;
            byte[] sig = CipherFactory.encrypt(keyInfo.getEncrypted(), signed.structure.encode(), ConstantStrings.get(1976, 4, 96));
            SplitValue dsaParsed = new SplitValue();
            // The signature is split evenly by its own length. For example, 64 bytes becomes bytes
            // 0..31 and 32..63.
            dsaParsed.first.value = ByteUtil.slice(sig, 0, sig.length / 2);
            dsaParsed.second.value = ByteUtil.slice(sig, sig.length / 2, sig.length / 2);
            encoded = dsaParsed.encode();
        } else if (keyInfo.hasEncoding()) {
            signed.headerReader.oid.name = oid;
            byte[] sig = CipherFactory.encrypt(keyInfo.getSecret(), signed.structure.encode(), getAlgorithmName(oid));
            HalfSplitValue splitRaw = new HalfSplitValue();
            splitRaw.first.value = CipherFactory.prepare(ByteUtil.slice(sig, 0, sig.length / 2));
            splitRaw.second.value = CipherFactory.prepare(ByteUtil.slice(sig, sig.length / 2, sig.length / 2));
            encoded = splitRaw.encode();
        } else if (keyInfo.isRaw()) {
            signed.headerReader.oid.name = oid;
            signed.headerReader.parser.critical = false;
            encoded = CipherFactory.encrypt(keyInfo.getRaw(), signed.structure.encode(), null);
        }
        // The signature is stored after a leading zero byte
        byte[] wrapped = new byte[encoded.length + 1];
        // A 256-byte signature becomes 257 bytes, with index 0 keeping Java's default of zero.
        System.arraycopy(encoded, 0, wrapped, 1, encoded.length);
        signed.signedContent.signature = wrapped;
        return signed;
    }

    /**
     * Loads a key pair and copies public and private values into the result.
     */
    public static KeyPairData loadKeyPair(KeyDescriptor keyInfo, String providerName) {
        KeyPairData result = null;
        if (keyInfo.type == 1) {
            RsaParams data = new RsaParams();
            result = data;
            byte[] modulus = keyInfo.rsaParams.modulus;
            // Null and empty arrays both count as absent. Bytes are read as unsigned big-endian.
            if (modulus != null && modulus.length > 0) data.modulus = new BigInteger(1, modulus);
            byte[] pubExp = keyInfo.rsaParams.publicExponent;
            if (pubExp != null && pubExp.length > 0) data.publicExponent = new BigInteger(1, pubExp);
            byte[] privExp = keyInfo.rsaParams.privateExponent;
            if (privExp != null && privExp.length > 0) data.privateExponent = new BigInteger(1, privExp);
            byte[] p = keyInfo.rsaParams.prime1;
            if (p != null && p.length > 0) data.prime1 = new BigInteger(1, p);
            byte[] q = keyInfo.rsaParams.prime2;
            if (q != null && q.length > 0) data.prime2 = new BigInteger(1, q);
            byte[] dp = keyInfo.rsaParams.exponent1;
            if (dp != null && dp.length > 0) data.exponent1 = new BigInteger(1, dp);
            byte[] dq = keyInfo.rsaParams.exponent2;
            if (dq != null && dq.length > 0) data.exponent2 = new BigInteger(1, dq);
            byte[] crt = keyInfo.rsaParams.coefficient;
            if (crt != null && crt.length > 0) data.coefficient = new BigInteger(1, crt);
            if (data.modulus == null) throw new TlsException(280, ConstantStrings.get(19498, 34, 55));
            // At least one exponent is required. With only the private exponent, no public key is
            // built.
            if (data.publicExponent == null && data.privateExponent == null)
                throw new TlsException(280, ConstantStrings.get(19532, 51, 115));
            try {
                KeyFactory rsaF = KeyPairData.getKeyFactory(ConstantStrings.get(19583, 3, 26), providerName);
                if (data.publicExponent != null)
                    data.publicKey = rsaF.generatePublic(new RSAPublicKeySpec(data.modulus, data.publicExponent));
                if (data.privateExponent != null) {
                    RSAPrivateKeySpec privSpec;
                    // The CRT form is used only when e, p and q are all present. Otherwise only
                    // modulus and private exponent go into the spec.
                    if (data.publicExponent != null && data.prime1 != null && data.prime2 != null) {
                        if (data.exponent1 == null) data.exponent1 = data.privateExponent.mod(data.prime1.subtract(BigInteger.ONE));
                        if (data.exponent2 == null) data.exponent2 = data.privateExponent.mod(data.prime2.subtract(BigInteger.ONE));
                        // Missing CRT values are derived as d mod (p-1), d mod (q-1) and q^-1 mod
                        // p. For example, p=61, q=53, d=2753 gives exponent1=53, exponent2=49 and
                        // coefficient=38.
                        if (data.coefficient == null) data.coefficient = data.prime2.modInverse(data.prime1);
                        privSpec = new RSAPrivateCrtKeySpec(data.modulus, data.publicExponent, data.privateExponent, data.prime1, data.prime2, data.exponent1, data.exponent2, data.coefficient);
                    } else {
                        privSpec = new RSAPrivateKeySpec(data.modulus, data.privateExponent);
                    }
                    data.privateKey = rsaF.generatePrivate(privSpec);
                }
            } catch (Exception e) {
                // Any key factory failure is reported as a TlsException with code 280, and the
                // cause is dropped.
                throw new TlsException(280, ConstantStrings.get(19586, 32, 42));
            }
        } else if (keyInfo.type == 2) {
            DsaParams data = new DsaParams();
            result = data;
            byte[] p = keyInfo.dsaParams.p;
            if (p != null && p.length > 0) data.p = new BigInteger(1, p);
            byte[] q = keyInfo.dsaParams.q;
            if (q != null && q.length > 0) data.q = new BigInteger(1, q);
            byte[] g = keyInfo.dsaParams.g;
            if (g != null && g.length > 0) data.g = new BigInteger(1, g);
            byte[] y = keyInfo.dsaParams.y;
            if (y != null && y.length > 0) data.publicValue = new BigInteger(1, y);
            byte[] x = keyInfo.dsaParams.x;
            if (x != null && x.length > 0) data.privateValue = new BigInteger(1, x);
            if (data.p == null || data.q == null || data.g == null)
                throw new TlsException(280, ConstantStrings.get(19618, 47, 126));
            if (data.publicValue == null && data.privateValue == null)
                throw new TlsException(280, ConstantStrings.get(19665, 51, 66));
            if (data.publicValue == null)
                data.publicValue = data.g.modPow(data.privateValue, data.p);
            try {
                KeyFactory dsaF = KeyPairData.getKeyFactory(ConstantStrings.get(19716, 3, 103), providerName);
                if (data.publicValue != null)
                    data.publicKey = dsaF.generatePublic(new DSAPublicKeySpec(data.publicValue, data.p, data.q, data.g));
                if (data.privateValue != null)
                    data.privateKey = dsaF.generatePrivate(new DSAPrivateKeySpec(data.privateValue, data.p, data.q, data.g));
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.get(19719, 32, 51));
            }
        } else if (keyInfo.type == 3) {
            EcParams data = new EcParams();
            result = data;
            byte[] ecX = keyInfo.certInfo.keyX;
            if (ecX != null && ecX.length > 0) {
                byte[] ecY = keyInfo.certInfo.keyY;
                if (ecY != null && ecY.length > 0) {
                    data.x = new BigInteger(1, ecX);
                    data.y = new BigInteger(1, keyInfo.certInfo.keyY);
                    data.curveId = keyInfo.certInfo.curveId;
                }
            }
            byte[] d = keyInfo.certInfo.privateValue;
            if (d != null && d.length > 0) data.d = new BigInteger(1, d);
            // curveId is copied only along with a complete point. With just d present, it keeps
            // the value EcParams starts with.
            if (data.curveId == -1) throw new TlsException(280, ConstantStrings.get(19867, 38, 51));
            if ((data.x == null || data.y == null) && data.d == null)
                throw new TlsException(280, ConstantStrings.get(19905, 50, 65));
            try {
                String name = CertificateInfo.getCurveName(data.curveId);
                ECParameterSpec spec = EcParams.getSpec(data.curveId);
                if (data.x != null && data.y != null)
                    data.publicKey = new EcPublicKey(data.x, data.y, spec, name);
                if (data.d != null)
                    data.privateKey = new EcPrivateKey(data.d, data.x, data.y, spec, name);
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.get(19955, 31, 87));
            }
        } else if (keyInfo.type == 4) {
            String extra = (String) keyInfo.extras.get(ConstantStrings.get(8262, 7, 96));
            CertificateInfo ci = keyInfo.wrapInfo;
            // A missing extra becomes an empty string. Unknown key types return null.
            result = new KeyWrapper(ci.curveId, ci.keyReference, ci.keyOptions, extra == null ? "" : extra, providerName);
        }
        return result;
    }

    /**
     * Removes and returns the first entry linked to subject by normalized name, or returns null
     * when none matches. The vector is changed in place. forward looks for the entry that issued
     * subject, and otherwise for an entry that subject issued.
     */
    public static SignerEntry removeMatchingEntry(SignerEntry subject, Vector certificates, boolean forward) {
        SignerEntry result = null;
        String subjectDn = normalizeSubject(subject.message.structure.subject.name);
        String issuerDn = normalizeSubject(subject.message.structure.issuer.name);
        if (forward) {
            for (int i = 0; i < certificates.size(); i++) {
                SignerEntry item = (SignerEntry) certificates.get(i);
                // A self-issued subject still in the list matches itself.
                if (issuerDn.equals(normalizeSubject(item.message.structure.subject.name))) {
                    certificates.removeElementAt(i);
                    result = item;
                    break;
                }
            }
        } else {
            for (int i = 0; i < certificates.size(); i++) {
                SignerEntry item = (SignerEntry) certificates.get(i);
                if (subjectDn.equals(normalizeSubject(item.message.structure.issuer.name))) {
                    certificates.removeElementAt(i);
                    result = item;
                    break;
                }
            }
        }
        return result;
    }
}
