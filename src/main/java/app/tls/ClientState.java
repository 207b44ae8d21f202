/*
 * Holds a prefix text and an integer mode, both set through setters; suffix has no setter and is
 * reached only as a field.
 */
package app.tls;

/** The path text and mode that a {@link ConfigHandler} keeps for its options. */
public class ClientState {

	public ClientState(boolean shared) {
	}

	public void setMode(int value) {
		mode = value;
	}

	public void setText(String text) {
		prefix = text;
	}

	public String prefix;
	public String suffix;
	public int mode;
}
