package app.tls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPublicKeySpec;

public class CryptoUtils {

    /**
     * Lookup array for bit masks for key usage bitfield.
     */
    public static final int[] BIT_MASKS = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    public static final String LABEL = ConstantStrings.lookup(123, 14, 42);
    public static final String NAME_LABEL = ConstantStrings.lookup(137, 17, 23);
    public static final String SHORT_LABEL = ConstantStrings.lookup(171, 5, 22);
    public static final String INNER_TEXT = ConstantStrings.lookup(176, 20, 42);
    /**
     * INNER_TEXT is built by a method call, so it is not a compile-time constant and is filled in
     * declaration order. It must stay declared above this line, or the concatenation would see
     * null and embed the text "null".
     */
    public static final String COMPOSED_TEXT = ConstantStrings.lookup(309, 69, 119) + CryptoUtils.INNER_TEXT + ConstantStrings.lookup(378, 11, 31);
    public static final String LONG_TEXT = ConstantStrings.lookup(389, 58, 56);
    public static final String MARKER = ConstantStrings.lookup(447, 19, 75);
    public static final String ALT_MARKER = ConstantStrings.lookup(466, 19, 69);
    public static final String SHORT_MARKER = ConstantStrings.lookup(504, 7, 12);

    public static GeneralNames parseGeneralNames(String line) {

        GeneralNames names = new GeneralNames();

        String[] urls = ByteUtil.split(line, ","); //$NON-NLS-1$

        for (int i = 0; i < urls.length; i++) {
            String url = urls[i];

            int colon = url.indexOf(':');
            // This rejects an entry with no colon (-1) or an empty scheme (0). An empty path after
            // the colon is accepted.
            if (colon <= 0 || colon >= url.length()) {
                throw new TlsException(ConstantStrings.lookup(6624, 29, 8)); //$NON-NLS-1$
            }

            String scheme = url.substring(0, colon).toLowerCase();
            String path = url.substring(colon + 1);
            GeneralName gn = new GeneralName();
            gn.value = path;

            int type = 8;
            // Schemes are matched by prefix, first branch wins, so a longer scheme that starts
            // with an earlier prefix takes that earlier type. Reordering the branches changes
            // results.
            if (scheme.startsWith( ConstantStrings.lookup(6653, 5, 96) )) { //$NON-NLS-1$
                type = 1;
            } else if (scheme.startsWith( ConstantStrings.lookup(6658, 3, 99) )) { //$NON-NLS-1$
                type = 6;
            } else if (scheme.startsWith( ConstantStrings.lookup(6661, 3, 70) )) { //$NON-NLS-1$
                type = 2;
            } else if (scheme.startsWith( ConstantStrings.lookup(6664, 3, 0) )) { //$NON-NLS-1$
                type = 8;
            } else if (scheme.startsWith("ip")) { //$NON-NLS-1$
                type = 7;
            } else if (scheme.startsWith( ConstantStrings.lookup(6667, 7, 28) )) { //$NON-NLS-1$
                throw new TlsException(TextBuilder.of(scheme).append(ConstantStrings.lookup(6674, 15, 103)).toString()); //$NON-NLS-1$
            } else if (scheme.startsWith( ConstantStrings.lookup(6689, 9, 34) )) { //$NON-NLS-1$
                throw new TlsException(TextBuilder.of(scheme).append(ConstantStrings.lookup(6698, 15, 95)).toString()); //$NON-NLS-1$
            } else {
                throw new TlsException(TextBuilder.of(scheme).append(ConstantStrings.lookup(6713, 15, 65)).toString()); //$NON-NLS-1$
            }

            gn.type = type;
            // The high bit is ORed onto the chosen type, so "ip" (type 7) is stored as 0x87.
            gn.type |= 0x80;
            names.entries.add(gn);
        }

        return names;
    }

