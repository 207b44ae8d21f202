package app.tls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers for key parsing, DER decoding, file reading and certificate lookup.
 */
public class CryptoUtils
{
    /**
     * BIT_MASKS[i] selects bit i counted from the most significant bit, so index 0 is 0x80 and
     * index 7 is 0x01.
     */
    public static final int[] BIT_MASKS = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    public static final String LABEL_ONE = ConstantStrings.decode(123, 14, 42);

    public static final String LABEL_TWO = ConstantStrings.decode(137, 17, 23);

    public static final String LABEL_THREE = ConstantStrings.decode(154, 17, 72);

    /**
     * Returns the length computed from the key bytes of the known reader types, or 0 for any other type.
     */
    public static int getKeyLength(KeyInfoReader keyInfo)
    {
        // The reader types are tested in this order; any other delegate yields 0 instead of an
        // error.
        if (keyInfo.delegate instanceof SessionReader)
        {
            return roundedBitLength(((SessionReader) keyInfo.delegate).x.bytes);
        }

        if (keyInfo.delegate instanceof ChainReader)
        {
            return roundedBitLength(((ChainReader) keyInfo.delegate).bytes);
        }

        if (keyInfo.delegate instanceof ValueReader)
        {
            return roundedBitLength(((ValueReader) keyInfo.delegate).bytes);
        }

        return 0;
    }

    public static final String LABEL_FOUR = ConstantStrings.decode(171, 5, 22);

    public static final String LABEL_FIVE = ConstantStrings.decode(511, 7, 86);

    /** Name lookup table used by {@link #lookupName(String)} */
    public static Hashtable aliasMap = new Hashtable();

    /**
     * Looks up a mapped name for a given key in the alias map.
     *
     * @param key the key to look up in the map
     * @return the mapped name, or null if not found
     */
    public static String lookupName(String key)
    {
        // Returns null when the key is absent; Hashtable throws NullPointerException for a null
        // key.
        return((String)aliasMap.get(key));
    }

    /**
     * Parses the given DER bytes, enters the first SEQUENCE element and returns
     * its first element if that is an OBJECT IDENTIFIER.
     *
     * @param derBytes the DER-encoded byte array to parse
     * @return the decoded OID string, or an empty string if parsing fails
     */
    public static String parseOid(byte[] derBytes)
    {
        // Any exception, including one from malformed DER, yields the empty string.
        try
        {
            BinaryWriter reader = new BinaryWriter(derBytes);
            reader.enter();

            // Tag 48 (0x30) is a DER SEQUENCE and tag 6 is an OBJECT IDENTIFIER. Each level is
            // entered before its children are inspected.
            if (reader.childCount() > 0 && reader.child(0).tag == 48)
            {
                reader.child(0).enter();
                if (reader.child(0).childCount() > 0 && reader.child(0).child(0).tag == 6)
                {
                    return(reader.child(0).child(0).asString());
                }
            }
        }
        catch(Exception ignored)
        {
            // Ignore parsing errors
        }
        return("");
    }

