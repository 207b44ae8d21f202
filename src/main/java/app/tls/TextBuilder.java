/*
 * Static helpers for building strings. Every StringBuilder factory goes through create, and every
 * join of two strings goes through concat. The three-part forms append to the caller's builder and
 * return its text. The forms with three numbers add a StringTable placeholder, and toAccumulator
 * moves text into a ByteAccumulator.
 */
package app.tls;

/**
 * Text helpers; {@link StringBuilders} and {@link TextUtil} are the same class under the names
 * that other parts use.
 */
public class TextBuilder {

	public static StringBuilder create(String text) {
		// A null text throws NullPointerException in the StringBuilder constructor.
		return new StringBuilder(text);
	}

	public static StringBuilder of(String text) { return create(text); }

	public static StringBuilder newBuilder(String text) { return create(text); }

	public static StringBuilder builderFor(String text) { return create(text); }

	public static StringBuilder of(String first, String second) {
		return create(first).append(second);
	}

	public static String concat(String text, String tail) {
		return text + tail;
	}

	/**
	 * Plain concatenation with nothing in between: join("a", ",") returns a,.
	 */
	public static String join(String text, String separator) { return concat(text, separator); }

	public static String joinLine(String text, String separator) { return concat(text, separator); }

	public static String joinWith(String text, String separator) { return concat(text, separator); }

	public static String concat(StringBuilder builder, String first, String second) {
		// Appends to the caller's builder, so calling twice with the same builder repeats the
		// earlier text in the second result.
		return builder.append(first).append(second).toString();
	}

	public static String build(StringBuilder builder, String first, String second) { return concat(builder, first, second); }

	public static String appendSeparated(StringBuilder builder, String first, String second) { return concat(builder, first, second); }

	/** Hidden string after the builder's text, then the value. */
	public static String build(int offset, int length, int key, StringBuilder builder, Object value) {
		// After text x, offset 1, length 2, key 3 and value 4 give xs1_2_34: the number runs
		// straight into the placeholder.
		return builder.append(StringTable.lookup(offset, length, key)).append(value).toString();
	}

	/** Hidden string after the given text. */
	public static String build(int offset, int length, int key, String text) {
		// The text comes first: build(1, 2, 3, "x") gives xs1_2_3.
		return text + StringTable.lookup(offset, length, key);
	}

	/** The builder's text followed by the error's description. */
	public static String describeWith(Throwable error, StringBuilder builder) {
		// describe falls back to the error's toString when it has no message.
		return builder.append(TlsException.describe(error)).toString();
	}

	public static String appendError(Throwable error, StringBuilder builder) { return describeWith(error, builder); }

	/** A ByteAccumulator holding the text. */
	public static ByteAccumulator toAccumulator(String text) {
		ByteAccumulator accumulator = new ByteAccumulator();
		accumulator.addText(text);
		return accumulator;
	}
}
