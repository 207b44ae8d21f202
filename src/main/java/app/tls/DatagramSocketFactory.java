/*
 * A thin layer over DatagramSocket calls that Connection2 holds as its factory, covering creation,
 * binding, connecting, buffer sizes and packet data, so any single step can be changed by
 * overriding one method.
 */
package app.tls;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/** Creates and sets up the datagram sockets of a {@link Connection2}. */
public class DatagramSocketFactory {

	/** A socket bound to {@code local} (null: any address) and {@code port}. */
	public DatagramSocket createSocket(InetAddress local, int port, boolean reuse) throws SocketException {
		// The socket is created unbound so that the reuse-address option is set before bind, since
		// its effect is undefined when it is enabled after binding. A null local address binds the
		// wildcard address, and port 0 binds an ephemeral port.
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(reuse);
		socket.bind(new InetSocketAddress(local, port));
		return socket;
	}

	/** Returns the socket's effective reuse-address flag. */
	public boolean configure(DatagramSocket socket) throws SocketException {
		return socket.getReuseAddress();
	}

	public void connect(DatagramSocket socket, InetAddress address, int port) {
		socket.connect(address, port);
	}

	public void setSendBufferSize(DatagramSocket socket, int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	public void setReceiveBufferSize(DatagramSocket socket, int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	public void setData(DatagramPacket packet, byte[] data, int offset, int length) {
		packet.setData(data, offset, length);
	}
}