    /**
     * Parses a key string in property format and loads it into a KeyDescriptor.
     * Supports RSA, EC and OKP key properties.
     *
     * @param keyDesc     the KeyDescriptor to populate
     * @param keyPropStr  the key string in property format
     * @throws TlsException if parsing fails or the key type is unsupported
     */
    public static void parseKeyProperties(KeyDescriptor keyDesc, String keyPropStr)
    {
        KeyTextReader propReader = new KeyTextReader(null, new Object());
        propReader.setLevel(1);
        propReader.strictMode = true;
        propReader.trimValues = true;
        propReader.setText(keyPropStr);
        Vector subKeys;
        String keyType;
        // The type property must be present and match one of three values, which map to key types
        // 1, 3 and 4. Anything else throws 271 before any property is read.
        if (propReader.hasKey(ConstantStrings.decode(9973, 9, 102)))
        {
            keyType = propReader.readValue();
            if (keyType.equals(ConstantStrings.decode(9982, 3, 65)))
            {
                keyDesc.keyType = 1;
            }
            else if (keyType.equals("EC"))
            {
                keyDesc.keyType = 3;
            }
            else if (keyType.equals(ConstantStrings.decode(9985, 3, 99)))
            {
                keyDesc.keyType = 4;
            }
            else
            {
                throw new TlsException(271, ConstantStrings.decode(9988, 18, 89));
            }
        }
        else
        {
            throw new TlsException(271, ConstantStrings.decode(10006, 15, 23));
        }
        propReader.selectKey(ConstantStrings.decode(10021, 6, 28));
        // Without this section no properties are read. An RSA or EC key then fails the checks at
        // the end, while an OKP key passes with no values set.
        subKeys = (propReader.currentSection == null) ? new Vector() : propReader.currentSection.children();
        for (int i = 0; i < subKeys.size(); i++)
        {
            String propName = ((Section)subKeys.get(i)).name;
            propReader.selectKey(ConstantStrings.decode(10027, 6, 71) + propName);
            String propValue = propReader.readValue();

            // The type blocks are separate ifs, but keyType is fixed before the loop, so only one
            // of them applies per property. Unlisted names change no key field.
            if ((keyDesc.keyType == 3))
            {
                if (ConstantStrings.decode(10033, 3, 31).equals(propName))
                {
                    if (ConstantStrings.decode(10036, 5, 18).equals(propValue))
                    {
                        keyDesc.ecKey.curveId = 0;
                    }
                    else if (ConstantStrings.decode(10041, 5, 28).equals(propValue))
                    {
                        keyDesc.ecKey.curveId = 1;
                    }
                    else if (ConstantStrings.decode(10046, 5, 124).equals(propValue))
                    {
                        keyDesc.ecKey.curveId = 2;
                    }
                    else if (ConstantStrings.decode(10051, 9, 114).equals(propValue))
                    {
                        keyDesc.ecKey.curveId = 10;
                    }
                    else
                    {
                        throw new TlsException(271, ConstantStrings.decode(10060, 24, 112));
                    }
                }
                else if ("x".equals(propName))
                {
                    keyDesc.ecKey.XCoordinate = ByteUtil.decodeValue(propValue);
                }
                else if ("y".equals(propName))
                {
                    keyDesc.ecKey.YCoordinate = ByteUtil.decodeValue(propValue);
                }
                else if ("d".equals(propName))
                {
                    keyDesc.ecKey.privateKey = ByteUtil.decodeValue(propValue);
                }
            }

            if ((keyDesc.keyType == 1))
            {
                // Decoding runs for every RSA property, including names that are then ignored.
                byte[] propItem = ByteUtil.decodeValue(propValue);

                if ("n".equals(propName))
                {
                    keyDesc.rsaKey.modulus = propItem;
                }
                else if ("e".equals(propName))
                {
                    keyDesc.rsaKey.publicExponent = propItem;
                }
                else if ("d".equals(propName))
                {
                    keyDesc.rsaKey.privateExponent = propItem;
                }
                else if ("p".equals(propName))
                {
                    keyDesc.rsaKey.prime1 = propItem;
                }
                else if ("q".equals(propName))
                {
                    keyDesc.rsaKey.prime2 = propItem;
                }
                else if ("dp".equals(propName))
                {
                    keyDesc.rsaKey.exponent1 = propItem;
                }
                else if ("dq".equals(propName))
                {
                    keyDesc.rsaKey.exponent2 = propItem;
                }
                else if ("qi".equals(propName))
                {
                    keyDesc.rsaKey.coefficient = propItem;
                }
            }

            if ((keyDesc.keyType == 4))
            {
                if (ConstantStrings.decode(10084, 3, 99).equals(propName))
                {
                    if (ConstantStrings.decode(10087, 7, 117).equals(propValue))
                    {
                        keyDesc.okpKey.curveId = 3;
                    }
                    else if (ConstantStrings.decode(10094, 5, 14).equals(propValue))
                    {
                        keyDesc.okpKey.curveId = 4;
                    }
                    else if (ConstantStrings.decode(10099, 6, 44).equals(propValue) || ConstantStrings.decode(10105, 4, 70).equals(propValue))
                    {
                        keyDesc.okpKey.curveId = 5;
                    }
                    else
                    {
                        throw new TlsException(271, ConstantStrings.decode(10109, 24, 103));
                    }
                }
                else if ("x".equals(propName))
                {
                    keyDesc.okpKey.publicValue = ByteUtil.decodeValue(propValue);
                }
                else if ("d".equals(propName))
                {
                    keyDesc.okpKey.privateValue = ByteUtil.decodeValue(propValue);
                }
            }

            // Every property, including names not recognised above, is also recorded in the
            // attributes under a key built from the current name and the property name.
            keyDesc.attributes.put(ConstantStrings.decode(10133, 4, 88) + propReader.currentName() + "_" + propName, propValue);
        }

        // Only the public parts are required: n and e for RSA, x and y for EC. Private values and
        // the EC curve are optional, and OKP keys get no check here.
        if ((keyDesc.keyType == 1) && (keyDesc.rsaKey.modulus == null || keyDesc.rsaKey.publicExponent == null))
        {
            throw new TlsException(271, ConstantStrings.decode(10137, 39, 119));
        }
        if ((keyDesc.keyType == 3) && (keyDesc.ecKey.XCoordinate == null || keyDesc.ecKey.YCoordinate == null))
        {
            throw new TlsException(271, ConstantStrings.decode(10176, 41, 38));
        }
    }


