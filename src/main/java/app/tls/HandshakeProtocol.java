package app.tls;

import java.util.Hashtable;
import java.util.Vector;

public class HandshakeProtocol implements TlsEndpoint {

	public static final String DEFAULT_PROTOCOL = StringTable.stringAt(0, 168, 37);

	public static final String DEFAULT_SUITE_LIST = TlsUtils.SUITE_NAME_1 + "," +
		TlsUtils.SUITE_NAME_2 + "," +
		TlsUtils.SUITE_NAME_3 + "," +
		TlsUtils.SUITE_NAME_4 + "," +
		TlsUtils.SUITE_NAME_5 + "," +
		TlsUtils.SUITE_NAME_6 + "," +
		TlsUtils.SUITE_NAME_7 + "," +
		TlsUtils.SUITE_NAME_8 + "," +
		TlsUtils.SUITE_NAME_9 + "," +
		TlsUtils.SUITE_NAME_10 + "," +
		TlsUtils.SUITE_NAME_11;

	public static final String ALLOWED_SUITES = TlsUtils.SUITE_NAME_12 + "," +
		TlsUtils.SUITE_NAME_13 + "," +
		TlsUtils.SUITE_NAME_14;

	public static final String CIPHER_SUITE_LIST = TlsUtils.SUITE_NAME_15 + "," +
		TlsUtils.SUITE_NAME_16 + "," +
		TlsUtils.SUITE_NAME_12 + "," +
		TlsUtils.SUITE_NAME_13 + "," +
		TlsUtils.SUITE_NAME_14 + "," +
		TlsUtils.SUITE_NAME_17 + "," +
		TlsUtils.SUITE_NAME_18 + "," +
		TlsUtils.SUITE_NAME_19 + "," +
		TlsUtils.SUITE_NAME_20 + "," +
		TlsUtils.SUITE_NAME_21;

	public static final String DEFAULT_HASH_LIST = TlsUtils.SUITE_NAME_15 + "," +
		TlsUtils.SUITE_NAME_12 + "," +
		TlsUtils.SUITE_NAME_13 + "," +
		TlsUtils.SUITE_NAME_17 + "," +
		TlsUtils.SUITE_NAME_18;

	public boolean active = true;
	public Object lock = new Object();
	public Object readLock = new Object();
	public byte[] pendingBytes = null;
	public TlsSession session = null;
	public TlsSession pendingState = null;
	public int handshakeState = 0;
	public TlsBuffer currentBuffer = null;
	public boolean resumed = false;
	public CertificateChain peerCertificate = null;
	public CachedSession cachedSession = null;
	public boolean canSend = true;
	public boolean dtlsMode = false;
	public boolean closeRequested = false;
	/**
	 * With this default value every flag tested by the has... methods through this mask reads as
	 * set.
	 */
	public int cipherSuite = 0xFFFF;
	public String serverName = null;
	public TlsBuffer recordBuffer = null;
	public String hostPattern = "*";
	public byte[] clientRandom = null;
	public byte[] serverRandom = null;
	public int cipherSuite2 = 0;
	public boolean verifyPeer = true;
	public String defaultProtocolName = DEFAULT_PROTOCOL;
	public String alpnProtocols = "";
	public String alpnProtocols2 = "";
	public boolean allowWeakDhParams = false;
	public int bufferSize = 1024;
	public String allowedSuites = ALLOWED_SUITES;
	public boolean allowSha1 = true;
	public boolean debugLogging = false;
	public boolean allowDsa = false;
	public boolean allowEcdsa = false;
	public String peerName = "";
	public String localName = "";
	public boolean explicitNonce = false;
	public Vector extensionList = new Vector();

