package app.tls;

import java.util.Vector;

public class HandshakeProtocol implements TlsEndpoint {
    public static final int[] ecPointFormats;

    public boolean active = true;
    public Object lock = new Object();
    public Object readLock = new Object();
    public byte[] pendingBytes = null;
    public TlsSession session = null;
    public TlsSession pendingState = null;
    public int handshakeState = 0;
    public TlsBuffer handshakeBuffer = null;
    public boolean resumed = false;
    public CertificateChain peerCertificate = null;
    public CachedSession cachedSession = null;
    public boolean canSend = true;
    public boolean dtlsMode = false;
    public boolean closeRequested = false;
    public int cipherSuite = 65535;
    public String serverName = null;
    public TlsBuffer recordBuffer = null;
    public String hostPattern = "*";
    public byte[] serverRandom = null;
    public int cipherSuite2 = 0;
    public boolean verifyPeer = true;
    public String defaultProtocolName = HandshakeProtocol.DEFAULT_PROTOCOL_NAME;
    public String alpnProtocols = "";
    public boolean allowWeakDhParams = false;
    public String allowedSuites = HandshakeProtocol.ALLOWED_SUITES;
    public boolean debugLogging = false;
    public boolean allowDsa = false;
    public boolean explicitNonce = false;
    public Vector extensionList = new Vector<>();
    public int[] cipherSuites = new int[0];
    public String defaultSuiteList = HandshakeProtocol.DEFAULT_SUITE_LIST;
    public String defaultCurveList = HandshakeProtocol.DEFAULT_CURVE_LIST;
    public String defaultHashList = HandshakeProtocol.DEFAULT_HASH_LIST;
    public Vector extensions = new Vector<>();
    public Vector keyShareGroupIds = new Vector<>();

    public Connection transport;
    public boolean handshakeDone;
    public byte[] handshakeMessage;
    public byte[] extensionData;
    public byte[] extraExtensions;

    public final short getClientVersion() {
        // Returns the highest enabled version and throws 278 when no version flag is set. With
        // hasSecureRenegotiation the legacy field stays 0x0303 and 0x0304 is offered in
        // supported_versions.
        if (hasFlagBits() || hasSecureRenegotiation()) {
            return 0x0303;
        } else if (hasFlagsHigh()) {
            return 0x0302;
        } else if (hasFlagsMid()) {
            return 0x0301;
        } else if (hasFlagsLow()) {
            return 0x0300;
        } else {
            throw new TlsException(278, StringTable.getString(7951, 38, 118));
        }
    }

    public final void sendHandshakeMessage(TlsBuffer msg) {
        // Patches the 3-byte length placeholder from newHandshakeBuffer with the body length,
        // which excludes the 1-byte type and 3-byte length; a 200-byte buffer gets 196. The whole
        // message, header included, goes into handshakeBuffer before it is sent as content type
        // 22.
        msg.putUint24At(1, msg.length - 4);
        handshakeBuffer.writeBytes(msg.data);
        sendMessage((byte) 22, pendingState.protocolVersion, msg);
    }

    public final byte[] generateRandom() {
        return CipherFactory.randomBytes(32);
    }

