/*
 * Callbacks for handshake progress. The certificate arrives as raw bytes, and the host and port as
 * text.
 */
package app.tls;

/** Receives a handshake's status text and the server-authentication verdict. */
public interface HandshakeListener {

	void fireSSLServerAuthentication(byte[] certificate, String host, String port, String problem, boolean[] valid);

	void fireSSLStatus(String message);
}
