package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J21: a client and a server of this library make TLS handshakes on 127.0.0.1 and exchange data. */
class HandshakeProtocolTest {

	static String certificatePem;
	static CertificateChain credential;

	/** A listener that records the status texts and answers the server-authentication question. */
	static class Listener implements HandshakeListener {
		final Vector<String> status = new Vector<>();
		final boolean accept;
		String problem;

		Listener(boolean accept) {
			this.accept = accept;
		}

		public void fireSSLStatus(String message) {
			status.add(message);
		}

		public void fireSSLServerAuthentication(byte[] certificate, String host, String port, String problem, boolean[] valid) {
			this.problem = problem;
			valid[0] = accept;
		}
	}

	@BeforeAll
	static void makeCredential(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
			"-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret1", "-keypass", "secret1")
			.redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(store), "secret1".toCharArray());
		Base64.Encoder base64 = Base64.getMimeEncoder();
		certificatePem = "-----BEGIN CERTIFICATE-----\n" + base64.encodeToString(keys.getCertificate("s").getEncoded())
			+ "\n-----END CERTIFICATE-----\n";
		credential = new CertificateChain(9, certificatePem + "-----BEGIN PRIVATE KEY-----\n"
			+ base64.encodeToString(keys.getKey("s", "secret1".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n", "", "*");
	}

	/** Connects a client and a server, each set up by its consumer; the server echoes what it reads until the client closes. */
	static TlsConnection[] connect(Listener clientListener, Consumer<HandshakeProtocol> client, Consumer<HandshakeProtocol> server,
		CompletableFuture<Object> serverEnd) throws Exception {
		ServerSocket listening = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		TlsConnection[] ends = new TlsConnection[2];
		new Thread(() -> {
			try(ServerSocket closing = listening; Socket socket = listening.accept()) {
				socket.setSoTimeout(10000);
				ends[1] = new TlsConnection(socket, false, credential, new Listener(true));
				server.accept(ends[1].protocol);
				ends[1].start();
				byte[] buffer = new byte[20000];
				for(int n; (n = ends[1].read(buffer, 0, buffer.length)) > 0;) {
					ends[1].write(buffer, 0, n);
				}
				serverEnd.complete(ends[1].protocol.handshakeState);
			} catch(Throwable e) {
				serverEnd.complete(e);
			}
		}).start();
		Socket socket = new Socket("127.0.0.1", listening.getLocalPort());
		socket.setSoTimeout(10000);
		ends[0] = new TlsConnection(socket, true, null, clientListener);
		client.accept(ends[0].protocol);
		ends[0].start();
		return ends;
	}

	/** Sends 40000 bytes (three records) and reads the echo back; then closes and waits for the server's end. */
	static void exchange(TlsConnection client, CompletableFuture<Object> serverEnd) throws Exception {
		byte[] sent = new byte[40000];
		new java.util.Random(7).nextBytes(sent);
		client.write(sent, 0, sent.length);
		byte[] back = new byte[sent.length];
		for(int n = 0, r; n < back.length; n += r) {
			assertTrue((r = client.read(back, n, back.length - n)) > 0);
		}
		assertArrayEquals(sent, back);
		client.close();
		assertEquals(20, serverEnd.get(10, TimeUnit.SECONDS));
	}

	static Object info(TlsConnection end, int offset, int length, int key) {
		return end.protocol.infoTable.get(StringTable.lookup(offset, length, key));
	}

	@Test
	void tls13HandshakeAndDataBothWays() throws Exception {
		Listener listener = new Listener(true);
		CompletableFuture<Object> serverEnd = new CompletableFuture<>();
		TlsConnection[] ends = connect(listener, client -> client.trustedCertificates = certificatePem, server -> {}, serverEnd);
		assertEquals(10, ends[0].protocol.handshakeState);
		assertEquals(StringTable.lookup(5993, 6, 64), info(ends[0], 6147, 20, 3), "version TLS 1.3");
		assertEquals("TLS_AES_128_GCM_SHA256", info(ends[0], 6167, 19, 108));
		assertEquals("x25519", info(ends[0], 6230, 24, 71));
		assertEquals("", listener.problem, "the trusted certificate passes the validator");
		assertFalse(listener.status.isEmpty());
		exchange(ends[0], serverEnd);
	}

	@Test
	void serverWithoutTheOfferedKeySharesAsksForAnother() throws Exception {
		CompletableFuture<Object> serverEnd = new CompletableFuture<>();
		TlsConnection[] ends = connect(new Listener(true), client -> {}, server -> server.defaultCurveList = "x448", serverEnd);
		assertEquals("x448", info(ends[0], 6230, 24, 71), "the group of the HelloRetryRequest");
		exchange(ends[0], serverEnd);
	}

	@ParameterizedTest
	@ValueSource(strings = { "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA" })
	void tls12RsaKeyExchange(String suite) throws Exception {
		Listener listener = new Listener(true);
		CompletableFuture<Object> serverEnd = new CompletableFuture<>();
		TlsConnection[] ends = connect(listener, client -> {
			client.enabledVersions = 0x0C00;
			client.suitePattern = suite;
		}, server -> {}, serverEnd);
		assertEquals(StringTable.lookup(5987, 6, 17), info(ends[0], 6147, 20, 3), "version TLS 1.2");
		assertEquals(suite, info(ends[0], 6167, 19, 108));
		assertTrue(listener.problem.contains("not trusted"), listener.problem);
		exchange(ends[0], serverEnd);
	}

	/** A client that offers only the given versions and TLS_RSA_WITH_AES_128_CBC_SHA. */
	static TlsConnection[] connectRsaCbc(int versions, CompletableFuture<Object> serverEnd) throws Exception {
		return connect(new Listener(true), client -> {
			client.enabledVersions = versions;
			client.suitePattern = "TLS_RSA_WITH_AES_128_CBC_SHA";
		}, server -> {}, serverEnd);
	}

	@Test
	void tls10ServerRandomEndsInTheDowngradeMarker() throws Exception {
		CompletableFuture<Object> serverEnd = new CompletableFuture<>();
		TlsConnection[] ends = connectRsaCbc(0x00C0, serverEnd);
		assertEquals(StringTable.lookup(5977, 4, 69), info(ends[0], 6147, 20, 3), "version TLS 1.0");
		assertTrue(ByteUtil.encodeHex(ends[0].protocol.session.serverRandom).endsWith("444f574e47524400"));
		exchange(ends[0], serverEnd);
	}

	@Test
	void cbcRecordWithAWrongFirstPaddingByteEndsTheServer() throws Exception {
		CompletableFuture<Object> serverEnd = new CompletableFuture<>();
		TlsConnection[] ends = connectRsaCbc(0x0C00, serverEnd);
		// IV, 3 data bytes and the 20-byte MAC are 39 bytes; 8 padding bytes and the length byte make 48
		HandshakeProtocol client = ends[0].protocol;
		RecordCipher writer = client.session.writeCipherSuite;
		byte[] data = { 1, 2, 3 };
		TlsBuffer plain = new TlsBuffer();
		plain.writeBytes(new byte[16]);
		plain.writeBytes(data);
		plain.writeBytes(client.computeRecordMac(writer, data, 0, 3, writer.getSequence(), (byte) 23));
		plain.writeBytes(new byte[] { 0, 8, 8, 8, 8, 8, 8, 8, 8 });
		byte[] sealed = writer.suite.encrypt(plain.toBytes());
		TlsBuffer record = new TlsBuffer();
		record.write((byte) 23);
		record.write((long) 0x0303, 2);
		record.write((long) sealed.length, 2);
		record.writeBytes(sealed);
		client.writeRecord(record);
		ends[0].close();
		assertEquals(286, assertInstanceOf(TlsException.class, serverEnd.get(10, TimeUnit.SECONDS)).code);
	}

	@Test
	void dataWrittenDuringTheHandshakeWithoutAListenerGoesOutAfterIt() throws Exception {
		CompletableFuture<Object> serverEnd = new CompletableFuture<>();
		CompletableFuture<Object> written = new CompletableFuture<>();
		TlsConnection[] ends = connect(null, client -> {
			client.trustedCertificates = certificatePem;
			new Thread(() -> {
				client.transport.write(new byte[] { 1, 2, 3 }, 0, 3);
				written.complete(null);
			}).start();
		}, server -> {}, serverEnd);
		written.get(10, TimeUnit.SECONDS);
		byte[] back = new byte[3];
		assertEquals(3, ends[0].read(back, 0, 3));
		assertArrayEquals(new byte[] { 1, 2, 3 }, back);
		ends[0].close();
	}

	@Test
	void versionsTheServerDoesNotEnableEndInAlertAndTlsException() throws Exception {
		CompletableFuture<Object> serverEnd = new CompletableFuture<>();
		TlsException failure = assertThrows(TlsException.class, () -> connect(new Listener(true),
			client -> client.enabledVersions = 0x0C00, server -> server.enabledVersions = 0x3000, serverEnd));
		assertEquals(286, failure.code);
		assertTrue(failure.getMessage().endsWith(StringTable.label(812, 17, 72)), "handshake_failure alert: " + failure.getMessage());
		assertEquals(278, ((TlsException) serverEnd.get(10, TimeUnit.SECONDS)).code);
	}

	@Test
	void certificateTheListenerRejectsEndsTheHandshake() throws Exception {
		CompletableFuture<Object> serverEnd = new CompletableFuture<>();
		TlsException failure = assertThrows(TlsException.class,
			() -> connect(new Listener(false), client -> {}, server -> {}, serverEnd));
		assertEquals(280, failure.code);
		TlsException atServer = (TlsException) serverEnd.get(10, TimeUnit.SECONDS);
		assertTrue(atServer.getMessage().endsWith(StringTable.label(928, 19, 15)), "bad_certificate alert: " + atServer.getMessage());
	}

	@Test
	void keyScheduleMatchesRfc8448() {
		byte[] early = CipherSuiteSelector.extract(4, new byte[0], new byte[32]);
		assertEquals("33ad0a1c607ec03b09e6cd9893680ce210adf300aa1f2660e1b22e10f170f92a", ByteUtil.encodeHex(early));
		byte[] emptyHash = TlsSession.digest("SHA-256");
		assertEquals("6f2615a108c702c5678f54fc9dbab69716c076189c48250cebeac3576c3611ba",
			ByteUtil.encodeHex(CipherSuiteSelector.deriveSecret(4, early, TlsUtils.derivedLabel, emptyHash, TlsUtils.labelPrefix)));
	}
}
