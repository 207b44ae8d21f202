/*
 * An abstract endpoint over ConfigHandler that subclasses complete with a time-to-live. stop and
 * onActivity are optional hooks, sockets come from a replaceable DatagramSocketFactory, and daemon
 * starts as true.
 */
package app.tls;

/** Base of the network endpoints: a {@link ConfigHandler} with a socket factory and events. */
public abstract class Connection2 extends ConfigHandler {

	public Connection2(Object lock) {
		super(lock);
	}

	public abstract int getTimeToLive();

	public abstract void setTimeToLive(int time);

	public void stop() {
		// default = no-op
	}

	public void onActivity() {
		// default = no-op
	}

	public boolean daemon = true;
	public DatagramSocketFactory factory = new DatagramSocketFactory();
}