    /**
     * Returns the name string assigned to a known algorithm OID.
     *
     * @param oid The OID string of the algorithm
     * @return Algorithm name string
     * @throws CryptoException if the OID is unknown
     */
    public static String getAlgorithmName(String oid) throws CryptoException
    {
        // oid must not be null. An unlisted OID throws CryptoException instead of returning null.
        if (oid.equals(AttributeOids.OID_RSA))
        {
            return(ConstantStrings.decode(2122, 4, 56));
        }
        else if (oid.equals(AttributeOids.OID_DSA))
        {
            return(ConstantStrings.decode(2126, 6, 107));
        }
        else if (oid.equals(AttributeOids.OID_DH))
        {
            return(ConstantStrings.decode(2132, 6, 62));
        }
        else if (oid.equals(AttributeOids.OID_EC))
        {
            return(ConstantStrings.decode(2138, 6, 89));
        }
        else if (oid.equals(AttributeOids.OID_OTHER))
        {
            return(ConstantStrings.decode(2144, 6, 116));
        }
        else
        {
            throw new CryptoException(ConstantStrings.decode(2150, 17, 103));
        }
    }


    /**
     * Parses a single-line key entry ("type data [comment]") and imports the key data.
     * A trailing comment is stored in the descriptor's attributes.
     *
     * @param keyDesc KeyDescriptor object to populate
     * @param strData String containing the key line
     */
    public static void parseHeaderLine(KeyDescriptor keyDesc, String strData)
    {
        // Surrounding whitespace is removed first, so the prefix test and the space positions are
        // taken on the trimmed line.
        String strHeader = strData.trim();

        // key format check
        if (!strHeader.startsWith(ConstantStrings.decode(11123, 8, 125)) && !strHeader.startsWith(ConstantStrings.decode(11131, 8, 46)) && !strHeader.startsWith(ConstantStrings.decode(11139, 8, 53)) &&
                !strHeader.startsWith(ConstantStrings.decode(11147, 12, 105)) && !strHeader.startsWith(ConstantStrings.decode(11159, 10, 34)) && !strHeader.startsWith(ConstantStrings.decode(11169, 20, 63)) &&
                !strHeader.startsWith(ConstantStrings.decode(11189, 20, 57)) && !strHeader.startsWith(ConstantStrings.decode(11209, 20, 66)))
        {
            String errorString =ConstantStrings.decode(11236, 69, 102);
            throw new TlsException(271,errorString);
        }

        // indexOf returns -1 when there is no space, so delPos is then 0 and the whole line is
        // taken as data. For "abc DATA note text", delPos is 4 and delPos2 is 8, so the data is
        // "DATA" and the comment is "note text".
        int delPos = strHeader.indexOf(' ') + 1;
        int delPos2 = strHeader.indexOf(' ', delPos);
        // The comment attribute is written only when something other than blanks follows the
        // second space; otherwise the attributes are not touched.
        if (delPos2 > 0 && ByteUtil.slice(strHeader, delPos2 + 1, strHeader.length()).trim().length() > 0)
        {
            String commentKeyName = ConstantStrings.decode(11229, 7, 4);
            keyDesc.attributes.put(commentKeyName, strHeader.substring(delPos2 + 1, strHeader.length()).trim());
        }
        importKey(keyDesc, ByteUtil.toBytes(ByteUtil.slice(strHeader, delPos, ((delPos2 > 0) ? delPos2 : strHeader.length()))));
    }


