package app.tls;

import java.util.Vector;

/**
 * TLS handshake implementation.
 */
public class HandshakeProtocol implements TlsEndpoint {

    // Handshake states
    static private final int HANDSHAKE_NONE = 0;
    static private final int HANDSHAKE_CLIENT_HELLO_RECVD = 1;

    /**
     * Read as a comma-separated list of numbers; a key share group in a retry hello is accepted
     * only if it equals one of them.
     */
    public static String cipherSuiteList;

    public boolean active = true;
    public Object lock = new Object();
    public Object readLock = new Object();
    public byte[] pendingBytes = null;
    public TlsSession session = null;
    public TlsSession pendingState = null;
    /**
     * Values used here are 0 (nothing received), 1 (hello handled, older versions), 4 (required by
     * processFinished), 8 (verified or resumed) and 30 (hello handled on the TLS 1.3 path).
     */
    public int handshakeState = HANDSHAKE_NONE;
    public TlsBuffer outputBuffer = null;
    public CertificateChain peerCertificate = null;
    public CachedSession cachedSession = null;
    public boolean canSend = true;
    public boolean dtlsMode = false;
    public boolean closeRequested = false;
    public TlsBuffer recordBuffer = null;
    public boolean verifyPeer = true;
    public String alpnProtocols2 = "";
    public boolean debugLogging = false; // set to true for debug logging
    public boolean explicitNonce = false;
    /**
     * Holds Integer version numbers; the TLS 1.3 path rejects any version not listed here.
     */
    public Vector extensionList = new Vector<>();
    public int[] cipherSuites = new int[0]; // supported cipher suites
    /**
     * Holds KeyExchange objects; a key share is accepted only for a group that matches one of
     * them.
     */
    public Vector extensions = new Vector<>();
    public byte[] lastVerifyData;
    public Connection transport;

    /**
     * XORs the 64-bit value into the last 8 bytes of a copy, most significant byte first, and
     * leaves bArr unchanged. Example: j = 0x0102 flips the last byte by 0x02 and the one before it
     * by 0x01. bArr must be at least 8 bytes long.
     */
    public byte[] xorSequenceNumber(byte[] bArr, long j) {
        byte[] copy = ByteUtil.copy(bArr);
        for (int i = 0; i < 8; i++) {
            long j2 = j >> (i * 8);
            copy[(copy.length - i) - 1] = (byte) (copy[(copy.length - i) - 1] ^ (byte) (j2 & 255));
        }
        return copy;
    }

    /**
     * Hashes the randoms and the label with the named digest and derives
     * the result through the pending session.
     *
     * @param digestName the hash to use
     */
    public final byte[] computePrf(byte[] prfLabel, String digestName) {
        return pendingState.deriveSecret(createHash(digestName).digest(TlsUtils.concat(pendingState.localRandom, pendingState.peerRandom, prfLabel)));
    }

    /**
     * Computes two padded digests of the data and concatenates them.
     */
    public final byte[] computeDualHash(byte[] bArr, byte[] bArr2, byte[] bArr3) {
        Digest firstDigest = CipherFactory.getDigest(StringTable.decode(7489, 3, 83));
        Digest secondDigest = CipherFactory.getDigest(StringTable.decode(7492, 4, 18));
        TlsBuffer tlsBuffer = new TlsBuffer();
        tlsBuffer.writeBytes(bArr3);
        if (bArr != null) {
            tlsBuffer.writeBytes(bArr);
        }
        tlsBuffer.writeBytes(bArr2);
        return TlsUtils.concatPair(hmacDigestWithSalt(firstDigest, bArr2, CipherSuiteSelector.FIRST_OUTER_PAD, hmacDigest(firstDigest, tlsBuffer.toByteArray(), CipherSuiteSelector.FIRST_INNER_PAD)),
                hmacDigestWithSalt(secondDigest, bArr2, CipherSuiteSelector.SECOND_OUTER_PAD, hmacDigest(secondDigest, tlsBuffer.toByteArray(), CipherSuiteSelector.SECOND_INNER_PAD)));
    }

