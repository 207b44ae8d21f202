package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class HandshakeContextTest {

	static ServerSocket peer() throws Exception {
		return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	static byte[] read(Socket s, int n) throws Exception {
		byte[] b = new byte[n];
		new DataInputStream(s.getInputStream()).readFully(b);
		return b;
	}

	@Test
	void relaysLengthPrefixedRecordsToTheChannelsPeer() throws Exception {
		int localPort;
		try (ServerSocket free = peer()) {
			localPort = free.getLocalPort();
		}
		RequestBuilder channel = new RequestBuilder(null, new Object());
		channel.setLocalHost("127.0.0.1");
		channel.setLocalPort(localPort);
		channel.setRemoteHost("127.0.0.1");
		try (ServerSocket first = peer(); ServerSocket second = peer()) {
			channel.setRemotePort(first.getLocalPort());
			HandshakeContext context = new HandshakeContext(null, null, channel);
			context.writeRecord(new byte[] { 1, 2, 3, 9 }, 3);
			context.writeRecord(new byte[] { 4, 5 }, 2);
			try (Socket s = first.accept()) {
				assertEquals(localPort, s.getPort());
				assertArrayEquals(new byte[] { 0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 2, 4, 5 }, read(s, 13));
				// the first peer stays connected while the record layer moves to the same local port
				channel.setRemotePort(second.getLocalPort());
				context.writeRecord(new byte[] { 6 }, 1);
				assertEquals(-1, s.getInputStream().read());
			}
			try (Socket s = second.accept()) {
				assertEquals(localPort, s.getPort());
				assertArrayEquals(new byte[] { 0, 0, 0, 1, 6 }, read(s, 5));
			}
			context.setWriteMode(false);
		}
	}
}
