/*
 * Passes a block cipher's name and JCA provider on to CipherBase and adds nothing else.
 */
package app.tls;

import java.security.Provider;

/** A block cipher, run in {@code mode} with {@code padding}. */
public class BlockCipherAdapter extends CipherBase {

	public BlockCipherAdapter(String name, Provider provider) {
		super(name, provider);
	}
}
