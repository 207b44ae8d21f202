package app.tls;

import java.math.BigInteger;
import java.util.Vector;

/**
 * Processes incoming TLS handshake messages.
 */
public class HandshakeProtocol implements TlsEndpoint {

  // Named groups offered by this endpoint, comma separated
  public static String SUPPORTED_GROUPS;

  // True when acting as the client
  public boolean active = true;

  public Object lock = new Object();

  public Object readLock = new Object();

  // Current connection state
  public ConnectionState session = null;

  // Connection state being negotiated
  public ConnectionState pendingState = null;

  // Handshake state: 1 = hello sent, 3 = hello received, 4 = certificate received,
  // 8 = client finished, 10 = hello request, 31 = encrypted extensions received
  public int handshakeState = 0;

  // Input handshake buffer
  public HandshakeBuffer pendingHandshake = null;

  // Requires a certificate from the peer
  public boolean resumed = false;

  public CertificateInfo peerCertificate = null;

  // When false, only the first certificate of a chain is read
  public boolean dtlsMode = false;

  public boolean closeRequested = false;

  public String serverName = null;

  public HandshakeBuffer messageBuffer = null;

  public byte[] clientRandom = null;

  public byte[] serverRandom = null;

  public boolean verifyPeer = true;

  public String defaultProtocolName = HandshakeProtocol.DEFAULT_PROTOCOL_NAME;

  // ALPN protocols selected by the peer, comma separated
  public String alpnProtocols2 = "";

  public boolean allowWeakDhParams = false;

  // Debug logging goes to the status callback
  public boolean debugLogging = false;

  // TLS 1.3 message formats are in use
  public boolean explicitNonce = false;

  public boolean rotateSet;

  // Data of extension 57 from the encrypted extensions
  public byte[] extensionData;

