package app.tls;

public class HandshakeProtocol implements TlsEndpoint {

  public boolean active = true;
  public Object lock = new Object();
  public Object readLock = new Object();
  public TlsSession session = null;
  public TlsSession pendingState = null;
  public int handshakeState = 0;
  public boolean closeRequested = false;
  public static final int[] ecPointFormats;

  public CertificateChain peerCertificate = null;
  public boolean resumed = false;
  public HandshakeBuffer recordBuffer = null;
  public String hostPattern = "*";
  public byte[] clientRandom = null;
  public byte[] serverRandom = null;
  public String alpnProtocols = "";
  public String alpnProtocols2 = "";
  public boolean debugLogging = false;
  public boolean explicitNonce = false;
  public String defaultSuiteList = HandshakeProtocol.DEFAULT_SUITES;
  public TlsException alertHandler;
  public Connection transport;
  public AuthenticationListener certificateRequest;

  // ----- hex dump (controlled by debugLogging) ---------------------------

  public void logBytes(String label, byte data[]) {
    // Returns before any string building when logging is off.
    if (!debugLogging) return;
    String dump = TextBuilder.of("==", label).append(EncodedStrings.decode(8576, 3, 65))
        .append(data.length).append(EncodedStrings.decode(8579, 9, 23)).toString();
    String lookup = EncodedStrings.decode(8588, 16, 99);
    String asciiLine = "";
    for (int i = 0; i < data.length; i++) {
      dump = TextBuilder.of(dump)
          .append(lookup.charAt((data[i] & 255) >> 4))
          .append(lookup.charAt(data[i] & 15))
          .append(" ").toString();
      // Bytes are signed, so values 128 and up are negative and print as '.'.
      if (data[i] >= 32 && data[i] <= 126)
        asciiLine = TextBuilder.of(asciiLine).append((char) data[i]).toString();
      else
        asciiLine += ".";
      if ((i + 1) % 16 == 0) {
        dump = TextBuilder.of(dump).append(EncodedStrings.decode(8604, 4, 56))
            .append(asciiLine).append("\r\n").toString();
        asciiLine = "";
      }
    }
    if (asciiLine.length() > 0) {
      // Pads a short last row so its ASCII column lines up. For example, 5 bytes left means 11
      // pads.
      for (int pad = 16 - asciiLine.length(); pad > 0; pad--)
        dump = TextBuilder.of(dump).append(EncodedStrings.decode(8608, 3, 60)).toString();
      dump = TextBuilder.of(dump).append(EncodedStrings.decode(8611, 4, 33))
          .append(asciiLine).toString();
    }
    fireStatus(dump);
  }

  // ----- key expansion ----------------------------------------------------