    /**
     * Copies up to i2 bytes into the transport's send ring, runs the cipher over them there, and
     * returns how many were taken. It can take fewer than i2, or 0 when the ring is full, so the
     * caller must send the rest later.
     */
    public final int writeToCipher(byte[] bArr, int i, int i2) {
        if (this.transport == null) {
            // With no transport, all bytes count as written and are dropped.
            return i2;
        }
        CipherStream stream = (CipherStream) this.transport;
        CipherStream.RingBuffer buffer = stream.sendBuffer;
        int writePos = buffer.writePos;
        int readPos = buffer.readPos;
        int remaining;
        if (writePos >= readPos) {
            // free space up to the end of the ring; one slot stays empty when the reader is at 0
            int space = buffer.data.length - writePos;
            if (readPos == 0) {
                space--;
            }
            if (space == 0) {
                return 0;
            }
            // Example: a 16-byte ring with writePos 10 and readPos 0 gives space 5, so at most 5
            // bytes go in this step.
            int count = Math.min(space, i2);
            System.arraycopy(bArr, i, buffer.data, buffer.writePos, count);
            // The cipher runs in place after the copy, so the ring only ever holds processed
            // bytes.
            stream.cipher.process(1, buffer.data, buffer.writePos, count);
            buffer.writePos = buffer.advance(buffer.writePos, count);
            remaining = i2 - count;
            i += count;
            buffer.hasData = true;
        } else {
            remaining = i2;
        }
        // Read the positions again, because advance may have wrapped writePos to 0. This second
        // step fills the gap before readPos and keeps one byte free, so a full ring never looks
        // the same as an empty one.
        writePos = buffer.writePos;
        readPos = buffer.readPos;
        if (writePos < readPos) {
            int count = Math.min(readPos - writePos - 1, remaining);
            System.arraycopy(bArr, i, buffer.data, buffer.writePos, count);
            stream.cipher.process(1, buffer.data, buffer.writePos, count);
            buffer.writePos = buffer.advance(buffer.writePos, count);
            remaining -= count;
            buffer.hasData = true;
        }
        return i2 - remaining;
    }

    /**
     * Narrows a proposed version (768 to 771, i.e. 0x0300 to 0x0303) to the highest enabled one.
     * Each step goes down only when no flag for that version or any higher one is set, so the
     * checks must stay in descending order. Anything below 768 is rejected at once.
     */
    public final short validateVersion(short s) {
        if (s < 768) {
            throw new TlsException(278, StringTable.decode(8080, 21, 4));
        }
        if (s > 771) {
            s = 771;
        }
        if (s > 770 && !hasFlagBits() && !hasSecureRenegotiation()) {
            s = 770;
        }
        if (s > 769 && !hasFlagsHigh() && !hasFlagBits() && !hasSecureRenegotiation()) {
            s = 769;
        }
        if (s > 768 && !hasFlagsMid() && !hasFlagsHigh() && !hasFlagBits() && !hasSecureRenegotiation()) {
            s = 768;
        }
        // Level 2 is a fatal alert and 40 is handshake_failure; both failures below send it before
        // throwing.
        if (s == 768 && !hasFlagsLow()) {
            sendAlert(2, 40);
            throw new TlsException(276, StringTable.decode(8101, 80, 87));
        }
        if (s < getMinimumVersion()) {
            sendAlert(2, 40);
            throw new TlsException(276, StringTable.decode(8181, 13, 111) + getVersionName(s) + StringTable.decode(8194, 46, 71) + getVersionName(getMinimumVersion()));
        }
        return s;
    }

    /**
     * The field is cleared before writeRecord runs, so the same buffer is not picked up as pending
     * a second time.
     */
    public final void flushPendingRecord() {
        TlsBuffer tlsBuffer = this.recordBuffer;
        this.recordBuffer = null;
        writeRecord(tlsBuffer);
    }

    /**
     * Always throws after sending a fatal alert; callers follow it with throw null only so the
     * compiler sees the branch end.
     */
    public final void raiseError(int i, String str) {
        sendAlert(2, i);
        throw new TlsException(0, str);
    }

    public void logDebug(String str) {
        if (!this.debugLogging) {
            return;
        }
        fireStatus("==" + str);
    }

    /**
     * Builds a type 20 message from the handshake hash. The hash is taken before the message is
     * sent, and the verify data is kept in lastVerifyData for later use.
     */
    public final void sendFinished(TlsSession tlsSession) {
        byte[] hash = tlsSession.handshakeHash(true);
        TlsBuffer emptyHandshakeBuffer = emptyHandshakeBuffer((byte) 20);
        this.lastVerifyData = computeVerifyData(tlsSession, hash, true);
        emptyHandshakeBuffer.writeBytes(this.lastVerifyData);
        sendHandshakeMessage(emptyHandshakeBuffer);
        fireStatus(StringTable.decode(6673, 21, 68));
    }

