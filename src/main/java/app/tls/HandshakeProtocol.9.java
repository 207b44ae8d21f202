package app.tls;

import java.util.Vector;

/**
 * Handshake layer of a TLS connection: builds and sends the handshake messages
 * and derives the session keys from the negotiated secrets.
 */
public class HandshakeProtocol implements TlsEndpoint
{

// // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
// Session Properties                                                                                          //
// // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //

    public boolean active = true;
    public Object lock = new Object();
    public Object readLock = new Object();
    public byte pendingBytes[] = null;
    public TlsSession session = null;
    public TlsSession pendingState = null;
    public int handshakeState = 0;
    public TlsBuffer outputBuffer = null;
    public boolean resumed = false;
    public CertificateChain peerCertificate = null;
    public CachedSession cachedSession = null;
    public boolean canSend = true;
    public boolean closeRequested = false;
    /**
     * 65535 has every low bit set, so all three flag checks below return true until a suite is
     * chosen.
     */
    public int cipherSuite = 65535;
    public String serverName = null;
    public TlsBuffer recordBuffer = null;
    public String hostPattern = "*";
    public byte clientRandom[] = null;

// // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
// Session Configuration                                                                                 //
// // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //

    public boolean debugLogging = false;
    public String defaultProtocolName = DEFAULT_PROTOCOL_NAME;
    public String alpnProtocols = "";
    public String alpnProtocols2 = "";
    public boolean verifyPeer = true;
    public int bufferSize = 1024;
    public boolean allowSha1 = true;
    public byte clientKeyBlock[];
    public byte clientFinished[];

// // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
// Getters / Setters                                                                                       //
// // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //

    public boolean isVerifyPeer() {
        return verifyPeer;
    }

    /**
     * Bits 4 and 5 (mask 0x30). For example, 0x10 and 0x20 both return true.
     */
    public boolean hasFlagsLow() {
        return (cipherSuite & 0x30) != 0;
    }

    /**
     * Bits 6 and 7 (mask 0xc0).
     */
    public boolean hasFlagsMid() {
        return (cipherSuite & 0xc0) != 0;
    }

    /**
     * Bits 8 and 9 (mask 0x300). For example, 0x100 returns true and 0xff returns false.
     */
    public boolean hasFlagsHigh() {
        return (cipherSuite & 0x300) != 0;
    }

