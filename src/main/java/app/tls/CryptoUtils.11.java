package app.tls;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Random;

// Builds password-protected key containers, applies password-based ciphers and converts EC keys.
public class CryptoUtils {
  public static final int[] BIT_MASKS = new int[] {
      0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};

  public static final String TAG = ConstantStrings.lookup(154, 17, 72);

  public static Object cipherLock;

  static {
    cipherLock = new Object();
  }

  public static byte[] encryptForRecipient(
      SignedMessage message,
      String password,
      KeyDescriptor key,
      CertificateChain recipientCert) {

    ContentInfo contents;

    if (key.isEncrypted()) {
      EncryptedContent source = key.getEncryptedContent();

      ContentBuilder builder = new ContentBuilder();
      builder.version.value = 0;
      builder.salt.data = ensurePositive(source.salt);
      builder.iv.data = ensurePositive(source.iv);
      builder.mac.data = ensurePositive(source.mac);
      builder.keyBlock.data = ensurePositive(source.keyBlock);
      builder.nonce.data = ensurePositive(source.nonce);
      builder.ciphertext.data = ensurePositive(source.ciphertext);
      builder.header.data = ensurePositive(source.header);
      builder.tag.data = ensurePositive(source.tag);
      builder.flag.flag = false;

      contents = new ContentInfo();
      contents.version.value = 0;
      contents.contentType.type.value = AttributeOids.DATA_OID;
      contents.body.data = builder.encode();
      contents.constructed.flag = true;

    } else if (key.isSigned()) {
      SignedContent source = key.getSignedContent();
      ContentDetails sig = new ContentDetails();
      sig.signature.data = ensurePositive(source.signature);
      sig.publicKey.data = ensurePositive(source.publicKey);
      sig.digest.data = ensurePositive(source.digest);

      AbstractParser attributes = new SimpleParser();
      attributes.value = ensurePositive(source.certificate);

      contents = new ContentInfo();
      contents.version.value = 0;
      contents.contentType.type.value = AttributeOids.ENCRYPTED_OID;
      contents.contentType.value = sig;
      contents.body.data = attributes.encode();
      contents.constructed.flag = true;

    } else if (key.hasEncryptionKey() || key.hasSigningKey()) {
      CertificateInfo target;

      if (key.hasEncryptionKey()) {
        target = key.getEncryptionKey();
      } else {
        target = key.getSigningKey();
      }

      contents = new ContentInfo();
      contents.version.value = 0;

      if (target.isWrapped()) {
        BinaryWriter out = new BinaryWriter();
        out.writeRaw(target.encryptedKey);

        contents.body.data = out.toByteArray();
        contents.contentType.type.value = target.getFormat();
        contents.contentType.value.flag = false;
        contents.constructed.flag = false;

        if (target.hasCurve()) {
          contents.version.value = 1;
          out = new BinaryWriter();
          out.writeTagged(target.auxKey, 129);
          contents.extensions = out.toByteArray();
        }

      } else {
        byte[] bodyBytes;

        BinaryWriter out = new BinaryWriter();
        out.beginSequence();
        out.writeInteger(1);
        bodyBytes = CertificateInfo.concatBytes(target.privateKey, CertificateInfo.intToBytes(target.getKeyBits()));
        out.writeTagged(bodyBytes, 4);
        byte[] writer = target.encodeBody(false);
        out.writeTag(161);
        out.writeBitString(writer, 3);
        out.endContext();
        out.endSequence();

        contents.body.data = out.toByteArray();
        FormatInfo extra = new FormatInfo();
        extra.format = target.getFormat();

        contents.contentType.type.value = AttributeOids.ENVELOPED_OID;
        contents.contentType.value = extra;
        contents.constructed.flag = true;
      }

    } else {
      contents = null;
    }

    KeyDerivationParams keyInfo = new KeyDerivationParams();

    byte[] salt = CipherFactory.randomBytes(8);
    CipherFactory.fillRandom(salt, 0, salt.length);
    keyInfo.salt.data = salt;
    keyInfo.iterations.value = 2000;

    WrappedContent cipher = new WrappedContent();
    cipher.header.type.value = AttributeOids.TRIPLE_DES_OID;
    cipher.header.value = keyInfo;

    cipher.body.data = applyKeyedCipher(
        contents.encode(),
        cipher.header.type.value,
        keyInfo.salt.data,
        keyInfo.iterations.value,
        password);

    TaggedSequence encAttr = new TaggedSequence();
    encAttr.type.value = AttributeOids.ATTRIBUTE_OID;
    AbstractParser extraAttrValue = new IntValueParser();
    extraAttrValue.value = ByteUtil.intBytes(1 << 24);
    encAttr.values.items.add(extraAttrValue);

    TaggedSequence sigAttr = new TaggedSequence();
    sigAttr.type.value = AttributeOids.SIGNATURE_OID;

    String digits = "";
    Random random = new Random();
    for (int i = 0; i < 18; i++) {
      digits = TextBuilder.newBuilder(digits).append(random.nextInt(9)).toString();
    }

    AbstractParser value = new AbstractParser();
    value.tagNumber = 30;
    value.value = ByteUtil.encodeText(digits, ConstantStrings.lookup(1845, 8, 50));

    sigAttr.values.items.add(value);

    Envelope e = new Envelope();
    e.type.value = AttributeOids.ENVELOPE_OID;
    e.content.value = cipher;
    e.attributes.items.add(encAttr);
    e.attributes.items.add(sigAttr);

    RecipientSet entries = new RecipientSet();
    entries.entries.add(e);

    AbstractParser envSet = new RawParser();
    envSet.value = entries.encode();

    Attribute envelope = new Attribute();
    envelope.type.value = AttributeOids.ENVELOPE_ENTRY_OID;
    envelope.values.value = envSet;

    RecipientKey subject = new RecipientKey();
    subject.keyBytes = message.encode();
    RecipientSet subjects = new RecipientSet();
    addWrappedEntry(subjects, encAttr, subject);

    if (recipientCert != null) {
      CertificateChain[] certChain = recipientCert.getCertificates();
      for (int index = 0; index < certChain.length; index++) {
        subject = new RecipientKey();
        subject.keyBytes = certChain[index].getEncoded();
        addWrappedEntry(subjects, null, subject);
      }
    }

    CipherFactory.fillRandom(salt, 0, salt.length);
    keyInfo.salt.data = salt;

    SignedReceipt signedData = new SignedReceipt();
    signedData.version.value = 0;

    signedData.content.type.value = AttributeOids.ENVELOPE_ENTRY_OID;
    signedData.content.value.type.value = AttributeOids.AES_256_OID;
    signedData.content.value.value = keyInfo;
    signedData.content.payload.data = applyKeyedCipher(
        subjects.encode(),
        signedData.content.value.type.value,
        keyInfo.salt.data,
        keyInfo.iterations.value,
        password);

    Attribute signedElement = new Attribute();
    signedElement.type.value = AttributeOids.CONTENT_OID;
    signedElement.values.value = signedData;

    AttributeSet setType = new AttributeSet();
    setType.items.add(envelope);
    setType.items.add(signedElement);

    HmacEnvelope macEnv = new HmacEnvelope();
    macEnv.algorithm.type.type.value = AttributeOids.HMAC_OID;
    macEnv.algorithm.type.value.flag = false;
    byte[] finished = new byte[20];
    CipherFactory.fillRandom(finished, 0, 20);
    macEnv.salt.data = finished;

    byte[] macValue;
    AbstractParser macTarget = macEnv.algorithm.value;
    salt = setType.encode();

    DerivationParams input = new DerivationParams();
    input.salt = finished;
    input.digestName = ConstantStrings.lookup(2490, 4, 5);
    input.password = password;

    try {
      // Diversifier bytes for deriving the MAC key.
      byte[] idBytes = new byte[64];
      for (int i = 0; i < idBytes.length; i++) {
        idBytes[i] = 3;
      }

      byte[] macKey = input.deriveBlock(1, idBytes, 20);

      CompressionEncoder encoder = CipherFactory.createEncoder(ConstantStrings.lookup(2494, 8, 28));
      encoder.setKey(macKey);
      macValue = encoder.doFinal(salt);
    } catch (Exception e2) {
      throw new TlsException(222, ConstantStrings.lookup(2502, 38, 76));
    }

    macTarget.value = macValue;
    macEnv.finished.flag = false;

    MessageEnvelope source = new MessageEnvelope();
    source.version.value = 3;
    source.attributes.type.value = AttributeOids.ENVELOPE_ENTRY_OID;
    source.attributes.values.value = new IntValueParser(setType.encode());
    source.mac = macEnv;

    return source.encode();
  }