    public final void sendLegacyClientHello() {
        // The SSLv2-compatible form is used only when the hasFlagsLow version is enabled and
        // hasSecureRenegotiation is off. Otherwise the regular ClientHello is sent.
        if (!hasFlagsLow() || hasSecureRenegotiation()) {
            sendClientHello2();
            return;
        }

        // Resets per-handshake state so a server random from an earlier handshake is not kept.
        handshakeState = 0;
        serverRandom = null;
        handshakeBuffer = new TlsBuffer();
        pendingState = copyState();

        TlsBuffer buf = new TlsBuffer();

        // SSLv2-compatible ClientHello
        buf.writeUint16(0);
        // Message type 1 follows the 2-byte placeholder that the record header later overwrites.
        buf.write((byte) 1);
        pendingState.negotiatedVersion = getClientVersion();
        buf.write(pendingState.negotiatedVersion);

        // Log flags
        String flagsStr = describeFlags();
        fireStatus(flagsStr);

        // Select suites
        int[] suites = CipherSuiteSelector.selectSuites(hostPattern, pendingState.negotiatedVersion, allowWeakDhParams, cipherSuite, ConfigHandler.hostPattern);

        byte[] sessionId = pendingState.sessionId;
        if (sessionId == null) {
            sessionId = ConfigHandler.EMPTY_BYTES;
        }

        // SSLv2 cipher specs are 3 bytes each, so 5 suites give 15.
        buf.writeUint16(suites.length * 3);
        buf.writeUint16(sessionId.length);
        buf.writeUint16(0x0010); // challenge length

        for (int i = 0; i < suites.length; i++) {
            buf.writeUint24(suites[i]);
        }

        String suitesStr = joinInts(suites);
        fireStatus(suitesStr);

        buf.writeBytes(sessionId);

        // Challenge (16 bytes, zeroed)
        for (int i = 0; i < 16; i++) {
            pendingState.clientRandom[i] = 0;
        }
        buf.writeBytes(pendingState.clientRandom, 16, 16);

        // SSLv2 record header: two-byte length with the high bit set
        buf.write(0, (long) ((buf.length - 2 & 0x7FFF) | 0x8000));
        // The transcript gets the message without the 2-byte record header.
        handshakeBuffer.writeBytes(buf.data, 2, buf.length - 2);

        writeRecord(buf);

        String msg = StringTable.getString(6331, 31, 54);
        fireStatus(msg);
    }

    /**
     * Mirror of getClientVersion: returns the lowest enabled version, with the same 278 failure.
     */
    public final short getMinimumVersion() {
        if (hasFlagsLow()) {
            return 0x0300;
        } else if (hasFlagsMid()) {
            return 0x0301;
        } else if (hasFlagsHigh()) {
            return 0x0302;
        } else if (hasFlagBits() || hasSecureRenegotiation()) {
            return 0x0303;
        } else {
            throw new TlsException(278, StringTable.getString(7989, 38, 78));
        }
    }

    public final void writeRecord(TlsBuffer record) {
        byte[] data = record.data;
        int len = record.length;

        // recordBuffer takes precedence over the transport. With neither set, the bytes are
        // dropped.
        if (recordBuffer != null) {
            recordBuffer.writeBytes(data, 0, len);
        } else if (transport != null) {
            ((TlsConnection) transport).writeFragment(data, 0, len, 1, len);
        }
    }

