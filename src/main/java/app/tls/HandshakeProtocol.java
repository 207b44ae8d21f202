/*
 * Runs one endpoint of an SSL/TLS handshake and its record layer, acting as client when active is
 * true and as server otherwise. Input reaches receiveBytes, which joins it with any leftover bytes
 * in pendingBytes and passes it to handleRecords. handleRecords splits records, decrypts them with
 * the current session's read cipher and sends handshake messages to processHandshake, which calls
 * the process* and send* methods. Each outgoing message is built with newHandshakeBuffer, added to
 * transcript by sendHandshakeMessage, then framed and encrypted by sendEncryptedRecord before
 * writeRecord places it in recordBuffer or on transport. pendingState holds the session being
 * negotiated and session the one protecting records; rotateState, continueHandshake and
 * sendChangeCipherSpec move keys from one to the other. handshakeState decides which message may
 * come next, and application data in receiveRecord and sendFragments waits until it reaches 10 or
 * 20.
 */
package app.tls;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.LockSupport;

/**
 * Configuration lives in public fields with the defaults below. The hello builders and parsers
 * read them at the moment a hello is built or parsed, so a change applies from the next hello on.
 */
public class HandshakeProtocol implements TlsEndpoint {

	/**
	 * Default for signatureAlgorithmList. parseSigAlgs turns this list into hash and signature
	 * byte pairs for the signature_algorithms extension of a pre-1.3 hello.
	 */
	public static final String DEFAULT_SIGNATURE_ALGORITHMS = StringTable.stringAt(0, 168, 37);

	/**
	 * Default for signatureSchemeList. validateSchemeNames accepts a name only if String.contains
	 * finds it in this joined string, and sendClientHello writes the matching ids in extension 13
	 * when TLS 1.3 is offered.
	 */
	public static final String DEFAULT_SIGNATURE_SCHEMES = TlsUtils.ECDSA_SECP256R1_SHA256 + "," +
		TlsUtils.ECDSA_SECP384R1_SHA384 + "," +
		TlsUtils.ECDSA_SECP521R1_SHA512 + "," +
		TlsUtils.ED25519 + "," +
		TlsUtils.ED448 + "," +
		TlsUtils.RSA_PSS_RSAE_SHA256 + "," +
		TlsUtils.RSA_PSS_RSAE_SHA384 + "," +
		TlsUtils.RSA_PSS_RSAE_SHA512 + "," +
		TlsUtils.RSA_PKCS1_SHA256 + "," +
		TlsUtils.RSA_PKCS1_SHA384 + "," +
		TlsUtils.RSA_PKCS1_SHA512;

	/**
	 * Default for ecCurveList. It is offered in extension 10 of a pre-1.3 hello that has EC
	 * suites, it fills the legacy group list in processClientHello, and validateGroupNames checks
	 * against it when allGroups is false.
	 */
	public static final String DEFAULT_EC_CURVES = TlsUtils.SECP256R1 + "," +
		TlsUtils.SECP384R1 + "," +
		TlsUtils.SECP521R1;

	/**
	 * Default for defaultCurveList. Every name in it goes into supported_groups of a TLS 1.3
	 * hello, and the group a retry request asks for must be one of these names.
	 */
	public static final String DEFAULT_GROUPS = TlsUtils.X25519 + "," +
		TlsUtils.X448 + "," +
		TlsUtils.SECP256R1 + "," +
		TlsUtils.SECP384R1 + "," +
		TlsUtils.SECP521R1 + "," +
		TlsUtils.FFDHE2048 + "," +
		TlsUtils.FFDHE3072 + "," +
		TlsUtils.FFDHE4096 + "," +
		TlsUtils.FFDHE6144 + "," +
		TlsUtils.FFDHE8192;

	/**
	 * Default for keyShareGroupList. sendClientHello generates a key share only for group names
	 * that this string contains, so this list decides which key pairs are created up front.
	 */
	public static final String DEFAULT_KEY_SHARE_GROUPS = TlsUtils.X25519 + "," +
		TlsUtils.SECP256R1 + "," +
		TlsUtils.SECP384R1 + "," +
		TlsUtils.FFDHE2048 + "," +
		TlsUtils.FFDHE3072;

	/**
	 * Client or server role. The constructor replaces the initial value, and it decides whether
	 * copyState fills clientRandom or serverRandom, which checks run on an incoming Certificate,
	 * and who answers a Finished.
	 */
	public boolean active = true;
	/**
	 * receiveRecord holds this monitor for the whole send, including the wait for the handshake,
	 * so application data from two threads is never interleaved inside a record sequence.
	 */
	public Object lock = new Object();
	/**
	 * Guards the reading of pendingBytes while receiveBytes joins the leftover tail with new
	 * input.
	 */
	public Object readLock = new Object();
	/**
	 * Tail of earlier input that did not hold a complete record. readRemainder stores it, and
	 * receiveBytes puts it in front of the next input so a record split across reads is parsed
	 * whole.
	 */
	public byte[] pendingBytes = null;
	/**
	 * State whose ciphers protect records right now. It stays null until rotateState,
	 * continueHandshake, sendChangeCipherSpec or a resumed hello first sets it, and handleRecords
	 * decrypts only while it is set and its read cipher is enabled.
	 */
	public TlsSession session = null;
	/**
	 * Session under negotiation, built by copyState at each hello. It holds the randoms, suite,
	 * key exchange and secrets until they are copied into session.
	 */
	public TlsSession pendingState = null;
	// volatile: senders wait on it while another thread runs the handshake
	public volatile int handshakeState = HANDSHAKE_NONE;
	/**
	 * Concatenated handshake messages that Finished, CertificateVerify and the TLS 1.3 key
	 * schedule hash. A hello starts it afresh, a retry replaces its first hello with a hash
	 * message, and reportConnection sets it to null.
	 */
	public TlsBuffer transcript = null;
	/**
	 * Set by sendServerHello when it resumes from a cached session, and passed to
	 * CipherSuiteSelector.select on later hellos.
	 */
	public boolean resumed = false;
	/**
	 * Own certificate and key. When it is null, sendCertificateMessage sends an empty list and
	 * sendCertificateVerify sends nothing; the server's selection callback may replace it in
	 * processClientHello.
	 */
	public CertificateChain credential = null;
	/**
	 * Client session cache. sendChangeCipherSpec fills it from the pending id and master secret,
	 * and copyState offers it again within 10 hours when allowResumption holds and
	 * cachedSession.matches(serverName) is true.
	 */
	public CachedSession cachedSession = null;
	/**
	 * When false, copyState never takes the id and master secret from cachedSession, so each hello
	 * asks for a full handshake.
	 */
	public boolean allowResumption = true;
	/**
	 * When false, processHandshake reads only the first non-empty entry of a Certificate message.
	 */
	public boolean readWholeChain = false;
	/**
	 * On a server, true makes sendServerHello send a certificate request for non-anonymous suites.
	 * On a client, processServerHello clears it and sets it again only for a resumed session, and
	 * the Finished branch of processHandshake uses it to decide who answers with ChangeCipherSpec
	 * and Finished.
	 */
	public boolean closeRequested = false;
	/**
	 * With this default value every version tested by the is...Enabled methods through this mask reads as
	 * set.
	 */
	public int enabledVersions = 0xFFFF;
	/**
	 * Host name sent in extension 0 unless it matches either pattern in sendClientHello. It is
	 * stored in each cachedSession for matching, and validateCertificateChain passes it as the
	 * expected host on a client unless bit 0x80000000 of validationFlags is set.
	 */
	public String serverName = null;
	/**
	 * While non-null, writeRecord appends to this buffer and does not touch transport.
	 * initOutputBuffer and sendServerHello create it so that a whole flight collects here, and
	 * flushPendingRecord sends it in one write.
	 */
	public TlsBuffer recordBuffer = null;
	/**
	 * Suite selection pattern passed to CipherSuiteSelector when suites are offered or chosen; "*"
	 * leaves the choice to the selector.
	 */
	public String suitePattern = "*";
	public byte[] clientRandom = null;
	public byte[] serverRandom = null;
	/**
	 * Passed to CertificateValidator.validate unchanged. Bit 0x80000000 also stops the client from
	 * passing serverName as the host to check.
	 */
	public int validationFlags = 0;
	/**
	 * When false, a hello in state 10 is answered with a warning alert 100 and is not processed, a
	 * HelloRequest is refused the same way, and sendClientHello leaves out extension 65281.
	 */
	public boolean allowRenegotiation = true;
	/**
	 * Hash and signature name pairs used before TLS 1.3. Each pair must pass validateSigAlgs; a
	 * client also hands this list to the certificate validator.
	 */
	public String signatureAlgorithmList = DEFAULT_SIGNATURE_ALGORITHMS;
	/**
	 * Comma-separated protocol names for extension 16 of the client hello. Names longer than 255
	 * characters are left out because each entry has a one-byte length.
	 */
	public String alpnProtocols = "";
	/**
	 * Protocols named by the peer in extension 16, joined with commas. Both the
	 * EncryptedExtensions branch and processServerHello append to it.
	 */
	public String peerAlpnProtocols = "";
	/**
	 * When false, a received DH prime shorter than 1024 bits ends the handshake with fatal alert
	 * 47. It is also passed to suite selection.
	 */
	public boolean allowWeakDhParams = false;
	/**
	 * Key size a server passes to KeyExchange.init when it builds DH parameters in
	 * sendServerParameters.
	 */
	public int dhKeyBits = 1024;
	/**
	 * Curve names offered in extension 10 of a pre-1.3 client hello, and the set a server tests
	 * offered groups against for the legacy group list.
	 */
	public String ecCurveList = DEFAULT_EC_CURVES;
	/**
	 * copyState copies this flag into both cipher states of each new pending session.
	 */
	public boolean allowSha1 = true;
	/**
	 * Turns on logBytes and logDebug; every key, secret and record dump in this class passes
	 * through those two.
	 */
	public boolean debugLogging = false;
	/**
	 * Turns on logPacket, which sendMessage, sendEncryptedRecord and handleRecords call for each
	 * record.
	 */
	public boolean packetLogging = false;
	/**
	 * Passed to CertificateValidator.validate, and adds a status message when validation returns
	 * 0.
	 */
	public boolean verboseValidation = false;
	public String peerName = "";
	/**
	 * Trusted certificate data passed to CertificateValidator.validate as is.
	 */
	public String trustedCertificates = "";
	/**
	 * Switches the record layer to the TLS 1.3 format: fixed outer version and type 23, inner
	 * content type, and nonces built with xorSequenceNumber. processServerHello sets it on a
	 * client and the supported_versions handling of processClientHello on a server.
	 */
	public boolean tls13Negotiated = false;
	/**
	 * Versions written in the last supported_versions extension, highest first. processServerHello
	 * accepts a TLS 1.3 version only if it appears here.
	 */
	public Vector offeredVersions = new Vector();

	/**
	 * Suite ids offered in the last client hello. The TLS 1.3 path of processServerHello rejects a
	 * server choice that is not in this array with alert 47.
	 */
	public int[] cipherSuites = new int[0];
	/**
	 * Scheme names for extension 13 of a TLS 1.3 hello and for the certificate request.
	 * filterSchemesForCredential narrows them to the ones the credential's key can make.
	 */
	public String signatureSchemeList = DEFAULT_SIGNATURE_SCHEMES;
	/**
	 * Every group name offered in supported_groups. Retry requests and the server's TLS 1.3 group
	 * list are checked against it.
	 */
	public String defaultCurveList = DEFAULT_GROUPS;
	/**
	 * Group names that get a key share in the first client hello; after a retry only the requested
	 * group gets one.
	 */
	public String keyShareGroupList = DEFAULT_KEY_SHARE_GROUPS;
	/**
	 * Single point format entry 0, written in extension 11 by sendClientHello and by
	 * sendServerHello for EC suites.
	 */
	public static final int[] ecPointFormats = new int[] {
		0
	};
	/**
	 * Key exchanges created for the shares of the last client hello. processServerHello picks the
	 * one whose group equals the server's share and so keeps the private half for the shared
	 * secret.
	 */
	public Vector keyShareExchanges = new Vector();
	/**
	 * Group ids listed in the last supported_groups extension, in list order; it is cleared at the
	 * start of each TLS 1.3 hello.
	 */
	public Vector keyShareGroupIds = new Vector();
	/**
	 * Raw extension bytes appended to the client hello's extension block as they are. They must
	 * already carry their own type and length fields because nothing is added around them.
	 */
	public byte[] extraExtensions = CryptoUtils.EMPTY_BYTES;
	/**
	 * Key alias passed to CertificateValidator.validate.
	 */
	public String keyAlias = "";
	/**
	 * reportConnection stores six entries here under string keys: version, suite name, display
	 * name, key bits, key exchange and suite description.
	 */
	public Hashtable infoTable = new Hashtable(6);

	/**
	 * Verify data of the last Finished this side sent, set by sendFinished. Before any Finished it
	 * is empty, so the first client hello sends extension 65281 with a zero-length body.
	 */
	public byte[] ownVerifyData = CryptoUtils.EMPTY_BYTES;
	/**
	 * Outcome handed to a CertificateRequestHandler listener by reportOutcome; a null value stands
	 * for success.
	 */
	public TlsException handshakeOutcome = null;
	/**
	 * Connection that gets records from writeRecord and decrypted data through
	 * writeToReceiveBuffer. Many branches skip their transport work when it is null.
	 */
	public TlsConnection transport = null;
	/**
	 * Receives every status message through fireStatus and decides server authentication in
	 * validateCertificateChain. When it is set, the waits in receiveRecord and sendFragments drive
	 * the transport and do not park the thread.
	 */
	public HandshakeListener handshakeListener = null;
	/**
	 * Server-side listener. processClientHello lets it replace the credential, and
	 * validateCertificateChain asks it to accept a peer certificate.
	 */
	public ClientAuthListener callback = null;
	/**
	 * When true, sendMessage writes the payload with no record header, and sendClientHello adds
	 * extension 57 when transportParameters is set.
	 */
	public boolean handshakeDone = false;
	/**
	 * TLS 1.3 handshake traffic secrets. continueHandshake sets them, and the handshake keys and
	 * finished MAC keys are expanded from them.
	 */
	public byte[] clientHandshakeSecret = null;
	public byte[] serverHandshakeSecret = null;
	public byte[] clientTrafficSecret = null;
	public byte[] serverTrafficSecret = null;
	/**
	 * Raw body of extension 57: read from EncryptedExtensions, and sent again by sendClientHello
	 * once handshakeDone is true.
	 */
	public byte[] transportParameters = null;

	/**
	 * The first argument is stored in active, which decides session caching in sendChangeCipherSpec.
	 * The second is stored in validationFlags.
	 */
	public HandshakeProtocol(boolean client, int validationFlags) {
		// Only the role and the flags are set here; every other field keeps its declared default
		// until the caller assigns it.
		this.active = client;
		this.validationFlags = validationFlags;
	}

	/**
	 * Checks a comma-separated list of name pairs joined by '-'. Returns the
	 * trimmed string on success and throws TlsException if a pair is malformed
	 * or unknown. Null or an empty string returns "".
	 */
	public static String validateSigAlgs(String sigAlgs) {
		if(sigAlgs == null) {
			return "";
		}
		sigAlgs = sigAlgs.trim();
		if(sigAlgs.length() == 0) {
			return "";
		}
		// Entries are split on commas here and each entry is then split on '-'.
		String[] pairs = ByteUtil.split(sigAlgs, ",", true, false);
		for(int i = 0; i < pairs.length; i++) {
			String[] parts = ByteUtil.split(pairs[i], "-", true, false);
			// Each entry must hold exactly one '-'. For example "a-b" passes this check, while "a"
			// or "a-b-c" throws code 202 naming that entry.
			if(parts.length != 2) {
				throw new TlsException(202,
					TextUtil.concat(new StringBuilder().append(StringTable.stringAt(9406, 40, 47)),
						pairs[i], "'."));
			}
			// Both halves are trimmed and lower-cased first, so the check ignores case and spaces
			// around the dash. The hash half must match one of eight names.
			String hash = parts[0].trim().toLowerCase();
			String sig = parts[1].trim().toLowerCase();
			if(!hash.equals(StringTable.stringAt(9305, 4, 11)) &&
				!hash.equals(StringTable.stringAt(9309, 3, 94)) &&
				!hash.equals(StringTable.stringAt(9312, 4, 86)) &&
				!hash.equals(StringTable.stringAt(9316, 6, 59)) &&
				!hash.equals(StringTable.stringAt(9322, 6, 33)) &&
				!hash.equals(StringTable.stringAt(9328, 6, 45)) &&
				!hash.equals(StringTable.stringAt(9334, 6, 7)) &&
				!hash.equals(StringTable.stringAt(9340, 3, 81))) {
				throw new TlsException(202,
					TextUtil.concat(new StringBuilder().append(StringTable.stringAt(9366, 40, 52)),
						pairs[i], "'."));
			}
			// The signature half must match one of five names; this check uses the same message as
			// the hash check.
			if(!sig.equals(StringTable.stringAt(9343, 9, 34)) &&
				!sig.equals(StringTable.stringAt(9352, 3, 28)) &&
				!sig.equals(StringTable.stringAt(9355, 3, 108)) &&
				!sig.equals(StringTable.stringAt(9358, 5, 98)) &&
				!sig.equals(StringTable.stringAt(9363, 3, 103))) {
				throw new TlsException(202,
					TextUtil.concat(new StringBuilder().append(StringTable.stringAt(9366, 40, 52)),
						pairs[i], "'."));
			}
		}
		// The trimmed input comes back in its original case, not in the lower-cased form used for
		// the checks.
		return sigAlgs;
	}

	/**
	 * Converts a comma-separated list of name pairs joined by '-' into a
	 * sequence of two-byte identifier pairs. Malformed or unknown pairs are
	 * skipped.
	 */
	public static byte[] parseSigAlgs(String sigAlgs) {
		// Unlike validateSigAlgs, nothing here throws: an entry that cannot be parsed is dropped
		// with no message.
		String[] entries = ByteUtil.split(sigAlgs, ",", true, true);
		ByteBuilder out = new ByteBuilder();
		for(int i = 0; i < entries.length; i++) {
			String[] parts = ByteUtil.split(entries[i], "-", true, true);
			if(parts.length != 2) {
				continue;
			}
			String hashName = parts[0].trim().toLowerCase();
			String sigName = parts[1].trim().toLowerCase();
			// -1 marks an unknown hash name. The eight known names map to 0 through 6 and to 255.
			int hashId = -1;
			if(hashName.equals(StringTable.stringAt(8339, 4, 46))) {
				hashId = 0;
			} else if(hashName.equals(StringTable.stringAt(8343, 3, 60))) {
				hashId = 1;
			} else if(hashName.equals(StringTable.stringAt(8346, 4, 86))) {
				hashId = 2;
			} else if(hashName.equals(StringTable.stringAt(8350, 6, 42))) {
				hashId = 3;
			} else if(hashName.equals(StringTable.stringAt(8356, 6, 32))) {
				hashId = 4;
			} else if(hashName.equals(StringTable.stringAt(8362, 6, 107))) {
				hashId = 5;
			} else if(hashName.equals(StringTable.stringAt(8368, 6, 3))) {
				hashId = 6;
			} else if(hashName.equals(StringTable.stringAt(8374, 3, 59))) {
				hashId = 255;
			}
			// The signature half maps to 0 through 3 or 255 in the same way, and -1 again marks an
			// unknown name.
			int sigId = -1;
			if(sigName.equals(StringTable.stringAt(8377, 9, 25))) {
				sigId = 0;
			} else if(sigName.equals(StringTable.stringAt(8386, 3, 25))) {
				sigId = 1;
			} else if(sigName.equals(StringTable.stringAt(8389, 3, 98))) {
				sigId = 2;
			} else if(sigName.equals(StringTable.stringAt(8392, 5, 90))) {
				sigId = 3;
			} else if(sigName.equals(StringTable.stringAt(8397, 3, 126))) {
				sigId = 255;
			}
			// An entry counts only when both halves are known; otherwise it adds no bytes.
			if(hashId < 0 || sigId < 0) {
				continue;
			}
			// Each kept entry adds two bytes, hash id first, so three valid entries give a 6-byte
			// result in input order.
			out.append(new byte[] {
				(byte) hashId, (byte) sigId
			});
		}
		// An empty or all-unknown list returns a zero-length array, and sendClientHello and the
		// send* callers test that length or write it as is.
		return out.toByteArray();
	}

	/**
	 * Reads a length-prefixed list of entries, each an optional integer value
	 * followed by a length-prefixed byte block. Returns the number of bytes consumed.
	 */
	public static int readLengthPrefixedPairs(TlsBuffer buffer, int lengthBytes, int valueBytes, int dataLengthBytes, Vector values, Vector datas) {
		// The outer length field may be 1 to 4 bytes; any other width throws before anything is
		// read.
		int totalLength;
		switch(lengthBytes) {
		case 1:
			totalLength = buffer.readUint8();
			break;
		case 2:
			totalLength = buffer.readUint16();
			break;
		case 3:
			totalLength = buffer.readUint24();
			break;
		case 4:
			totalLength = buffer.readUint32();
			break;
		default:
			throw new TlsException(StringTable.stringAt(340, 18, 64) + lengthBytes);
		}
		// consumed starts at the prefix size so the loop bound and the return value both include
		// it. Example with widths 2, 2, 2 and one entry of 5 data bytes: the prefix says 9, the
		// loop reads 2+2+5, and the method returns 11.
		int consumed = lengthBytes + 0;
		// The loop stops once the declared body is used up. Callers compare the returned count
		// with the length they expected and raise alert 50 on a difference.
		while(consumed < totalLength + lengthBytes) {
			int value = 0;
			switch(valueBytes) {
			case 0:
				break;
			case 1:
				value = buffer.readUint8();
				break;
			case 2:
				value = buffer.readUint16();
				break;
			case 3:
				value = buffer.readUint24();
				break;
			case 4:
				value = buffer.readUint32();
				break;
			default:
				throw new TlsException(StringTable.stringAt(358, 17, 41) + valueBytes);
			}
			// With valueBytes 0 no value field exists and nothing is added to values, so only
			// datas grows.
			if(valueBytes != 0) {
				values.add(Integer.valueOf(value));
			}
			consumed += valueBytes;
			int dataLength;
			switch(dataLengthBytes) {
			case 1:
				dataLength = buffer.readUint8();
				break;
			case 2:
				dataLength = buffer.readUint16();
				break;
			case 3:
				dataLength = buffer.readUint24();
				break;
			case 4:
				dataLength = buffer.readUint32();
				break;
			default:
				throw new TlsException(StringTable.stringAt(375, 20, 80) + dataLengthBytes);
			}
			consumed += dataLengthBytes;
			// The data block length comes from its own prefix, so one entry can be any size the
			// width allows.
			byte[] data = buffer.readBytes(dataLength);
			consumed += dataLength;
			datas.add(data);
		}
		return consumed;
	}

	/**
	 * Reads a length-prefixed list of fixed-size integers. Returns the number
	 * of bytes consumed.
	 */
	public static int readIntVector(TlsBuffer buffer, int lengthBytes, int valueBytes, Vector values) {
		// Same prefix handling as readLengthPrefixedPairs, with the same 1 to 4 byte limit.
		int totalLength;
		switch(lengthBytes) {
		case 1:
			totalLength = buffer.readUint8();
			break;
		case 2:
			totalLength = buffer.readUint16();
			break;
		case 3:
			totalLength = buffer.readUint24();
			break;
		case 4:
			totalLength = buffer.readUint32();
			break;
		default:
			throw new TlsException(StringTable.stringAt(306, 18, 90) + lengthBytes);
		}
		// Here consumed counts only the value bytes, and the prefix is added when the method
		// returns.
		int consumed = 0;
		// Example: lengthBytes 2, a prefix of 6 and 2-byte values give three values, and the
		// method returns 8.
		while(consumed < totalLength) {
			int value = 0;
			switch(valueBytes) {
			case 1:
				value = buffer.readUint8();
				break;
			case 2:
				value = buffer.readUint16();
				break;
			case 3:
				value = buffer.readUint24();
				break;
			case 4:
				value = buffer.readUint32();
				break;
			default:
				throw new TlsException(StringTable.stringAt(324, 16, 55) + valueBytes);
			}
			// Values are boxed in the order read, so callers keep the peer's preference order.
			values.add(Integer.valueOf(value));
			consumed += valueBytes;
		}
		return consumed + lengthBytes;
	}

