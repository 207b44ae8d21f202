/*
 * Verifies a signature over input taken from a caller stream, a file path or an in-memory byte
 * buffer, using a key drawn from one of three key queues or from a certificate chain. Options
 * arrive one at a time through handleArgument, which either answers a query with the current value
 * as text or stores a new value into the matching buffer, flag or coder setting. execute is the
 * main path: it loads the key through prepareCertificate, opens the streams, and feeds the input
 * to a provider encoder, a whole-message verify, or a digest whose result lands in outputData,
 * then checks it against the signature held in inputData. openStreams and closeStreams share the
 * inputOwned and outputOwned flags, and execute pairs each openStreams with closeStreams in a
 * finally block.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Parses coder options and runs the configured {@link CoderHandle} over a stream, file or buffer.
 */
public class ArchiveCoder extends ConfigHandler {

    /**
     * Appended to header by the constructor.
     */
    public static final String DEFAULT_HEADER;
    /**
     * Returned by the algorithm query in handleArgument; the numeric suffix matches the coder's
     * algorithm number, except that ALGORITHM_NAME_3 also serves 5 and ALGORITHM_NAME_4 also
     * serves 6.
     */
    public static final String ALGORITHM_NAME_0;
    public static final String ALGORITHM_NAME_1;
    public static final String ALGORITHM_NAME_2;
    public static final String ALGORITHM_NAME_10;
    public static final String ALGORITHM_NAME_9;
    public static final String ALGORITHM_NAME_8;
    public static final String ALGORITHM_NAME_7;
    public static final String ALGORITHM_NAME_3;
    public static final String ALGORITHM_NAME_4;

    static {
        // Each constant is fetched by start offset and length, and the ranges run back to back
        // (0+4=4, 4+4=8, 8+9=17, and so on up to 103+8=111), continuing into the constructor at
        // 111 and handleArgument at 116; the calls whose results are not assigned still occupy
        // their ranges.
        ConstantStrings.get(0, 4, 76);
        DEFAULT_HEADER = ConstantStrings.get(4, 4, 99);
        ALGORITHM_NAME_0 = ConstantStrings.get(8, 9, 50);
        ALGORITHM_NAME_1 = ConstantStrings.get(17, 9, 92);
        ALGORITHM_NAME_2 = ConstantStrings.get(26, 9, 58);
        ALGORITHM_NAME_10 = ConstantStrings.get(35, 9, 68);
        ALGORITHM_NAME_9 = ConstantStrings.get(44, 9, 2);
        ALGORITHM_NAME_8 = ConstantStrings.get(53, 9, 110);
        ALGORITHM_NAME_7 = ConstantStrings.get(62, 9, 78);
        ConstantStrings.get(71, 7, 69);
        ConstantStrings.get(78, 5, 57);
        ConstantStrings.get(83, 6, 45);
        ConstantStrings.get(89, 4, 100);
        ALGORITHM_NAME_3 = ConstantStrings.get(93, 10, 72);
        ALGORITHM_NAME_4 = ConstantStrings.get(103, 8, 63);
    }

    /**
     * localQueue is read by prepareLocal, clientQueue by the server side of prepareCertificate and
     * serverQueue by its client side; loadKey fills all three from the coder's exported key.
     */
    public ByteQueue localQueue = new ByteQueue();
    public ByteQueue clientQueue = new ByteQueue();
    public ByteQueue serverQueue = new ByteQueue();

    /**
     * inputData holds the signature, as raw bytes or as base64 text when base64Mode is set;
     * outputData receives the digest computed by execute, or holds a caller-supplied hash when no
     * input source is given.
     */
    public ByteAccumulator inputData = new ByteAccumulator();
    public ByteAccumulator outputData = new ByteAccumulator();
    public ByteAccumulator scratch = new ByteAccumulator();
    public ByteAccumulator spare = new ByteAccumulator();
    public ByteAccumulator header = new ByteAccumulator();
    /**
     * Receives the bytes of an owned ByteArrayOutputStream when closeStreams runs, which is the
     * only way to reach output written to memory.
     */
    public ByteAccumulator captured = new ByteAccumulator();
    /**
     * When non-empty and no outputStream is set, openStreams writes to a file at this path.
     */
    public ByteAccumulator outputPath = new ByteAccumulator();

