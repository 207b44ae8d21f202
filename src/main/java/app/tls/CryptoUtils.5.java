package app.tls;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Vector;

public class CryptoUtils {
    public static final String DEFAULT_ENCODING = ConstantStrings.get(137, 17, 23);
    /**
     * Index i holds the mask for bit i counted from the most significant bit, so BIT_MASKS[0] is
     * 0x80 and BIT_MASKS[7] is 0x01.
     */
    public static final int[] BIT_MASKS = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    public static String encodeKeyBlob(CertificateInfo certificateInfo, boolean encrypted) {
        boolean canExport = true;
        // only the types handled by the switch below are encoded
        int type = certificateInfo.type;
        if (type != 0 && type != 1 && type != 2 && type != 10 && type != 9 && type != 8 && type != 7) {
            return "";
        }

        // Without a fingerprint or when encrypted, only the curve and the public point are
        // written: no version, no private part.
        if (encrypted || certificateInfo.fingerprint == null || certificateInfo.fingerprint.length <= 0) {
            canExport = false;
        }

        BinaryWriter writer = new BinaryWriter();
        writer.beginSequence();
        if (canExport) {
            writer.writeInt(0);
        }

        writer.beginSequence();
        writer.writeOid(NativeCoder.TAG);
        // Each coordinate is padded to the curve's field size in bytes, e.g. P-521 needs 66
        // because 521 bits round up to 66 bytes.
        int coordinateLength = 32;
        switch (certificateInfo.type) {
            case 0: {
                writer.writeOid(CertificateInfo.CURVE_P256);
                coordinateLength = 32;
                break;
            }

            case 1: {
                writer.writeOid(CertificateInfo.CURVE_P384);
                coordinateLength = 48;
                break;
            }

            case 2: {
                writer.writeOid(CertificateInfo.CURVE_P521);
                coordinateLength = 66;
                break;
            }

            case 9: {
                writer.writeOid(CertificateInfo.CURVE_P224);
                coordinateLength = 28;
                break;
            }

            case 8: {
                writer.writeOid(CertificateInfo.CURVE_P192);
                coordinateLength = 24;
                break;
            }

            case 10: {
                writer.writeOid(CertificateInfo.CURVE_SECP256K1);
                coordinateLength = 32;
                break;
            }

            case 7: {
                writer.writeOid(CertificateInfo.CURVE_P160);
                coordinateLength = 20;
                break;
            }
        }

        writer.endSequence();
        if (canExport) {
            // In DER, tag 4 is OCTET STRING; the private structure is wrapped in one.
            writer.writeHeader(4);
            writer.beginSequence();
            writer.writeInt(1);
            writer.writeOctetString(certificateInfo.fingerprint, 4);
            // The public point goes in the [1] field only when both coordinates are non-empty;
            // otherwise that field is left out.
            if (certificateInfo.x != null && certificateInfo.x.length > 0 && certificateInfo.y != null && certificateInfo.y.length > 0) {
                ByteBuilder point = new ByteBuilder();
                // 0x04 marks an uncompressed point, so a P-256 point is 1 + 32 + 32 = 65 bytes.
                point.append((byte) 4);
                point.append(CertificateInfo.padCoordinate(certificateInfo.x, coordinateLength));
                point.append(CertificateInfo.padCoordinate(certificateInfo.y, coordinateLength));
                // 161 is 0xA1, the constructed context tag [1].
                writer.writeHeader(161);
                // Tag 3 is BIT STRING in DER.
                writer.writeBitString(point.toByteArray(), 3);
                writer.endTagged();
            }

            writer.endSequence();
            writer.endTagged();
        } else {
            ByteBuilder point = new ByteBuilder();
            point.append((byte) 4);
            point.append(CertificateInfo.padCoordinate(certificateInfo.x, coordinateLength));
            point.append(CertificateInfo.padCoordinate(certificateInfo.y, coordinateLength));
            writer.writeBitString(point.toByteArray(), 3);
        }

        writer.endSequence();
        byte[] block = writer.toByteArray();
        String header = canExport ? ConstantStrings.get(6582, 11, 84) : ConstantStrings.get(6593, 10, 31);
        return ByteUtil.encode(ByteUtil.getBytes(block, header));
    }

