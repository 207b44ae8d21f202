package app.tls;

/** The application's say on a server's choices: the peer's certificate, and the credential to use. */
public interface ClientAuthListener {

	/** Called with the peer's certificates (base64 text), host, port and the problem found; sets accept[0]. */
	void onServerAuth(String name, byte[] certificates, String host, String port, String problem, boolean[] accept);

	/** Called with the offered suites and signature schemes; may replace the credential through the arrays. */
	void onSelection(String name, String suites, String signatureSchemes, int[] index, String[] encodedKey,
		String[] keyType, String[] curveName);
}