  public static byte[] applyCipher(byte[] value, String password, String cipher, byte[] iv, boolean allowIvLength) {
    return applyCipherFull(value, password, cipher, iv, allowIvLength, null, 0, null);
  }

  public static byte[] applyCipherFull(
      byte[] value,
      String password,
      String cipher,
      byte[] iv,
      boolean allowIvLength,
      String providerName,
      int transformType,
      byte[] key) {

    if (cipher != null && !cipher.equalsIgnoreCase(ConstantStrings.lookup(1190, 4, 44))) {
      String suffix;
      int keyBits, padding;
      boolean reverseKey;
      if (cipher.equals(ConstantStrings.lookup(1194, 12, 46))
          || cipher.equals(ConstantStrings.lookup(1206, 8, 55))
          || cipher.equals(ConstantStrings.lookup(1214, 12, 104))) {

        suffix = ConstantStrings.lookup(1226, 4, 25);
        keyBits = 24;
        reverseKey = false;

        if (cipher.equals(ConstantStrings.lookup(1230, 12, 119))) {
          padding = 2;

        } else {
          padding = 1;
        }

      } else if (cipher.equalsIgnoreCase(ConstantStrings.lookup(1242, 11, 122))) {
        suffix = ConstantStrings.lookup(1253, 3, 127);
        keyBits = 16;
        padding = 2;
        reverseKey = false;

      } else if (cipher.equalsIgnoreCase(ConstantStrings.lookup(1256, 11, 15))) {
        suffix = ConstantStrings.lookup(1267, 3, 47);
        keyBits = 32;
        padding = 2;
        reverseKey = false;

      } else if (cipher.equalsIgnoreCase(ConstantStrings.lookup(1270, 7, 0))
          || cipher.equalsIgnoreCase(ConstantStrings.lookup(1277, 7, 71))) {

        if (cipher.equalsIgnoreCase(ConstantStrings.lookup(1284, 7, 109))) {
          suffix = ConstantStrings.lookup(1291, 3, 0);
        } else {
          suffix = ConstantStrings.lookup(1294, 3, 45);
        }

        keyBits = 16;
        padding = 2;
        reverseKey = true;

      } else {
        String message = ConstantStrings.lookup(1297, 60, 41) + cipher + "\".";
        throw new TlsException(271, message);
      }

      byte[] finalKey = new byte[keyBits];
      byte[] prevChunk = null;
      if (allowIvLength) {
        prevChunk = new byte[8];
      }

      CipherBase cipherBase;

      try {
        cipherBase = CipherFactory.createCipher(suffix);
      } catch (Exception error) {
        throw new TlsException(271, TlsException.describe(error));
      }

      cipherBase.mode = cipher.endsWith(ConstantStrings.lookup(1357, 3, 59)) ? 4 : 1;
      cipherBase.padding = padding;
      byte[] salt;

      try {
        salt = iv;
        if (iv != null && iv.length > 8) {
          salt = ByteUtil.slice(iv, 0, 8);
        }

        if (!ByteUtil.isEmpty(providerName) && providerName.contains(ConstantStrings.lookup(1360, 4, 126))) {
          finalKey = CipherFactory.transform(transformType, providerName, password.getBytes(), salt, keyBits);

        } else if (ConfigHandler.useProvider) {
          throw new TlsException(271, ConstantStrings.lookup(1364, 45, 6));

        } else {
          CipherParams keyInfo = new CipherParams();
          if (providerName != null) {
            keyInfo.provider = providerName;
          }
          keyInfo.password = password;
          keyInfo.salt = salt;
          keyInfo.process(transformType, finalKey, null, allowIvLength);
        }

        if (!allowIvLength) {
          prevChunk = iv;
        }
        if (key != null && key.length > 0) {
          prevChunk = key;
        }
        if (reverseKey) {
          // The derived block holds the key in its first half and the IV in its second.
          prevChunk = ByteUtil.slice(finalKey, 8, 8);
          finalKey = ByteUtil.slice(finalKey, 0, 8);
        }

        synchronized (cipherLock) {
          value = cipherBase.init(finalKey, prevChunk).doFinal(value, 0, value.length);
        }
      } catch (Exception e) {
        String details = TlsException.describe(e);
        String message = ConstantStrings.lookup(1409, 55, 34) + details + ").";
        throw new TlsException(e, 271, message);
      }
    }

    return value;
  }