    public static Object toCertificateInfo(CertificateChain chain) {
        // Both casts run before the checks below. A value of another type throws
        // ClassCastException even if it would be dropped afterwards.
        EcParamsInfo reader = (EcParamsInfo) chain.getKeyInfo();
        EcKey reader2 = (EcKey) chain.getEcKey();

        if (chain.getSubjectName().length() <= 0) {
            reader2 = null;
        }

        if (!chain.hasKeyInfo()) {
            reader = null;
        }

        // This returns null when neither part survives. The curve comes from the key info if
        // present, otherwise from the EC key.
        if (reader != null || reader2 != null) {
            CertificateInfo info = new CertificateInfo();
            int curveId = -1;
            if (reader != null) {
                curveId = reader.curve.code;
                info.publicKey = reader.point;
            }
            if (reader2 != null) {
                if (curveId == -1) {
                    curveId = reader2.curve.code;
                }
                info.privateKey = reader2.point;
            }

            if (curveId == -1) {
                // This is reached only when the curve code found is -1.
                throw new TlsException(280, ConstantStrings.lookup(917, 48, 74)); //$NON-NLS-1$
            } else {
                info.curveId = curveId;
                return info;
            }
        }

        return null;
    }

    /**
     * Returns the texts for the bits 0x01 and 0x20 of the specified bitfield,
     * separated by a line break.
     * 
     * @param usage
     *            is the bitfield value.
     * @return the texts of the set bits, or an empty string if none is set.
     */
    public static String keyUsageToString(int usage) {
        String sReturn = ""; //$NON-NLS-1$
        // Bit 0x01's text comes first. A line break is inserted only when both bits are set.
        if ((usage & 0x01) == 0x01) {
            sReturn = TextBuilder.of(sReturn).append( ConstantStrings.lookup(17237, 80, 32) ).toString(); //$NON-NLS-1$
        }
        if ((usage & 0x20) == 0x20) {
            if (sReturn.length() > 0) {
                sReturn = TextBuilder.joinLine(sReturn, "\r\n");
            }
            sReturn = TextBuilder.of(sReturn).append( ConstantStrings.lookup(17317, 67, 49) ).toString(); //$NON-NLS-1$
        }
        return sReturn;
    }

