/*
 * Adds one callback to the listener contract, reporting how the handshake ended.
 */
package app.tls;

/** A handshake listener that is also told the handshake's outcome: null for success, else the error. */
public interface CertificateRequestHandler extends HandshakeListener {

	void setOutcome(TlsException outcome);
}
