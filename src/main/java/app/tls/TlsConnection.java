/*
 * Drives a HandshakeProtocol over a blocking socket. start loops on advance, which reads at most
 * one chunk and passes it to receiveBytes, until enabled is set. Outgoing bytes reach
 * writeFragment or writeRaw, which write and flush the socket stream. read drains receiveBuffer up
 * to its writePos, and write passes application data to the protocol. The alias fields all point
 * at this object.
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The transport of a {@link HandshakeProtocol} over a connected socket (the parts also call it
 * CipherStream and StreamConnection). It creates the protocol as client or server, runs the
 * handshake, writes the records the protocol makes, feeds it what the socket delivers, and hands
 * application data both ways.
 */
public class TlsConnection {

	/** Received application data; one slot stays free, so a full ring never looks empty. */
	public static class RingBuffer {
		public byte[] data;
		/**
		 * writePos is where the next byte goes and readPos is the next byte to read; equal means
		 * empty.
		 */
		public int writePos;
		public int readPos;
		public boolean hasData;

		public RingBuffer(int size) {
			data = new byte[size];
		}

		public int advance(int pos, int n) {
			// Wraps modulo the array size: with 131072 bytes, position 131070 advanced by 5 gives
			// 3.
			return (pos + n) % data.length;
		}
	}

	public final HandshakeProtocol protocol;
	public final Socket socket;
	final InputStream in;
	final OutputStream out;
	/**
	 * 16896 bytes per socket read; larger arrivals take several advance calls.
	 */
	final byte[] chunk = new byte[16 * 1024 + 512];
	/**
	 * 1 << 17 is 131072 bytes, of which at most 131071 can be held under the free-slot rule.
	 */
	public RingBuffer receiveBuffer = new RingBuffer(1 << 17);
	// the parts reach the members below through these names; each is this connection
	public TlsConnection cipher = this;
	public TlsConnection pump = this;
	public TlsConnection wrapped = this;
	public TlsConnection protocolFlags = this;
	public Object writeState;
	/** Set once the handshake has its outcome, and when the peer has closed. */
	public volatile boolean enabled;

	/**
	 * @param credential this side's certificate with its private key (a server's is required)
	 * @param listener receives the status texts and judges the server's certificate
	 */
	public TlsConnection(Socket socket, boolean client, CertificateChain credential, HandshakeListener listener) throws IOException {
		this.socket = socket;
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// The protocol is wired to this transport, listener and credential before any byte moves,
		// since start and advance need them.
		protocol = new HandshakeProtocol(client, 0);
		protocol.transport = this;
		protocol.handshakeListener = listener;
		protocol.credential = credential;
	}

	/** Runs the handshake to its end; a failure comes back as the protocol's TlsException. */
	public void start() {
		// An active protocol opens by sending its hello. Otherwise handshake state 2 is set, and
		// the loop waits for the peer's first message.
		if(protocol.active) {
			protocol.sendLegacyClientHello();
		} else {
			protocol.handshakeState = 2;
		}
		// Ends when the protocol calls setEnabled, or when advance sets enabled at end of stream
		// and throws. Any exception from advance leaves the loop.
		while(!enabled) {
			advance();
		}
	}

	/** Reads what the socket has and hands it to the protocol. */
	public void advance() {
		int n;
		try {
			// Blocks until at least one byte, end of stream or an error; an IOException becomes a
			// TlsException.
			n = in.read(chunk);
		} catch(IOException e) {
			throw new TlsException(e);
		}
		if(n < 0) {
			// Set before throwing, so enabled also records that the peer has closed.
			enabled = true;
			throw new TlsException(700, "connection closed by the peer");
		}
		protocol.receiveBytes(chunk, 0, n);
	}

	/**
	 * Flushing here reads one more chunk from the socket; nothing is written.
	 */
	public void flush() { advance(); }

	/** The transport applies no cipher of its own to the data it receives. */
	public void process(int mode, byte[] data, int offset, int length) {
	}

	public void writeFragment(byte[] data, int offset, int length, int kind, int total) {
		try {
			out.write(data, offset, length);
			// Each fragment is flushed at once; kind and total are passed along but this transport
			// only writes the bytes.
			out.flush();
		} catch(IOException e) {
			throw new TlsException(e);
		}
	}

	public void writeRaw(byte[] data, int offset, int length, int kind, int total) {
		writeFragment(data, offset, length, kind, total);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Told of each application fragment sent in modes 2 and 3; this transport keeps no copy. */
	public void sendRecord(Object state, byte[] fragment) {
	}

	/** The peer's address and port, for the listeners. */
	public String host() {
		// An unconnected socket gives null from getInetAddress, so this throws
		// NullPointerException.
		return socket.getInetAddress().getHostAddress();
	}

	public String port() {
		return Integer.toString(socket.getPort());
	}

	/** Sends application data as records. */
	public void write(byte[] data, int offset, int length) {
		// Passes the bytes to the protocol's receiveRecord with 0 as the last argument.
		protocol.receiveRecord(data, offset, length, 0);
	}

	/** Received application data: at least one byte, or -1 once the peer has closed. */
	public int read(byte[] data, int offset, int length) {
		// Loops until data arrives. State 20 with an empty buffer gives -1, so end of stream is
		// reported only after all buffered data has been read.
		while(receiveBuffer.readPos == receiveBuffer.writePos) {
			if(protocol.handshakeState == 20) {
				return -1;
			}
			advance();
		}
		// Copies only the run that lies in one piece: up to writePos when it is ahead, else to the
		// array end, so a wrapped ring takes two reads. With readPos 131000, writePos 100 and
		// length 500, the first call returns 72 bytes.
		int end = receiveBuffer.writePos >= receiveBuffer.readPos ? receiveBuffer.writePos : receiveBuffer.data.length;
		int n = Math.min(length, end - receiveBuffer.readPos);
		System.arraycopy(receiveBuffer.data, receiveBuffer.readPos, data, offset, n);
		receiveBuffer.readPos = receiveBuffer.advance(receiveBuffer.readPos, n);
		return n;
	}

	/** Sends close_notify and closes the socket. */
	public void close() throws IOException {
		try {
			// Passes 1 and 0 to sendAlert; finally closes the socket even when the send throws.
			protocol.sendAlert(1, 0);
		} finally {
			socket.close();
		}
	}
}