    /**
     * Extracts the first block, framed by a matching header and footer line,
     * from the specified text.
     *
     * @param helpMessage is the text to be searched.
     * @return the first block found, or an empty string if none is found.
     */
    public static String extractPemBlock(String helpMessage) {

        // normalize line separator and support leading and trailing spaces
        StringBuffer out = new StringBuffer();
        String certificate = helpMessage.trim();

        // The header must start the trimmed text. Text before the first marker yields an empty
        // string.
        if (!certificate.startsWith( ConstantStrings.lookup(14152, 4, 34) )) { // no header
            return ""; //$NON-NLS-1$
        }

        int pos0 = certificate.indexOf( ConstantStrings.lookup(14156, 4, 63) , 4);
        if (pos0 < 0) { // incomplete header
            return ""; //$NON-NLS-1$
        }

        // split line and remove header markers
        String helpLabel = certificate.substring(0, pos0 + 4).replace('-', ' ');
        helpLabel = helpLabel.replace('\t', ' ');
        helpLabel = helpLabel.replace( ConstantStrings.lookup(14160, 5, 73) , "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        pos0 += 4;
        // One extra '-' right after the four-character header close is swallowed, so it is not
        // copied into the body.
        if (pos0 < certificate.length() && certificate.charAt(pos0) == '-') {
            pos0++;
        }
        out.append(certificate.substring(0, pos0)).append("\r\n");

        // check for the end of the block content
        int pos1 = certificate.indexOf( ConstantStrings.lookup(14165, 4, 61) , pos0);
        if (pos1 < 0) { // incomplete block
            return ""; //$NON-NLS-1$
        } else {
            out.append(certificate.substring(pos0, pos1)).append("\r\n");
        }

        // remove footer markers and validate marker text
        certificate = certificate.substring(pos1);
        // The footer must run to the end of the trimmed text. Any content after it makes this
        // check fail and yields an empty string.
        if (certificate.endsWith( ConstantStrings.lookup(14169, 4, 87) )) {
            String helpLabel2 = certificate.replace('-', ' ');
            helpLabel2 = helpLabel2.replace('\t', ' ');
            helpLabel2 = helpLabel2.replace( ConstantStrings.lookup(14173, 3, 13) , "").trim(); //$NON-NLS-1$ //$NON-NLS-2$

            // Header and footer labels are compared after dashes and tabs become spaces and the
            // marker words are removed. A mismatch returns an empty string.
            if (helpLabel.equals(helpLabel2)) {
                out.append(certificate);
            } else { // mismatch label
                return ""; //$NON-NLS-1$
            }
        } else { // incomplete block
            return ""; //$NON-NLS-1$
        }

        // return first block of the text
        return out.toString();
    }

    /**
     * Returns the OID value represented in the ASN.1 encoded DER data format.
     * The data must start with an INTEGER followed by a SEQUENCE whose first
     * element is the OID.
     * 
     * @param data
     *            is the ASN.1 encoded DER data which contains the OID.
     * @return the OID value of the data if found, else an empty string.
     */
    public static String decodeOid(byte[] data) {
        try {
            BinaryWriter bw = new BinaryWriter(data);
            bw.parse();
            if (bw.size() >= 2) {
                if (bw.get(0).tag == 2) {
                    if (bw.get(1).tag == 48) {
                        // Only the outer elements are parsed up front. The SEQUENCE is parsed on
                        // demand before its first element is inspected.
                        bw.get(1).parse();
                        if (bw.get(1).size() > 0) {
                            if (bw.get(1).get(0).tag == 6) {
                                return bw.get(1).get(0).asText();
                            } else {
                                return ""; //$NON-NLS-1$
                            }
                        } else {
                            return ""; //$NON-NLS-1$
                        }
                    } else {
                        return ""; //$NON-NLS-1$
                    }
                } else {
                    return ""; //$NON-NLS-1$
                }
            } else {
                return ""; //$NON-NLS-1$
            }
        } catch (Exception e) {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Converts the internal public key representation to the platform
     * PublicKey representation.
     * 
     * @param reader
     *            is the internal public key representation.
     * @return the platform specific PublicKey representation.
     * 
     */
    public static PublicKey toPublicKey(KeyInfoReader reader) {
        AbstractParser p = reader.delegate;
        if (p instanceof SessionReader) {
            try {
                KeyFactory factory = getKeyFactory(ConstantStrings.lookup(6800, 3, 108));
                // The signum of 1 reads the bytes as unsigned, so a leading 0x80 byte gives 128
                // rather than -128.
                BigInteger modulus = new BigInteger(1, ((SessionReader) p).modulus.bytes);
                BigInteger publicExponent = new BigInteger(1, ((SessionReader) p).exponent.bytes);
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
                return factory.generatePublic(publicKeySpec);
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.lookup(6803, 28, 13)); //$NON-NLS-1$
            }
        } else if (p instanceof ChainReader) {
            try {
                DsaParams params = new DsaParams();
                // DSA domain parameters p, q and g come from the header value. Only y comes from
                // the key bits.
                params.parse(reader.headerReader.value.asBytes());

                BigInteger y = new BigInteger(1, ((ChainReader) p).value);
                BigInteger p_value = new BigInteger(1, params.p.bytes);
                BigInteger q_value = new BigInteger(1, params.q.bytes);
                BigInteger g_value = new BigInteger(1, params.g.bytes);

                DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p_value, q_value, g_value);
                KeyFactory factory = getKeyFactory(ConstantStrings.lookup(6831, 3, 83));
                return factory.generatePublic(keySpec);
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.lookup(6834, 28, 37)); //$NON-NLS-1$
            }
        } else if (p instanceof ValueReader) {
            try {
                String curveName = reader.headerReader.value.textual ? ((StringValue) reader.headerReader.value).text :
                    reader.headerReader.header.name;
                int curveCode = CertificateInfo.curveIdOf(curveName);

                // These two curve names return an EcKey directly instead of a platform ECPublicKey
                // built from x and y.
                if (curveName.equals(CertificateInfo.CURVE_NAME_A) || curveName.equals(CertificateInfo.CURVE_NAME_B)) {
                    CurveId curve = new CurveId(curveCode);
                    return new EcKey(p.data, curve);
                }

                ECParameterSpec params = null;
                try {
                    params = EcParams.specFor(curveCode);
                } catch (CryptoException e) {
                    throw new TlsException(280, e.getMessage());
                }
                byte[] pub = CipherFactory.wrap(p.data);

                CertificateInfo ec = new CertificateInfo();
                ec.setCurveName(curveName);
                ec.setPoint(pub);

                PublicKey pubKey = new EcPublicKey(new BigInteger(1, ec.xBytes), new BigInteger(1, ec.yBytes),
                        params, curveName);
                return pubKey;
            } catch (Exception e) {
                throw new TlsException(280, ConstantStrings.lookup(6862, 28, 95)); //$NON-NLS-1$
            }
        }
        // Any other parser type is unsupported.
        throw new TlsException(280, ConstantStrings.lookup(6890, 31, 21)); //$NON-NLS-1$
    }