	/**
	 * Builds the status line fired before each hello: a fixed prefix followed by one name for each
	 * enabled version, TLS 1.3 first and SSL 3.0 last.
	 */
	public String describeEnabledVersions() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringTable.stringAt(8519, 23, 74));
		if(isTls13Enabled()) {
			sb.append(StringTable.stringAt(8542, 7, 85));
		}
		if(isTls12Enabled()) {
			sb.append(StringTable.stringAt(8549, 7, 69));
		}
		if(isTls11Enabled()) {
			sb.append(StringTable.stringAt(8556, 7, 107));
		}
		if(isTls10Enabled()) {
			sb.append(StringTable.stringAt(8563, 7, 81));
		}
		if(isSsl3Enabled()) {
			sb.append(StringTable.stringAt(8570, 6, 24));
		}
		return sb.toString();
	}

	/**
	 * sendClientHello uses this check to offer supported_versions, key shares and signature
	 * schemes, and validateVersion uses it to allow a 1.2 legacy version.
	 */
	public boolean isTls13Enabled() {
		// 12288 is 0x3000, so this tests bits 12 and 13. With the default enabledVersions of 0xFFFF
		// the result is true.
		return(enabledVersions & 12288) != 0;
	}

	/**
	 * Always ends in an exception: sendAlert sends fatal alert 10 first, and if that does not
	 * throw, TlsException 276 with the message follows.
	 */
	public final void failHandshake(String message) {
		sendAlert(2, 10);
		fireStatus(StringTable.stringAt(6282, 11, 22) + message + StringTable.stringAt(6293, 38, 72));
		throw new TlsException(276, message);
	}

	public final void sendChangeCipherSpec() {
		// The ChangeCipherSpec body is the single byte 1, sent as record type 20 with the pending
		// protocol version.
		TlsBuffer buffer = new TlsBuffer();
		buffer.writeByte(1);
		sendMessage((byte) 20, pendingState.protocolVersion, buffer);
		// A client keeps the negotiated id and master secret with the server name, so copyState
		// can offer them for resumption on a later connection.
		if(active) {
			cachedSession = new CachedSession(pendingState.sessionId, pendingState.masterSecret);
			cachedSession.serverName = serverName;
		} else {
			byte[] sessionId = pendingState.sessionId;
			System.currentTimeMillis();
		}
		// A server, or a client without a session, makes the pending state current. A client that
		// has a session keeps it and only takes the pending write cipher on the next line. That
		// cipher is activated after the record is sent, so ChangeCipherSpec itself goes out under
		// the old keys and every later record uses the new ones.
		if(!active || session == null) {
			session = pendingState;
		}
		(session.writeCipherSuite = pendingState.writeCipherSuite).activate();
		// Only the write direction changes here; the read direction changes when the peer's
		// ChangeCipherSpec reaches rotateState.
		fireStatus(StringTable.stringAt(6619, 54, 70));
	}

	public final void sendCertificateMessage() {
		// Message type 11 with the length placeholder that sendHandshakeMessage fills in.
		TlsBuffer payload = newHandshakeBuffer((byte) 11);
		// With tls13Negotiated, a one-byte length and the certificate request context come first. A missing
		// ticket is written as length 0.
		if(tls13Negotiated) {
			payload.writeByte((pendingState.certificateRequestContext == null ? 0 : pendingState.certificateRequestContext.length));
			if(pendingState.certificateRequestContext != null) {
				payload.writeBytes(pendingState.certificateRequestContext);
			}
		}
		// Without a credential the list is three zero bytes. The status message is fired only when
		// the peer asked for a certificate.
		if(credential == null) {
			payload.writeUint24(0);
			if(pendingState.sendCertificate) {
				fireStatus(StringTable.stringAt(6694, 36, 103));
			}
		} else {
			TlsBuffer certBuffer = new TlsBuffer();
			CertificateChain[] certs;
			// If the chain cannot be read, an error is reported and the credential alone is sent
			// as a one-entry list.
			try {
				certs = credential.getCertificates();
			} catch(TlsException failure) {
				reportError(279, StringTable.stringAt(6730, 51, 96));
				certs = new CertificateChain[] {
					credential
				};
			}
			// A null chain writes an empty list. Each entry is a 3-byte length and the encoded
			// certificate.
			for(int i = 0; certs != null && i < certs.length; i++) {
				// the last entry of a chain with more than one certificate is not sent
				if(i == certs.length - 1 && i > 0) {
					break;
				}
				// Entries whose encoding is null or empty are left out and add nothing to the list
				// length.
				byte[] encoded = certs[i].getEncoded();
				if(encoded != null && encoded.length > 0) {
					certBuffer.writeUint24(encoded.length);
					certBuffer.writeBytes(encoded);
					if(tls13Negotiated) {
						// With tls13Negotiated, each certificate is followed by a two-byte zero
						// length for an empty per-entry block.
						certBuffer.writeUint16(0);
					}
				}
			}
			// The 3-byte list length covers every entry with its length field and, under TLS 1.3,
			// its 2-byte extension block.
			payload.writeUint24(certBuffer.length);
			payload.writeBytes(certBuffer.data, 0, certBuffer.length);
		}
		// sendHandshakeMessage also appends the message to transcript, so a later
		// CertificateVerify signs over it.
		sendHandshakeMessage(payload);
		if(credential != null) {
			fireStatus(StringTable.stringAt(6781, 24, 83));
		}
	}

	/**
	 * Decides between an ECDHE key share and the other kind of exchange, both when a client builds
	 * shares and when a server answers one.
	 */
	public static boolean isEcGroup(int group) {
		// Only these five groups are elliptic curves; every other value returns false.
		return group == 23 || group == 24 || group == 25 || group == 29 || group == 30;
	}

	/**
	 * Null or blank input returns "". Otherwise each comma-separated name must be found by
	 * String.contains in DEFAULT_SIGNATURE_SCHEMES, or TlsException 202 names it.
	 */
	public static String validateSchemeNames(String names) {
		if(names == null) {
			return "";
		}
		names = names.trim();
		if(names.length() == 0) {
			return "";
		}
		String[] parts = ByteUtil.split(names, ",", true, false);
		for(int i = 0; i < parts.length; i++) {
			if(!DEFAULT_SIGNATURE_SCHEMES.contains(parts[i])) {
				throw new TlsException(202,
					TextUtil.concat(new StringBuilder().append(StringTable.stringAt(9446, 40, 48)),
						parts[i], "'."));
			}
		}
		return names;
	}

	/**
	 * Same rules as validateSchemeNames, with the allowed string chosen by allGroups. The trimmed
	 * input is returned as given.
	 */
	public static String validateGroupNames(String names, boolean allGroups) {
		if(names == null) {
			return "";
		}
		names = names.trim();
		if(names.length() == 0) {
			return "";
		}
		String[] parts = ByteUtil.split(names, ",", true, false);
		// The allGroups list includes every name of DEFAULT_EC_CURVES, so a name accepted with false
		// is also accepted with true.
		String allowed = allGroups ? DEFAULT_GROUPS : DEFAULT_EC_CURVES;
		for(int i = 0; i < parts.length; i++) {
			if(!allowed.contains(parts[i])) {
				throw new TlsException(202,
					TextUtil.concat(new StringBuilder().append(StringTable.stringAt(9486, 34, 54)),
						parts[i], "'."));
			}
		}
		return names;
	}

	/**
	 * Applies the cipher that CipherFactory.getCipher returns for the password to the whole data
	 * array and returns its output.
	 */
	public static byte[] encryptWithKey(String password, byte[] data) {
		return CipherFactory.getCipher(password).apply(data);
	}

	/**
	 * Gives names for 768 to 771 (0x0300 to 0x0303). Any other value gets a generic name when
	 * TlsSession.isKnownVersion accepts it, otherwise a text ending with the number in brackets.
	 */
	public static String describeVersion(int version) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringTable.stringAt(8458, 22, 121));
		String name;
		switch(version) {
		case 768:
			name = StringTable.stringAt(8498, 6, 40);
			break;
		case 769:
			name = StringTable.stringAt(8492, 6, 125);
			break;
		case 770:
			name = StringTable.stringAt(8486, 6, 87);
			break;
		case 771:
			name = StringTable.stringAt(8480, 6, 78);
			break;
		default:
			if(TlsSession.isKnownVersion((short) version)) {
				name = StringTable.stringAt(8504, 6, 89);
			} else {
				name = StringTable.stringAt(8510, 9, 93) + version + ")";
			}
		}
		sb.append(name);
		return sb.toString();
	}

	/**
	 * Joins the suite names with a fixed separator behind a prefix; an empty array returns the
	 * prefix alone.
	 */
	public static String describeSuites(int[] values) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringTable.stringAt(8431, 20, 75));
		for(int i = 0; i < values.length; i++) {
			if(i > 0) {
				sb.append(StringTable.stringAt(8451, 7, 43));
			}
			sb.append(CipherSuiteSelector.suiteName(values[i]));
		}
		return sb.toString();
	}

	/**
	 * Parses the comma-separated list and keeps only the identifiers that fit
	 * the key type of the given certificate.
	 */
	public static Vector filterSchemesForCredential(CertificateChain info, String suiteList) {
		// Names are turned into numeric ids first; the filter below then compares numbers.
		String[] names = ByteUtil.split(suiteList, ",", true, false);
		int[] values = new int[names.length];
		for(int i = 0; i < names.length; i++) {
			values[i] = TlsUtils.parseSuite(names[i]);
		}
		Vector filtered = new Vector();
		// A null certificate keeps type 0, which no branch handles, so the result is empty.
		// processCertificateRequest and processClientHello then find no usable scheme.
		int certType = 0;
		if(info != null) {
			certType = info.getType();
		}
		// Key type 1 accepts six ids: 1025, 1281 and 1537 (0x0401, 0x0501, 0x0601) and 2052 to
		// 2054 (0x0804 to 0x0806).
		if(certType == 1) {
			for(int i = 0; i < values.length; i++) {
				switch(values[i]) {
				case 1025:
				case 1281:
				case 1537:
				case 2052:
				case 2053:
				case 2054:
					filtered.add(Integer.valueOf(values[i]));
				}
			}
		} else if(certType == 3) {
			// Key type 3 allows one id per curve id: 0 keeps 1027 (0x0403), 1 keeps 1283 (0x0503)
			// and 2 keeps 1539 (0x0603). Other curve ids keep nothing.
			int ecType = ((CertificateInfo) CryptoUtils.toEcKeyParams(info)).curveId;
			for(int i = 0; i < values.length; i++) {
				int value = values[i];
				switch(ecType) {
				case 0:
					if(value == 1027) {
						filtered.add(Integer.valueOf(values[i]));
					}
					break;
				case 1:
					if(value == 1283) {
						filtered.add(Integer.valueOf(values[i]));
					}
					break;
				case 2:
					if(value == 1539) {
						filtered.add(Integer.valueOf(values[i]));
					}
					break;
				}
			}
		} else if(certType == 4) {
			// Key type 4 keeps 2055 (0x0807) for curve id 3 and 2056 (0x0808) for curve id 4.
			int pqType = ((CertificateInfo) CryptoUtils.toCertificateInfo(info)).curveId;
			for(int i = 0; i < values.length; i++) {
				int value = values[i];
				switch(pqType) {
				case 3:
					if(value == 2055) {
						filtered.add(Integer.valueOf(values[i]));
					}
					break;
				}
				if(pqType == 4 && value == 2056) {
					filtered.add(Integer.valueOf(values[i]));
				}
			}
		}
		// Kept ids stay in the order of suiteList, so the local preference order survives.
		return filtered;
	}
    /**
     * Decrypted application data that the transport's receive ring could not take yet. It is
     * offered again before new data and is flushed when a close alert arrives.
     */
    public byte[] pendingData = null;
    /**
     * Start of a handshake message cut off at a record boundary. The next record's body, after its
     * 5-byte header, is appended to it and processed as type 22.
     */
    public byte[] handshakeFragment = null;

    public final void handleRecords(TlsBuffer buffer) {
        // pos marks the first byte not yet taken as a record; each pass takes at most one record
        // and the loop ends when none is complete.
        int pos = 0;
        while (true) {
            TlsBuffer record = null;
            // Fewer than 5 bytes cannot hold a record header, so the rest is kept by readRemainder
            // and the loop ends because record stays null.
            if (buffer.length - pos < 5) {
                readRemainder(buffer, pos);
            } else if (TlsUtils.isTlsRecordType(buffer.data[pos])) {
                // The 2-byte length sits at offset 3 of the 5-byte header. Example: a length field
                // of 0x0010 gives a 21-byte record.
                int recordEnd = buffer.peekUInt16(pos + 3) + 5;
                if (buffer.length - pos >= recordEnd) {
                    record = new TlsBuffer(buffer.data, pos, recordEnd);
                } else {
                    readRemainder(buffer, pos);
                }
            } else if (this.active) {
                throw new TlsException(276, StringTable.text(1159, 38, 0));
            } else {
                // The high bit of the 2-byte header is masked off. Example: 0x802E gives 46 body
                // bytes plus 2 header bytes, 48 in total.
                int v2RecordEnd = (buffer.peekUInt16(pos) & 32767) + 2;
                if (buffer.length - pos >= v2RecordEnd) {
                    record = new TlsBuffer(buffer.data, pos, v2RecordEnd);
                } else {
                    readRemainder(buffer, pos);
                }
            }
            if (record == null || record.length == 0) {
                return;
            }
            // pos moves past the whole record before processing, so an exception below leaves no
            // partial record to read again.
            pos += record.length;
            byte outerType = 0;
            TlsBuffer processedData = new TlsBuffer();
            // In state 20, set after a close alert, records are passed to the receive buffer raw,
            // with no parsing.
            if (this.handshakeState == 20) {
                writeToReceiveBuffer(record.data, 0, record.length);
            } else {
                outerType = record.peekByte(0);
                TlsBuffer message;
                // Records are decrypted once session has an enabled read cipher. Under TLS 1.3
                // only outer type 23 is decrypted, so plaintext records of other types are read as
                // they are.
                if (this.session != null && this.session.cipherSuite.isEnabled() && (!this.tls13Negotiated || outerType == 23)) {
                    if (this.packetLogging) {
                        processedData.append(record.toBytes());
                    }
                    TlsBuffer decrypted = new TlsBuffer();
                    byte contentType = record.readByte();
                    short version = record.readUInt16();
                    int length = record.readUInt16();
                    if (this.session.cipherSuite.suite.isAead()) {
                        TlsBuffer nonce = new TlsBuffer();
                        TlsBuffer aad = new TlsBuffer();
                        byte[] tag = ConfigHandler.EMPTY_BYTES;
                        byte[] iv = ConfigHandler.EMPTY_BYTES;
                        if (this.tls13Negotiated) {
                            // A TLS 1.3 record must hold more than the tag; otherwise fatal alert
                            // 50.
                            if (length <= this.session.cipherSuite.suite.macLength()) {
                                sendAlert(2, 50);
                                throw new TlsException(286, StringTable.text(734, 35, 113));
                            }
                            // The per-record nonce is the fixed IV with the read sequence number
                            // XORed into its last 8 bytes.
                            nonce.append(xorSequenceNumber(this.session.cipherSuite.suite.getFixedIv(), this.session.cipherSuite.getSequence()));
                            // All bytes before the tag are ciphertext; the variable iv carries
                            // them to decrypt below.
                            int msgLen = record.remaining() - this.session.cipherSuite.suite.macLength();
                            iv = record.readBytes(msgLen);
                            tag = record.readBytes(this.session.cipherSuite.suite.macLength());
                            // The additional data is the 5-byte outer header exactly as received,
                            // including the length with the tag.
                            aad.writeByte(contentType);
                            aad.writeShort(version);
                            aad.writeShort(length);
                        } else {
                            // A pre-1.3 AEAD record starts with an 8-byte explicit nonce, so it
                            // must hold at least 8 bytes plus the tag.
                            if (length < this.session.cipherSuite.suite.macLength() + 8) {
                                sendAlert(2, 50);
                                throw new TlsException(286, StringTable.text(769, 35, 13));
                            }
                            long sequence = this.session.cipherSuite.getSequence();
                            iv = record.readBytes(8);
                            // Example: a record length of 40 with a 16-byte tag leaves 32 bytes
                            // after the explicit nonce and 16 bytes of ciphertext.
                            int messageLength = length - 8;
                            int ciphertextLength = messageLength - this.session.cipherSuite.suite.macLength();
                            nonce.append(this.session.cipherSuite.suite.getFixedIv());
                            nonce.append(iv);
                            length = messageLength;
                            // The additional data is sequence, type, version and the plaintext
                            // length, so the length field here excludes nonce and tag.
                            aad.writeLong(sequence);
                            aad.writeByte(contentType);
                            aad.writeShort(version);
                            aad.writeShort(ciphertextLength);
                            iv = record.readBytes(ciphertextLength);
                            tag = record.readBytes(this.session.cipherSuite.suite.macLength());
                        }
                        try {
                            // Any failure in prepareDecrypt or decrypt becomes fatal alert 20 and
                            // the same TlsException, whatever the cause.
                            this.session.cipherSuite.suite.prepareDecrypt(nonce.toBytes(), aad.toBytes(), tag);
                            if (this.debugLogging) {
                                logBytes(StringTable.text(804, 18, 124), nonce.toBytes());
                                logBytes(StringTable.text(822, 28, 87), aad.toBytes());
                                logBytes(StringTable.text(850, 16, 91), tag);
                                logBytes(StringTable.text(866, 16, 55), this.session.cipherSuite.suite.getMacKey());
                                logBytes(StringTable.text(882, 19, 13), iv);
                            }
                            byte[] plaintext = this.session.cipherSuite.suite.decrypt(iv);
                            logBytes(StringTable.text(901, 24, 64), plaintext);
                            if (this.tls13Negotiated) {
                                // strip the zero padding; the byte before it is the real content type
                                int zeroes = 0;
                                for (int i = plaintext.length - 1; i >= 0 && plaintext[i] == 0; i--) {
                                    zeroes++;
                                }
                                // Example: a plaintext ending in 0x16 0x00 0x00 has 2 zero bytes,
                                // type 0x16, and content that is 3 bytes shorter.
                                byte type = plaintext[(plaintext.length - zeroes) - 1];
                                if (this.debugLogging) {
                                    logDebug(StringTable.text(925, 21, 66) + ((int) type));
                                }
                                plaintext = ByteUtil.copyOfRange(plaintext, 0, (plaintext.length - zeroes) - 1);
                                decrypted.writeByte(type);
                            } else {
                                decrypted.writeByte(contentType);
                            }
                            // A plaintext record is rebuilt with header and body, so the code
                            // below parses decrypted and unencrypted records the same way.
                            decrypted.writeShort(version);
                            logBytes(StringTable.text(946, 24, 60), plaintext);
                            decrypted.writeShort(plaintext.length);
                            decrypted.append(plaintext);
                        } catch (Exception e) {
                            if (this.debugLogging) {
                                logDebug(StringTable.text(970, 22, 76) + TlsException.describe(e) + ")");
                            }
                            sendAlert(2, 20);
                            throw new TlsException(286, StringTable.text(992, 20, 80));
                        }
                    } else {
                        // Without AEAD the whole body is decrypted at once and padding and MAC are
                        // checked afterwards.
                        decrypted.writeByte(contentType);
                        decrypted.writeShort(version);
                        byte[] ciphertext = record.readBytes(length);
                        logBytes(StringTable.text(1012, 14, 86), ciphertext);
                        byte[] plaintext = this.session.cipherSuite.suite.decrypt(ciphertext);
                        logBytes(StringTable.text(1026, 14, 117), plaintext);
                        int explicitIvLength = 0;
                        int paddingLength = 0;
                        if (!this.session.cipherSuite.suite.isStreamCipher()) {
                            // For block ciphers the last plaintext byte is the padding length, and
                            // it must be smaller than the plaintext; otherwise alert 20.
                            paddingLength = plaintext[plaintext.length - 1] & 255;
                            if (paddingLength >= plaintext.length) {
                                sendAlert(2, 20);
                                throw new TlsException(286, StringTable.text(1040, 41, 120));
                            } else if (this.session.hasExplicitIv()) {
                                explicitIvLength = 0 + this.session.cipherSuite.suite.ivLength();
                            }
                        }
                        int macLength = this.session.cipherSuite.suite.macLength();
                        // Example: 64 plaintext bytes, a 20-byte MAC and padding length 11 leave
                        // 64-20-12 = 32 bytes; with a 16-byte explicit IV the fragment is 16
                        // bytes.
                        int unpaddedLength = (plaintext.length - macLength) - (this.session.cipherSuite.suite.isStreamCipher() ? 0 : paddingLength + 1);
                        int fragmentLength = unpaddedLength - explicitIvLength;
                        long seq = this.session.cipherSuite.getSequence();
                        // The expected MAC covers only the fragment, after the explicit IV, with
                        // the current read sequence and the record type.
                        byte[] expectedMac = computeRecordMac(this.session.cipherSuite, plaintext, explicitIvLength, fragmentLength, seq, contentType);
                        // Padding and MAC differences are OR-ed into one value and tested once, so
                        // both failures give the same alert 20 and message.
                        int mismatch = 0;
                        if (!this.session.cipherSuite.suite.isStreamCipher() && this.session.isStrictPadding()) {
                            // With strict padding, each padding byte before the length byte must
                            // equal the padding length.
                            for (int j = plaintext.length - 2; j >= (plaintext.length - 1) - paddingLength; j--) {
                                mismatch |= plaintext[j] ^ ((byte) paddingLength);
                            }
                        }
                        for (int k = 0; k < macLength; k++) {
                            mismatch |= plaintext[unpaddedLength + k] ^ expectedMac[k];
                        }
                        if (mismatch != 0) {
                            sendAlert(2, 20);
                            throw new TlsException(286, StringTable.text(1122, 37, 126));
                        }
                        // The fragment length replaces the record length, so the rebuilt header
                        // describes only the data.
                        decrypted.writeShort(fragmentLength);
                        decrypted.append(plaintext, explicitIvLength, fragmentLength);
                    }
                    decrypted.rewind();
                    message = decrypted;
                } else {
                    message = record;
                }
                // Before any session exists this call only checks that some version is enabled; it
                // throws 278 otherwise.
                if (this.session == null && this.pendingState == null) {
                    getMaximumVersion();
                }
                byte recordType = 0;
                int bodyLength = 0;
                if (this.handshakeFragment != null) {
                    // continue a handshake message that started in an earlier record
                    byte[] temp = TlsUtils.combine(this.handshakeFragment, message.bytesFrom(5));
                    message = new TlsBuffer(temp);
                    bodyLength = temp.length;
                    this.handshakeFragment = null;
                    recordType = 22;
                } else {
                    // Otherwise the 5-byte header is read from the message, and bodyLength is
                    // taken from its length field.
                    byte headerType = message.readByte();
                    message.readUInt16();
                    int headerLength = message.readUInt16();
                    recordType = headerType;
                    bodyLength = headerLength;
                }
                if (this.packetLogging) {
                    logPacket(message, processedData.length > 0 ? processedData : null, false);
                }
                switch (recordType) {
                    case 20:
                        // A server must have its master secret before the peer's ChangeCipherSpec;
                        // without one the handshake fails.
                        if (!this.active && this.pendingState.masterSecret == null) {
                            failHandshake(StringTable.text(656, 16, 72));
                            throw null;
                        }
                        // rotateState activates the pending read cipher, so the next record, the
                        // peer's Finished, is decrypted with the new keys.
                        rotateState();
                        break;
                    case 21:
                        byte alertLevel = message.readByte();
                        byte alertDescription = message.readByte();
                        String name = null;
                        boolean tls13 = this.tls13Negotiated;
                        // Under TLS 1.3 description 1 gets its own label instead of a table
                        // lookup; every other value uses the switch.
                        if (1 == alertDescription && tls13) {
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
                        // Such an alert under TLS 1.3 is also added to transcript.
                        if (this.tls13Negotiated && alertDescription == 1) {
                            updateHandshakeHash((byte) 21, message, 0, message.length);
                        }
                        // Description 0: leftover pendingData is flushed first so no received data
                        // is lost, then a warning 0 is sent back unless state 20 was already
                        // reached. A failure to send that reply is ignored.
                        if (alertDescription == 0) {
                            if (this.transport != null) {
                                byte[] pending = this.pendingData;
                                if (pending != null) {
                                    writeToReceiveBuffer(pending, 0, pending.length);
                                }
                            }
                            fireStatus(StringTable.text(1197, 51, 40));
                            if (this.handshakeState != 20) {
                                try {
                                    sendAlert(1, 0);
                                } catch (TlsException e2) {
                                }
                            }
                            // State 20 sends later records straight to the receive buffer and
                            // releases senders waiting in receiveRecord and sendFragments.
                            this.handshakeState = 20;
                            break;
                        } else if (alertLevel == 2) {
                            throw new TlsException(286, StringTable.text(1248, 22, 32) + name);
                        } else {
                            fireStatus(StringTable.text(1270, 15, 68) + name);
                            break;
                        }
                    case 22:
                        while (bodyLength > 0) {
                            // Each handshake message has a 4-byte header, type and 3-byte length,
                            // so its full size is the length plus 4.
                            int start = message.position;
                            long marker = message.peekUnsigned(start + 1, 3);
                            int size = ((int) marker) + 4;
                            // Example: a 100-byte body whose first message declares 40 has size
                            // 44, so that message is copied out and processed, and 56 bytes remain
                            // for the next pass.
                            if (size == bodyLength) {
                                processHandshake(message);
                            } else if (size >= bodyLength) {
                                // incomplete handshake message: kept until the next record arrives
                                this.handshakeFragment = message.bytesFrom(start);
                                bodyLength = 0;
                                continue;
                            } else {
                                processHandshake(new TlsBuffer(message.readBytes(size)));
                            }
                            this.handshakeFragment = null;
                            bodyLength -= size;
                        }
                        break;
                    case 23:
                        // Without a transport, application data is dropped.
                        if (this.transport != null) {
                            int start = message.position;
                            byte[] buf = message.data;
                            int remain = bodyLength;
                            byte[] pending = this.pendingData;
                            // Older leftover goes first so data keeps its order. If it still does
                            // not fit, the new data is appended behind it and nothing new is
                            // written.
                            if (pending != null) {
                                int taken = writeToReceiveBuffer(pending, 0, pending.length);
                                if (taken < this.pendingData.length) {
                                    TlsBuffer rest = new TlsBuffer((this.pendingData.length - taken) + bodyLength);
                                    rest.append(this.pendingData, taken, this.pendingData.length - taken);
                                    rest.append(buf, start, bodyLength);
                                    this.pendingData = rest.data;
                                    break;
                                }
                            }
                            // Whatever the ring cannot take is kept in pendingData; when all of it
                            // fits, pendingData is cleared.
                            int taken = writeToReceiveBuffer(buf, start, remain);
                            if (taken < remain) {
                                this.pendingData = ByteUtil.copyOfRange(buf, start + taken, remain - taken);
                                break;
                            } else {
                                this.pendingData = null;
                                break;
                            }
                        }
                        break;
                    default:
                        // Any other type is accepted only by a server in state 2, where it is read
                        // as an SSLv2-style hello.
                        if (this.handshakeState == 2) {
                            record.rewind();
                            // The masked 2-byte header gives the message length, and the message
                            // type byte must be 1.
                            int mlen = record.readUInt16() & 32767;
                            byte msgType = record.readByte();
                            if (msgType != 1) {
                                throw new TlsException(278, StringTable.text(713, 21, 80));
                            }
                            // The transcript starts with this hello from offset 2, so the 2-byte
                            // header is left out, matching sendLegacyClientHello.
                            this.transcript = new TlsBuffer();
                            updateHandshakeHash(msgType, record, 2, mlen);
                            fireStatus(StringTable.text(2879, 35, 56));
                            short offeredVersion = record.readUInt16();
                            if (offeredVersion < 768) {
                                throw new TlsException(278, StringTable.text(2914, 18, 102));
                            }
                            this.pendingState = copyState();
                            this.pendingState.offeredVersion = offeredVersion;
                            short validatedVersion = validateVersion(offeredVersion);
                            this.pendingState.version = validatedVersion;
                            // Each suite in this format takes 3 bytes, so the byte count is
                            // divided by 3.
                            int cipherSuiteCount = record.readUInt16() / 3;
                            short sessionIdLength = record.readUInt16();
                            short challengeLength = record.readUInt16();
                            int[] cipherSuites = new int[cipherSuiteCount];
                            for (int j = 0; j < cipherSuiteCount; j++) {
                                cipherSuites[j] = record.readUInt24();
                            }
                            fireStatus(describeSuites(cipherSuites));
                            CipherSuiteSelector selector = CipherSuiteSelector.select(cipherSuites, this.credential, null, this.suitePattern, this.resumed, this.allowWeakDhParams, false, getMaximumVersion());
                            if (selector == null) {
                                sendAlert(2, 40);
                                throw new TlsException(278, StringTable.text(2932, 33, 32));
                            }
                            fireStatus(describeVersion((int) validatedVersion));
                            fireStatus(StringTable.text(2965, 23, 26) + selector);
                            // The client's session id is read past and a fresh 32-byte id is
                            // created instead.
                            record.readBytes(sessionIdLength);
                            this.pendingState.sessionId = CipherFactory.randomBytes(32);
                            byte[] random = generateRandom();
                            byte[] challenge = record.readBytes(challengeLength);
                            // A challenge of fewer than 16 bytes is rejected before it is used.
                            if (challengeLength < 16) {
                                throw new TlsException(278, StringTable.text(2988, 36, 84));
                            }
                            // bring the random value to exactly 32 bytes
                            if (challengeLength >= 16 && challengeLength < 32) {
                                byte[] padded = new byte[32];
                                // Example: a 16-byte challenge lands in bytes 16 to 31 behind 16
                                // zero bytes, the same value sendLegacyClientHello keeps as its
                                // random.
                                System.arraycopy(challenge, 0, padded, 32 - challengeLength, challengeLength);
                                challenge = padded;
                            } else if (challengeLength > 32) {
                                byte[] trimmed = new byte[32];
                                System.arraycopy(challenge, challenge.length - 32, trimmed, 0, 32);
                                challenge = trimmed;
                            }
                            this.pendingState.clientRandom = challenge;
                            this.pendingState.serverRandom = random;
                            // Both directions get a fresh cipher from the selected suite with
                            // sequence 0 before the server hello is sent.
                            this.pendingState.cipherSuite.suite = selector.createCipher(this.pendingState.cipherSuite.keyMaterial);
                            this.pendingState.writeCipherSuite.suite = selector.createCipher(this.pendingState.writeCipherSuite.keyMaterial);
                            this.pendingState.cipherSuite.sequence = 0;
                            this.pendingState.writeCipherSuite.sequence = 0;
                            this.pendingState.reset();
                            // A null cached session makes sendServerHello run the full handshake.
                            sendServerHello((CachedSession) null);
                            break;
                        } else {
                            throw new TlsException(278, StringTable.text(672, 41, 86));
                        }
                }
            }
        }
    }


    public final short getMaximumVersion() {
        // Returns the highest enabled version and throws 278 when no version flag is set. With
        // isTls13Enabled the legacy field stays 0x0303 and 0x0304 is offered in
        // supported_versions.
        if (isTls12Enabled() || isTls13Enabled()) {
            return 0x0303;
        } else if (isTls11Enabled()) {
            return 0x0302;
        } else if (isTls10Enabled()) {
            return 0x0301;
        } else if (isSsl3Enabled()) {
            return 0x0300;
        } else {
            throw new TlsException(278, StringTable.getString(7951, 38, 118));
        }
    }

    public final void sendHandshakeMessage(TlsBuffer msg) {
        // Patches the 3-byte length placeholder from newHandshakeBuffer with the body length,
        // which excludes the 1-byte type and 3-byte length; a 200-byte buffer gets 196. The whole
        // message, header included, goes into transcript before it is sent as content type
        // 22.
        msg.putUint24At(1, msg.length - 4);
        transcript.writeBytes(msg.data, 0, msg.length);
        sendMessage((byte) 22, pendingState.protocolVersion, msg);
    }

    /**
     * 32 fresh random bytes; copyState builds its randoms differently, with a time prefix.
     */
    public final byte[] generateRandom() {
        return CipherFactory.randomBytes(32);
    }

    /**
     * Builds the SSLv2-compatible hello by hand and writes it with writeRecord, so no record
     * framing or encryption is added.
     */
    public final void sendLegacyClientHello() {
        // The SSLv2-compatible form is used only when SSL 3.0 is enabled and TLS
        // 1.3 is not. Otherwise the regular ClientHello is sent.
        if (!isSsl3Enabled() || isTls13Enabled()) {
            sendClientHello();
            return;
        }

        // A new hello resets state, the server random, the transcript and the pending session.
        handshakeState = HANDSHAKE_NONE;
        serverRandom = null;
        transcript = new TlsBuffer();
        pendingState = copyState();

        TlsBuffer buf = new TlsBuffer();

        // SSLv2-compatible ClientHello
        buf.writeUint16(0);
        // The hello starts with type 1 and then the highest enabled version.
        buf.write((byte) 1);
        pendingState.offeredVersion = getMaximumVersion();
        buf.write(pendingState.offeredVersion);

        // Log the enabled versions
        fireStatus(describeEnabledVersions());

        // Select suites
        int[] suites = CipherSuiteSelector.selectSuites(suitePattern, pendingState.offeredVersion, allowWeakDhParams, enabledVersions, ConfigHandler.hostPattern);

        byte[] sessionId = pendingState.sessionId;
        if (sessionId == null) {
            sessionId = ConfigHandler.EMPTY_BYTES;
        }

        // Suite specs use 3 bytes each here, and the session id and challenge lengths follow.
        buf.writeUint16(suites.length * 3);
        buf.writeUint16(sessionId.length);
        buf.writeUint16(0x0010); // challenge length

        for (int i = 0; i < suites.length; i++) {
            buf.writeUint24(suites[i]);
        }

        fireStatus(describeSuites(suites));

        buf.writeBytes(sessionId);

        // Challenge (16 bytes, zeroed)
        for (int i = 0; i < 16; i++) {
            // The first 16 bytes of the client random are zeroed and the last 16 are sent as the
            // challenge, so the kept random equals the 32-byte form the server builds by
            // left-padding.
            pendingState.clientRandom[i] = 0;
        }
        buf.writeBytes(pendingState.clientRandom, 16, 16);

        // SSLv2 record header: two-byte length with the high bit set
        buf.write(0, (long) ((buf.length - 2 & 0x7FFF) | 0x8000));
        // The transcript leaves out the 2-byte header, matching the server side of this format.
        transcript.writeBytes(buf.data, 2, buf.length - 2);

        writeRecord(buf);

        fireStatus(StringTable.getString(6331, 31, 54));
    }

    /**
     * Mirror of getMaximumVersion: returns the lowest enabled version, with the same 278 failure.
     */
    public final short getMinimumVersion() {
        if (isSsl3Enabled()) {
            return 0x0300;
        } else if (isTls10Enabled()) {
            return 0x0301;
        } else if (isTls11Enabled()) {
            return 0x0302;
        } else if (isTls12Enabled() || isTls13Enabled()) {
            return 0x0303;
        } else {
            throw new TlsException(278, StringTable.getString(7989, 38, 78));
        }
    }

    /**
     * With neither recordBuffer nor transport set, nothing is written.
     */
    public final void writeRecord(TlsBuffer record) {
        byte[] data = record.data;
        int len = record.length;

        if (recordBuffer != null) {
            // Records build up here during a batched flight and are sent together by
            // flushPendingRecord.
            recordBuffer.writeBytes(data, 0, len);
        } else if (transport != null) {
            transport.writeFragment(data, 0, len, 1, len);
        }
    }

    public final void sendClientHello() {
        // A new hello resets state and the server random, so an old ServerHello cannot be used
        // again.
        handshakeState = HANDSHAKE_NONE;
        serverRandom = null;

        // Keep the running state when it can be reused for a TLS 1.3 retry
        if (transcript == null || !isTls13Enabled() || (pendingState != null && !pendingState.retried)) {
            // On a TLS 1.3 retry the transcript, which already holds the hashed first hello and
            // the retry message, is kept along with pendingState and its selectedGroup and cookie.
            transcript = new TlsBuffer();
            pendingState = copyState();
        }

        pendingState.offeredVersion = getMaximumVersion();
        // The record-layer version follows the offered version, except with tls13Negotiated or on a
        // retried state, where it is left unchanged.
        if (!tls13Negotiated && !pendingState.retried) {
            pendingState.protocolVersion = pendingState.offeredVersion;
        }

        // Suite selection uses 0x0304 when isTls13Enabled holds, even though the hello
        // body carries the legacy version.
        int effectiveVersion = isTls13Enabled() ? 0x0304 : pendingState.offeredVersion;
        // Suites are chosen with 0x0304 when TLS 1.3 is enabled, while the hello body still
        // carries the legacy version.
        cipherSuites = CipherSuiteSelector.selectSuites(suitePattern, effectiveVersion, allowWeakDhParams, enabledVersions, ConfigHandler.hostPattern);

        fireStatus(describeEnabledVersions());
        fireStatus(describeSuites(cipherSuites));

        // ClientHello message
        TlsBuffer buf = newHandshakeBuffer((byte) 1);
        buf.write(pendingState.offeredVersion);
        buf.writeBytes(pendingState.clientRandom);

        // A session id from copyState, taken from the current session or a cached one, asks the
        // server to resume.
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

        if (isTls13Enabled()) {
            // TLS 1.3 extensions: supported versions
            TlsBuffer versionsExt = new TlsBuffer();
            // Cleared on every hello so offeredVersions matches exactly the versions offered,
            // highest first.
            offeredVersions.clear();
            // 0x0304 always comes first, and lower versions follow only when their flag is set.
            versionsExt.writeUint16(0x0304);
            offeredVersions.add(Integer.valueOf(0x0304));
            if (isTls12Enabled()) {
                versionsExt.writeUint16(0x0303);
                offeredVersions.add(Integer.valueOf(0x0303));
            }
            if (isTls11Enabled()) {
                versionsExt.writeUint16(0x0302);
                offeredVersions.add(Integer.valueOf(0x0302));
            }
            if (isTls10Enabled()) {
                versionsExt.writeUint16(0x0301);
                offeredVersions.add(Integer.valueOf(0x0301));
            }
            if (isSsl3Enabled()) {
                versionsExt.writeUint16(0x0300);
                offeredVersions.add(Integer.valueOf(0x0300));
            }
            // The version list has a one-byte length prefix, so writeExtension gets 1.
            writeExtension(exts, 43, versionsExt.toBytes(), 1);

            // Key share
            TlsBuffer shares = new TlsBuffer();
            TlsBuffer keyShareList = new TlsBuffer();
            String[] groupNames = StringUtil.split(defaultCurveList, ",", true, false);
            keyShareExchanges.clear();
            keyShareGroupIds.clear();

            for (int idx = 0; idx < groupNames.length; idx++) {
                String name = groupNames[idx];
                int groupId = TlsUtils.nameToId(name);
                // Every configured group is recorded, including groups that get no share.
                keyShareGroupIds.add(Integer.valueOf(groupId));
                // Every configured group is listed in supported_groups. Only groups named in
                // keyShareGroupList get a key share, and on a retried state only the group equal to
                // selectedGroup gets one.
                shares.writeUint16(groupId);

                boolean sendsShare = keyShareGroupList.contains(name);
                if (pendingState.retried) {
                    sendsShare = (groupId == pendingState.selectedGroup);
                }

                if (sendsShare) {
                    KeyExchange ke;
                    // When isEcGroup(groupId) holds, an ECDHE share is generated;
                    // otherwise a DH share is used.
                    if (isEcGroup(groupId)) {
                        ke = KeyExchange.createEcdhe();
                        EcdheKeyExchange ecdhe = (EcdheKeyExchange) ke;
                        ecdhe.setCurve(groupId, true);
                        ecdhe.generate();
                    } else {
                        ke = KeyExchange.createDh();
                        ke.init(false, groupId, true);
                    }
                    // The exchange is kept so processServerHello can match the server's share by
                    // group.
                    keyShareExchanges.add(ke);
                    // Each key share entry is group, 2-byte public value length and public value.
                    keyShareList.writeUint16(groupId);
                    byte[] pubValue = ke.getPublicValue();
                    keyShareList.writeUint16(pubValue.length);
                    keyShareList.writeBytes(pubValue);
                    logBytes(StringTable.getString(6397, 17, 41), pubValue);
                    // A retried state sends a single share.
                    if (pendingState.retried) break;
                }
            }
            // supported_groups lists every group, and key_share carries only the generated shares;
            // both use 2-byte list prefixes.
            writeExtension(exts, 10, shares.toBytes(), 2);
            writeExtension(exts, 51, keyShareList.toBytes(), 2);

            // Cookie kept in the retried state
            if (isTls13Enabled() && pendingState.retried && pendingState.cookie != null) {
                // Extension 44 echoes the stored cookie only on a retried state.
                writeExtension(exts, 44, pendingState.cookie, 2);
            }

            new TlsBuffer();

            // PSK key exchange modes
            TlsBuffer pskModes = new TlsBuffer();
            // Only PSK mode 1 is offered, with a one-byte list length.
            pskModes.writeUint8(0x01);
            writeExtension(exts, 45, pskModes.toBytes(), 1);
        }

        // SNI extension
        boolean hasSni = false;
        // The name is sent only when it is non-empty and matches neither pattern.
        if (serverName != null && serverName.length() != 0) {
            String p1 = StringTable.getString(8240, 65, 39);
            String p2 = StringTable.getString(8305, 34, 6);
            if (!serverName.matches(p1) && !serverName.matches(p2)) {
                hasSni = true;
            }
        }
        if (hasSni) {
            byte[] sniBytes = StringUtil.toAsciiBytes(serverName);
            exts.writeUint16(0);
            // Example: an 11-byte name gives extension length 16 and list length 14, then entry
            // type 0 and the 2-byte name length.
            exts.writeUint16(sniBytes.length + 1 + 2 + 2);
            exts.writeUint16(sniBytes.length + 1 + 2);
            exts.writeUint8(0);            // host
            exts.writeUint16(sniBytes.length);
            exts.writeBytes(sniBytes);
        }

        if (isTls13Enabled()) {
            // Signature algorithms
            TlsBuffer schemes = new TlsBuffer();
            // Under TLS 1.3 each scheme name becomes a 2-byte id in extension 13.
            String[] schemeNames = StringUtil.split(signatureSchemeList, ",", true, false);
            for (int idx = 0; idx < schemeNames.length; idx++) {
                schemes.writeUint16(TlsUtils.signatureNameToId(schemeNames[idx]));
            }
            writeExtension(exts, 13, schemes.toBytes(), 2);
        } else {
            // Elliptic curves
            if (CipherSuiteSelector.hasEcSuites(cipherSuites)) {
                TlsBuffer curves = new TlsBuffer();
                String[] curveNames = StringUtil.split(this.ecCurveList, ",", true, false);
                for (int i = 0; i < curveNames.length; i++) {
                    curves.writeUint16(TlsUtils.nameToId(curveNames[i]));
                }
                writeExtension(exts, 10, curves.toBytes(), 2);
                curves.reset();
                for (int i = 0; i < ecPointFormats.length; i++) {
                    curves.writeUint8(ecPointFormats[i]);
                }
                writeExtension(exts, 11, curves.toBytes(), 1);
            }

            // Signature algorithms
            if (isTls12Enabled() && !StringUtil.isEmpty(signatureAlgorithmList)) {
                byte[] sigAlgs = parseSigAlgs(signatureAlgorithmList);
                if (sigAlgs.length > 0) {
                    exts.writeUint16(13);
                    // The extension length is the pair bytes plus their own 2-byte length.
                    exts.writeUint16(sigAlgs.length + 2);
                    exts.writeUint16(sigAlgs.length);
                    exts.writeBytes(sigAlgs);
                }
            }
        }

        // ALPN
        if (!StringUtil.isEmpty(alpnProtocols)) {
            // Entries are split on commas and each gets a one-byte length prefix.
            String[] protos = StringUtil.splitSimple(alpnProtocols, ",");
            if (protos.length > 0) {
                TlsBuffer protoList = new TlsBuffer();
                for (int i = 0; i < protos.length; i++) {
                    if (protos[i].length() <= 255) {
                        protoList.write((byte) (protos[i].length() & 0xFF));
                        protoList.writeBytes(StringUtil.getBytes(protos[i]));
                    }
                }
                byte[] protoBytes = protoList.toBytes();
                // Extension 16 is written as type, total length, list length and entries.
                exts.writeUint16(16);
                exts.writeUint16(protoBytes.length + 2);
                exts.writeUint16(protoBytes.length);
                exts.writeBytes(protoBytes);
            }
        }

        // Renegotiation info
        if (allowRenegotiation && !isTls13Enabled()) {
            // renegotiation_info (65281) carries ownVerifyData with a 1-byte length, and only
            // when TLS 1.3 is not offered.
            writeExtension(exts, 65281, ownVerifyData, 1);
        }

        // Transport parameters
        if (handshakeDone && transportParameters != null) {
            // Extension 57 is written only after handshakeDone and only when transportParameters is set.
            exts.writeUint16(57);
            exts.writeUint16(transportParameters.length);
            exts.writeBytes(transportParameters);
        }

        // Extra extensions
        if (extraExtensions != null && extraExtensions.length > 0) {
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

        // Sending also appends the hello to transcript, which later hashes start from.
        sendHandshakeMessage(buf);
        fireStatus(StringTable.getString(6373, 24, 117));
    }

    /**
     * Short names for the five versions 0x0300 to 0x0304; anything else gets a generic name.
     */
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

    /**
     * Returns a plain digest when the current or pending session has negotiated a version that is
     * neither TLS 1.3 nor SSL, and the result of CipherFactory.createHmac for the name otherwise.
     */
    public final Digest createHash(String algoName) {
        boolean useDigest = (session != null && session.isNegotiated() && !session.isTls13() && !session.isSsl());
        if (!useDigest) {
            useDigest = (pendingState != null && pendingState.isNegotiated() && !pendingState.isTls13() && !pendingState.isSsl());
        }
        return useDigest ? CipherFactory.createDigest(algoName) : CipherFactory.createHmac(algoName);
    }

    /**
     * The header is type plus a 3-byte zero length; sendHandshakeMessage patches the length once
     * the body is complete.
     */
    public final TlsBuffer newHandshakeBuffer(byte type) {
        TlsBuffer buf = new TlsBuffer();
        buf.write(type);
        buf.writeUint24(0); // length placeholder (patched later)
        return buf;
    }

    /**
     * After this, writeRecord collects records in the buffer until flushPendingRecord sends them.
     */
    public final void initOutputBuffer() {
        recordBuffer = new TlsBuffer(16384);
    }

    /**
     * A flag of 0, the message type of a HelloRequest, is never added to the transcript.
     */
    public final void updateHandshakeHash(byte flag, TlsBuffer data, int offset, int length) {
        if (flag == 0) return;
        transcript.writeBytes(data.data, offset, length);
    }

    /**
     * Once handshakeDone is true, data goes out as is with no record header; before that it is
     * framed and encrypted.
     */
    public final void sendMessage(byte type, short version, TlsBuffer data) {
        if (handshakeDone) {
            // Written as is, without a record header
            writeRecord(data);
            if (packetLogging) {
                logPacket(data, null, true);
            }
        } else {
            // Wrap in a record, encrypting it if keys are active
            sendEncryptedRecord(type, version, data.data, 0, data.length);
        }
    }

    public final void sendEncryptedRecord(byte contentType, short version, byte[] payload, int offset, int length) {
        // With tls13Negotiated the record version is fixed at 0x0303 and the outer content type
        // becomes 0x17. The real type is appended inside the plaintext.
        short recVersion = (short) (tls13Negotiated ? 0x0303 : version & 0xFFFF);

        // The plaintext record is built first; it is sent as is without keys, and re-read for
        // encryption with them.
        TlsBuffer headerBuf = new TlsBuffer();
        headerBuf.write(contentType);
        headerBuf.write((long) recVersion, 2);
        headerBuf.write((long) length, 2);
        headerBuf.writeBytes(payload, offset, length);

        // Encryption applies once the current session's write cipher is enabled.
        if (session != null && session.writeCipherSuite.enabled) {
            headerBuf.rewind();
            byte origContentType = headerBuf.readByte();
            short origVersion = headerBuf.readShort();
            byte encryptedContentType = tls13Negotiated ? 0x17 : origContentType;
            int recordLen = headerBuf.readUint16();

            TlsBuffer innerBuf = new TlsBuffer();
            int blockSize = session.writeCipherSuite.suite.blockSize();
            byte[] plaintext = headerBuf.readBytes(recordLen);

            byte[] fullPlaintext;
            if (tls13Negotiated) {
                logBytes(StringTable.getString(0xA8, 14, 0x53), plaintext);
                // Under TLS 1.3 the real type is appended to the content and no zero padding is
                // added.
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

            if (session.writeCipherSuite.suite.isAead()) {
                // AEAD mode
                TlsBuffer aad = new TlsBuffer();
                TlsBuffer nonce = new TlsBuffer();
                long seqNum = session.writeCipherSuite.getSequence();

                // TLS 1.3 nonce: fixed IV XOR sequence. The additional data carries the final
                // length, content plus type byte plus tag; for example 100 content bytes with a
                // 16-byte tag give 117.
                if (tls13Negotiated) {
                    nonce.writeBytes(xorSequenceNumber(session.writeCipherSuite.suite.getFixedIv(), seqNum));
                    aad.write(encryptedContentType);
                    aad.write(origVersion);
                    recordLen = fullPlaintext.length;
                    recordLen += session.writeCipherSuite.suite.macLength();
                } else {
                    // Pre-1.3 nonce: fixed IV followed by the 8-byte sequence. The additional data
                    // starts with the same sequence, and the length is the plaintext length.
                    nonce.writeBytes(session.writeCipherSuite.suite.getFixedIv());
                    nonce.write(seqNum);
                    aad.write(seqNum);
                    aad.write(encryptedContentType);
                    aad.write(origVersion);
                }
                aad.writeUint16(recordLen);

                session.writeCipherSuite.suite.prepareEncrypt(nonce.toBytes(), aad.toBytes(), null);
                if (debugLogging) {
                    logBytes(StringTable.getString(0xCF, 18, 23), nonce.toBytes());
                    logBytes(StringTable.getString(0xE1, 28, 125), aad.toBytes());
                    logBytes(StringTable.getString(0xFD, 16, 42), CipherFactory.intToBytes(session.writeCipherSuite.suite.ivLength));
                }

                byte[] ciphertext = session.writeCipherSuite.suite.encrypt(fullPlaintext);
                logBytes(StringTable.getString(0x10D, 23, 0x42), ciphertext);

                if (tls13Negotiated) {
                    finalRecord.writeUint16(ciphertext.length);
                } else {
                    // The pre-1.3 record carries the sequence as its 8-byte explicit nonce, which
                    // the receiving side of handleRecords reads first.
                    finalRecord.writeUint16(ciphertext.length + 8);
                    finalRecord.write(seqNum);
                }
                finalRecord.writeBytes(ciphertext);
            } else {
                // Block cipher mode
                if (!session.writeCipherSuite.suite.isStreamCipher() && session.version >= 0x0302) {
                    // TLS 1.1+ explicit IV
                    byte[] iv = CipherFactory.randomBytes(blockSize);
                    innerBuf.writeBytes(iv);
                }

                innerBuf.writeBytes(fullPlaintext);

                long seqNum = session.writeCipherSuite.getSequence();
                // The MAC covers only the plaintext, not the explicit IV, with the write sequence
                // and the outer type.
                byte[] mac = computeRecordMac(session.writeCipherSuite, fullPlaintext, 0, fullPlaintext.length, seqNum, encryptedContentType);
                innerBuf.writeBytes(mac);

                if (!session.writeCipherSuite.suite.isStreamCipher()) {
                    // CBC padding
                    int padLen = blockSize - (innerBuf.length + 1) % blockSize;
                    if (padLen == blockSize) padLen = 0;
                    for (int i = 0; i <= padLen; i++) {
                        innerBuf.writeUint8(padLen);
                    }
                }

                byte[] fullInner = innerBuf.toBytes();
                logBytes(StringTable.getString(0x124, 5, 0x54), fullInner);
                byte[] ciphertext = session.writeCipherSuite.suite.encrypt(fullInner);
                logBytes(StringTable.getString(0x129, 9, 0x46), ciphertext);
                finalRecord.writeUint16(ciphertext.length);
                finalRecord.writeBytes(ciphertext);
            }

            // The encrypted record goes through writeRecord, so it is batched when recordBuffer is
            // set.
            writeRecord(finalRecord);
            if (packetLogging) {
                logPacket(headerBuf, finalRecord, true);
            }
        } else {
            // No encryption
            writeRecord(headerBuf);
            if (packetLogging) {
                logPacket(headerBuf, null, true);
            }
        }
    }

    public final void sendAlert(int level, int description) {
        TlsBuffer alert = new TlsBuffer(2);
        alert.write((byte) level);
        alert.write((byte) description);
        // The pending state's version is preferred, so an alert during a handshake uses the
        // version being negotiated.
        TlsSession targetSession = (pendingState != null) ? pendingState : session;
        // Through sendMessage the alert is encrypted once the write cipher is active.
        sendMessage((byte) 21, targetSession.protocolVersion, alert);
    }

    public final void reportError(int alertCode, String detail) {
        if (transport != null) {
            new TlsException(null, alertCode, detail);
            TlsConnection connection = transport;
        }
    }

    /**
     * Any exception is wrapped as a TlsException. reportOutcome runs except in state 10, where
     * reportConnection already reported a finished handshake.
     */
    public final void handleException(Exception ex) {
        TlsException tlsEx = (ex instanceof TlsException) ? (TlsException) ex : new TlsException(ex);
        if (transport != null) {
            TlsConnection connection = transport;
        }
        if (handshakeState != 10) {
            reportOutcome(tlsEx);
        }
    }

  // ----- hex dump (controlled by debugLogging) ---------------------------

  public void logBytes(String label, byte data[]) {
    if (!debugLogging) return;
    // The header holds the label and the byte count, followed by lines of 16 bytes.
    String dump = TextBuilder.of("==", label).append(EncodedStrings.decode(8576, 3, 65))
        .append(data.length).append(EncodedStrings.decode(8579, 9, 23)).toString();
    String hexDigits = EncodedStrings.decode(8588, 16, 99);
    String asciiLine = "";
    for (int i = 0; i < data.length; i++) {
      // Two hex digits per byte, high nibble first, each followed by a space.
      dump = TextBuilder.of(dump)
          .append(hexDigits.charAt((data[i] & 255) >> 4))
          .append(hexDigits.charAt(data[i] & 15))
          .append(" ").toString();
      // Bytes 32 to 126 appear as characters in the text column; all others appear as dots.
      if (data[i] >= 32 && data[i] <= 126)
        asciiLine = TextBuilder.of(asciiLine).append((char) data[i]).toString();
      else
        asciiLine += ".";
      // After every 16th byte the text column is appended and the line ends.
      if ((i + 1) % 16 == 0) {
        dump = TextBuilder.of(dump).append(EncodedStrings.decode(8604, 4, 56))
            .append(asciiLine).append("\r\n").toString();
        asciiLine = "";
      }
    }
    if (asciiLine.length() > 0) {
      // A last short line is padded once per missing byte so its text column lines up; 20 bytes
      // leave 4 on the last line and 12 pads.
      for (int pad = 16 - asciiLine.length(); pad > 0; pad--)
        dump = TextBuilder.of(dump).append(EncodedStrings.decode(8608, 3, 60)).toString();
      dump = TextBuilder.of(dump).append(EncodedStrings.decode(8611, 4, 33))
          .append(asciiLine).toString();
    }
    // The dump goes through fireStatus, so without a listener it is built and then dropped.
    fireStatus(dump);
  }

  // ----- key expansion ----------------------------------------------------

  public final void deriveKeys(TlsSession tlsState) {
    byte masterSecret[] = tlsState.masterSecret;
    CipherSuiteSelector suite = tlsState.writeCipherSuite.suite;
    byte label[];
    // SSL 3.0 uses an empty label and all later versions a fixed key expansion label.
    if (tlsState.isSsl3())
      label = ByteUtil.EMPTY_BYTES;
    else
      label = TlsUtils.KEY_EXPANSION_LABEL;
    // The seed puts the server random first, the reverse of the master secret seed in
    // computeMasterSecret.
    byte seed[] = TlsUtils.computeSeed(tlsState.serverRandom, tlsState.clientRandom);
    if (suite.isAead()) {
      // AEAD key block: two keys and two 4-byte implicit IVs. Example: 16-byte keys need 40 bytes.
      int keyLength = suite.keyLength * 2 + 8;
      byte keyExpansion[] = tlsState.computePrf(masterSecret, label, seed, keyLength);
      logBytes(EncodedStrings.decode(7635, 9, 114), keyExpansion);
      TlsBuffer keyBlock = new TlsBuffer(keyExpansion);
      byte clientWriteKey[] = keyBlock.readBytes(suite.keyLength);
      byte serverWriteKey[] = keyBlock.readBytes(suite.keyLength);
      byte clientWriteIV[] = keyBlock.readBytes(4);
      byte serverWriteIV[] = keyBlock.readBytes(4);
      byte noIv[] = ByteUtil.EMPTY_BYTES;
      // AEAD keys get an empty IV here, and the 4-byte fixed IVs are set through setIvs.
      tlsState.setClientWriteKey(clientWriteKey, noIv);
      tlsState.setServerWriteKey(serverWriteKey, noIv);
      tlsState.setIvs(clientWriteIV, serverWriteIV);
    } else {
      // A fixed 256 bytes is produced, read in order: client MAC, server MAC, client key, server
      // key, client IV, server IV. Example: 20-byte MACs, 16-byte keys and 16-byte IVs use 104
      // bytes.
      int keyLength = 256;
      byte keyExpansion[] = tlsState.computePrf(masterSecret, label, seed, keyLength);
      logBytes(EncodedStrings.decode(7644, 9, 106), keyExpansion);
      TlsBuffer expandedKeyBuf = new TlsBuffer(keyExpansion);
      byte clientMac[] = expandedKeyBuf.readBytes(suite.macLength());
      logBytes(EncodedStrings.decode(7653, 14, 26), clientMac);
      byte serverMac[] = expandedKeyBuf.readBytes(suite.macLength());
      logBytes(EncodedStrings.decode(7667, 14, 51), serverMac);
      byte clientWriteKey[] = expandedKeyBuf.readBytes(suite.keyLength);
      byte serverWriteKey[] = expandedKeyBuf.readBytes(suite.keyLength);
      // Export suites widen the short keys with a seed in the reverse order (clientRandom first).
      // The IVs then come from a separate PRF with an empty secret, so the buffer is replaced. For
      // example, an 8-byte IV needs 16 bytes.
      if (suite.isExportable()) {
        byte exportSeed[] = TlsUtils.computeSeed(tlsState.clientRandom, tlsState.serverRandom);
        clientWriteKey = tlsState.computePrf(clientWriteKey, TlsUtils.CLIENT_WRITE_LABEL,
            exportSeed, suite.exportKeyLength());
        serverWriteKey = tlsState.computePrf(serverWriteKey, TlsUtils.SERVER_WRITE_LABEL,
            exportSeed, suite.exportKeyLength());
        keyLength = suite.ivLength() * 2;
        seed = tlsState.computePrf(ByteUtil.EMPTY_BYTES, TlsUtils.IV_BLOCK_LABEL,
            exportSeed, keyLength);
        expandedKeyBuf = new TlsBuffer(seed);
      }
      byte clientWriteIV[] = expandedKeyBuf.readBytes(suite.ivLength());
      byte serverWriteIV[] = expandedKeyBuf.readBytes(suite.ivLength());
      logBytes(EncodedStrings.decode(7681, 21, 90), clientWriteKey);
      logBytes(EncodedStrings.decode(7702, 21, 44), serverWriteKey);
      logBytes(EncodedStrings.decode(7723, 9, 3), clientWriteIV);
      logBytes(EncodedStrings.decode(7732, 9, 110), serverWriteIV);
      // MAC keys are installed first, then each key with its IV.
      tlsState.setMacKeys(clientMac, serverMac);
      tlsState.setClientWriteKey(clientWriteKey, clientWriteIV);
      tlsState.setServerWriteKey(serverWriteKey, serverWriteIV);
    }
  }

  public final void reportOutcome(TlsException outcome) {
    // handshakeOutcome is updated only when the handshake listener is a CertificateRequestHandler.
    if (handshakeListener != null && handshakeListener instanceof CertificateRequestHandler) {
      CertificateRequestHandler handler = (CertificateRequestHandler) handshakeListener;
      handshakeOutcome = outcome;
      handler.setOutcome(outcome);
    }
    if (transport != null) {
      // When the transport has protocol flags, their enabled field is set to true.
      TlsConnection flags = transport.protocolFlags;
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
  public final void sendServerHello(CachedSession cachedSession) {
    TlsSession state = pendingState;
    // The version field is chosen from the pending version, while the extensions below follow
    // tls13Negotiated.
    boolean isTls13 = TlsSession.isTls13(state.version);
    TlsBuffer body = newHandshakeBuffer((byte) 2);
    if (isTls13) {
      body.writeShort(771);
    } else {
      body.writeVersion(state.version);
    }
    body.writeBytes(state.serverRandom);
    // The session id goes out with a one-byte length; under TLS 1.3 it echoes the client's id.
    body.writeByte(state.sessionId.length);
    body.writeBytes(state.sessionId);
    int ciphersuite = state.writeCipherSuite.suite.suiteId;
    body.writeShort(ciphersuite);
    TlsBuffer extensions = new TlsBuffer();
    if (tls13Negotiated) {
      body.writeByte(state.writeCipherSuite.compressionMethod);
      // extension 51 (key_share) followed by extension 43 (supported_versions)
      extensions.writeShort(51);
      // The key share holds the server group, 2-byte length and public value.
      TlsBuffer keyShare = new TlsBuffer();
      keyShare.writeShort(state.keyExchange.group);
      byte publicValue[] = state.keyExchange.getPublicValue();
      keyShare.writeShort(publicValue.length);
      keyShare.writeBytes(publicValue);
      extensions.writeShort(keyShare.length);
      extensions.writeBytes(keyShare.toBytes());
      keyShare.reset();
      // The buffer is reused for supported_versions, which holds only the chosen version.
      keyShare.writeVersion(state.version);

      extensions.writeShort(43);
      extensions.writeShort(keyShare.length);
      extensions.writeBytes(keyShare.toBytes());
    } else {
      body.writeByte(state.writeCipherSuite.compressionMethod);
      // Pre-1.3 EC suites answer with point formats.
      if (CipherSuiteSelector.isEcSuite(ciphersuite)) {
        // include ec_point_formats
        TlsBuffer pointFormats = new TlsBuffer();
        for (int i = 0; i < ecPointFormats.length; i++)
          pointFormats.writeByte(ecPointFormats[i]);
        writeExtension(extensions, 11, pointFormats.toBytes(), 1);
      }
    }
    // The extension block and its length are written only when something was added.
    if (extensions.length > 0) {
      body.writeShort(extensions.length);
      body.writeBytes(extensions.toBytes());
    }
    sendHandshakeMessage(body);

    if (debugLogging) {
      logBytes(EncodedStrings.decode(6414, 11, 100), body.toBytes());
    }
    fireStatus(EncodedStrings.decode(6425, 24, 96));
    if (tls13Negotiated) {
      // continueHandshake derives and installs the handshake keys from the transcript, which now
      // ends with this ServerHello, so the messages after it go out encrypted.
      continueHandshake();
      // Message type 8 with an empty extension list, two zero bytes.
      body = newHandshakeBuffer((byte) 8);
      TlsBuffer extensionData = new TlsBuffer();
      body.writeShort(extensionData.length);
      body.writeBytes(extensionData.toBytes());
      sendHandshakeMessage(body);
      fireStatus(EncodedStrings.decode(3024, 33, 127));
      // A certificate request is sent only when requested and the suite is not anonymous; it lists
      // signatureSchemeList in extension 13.
      if (closeRequested && !pendingState.writeCipherSuite.suite.isAnonymous()) {
        body = newHandshakeBuffer((byte) 13);
        int listSize = pendingState.certificateRequestContext != null ? pendingState.certificateRequestContext.length : 0;
        body.writeByte(listSize);
        if (listSize > 0) {
          body.writeBytes(pendingState.certificateRequestContext);
        }
        extensionData = new TlsBuffer();
        extensionData.writeShort(13);
        String schemes[] = ListParser.cipherSuiteList(signatureSchemeList, ",", true, false);
        // Extension length 2 + 2n and list length 2n for n schemes.
        extensionData.writeShort(2 + schemes.length * 2);
        extensionData.writeShort(schemes.length * 2);
        for (int i = 0; i < schemes.length; i++)
          extensionData.writeShort(TlsUtils.suiteCode(schemes[i]));
        body.writeShort(extensionData.length);
        body.writeBytes(extensionData.toBytes());
        sendHandshakeMessage(body);
        fireStatus(EncodedStrings.decode(6588, 31, 8));
      }
      // Certificate, CertificateVerify and Finished follow in this order, and each is hashed
      // before the next is signed or MACed.
      this.sendCertificateMessage();
      this.sendCertificateVerify();
      this.sendFinished(pendingState);
      // After its Finished the server writes with application keys, while reading stays on
      // handshake keys.
      setKeysActive(true);
      // State 3 waits for the client certificate; state 8 waits for the client Finished.
      handshakeState = (closeRequested && !pendingState.writeCipherSuite.suite.isAnonymous()) ? 3 : 8;
      return;
    }

    handshakeState = 8;
    if (session == null) {
      // A server without a session gets a fresh state here, which later rotation fills.
      session = copyState();
    }
    if (cachedSession != null) {
      TlsSession current = pendingState;
      // Resumption takes the cached master secret, derives keys, and sends ChangeCipherSpec and
      // Finished at once.
      current.masterSecret = cachedSession.masterSecret;
      resumed = true;
      deriveKeys(current);
      sendChangeCipherSpec();
      sendFinished(pendingState);
    } else {
      // The full flight is batched in recordBuffer, and the finally block sends it even when a
      // step throws.
      recordBuffer = new TlsBuffer(16384);
      try {
        if (credential != null && !pendingState.writeCipherSuite.suite.isAnonymous())
          sendCertificateMessage();
        sendServerParameters();
        if (closeRequested && !pendingState.writeCipherSuite.suite.isAnonymous())
          sendCertificateRequest();
        // ServerHelloDone, type 14, has an empty body.
        sendHandshakeMessage(newHandshakeBuffer((byte) 14));
        fireStatus(EncodedStrings.decode(6449, 28, 86));
      } finally {
        flushPendingRecord();
      }
    }
  }

/**
 * Processes incoming TLS handshake messages.
 */




  public boolean rotateSet;

  /**
   * Processes one handshake message.
   *
   * @param buf
   *          the buffer holding the message, positioned at its type byte
   */
  public void processHandshake(TlsBuffer buf) {
    // startPos and fullLen let each branch hash exactly this message, header included.
    int startPos = buf.position;
    byte msgType = buf.readByte();
    int msgLen = buf.readUint24();
    // length of the message including its 4 byte header
    int fullLen = msgLen + 4;

    // A HelloRequest is acted on only in state 10, is refused with warning 100 when renegotiation
    // is off, and is never hashed.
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
      // when tls13Negotiated is set, which keeps the existing buffer.
      if (!tls13Negotiated || pendingState == null
          || !pendingState.retried) {
        transcript = new TlsBuffer();
      }
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      if (debugLogging)
        logBytes(StringTable.lookup(1449, 11, 88),
            buf.slice(startPos, fullLen));
      // processClientHello also works out the version, the suite and the key share.
      processClientHello(buf);

    } else if (msgType == 2) {

      if (this.debugLogging)
        logBytes(StringTable.lookup(1460, 11, 100),
            buf.slice(startPos, fullLen));
      // The ServerHello is hashed before parsing, because the retry path of processServerHello
      // cuts the transcript right before this message.
      updateHandshakeHash(msgType, buf, startPos, fullLen);
      processServerHello(buf, msgLen);

    } else if (msgType == 4) {

      if (this.debugLogging)
        logBytes(StringTable.lookup(1342, 18, 119),
            buf.slice(startPos, fullLen));
      // Two 4-byte fields are read past, then a session id with a one-byte length.
      buf.readInt();
      buf.readInt();
      byte sessLen = buf.readByte();
      buf.readBytes(sessLen);

      // Counts fixed fields, the id and a 2-byte-prefixed block. Example: an empty id and a
      // 100-byte block give 111; with an empty 2-byte extension list the total is 113 and must
      // equal msgLen.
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

      // A second retry request for the same pending state is refused with alert 10.
      TlsSession state = pendingState;
      if (state.retried) {
        raiseError(10, StringTable.lookup(1934, 42, 111));
        throw null;
      }
      // The pending state is marked as retried, so sendClientHello keeps the transcript and sends
      // only the requested share.
      state.retried = true;
      buf.readShort();

      Vector extTypes = new Vector<>();
      Vector extValues = new Vector<>();
      // The extension list plus the 2 bytes read before it must fill the message exactly.
      if (readLengthPrefixedPairs(buf, 2, 2, 2, extTypes, extValues) + 2 != msgLen) {
        raiseError(50, StringTable.lookup(1976, 37, 15));
        throw null;
      }

      // group requested by the key_share extension
      int group = 0;
      for (int i = 0; i < extTypes.size(); i++) {
        if (((Integer) extTypes.get(i)).intValue() == 51) {
          byte[] value = (byte[]) extValues.get(i);
          // The requested group is the first two bytes of extension 51, high byte first.
          group = value[1] & 0xFF | (value[0] & 0xFF) << 8;
          break;
        }
      }
      if (group == 0) {
        raiseError(50, StringTable.lookup(2013, 43, 122));
        throw null;
      }

      // Only groups from defaultCurveList may be requested; any other group gets alert 50.
      String[] groups = StringUtil.split(defaultCurveList, ",", true, false);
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

      // The new hello carries only the share for selectedGroup.
      sendClientHello();

    } else if (msgType == 8) {
      if (debugLogging)
        logBytes(StringTable.lookup(1394, 19, 85),
            buf.slice(startPos, fullLen));
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      // Each extension has a 4-byte header, so pos grows by size + 4.
      short extLen = buf.readShort();

      int pos = 0;
      while (pos < extLen) {
        int extType = buf.readShort() & 0xFFFF;
        short extSize = buf.readShort();
        pos += extSize + 4;

        if (extType == 0) {
          buf.skip(extSize);
        } else if (extType == 10) {
          // Extension 10 must hold a well-formed group list that fills it exactly.
          if (readIntVector(buf, 2, 2, new Vector()) != extSize) {
            raiseError(50, StringTable.lookup(441, 34, 53));
            throw null;
          }
        } else if (extType == 57) {
          transportParameters = buf.readBytes(extSize);
        } else if (extType == 16) {
          buf.readShort();
          peerAlpnProtocols = "";
          int len;
          // Offset starts at 2, past the list length; len++ counts each entry's length byte.
          // Example: extSize 5 holding "h2" gives len 2, offset 5, and the loop ends.
          for (int offset = 2; offset < extSize; offset += len) {
            len = buf.readByte() & 0xFF;
            if (len > 0 && peerAlpnProtocols.length() > 0)
              peerAlpnProtocols = StringBuilders.appendSeparated(
                  new StringBuilder(), peerAlpnProtocols, ",");
            if (len > 0)
              peerAlpnProtocols = peerAlpnProtocols
                  + StringUtil.bytesToString(buf.readBytes(len));
            len++;
          }
        } else if (extType == 1) {
          buf.skip(extSize);
          // Extension types 1, 19, 42, 14, 15 and any type not handled above end the handshake
          // with alert 47.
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

      // State 31 lets a certificate request or a Certificate follow.
      handshakeState = 31;

      // The extension bytes plus the 2-byte list length must equal the message length.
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

      // With tls13Negotiated the certificate may follow state 3 or 31. Otherwise the client expects
      // state 1 and the server expects state 3.
      boolean tls13 = tls13Negotiated;
      if (tls13) {
        if (handshakeState != 3 && handshakeState != 31) {
          failHandshake(StringTable.lookup(3984, 11, 95));
          throw null;
        }
      } else {
        boolean client = active;
        if (client && handshakeState != HANDSHAKE_SERVER_HELLO_RECVD || !client && handshakeState != 3) {
          failHandshake(StringTable.lookup(3995, 11, 93));
          throw null;
        }
      }

      // Under TLS 1.3 the certificate request context is read past.
      if (tls13) {
        // certificate request context
        buf.readBytes(buf.readByte());
      }

      Vector certificates = new Vector<>();

      // The list has a 3-byte length, and each entry a 3-byte length.
      int maxSize = buf.readUint24();
      int curSize = 0;
      while (curSize < maxSize) {
        int thisSize = buf.readUint24();
        curSize += 3;
        // Entries of length 0 count only their 3-byte header and are skipped.
        if (thisSize <= 0) {
          continue;
        }
        certificates.add(buf.readBytes(thisSize));
        curSize += thisSize;

        // With tls13Negotiated each entry carries a 2 byte extension length, which must equal the
        // byte count the pairs reader returns.
        if (tls13Negotiated) {
          short extensionsLength = buf.readShort();
          curSize += 2;
          if (extensionsLength > 0) {
            int pairsLength = readLengthPrefixedPairs(buf, 2, 2, 2,
                new Vector(), new Vector());
            curSize += pairsLength;
            if (extensionsLength != pairsLength) {
              raiseError(50, StringTable.lookup(4006, 18, 95));
              throw null;
            }
          }
        }

        // Without readWholeChain the loop stops after the first non-empty entry.
        if (!readWholeChain)
          break;
      }
      // Only the first certificate is kept. If none was read, any earlier pendingState.peerCertificate
      // stays in place.
      if (certificates.size() > 0)
        pendingState.peerCertificate = new CertificateChain(0, (byte[]) certificates.get(0), "", "*", null);

      CertificateChain certificate = pendingState.peerCertificate;
      // A resumed server that has no peer certificate refuses this message with code 276.
      if (certificate == null && !active && resumed) {
        throw new TlsException(276, StringTable.lookup(4024, 71, 111));
      }

      // validateCertificateChain throws when the certificate is rejected, so the code below runs
      // only for an accepted one.
      validateCertificateChain(certificate, certificates);

      // Key exchange types 13 and 14 build an ECDH exchange from the EC parameters of
      // pendingState.certificate, with keySize set from its field size.
      int kty = pendingState.cipherSuite.suite.keyExchangeType;
      if (kty == 13 || kty == 14) {
        KeyExchange keyExchange = KeyExchange.createEcdh();
        EcdheKeyExchange ecdh = (EcdheKeyExchange) keyExchange;
        CertificateInfo certParams = (CertificateInfo) CryptoUtils
            .toEcKeyParams(pendingState.certificate);
        if (ecdh.ecParams == null) {
          ecdh.ecParams = new CertificateInfo();
        }
        ecdh.ecParams.copyFrom(certParams, false);
        ecdh.keySize = ecdh.ecParams.getFieldSize();
        pendingState.keyExchange = keyExchange;
      }

      // A client without tls13Negotiated stays in state 1, which the key exchange and
      // certificate request branches both require.
      if (active && !tls13Negotiated) {
        return;
      }
      // A server or TLS 1.3 client now expects CertificateVerify in state 4.
      handshakeState = 4;

    } else if (msgType == 12) {

      updateHandshakeHash(msgType, buf, startPos, fullLen);

      fireStatus(StringTable.lookup(4341, 34, 25));

      // Only a client in state 1 accepts key exchange parameters.
      if (handshakeState != HANDSHAKE_SERVER_HELLO_RECVD) {
        failHandshake(StringTable.lookup(4375, 17, 88));
        throw null;
      }

      int keyType = pendingState.cipherSuite.suite.keyExchangeType;
      // Types 1 and 2 carry RSA parameters: modulus and exponent, each with a 2-byte length.
      if (keyType == 1 || keyType == 2) {
        EncryptedContent rsaParams = new EncryptedContent();
        int rsaStart = buf.position;
        rsaParams.modulus = buf.readBytes(buf.readShort());
        rsaParams.publicExponent = buf.readBytes(buf.readShort());
        // The raw parameter bytes are what the signature covers, together with both randoms.
        byte[] rsaParamBytes = buf.slice(rsaStart, buf.position - rsaStart);

        String sigAlgName = pendingState.cipherSuite.suite.isEcdsa()
            ? StringTable.lookup(5111, 7, 11)
            : StringTable.lookup(5118, 4, 37);
        // With signature algorithms, the 2-byte scheme 0x0201, 0x0401 or 0x0601 picks the digest
        // name; other values are only reported and the default name stays.
        if (pendingState.hasSigAlgs()) {
          short sigScheme = buf.readShort();

          if (pendingState.cipherSuite.suite.isEcdsa()) {
            sigAlgName = StringTable.lookup(5122, 6, 118);
            if (pendingState.hashVariant == 2)
              sigAlgName = StringTable.lookup(5128, 6, 5);
          }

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
        // The temporary RSA key is stored, and the return skips the keyExchange assignment at the
        // end.
        pendingState.setTemporaryRsaKey(rsaParams);
        return;
      }

      KeyExchange keyExchange;
      switch (keyType) {
      case 13: // fall through
      case 14:
        // Types 13 and 14 take their key from the certificate, so this message fails the handshake
        // for them.
        failHandshake(StringTable.lookup(4392, 17, 40));
        throw null;
      case 11: // fall through
      case 12: // fall through
      case 15: {

        keyExchange = KeyExchange.createEcdh();

        int paramsStart = buf.position;
        byte curveType = buf.readByte();

        // Only curve type 3 is read; any other value throws.
        if (curveType != 3) {
          throw new TlsException(StringTable.lookup(4770, 24, 56)
              + (int) curveType);
        }
        int namedCurve = buf.readShort() & 0xFFFF;
        fireStatus(StringTable.lookup(4754, 16, 84)
            + NamedGroups.nameOf(namedCurve));

        // The point has a one-byte length and is set as the peer's public key.
        byte[] peerPoint = buf.readBytes(buf.readByte() & 0xFF);
        EcdheKeyExchange ecdh = (EcdheKeyExchange) keyExchange;
        ecdh.setNamedGroup(namedCurve, false);
        ecdh.setPeerPublicKey(peerPoint);
        // params covers curve type, group and point, the data verifySignature checks.
        byte[] params = buf.slice(paramsStart,
            buf.position - paramsStart);

        if (!pendingState.cipherSuite.suite.isAnonymous()) {
          String sigName;
          if (pendingState.cipherSuite.suite.isEcdsa()) {
            sigName = StringTable.lookup(4794, 7, 63);
          } else {
            sigName = StringTable.lookup(4801, 4, 89);
          }

          boolean pss = false;
          if (pendingState.hasSigAlgs()) {
            // A first byte of 1 to 6 selects the hash of a TLS 1.2 signature pair. 0x0804–0x0806
            // and 0x0809–0x080b are RSA-PSS schemes and set pss. Unknown schemes are only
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
              pss = true;
            } else if (sigScheme == 0x0805 || sigScheme == 0x080a) {
              sigName = StringTable.lookup(4842, 6, 32);
              pss = true;
            } else if (sigScheme == 0x0806 || sigScheme == 0x080b) {
              sigName = StringTable.lookup(4848, 6, 89);
              pss = true;
            } else {
              fireStatus(StringTable.lookup(4854, 56, 107)
                  + Integer.toHexString(sigScheme));
            }
          }

          verifySignature(params, buf, sigName, pss);
        }
        break;
      }
      default: {
        keyExchange = KeyExchange.createDh();

        int paramsStart = buf.position;

        // DH parameters are prime, generator and public value, each with a 2-byte length; keySize
        // is the prime's byte count times 8.
        byte[] primeBytes = buf.readBytes(buf.readShort());
        keyExchange.keySize = primeBytes.length * 8;
        keyExchange.prime = new BigInteger(1, primeBytes);

        byte[] generatorBytes = buf.readBytes(buf.readShort());
        keyExchange.generator = new BigInteger(1, generatorBytes);

        keyExchange.setPeerPublicKey(buf.readBytes(buf.readShort()));

        // Without allowWeakDhParams, a prime shorter than 1024 bits gets fatal alert 47.
        if (!allowWeakDhParams && keyExchange.prime.bitLength() < 1024) {
          sendAlert(2, 47);
          throw new TlsException(286, StringTable.lookup(4910, 108, 28));
        }

        byte[] params = buf.slice(paramsStart, buf.position - paramsStart);

        if (!pendingState.cipherSuite.suite.isAnonymous()) {
          String sigAlgName;
          if (pendingState.cipherSuite.suite.isEcdsa()) {
            sigAlgName = StringTable.lookup(5018, 7, 125);
          } else {
            sigAlgName = StringTable.lookup(5025, 4, 33);
          }

          // Scheme handling matches the RSA branch: 0x0201, 0x0401 and 0x0601 pick names and other
          // values are reported.
          if (pendingState.hasSigAlgs()) {
            short sigScheme = buf.readShort();

            if (pendingState.cipherSuite.suite.isEcdsa()) {
              sigAlgName = StringTable.lookup(5029, 6, 10);
              if (pendingState.hashVariant == 2)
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

          verifySignature(params, buf, sigAlgName, false);
        }
        break;
      }
      }

      // The stored exchange supplies the client's public value in sendKeyExchange.
      pendingState.keyExchange = keyExchange;

    } else if (msgType == 13) {
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      // With tls13Negotiated the whole message, already hashed, goes to processCertificateRequest.
      if (tls13Negotiated) {
        // TLS 1.3 requests go to processCertificateRequest, which needs state 31.
        processCertificateRequest(buf, msgLen);
        return;
      }

      fireStatus(StringTable.lookup(4701, 35, 48));

      // A pre-1.3 request needs a client in state 1.
      if (handshakeState != HANDSHAKE_SERVER_HELLO_RECVD) {
        failHandshake(StringTable.lookup(4736, 18, 119));
        throw null;
      }

      // A one-byte count of certificate types follows, one byte each.
      int certTypeCount = buf.readByte() & 0xFF;
      int[] certTypes = new int[certTypeCount];
      for (int i = 0; i < certTypeCount; i++) {
        certTypes[i] = buf.readByte();
      }

      // A 2-byte-prefixed block follows and is read past.
      buf.readBytes(buf.readShort());

      // sendCertificate makes the ServerHelloDone branch send Certificate and CertificateVerify.
      pendingState.sendCertificate = true;

    } else if (msgType == 14) {
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      fireStatus(StringTable.lookup(5205, 32, 126));

      // Only valid in state 1, once the server's certificate and, except for RSA key exchange,
      // its key exchange parameters have come.
      int kty = pendingState.cipherSuite.suite.keyExchangeType;
      if (handshakeState != HANDSHAKE_SERVER_HELLO_RECVD || pendingState.peerCertificate == null && !pendingState.cipherSuite.suite.isAnonymous()
          || pendingState.keyExchange == null && kty != 1 && kty != 2) {
        failHandshake(StringTable.lookup(5205, 32, 126));
        throw null;
      }

      // State 8 waits for the server Finished.
      handshakeState = 8;

      // The client flight is batched. CertificateVerify comes after the key exchange so its
      // signature covers it, and ChangeCipherSpec comes before Finished so Finished is encrypted.
      // The finally block flushes even on failure.
      initOutputBuffer();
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
      // Verification runs before this message is hashed, so the signature covers only the earlier
      // messages.
      processCertificateVerify(buf);
      updateHandshakeHash(msgType, buf, startPos, fullLen);

    } else if (msgType == 16) {
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      // ClientKeyExchange is accepted in state 8, or in state 4 after a client certificate.
      if (handshakeState != 8 && handshakeState != 4) {
        failHandshake(StringTable.lookup(5367, 17, 98));
        throw null;
      }

      int kty = pendingState.cipherSuite.suite.keyExchangeType;
      if (kty == 1 || kty == 2) {
        fireStatus(StringTable.lookup(5384, 71, 77));

        // TLS puts a 2-byte length before the encrypted secret; SSL uses the whole body.
        byte[] encrypted = buf.readBytes(pendingState.isTls() ? (int) buf.readShort() : msgLen);

        TlsSession pending = pendingState;
        CertificateChain ownCertificate = pending.certificate;
        // The server's own certificate must have key type 1 for this exchange.
        if (ownCertificate.getKeyType() != 1)
          throw new TlsException(278, StringTable.lookupText(104, 58, 98));

        byte[] preMasterSecret = TlsSession.normalizeKey(CipherFactory.decryptBlock(
            pending.isResumed() ? TlsSession.temporaryPrivateKey() : pending.getKeyForCert(ownCertificate),
            encrypted, false));

        short version = pendingState.offeredVersion;
        // If the first two bytes are not the offered version, 48 random bytes replace the secret
        // and processing goes on, so the difference shows only when the Finished check fails.
        if (preMasterSecret[0] != (short) (byte) (version >> 8)
            || preMasterSecret[1] != (short) (byte) (version & 0xff)) {
          preMasterSecret = CipherFactory.randomBytes(48);
          fireStatus(StringTable.lookup(5455, 73, 18));
        }

        setPreMasterSecret(preMasterSecret);
        // The secret is zeroed once the master secret has been computed from it.
        clearBytes(preMasterSecret);
      } else {
        switch (kty) {
        case 11: // fall through
        case 12: // fall through
        case 13: // fall through
        case 14: // fall through
        case 15: {
          fireStatus(StringTable.lookup(5716, 81, 71));
          // An EC point has a one-byte length, and an empty point is rejected with one of two
          // codes, depending on whether an own certificate is set.
          byte[] point = buf.readBytes(buf.readByte() & 0xFF);
          if (point.length == 0) {
            if (pendingState.certificate == null) {
              throw new TlsException(276, StringTable.lookup(5797, 54, 70));
            }
            throw new TlsException(278, StringTable.lookup(5851, 85, 25));
          }

          pendingState.keyExchange.setPeerPublicKey(point);

          int ktype = pendingState.cipherSuite.suite.keyExchangeType;
          // For key types 13 and 14 the peer EC parameters come from credential.
          if (ktype == 14 || ktype == 13) {
            CertificateInfo peerKeyInfo = (CertificateInfo) CryptoUtils
                .toEcKeyParams(credential);
            ((EcdheKeyExchange) pendingState.keyExchange).peerParams = peerKeyInfo;
          }

          // The shared secret is used directly; the DH branch below normalizes its secret first.
          byte[] sharedSecret = pendingState.keyExchange.getSecret();
          setPreMasterSecret(sharedSecret);
          clearBytes(sharedSecret);
          break;
        }
        default: {
          fireStatus(StringTable.lookup(5528, 66, 37));

          // A DH public value has a 2-byte length.
          byte[] point = buf.readBytes(buf.readShort());

          if (point.length == 0) {
            if (pendingState.certificate == null) {
              throw new TlsException(276, StringTable.lookup(5594, 52, 100));
            }
            throw new TlsException(278, StringTable.lookup(5646, 70, 113));
          }

          pendingState.keyExchange.setPeerPublicKey(point);
          byte[] sharedSecret = pendingState.keyExchange.getSecret();
          setPreMasterSecret(TlsSession.normalizeKey(sharedSecret));
          clearBytes(sharedSecret);
          break;
        }
        }
      }

      // Keys for both directions come from the new master secret before the peer's
      // ChangeCipherSpec.
      deriveKeys(pendingState);
    } else if (msgType == 20) {
      if (debugLogging)
        logBytes(StringTable.lookup(1500, 8, 25),
            buf.slice(startPos, fullLen));

      if (rotateSet) {
        rotateState();
      }

      // Finished is accepted only in state 8.
      if (handshakeState != 8) {
        failHandshake(StringTable.lookup(5237, 8, 67));
        throw null;
      }

      byte[] verifyData = buf.readBytes(msgLen);
      logBytes(StringTable.lookup(5245, 11, 16), verifyData);

      // The label is the peer's sender label, so the expected value matches what the peer
      // computed.
      byte[] hash = session.getClientVerifyData(false);

      logBytes(StringTable.lookup(5256, 5, 82), hash);

      // The expected value is computed before this message is hashed, matching sendFinished, which
      // computes before sending.
      byte[] expected = computeVerifyData(session, hash, false);

      logBytes(StringTable.lookup(5261, 9, 21), expected);

      // A mismatch gets fatal alert 40 and code 286.
      if (!StringUtil.bytesEqual(expected, verifyData)) {
        sendAlert(2, 40);
        throw new TlsException(286, StringTable.lookup(5270, 46, 45));
      }

      fireStatus(StringTable.lookup(5316, 51, 99));
      // The peer Finished enters the transcript only after the check, so this side's own Finished
      // covers it.
      updateHandshakeHash(msgType, buf, startPos, fullLen);

      if (tls13Negotiated) {
        if (active) {
          // A TLS 1.3 client derives application keys from the transcript through the server
          // Finished, then sends its own certificate messages and Finished.
          deriveApplicationKeys(false);
          if (pendingState.sendCertificate) {
            sendCertificateMessage();
            sendCertificateVerify();
          }
          sendFinished(pendingState);
        }

        TlsSession state = pendingState;
        // Client application keys are installed and activated; a client also installs server keys.
        state.setClientKeys(session.clientWriteKey, session.clientWriteIv);
        state.own(true).activate();
        if (active) {
          state.setServerKeys(session.serverWriteKey, session.serverWriteIv);
          state.own(false).activate();
        }
      } else {
        boolean client = active;
        // Outside tls13Negotiated, the client answers with ChangeCipherSpec and Finished only when
        // closeRequested is set, and the server only when it is not.
        if (client && closeRequested || !client && !closeRequested) {
          sendChangeCipherSpec();
          sendFinished(pendingState);
        }
      }

      // reportConnection drops the transcript and moves to state 10.
      reportConnection();
    } else {
      // Unknown message types are reported and otherwise ignored.
      fireStatus(StringTable.lookup(1535, 30, 94) + (int) msgType);
    }
  }

/**
 * Record and handshake processing for one TLS endpoint.
 */


    /**
     * Reads the certificate request context and a list of extensions; extension 13 carries the
     * algorithm codes from which the first one also allowed locally is selected.
     *
     * @param buffer       incoming data buffer
     * @param recordLength length of the message body
     */
    public final void processCertificateRequest(TlsBuffer buffer, int recordLength) {

        // A request outside state 31 fails the handshake, so parsing starts only in state 31.
        fireStatus(StringTable.lookup(4409,35,112));

        if (handshakeState != 31) {
            failHandshake(StringTable.lookup(4444,18,52));
        }

        // The context has a one-byte length and is kept for the certificate this side sends.
        byte    contextLength = buffer.readByte();

        pendingState.certificateRequestContext=buffer.readBytes( contextLength);

        // recordLength counts the bytes still unread in the message body.
        recordLength-=1+contextLength;

        TlsBuffer   extension=new TlsBuffer();

        while(recordLength>0) {
            // Each entry is read as a 2-byte length and that many bytes, and its first two bytes
            // give the type.
            int     len=buffer.readShort();

            extension.data=buffer.readBytes(len);
            extension.length=extension.data.length;

            recordLength-=2;
            recordLength-=len;

            // An entry that runs past the message gets alert 40.
            if (recordLength<0) {

                raiseError( 40 , StringTable.lookup(4462,53,124) );
            }

            int     type=extension.readShort();

            switch(type) {

                case 0x0d : {

                    int totalLen=extension.readShort();

                    // The scheme list length must equal the bytes left in the entry.
                    if (totalLen!=extension.remaining()) {

                        raiseError( 40 , StringTable.lookup(4515,38,41) );

                    }

                    Vector signatureAlgorithmCodes=new Vector();

                    readIntVector(extension, 2, 2, signatureAlgorithmCodes);

                    // Own schemes are those in signatureSchemeList that the credential's key can
                    // produce.
                    Vector ownSchemes=filterSchemesForCredential( credential, signatureSchemeList );

                    if (ownSchemes.size()==0) {

                        raiseError( 40 , StringTable.lookup(4553,27,112) + signatureSchemeList);
                    }

                    int scheme=0;

                    // The peer's order decides. Example: peer codes 0x0804 then 0x0403 with own
                    // list 0x0403 pick 0x0403.
                    for(int i=0;i<signatureAlgorithmCodes.size();i++) {

                        int    code = ((Integer) signatureAlgorithmCodes.get( i )).intValue();

                        for(int j=0;j<ownSchemes.size();j++) {

                            int candidate=((Integer)ownSchemes.get(j)).intValue();

                            if (code==candidate) {

                              scheme=candidate;

                              break;
                            }
                        }

                        if (scheme>0) break;
                    }

                    // No common scheme gets alert 109.
                    if (scheme==0) {

                        raiseError( 109 , StringTable.lookup(4580,29,83) );
                    }

                    if (debugLogging) {

                        String message=StringTable.lookup(4609,34,13)+TlsUtils.suiteName(scheme);

                        logDebug(message);
                    }

                    pendingState.signatureScheme = scheme;
                }
                break;

                default: {
                    // Other extension types are reported and ignored.
                    fireStatus(StringTable.lookup(4643,19,126)+type+StringTable.lookup(4662,39,22));
                }

            }
        }

        // State 3 and sendCertificate make the client send its certificate after the server
        // Finished.
        handshakeState = 3;
        pendingState.sendCertificate=true;

    }

    /**
     * Writes a typed entry with its total length, a length prefix of one or two bytes and the data.
     *
     * @param buf    target buffer
     * @param type   type of the entry
     * @param msg    data to write
     * @param offset size of the length prefix; 1 writes a one-byte prefix, otherwise two bytes
     */
    public final void writeExtension(TlsBuffer buf, int type, byte[] msg, int offset)
    {

        // Example: a 3-byte message with offset 2 writes type, 5, 3 and the data; offset 1 writes
        // type, 4, 3 and the data.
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

        if (!packetLogging) return;

        byte[]  data=record.toBytes();

        byte[]  text=(plaintext!=null ? plaintext.toBytes() : CryptoUtils.EMPTY_BYTES);

        ByteAccumulator out=new ByteAccumulator();

        ByteAccumulator description=new ByteAccumulator();

        // The first byte is the record type, and for handshake records byte 5, right after the
        // header, is the message type.
        byte  type=data[0];

        // unknown types get no label
        String label=null;

        switch(type) {

            case 20: {
                label=StringTable.lookup(9112,42,75);
            }
            break;
            case 21: {
                label=StringTable.lookup(9154,5,108);
            }
            break;
            case 22: {

                byte  handshakeType=data[5];

                switch(handshakeType) {
                    case 0: {
                        label=StringTable.lookup(8930,33,11);
                    }
                    break;
                    case 1: {
                        label=StringTable.lookup(8615,32,79);
                    }
                    break;
                    case 2: {
                        label=StringTable.lookup(8647,32,43);
                    }
                    break;
                    case 4: {
                        label=StringTable.lookup(9002,38,81);
                    }
                    break;
                    case 6: {
                        label=StringTable.lookup(8963,39,61);
                    }
                    break;
                    case 8: {
                        label=StringTable.lookup(9040,40,11);
                    }
                    break;
                    case 20: {
                        label=StringTable.lookup(8902,28,123);
                    }
                    break;
                    case 11: {
                        label=StringTable.lookup(8679,31,54);
                    }
                    break;
                    case 12: {
                        label=StringTable.lookup(8710,39,87);
                    }
                    break;
                    case 13: {
                        label=StringTable.lookup(8749,39,88);
                    }
                    break;
                    case 14: {
                        label=StringTable.lookup(8826,37,88);
                    }
                    break;
                    case 15: {
                        label=StringTable.lookup(8788,38,89);
                    }
                    break;
                    case 16: {
                        label=StringTable.lookup(8863,39,0);
                    }
                    break;
                    default: {
                        // Unknown handshake types are described with their number.
                        description.append(StringTable.lookup(9080,32,76),new Object[] {Integer.valueOf(handshakeType)});
                    }
                }
            }
            break;
            case 23: {
                label=StringTable.lookup(9159,43,49);
            }
            break;
            default: {
                // Unknown record types are described with their number.
                description.append(StringTable.lookup(9202,29,36),new Object[] {Integer.valueOf(type)});
            }

        }

        if (label!=null) {

            description.setLabel(label);
        }

        // The summary line gives direction, description and length: the plaintext length when
        // plaintext is given, otherwise the record length.
        out.append(StringTable.lookup(9231,24,113),
            new Object[] {(isSend ? StringTable.lookup(9255,8,62) : StringTable.lookup(9263,8,30)),
                description.text(),
                (text.length>0 ? text.length : data.length)
            });

        // With plaintext, the plaintext dump and the record length come before the record dump.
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

    public final void deriveApplicationKeys(boolean server ) {

        // Both callers run after the server Finished is in the transcript, so the hash covers the
        // handshake through it.
        byte[] handshakeMessages=transcriptBytes();

        logBytes(StringTable.lookup(1565,23,24),handshakeMessages);

        byte[] transcriptHash=session.hashOf( handshakeMessages);

        logBytes("h4",transcriptHash);

        // A server takes the hash from the write suite and a client from the read suite.
        CipherSuiteSelector suite=(server ? session.writeCipherSuite : session.cipherSuite).suite;

        int hash = suite.hashAlgorithm;

        // Client, server and exporter secrets come from the master secret with the transcript
        // hash.
        this.clientTrafficSecret=CipherSuiteSelector.deriveRecordKey(hash, session.masterSecret, TlsUtils.CLIENT_APP_TRAFFIC_LABEL, transcriptHash, TlsUtils.TLS13_LABEL_PREFIX );

        logBytes(StringTable.lookup(1588,33,117),clientTrafficSecret);

        serverTrafficSecret=CipherSuiteSelector.deriveRecordKey(suite.hashAlgorithm, session.masterSecret, TlsUtils.SERVER_APP_TRAFFIC_LABEL, transcriptHash, TlsUtils.TLS13_LABEL_PREFIX );

        logBytes(StringTable.lookup(1621,33,10),serverTrafficSecret);

        session.exporterSecret=CipherSuiteSelector.deriveRecordKey(suite.hashAlgorithm,session.masterSecret, TlsUtils.EXPORTER_LABEL, transcriptHash, TlsUtils.TLS13_LABEL_PREFIX );

        logBytes(StringTable.lookup(1654,26,40),session.exporterSecret);

        // Each key and IV is expanded from its traffic secret with an empty context and the
        // suite's lengths.
        session.clientWriteKey=CipherSuiteSelector.expandLabel(suite.hashAlgorithm, clientTrafficSecret, ByteUtil.fromString(StringTable.lookup(1680,3,90)), CryptoUtils.EMPTY_BYTES, suite.keyLength, TlsUtils.TLS13_LABEL_PREFIX );

        logBytes(StringTable.lookup(1683,30,34),session.clientWriteKey);

        session.clientWriteIv=CipherSuiteSelector.expandLabel(suite.hashAlgorithm, clientTrafficSecret,ByteUtil.fromString("iv"),CryptoUtils.EMPTY_BYTES,suite.ivLength(), TlsUtils.TLS13_LABEL_PREFIX);

        logBytes(StringTable.lookup(1713,29,36),session.clientWriteIv);

        session.serverWriteKey=CipherSuiteSelector.expandLabel(suite.hashAlgorithm, serverTrafficSecret,ByteUtil.fromString(StringTable.lookup(1742,3,123)),CryptoUtils.EMPTY_BYTES,suite.keyLength, TlsUtils.TLS13_LABEL_PREFIX);

        logBytes(StringTable.lookup(1745,30,64),session.serverWriteKey);

        session.serverWriteIv=CipherSuiteSelector.expandLabel(suite.hashAlgorithm, serverTrafficSecret,ByteUtil.fromString("iv"),CryptoUtils.EMPTY_BYTES,suite.ivLength(), TlsUtils.TLS13_LABEL_PREFIX);

        logBytes(StringTable.lookup(1775,29,38),session.serverWriteIv);

    }

    /**
     * Clear the provided bytes from memory
     *
     * @param  bytes bytes to zero
     */
    public final void clearBytes(byte[] bytes) {
        // Zeroes the caller's own array in place, so the secret's bytes are gone once this
        // returns.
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
        // An empty read does nothing and keeps pendingBytes.
        if (length == 0) return;

        int readLen;
        TlsBuffer data;
        // The lock covers only joining the leftover with new data; handleRecords runs outside it.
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
            // Any exception is held until handleException has reported it, then rethrown as a
            // TlsException.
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

        // Once a close alert set state 20, the transport is enabled so later reads continue.
        if (handshakeState == 20 && transport != null) {
            transport.setEnabled(true);
        }
    }

    public void receiveRecord(final byte[] data, final int offset, final int length, final int contentType) {
        // The whole send runs under lock, so waits and fragments from two callers do not mix.
        synchronized (lock) {
            // After a close alert data goes to the transport raw, with no record framing.
            if (handshakeState == 20 && transport!=null) {
                transport.writeRaw(data, offset, length, contentType, length);
                return;
            }

            // wait until the handshake reaches state 10 or 20
            while (( handshakeState == 10 || handshakeState== 20 ) ? false : true ) {
                if (handshakeListener != null) {
                    // With a listener, the transport pump is advanced while waiting; without one
                    // the thread parks for 1 ms at a time.
                    transport.pump.advance();
                } else {
                    LockSupport.parkNanos(1000000);
                }
            }

            try {
                // Exceptions are reported through handleException and rethrown as TlsException.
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
    public final void verifySignature(byte[] params, TlsBuffer  buffer, String alg, boolean pss )
    {

        // The signed data is client random, server random and params, the same layout signParams
        // uses.
        byte[] sums = TlsUtils.buildBlock(this.pendingState.clientRandom, this.pendingState.serverRandom, params);

        byte[] digest=createHash( alg ).digest( sums );

        // The signature has a 2-byte length.
        byte[] signature=buffer.readBytes( buffer.readShort());

        // A failed check sends alert level 1, description 40, and then throws code 276.
        if (!this.pendingState.applyCipher( pendingState.peerCertificate, digest, signature, alg, pss )) {

            this.sendAlert(1, 40);

            throw new TlsException( 276, StringTable.lookup(7912,39,98));
        }
    }
    /**
     * Evaluates whether the server certificate is trusted or not.
     */
    public final boolean validateCertificateChain( CertificateChain chain, Vector certificates )
    {
        String[] reason=new String[1];

        String[]  result=new String[1];

        boolean isValid;

        Vector base64Items=new Vector();

        String pem="";

        // Each certificate becomes base64 text, and all are joined by CRLF into one string.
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

        String signatureSchemes="";

        String trusted=trustedCertificates;

        String alias=keyAlias;

        int flags=validationFlags;

        boolean client=active;

        // A client checks the host only when bit 0x80000000 is clear.
        if ((flags & 0x80000000) == 0 && client) {

            host = serverName;
        }

        // Only a client passes its signature algorithm list to the validator.
        if (client && pendingState.isClient()) {

            signatureSchemes = signatureAlgorithmList;
        }

        rc=CertificateValidator.validate( chain, base64Items, trusted, alias, flags, host, signatureSchemes , reason, result, verboseValidation);

        if (verboseValidation && rc==0) {

            fireStatus( StringTable.lookup(7752,13,106) );
        }

        // A non-empty reason is reported without ending validation.
        if (!ByteUtil.isEmpty( reason[0] )) {

            reportError( 280, reason[0] );
        }

        // Code 280 from the validator ends the handshake at once with its message.
        if (rc== 280) {

            this.fireStatus(result[0]);

            throw new TlsException( 280, result[0]);
        }

        String auth=(client ? StringTable.lookup(7765,6,91) : StringTable.lookup(7771,6,79));

        String  authError;

        // Other non-zero codes are reported, but the final decision is left to the listener below.
        if (rc!=0) {

            authError=StringTable.lookup(7777,16,14)+auth+StringTable.lookup(7793,14,13)+ByteUtil.formatInt(rc, 4, true )+" "+result[0];

            fireStatus(authError);

            reportError(280,authError);
        }

        byte[]  buffer=ByteUtil.fromString(pem);

        boolean[] appValid;

        String problem="";

        // A client asks handshakeListener, which may overturn the result through appValid; without
        // a listener, rc 0 alone decides.
        if (client) {

            problem=result[0];

            if (handshakeListener!=null) {

                appValid=new boolean[] { rc==0 };

                if (rc != 0) {

                    problem=TextBuilder.of("[").append(Integer.toHexString(rc)).append("] ").append(problem).toString();
                }

                handshakeListener.fireSSLServerAuthentication( buffer, transport.host(), transport.port(), problem, appValid );

                isValid=appValid[0];
            }
            else {

                isValid=(rc==0);
            }

        }
        else {

            problem=result[0];

            // A server asks callback in the same way, with the code in hex in the problem text.
            if (callback!=null) {

                appValid=new boolean[] { rc==0 };

                if (rc != 0) {

                    problem=TextBuilder.of("[").append(ByteUtil.hexOf(rc)).append("] ").append(problem).toString();
                }

                callback.onServerAuth("", buffer, transport.host(), transport.port(), problem, appValid );

                isValid=appValid[0];

            }
            else {

                isValid=(rc==0);
            }

        }

        // A rejected certificate gets fatal alert 46 and code 280; the method returns only true.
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
    public final byte[] computeRecordMac(RecordCipher cipherState, byte[] record, int offset, int length, long recordNumber, byte type )
    {

        // Datagram sessions MAC sequence, type, version, length and data in one pass.
        if (this.session.isDatagram()) {

            TlsBuffer dtlsHeader=new TlsBuffer(13+length);

            dtlsHeader.writeUnsigned( recordNumber, 8);
            dtlsHeader.writeByte( type );
            dtlsHeader.writeShort( this.session.version );
            dtlsHeader.writeUnsigned( length, 2 );
            dtlsHeader.write( record, offset, length );

            return cipherState.suite.mac( dtlsHeader.toBytes());
        }

        CipherSuiteSelector ciphers=cipherState.suite;

        byte[]  iv=ciphers.getMacKey();
        // hashAlgorithm 1 picks the MD5 pads, any other value the SHA pads.
        byte[]  pad=(ciphers.hashAlgorithm == 1 ? CipherSuiteSelector.MD5_PAD_1 : CipherSuiteSelector.SHA_PAD_1);

        // The inner input is MAC key, pad 1, sequence, type, length and data; unlike the datagram
        // form it has no version.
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
        return computeMacBytes( algorithm, TlsUtils.buildBlock( iv, (ciphers.hashAlgorithm==1 ? CipherSuiteSelector.MD5_PAD_2 : CipherSuiteSelector.SHA_PAD_2), tag));
    }

    /**
     * The input is the whole transcript, so callers must call this before adding the Finished
     * being checked or sent.
     */
    public final byte[] computeVerifyData(final TlsSession state, final byte[] label, final boolean isTlsServer) {
        final byte[] secret = state.masterSecret;
        final byte[] seed = transcriptBytes();

        logBytes(StringTable.lookup(7434,12,15), secret);
        logBytes(StringTable.lookup(7446,19,120), seed);

        final byte[] out;

        // SSL 3.0 uses the dual hash with the sender label, TLS 1.3 a MAC over the transcript
        // hash, and other versions the PRF.
        if (state.isSsl3()) {
            out = computeDualHash(label, secret, seed);
        } else if (state.isTls13()) {
            final byte[] hashed = state.hashOf(seed);
            logBytes(StringTable.lookup(7465,4,36), hashed);
            // TLS 1.3 takes the write suite's MAC engine for the local side and the read suite's
            // for the peer.
            final CipherSuiteSelector suite=(isTlsServer ? state.writeCipherSuite : state.cipherSuite).suite;
            logBytes(StringTable.lookup(7469,20,73), ByteUtil.fromString(suite.getMacName()));
            out = suite.macEngine.compute(hashed);
        } else {
            final byte[] hashed = state.hashOf(seed);
            final CipherSuiteSelector suite=(state.writeCipherSuite.suite!=null ? state.writeCipherSuite : state.cipherSuite).suite;
            // The PRF output length is the suite's verifyDataLength.
            out = state.computePrf(secret, label, hashed, suite.verifyDataLength);
        }

        return out;
    }

    /**
     * Hashes the secret followed by the data with the given digest.
     */
    public final byte[] hmacDigest(Digest digest, byte[] secret, byte[] data )
    {
        // The digest is reset first, so a reused digest carries no earlier state.
        digest.reset();

        int length=secret.length;

        digest.update( secret, 0, length );

        System.arraycopy(secret,0, secret,0, length);

        digest.finish( data, 0, data.length );

        return CipherFactory.extract( digest );
    }
    /**
     * Hashes the secret, the data and the extensions, in this order, with the given digest.
     */
    public final byte[] hmacDigestWithSalt(Digest digest, byte[] secret, byte[] data, byte[] extensions )
    {
        // Hashes the three inputs in order from a fresh digest state.
        digest.reset();

        int length=secret.length;

        digest.update( secret, 0, length );

        System.arraycopy(secret,0, secret,0, length);

        length=data.length;

        digest.update( data, 0, length );

        System.arraycopy(data,0, data,0, length);

        digest.finish( extensions, 0, extensions.length );

        return CipherFactory.extract( digest );
    }

/**
 * TLS handshake implementation.
 */

    // Handshake states
    static private final int HANDSHAKE_NONE = 0;
    static private final int HANDSHAKE_SERVER_HELLO_RECVD = 1;



    /**
     * XORs the 64-bit value into the last 8 bytes of a copy, most significant byte first, and
     * leaves iv unchanged. Example: sequence = 0x0102 flips the last byte by 0x02 and the one before
     * it by 0x01. iv must be at least 8 bytes long.
     */
    public byte[] xorSequenceNumber(byte[] iv, long sequence) {
        byte[] copy = ByteUtil.copy(iv);
        for (int i = 0; i < 8; i++) {
            long shifted = sequence >> (i * 8);
            copy[(copy.length - i) - 1] = (byte) (copy[(copy.length - i) - 1] ^ (byte) (shifted & 255));
        }
        return copy;
    }

    /**
     * Hashes the randoms and the params with the named digest and signs
     * the hash through the pending session.
     *
     * @param digestName the hash to use
     */
    public final byte[] signParams(byte[] params, String digestName) {
        // Builds the same client random, server random and params layout that verifySignature
        // checks, then passes the hash to deriveSecret on pendingState.
        return pendingState.deriveSecret(createHash(digestName).digest(TlsUtils.concat(pendingState.clientRandom, pendingState.serverRandom, params)));
    }

    /**
     * Computes two padded digests of the data and concatenates them.
     */
    public final byte[] computeDualHash(byte[] sender, byte[] secret, byte[] handshakeMessages) {
        // The two digests come from names in the string table.
        Digest firstDigest = CipherFactory.getDigest(StringTable.decode(7489, 3, 83));
        Digest secondDigest = CipherFactory.getDigest(StringTable.decode(7492, 4, 18));
        TlsBuffer tlsBuffer = new TlsBuffer();
        // The input is handshake data, then the sender if given, then the secret.
        tlsBuffer.writeBytes(handshakeMessages);
        if (sender != null) {
            tlsBuffer.writeBytes(sender);
        }
        tlsBuffer.writeBytes(secret);
        // Each half is hash(secret, outer pad, hash(input, inner pad)); the two halves are joined
        // in digest order.
        return TlsUtils.concatPair(hmacDigestWithSalt(firstDigest, secret, CipherSuiteSelector.FIRST_OUTER_PAD, hmacDigest(firstDigest, tlsBuffer.toByteArray(), CipherSuiteSelector.FIRST_INNER_PAD)),
                hmacDigestWithSalt(secondDigest, secret, CipherSuiteSelector.SECOND_OUTER_PAD, hmacDigest(secondDigest, tlsBuffer.toByteArray(), CipherSuiteSelector.SECOND_INNER_PAD)));
    }

    /**
     * Copies up to length bytes into the transport's receive ring, runs the cipher over them there,
     * and returns how many were taken. It can take fewer than length, or 0 when the ring is full, so the
     * caller must send the rest later.
     */
    public final int writeToReceiveBuffer(byte[] data, int offset, int length) {
        // Without a transport, everything counts as taken.
        if (this.transport == null) {
            return length;
        }
        TlsConnection stream = this.transport;
        TlsConnection.RingBuffer buffer = stream.receiveBuffer;
        int writePos = buffer.writePos;
        int readPos = buffer.readPos;
        int remaining;
        if (writePos >= readPos) {
            // free space up to the end of the ring; one slot stays empty when the reader is at 0
            int space = buffer.data.length - writePos;
            // With the reader at 0, one slot stays empty so a full ring never looks empty.
            if (readPos == 0) {
                space--;
            }
            if (space == 0) {
                return 0;
            }
            int count = Math.min(space, length);
            System.arraycopy(data, offset, buffer.data, buffer.writePos, count);
            // The cipher runs in place over just the copied bytes.
            stream.cipher.process(1, buffer.data, buffer.writePos, count);
            buffer.writePos = buffer.advance(buffer.writePos, count);
            remaining = length - count;
            offset += count;
            buffer.hasData = true;
        } else {
            remaining = length;
        }
        writePos = buffer.writePos;
        readPos = buffer.readPos;
        if (writePos < readPos) {
            // The writer stops one byte before the reader for the same reason.
            int count = Math.min(readPos - writePos - 1, remaining);
            System.arraycopy(data, offset, buffer.data, buffer.writePos, count);
            stream.cipher.process(1, buffer.data, buffer.writePos, count);
            buffer.writePos = buffer.advance(buffer.writePos, count);
            remaining -= count;
            buffer.hasData = true;
        }
        return length - remaining;
    }

    /**
     * Lowers the offered version to the highest enabled one not above it. Example: 0x0303 with
     * only TLS 1.0 and 1.1 enabled gives 0x0302.
     */
    public final short validateVersion(short version) {
        // Versions below 768 throw code 278 with no alert.
        if (version < 768) {
            throw new TlsException(278, StringTable.decode(8080, 21, 4));
        }
        // Versions above 771 are capped; TLS 1.3 is not chosen here.
        if (version > 771) {
            version = 771;
        }
        if (version > 770 && !isTls12Enabled() && !isTls13Enabled()) {
            version = 770;
        }
        if (version > 769 && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled()) {
            version = 769;
        }
        if (version > 768 && !isTls10Enabled() && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled()) {
            version = 768;
        }
        // SSL 3.0 is reached only when no newer version is enabled, and it is refused with alert
        // 40 unless enabled.
        if (version == 768 && !isSsl3Enabled()) {
            sendAlert(2, 40);
            throw new TlsException(276, StringTable.decode(8101, 80, 87));
        }
        // A version below the lowest enabled one is refused with alert 40.
        if (version < getMinimumVersion()) {
            sendAlert(2, 40);
            throw new TlsException(276, StringTable.decode(8181, 13, 111) + getVersionName(version) + StringTable.decode(8194, 46, 71) + getVersionName(getMinimumVersion()));
        }
        return version;
    }

    /**
     * The field is cleared before writing, so writeRecord sends to the transport and does not
     * append to the buffer being flushed.
     */
    public final void flushPendingRecord() {
        TlsBuffer tlsBuffer = this.recordBuffer;
        this.recordBuffer = null;
        writeRecord(tlsBuffer);
    }

    /**
     * Sends a fatal alert with the given description, then throws code 0.
     */
    public final void raiseError(int alert, String message) {
        sendAlert(2, alert);
        throw new TlsException(0, message);
    }

    /**
     * Debug lines go through fireStatus with a "==" prefix, like logBytes.
     */
    public void logDebug(String message) {
        if (!this.debugLogging) {
            return;
        }
        fireStatus("==" + message);
    }

    /**
     * Builds a type 20 message from the handshake hash. The hash is taken before the message is
     * sent, and the verify data is kept in ownVerifyData, which renegotiation_info sends.
     */
    public final void sendFinished(TlsSession tlsSession) {
        // The label is the local sender label, the one the peer passes to its check.
        byte[] hash = tlsSession.finishedLabel(true);
        TlsBuffer finished = newHandshakeBuffer((byte) 20);
        this.ownVerifyData = computeVerifyData(tlsSession, hash, true);
        finished.writeBytes(this.ownVerifyData);
        sendHandshakeMessage(finished);
        fireStatus(StringTable.decode(6673, 21, 68));
    }

    /**
     * Only valid in state 4. Reads an optional 2-byte signature scheme and a length-prefixed
     * signature, checks it against the peer key over the transcript, and moves to state 8 on
     * success.
     */
    public final void processCertificateVerify(TlsBuffer tlsBuffer) {
        fireStatus(StringTable.decode(4095, 34, 102));
        if (this.handshakeState != 4) {
            failHandshake(StringTable.decode(4129, 17, 108));
            // If failHandshake returns, throw null still ends processing, with a
            // NullPointerException.
            throw null;
        }
        String digestName = "";
        // A scheme field exists with signature algorithms or TLS 1.3.
        if (this.pendingState.usesSignatureAlgorithms() || this.pendingState.isTls13()) {
            short scheme = tlsBuffer.readShort();
            if (this.pendingState.isTls13()) {
                // TLS 1.3 keeps the whole scheme; the digest comes from it further below.
                this.pendingState.signatureScheme = scheme;
            } else {
                // Before TLS 1.3 only the high byte of the scheme picks the digest. Example:
                // 0x0401 gives 4. Values above 6 leave digestName empty, so the default below applies.
                int hashId = (65280 & scheme) >> 8;
                if (hashId == 0) {
                    digestName = "";
                } else if (hashId == 1) {
                    digestName = StringTable.decode(8400, 3, 28);
                } else if (hashId == 2) {
                    digestName = StringTable.decode(8403, 4, 76);
                } else if (hashId == 3) {
                    digestName = StringTable.decode(8407, 6, 110);
                } else if (hashId == 4) {
                    digestName = StringTable.decode(8413, 6, 118);
                } else if (hashId == 5) {
                    digestName = StringTable.decode(8419, 6, 96);
                } else if (hashId == 6) {
                    digestName = StringTable.decode(8425, 6, 122);
                }
            }
            if (this.debugLogging) {
                logDebug(StringTable.decode(4146, 34, 98) + TlsUtils.toHex(scheme));
            }
        }
        // The signature has a 2-byte length.
        byte[] signature = tlsBuffer.readBytes(tlsBuffer.readShort());
        logBytes(StringTable.decode(4180, 9, 69), signature);
        // The transcript still ends before this message, because processHandshake hashes it only
        // after this check.
        byte[] handshakeMessages = transcriptBytes();
        logBytes(StringTable.decode(4189, 24, 23), handshakeMessages);
        // Default digests depend on whether the peer key has type 1 and on hashVariant.
        boolean rsaKey = this.pendingState.peerCertificate.getKeyType() == 1;
        if (digestName.length() == 0) {
            digestName = rsaKey ? StringTable.decode(4213, 7, 31) : StringTable.decode(4220, 4, 60);
            if (rsaKey && this.pendingState.hashVariant == 1) {
                digestName = StringTable.decode(4224, 6, 15);
            }
            if (rsaKey && this.pendingState.hashVariant == 2) {
                digestName = StringTable.decode(4230, 6, 52);
            }
        }
        byte[] hash;
        // Dual hash sessions use the master secret as in SSL 3.0.
        if (this.pendingState.usesDualHash()) {
            hash = computeDualHash((byte[]) null, this.pendingState.masterSecret, handshakeMessages);
        } else {
            if (this.pendingState.isTls13()) {
                digestName = TlsUtils.digestForScheme(this.pendingState.signatureScheme);
                // TLS 1.3 builds its signed input from the transcript and this side's role.
                hash = this.pendingState.signatureInput(handshakeMessages, this.active);
            } else {
                hash = CipherFactory.getDigest(digestName).digest(handshakeMessages);
            }
            logBytes(StringTable.decode(4236, 8, 25), hash);
        }
        TlsSession tlsSession = this.pendingState;
        if (!tlsSession.verifySignature(tlsSession.peerCertificate, hash, signature, digestName, tlsSession.signatureEngine(tlsSession.signatureScheme))) {
            fireStatus(StringTable.decode(4244, 52, 8));
            throw new TlsException(276, StringTable.decode(4296, 45, 94));
        }
        // State 8 waits for the Finished.
        this.handshakeState = 8;
    }

    /**
     * bodyLength is the message body length, counted down as fields are read. The state must be 0. The
     * legacy version is checked against the enabled flags before any other field is trusted.
     */
    public final void processServerHello(TlsBuffer tlsBuffer, int bodyLength) {
        fireStatus(StringTable.decode(3351, 28, 25));
        // ServerHello is accepted only in state 0.
        if (this.handshakeState != HANDSHAKE_NONE) {
            failHandshake(StringTable.decode(3379, 11, 91));
            throw null;
        }
        short version = tlsBuffer.readShort();
        // The legacy version must be enabled, or TLS 1.3 must be enabled with 771 or a 1.3
        // version.
        boolean versionEnabled = version == 768 && isSsl3Enabled();
        if (version == 769 && isTls10Enabled()) {
            versionEnabled = true;
        }
        if (version == 770 && isTls11Enabled()) {
            versionEnabled = true;
        }
        if (version == 771 && isTls12Enabled()) {
            versionEnabled = true;
        }
        if (!(versionEnabled || (isTls13Enabled() && (TlsSession.isTls13Version(version) || version == 771)))) {
            throw new TlsException(276, StringTable.decode(3390, 113, 127));
        }
        // afterVersion and the later counters track how many body bytes are left, to tell whether
        // extensions follow.
        int afterVersion = bodyLength - 2;
        this.pendingState.serverRandom = tlsBuffer.readBytes(32);
        logBytes(StringTable.decode(3503, 12, 47), this.pendingState.serverRandom);
        boolean retryRequest = false;
        // A retry request is a ServerHello whose random equals RETRY_RANDOM, and only one per
        // pending state is allowed.
        if (ByteUtil.sameBytes(this.pendingState.serverRandom, TlsUtils.RETRY_RANDOM)) {
            retryRequest = true;
            if (this.pendingState.retried) {
                raiseError(10, StringTable.decode(3515, 42, 62));
                throw null;
            }
            this.pendingState.retried = true;
        }
        int afterRandom = afterVersion - 32;
        this.pendingState.version = version;
        // A 771 legacy version may hide the real one in extension 43, so that extension is
        // searched ahead.
        if (version == 771) {
            // look ahead for extension 43 without consuming the message
            int[] extensionVersion = {version};
            boolean foundVersion = false;
            int start = tlsBuffer.position;
            try {
                // The look-ahead reads past session id, suite and compression before the
                // extensions.
                tlsBuffer.readBytes(tlsBuffer.readByte());
                tlsBuffer.readShort();
                tlsBuffer.readByte();
                if (tlsBuffer.remaining() > 2) {
                    int end = tlsBuffer.readShort() + tlsBuffer.position;
                    while (tlsBuffer.position < end) {
                        short type = tlsBuffer.readShort();
                        short length = tlsBuffer.readShort();
                        if (type == 43) {
                            extensionVersion[0] = tlsBuffer.readShort();
                            foundVersion = true;
                            break;
                        }
                        tlsBuffer.readBytes(length);
                    }
                }
            } catch (Exception e) {
                foundVersion = false;
            } finally {
                tlsBuffer.position = start;
            }
            if (foundVersion) {
                short supported = (short) (extensionVersion[0] & 65535);
                version = supported;
                this.pendingState.version = supported;
            }
        }
        // tls13Negotiated is decided from the final version, including a version found in
        // extension 43.
        boolean versionCheck = TlsSession.isTls13Version(version);
        this.tls13Negotiated = versionCheck;
        boolean isTls = versionCheck;
        if (isTls) {
            boolean offered = false;
            int versionIndex = 0;
            while (true) {
                // A TLS 1.3 version is accepted only if offeredVersions holds it; otherwise alert
                // 70.
                if (versionIndex >= this.offeredVersions.size()) {
                    break;
                }
                if (version == ((Integer) this.offeredVersions.get(versionIndex)).intValue()) {
                    offered = true;
                    break;
                }
                versionIndex++;
            }
            // A version not offered gets alert 70.
            if (!offered) {
                raiseError(70, StringTable.decode(3557, 16, 127));
                throw null;
            }
            fireStatus(describeVersion(version));
            // The session id echo has a one-byte length.
            this.pendingState.sessionId = tlsBuffer.readBytes(tlsBuffer.readByte());
            int afterSessionId = afterRandom - (this.pendingState.sessionId.length + 1);
            short suite = tlsBuffer.readShort();
            int afterSuite = afterSessionId - 2;
            boolean offeredSuite = false;
            int suiteIndex = 0;
            while (true) {
                if (suiteIndex >= this.cipherSuites.length) {
                    break;
                }
                if (suite == this.cipherSuites[suiteIndex]) {
                    offeredSuite = true;
                    break;
                }
                suiteIndex++;
            }
            // A suite not offered gets alert 47.
            if (!offeredSuite) {
                raiseError(47, StringTable.decode(3573, 21, 32));
                throw null;
            }
            fireStatus(StringTable.decode(3594, 23, 52) + CipherSuiteSelector.suiteName(suite));
            // Both directions take the suite and compression.
            this.pendingState.cipherSuite.setCipherSuite(suite);
            this.pendingState.writeCipherSuite.setCipherSuite(suite);
            byte compression = tlsBuffer.readByte();
            int afterCompression = afterSuite - 1;
            this.pendingState.cipherSuite.compressionMethod = compression;
            this.pendingState.writeCipherSuite.compressionMethod = compression;
            if (afterCompression > 0) {
                int extensionLength = 0;
                byte[] peerShare = null;
                for (int remaining = tlsBuffer.readShort(); remaining > 0; remaining -= extensionLength) {
                    short type = tlsBuffer.readShort();
                    extensionLength = tlsBuffer.readShort();
                    // Extension 41 gets alert 47.
                    if (type == 41) {
                        tlsBuffer.readShort();
                        raiseError(47, StringTable.decode(3796, 31, 44));
                        throw null;
                    }
                    // Extensions 44 and 51 consume their own bodies. The loop still subtracts the
                    // declared length plus the 4-byte type and length header that extensionLength += 4 adds.
                    if (type == 44) {
                        this.pendingState.cookie = tlsBuffer.readBytes(tlsBuffer.readShort());
                    } else if (type == 51) {
                        // A retry names a group, which must be in defaultCurveList.
                        if (retryRequest) {
                            short group = tlsBuffer.readShort();
                            boolean supportedGroup = false;
                            int groupIndex = 0;
                            String[] groups = ByteUtil.split(defaultCurveList, ",", true, false);
                            while (true) {
                                if (groupIndex >= groups.length) {
                                    break;
                                }
                                if (group == TlsUtils.parseValue(groups[groupIndex])) {
                                    supportedGroup = true;
                                    break;
                                }
                                groupIndex++;
                            }
                            if (!supportedGroup) {
                                raiseError(50, StringTable.decode(3617, 81, 68) + ((int) group));
                                throw null;
                            }
                            this.pendingState.selectedGroup = group;
                        } else {
                            // A second key share gets alert 47.
                            if (this.pendingState.keyExchange != null) {
                                raiseError(47, StringTable.decode(3698, 49, 87));
                                throw null;
                            }
                            short group = tlsBuffer.readShort();
                            fireStatus(StringTable.decode(3747, 16, 22) + TlsUtils.groupName(group));
                            peerShare = tlsBuffer.readBytes(tlsBuffer.readShort());
                            logBytes(StringTable.decode(3763, 9, 95), peerShare);
                            int shareIndex = 0;
                            while (true) {
                                if (shareIndex >= this.keyShareExchanges.size()) {
                                    break;
                                }
                                // The server share's group picks the matching exchange generated
                                // by sendClientHello.
                                KeyExchange keyExchange = (KeyExchange) this.keyShareExchanges.get(shareIndex);
                                if (keyExchange.group == group) {
                                    this.pendingState.keyExchange = keyExchange;
                                    break;
                                }
                                shareIndex++;
                            }
                            // No matching exchange means the server chose a group without a share,
                            // alert 47.
                            if (this.pendingState.keyExchange == null) {
                                raiseError(47, StringTable.decode(3772, 24, 91));
                                throw null;
                            }
                        }
                    } else {
                        tlsBuffer.readBytes(extensionLength);
                    }
                    // The 4-byte header is added so the loop subtracts the whole extension.
                    extensionLength += 4;
                }
                // Without a retry, the peer share completes the exchange and continueHandshake
                // installs handshake keys.
                if (!retryRequest) {
                    logBytes(StringTable.decode(3827, 9, 41), peerShare);
                    this.pendingState.keyExchange.receivePeerKey(peerShare);
                    continueHandshake();
                }
            }
            if (retryRequest) {
                // A retry drops the session id and resets the cipher states before the new hello.
                this.pendingState.sessionId = null;
                this.pendingState.initCipherStates();
                // replace the buffered first hello with a message of type 254 holding its hash
                byte[] buffered = this.transcript.toBytes();
                // transcript ends with this message, bodyLength + 4 bytes with its header; the first hello
                // comes before it. Example: 300 buffered bytes and a 96-byte body give prefix 200.
                int prefix = buffered.length - (bodyLength + 4);
                byte[] hash = this.pendingState.transcriptHash(this.transcript.copyRange(0, prefix));
                this.transcript.reset();
                // The synthetic message is type 254 with a 3-byte length; a 32-byte hash gives 254
                // 0 0 32 and the hash.
                this.transcript.writeByte(254);
                this.transcript.writeBytes(new byte[2]);
                this.transcript.writeByte(hash.length);
                this.transcript.writeBytes(hash);
                // The retry message itself is copied back behind the synthetic message.
                this.transcript.write(buffered, prefix, buffered.length - prefix);
                sendClientHello();
                return;
            }
            // State 30 waits for EncryptedExtensions.
            this.handshakeState = 30;
            return;
        }
        if (isTls13Enabled()) {
            String message;
            byte[] downgradeSuffix;
            if (version == 771) {
                downgradeSuffix = TlsUtils.RANDOM_SUFFIX_V12;
                message = StringTable.decode(3836, 34, 14);
            } else {
                downgradeSuffix = TlsUtils.RANDOM_SUFFIX_OLDER;
                message = StringTable.decode(3870, 34, 50);
            }
            if (downgradeSuffix != null) {
                // reject when the random ends with the given suffix
                int suffixStart = this.pendingState.serverRandom.length - downgradeSuffix.length;
                int suffixIndex = downgradeSuffix.length - 1;
                // Compares from the last byte backwards; suffixIndex < 0 means every suffix byte
                // matched.
                while (suffixIndex >= 0 && downgradeSuffix[suffixIndex] == this.pendingState.serverRandom[suffixStart + suffixIndex]) {
                    suffixIndex--;
                }
                if (suffixIndex < 0) {
                    raiseError(47, message);
                    throw null;
                }
            }
        }
        // The session id has a one-byte length.
        byte[] sessionId = tlsBuffer.readBytes(tlsBuffer.readByte());
        int bodyAfterSessionId = afterRandom - (sessionId.length + 1);
        int legacySuite = tlsBuffer.readShort() & 65535;
        byte legacyCompression = tlsBuffer.readByte();
        this.pendingState.sessionId = sessionId;
        this.pendingState.cipherSuite.setCipherSuite(legacySuite);
        this.pendingState.cipherSuite.compressionMethod = legacyCompression;
        this.pendingState.writeCipherSuite.setCipherSuite(legacySuite);
        this.pendingState.writeCipherSuite.compressionMethod = legacyCompression;
        this.pendingState.initCipherStates();
        // Suite and compression take 3 bytes; anything left is extensions.
        int bodyAfterCompression = bodyAfterSessionId - 3;
        if (bodyAfterCompression > 0) {
            int extensionSize;
            for (int extensionsLeft = tlsBuffer.readShort(); extensionsLeft > 0; extensionsLeft -= extensionSize) {
                int extensionType = tlsBuffer.readShort();
                extensionSize = tlsBuffer.readShort();
                if (extensionType == 16) {
                    byte protocolLength;
                    // ALPN entries each have a one-byte length; names are joined with commas.
                    for (int listLength = tlsBuffer.readShort(); listLength > 0; listLength -= protocolLength + 1) {
                        protocolLength = tlsBuffer.readByte();
                        if (this.peerAlpnProtocols.length() > 0) {
                            this.peerAlpnProtocols = this.peerAlpnProtocols + ",";
                        }
                        this.peerAlpnProtocols += ByteUtil.asString(tlsBuffer.readBytes(protocolLength));
                    }
                } else {
                    tlsBuffer.readBytes(extensionSize);
                }
                extensionSize += 4;
            }
        }
        fireStatus(describeVersion(this.pendingState.version));
        fireStatus(StringTable.decode(3904, 9, 1) + this.pendingState.cipherSuite.suite.name + StringTable.decode(3913, 13, 40));
        this.handshakeState = HANDSHAKE_SERVER_HELLO_RECVD; // has been received
        this.closeRequested = false;
        // Resumption needs a cached session, a non-empty id and a successful resume.
        if (this.cachedSession == null || sessionId.length <= 0 || !this.cachedSession.resume(sessionId)) {
            return;
        }
        // A resumed session skips to state 8 and derives keys from the cached master secret.
        this.handshakeState = 8;
        deriveKeys(this.pendingState);
        if (this.session == null) {
            this.session = this.pendingState;
        } else {
            this.session.copyFrom(this.pendingState);
        }
        // closeRequested makes this client answer the server Finished with its own
        // ChangeCipherSpec and Finished.
        this.closeRequested = true;
        fireStatus(StringTable.decode(3926, 30, 76));
    }

    /**
     * Derives the 48-byte master secret from preMasterSecret. The seed is PRF_LABEL, local random
     * and peer random when usesPrfLabel is set, otherwise just the two randoms. The result is stored
     * on the pending session.
     */
    public final void computeMasterSecret(byte[] preMasterSecret) {
        byte[] masterSecret;
        logBytes(StringTable.decode(7496, 17, 77), preMasterSecret);
        TlsSession tlsSession = this.pendingState;
        if (tlsSession.usesPrfLabel()) {
            byte[] label = TlsUtils.PRF_LABEL;
            byte[] clientRandom = this.pendingState.clientRandom;
            logBytes(StringTable.decode(7553, 13, 91), clientRandom);
            byte[] serverRandom = this.pendingState.serverRandom;
            logBytes(StringTable.decode(7566, 13, 58), serverRandom);
            // The seed puts the client random first, the reverse of the order deriveKeys uses.
            byte[] seed = TlsUtils.concat(label, clientRandom, serverRandom);
            // The master secret is always 48 bytes.
            masterSecret = this.pendingState.prf(preMasterSecret, seed, 48);
        } else {
            byte[] clientPart = this.pendingState.clientRandom;
            logBytes(StringTable.decode(7579, 13, 81), clientPart);
            byte[] serverPart = this.pendingState.serverRandom;
            logBytes(StringTable.decode(7592, 13, 88), serverPart);
            byte[] seed = TlsUtils.concatPair(clientPart, serverPart);
            masterSecret = this.pendingState.prf(preMasterSecret, seed, 48);
        }
        tlsSession.masterSecret = masterSecret;
        logBytes(StringTable.decode(7513, 13, 64), this.pendingState.masterSecret);
        fireStatus(StringTable.decode(7526, 27, 11));
    }

/**
 * TLS handshake endpoint: parses the peer's hello message and writes application data records.
 */

    /// Sends application data in records of at most 16384 bytes; mode 2 also passes each
    /// fragment to the transport, mode 3 passes an empty record to it.
    public final void sendFragments(byte[] data, int offset, int length, int contentType) {
        int totlen = length;
        int index = offset;

        while (totlen > 0) {
            // Data is cut into records of at most 16384 bytes; 40000 bytes give 16384, 16384 and
            // 7232.
            int bufferSize = Math.min(16384, totlen);

            // Wait until the handshake has reached state 10 or 20
            while (this.handshakeState != 10 && this.handshakeState != 20) {
                // When a listener is set, the transport must be set, because its
                // wrapped stream is flushed while waiting.
                if (this.handshakeListener != null) {
                    this.transport.wrapped.flush();
                } else {
                    // another thread runs the handshake
                    LockSupport.parkNanos(1000000);
                }
            }

            // Each fragment is sent as type 23 under the session version.
            this.sendEncryptedRecord((byte) 23, this.session.version, data, index, bufferSize);

            if (contentType == 2 && this.transport != null) {
                byte[] flushpacket = ByteUtil.copyRange(data, index, bufferSize);
                this.transport.sendRecord(this.transport.writeState, flushpacket);
            } else if (contentType == 3 && this.transport != null) {
                this.transport.sendRecord(this.transport.writeState, (byte[]) null);
            }

            // The index and the remaining count move by the fragment size.
            index += bufferSize;
            totlen -= bufferSize;
        }
    }

    /**
     * Builds the summary line and infoTable for the finished handshake, then ends it in state 10.
     */
    public final void reportConnection() {
        String header = TextBuilder.newBuilder(StringTable.lookup(5936, 26, 14))
                .append(StringTable.lookup(5962, 11, 39)).toString();
        String version = "";

        // Versions 768 to 772 get names; others leave an empty string.
        switch (this.session.version) {
            case 768 -> version = StringTable.lookup(5973, 4, 40);
            case 769 -> version = StringTable.lookup(5977, 4, 69);
            case 770 -> version = StringTable.lookup(5981, 6, 97);
            case 771 -> version = StringTable.lookup(5987, 6, 17);
            case 772 -> version = StringTable.lookup(5993, 6, 64);
            default -> {}
        }

        header = TextBuilder.concat(header, version);
        CipherSuiteSelector cipher = this.session.writeCipherSuite.suite;
        header = TextBuilder.newBuilder(header).append(StringTable.lookup(5999, 9, 16))
                .append(cipher.name).append(StringTable.lookup(6008, 18, 25))
                .append(cipher.keyLength * 8).toString();
        String extra;
        // Suites without AEAD add the MAC name and length.
        if (!cipher.isAead()) {
            extra = StringTable.lookup(6026, 7, 98);
            header = TextBuilder.newBuilder(header).append(extra).append(cipher.getMacName()).toString();
            extra = StringTable.lookup(6033, 16, 24);
            header = TextBuilder.newBuilder(header).append(extra)
                    .append(ByteUtil.formatHex((long) cipher.getMacLength(), 4)).toString();
        }

        String cipherMode = "";
        // TLS 1.3 names the key share group, older versions the key algorithm.
        if (this.tls13Negotiated) {
            cipherMode = TlsUtils.suiteLabel(this.session.keyExchange.group);
        } else {
            cipherMode = cipher.getKeyAlgorithm();
        }

        extra = StringTable.lookup(6049, 15, 82);
        String keyExchangeInfo = TextBuilder.newBuilder("").
                append(extra).append(cipherMode).append(StringTable.lookup(6064, 24, 12))
                .append(this.session.describeSuite()).toString();
        header = TextBuilder.newBuilder(header).append(keyExchangeInfo).toString();

        // TLS 1.3 adds the hash and signature algorithms, with a fixed word when they are 0.
        if (this.tls13Negotiated) {
            extra = StringTable.lookup(6088, 25, 71);
            header = TextBuilder.newBuilder(header).append(extra).toString();
            int alg = this.session.hashAlgorithm;

            header = TextBuilder.newBuilder(header)
                    .append(alg == 0 ? StringTable.lookup(6113, 4, 117) : TlsUtils.formatAlgorithm(alg)).toString();
            alg = this.session.signatureScheme;
            String signStr = StringTable.lookup(6117, 26, 22);

            header = TextBuilder.newBuilder(header).append(signStr)
                    .append(alg == 0 ? StringTable.lookup(6143, 4, 4) : TlsUtils.formatAlgorithm(alg)).toString();
        }

        // infoTable gets the same values as the summary line.
        this.infoTable.put(StringTable.lookup(6147, 20, 3), version);
        this.infoTable.put(StringTable.lookup(6167, 19, 108), cipher.name);
        this.infoTable.put(StringTable.lookup(6186, 24, 68), cipher.displayName);
        this.infoTable.put(StringTable.lookup(6210, 20, 79), TextBuilder.newBuilder("")
                .append(cipher.keyLength * 8).toString());
        this.infoTable.put(StringTable.lookup(6230, 24, 71), cipherMode);
        this.infoTable.put(StringTable.lookup(6254, 28, 55), TextBuilder.newBuilder("")
                .append(this.session.describeSuite()).toString());
        this.fireStatus(header);
        // Ending: the transcript is dropped, state 10 is set, the retry flag is cleared, and a
        // null outcome reports success.
        this.transcript = null;
        this.handshakeState = 10;
        this.session.retried = false;
        this.reportOutcome((TlsException) null);
    }

    /**
     * Mask 3072 is 0xC00, bits 10 and 11.
     */
    public boolean isTls12Enabled() {
        return 0 != (this.enabledVersions & 3072);
    }

    /**
     * The listener is read into a local variable once, so a concurrent change is not read twice.
     */
    public final void fireStatus(String message) {
        HandshakeListener listener = this.handshakeListener;
        if (listener != null) {
            listener.fireSSLStatus(message);
        }
    }

    public final void processClientHello(TlsBuffer buffer) {
        this.fireStatus(StringTable.lookup(2137, 28, 114));

        // In state 10 with allowRenegotiation off, a new hello is refused with a warning no_renegotiation
        // alert (level 1, alert 100) and not processed.
        if (this.handshakeState == 10 && !this.allowRenegotiation) {
            this.fireStatus(StringTable.lookup(2165, 61, 42));
            this.sendAlert(1, 100);

        } else {
            // A hello is accepted only in state 10 or 2.
            if (this.handshakeState != 10 && this.handshakeState != 2) {
                this.failHandshake(StringTable.lookup(2226, 11, 44));
                throw null;
            }

            this.fireStatus(this.describeEnabledVersions());

            // A 1.3 retry keeps the pending state with its retry flag.
            if (!this.tls13Negotiated || this.pendingState == null || !this.pendingState.retried) {
                this.pendingState = this.copyState();
            }

            // The legacy version is validated and may be replaced by supported_versions below.
            short tlsVersion = buffer.readShort();
            this.pendingState.offeredVersion = tlsVersion;
            tlsVersion = this.validateVersion(tlsVersion);
            this.pendingState.version = tlsVersion;
            this.pendingState.clientRandom = buffer.readBytes(32);
            byte[] sessionId = buffer.readBytes(buffer.readLength());
            // Each offered suite takes 2 bytes.
            int count = buffer.readShort() / 2;
            int[] suites = new int[count];

            for (int i = 0; i < count; i++) {
                suites[i] = buffer.readShort() & '\uffff';
            }

            this.fireStatus(describeSuites(suites));
            byte[] compression = buffer.readBytes(buffer.readLength());
            byte comp = -1;

            // Compression 0 must be offered, or the hello gets alert 40.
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

                // The extension list must fill its declared length, or alert 50.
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
                            // ecCurveList. A group can land in both, and client order is kept.
                            String[] tls13Names = ByteUtil.splitString(this.defaultCurveList, ",", true, false);
                            String[] legacyNames = ByteUtil.splitString(this.ecCurveList, ",", true, false);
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
                            // Signature algorithms must fill the extension exactly, or alert 50.
                            if (readIntVector(new TlsBuffer(data), 2, 2, signatureAlgorithms) != data.length) {
                                this.raiseError(50, StringTable.lookup(2408, 19, 33));
                                throw null;
                            }
                            break;

                        case 43:
                            Vector supportedVersionsVector = new Vector();

                            reader = new TlsBuffer(data);
                            readIntVector(reader, 1, 2, supportedVersionsVector);

                            // The first version, in client order, that passes validation wins; a
                            // 1.3 version is kept directly when TLS 1.3 is enabled.
                            for (int k = 0; k < supportedVersionsVector.size(); k++) {
                                tlsVersion = (short) (((Integer) supportedVersionsVector.get(k)).intValue() & '\uffff');

                                try {
                                    if (!TlsSession.isSupportedSuite(tlsVersion) || !this.isTls13Enabled()) {
                                        tlsVersion = this.validateVersion(tlsVersion);
                                    }

                                    this.tls13Negotiated = TlsSession.isSupportedSuite(tlsVersion);
                                    this.pendingState.version = tlsVersion;
                                    break;

                                } catch (Exception e) {
                                    // try the next offered version
                                }
                            }
                            break;

                        case 45:
                            reader = new TlsBuffer(data);

                            for (int remaining = reader.readLength(); remaining > 0; remaining--) {
                                reader.readLength();
                            }

                            // After the counted modes, the next 2-byte read must be 0, or alert
                            // 50.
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

                // Suite names with the listed prefix are left out of the string given to the
                // callback.
                for (int suiteIndex = 0; suiteIndex < count; suiteIndex++) {
                    String suiteName = CipherSuiteSelector.nameOf(suites[suiteIndex]);

                    if (!suiteName.startsWith(StringTable.lookup(2427, 7, 64))) {
                        if (suitesStr.length() > 0) {
                            suitesStr = TextBuilder.concat(suitesStr, ",");
                        }

                        suitesStr = TextBuilder.concat(suitesStr, suiteName);
                    }
                }

                String signatureStr = "";

                // Only schemes whose formatted name differs from their number are listed.
                for (int schemeIndex = 0; schemeIndex < signatureAlgorithms.size(); schemeIndex++) {
                    String algName = TlsUtils.formatAlgorithm((Integer) signatureAlgorithms.get(schemeIndex));

                    if (!algName.equals(TextBuilder.newBuilder("").append((Integer) signatureAlgorithms.get(schemeIndex)).toString())) {
                        if (signatureStr.length() > 0) {
                            signatureStr = TextBuilder.concat(signatureStr, ",");
                        }

                        signatureStr = TextBuilder.concat(signatureStr, algName);
                    }
                }

                String pubKeyStr = ByteUtil.encodeHex(this.credential.publicKeyData);

                // One-element arrays act as in/out values; the callback may change them to swap
                // the credential.
                int[] idx = {this.credential.kindCode};
                String[] encodedKey = new String[]{pubKeyStr};
                String[] keyTypeStr = new String[]{this.credential.keyType};
                String[] keyParamsStr = new String[]{this.credential.getCurveName()};

                if (this.callback != null) {
                    this.callback.onSelection("", suitesStr, signatureStr, idx, encodedKey, keyTypeStr, keyParamsStr);
                }

                // A new credential is built only when all three strings are set and something
                // differs.
                if (encodedKey[0] != null && keyTypeStr[0] != null && keyParamsStr[0] != null) {
                    if (idx[0] != this.credential.kindCode
                            || !encodedKey[0].equals(pubKeyStr)
                            || !keyTypeStr[0].equals(this.credential.keyType)
                            || !keyParamsStr[0].equals(this.credential.getCurveName())) {
                        this.credential = new CertificateChain(idx[0],
                                encodedKey[0], keyTypeStr[0],
                                keyParamsStr[0]);
                        this.pendingState.certificate = this.credential;
                        this.fireStatus(StringTable.lookup(2434, 61, 113));
                    }
                }

                int selectedHashSig = 0;

                if (signatureAlgorithms.size() != 0) {
                    Vector ownSchemes = filterSchemesForCredential(
                            this.credential,
                            this.signatureSchemeList);

                    // The client's order decides. Example: offers 0x0804, 0x0403 with own list
                    // 0x0403, 0x0804 pick 0x0804.
                    for (int offeredIndex = 0; offeredIndex < signatureAlgorithms.size(); offeredIndex++) {
                        int offered = ((Integer) signatureAlgorithms.get(offeredIndex)).intValue();

                        for (int ownIndex = 0; ownIndex < ownSchemes.size(); ownIndex++) {
                            int own = ((Integer) ownSchemes.get(ownIndex)).intValue();

                            if (offered == own) {
                                this.pendingState.signatureScheme = offered;
                                selectedHashSig = offered;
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
                                + TlsUtils.formatAlgorithm(this.pendingState.signatureScheme));
                        this.logDebug(StringTable.lookup(2530, 34, 18)
                                + TlsUtils.formatAlgorithm(this.pendingState.hashAlgorithm));
                    }
                }

                // A mask of only TLS 1.3 bits without a 1.3 agreement gets alert 40.
                if (this.enabledVersions == 12288 && !this.tls13Negotiated) {
                    this.sendAlert(2, 40);
                    throw new TlsException(278, StringTable.lookup(2564, 57, 48));
                }

                boolean tls13 = this.tls13Negotiated;
                // TLS 1.3 needs a common signature scheme, or alert 40.
                if (tls13 && selectedHashSig == 0) {
                    this.raiseError(40, StringTable.lookup(2621, 40, 11));
                    throw null;
                }

                // The group list passed to the selector depends on the version.
                CipherSuiteSelector negotiated = CipherSuiteSelector.select(
                        suites,
                        this.credential,
                        tls13 ? tls13Groups : legacyGroups,
                        this.suitePattern, this.resumed, this.allowWeakDhParams, tls13, this.getMaximumVersion());

                if (negotiated == null) {
                    this.sendAlert(2, 40);
                    throw new TlsException(278, StringTable.lookup(2661, 33, 104));
                }

                if (this.tls13Negotiated) {
                    int chosenVersion = negotiated.negotiatedVersion;
                    // The selector may settle on a lower version, which clears tls13Negotiated.
                    if (chosenVersion != 772) {
                        this.tls13Negotiated = false;
                        tlsVersion = (short) (chosenVersion & '\uffff');
                        this.pendingState.version = tlsVersion;
                    }
                }

                this.fireStatus(describeVersion((int) tlsVersion));
                this.fireStatus(StringTable.lookup(2694, 23, 5) + negotiated);

                // Mark a downgrade below TLS 1.3 in the last bytes of the random
                if (this.isTls13Enabled() && !TlsSession.isSupportedSuite(tlsVersion)
                        && !this.tls13Negotiated) {
                    byte[] verifyData;
                    if (tlsVersion == 771) {
                        verifyData = TlsUtils.SIG_PAD_TLS12;
                    } else if (tlsVersion >= 768) {
                        // TLS 1.1, TLS 1.0 and SSL 3.0
                        verifyData = TlsUtils.SIG_PAD_TLS10;
                    } else {
                        verifyData = null;
                    }

                    if (verifyData != null) {
                        // The marker overwrites the tail of pendingState.serverRandom.
                        byte[] random = this.pendingState.serverRandom;
                        // The marker overwrites the last bytes of the server random before
                        // sendServerHello writes it.
                        System.arraycopy(verifyData, 0, random, random.length
                                - verifyData.length, verifyData.length);
                    }
                }

                if (this.tls13Negotiated) {
                    // No common 1.3 group gets alert 40.
                    if (tls13Groups.size() == 0) {
                        this.sendAlert(2, 40);
                        throw new TlsException(278, StringTable.lookup(2717, 26, 111));
                    }

                    int selectedGroup = 0;
                    byte[] peerShare = null;

                    // Use the first key share, in client order, whose group is also in
                    // tls13Groups. If none matches, selectedGroup stays 0 and peerShare stays null.
                    for (int shareIndex = 0; shareIndex < keyShares.size(); shareIndex++) {
                        int group = ((Integer) keyShareGroups.get(shareIndex)).intValue();

                        for (int j = 0; j < tls13Groups.size(); j++) {
                            if (((Integer) tls13Groups.get(j)).intValue() == group) {
                                peerShare = (byte[]) keyShares.get(shareIndex);
                                selectedGroup = group;
                                break;
                            }
                        }

                        if (peerShare != null) {
                            break;
                        }
                    }

                    this.fireStatus(StringTable.lookup(2743, 16, 124) + TlsUtils.suiteLabel(selectedGroup));

                    if (peerShare == null) {
                        // No usable key share: answer with a retry request naming the first supported group
                        if (tls13Groups.size() > 0) {
                            TlsSession state = this.pendingState;
                            // A retry is sent only once per pending state, and retried
                            // marks that it was sent. A second hello that still has no usable
                            // share falls through to the decode error below.
                            if (!state.retried) {
                                state.sessionId = sessionId;
                                RecordCipher writer = state.writeCipherSuite;
                                writer.suite = negotiated.createCipher(writer.keyMaterial);
                                this.pendingState.writeCipherSuite.compressionMethod = comp;
                                this.pendingState.finalizeKeys();

                                // The first hello in the transcript is replaced by a synthetic
                                // type 254 message holding its hash.
                                byte[] helloHash = this.pendingState.computeHandshakeHash(this.transcript.toBytes());

                                this.transcript.reset();
                                this.transcript.writeByte(254);
                                this.transcript.writeBytes(new byte[2]);
                                this.transcript.writeByte(helloHash.length);
                                this.transcript.writeBytes(helloHash);

                                TlsSession s = this.pendingState;
                                int suiteCode = negotiated.suiteId;
                                // The retry asks for the first common group.
                                int group = ((Integer) tls13Groups.get(0)).intValue();

                                TlsBuffer nb = this.newHandshakeBuffer((byte) 2);
                                nb.writeUint16(771);
                                nb.writeBytes(TlsUtils.ZERO_RANDOM);
                                nb.writeByte(s.sessionId.length);
                                nb.writeBytes(s.sessionId);
                                nb.writeUint((long) suiteCode, 2);
                                nb.writeByte(s.writeCipherSuite.compressionMethod);

                                TlsBuffer response = new TlsBuffer();
                                // The retry carries extension 51 with only the group and extension
                                // 43 with the version.
                                response.writeUint16(51);
                                response.writeUint16(2);
                                response.writeUint((long) group, 2);
                                response.writeUint16(43);
                                response.writeUint16(2);
                                response.writeShort(s.version);

                                // The block length is the bytes written so far.
                                nb.writeUint16(response.position);
                                nb.writeBytes(response.toByteArray());
                                // Sending appends the retry to the transcript after the synthetic
                                // message.
                                this.sendHandshakeMessage(nb);
                                this.fireStatus(StringTable.lookup(2849, 30, 68));
                                s.retried = true;
                                return;
                            }
                        }

                        // A second hello still without a usable share gets alert 50.
                        this.raiseError(50, StringTable.lookup(2759, 32, 76));
                        throw null;
                    }

                    KeyExchange ke;

                    // EC groups use an ECDHE exchange with a freshly generated key pair. Every
                    // other group goes through the other key exchange type.
                    if (isEcGroup(selectedGroup)) {
                        ke = KeyExchange.createEcdhe();
                        EcdheKeyExchange ecdhe = (EcdheKeyExchange) ke;
                        ecdhe.initGroup(selectedGroup, true);
                        ecdhe.generateKeyPair();
                    } else {
                        ke = KeyExchange.createRsa();
                        ke.init(false, selectedGroup, true);
                    }

                    this.pendingState.keyExchange = ke;
                    this.logBytes(StringTable.lookup(2791, 16, 2), peerShare);
                    // The peer share goes into the new exchange for the shared secret.
                    this.pendingState.keyExchange.setSecret(peerShare);

                } else if (negotiated.requiresKeyExchange()) {
                    int selectedGroup;

                    // Certificate-key suites take the group from the credential's curve; others
                    // take the first legacy group.
                    if (negotiated.usesCertificateKey()) {
                        selectedGroup = EcdheKeyExchange.groupFor(
                                ((CertificateInfo) CryptoUtils.toEcKeyParams(this.credential)).curveId);
                    } else {
                        // No common legacy group gets alert 40.
                        if (legacyGroups.size() == 0) {
                            this.sendAlert(2, 40);
                            throw new TlsException(278, StringTable.lookup(2807, 26, 50));
                        }

                        selectedGroup = ((Integer) legacyGroups.get(0)).intValue();
                    }

                    this.fireStatus(StringTable.lookup(2833, 16, 81) + TlsUtils.suiteLabel(selectedGroup));
                    KeyExchange ke = KeyExchange.createEcdhe();
                    ((EcdheKeyExchange) ke).initGroup(selectedGroup, false);

                    this.pendingState.keyExchange = ke;
                }

                if (!this.tls13Negotiated) {
                    // Pre-1.3 sessions get a fresh 32-byte id; TLS 1.3 echoes the client's.
                    sessionId = CipherFactory.randomBytes(32);
                }

                this.pendingState.sessionId = sessionId;
                // Both directions get fresh ciphers for the chosen suite.
                this.pendingState.writeCipherSuite.suite = negotiated.createCipher(this.pendingState.writeCipherSuite.keyMaterial);
                this.pendingState.writeCipherSuite.compressionMethod = comp;
                this.pendingState.cipherSuite.suite = negotiated.createCipher(this.pendingState.cipherSuite.keyMaterial);
                this.pendingState.cipherSuite.compressionMethod = comp;
                this.pendingState.finalizeKeys();
                // sendServerHello sends the rest of the server flight as well.
                this.sendServerHello((CachedSession) null);
            }
        }
    }

    /**
     * Keeps the bytes from offset up to the buffer's position; an empty range clears pendingBytes.
     */
    public final void readRemainder(TlsBuffer recordData, int offset) {
        int available = recordData.position - offset;

        if (available == 0) {
            this.pendingBytes = null;
        } else {
            this.pendingBytes = ByteUtil.copyRange(recordData.data, offset, available);
        }
    }

/**
 * Handshake layer of a TLS connection: builds and sends the handshake messages
 * and derives the session keys from the negotiated secrets.
 */

// // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
// Getters / Setters                                                                                       //
// // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //

    public boolean isRenegotiationAllowed() {
        return allowRenegotiation;
    }

    /**
     * Mask 0x30, bits 4 and 5.
     */
    public boolean isSsl3Enabled() {
        return (enabledVersions & 0x30) != 0;
    }

    /**
     * Mask 0xC0, bits 6 and 7.
     */
    public boolean isTls10Enabled() {
        return (enabledVersions & 0xc0) != 0;
    }

    /**
     * Mask 0x300, bits 8 and 9.
     */
    public boolean isTls11Enabled() {
        return (enabledVersions & 0x300) != 0;
    }

    /**
     * Builds and sends the key exchange message (handshake type 12) for the
     * key exchange of the pending cipher suite.
     **/
    public final void sendServerParameters()
    {
        String status = null;

        // The message shape depends on the pending suite's key exchange type; unknown types send
        // nothing.
        switch(pendingState.cipherSuite.suite.keyExchangeType)
        {
            case 2:
                {
                    // For type 2, nothing is sent while the pending state has no temporary RSA key.
                    if(!pendingState.hasTemporaryRsa()) return;
                    EncryptedContent rsaKey = TlsSession.createTemporaryRsaKey();
                    byte modulus[] = TlsSession.toUnsigned(rsaKey.modulus);
                    byte exponent[] = TlsSession.toUnsigned(rsaKey.publicExponent);
                    // Two 2-byte length prefixes plus both payloads. For example, a 256-byte
                    // modulus and a 2-byte exponent give 2 + 256 + 2 + 2 = 262.
                    int size = 2 + modulus.length + 2 + exponent.length;
                    // The temporary RSA key is stored in the pending state before the message is
                    // built, so it is set even if sending fails later.
                    pendingState.setTemporaryRsa(rsaKey);
                    TlsBuffer buffer = new TlsBuffer(size);
                    buffer.writeShort(modulus.length);
                    buffer.write(modulus);
                    buffer.writeShort(exponent.length);
                    buffer.write(exponent);
                    byte params[] = buffer.toByteArray();
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 12);
                    tbMessage.write(params);
                    // The default digest depends only on hasStrongHash. It is replaced below when
                    // signature algorithms are used with version 1 or 2.
                    String digestName = pendingState.cipherSuite.suite.hasStrongHash() ? StringTable.get(6805, 7, 62) : StringTable.get(6812, 4, 54);
                    if(pendingState.usesSignatureAlgorithms())
                    {
                        String hashName = StringTable.get(6816, 4, 37);
                        if (pendingState.cipherSuite.suite.hasStrongHash() && pendingState.hashVariant == 1) {
                            hashName = StringTable.get(6820, 6, 110);
                            digestName = StringTable.get(6826, 6, 105);
                        }
                        if (pendingState.cipherSuite.suite.hasStrongHash() && pendingState.hashVariant == 2) {
                            hashName = StringTable.get(6832, 6, 124);
                            digestName = StringTable.get(6838, 6, 88);
                        }
                        StringBuilder sb = TextBuilder.of(hashName);
                        if (pendingState.cipherSuite.suite.hasStrongHash())
                            sb.append(StringTable.get(6844, 4, 101));
                        else
                            sb.append(StringTable.get(6848, 4, 66));
                        tbMessage.write(parseSigAlgs(sb.toString()));
                    }
                    // The signature covers only the key exchange body. The signature algorithm
                    // bytes written above are not part of it.
                    byte[] signature = signParams(params, digestName);
                    tbMessage.writeShort(signature.length);
                    tbMessage.write(signature);
                    sendHandshakeMessage(tbMessage);
                    status = StringTable.get(6852, 54, 30);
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
                    // DH parameters come from the suite's group and dhKeyBits.
                    kex.init(pendingState.cipherSuite.suite.dheGroup(), dhKeyBits, false);
                    byte prime[] = TlsSession.toUnsigned(kex.getModulus());
                    byte publicKey[] = kex.publicKey.toByteArray();
                    byte publicValue[] = TlsSession.toUnsigned(kex.getEncoded());
                    // Three values, each with a 2-byte length, hence the extra 6 bytes.
                    TlsBuffer buffer = new TlsBuffer(prime.length + publicKey.length + publicValue.length + 6);
                    buffer.writeShort(prime.length);
                    buffer.write(prime);
                    buffer.writeShort(publicKey.length);
                    buffer.write(publicKey);
                    buffer.writeShort(publicValue.length);
                    buffer.write(publicValue);
                    byte params[] = buffer.toByteArray();
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 12);
                    tbMessage.write(params);
                    // Anonymous suites get no signature algorithms and no signature, only the
                    // key exchange parameters.
                    if(!pendingState.cipherSuite.suite.isAnonymous())
                    {
                        String digestName = pendingState.cipherSuite.suite.hasStrongHash() ? StringTable.get(6906, 7, 52) : StringTable.get(6913, 4, 67);
                        if(pendingState.usesSignatureAlgorithms())
                        {
                            String hashName = StringTable.get(6917, 4, 85);
                            if(pendingState.cipherSuite.suite.hasStrongHash() && pendingState.hashVariant == 1)
                            {
                                hashName = StringTable.get(6921, 6, 22);
                                digestName = StringTable.get(6927, 6, 35);
                            }
                            if(pendingState.cipherSuite.suite.hasStrongHash() && pendingState.hashVariant == 2)
                            {
                                hashName = StringTable.get(6933, 6, 39);
                                digestName = StringTable.get(6939, 6, 77);
                            }
                            StringBuilder sb = TextBuilder.of(hashName);
                            if (pendingState.cipherSuite.suite.hasStrongHash())
                                sb.append(StringTable.get(6945, 4, 3));
                            else
                                sb.append(StringTable.get(6949, 4, 15));
                            tbMessage.write(parseSigAlgs(sb.toString()));
                        }
                        byte signature[] = signParams(params, digestName);
                        tbMessage.writeShort(signature.length);
                        tbMessage.write(signature);
                    }
                    // The exchange is kept for the shared secret when the client key arrives.
                    pendingState.keyExchange = kex;
                    sendHandshakeMessage(tbMessage);
                    status = StringTable.get(6953, 55, 42);
                    break;
                }
                case 11:
                case 12:
                case 15:
                {
                    // This branch requires the pending keyExchange to be a
                    // EcdheKeyExchange. Any other type throws ClassCastException.
                    EcdheKeyExchange ecdhe = (EcdheKeyExchange)pendingState.keyExchange;
                    // A fresh key pair is generated for this message.
                    ecdhe.generate();
                    byte point[] = ecdhe.getEncoded();
                    TlsBuffer tb = new TlsBuffer();
                    // Curve type 3, the 2-byte group and the point with a one-byte length.
                    tb.writeByte(3);
                    tb.writeShort(ecdhe.group);
                    tb.writeByte(point.length);
                    tb.write(point);
                    byte params[] = tb.toByteArray();
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 12);
                    tbMessage.write(params);
                    if(!pendingState.cipherSuite.suite.isAnonymous())
                    {
                        String digestName = StringTable.get(7008, 7, 4);
                        if (pendingState.usesSignatureAlgorithms()) {
                            // hash and signature algorithm bytes
                            int hash_algorithm = 2;
                            // Version 1 gives hash byte 4 and version 2 gives hash byte 5. Every
                            // other version keeps hash byte 2 and uses a third digest.
                            if (pendingState.hashVariant == 1) {
                                digestName = StringTable.get(7015, 6, 52);
                                hash_algorithm = 4;
                            } else if (pendingState.hashVariant == 2) {
                                hash_algorithm = 5;
                                digestName = StringTable.get(7021, 6, 61);
                            } else {
                                digestName = StringTable.get(7027, 4, 22);
                            }

                            // Signature byte 3 for type 11, 1 otherwise.
                            int signature_algorithm = pendingState.cipherSuite.suite.keyExchangeType == 11 ? 3 : 1;

                            tbMessage.writeByte(hash_algorithm);
                            tbMessage.writeByte(signature_algorithm);
                        }
                        byte signature[] = signParams(params, digestName);
                        tbMessage.writeShort(signature.length);
                        tbMessage.write(signature);
                    }
                    // Anonymous suites send the parameters without a signature.
                    sendHandshakeMessage(tbMessage);
                    status = StringTable.get(7031, 70, 104);
                    break;
                }
                default:
                    return;
        }
        // This is reached only through a branch that sent a message, so status is set.
        fireStatus(status);
    }

    public final byte[] transcriptBytes()
    {
        return transcript.toByteArray();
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
        // The record version starts at 769 (0x0301); sendClientHello may replace it.
        ts.protocolVersion = 769;
        ts.certificate = credential;
        // The current session's id, peer certificate and master secret carry over.
        if(session != null)
        {
            ts.sessionId = session.sessionId;
            ts.peerCertificate = session.peerCertificate;
            ts.masterSecret = session.masterSecret;
        }
        // a cached session is reused for up to 10 hours
        if(cachedSession != null && cachedSession.sessionId != null && cachedSession.sessionId.length != 0 && System.currentTimeMillis() < cachedSession.timestamp + 36000000l && allowResumption && cachedSession.matches(serverName))
        {
            ts.sessionId = cachedSession.sessionId;
            ts.masterSecret = cachedSession.masterSecret;
            fireStatus(StringTable.get(7605, 30, 80));
        }
        // random: 4-byte time in seconds followed by 28 random bytes
        TlsBuffer tb = new TlsBuffer();
        tb.writeNumber(System.currentTimeMillis() / 1000l, 4);
        tb.ensureCapacity(28);
        CipherFactory.fillRandom(tb.data, tb.position, 28);
        tb.position += 28;
        tb.length += 28;
        // Only this side's random is set; the peer's comes from its hello.
        if(active)
            ts.clientRandom = tb.toByteArray();
        else
            ts.serverRandom = tb.toByteArray();
        return ts;
    }

    /**
     * Makes the pending cipher suite current and copies the pending state into the session.
     **/
    public final void rotateState()
    {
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
    public final void continueHandshake()
    {
        // psk is cleared so zeros are used as the pre-shared key.
        pendingState.psk = null;
        pendingState.keyExchange.computeSharedSecret();
        byte sharedSecret[] = pendingState.keyExchange.getSharedSecret();
        logBytes(StringTable.get(3057, 8, 100), sharedSecret);
        pendingState.prepareSecrets();
        CipherSuiteSelector cs = pendingState.cipherSuite.suite;
        byte zeros[] = new byte[cs.hashLength()];
        if(pendingState.psk == null)
            pendingState.psk = zeros;
        logBytes(StringTable.get(3065, 3, 98), pendingState.psk);
        // The early secret comes from the zero key.
        byte earlySecret[] = CipherSuiteSelector.extract(cs.hashAlgorithm, pendingState.psk, zeros);
        logBytes(StringTable.get(3068, 17, 40), earlySecret);

        // h0 is the hash of empty input, used for the derived secrets.
        byte h0[] = CipherFactory.createDigest(cs.hashName()).digest(ConfigHandler.emptyBytes);
        logBytes("h0", h0);
        byte derivedSecret[] = CipherSuiteSelector.deriveSecret(cs.hashAlgorithm, earlySecret, TlsUtils.derivedLabel, h0, TlsUtils.labelPrefix);

        logBytes(StringTable.get(3085, 18, 86), derivedSecret);
        // The handshake secret combines the derived secret with the shared secret.
        byte handshakeSecret[] = CipherSuiteSelector.extract(cs.hashAlgorithm, derivedSecret, sharedSecret);
        logBytes(StringTable.get(3103, 21, 106), handshakeSecret);
        if(debugLogging)
            logBytes(StringTable.get(3124, 9, 101), transcript.toByteArray());
        // h2 covers the transcript through the ServerHello.
        byte h2[] = pendingState.hash(transcript.toByteArray());
        logBytes("h2", h2);
        // clientHandshakeSecret is derived with clientLabel, and the client key, IV and MAC key are
        // expanded from it.
        clientHandshakeSecret = CipherSuiteSelector.deriveSecret(cs.hashAlgorithm, handshakeSecret, TlsUtils.clientLabel, h2, TlsUtils.labelPrefix);
        logBytes(StringTable.get(3133, 34, 38), clientHandshakeSecret);
        // serverHandshakeSecret is derived with serverLabel, and the server key, IV and MAC key are
        // expanded from it.
        serverHandshakeSecret = CipherSuiteSelector.deriveSecret(cs.hashAlgorithm, handshakeSecret, TlsUtils.serverLabel, h2, TlsUtils.labelPrefix);
        logBytes(StringTable.get(3167, 34, 67), serverHandshakeSecret);

        byte clientWriteKey[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientHandshakeSecret, ByteUtil.toBytes(StringTable.get(3201, 3, 85)), ConfigHandler.emptyBytes, cs.keyLength, TlsUtils.labelPrefix);
        logBytes(StringTable.get(3204, 24, 26), clientWriteKey);

        byte clientWriteIv[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientHandshakeSecret, ByteUtil.toBytes("iv"), ConfigHandler.emptyBytes, cs.ivLength(), TlsUtils.labelPrefix);
        logBytes(StringTable.get(3228, 23, 32), clientWriteIv);

        byte serverWriteKey[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, serverHandshakeSecret, ByteUtil.toBytes(StringTable.get(3251, 3, 62)), ConfigHandler.emptyBytes, cs.keyLength, TlsUtils.labelPrefix);
        logBytes(StringTable.get(3254, 24, 121), serverWriteKey);

        byte serverWriteIv[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, serverHandshakeSecret, ByteUtil.toBytes("iv"), ConfigHandler.emptyBytes, cs.ivLength(), TlsUtils.labelPrefix);
        logBytes(StringTable.get(3278, 23, 7), serverWriteIv);

        // The master secret comes from the handshake-stage secret, not from derivedSecret.
        byte masterSalt[] = CipherSuiteSelector.deriveSecret(cs.hashAlgorithm, handshakeSecret, TlsUtils.derivedLabel, h0, TlsUtils.labelPrefix);
        pendingState.masterSecret = CipherSuiteSelector.extract(cs.hashAlgorithm, masterSalt, zeros);
        logBytes(StringTable.get(3301, 12, 28), pendingState.masterSecret);

        pendingState.setClientKeys(clientWriteKey, clientWriteIv);
        pendingState.setServerKeys(serverWriteKey, serverWriteIv);
        byte clientMac[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, clientHandshakeSecret, TlsUtils.finishedLabel,
                        ConfigHandler.emptyBytes, cs.hashLength(), TlsUtils.labelPrefix);
        logBytes(StringTable.get(3313, 19, 102), clientMac);
        byte serverMac[] = CipherSuiteSelector.expandLabel(cs.hashAlgorithm, serverHandshakeSecret, TlsUtils.finishedLabel,
                        ConfigHandler.emptyBytes, cs.hashLength(), TlsUtils.labelPrefix);
        logBytes(StringTable.get(3332, 19, 15), serverMac);
        pendingState.setMacKeys(clientMac, serverMac);
        pendingState.setIvs(clientWriteIv, serverWriteIv);
        // Both directions switch to handshake keys, and session gets the new state.
        pendingState.cipherSuite.activate();
        pendingState.writeCipherSuite.activate();
        if(session == null)
            session = pendingState;
        else
            session.copyFrom(pendingState);
    }


    /**
     * Sends handshake message type 13: three type bytes, the signature algorithms
     * when the session uses them, and the names of the trusted authorities.
     **/
    public final void sendCertificateRequest()
    {
        TlsBuffer tb = newHandshakeBuffer((byte) 13);
        // Three fixed bytes start the request.
        tb.writeByte(2);
        tb.writeByte(1);
        tb.writeByte(2);
        if(pendingState.usesSignatureAlgorithms())
        {
            // Signature algorithms come from a fixed list when in use.
            byte sigalgs[] = parseSigAlgs(StringTable.get(6477, 19, 82));
            tb.writeShort(sigalgs.length);
            tb.write(sigalgs);
        }
        // Authority names come from CipherSuites().list().
        Vector authorities = new CipherSuites().list();
        int size = 0, lengthOffset = 0;
        lengthOffset = tb.position;
        // length placeholder, filled in after the list is written
        tb.writeShort(0);

        for(int i = 0; i < authorities.size(); i++)
        {
            byte name[] = (byte[])authorities.get(i);
            // the message holds at most 16384 bytes
            if(tb.position + name.length + 2 > 16384)
            {
                fireStatus(StringTable.get(6496, 61, 68));
                break;
            }
            tb.writeShort(name.length);
            tb.write(name);
            // Each entry adds its own length plus 2. For example, two 2-byte names give a list
            // length of 8.
            size += (name.length + 2);
        }
        // The placeholder is patched with the list size.
        tb.writeAt(lengthOffset, (long)size);
        sendHandshakeMessage(tb);
        // State 3 waits for the client certificate.
        handshakeState = 3;
        fireStatus(StringTable.get(6557, 31, 80));
    }

    /**
     * Sends handshake message type 15: the signature over the handshake data
     * sent so far.
     **/
    public final void sendCertificateVerify() {
        // Without a credential, no message is sent.
        if(credential == null) return;
        TlsBuffer tbMessage = newHandshakeBuffer((byte) 15);
        // The transcript covers all messages up to this one.
        byte handshakeMessages[] = transcriptBytes();
        logBytes(StringTable.get(7301, 36, 78), handshakeMessages);
        byte signed[] = null;

        // The signed input depends on version and key type.
        if(pendingState.isSsl3()) {
            signed = computeDualHash((byte[]) null, pendingState.masterSecret, handshakeMessages);
        }
        else if(pendingState.isTls12()) {
            signed = pendingState.digest(handshakeMessages, !active);
        }
        else if(pendingState.certificate.getKeyType() == 1) {
            signed = pendingState.hash(handshakeMessages);
        }
        else {
            signed = CipherFactory.getDigest(StringTable.get(7337, 4, 83)).digest(handshakeMessages);
        }
        logBytes(StringTable.get(7341, 34, 42), signed);
        // The pending state signs the input.
        byte signature[] = pendingState.sign(signed);
        logBytes(StringTable.get(7375, 35, 120), signature);
        // With signature algorithms, a pair from a name string is written; TLS 1.2 without them
        // writes the scheme.
        if(pendingState.usesSignatureAlgorithms())
        {
            int signature_algorithm = 0;
            if (pendingState.certificate.getKeyType() == 1)
                signature_algorithm = 1;
            String extra = StringTable.get(7410, 4, 5);
            if (signature_algorithm != 0 && pendingState.hashVariant == 1)
                extra = StringTable.get(7414, 6, 27);
            if (signature_algorithm != 0 && pendingState.hashVariant == 2)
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
            tbMessage.writeShort(pendingState.signatureScheme);
        }
        tbMessage.writeShort(signature.length);
        tbMessage.write(signature);
        sendHandshakeMessage(tbMessage);
    }

    /**
     * Sends handshake message type 16 for the key exchange of the pending state,
     * passes the resulting secret on and then completes the handshake step.
     **/
    public final void sendKeyExchange()
    {
        int keyExchangeType = pendingState.writeCipherSuite.suite.keyExchangeType;
        // Types 1 and 2 use the RSA path; others use the pending exchange.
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
                    // An EC point has a one-byte length.
                    byte point[] = kex.getEncoded();
                    int mlen = point.length;
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 16);
                    tbMessage.writeByte(mlen);
                    tbMessage.write(point);
                    sendHandshakeMessage(tbMessage);
                    fireStatus(StringTable.get(7164, 76, 110));
                    byte sharedSecret[] = pendingState.keyExchange.getSecret();
                    computeMasterSecret(sharedSecret);
                    // The secret is zeroed right after computeMasterSecret returns.
                    clearBytes(sharedSecret);
                    break;
                }
                default:
                {
                    byte publicValue[] = kex.getKeyBytes();
                    TlsBuffer tbMessage = newHandshakeBuffer((byte) 16);
                    // An odd-length value drops its first byte; 257 bytes give 256.
                    if((publicValue.length & 0x01) != 0) {
                        tbMessage.writeShort(publicValue.length - 1);
                        tbMessage.write(publicValue, 1, publicValue.length - 1);
                    } else {
                        tbMessage.writeShort(publicValue.length);
                        tbMessage.write(publicValue);
                    }
                    sendHandshakeMessage(tbMessage);
                    fireStatus(StringTable.get(7240, 61, 46));
                    byte sharedSecret[] = pendingState.keyExchange.getSecret();
                    // The secret is turned into unsigned form before the master secret.
                    computeMasterSecret(TlsSession.toUnsigned(sharedSecret));
                    clearBytes(sharedSecret);
                    break;
                }
            }
        }
        else
        {
            // 48-byte secret starting with the client version
            byte preMasterSecret[] = CipherFactory.randomBytes(48);
            short version = pendingState.offeredVersion;
            preMasterSecret[0] = (byte)(version >> 8);
            preMasterSecret[1] = (byte)(version & 255);
            computeMasterSecret(preMasterSecret);

            TlsBuffer tbMessage = newHandshakeBuffer((byte) 16);
            TlsSession state = pendingState;
            CertificateChain certificate = state.peerCertificate;
            // Only key type 1 certificates are accepted. Any other type throws TlsException 278,
            // and deriveKeys is not called.
            if(certificate.getKeyType() != 1) {
                throw new TlsException(278, StringTable.getMessage(46, 58, 12));
            }
            // The secret is encrypted with the peer certificate's key.
            byte encrypted[] = CipherFactory.encrypt(state.getPublicKey(certificate), preMasterSecret, false);
            int size = encrypted.length;
            // A 2-byte length is written only when the session uses one.
            if(state.hasLengthPrefix())
                tbMessage.writeShort(size);
            tbMessage.write(encrypted, encrypted.length - size, size);
            sendHandshakeMessage(tbMessage);
            fireStatus(StringTable.get(7101, 63, 53));
            // The secret is zeroed after sending.
            clearBytes(preMasterSecret);
        }
        // Keys are derived after the master secret is set in every path.
        deriveKeys(pendingState);
    }

    /** TLS 1.3 server, its Finished sent: derives the application keys and writes with its own from now on. */
    public final void setKeysActive(boolean server) {
        // Application keys are derived and only the write side changes.
        deriveApplicationKeys(server);
        session.setServerKeys(session.serverWriteKey, session.serverWriteIv);
        session.writeCipherSuite.activate();
    }

    /**
     * Same as computeMasterSecret.
     */
    public final void setPreMasterSecret(byte[] preMasterSecret) { computeMasterSecret(preMasterSecret); }

    /** The data hashed with the named digest (the steps of the SSL 3.0 MAC). */
    public final byte[] computeMacBytes(String algorithm, byte[] data) {
        // The named digest over the data.
        return CipherFactory.getDigest(algorithm).digest(data);
    }
}