    public ProgressListener2 progressListener = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * Set by openStreams; closeStreams closes and drops the output stream only when this is true.
     */
    public boolean outputOwned = false;
    /**
     * Input sources are chosen in the order inputStream, then inputPath if non-empty, then
     * inputBytes.
     */
    public ByteAccumulator inputPath = new ByteAccumulator();
    public ByteAccumulator inputBytes = new ByteAccumulator();
    /**
     * Each chain is used only when its matching queue (localQueue for localCert, clientQueue for
     * remoteCert) is empty.
     */
    public CertificateChain localCert = null;
    public CertificateChain remoteCert = null;
    public boolean inputOwned = false;
    public ByteAccumulator hashBuffer = new ByteAccumulator();
    public ByteAccumulator keyBuffer = new ByteAccumulator();
    public ByteAccumulator subjectBuffer = new ByteAccumulator();
    public ByteAccumulator issuerBuffer = new ByteAccumulator();
    public ByteAccumulator nameBuffer = new ByteAccumulator();
    public ByteAccumulator keyText = new ByteAccumulator();
    public ByteAccumulator commentBuffer = new ByteAccumulator();
    public ByteAccumulator passwordBuffer = new ByteAccumulator();
    public ByteAccumulator saltBuffer = new ByteAccumulator();
    public ByteAccumulator ivBuffer = new ByteAccumulator();
    public ByteAccumulator trailerBuffer = new ByteAccumulator();
    public ByteAccumulator extraBuffer = new ByteAccumulator();
    public ByteAccumulator signatureBuffer = new ByteAccumulator();
    public ByteAccumulator resultBuffer = new ByteAccumulator();
    /**
     * modeValue, bufferSize, level and strict are set and reported through handleArgument.
     */
    public int modeValue;
    public int bufferSize;
    public int level;
    public boolean autoCloseInput;
    public boolean autoCloseOutput;
    public boolean strict;
    public CoderHandle coder;
    public int phase;
    /**
     * Selects the digest name in execute's switch when the coder's algorithm is not a prehashed 3
     * or 4; the constructor sets 2 and values outside 0..9 give an empty name.
     */
    public int algorithmId;
    /**
     * totalLength is the expected input size (-1 when unknown) and processed the bytes read so
     * far; both are reset by openStreams and drive onProgress.
     */
    public long totalLength;
    public long processed;
    /**
     * When true, the signature in inputData and the digest in outputData are handled as base64
     * text rather than raw bytes.
     */
    public boolean base64Mode;
    /**
     * When false, openStreams refuses to write to an output path that already exists.
     */
    public boolean overwrite;

    /**
     * Any exception from the conversion, including a failed cast to CertificateInfo, is replaced
     * by a TlsException with code 121, so the caller never sees the original cause type.
     */
    public static CertificateInfo toCertificateInfo(CertificateChain chain) {
        try {
            return (CertificateInfo) CryptoUtils.toEcKeyParams(chain);
        } catch (Exception e) {
            throw new TlsException(121,
                ConstantStrings.get(575, 61, 96));
        }
    }

    /**
     * The callback is kept only when it is a ProgressListener2; any other object, or null, leaves
     * progressListener null and progress and error reports are dropped.
     */
    public ArchiveCoder(Object progressCallback, Object lock) {
        super(lock);
        if (progressCallback instanceof ProgressListener2) {
            this.progressListener = (ProgressListener2) progressCallback;
        }
        keyBuffer.clear();
        hashBuffer.clear();
        subjectBuffer.clear();
        nameBuffer.clear();
        issuerBuffer.clear();
        commentBuffer.clear();
        passwordBuffer.clear();
        saltBuffer.clear();
        ivBuffer.clear();
        trailerBuffer.clear();
        extraBuffer.clear();
        modeValue = 0;
        bufferSize = 256;
        level = 0;
        autoCloseInput = true;
        autoCloseOutput = true;
        strict = false;
        // A fresh CoderHandle is built here, so any key state from a previous coder never carries
        // over.
        coder = new CoderHandle(HeaderUtil.createCoder(ConstantStrings.get(111, 5, 62)));
        // setDirection(false) passes true to setFlag and false to coder.setEncrypt.
        setDirection(false);
        coder.reset();
        localQueue.reset();
        clientQueue.reset();
        serverQueue.reset();
        outputData.clear();
        inputData.clear();
        scratch.clear();
        inputBytes.clear();
        inputPath.clear();
        outputPath.clear();
        spare.clear();
        coder.setStrict(false);
        // At this point inputOwned and outputOwned are still false, so this call closes nothing.
        closeStreams();
        header.addText(DEFAULT_HEADER);
        // With algorithmId 2, an unconfigured run uses the case 2 digest name in execute.
        phase = 1;
        algorithmId = 2;
        totalLength = 0;
        processed = 0;
        base64Mode = false;
        overwrite = false;
    }

