package app.tls;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CryptoUtils
{

	public static String formatByType(KeyDescriptor descriptor)
	{
		EncryptedContent encryptedContent;
		SignedContent signedContent;
		CertificateInfo certificateInfo,
			chainInfo;

		switch(descriptor.type)
		{
			case 1:
				if (descriptor.type != 1)
					throw new TlsException(288, ConstantStrings.lookup(20111, 54, 95));

				encryptedContent = new EncryptedContent();
				encryptedContent.algorithm = descriptor.encryptedContent.algorithm;
				encryptedContent.payload = descriptor.encryptedContent.payload;
				return encodeRecord(encryptedContent);

			case 2:
				if (descriptor.type != 2)
					throw new TlsException(288, ConstantStrings.lookup(20307, 54, 53));

				signedContent = new SignedContent();
				signedContent.content = descriptor.signedContent.content;
				signedContent.signature = descriptor.signedContent.signature;
				signedContent.signerInfo = descriptor.signedContent.signerInfo;
				if (descriptor.signedContent.certificate == null)
				{
					if (descriptor.signedContent.signerCerts == null)
						throw new TlsException(280, ConstantStrings.lookup(20256, 51, 115));
						
					// This replaces descriptor.signedContent in the caller's object. The content,
					// signature and signerInfo above were copied from the previous instance, and
					// only the certificate comes from the rebuilt one.
					descriptor.signedContent = descriptor.buildSignedContent(descriptor.signedContent);
				}
				
				signedContent.certificate = descriptor.signedContent.certificate;
				return encodeKeyInfo(signedContent);

			case 3:
				if (descriptor.type != 3)
					throw new TlsException(288, ConstantStrings.lookup(20452, 58, 76));

				chainInfo = new CertificateInfo();
				chainInfo.version = descriptor.chainInfo.version;
				chainInfo.subject = descriptor.chainInfo.subject;
				chainInfo.notBefore = descriptor.chainInfo.notBefore;
				chainInfo.notAfter = descriptor.chainInfo.notAfter;
				return encodeKeyBlob(chainInfo, true);
				
			case 4:
				if (descriptor.type != 4)
					throw new TlsException(288, ConstantStrings.lookup(20645, 58, 84));
				
				// The certificate info must report ready before its fields are copied, otherwise
				// an error is thrown.
				if (!descriptor.certInfo.isReady())
					throw new TlsException(288, ConstantStrings.lookup(20607, 38, 32));
				
				certificateInfo = new CertificateInfo();
				certificateInfo.version = descriptor.certInfo.version;
				certificateInfo.subject = descriptor.certInfo.subject;
				certificateInfo.key = descriptor.certInfo.key;
				
				return encodeCertificateBlob(certificateInfo, true);

			default:
				throw new TlsException(288, ConstantStrings.lookup(8975, 23, 107));
		}
    }
	
	public static String protectValue(KeyDescriptor descriptor, String password)
	{
		String algorithm,
			cipherName,
			encoded,
			digest;
		byte iv[];
		byte salt[];
		byte seed[];
		byte key[];
		CipherBase cipher;
		CipherParams params;
		BinaryWriter writer1,
			writer2,
			writer3,
			writer4,
			writer5,
			writer6;
		int rounds = 2048,
			keySize;
		
		switch (descriptor.type)
		{
			case 1:
				encoded = encodeRecord(descriptor.getEncryptedContent());
				break;

			case 2:
				encoded = encodeKeyInfo(descriptor.getSignedContent());
				break;

			case 3:
				encoded = encodeKeyBlob(descriptor.getCertChainInfo(), false);
				break;
				
			case 4:
				encoded = encodeCertificateBlob(descriptor.getCertInfo(), false);
				break;
				
			default:
				throw new TlsException(288, ConstantStrings.lookup(8998, 23, 70));
		}
		
		// With an empty password the unprotected encoding is returned and no salt, IV or header is
		// produced.
		if (ByteUtil.isEmpty(password))
			return encoded;
		
		seed = ByteUtil.encodeWith(ByteUtil.toBytes(encoded), ConstantStrings.lookup(9021, 11, 7));
		 
		salt = CipherFactory.randomBytes(8);
		iv = CipherFactory.randomBytes(8);
		
		writer1 = new BinaryWriter();
		writer1.writeBytes(salt, 4);
		// The same rounds value is passed to params.init below. The stored count and the one used
		// to derive the key must stay equal.
		writer1.writeInt(rounds);
		writer1.finish();
		
		writer2 = new BinaryWriter();
		writer2.writeString(ConstantStrings.lookup(8080, 21, 61));
		writer2.writeBuffer(writer1);
		writer2.finish();
		
		writer3 = new BinaryWriter();
		// Nesting order fixes the output layout: writer3 holds the salt and round block first and
		// the IV block second. writer6 then gets writer5 before the ciphertext is appended at the
		// end.
		writer3.writeBuffer(writer2);
		
		writer4 = new BinaryWriter();
		writer4.writeString(ConstantStrings.lookup(8101, 18, 109));
		writer4.writeBytes(iv, 4);
		writer4.finish();
		
		writer3.writeBuffer(writer4);
		writer3.finish();
		
		writer5 = new BinaryWriter();
		writer5.writeString(ConstantStrings.lookup(8059, 21, 82));
		writer5.writeBuffer(writer3);
		writer5.finish();
		
		writer6 = new BinaryWriter();
		writer6.writeBuffer(writer5);
		
		cipherName = ConstantStrings.lookup(8119, 12, 123);
		digest = ConstantStrings.lookup(8131, 8, 82);
		
		// An empty cipher name, or any of these three names, falls back to the 24-byte-key
		// algorithm. Any name not listed throws with the name in the message.
		if (ByteUtil.isEmpty(cipherName) || cipherName.equals(ConstantStrings.lookup(1464, 12, 87)) ||
			cipherName.equals(ConstantStrings.lookup(1476, 8, 57)) || 
				cipherName.equals(ConstantStrings.lookup(1484, 12, 8)))
		{
			algorithm = ConstantStrings.lookup(1496, 4, 27);
			keySize = 24;
		}
		else if (cipherName.equalsIgnoreCase(ConstantStrings.lookup(1500, 11, 2)))
		{
			algorithm = ConstantStrings.lookup(1511, 3, 100);
			keySize = 16;
		}
		else if (cipherName.equalsIgnoreCase(ConstantStrings.lookup(1514, 11, 107)))
		{
			algorithm = ConstantStrings.lookup(1525, 3, 67);
			keySize = 32;
		}
		else
			throw new TlsException(271, ConstantStrings.lookup(1528, 60, 122) + cipherName + "\".");

		// The key starts as keySize zero bytes and is passed to params.init before initEncrypt
		// uses it.
		key = new byte [keySize];
		
		try
		{
			cipher = CipherFactory.getCipher(algorithm);
		}
		catch(Exception ex)
		{  
			throw new TlsException(271, TlsException.describe(ex));
		}

		cipher.mode = cipherName.endsWith(ConstantStrings.lookup(1588, 3, 13)) ? 4 : 1;
		cipher.padding = 2;

		try
		{
			params = new CipherParams();
			
			if (digest != null)
				params.digest = digest;
			
			params.password = password;
			
			if (salt.length > 8)
				params.salt  = ByteUtil.slice(salt, 0, 8);
			else
				params.salt = salt;
			
			params.init(rounds, key, null, true);
			
			// If the IV is empty, the salt is used as the IV instead.
			seed = cipher.initEncrypt(key, iv.length > 0 ? iv : salt).doFinal(seed, 0, seed.length);
		}
		catch(Exception ex)
		{  
			throw new TlsException(271, ConstantStrings.lookup(1591, 24, 120) + TlsException.describe(ex) + ").");
		}

		writer6.writeRaw(seed);
		writer6.finish();
		
		encoded = ByteUtil.toText(ByteUtil.applyLabel(writer6.toBytes(), ConstantStrings.lookup(9032, 21, 102)));
		
		return encoded;
		
	}
	
	public static String resolveAlgorithm(KeyInfoReader keyReader)
	{
		String algorithm = "";
		
		if (keyReader.headerReader.identifier.oid.equals(AttributeOids.RSA_OID))
			algorithm = CertificateChain.RSA_TYPE;
		
		else  if (keyReader.headerReader.identifier.oid.equals(AttributeOids.DSA_OID))
			algorithm = CertificateChain.DSA_TYPE;
		
		else if (keyReader.headerReader.identifier.oid.equals(AttributeOids.EC_OID))
			algorithm = CertificateChain.EC_TYPE;
		
		else if (keyReader.headerReader.identifier.oid.equals(AttributeOids.DH_OID) ||
			keyReader.headerReader.identifier.oid.equals(AttributeOids.DH_OID_ALT))
		{
			algorithm = CertificateChain.DH_TYPE;
		}
		
		// An OID not listed yields an empty string, not an exception.
		return algorithm;
	}
	

	public static Date parseDate(int type, String value)
	{
		// Type 24 values are tried against each listed format in turn.
		if (type == 24)
		{
			String formats[] = new String [] {ConstantStrings.lookup(688, 10, 58),
				ConstantStrings.lookup(698, 12, 3), ConstantStrings.lookup(710, 14, 89),
				ConstantStrings.lookup(724, 18, 72), ConstantStrings.lookup(742, 13, 36),
				ConstantStrings.lookup(755, 15, 35), ConstantStrings.lookup(770, 17, 95),
				ConstantStrings.lookup(787, 20, 2), ConstantStrings.lookup(807, 21, 105)};
			
			return DateParser.parseWithFormats(value, formats);
		}

		// Two-digit years below 50 get the "20" century prefix
		int year = ByteUtil.toInt(value.substring(0, 2));
		// For example, "491231" becomes "20491231", while "501231" is passed on unchanged. A value
		// shorter than two characters throws at the substring call above.
		String full = year < 50 ? TextUtil.concat("20", value) : value;

		return DateParser.parse(full);
	}
	
	public static DistinguishedName parseAttributes(String attributes)
	{
		AttributeEntry entry;
		DistinguishedName distinguished = new DistinguishedName();
		RelativeDn dn;
		KeyCursor cursor;
		StringBuffer attribute = new StringBuffer();
		StringBuffer value = new StringBuffer();
		String id, str, inner;
		boolean expectName = true,
			quote = false,
			stop = false,
			printable;
		char c, ch;

		/* Input is a comma separated list of name=value pairs,
		   e.g. Description=xyz or Description="x, y, z" */

		for (int i = 0; i < attributes.length(); i++)
		{
			c = attributes.charAt(i);
			
			if (expectName)
			{
				// Spaces anywhere in a name are dropped. In a value, spaces are kept, so "CN= a"
				// yields the value " a".
				if (c == '=')
					expectName = false;
				else if (c != ' ')
					attribute.append(c);
			}
			else
			{
				if (quote)
				{
					if (c == '"')
					{
						value.append(c);
						quote = false;
					}
					else
						value.append(c);
				}
				else
				{
					// Quotes stay in the value at this stage. They are stripped below only when
					// the inner text needs them.
					if (c == '"')
					{
						value.append(c);
						quote = true;
					}
					// If comma is found not in quotes, then start next
					//	attribute pair
					else if (c == ',')
					{
						expectName = true;
						stop = true;
					}
					else
						value.append(c);
				}
				
				// The last character only ends a pair in value mode. A trailing name with no '=',
				// or a lone '=' at the very end, produces no entry.
				if (i == attributes.length() - 1)
					stop = true;
				
				if (stop)
				{
					entry = new AttributeEntry();
					id = attribute.toString();
					
					// Replace an alias by the key it is registered under
					cursor = MapKeys.iterate(aliasMap);
					while (cursor.next())
					{
						str = (String) cursor.current;
						// The first alias matched in Hashtable iteration order wins. The
						// registered key then becomes the attribute type id.
						if (ByteUtil.matches(id, (String) aliasMap.get(str)))
						{
							id = str;
							break;
						}
					}
					
					str = value.toString();
					entry.type.oid = id;
					
					if (!id.equals(AttributeOids.EMAIL_OID) && !id.equals(AttributeOids.DOMAIN_COMPONENT_OID) &&
						!id.equals(AttributeOids.UNSTRUCTURED_NAME_OID) && !id.equals(AttributeOids.URI_OID))
					{
						// 19 when every character is printable, else 12
						printable = true;
						for (int j = 0; j < str.length(); j++)
						{
							ch = str.charAt(j);
							if (!(ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z'
								|| ch >= '0' && ch <= '9' || ch == ' ' || ch == '\''
								|| ch == '(' || ch == ')' || ch == '+' || ch == ','
								|| ch == '-' || ch == '.' || ch == '/' || ch == ':'
								|| ch == '=' || ch == '?'))
							{
								printable = false;
								break;
							}
						}
						entry.value.valueType = printable ? 19 : 12;
					}
					else
						entry.value.valueType = 22;
					
					if (str.startsWith("\"") &&
						str.endsWith("\""))
					{
						inner = ByteUtil.substring(str, 1, str.length() - 1);
						
						if (inner.contains(",") || inner.contains("+") || inner.contains("=")
							|| inner.contains("#") || inner.contains("<") || inner.contains(">")
							|| inner.contains("\"") || inner.startsWith(" ") || inner.endsWith(" "))
						{
							// Escaped quotes are unescaped only when the outer quotes are
							// stripped.
							str = str.substring(1, str.length() - 1);
							
							if (str.contains("\\\""))
								str = str.replace("\\\"", "\"");
						}
					}
					
					// Type 12 values are stored as UTF-8, and all other types through
					// ByteUtil.toBytes.
					if (entry.value.valueType == 12)
						entry.value.value = ByteUtil.encodeUtf8(str);
					else
						entry.value.value = ByteUtil.toBytes(str);
					
					/* Each entry has one attribute/value pair */
					dn = new SimpleRelativeDn();
					dn.entries.add(entry);
					distinguished.rdns.add(dn);

					attribute = new StringBuffer();
					value = new StringBuffer();
					stop = false;
				}
			}
		}

		return distinguished;
	}
	
	/**
	 * Sorts a vector of objects by key.
	 * 
	 * @param vector 	The vector of objects to be sorted.
	 */
	public static void sortVectorKeys(Vector vector)
	{
		Vector keys = new Vector();
		Vector temp = new Vector();
		int index;

		for (int i = 0; i < vector.size(); i++)
		{
			keys.add(((KeyedEntry)vector.get(i)).key);
			temp.add(vector.get(i));
		}

		// orderChain must reorder keys in place. Each entry then goes to the position of its key,
		// and indexOf returns the first match, so entries with equal keys are all written to that
		// one slot.
		orderChain(keys);
		
		for (int i = 0; i < vector.size(); i++)
		{
			index = keys.indexOf(((KeyedEntry)temp.get(i)).key);
			vector.setElementAt(temp.get(i), index);
		}
	}
	
	public static void parseResponse(KeyDescriptor descriptor, byte data[], String password)
	{
		byte iv[] = new byte [16];
		byte key[] = new byte [32];
		byte seed0[] = new byte [0];
		byte seed1[];
		BinaryReader reader;
		CipherBase cipher;
		String header,
			value,
			name;
		int size,
			iters;

		try
		{
			reader = new BinaryReader(data);

			name = reader.readType();
			
			if (!name.equalsIgnoreCase(KeyDeriver.ENC_TYPE))
				throw new TlsException(ConstantStrings.lookup(11635, 21, 104));
			
			header = reader.readString().toLowerCase();

			value = reader.readString();
			
			// This derivation reads no salt or count: seed0 stays empty and iters is 0.
			if (value.equalsIgnoreCase(ConstantStrings.lookup(11656, 4, 60)))
			{
				reader.readString();
				iters = 0;
			}
			else
			{
				reader.readInt();
				seed0 = reader.readBytes();
				iters = reader.readInt();
			}

			reader.readInt();
			reader.readInt();

			// This fills the 32-byte key and the 16-byte IV used if the body is decrypted below.
			KeyDeriver.deriveKey(password, value, seed0, iters, key, iv);
			name = reader.readString();

			// These branches only advance the reader past cipher-specific fields. Their values are
			// discarded.
			if (name.equalsIgnoreCase(ConstantStrings.lookup(11660, 7, 2)))
			{
				reader.readBytes();
				reader.readBytes();
			}
			else if (name.equalsIgnoreCase(ConstantStrings.lookup(11667, 7, 86)))
			{
				reader.readBytes();
				reader.readBytes();
				reader.readBytes();
				reader.readBytes();
			}
			else if (name.startsWith(ConstantStrings.lookup(11674, 11, 48)))
			{
				reader.readString();
				reader.readBytes();
			}
			else if (name.equalsIgnoreCase(ConstantStrings.lookup(11685, 11, 2)) ||
				name.equalsIgnoreCase(ConstantStrings.lookup(11696, 9, 60)))
				reader.readBytes();

			size = reader.readInt();
			
			// Only this key derivation leaves the body encrypted
			if (value.equalsIgnoreCase(ConstantStrings.lookup(11705, 6, 75)))
			{
				if (!header.startsWith(ConstantStrings.lookup(11711, 3, 71)))
					throw new TlsException(ConstantStrings.lookup(11714, 25, 6) + header);

				try
				{
					cipher = CipherFactory.getCipher(ConstantStrings.lookup(11739, 3, 55));
				}
				
				catch (Exception ex2)
				{
					throw new TlsException(271, TlsException.describe(ex2));
				}

				// A match at position 0 does not count, because the header must already begin with
				// the prefix checked above.
				if (header.indexOf(ConstantStrings.lookup(11742, 4, 109)) > 0)
					cipher.mode = 1;
				else if (header.indexOf(ConstantStrings.lookup(11746, 4, 26)) > 0)
					cipher.mode = 6;
				else
					throw new TlsException(ConstantStrings.lookup(11750, 25, 55) + header);

				cipher.padding = 1;
				seed1 = cipher.initDecrypt(key, iv).doFinal(reader.readBlock(size), 0, size);

				// The decrypted bytes are written back over the reader from its start, so the
				// second block below reads the plaintext rather than the ciphertext.
				reader.rewind();
				reader.write(seed1, 0, seed1.length);
			}
		}
		
		catch (TlsException ex)
		{
			throw ex;
		}
		
		catch (CryptoException ex1)
		{
			throw new TlsException(271, ConstantStrings.lookup(11834, 38, 32) +
				TlsException.describe(ex1));
		}
		
		catch (Exception ex)
		{
			throw new TlsException(271, ConstantStrings.lookup(11872, 38, 43) + TlsException.describe(ex));
		}

		try
		{
			reader.readInt();
			reader.readInt();
			
			value = reader.readString();
			
			// If the type name matches none of the branches, the descriptor is left unchanged and
			// no error is raised.
			if (value.equalsIgnoreCase(ConstantStrings.lookup(11775, 7, 45)))
			{
				descriptor.type = 1;
				descriptor.encryptedContent.payload = reader.readBytes();
				descriptor.encryptedContent.algorithm = reader.readBytes();
				descriptor.encryptedContent.iv = reader.readBytes();
				descriptor.encryptedContent.salt = reader.readBytes();
				descriptor.encryptedContent.mac = reader.readBytes();
				descriptor.encryptedContent.digest = reader.readBytes();
			}
			else if (value.equalsIgnoreCase(ConstantStrings.lookup(11782, 7, 13)))
			{
				descriptor.type = 2;
				descriptor.signedContent.content = reader.readBytes();
				descriptor.signedContent.signature = reader.readBytes();
				descriptor.signedContent.signerInfo = reader.readBytes();
				descriptor.signedContent.certificate = reader.readBytes();
				descriptor.signedContent.signerCerts = reader.readBytes();
			}
			else if (value.startsWith(ConstantStrings.lookup(11789, 11, 81)))
			{
				descriptor.type = 3;
				
				descriptor.chainInfo.version = AlgorithmIds.fromName(reader.readString());
				
				descriptor.chainInfo.setKeyId(reader.readBytes());
				seed0 = reader.readBytes();
				
				descriptor.chainInfo.publicKey = CertificateInfo.decode(
					seed0, descriptor.chainInfo.getFlags());
			}
			else if (value.equalsIgnoreCase(ConstantStrings.lookup(11800, 11, 8)))
			{
				seed0 = reader.readBytes();
				seed1 = reader.readBytes();
				name = reader.readString();
				
				// Only the first half of the second field is kept as the IV. For example, 32 bytes
				// gives a 16-byte IV.
				iv = new byte [seed1.length / 2];
				System.arraycopy(seed1, 0, iv, 0, iv.length);
				
				descriptor.type = 4;
				
				descriptor.certInfo.version = 3;
				descriptor.certInfo.iv = iv;
				descriptor.certInfo.key = seed0;
				
				descriptor.attributes.put(ConstantStrings.lookup(11811, 7, 79), name);
			}
			else if (value.equalsIgnoreCase(ConstantStrings.lookup(11818, 9, 124)))
			{
				seed0 = reader.readBytes();
				seed1 = reader.readBytes();
				name = reader.readString();
				
				iv = new byte [seed1.length / 2];
				System.arraycopy(seed1, 0, iv, 0, iv.length);
				
				descriptor.type = 4;
				
				descriptor.certInfo.version = 4;
				descriptor.certInfo.iv = iv;
				descriptor.certInfo.key = seed0;
				
				descriptor.attributes.put(ConstantStrings.lookup(11827, 7, 89), name);
			}
		}
		catch (TlsException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			if (ex instanceof CryptoException)
				throw new TlsException(271, ConstantStrings.lookup(11834, 38, 32) + 
					TlsException.describe(ex));

			throw new TlsException(271, ConstantStrings.lookup(11872, 38, 43) + TlsException.describe(ex));
		}
	}
	
	public static byte[] lookupBinary(String blob, String type)
	{
		Vector types = new Vector();
		Vector headers = new Vector();
		Vector content = new Vector();
		
		// This cheap text check for both markers followed by the type skips the full parse when
		// the type cannot be present.
		if (!blob.contains(ConstantStrings.lookup(14246, 6, 64) + type) ||
			!blob.contains(ConstantStrings.lookup(14252, 4, 95) + type))
			return null;
			
		if (!parseSections(blob, types, headers, content))
			return null;
		
		// The first section with a matching type wins. Null is returned when the markers are
		// absent, parsing fails or no type matches.
		for (int i = 0; i < types.size(); i++)
		{
			if (type.equals(types.get(i)))
				return (byte [])content.get(i);
		}
		
		return null;
	}
	
	public static String[] splitSegments(String pem)
	{
		Vector segments = new Vector();
		// Input without any marker is returned as a single segment holding the whole string.
		int prev = 0, next = 0;
		
		while(true)
		{
			next = pem.indexOf(ConstantStrings.lookup(16353, 27, 23), next);
			
			// A marker at index 0 adds no empty segment. Text before the first marker becomes its
			// own segment; for example, with marker X, "pXaXb" gives "p", "Xa" and "Xb".
			if (next > prev)
			{
				segments.addElement(pem.substring(prev, next));
				prev = next;
			}
			else if (next < 0)
			{
				if (prev >= 0)
					segments.addElement(pem.substring(prev));
				
				break;
			}
			
			// Moving one past the match keeps the next search from finding the same marker again.
			next++;
		}
		
		return (String [])segments.toArray(new String [0]);
	}

    /**
     * Index i gives the mask for bit i counted from the most significant bit, so index 0 is 128.
     */
    public static final int[] BIT_MASKS = new int[]
	{ 128, 64, 32, 16, 8, 4, 2, 1 };
	
    /**
     * A shared mutable table that parseAttributes reads. Keys are used as attribute type ids and
     * values as the aliases matched against input names.
     */
    public static Hashtable aliasMap = new Hashtable();
	
	public static final String SECONDARY_TEXT  = ConstantStrings.lookup(518, 11, 72);
	public static final String DEFAULT_ENCODING  = ConstantStrings.lookup(137, 17, 23);
}
