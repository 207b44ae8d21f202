/*
 * Records one resumable session: the constructor stores the id and master secret arrays as given
 * and stamps the creation time, matches compares server names ignoring case, and resume compares
 * ids byte for byte.
 */
package app.tls;

/** A session kept for resumption: its id, master secret, server name and when it was made. */
public class CachedSession {

	public byte[] sessionId;
	public byte[] masterSecret;
	public String serverName;
	public long timestamp = System.currentTimeMillis();

	public CachedSession(byte[] sessionId, byte[] masterSecret) {
		this.sessionId = sessionId;
		this.masterSecret = masterSecret;
	}

	public boolean matches(String name) {
		// Two null names match, and a null stored name never matches a non-null one.
		return serverName == null ? name == null : serverName.equalsIgnoreCase(name);
	}

	/** True when the server echoed this session's id, so the session goes on. */
	public boolean resume(byte[] id) {
		return java.util.Arrays.equals(sessionId, id);
	}
}
