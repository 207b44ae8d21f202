package app.tls;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class CryptoUtils {
	public static final int[] BIT_MASKS = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

	public static final String LEADING_TEXT = ConstantStrings.decode(123, 14, 42);

	public static final String SECONDARY_TEXT = ConstantStrings.decode(154, 17, 72);

	public static final String EMBEDDED_TEXT = ConstantStrings.decode(176, 20, 42);

	public static final String COMPOSED_TEXT = ConstantStrings.decode(309, 69, 119)
			+ CryptoUtils.EMBEDDED_TEXT
			+ ConstantStrings.decode(378, 11, 31);

	public static final String PENULTIMATE_TEXT = ConstantStrings.decode(485, 19, 80);
	public static final String TRAILING_TEXT = ConstantStrings.decode(518, 11, 72);

	// Checks the certificate against the revocation lists it names
	public static void checkRemoteCertificates(CertificateChain currentCert, int crlStartIndex, CertificateChain crlIssuerCert,
			Vector usedCrlUrls, String crlPemData) throws CryptoException {

		Vector crlUrls = currentCert.getCrlUrls();

		for (int i = 0; i < crlUrls.size(); i++) {
			String crlUrl = ((String) crlUrls.get(i)).trim();

			if (!crlUrl.startsWith(ConstantStrings.decode(17071, 7, 64))
					&& !crlUrl.startsWith(ConstantStrings.decode(17078, 8, 64))) {
				continue;
			}

			Vector crlSerialNumbers = new Vector();
			Vector revocationDates = new Vector();

			// Fetch the CRL DER bytes over HTTP
			ByteArrayOutputStream crlBuf = new ByteArrayOutputStream();
			try {
				HttpURLConnection crlConn = (HttpURLConnection) new URL(crlUrl).openConnection();
				crlConn.setRequestMethod(ConstantStrings.decode(16380, 3, 54));
				crlConn.setInstanceFollowRedirects(true);
				crlConn.connect();
				if (crlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = crlConn.getInputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf, 0, buf.length)) > 0)
						crlBuf.write(buf, 0, n);

				}
			} catch (Exception ignored) {
			}
			byte[] crlData = crlBuf.toByteArray();
			BinaryWriter wrapper = new BinaryWriter(crlData);
			wrapper.parseTlv();
			BinaryWriter crlSeq = wrapper.child(0);
			byte[] tbsCertList = crlSeq.raw;
			int idx = 0;
			// Optional version
			if (crlSeq.child(idx).tag == 2) {
				BinaryWriter crlVersionWriter = crlSeq.child(idx);
				crlVersionWriter.skipHeader(0);
				crlVersionWriter.finish();
				idx++;
			}
			OidDecoder sigAlgDecoder = new OidDecoder();
			sigAlgDecoder.decode(crlSeq.child(idx++).raw, 0);
			String signatureAlgorithm = sigAlgDecoder.result.text;
			DistinguishedName crlIssuerDn = new DistinguishedName();
			crlIssuerDn.parse(crlSeq.child(idx++).raw);
			String crlIssuerName = normalizeSubject(formatName(crlIssuerDn));
			DerString thisUpdateWriter = new DerString();
			thisUpdateWriter.parse(crlSeq.child(idx++).raw);
			thisUpdateWriter.decode();
			if (crlSeq.child(idx).tag == 23) {
				DerString nextUpdateWriter = new DerString();
				nextUpdateWriter.parse(crlSeq.child(idx).raw);
				nextUpdateWriter.decode();
				idx++;
			}
			if (crlSeq.child(idx).tag == 48) {
				BinaryWriter revokedCertsWriter = crlSeq.child(idx++);
				for (int j = 0; j < revokedCertsWriter.childCount(); j++) {
					BinaryWriter revokedCert = revokedCertsWriter.child(j);
					crlSerialNumbers.add(revokedCert.child(0).getValue(0));
					revocationDates.add(
							new DerString(ByteUtil.stripLeadingZeros(revokedCert.child(1).getValue(0))).decode());
					if (revokedCert.childCount() > 2)
						revokedCert.child(2).getValue(0);

				}
			}
			if (crlSeq.child(idx).tag == 160)
				crlSeq.child(idx).getValue(0);

			wrapper.child(1).getValue(0);
			byte[] signature = wrapper.child(2).getValueBytes();
			CertificateChain crlIssuer = null;
			if (usedCrlUrls.size() > 1) {
				CertificateChain[] candidates = crlIssuerCert.getCertificates();
				for (int j = crlStartIndex; j < candidates.length; j++) {
					CertificateChain candidate = candidates[j];
					if (crlIssuerName.equals(formatName(candidate.getSubjectName()))) {
						crlIssuer = candidate;
						break;
					}
				}
			}
			String serialNumberString = "";
			if (crlIssuer == null && !ByteUtil.isBlank(crlPemData)) {
				String[] segments = splitSegments(crlPemData);
				for (int j = 0; j < segments.length; j++) {
					CertificateChain certificateChain = new CertificateChain(7, segments[j],
							"",
							"*");
					if (crlIssuerName.equals(formatName(certificateChain.getSubjectName()))) {
						crlIssuer = certificateChain;
						break;
					}
				}
			}

			if (crlIssuer != null && !verifySignatureWithKey(signature, tbsCertList, signatureAlgorithm, crlIssuer))
				throw new TlsException(280, ConstantStrings.decode(17086, 37, 53));

			if (crlSerialNumbers.size() != 0) {
				KeyMaterial keyIdentity = currentCert.keyIdentity;
				if (keyIdentity != null)
					serialNumberString = keyIdentity.value;

				byte[] serialNumberBytes = ByteUtil.toBytes(serialNumberString);
				for (int j = 0; j < crlSerialNumbers.size(); j++) {
					byte[] serialNumber = (byte[]) crlSerialNumbers.get(j);
					// Both missing counts as a match, one missing as none
					boolean revoked = (serialNumber == null || serialNumberBytes == null)
							? serialNumber == serialNumberBytes
							: new BigInteger(1, serialNumber).equals(new BigInteger(1, serialNumberBytes));
					if (revoked) {
						throw new TlsException(280, ConstantStrings.decode(17123, 53, 89)
								+ revocationDates.get(j));
					}
				}
			}
		}
	}

	// Follows issuers from the first certificate through the given certificate text
	public static void buildCertificateChain(CertificateChain firstCert, String caText, Vector chain) {
		chain.add(firstCert);
		if (ByteUtil.isBlank(caText))
			return;

		String[] segments = splitSegments(caText);
		Vector candidates = new Vector();
		for (int i = 0; i < segments.length; i++)
			candidates.add(new CertificateChain(7, segments[i], "", "*"));

		CertificateChain current = firstCert;
		while (true) {

			String issuerDn = formatName(current.getIssuerName());
			int i = 0;
			for (; i < candidates.size(); i++) {
				CertificateChain candidate = (CertificateChain) candidates.get(i);
				try {
					if (!formatName(candidate.getSubjectName()).equals(issuerDn)
							|| !containsOrMatches(current.getIdentifier(), candidate.getIdentifier()))
						continue;

				} catch (CryptoException e) {
					// An unreadable candidate is dropped and the search starts over
					break;
				}
				chain.add(candidate);
				current = candidate;
				break;
			}

			if (i >= candidates.size())
				return;

			candidates.removeElementAt(i);

		}
	}

	public static boolean containsOrMatches(String value, String pattern) {
		if (pattern.indexOf(value) >= 0)
			return true;

		String normalizedValue = normalizeSubject(value);
		return normalizeSubject(pattern).indexOf(normalizedValue) >= 0;
	}

	public static boolean hasUsageRange(String certVal, String startUsage, String endUsage) {
		// Split the list by commas
		String[] usageArr = ByteUtil.split(certVal, ",", true, true);

		boolean startMatched = false;
		boolean endMatched = false;

		for (int i = 0; i < usageArr.length; i++) {
			String[] usage0Arr = ByteUtil.split(usageArr[i], "-", true, true);

			// Each entry has the form start-end
			if (usage0Arr.length == 2) {
				String usage0 = usage0Arr[0].trim().toLowerCase();
				String usageend = usage0Arr[1].trim().toLowerCase();

				if (!startMatched) {
					startMatched = (usage0.equals(ConstantStrings.decode(17176, 4, 98))
							&& usage0.equals(startUsage)) ||
							(usage0.equals(ConstantStrings.decode(17180, 3, 39))
									&& usage0.equals(startUsage))
							||
							(usage0.equals(ConstantStrings.decode(17183, 4, 114))
									&& usage0.equals(startUsage))
							||
							(usage0.equals(ConstantStrings.decode(17187, 6, 77))
									&& usage0.equals(startUsage))
							|| (usage0.equals(ConstantStrings.decode(17193, 6, 3))
									&& usage0.equals(startUsage))
							|| (usage0.equals(ConstantStrings.decode(17199, 6, 70))
									&& usage0.equals(startUsage))
							|| (usage0.equals(ConstantStrings.decode(17205, 6, 108))
									&& usage0.equals(startUsage))
							|| usage0.equals(ConstantStrings.decode(17211, 3, 4));
				}

				if (!endMatched) {
					endMatched = (usageend
							.equals(ConstantStrings.decode(17214, 9, 109))
							&& usageend.equals(endUsage)) ||
							(usageend.equals(ConstantStrings.decode(17223, 3, 62))
									&& usageend.equals(endUsage))
							||
							(usageend.equals(ConstantStrings.decode(17226, 3, 13))
									&& usageend.equals(endUsage))
							||
							(usageend.equals(ConstantStrings.decode(17229, 5, 108))
									&& usageend.equals(endUsage))
							|| usageend.equals(ConstantStrings.decode(17234, 3, 62));
				}
			}

			// Stop once both sides match
			if (startMatched && endMatched) {
				break;
			}
		}
		return startMatched && endMatched;

	}

	// Splits armoured text into its types, headers and decoded bodies
	public static boolean parseSections(String text, Vector types, Vector hdrs, Vector bodies) {
		String[] titles = { "" };
		String term = "";
		String title = "";
		int p = 0;
		int l = text.length();

		int state = 0;
		ByteAccumulator encoded = null;
		byte[] data = null;
		Hashtable header = null;
		String error = null;
		while ((p < l) && (error == null)) {

			switch (state) {
				case 0: { // Skip whitespace and look for the opening line
					p = readLine(text, skipWhitespace(text, p), titles);
					titles[0] = titles[0].trim();
					term = "";
					title = "";

					if (titles[0].startsWith(ConstantStrings.decode(14176, 4, 21))
							&& titles[0].endsWith(ConstantStrings.decode(14180, 4, 6))) {
						if (p == text.length()) {
							p = 0;
							state = 100;
						} else
							state = 1;
					}
					break;
				}

				case 100: { // Extract the block and start over
					text = extractPemBlock(text);
					l = text.length();
					p = 0;
					state = 0;
					break;
				}

				case 1: { // Read the dashes and the type
					String line = titles[0];
					for (int i = 0; i < line.length(); i++) {
						if (line.charAt(i) == '-')
							term = TextBuilder.create(term).append(line.charAt(i))
									.toString();
						else
							break;

					}

					if (((term.length() == 4) || (term.length() == 5)) && line.endsWith(term)) {
						line = (line.substring(term.length(), line.length() - term.length())).trim();
						if (line.startsWith(ConstantStrings.decode(14184, 6, 41))) {
							title = line.substring(
									ConstantStrings.decode(14190, 6, 78).length()).trim();
							state = 2;
						} else
							error = ConstantStrings.decode(14196, 15, 21) + line;

					} else
						error = ConstantStrings.decode(14196, 15, 21) + line;

					break;
				}

				case 2: { // Look at the next line without consuming it
					readLine(text, p, titles);
					titles[0] = titles[0].trim();
					encoded = new ByteAccumulator();

					if (isValidBase64Padding(titles[0]))
						state = 4;
					else if (titles[0].contains(":"))
						state = 3;
					else
						error = ConstantStrings.decode(14211, 18, 94) + titles[0];

					header = null;
					break;
				}

				case 3: { // Header parsing
					p = readLine(text, p, titles);
					titles[0] = titles[0].trim();
					if (titles[0].length() > 0) {
						if (!encoded.getText().endsWith("\\")
								&&
								isValidBase64Padding(titles[0])) {
							header = parseHeaders(encoded.getText());
							encoded.reset(titles[0]);
							state = 4;
						} else {
							if (encoded.length() > 0)
								encoded.append("\r\n");
							encoded.append(titles[0]);
						}

					} else {
						header = parseHeaders(encoded.getText());
						encoded.clear();
						state = 4;
					}

					break;
				}

				case 4: { // Base-64 encoded part
					p = readLine(text, p, titles);
					titles[0] = titles[0].trim();
					if (isValidBase64Padding(titles[0])) {
						encoded.append(titles[0]);
						break;
					}
					data = ByteUtil.decodeBase64(encoded.getText());
					state = 5;
				}
					// Fall through: the line that ended the body is the closing line

				case 5: { // Closing line
					String line = titles[0];
					if (line.startsWith(term)
							&&
							line.endsWith(term)) {
						line = line.substring(term.length(),
								line.length() - term.length()).trim();
						if (line.equals(ConstantStrings.decode(14229, 4, 20) + title)) {
							types.add(title);
							hdrs.add(header);
							bodies.add(data);
							state = 0;
							break;
						}
					}
					error = ConstantStrings.decode(14233, 13, 2) + line;

					break;
				}

			} // End of switch

		} // End of while

		return (types.size() > 0);
	}

	public static boolean verifySignature(byte[] data, byte[] key) throws CryptoException {
		SignerEntry signerEntry = new SignerEntry();
		signerEntry.parse(data);
		SignedMessage message = signerEntry.message;
		CertificateChain signerCert = new CertificateChain(9, key, "", "*",
				CipherModes.DEFAULT);
		return verifySignatureWithKey(message.content.data, message.signerInfo.getDigestAlgorithm(),
				message.digestInfo.algorithm.oid, signerCert);
	}

	public static boolean verifySignatureWithKey(byte[] sig, byte[] signed, String hasholid, CertificateChain cert)
			throws CryptoException {
		if (cert.getType() == 1) {
			EncryptedContent rsa = (EncryptedContent) extractRsaKey(cert, false);
			return CipherFactory.verify(rsa, sig, signed,
					toJavaAlgorithmName(hasholid));

		} else if (cert.getType() == 2) {
			SignedContent dsa = (SignedContent) extractDsaKey(cert);
			SplitValue sb = new SplitValue();
			sb.split(sig, 1);
			byte[] rb = sb.first.bytes;
			byte[] r = new byte[rb.length + sb.second.bytes.length];
			System.arraycopy(rb, 0, r, 0, rb.length);
			byte[] sv = sb.second.bytes;
			System.arraycopy(sv, 0, r, sb.first.bytes.length, sv.length);
			return CipherFactory.verify(dsa, r, signed,
					ConstantStrings.decode(2067, 4, 96));

		} else if (cert.getType() == 3) {
			CertificateInfo ecc = (CertificateInfo) toEcKeyParams(cert);
			int part = sig.length - 1;
			byte[] p256 = new byte[256];
			if (256 > part)
				System.arraycopy(sig, 1, p256, 0, part);
			else
				p256 = ByteUtil.copyRange(sig, 1, part);

			byte[] R = new byte[part];
			System.arraycopy(p256, 0, R, 0, part);
			return CipherFactory.verify(ecc, R, signed,
					getAlgorithmName(hasholid));

		} else if (cert.getType() == 4) {
			CertificateInfo rsaPub = (CertificateInfo) toCertificateInfo(cert);
			int part = sig.length - 1;
			byte[] p256 = new byte[256];
			if (256 > part)
				System.arraycopy(sig, 1, p256, 0, part);
			else
				p256 = ByteUtil.copyRange(sig, 1, part);

			byte[] R = new byte[part];
			System.arraycopy(p256, 0, R, 0, part);
			return CipherFactory.verify(rsaPub, R, signed, null);
		} else
			return false;

	}

	public static byte[] bigIntegerToBytes(BigInteger value) {
		return (value == null) ? null : value.toByteArray();
	}
}
