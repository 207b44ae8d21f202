package app.tls;

import java.util.Hashtable;
import java.util.Vector;

/**
 * TLS handshake endpoint: parses the peer's hello message and writes application data records.
 */
public class HandshakeProtocol implements TlsEndpoint {
    public boolean active = true;
    public Object lock = new Object();
    public Object readLock = new Object();
    public byte[] pendingBytes = null;
    public TlsSession session = null;
    public TlsSession pendingState = null;
    public int handshakeState = 0;
    public TlsBuffer outputBuffer = null;
    public boolean resumed = false;
    public CertificateChain peerCertificate = null;
    public boolean canSend = true;
    public boolean dtlsMode = false;
    /**
     * With 0xFFFF every flag bit tested by hasFlagBits is set.
     */
    public int cipherSuite = 0xFFFF;
    public String serverName = null;
    public String hostPattern = "*";
    public boolean verifyPeer = true;
    public boolean allowWeakDhParams = false;
    public String allowedSuites = HandshakeProtocol.DEFAULT_ALLOWED_SUITES;
    public boolean debugLogging = false;
    public boolean explicitNonce = false;
    public String defaultSuiteList = HandshakeProtocol.DEFAULT_SUITE_LIST;
    public String defaultCurveList = HandshakeProtocol.cipherSuiteList;
    public Hashtable infoTable;
    public Connection transport;
    public AuthenticationListener certificateRequest;
    public ClientAuthListener callback;

    /// Sends application data in records of at most 16384 bytes; mode 2 also passes each
    /// fragment to the transport, mode 3 passes an empty record to it.
    public final void sendFragments(byte[] data, int offset, int length, int contentType) {
        // Records carry at most 16384 (2^14) bytes. For example, 40000 bytes go out as 16384,
        // 16384 and 7232. A length of 0 or less sends nothing.
        int totlen = length;
        int index = offset;

        while (totlen > 0) {
            int bufferSize = Math.min(16384, totlen);

            // Wait until the handshake has reached state 10 or 20
            while (this.handshakeState != 10 && this.handshakeState != 20) {
                // When a listener is set, the transport must be a CipherStream, because its
                // wrapped stream is flushed while waiting.
                if (this.certificateRequest != null) {
                    ((CipherStream) this.transport).wrapped.flush();
                }
            }

            // Every record is application data (23). The contentType argument only chooses what is
            // additionally passed to the transport.
            this.sendEncryptedRecord((byte) 23, this.session.version, data, index, bufferSize);

            if (contentType == 2 && this.transport != null) {
                // Mode 2 passes a copy of just this fragment, not the caller's whole array.
                byte[] flushpacket = ByteUtil.copyRange(data, index, bufferSize);
                ((CipherStream) this.transport).sendRecord(((CipherStream) this.transport).writeState, flushpacket);
            } else if (contentType == 3 && this.transport != null) {
                ((CipherStream) this.transport).sendRecord(((CipherStream) this.transport).writeState, (byte[]) null);
            }

            index += bufferSize;
            totlen -= bufferSize;
        }
    }