    /**
     * Parses the encoded key data into the specified key descriptor.
     *
     * @param desc_io is the key descriptor to be filled.
     * @param data is the key data to be parsed.
     */
    public static void parseKeyData(KeyDescriptor desc_io, String data) {
        boolean X509 = false;
        byte[] bytes;
        // The first matching marker wins. Only the last branch takes the key type from the
        // algorithm identifier and sets X509.
        if (data.contains( ConstantStrings.lookup(11910, 10, 31) )) {
            bytes = ByteUtil.removeMarker(
                ByteUtil.decodeBase64(data), //
                ConstantStrings.lookup(11920, 14, 75) //$NON-NLS-1$ //$NON-NLS-2$
            );
            desc_io.keyType = 1;
        } else if (data.contains( ConstantStrings.lookup(11934, 10, 37) )) {
            bytes = ByteUtil.removeMarker(
                ByteUtil.decodeBase64(data), //
                ConstantStrings.lookup(11944, 14, 56) //$NON-NLS-1$ //$NON-NLS-2$
            );
            desc_io.keyType = 2;
        } else if (data.contains( ConstantStrings.lookup(11958, 9, 126) )) {
            bytes = ByteUtil.removeMarker(
                ByteUtil.decodeBase64(data), //
                ConstantStrings.lookup(11967, 13, 86) //$NON-NLS-1$ //$NON-NLS-2$
            );
            desc_io.keyType = 3;
        } else if (data.contains( ConstantStrings.lookup(11980, 10, 24) )) {
            bytes = ByteUtil.removeMarker(
                ByteUtil.decodeBase64(data), //
                ConstantStrings.lookup(11990, 10, 7) //$NON-NLS-1$ //$NON-NLS-2$
            );
            // key type taken from the algorithm identifier
            X509 = true;
            String oid = parseOid(bytes);
            if (oid.equals(AttributeOids.ALG_RSA)) {
                desc_io.keyType = 1;
            } else if (oid.equals(AttributeOids.ALG_DSA)) {
                desc_io.keyType = 2;
            } else if (oid.equals(AttributeOids.ALG_EC)) {
                desc_io.keyType = 3;
            } else if (oid.equals(AttributeOids.ALG_OTHER_A) ||
                oid.equals(AttributeOids.ALG_OTHER_B) ||
                oid.equals(AttributeOids.ALG_OTHER_C) ||
                oid.equals(AttributeOids.ALG_OTHER_D)) {
                desc_io.keyType = 4;
            } else {
                throw new TlsException(271,
                        ConstantStrings.lookup(12000, 23, 122) + oid);
            }
        } else {
            throw new TlsException(271, ConstantStrings.lookup(12023, 19, 123));
        }

        String errMessage = ""; //$NON-NLS-1$
        try {
            BinaryWriter bw = new BinaryWriter(bytes);
            bw.parseStructure();
            if (desc_io.keyType == 1) {
                if (X509) {
                    // The X509 form keeps the RSA key inside element 1. Those bytes are parsed
                    // again to reach modulus (0) and exponent (1).
                    if (AttributeOids.ALG_RSA.equals(parseOid(bytes))) {
                        BinaryWriter field = new BinaryWriter(bw.get(1).getBytes());
                        field.parseStructure();
                        desc_io.rsa.modulus = field.get(0).asBytes();
                        desc_io.rsa.exponent = field.get(1).asBytes();
                    } else throw new Exception(ConstantStrings.lookup(12042, 27, 90)); //$NON-NLS-1$
                } else {
                    desc_io.rsa.modulus = bw.get(0).asBytes();
                    desc_io.rsa.exponent = bw.get(1).asBytes();
                }
            } else if (desc_io.keyType == 2) {
                if (X509) {
                    if (AttributeOids.ALG_DSA.equals(parseOid(bytes))) {
                        // In the X509 form, p, q and g sit in the algorithm parameters at element
                        // 0, child 1, indexes 0 to 2.
                        desc_io.dsa.p = bw.get(0).get(1).get(0).asBytes();
                        desc_io.dsa.q = bw.get(0).get(1).get(1).asBytes();
                        desc_io.dsa.g = bw.get(0).get(1).get(2).asBytes();

                        BinaryWriter field = new BinaryWriter(bw.get(1).getBytes());
                        field.parseStructure();
                        desc_io.dsa.y = field.asBytes();
                    } else throw new Exception(ConstantStrings.lookup(12069, 26, 124)); //$NON-NLS-1$
                } else {
                    // The bare DSA form lists p, q, g and y as the first four elements in that
                    // order.
                    desc_io.dsa.p = bw.get(0).asBytes();
                    desc_io.dsa.q = bw.get(1).asBytes();
                    desc_io.dsa.g = bw.get(2).asBytes();
                    desc_io.dsa.y = bw.get(3).asBytes();
                }
            } else if (desc_io.keyType == 3) {
                if (AttributeOids.ALG_EC.equals(parseOid(bytes))) {
                    // A SEQUENCE (tag 48) in the algorithm parameters holds explicit curve domain
                    // parameters. Any other element is read as a named curve.
                    if (bw.get(0).get(1).tag == 48) {
                        // specified curve by its domain parameters
                        ECParameterSpec ecSpec = CryptoUtils.decodeEcParams(bw.get(0).get(1).asBytes());
                        desc_io.ec.params = EcParams.fromSpec(ecSpec);
                    } else {
                        // named curve
                        String curveName = bw.get(0).get(1).asText();
                        desc_io.ec.setCurveName(curveName);
                    }
                    desc_io.ec.setPoint(bw.get(1).getBytes());
                } else throw new Exception(ConstantStrings.lookup(12095, 26, 11)); //$NON-NLS-1$
            } else if (desc_io.keyType == 4) {
                // Type 4 reads the name from the algorithm identifier and keeps element 1 as raw
                // bytes.
                desc_io.other.setName(bw.get(0).get(0).asText());
                desc_io.other.data = bw.get(1).getBytes();
            } else {
                throw new TlsException(280, ConstantStrings.lookup(12121, 17, 24)); //$NON-NLS-1$
            }
        } catch (Exception e) {
            errMessage = TlsException.messageOf(e);
        }

        // If error message is not empty it is the reason text why the key reading failed.
        if (!ByteUtil.isEmpty(errMessage)) {
            throw new TlsException(280, ConstantStrings.lookup(12138, 20, 105) + errMessage);
        }
    }