    /**
     * Loads the local key into the coder; throws code 102 when there is neither a localCert nor a
     * queued local key.
     */
    public final void prepareLocal() {
        boolean hasLocalCert = (localCert != null);
        if (!hasLocalCert && localQueue.isEmpty()) {
            throw new TlsException(102, ConstantStrings.get(636, 17, 24));
        }
        CertificateInfo info = new CertificateInfo();
        int certType;
        // The explicit chain wins only when the queue is empty. Otherwise the queue entry is
        // used, even if localCert is set.
        if (hasLocalCert && localQueue.isEmpty()) {
            info = ArchiveCoder.toCertificateInfo(localCert);
            certType = info.curveId;
        } else {
            info.setEntry(localQueue.entry, true);
            certType = localQueue.keyType();
        }
        // The algorithm is set from the chosen source before load, so the coder's algorithm always
        // matches the key it receives.
        setAlgorithm(certType);
        try {
            // A CryptoException from load is wrapped in a TlsException; other exceptions pass
            // through unchanged.
            coder.load(info);
        } catch (CryptoException e) {
            throw new TlsException(e);
        }
    }

    /**
     * Loads the peer's key into the coder: a client always uses serverQueue and never remoteCert,
     * while a server uses clientQueue or falls back to remoteCert.
     */
    public final void prepareCertificate(boolean isClient) {
        boolean hasRemoteCert = (remoteCert != null);
        // A client may not prepare while the server queue is empty.
        if (isClient && serverQueue.isEmpty()) {
            throw new TlsException(102, ConstantStrings.get(653, 26, 61));
        }
        // The server side needs remoteCert whenever the client queue is empty. When the queue
        // holds a key, that entry is read directly.
        if (!isClient && !hasRemoteCert && clientQueue.isEmpty()) {
            throw new TlsException(102, ConstantStrings.get(679, 23, 45));
        }
        CertificateInfo info = new CertificateInfo();
        int certType;
        if (isClient) {
            info.setEntry(serverQueue.entry, false);
            certType = serverQueue.keyType();
        } else if (hasRemoteCert && clientQueue.isEmpty()) {
            info = ArchiveCoder.toCertificateInfo(remoteCert);
            certType = info.curveId;
        } else {
            info.setEntry(clientQueue.entry, false);
            certType = clientQueue.keyType();
        }
        // As in prepareLocal, the algorithm follows the loaded key's type, e.g. a queued key of
        // type 4 makes getAlgorithm return 4 for the checks in execute.
        setAlgorithm(certType);
        try {
            coder.load(info);
        } catch (CryptoException e) {
            throw new TlsException(e);
        }
    }

