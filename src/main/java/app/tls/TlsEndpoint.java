package app.tls;

/** What a transport calls on the TLS engine: received bytes in, application data out. */
public interface TlsEndpoint {

	void receiveBytes(byte[] buffer, int offset, int length);

	void receiveRecord(byte[] data, int offset, int length, int contentType);
}
