package app.tls;
import java.util.Vector;

/**
 * Record and handshake processing for one TLS endpoint.
 */

public class HandshakeProtocol implements TlsEndpoint {
    /** selects the server-authentication path when validating peer certificates */
    public boolean                   active                   = true;

    /** guards outgoing records */
    public Object                    lock                     = new Object();

    /** guards assembly of incoming bytes */
    public Object                    readLock                 = new Object();

    /** bytes kept from earlier input, placed before newly received bytes */
    public byte[]                    pendingBytes             = null;

    /** current and pending session state */
    public TlsSession                session                  = null;
    public TlsSession                pendingState             = null;

    /** current handshake progress state */
    public int                       handshakeState           = 0;

    public TlsBuffer                 inputBuffer              = null;

    public CertificateChain          peerCertificate          = null;

    /** host name checked during peer validation */
    public String                    serverName               = null;

    public int                       cipherSuite2=0;

    public String                    defaultProtocolName      = DEFAULT_PROTOCOL;

    /** whether protocol-level debug events should be emitted */
    public boolean                   debugLogging             = false;

    /** enables record dumps in logPacket */
    public boolean                   allowDsa                 = false;

    public boolean                   allowEcdsa               = false;

    public String                    localName                = "";

    public String                    defaultSuiteList         = DEFAULT_SUITES;

    public String                    keyAlias;

    public Connection                transport;
    public AuthenticationListener    certificateRequest;
    public ClientAuthListener        callback;
    public byte[]                    masterSecret;
    public byte[]                    exportKey;

    /**
     * Reads a session id and a list of extensions; extension 13 carries the
     * algorithm codes from which the first one also allowed locally is selected.
     *
     * @param buffer       incoming data buffer
     * @param recordLength length of the message body
     */
    public final void processHandshake(TlsBuffer buffer, int recordLength) {

        fireStatus(StringTable.lookup(4409,35,112));

        if (handshakeState != 31) {
            failHandshake(StringTable.lookup(4444,18,52));
        }

        byte    idLength = buffer.readByte();

        pendingState.sessionId=buffer.readBytes( idLength);

        recordLength-=1+idLength;

        TlsBuffer   extensions=new TlsBuffer();

        while(recordLength>0) {
            int     len=buffer.readShort();

            extensions.data=buffer.readBytes(len);
            extensions.length=extensions.data.length;

            recordLength-=2;
            recordLength-=len;

            if (recordLength<0) {

                raiseError( 40 , StringTable.lookup(4462,53,124) );
            }

            int     type=extensions.readShort();

            switch(type) {

                case 0x0d : {

                    int totalLen=extensions.readShort();

                    if (totalLen!=extensions.remaining()) {

                        raiseError( 40 , StringTable.lookup(4515,38,41) );

                    }

                    Vector signatureAlgorithmCodes=new Vector();

                    readIntVector(extensions, 2, 2, signatureAlgorithmCodes);

                    Vector selectedSuites=filterSuitesForCredentials( peerCertificate, defaultSuiteList );

                    if (selectedSuites.size()==0) {

                        raiseError( 40 , StringTable.lookup(4553,27,112) + defaultSuiteList);
                    }

                    int h=0;

                    for(int i=0;i<signatureAlgorithmCodes.size();i++) {

                        int    code = ((Integer) signatureAlgorithmCodes.get( i )).intValue();

                        for(int j=0;j<selectedSuites.size();j++) {

                            int index=((Integer)selectedSuites.get(j)).intValue();

                            if (code==index) {

                              h=index;

                              break;
                            }
                        }

                        if (h>0) break;
                    }

                    if (h==0) {

                        raiseError( 109 , StringTable.lookup(4580,29,83) );
                    }

                    if (debugLogging) {

                        String message=StringTable.lookup(4609,34,13)+TlsUtils.suiteName(h);

                        logDebug(message);
                    }

                    pendingState.selectedSuite = h;
                }
                break;

                default: {
                    fireStatus(StringTable.lookup(4643,19,126)+type+StringTable.lookup(4662,39,22));
                }

            }
        }

        handshakeState = 3;
        pendingState.complete=true;

    }