    /**
     * Ensures that the byte array represents a positive BigInteger by adding
     * a leading zero byte if necessary.
     *
     * <p>If the most significant bit of the first byte is set, the two's complement
     * value is negative; a leading 0x00 byte makes it positive.</p>
     *
     * @param orig Original byte array
     * @return Byte array guaranteed to represent a positive BigInteger
     */
    public static byte[] ensurePositive(byte[] orig)
    {
        // An empty array throws here. For {0x80, 0x01} the result is {0x00, 0x80, 0x01}; otherwise
        // the same array instance is returned, not a copy.
        if ((orig[0] & 0xFF) >= 0x80)
        {
            byte[] arr2 = new byte[orig.length + 1];
            System.arraycopy(orig, 0, arr2, 1, orig.length);
            return(arr2);
        }
        else
        {
            return(orig);
        }
    }



    /**
     * Reads the entire contents of the specified file into a byte array.
     *
     * @param strInput File path to read.
     * @return Byte array of the file contents.
     * @throws TlsException if file reading fails.
     */
    public static byte[] readFileBytes(String strInput)
    {
        FileInputStream streaIn;
        try
        {
            streaIn = new FileInputStream(strInput);
        }
        catch(IOException exc)
        {
            // FileNotFoundException is an IOException, so a missing or unreadable path ends here
            // with error 303.
            String errorString =
                    ConstantStrings.decode(1085, 21, 121) + strInput + ").";
            throw new TlsException(303,errorString);
        }
        // The size is taken from the file length once, before reading. Bytes added to the file
        // afterwards are not read.
        int intSize = (int)(new File(strInput)).length();
        byte[] fileBytes = new byte[intSize];
        int intIn;
        int iPos = 0;
        try
        {
            do
            {
                try
                {
                    intIn = streaIn.read(fileBytes, iPos, intSize - iPos);
                }
                catch(IOException exc)
                {
                    throw new TlsException(305,ConstantStrings.decode(1106, 30, 85) + strInput + ").");
                }

                // A read of 0 or -1 ends the loop. Once the buffer is full, the next call asks for
                // 0 bytes and returns 0, which also ends it.
                if ((intIn > 0) && (iPos < intSize))
                {
                    iPos += intIn;
                }
                else
                {
                    break;
                }
            }
            while(true);
        }
        finally
        {
            // Ensure the stream is closed even if an exception occurs
            try
            {
                streaIn.close();
            }
            catch(IOException exc)
            {
                // Ignore close errors
            }
        }
        // Fewer bytes than the recorded length means the input ended early. This is reported as
        // error 305 instead of returning a partly filled array.
        if (iPos < intSize)
        {
            String strError = ConstantStrings.decode(1136, 54, 101) + strInput + ").";
            throw new TlsException(305,strError);
        }
        return(fileBytes);
    }


    /**
     * Retrieves a KeyFactory instance for the specified algorithm.
     *
     * When {@link OutputSink#isEnabled()} is true, a specific provider is requested.
     *
     * @param strAlgorithmName Key algorithm name
     * @return A KeyFactory instance for the given algorithm
     * @throws CryptoException if the KeyFactory cannot be created or an error occurs
     */