    public static String encodeRecord(EncryptedContent encryptedContent) {
        BinaryWriter contentWriter = new BinaryWriter();
        contentWriter.reset();
        // && binds tighter than ||, so this is: iv present, or both salt and keyInfo present.
        boolean hasAssociatedData = encryptedContent.iv != null && encryptedContent.iv.length > 0
                || encryptedContent.salt != null && encryptedContent.salt.length > 0
                && encryptedContent.keyInfo != null && encryptedContent.keyInfo.length > 0;
        BinaryWriter bitStringWriter = new BinaryWriter();
        bitStringWriter.reset();
        boolean hasProtectedLegacy = encryptedContent.iv != null && encryptedContent.iv.length > 0
                || encryptedContent.salt != null && encryptedContent.salt.length > 0
                && encryptedContent.keyInfo != null && encryptedContent.keyInfo.length > 0;
        if (hasProtectedLegacy) {
            bitStringWriter.writeInt(0);
        }

        // Fields are appended in this fixed order; null or empty ones are skipped without a
        // placeholder.
        if (encryptedContent.prefix != null && encryptedContent.prefix.length > 0) {
            bitStringWriter.writeBytes(encryptedContent.prefix);
        }
        if (encryptedContent.header != null && encryptedContent.header.length > 0) {
            bitStringWriter.writeBytes(encryptedContent.header);
        }
        if (encryptedContent.iv != null && encryptedContent.iv.length > 0) {
            bitStringWriter.writeBytes(encryptedContent.iv);
        }
        if (encryptedContent.salt != null && encryptedContent.salt.length > 0) {
            bitStringWriter.writeBytes(encryptedContent.salt);
        }
        if (encryptedContent.keyInfo != null && encryptedContent.keyInfo.length > 0) {
            bitStringWriter.writeBytes(encryptedContent.keyInfo);
        }
        if (encryptedContent.cipherText != null && encryptedContent.cipherText.length > 0) {
            bitStringWriter.writeBytes(encryptedContent.cipherText);
        }
        if (encryptedContent.mac != null && encryptedContent.mac.length > 0) {
            bitStringWriter.writeBytes(encryptedContent.mac);
        }
        if (encryptedContent.trailer != null && encryptedContent.trailer.length > 0) {
            bitStringWriter.writeBytes(encryptedContent.trailer);
        }
        byte[] payload = bitStringWriter.toByteArray();
        if (hasAssociatedData) {
            contentWriter.writeInt(0);
        }

        BinaryWriter oidWriter = new BinaryWriter();
        oidWriter.reset();
        oidWriter.writeOid(AttributeOids.ATTR_PRIMARY);
        // The IOException is rethrown unchecked as TlsException.
        try {
            BinaryWriter.writeLength(oidWriter.buffer, 5, 0);
        } catch (IOException e) {
            throw new TlsException(e);
        }
        contentWriter.writeNested(oidWriter);
        // The same condition picks both the body type (OCTET STRING, tag 4, or BIT STRING, tag 3)
        // and the header label.
        if (hasAssociatedData) {
            contentWriter.writeOctetString(payload, 4);
        } else {
            contentWriter.writeBitString(payload, 3);
        }
        byte[] block = contentWriter.toByteArray();
        String header = hasAssociatedData
                ? ConstantStrings.get(6540, 11, 73)
                : ConstantStrings.get(6551, 10, 77);
        return ByteUtil.encode(ByteUtil.getBytes(block, header));
    }