    /**
     * Writes a typed entry with its total length, a length prefix of one or two bytes and the data.
     *
     * @param buf    target buffer
     * @param type   type of the entry
     * @param msg    data to write
     * @param offset size of the length prefix; 1 writes a one-byte prefix, otherwise two bytes
     */
    public final void writeRecord(TlsBuffer buf, int type, byte[] msg, int offset)
    {

        buf.writeUnsigned( type, 2 );

        buf.writeShort( msg.length + offset );

        if (offset==1) {

            buf.writeU8( msg.length );

        } else {

            buf.writeShort( msg.length );
        }

        buf.write( msg );

    }

    /**
     * Generates a debug log of a single record indicating type and arguments
     */

    public void logPacket(TlsBuffer  record,TlsBuffer plaintext, boolean isSend) {

        if (!allowDsa) return;

        byte[]  data=record.toBytes();

        byte[]  text=(plaintext!=null ? plaintext.toBytes() : CryptoUtils.EMPTY_BYTES);

        ByteAccumulator out=new ByteAccumulator();

        ByteAccumulator tmp=new ByteAccumulator();

        byte  type=data[0];

        // unknown types get no label
        String str=null;

        switch(type) {

            case 20: {
                str=StringTable.lookup(9112,42,75);
            }
            break;
            case 21: {
                str=StringTable.lookup(9154,5,108);
            }
            break;
            case 22: {

                byte  handshakeMessageClass=data[5];

                switch(handshakeMessageClass) {
                    case 0: {
                        str=StringTable.lookup(8930,33,11);
                    }
                    break;
                    case 1: {
                        str=StringTable.lookup(8615,32,79);
                    }
                    break;
                    case 2: {
                        str=StringTable.lookup(8647,32,43);
                    }
                    break;
                    case 4: {
                        str=StringTable.lookup(9002,38,81);
                    }
                    break;
                    case 6: {
                        str=StringTable.lookup(8963,39,61);
                    }
                    break;
                    case 8: {
                        str=StringTable.lookup(9040,40,11);
                    }
                    break;
                    case 20: {
                        str=StringTable.lookup(8902,28,123);
                    }
                    break;
                    case 11: {
                        str=StringTable.lookup(8679,31,54);
                    }
                    break;
                    case 12: {
                        str=StringTable.lookup(8710,39,87);
                    }
                    break;
                    case 13: {
                        str=StringTable.lookup(8749,39,88);
                    }
                    break;
                    case 14: {
                        str=StringTable.lookup(8826,37,88);
                    }
                    break;
                    case 15: {
                        str=StringTable.lookup(8788,38,89);
                    }
                    break;
                    case 16: {
                        str=StringTable.lookup(8863,39,0);
                    }
                    break;
                    default: {
                        tmp.append(StringTable.lookup(9080,32,76),new Object[] {Integer.valueOf(handshakeMessageClass)});
                    }
                }
            }
            break;
            case 23: {
                str=StringTable.lookup(9159,43,49);
            }
            break;
            default: {
                tmp.append(StringTable.lookup(9202,29,36),new Object[] {Integer.valueOf(type)});
            }

        }

        if (str!=null) {

            tmp.setLabel(str);
        }

        out.append(StringTable.lookup(9231,24,113),
            new Object[] {(isSend ? StringTable.lookup(9255,8,62) : StringTable.lookup(9263,8,30)),
                tmp.text(),
                (text.length>0 ? text.length : data.length)
            });

        if (plaintext!=null) {

            out.append( text);
            out.appendFormat(StringTable.lookup(9271,34,6), new Object[] {Integer.valueOf(data.length)});
        }

        out.append( data);

        fireStatus(out.text());
    }

    /**
     * Derives the secrets, keys and IVs of the session from the handshake hash.
     */