    public final void sendClientHello2() {
        handshakeState = 0;
        serverRandom = null;

        // Keep the running state when it can be reused for a TLS 1.3 retry
        if (handshakeBuffer == null || !hasSecureRenegotiation() || (pendingState != null && !pendingState.resumed)) {
            handshakeBuffer = new TlsBuffer();
            pendingState = copyState();
        }

        pendingState.negotiatedVersion = getClientVersion();
        // The record-layer version follows the offered version, except with explicitNonce or on a
        // resumed state, where it is left unchanged.
        if (!explicitNonce && !pendingState.resumed) {
            pendingState.protocolVersion = pendingState.negotiatedVersion;
        }

        // Suite selection uses 0x0304 when hasSecureRenegotiation holds, even though the hello
        // body carries the legacy version.
        int effectiveVersion = hasSecureRenegotiation() ? 0x0304 : pendingState.negotiatedVersion;
        cipherSuites = CipherSuiteSelector.selectSuites(hostPattern, effectiveVersion, allowWeakDhParams, cipherSuite, ConfigHandler.hostPattern);

        fireStatus(describeFlags());
        fireStatus(joinInts(cipherSuites));

        // ClientHello message
        TlsBuffer buf = newHandshakeBuffer((byte) 1);
        buf.write(pendingState.negotiatedVersion);
        buf.writeBytes(pendingState.clientRandom);

        if (pendingState.sessionId != null) {
            buf.writeUint8(pendingState.sessionId.length);
            buf.writeBytes(pendingState.sessionId);
        } else {
            buf.writeUint8(0);
        }

        // Cipher suites
        buf.writeUint16(cipherSuites.length * 2);
        for (int i = 0; i < cipherSuites.length; i++) {
            buf.writeUint16(cipherSuites[i]);
        }

        // Compression methods: one entry, null
        buf.writeUint8(1);
        buf.writeUint8(0);

        // Extensions
        TlsBuffer exts = new TlsBuffer();

        if (hasSecureRenegotiation()) {
            // TLS 1.3 extensions: supported versions
            TlsBuffer versionsExt = new TlsBuffer();
            // Cleared on every hello so extensionList matches exactly the versions offered,
            // highest first.
            extensionList.clear();
            versionsExt.writeUint16(0x0304);
            extensionList.add(Integer.valueOf(0x0304));
            if (hasFlagBits()) {
                versionsExt.writeUint16(0x0303);
                extensionList.add(Integer.valueOf(0x0303));
            }
            if (hasFlagsHigh()) {
                versionsExt.writeUint16(0x0302);
                extensionList.add(Integer.valueOf(0x0302));
            }
            if (hasFlagsMid()) {
                versionsExt.writeUint16(0x0301);
                extensionList.add(Integer.valueOf(0x0301));
            }
            if (hasFlagsLow()) {
                versionsExt.writeUint16(0x0300);
                extensionList.add(Integer.valueOf(0x0300));
            }
            // Extension 43 (supported_versions) has a 1-byte list length; the other lists use
            // 2-byte lengths.
            writeExtension(exts, 43, versionsExt.toBytes(), 1);

            // Key share
            TlsBuffer shares = new TlsBuffer();
            TlsBuffer keyShareList = new TlsBuffer();
            String[] suiteNames = StringUtil.split(defaultCurveList, ",", true, false);
            extensions.clear();
            keyShareGroupIds.clear();

            for (int idx = 0; idx < suiteNames.length; idx++) {
                String name = suiteNames[idx];
                int groupId = TlsUtils.nameToId(name);
                keyShareGroupIds.add(Integer.valueOf(groupId));
                // Every configured group is listed in supported_groups. Only groups named in
                // defaultHashList get a key share, and on a resumed state only the group equal to
                // selectedSuite gets one.
                shares.writeUint16(groupId);

                // This is a substring test on the raw list string, not a match against split
                // entries.
                boolean matchesSuite = defaultHashList.contains(name);
                if (pendingState.resumed) {
                    matchesSuite = (groupId == pendingState.selectedSuite);
                }

                if (matchesSuite) {
                    KeyExchange ke;
                    // When isAlertLevelFatal(groupId) holds, an ECDHE share is generated;
                    // otherwise a DH share is used.
                    if (isAlertLevelFatal(groupId)) {
                        ke = KeyExchange.createEcdhe();
                        CertificateVerifyMessage ecdhe = (CertificateVerifyMessage) ke;
                        ecdhe.setCurve(groupId, true);
                        ecdhe.generate();
                    } else {
                        ke = KeyExchange.createDh();
                        ke.init(false, groupId, true);
                    }
                    // The KeyExchange objects are kept in the same order as the shares written to
                    // extension 51.
                    extensions.add(ke);
                    keyShareList.writeUint16(groupId);
                    byte[] pubValue = ke.getPublicValue();
                    keyShareList.writeUint16(pubValue.length);
                    keyShareList.writeBytes(pubValue);
                    logBytes(StringTable.getString(6397, 17, 41), pubValue);
                    // A resumed state sends a single share.
                    if (pendingState.resumed) break;
                }
            }
            writeExtension(exts, 10, shares.toBytes(), 2);
            writeExtension(exts, 51, keyShareList.toBytes(), 2);

            // Cookie kept in the resumed state
            if (hasSecureRenegotiation() && pendingState.resumed && pendingState.alpnData != null) {
                // Extension 44 echoes the stored alpnData only on a resumed state.
                writeExtension(exts, 44, pendingState.alpnData, 2);
            }

            new TlsBuffer();

            // PSK key exchange modes
            TlsBuffer pskIdentities = new TlsBuffer();
            // Extension 45 carries mode 1 only.
            pskIdentities.writeUint8(0x01);
            writeExtension(exts, 45, pskIdentities.toBytes(), 1);
        }

        // SNI extension
        boolean hasSni = false;
        if (serverName != null && serverName.length() != 0) {
            String p1 = StringTable.getString(8240, 65, 39);
            String p2 = StringTable.getString(8305, 34, 6);
            // SNI is sent only for a non-empty name that matches neither pattern.
            if (!serverName.matches(p1) && !serverName.matches(p2)) {
                hasSni = true;
            }
        }
        if (hasSni) {
            byte[] sniBytes = StringUtil.toAsciiBytes(serverName);
            exts.writeUint16(0);
            // The extension length is list length (2) + type (1) + name length (2) + name. "a.com"
            // gives 10, and the list length on the next line gives 8.
            exts.writeUint16(sniBytes.length + 1 + 2 + 2);
            exts.writeUint16(sniBytes.length + 1 + 2);
            exts.writeUint8(0);            // host
            exts.writeUint16(sniBytes.length);
            exts.writeBytes(sniBytes);
        }

        if (hasSecureRenegotiation()) {
            // Signature algorithms
            TlsBuffer vers = new TlsBuffer();
            String[] protoNames = StringUtil.split(defaultSuiteList, ",", true, false);
            for (int idx = 0; idx < protoNames.length; idx++) {
                vers.writeUint16(TlsUtils.signatureNameToId(protoNames[idx]));
            }
            writeExtension(exts, 13, vers.toBytes(), 2);
        } else {
            // Elliptic curves
            if (CipherSuiteSelector.hasEcSuites(cipherSuites)) {
                TlsBuffer curves = new TlsBuffer();
                String[] ecSuites = StringUtil.split(this.allowedSuites, ",", true, false);
                for (int i = 0; i < ecSuites.length; i++) {
                    curves.writeUint16(TlsUtils.nameToId(ecSuites[i]));
                }
                writeExtension(exts, 10, curves.toBytes(), 2);
                curves.reset();
                for (int i = 0; i < ecPointFormats.length; i++) {
                    curves.writeUint8(ecPointFormats[i]);
                }
                writeExtension(exts, 11, curves.toBytes(), 1);
            }

            // Signature algorithms
            if (hasFlagBits() && !StringUtil.isEmpty(defaultProtocolName)) {
                byte[] sigAlgs = parseSigAlgs(defaultProtocolName);
                if (sigAlgs.length > 0) {
                    exts.writeUint16(13);
                    // The extension length is the list plus its own 2-byte length prefix.
                    exts.writeUint16(sigAlgs.length + 2);
                    exts.writeUint16(sigAlgs.length);
                    exts.writeBytes(sigAlgs);
                }
            }
        }

        // ALPN
        if (!StringUtil.isEmpty(alpnProtocols)) {
            String[] protos = StringUtil.splitSimple(alpnProtocols, ",");
            if (protos.length > 0) {
                TlsBuffer protoList = new TlsBuffer();
                for (int i = 0; i < protos.length; i++) {
                    // Each protocol name has a 1-byte length, so names longer than 255 are dropped
                    // silently.
                    if (protos[i].length() <= 255) {
                        protoList.write((byte) (protos[i].length() & 0xFF));
                        protoList.writeBytes(StringUtil.getBytes(protos[i]));
                    }
                }
                byte[] protoBytes = protoList.toBytes();
                exts.writeUint16(16);
                // Same layout as extension 13: the extension length is the list length plus 2.
                exts.writeUint16(protoBytes.length + 2);
                exts.writeUint16(protoBytes.length);
                exts.writeBytes(protoBytes);
            }
        }

        // Renegotiation info
        if (verifyPeer && !hasSecureRenegotiation()) {
            // renegotiation_info (65281) carries handshakeMessage with a 1-byte length, and only
            // when TLS 1.3 is not offered.
            writeExtension(exts, 65281, handshakeMessage, 1);
        }

        // Transport parameters
        if (handshakeDone && extensionData != null) {
            // Extension 57 is written only after handshakeDone and only when extensionData is set.
            exts.writeUint16(57);
            exts.writeUint16(extensionData.length);
            exts.writeBytes(extensionData);
        }

        // Extra extensions
        if (extraExtensions != null && extraExtensions.length > 0) {
            // Extra extensions are appended as raw, already-framed bytes.
            exts.writeBytes(extraExtensions);
        }

        // Write extensions block
        buf.writeUint16(exts.length);
        if (exts.length > 0) {
            buf.writeBytes(exts.toBytes());
        }

        if (debugLogging) {
            logBytes(StringTable.getString(6362, 11, 113), buf.toBytes());
        }

        sendHandshakeMessage(buf);
        fireStatus(StringTable.getString(6373, 24, 117));
    }

