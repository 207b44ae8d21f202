/*
 * MAC engine that hands the pad and sizes to MacBase, keys its own MacState, and marks itself
 * initialised and ready, so no separate setup call is needed.
 */
package app.tls;

public class KeyedMacEngine extends MacBase {

	public KeyedMacEngine(byte[] key, byte[] kPad, int blockLenBytes, int digestLenBytes) {
		super(kPad, 8, 8, blockLenBytes, digestLenBytes, 8);

		MacState newMac = new MacState();
		newMac.init(key);

		mac = newMac;
		initialised = true;
		ready = true;
		return;
	}

	@Override
	public void doFinal() {
		MacUtil.process(hmac, mac);
		return;
	}

	public MacState mac;

}