    /**
     * Resolves input and output streams and records which ones this object owns; a caller-supplied
     * stream is closed later only if the matching autoClose flag is set.
     */
    public final void openStreams() {
        processed = 0;
        totalLength = 0;
        // The existence check applies only when this method would create the output file itself
        // and overwrite is off.
        if (outputStream == null && outputPath.size() > 0 && !overwrite) {
            if (HeaderUtil.fileExists(outputPath.asString())) {
                throw new TlsException(111, ConstantStrings.get(832, 49, 64));
            }
        }
        boolean usingFileInput = false;
        outputOwned = false;
        inputOwned = false;
        if (inputStream == null) {
            inputOwned = true;
            if (inputPath.size() > 0) {
                try {
                    inputStream = new FileInputStream(inputPath.asString());
                    usingFileInput = true;
                } catch (FileNotFoundException ex) {
                    throw new TlsException(305, TextBuilder.describeWith(ex, new StringBuilder()
                        .append(ConstantStrings.get(881, 31, 23))));
                }
            } else {
                // An empty inputBytes still gives a valid zero-length stream, so execute's read
                // loop ends at once.
                inputStream = new ByteArrayInputStream(inputBytes.toBytes());
            }
        } else {
            inputOwned = autoCloseInput;
        }
        try {
            // For a file, the length comes from the path; otherwise available() is used, which may
            // understate the size for non-file streams. Any exception sets -1, which onProgress
            // treats as unknown and reports a percent of -1.
            totalLength = usingFileInput ? HeaderUtil.fileLength(inputPath.asString())
                : inputStream.available();
        } catch (Exception ignored) {
            totalLength = -1;
        }
        if (outputStream == null) {
            outputOwned = true;
            if (outputPath.size() > 0) {
                try {
                    outputStream = new FileOutputStream(outputPath.asString());
                } catch (FileNotFoundException ex) {
                    // The input stream may already be open at this point, so it is closed before
                    // the error is thrown.
                    closeStreams();
                    throw new TlsException(306, TextBuilder.describeWith(ex, new StringBuilder()
                        .append(ConstantStrings.get(912, 31, 54))));
                }
            } else {
                // Output with no path goes to memory; closeStreams copies it into captured.
                outputStream = new ByteArrayOutputStream();
            }
        } else {
            outputOwned = autoCloseOutput;
        }
    }