  public static byte[] applyKeyedCipher(byte[] input, String algorithm, byte[] salt, int iterations, String password) {
    int length;
    byte[] v1Bytes = null;

    if (algorithm.equals(AttributeOids.RC4_128_OID)) {
      length = 128;

    } else if (algorithm.equals(AttributeOids.RC4_40_OID)) {
      length = 40;

    } else if (algorithm.equals(AttributeOids.TRIPLE_DES_OID)) {
      length = 192;

    } else if (algorithm.equals(AttributeOids.AES_128_OID)) {
      length = 128;

    } else if (algorithm.equals(AttributeOids.AES_128_CBC_OID)) {
      length = 128;

    } else {
      length = 40;
    }

    DerivationParams iv = new DerivationParams();
    iv.salt = salt;
    iv.digestName = ConstantStrings.lookup(2256, 4, 0);
    iv.password = password;

    try {
      byte[] vBytes = iv.deriveKey(iterations, length / 8);
      v1Bytes = iv.deriveIv(iterations, 8);

      if (algorithm.equals(AttributeOids.RC4_128_OID) || algorithm.equals(AttributeOids.RC4_40_OID)) {
        if (ConfigHandler.useProvider) {
          throw new TlsException(271, ConstantStrings.lookup(2260, 76, 127));
        }

        input = HeaderUtil.decryptWithKeys(input, vBytes);

      } else if (algorithm.equals(AttributeOids.TRIPLE_DES_OID) || algorithm.equals(AttributeOids.AES_128_OID)) {
        CipherBase cipher = CipherFactory.createCipher(ConstantStrings.lookup(2336, 9, 9));
        cipher.mode = 1;
        cipher.padding = 2;
        input = cipher.initWith(vBytes, v1Bytes).doFinal(input, 0, input.length);

      } else if (algorithm.equals(AttributeOids.AES_128_CBC_OID) || algorithm.equals(AttributeOids.AES_256_OID)) {
        if (ConfigHandler.useProvider) {
          throw new TlsException(271, ConstantStrings.lookup(2345, 76, 81));
        }

        input = HeaderUtil.encryptWithKeys(input, vBytes, v1Bytes, length);

      } else {
        input = ConfigHandler.EMPTY_BYTES;
      }
    } catch (TlsException cipherError) {
      throw new TlsException(271, cipherError.getMessage());
    } catch (Exception error) {
      throw new TlsException(271, ConstantStrings.lookup(2421, 69, 41));
    }

    return input;
  }

