package app.tls;

/**
 * Parsers that fill a KeyDescriptor from several key layouts. Each sets ki.type to match the field
 * it fills: 1 fills rsaKey, 2 dsaKey, 3 ecKey and 4 certInfo. Errors surface as TlsException.
 */
public class CryptoUtils
{
    /**
     * Single-bit masks from most to least significant, so BIT_MASKS[i] tests bit 7-i of a byte:
     * BIT_MASKS[0] is 0x80 and BIT_MASKS[7] is 1.
     */
    public static final int[] BIT_MASKS = {0x80,0x40,0x20,0x10,8,4,2,1};
    public static final String CONSTANT_B = ConstantStrings.get(123, 14, 42);

    public static final String LABEL_FOUR = ConstantStrings.get(171, 5, 22);

    public static final String CONSTANT_D = ConstantStrings.get(176, 20, 42);

    public static final String CONSTANT_F = ConstantStrings.get(485, 19, 80);
    public static final String CONSTANT_G = ConstantStrings.get(518, 11, 72);

    /**
     * Reads a leading type name, then that type's fields in a fixed order. An unknown name throws
     * code 271; a short or bad body throws 280.
     */
    public static void parsePrivateKeyBlob(KeyDescriptor ki, byte[] data)
    {
        data = normalizeBytes(data);

        String text;
        TlsBuffer buff;

        buff = new TlsBuffer(data);
        try
        {
            text = buff.readString();
        }
        catch (TlsException exp)
        {
            text = ConstantStrings.get(11305, 107, 105);
            throw new TlsException
                (exp,271,text);
        }

        // ki.type is set before the reads in each branch, so a failed read leaves ki with the new
        // type and only some fields filled.
        if (text.equalsIgnoreCase(ConstantStrings.get(11412, 7, 115)))
        {
            try
            {
                ki.type = 1;
                ki.rsaKey.e = buff.readBytes();
                ki.rsaKey.n = buff.readBytes();
            }
            catch (Exception exp)
            {
                text = ConstantStrings.get(11419, 43, 79);
                throw new TlsException
                    (280,text);
            }
        }
        else if (text.equalsIgnoreCase(ConstantStrings.get(11462, 7, 80)))
        {
            try
            {
                ki.type = 2;
                ki.dsaKey.p = buff.readBytes();
                ki.dsaKey.q = buff.readBytes();
                ki.dsaKey.g = buff.readBytes();
                ki.dsaKey.y = buff.readBytes();
            }
            catch (Exception exp)
            {
                text = ConstantStrings.get(11469, 43, 127);
                throw new TlsException
                    (280,text);
            }
        }
        else if (text.startsWith(ConstantStrings.get(11512, 11, 1)))
        {
            try
            {
                ki.type = 3;
                ki.ecKey.params = EcParams.forName(buff.readString());
                ki.ecKey.setEncodedParams(buff.readBytes());
            }
            catch (Exception exp)
            {
                text = ConstantStrings.get(11523, 43, 60);
                throw new TlsException
                    (280,text);
            }

        }
        else if (text.equalsIgnoreCase(CONSTANT_G))
        {
            ki.type = 4;
            ki.certInfo.variant = 3;
            ki.certInfo.publicKey = buff.readBytes();
            ki.certInfo.privateKey = null;

        }
        else
        {
            text = ConstantStrings.get(11566, 69, 89);
            throw new TlsException(271,text);
        }
    }