    public final void deriveKeys(boolean clientFinished ) {

        byte[] seed=createNonce();

        logBytes(StringTable.lookup(1565,23,24),seed);

        byte[] digest=session.hashOf( seed);

        logBytes("h4",digest);

        CipherSuiteSelector suite=(clientFinished ? session.clientCipher : session.serverCipher).suite;

        int keyKind = suite.kind;

        this.masterSecret=CipherSuiteSelector.deriveRecordKey(keyKind, session.secret, TlsUtils.SEED_A, digest, TlsUtils.SEED_B );

        logBytes(StringTable.lookup(1588,33,117),masterSecret);

        exportKey=CipherSuiteSelector.deriveRecordKey(suite.kind, session.secret, TlsUtils.SEED_C, digest, TlsUtils.SEED_B );

        logBytes(StringTable.lookup(1621,33,10),exportKey);

        session.clientKey=CipherSuiteSelector.deriveRecordKey(suite.kind,session.secret, TlsUtils.SEED_D, digest, TlsUtils.SEED_B );

        logBytes(StringTable.lookup(1654,26,40),session.clientKey);

        session.serverKey=CipherSuiteSelector.expandLabel(suite.kind, masterSecret, ByteUtil.fromString(StringTable.lookup(1680,3,90)), CryptoUtils.EMPTY_BYTES, suite.keyLength, TlsUtils.SEED_B );

        logBytes(StringTable.lookup(1683,30,34),session.serverKey);

        session.clientIv=CipherSuiteSelector.expandLabel(suite.kind, masterSecret,ByteUtil.fromString("iv"),CryptoUtils.EMPTY_BYTES,suite.ivSuffix(), TlsUtils.SEED_B);

        logBytes(StringTable.lookup(1713,29,36),session.clientIv);

        session.serverIv=CipherSuiteSelector.expandLabel(suite.kind, exportKey,ByteUtil.fromString(StringTable.lookup(1742,3,123)),CryptoUtils.EMPTY_BYTES,suite.keyLength, TlsUtils.SEED_B);

        logBytes(StringTable.lookup(1745,30,64),session.serverIv);

        session.serverNonce=CipherSuiteSelector.expandLabel(suite.kind, exportKey,ByteUtil.fromString("iv"),CryptoUtils.EMPTY_BYTES,suite.ivSuffix(), TlsUtils.SEED_B);

        logBytes(StringTable.lookup(1775,29,38),session.serverNonce);

    }

    /**
     * Clear the provided bytes from memory
     *
     * @param  bytes bytes to zero
     */
    public final void clearBytes(byte[] bytes) {
        for(int i=0;i<bytes.length;i++) {
            bytes[i]=0;
        }
    }

    /**
     * Appends new input to any pending bytes and processes the result.
     *
     * @param buffer input data
     * @param offset starting byte offset within buffer
     * @param length number of bytes to read
     */
    public void receiveBytes(byte[] buffer, int offset, int length) {
        if (length == 0) return;

        int readLen;
        TlsBuffer data;
        synchronized (readLock) {
            readLen = (pendingBytes != null) ? pendingBytes.length : 0;
            data = new TlsBuffer(readLen + length);
            if (readLen > 0) {
                data.write(pendingBytes);
            }

            data.write(buffer, offset, length);
        }

        Exception error = null;
        try {
            handleRecords(data);
        } catch (final Exception e) {
            error = e;
        }

        if (error != null) {
            handleException(error);

            switch(error) {
                case TlsException tls:
                    throw tls;
                default:
                    throw new TlsException(error);
            }
        }

        if (handshakeState == 20 && transport != null) {
            ((CipherStream) transport).setEnabled(true);
        }
    }

    public void receiveRecord(final byte[] data, final int offset, final int length, final int contentType) {
        synchronized (lock) {
            if (handshakeState == 20 && transport!=null) {
                ((CipherStream) transport).writeRaw(data, offset, length, contentType, length);
                return;
            }

            // wait until the handshake reaches state 10 or 20
            while (( handshakeState == 10 || handshakeState== 20 ) ? false : true ) {
                if (certificateRequest != null) {
                    ((CipherStream) transport).pump.advance();
                }
            }

            try {
                sendFragments(data, offset, length, contentType);
            } catch (final Exception e) {
                handleException(e);

                if (e instanceof TlsException) throw ((TlsException) e);
                else throw new TlsException(e);
            }
        }
    }