    /**
     * Builds and sends the key exchange message (handshake type 12) for the
     * key exchange of the pending cipher suite.
     **/
    public final void sendServerKeyExchange()
    {
        String ms = null;

        // Only key exchange types 2, 5 to 10, 11, 12 and 15 send a message; any other type returns
        // without sending anything and without firing a status.
        switch(pendingState.cipherSuite.suite.keyExchangeType)
        {
            case 2:
                {
                    // For type 2, nothing is sent while the pending state has no peer key.
                    if(!pendingState.hasPeerKey()) return;
                    EncryptedContent ec = TlsSession.createPreMasterSecret();
                    byte rgbaEncryptedPreMasterSecret[] = TlsSession.toUnsigned(ec.encryptedSecret);
                    byte initialVersion[] = TlsSession.toUnsigned(ec.version);
                    // Two 2-byte length prefixes plus both payloads. For example, a 256-byte
                    // secret and a 2-byte version give 2 + 256 + 2 + 2 = 262.
                    int size = 2 + rgbaEncryptedPreMasterSecret.length + 2 + initialVersion.length;
                    // The pre-master secret is stored in the pending state before the message is
                    // built, so it is set even if sending fails later.
                    pendingState.setPreMasterSecret(ec);
                    TlsBuffer buffer = new TlsBuffer(size);
                    buffer.writeShort(rgbaEncryptedPreMasterSecret.length);
                    buffer.write(rgbaEncryptedPreMasterSecret);
                    buffer.writeShort(initialVersion.length);
                    buffer.write(initialVersion);
                    byte rgbClientKeyExchange[] = buffer.toByteArray();
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 12);
                    tbMessage.write(rgbClientKeyExchange);
                    // The default label depends only on hasStrongHash. It is replaced below when
                    // signature algorithms are used with version 1 or 2.
                    String master_secret_label = pendingState.cipherSuite.suite.hasStrongHash() ? StringTable.get(6805, 7, 62) : StringTable.get(6812, 4, 54);
                    if(pendingState.usesSignatureAlgorithms())
                    {
                        String sigalgstring = StringTable.get(6816, 4, 37);
                        if (pendingState.cipherSuite.suite.hasStrongHash() && pendingState.version == 1) {
                            sigalgstring = StringTable.get(6820, 6, 110);
                            master_secret_label = StringTable.get(6826, 6, 105);
                        }
                        if (pendingState.cipherSuite.suite.hasStrongHash() && pendingState.version == 2) {
                            sigalgstring = StringTable.get(6832, 6, 124);
                            master_secret_label = StringTable.get(6838, 6, 88);
                        }
                        StringBuilder sb = TextBuilder.of(sigalgstring);
                        if (pendingState.cipherSuite.suite.hasStrongHash())
                            sb.append(StringTable.get(6844, 4, 101));
                        else
                            sb.append(StringTable.get(6848, 4, 66));
                        tbMessage.write(parseSigAlgs(sb.toString()));
                    }
                    // The verify data covers only the key exchange body. The signature algorithm
                    // bytes written above are not part of it.
                    byte[] rgbVerifyData = computePrf(rgbClientKeyExchange, master_secret_label);
                    tbMessage.writeShort(rgbVerifyData.length);
                    tbMessage.write(rgbVerifyData);
                    sendHandshakeMessage(tbMessage);
                    ms = StringTable.get(6852, 54, 30);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                {
                    KeyExchange kex = KeyExchange.create();
                    kex.init(pendingState.cipherSuite.suite.keyExchangeParams(), bufferSize, false);
                    byte XpublicMod[] = TlsSession.toUnsigned(kex.getModulus());
                    byte Xpublic[] = kex.publicKey.toByteArray();
                    byte XPublicGen[] = TlsSession.toUnsigned(kex.getEncoded());
                    // The 6 extra bytes are the three 2-byte length prefixes. For example, lengths
                    // 128, 128 and 1 give a 263-byte buffer.
                    TlsBuffer buffer = new TlsBuffer(XpublicMod.length + Xpublic.length + XPublicGen.length + 6);
                    buffer.writeShort(XpublicMod.length);
                    buffer.write(XpublicMod);
                    buffer.writeShort(Xpublic.length);
                    buffer.write(Xpublic);
                    buffer.writeShort(XPublicGen.length);
                    buffer.write(XPublicGen);
                    byte baTmp[] = buffer.toByteArray();
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 12);
                    tbMessage.write(baTmp);
                    // Anonymous suites get no signature algorithms and no verify data, only the
                    // key exchange parameters.
                    if(!pendingState.cipherSuite.suite.isAnonymous())
                    {
                        String master_secret_label = pendingState.cipherSuite.suite.hasStrongHash() ? StringTable.get(6906, 7, 52) : StringTable.get(6913, 4, 67);
                        if(pendingState.usesSignatureAlgorithms())
                        {
                            String sigalgstring = StringTable.get(6917, 4, 85);
                            if(pendingState.cipherSuite.suite.hasStrongHash() && pendingState.version == 1)
                            {
                                sigalgstring = StringTable.get(6921, 6, 22);
                                master_secret_label = StringTable.get(6927, 6, 35);
                            }
                            if(pendingState.cipherSuite.suite.hasStrongHash() && pendingState.version == 2)
                            {
                                sigalgstring = StringTable.get(6933, 6, 39);
                                master_secret_label = StringTable.get(6939, 6, 77);
                            }
                            StringBuilder sb = TextBuilder.of(sigalgstring);
                            if (pendingState.cipherSuite.suite.hasStrongHash())
                                sb.append(StringTable.get(6945, 4, 3));
                            else
                                sb.append(StringTable.get(6949, 4, 15));
                            tbMessage.write(parseSigAlgs(sb.toString()));
                        }
                        byte rgbVerifyData[] = computePrf(baTmp, master_secret_label);
                        tbMessage.writeShort(rgbVerifyData.length);
                        tbMessage.write(rgbVerifyData);
                    }
                    // The exchange object is kept in the pending state so that deriveKeys and
                    // sendFinished can use it later.
                    pendingState.keyExchange = kex;
                    sendHandshakeMessage(tbMessage);
                    ms = StringTable.get(6953, 55, 42);
                    break;
                }
                case 11:
                case 12:
                case 15:
                {
                    // This branch requires the pending keyExchange to be a
                    // CertificateVerifyMessage. Any other type throws ClassCastException.
                    CertificateVerifyMessage cvm = (CertificateVerifyMessage)pendingState.keyExchange;
                    cvm.generate();
                    byte cvBytes[] = cvm.getEncoded();
                    TlsBuffer tb = new TlsBuffer();
                    tb.writeByte(3);
                    tb.writeShort(CertificateVerifyMessage.curveCode(cvm.curve.name));
                    // The encoding length is written as a single byte.
                    tb.writeByte(cvBytes.length);
                    tb.write(cvBytes);
                    byte rgbClientKeyExchange[] = tb.toByteArray();
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 12);
                    tbMessage.write(rgbClientKeyExchange);
                    if(!pendingState.cipherSuite.suite.isAnonymous())
                    {
                        String master_secret_label = StringTable.get(7008, 7, 4);
                        if (pendingState.usesSignatureAlgorithms()) {
                            // hash and signature algorithm bytes
                            int hash_algorithm = 2;
                            // Version 1 gives hash byte 4 and version 2 gives hash byte 5. Every
                            // other version keeps hash byte 2 and uses a third label.
                            if (pendingState.version == 1) {
                                master_secret_label = StringTable.get(7015, 6, 52);
                                hash_algorithm = 4;
                            } else if (pendingState.version == 2) {
                                hash_algorithm = 5;
                                master_secret_label = StringTable.get(7021, 6, 61);
                            } else {
                                master_secret_label = StringTable.get(7027, 4, 22);
                            }

                            // Type 11 gets signature byte 3. Types 12 and 15 get 1.
                            int signature_algorithm = pendingState.cipherSuite.suite.keyExchangeType == 11 ? 3 : 1;

                            tbMessage.writeByte(hash_algorithm);
                            tbMessage.writeByte(signature_algorithm);
                        }
                        byte rgbVerifyData[] = computePrf(rgbClientKeyExchange, master_secret_label);
                        tbMessage.writeShort(rgbVerifyData.length);
                        tbMessage.write(rgbVerifyData);
                    }
                    sendHandshakeMessage(tbMessage);
                    ms = StringTable.get(7031, 70, 104);
                    break;
                }
                default:
                    return;
        }
        // This is reached only through a branch that sent a message, so ms is set.
        fireStatus(ms);
    }

    public final byte[] outputBytes()
    {
        return outputBuffer.toByteArray();
    }

    /**
     * Creates a new pending session state, reusing the cached session when it is still valid.
     **/
    public final TlsSession copyState()
    {
        TlsSession ts = new TlsSession();
        ts.cipherSuite.allowSha1 = allowSha1;
        ts.writeCipherSuite.allowSha1 = allowSha1;
        ts.active = active;
        // 769 is 0x0301.
        ts.protocolVersion = 769;
        ts.certificate = peerCertificate;
        if(session != null)
        {
            ts.sessionId = session.sessionId;
            ts.localCertificate = session.localCertificate;
            ts.masterSecret = session.masterSecret;
        }
        // a cached session is reused for up to 10 hours
        if(cachedSession != null && cachedSession.sessionId != null && cachedSession.sessionId.length != 0 && System.currentTimeMillis() < cachedSession.timestamp + 36000000l && canSend && cachedSession.matches(serverName))
        {
            ts.sessionId = cachedSession.sessionId;
            ts.masterSecret = cachedSession.masterSecret;
            fireStatus(StringTable.get(7605, 30, 80));
        }
        // random: 4-byte time in seconds followed by 28 random bytes
        TlsBuffer tb = new TlsBuffer();
        tb.writeNumber(System.currentTimeMillis() / 1000l, 4);
        // fillRandom writes straight into the backing array, so position and length are advanced
        // by hand. Together with the 4 time bytes, the random value is 32 bytes long.
        tb.ensureCapacity(28);
        CipherFactory.fillRandom(tb.data, tb.position, 28);
        tb.position += 28;
        tb.length += 28;
        // The active side fills the client random and the other side fills the server random.
        if(active)
            ts.clientRandom = tb.toByteArray();
        else
            ts.serverRandom = tb.toByteArray();
        return ts;
    }

    /**
     * Makes the pending cipher suite current and copies the pending state into the session.
     **/
    public final void activatePendingState()
    {
        // With no session yet, the pending state becomes the session, so copyFrom below copies the
        // object onto itself.
        if(session == null)
            session = pendingState;
        (session.cipherSuite = pendingState.cipherSuite).activate();
        fireStatus(StringTable.get(1285, 57, 98));
        session.copyFrom(pendingState);
        session.prepareSecrets();
    }

    /**
     * Derives the handshake secrets, the traffic keys and IVs and the finished keys
     * from the shared secret and the handshake transcript, then installs them.
     **/
    public final void deriveKeys()
    {
        // The PSK is cleared so that it is either set again by prepareSecrets or defaults to
        // zeros.
        pendingState.psk = null;
        pendingState.keyExchange.computeSharedSecret();
        byte rgbHandshakeHash[] = pendingState.keyExchange.getSharedSecret();
        logBytes(StringTable.get(3057, 8, 100), rgbHandshakeHash);
        pendingState.prepareSecrets();
        CipherSuiteSelector cs = pendingState.cipherSuite.suite;
        // These are zero bytes of the hash length, for example 32 zeros for a 32-byte hash. They
        // serve as the default PSK and as the extract input for the master secret.
        byte baZeroBuf[] = new byte[cs.hashLength()];
        if(pendingState.psk == null)
            pendingState.psk = baZeroBuf;
        logBytes(StringTable.get(3065, 3, 98), pendingState.psk);
        byte rgMasterSecretSeed[] = CipherSuiteSelector.extract(cs.hashAlgorithm, pendingState.psk, baZeroBuf);
        logBytes(StringTable.get(3068, 17, 40), rgMasterSecretSeed);

        // h0 is the hash of empty input. It is the context for both derivedLabel steps.
        byte h0[] = CipherFactory.createDigest(cs.hashName()).digest(ConfigHandler.emptyBytes);
        logBytes("h0", h0);
        byte rgMasterSecret[] = CipherSuiteSelector.deriveSecret(cs.hashAlgorithm, rgMasterSecretSeed, TlsUtils.derivedLabel, h0, TlsUtils.labelPrefix);

        logBytes(StringTable.get(3085, 18, 86), rgMasterSecret);
        byte rgKeyBlock[] = CipherSuiteSelector.extract(cs.hashAlgorithm, rgMasterSecret, rgbHandshakeHash);
        logBytes(StringTable.get(3103, 21, 106), rgKeyBlock);
        if(debugLogging)
            logBytes(StringTable.get(3124, 9, 101), outputBuffer.toByteArray());
        // The transcript hash is taken over the whole output buffer, so every handshake message
        // sent so far must already be in it.
        byte h2[] = pendingState.hash(outputBuffer.toByteArray());
        logBytes("h2", h2);
        // clientKeyBlock is derived with clientLabel, and the client key, IV and MAC key are
        // expanded from it.
        clientKeyBlock = CipherSuiteSelector.deriveSecret(cs.hashAlgorithm, rgKeyBlock, TlsUtils.clientLabel, h2, TlsUtils.labelPrefix);
        logBytes(StringTable.get(3133, 34, 38), clientKeyBlock);
        // clientFinished is derived with serverLabel, and the server key, IV and MAC key are
        // expanded from it.
        clientFinished = CipherSuiteSelector.deriveSecret(cs.hashAlgorithm, rgKeyBlock, TlsUtils.serverLabel, h2, TlsUtils.labelPrefix);
        logBytes(StringTable.get(3167, 34, 67), clientFinished);

        byte clientWriteKey[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientKeyBlock, ByteUtil.toBytes(StringTable.get(3201, 3, 85)), ConfigHandler.emptyBytes, cs.keyLength, TlsUtils.labelPrefix);
        logBytes(StringTable.get(3204, 24, 26), clientWriteKey);

        byte clientWriteIv[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientKeyBlock, ByteUtil.toBytes("iv"), ConfigHandler.emptyBytes, cs.ivLength(), TlsUtils.labelPrefix);
        logBytes(StringTable.get(3228, 23, 32), clientWriteIv);

        byte serverWriteKey[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientFinished, ByteUtil.toBytes(StringTable.get(3251, 3, 62)), ConfigHandler.emptyBytes, cs.keyLength, TlsUtils.labelPrefix);
        logBytes(StringTable.get(3254, 24, 121), serverWriteKey);

        byte serverWriteIv[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientFinished, ByteUtil.toBytes("iv"), ConfigHandler.emptyBytes, cs.ivLength(), TlsUtils.labelPrefix);
        logBytes(StringTable.get(3278, 23, 7), serverWriteIv);

        // The master secret comes from the handshake-stage secret, not from rgMasterSecret.
        byte rgMasterSecret2[] = CipherSuiteSelector.deriveSecret(cs.hashAlgorithm, rgKeyBlock, TlsUtils.derivedLabel, h0, TlsUtils.labelPrefix);
        pendingState.masterSecret = CipherSuiteSelector.extract(cs.hashAlgorithm, rgMasterSecret2, baZeroBuf);
        logBytes(StringTable.get(3301, 12, 28), pendingState.masterSecret);

        // Keys, MAC keys and IVs are all installed before both cipher suites are activated.
        pendingState.setClientKeys(clientWriteKey, clientWriteIv);
        pendingState.setServerKeys(serverWriteKey, serverWriteIv);
        byte clientMac[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientKeyBlock, TlsUtils.finishedLabel,
                        ConfigHandler.emptyBytes, cs.hashLength(), TlsUtils.labelPrefix);
        logBytes(StringTable.get(3313, 19, 102), clientMac);
        byte serverMac[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientFinished, TlsUtils.finishedLabel,
                        ConfigHandler.emptyBytes, cs.hashLength(), TlsUtils.labelPrefix);
        logBytes(StringTable.get(3332, 19, 15), serverMac);
        pendingState.setMacKeys(clientMac, serverMac);
        pendingState.setIvs(clientWriteIv, serverWriteIv);
        pendingState.cipherSuite.activate();
        pendingState.writeCipherSuite.activate();
        if(session == null)
            session = pendingState;
        else
            session.copyFrom(pendingState);
    }


    /**
     * Sends handshake message type 13: three type bytes, the signature algorithms
     * when the session uses them, and the list of supported cipher suites.
     **/
    public final void sendClientHello3()
    {
        TlsBuffer tb = newHandshakeBuffer((byte) 13);
        // These are three fixed bytes written right after the type.
        tb.writeByte(2);
        tb.writeByte(1);
        tb.writeByte(2);
        if(pendingState.usesSignatureAlgorithms())
        {
            byte sigalgs[] = parseSigAlgs(StringTable.get(6477, 19, 82));
            tb.writeShort(sigalgs.length);
            tb.write(sigalgs);
        }
        Vector cipherSuites = new CipherSuites().list();
        int size = 0, cipherPacketLenBytes = 0;
        // Offset of the 2-byte list length. It is filled in by writeAt once the total is known.
        cipherPacketLenBytes = tb.position;
        // length placeholder, filled in after the list is written
        tb.writeShort(0);

        for(int i = 0; i < cipherSuites.size(); i++)
        {
            byte cs[] = (byte[])cipherSuites.get(i);
            // the message holds at most 16384 bytes
            if(tb.position + cs.length + 2 > 16384)
            {
                fireStatus(StringTable.get(6496, 61, 68));
                break;
            }
            tb.writeShort(cs.length);
            tb.write(cs);
            // Each entry adds its own length plus 2. For example, two 2-byte suites give a list
            // length of 8.
            size += (cs.length + 2);
        }
        tb.writeAt(cipherPacketLenBytes, (long)size);
        sendHandshakeMessage(tb);
        // The state moves to 3 only after the message was handed to sendHandshakeMessage.
        handshakeState = 3;
        fireStatus(StringTable.get(6557, 31, 80));
    }

    /**
     * Sends handshake message type 15: the signature over the handshake data
     * sent so far.
     **/
    public final void sendKeyExchange() {
        // Without a peer certificate, no message is sent.
        if(peerCertificate == null) return;
        TlsBuffer tbMessage = newHandshakeBuffer((byte) 15);
        byte rgbClientKeyExchange[] = outputBytes();
        logBytes(StringTable.get(7301, 36, 78), rgbClientKeyExchange);
        byte sigdata[] = null;

        // SSL3 hashes with the master secret, and TLS 1.2 uses the session digest. Older versions
        // hash with the session hash for key type 1 and with a named digest otherwise.
        if(pendingState.isSsl3()) {
            sigdata = computeMd5ShaHash((byte[]) null, pendingState.masterSecret, rgbClientKeyExchange);
        }
        else if(pendingState.isTls12()) {
            sigdata = pendingState.digest(rgbClientKeyExchange, true);
        }
        else if(pendingState.certificate.getKeyType() == 1) {
            sigdata = pendingState.hash(rgbClientKeyExchange);
        }
        else {
            sigdata = CipherFactory.getDigest(StringTable.get(7337, 4, 83)).digest(rgbClientKeyExchange);
        }
        logBytes(StringTable.get(7341, 34, 42), sigdata);
        byte rgbEncryptedSignature[] = pendingState.sign(sigdata);
        logBytes(StringTable.get(7375, 35, 120), rgbEncryptedSignature);
        if(pendingState.usesSignatureAlgorithms())
        {
            int signature_algorithm = 0;
            // Only key type 1 selects signature byte 1. That choice also picks the
            // version-specific strings below.
            if (pendingState.certificate.getKeyType() == 1)
                signature_algorithm = 1;
            String extra = StringTable.get(7410, 4, 5);
            if (signature_algorithm != 0 && pendingState.version == 1)
                extra = StringTable.get(7414, 6, 27);
            if (signature_algorithm != 0 && pendingState.version == 2)
                extra = StringTable.get(7420, 6, 85);
            StringBuilder sb = TextBuilder.of(extra);
            if (signature_algorithm != 0)
                sb.append(StringTable.get(7426, 4, 112));
            else
                sb.append(StringTable.get(7430, 4, 85));
            tbMessage.write(parseSigAlgs(sb.toString()));
        }
        else if(pendingState.isTls12())
        {
            // Without signature algorithms, TLS 1.2 still writes the negotiated scheme as 2 bytes.
            tbMessage.writeShort(pendingState.signatureScheme);
        }
        tbMessage.writeShort(rgbEncryptedSignature.length);
        tbMessage.write(rgbEncryptedSignature);
        sendHandshakeMessage(tbMessage);
    }

    /**
     * Sends handshake message type 16 for the key exchange of the pending state,
     * passes the resulting secret on and then completes the handshake step.
     **/
    public final void sendFinished()
    {
        int keyExchangeType = pendingState.writeCipherSuite.suite.keyExchangeType;
        // Types 1 and 2 send an encrypted 48-byte secret. Every other type sends the exchange's
        // own public data.
        if(keyExchangeType != 1 && keyExchangeType != 2)
        {
            pendingState.keyExchange.prepare();
            KeyExchange kex = pendingState.keyExchange;
            switch(keyExchangeType)
            {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                {
                    byte rgMac[] = kex.getEncoded();
                    int mlen = rgMac.length;
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 16);
                    // The length prefix is a single byte.
                    tbMessage.writeByte(mlen);
                    tbMessage.write(rgMac);
                    sendHandshakeMessage(tbMessage);
                    fireStatus(StringTable.get(7164, 76, 110));
                    byte baHashHashVerifyData[] = pendingState.keyExchange.getSecret();
                    sendVerifyData(baHashHashVerifyData);
                    // The secret is zeroed right after sendVerifyData returns.
                    clearBytes(baHashHashVerifyData);
                    break;
                }
                default:
                {
                    byte zeroBuffer[] = kex.getKeyBytes();
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 16);
                    // An odd-length key drops its first byte. For example, 33 bytes are written as
                    // length 32 followed by bytes 1 to 32.
                    if((zeroBuffer.length & 0x01) != 0) {
                        tbMessage.writeShort(zeroBuffer.length - 1);
                        tbMessage.write(zeroBuffer, 1, zeroBuffer.length - 1);
                    } else {
                        tbMessage.writeShort(zeroBuffer.length);
                        tbMessage.write(zeroBuffer);
                    }
                    sendHandshakeMessage(tbMessage);
                    fireStatus(StringTable.get(7240, 61, 46));
                    byte rgMac[] = pendingState.keyExchange.getSecret();
                    sendVerifyData(TlsSession.toUnsigned(rgMac));
                    clearBytes(rgMac);
                    break;
                }
            }
        }
        else
        {
            // 48-byte secret starting with the client version
            byte rgMac[] = CipherFactory.randomBytes(48);
            short cMessages = pendingState.clientVersion;
            // The first two bytes carry the client version, high byte first. For example, 771
            // gives 3 and 3.
            rgMac[0] = (byte)(cMessages >> 8);
            rgMac[1] = (byte)(cMessages & 255);
            // The secret is passed on before the certificate check below, so it is handed over
            // even if that check throws.
            sendVerifyData(rgMac);

            TlsBuffer tbMessage = newHandshakeBuffer((byte) 16);
            TlsSession state = pendingState;
            CertificateChain certificate = state.localCertificate;
            // Only key type 1 certificates are accepted. Any other type throws TlsException 278,
            // and finishHandshake is not called.
            if(certificate.getKeyType() != 1) {
                throw new TlsException(278, StringTable.getMessage(46, 58, 12));
            }
            byte rgEncryptedMac[] = CipherFactory.encrypt(state.getPublicKey(certificate), rgMac, false);
            int size = rgEncryptedMac.length;
            // The 2-byte length prefix is written only when the state asks for it.
            if(state.hasLengthPrefix())
                tbMessage.writeShort(size);
            tbMessage.write(rgEncryptedMac, rgEncryptedMac.length - size, size);
            sendHandshakeMessage(tbMessage);
            fireStatus(StringTable.get(7101, 63, 53));
            clearBytes(rgMac);
        }
        // Every path that does not throw ends by finishing the handshake with the pending state.
        finishHandshake(pendingState);
    }
}