    public static KeyFactory getKeyFactory(String strAlgorithmName) throws CryptoException
    {
        KeyFactory keyFactObj;
        // Any failure, including an unknown algorithm or provider, becomes a CryptoException that
        // carries only the original message.
        try
        {
            // When OutputSink is enabled, a named provider is requested; otherwise the first
            // installed provider that supports the algorithm is used.
            if (OutputSink.isEnabled())
            {
                keyFactObj = KeyFactory.getInstance(strAlgorithmName,ConstantStrings.decode(6794, 6, 46));
            }
            else
            {
                keyFactObj = KeyFactory.getInstance(strAlgorithmName);
            }
            return(keyFactObj);
        }
        catch(Exception exc)
        {
            // Wraps original exception message into a CryptoException
            throw new CryptoException(exc.getMessage());
        }
    }

    /**
     * Decodes DER-encoded explicit Elliptic Curve domain parameters into an ECParameterSpec object.
     *
     * This method manually parses:
     * - Field prime (modulus)
     * - Curve coefficients (a and b) and the optional seed
     * - The uncompressed generator point (x, y coordinates)
     * - Order and optional cofactor (1 if absent)
     *
     * @param derEncodedParams DER-encoded curve parameters
     * @return Reconstructed ECParameterSpec object
     * @throws TlsException if the generator point is not in uncompressed form
     */
    public static ECParameterSpec decodeEcParams(byte[] derEncodedParams)
    {
        BinaryWriter dp = new BinaryWriter(derEncodedParams);
        // The leading integer is read and discarded; in the explicit-parameter layout this is the
        // version.
        dp.readInt();
        BinaryWriter primeField = new BinaryWriter(dp.readBytes());
        // The field type identifier is skipped without being checked, so the field is always built
        // as a prime field from the integer that follows.
        primeField.skip();
        // BigInteger(1, ...) reads the bytes as unsigned. A DER leading 0x00 does not change the
        // value, and a set high bit does not make it negative.
        BigInteger p = new BigInteger(1, primeField.readBytes());
        ECFieldFp field = new ECFieldFp(p);
        BinaryWriter curveHolder = new BinaryWriter(dp.readBytes());
        BigInteger a = new BigInteger(1, curveHolder.readBytes());
        BigInteger b = new BigInteger(1, curveHolder.readBytes());
        byte[] seed = null;
        // The seed is optional; when it is absent it stays null, which EllipticCurve accepts.
        if (!curveHolder.isEmpty())
        {
            seed = curveHolder.readOptionalBytes();
        }
        EllipticCurve ellisCurve = new EllipticCurve(field, a, b, seed);
        byte[] ECPointData = dp.readBytes();
        // The point is 0x04 followed by X and Y of equal length, so each coordinate gets half of
        // what follows the prefix. A 65-byte point gives a 32-byte X and a 32-byte Y. An empty
        // point gives a length of 0 here and then throws at the prefix check.
        int baseLength = (ECPointData.length - 1) / 2;
        byte[] XCoordinate = new byte[baseLength];
        byte[] YCoordinate = new byte[baseLength];
        if (ECPointData[0] != 0x04)
        {
            throw new TlsException(ConstantStrings.decode(13895, 27, 13));
        }
        System.arraycopy(ECPointData, 0 + 1, XCoordinate, 0, baseLength);
        System.arraycopy(ECPointData, 0 + 1 + baseLength, YCoordinate, 0, baseLength);

        ECPoint generator = new ECPoint(new BigInteger(1, XCoordinate), new BigInteger(1, YCoordinate));
        BigInteger order = new BigInteger(1, dp.readBytes());
        int cofactor = 1;
        // The cofactor is optional in the encoding; 1 is used when nothing follows the order.
        if (!dp.isEmpty())
        {
            cofactor = dp.readInt();
        }
        return new ECParameterSpec(ellisCurve, generator, order, cofactor);
    }

