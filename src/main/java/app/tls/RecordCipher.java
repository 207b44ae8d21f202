/*
 * Holds one direction's record protection: setCipherSuite builds the suite from keyMaterial, which
 * must be set first, and activate turns protection on.
 */
package app.tls;

/** The state of one direction of the record layer: its suite instance (with the keys), sequence number and switch. */
public class RecordCipher {

	public boolean enabled;
	public long sequence;
	public CipherSuiteSelector suite;
	public byte compressionMethod;
	public Object keyMaterial;
	public boolean allowSha1 = true;

	public boolean isEnabled() {
		return enabled;
	}

	/** The sequence number of the next record, counted on. */
	public long getSequence() {
		// The increment comes after the read, so the first record after activate gets 0 and the
		// next gets 1.
		return sequence++;
	}

	public void setCipherSuite(int code) {
		suite = CipherSuiteSelector.forCode(code).createCipher(keyMaterial);
	}

	/** Starts protecting records with the keys installed, from sequence number 0. */
	public void activate() {
		enabled = true;
		sequence = 0;
	}
}