    /**
     * Returns true if the specified String is base64 encoded.
     *
     * @param base64_i is the String instance to be tested.
     * @return true if the specified String is base64 encoded else false.
     */
    public static boolean isBase64(String base64_i) {

        int len = base64_i.length();
        int pos = skipWhitespace(base64_i, 0);
        // Empty or blank input is not base64.
        if (pos >= len) {
            return false;
        }

        char c2 = ' '; // default value

        int validCharsCount = 0;
        while (true) {
            while (pos < len) {
                c2 = base64_i.charAt(pos);
                if ((c2 == '/') || (c2 == '+') || // valid base64 characters
                    (c2 >= '0' && c2 <= '9') || (c2 >= 'a' && c2 <= 'z') ||
                    (c2 >= 'A' && c2 <= 'Z')) {
                    pos++;
                    validCharsCount++;
                } else { // end of base64 character sequence
                    break;
                }
            }

            if (pos < len) {
                // Whitespace may end a line of base64. More characters may follow only if that
                // whitespace contains CR or LF; a space inside a line rejects the input.
                if (c2 == ' ' || c2 == '\t' || c2 == '\r' || c2 == '\n') {

                    boolean foundLineBreak = false;
                    while (pos < len && (c2 == ' ' || c2 == '\t' || c2 == '\r' || c2 == '\n')) { // end should be whitespace
                        if (!foundLineBreak && (c2 == '\r' || c2 == '\n')) {
                            foundLineBreak = true;
                        }
                        pos++;
                        if (pos < len) {
                            c2 = base64_i.charAt(pos);
                        }
                    }
                    if (pos < len) {
                        if (!foundLineBreak) {
                            return false;
                        }
                        continue; // next line of base64 characters
                    }
                } else if (c2 == '=') // end of base64 sequence
                {
                    pos++;
                    validCharsCount++;
                    if (pos < len && base64_i.charAt(pos) == '=') {
                        pos++;
                        validCharsCount++;
                    }
                } else {
                    return false; // invalid character;
                }
            }
            break;
        }

        pos = skipWhitespace(base64_i, pos);
        // Padding counts toward the length, which must be a non-zero multiple of 4. "QUI=" passes,
        // "QUI" does not.
        return (pos >= len && validCharsCount > 0 && (validCharsCount % 4 == 0));
    }