	public int[] cipherSuites = new int[0];
	public String defaultSuiteList = DEFAULT_SUITE_LIST;
	public String defaultCurveList = CIPHER_SUITE_LIST;
	public String defaultHashList = DEFAULT_HASH_LIST;
	public static final int[] ecPointFormats = new int[] {
		0
	};
	public Vector extensions = new Vector();
	public Vector keyShareGroupIds = new Vector();
	public byte[] extraExtensions = CryptoUtils.EMPTY_BYTES;
	public String keyAlias = "";
	public Hashtable infoTable = new Hashtable(6);

	public byte[] handshakeMessage = CryptoUtils.EMPTY_BYTES;
	public TlsException alertHandler = null;
	public Connection transport = null;
	public AuthenticationListener certificateRequest = null;
	public ClientAuthListener callback = null;
	public boolean handshakeDone = false;
	public byte[] clientKeyBlock = null;
	public byte[] clientFinished = null;
	public byte[] masterSecret = null;
	public byte[] exportKey = null;
	public byte[] extensionData = null;

	/**
	 * The first argument is stored in active, which decides session caching in sendClientHello.
	 * The second is stored in cipherSuite2.
	 */
	public HandshakeProtocol(boolean useCompressionLayer, int preCacheSize) {
		this.active = useCompressionLayer;
		this.cipherSuite2 = preCacheSize;
	}