    /**
     * Parses an encoded key string and stores the resulting key into {@code target}.
     *
     * Strings containing a recognised block marker are decoded according to the block type;
     * for public key blocks the key type is taken from the algorithm OID. Any other string
     * is handed to {@link #parseKeyData(KeyDescriptor, String)}.
     *
     * @param target     KeyDescriptor instance to be populated
     * @param encodedKey String representation of the key
     */
    public static void parseKeyEntry(KeyDescriptor target, String encodedKey)
    {
        KeyDescriptor keyDesc;
        byte[] derBytes;
        // Strings without the outer marker go to parseKeyData. With it, the inner markers are
        // tried in this order and the first one found decides the block type; an unrecognised
        // block throws 271.
        if (encodedKey.contains(ConstantStrings.decode(10217, 11, 104)))
        {
            keyDesc = new KeyDescriptor();
            boolean fromPem = false;

            if (encodedKey.contains(ConstantStrings.decode(12158, 11, 65)))
            {
                String pemKeySnippet = encodedKey;
                derBytes = ByteUtil.extractBlock(ByteUtil.toBytes(pemKeySnippet), ConstantStrings.decode(12169, 15, 104));
                keyDesc.keyType = 1;
            }
            else if (encodedKey.contains(ConstantStrings.decode(12184, 11, 124)))
            {
                String pemKeySnippet = encodedKey;
                derBytes = ByteUtil.extractBlock(ByteUtil.toBytes(pemKeySnippet), ConstantStrings.decode(12195, 15, 68));
                keyDesc.keyType = 2;
            }
            else if (encodedKey.contains(ConstantStrings.decode(12210, 10, 119)))
            {
                String pemKeySnippet = encodedKey;
                derBytes = ByteUtil.extractBlock(ByteUtil.toBytes(pemKeySnippet), ConstantStrings.decode(12220, 14, 17));
                keyDesc.keyType = 3;
            }
            else if (encodedKey.contains(ConstantStrings.decode(12234, 11, 54)))
            {
                // For this block the key type comes from the algorithm OID in the DER data, and
                // several OIDs map to type 4. Only this branch sets fromPem.
                String pemKeySnippet = encodedKey;
                derBytes = ByteUtil.extractBlock(ByteUtil.toBytes(pemKeySnippet), ConstantStrings.decode(12245, 11, 72));
                String keyPairOid = decodeOid(derBytes);
                if (keyPairOid.equals(AttributeOids.OID_KEY_1))
                {
                    keyDesc.keyType = 1;
                }
                else if (keyPairOid.equals(AttributeOids.OID_KEY_2))
                {
                    keyDesc.keyType = 2;
                }
                else if (keyPairOid.equals(AttributeOids.OID_KEY_3))
                {
                    keyDesc.keyType = 3;
                }
                else if (keyPairOid.equals(AttributeOids.OID_KEY_4) ||
                        keyPairOid.equals(AttributeOids.OID_KEY_5) ||
                        keyPairOid.equals(CertificateInfo.EC_OID) ||
                        keyPairOid.equals(CertificateInfo.ED_OID))
                {
                    keyDesc.keyType = 4;
                }
                else
                {
                    String message = ConstantStrings.decode(12256, 23, 80) + keyPairOid;
                    throw new TlsException(271, message);
                }

                fromPem = true;
            }
            else
            {
                throw new TlsException(271, ConstantStrings.decode(12279, 19, 66));
            }
            parseKeyStructure(keyDesc, derBytes, fromPem);
        }
        else
        {
            keyDesc = new KeyDescriptor();
            parseKeyData(keyDesc, encodedKey);
        }

        // keyDesc is only a staging object. The key is exported to its encoded form and then
        // imported again, so target is filled through importKey, the same call parseHeaderLine
        // ends with.
        importKey(target, exportKey(keyDesc, ""));
    }

    /**
     * Skips over any whitespace characters in the input string starting from the given index.
     * Whitespace characters considered: space, tab, carriage return, and line feed.
     *
     * @param input The string to search for whitespace.
     * @param startIndex The starting index from which to skip whitespace.
     * @return The index of the first non-whitespace character after whitespace.
     */
    public static int skipWhitespace(String input, int startIndex)
    {
        int idx = startIndex;
        // Stops at the first other character or at input.length(); for "  ab" from 0 the result is
        // 2. A startIndex past the end is returned unchanged.
        while (idx < input.length() && (input.charAt(idx) == ' ' || input.charAt(idx) == '\t' || input.charAt(idx) == '\r' || input.charAt(idx) == '\n') )
        {
            idx++;
        }
        return idx;
    }