    /**
     * Verifies a signature read from the buffer over the given data.
     */
    public final void verifySignature(byte[] encodedNonces, TlsBuffer  extensions, String alg, boolean skx )
    {

        byte[] sums = TlsUtils.buildBlock(this.pendingState.clientRandom, this.pendingState.serverRandom, encodedNonces);

        byte[] digest=createHash( alg ).feed( sums );

        byte[] signature=extensions.readBytes( extensions.readShort());

        if (!this.pendingState.applyCipher( pendingState.macEngine, digest, signature, alg, skx )) {

            this.sendAlert(1, 40);

            throw new TlsException( 276, StringTable.lookup(7912,39,98));
        }
    }
    /**
     * Evaluates whether the server certificate is trusted or not.
     */
    public final boolean authenticatePeer( CertificateChain chain, Vector certificates )
    {
        String[] reason=new String[1];

        String[]  result=new String[1];

        boolean isValid;

        Vector base64Items=new Vector();

        String pem="";

        for(int i=0;i<certificates.size();i++) {

            if (pem.length()>0) {

                pem=TextBuilder.join(pem,"\r\n");
            }

            byte[] der=((byte[])certificates.get(i));

            String base64=ByteUtil.asString(ByteUtil.convert( der, StringTable.lookup(7741,11,91)));

            base64Items.add(base64);

            pem=pem+(String)base64Items.get(i);
        }

        int rc;

        String  host="";

        String protocol="";

        String suites=localName;

        String pass=keyAlias;

        int suite=cipherSuite2;

        boolean serverMode=active;

        if ((suite & 0x80000000) == 0 && serverMode) {

            host = serverName;
        }

        if (serverMode && pendingState.isClient()) {

            protocol = defaultProtocolName;
        }

        rc=CertificateValidator.validate( chain, base64Items, suites, pass, suite, host, protocol , reason, result, allowEcdsa);

        if (allowEcdsa && rc==0) {

            fireStatus( StringTable.lookup(7752,13,106) );
        }

        if (!ByteUtil.isEmpty( reason[0] )) {

            reportError( 280, reason[0] );
        }

        if (rc== 280) {

            this.fireStatus(result[0]);

            throw new TlsException( 280, result[0]);
        }

        String auth=(serverMode ? StringTable.lookup(7765,6,91) : StringTable.lookup(7771,6,79));

        String  authError;

        if (rc!=0) {

            authError=StringTable.lookup(7777,16,14)+auth+StringTable.lookup(7793,14,13)+ByteUtil.formatInt(rc, 4, true )+" "+result[0];

            fireStatus(authError);

            reportError(280,authError);
        }

        byte[]  buffer=ByteUtil.fromString(pem);

        boolean[] appValid;

        String problem="";

        if (serverMode) {

            problem=result[0];

            if (certificateRequest!=null) {

                appValid=new boolean[] { rc==0 };

                if (rc != 0) {

                    problem=TextBuilder.of("[").append(Integer.toHexString(rc)).append("] ").append(problem).toString();
                }

                certificateRequest.fireSSLServerAuthentication( buffer, chain.host(), chain.port(), problem, appValid );

                isValid=appValid[0];
            }
            else {

                isValid=(rc==0);
            }

        }
        else {

            problem=result[0];

            if (callback!=null) {

                appValid=new boolean[] { rc==0 };

                if (rc != 0) {

                    problem=TextBuilder.of("[").append(ByteUtil.hexOf(rc)).append("] ").append(problem).toString();
                }

                callback.onServerAuth("", buffer, chain.host(), chain.port(), problem, appValid );

                isValid=appValid[0];

            }
            else {

                isValid=(rc==0);
            }

        }

        if (!isValid) {

            this.sendAlert( 2, 46);

            this.fireStatus(auth  + StringTable.lookup(7807,54,42));

            throw new TlsException( 280, TextBuilder.of(auth).append(StringTable.lookup(7861,51,21)).toString());
        }

        return isValid;
    }