    public final String getVersionName(short version) {
        switch (version) {
            case 0x0303: return StringTable.getString(8045, 6, 25);
            case 0x0304: return StringTable.getString(8051, 6, 28);
            case 0x0302: return StringTable.getString(8039, 6, 78);
            case 0x0301: return StringTable.getString(8033, 6, 107);
            case 0x0300: return StringTable.getString(8027, 6, 83);
            default:    return StringTable.getString(8057, 23, 123);
        }
    }

    public final Digest createHash(String algoName) {
        // A Digest is used only when the session, or failing that the pending state, negotiated a
        // version that is neither TLS 1.3 nor SSL. Every other case gets an HMAC.
        boolean useDigest = (session != null && session.isNegotiated() && !session.isTls13() && !session.isSsl());
        if (!useDigest) {
            useDigest = (pendingState != null && pendingState.isNegotiated() && !pendingState.isTls13() && !pendingState.isSsl());
        }
        return useDigest ? CipherFactory.createDigest(algoName) : CipherFactory.createHmac(algoName);
    }

    public final TlsBuffer newHandshakeBuffer(byte type) {
        TlsBuffer buf = new TlsBuffer();
        buf.write(type);
        buf.writeUint24(0); // length placeholder (patched later)
        return buf;
    }

    public final void initOutputBuffer() {
        // 16384 bytes is the maximum TLS plaintext record size.
        recordBuffer = new TlsBuffer(16384);
    }

