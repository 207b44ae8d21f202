package app.tls;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

// One part of the class CryptoUtils. This part parses raw input into a list of result
// entries and adds wrapped content entries. The other methods it calls (parseSections,
// parseKeyList, parseEncryptedKeyBlob, parsePrivateKeyBlob, parseResponse, parseKeyContainer,
// decodeBinary, applyCipher, encryptForRecipient, toDisplayString, parseKeyData,
// parseKeyText, parseKeyProperties, parseHeaderLine, isBase64, readFileBytes2) are declared
// in the other parts of the class.
public class CryptoUtils {

	/**
	 * BIT_MASKS[i] selects bit i counting from the most significant, e.g. index 0 gives 128 (0x80)
	 * and index 7 gives 1.
	 */
	public static final int[] BIT_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
	public static final String DEFAULT_LABEL = MessageLookup.get(123, 14, 42);
	public static final String FIRST_MARKER = MessageLookup.get(137, 17, 23);
	public static final String SECOND_MARKER = MessageLookup.get(154, 17, 72);
	public static final String UNKNOWN_ALGORITHM = MessageLookup.get(389, 58, 56);
	public static final String SHORT_LABEL = MessageLookup.get(504, 7, 12);

	/**
	 * Appends one content entry whose algorithm carries params. A null recipient leaves the
	 * recipient list empty.
	 */
	public static void addWrappedEntry(ContentList contentList, Recipient recipient, AlgorithmParams params) {
		AlgorithmIdentifier alg = new AlgorithmIdentifier();
		alg.oid.value = AttributeOids.ALGORITHM_OID;
		alg.params.value = params;
		ContentInfo cinfo = new ContentInfo();
		cinfo.type.value = AttributeOids.CONTENT_TYPE_OID;
		cinfo.content.value = alg;
		if(recipient != null) {
			cinfo.recipients.items.add(recipient);
		}
		contentList.items.add(cinfo);
	}

