/*
 * A CompressionEncoder subclass that only passes its name to the base constructor.
 */
package app.tls;

/** The MAC engine that the registry's createRandom gives. */
public class RandomImpl extends CompressionEncoder {

	public RandomImpl(String name) {
		super(name);
	}
}
