/*
 * Decodes a DER GeneralNames sequence into GeneralName entries. It reads through a BinaryWriter
 * and keeps the entries in input order in a Vector.
 */
package app.tls;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;

/** GeneralNames, as in a certificate's alternative names: a list of GeneralName. */
public class GeneralNames {

	public Vector entries = new Vector();

	/**
	 * Reads the SEQUENCE of context-tagged names. A name's type is its tag number; its value is
	 * the text of the string choices, the address, the OID or the directory name, and null for the
	 * other choices.
	 */
	public void parse(byte[] data) {
		BinaryWriter names = new BinaryWriter(data);
		for (int i = 0; i < names.size(); i++) {
			BinaryWriter element = names.get(i);
			GeneralName name = new GeneralName();
			// Only the low five bits are kept, so the class and constructed bits are dropped: 0x82
			// gives 2, and 0xA4 gives 4.
			name.type = element.tag & 0x1F;
			try {
				// Types 1, 2 and 6 (email, DNS name, URI) are IA5 text and are read byte for byte
				// as Latin-1.
				if (name.type == 1 || name.type == 2 || name.type == 6)
					name.value = new String(element.value(), StandardCharsets.ISO_8859_1);
				else if (name.type == 7)
					name.value = InetAddress.getByAddress(element.value()).getHostAddress();
				else if (name.type == 8)
					name.value = element.asText();
				else if (name.type == 4)
					name.value = new X500Principal(element.value()).toString();
			}
			catch (Exception e) {
				// An address that is not 4 or 16 bytes long, or a bad directory name, ends the
				// whole parse with TlsException. Entries added before it stay in the list.
				throw new TlsException(e);
			}
			entries.add(name);
		}
	}

	public int size() {
		return entries.size();
	}

	public Object get(int index) {
		return entries.get(index);
	}
}
