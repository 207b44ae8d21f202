package app.tls;

public class HandshakeProtocol implements TlsEndpoint {
    public boolean active = true;
    public Object lock = new Object();
    public Object readLock = new Object();
    public byte[] chunk = null;
    public TlsSession session = null;
    public TlsSession sentState = null;
    public int state = 0;
    public TlsBuffer bufWriter = null;
    public boolean connected = false;
    public CertificateChain peerCertificate = null;
    public int cipherSuite = 65535;
    public String server = "*";
    public byte[] pendingData = null;
    public byte[] handshakeFragment = null;
    public boolean allowWeakDhParams = false;
    public boolean debug = false;
    public boolean logPackets = false;
    public boolean explicitNonce = false;
    public Connection connection;

    public final void handleReadEvent(TlsBuffer buffer) {
        int pos = 0;
        while (true) {
            TlsBuffer record = null;
            if (buffer.length - pos < 5) {
                readRemainder(buffer, pos);
            } else if (TlsUtils.isTlsRecordType(buffer.data[pos])) {
                int recordEnd = buffer.peekUInt16(pos + 3) + 5;
                if (buffer.length - pos >= recordEnd) {
                    record = new TlsBuffer(buffer.data, pos, recordEnd);
                } else {
                    readRemainder(buffer, pos);
                }
            } else if (this.active) {
                throw new TlsException(276, StringTable.text(1159, 38, 0));
            } else {
                int recordEnd2 = (buffer.peekUInt16(0) & 32767) + 2;
                if (buffer.length - pos >= recordEnd2) {
                    record = new TlsBuffer(buffer.data, pos, recordEnd2);
                } else {
                    readRemainder(buffer, pos);
                }
            }
            if (record == null || record.length == 0) {
                return;
            }
            pos += record.length;
            byte rt2 = 0;
            TlsBuffer processedData = new TlsBuffer();
            if (this.state == 20) {
                writeToCipher(record.data, 0, record.length);
            } else {
                rt2 = record.peekByte(0);
                TlsBuffer message;
                if (this.session != null && this.session.cipher.isEnabled() && (!this.explicitNonce || rt2 == 23)) {
                    if (this.logPackets) {
                        processedData.append(record.toBytes());
                    }
                    TlsBuffer decrypted = new TlsBuffer();
                    byte contentType = record.readByte();
                    short version = record.readUInt16();
                    int length = record.readUInt16();
                    if (this.session.cipher.engine.isAead()) {
                        TlsBuffer userNonce = new TlsBuffer();
                        TlsBuffer aad = new TlsBuffer();
                        byte[] tag = ConfigHandler.EMPTY_BYTES;
                        byte[] iv = ConfigHandler.EMPTY_BYTES;
                        if (this.explicitNonce) {
                            if (length <= this.session.cipher.engine.getBlockSize()) {
                                sendAlert(2, 50);
                                throw new TlsException(286, StringTable.text(734, 35, 113));
                            }
                            userNonce.append(xorSequenceNumber(this.session.cipher.getNonce(), this.session.cipher.getSequence()));
                            int msgLen = record.remaining() - this.session.cipher.engine.getBlockSize();
                            iv = record.readBytes(msgLen);
                            tag = record.readBytes(this.session.cipher.engine.getBlockSize());
                            aad.writeByte(contentType);
                            aad.writeShort(version);
                            aad.writeUInt24(length);
                        } else {
                            if (length < this.session.cipher.engine.getBlockSize() + 8) {
                                sendAlert(2, 50);
                                throw new TlsException(286, StringTable.text(769, 35, 13));
                            }
                            long sequence = this.session.cipher.getSequence();
                            iv = record.readBytes(8);
                            int messageLength = length - 8;
                            int padding = messageLength - this.session.cipher.engine.getBlockSize();
                            userNonce.append(this.session.cipher.engine.getFixedIv());
                            userNonce.append(iv);
                            length = messageLength;
                            aad.writeLong(sequence);
                            aad.writeByte(contentType);
                            aad.writeShort(version);
                            aad.writeUInt24(padding);
                            iv = record.readBytes(padding);
                            tag = record.readBytes(this.session.cipher.engine.getBlockSize());
                        }
                        try {
                            this.session.cipher.engine.verifyMac(userNonce.toBytes(), aad.toBytes(), tag);
                            if (this.debug) {
                                logBytes(StringTable.text(804, 18, 124), userNonce.toBytes());
                                logBytes(StringTable.text(822, 28, 87), aad.toBytes());
                                logBytes(StringTable.text(850, 16, 91), tag);
                                logBytes(StringTable.text(866, 16, 55), this.session.cipher.engine.getMacKey());
                                logBytes(StringTable.text(882, 19, 13), iv);
                            }
                            byte[] data2 = iv;
                            byte[] data3 = this.session.cipher.engine.decrypt(data2);
                            logBytes(StringTable.text(901, 24, 64), data3);
                            if (this.explicitNonce) {
                                // strip the zero padding; the byte before it is the real content type
                                int zeroes = 0;
                                for (int i = data3.length - 1; i >= 0 && data3[i] == 0; i--) {
                                    zeroes++;
                                }
                                byte type = data3[(data3.length - zeroes) - 1];
                                if (this.debug) {
                                    logDebug(StringTable.text(925, 21, 66) + ((int) type));
                                }
                                data3 = ByteUtil.copyOfRange(data3, 0, (data3.length - zeroes) - 1);
                                decrypted.writeByte(type);
                            } else {
                                decrypted.writeByte(contentType);
                            }
                            decrypted.writeShort(version);
                            logBytes(StringTable.text(946, 24, 60), data3);
                            decrypted.writeUInt24(data3.length);
                            decrypted.append(data3);
                        } catch (Exception e) {
                            if (this.debug) {
                                logDebug(StringTable.text(970, 22, 76) + TlsException.messageOf(e) + ")");
                            }
                            sendAlert(2, 20);
                            throw new TlsException(286, StringTable.text(992, 20, 80));
                        }
                    } else {
                        decrypted.writeByte(contentType);
                        decrypted.writeShort(version);
                        byte[] iv2 = record.readBytes(length);
                        logBytes(StringTable.text(1012, 14, 86), iv2);
                        byte[] data4 = this.session.cipher.engine.decrypt(iv2);
                        logBytes(StringTable.text(1026, 14, 117), data4);
                        int fixedIVLength = 0;
                        int paddingLength = 0;
                        if (!this.session.cipher.engine.isBlockCipher()) {
                            paddingLength = data4[data4.length - 1] & 255;
                            if (paddingLength >= data4.length) {
                                sendAlert(2, 20);
                                throw new TlsException(286, StringTable.text(1040, 41, 120));
                            } else if (this.session.hasExplicitIv()) {
                                fixedIVLength = 0 + this.session.cipher.engine.getIvLength();
                            }
                        }
                        int clientVerifyLength = this.session.cipher.engine.getMacLength();
                        int unpaddedLength = (data4.length - clientVerifyLength) - (this.session.cipher.engine.isBlockCipher() ? 0 : paddingLength + 1);
                        int fragmentLength = unpaddedLength - fixedIVLength;
                        long seq = this.session.cipher.getSequence();
                        byte[] expectedMac = encryptRecord(this.session.cipher, data4, fixedIVLength, fragmentLength, seq, contentType);
                        int mismatch = 0;
                        if (!this.session.cipher.engine.isBlockCipher() && this.session.isStrictPadding()) {
                            for (int i2 = data4.length - 2; i2 > (data4.length - 1) - paddingLength; i2--) {
                                mismatch |= data4[i2] ^ ((byte) paddingLength);
                            }
                        }
                        for (int i3 = 0; i3 < clientVerifyLength; i3++) {
                            mismatch |= data4[unpaddedLength + i3] ^ expectedMac[i3];
                        }
                        if (mismatch != 0) {
                            sendAlert(2, 20);
                            throw new TlsException(286, StringTable.text(1122, 37, 126));
                        }
                        decrypted.writeUInt24(fragmentLength);
                        decrypted.append(data4, fixedIVLength, fragmentLength);
                    }
                    decrypted.rewind();
                    message = decrypted;
                } else {
                    message = record;
                }
                if (this.session == null && this.sentState == null) {
                    getClientVersion();
                }
                byte contentType2 = 0;
                int length2 = 0;
                if (this.handshakeFragment != null) {
                    // continue a handshake message that started in an earlier record
                    byte[] temp = TlsUtils.combine(this.handshakeFragment, message.bytesFrom(5));
                    message = new TlsBuffer(temp);
                    length2 = temp.length;
                    this.handshakeFragment = null;
                    contentType2 = 22;
                } else {
                    byte contentType3 = message.readByte();
                    message.readUInt16();
                    int length3 = message.readUInt16();
                    contentType2 = contentType3;
                    length2 = length3;
                }
                if (this.logPackets) {
                    logPacket(message, processedData.length > 0 ? processedData : null, false);
                }
                switch (contentType2) {
                    case 20:
                        if (!this.active && this.sentState.keyExchange == null) {
                            failHandshake(StringTable.text(656, 16, 72));
                            throw null;
                        }
                        rotateState();
                        break;
                    case 21:
                        byte alertLevel = message.readByte();
                        byte alertDescription = message.readByte();
                        String name = null;
                        boolean isStart = this.explicitNonce;
                        if (1 == alertDescription && isStart) {
                            name = StringTable.label(701, 14, 113);
                        } else {
                            switch (alertDescription) {
                                case 0:
                                    name = StringTable.label(715, 12, 93);
                                    break;
                                case 10:
                                    name = StringTable.label(727, 18, 57);
                                    break;
                                case 20:
                                    name = StringTable.label(745, 14, 58);
                                    break;
                                case 21:
                                    name = StringTable.label(759, 17, 40);
                                    break;
                                case 22:
                                    name = StringTable.label(776, 15, 78);
                                    break;
                                case 30:
                                    name = StringTable.label(791, 21, 70);
                                    break;
                                case 40:
                                    name = StringTable.label(812, 17, 72);
                                    break;
                                case 41:
                                    name = StringTable.label(829, 23, 45);
                                    break;
                                case 42:
                                    name = StringTable.label(852, 15, 4);
                                    break;
                                case 43:
                                    name = StringTable.label(867, 23, 94);
                                    break;
                                case 44:
                                    name = StringTable.label(890, 19, 74);
                                    break;
                                case 45:
                                    name = StringTable.label(909, 19, 10);
                                    break;
                                case 46:
                                    name = StringTable.label(928, 19, 15);
                                    break;
                                case 47:
                                    name = StringTable.label(947, 17, 106);
                                    break;
                                case 48:
                                    name = StringTable.label(964, 10, 35);
                                    break;
                                case 49:
                                    name = StringTable.label(974, 13, 121);
                                    break;
                                case 50:
                                    name = StringTable.label(987, 12, 117);
                                    break;
                                case 51:
                                    name = StringTable.label(999, 13, 116);
                                    break;
                                case 60:
                                    name = StringTable.label(1012, 27, 40);
                                    break;
                                case 70:
                                    name = StringTable.label(1039, 16, 39);
                                    break;
                                case 71:
                                    name = StringTable.label(1055, 21, 60);
                                    break;
                                case 80:
                                    name = StringTable.label(1076, 14, 0);
                                    break;
                                case 90:
                                    name = StringTable.label(1090, 13, 99);
                                    break;
                                case 100:
                                    name = StringTable.label(1103, 16, 82);
                                    break;
                                case 109:
                                    name = StringTable.label(1119, 17, 97);
                                    break;
                                case 110:
                                    name = StringTable.label(1136, 21, 33);
                                    break;
                                case 111:
                                    name = StringTable.label(1157, 33, 102);
                                    break;
                                case 112:
                                    name = StringTable.label(1190, 17, 125);
                                    break;
                                case 113:
                                    name = StringTable.label(1207, 31, 97);
                                    break;
                                case 114:
                                    name = StringTable.label(1238, 35, 74);
                                    break;
                                case 115:
                                    name = StringTable.label(1273, 20, 66);
                                    break;
                                case 116:
                                    name = StringTable.label(1293, 20, 76);
                                    break;
                                case 120:
                                    name = StringTable.label(1313, 23, 113);
                                    break;
                                default:
                                    name = StringTable.label(1336, 12, 121);
                                    break;
                            }
                        }
                        if (this.explicitNonce && alertDescription == 1) {
                            updateHandshakeHash((byte) 21, message, 0, message.length);
                        }
                        if (alertDescription == 0) {
                            if (this.connection != null) {
                                byte[] pending = this.pendingData;
                                if (pending != null) {
                                    writeToCipher(pending, 0, pending.length);
                                }
                            }
                            fireStatus(StringTable.text(1197, 51, 40));
                            if (this.state != 20) {
                                try {
                                    sendAlert(1, 0);
                                } catch (TlsException e2) {
                                }
                            }
                            this.state = 20;
                            break;
                        } else if (alertLevel == 2) {
                            handleException(new TlsException(286, StringTable.text(1248, 22, 32) + name));
                            break;
                        } else {
                            fireStatus(StringTable.text(1270, 15, 68) + name);
                            break;
                        }
                    case 22:
                        while (length2 > 0) {
                            int pos2 = message.position;
                            long marker = message.reader.decodeUint(message.data, pos2 + 1, 3);
                            int size = ((int) marker) + 4;
                            if (size == length2) {
                                processHandshake(message);
                            } else if (size >= length2) {
                                // incomplete handshake message: kept until the next record arrives
                                this.handshakeFragment = message.bytesFrom(pos2);
                                length2 = 0;
                                continue;
                            } else {
                                processHandshake(new TlsBuffer(message.readBytes(size)));
                            }
                            this.handshakeFragment = null;
                            length2 -= size;
                        }
                        break;
                    case 23:
                        if (this.connection != null) {
                            int pos3 = message.position;
                            byte[] buf = message.data;
                            int remain = length2;
                            byte[] pending = this.pendingData;
                            if (pending != null) {
                                int off4 = writeToCipher(pending, 0, pending.length);
                                if (off4 < this.pendingData.length) {
                                    TlsBuffer tmp2 = new TlsBuffer((this.pendingData.length - off4) + length2);
                                    tmp2.append(this.pendingData, off4, this.pendingData.length - off4);
                                    tmp2.append(buf, pos3, length2);
                                    this.pendingData = tmp2.data;
                                    break;
                                }
                            }
                            int off5 = writeToCipher(buf, pos3, remain);
                            if (off5 < remain) {
                                this.pendingData = ByteUtil.copyOfRange(buf, pos3 + off5, remain - off5);
                                break;
                            } else {
                                this.pendingData = null;
                                break;
                            }
                        }
                        break;
                    default:
                        if (this.state == 2) {
                            record.rewind();
                            int mlen = record.readUInt16() & 32767;
                            byte msgType = record.readByte();
                            if (msgType != 1) {
                                throw new TlsException(278, StringTable.text(713, 21, 80));
                            }
                            this.bufWriter = new TlsBuffer();
                            updateHandshakeHash(msgType, record, 2, mlen);
                            fireStatus(StringTable.text(2879, 35, 56));
                            short negotiatedVersion = record.readUInt16();
                            if (negotiatedVersion < 768) {
                                throw new TlsException(278, StringTable.text(2914, 18, 102));
                            }
                            this.sentState = copyState();
                            this.sentState.version = negotiatedVersion;
                            short validatedVersion = validateVersion(negotiatedVersion);
                            this.sentState.negotiatedVersion = validatedVersion;
                            int cipherSuiteCount = record.readUInt16() / 3;
                            short sessionIdLength = record.readUInt16();
                            short compressionMethodLength = record.readUInt16();
                            int[] cipherSuites = new int[cipherSuiteCount];
                            for (int i4 = 0; i4 < cipherSuiteCount; i4++) {
                                cipherSuites[i4] = record.readUInt24();
                            }
                            fireStatus(joinInts(cipherSuites));
                            CipherSuiteSelector selector = CipherSuiteSelector.select(cipherSuites, this.peerCertificate, null, this.server, this.connected, this.allowWeakDhParams, false, getClientVersion());
                            if (selector == null) {
                                sendAlert(2, 40);
                                throw new TlsException(278, StringTable.text(2932, 33, 32));
                            }
                            fireStatus(describeVersion((int) validatedVersion));
                            fireStatus(StringTable.text(2965, 23, 26) + selector);
                            record.readBytes(sessionIdLength);
                            byte[] clientRandom = generateRandom();
                            byte[] serverRandom = record.readBytes(compressionMethodLength);
                            if (compressionMethodLength < 16) {
                                throw new TlsException(278, StringTable.text(2988, 36, 84));
                            }
                            // bring the random value to exactly 32 bytes
                            if (compressionMethodLength >= 16 && compressionMethodLength < 32) {
                                byte[] padded = new byte[32];
                                System.arraycopy(serverRandom, 0, padded, 32 - compressionMethodLength, compressionMethodLength);
                                serverRandom = padded;
                            } else if (compressionMethodLength > 32) {
                                byte[] padded2 = new byte[32];
                                System.arraycopy(serverRandom, serverRandom.length - 32, padded2, 0, 32);
                                serverRandom = padded2;
                            }
                            this.sentState.clientRandom = clientRandom;
                            this.sentState.serverRandom = serverRandom;
                            this.sentState.cipher.engine = selector.createCipher(this.sentState.cipher.keyInfo);
                            this.sentState.peerCipher.engine = selector.createCipher(this.sentState.peerCipher.keyInfo);
                            this.sentState.cipher.counter = 0;
                            this.sentState.peerCipher.counter = 0;
                            this.sentState.reset();
                            sendMessage((CachedSession) null);
                            break;
                        } else {
                            throw new TlsException(278, StringTable.text(672, 41, 86));
                        }
                }
            }
        }
    }
}