    /**
     * The layout is a magic int, an ignored int, the type name, the cipher name and an encrypted
     * body. The body is decoded with pass before any key field is read.
     */
    public static void parseEncryptedKeyBlob(KeyDescriptor ki, byte[] data, String pass)
    {
        String keyType;
        String cipherName;
        TlsBuffer buff;
        TlsBuffer keyBuff;

        data = normalizeBytes(data);
        buff = new TlsBuffer(data);

        if (buff.readInt() != 0x3f6ff9eb)
        {
            throw new TlsException
                (271,ConstantStrings.get(10855, 79, 115));
        }
        // This value is unused, but it must be consumed so the string reads that follow start at
        // the right offset.
        buff.readInt();
        keyType = buff.readString();
        cipherName = buff.readString();
        data = buff.readBytes();

        data = applyCipher(data,pass,cipherName,
                                                null,true);
        // Lowercased so the prefix tests below are not sensitive to case.
        keyType = keyType.toLowerCase();

        keyBuff = new TlsBuffer(data);
        if (keyType.startsWith(ConstantStrings.get(10934, 16, 42)))
        {
            try
            {
                ki.type = 1;
                // One leading int is skipped here, then e, d, n, qinv, q, p in that order. dp and
                // dq are not present in this layout.
                keyBuff.readInt();
                ki.rsaKey.e = keyBuff.readMpint();
                ki.rsaKey.d = keyBuff.readMpint();
                ki.rsaKey.n = keyBuff.readMpint();
                ki.rsaKey.qinv = keyBuff.readMpint();
                ki.rsaKey.q = keyBuff.readMpint();
                ki.rsaKey.p = keyBuff.readMpint();
            }
            catch (Exception exp)
            {
                throw new TlsException
                    (280,ConstantStrings.get(10950, 43, 113));
            }
        }

        else if (keyType.startsWith(ConstantStrings.get(10993, 16, 124)))
        {
            try
            {
                ki.type = 2;
                keyBuff.readInt();
                keyBuff.readInt();
                // In this layout g comes before q, which is the reverse of the plain blob in
                // parsePrivateKeyBlob.
                ki.dsaKey.p = keyBuff.readMpint();
                ki.dsaKey.g = keyBuff.readMpint();
                ki.dsaKey.q = keyBuff.readMpint();
                ki.dsaKey.y = keyBuff.readMpint();
                ki.dsaKey.x = keyBuff.readMpint();
            }
            catch (Exception exp)
            {
                throw new TlsException
                    (280,ConstantStrings.get(11009, 43, 58));
            }

        }
        else if (keyType.startsWith(ConstantStrings.get(11052, 7, 109)))
        {
            try
            {
                ki.type = 3;
                keyBuff.readInt();
                keyBuff.readInt();
                // The curve must be set before extractKey, because getEncodedKey reads it.
                // validate runs last, so any mismatch is reported as code 280.
                ki.ecKey.params = EcParams.forName(keyBuff.readString());
                ki.ecKey.privateKey = CertificateInfo.extractKey(keyBuff.readMpint(), ki.ecKey.getEncodedKey());
                ki.ecKey.validate();
            }
            catch (Exception exp)
            {
                throw new TlsException
                    (280,ConstantStrings.get(11059, 43, 91));
            }
        }

        else
        {
            // An unknown type here throws 280, not the 271 that parsePrivateKeyBlob uses.
            throw new TlsException
                (280,ConstantStrings.get(11102, 21, 77));
        }

    }

