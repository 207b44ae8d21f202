/*
 * A UdpChannel subclass that passes its owner and lock on unchanged and adds one constant.
 */
package app.tls;

/** The {@link UdpChannel} whose peer a {@link HandshakeContext} relays records to. */
public class RequestBuilder extends UdpChannel {

	/** Control byte that HandshakeContext hands its record layer after enabling it. */
	public static final int FLAG = 0;

	public RequestBuilder(Object owner, Object lock) {
		super(owner, lock);
	}
}