	/**
	 * Checks a comma-separated list of name pairs joined by '-'. Returns the
	 * trimmed string on success and throws TlsException if a pair is malformed
	 * or unknown. Null or an empty string returns "".
	 */
	public static String validateSigAlgs(String sigAlgs) {
		// Names are compared in lower case, so matching is case-insensitive. The string is
		// returned trimmed as a whole, but each entry keeps its original case and inner spacing.
		if(sigAlgs == null) {
			return "";
		}
		sigAlgs = sigAlgs.trim();
		if(sigAlgs.length() == 0) {
			return "";
		}
		String[] pairs = ByteUtil.split(sigAlgs, ",", true, false);
		for(int i = 0; i < pairs.length; i++) {
			String[] parts = ByteUtil.split(pairs[i], "-", true, false);
			// A pair without exactly one '-' gets its own message. An unknown hash or signature
			// name shares a second message.
			if(parts.length != 2) {
				throw new TlsException(202,
					TextUtil.concat(new StringBuilder().append(StringTable.stringAt(9406, 40, 47)),
						pairs[i], "'."));
			}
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
		return sigAlgs;
	}

	/**
	 * Converts a comma-separated list of name pairs joined by '-' into a
	 * sequence of two-byte identifier pairs. Malformed or unknown pairs are
	 * skipped.
	 */
	public static byte[] parseSigAlgs(String sigAlgs) {
		String[] entries = ByteUtil.split(sigAlgs, ",", true, true);
		ByteBuilder out = new ByteBuilder();
		for(int i = 0; i < entries.length; i++) {
			String[] parts = ByteUtil.split(entries[i], "-", true, true);
			if(parts.length != 2) {
				continue;
			}
			String hashName = parts[0].trim().toLowerCase();
			String sigName = parts[1].trim().toLowerCase();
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
			// An entry is dropped when either name is unknown, so one bad half discards the whole
			// pair.
			if(hashId < 0 || sigId < 0) {
				continue;
			}
			out.append(new byte[] {
				(byte) hashId, (byte) sigId
			});
		}
		return out.toByteArray();
	}

	/**
	 * Reads a length-prefixed list of entries, each an optional integer value
	 * followed by a length-prefixed byte block. Returns the number of bytes consumed.
	 */
	public static int readLengthPrefixedPairs(TlsBuffer buffer, int lengthBytes, int valueBytes, int dataLengthBytes, Vector values, Vector datas) {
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
		int consumed = lengthBytes + 0;
		// Entries are read until the declared length is reached or passed. The last entry is not
		// cut short when it overshoots the prefix, so the returned count can exceed totalLength +
		// lengthBytes.
		while(consumed < totalLength + lengthBytes) {
			int value = 0;
			switch(valueBytes) {
			// A valueBytes of 0 means entries carry no integer, and nothing is added to values.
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
		int max = 0;
		// If totalLength is not a multiple of valueBytes, the last read goes past the declared
		// length.
		while(max < totalLength) {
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
			values.add(Integer.valueOf(value));
			max += valueBytes;
		}
		return max + lengthBytes;
	}

	public String describeFlags() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringTable.stringAt(8519, 23, 74));
		if(hasSecureRenegotiation()) {
			sb.append(StringTable.stringAt(8542, 7, 85));
		}
		if(hasFlagBits()) {
			sb.append(StringTable.stringAt(8549, 7, 69));
		}
		if(hasFlagsHigh()) {
			sb.append(StringTable.stringAt(8556, 7, 107));
		}
		if(hasFlagsMid()) {
			sb.append(StringTable.stringAt(8563, 7, 81));
		}
		if(hasFlagsLow()) {
			sb.append(StringTable.stringAt(8570, 6, 24));
		}
		return sb.toString();
	}

	public boolean hasSecureRenegotiation() {
		// 12288 is 0x3000, so this tests bits 12 and 13. With the default cipherSuite of 0xFFFF
		// the result is true.
		return(cipherSuite & 12288) != 0;
	}

	/**
	 * This method never returns normally. The alert and the status event go out before the
	 * exception, so callers observe them even when the exception is caught.
	 */
	public final void failHandshake(String message) {
		sendAlert(2, 10);
		fireStatus(StringTable.stringAt(6282, 11, 22) + message + StringTable.stringAt(6293, 38, 72));
		throw new TlsException(276, message);
	}

	public final void sendClientHello() {
		TlsBuffer buffer = new TlsBuffer();
		// The payload is a single byte with value 1, sent as record type 20 under the pending
		// epoch.
		buffer.writeByte(1);
		sendMessage((byte) 20, pendingState.epoch, buffer);
		// Only an active endpoint caches the pending session ID and master key for later
		// resumption.
		if(active) {
			cachedSession = new CachedSession(pendingState.sessionId, pendingState.masterKey);
			cachedSession.serverName = serverName;
		} else {
			byte[] sessionId = pendingState.sessionId;
			System.currentTimeMillis();
		}
		// An inactive endpoint always switches to the pending state. An active one does so only
		// when no session exists yet.
		if(!active || session == null) {
			session = pendingState;
		}
		(session.serverName = pendingState.serverName).reset();
		fireStatus(StringTable.stringAt(6619, 54, 70));
	}

	public final void sendCertificateMessage() {
		TlsBuffer payload = newHandshakeBuffer((byte) 11);
		// With explicitNonce, a one-byte length and the session ticket bytes come first. A missing
		// ticket is written as length 0.
		if(explicitNonce) {
			payload.writeByte((pendingState.sessionTicket == null ? 0 : pendingState.sessionTicket.length));
			if(pendingState.sessionTicket != null) {
				payload.writeBytes(pendingState.sessionTicket);
			}
		}
		// With no certificate, an empty list is still sent as a 24-bit zero length.
		if(peerCertificate == null) {
			payload.writeUint24(0);
			if(pendingState.valid && pendingState.complete) {
				fireStatus(StringTable.stringAt(6694, 36, 103));
			}
		} else {
			// The certificates are collected in a separate buffer first, because their total size
			// must be written as a 24-bit length ahead of them.
			TlsBuffer certBuffer = new TlsBuffer();
			CertificateChain[] certs;
			try {
				certs = peerCertificate.getCertificates(peerName);
			} catch(TlsException failure) {
				reportError(279, StringTable.stringAt(6730, 51, 96));
				certs = new CertificateChain[] {
					peerCertificate
				};
			}
			for(int i = 0; certs != null && i < certs.length; i++) {
				// the last entry of a chain with more than one certificate is not sent
				if(i == certs.length - 1 && i > 0) {
					break;
				}
				byte[] encoded = certs[i].getEncoded();
				// Certificates with no encoding are skipped, not sent as empty entries.
				if(encoded != null && encoded.length > 0) {
					certBuffer.writeUint24(encoded.length);
					certBuffer.writeBytes(encoded);
					if(explicitNonce) {
						// With explicitNonce, each certificate is followed by a two-byte zero
						// length for an empty per-entry block.
						certBuffer.writeUint16(0);
					}
				}
			}
			payload.writeUint24(certBuffer.count);
			payload.writeBytes(certBuffer.buffer, 0, certBuffer.count);
		}
		sendHandshakeMessage(payload);
		if(peerCertificate != null) {
			fireStatus(StringTable.stringAt(6781, 24, 83));
		}
	}

	public static boolean isAlertLevelFatal(int level) {
		// Only these five values count as fatal; every other value returns false.
		return level == 23 || level == 24 || level == 25 || level == 29 || level == 30;
	}

	public static String validateExtensionNames(String names) {
		if(names == null) {
			return "";
		}
		names = names.trim();
		if(names.length() == 0) {
			return "";
		}
		String[] parts = ByteUtil.split(names, ",", true, false);
		for(int i = 0; i < parts.length; i++) {
			if(!DEFAULT_SUITE_LIST.contains(parts[i])) {
				throw new TlsException(202,
					TextUtil.concat(new StringBuilder().append(StringTable.stringAt(9446, 40, 48)),
						parts[i], "'."));
			}
		}
		return names;
	}

	public static String validateSuiteNames(String names, boolean isCipher) {
		if(names == null) {
			return "";
		}
		names = names.trim();
		if(names.length() == 0) {
			return "";
		}
		String[] parts = ByteUtil.split(names, ",", true, false);
		// The isCipher list includes every name of ALLOWED_SUITES, so a name accepted with false
		// is also accepted with true.
		String allowed = isCipher ? CIPHER_SUITE_LIST : ALLOWED_SUITES;
		for(int i = 0; i < parts.length; i++) {
			if(!allowed.contains(parts[i])) {
				throw new TlsException(202,
					TextUtil.concat(new StringBuilder().append(StringTable.stringAt(9486, 34, 54)),
						parts[i], "'."));
			}
		}
		return names;
	}

	public static byte[] encryptWithKey(String password, byte[] data) {
		return CipherFactory.getCipher(password).apply(data);
	}

	public static String describeVersion(int version) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringTable.stringAt(8458, 22, 121));
		String name;
		// Values 768 to 771 are 0x0300 to 0x0303. Any other known version gets one shared name,
		// and unknown versions show their number.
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