    /**
     * With uncompressed set, data is an outer wrapper. Its algorithm OID must match ki.type, and
     * the inner key structure is decoded from element 2's value.
     */
    public static void parseKeyStructure(KeyDescriptor ki, byte[] data,
        boolean uncompressed)
    {
        BinaryWriter dastr1;
        BinaryWriter dastr3;
        BinaryWriter dastr2;
        String str;
        int i;

        BinaryWriter dastr4,dastr6,dastr5,dastr;

        try
        {
            dastr6 = new BinaryWriter(data);
            dastr6.decode();

            if (ki.type == 1)
            {
                if (uncompressed)
                {
                    dastr = dastr6;
                    str = decodeOid(data);
                    if (! AttributeOids.OID_RSA.equals(str))
                    {
                        throw new Exception(ConstantStrings.get(12298, 26, 38));
                    }

                    dastr6 = dastr.get(2);
                    dastr6 = new BinaryWriter(dastr6.value());
                    dastr6.decode();
                }

                // Element 0 is skipped; the fields are at elements 1 to 8.
                ki.rsaKey.n = dastr6.get(1).value();
                ki.rsaKey.e = dastr6.get(2).value();
                ki.rsaKey.d = dastr6.get(3).value();
                ki.rsaKey.p = dastr6.get(4).value();
                ki.rsaKey.q = dastr6.get(5).value();
                ki.rsaKey.dp = dastr6.get(6).value();
                ki.rsaKey.dq = dastr6.get(7).value();
                ki.rsaKey.qinv = dastr6.get(8).value();

            }
            else if (ki.type == 2)
            {
                // In the wrapped form, p, q and g come from the outer algorithm parameters and
                // only x comes from the inner key, so y stays unset.
                if (uncompressed)
                {
                    str = decodeOid(data);
                    if (! AttributeOids.OID_DSA.equals(str))
                    {
                        throw new Exception(ConstantStrings.get(12324, 26, 56));
                    }

                    dastr1 = dastr6.get(1);
                    dastr2 = dastr1.get(1);
                    ki.dsaKey.p = dastr2.get(0).value();
                    ki.dsaKey.q = dastr2.get(1).value();
                    ki.dsaKey.g = dastr2.get(2).value();

                    dastr3 = dastr6.get(2);
                    dastr4 = new BinaryWriter(dastr3.value());
                    dastr4.decode();
                    ki.dsaKey.x = dastr4.value();

                }
                else
                {
                    ki.dsaKey.p = dastr6.get(1).value();
                    ki.dsaKey.q = dastr6.get(2).value();
                    ki.dsaKey.g = dastr6.get(3).value();
                    ki.dsaKey.y = dastr6.get(4).value();
                    ki.dsaKey.x = dastr6.get(5).value();
                }
            }
            else if (ki.type == 3)
            {
                if (uncompressed)
                {
                    str = decodeOid(data);
                    if (! AttributeOids.OID_EC.equals(str))
                    {
                        throw new Exception(ConstantStrings.get(12350, 26, 48));
                    }

                    // explicit curve parameters (SEQUENCE) or a named curve OID
                    if (dastr6.get(1).get(1).tag == 0x30)
                    {
                        ki.ecKey.params = EcParams.forSpec(decodeEcParams
                            (dastr6.get(1).get(1).value()));
                    }
                    else
                    {
                        ki.ecKey.setCurveOid
                            (dastr6.get(1).get(1).getOid());
                    }

                    // Curve parameters from the wrapper may later be replaced by ones found inside
                    // the inner key.
                    dastr6 = dastr6.get(2).unwrap();
                    dastr6.decode();
                }

                ki.ecKey.privateKey = dastr6.get(1).value();

                dastr3 = null;
                dastr1 = null;
                // Four elements means both optional parts are present: parameters at element 2 and
                // the public key at element 3. With three elements, the tag of element 2 decides
                // which one it is.
                if (dastr6.count() == 4)
                {
                    dastr3 = dastr6.get(2).get(0);
                    dastr4 = dastr6.get(3);
                    dastr1 = dastr4.get(0);
                }
                else
                {
                    if (dastr6.count()==3)
                    {
                        // Bit 0x20 marks a constructed element, and the low nibble is its tag
                        // number: 0 holds parameters, 1 holds the public key.
                        if (
                            (dastr6.get(2).tag & 0x20) == 0x20 &&
                                (dastr6.get(2).tag & 0x0F) == 0)
                        {
                            dastr5 = dastr6.get(2);
                            dastr3 = dastr5.get(0);
                        }

                        if (
                            (dastr6.get(2).tag & 0x20) == 0x20 &&
                                (dastr6.get(2).tag & 0x0F) == 1)
                        {
                            dastr4 = dastr6.get(2);
                            dastr1 = dastr4.get(0);
                        }

                    }
                }

                if (dastr3 != null)
                {

                    // Bit 0x10 separates a SEQUENCE tag (0x30), which carries explicit parameters,
                    // from an OID tag (0x06), which names a curve.
                    if (( dastr3.tag & 0x10) == 0x10)
                    {
                        ki.ecKey.params = EcParams.forSpec(decodeEcParams(dastr3.value()));
                    }
                    else
                    {
                        ki.ecKey.setCurveOid(dastr3.getOid());
                    }
                }

                if (dastr1 != null)
                {
                    ki.ecKey.setEncodedParams(dastr1.bitString());
                }

            }
            else if (ki.type == 4)
            {
                dastr1 = dastr6.get(1);
                dastr1 = dastr1.get(0);
                ki.certInfo.setHeader(dastr1.getOid());

                dastr3 = dastr6.get(2);
                dastr3 = new BinaryWriter(dastr3.value());
                // The private key is itself encoded inside the value of element 2, so it is
                // decoded once more to reach the raw bytes.
                dastr3.decodeSingle();
                ki.certInfo.privateKey = dastr3.value();

                // Optional elements start at index 3. Constructed ones are skipped, and a
                // primitive element with bits 0x81 set, such as 0x81, supplies the public key.
                for (i = 3; i < dastr6.count();i++)
                {
                    if ((dastr6.get(i).tag & 0x20) == 0x20)
                    {
                        continue;
                    }


                    if ((dastr6.get(i).tag & 0x81) == 0x81)
                    {
                        ki.certInfo.publicKey = dastr6.get(i).value();
                    }

                }

                ki.certInfo.finish();

            }
            else
            {
                throw new TlsException
                    (280,ConstantStrings.get(12376, 17, 103));
            }
            // An empty message means success. Any exception above, including the TlsException with
            // code 280, is caught and rethrown below as 280 with the fixed prefix.
            str = "";
        }
        catch (Exception exp)
        {
            str = TlsException.messageOf(exp);
        }
        if (!ByteUtil.isEmpty(str))
        {
            throw new TlsException
                (280,ConstantStrings.get(12393, 20, 107) + str);
        }
        
    }