  public final void deriveKeys(TlsSession tlsState) {
    byte ms[] = tlsState.masterSecret;
    CipherSuiteSelector ks = tlsState.cipherState.suite;
    byte head[];
    // SSL3 key expansion takes no label, so an empty one is passed.
    if (tlsState.isSsl3())
      head = ByteUtil.EMPTY_BYTES;
    else
      head = TlsUtils.KEY_EXPANSION_LABEL;
    byte alpns[] = TlsUtils.computeSeed(tlsState.random, tlsState.serverRandom);
    if (ks.usesSha256Prf()) {
      // The SHA-256 PRF path has no MAC keys. The block holds two write keys plus two 4-byte IVs,
      // so a 16-byte key gives 16*2+8 = 40 bytes, read in order: client key, server key, client
      // IV, server IV.
      int keyLength = ks.keyLength * 2 + 8;
      byte keyExpansion[] = tlsState.computePrf(ms, head, alpns, keyLength);
      logBytes(EncodedStrings.decode(7635, 9, 114), keyExpansion);
      HandshakeBuffer sb = new HandshakeBuffer(keyExpansion);
      byte clientWriteKey[] = sb.readBytes(ks.keyLength);
      byte serverWriteKey[] = sb.readBytes(ks.keyLength);
      byte clientWriteIV[] = sb.readBytes(4);
      byte serverWriteIV[] = sb.readBytes(4);
      byte tempBytes[] = ByteUtil.EMPTY_BYTES;
      tlsState.setClientWriteKey(clientWriteKey, tempBytes);
      tlsState.setServerWriteKey(serverWriteKey, tempBytes);
      tlsState.setIvs(clientWriteIV, serverWriteIV);
    } else {
      // A fixed 256-byte key block is read in order: two MAC keys, two write keys, then two IVs.
      // It must be at least 2*(mac+key+iv) long.
      int keyLength = 256;
      byte keyExpansion[] = tlsState.computePrf(ms, head, alpns, keyLength);
      logBytes(EncodedStrings.decode(7644, 9, 106), keyExpansion);
      HandshakeBuffer expandedKeyBuf = new HandshakeBuffer(keyExpansion);
      byte clientMac[] = expandedKeyBuf.readBytes(ks.macLength());
      logBytes(EncodedStrings.decode(7653, 14, 26), clientMac);
      byte serverMac[] = expandedKeyBuf.readBytes(ks.macLength());
      logBytes(EncodedStrings.decode(7667, 14, 51), serverMac);
      byte clientWriteKey[] = expandedKeyBuf.readBytes(ks.keyLength);
      byte serverWriteKey[] = expandedKeyBuf.readBytes(ks.keyLength);
      // Export suites widen the short keys with a seed in the reverse order (serverRandom first).
      // The IVs then come from a separate PRF with an empty secret, so the buffer is replaced. For
      // example, an 8-byte IV needs 16 bytes.
      if (ks.isExportable()) {
        byte server_random[] = TlsUtils.computeSeed(tlsState.serverRandom, tlsState.random);
        clientWriteKey = tlsState.computePrf(clientWriteKey, TlsUtils.CLIENT_WRITE_LABEL,
            server_random, ks.exportKeyLength());
        serverWriteKey = tlsState.computePrf(serverWriteKey, TlsUtils.SERVER_WRITE_LABEL,
            server_random, ks.exportKeyLength());
        keyLength = ks.ivLength() * 2;
        alpns = tlsState.computePrf(ByteUtil.EMPTY_BYTES, TlsUtils.IV_BLOCK_LABEL,
            server_random, keyLength);
        expandedKeyBuf = new HandshakeBuffer(alpns);
      }
      byte clientWriteIV[] = expandedKeyBuf.readBytes(ks.ivLength());
      byte serverWriteIV[] = expandedKeyBuf.readBytes(ks.ivLength());
      logBytes(EncodedStrings.decode(7681, 21, 90), clientWriteKey);
      logBytes(EncodedStrings.decode(7702, 21, 44), serverWriteKey);
      logBytes(EncodedStrings.decode(7723, 9, 3), clientWriteIV);
      logBytes(EncodedStrings.decode(7732, 9, 110), serverWriteIV);
      tlsState.setMacKeys(clientMac, serverMac);
      tlsState.setClientWriteKey(clientWriteKey, clientWriteIV);
      tlsState.setServerWriteKey(serverWriteKey, serverWriteIV);
    }
  }

  public final void setListener(TlsException listener) {
    // alertHandler is updated only when the request handler is a CertificateRequestHandler.
    if (certificateRequest != null && certificateRequest instanceof CertificateRequestHandler) {
      CertificateRequestHandler sp = (CertificateRequestHandler) certificateRequest;
      alertHandler = listener;
      sp.setListener(listener);
    }
    if (transport != null) {
      // This assumes transport is a StreamConnection; any other type throws ClassCastException.
      StreamConnection.CipherStream flags = ((StreamConnection) transport).protocolFlags;
      if (flags != null) {
        flags.enabled = true;
      }
    }
  }