	/**
	 * Parses the input into result.entries and reports the detected kind through rawAlg[0].
	 * allowFileLoad, rawAlg and logger are optional and may be null. Each kind code comes in a
	 * pair that tells whether the input was read from a file.
	 */
	public static void parseInto(ParseResult result, byte[] data, String password, ByteAccumulator logger, boolean[] allowFileLoad, int[] rawAlg){
		// true unless the input named an existing file whose contents were loaded
		boolean	isFile = true;
		ResultEntry entry;
		// Every output is reset first, so a failed parse leaves an empty result. The recursive
		// call below relies on this to drop the first pass's entries.
		result.entries.clear();
		result.text = "";
		result.buffer.reset();  result.position = -1;
		if(allowFileLoad != null)  allowFileLoad[0] = false;
		if(rawAlg != null)  rawAlg[0] = 0;
		// Only inputs shorter than 1024 bytes are tried as a file path. If that file exists, its
		// bytes replace the input and allowFileLoad[0] becomes true; longer input is always parsed
		// as content.
		if(data.length < 1024) {
			String fileName = StringUtil.bytesToPath(data);
			File file = new File(fileName);
			if(file.exists()) {
				if(logger != null)  logger.log(MessageLookup.get(14860, 31, 25));
				data = readFileBytes2(fileName);
				if(allowFileLoad != null)  allowFileLoad[0] = true;
				isFile = false;
			}
		}

		String dataString = StringUtil.bytesToString(data);
		Vector containerList = new Vector();
		Vector keyEntryList = new Vector();
		Vector typeList = new Vector();
		Vector headersList = new Vector();
		Vector asnList = new Vector();

		// Once the input splits into sections, the method returns after the loop even if no
		// section produced an entry. The fallback parsers below are never tried for such input.
		if(parseSections(dataString,typeList,headersList,asnList)){
			KeyContainer	keyContainer = null;
			// keyContainer holds the last container section and keyEntry the last descriptor from
			// the container and binary-key branches. Both feed the two-section check after the
			// loop.
			KeyDescriptor	keyEntry = null;
			if(logger != null)  logger.log(MessageLookup.get(14891, 37, 112));
			for(int i=0; i<typeList.size(); i++){
				KeyDescriptor keyDescriptor = new KeyDescriptor();
				String type = (String)typeList.get(i);
				Map headers = (Hashtable)headersList.get(i);
				byte[] base64Bytes = (byte[])asnList.get(i);
				if(logger != null)  logger.log(MessageLookup.get(14928, 13, 44)+type+ "\r\n");
				if(type.equals(MessageLookup.get(14941, 5, 33))){
					RawKey rawKey = new RawKey();
					rawKey.load(base64Bytes);
					if(rawAlg != null)  rawAlg[0] = (isFile) ? 12 : 11;
					entry = new ResultEntry();  entry.rawKey = rawKey;  result.entries.add(entry);
					// Branches that add their own entry continue past the shared add at the end of
					// the loop. Falling-through branches rely on that add instead.
					continue;
				} else if(type.equals(MessageLookup.get(14946, 11, 117))){
					keyContainer = new KeyContainer(base64Bytes);
					if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
					entry = new ResultEntry();  entry.container = keyContainer;
					StringUtil.decodeText(base64Bytes,MessageLookup.get(14957, 11, 78));
					result.entries.add(entry);
					continue;
				} else if(type.equals(MessageLookup.get(14968, 26, 34))){
					parseEncryptedKeyBlob(keyDescriptor, base64Bytes, password);
					if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
					entry = new ResultEntry();
				} else if(type.equals(MessageLookup.get(14994, 15, 28))){
					parsePrivateKeyBlob(keyDescriptor, base64Bytes);
					if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
					entry = new ResultEntry();
				} else if(type.equals(MessageLookup.get(15009, 19, 63))){
					parseResponse(keyDescriptor, base64Bytes, password);
					if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
					entry = new ResultEntry();
				} else if(type.equals(MessageLookup.get(15028, 21, 106)) ||
					  type.equals(MessageLookup.get(15049, 11, 37))){
					parseKeyContainer(keyDescriptor, base64Bytes, false, type.equals(MessageLookup.get(15060, 21, 103)), password);
					if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
					entry = new ResultEntry();
					entry.keyDescriptor = keyDescriptor;
					StringUtil.normalize(toDisplayString(keyDescriptor));
					result.entries.add(entry);
					keyEntry = keyDescriptor;
					continue;
				} else if(type.equals(MessageLookup.get(15081, 10, 49))){
					parseKeyData(keyDescriptor,StringUtil.normalize(StringUtil.decodeText(base64Bytes,MessageLookup.get(15091, 10, 72))));
					if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
					entry = new ResultEntry();
				} else {
					byte[] iv;
					String algo;
					// The header value is split on commas: the first field names the algorithm and
					// the second gives the IV. A value without a second field makes str[1] throw
					// out of the whole method.
					if(headers != null && headers.get(MessageLookup.get(15101, 8, 9)) != null){
						String[] str = StringUtil.split((String)headers.get(MessageLookup.get(15109, 8, 59)),",",true);
						algo = str[0];
						iv =  StringUtil.prefixLength(8,str[1].getBytes());
					} else {
						iv = null;
						algo = null;
					}
					if(type.equals(MessageLookup.get(15117, 15, 125))){
						base64Bytes = applyCipher(base64Bytes, password, algo, iv, false);
						decodeBinary(keyDescriptor,1, base64Bytes);
						if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						keyEntry = keyDescriptor;
						continue;
					} else if(type.equals(MessageLookup.get(15132, 15, 6))){
						base64Bytes = applyCipher(base64Bytes, password, algo, iv, false);
						decodeBinary(keyDescriptor,2, base64Bytes);
						if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						keyEntry = keyDescriptor;
						continue;
					} else if(type.equals(MessageLookup.get(15147, 14, 66))){
						base64Bytes = applyCipher(base64Bytes, password, algo, iv, false);
						decodeBinary(keyDescriptor,3, base64Bytes);
						if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						keyEntry = keyDescriptor;
						continue;
					} else if(type.equals(MessageLookup.get(15161, 14, 126))){
						parseKeyData(keyDescriptor,StringUtil.normalize(StringUtil.decodeText(base64Bytes,MessageLookup.get(15175, 14, 114))));
						if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
						entry = new ResultEntry();
					} else if(type.equals(MessageLookup.get(15189, 14, 28))){
						parseKeyData(keyDescriptor,StringUtil.normalize(StringUtil.decodeText(base64Bytes,MessageLookup.get(15203, 14, 88))));
						if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						continue;
					} else if(type.equals(MessageLookup.get(15217, 13, 119))){
						parseKeyData(keyDescriptor,StringUtil.normalize(StringUtil.decodeText(base64Bytes,MessageLookup.get(15230, 13, 87))));
						if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
						entry = new ResultEntry();
						entry.keyDescriptor = keyDescriptor;
						StringUtil.normalize(toDisplayString(keyDescriptor));
						result.entries.add(entry);
						continue;
					} else if(type.equals(MessageLookup.get(15243, 12, 15))){
						PemKey keyUsage = new PemKey();
						// This branch loads the whole input text, not just this section's bytes.
						keyUsage.load(dataString);
						if(rawAlg != null)  rawAlg[0] = 22;
						entry = new ResultEntry();  entry.pemKey = keyUsage;  result.entries.add(entry);
						continue;
					} else {
						// Unrecognised section types are logged and skipped without an entry.
						if(logger != null)  logger.log(MessageLookup.get(15255, 17, 103)+type+MessageLookup.get(15272, 16, 87));
						continue;
					}
				}
				entry.keyDescriptor = keyDescriptor;
				StringUtil.normalize(toDisplayString(keyDescriptor));
				result.entries.add(entry);
			}
			// Exactly two sections, a container and a key entry, trigger re-parsing. The
			// container's signer data is encrypted for the last key entry and fed back into this
			// method with the same result. That call clears the entries collected so far. Its
			// logger and out-arrays are null, so rawAlg is set again afterwards.
			if(typeList.size() == 2 && keyContainer != null && keyEntry != null){
				byte[] bytes = keyContainer.signer.data;
				byte[] nBytes = encryptForRecipient(bytes,password,keyEntry,null);
				parseInto(result,nBytes,password,null,null,null);
				if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
			}
			return;
		}
		// Try everything else
		if(isBase64(dataString)){
			data = StringUtil.decodeBase64(dataString);
		}
		// Binary probes run in a fixed order: keystore, container, raw key, then encrypted key.
		// The first one that loads returns, and a failure falls through to the next.
		if(BinaryWriter.isEncoded(data,true)){
	 		try {
				KeyStoreEntry keyStore = new KeyStoreEntry();
				keyStore.load(data, password);
				if(rawAlg != null)  rawAlg[0] = (isFile) ? 3 : 2;
				entry = new ResultEntry();  entry.keyStore = keyStore;  result.entries.add(entry);
				if(logger != null)  logger.log(MessageLookup.get(15288, 58, 90));
	 			return;
			}
			catch (Exception e)
			{
				if(logger != null)  logger.log(MessageLookup.get(15346, 52, 124)+TlsException.describe(e)+ "\r\n");
				// A TlsException with code 500 from the keystore load ends parsing at once. No
				// entry is added, yet rawAlg still reports the keystore kind.
				if(e instanceof TlsException
					&& ((TlsException)e).code == 500)
				{
					if(rawAlg != null)  rawAlg[0] = (isFile) ? 3 : 2;
		 			return;
				}
			}
			try {
				KeyContainer keyContainer = new KeyContainer(data);
				if(rawAlg != null)  rawAlg[0] = (isFile) ? 7 : 6;
				entry = new ResultEntry();  entry.container = keyContainer;
				StringUtil.decodeText(data,MessageLookup.get(15398, 11, 55));
				result.entries.add(entry);
				if(logger != null)  logger.log(MessageLookup.get(15409, 59, 123));
				return;
			}
			catch (Exception e)
			{
				if(logger != null)  logger.log(MessageLookup.get(15468, 53, 5)+TlsException.describe(e)+ "\r\n");
			}
			try {
				RawKey rawKey = new RawKey();
				rawKey.load(data);
				if(rawAlg != null)  rawAlg[0] = (isFile) ? 12 : 11;
				entry = new ResultEntry();  entry.rawKey = rawKey;  result.entries.add(entry);
				if(logger != null)  logger.log(MessageLookup.get(15521, 58, 58));
				return;
			}
			catch (Exception e)
			{
				if(logger != null)  logger.log(MessageLookup.get(15579, 52, 109)+TlsException.describe(e)+ "\r\n");
			}
			try {
				EncryptedKey encryptedKey = new EncryptedKey();
				encryptedKey.load(data,password);
				if(rawAlg != null)  rawAlg[0] = (isFile) ? 21 : 20;
				entry = new ResultEntry();  entry.encryptedKey = encryptedKey;  result.entries.add(entry);
				if(logger != null)  logger.log(MessageLookup.get(15631, 58, 91));
				return;
			}
			catch (Exception e)
			{
				if(logger != null)  logger.log(MessageLookup.get(15689, 54, 22)+TlsException.describe(e)+ "\r\n");
			}
		}
		// All containers are added before all key entries, whatever their order in the text.
		try {
			parseKeyList(dataString,containerList,keyEntryList);
			if(rawAlg != null)  rawAlg[0] = (isFile) ? 17 : 16;
			for(int i=0; i<containerList.size(); i++){
				KeyContainer keyContainer2 = (KeyContainer)containerList.get(i);
				entry = new ResultEntry();  entry.container = keyContainer2;
				SignerInfo signer = keyContainer2.signer;
				// A container without a signer is decoded as an empty byte array.
				StringUtil.decodeText((signer == null) ? ByteArrays.EMPTY : signer.getEncoded(),MessageLookup.get(15743, 11, 78));
				result.entries.add(entry);
			}
			for(int i=0; i<keyEntryList.size(); i++){
				entry = new ResultEntry();  entry.keyDescriptor = (KeyDescriptor)keyEntryList.get(i);
				StringUtil.normalize(toDisplayString(entry.keyDescriptor));
				result.entries.add(entry);
			}
			if(logger != null)  logger.log(MessageLookup.get(15754, 46, 114));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(15800, 34, 54)+TlsException.describe(e)+ "\r\n");
		}
		try {
			KeyDescriptor keyDescriptor = new KeyDescriptor();
			parseKeyText(keyDescriptor,dataString,password);
			if(rawAlg != null)  rawAlg[0] = (isFile) ? 15 : 14;
			entry = new ResultEntry();  entry.keyDescriptor = keyDescriptor;
			StringUtil.normalize(toDisplayString(keyDescriptor));
			result.entries.add(entry);
			if(logger != null)  logger.log(MessageLookup.get(15834, 46, 120));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(15880, 34, 60)+TlsException.describe(e)+ "\r\n");
			// This message also ends parsing with no entry added, while rawAlg reports the
			// key-text kind as if it had succeeded.
			if(TlsException.describe(e).equals(UNKNOWN_ALGORITHM)){
				if(rawAlg != null)  rawAlg[0] = (isFile) ? 15 : 14;
				return;
			}
		}

		try {
			KeyDescriptor keyDescriptor = new KeyDescriptor();
			parseKeyProperties(keyDescriptor,dataString);
			if(rawAlg != null)  rawAlg[0] = (isFile) ? 19 : 18;
			entry = new ResultEntry();  entry.keyDescriptor = keyDescriptor;
			StringUtil.normalize(toDisplayString(keyDescriptor));
			result.entries.add(entry);
			if(logger != null)  logger.log(MessageLookup.get(15914, 46, 109));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(15960, 34, 62)+TlsException.describe(e)+ "\r\n");
		}

		try {
			KeyDescriptor keyDescriptor = new KeyDescriptor();
			parseHeaderLine(keyDescriptor,dataString);
			if(rawAlg != null)  rawAlg[0] = (isFile) ? 10 : 13;
			entry = new ResultEntry();  entry.keyDescriptor = keyDescriptor;
			StringUtil.normalize(toDisplayString(keyDescriptor));
			result.entries.add(entry);
			if(logger != null)  logger.log(MessageLookup.get(15994, 61, 51));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(16055, 49, 104)+TlsException.describe(e)+ "\r\n");
		}
		try {
			KeyDescriptor keyDescriptor = new KeyDescriptor();
			// This last attempt parses the possibly Base64-decoded bytes rather than the text.
			parsePrivateKeyBlob(keyDescriptor,data);
			if(rawAlg != null)  rawAlg[0] = (isFile) ? 10 : 13;
			entry = new ResultEntry();  entry.keyDescriptor = keyDescriptor;
			StringUtil.normalize(toDisplayString(keyDescriptor));
			result.entries.add(entry);
			if(logger != null)  logger.log(MessageLookup.get(16104, 72, 105));
			return;
		}
		catch (Exception e)
		{
			if(logger != null)  logger.log(MessageLookup.get(16176, 60, 109)+TlsException.describe(e)+ "\r\n");
		}
		// Reached only when every parser failed, so the result stays empty.
		if(logger != null)  logger.log(MessageLookup.get(16236, 45, 105));
	}
}