    /**
     * Reads a single line from the input string starting at the given position.
     * A line ends with CRLF, a single carriage return or a single newline character.
     * Extracts the line content into the first element of the provided outLine array.
     *
     * @param input  The string to read from.
     * @param startPos The starting position index from where to read.
     * @param outLine A single-element array to store the extracted line.
     * @return The index position after the end of the line (pointing just after line terminators).
     */
    public static int readLine(String input, int startPos, String[] outLine)
    {
        // outLine needs at least one element, and startPos must lie between 0 and input.length(),
        // or substring throws.
        outLine[0] = "";
        int currentPos = startPos;
        while (currentPos < input.length() && (input.charAt(currentPos) != '\r' && input.charAt(currentPos) != '\n') )
        {
            currentPos++;
        }
        outLine[0] = input.substring(startPos, currentPos);

        // CRLF is consumed as one terminator, and a lone CR or LF counts as one. For "ab\r\ncd"
        // from 0 the line is "ab" and 4 is returned. At the end of input nothing is consumed, and
        // "\n\r" counts as two line ends.
        if (currentPos + 1 < input.length() && input.charAt(currentPos) == '\r' && input.charAt(currentPos + 1) == '\n' )
        {
            currentPos += 2;
        }
        else if (currentPos < input.length())
        {
            currentPos += 1;
        }
        return currentPos;
    }

    /**
     * Returns the index of the first entry whose subject matches {@code subjectString}.
     * A null, empty or "*" subject matches the first non-null entry. If no exact or normalized
     * match is found, the index of the first case-insensitive substring match is returned, or -1.
     */
    public static int findCertificateIndex(Vector signersVector, String subjectString)
    {
        int foundIndex = -1;

        if (signersVector.size() == 0)
        {
            return -1;
        }

        for (int i = 0; i < signersVector.size(); i++)
        {
            // Null entries are skipped but keep their position, so the returned index refers to
            // the given vector.
            if (signersVector.get(i) != null)
            {
                SignerEntry signerEntry = (SignerEntry)signersVector.get(i);

                String subjectDN = normalizeSubject(signerEntry.cert.info.subject.dn);
                // A null, empty or "*" subject returns the first non-null entry, so the later
                // calls on subjectString never see null.
                if (subjectString == null || subjectString.length() == 0 || subjectString.equals("*")
                        || containsOrMatches(subjectDN, subjectString)
                        || containsOrMatches(normalizeSubject(subjectDN), normalizeSubject(subjectString)))
                {
                    return i;
                }

                // The certificate is parsed again with the platform CertificateFactory only when
                // this marker is in the subject. Parse errors skip this step for that entry only.
                if (subjectString.contains(ConstantStrings.decode(14144, 3, 77)))
                {
                    try
                    {
                        CertificateFactory certFactory = CertificateFactory.getInstance(ConstantStrings.decode(14147, 5, 5));
                        ByteArrayInputStream bais = new ByteArrayInputStream(signerEntry.cert.encoded());
                        X509Certificate x509cert = (X509Certificate)certFactory.generateCertificate(bais);
                        java.security.Principal subjectDNObj = x509cert.getSubjectDN();
                        String subjectString2 = subjectDNObj.toString();
                        if (subjectString.equals(subjectString2) || containsOrMatches(normalizeSubject(subjectString2), normalizeSubject(subjectString)))
                        {
                            return i;
                        }
                        if (foundIndex < 0 && subjectString2.toLowerCase().contains(subjectString.toLowerCase()) )
                        {
                            foundIndex = i;
                        }
                    }
                    catch(Exception ignore)
                    {
                        // Ignore certificate parsing errors
                    }
                }

                // Substring matches only record the first candidate. The loop goes on, so an exact
                // or normalized match on a later entry still wins.
                if (foundIndex < 0 && (subjectDN.toLowerCase().contains(subjectString.toLowerCase())
                        || normalizeSubject(subjectDN).toLowerCase().contains(normalizeSubject(subjectString.toLowerCase()))))
                {
                    foundIndex = i;
                }
            }
        }

        return foundIndex;
    }


}
