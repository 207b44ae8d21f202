/*
 * Runs two UdpChannel instances on the loopback address. The receiver overrides the receive and
 * error callbacks, and the sender is aimed at the receiver's local port. main sends one five-byte
 * datagram, waits on a latch until the receiver reports it, then deactivates both channels.
 */
import app.tls.UdpChannel;

import java.util.concurrent.CountDownLatch;

/** Two UdpChannels on loopback: one sends a datagram, the other prints what arrived. */
public class UdpExample {

	public static void main(String[] args) throws Exception {
		CountDownLatch arrived = new CountDownLatch(1);
		UdpChannel receiver = new UdpChannel(null, new Object()) {
			@Override
			public void onReceive(byte[] data, String host, int port) {
				// new String(data) decodes with the platform default charset.
				System.out.println("received \"" + new String(data) + "\" from " + host + ":" + port);
				arrived.countDown();
			}

			@Override
			public void onError(int code, String message) {
				System.out.println("error " + code + ": " + message);
			}
		};
		receiver.setLocalHost("127.0.0.1");
		receiver.setActive(true);

		UdpChannel sender = new UdpChannel(null, new Object());
		sender.setLocalHost("127.0.0.1");
		sender.setRemoteHost("127.0.0.1");
		sender.setRemotePort(receiver.getLocalPort());
		sender.setActive(true);
		sender.send("hello".getBytes(), 0, 5);

		// await has no timeout, so if no datagram arrives, main blocks here and never reaches the
		// two setActive(false) calls.
		arrived.await();
		sender.setActive(false);
		receiver.setActive(false);
	}
}