    // Reads the next token: a single '=' or ',', a quoted string, or text up to the next unescaped separator.
    public static String parseAttributeValue(ByteAccumulator input) {
        ByteAccumulator output = new ByteAccumulator();
        input.skipSpaces();
        if (input.length() == 0) {
            return null;
        }
        // A separator is returned as its own one-character token and consumed.
        if (input.charAt(0) == '=' || input.charAt(0) == ',') {
            output.appendFrom(input);
            output.appendRange(0, 1);
            input.setPosition(1);
            return output.build();
        }
        if (input.charAt(0) == '"') {
            for (int i = 1; i < input.length(); i++) {
                if (input.charAt(i) == '\\') {
                    // A backslash skips the next character, so an escaped quote or separator does
                    // not end the token.
                    i++;
                } else if (input.charAt(i) == '"') {
                    output.appendFrom(input);
                    // The quoted token keeps both quote characters.
                    output.appendRange(0, i + 1);
                    input.setPosition(i + 1);
                    return output.build();
                }
            }
            // For an unterminated quote, null is returned and the input position is not moved.
            return null;
        }
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '\\') {
                i++;
            } else if (input.charAt(i) == ',' || input.charAt(i) == '=') {
                output.appendFrom(input);
                output.appendRange(0, i);
                // The separator is left in the input for the next call.
                input.setPosition(i);
                return output.build();
            }
        }
        output.appendFrom(input);
        // No separator found: everything left becomes the token.
        input.takeRest();
        return output.build();
    }

    public static String formatKey(KeyDescriptor key) {
        return key.isProtected() ? protectValue(key, "") : formatByType(key);
    }

    public static String formatValue(Asn1Value value) {
        int tag = value.tag;
        // ASN.1 tag 30 is BMPString and tag 12 is UTF8String; other tags are returned in encoded
        // form.
        if (tag == 30) {
            return ByteUtil.decodeText(value.data, ConstantStrings.get(828, 8, 60));
        }
        byte[] data = value.data;
        if (tag == 12) {
            return ByteUtil.decodeText(data);
        }
        return ByteUtil.encode(data);
    }

    public static String encodePublicKey(RsaCollector collector) {
        return ByteUtil.encode(ByteUtil.getBytes(collector.getPublicKey(), ConstantStrings.get(6921, 10, 91)));
    }

    public static String encodeKeyInfo(SignedContent signedContent) {
        BinaryWriter writer = new BinaryWriter();
        writer.reset();
        // A non-empty signature selects the signed layout: version 0, the signature as OCTET
        // STRING, and the first header. Otherwise unsignedSignature goes out as BIT STRING.
        boolean encrypted = signedContent.signature != null && signedContent.signature.length > 0;
        if (encrypted) {
            writer.writeInt(0);
        }

        BinaryWriter attributesWriter = new BinaryWriter();
        attributesWriter.reset();
        attributesWriter.writeOid(AttributeOids.ATTR_SECONDARY);
        BinaryWriter valueWriter = new BinaryWriter();
        valueWriter.reset();
        valueWriter.writeBytes(signedContent.digestAlgorithm);
        valueWriter.writeBytes(signedContent.contentType);
        valueWriter.writeBytes(signedContent.content);
        attributesWriter.writeNested(valueWriter);
        writer.writeNested(attributesWriter);
        if (encrypted) {
            BinaryWriter signatureWriter = new BinaryWriter();
            signatureWriter.writeBytes(signedContent.signature);
            writer.writeOctetString(signatureWriter.toByteArray(), 4);
        } else {
            BinaryWriter signatureWriter = new BinaryWriter();
            signatureWriter.writeBytes(signedContent.unsignedSignature);
            writer.writeBitString(signatureWriter.toByteArray(), 3);
        }

        byte[] block = writer.toByteArray();
        String header = encrypted ? ConstantStrings.get(6561, 11, 123) : ConstantStrings.get(6572, 10, 103);
        return ByteUtil.encode(ByteUtil.getBytes(block, header));
    }

    public static String formatSubjectAltNames(byte[] encodedNames) {
        NameSequence names = new NameSequence();
        names.parse(encodedNames);
        String formatted = "";
        for (int i = 0; i < names.size(); i++) {
            RelativeName name = (RelativeName) names.get(i);
            // Names without a value are dropped and add no comma.
            if (name.value == null) {
                continue;
            }

            // The comma goes before every emitted entry but the first.
            if (formatted.length() > 0) {
                formatted = TextBuilder.joinWith(formatted, ",");
            }
            switch (name.type) {
                case 0: {
                    // no prefix for this type
                    break;
                }

                case 1: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6728, 6, 30)).toString();
                    break;
                }

                case 2: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6734, 4, 15)).toString();
                    break;
                }

                case 8: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6753, 4, 104)).toString();
                    break;
                }

                case 7: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6750, 3, 86)).toString();
                    break;
                }

                case 6: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6746, 4, 123)).toString();
                    break;
                }

                case 4: {
                    formatted = TextBuilder.builderFor(formatted).append(ConstantStrings.get(6738, 8, 78)).toString();
                    break;
                }

                // Types 3, 5 and anything outside the listed cases stop formatting with an
                // exception.
                default: {
                    throw new TlsException(ConstantStrings.get(6757, 37, 63));
                }
            }

            formatted = TextBuilder.builderFor(formatted).append(name.value).toString();
        }

        return formatted;
    }

    public static KeyStore getKeyStore(int storageType, String provider) {
        String keyStoreType = ConstantStrings.get(1042, 3, 113);
        // Types 2/3 and 4/5 share a store type; any other value keeps the default.
        switch (storageType) {
            case 2:
            case 3: {
                keyStoreType = ConstantStrings.get(1048, 6, 102);
                break;
            }

            case 4:
            case 5: {
                keyStoreType = ConstantStrings.get(1045, 3, 13);
                break;
            }
        }

        try {
            // A null or empty provider means the default provider lookup.
            if (provider != null && provider.length() > 0) {
                return KeyStore.getInstance(keyStoreType, provider);
            }
            return KeyStore.getInstance(keyStoreType);
        } catch (Exception e) {
            String message = ConstantStrings.get(1054, 31, 14) + TlsException.describe(e);
            throw new TlsException(271, message);
        }
    }

    public static Vector toAttributeList(SequenceBuilder source) {
        Vector target = new Vector();
        for (int i = 0; i < source.size(); i++) {
            AttributeEntry entry = (AttributeEntry) source.get(i);
            // The flag is true only when the parser holds data and its first byte is non-zero.
            target.add(new Attribute(entry.type.name, entry.value.text, entry.parser.present && entry.parser.data[0] != 0));
        }
        return target;
    }
}