    /**
     * Releases only the streams marked as owned, nulling each one so a later openStreams builds
     * new ones.
     */
    public final void closeStreams() {
        try {
            if (inputOwned && inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputOwned && outputStream != null) {
                // The in-memory bytes are copied before close, because dropping the stream
                // reference afterwards would lose them.
                if (outputStream instanceof ByteArrayOutputStream) {
                    captured.addBytes(((ByteArrayOutputStream) outputStream).toByteArray());
                }
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            // An IOException from either close becomes code 304; if closing the input throws, the
            // output branch is not reached.
            throw new TlsException(304, ConstantStrings.get(943, 19, 78));
        }
    }

    /**
     * The flag passed to setFlag is the inverse of encrypt, while the coder receives encrypt as
     * given.
     */
    public void setDirection(boolean encrypt) {
        setFlag(!encrypt);
        coder.setEncrypt(encrypt);
    }

    public int getAlgorithm() {
        return coder.getAlgorithm();
    }

    public void setAlgorithm(int newAlgorithm) {
        coder.setAlgorithm(newAlgorithm);
    }

    public boolean isPrehash() {
        return coder.isPrehash();
    }

    /**
     * Appends the line, then tests the first two characters of the whole target; if both are
     * base64 characters, the target is cleared and the line is decoded into it. Because the test
     * looks at the target and not the line, content already in the target decides the branch and
     * is wiped by the clear. With an empty target, a value starting "QU" is decoded and one
     * starting with a non-base64 character is kept as text.
     */
    public final void parseLine(String line, ByteAccumulator target) {
        target.addText(line);
        if (target.size() >= 2 && HeaderUtil.isBase64Char(target.charAt(0)) && HeaderUtil.isBase64Char(target.charAt(1))) {
            target.clear();
            HeaderUtil.decodeInto(line, target);
        }
    }

    /**
     * Installs the value as the key only when its first two characters are base64 characters,
     * resetting the coder first. In every case the coder's key is then exported and written into
     * the queues.
     */
    public void loadKey(String value) {
        ByteAccumulator keyAccumulator = TextBuilder.toAccumulator(value);
        if (keyAccumulator.size() >= 2 && HeaderUtil.isBase64Char(keyAccumulator.charAt(0))
                && HeaderUtil.isBase64Char(keyAccumulator.charAt(1))) {
            keyAccumulator.clear();
            HeaderUtil.decodeInto(value, keyAccumulator);
            coder.reset();
            CoderHandle handle = coder;
            byte[] keyBytes = keyAccumulator.toBytes();
            handle.prepare();
            ((NativeCoder) handle.impl).setKey(keyBytes);
        }
        try {
            if (false) {
                throw (CryptoException) null;
            }
            CertificateInfo exported = coder.export(true);
            byte[] certData = exported.encoded;
            boolean hasCertificate = (certData != null && certData.length > 0);
            // localQueue is updated only when the export carries non-empty encoded data, while
            // clientQueue and serverQueue are overwritten every time.
            if (hasCertificate) {
                localQueue.entry.fill(exported, true);
            }
            clientQueue.entry.fill(exported, false);
            serverQueue.entry.fill(exported, false);
        } catch (CryptoException e) {
            throw new TlsException(e);
        }
    }

    /**
     * Returns the coder's payload as base64 text, using keyText as the working buffer; throws code
     * 702 when the payload is empty.
     */
    public String readValue(boolean useByteOutput, boolean useKeyInput) {
        ByteAccumulator target = keyText;
        CoderHandle handle = coder;
        handle.prepare();
        NativeCoder coderImpl = (NativeCoder) handle.impl;
        if (!coderImpl.payload.hasData()) {
            throw new TlsException(702, AlgorithmNames2.get(908, 16, 47));
        }
        target.clear();
        target.addBytes(coderImpl.payload.bytes);
        // keyText is replaced by the base64 encoding of its own bytes.
        HeaderUtil.encodeInto(keyText.toBytes(), keyText.size(), keyText);
        return keyText.asString();
    }

    /**
     * Errors are forwarded only when a ProgressListener2 was supplied to the constructor.
     */
    @Override
    public void onError(int code, String message) {
        ProgressListener2 listener = progressListener;
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    public void onProgress(long chunkSize) {
        // Zero and the -1 returned at end of stream are ignored, so the read loop in execute can
        // report every read result.
        if (chunkSize <= 0) return;
        processed += chunkSize;
        long total = totalLength;
        int progressPercent = -1;
        if (total > 0) {
            // Example: totalLength 1000 and processed 250 give 25. The cap at 100 covers a
            // totalLength from available() that is smaller than the bytes actually read.
            progressPercent = (int) ((processed * 100) / total);
            if (progressPercent > 100) {
                progressPercent = 100;
            }
        }
        ProgressListener2 listener = progressListener;
        if (listener != null) {
            listener.onProgress(processed, progressPercent);
        }
    }

    /**
     * Returns the verification result: the provider path when ConfigHandler.useProvider is set,
     * otherwise a whole-message verify for non-prehashed algorithms 3 and 4, or a digest of the
     * input checked against the signature in inputData.
     */
    public boolean execute() {
        if (ConfigHandler.useProvider) {
            EncodeCoder encoder = (EncodeCoder) coder.impl;
            String algorithm = HeaderUtil.describeAlgorithm(algorithmId);
            // Input is read in 256 KiB chunks (262144 bytes); this path does not call onProgress.
            byte[] buffer = new byte[256 * 1024];
            prepareCertificate(false);
            // A signature in inputData and some input source are both required before any stream
            // is opened.
            if (inputData.size() <= 0) {
                throw new TlsException(124, ConstantStrings.get(744, 28, 12));
            }
            if (inputPath.size() <= 0 && inputBytes.size() <= 0 && inputStream == null) {
                throw new TlsException(113, ConstantStrings.get(803, 29, 69));
            }
            openStreams();
            try {
                encoder.open(algorithm, false, false, -1);
                int bytesRead;
                do {
                    bytesRead = inputStream.read(buffer);
                    if (bytesRead > 0) {
                        encoder.write(buffer, 0, bytesRead);
                    }
                } while (bytesRead > 0);
                // In base64Mode the signature text is handed over as the bytes of the string, not
                // decoded.
                return base64Mode
                    ? encoder.finish(ByteUtil.toBytes(inputData.asString()))
                    : encoder.finish(inputData.toBytes());
            } catch (CryptoException e) {
                throw new TlsException(e);
            } catch (IOException ex) {
                throw new TlsException(104, ConstantStrings.get(772, 31, 113)
                    + TlsException.describe(ex));
            } finally {
                closeStreams();
            }
        }
        // Non-provider path; the peer key must be loaded first so that getAlgorithm and isPrehash
        // reflect it.
        prepareCertificate(false);
        int algId = getAlgorithm();
        // Algorithms 3 and 4 without prehash read the entire input into memory. It goes
        // to verify together with the signature in inputData instead of being streamed.
        boolean wholeMessage = (algId == 3 || algId == 4) && !isPrehash();
        if (wholeMessage) {
            ByteAccumulator message = new ByteAccumulator();
            ByteAccumulator signature = new ByteAccumulator();
            prepareCertificate(false);
            if (inputData.size() <= 0) {
                throw new TlsException(124, ConstantStrings.get(1025, 32, 68));
            }
            // The signature is decoded from base64 or copied raw; the message itself is read in
            // full by readAll.
            if (base64Mode) {
                HeaderUtil.decodeInto(inputData.asString(), signature);
            } else {
                signature.addRange(inputData.toBytes(), inputData.size());
            }
            try {
                openStreams();
                HeaderUtil.readAll(inputStream, message);
                CoderHandle handle = coder;
                byte[] messageBytes = message.toBytes();
                byte[] signatureBytes = signature.toBytes();
                handle.prepare();
                return ((NativeCoder) handle.impl).verify(messageBytes, signatureBytes);
            } catch (CryptoException e) {
                throw new TlsException(e);
            } finally {
                closeStreams();
            }
        }
        // With no input source, outputData must already hold the hash to verify, otherwise code
        // 113 is thrown; the digest step is skipped.
        if (inputPath.size() <= 0 && inputBytes.size() <= 0 && inputStream == null) {
            if (outputData.size() <= 0) {
                throw new TlsException(113, ConstantStrings.get(702, 42, 107));
            }
        } else {
            // The digest is written into outputData itself, so the final verify below reads it
            // from there.
            ByteAccumulator streamOutput = outputData;
            int currentAlgorithm = getAlgorithm();
            String digestName;
            // A prehashed 3 or 4 overrides algorithmId with a fixed digest name. An algorithmId
            // outside 0..9 gives an empty name.
            if (currentAlgorithm == 3 && isPrehash()) {
                digestName = ConstantStrings.get(1130, 6, 90);
            } else if (currentAlgorithm == 4 && isPrehash()) {
                digestName = ConstantStrings.get(1136, 8, 52);
            } else {
                switch (algorithmId) {
                    case 0:
                        digestName = ConstantStrings.get(1144, 4, 123);
                        break;
                    case 1:
                        digestName = ConstantStrings.get(1148, 6, 10);
                        break;
                    case 2:
                        digestName = ConstantStrings.get(1154, 6, 72);
                        break;
                    case 3:
                        digestName = ConstantStrings.get(1160, 6, 108);
                        break;
                    case 4:
                        digestName = ConstantStrings.get(1166, 6, 68);
                        break;
                    case 5:
                        digestName = ConstantStrings.get(1172, 3, 95);
                        break;
                    case 6:
                        digestName = ConstantStrings.get(1175, 3, 124);
                        break;
                    case 7:
                        digestName = ConstantStrings.get(1178, 3, 28);
                        break;
                    case 8:
                        digestName = ConstantStrings.get(1181, 7, 88);
                        break;
                    case 9:
                        digestName = ConstantStrings.get(1188, 9, 48);
                        break;
                    default:
                        digestName = "";
                        break;
                }
            }
            // Same 256 KiB chunk size as the provider path.
            byte[] buffer = new byte[256 * 1024];
            openStreams();
            try {
                if (false) {
                    throw (CryptoException) null;
                }
                Digest digest = CipherFactory.createDigest(digestName);
                int bytesRead;
                do {
                    bytesRead = inputStream.read(buffer);
                    if (bytesRead > 0) {
                        HeaderUtil.transformChunk(digest, buffer, bytesRead, false, streamOutput);
                    }
                    // Called after every read, including the final -1, which onProgress ignores.
                    onProgress(bytesRead);
                } while (bytesRead > 0);
                // A final empty chunk with the last flag set appends the digest to streamOutput.
                HeaderUtil.transformChunk(digest, EMPTY_BYTES, 0, true, streamOutput);
            } catch (IOException ex) {
                throw new TlsException(104, ConstantStrings.get(962, 31, 90)
                    + TlsException.describe(ex));
            } catch (CryptoException e) {
                // An IOException keeps its own code 104 and message prefix, while a
                // CryptoException becomes code 106 with only its description.
                throw new TlsException(106, TlsException.describe(e));
            } finally {
                closeStreams();
            }
            if (base64Mode) {
                // Re-encoding outputData as base64 keeps it in the same form as a caller-supplied
                // hash, so the decode at the verify step recovers the raw digest.
                HeaderUtil.encodeInto(outputData.toBytes(), outputData.size(), outputData);
            }
        }
        // Both the computed or supplied hash and the signature are turned into raw bytes here:
        // decoded from base64 in base64Mode, otherwise copied as they are.
        ByteAccumulator hash = new ByteAccumulator();
        ByteAccumulator signature = new ByteAccumulator();
        if (inputData.size() <= 0) {
            throw new TlsException(124, ConstantStrings.get(993, 32, 54));
        }
        if (base64Mode) {
            HeaderUtil.decodeInto(outputData.asString(), hash);
            HeaderUtil.decodeInto(inputData.asString(), signature);
        } else {
            hash.addRange(outputData.toBytes(), outputData.size());
            signature.addRange(inputData.toBytes(), inputData.size());
        }
        try {
            return coder.verify(hash.toBytes(), signature.toBytes());
        } catch (CryptoException e) {
            throw new TlsException(e);
        }
    }

    /**
     * Each branch matches one option name. A query returns the current value as text; otherwise
     * the value is stored and "" is returned. Names not matched here go to the superclass.
     */
    @Override
    public String handleArgument(ArgumentReader reader) {
        if (reader.matches(ConstantStrings.get(116, 31, 114))) {
            if (reader.query) return TextBuilder.create("").append(autoCloseInput).toString();
            autoCloseInput = reader.nextBoolean();
        } else if (reader.matches(ConstantStrings.get(147, 32, 6))) {
            if (reader.query) return TextBuilder.create("").append(autoCloseOutput).toString();
            autoCloseOutput = reader.nextBoolean();
        } else if (reader.query && reader.matches(ConstantStrings.get(179, 5, 54))) {
            StringBuilder builder = TextBuilder.create("");
            int algorithm = getAlgorithm();
            String name = "";
            if (algorithm == 0) {
                name = ALGORITHM_NAME_0;
            } else if (algorithm == 1) {
                name = ALGORITHM_NAME_1;
            } else if (algorithm == 2) {
                name = ALGORITHM_NAME_2;
            } else if (algorithm == 3 || algorithm == 5) {
                name = ALGORITHM_NAME_3;
            } else if (algorithm == 4 || algorithm == 6) {
                name = ALGORITHM_NAME_4;
            } else if (algorithm == 10) {
                name = ALGORITHM_NAME_10;
            } else if (algorithm == 9) {
                name = ALGORITHM_NAME_9;
            } else if (algorithm == 8) {
                name = ALGORITHM_NAME_8;
            } else if (algorithm == 7) {
                name = ALGORITHM_NAME_7;
            }
            return builder.append(name).toString();
        } else if (reader.query && reader.matches(ConstantStrings.get(184, 7, 30))) {
            // Reports the key size in bits as keyLength times 8, e.g. 32 gives 256; algorithm 2
            // always reports 521.
            int keySize = CertificateInfo.keyLength(getAlgorithm());
            return TextBuilder.create("").append(getAlgorithm() == 2 ? 521 : keySize * 8).toString();
        } else if (reader.matches(ConstantStrings.get(191, 13, 109))) {
            if (reader.query) return TextBuilder.create("").append(hashBuffer.asString()).toString();
            hashBuffer.addText(reader.value);
        } else if (reader.matches(ConstantStrings.get(204, 12, 114))) {
            if (reader.query) return TextBuilder.create("").append(keyBuffer.asString()).toString();
            keyBuffer.addText(reader.value);
        } else if (reader.matches(ConstantStrings.get(216, 8, 19))) {
            if (reader.query) return TextBuilder.create("").append(issuerBuffer.asString()).toString();
            issuerBuffer.addText(reader.value);
        } else if (reader.matches(ConstantStrings.get(224, 7, 67))) {
            // The subject is returned base64-encoded, whatever form it was stored in.
            if (reader.query) {
                ByteAccumulator temp = new ByteAccumulator();
                HeaderUtil.encodeInto(subjectBuffer.toBytes(), subjectBuffer.size(), temp);
                return TextBuilder.create("").append(temp.asString()).toString();
            }
            parseLine(reader.value, subjectBuffer);
        } else if (reader.matches(ConstantStrings.get(231, 7, 39)) && !reader.query) {
            parseLine(reader.value, nameBuffer);
        } else if (reader.matches(ConstantStrings.get(238, 7, 26)) && !reader.query) {
            // A second option name also writes subjectBuffer through parseLine.
            parseLine(reader.value, subjectBuffer);
        } else if (reader.matches(ConstantStrings.get(245, 11, 125))) {
            // This option and the next share behavior: setting calls loadKey and querying calls
            // readValue.
            if (reader.query) {
                return TextBuilder.create("").append(readValue(false, false)).toString();
            }
            loadKey(reader.value);
        } else if (reader.matches(ConstantStrings.get(256, 10, 89))) {
            if (reader.query) {
                return TextBuilder.create("").append(readValue(false, true)).toString();
            }
            loadKey(reader.value);
        } else if (reader.matches(ConstantStrings.get(266, 19, 112))) {
            if (reader.query) return super.handleArgument(reader);
            boolean wanted = reader.nextBoolean();
            // Only a real change is acted on: the superclass handles the reader, a new coder
            // replaces the old one (so any loaded key is dropped), and the direction is restored
            // as useProvider || flags == 0, e.g. switching the provider off with flags 1 gives
            // setDirection(false).
            if (ConfigHandler.useProvider != wanted) {
                super.handleArgument(reader);
                coder = new CoderHandle(HeaderUtil.createCoder(ConstantStrings.get(285, 5, 0)));
                setDirection(!(!ConfigHandler.useProvider && flags != 0));
            }
        } else if (reader.matches(ConstantStrings.get(290, 17, 44)) && !reader.query) {
            parseLine(reader.value, commentBuffer);
        } else if (reader.matches(ConstantStrings.get(307, 16, 124)) && !reader.query) {
            parseLine(reader.value, passwordBuffer);
        } else if (reader.matches(ConstantStrings.get(323, 16, 30)) && !reader.query) {
            parseLine(reader.value, saltBuffer);
        } else if (reader.matches(ConstantStrings.get(339, 17, 105)) && !reader.query) {
            parseLine(reader.value, ivBuffer);
        } else if (reader.matches(ConstantStrings.get(356, 18, 34)) && !reader.query) {
            parseLine(reader.value, trailerBuffer);
        } else if (reader.matches(ConstantStrings.get(374, 19, 109))) {
            if (reader.query) return extraBuffer.asString();
            extraBuffer.addText(reader.value);
        } else if (reader.matches(ConstantStrings.get(393, 22, 38))) {
            if (reader.query) return TextBuilder.create("").append(flags).toString();
            // The direction is set to the inverse of the value, and the same reader is then passed
            // to the superclass as well.
            setDirection(!reader.nextBoolean());
            super.handleArgument(reader);
        } else if (reader.matches(ConstantStrings.get(415, 20, 57))) {
            if (reader.query) return TextBuilder.create("").append(modeValue).toString();
            modeValue = reader.nextInt();
        } else if (!reader.query && reader.matches(ConstantStrings.get(435, 15, 119))) {
            parseLine(reader.value, signatureBuffer);
        } else if (!reader.query && reader.matches(ConstantStrings.get(450, 16, 31))) {
            parseLine(reader.value, resultBuffer);
        } else if (reader.matches(ConstantStrings.get(466, 19, 51))) {
            if (reader.query) return TextBuilder.create("").append(coder.isPrehash()).toString();
            coder.setPrehash(reader.nextBoolean());
        } else if (reader.matches(ConstantStrings.get(485, 17, 41))) {
            if (reader.query) return TextBuilder.create("").append(bufferSize).toString();
            bufferSize = reader.nextInt();
        } else if (reader.matches(ConstantStrings.get(502, 11, 10))) {
            if (reader.query) return TextBuilder.create("").append(level).toString();
            level = reader.nextInt();
        } else if (!reader.query && reader.matches(ConstantStrings.get(513, 12, 105))) {
            // The value goes through parseLine, so text starting with two base64 characters is
            // decoded before it becomes the raw key.
            String value = reader.value;
            ByteAccumulator keyAccumulator = new ByteAccumulator();
            parseLine(value, keyAccumulator);
            CoderHandle handle = coder;
            byte[] keyBytes = keyAccumulator.toBytes();
            // Unlike loadKey, the raw key is installed without resetting the coder.
            handle.prepare();
            ((NativeCoder) handle.impl).rawKey = keyBytes;
        } else if (reader.matches(ConstantStrings.get(525, 24, 67))) {
            if (reader.query) return TextBuilder.create("").append(strict).toString();
            strict = reader.nextBoolean();
        } else {
            // Any option not handled above, set or query, is answered by the superclass.
            return super.handleArgument(reader);
        }
        return "";
    }
}