    /**
     * Returns true if the specified String contains only dotted numeric values (divided by a dot).
     *
     * @param inp is the String instance to be verified.
     * @return true if the specified String contains only dotted numeric values (divided by a dot) else false.
     */
    public static boolean isDottedNumeric(String inp) {
        int digits = 0, dots = 0;
        for (int i = 0; i < inp.length(); i++) {
            char c = inp.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
                continue;
            }
            if (c == '.') {
                if (digits > 0) {
                    dots++;
                    digits = 0;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        // At least one dot is required, with digits on both sides of each. "1.2.3" passes; "1",
        // "1." and "1..2" and the empty string fail.
        return (dots > 0 && digits > 0);
    }

    /**
     * Return the X509 key usage bitfield for the specified list of supported key usage functions. 
     * The value 0 is returned if a supported token is not found.
     * 
     * @param keyUsageList is the comma separated list of supported key usage functions.
     * @return the X509 key usage bitfield.
     */
    public static int parseKeyUsage(String keyUsageList) {
        String[] values = ByteUtil.split(keyUsageList, ","); //$NON-NLS-1$
        int usage = 0;
        for (int i = 0; i < values.length; i++) {
            String s = values[i].trim();
            // The token at index j sets BIT_MASKS[j], so index 0 sets 0x80 and index 7 sets 0x01.
            // More than eight tokens would overrun BIT_MASKS. Unknown tokens add nothing, and
            // repeats set the same bit again.
            for (int j = 0; j < tokens.length; j++) {
                if (s.equalsIgnoreCase(tokens[j])) {
                    usage |= BIT_MASKS[j];
                }
            }
        }
        return usage;
    }

    /**
     * Returns the X509 certificate for the ASN.1 DER encoded certificate data.
     * 
     * @param bytes
     *            is the X509 certificate DER file content.
     * @return the X509 certificate object.
     */
    public static X509Certificate parseCertificate(byte[] bytes) {
        // Null or empty input is rejected before the certificate factory is asked.
        if (bytes == null || bytes.length == 0) {
            throw new TlsException(280, ConstantStrings.lookup( 2566, 64, 33)); //$NON-NLS-1$
        }
        InputStream certificateIn = new ByteArrayInputStream(bytes);
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(ConstantStrings.lookup( 2630, 5, 35)); //$NON-NLS-1$
            return (X509Certificate) certificateFactory.generateCertificate(certificateIn);
        } catch (Exception e) {
            throw new TlsException(280, ConstantStrings.lookup( 2635, 38, 101) + TlsException.messageOf(e)); //$NON-NLS-1$
        } finally {
            // A failure to close the in-memory stream is ignored so it cannot mask the result.
            try {
                certificateIn.close();
            } catch (IOException e) {
            }
        }
    }

    //
    // Returns the entire file content for the specified file name.
    //
    public static byte[] readFileBytes2(String fileName) {

        File myFile = new File(fileName);
        if (!myFile.exists()) {
            // A missing file gives an empty array rather than an exception; read errors still
            // throw.
            return ConfigHandler.EMPTY_BYTES;
        }

        ByteBuilder bytes = new ByteBuilder();
        // This is a 64 KiB read buffer. read returns -1 at end of file, which ends the loop.
        byte[] helpBuffer = new byte[1 << 16];

        FileInputStream in = null;
        try {
            in = new FileInputStream(myFile);
            int len = 0;

            while ((len = in.read(helpBuffer)) > 0) {
                bytes.append(helpBuffer, 0, len);
            }
            in.close();
            in = null;
        } catch (Exception e) {
            // Only the file name, not the full path, goes into the message.
            throw new TlsException(305,
                    ConstantStrings.lookup(7211, 21, 106) + myFile.getName() + ")."); //$NON-NLS-1$
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (Exception e2) {
                }
            }
        }

        return bytes.toByteArray();
    }

