/*
 * Holds connection settings and a single Socket. The setters only record host, port and state.
 * setEnabled is what closes any old socket and, when asked, binds and connects a new one. write
 * sends bytes straight to that socket's output stream, so setEnabled(true) must come first.
 */
package app.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The record layer of a {@link HandshakeContext}: a stream connection from a local host and port
 * to a remote one, open while enabled.
 */
public class HandshakeHandler {

	public HandshakeHandler(HandshakeListener listener, Object connection, Object extra) {
	}

	public void setLocalHost(String name) {
		// Null becomes empty, which setEnabled treats as binding to any local address.
		localHost = (name == null) ? "" : name;
	}

	public void setLocalPort(int port) {
		localPort = port;
	}

	public void setRemoteHost(String name) {
		remoteHost = (name == null) ? "" : name;
	}

	public void setRemotePort(int port) {
		remotePort = port;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** A control byte; it is not part of the record stream. */
	public void writeByte(int b) {
	}

	public boolean isOpen() {
		return socket != null;
	}

	/** Connects (an empty local host binds to any address), or closes the connection. */
	public void setEnabled(boolean on) {
		try {
			if (socket != null)
				socket.close();
			// The field is cleared before reconnecting, so a failed connect leaves the handler
			// closed rather than holding the old socket.
			socket = null;
			if (on) {
				Socket s = new Socket();
				// A fixed local port is bound again after a close leaves it in TIME_WAIT.
				s.setReuseAddress(true);
				// Port 0 lets the system choose a free local port.
				s.bind(new InetSocketAddress(localHost.length() == 0 ? null : InetAddress.getByName(localHost), localPort));
				// Resolves remoteHost and blocks until the connection is made or fails; an
				// IOException is rethrown as TlsException.
				s.connect(new InetSocketAddress(remoteHost, remotePort));
				socket = s;
			}
		}
		catch (IOException ex) {
			throw new TlsException(ex);
		}
	}

	public void write(byte[] data, int offset, int length) {
		try {
			// Requires an open socket; with none, socket is null and the call throws
			// NullPointerException.
			socket.getOutputStream().write(data, offset, length);
		}
		catch (IOException ex) {
			throw new TlsException(ex);
		}
	}

	public String localHost = "";
	public int localPort = 0;
	public String remoteHost = "";
	public int remotePort = 0;
	public int state = 0;
	public Socket socket = null;
}