  public static byte[] applyAesWithKey(byte[] value, byte[] keyOverride, String password, String algorithm) {
    if (algorithm != null && !algorithm.equalsIgnoreCase(ConstantStrings.lookup(1666, 4, 46))) {
      String baseAlgorithm;
      String label;

      label = algorithm.toLowerCase();
      if (label.equals(ConstantStrings.lookup(1670, 10, 101))) {
        baseAlgorithm = ConstantStrings.lookup(1680, 3, 41);

      } else {
        String message = ConstantStrings.lookup(1742, 60, 119) + label + "\".";
        throw new TlsException(271, message);
      }

      CipherBase cipher;

      try {
        cipher = CipherFactory.createCipher(baseAlgorithm);
      } catch (Exception e) {
        throw new TlsException(271, TlsException.describe(e));
      }

      cipher.mode = 1;

      try {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];

        if (keyOverride != null) {
          System.arraycopy(keyOverride, 0, key, 0, 32);
          System.arraycopy(keyOverride, 32, iv, 0, 16);

        } else {
          // Derive the key from two counter-prefixed digests of the password.
          byte[] passBytes = ByteUtil.toBytes(password);
          Digest digest = CipherFactory.createDigest(ConstantStrings.lookup(1683, 4, 107));
          byte[] indexBytes = new byte[] {0, 0, 0, 0 };

          digest.update(indexBytes, 0, 4);
          System.arraycopy(indexBytes, 0, key, 0, 4);
          digest.absorb(passBytes, 0, passBytes.length);
          System.arraycopy(digest.digestValue, 0, key, 0, 20);

          digest.reset();
          indexBytes = new byte[] {0, 0, 0, 1 };
          digest.update(indexBytes, 0, 4);
          System.arraycopy(indexBytes, 0, key, 20, 4);
          digest.absorb(passBytes, 0, passBytes.length);
          System.arraycopy(digest.digestValue, 0, key, 20, 12);
        }

        synchronized (cipherLock) {
          value = cipher.init(key, iv).doFinal(value, 0, value.length);
        }
      } catch (Exception e) {
        String details = TlsException.describe(e);
        String message = ConstantStrings.lookup(1687, 55, 83) + details + ").";
        throw new TlsException(e, 271, message);
      }
    }
    return value;
  }

  public static int roundedBitLength(byte[] bytes) {
    int value = (new BigInteger(bytes)).bitLength();
    return (value + 7) / 8 * 8;
  }

  public static Object toEcKeyParams(CertificateChain chain) {
    ECPrivateKey ecPriv = (ECPrivateKey) chain.getPrivateKey();
    ECPublicKey ecPub = (ECPublicKey) chain.getPublicKey();
    ECParameterSpec spec = null;
    int curveId;
    byte[] bytes;

    if (chain.getSubjectName().length() <= 0) {
      ecPub = null;
    }

    if (!chain.hasPrivateKey()) {
      ecPriv = null;
    }

    if (ecPriv == null && ecPub == null) {
      return null;
    }

    CertificateInfo result = new CertificateInfo();
    curveId = -1;

    if (ecPriv != null) {
      spec = ecPriv.getParams();
      curveId = EcParams.lookupCurve(spec);
      bytes = bigIntegerToBytes(ecPriv.getS());
      result.privateKey = CertificateInfo.concatBytes(bytes, CertificateInfo.intToBytes(curveId));
    }

    if (ecPub != null) {
      spec = ecPub.getParams();
      if (curveId == -1) {
        curveId = EcParams.lookupCurve(spec);
      }

      bytes = bigIntegerToBytes(ecPub.getW().getAffineX());
      result.publicX = CertificateInfo.concatBytes(bytes, CertificateInfo.intToBytes(curveId));

      bytes = bigIntegerToBytes(ecPub.getW().getAffineY());
      result.publicY = CertificateInfo.concatBytes(bytes, CertificateInfo.intToBytes(curveId));
    }

    if (spec != null) {
      if (curveId == -1) {
        throw new TlsException(280, ConstantStrings.lookup(872, 45, 69));
      }
      result.curveId = curveId;
    }

    return result;
  }

  public static String flagsToString(int flags) {
    String text = "";

    if (flags == 0) {
      return "";
    }

    for (int i = 0; i < BIT_MASKS.length; i++) {
      if ((BIT_MASKS[i] & flags) == BIT_MASKS[i]) {
        if (text.length() > 0) {
          text = TextBuilder.join(text, ", ");
        }
        text = TextBuilder.newBuilder(text).append(tokens[i]).toString();
      }

      flags = flags & ~BIT_MASKS[i];
    }

    // Bits without a label are appended as a hex value.
    if (flags != 0) {
      if (text.length() > 0) {
        text = TextBuilder.join(text, ", ");
      }
      text = TextBuilder.newBuilder(text).append(ConstantStrings.lookup(7195, 16, 70)).append(ByteUtil.toHex((long) flags, 4)).toString();
    }

    return text;
  }

  public static String encodeKeyBlob(CertificateInfo info, boolean asPublic) {
    if (!info.hasEncryptionKey() && !info.hasSigningKey()) {
      return "";
    }

    BinaryWriter out;
    boolean isEncrypted, create120;
    int offset, length;

    isEncrypted = !asPublic && info.encryptedKey != null && info.encryptedKey.length > 0;
    create120 = info.auxKey != null && info.auxKey.length > 0;

    out = new BinaryWriter();
    out.beginSequence();

    if (isEncrypted) {
      out.writeInteger(create120 ? 1 : 0);
    }

    out.beginSequence();
    out.writeOid(info.getFormat());
    out.endSequence();

    if (isEncrypted) {
      out.writeTag(4);
      out.writeTagged(info.encryptedKey, 4);
      out.endContext();

      if (create120) {
        out.writeTagged(info.auxKey, 129);
      }

    } else {
      out.writeBitString(info.auxKey, 3);
    }

    out.endSequence();

    if (isEncrypted) {
      length = 11;
      offset = 50;
    } else {
      length = 10;
      offset = 5;
    }

    return ByteUtil.wrapLines(ByteUtil.encodeWith(out.toByteArray(),
        ConstantStrings.lookup(isEncrypted ? 6603 : 6614, length, offset)));
  }

}