    /**
     *
     * Computes the protection bytes of a record with the given cipher state.
     *
     */
    public final byte[] encryptRecord(RecordCipher cipherState, byte[] record, int offset, int length, long recordNumber, byte type )
    {

        if (this.session.isDatagram()) {

            TlsBuffer dtlsHeader=new TlsBuffer(13+length);

            dtlsHeader.writeUnsigned( recordNumber, 8);
            dtlsHeader.writeByte( type );
            dtlsHeader.writeByte( this.session.epoch );
            dtlsHeader.writeUnsigned( length, 2 );
            dtlsHeader.write( record, offset, length );

            return cipherState.suite.encrypt( dtlsHeader.toBytes());
        }

        CipherSuiteSelector ciphers=cipherState.suite;

        byte[]  iv=ciphers.nonce();
        byte[]  pad=(ciphers.kind == 1 ? CipherSuiteSelector.PAD_A : CipherSuiteSelector.PAD_B);

        TlsBuffer  nonce=new TlsBuffer(iv.length+8+1+2+length+pad.length);

        nonce.write( iv );
        nonce.write( pad);
        nonce.writeUnsigned( recordNumber, 8);
        nonce.writeByte( type );
        nonce.writeUnsigned( length, 2 );
        nonce.write( record, offset, length);

        String algorithm=ciphers.macAlgorithm();

        byte[] tag=computeMacBytes( algorithm, nonce.toBytes());

        // second pass over the first result, the alternate pad and the inner tag
        return computeMacBytes( algorithm, TlsUtils.buildBlock( iv, (ciphers.kind==1 ? CipherSuiteSelector.KEY_A : CipherSuiteSelector.KEY_B), tag));
    }

    public final byte[] computeVerifyData(final TlsSession state, final byte[] label, final boolean isTlsServer) {
        final byte[] secret = state.secret;
        final byte[] seed = createNonce();

        logBytes(StringTable.lookup(7434,12,15), secret);
        logBytes(StringTable.lookup(7446,19,120), seed);

        final byte[] out;

        if (state.usesAead()) {
            out = computeMd5ShaHash(label, secret, seed);
        } else if (state.usesCbc()) {
            final byte[] hashed = state.hashOf(seed);
            logBytes(StringTable.lookup(7465,4,36), hashed);
            final CipherSuiteSelector suite=(isTlsServer ? state.clientCipher : state.serverCipher).suite;
            logBytes(StringTable.lookup(7469,20,73), suite.macName);
            out = suite.macEngine.compute(hashed);
        } else {
            final byte[] hashed = state.hashOf(seed);
            final CipherSuiteSelector suite=(state.clientCipher.suite!=null ? state.clientCipher : state.serverCipher).suite;
            out = session.computePrf(secret, label, hashed, suite.verifyDataLength);
        }

        return out;
    }

    /**
     * Hashes the secret followed by the data with the given digest.
     */
    public final byte[] hmacDigest(Digest digest, byte[] secret, byte[] data )
    {
        digest.reset();

        int length=secret.length;

        digest.update( secret, 0, length );

        System.arraycopy(secret,0, secret,0, length);

        digest.feed( data, 0, data.length );

        return CipherFactory.finish( digest );
    }
    /**
     * Hashes the secret, the data and the extensions, in this order, with the given digest.
     */
    public final byte[] hmacDigestWithSalt(Digest digest, byte[] secret, byte[] data, byte[] extensions )
    {
        digest.reset();

        int length=secret.length;

        digest.update( secret, 0, length );

        System.arraycopy(secret,0, secret,0, length);

        length=data.length;

        digest.update( data, 0, length );

        System.arraycopy(data,0, data,0, length);

        digest.feed( extensions, 0, extensions.length );

        return CipherFactory.finish( digest );
    }

}
