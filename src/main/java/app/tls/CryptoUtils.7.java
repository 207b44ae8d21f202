package app.tls;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class CryptoUtils {
    /**
     * Entry i masks bit i of a byte counted from the most significant end: BIT_MASKS[0] is 128
     * (0x80) and BIT_MASKS[7] is 1.
     */
    public static final int[] BIT_MASKS = new int[]{128, 64, 32, 16, 8, 4, 2, 1};
    public static final String CONSTANT_B = ConstantStrings.get(123, 14, 42);
    public static final String DEFAULT_ENCODING = ConstantStrings.get(137, 17, 23);
    public static final String LABEL_FOUR = ConstantStrings.get(171, 5, 22);
    public static final String CONSTANT_D = ConstantStrings.get(176, 20, 42);
    public static final String ERROR_TEXT = ConstantStrings.get(389, 58, 56);
    public static final String MARKER_G = ConstantStrings.get(447, 19, 75);
    public static final String MARKER_H = ConstantStrings.get(466, 19, 69);
    public static final String CONSTANT_F = ConstantStrings.get(485, 19, 80);
    public static final String MARKER_I = ConstantStrings.get(504, 7, 12);
    public static final String LABEL_FIVE = ConstantStrings.get(511, 7, 86);
    public static final String CONSTANT_G = ConstantStrings.get(518, 11, 72);
    public static final String TAG = ConstantStrings.get(529, 9, 17);

    public static void parseKeyList(String content, Vector singleKeys, Vector keyPairs) {
        // Cheap text check before parsing: input containing none of the three markers is rejected
        // with code 271 without building a tree.
        if (content.indexOf(ConstantStrings.get(13922, 11, 55)) < 0
                && content.indexOf(ConstantStrings.get(13933, 11, 51)) < 0
                && content.indexOf(ConstantStrings.get(13944, 8, 103)) < 0) {
            throw new TlsException(271, ConstantStrings.get(14082, 62, 127));
        }
        Vector stack;
        SessionState session = new SessionState(null, new Object());
        session.setStrict(true);
        session.parse(content);
        stack = new Vector<>();
        TlvNode currentNode = session.root;
        if (currentNode != null) {
            stack.add(currentNode);
        }
        // depth-first walk over the parsed tree
        while (stack.size() > 0) {
            // Children are pushed in order and popped from the end, so later siblings are visited
            // first. Keys are therefore appended in reverse of their sibling order.
            currentNode = (TlvNode) stack.get(stack.size() - 1);
            stack.removeElementAt(stack.size() - 1);
            // A recognised key node is consumed whole and its children are never pushed, so keys
            // nested inside another key node are not collected.
            if (currentNode.isNamed(ConstantStrings.get(13952, 8, 57))) {
                currentNode = currentNode.child(ConstantStrings.get(13960, 15, 61));
                // A node of this kind without the expected child is skipped silently, and nothing
                // is added for it.
                if (currentNode != null) {
                    EncodedKey encodedKey = new EncodedKey(ByteUtil.decode(currentNode.getValue()));
                    singleKeys.add(encodedKey);
                }
            } else if (currentNode.isNamed(ConstantStrings.get(13975, 11, 24))) {
                KeyDescriptor key = new KeyDescriptor();
                key.type = 1;
                // Unknown child names are ignored. A repeated name overwrites the value read
                // earlier, and fields with no matching child keep the defaults of a new
                // KeyDescriptor.
                for (int count = 0; count < currentNode.childCount; count++) {
                    TlvNode child = currentNode.childAt(count);
                    if (child.isNamed(ConstantStrings.get(13986, 7, 66))) {
                        key.rsa.publicExponent = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed(ConstantStrings.get(13993, 8, 41))) {
                        key.rsa.modulus = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed("D")) {
                        key.rsa.privateExponent = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed("P")) {
                        key.rsa.prime1 = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed("Q")) {
                        key.rsa.prime2 = ByteUtil.decode(child.getValue());
                    } else if (child.isNamed(ConstantStrings.get(14001, 8, 45))) {
                        key.rsa.exponent1 = ByteUtil.decode(child.getValue());
                    }
                }
                keyPairs.add(key);
            } else if (currentNode.isNamed(ConstantStrings.get(14009, 11, 12))) {
                KeyDescriptor key = new KeyDescriptor();
                key.type = 2;
                for (int count2 = 0; count2 < currentNode.childCount; count2++) {
                    TlvNode child2 = currentNode.childAt(count2);
                    if (child2.isNamed("P")) {
                        key.dsa.p = ByteUtil.decode(child2.getValue());
                    } else if (child2.isNamed("Q")) {
                        key.dsa.q = ByteUtil.decode(child2.getValue());
                    } else if (child2.isNamed("G")) {
                        key.dsa.g = ByteUtil.decode(child2.getValue());
                    } else if (child2.isNamed("Y")) {
                        key.dsa.y = ByteUtil.decode(child2.getValue());
                    } else if (child2.isNamed("X")) {
                        key.dsa.x = ByteUtil.decode(child2.getValue());
                    }
                }
                keyPairs.add(key);
            } else {
                int count3 = 0;
                while (count3 < currentNode.childCount) {
                    stack.add(currentNode.childAt(count3));
                    count3++;
                }
            }
        }
        // Reached only after the whole tree is walked, so a document holding at least one
        // recognised key succeeds even if other nodes are ignored.
        if (singleKeys.size() <= 0 && keyPairs.size() <= 0) {
            throw new TlsException(271, ConstantStrings.get(14020, 62, 19));
        }
    }

    public static void orderChain(Vector certs) {
        Vector ordered;
        SignerEntry entry;
        SignerEntry entry2;
        int count2 = 0;
        // Empty and single-element lists are already ordered.
        if (certs.size() <= 1) {
            return;
        }
        ordered = new Vector<>();
        entry = (SignerEntry) certs.get(0);
        certs.removeElementAt(0);
        ordered.add(entry);
        // extend the chain towards the front, then towards the back
        while (true) {
            // Grow the chain at the front from the current head until no match remains. Each
            // accepted entry is taken out of certs, so it cannot be matched again and the loop
            // ends.
            entry = removeMatchingEntry(entry, certs, true);
            if (entry == null) {
                break;
            }
            ordered.insertElementAt(entry, 0);
            certs.remove(entry);
        }
        // Grow from the current tail, which may be the seed itself when nothing was prepended.
        entry2 = (SignerEntry) ordered.get(ordered.size() - 1);
        while (true) {
            entry2 = removeMatchingEntry(entry2, certs, false);
            if (entry2 == null) {
                break;
            }
            ordered.add(entry2);
            certs.remove(entry2);
        }
        // Entries that fit neither end are kept, after the chain and in their original relative
        // order.
        for (int curveId = 0; curveId < certs.size(); curveId++) {
            ordered.add(certs.get(curveId));
        }
        // The result is written back into the caller's Vector rather than returned, so references
        // to certs see the new order.
        certs.clear();
        while (count2 < ordered.size()) {
            certs.add(ordered.get(count2));
            count2++;
        }
    }

    public static void decodeBinary(KeyDescriptor key, int kind, byte[] contents) {
        key.type = kind;
        parseKeyStructure(key, contents, decodeOid(contents) != "");
    }

    public static void parseKeyText(KeyDescriptor key, String content, String passphrase) {
        String key2;
        String value;
        int count3;
        Hashtable props = new Hashtable();
        Map hashtable = new Hashtable();
        int pos = 0;
        int length = content.length();
        String[] line = new String[]{""};
        while (pos < length) {
            pos = readLine(content, pos, line);
            line[0] = line[0].trim();
            // Lines without a colon are ignored. A line is split at its first colon only, so a
            // value may itself contain colons.
            if (line[0].contains(":")) {
                int colonPos = line[0].indexOf(":");
                key2 = line[0].substring(0, colonPos).trim();
                value = line[0].substring(colonPos + 1).trim();
                // A repeated header replaces the earlier value.
                props.put(key2, value);
                if (key2.equals(ConstantStrings.get(14256, 12, 8))) {
                    // This header's value is a line count. That many following lines are trimmed,
                    // joined without separators and consumed here, so they are never parsed as
                    // headers. A non-numeric count throws NumberFormatException.
                    count3 = Integer.parseInt(value);
                    String txt = "";
                    for (int i = 0; i < count3; i++) {
                        pos = readLine(content, pos, line);
                        line[0] = line[0].trim();
                        txt = TextBuilder.append(txt).append(line[0]).toString();
                    }
                    hashtable.put(ConstantStrings.get(14268, 6, 108), txt);
                }
                if (key2.equals(ConstantStrings.get(14274, 13, 118))) {
                    count3 = Integer.parseInt(value);
                    String txt = "";
                    for (int i = 0; i < count3; i++) {
                        pos = readLine(content, pos, line);
                        line[0] = line[0].trim();
                        txt = TextBuilder.append(txt).append(line[0]).toString();
                    }
                    hashtable.put(ConstantStrings.get(14287, 7, 73), txt);
                }
            }
        }

        // count3 is reused below as a validity flag: 1 means the header set is accepted and 0
        // means it is rejected with code 271.
        if (props.containsKey(ConstantStrings.get(14294, 21, 99))) {
            if (props.containsKey(ConstantStrings.get(14315, 10, 94))
                    && props.containsKey(ConstantStrings.get(14325, 7, 108))
                    && props.containsKey(ConstantStrings.get(14332, 12, 40))
                    && props.containsKey(ConstantStrings.get(14344, 13, 26))
                    && props.containsKey(ConstantStrings.get(14357, 11, 109))) {
                value = (String) props.get(ConstantStrings.get(14368, 21, 58));
                if (value.equals(ConstantStrings.get(14389, 7, 41)) ||
                        value.equals(ConstantStrings.get(14396, 7, 15)) ||
                        value.equals(ConstantStrings.get(14403, 7, 51)) ||
                        value.equals(ConstantStrings.get(14410, 11, 30)) ||
                        value.equals(ConstantStrings.get(14421, 9, 65)) ||
                        value.equals(ConstantStrings.get(14430, 19, 101)) ||
                        value.equals(ConstantStrings.get(14449, 19, 51)) ||
                        value.equals(ConstantStrings.get(14468, 19, 52))) {
                    String keyAlgo = (String) props.get(ConstantStrings.get(14487, 10, 78));
                    // If the algorithm is the first name, five extra headers must also be present.
                    // Otherwise only the second name is accepted.
                    if (keyAlgo.equals(ConstantStrings.get(14497, 10, 14))
                            ? props.containsKey(ConstantStrings.get(14507, 14, 47))
                            && props.containsKey(ConstantStrings.get(14521, 13, 67))
                            && props.containsKey(ConstantStrings.get(14534, 13, 61))
                            && props.containsKey(ConstantStrings.get(14547, 18, 97))
                            && props.containsKey(ConstantStrings.get(14565, 11, 63))
                            : keyAlgo.equals(ConstantStrings.get(14576, 4, 17))) {
                        count3 = 1;
                    } else {
                        count3 = 0;
                    }
                } else {
                    count3 = 0;
                }
            } else {
                count3 = 0;
            }
        } else if ((props.containsKey(ConstantStrings.get(14580, 21, 117))
                || props.containsKey(ConstantStrings.get(14601, 21, 29)))
                && props.containsKey(ConstantStrings.get(14622, 10, 96))
                && props.containsKey(ConstantStrings.get(14632, 7, 62))
                && props.containsKey(ConstantStrings.get(14639, 12, 17))
                && props.containsKey(ConstantStrings.get(14651, 13, 14))
                && props.containsKey(ConstantStrings.get(14664, 11, 123))) {
            // Reads whichever of the two alternative header names is present.
            value = (String) props.get(props.containsKey(ConstantStrings.get(14675, 21, 29)) ? ConstantStrings.get(14696, 21, 117) : ConstantStrings.get(14717, 21, 97));
            if (value.equals(ConstantStrings.get(14738, 7, 47)) || value.equals(ConstantStrings.get(14745, 7, 0)) || value.equals(ConstantStrings.get(14752, 7, 27)) || value.equals(ConstantStrings.get(14759, 11, 72)) || value.equals(ConstantStrings.get(14770, 9, 10)) || value.equals(ConstantStrings.get(14779, 19, 0)) || value.equals(ConstantStrings.get(14798, 19, 81)) || value.equals(ConstantStrings.get(14817, 19, 33))) {
                String keyAlgo = (String) props.get(ConstantStrings.get(14836, 10, 91));
                if (keyAlgo.equals(ConstantStrings.get(14846, 10, 2)) || keyAlgo.equals(ConstantStrings.get(14856, 4, 92))) {
                    count3 = 1;
                } else {
                    count3 = 0;
                }
            } else {
                count3 = 0;
            }
        } else {
            count3 = 0;
        }

        if (count3 == 0) {
            throw new TlsException(271, ConstantStrings.get(9612, 62, 65));
        }
        value = (String) props.get(ConstantStrings.get(9674, 10, 58));
        String encryptedPrivate = (String) hashtable.get(ConstantStrings.get(9684, 6, 111));
        String publicValue = (String) hashtable.get(ConstantStrings.get(9690, 7, 23));
        byte[] derivedKey = null;
        // A key is derived from the passphrase only when this header exists and the value matches
        // case-insensitively. Otherwise derivedKey stays null and is passed on as null.
        if (props.containsKey(ConstantStrings.get(9697, 21, 21)) && value.equalsIgnoreCase(ConstantStrings.get(9718, 10, 112))) {
            try {
                CipherParams params = new CipherParams();
                String modeText = (String) props.get(ConstantStrings.get(9728, 14, 19));
                // If no mode name matches, params.mode keeps its default.
                if (ByteUtil.matchesIgnoreCase(modeText, MessageStrings.get(0, 7, 96))) {
                    params.mode = 0;
                } else if (modeText.equalsIgnoreCase(MessageStrings.get(7, 7, 102))) {
                    params.mode = 1;
                } else if (modeText.equalsIgnoreCase(MessageStrings.get(14, 8, 92))) {
                    params.mode = 2;
                }
                params.iterations = Integer.parseInt((String) props.get(ConstantStrings.get(9742, 13, 0)));
                params.keyLength = Integer.parseInt((String) props.get(ConstantStrings.get(9755, 13, 92)));
                params.blockSize = Integer.parseInt((String) props.get(ConstantStrings.get(9768, 18, 78)));
                params.salt = ByteUtil.decodeHex((String) props.get(ConstantStrings.get(9786, 11, 78)));
                // String.getBytes() uses the platform default charset, so the derived key for a
                // non-ASCII passphrase depends on that charset.
                byte[] pass = passphrase.getBytes();
                derivedKey = params.process(pass, 0, pass.length);
            } catch (Exception e4) {
                throw new TlsException(280, ERROR_TEXT);
            }
        }

        byte[] publicBytes = CryptoUtils.applyAesWithKey(normalizeBytes(ByteUtil.toByteArray(publicValue)), derivedKey, passphrase, value);
        TlsBuffer publicBuffer = new TlsBuffer(publicBytes);
        TlsBuffer encryptedBuffer = new TlsBuffer(normalizeBytes(encryptedPrivate.getBytes()));

        try {
            // The first field of the blob that is not passed through applyAesWithKey names the
            // algorithm. Despite the variable names, that blob carries the public fields, and the
            // blob produced by applyAesWithKey carries the private ones.
            key2 = encryptedBuffer.readString();
        } catch (TlsException e5) {
            throw new TlsException(e5, 271, ConstantStrings.get(9797, 107, 80));
        }

        // Fields are read strictly in sequence from each buffer, so the order of these reads must
        // match the order in which they were written.
        if (key2.equalsIgnoreCase(MARKER_I)) {
            key.type = 1;
            try {
                key.rsa.modulus = encryptedBuffer.readBytes();
                key.rsa.publicExponent = encryptedBuffer.readBytes();
                key.rsa.privateExponent = publicBuffer.readBytes();
                key.rsa.prime1 = publicBuffer.readBytes();
                key.rsa.prime2 = publicBuffer.readBytes();
                key.rsa.exponent1 = publicBuffer.readBytes();
            } catch (Exception e6) {
                throw new TlsException(280, ERROR_TEXT);
            }
        } else if (key2.equalsIgnoreCase(LABEL_FIVE)) {
            key.type = 2;
            try {
                key.dsa.p = encryptedBuffer.readBytes();
                key.dsa.q = encryptedBuffer.readBytes();
                key.dsa.g = encryptedBuffer.readBytes();
                key.dsa.y = encryptedBuffer.readBytes();
                key.dsa.x = publicBuffer.readBytes();
            } catch (Exception e7) {
                throw new TlsException(280, ERROR_TEXT);
            }
        } else if (key2.equalsIgnoreCase(CONSTANT_G) || key2.equalsIgnoreCase(TAG)) {
            key.type = 4;
            byte[] privateBytes;
            byte[] certPublicBytes;
            try {
                privateBytes = publicBuffer.readBytes();
                certPublicBytes = encryptedBuffer.readBytes();
            } catch (Exception e8) {
                throw new TlsException(280, ERROR_TEXT);
            }
            // Both tags give type 4 and differ only in curveId: 3 for CONSTANT_G and 4 for TAG.
            key.cert.curveId = key2.equalsIgnoreCase(CONSTANT_G) ? 3 : 4;
            key.cert.publicBytes = certPublicBytes;
            key.cert.privateBytes = privateBytes;
        } else if (key2.equalsIgnoreCase(MARKER_G) || key2.equalsIgnoreCase(MARKER_H) || key2.equalsIgnoreCase(CONSTANT_F)) {
            key.type = 3;
            try {
                key.ec.curveId = EcParams.lookupCurve(encryptedBuffer.readString());
                key.ec.setPublicBytes(encryptedBuffer.readBytes());
                key.ec.seed = publicBuffer.readBytes();
            } catch (Exception e9) {
                throw new TlsException(280, ERROR_TEXT);
            }
        } else {
            // An algorithm name that matches none of the known tags is rejected with code 271.
            throw new TlsException(271, ConstantStrings.get(9904, 69, 22));
        }
    }

    public static void fillFromPublicKey(KeyDescriptor key, KeyInfoReader info) {
        parseKeyEntry(key, ByteUtil.encode(ByteUtil.decodeWith(info.getAlgorithm(), ConstantStrings.get(8252, 10, 66))));
    }

    public static void fillFromKeySpec(KeyDescriptor key, KeyPairData params) {
        // Reset first so that fields the chosen kind does not set, or whose source is null, are
        // left cleared and not stale.
        key.reset();
        int kind = params.kind;
        if (kind == 1) {
            RsaParams rsa = (RsaParams) params;
            key.type = 1;
            BigInteger modulus = rsa.modulus;
            if (modulus != null) {
                // BigInteger.toByteArray is minimal big-endian two's complement, so a set top bit
                // gains a leading zero byte. For example, 255 gives {0x00, 0xFF}.
                key.rsa.modulus = modulus.toByteArray();
            }
            modulus = rsa.publicExponent;
            if (modulus != null) {
                key.rsa.publicExponent = modulus.toByteArray();
            }
            modulus = rsa.privateExponent;
            if (modulus != null) {
                key.rsa.prime1 = modulus.toByteArray();
            }
            modulus = rsa.prime1;
            if (modulus != null) {
                key.rsa.prime2 = modulus.toByteArray();
            }
            modulus = rsa.prime2;
            if (modulus != null) {
                key.rsa.exponent2 = modulus.toByteArray();
            }
            modulus = rsa.exponent1;
            if (modulus != null) {
                key.rsa.coefficient = modulus.toByteArray();
            }
            modulus = rsa.exponent2;
            if (modulus != null) {
                key.rsa.exponent1 = modulus.toByteArray();
            }
            modulus = rsa.coefficient;
            if (modulus != null) {
                key.rsa.privateExponent = modulus.toByteArray();
            }
        } else if (kind == 2) {
            DsaParams dsa = (DsaParams) params;
            key.type = 2;
            BigInteger p = dsa.p;
            if (p != null) {
                key.dsa.p = p.toByteArray();
            }
            p = dsa.q;
            if (p != null) {
                key.dsa.q = p.toByteArray();
            }
            p = dsa.g;
            if (p != null) {
                key.dsa.g = p.toByteArray();
            }
            p = dsa.y;
            if (p != null) {
                key.dsa.y = p.toByteArray();
            }
            p = dsa.x;
            if (p != null) {
                key.dsa.x = p.toByteArray();
            }
        } else if (kind == 3) {
            EcParams ec = (EcParams) params;
            // The type comes from ec.kind, not a fixed constant.
            key.type = ec.kind;
            // curveId is assigned before the values below, which are sized with
            // key.ec.getKeySize().
            key.ec.curveId = ec.curveId;
            BigInteger px = ec.publicPoint;
            if (px != null) {
                key.ec.publicPoint = CertificateInfo.protect(px.toByteArray(), key.ec.getKeySize());
            }
            px = ec.privateValue;
            if (px != null) {
                key.ec.privateValue = CertificateInfo.protect(px.toByteArray(), key.ec.getKeySize());
            }
            px = ec.seed;
            if (px != null) {
                key.ec.seed = CertificateInfo.protect(px.toByteArray(), key.ec.getKeySize());
            }
        } else if (kind == 4) {
            KeyWrapper der = (KeyWrapper) params;
            key.type = der.kind;
            key.cert.curveId = der.type;
            if (der.publicValue != null) {
                key.cert.publicBytes = der.publicData;
            }
            if (der.privateValue != null) {
                key.cert.privateBytes = der.privateData;
            }
        }
    }
}