    /**
     * With pkcs8 set, data is first unwrapped with pass. Then the key's algorithm OID picks the
     * keyKind passed to decodeBinary, with 0 for an unknown OID.
     */
    public static void parseKeyContainer(KeyDescriptor ki,byte[] data,boolean pem,boolean pkcs8,String pass)
    {
        byte[] encoded;
        String str1;
        String oidstr;
        String keyType;
        String cipherName;
        String cipherDesc;
        byte[] iv;
        byte[] cipherParams;
        int iterations;
        int keyKind;
        BinaryWriter dastr;
        BinaryWriter kdfParams;
        BinaryWriter scheme;
        String str;



        try
        {
            if (pem)
            {
                data = normalizeBytes(data);
            }

            if (pkcs8)
            {
                dastr = new BinaryWriter(data);
                encoded = dastr.element(0).getBytes(1);

                str1 = dastr.element(0).element(0).getOid();
                // One OID leads to a scheme with separate KDF and cipher parts. Every other OID
                // fixes the cipher and str directly.
                if (str1.equals(ConstantStrings.get(10228, 21, 120)))
                {
                    keyType = dastr.element(0).element(0).element(1).element(0).getOid();
                    kdfParams = dastr.element(0).element(0).element(1).element(0).element(1);
                    iv = kdfParams.value();
                    iterations = kdfParams.getInt();
                    // This default stays if the optional third KDF element is missing or is not an
                    // OID. That is why the exception is ignored.
                    str = ConstantStrings.get(10249, 8, 2);
                    try
                    {
                        if (kdfParams.element(2).getOid().equals(ConstantStrings.get(10257, 18, 76)))
                        {
                            str = ConstantStrings.get(10275, 10, 2);
                        }
                    }
                    catch (Exception exp)
                    {
                    }
                    scheme = dastr.element(0).element(0).element(1).element(1);
                    cipherName = scheme.getOid();
                    cipherParams = scheme.value();
                    // Both the outer OID and the KDF OID must match, or the container is rejected
                    // before any decoding.
                    if (!keyType.equals(ConstantStrings.get(10285, 21, 90)) ||
                            !str1.equals(ConstantStrings.get(10306, 21, 63)))
                    {
                        throw new TlsException
                            (271,ConstantStrings.get(10327, 73, 84));

                    }

                    if (cipherName.equals(ConstantStrings.get(10400, 18, 56)))
                    {
                        cipherDesc = ConstantStrings.get(10418, 12, 59);

                    }
                    else if (cipherName.equals(ConstantStrings.get(10430, 22, 2)))
                    {
                        cipherDesc = ConstantStrings.get(10452, 11, 34);
                    }
                    else if (cipherName.equals(ConstantStrings.get(10463, 23, 62)))
                    {
                        cipherDesc = ConstantStrings.get(10486, 11, 33);
                    }
                    else
                    {
                        throw new TlsException
                            (271,ConstantStrings.get(10497, 76, 33) + cipherName + ")");
                    }
                }
                else
                {
                    kdfParams = dastr.element(0).element(0).element(1);
                    iv = kdfParams.value();
                    iterations = kdfParams.getInt();

                    if (str1.equals(ConstantStrings.get(10573, 20, 76)))
                    {
                        cipherDesc = ConstantStrings.get(10593, 7, 82);
                        str = ConstantStrings.get(10600, 3, 1);
                    }
                    else if (str1.equals(ConstantStrings.get(10603, 20, 57)))
                    {
                        cipherDesc = ConstantStrings.get(10623, 7, 39);
                        str = ConstantStrings.get(10630, 3, 1);
                    }
                    else if (str1.equals(ConstantStrings.get(10633, 20, 70)))
                    {
                        cipherDesc = ConstantStrings.get(10653, 7, 95);
                        str = ConstantStrings.get(10660, 3, 103);
                    }
                    else if (str1.equals(ConstantStrings.get(10663, 20, 37)))
                    {
                        cipherDesc = ConstantStrings.get(10683, 7, 32);
                        str = ConstantStrings.get(10690, 3, 24);
                    }
                    else if (str1.equals(ConstantStrings.get(10693, 21, 54)))
                    {
                        cipherDesc = ConstantStrings.get(10714, 7, 14);
                        str = ConstantStrings.get(10721, 4, 126);
                    }
                    else if (str1.equals(ConstantStrings.get(10725, 21, 103)))
                    {
                        cipherDesc = ConstantStrings.get(10746, 7, 92);
                        str = ConstantStrings.get(10753, 4, 13);
                    }

                    else
                    {
                        throw new TlsException(271,ConstantStrings.get(10757, 62, 24) + str1 + ".");
                    }
                    // These schemes carry no separate cipher parameters; only the salt and the
                    // iteration count are taken from kdfParams.
                    cipherParams = null;
                }
                // The result replaces data, so the OID lookup below reads the unwrapped key and
                // not the container.
                data = applyCipherFull(encoded,pass,
                    cipherDesc,iv,false,str,iterations,cipherParams);
            }

            oidstr = decodeOid(data);

            if ( oidstr.equals(AttributeOids.OID_RSA))
            {
                keyKind = 1;
            }
            else if (oidstr.equals(AttributeOids.OID_DSA))
            {
                keyKind = 2;
            }
            else if (oidstr.equals(AttributeOids.OID_EC))
            {
                keyKind = 3;
            }
            else if (oidstr.equals(AttributeOids.OID_EDDSA) ||
                    oidstr.equals(AttributeOids.OID_EDDSA2))
            {
                keyKind = 4;
            }
            else
            {
                keyKind = 0;
            }

            decodeBinary(ki,keyKind,data);

        }
        catch (Exception ex)
        {
            // Every failure here is rethrown as 271, including TlsExceptions raised above with
            // other codes.
            throw new TlsException
                (271,ConstantStrings.get(10819, 36, 108) + TlsException.messageOf(ex));
        }

    }
}
