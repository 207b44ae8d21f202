/*
 * Wraps a DatagramSocket in a channel whose setters record addresses, ports, buffer sizes and
 * flags while it is INIT. setActive(true) opens the socket with those settings, starts a
 * ReceiveThread and only then marks the channel ACTIVE. State, socket and packet change under the
 * shared lock, which the setters, send and the receiver all take. Outgoing bytes reuse one packet.
 * The receiver copies each datagram out and hands it to onReceive, holding delivery while readable
 * is false. handleArgument maps named text options onto the setters and getters.
 */
package app.tls;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpChannel extends Connection2 {
	public UdpChannel(Object owner, Object connection) {
		super(connection);
		if (owner instanceof Parent)
			;
	}
	public ReceiveThread receiver;
	
	/**
	 * INIT until setActive(true) has opened the socket and started the receiver; close sets it
	 * back. Options that only shape a new socket are refused while ACTIVE.
	 */
	public int state = INIT;
	public DatagramSocket socket = null;

	/**
	 * The one packet every send reuses: open aims it at remoteHost:remotePort with empty data, and
	 * send fills it per call.
	 */
	public DatagramPacket packet;
	
	public String remoteHost = "";
	public int remotePort = 0;
	
	public String localHost = "";
	public int localPort = 0;
	
	/**
	 * Applied in open, or at once by the setters while ACTIVE. The receiver re-reads
	 * receiveBufferSize before each receive.
	 */
	public int receiveBufferSize = 2048;
	public int sendBufferSize = 2048; 
	
	/**
	 * While false, the receiver holds the datagram it has just read and rechecks every 100 ms or
	 * on notify. If it is stopped meanwhile, the held datagram is still delivered before it exits.
	 */
	public boolean readable = true;

	/**
	 * When true, open connects the socket, and the remote host and port can't be changed while
	 * ACTIVE.
	 */
	public boolean connected = false;
	public int trafficClass = 2048;
	public int timeToLive = 1;
	/**
	 * Passed to the factory when the socket is made, then replaced by whatever factory.configure
	 * returns.
	 */
	public boolean reuseAddress = false;
	public boolean preferIpv6 = false;
	
	@Override
	public int getTimeToLive() {
		return timeToLive;
	}
	@Override
	public void setTimeToLive(int time) {
		timeToLive = time;
	}
			
	public void setReadable (boolean readable) {
		synchronized (lock) {
			this.readable = readable;
			// Wakes a receiver that is holding a datagram, so it needn't wait out its 100 ms
			// pause.
			lock.notifyAll();
		}
	}
	
	public String getLocalHost() {
		synchronized (lock) {
			// While ACTIVE this reports the address the socket actually bound to, not the
			// configured text.
			return state==ACTIVE?socket.getLocalAddress().getHostAddress():localHost;
		}
	}
	public void setLocalHost(String name) {
		synchronized (lock) {
			if (state == ACTIVE) throw new TlsException (107, StringTable.get (556, 52, 80));
			// null is stored as empty, which open takes as no local address to bind.
			localHost = (name == null)? "" : name;
		}
	}
	public int getLocalPort() {
		synchronized (lock) {
			return state==ACTIVE?socket.getLocalPort():localPort;
		}
	}
	public void setLocalPort(int port) {
		synchronized (lock) {
			if (state == ACTIVE) throw new TlsException (106, StringTable.get (608, 52, 43));
			localPort = port;
		}
	}

	/**
	 * While ACTIVE and unconnected, the packet is retargeted before the field is stored, so an
	 * unknown host raises TlsException and leaves remoteHost unchanged.
	 */
	public void setRemoteHost(String name) {
		synchronized (lock) {
			if (name == null) name = "";
			if (state == ACTIVE) {
				if (connected) {
					throw new TlsException (114, StringTable.get (660, 52, 98));
				}
				try {
					packet.setAddress (InetAddress.getByName (name));
				}
				catch (UnknownHostException ex) {
					throw new TlsException (ex);
				}
			}
			remoteHost = name;
		}
	}
	public void setRemotePort(int port) {
		synchronized (lock) {
			if (state == ACTIVE) {
				if (connected) {
					throw new TlsException (115, StringTable.get (712, 56, 26));
				}
				packet.setPort (port);
			}
			remotePort = port;
		}
	}

	public void setTrafficClass(int trafficClass) {
		synchronized (lock) {
			if (state == ACTIVE) throw new TlsException (112, StringTable.get (394, 56, 101));
			this.trafficClass = trafficClass;
		}
	}
	/**
	 * On a live socket the factory applies the size first, so a SocketException leaves the stored
	 * size as it was.
	 */
	public void setSendBufferSize(int size) {
		synchronized (lock) {
			if (state == ACTIVE) {
				try {
					factory.setSendBufferSize(socket, size);
				}
				catch (SocketException ex) {
					throw new TlsException (ex);
				}
			}
			sendBufferSize = size;
		}
	}
	public void setReceiveBufferSize(int size) {
		synchronized (lock) {
			if (state == ACTIVE) {
				try {
					factory.setReceiveBufferSize(socket, size);
				}
				catch (SocketException ex) {
					throw new TlsException (ex);
				}
			}
			receiveBufferSize = size;
		}
	}

	public void setReuseAddress(boolean flag) {
		synchronized (lock) {
			if (state == ACTIVE) throw new TlsException (113, StringTable.get (492, 64, 114));
			reuseAddress = flag;
		}
	}
	public void setConnected(boolean flag) {
		synchronized (lock) {
			if (state == ACTIVE) throw new TlsException (117, StringTable.get (342, 52, 77));
			connected = flag;
		}
	}

	/**
	 * Callers here hold lock. Any earlier socket is closed first, and both names are resolved
	 * before the new socket is made, so a resolve failure leaves socket null. With connected set,
	 * a zero remotePort is rejected before connecting.
	 */
	public final void open() throws SocketException, UnknownHostException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		InetAddress localAddress = (localHost.length() == 0)?null:InetAddress.getByName(localHost);
		InetAddress remoteInetAddress = InetAddress.getByName(remoteHost);
		
		socket = factory.createSocket (localAddress, localPort, reuseAddress);
		reuseAddress = factory.configure (socket);
		// Bounds each blocking receive to 100 ms; the receiver swallows the timeout and loops,
		// re-reading the buffer size each round.
		socket.setSoTimeout (100);
		if (connected) {
			if (remotePort == 0) throw new TlsException (116, StringTable.get (273, 69, 76));
			factory.connect (socket, remoteInetAddress, remotePort);
		}
		factory.setSendBufferSize(socket, sendBufferSize);
		factory.setReceiveBufferSize(socket, receiveBufferSize);
		packet = new DatagramPacket (ConfigHandler.EMPTY_BYTES, 0, remoteInetAddress, remotePort);
	}
	/**
	 * Enabling while ACTIVE is an error. An IOException from open or the thread start closes what
	 * was made and is rethrown as TlsException. Disabling while INIT does nothing.
	 */
	public void setActive (boolean value) {
		synchronized (lock) {
			if (value) {
				if (state == ACTIVE) throw new TlsException (104, StringTable.get (247, 26, 127));
				try {
					open();
					receiver = new ReceiveThread (daemon);
					receiver.start();
					state = ACTIVE;
				}
				catch (IOException ex) {
					close();
					throw new TlsException (ex);
				}
			}
			else {
				if (state == ACTIVE) close();
			}
		}
	}
	/**
	 * Takes no lock itself, yet notifyAll needs the monitor, so callers must hold lock. Closing
	 * the socket makes the receiver's blocked receive fail, and it exits once it sees running
	 * false.
	 */
	public final void close() {
		state = INIT;
		if (receiver != null) {
			receiver.running = false;
			lock.notifyAll();
			receiver = null;
		}
		if (socket != null) socket.close();
		socket = null;
		packet = null;
	}
	@Override
	public void stop() {
		synchronized (lock) {
			super.stop();
			try {
				setActive (false);
			}
			catch (TlsException ex) {
			}
		}
	}

	@Override
	public String handleArgument (ArgumentReader p) {
		StringBuilder builder;
		if (p.matches (StringTable.get (135, 9, 51))) {
			if (!p.query) {
				setLocalHost (p.value);
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (getLocalHost());

		}
		else if (p.matches (StringTable.get (144, 9, 7))) {
			if (!p.query) {
				setLocalPort (p.readInt());
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (getLocalPort());

		}
		else if (p.matches (StringTable.get (35, 13, 55))) {
			if (!p.query) {
				setTrafficClass (p.readInt());
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (trafficClass);

		}
		else if (p.matches (StringTable.get (60, 13, 32))) {
			if (!p.query) {
				setSendBufferSize (p.readInt());
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (sendBufferSize);

		}
		else if (p.matches (StringTable.get (48, 12, 75))) {
			if (!p.query) {
				setReceiveBufferSize (p.readInt());
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (receiveBufferSize);

		}
		else if (p.matches (StringTable.get (8, 14, 13))) {
			if (!p.query) {
				setReuseAddress (p.readBoolean());
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (reuseAddress);

		}
		else if (p.matches (StringTable.get (22, 13, 127))) {
			if (!p.query) {
				setConnected (p.readBoolean());
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (connected);

		}
		else if (p.matches (StringTable.get (153, 8, 52))) {
			if (!p.query) {
				timeToLive = p.readInt();
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (timeToLive);

		}
		else if (p.matches (StringTable.get (161, 10, 15))) {
			if (!p.query) {
				setReadable (p.readBoolean());
				return "";
			}
			builder = StringBuilders.create("");
			builder.append (readable);

		}
		else if (p.matches (StringTable.get (171, 10, 18))) {
			if (!p.query) {
				// Only a non-empty decoded array is sent; a query on this name falls through to
				// the base.
				byte[] bytes = ByteUtil.toBytes (p.value);
				if (bytes != null && bytes.length != 0) {
					send (bytes, 0, bytes.length);
				}
				return "";
			}
			return super.handleArgument(p);

		}
		else if (p.matches (StringTable.get (110, 16, 98))) {
			if (!p.query) {
				preferIpv6 = p.readBoolean();
				return "";
			}
			// The two answers are table strings chosen by the flag.
			if (preferIpv6) return StringTable.get (126, 4, 33);
			return StringTable.get (130, 5, 31);
		}
		else if (p.matches (StringTable.get (88, 12, 62))) {
			// read-only: a text names no socket, so a write goes to the base like an unknown option
			if (!p.query) {
				return super.handleArgument(p);
			}
			builder = StringBuilders.create("");
			builder.append (socket);

		}
		else if (p.matches (StringTable.get (0, 8, 104))) {
			// read-only property, always reported as 0
			if (!p.query) {
				p.readInt();
				throw new TlsException (702, StringTable.get (215, 32, 89));
			}
			builder = new StringBuilder();
			builder.append (0);

		}
		else if (p.matches (StringTable.get (100, 10, 121))) {
			// read-only property, always reported as 0
			if (!p.query) {
				p.readInt();
				throw new TlsException (702, StringTable.get (181, 34, 104));
			}
			builder = new StringBuilder();
			builder.append (0);

		}
		else if (p.matches (StringTable.get (73, 15, 82))) {
			// This name is accepted for both read and write and always yields empty.
			return "";
		}
		else {
			return super.handleArgument (p);
		}
		return builder.toString();
	}
	/**
	 * null or zero-length input returns before locking, even while INIT. Otherwise the channel
	 * must be ACTIVE, and because the packet is shared, lock serializes sends. onActivity runs
	 * only after a successful send.
	 */
	public void send (byte[] bytes, final int off, final int len) {
		if (bytes == null || len == 0) return;
		synchronized (lock) {
			if (state != ACTIVE) throw new TlsException (109, StringTable.get (450, 42, 63));
			try {
				factory.setData (packet, bytes, off, len);
				socket.send (packet);
				onActivity();
			}
			catch (IOException ex) {
				throw new TlsException (ex);
			}
		}
	}
	public void onReceive (byte[] data, String inetAddress, int port) {
		throw null;
	}
	@Override
	public void onError (int errorCode, String errorDescription) {
		throw null;
	}
	
	static final int INIT = 1;
	static final int ACTIVE = 2;
	
	/**
	 * Reads datagrams on its own socket reference until running is cleared. That reference changes
	 * only when the retry path reopens the socket.
	 */
	public class ReceiveThread extends Thread {
		public boolean running = true;
		
		public ReceiveThread (boolean daemon) {
			setDaemon(daemon);
		}
		@Override
		public void run() {
			// Tracks the length of the packet's current array, which may differ from the live
			// setting.
			@SuppressWarnings("hiding") int receiveBufferSize;
			DatagramPacket packet;
			DatagramSocket socket;
			synchronized (lock) {
				// A close that ran before the thread got the lock ends it at once.
				if (!running) return;
				receiveBufferSize = UdpChannel.this.receiveBufferSize;
				packet = new DatagramPacket (new byte[UdpChannel.this.receiveBufferSize], UdpChannel.this.receiveBufferSize);
				socket = UdpChannel.this.socket;
			}
			for (;;) {
				boolean retry = false;
				try {
					synchronized (lock) {
						// A size up to the array's sets the usable length. A larger size allocates
						// a new array, so the buffer never shrinks.
						if (UdpChannel.this.receiveBufferSize <= receiveBufferSize) packet.setLength(UdpChannel.this.receiveBufferSize); else
						if (UdpChannel.this.receiveBufferSize > receiveBufferSize) {
							// For example, with a 2048-byte array a setting of 1024 only limits
							// the length to 1024, while 4096 swaps in a 4096-byte array and this
							// local becomes 4096.
							packet.setData (new byte[UdpChannel.this.receiveBufferSize]);
							receiveBufferSize = UdpChannel.this.receiveBufferSize;
						}
					}
					socket.receive (packet);
					// Copies exactly the datagram's bytes so the reused array can be overwritten
					// by the next receive.
					byte[] data = new byte [packet.getLength()];
					System.arraycopy (packet.getData(), 0, data, 0, data.length);
					onActivity();
					// receive() shrinks the packet length to the datagram size. Without this
					// reset, later datagrams would be cut to that size. The reset takes the array's
					// size, since the setting may have grown past it while receive() waited.
					packet.setLength (receiveBufferSize);
					synchronized (lock) {
						while (running && !UdpChannel.this.readable) {
							try {
								UdpChannel.this.lock.wait(100);
							}
							catch (InterruptedException ex) {
							}
						}
						// Delivery and the running check both happen under lock, so setters, send
						// and close wait until onReceive returns.
						onReceive (data, packet.getAddress().getHostAddress(), packet.getPort());
						if (!running) break;
					}
				}
				catch (InterruptedIOException ex) {
				}
				catch (IOException ex) {
					// A socket closed by close ends the thread here. Any other error is reported
					// through onError and the loop goes on.
					synchronized (lock) {
						if (!running) break;
						TlsException error = new TlsException (ex);
						onError (error.code, error.getMessage());
						// Only this one error code and table message, with preferIpv6 set,
						// triggers a reopen.
						if (preferIpv6 && error.code == 700
							&& error.getMessage().equalsIgnoreCase (StringTable.get (768, 27, 54))) {
							retry = true;
						}
						// reopen the socket and keep receiving on it
						if (retry) {
							try {
								open();
								// Without this the loop would keep calling receive on the closed
								// old socket. A failed reopen is ignored, so the next receive
								// fails and reports again.
								socket = UdpChannel.this.socket;
							}
							catch (IOException ex2) {
							}
						}
					}
				}
			}
		}
	}
}
