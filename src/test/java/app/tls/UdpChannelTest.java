/*
 * Runs Endpoint channels over loopback. Each Endpoint records its onReceive and onError calls in a
 * queue that next waits on. The tests drive a channel through setActive, send and process. The
 * process text either sets an option as "key=value" or reads it back with the bare key. Failures
 * surface as TlsException codes.
 */
package app.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UdpChannelTest {

	static final String LOCAL_PORT = "s144_9_7", SEND_BUFFER = "s60_13_32", RECEIVE_BUFFER = "s48_12_75",
			SEND = "s171_10_18", PATH = "s661_7_100", SOCKET = "s88_12_62";

	static class Endpoint extends UdpChannel {
		final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

		Endpoint() {
			super(null, new Object());
			setLocalHost("127.0.0.1");
			setRemoteHost("127.0.0.1");
		}

		@Override
		public void onReceive(byte[] data, String host, int port) {
			received.add(new Object[] { new String(data), host, port });
		}

		@Override
		public void onError(int code, String message) {
			received.add(new Object[] { code, message });
		}

		Object[] next() throws InterruptedException {
			// Waits up to 5 seconds and gives null if nothing came.
			return received.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void channelsExchangeDatagramsBothWays() throws Exception {
		Endpoint a = new Endpoint(), b = new Endpoint();
		try {
			a.setActive(true);
			b.setRemotePort(a.getLocalPort());
			b.setActive(true);
			a.setRemotePort(b.getLocalPort());
			b.send("ping".getBytes(), 0, 4);
			assertArrayEquals(new Object[] { "ping", "127.0.0.1", b.getLocalPort() }, a.next());
			// A send option given to process goes out to the remote endpoint just as send does.
			a.process(SEND + "=pong");
			assertArrayEquals(new Object[] { "pong", "127.0.0.1", a.getLocalPort() }, b.next());
		}
		finally {
			a.setActive(false);
			b.setActive(false);
		}
	}

	@Test
	void textOptionsSetTheEndpointAndFallBackToTheBase() {
		Endpoint a = new Endpoint();
		a.process(LOCAL_PORT + "=40123");
		assertEquals("40123", a.process(LOCAL_PORT));
		a.process(SEND_BUFFER + "=4096");
		assertEquals("4096", a.process(SEND_BUFFER));
		a.process(LOCAL_PORT + "=0");
		a.setActive(true);
		try {
			// Port 0 leaves the choice to the system, so once the channel is active the option
			// reads back a different port.
			assertNotEquals("0", a.process(LOCAL_PORT));
			a.process(RECEIVE_BUFFER + "=8192");
			assertEquals("8192", a.process(RECEIVE_BUFFER));
			// The local port cannot be changed while the channel is active.
			assertEquals(106, assertThrows(TlsException.class, () -> a.process(LOCAL_PORT + "=1")).code);
		}
		finally {
			a.setActive(false);
		}
		// PATH is stored and read back like the endpoint's own options, while an unknown key, or
		// an attempt to set the socket, gives 202.
		a.process(PATH + "=p");
		assertEquals("p", a.process(PATH));
		assertEquals(202, assertThrows(TlsException.class, () -> a.process("nosuch")).code);
		assertEquals(202, assertThrows(TlsException.class, () -> a.process(SOCKET + "=x")).code, "the socket is read-only");
	}

	@Test
	void aDatagramFillsTheReceiveBufferSetBackToItsSize() throws Exception {
		Endpoint a = new Endpoint(), b = new Endpoint();
		try {
			a.process(RECEIVE_BUFFER + "=6000");
			a.setActive(true);
			b.setRemotePort(a.getLocalPort());
			b.setActive(true);
			// A datagram longer than the receive buffer is cut to the buffer's size, so the
			// 500-byte send arrives as 300 bytes.
			a.process(RECEIVE_BUFFER + "=300");
			// the receive loop takes the size between its 100 ms waits
			Thread.sleep(300);
			b.send(new byte[500], 0, 500);
			assertEquals(300, ((String) a.next()[0]).length());
			a.process(RECEIVE_BUFFER + "=6000");
			Thread.sleep(300);
			b.send(new byte[1200], 0, 1200);
			assertEquals(1200, ((String) a.next()[0]).length());
			// a size above the array's, set while the thread waits in receive()
			a.process(RECEIVE_BUFFER + "=9000");
			b.send(new byte[1300], 0, 1300);
			assertEquals(1300, ((String) a.next()[0]).length());
		}
		finally {
			a.setActive(false);
			b.setActive(false);
		}
	}

	@Test
	void sendWhileInactiveEndsIn109() {
		Endpoint a = new Endpoint();
		assertEquals(109, assertThrows(TlsException.class, () -> a.send(new byte[1], 0, 1)).code);
	}
}