    public final void reportConnection() {
        String header = TextBuilder.newBuilder(StringTable.lookup(5936, 26, 14))
                .append(StringTable.lookup(5962, 11, 39)).toString();
        String version = "";

        // Values 768–772 are the wire codes for SSL 3.0 through TLS 1.3. Any other value leaves
        // the version text empty.
        switch (this.session.version) {
            case 768 -> version = StringTable.lookup(5973, 4, 40);
            case 769 -> version = StringTable.lookup(5977, 4, 69);
            case 770 -> version = StringTable.lookup(5981, 6, 97);
            case 771 -> version = StringTable.lookup(5987, 6, 17);
            case 772 -> version = StringTable.lookup(5993, 6, 64);
            default -> {}
        }

        header = TextBuilder.concat(header, version);
        CipherSuiteSelector cipher = this.session.encryptCipher.suite;
        header = TextBuilder.newBuilder(header).append(StringTable.lookup(5999, 9, 16))
                .append(cipher.name).append(StringTable.lookup(6008, 18, 25))
                .append(cipher.keySizeBytes * 8).toString();
        String extra;
        // MAC name and length are reported only for non-AEAD ciphers.
        if (!cipher.isAead()) {
            extra = StringTable.lookup(6026, 7, 98);
            header = TextBuilder.newBuilder(header).append(extra).append(cipher.getMacName()).toString();
            extra = StringTable.lookup(6033, 16, 24);
            header = TextBuilder.newBuilder(header).append(extra)
                    .append(ByteUtil.formatHex((long) cipher.getMacLength(), 4)).toString();
        }

        String cipherMode = "";
        // Under 1.3 the mode text names the key exchange group, and otherwise it names the
        // cipher's key algorithm.
        if (this.explicitNonce) {
            cipherMode = TlsUtils.suiteLabel(this.session.keyExchange.namedGroup);
        } else {
            cipherMode = cipher.getKeyAlgorithm();
        }

        extra = StringTable.lookup(6049, 15, 82);
        String keyExchangeInfo = TextBuilder.newBuilder(header).
                append(extra).append(cipherMode).append(StringTable.lookup(6064, 24, 12))
                .append(this.session.describeSuite()).toString();
        header = TextBuilder.newBuilder(header).append(keyExchangeInfo).toString();

        if (this.explicitNonce) {
            extra = StringTable.lookup(6088, 25, 71);
            header = TextBuilder.newBuilder(header).append(extra).toString();
            int alg = this.session.hashAlgorithm;

            // A hash or signature algorithm of 0 means none was chosen, and a fixed label is shown
            // in its place.
            header = TextBuilder.newBuilder(header)
                    .append(alg == 0 ? StringTable.lookup(6113, 4, 117) : TlsUtils.formatAlgorithm(alg)).toString();
            alg = this.session.signatureAlgorithm;
            String signStr = StringTable.lookup(6117, 26, 22);

            header = TextBuilder.newBuilder(header).append(signStr)
                    .append(alg == 0 ? StringTable.lookup(6143, 4, 4) : TlsUtils.formatAlgorithm(alg)).toString();
        }

        this.infoTable.put(StringTable.lookup(6147, 20, 3), version);
        this.infoTable.put(StringTable.lookup(6167, 19, 108), cipher.name);
        this.infoTable.put(StringTable.lookup(6186, 24, 68), cipher.displayName);
        this.infoTable.put(StringTable.lookup(6210, 20, 79), TextBuilder.newBuilder("")
                .append(cipher.keySizeBytes * 8).toString());
        this.infoTable.put(StringTable.lookup(6230, 24, 71), cipherMode);
        this.infoTable.put(StringTable.lookup(6254, 28, 55), TextBuilder.newBuilder("")
                .append(this.session.describeSuite()).toString());
        this.fireStatus(header);
        this.outputBuffer = null;
        // State 10 releases any sendFragments caller waiting on the handshake. The flag and
        // listener are reset for a later handshake.
        this.handshakeState = 10;
        this.session.handshakeComplete = false;
        this.setListener((TlsException) null);
    }

    public boolean hasFlagBits() {
        // True when bit 10 or bit 11 (0x0C00) is set. With the default 0xFFFF this is true.
        return 0 != (this.cipherSuite & 3072);
    }

    public final void fireStatus(String message) {
        // Without a listener, status messages are dropped.
        AuthenticationListener listener = this.certificateRequest;
        if (listener != null) {
            listener.fireSSLStatus(message);
        }
    }