  /**
   * Writes the hello message (handshake type 2) and the rest of this side's
   * flight. A non-null cached session resumes that session instead of
   * running the full exchange.
   */
  public final void sendMessage(CachedSession cachedSession) {
    TlsSession state = pendingState;
    boolean isTls13 = TlsSession.isTls13(state.protocolVersion);
    HandshakeBuffer body = newHandshakeBuffer((byte) 2);
    if (isTls13) {
      // For TLS 1.3 the legacy field carries 771 (0x0303). The real version goes in extension 43
      // below.
      body.writeShort(771);
    } else {
      body.writeVersion(state.protocolVersion);
    }
    body.writeBytes(state.random);
    body.writeByte(state.sessionId.length);
    body.writeBytes(state.sessionId);
    int ciphersuite = state.cipherState.suite.suiteId;
    body.writeShort(ciphersuite);
    HandshakeBuffer extensions = new HandshakeBuffer();
    if (explicitNonce) {
      body.writeByte(state.cipherState.suiteSet);
      // extension 51 (key_share) followed by extension 43 (supported_versions)
      extensions.writeShort(51);
      HandshakeBuffer sigAlgs = new HandshakeBuffer();
      sigAlgs.writeShort(state.signatureInfo.algorithm);
      byte tempBytes[] = state.signatureInfo.toBytes();
      sigAlgs.writeShort(tempBytes.length);
      sigAlgs.writeBytes(tempBytes);
      extensions.writeShort(sigAlgs.size);
      extensions.writeBytes(sigAlgs.toBytes());
      // The same buffer is reused, so after reset it carries only the version for extension 43.
      sigAlgs.reset();
      sigAlgs.writeVersion(state.protocolVersion);

      extensions.writeShort(43);
      extensions.writeShort(sigAlgs.size);
      extensions.writeBytes(sigAlgs.toBytes());
    } else {
      body.writeByte(state.cipherState.suiteSet);
      if (CipherSuiteSelector.isEcSuite(ciphersuite)) {
        // include ec_point_formats
        HandshakeBuffer elipticCurves = new HandshakeBuffer();
        for (int i = 0; i < ecPointFormats.length; i++)
          elipticCurves.writeByte(ecPointFormats[i]);
        readIntVector(extensions, 11, elipticCurves.toBytes(), 1);
      }
    }
    // With no extensions, the length field is left out entirely rather than written as zero.
    if (extensions.size > 0) {
      body.writeShort(extensions.size);
      body.writeBytes(extensions.toBytes());
    }
    sendHandshakeMessage(body);

    if (debugLogging) {
      logBytes(EncodedStrings.decode(6414, 11, 100), body.toBytes());
    }
    fireStatus(EncodedStrings.decode(6425, 24, 96));
    if (explicitNonce) {
      beginEncryptedHandshake();
      body = newHandshakeBuffer((byte) 8);
      HandshakeBuffer extensionData = new HandshakeBuffer();
      body.writeShort(extensionData.size);
      body.writeBytes(extensionData.toBytes());
      sendHandshakeMessage(body);
      fireStatus(EncodedStrings.decode(3024, 33, 127));
      if (closeRequested && !pendingState.cipherState.suite.isAead()) {
        body = newHandshakeBuffer((byte) 13);
        // A null list is sent as length 0 with no bytes.
        int listSize = pendingState.alpnProtocols2 != null ? pendingState.alpnProtocols2.length : 0;
        body.writeByte(listSize);
        if (listSize > 0) {
          body.writeBytes(pendingState.alpnProtocols2);
        }
        extensionData = new HandshakeBuffer();
        extensionData.writeShort(13);
        String ciphers[] = ListParser.cipherSuiteList(defaultSuiteList, ",", true, false);
        // The extension length counts the 2-byte list length plus 2 bytes per suite. For example,
        // 3 suites give 8, then 6.
        extensionData.writeShort(2 + ciphers.length * 2);
        extensionData.writeShort(ciphers.length * 2);
        for (int i = 0; i < ciphers.length; i++)
          extensionData.writeShort(TlsUtils.suiteCode(ciphers[i]));
        body.writeShort(extensionData.size);
        body.writeBytes(extensionData.toBytes());
        sendHandshakeMessage(body);
        fireStatus(EncodedStrings.decode(6588, 31, 8));
      }
      this.sendCertificateMessage();
      this.sendKeyExchange();
      this.sendFinished(pendingState);
      setKeysActive(true);
      // State 3 is set only when the type 13 message above was sent.
      handshakeState = (closeRequested && !pendingState.cipherState.suite.isAead()) ? 3 : 8;
      return;
    }

    handshakeState = 8;
    // The session copy is taken once and kept if one already exists.
    if (session == null) {
      session = copyState();
    }
    // Resuming reuses the cached master secret, so keys must be derived before the hello and
    // finished messages are sent.
    if (cachedSession != null) {
      TlsSession current = pendingState;
      current.masterSecret = cachedSession.masterSecret;
      resumed = true;
      deriveKeys(current);
      sendClientHello();
      sendFinished(pendingState);
    } else {
      // The pending record is flushed in finally, so it goes out even if a send throws.
      recordBuffer = new HandshakeBuffer(16384);
      try {
        if (peerCertificate != null && !pendingState.cipherState.suite.isAead())
          sendCertificateMessage();
        sendServerParameters();
        if (closeRequested && !pendingState.cipherState.suite.isAead())
          sendClientHello3();
        sendHandshakeMessage(newHandshakeBuffer((byte) 14));
        fireStatus(EncodedStrings.decode(6449, 28, 86));
      } finally {
        flushPendingRecord();
      }
    }
  }

}
