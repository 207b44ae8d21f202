package app.tls;

import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class CryptoUtils {

    /**
     * Index i masks bit i counted from the most significant bit: BIT_MASKS[0] is 0x80 and
     * BIT_MASKS[7] is 0x01.
     */
    public static final int[] BIT_MASKS = new int[]{0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
    public static final String DEFAULT_ENCODING = ConstantStrings.get(137, 17, 23);
    public static final String MARKER_G = ConstantStrings.get(447, 19, 75);
    public static final String CONSTANT_F = ConstantStrings.get(485, 19, 80);
    public static final String CONSTANT_G = ConstantStrings.get(518, 11, 72);

    public static final int CAUTHENTICODE = 0x00000001;
    public static final int SUCCESS = 0x00000000;
    public static final int E_EXCEPTION = 0x00000113;
    public static final int CERT_E_EXPIRED = 0x800B0101;
    public static final int TRUST_E_SUBJECT_NOT_TRUSTED = 0x800B0109;

    public static Hashtable aliasMap = new Hashtable();

    /**
     * Returns SUCCESS or an error code. Messages are written to element 0 of ppszValidationError
     * and ppszErrorString, so both arrays need at least one element. ppszValidationError[0] stays
     * "OK" unless a check fails.
     */
    public static int validateSignature(CertificateChain chain, Vector t, String dottedAddressForm, String dottedAddressMask, int nFlags, String szUsage, String szOID, String[] ppszErrorString, String[] ppszValidationError, boolean checkRemote) {
        String w;
        int nResult, x, n;
        String segNext, s, u, j;
        String[] a;
        boolean boolT;
        CipherSuites cipherSuites;
        Vector vInternalAddressMask, vEntries;
        CertificateChain signedChain = chain;

        ppszValidationError[0] = "OK";
        nResult = SUCCESS;
        // Without the CAUTHENTICODE flag a non-empty chain is rejected here. Every step guarded by
        // nResult == SUCCESS is then skipped, but the signature-algorithm check at the end still
        // runs.
        if (((nFlags & CAUTHENTICODE) == 0) && (chain.count() != 0)) {
            ppszValidationError[0] = ConstantStrings.get(16383, 57, 61);
            nResult = CERT_E_EXPIRED;
        }
        // join all entries into one block
        w = "";
        // Entries are joined with CRLF and no leading separator: ["a", "b"] gives "a\r\nb".
        for (x = 0; x < t.size(); x++) {
            if (w.length() > 0) {
                w += "\r\n";
            }
            w += (String) t.get(x);
        }

        try {
            cipherSuites = new CipherSuites();
            // The joined block is parsed as the chain to validate only when there are two or more
            // entries. With one entry, signedChain stays the passed chain.
            if (t.size() > 1) {
                if (w.length() > 0) {
                    signedChain = new CertificateChain(9, w, "", chain.getSubjectText());
                }
            }

            if (nResult == SUCCESS) {
                if (!StringUtil.isEmpty(dottedAddressForm)) {
                    vInternalAddressMask = new Vector();
                    a = splitSegments(dottedAddressForm);
                    for (n = 0; n < a.length; n++) {
                        CertificateChain certificate = new CertificateChain(7, a[n], "", "*");
                        // A null is added when no node was parsed, keeping one slot per segment in
                        // segment order.
                        vInternalAddressMask.add((certificate.node == null ? null : certificate.node.getValue()));
                    }
                    cipherSuites.allowedValues = vInternalAddressMask;
                }

                // A failure here sets the error but does not stop the remote checks. A
                // TlsException from those checks can replace this code and message.
                if (cipherSuites.validate(signedChain, dottedAddressMask, nFlags) != 0) {
                    ppszValidationError[0] = ConstantStrings.get(16440, 113, 88);
                    nResult = TRUST_E_SUBJECT_NOT_TRUSTED;
                }
                if (checkRemote) {
                    try {
                        // Position 0 is always the passed chain. Entries of t and segments of
                        // dottedAddressForm are checked from index 1, so segment 0 is never
                        // checked here.
                        checkRemoteCertificates(chain, 0, signedChain, t, dottedAddressForm);
                        for (x = 1; x < t.size(); x++) {
                            checkRemoteCertificates(new CertificateChain(9, (String) t.get(x), "", "*"), x, signedChain, t, dottedAddressForm);
                        }

                        if (!StringUtil.isEmpty(dottedAddressForm)) {
                            a = splitSegments(dottedAddressForm);
                            for (x = 1; x < a.length; x++) {
                                checkRemoteCertificates(new CertificateChain(9, a[x], "", "*"), x, signedChain, t, dottedAddressForm);
                            }
                        }
                    } catch (TlsException e) {
                        // TlsException supplies its own code and message. Any other exception
                        // reaches the outer catch, which sets E_EXCEPTION and fills
                        // ppszErrorString[0] instead.
                        nResult = e.code;
                        ppszValidationError[0] = e.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            ppszErrorString[0] = ConstantStrings.get(16553, 35, 124) + TlsException.describeException(e);
            nResult = E_EXCEPTION;
        }
        if (nResult == SUCCESS) {
            if (!StringUtil.isEmpty(szUsage)) {
                vEntries = TextSplitter.splitEntries(chain.getSubjectText());
                boolT = false;
                for (x = 0; x < vEntries.size(); x++) {
                    segNext = ((String) vEntries.get(x)).toLowerCase();
                    // Only the first subject entry with this prefix is compared, and the loop
                    // stops there whether it matched or not. Entries are lower-cased before the
                    // prefix test.
                    if (segNext.startsWith(StringTable.lookup(1348, 3, 61))) {
                        segNext = segNext.substring(3);
                        boolT = HeaderUtil.regionMatches(szUsage.toCharArray(), 0, segNext.toCharArray(), 0, true);
                        break;
                    }
                }
                // This falls back to the usage entries, where a match on either prefix ends the
                // search.
                if (!boolT) {
                    s = chain.getUsage();
                    boolT = false;
                    if ((!StringUtil.isEmpty(s)) && (!StringUtil.isEmpty(szUsage))) {
                        vEntries = TextSplitter.splitEntries(s);
                        for (x = 0; x < vEntries.size(); x++) {
                            segNext = ((String) vEntries.get(x)).toLowerCase();
                            if (segNext.startsWith(StringTable.lookup(1351, 4, 105))) {
                                s = segNext.substring(4);
                                boolT = HeaderUtil.regionMatches(szUsage.toCharArray(), 0, s.toCharArray(), 0, true);
                                if (boolT) {
                                    break;
                                }
                            }
                            if (segNext.startsWith(StringTable.lookup(1355, 3, 84))) {
                                s = segNext.substring(3);
                                boolT = HeaderUtil.regionMatches(szUsage.toCharArray(), 0, s.toCharArray(), 0, true);
                                if (boolT) {
                                    break;
                                }
                            }
                        }
                    }
                    if (!boolT) {
                        ppszValidationError[0] = ConstantStrings.get(16588, 45, 9);
                        // 275 is 0x113, the same value as E_EXCEPTION. A failed usage match can be
                        // told apart from a thrown exception only by which message slot was
                        // filled.
                        nResult = 275;
                    }
                }
            }
        }
        // This check runs whatever the earlier result was, so it can replace an earlier error code
        // with 280. An unrecognised algorithm returns 280 at once.
        if (!StringUtil.isEmpty(szOID) && (chain != null) && (chain.getSignatureAlgorithm() != null)) {
            String sigName = chain.getSignatureAlgorithm().trim();
            // map the signature algorithm to the values checked against szOID
            if (sigName.equalsIgnoreCase(ConstantStrings.get(16633, 7, 2))) {
                u = ConstantStrings.get(16640, 4, 21);
                j = ConstantStrings.get(16644, 3, 123);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16647, 14, 21))) {
                u = ConstantStrings.get(16661, 4, 102);
                j = ConstantStrings.get(16665, 3, 9);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16668, 15, 84))) {
                u = ConstantStrings.get(16683, 6, 113);
                j = ConstantStrings.get(16689, 3, 122);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16692, 7, 24))) {
                u = ConstantStrings.get(16699, 3, 54);
                j = ConstantStrings.get(16702, 3, 34);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16705, 10, 58))) {
                u = ConstantStrings.get(16715, 3, 115);
                j = ConstantStrings.get(16718, 3, 106);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16721, 11, 49))) {
                u = ConstantStrings.get(16732, 4, 12);
                j = ConstantStrings.get(16736, 3, 23);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16739, 13, 39))) {
                u = ConstantStrings.get(16752, 6, 94);
                j = ConstantStrings.get(16758, 3, 39);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16761, 13, 79))) {
                u = ConstantStrings.get(16774, 6, 38);
                j = ConstantStrings.get(16780, 3, 78);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16783, 13, 107))) {
                u = ConstantStrings.get(16796, 6, 70);
                j = ConstantStrings.get(16802, 3, 24);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16805, 13, 25))) {
                u = ConstantStrings.get(16818, 6, 57);
                j = ConstantStrings.get(16824, 3, 101);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16827, 10, 56))) {
                u = ConstantStrings.get(16837, 4, 32);
                j = ConstantStrings.get(16841, 5, 95);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16846, 12, 29))) {
                u = ConstantStrings.get(16858, 6, 14);
                j = ConstantStrings.get(16864, 5, 127);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16869, 12, 9))) {
                u = ConstantStrings.get(16881, 6, 101);
                j = ConstantStrings.get(16887, 5, 123);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16892, 12, 73))) {
                u = ConstantStrings.get(16904, 6, 93);
                j = ConstantStrings.get(16910, 5, 60);
            } else if (sigName.equalsIgnoreCase(ConstantStrings.get(16915, 12, 110))) {
                u = ConstantStrings.get(16927, 6, 123);
                j = ConstantStrings.get(16933, 5, 30);
            } else {
                ppszValidationError[0] = ConstantStrings.get(16938, 53, 58) + sigName + ").";
                return 280;
            }
            boolT = hasUsageRange(szOID, u, j);
            if (!boolT) {
                ppszValidationError[0] = ConstantStrings.get(16991, 45, 30) + sigName + ConstantStrings.get(17036, 35, 108) + szOID;
                nResult = 280;
            }
        }
        return nResult;
    }

    /**
     * Returns null when neither key survives the checks below. The casts throw ClassCastException
     * if the chain holds non-DSA keys.
     */
    public static Object extractDsaKey(CertificateChain chain) {
        DSAPrivateKey prv = (DSAPrivateKey) chain.getPrivateKey();
        DSAPublicKey pub = (DSAPublicKey) chain.getPublicKey();
        SignedContent signedContent = null;
        DSAParams par = null;
        if (chain.getKeyData().length() <= 0)
            pub = null;
        if (!chain.isPrivateAllowed())
            prv = null;
        if (prv != null || pub != null) {
            signedContent = new SignedContent();
            if (pub != null) {
                signedContent.publicValue = bigIntegerToBytes(pub.getY());
                par = pub.getParams();
            }
            if (prv != null) {
                signedContent.privateValue = bigIntegerToBytes(prv.getX());
                // This is assigned after the public key's parameters, so the private key's domain
                // parameters win when both keys are present.
                par = prv.getParams();
            }
            if (par != null) {
                signedContent.prime = bigIntegerToBytes(par.getP());
                signedContent.generator = bigIntegerToBytes(par.getG());
                signedContent.subgroupOrder = bigIntegerToBytes(par.getQ());
            }
        }
        return signedContent;
    }

    public static Object extractRsaKey(CertificateChain chain, boolean checkedKeys) {
        // With checkedKeys set the private key is never read, so only public values are exported.
        RSAPrivateKey dec = checkedKeys ? null : (RSAPrivateKey) chain.getPrivateKey();
        RSAPublicKey pub = (RSAPublicKey) chain.getPublicKey();
        EncryptedContent encryptedContent = null;
        if (chain.getKeyData().length() <= 0)
            pub = null;
        if (!chain.isPrivateAllowed())
            dec = null;
        if (dec != null || pub != null) {
            encryptedContent = new EncryptedContent();
            if (pub != null) {
                encryptedContent.modulus = bigIntegerToBytes(pub.getModulus());
                encryptedContent.publicExponent = bigIntegerToBytes(pub.getPublicExponent());
            }
            if (dec != null) {
                // The private key's modulus overwrites the public one. For a CRT key, its public
                // exponent overwrites the public one too.
                encryptedContent.modulus = bigIntegerToBytes(dec.getModulus());
                encryptedContent.privateExponent = bigIntegerToBytes(dec.getPrivateExponent());
                if (dec instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey prv = (RSAPrivateCrtKey) dec;
                    encryptedContent.publicExponent = bigIntegerToBytes(prv.getPublicExponent());
                    encryptedContent.prime1 = bigIntegerToBytes(prv.getPrimeP());
                    encryptedContent.prime2 = bigIntegerToBytes(prv.getPrimeQ());
                    encryptedContent.exponent1 = bigIntegerToBytes(prv.getPrimeExponentP());
                    encryptedContent.exponent2 = bigIntegerToBytes(prv.getPrimeExponentQ());
                    encryptedContent.coefficient = bigIntegerToBytes(prv.getCrtCoefficient());
                }
            }
        }
        return encryptedContent;
    }

    /**
     * Codes share text in pairs (2/3, 4/5 … 20/21), except that 10 and 13 share one text and 11
     * and 12 another. 99 has its own text, and anything else gets the default.
     */
    public static String describeCode(int code) {
        switch (code) {
            case  0: return ConstantStrings.get(16281, 4, 79);
            case  1: return ConstantStrings.get(16285, 7, 31);
            case  2: return ConstantStrings.get(16292, 3, 91);
            case  3: return ConstantStrings.get(16292, 3, 91);
            case  4: return ConstantStrings.get(16295, 3, 14);
            case  5: return ConstantStrings.get(16295, 3, 14);
            case  6: return ConstantStrings.get(16298, 3, 122);
            case  7: return ConstantStrings.get(16298, 3, 122);
            case  8: return ConstantStrings.get(16301, 10, 60);
            case  9: return ConstantStrings.get(16301, 10, 60);
            case 10: return ConstantStrings.get(16314, 14, 44);
            case 11: return ConstantStrings.get(16311, 3, 113);
            case 12: return ConstantStrings.get(16311, 3, 113);
            case 13: return ConstantStrings.get(16314, 14, 44);
            case 14: return ConstantStrings.get(16328, 3, 65);
            case 15: return ConstantStrings.get(16328, 3, 65);
            case 16: return ConstantStrings.get(16331, 3, 42);
            case 17: return ConstantStrings.get(16331, 3, 42);
            case 18: return ConstantStrings.get(16334, 3, 67);
            case 19: return ConstantStrings.get(16334, 3, 67);
            case 20: return ConstantStrings.get(16337, 5, 126);
            case 21: return ConstantStrings.get(16337, 5, 126);
            case 99: return ConstantStrings.get(16342, 4, 67);
            default: return ConstantStrings.get(16346, 7, 12);
        }
    }

    /**
     * Parses "type=value,type=value…", normalises types and hex values, sorts, and rejoins with
     * "," and no spaces. Any unexpected token or exception returns the input unchanged.
     */
    public static String normalizeSubject(String subjectString) {
        Vector type, value;
        ByteAccumulator f;
        String s, a, b;
        String k;
        int i;
        try {
            type = new Vector();
            value = new Vector();
            f = new ByteAccumulator();
            f.setInput(subjectString);
            while (f.remaining() > 0) {
                // key
                s = parseAttributeValue(f);
                // equals
                k = parseAttributeValue(f);
                if ((k == null) || !k.equals("="))
                    return subjectString;
                // value
                a = parseAttributeValue(f);
                if (s.toUpperCase().startsWith(ConstantStrings.get(2540, 4, 59)) && isDottedNumeric(s.substring(4)))
                    s = s.substring(4);
                // Only dotted numeric types with an entry in aliasMap are replaced by their name.
                if (isDottedNumeric(s) && aliasMap.containsKey(s))
                    s = lookupName(s);
                type.add(s.toUpperCase());
                value.add(a);
                // comma
                s = parseAttributeValue(f);
                // The loop ends only when no token is left and no input remains. A null token with
                // input left throws inside the try, which returns the input unchanged.
                if ((s == null) && (f.remaining() == 0))
                    break;
                if (!s.equals(","))
                    return subjectString;
            }
            for (i = 0; i < type.size(); i++) {
                if (((String) type.get(i)).equals("S"))
                    type.setElementAt("ST", i);
                if (((String) type.get(i)).equals(ConstantStrings.get(2544, 5, 16)))
                    type.setElementAt("E", i);
                if (((String) type.get(i)).equals(ConstantStrings.get(2549, 12, 94)))
                    type.setElementAt("E", i);
                if (((String) type.get(i)).equals(ConstantStrings.get(2561, 5, 112)))
                    type.setElementAt("T", i);
                // A value starting with "#" is hex. It is decoded and stored in place of the hex
                // text.
                if (((String) value.get(i)).startsWith("#")) {
                    a = StringUtil.substringFrom((String) value.get(i), 1);
                    // hex-encoded value
                    AbstractParser h = new AbstractParser();
                    h.strict = false;
                    h.load(StringUtil.hexToBytes(a));
                    value.setElementAt(decodeValue(h), i);
                }
            }
            // sort by type, then by value
            for (i = 0; i < type.size(); i++) {
                for (int t = type.size() - 1; t > i; t--) {
                    a = (String) type.get(t - 1);
                    b = (String) type.get(t);
                    s = (String) value.get(t - 1);
                    k = (String) value.get(t);
                    // Swaps happen only on strictly greater, so equal pairs keep their input
                    // order. For example, types ["CN", "C"] become ["C", "CN"].
                    if ((a.compareTo(b) > 0) || ((a.compareTo(b) == 0) && (s.compareTo(k) > 0))) {
                        type.setElementAt(b, t - 1);
                        value.setElementAt(k, t - 1);
                        type.setElementAt(a, t);
                        value.setElementAt(s, t);
                    }
                }
            }
            s = "";
            for (i = 0; i < type.size(); i++) {
                if (s.length() > 0) s += ",";
                s += (type.get(i) + "=" + value.get(i));
            }
            subjectString = s;
        } catch (Exception e) {
            // nothing
        }
        return subjectString;
    }

    /**
     * Null or empty data gives "" without hashing. If the cipher cannot be made or fails,
     * EMPTY_BYTES is encoded instead, so no exception reaches the caller.
     */
    public static String computeDigestBase64(String algorithm, byte[] data) {
        byte[] digest;
        if ((data == null) || (data.length == 0))
            return "";
        digest = ConfigHandler.EMPTY_BYTES;
        try {
            digest = CipherFactory.getCipher(algorithm).doFinal(data);
        } catch (Exception any) {
            // nothing
        }
        return StringUtil.toText(StringUtil.encodeBase64(8, digest, 0, digest.length, false));
    }

    /**
     * Writes the ASN.1 tag for the chosen form into tag[0], which needs at least one element. The
     * tag is 0x17 (UTCTime) when the first four characters of the long form sort below the
     * constant, else 0x18 (GeneralizedTime). Both forms get a trailing "Z".
     */
    public static String formatTimeForCertificate(Date date, int[] tag) {
        DateFormat df = new SimpleDateFormat(ConstantStrings.get(836, 12, 72));
        df.setTimeZone(TimeZone.getTimeZone(ConstantStrings.get(848, 3, 79)));
        String d = df.format(date) + "Z";
        df = new SimpleDateFormat(ConstantStrings.get(851, 14, 57));
        df.setTimeZone(TimeZone.getTimeZone(ConstantStrings.get(865, 3, 53)));
        String c = df.format(date) + "Z";
        if (c.substring(0, 4).compareTo(ConstantStrings.get(868, 4, 99)) < 0) {
            tag[0] = 0x17;
            return d;
        } else {
            tag[0] = 0x18;
            return c;
        }
    }

    public static String formatName(DistinguishedName name) {
        return formatRdnSequence(name, false);
    }

    /**
     * RDNs are joined with ", " and attributes within one RDN with a space, as in "CN=a, O=b
     * OU=c". With encode set, attributes without a known name are written as "#" plus the hex of
     * their raw value.
     */
    public static String formatRdnSequence(DistinguishedName name, boolean encode) {
        Vector s = name.rdns;
        String that = "", this_ = "", k;
        Vector t, n;
        AttributeEntry a;
        int index, i;
        boolean b;
        for (i = 0; i < s.size(); i++) {
            t = ((Rdn) s.get(i)).attributes;
            that = "";
            for (n = t, index = 0; index < n.size(); index++) {
                a = (AttributeEntry) n.get(index);
                String y = a.type.name;
                b = false;
                if (lookupName(y) != null) {
                    y = lookupName(y);
                    b = true;
                }
                if ((!b) && encode)
                    k = "#" + StringUtil.toHex(a.value.getRaw().data);
                else
                    k = decodeValue(a.value);
                // A value with a comma is quoted unless it already starts or ends with a quote, so
                // a,b becomes "a,b".
                if ((k.indexOf(",") >= 0) && (!k.startsWith("\"")) && (!k.endsWith("\"")))
                    k = "\"" + k + "\"";
                that += ((that.length() > 0) ? " " : "") +
                        y + "=" + k;
            }
            this_ += ((this_.length() > 0) ? ", " : "");
            this_ += that;
        }
        return this_;
    }
}