    /**
     * Only valid in state 4. Reads an optional 2-byte signature scheme and a length-prefixed
     * signature, checks it against the peer key over computeKeyBlock, and moves to state 8 on
     * success.
     */
    public final void processFinished(TlsBuffer tlsBuffer) {
        fireStatus(StringTable.decode(4095, 34, 102));
        if (this.handshakeState != 4) {
            protocolError(StringTable.decode(4129, 17, 108));
            // If protocolError returns, throw null still ends processing, with a
            // NullPointerException.
            throw null;
        }
        String str = "";
        if (this.pendingState.usesSignatureAlgorithms() || this.pendingState.isTls13()) {
            short scheme = tlsBuffer.readShort();
            if (this.pendingState.isTls13()) {
                this.pendingState.signatureScheme = scheme;
            } else {
                // Before TLS 1.3 only the high byte of the scheme picks the digest. Example:
                // 0x0401 gives 4. Values above 6 leave str empty, so the default below applies.
                int i = (65280 & scheme) >> 8;
                if (i == 0) {
                    str = "";
                } else if (i == 1) {
                    str = StringTable.decode(8400, 3, 28);
                } else if (i == 2) {
                    str = StringTable.decode(8403, 4, 76);
                } else if (i == 3) {
                    str = StringTable.decode(8407, 6, 110);
                } else if (i == 4) {
                    str = StringTable.decode(8413, 6, 118);
                } else if (i == 5) {
                    str = StringTable.decode(8419, 6, 96);
                } else if (i == 6) {
                    str = StringTable.decode(8425, 6, 122);
                }
            }
            if (this.debugLogging) {
                logDebug(StringTable.decode(4146, 34, 98) + TlsUtils.toHex(scheme));
            }
        }
        byte[] signature = tlsBuffer.readBytes(tlsBuffer.readShort());
        logBytes(StringTable.decode(4180, 9, 69), signature);
        byte[] computeKeyBlock = computeKeyBlock();
        logBytes(StringTable.decode(4189, 24, 23), computeKeyBlock);
        boolean isClient = this.pendingState.peerKey.getKeyType() == 1;
        // No digest came from the scheme, so one is chosen by peer key type and, for key type 1,
        // by hashVariant. On TLS 1.3 it is replaced below by the scheme's own digest.
        if (str.length() == 0) {
            str = isClient ? StringTable.decode(4213, 7, 31) : StringTable.decode(4220, 4, 60);
            if (isClient && this.pendingState.hashVariant == 1) {
                str = StringTable.decode(4224, 6, 15);
            }
            if (isClient && this.pendingState.hashVariant == 2) {
                str = StringTable.decode(4230, 6, 52);
            }
        }
        byte[] hash;
        if (this.pendingState.usesDualHash()) {
            hash = computeDualHash((byte[]) null, this.pendingState.masterSecret, computeKeyBlock);
        } else {
            if (this.pendingState.isTls13()) {
                str = TlsUtils.digestForScheme(this.pendingState.signatureScheme);
                hash = this.pendingState.signatureInput(computeKeyBlock, false);
            } else {
                hash = CipherFactory.getDigest(str).digest(computeKeyBlock);
            }
            logBytes(StringTable.decode(4236, 8, 25), hash);
        }
        TlsSession tlsSession = this.pendingState;
        if (!tlsSession.verifySignature(tlsSession.peerKey, hash, signature, str, tlsSession.signatureParams(tlsSession.signatureScheme))) {
            fireStatus(StringTable.decode(4244, 52, 8));
            throw new TlsException(276, StringTable.decode(4296, 45, 94));
        }
        this.handshakeState = 8;
    }