    public final void updateHandshakeHash(byte flag, TlsBuffer data, int offset, int length) {
        // Flag 0 keeps the data out of the transcript.
        if (flag == 0) return;
        handshakeBuffer.writeBytes(data.data, offset, length);
    }

    public final void sendMessage(byte type, short version, TlsBuffer data) {
        // Once handshakeDone is set, messages go out without a record header or encryption.
        if (handshakeDone) {
            // Written as is, without a record header
            writeRecord(data);
            if (allowDsa) {
                logPacket(data, null, true);
            }
        } else {
            // Wrap in a record, encrypting it if keys are active
            sendEncryptedRecord(type, version, data.data, 0, data.length);
        }
    }

    public final void sendEncryptedRecord(byte contentType, short version, byte[] payload, int offset, int length) {
        // With explicitNonce the record version is fixed at 0x0303 and the outer content type
        // becomes 0x17. The real type is appended inside the plaintext.
        short recVersion = (short) (explicitNonce ? 0x0303 : version & 0xFFFF);

        TlsBuffer headerBuf = new TlsBuffer();
        headerBuf.write(contentType);
        headerBuf.write((long) recVersion, 2);
        headerBuf.write((long) length, 2);
        headerBuf.writeBytes(payload, offset, length);

        if (session != null && session.keys.enabled) {
            headerBuf.rewind();
            byte origContentType = headerBuf.readByte();
            short origVersion = headerBuf.readUint16();
            byte encryptedContentType = explicitNonce ? 0x17 : origContentType;
            int recordLen = headerBuf.readUint16();

            TlsBuffer innerBuf = new TlsBuffer();
            int blockSize = session.keys.cipher.blockSize();
            byte[] plaintext = headerBuf.readBytes(recordLen);

            byte[] fullPlaintext;
            if (explicitNonce) {
                logBytes(StringTable.getString(0xA8, 14, 0x53), plaintext);
                // One extra byte holds the inner content type; no padding is added.
                fullPlaintext = new byte[plaintext.length + 1 + 0];
                System.arraycopy(plaintext, 0, fullPlaintext, 0, plaintext.length);
                fullPlaintext[plaintext.length] = origContentType;
                logBytes(StringTable.getString(0xB6, 25, 0x4E), fullPlaintext);
            } else {
                fullPlaintext = plaintext;
            }

            // Write the record header to the final buffer
            TlsBuffer finalRecord = new TlsBuffer();
            finalRecord.write(encryptedContentType);
            finalRecord.write((long) origVersion, 2);

            if (session.keys.cipher.isAead()) {
                // AEAD mode
                TlsBuffer aad = new TlsBuffer();
                TlsBuffer iv = new TlsBuffer();
                long seqNum = session.keys.nextSequenceNumber();

                if (explicitNonce) {
                    iv.writeBytes(xorSequenceNumber(session.keys.writeIv(), seqNum));
                    aad.write(encryptedContentType);
                    aad.write(origVersion);
                    // The length in the additional data is the inner plaintext plus the tag. 100
                    // data bytes + 1 type byte + a 16-byte tag give 117.
                    recordLen = fullPlaintext.length;
                    recordLen += session.keys.cipher.macLength();
                } else {
                    // Otherwise the nonce is the fixed IV plus the 8-byte sequence number, and the
                    // additional data is sequence, type, version and length.
                    iv.writeBytes(session.keys.writeIv());
                    iv.write(seqNum);
                    aad.write(seqNum);
                    aad.write(encryptedContentType);
                    aad.write(origVersion);
                }
                aad.writeUint16(recordLen);

                session.keys.cipher.aeadEncrypt(iv.toBytes(), aad.toBytes(), null);
                if (debugLogging) {
                    logBytes(StringTable.getString(0xCF, 18, 23), iv.toBytes());
                    logBytes(StringTable.getString(0xE1, 28, 125), aad.toBytes());
                    logBytes(StringTable.getString(0xFD, 16, 42), CipherFactory.intToBytes(session.keys.cipher.ivLength));
                }

                byte[] mac = session.keys.cipher.computeMac(fullPlaintext);
                logBytes(StringTable.getString(0x10D, 23, 0x42), mac);

                if (explicitNonce) {
                    finalRecord.writeUint16(mac.length);
                } else {
                    // The length also covers the 8-byte sequence number written before the data.
                    finalRecord.writeUint16(mac.length + 8);
                    finalRecord.write(seqNum);
                }
                finalRecord.writeBytes(mac);
            } else {
                // Block cipher mode
                if (!session.keys.cipher.isExplicitNonce() && session.protocolVersion >= 0x0302) {
                    // TLS 1.1+ explicit IV
                    byte[] iv = CipherFactory.randomBytes(blockSize);
                    innerBuf.writeBytes(iv);
                }

                innerBuf.writeBytes(fullPlaintext);

                long seqNum = session.keys.nextSequenceNumber();
                byte[] encrypted = encryptRecord(session.keys, fullPlaintext, 0, fullPlaintext.length, seqNum, encryptedContentType);
                innerBuf.writeBytes(encrypted);

                if (!session.keys.cipher.isExplicitNonce()) {
                    // CBC padding
                    int padLen = blockSize - (innerBuf.length + 1) % blockSize;
                    if (padLen == blockSize) padLen = 0;
                    for (int i = 0; i <= padLen; i++) {
                        innerBuf.writeUint8(padLen);
                    }
                }

                byte[] fullInner = innerBuf.toBytes();
                logBytes(StringTable.getString(0x124, 5, 0x54), fullInner);
                byte[] mac = session.keys.cipher.computeMac(fullInner);
                logBytes(StringTable.getString(0x129, 9, 0x46), mac);
                finalRecord.writeUint16(mac.length);
                finalRecord.writeBytes(mac);
            }

            writeRecord(finalRecord);
            if (allowDsa) {
                logPacket(headerBuf, finalRecord, true);
            }
        } else {
            // No encryption
            writeRecord(headerBuf);
            if (allowDsa) {
                logPacket(headerBuf, null, true);
            }
        }
    }

    public final void sendAlert(int level, int description) {
        TlsBuffer alert = new TlsBuffer(2);
        alert.write((byte) level);
        alert.write((byte) description);
        // While a handshake is pending, the alert uses the pending state's record version. Content
        // type 21 marks an alert.
        TlsSession targetSession = (pendingState != null) ? pendingState : session;
        sendMessage((byte) 21, targetSession.protocolVersion, alert);
    }

    public final void reportError(int alertCode, String detail) {
        if (transport != null) {
            new TlsException(null, alertCode, detail);
            TlsConnection connection = (TlsConnection) transport;
        }
    }

    public final void handleException(Exception ex) {
        // Exceptions that are not TlsException are wrapped so the listener always receives a
        // TlsException.
        TlsException tlsEx = (ex instanceof TlsException) ? (TlsException) ex : new TlsException(ex);
        if (transport != null) {
            TlsConnection connection = (TlsConnection) transport;
        }
        // The listener is not called when handshakeState is 10.
        if (handshakeState != 10) {
            setListener(tlsEx);
        }
    }
}
