package app.tls;

/** The TLS engine that a transport feeds (HandshakeProtocol). */
public interface TlsEndpoint {
}
