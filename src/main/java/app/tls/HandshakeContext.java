/*
 * Handshake listener whose only working path is writeRecord: it prefixes data with its length and
 * writes it through a HandshakeHandler. Before writing, the handler's remote endpoint is aligned
 * with the request builder's, toggling write mode around any change. The remaining listener
 * callbacks ignore their arguments.
 */
package app.tls;

import java.util.Hashtable;

/**
 * Handshake listener that sends length-prefixed records through its record layer
 * to the remote endpoint of the request builder.
 */
public class HandshakeContext implements HandshakeListener {

  public HandshakeContext(Object connection, Object extra, RequestBuilder channel) {
    requestBuilder = channel;
    // Any other object leaves connection null.
    if (connection instanceof TlsConnection) {
      this.connection = (TlsConnection) connection;
    }
    this.recordLayer = new HandshakeHandler(this, null, extra);
  }

  public void onHandshakeStart() {
  }

  public final void setWriteMode(boolean on) {
    // The handler's enabled state is set between writing byte 60 and the builder's FLAG byte.
    recordLayer.writeByte(60);
    recordLayer.setEnabled(on);
    recordLayer.writeByte(requestBuilder.FLAG);
  }

  public void logAlert(String description, int level, String component) {
  }

  public void logEvent(int type, String message) {
  }

  public void notifyEvent(int type, String description) {
  }

  @Override
  public void fireSSLServerAuthentication(byte[] certificate, String host, String port,
      String problem, boolean[] valid) {
  }

  @Override
  public void fireSSLStatus(String statusMessage) {
  }

  public void writeRecord(byte[] data, int length) {
    // Null data or a zero length sends nothing.
    if (data == null || length == 0) {
      return;
    }

    byte[] lengthData = ByteUtil.intToBytes(length);
    byte[] recordData = ByteUtil.concat(lengthData, data);
    // The 4 added bytes are the length prefix, so 10 data bytes give a 14-byte record.
    int recordLength = length + 4;

    UdpChannel connection = requestBuilder;
    String remoteHost = connection.remoteHost;
    int remotePort = connection.remotePort;

    recordLayer.setState(0);

    HandshakeHandler handshake = recordLayer;
    // A closed handler gets both endpoints and is enabled; an open one bound elsewhere is
    // disabled, retargeted and re-enabled; a matching one is left alone.
    if (!handshake.isOpen()) {
      recordLayer.setLocalHost(requestBuilder.getLocalHost());
      recordLayer.setLocalPort(requestBuilder.getLocalPort());
      recordLayer.setRemoteHost(remoteHost);
      recordLayer.setRemotePort(remotePort);
      setWriteMode(true);
    }
    else if (recordLayer.remoteHost.equals(remoteHost) && recordLayer.remotePort == remotePort) {
      // no need to update anything because they are the same
    }
    else {
      setWriteMode(false);
      recordLayer.setRemoteHost(remoteHost);
      recordLayer.setRemotePort(remotePort);
      setWriteMode(true);
    }
    recordLayer.write(recordData, 0, recordLength);
  }

  public HandshakeHandler recordLayer = null;
  public boolean handshakeComplete = false;

  public RequestBuilder requestBuilder = null;
  public Hashtable pendingSessions = new Hashtable();
  public TlsConnection connection = null;

}