    public final void processServerHello(TlsBuffer buffer) {
        this.fireStatus(StringTable.lookup(2137, 28, 114));

        // In state 10 with verifyPeer off, a new hello is refused with a warning no_renegotiation
        // alert (level 1, alert 100) and not processed.
        if (this.handshakeState == 10 && !this.verifyPeer) {
            this.fireStatus(StringTable.lookup(2165, 61, 42));
            this.sendAlert(1, 100);

        } else {
            // Apart from that case, only states 10 and 2 may accept a hello.
            if (this.handshakeState != 10 && this.handshakeState != 2) {
                this.failHandshake(StringTable.lookup(2226, 11, 44));
                throw null;
            }

            this.fireStatus(this.describeFlags());

            // Reuse the pending state only after a TLS 1.3 retry was sent for it, so the second
            // hello continues the same transcript. In every other case, start from a fresh copy.
            if (!this.explicitNonce || this.pendingState == null || !this.pendingState.handshakeComplete) {
                this.pendingState = this.copyState();
            }

            short tlsVersion = buffer.readShort();
            // Keep the raw offered value before validateVersion possibly replaces it.
            this.pendingState.clientVersion = tlsVersion;
            tlsVersion = this.validateVersion(tlsVersion);
            this.pendingState.version = tlsVersion;
            this.pendingState.randomTime = buffer.readBytes(32);
            byte[] sessionId = buffer.readBytes(buffer.readLength());
            // The suite list length is in bytes, and each suite takes 2 of them.
            int count = buffer.readShort() / 2;
            int[] suites = new int[count];

            for (int i = 0; i < count; i++) {
                suites[i] = buffer.readShort() & '\uffff';
            }

            this.fireStatus(joinInts(suites));
            byte[] compression = buffer.readBytes(buffer.readLength());
            byte comp = -1;

            // Only compression method 0 is accepted. If the offered list lacks it, comp stays -1
            // and a fatal handshake_failure (level 2, alert 40) is sent.
            for (int i = 0; i < compression.length; i++) {
                if (compression[i] == 0) {
                    comp = compression[i];
                    break;
                }
            }

            if (comp != 0) {
                this.sendAlert(2, 40);
                throw new TlsException(278, StringTable.lookup(2267, 39, 67));
            } else {
                Vector extensionTypes = new Vector();
                Vector extensionData = new Vector();
                int extlen = buffer.readShortLength();

                // The consumed byte count must equal the declared extensions length, otherwise
                // this is decode_error (50). A zero length skips the check.
                if (extlen > 0 && readLengthPrefixedPairs(buffer, 2, 2, 2, extensionTypes,
                        extensionData) != extlen) {
                    this.raiseError(50, StringTable.lookup(2306, 19, 13));
                    throw null;
                }

                Vector keyShareGroups = new Vector();
                Vector keyShares = new Vector();
                Vector tls13Groups = new Vector();
                Vector legacyGroups = new Vector();
                Vector signatureAlgorithms = new Vector();

                for (int i = 0; i < extensionTypes.size(); i++) {
                    int type = ((Integer) extensionTypes.get(i)).intValue();
                    byte[] data = (byte[]) extensionData.get(i);
                    TlsBuffer reader;
                    Vector temp;

                    switch (type) {
                        case 10:
                            temp = new Vector();

                            if (readIntVector(new TlsBuffer(data), 2, 2, temp) != data.length) {
                                this.raiseError(50, StringTable.lookup(2325, 28, 2));
                                throw null;
                            }

                            // Sort each offered group into the 1.3 list when it appears in
                            // defaultCurveList, and into the legacy list when it appears in
                            // allowedSuites. A group can land in both, and client order is kept.
                            String[] tls13Names = ByteUtil.splitString(this.defaultCurveList, ",", true, false);
                            String[] legacyNames = ByteUtil.splitString(this.allowedSuites, ",", true, false);
                            for (int a = 0; a < temp.size(); a++) {
                                int group = ((Integer) temp.get(a)).intValue();

                                for (int n = 0; n < tls13Names.length; n++) {
                                    if (TlsUtils.suiteCodeOf(tls13Names[n]) == group) {
                                        tls13Groups.add(Integer.valueOf(group));
                                        break;
                                    }
                                }

                                for (int n = 0; n < legacyNames.length; n++) {
                                    if (TlsUtils.suiteCodeOf(legacyNames[n]) == group) {
                                        legacyGroups.add(Integer.valueOf(group));
                                        break;
                                    }
                                }
                            }
                            break;

                        case 13:
                            if (readIntVector(new TlsBuffer(data), 2, 2, signatureAlgorithms) != data.length) {
                                this.raiseError(50, StringTable.lookup(2408, 19, 33));
                                throw null;
                            }
                            break;

                        case 43:
                            Vector supportedVersionsVector = new Vector();

                            reader = new TlsBuffer(data);
                            readIntVector(reader, 1, 2, supportedVersionsVector);

                            for (int i1 = 0; i1 < supportedVersionsVector.size(); i1++) {
                                tlsVersion = (short) (((Integer) supportedVersionsVector.get(i1)).intValue() & '\uffff');

                                try {
                                    // Skip validation for a 1.3-style version when the downgrade
                                    // sentinel is in use. Any other version must pass
                                    // validateVersion, which throws for an unacceptable one. The
                                    // first offered version that survives wins, and the rest are
                                    // ignored.
                                    if (!TlsSession.isSupportedSuite(tlsVersion) || !this.useDowngradeSentinel()) {
                                        tlsVersion = this.validateVersion(tlsVersion);
                                    }

                                    this.explicitNonce = TlsSession.isSupportedSuite(tlsVersion);
                                    this.pendingState.version = tlsVersion;
                                    break;

                                } catch (Exception e) {
                                    // try the next offered version
                                }
                            }
                            break;

                        case 45:
                            reader = new TlsBuffer(data);

                            // The first length is a count, and that many one-byte entries are read
                            // and discarded. Any short length left after them is a decode error.
                            for (int remaining = reader.readLength(); remaining > 0; remaining--) {
                                reader.readLength();
                            }

                            if (reader.readShortLength() != 0) {
                                this.raiseError(50, StringTable.lookup(2374, 34, 38));
                                throw null;
                            }
                            break;

                        case 51:
                            if (readLengthPrefixedPairs(new TlsBuffer(data), 2, 2, 2, keyShareGroups,
                                    keyShares) != data.length) {
                                this.raiseError(50, StringTable.lookup(2353, 21, 43));
                                throw null;
                            }
                            break;

                        default:
                    }
                }

                String suitesStr = "";

                for (int i2 = 0; i2 < count; i2++) {
                    String suiteName = CipherSuiteSelector.nameOf(suites[i2]);

                    // Suite names with this prefix are excluded from the list handed to the
                    // callback.
                    if (!suiteName.startsWith(StringTable.lookup(2427, 7, 64))) {
                        if (suitesStr.length() > 0) {
                            suitesStr = TextBuilder.concat(suitesStr, ",");
                        }

                        suitesStr = TextBuilder.concat(suitesStr, suiteName);
                    }
                }

                String signatureStr = "";

                for (int i3 = 0; i3 < signatureAlgorithms.size(); i3++) {
                    String algName = TlsUtils.formatAlgorithm((Integer) signatureAlgorithms.get(i3));

                    // An algorithm whose formatted name is just its decimal number has no known
                    // name, so it is left out of the list.
                    if (!algName.equals(TextBuilder.newBuilder("").append((Integer) signatureAlgorithms.get(i3)).toString())) {
                        if (signatureStr.length() > 0) {
                            signatureStr = TextBuilder.concat(signatureStr, ",");
                        }

                        signatureStr = TextBuilder.concat(signatureStr, algName);
                    }
                }

                String pubKeyStr = ByteUtil.encodeHex(this.peerCertificate.algorithm);

                int[] idx = {this.peerCertificate.hashId};
                String[] encodedKey = new String[]{pubKeyStr};
                String[] keyTypeStr = new String[]{this.peerCertificate.keyType};
                String[] keyParamsStr = new String[]{this.peerCertificate.getCurveName()};

                if (this.callback != null) {
                    this.callback.onSelection("", suitesStr, signatureStr, idx, encodedKey, keyTypeStr, keyParamsStr);
                }

                // The callback answers through these one-element arrays. The certificate is
                // replaced only when all three strings come back non-null and at least one value
                // differs, and the pending state then gets the same replacement.
                if (encodedKey[0] != null && keyTypeStr[0] != null && keyParamsStr[0] != null) {
                    if (idx[0] != this.peerCertificate.hashId
                            || !encodedKey[0].equals(pubKeyStr)
                            || !keyTypeStr[0].equals(this.peerCertificate.keyType)
                            || !keyParamsStr[0].equals(this.peerCertificate.getCurveName())) {
                        this.peerCertificate = new CertificateChain(idx[0],
                                encodedKey[0], keyTypeStr[0],
                                keyParamsStr[0]);
                        this.pendingState.certificate = this.peerCertificate;
                        this.fireStatus(StringTable.lookup(2434, 61, 113));
                    }
                }

                int selectedHashSig = 0;

                if (signatureAlgorithms.size() != 0) {
                    Vector supportedSuites = filterSuitesForCredentials(
                            this.peerCertificate,
                            this.defaultSuiteList);

                    // Take the first client-offered algorithm, in client order, that the
                    // credential-filtered list also contains. The same value is stored as both
                    // signature and hash algorithm. If nothing matches, both stay 0, which is
                    // fatal under 1.3.
                    for (int i4 = 0; i4 < signatureAlgorithms.size(); i4++) {
                        int javaCrypto = ((Integer) signatureAlgorithms.get(i4)).intValue();

                        for (int j7 = 0; j7 < supportedSuites.size(); j7++) {
                            int scode = ((Integer) supportedSuites.get(j7)).intValue();

                            if (javaCrypto == scode) {
                                this.pendingState.signatureAlgorithm = javaCrypto;
                                selectedHashSig = javaCrypto;
                                break;
                            }
                        }

                        if (selectedHashSig != 0) {
                            this.pendingState.hashAlgorithm = selectedHashSig;
                            break;
                        }
                    }

                    if (this.debugLogging) {
                        this.logDebug(StringTable.lookup(2495, 35, 68)
                                + TlsUtils.formatAlgorithm(this.pendingState.signatureAlgorithm));
                        this.logDebug(StringTable.lookup(2530, 34, 18)
                                + TlsUtils.formatAlgorithm(this.pendingState.hashAlgorithm));
                    }
                }

                if (this.cipherSuite == 12288 && !this.explicitNonce) {
                    this.sendAlert(2, 40);
                    throw new TlsException(278, StringTable.lookup(2564, 57, 48));
                }

                boolean tls13 = this.explicitNonce;
                if (tls13 && selectedHashSig == 0) {
                    this.raiseError(40, StringTable.lookup(2621, 40, 11));
                    throw null;
                }

                // Groups for selection depend on the version: the 1.3 list when 1.3 is in play,
                // the legacy list otherwise.
                CipherSuiteSelector negotiated = CipherSuiteSelector.select(
                        suites,
                        this.peerCertificate,
                        tls13 ? tls13Groups : legacyGroups,
                        this.hostPattern, this.resumed, this.allowWeakDhParams, tls13, this.getClientVersion());

                if (negotiated == null) {
                    this.sendAlert(2, 40);
                    throw new TlsException(278, StringTable.lookup(2661, 33, 104));
                }

                // The selector may settle below 1.3 even though 1.3 was offered. Then its id
                // becomes the version, and the 1.3 path is abandoned.
                if (this.explicitNonce) {
                    int negotiatedId = negotiated.id;
                    if (negotiatedId != 772) {
                        this.explicitNonce = false;
                        tlsVersion = (short) (negotiatedId & '\uffff');
                        this.pendingState.version = tlsVersion;
                    }
                }

                this.fireStatus(describeVersion((int) tlsVersion));
                this.fireStatus(StringTable.lookup(2694, 23, 5) + negotiated);

                // Mark a downgrade below TLS 1.3 in the last bytes of the random
                if (this.useDowngradeSentinel() && !TlsSession.isSupportedSuite(tlsVersion)
                        && !this.explicitNonce) {
                    byte[] verifyData;
                    if (tlsVersion == 771) {
                        verifyData = TlsUtils.SIG_PAD_TLS12;
                    } else if (tlsVersion == 770) {
                        verifyData = TlsUtils.SIG_PAD_TLS10;
                    } else {
                        verifyData = null;
                    }

                    if (verifyData != null) {
                        // Only 771 (TLS 1.2) and 770 get a marker, which overwrites the tail of
                        // pendingState.verifyData. Other versions leave it unchanged.
                        byte[] random = this.pendingState.verifyData;
                        System.arraycopy(verifyData, 0, random, random.length
                                - verifyData.length, verifyData.length);
                    }
                }

                if (this.explicitNonce) {
                    if (tls13Groups.size() == 0) {
                        this.sendAlert(2, 40);
                        throw new TlsException(278, StringTable.lookup(2717, 26, 111));
                    }

                    int alg = 0;
                    byte[] publicKey = null;

                    // Use the first key share, in client order, whose group is also in
                    // tls13Groups. If none matches, alg stays 0 and publicKey stays null.
                    for (int i5 = 0; i5 < keyShares.size(); i5++) {
                        int group = ((Integer) keyShareGroups.get(i5)).intValue();

                        for (int j = 0; j < tls13Groups.size(); j++) {
                            if (((Integer) tls13Groups.get(j)).intValue() == group) {
                                publicKey = (byte[]) keyShares.get(i5);
                                alg = group;
                                break;
                            }
                        }

                        if (publicKey != null) {
                            break;
                        }
                    }

                    this.fireStatus(StringTable.lookup(2743, 16, 124) + TlsUtils.suiteLabel(alg));

                    if (publicKey == null) {
                        // No usable key share: answer with a retry request naming the first supported group
                        if (tls13Groups.size() > 0) {
                            TlsSession state = this.pendingState;
                            // A retry is sent only once per pending state, and handshakeComplete
                            // marks that it was sent. A second hello that still has no usable
                            // share falls through to the decode error below.
                            if (!state.handshakeComplete) {
                                state.sessionId = sessionId;
                                CipherState encrypt = state.encryptCipher;
                                encrypt.suite = negotiated.createCipher(encrypt.keyMaterial);
                                this.pendingState.encryptCipher.compressionMethod = comp;
                                this.pendingState.finalizeKeys();

                                byte[] verify = this.pendingState.computeHandshakeHash(this.outputBuffer.buffer);

                                this.outputBuffer.reset();
                                // Rebuild the transcript as one synthetic handshake message of
                                // type 254, with a 24-bit length of 0, 0 and the hash length,
                                // followed by the hash itself. The hash length must stay under 256
                                // to fit the single length byte.
                                this.outputBuffer.writeByte(254);
                                this.outputBuffer.writeBytes(new byte[2]);
                                this.outputBuffer.writeByte(verify.length);
                                this.outputBuffer.writeBytes(verify);

                                TlsSession s = this.pendingState;
                                int suiteCode = negotiated.wireCode;
                                int group = ((Integer) tls13Groups.get(0)).intValue();

                                // The retry goes out as handshake type 2 with legacy version 771
                                // and echoes the client's session id.
                                TlsBuffer nb = this.startHandshakeMessage((byte) 2);
                                nb.writeUint16(771);
                                nb.writeBytes(TlsUtils.ZERO_RANDOM);
                                nb.writeByte(s.sessionId.length);
                                nb.writeBytes(s.sessionId);
                                nb.writeUint((long) suiteCode, 2);
                                nb.writeByte(s.encryptCipher.compressionMethod);

                                TlsBuffer response = new TlsBuffer();
                                // Extension block: key_share (51) naming only the group, then
                                // supported_versions (43) carrying the chosen version. Each is
                                // 2+2+2 bytes, so response.position is 12.
                                response.writeUint16(51);
                                response.writeUint16(2);
                                response.writeUint((long) group, 2);
                                response.writeUint16(43);
                                response.writeUint16(2);
                                response.writeShort(s.version);

                                nb.writeUint16(response.position);
                                nb.writeBytes(response.toByteArray());
                                this.sendHandshakeMessage(nb);
                                this.fireStatus(StringTable.lookup(2849, 30, 68));
                                s.handshakeComplete = true;
                                return;
                            }
                        }

                        this.raiseError(50, StringTable.lookup(2759, 32, 76));
                        throw null;
                    }

                    KeyExchange ke;

                    // Hybrid groups use an ECDHE exchange with a freshly generated key pair. Every
                    // other group goes through the other key exchange type.
                    if (isHybridGroup(alg)) {
                        ke = KeyExchange.createEcdhe();
                        EcdheKeyExchange ecdhe = (EcdheKeyExchange) ke;
                        ecdhe.initGroup(alg, true);
                        ecdhe.generateKeyPair();
                    } else {
                        ke = KeyExchange.createRsa();
                        ke.init(false, alg, true);
                    }

                    this.pendingState.keyExchange = ke;
                    this.logBytes(StringTable.lookup(2791, 16, 2), publicKey);
                    this.pendingState.keyExchange.setSecret(publicKey);

                } else if (negotiated.requiresKeyExchange()) {
                    int alg;

                    // The group comes from the certificate's EC key type when the suite uses the
                    // certificate key. Otherwise it is the first legacy group, and an empty legacy
                    // list is a fatal handshake_failure.
                    if (negotiated.usesCertificateKey()) {
                        alg = EcdheKeyExchange.hashFor(
                                ((EcKeyParams) CryptoUtils.toEcKeyParams(this.peerCertificate)).keyType);
                    } else {
                        if (legacyGroups.size() == 0) {
                            this.sendAlert(2, 40);
                            throw new TlsException(278, StringTable.lookup(2807, 26, 50));
                        }

                        alg = ((Integer) legacyGroups.get(0)).intValue();
                    }

                    this.fireStatus(StringTable.lookup(2833, 16, 81) + TlsUtils.suiteLabel(alg));
                    KeyExchange ke = KeyExchange.createEcdhe();
                    ((EcdheKeyExchange) ke).initGroup(alg, false);

                    this.pendingState.keyExchange = ke;
                }

                if (!this.explicitNonce) {
                    // Below 1.3 the session id is a fresh 32-byte value. Under 1.3 the client's
                    // own session id is echoed back.
                    sessionId = CipherFactory.randomBytes(32);
                }

                this.pendingState.sessionId = sessionId;
                // Both directions get their own cipher instance built from the negotiated suite.
                // Keys are finalized only after both are set.
                this.pendingState.encryptCipher.suite = negotiated.createCipher(this.pendingState.encryptCipher.keyMaterial);
                this.pendingState.encryptCipher.compressionMethod = comp;
                this.pendingState.decryptCipher.suite = negotiated.createCipher(this.pendingState.decryptCipher.keyMaterial);
                this.pendingState.decryptCipher.compressionMethod = comp;
                this.pendingState.finalizeKeys();
                this.notifyMessage((HandshakeMessage) null);
            }
        }
    }

    public final void readRemainder(TlsBuffer recordData, int offset) {
        // Keeps the bytes from offset up to position, for example position 50 and offset 20 leave
        // 30 bytes. When no bytes remain, pendingBytes is null rather than an empty array.
        int available = recordData.position - offset;

        if (available == 0) {
            this.pendingBytes = null;
        } else {
            this.pendingBytes = ByteUtil.copyRange(recordData.buffer, offset, available);
        }
    }

}