    /**
     * i is the message body length and is reduced as fields are read. The state must be 0. The
     * legacy version is checked against the enabled flags before any other field is trusted.
     */
    public final void processClientHello(TlsBuffer tlsBuffer, int i) {
        fireStatus(StringTable.decode(3351, 28, 25));
        if (this.handshakeState != 0) {
            protocolError(StringTable.decode(3379, 11, 91));
            throw null;
        }
        short version = tlsBuffer.readShort();
        boolean z = version == 768 && hasFlagsLow();
        if (version == 769 && hasFlagsMid()) {
            z = true;
        }
        if (version == 770 && hasFlagsHigh()) {
            z = true;
        }
        if (version == 771 && hasFlagBits()) {
            z = true;
        }
        if (!(z || (hasSecureRenegotiation() && (TlsSession.isTls13Version(version) || version == 771)))) {
            throw new TlsException(276, StringTable.decode(3390, 113, 127));
        }
        int i3 = i - 2;
        this.pendingState.peerRandom = tlsBuffer.readBytes(32);
        logBytes(StringTable.decode(3503, 12, 47), this.pendingState.peerRandom);
        boolean z2 = false;
        // A random equal to RETRY_RANDOM marks a retry request. A second one in the same handshake
        // gets alert 10.
        if (ByteUtil.sameBytes(this.pendingState.peerRandom, TlsUtils.RETRY_RANDOM)) {
            z2 = true;
            if (this.pendingState.retryRequested) {
                raiseError(10, StringTable.decode(3515, 42, 62));
                throw null;
            }
            this.pendingState.retryRequested = true;
        }
        int i4 = i3 - 32;
        this.pendingState.version = version;
        if (version == 771) {
            // look ahead for extension 43 without consuming the message
            int[] iArr = {version};
            boolean z3 = false;
            int i5 = tlsBuffer.position;
            // Skips session id, suite and compression to reach the extensions. Reading past the
            // end lands in the catch, which only means the legacy version stays.
            try {
                tlsBuffer.readBytes(tlsBuffer.readByte());
                tlsBuffer.readShort();
                tlsBuffer.readByte();
                if (tlsBuffer.remaining() > 2) {
                    int end = tlsBuffer.readShort() + tlsBuffer.position;
                    while (tlsBuffer.position < end) {
                        short type = tlsBuffer.readShort();
                        short length = tlsBuffer.readShort();
                        if (type == 43) {
                            iArr[0] = tlsBuffer.readShort();
                            z3 = true;
                            break;
                        }
                        tlsBuffer.readBytes(length);
                    }
                }
            } catch (Exception e) {
                z3 = false;
            } finally {
                // Restoring the position lets the main parse read these fields again.
                tlsBuffer.position = i5;
            }
            if (z3) {
                // Only the first two bytes of extension 43 are read, and they replace the legacy
                // version.
                short s = (short) (iArr[0] & 65535);
                version = s;
                this.pendingState.version = s;
            }
        }
        boolean versionCheck = TlsSession.isTls13Version(version);
        this.explicitNonce = versionCheck;
        boolean isTls = versionCheck;
        if (isTls) {
            boolean z4 = false;
            int i6 = 0;
            while (true) {
                // A TLS 1.3 version is accepted only if extensionList holds it; otherwise alert
                // 70.
                if (i6 >= this.extensionList.size()) {
                    break;
                }
                if (version == ((Integer) this.extensionList.get(i6)).intValue()) {
                    z4 = true;
                    break;
                }
                i6++;
            }
            if (!z4) {
                raiseError(70, StringTable.decode(3557, 16, 127));
                throw null;
            }
            fireStatus(describeVersion(version));
            this.pendingState.sessionId = tlsBuffer.readBytes(tlsBuffer.readByte());
            int length = i4 - (this.pendingState.sessionId.length + 1);
            short suite = tlsBuffer.readShort();
            int i7 = length - 2;
            boolean z5 = false;
            int i8 = 0;
            while (true) {
                if (i8 >= this.cipherSuites.length) {
                    break;
                }
                if (suite == this.cipherSuites[i8]) {
                    z5 = true;
                    break;
                }
                i8++;
            }
            if (!z5) {
                raiseError(47, StringTable.decode(3573, 21, 32));
                throw null;
            }
            fireStatus(StringTable.decode(3594, 23, 52) + CipherSuiteSelector.suiteName(suite));
            this.pendingState.readState.setCipherSuite(suite);
            this.pendingState.writeState.setCipherSuite(suite);
            byte compression = tlsBuffer.readByte();
            int i9 = i7 - 1;
            this.pendingState.readState.compression = compression;
            this.pendingState.writeState.compression = compression;
            // A positive remainder means an extension block follows the compression byte.
            if (i9 > 0) {
                int i10 = 0;
                byte[] bArr = null;
                for (int remaining = tlsBuffer.readShort(); remaining > 0; remaining -= i10) {
                    short type = tlsBuffer.readShort();
                    i10 = tlsBuffer.readShort();
                    if (type == 41) {
                        tlsBuffer.readShort();
                        raiseError(47, StringTable.decode(3796, 31, 44));
                        throw null;
                    }
                    // Extensions 44 and 51 consume their own bodies. The loop still subtracts the
                    // declared length plus the 4-byte type and length header that i10 += 4 adds.
                    if (type == 44) {
                        this.pendingState.cookie = tlsBuffer.readBytes(tlsBuffer.readShort());
                    } else if (type == 51) {
                        if (z2) {
                            short group = tlsBuffer.readShort();
                            boolean z6 = false;
                            int i12 = 0;
                            String[] groups = ByteUtil.split(cipherSuiteList, ",", true, false);
                            while (true) {
                                if (i12 >= groups.length) {
                                    break;
                                }
                                if (group == TlsUtils.parseValue(groups[i12])) {
                                    z6 = true;
                                    break;
                                }
                                i12++;
                            }
                            if (!z6) {
                                raiseError(50, StringTable.decode(3617, 81, 68) + ((int) group));
                                throw null;
                            }
                            this.pendingState.selectedGroup = group;
                        } else {
                            // Only one key share is allowed outside a retry.
                            if (this.pendingState.keyExchange != null) {
                                raiseError(47, StringTable.decode(3698, 49, 87));
                                throw null;
                            }
                            short group = tlsBuffer.readShort();
                            fireStatus(StringTable.decode(3747, 16, 22) + TlsUtils.groupName(group));
                            bArr = tlsBuffer.readBytes(tlsBuffer.readShort());
                            logBytes(StringTable.decode(3763, 9, 95), bArr);
                            int i13 = 0;
                            while (true) {
                                if (i13 >= this.extensions.size()) {
                                    break;
                                }
                                KeyExchange keyExchange = (KeyExchange) this.extensions.get(i13);
                                if (keyExchange.group == group) {
                                    this.pendingState.keyExchange = keyExchange;
                                    break;
                                }
                                i13++;
                            }
                            if (this.pendingState.keyExchange == null) {
                                raiseError(47, StringTable.decode(3772, 24, 91));
                                throw null;
                            }
                        }
                    } else {
                        tlsBuffer.readBytes(i10);
                    }
                    i10 += 4;
                }
                // Without a retry, the peer share must have been found by now, since the loop
                // above raises an error otherwise.
                if (!z2) {
                    logBytes(StringTable.decode(3827, 9, 41), bArr);
                    this.pendingState.keyExchange.receivePeerKey(bArr);
                    continueHandshake();
                }
            }
            if (z2) {
                this.pendingState.sessionId = null;
                this.pendingState.initCipherStates();
                // replace the buffered first hello with a message of type 254 holding its hash
                byte[] bArr2 = this.outputBuffer.data;
                // Assumes outputBuffer ends with this message. Example: 300 buffered bytes and
                // tlsBuffer.length 100 give prefix 205, the part that is hashed and replaced.
                int prefix = bArr2.length - ((tlsBuffer.length - 4) - 1);
                byte[] hash = this.pendingState.transcriptHash(this.outputBuffer.copyRange(0, prefix));
                this.outputBuffer.reset();
                // Type 254 with a 24-bit length written as two zero bytes and one byte, so the
                // hash must be shorter than 256 bytes. The tail after the prefix is kept.
                this.outputBuffer.writeByte(254);
                this.outputBuffer.writeBytes(new byte[2]);
                this.outputBuffer.writeByte(hash.length);
                this.outputBuffer.writeBytes(hash);
                this.outputBuffer.write(bArr2, prefix, bArr2.length - prefix);
                sendHelloRetryRequest();
                return;
            }
            this.handshakeState = 30;
            return;
        }
        // Rejects with alert 47 when the peer random ends with the suffix for the negotiated
        // version.
        if (hasSecureRenegotiation()) {
            String str;
            byte[] bArr3;
            if (version == 771) {
                bArr3 = TlsUtils.RANDOM_SUFFIX_V12;
                str = StringTable.decode(3836, 34, 14);
            } else {
                bArr3 = TlsUtils.RANDOM_SUFFIX_OLDER;
                str = StringTable.decode(3870, 34, 50);
            }
            if (bArr3 != null) {
                // reject when the random ends with the given suffix
                int length2 = this.pendingState.peerRandom.length - bArr3.length;
                int length3 = bArr3.length - 1;
                // Compares from the last byte backwards; length3 < 0 means every suffix byte
                // matched.
                while (length3 >= 0 && bArr3[length3] == this.pendingState.peerRandom[length2 + length3]) {
                    length3--;
                }
                if (length3 < 0) {
                    raiseError(47, str);
                    throw null;
                }
            }
        }
        byte[] sessionId = tlsBuffer.readBytes(tlsBuffer.readByte());
        int length4 = i4 - (sessionId.length + 1);
        int suite2 = tlsBuffer.readShort() & 65535;
        byte compression2 = tlsBuffer.readByte();
        this.pendingState.sessionId = sessionId;
        this.pendingState.readState.setCipherSuite(suite2);
        this.pendingState.readState.compression = compression2;
        this.pendingState.writeState.setCipherSuite(suite2);
        this.pendingState.writeState.compression = compression2;
        this.pendingState.initCipherStates();
        // Subtracts 2 for the suite and 1 for compression; anything left is an extension block.
        int i14 = length4 - 3;
        if (i14 > 0) {
            int i15;
            for (int remaining2 = tlsBuffer.readShort(); remaining2 > 0; remaining2 -= i15) {
                int type2 = tlsBuffer.readShort();
                i15 = tlsBuffer.readShort();
                if (type2 == 16) {
                    byte protocolLength;
                    // Each entry costs its length plus one length byte.
                    for (int listLength = tlsBuffer.readShort(); listLength > 0; listLength -= protocolLength + 1) {
                        protocolLength = tlsBuffer.readByte();
                        if (this.alpnProtocols2.length() > 0) {
                            this.alpnProtocols2 = this.alpnProtocols2 + ",";
                        }
                        this.alpnProtocols2 = ByteUtil.asString(tlsBuffer.readBytes(protocolLength));
                    }
                } else {
                    tlsBuffer.readBytes(i15);
                }
                i15 += 4;
            }
        }
        fireStatus(describeVersion(this.pendingState.version));
        fireStatus(StringTable.decode(3904, 9, 1) + this.pendingState.readState.cipherName + StringTable.decode(3913, 13, 40));
        this.handshakeState = HANDSHAKE_CLIENT_HELLO_RECVD; // has been received
        this.closeRequested = false;
        // Stays in state 1 unless a non-empty session id is resumed from the cache.
        if (this.cachedSession == null || sessionId.length <= 0 || !this.cachedSession.resume(sessionId)) {
            return;
        }
        this.handshakeState = 8;
        deriveKeys(this.pendingState);
        // An existing session object is updated in place, so holders of this.session keep the same
        // reference.
        if (this.session == null) {
            this.session = this.pendingState;
        } else {
            this.session.copyFrom(this.pendingState);
        }
        this.closeRequested = true;
        fireStatus(StringTable.decode(3926, 30, 76));
    }