    /**
     * Returns true if the Base64 padding is valid else false.
     * 
     * @param s
     *            is the Base64 encoded string.
     * @return true if the Base64 padding is valid else false.
     */
    public static boolean isValidBase64Padding(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c == '/') || (c == '+') || // valid base64 characters
                    (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z')) {
                continue;
            } else { // padding detection
                // '=' is accepted only as the last character or as the last two. Input without
                // padding, including the empty string, passes. "QQ==" passes, "Q=Q" fails. The
                // length is not checked.
                if (c == '=' && (i + 1) == s.length()) {
                    return true;
                } else if (c == '=' && (i + 2) == s.length() && s.charAt(i + 1) == '=') {
                    return true;
                } else {
                    return false; // invalid character
                }
            }
        }
        return true;
    }

    /**
     * Returns the algorithm name for the specified algorithm identifier.
     */
    public static String toJavaAlgorithmName(String algorithmOid) throws CryptoException {
        if (algorithmOid.equals(AttributeOids.ALG_SHORT_A)) {
            return ConstantStrings.lookup( 2071, 3, 104); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.ALG_SHORT_B)) {
            return ConstantStrings.lookup( 2074, 3, 19); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.ALG_SHORT_C) ||
                algorithmOid.equals(AttributeOids.ALG_SHORT_D)) {
            return ConstantStrings.lookup( 2077, 4, 48); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.ALG_SHORT_E)) {
            return ConstantStrings.lookup( 2081, 6, 101); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.ALG_SHORT_F)) {
            return ConstantStrings.lookup( 2087, 6, 126); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.ALG_SHORT_G)) {
            return ConstantStrings.lookup( 2093, 6, 102); //$NON-NLS-1$
        } else if (algorithmOid.equals(AttributeOids.ALG_SHORT_H)) {
            return ConstantStrings.lookup( 2099, 6, 105); //$NON-NLS-1$
        } else {
            // Unknown identifiers fail with a checked CryptoException, unlike the TlsException
            // used elsewhere.
            throw new CryptoException(ConstantStrings.lookup( 2105, 17, 22)); //$NON-NLS-1$
        }
    }

    /**
     * Returns the normalized form of the specified bytes.
     * 
     * @param inp
     *            is the bytes to be normalized.
     * @return the normalized bytes.
     */
    public static byte[] normalizeBytes(byte[] inp) {
        if (!ByteUtil.hasSignBit(inp)) {
            return ByteUtil.pad(1, inp, 0, inp.length);
        }
        return inp;
    }

}
