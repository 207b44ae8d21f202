package app.tls;

/** A primitive DER value: its tag and its content bytes. */
public class Asn1Value {

	public int tag;

	public byte[] data;
}