    /**
     * Derives the 48-byte master secret from bArr. The seed is PRF_LABEL, local random and peer
     * random when usesPrfLabel is set, otherwise just the two randoms. The result is stored on the
     * pending session.
     */
    public final void sendVerifyData(byte[] bArr) {
        byte[] bArr2;
        logBytes(StringTable.decode(7496, 17, 77), bArr);
        TlsSession tlsSession = this.pendingState;
        if (tlsSession.usesPrfLabel()) {
            byte[] bArr3 = TlsUtils.PRF_LABEL;
            byte[] bArr4 = this.pendingState.localRandom;
            logBytes(StringTable.decode(7553, 13, 91), bArr4);
            byte[] bArr5 = this.pendingState.peerRandom;
            logBytes(StringTable.decode(7566, 13, 58), bArr5);
            byte[] seed = TlsUtils.concat(bArr3, bArr4, bArr5);
            bArr2 = this.pendingState.prf(bArr, seed, 48);
        } else {
            byte[] bArr6 = this.pendingState.localRandom;
            logBytes(StringTable.decode(7579, 13, 81), bArr6);
            byte[] bArr7 = this.pendingState.peerRandom;
            logBytes(StringTable.decode(7592, 13, 88), bArr7);
            byte[] seed = TlsUtils.concatPair(bArr6, bArr7);
            bArr2 = this.pendingState.prf(bArr, seed, 48);
        }
        tlsSession.masterSecret = bArr2;
        logBytes(StringTable.decode(7513, 13, 64), this.pendingState.masterSecret);
        fireStatus(StringTable.decode(7526, 27, 11));
    }
}