	public static String joinInts(int[] values) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringTable.stringAt(8431, 20, 75));
		for(int i = 0; i < values.length; i++) {
			// The separator goes only between items. An empty array yields just the leading text.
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
	public static Vector filterSuitesForCredentials(CertificateChain info, String suiteList) {
		String[] names = ByteUtil.split(suiteList, ",", true, false);
		int[] values = new int[names.length];
		for(int i = 0; i < names.length; i++) {
			values[i] = TlsUtils.parseSuite(names[i]);
		}
		Vector filtered = new Vector();
		int certType = 0;
		if(info != null) {
			certType = info.getType();
		}
		// A null certificate leaves certType at 0, which matches no branch, so the result is
		// empty. Only types 1, 3 and 4 can keep anything. Input order and duplicates are kept.
		if(certType == 1) {
			for(int i = 0; i < values.length; i++) {
				switch(values[i]) {
				// Each value holds the two bytes parseSigAlgs writes, first byte high. For
				// example, 1025 is 0x0401, the pair with hashId 4 and sigId 1.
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
			int ecType = ((CertificateInfo) KeyUtils.toEcKeyParams(info)).keyType;
			for(int i = 0; i < values.length; i++) {
				int value = values[i];
				// Each ecType accepts exactly one value. An ecType other than 0, 1 or 2 keeps
				// nothing.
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
			int pqType = ((CertificateInfo) KeyUtils.toCertificateInfo(info)).keyType;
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
		return filtered;
	}

}