  /**
   * Processes one handshake message.
   *
   * @param buf
   *          the buffer holding the message, positioned at its type byte
   */
  public void processHandshake(HandshakeBuffer buf) {
    // Reads the 4 byte header (type, then a 24 bit body length) and dispatches on the type.
    // Several branches require a particular handshakeState. fullLen spans header plus body, so a
    // 40 byte body gives a 44 byte slice for hashing and logging.
    int startPos = buf.position;
    byte msgType = buf.readByte();
    int msgLen = buf.readUint24();
    // length of the message including its 4 byte header
    int fullLen = msgLen + 4;

    // A type 0 message is acted on only in handshakeState 10 and is ignored otherwise. Refusing it
    // sends a warning no_renegotiation alert (level 1, code 100).
    if (msgType == 0) {
      fireStatus(StringTable.lookup(1804, 69, 46));

      if (handshakeState != 10) {
        return;
      }
      if (!isRenegotiationAllowed()) {
        fireStatus(StringTable.lookup(1873, 61, 21));
        sendAlert(1, 100);
        return;
      }
      sendClientHello();

    } else if (msgType == 1) {

      // A fresh pendingHandshake is started for each hello, except the second hello after a retry
      // when explicitNonce is set, which keeps the existing buffer.
      if (!explicitNonce || pendingState == null
          || !pendingState.helloRetryReceived) {
        pendingHandshake = new HandshakeBuffer();
      }
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      if (debugLogging)
        logBytes(StringTable.lookup(1449, 11, 88),
            buf.slice(startPos, fullLen));
      processClientHello(buf);

    } else if (msgType == 2) {

      if (this.debugLogging)
        logBytes(StringTable.lookup(1460, 11, 100),
            buf.slice(startPos, fullLen));
      updateHandshakeHash(msgType, buf, startPos, fullLen);
      processServerHello(buf, msgLen);

    } else if (msgType == 4) {

      if (this.debugLogging)
        logBytes(StringTable.lookup(1342, 18, 119),
            buf.slice(startPos, fullLen));
      buf.readInt();
      buf.readInt();
      byte sessLen = buf.readByte();
      buf.readBytes(sessLen);

      // The part before the extensions is two 4 byte ints, a 1 byte length with its bytes, and a 2
      // byte length with its bytes. With an 8 byte first field and a 100 byte second field, start
      // is 8 + 9 + 2 + 100 = 119, and the extension block must make up the rest of msgLen or the
      // message fails with decode_error (50).
      int start = sessLen + 9 + 2 + buf.readBytes(buf.readShort()).length;

      int totalBytes = readLengthPrefixedPairs(buf, 2, 2, 2,
          new Vector(), new Vector());
      if (totalBytes + start != msgLen) {
        raiseError(50, StringTable.lookup(1360, 34, 3));
        throw null;
      }

    } else if (msgType == 6) {
      if (debugLogging)
        logBytes(StringTable.lookup(1508, 27, 60),
            buf.slice(startPos, fullLen));
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      ConnectionState state = pendingState;
      // A second retry within one handshake fails with unexpected_message (10).
      if (state.helloRetryReceived) {
        raiseError(10, StringTable.lookup(1934, 42, 111));
        throw null;
      }
      state.helloRetryReceived = true;
      buf.readShort();

      Vector extTypes = new Vector<>();
      Vector extValues = new Vector<>();
      // The +2 counts the short read just before the extensions.
      if (readLengthPrefixedPairs(buf, 2, 2, 2, extTypes, extValues) + 2 != msgLen) {
        raiseError(50, StringTable.lookup(1976, 37, 15));
        throw null;
      }

      // group requested by the key_share extension
      int group = 0;
      for (int i = 0; i < extTypes.size(); i++) {
        if (((Integer) extTypes.get(i)).intValue() == 51) {
          byte[] value = (byte[]) extValues.get(i);
          // The group is the first two bytes of the key_share value, big-endian, so 0x00 0x1D
          // gives 29. Zero means no key_share entry was found.
          group = value[1] & 0xFF | (value[0] & 0xFF) << 8;
          break;
        }
      }
      if (group == 0) {
        raiseError(50, StringTable.lookup(2013, 43, 122));
        throw null;
      }

      // The requested group must appear in SUPPORTED_GROUPS. It becomes the group for the hello
      // sent next.
      String[] groups = StringUtil.split(SUPPORTED_GROUPS, ",", true, false);
      boolean supported = false;
      for (int i = 0; i < groups.length; i++) {
        if (NamedGroups.idOf(groups[i]) == group) {
          supported = true;
          break;
        }
      }
      if (!supported) {
        raiseError(50, StringTable.lookup(2056, 81, 39) + group);
        throw null;
      }
      pendingState.selectedGroup = group;

      sendClientHello();

    } else if (msgType == 8) {
      if (debugLogging)
        logBytes(StringTable.lookup(1394, 19, 85),
            buf.slice(startPos, fullLen));
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      short extLen = buf.readShort();

      int pos = 0;
      // Each extension adds its 4 byte header plus its body to pos. After the loop, pos + 2 (the
      // list length) must equal msgLen.
      while (pos < extLen) {
        int extType = buf.readShort() & 0xFFFF;
        short extSize = buf.readShort();
        pos += extSize + 4;

        // Only types 0, 10, 57 and 16 are accepted. Types 1, 19, 42, 14, 15 and any other type end
        // the handshake with illegal_parameter (47).
        if (extType == 0) {
          buf.skip(extSize);
        } else if (extType == 10) {
          if (readIntVector(buf, 2, 2, new Vector()) != extSize) {
            raiseError(50, StringTable.lookup(441, 34, 53));
            throw null;
          }
        } else if (extType == 57) {
          extensionData = buf.readBytes(extSize);
        } else if (extType == 16) {
          buf.readShort();
          alpnProtocols2 = "";
          int len;
          // The entries follow a 2 byte list length, so offset starts at 2. Each entry is a 1 byte
          // length plus the name, and len++ advances offset by len + 1. For a list holding only
          // "h2", extSize is 5 and offset goes from 2 to 5.
          for (int offset = 2; offset < extSize; offset += len) {
            len = buf.readByte() & 0xFF;
            if (len > 0 && alpnProtocols2.length() > 0)
              alpnProtocols2 = StringBuilders.appendSeparated(
                  new StringBuilder(), alpnProtocols2, ",");
            if (len > 0)
              alpnProtocols2 = alpnProtocols2
                  + StringUtil.bytesToString(buf.readBytes(len));
            len++;
          }
        } else if (extType == 1) {
          buf.skip(extSize);
          raiseError(47, StringTable.lookup(395, 46, 67));
          throw null;
        } else if (extType == 19) {
          buf.skip(extSize);
          raiseError(47, StringTable.lookup(546, 50, 99));
          throw null;
        } else if (extType == 42) {
          buf.skip(extSize);
          raiseError(47, StringTable.lookup(596, 37, 30));
          throw null;
        } else if (extType == 14) {
          buf.skip(extSize);
          raiseError(47, StringTable.lookup(475, 35, 6));
          throw null;
        } else if (extType == 15) {
          buf.skip(extSize);
          raiseError(47, StringTable.lookup(510, 36, 89));
          throw null;
        } else {
          buf.skip(extSize);
          raiseError(47, StringTable.lookup(633, 23, 127) + extType);
          throw null;
        }
      }

      // The state moves to 31 before the overall length check runs.
      handshakeState = 31;

      if (pos + 2 != msgLen) {
        raiseError(50, StringTable.lookup(1413, 36, 108));
        throw null;
      }

    } else if (msgType == 11) {
      if (debugLogging)
        logBytes(StringTable.lookup(1471, 11, 127),
            buf.slice(startPos, fullLen));
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      fireStatus(StringTable.lookup(3956, 28, 29));

      // With explicitNonce the certificate may follow state 3 or 31. Otherwise the client expects
      // state 1 and the server expects state 3.
      boolean tls13 = explicitNonce;
      if (tls13) {
        if (handshakeState != 3 && handshakeState != 31) {
          failHandshake(StringTable.lookup(3984, 11, 95));
          throw null;
        }
      } else {
        boolean client = active;
        if (client && handshakeState != 1 || !client && handshakeState != 3) {
          failHandshake(StringTable.lookup(3995, 11, 93));
          throw null;
        }
      }

      if (tls13) {
        // certificate request context
        buf.readBytes(buf.readByte());
      }

      Vector certificates = new Vector<>();

      int maxSize = buf.readUint24();
      int curSize = 0;
      // Each entry costs its 3 byte length plus its body. Zero-length entries add only the 3 bytes
      // and are skipped.
      while (curSize < maxSize) {
        int thisSize = buf.readUint24();
        curSize += 3;
        if (thisSize <= 0) {
          continue;
        }
        certificates.add(buf.readBytes(thisSize));
        curSize += thisSize;

        // With explicitNonce each entry carries a 2 byte extension length, which must equal the
        // byte count the pairs reader returns.
        if (explicitNonce) {
          short exts = buf.readShort();
          curSize += 2;
          if (exts > 0) {
            int extLen2 = readLengthPrefixedPairs(buf, 2, 2, 2,
                new Vector(), new Vector());
            curSize += extLen2;
            if (exts != extLen2) {
              raiseError(50, StringTable.lookup(4006, 18, 95));
              throw null;
            }
          }
        }

        // Without dtlsMode the loop stops after the first non-empty entry.
        if (!dtlsMode)
          break;
      }
      // Only the first certificate is kept. If none was read, any earlier pendingState.certificate
      // stays in place.
      if (certificates.size() > 0)
        pendingState.certificate = new CertificateInfo((byte[]) certificates.get(0));

      CertificateInfo certificate = pendingState.certificate;
      // A server with resumed set fails with 276 when no certificate is present.
      if (certificate == null && !active && resumed) {
        throw new TlsException(276, StringTable.lookup(4024, 71, 111));
      }

      validateCertificateChain(certificate, certificates);

      int kty = pendingState.readCipher.params.keyType;
      // Key types 13 and 14 take their EC parameters from the certificate key, and the key
      // exchange branch refuses them.
      if (kty == 13 || kty == 14) {
        KeyExchange keyExchange = KeyExchange.createEcdh();
        EcdhKeyExchange ecdh = (EcdhKeyExchange) keyExchange;
        EcParameters certParams = (EcParameters) CryptoUtils
            .toEcKeyParams(pendingState.certificate);
        if (ecdh.ecParams == null) {
          ecdh.ecParams = new EcParameters();
        }
        ecdh.ecParams.copyFrom(certParams, false);
        ecdh.keySize = ecdh.ecParams.getFieldSize();
        pendingState.keyExchange = keyExchange;
      }

      // A client outside explicitNonce mode stays in state 1, which the key exchange and
      // certificate request branches both require.
      if (active && !explicitNonce) {
        return;
      }
      handshakeState = 4;

    } else if (msgType == 12) {

      updateHandshakeHash(msgType, buf, startPos, fullLen);

      fireStatus(StringTable.lookup(4341, 34, 25));

      // Only valid in state 1.
      if (handshakeState != 1) {
        failHandshake(StringTable.lookup(4375, 17, 88));
        throw null;
      }

      int keyType = pendingState.readCipher.params.keyType;
      if (keyType == 1 || keyType == 2) {
        RsaPublicParams rsaParams = new RsaPublicParams();
        // The signed span covers modulus and exponent together with their 2 byte length prefixes.
        int rsaStart = buf.position;
        rsaParams.modulus = buf.readBytes(buf.readShort());
        rsaParams.exponent = buf.readBytes(buf.readShort());
        byte[] rsaParamBytes = buf.slice(rsaStart, buf.position - rsaStart);

        String sigAlgName = pendingState.readCipher.params.isEcdsa()
            ? StringTable.lookup(5111, 7, 11)
            : StringTable.lookup(5118, 4, 37);
        if (pendingState.hasSigAlgs()) {
          short sigScheme = buf.readShort();

          if (pendingState.readCipher.params.isEcdsa()) {
            sigAlgName = StringTable.lookup(5122, 6, 118);
            if (pendingState.signatureAlgorithm == 2)
              sigAlgName = StringTable.lookup(5128, 6, 5);
          }

          // Only 0x0201, 0x0401 and 0x0601 change the name. Any other scheme is logged, and the
          // name chosen above is used.
          if (sigScheme == 0x0201) {
            sigAlgName = StringTable.lookup(5134, 4, 92);
          } else if (sigScheme == 0x0401) {
            sigAlgName = StringTable.lookup(5138, 6, 121);
          } else if (sigScheme == 0x0601) {
            sigAlgName = StringTable.lookup(5144, 6, 117);
          } else {
            fireStatus(StringTable.lookup(5150, 55, 95)
                + Integer.toHexString(sigScheme));
          }
        }

        verifySignature(rsaParamBytes, buf, sigAlgName, false);
        pendingState.setTemporaryRsaKey(rsaParams);
        return;
      }

      KeyExchange keyExchange;
      switch (keyType) {
      case 13: // fall through
      case 14:
        failHandshake(StringTable.lookup(4392, 17, 40));
        throw null;
      case 11: // fall through
      case 12: // fall through
      case 15: {

        keyExchange = KeyExchange.createEcdh();

        int ekeyXStart = buf.position;
        byte curveType = buf.readByte();

        // Only curve type 3 (named curve) is accepted.
        if (curveType != 3) {
          throw new TlsException(StringTable.lookup(4770, 24, 56)
              + (int) curveType);
        }
        int namedCurve = buf.readShort() & 0xFFFF;
        fireStatus(StringTable.lookup(4754, 16, 84)
            + NamedGroups.nameOf(namedCurve));

        byte[] ekeyXdata = buf.readBytes(buf.readByte() & 0xFF);
        EcdhKeyExchange ecdh = (EcdhKeyExchange) keyExchange;
        ecdh.setNamedGroup(namedCurve, false);
        ecdh.setPeerPublicKey(ekeyXdata);
        // The signed span runs from the curve type byte through the point, including the point's 1
        // byte length.
        byte[] ekeyXParams = buf.slice(ekeyXStart,
            buf.position - ekeyXStart);

        if (!pendingState.readCipher.params.isAnonymous()) {
          String sigName;
          if (pendingState.readCipher.params.isEcdsa()) {
            sigName = StringTable.lookup(4794, 7, 63);
          } else {
            sigName = StringTable.lookup(4801, 4, 89);
          }

          boolean isEsMode = false;
          if (pendingState.hasSigAlgs()) {
            // A first byte of 1 to 6 selects the hash of a TLS 1.2 signature pair. 0x0804–0x0806
            // and 0x0809–0x080b are RSA-PSS schemes and set isEsMode. Unknown schemes are only
            // logged.
            byte msb = buf.readByte();
            int sigScheme = msb << 8 | buf.readByte();
            if (msb == 1) {
              sigName = StringTable.lookup(4805, 3, 49);
            } else if (msb == 2) {
              sigName = StringTable.lookup(4808, 4, 75);
            } else if (msb == 3) {
              sigName = StringTable.lookup(4812, 6, 71);
            } else if (msb == 4) {
              sigName = StringTable.lookup(4818, 6, 91);
            } else if (msb == 5) {
              sigName = StringTable.lookup(4824, 6, 98);
            } else if (msb == 6) {
              sigName = StringTable.lookup(4830, 6, 72);
            } else if (sigScheme == 0x0804 || sigScheme == 0x0809) {
              sigName = StringTable.lookup(4836, 6, 23);
              isEsMode = true;
            } else if (sigScheme == 0x0805 || sigScheme == 0x080a) {
              sigName = StringTable.lookup(4842, 6, 32);
              isEsMode = true;
            } else if (sigScheme == 0x0806 || sigScheme == 0x080b) {
              sigName = StringTable.lookup(4848, 6, 89);
              isEsMode = true;
            } else {
              fireStatus(StringTable.lookup(4854, 56, 107)
                  + Integer.toHexString(sigScheme));
            }
          }

          verifySignature(ekeyXParams, buf, sigName, isEsMode);
        }
        break;
      }
      default: {
        keyExchange = KeyExchange.createDh();

        int dheXStart = buf.position;

        byte[] primeBytes = buf.readBytes(buf.readShort());
        // keySize comes from the encoded length, so a 256 byte prime gives 2048.
        keyExchange.keySize = primeBytes.length * 8;
        keyExchange.prime = new BigInteger(1, primeBytes);

        byte[] generatorBytes = buf.readBytes(buf.readShort());
        keyExchange.generator = new BigInteger(1, generatorBytes);

        keyExchange.setPeerPublicKey(buf.readBytes(buf.readShort()));

        // The limit tests the numeric bit length, not keySize. A 128 byte prime whose first byte
        // is 0x00 reports keySize 1024 but has at most 1016 bits, so it is refused with a fatal
        // illegal_parameter alert unless allowWeakDhParams is set.
        if (!allowWeakDhParams && keyExchange.prime.bitLength() < 1024) {
          sendAlert(2, 47);
          throw new TlsException(286, StringTable.lookup(4910, 108, 28));
        }

        // The signed span covers prime, generator and public value with their 2 byte prefixes.
        byte[] dheXParams = buf.slice(dheXStart, buf.position - dheXStart);

        if (!pendingState.readCipher.params.isAnonymous()) {
          String sigAlgName;
          if (pendingState.readCipher.params.isEcdsa()) {
            sigAlgName = StringTable.lookup(5018, 7, 125);
          } else {
            sigAlgName = StringTable.lookup(5025, 4, 33);
          }

          if (pendingState.hasSigAlgs()) {
            short sigScheme = buf.readShort();

            if (pendingState.readCipher.params.isEcdsa()) {
              sigAlgName = StringTable.lookup(5029, 6, 10);
              if (pendingState.signatureAlgorithm == 2)
                sigAlgName = StringTable.lookup(5035, 6, 80);
            }

            if (sigScheme == 0x0201) {
              sigAlgName = StringTable.lookup(5041, 4, 89);
            } else if (sigScheme == 0x0401) {
              sigAlgName = StringTable.lookup(5045, 6, 55);
            } else if (sigScheme == 0x0601) {
              sigAlgName = StringTable.lookup(5051, 6, 95);
            } else {
              fireStatus(StringTable.lookup(5057, 54, 93)
                  + Integer.toHexString(sigScheme));
            }
          }

          verifySignature(dheXParams, buf, sigAlgName, false);
        }
        break;
      }
      }

      pendingState.keyExchange = keyExchange;

    } else if (msgType == 13) {
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      // With explicitNonce the whole message, already hashed, goes to processCertificateRequest.
      if (explicitNonce) {
        processCertificateRequest(buf, msgLen);
        return;
      }

      fireStatus(StringTable.lookup(4701, 35, 48));

      if (handshakeState != 1) {
        failHandshake(StringTable.lookup(4736, 18, 119));
        throw null;
      }

      int certTypeCount = buf.readByte() & 0xFFFF;
      int[] certTypes = new int[certTypeCount];
      for (int i = 0; i < certTypeCount; i++) {
        certTypes[i] = buf.readByte();
      }

      buf.readBytes(buf.readShort());

      // Makes the type 14 branch send Certificate and CertificateVerify.
      pendingState.sendCertificate = true;

    } else if (msgType == 14) {
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      fireStatus(StringTable.lookup(5205, 32, 126));

      // State 8 is what the finished branch requires.
      handshakeState = 8;

      initOutputBuffer();
      // The flight goes out in TLS order: Certificate, ClientKeyExchange, CertificateVerify,
      // ChangeCipherSpec, Finished. The finally flushes whatever was written even when a step
      // throws.
      try {
        if (pendingState.sendCertificate)
          sendCertificateMessage();

        sendKeyExchange();

        if (pendingState.sendCertificate)
          sendCertificateVerify();

        sendChangeCipherSpec();

        sendFinished(pendingState);
      } finally {
        flushPendingRecord();
      }

    } else if (msgType == 15) {
      if (this.debugLogging)
        logBytes(StringTable.lookup(1482, 18, 97),
            buf.slice(startPos, fullLen));
      // Verified before hashing, since the signature covers the transcript up to the message
      // before this one.
      processCertificateVerify(buf);
      updateHandshakeHash(msgType, buf, startPos, fullLen);

    } else if (msgType == 16) {
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      // Accepted only in state 8 or 4.
      if (handshakeState != 8 && handshakeState != 4) {
        failHandshake(StringTable.lookup(5367, 17, 98));
        throw null;
      }

      int kty = pendingState.readCipher.params.keyType;
      if (kty == 1 || kty == 2) {
        fireStatus(StringTable.lookup(5384, 71, 77));

        // For TLS versions the encrypted secret has a 2 byte length prefix. Otherwise the whole
        // body is the ciphertext.
        byte[] temp = buf.readBytes(pendingState.isTls() ? (int) buf.readShort() : msgLen);

        ConnectionState encr = pendingState;
        CertificateInfo ci = encr.localCertificate;
        if (ci.getKeyType() != 1)
          throw new TlsException(278, StringTable.lookupText(104, 58, 98));

        byte[] key = ConnectionState.normalizeKey(CipherFactory.decryptBlock(
            encr.isResumed() ? ConnectionState.currentSecret() : encr.getKeyForCert(ci),
            temp, false));

        short version = pendingState.protocolVersion;
        // The first two bytes of the decrypted secret must match the negotiated version, e.g. 0x03
        // 0x03 for 0x0303. On a mismatch a random 48 byte secret takes its place and the handshake
        // goes on, so the failure shows up only at the Finished check, not as a separate error
        // here.
        if (key[0] != (short) (byte) (version >> 8)
            || key[1] != (short) (byte) (version & 0xff)) {
          key = CipherFactory.randomBytes(48);
          fireStatus(StringTable.lookup(5455, 73, 18));
        }

        setPreMasterSecret(key);
        clearBytes(key);
      } else {
        switch (kty) {
        case 11: // fall through
        case 12: // fall through
        case 13: // fall through
        case 14: // fall through
        case 15: {
          fireStatus(StringTable.lookup(5716, 81, 71));
          byte[] point = buf.readBytes(buf.readByte() & 0xFF);
          // An empty point fails with 276 when no certificate was received and with 278 otherwise.
          if (point.length == 0) {
            if (pendingState.certificate == null) {
              throw new TlsException(276, StringTable.lookup(5797, 54, 70));
            }
            throw new TlsException(278, StringTable.lookup(5851, 85, 25));
          }

          pendingState.keyExchange.setPeerPublicKey(point);

          int ktype = pendingState.readCipher.params.keyType;
          // For key types 13 and 14 the peer EC parameters come from peerCertificate.
          if (ktype == 14 || ktype == 13) {
            EcParameters peerKeyInfo = (EcParameters) CryptoUtils
                .toEcKeyParams(peerCertificate);
            ((EcdhKeyExchange) pendingState.keyExchange).peerParams = peerKeyInfo;
          }

          byte[] sharedSecret = pendingState.keyExchange.getSecret();
          setPreMasterSecret(sharedSecret);
          clearBytes(sharedSecret);
          break;
        }
        default: {
          fireStatus(StringTable.lookup(5528, 66, 37));

          byte[] point = buf.readBytes(buf.readShort());

          if (point.length == 0) {
            if (pendingState.certificate == null) {
              throw new TlsException(276, StringTable.lookup(5594, 52, 100));
            }
            throw new TlsException(278, StringTable.lookup(5646, 70, 113));
          }

          pendingState.keyExchange.setPeerPublicKey(point);
          byte[] sharedSecret = pendingState.keyExchange.getSecret();
          setPreMasterSecret(ConnectionState.normalizeKey(sharedSecret));
          clearBytes(sharedSecret);
          break;
        }
        }
      }

      completeKeyExchange(pendingState);
    } else if (msgType == 20) {
      if (debugLogging)
        logBytes(StringTable.lookup(1500, 8, 25),
            buf.slice(startPos, fullLen));

      // When rotateSet is true, rotateState runs before the state check.
      if (rotateSet) {
        rotateState();
      }

      // Requires state 8.
      if (handshakeState != 8) {
        failHandshake(StringTable.lookup(5237, 8, 67));
        throw null;
      }

      byte[] verifyData = buf.readBytes(msgLen);
      logBytes(StringTable.lookup(5245, 11, 16), verifyData);

      byte[] hash = session.getClientVerifyData(false);

      logBytes(StringTable.lookup(5256, 5, 82), hash);

      byte[] expected = computeVerifyData(session, hash, false);

      logBytes(StringTable.lookup(5261, 9, 21), expected);

      // A mismatch sends a fatal handshake_failure alert (level 2, code 40).
      if (!StringUtil.bytesEqual(expected, verifyData)) {
        sendAlert(2, 40);
        throw new TlsException(286, StringTable.lookup(5270, 46, 45));
      }

      fireStatus(StringTable.lookup(5316, 51, 99));
      // Hashed only after the check, because the expected value is computed from the transcript
      // without this message.
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      if (explicitNonce) {
        // When a client flight is pending, keys are derived and the reply flight is sent before
        // the connection state is rekeyed below.
        if (pendingState.clientFlightPending) {
          deriveKeys(false);
          if (pendingState.sendCertificate) {
            sendCertificateMessage();
            sendCertificateVerify();
          }
          sendFinished(pendingState);
        }

        ConnectionState state = pendingState;
        CipherState readCipher = state.readCipher;
        readCipher.initWith(readCipher.params.keys);

        CipherState writeCipher = state.writeCipher;
        writeCipher.initWith(writeCipher.params.keys);

        state.initKeys(state.clientRandom, state.serverRandom);

        state.setCompression(state.compressionMethod, state.compressed);

        state.setSecrets(state.serverRandom, state.compressed);

        state.readCipher.reset();
        state.writeCipher.reset();
      } else {
        boolean client = active;
        // Outside explicitNonce, the client answers with ChangeCipherSpec and Finished only when
        // closeRequested is set, and the server only when it is not.
        if (client && closeRequested || !client && !closeRequested) {
          sendChangeCipherSpec();
          sendFinished(pendingState);
        }
      }

      reportConnection();
    } else {
      fireStatus(StringTable.lookup(1535, 30, 94) + (int) msgType);
    }
  }

}
