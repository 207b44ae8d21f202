/*
 * Plain holder filled by GeneralNames.parse; value stays null for the choices it does not decode.
 */
package app.tls;

/** One entry of GeneralNames: its choice number and its value as text. */
public class GeneralName {

	public int type;
	public String value;
}
