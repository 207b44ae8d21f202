/*
 * Splits a command at its first '=' into a trimmed name and an untrimmed value. matches compares
 * names ignoring case, and each typed reader trims the value before parsing it.
 */
package app.tls;

/**
 * One parsed text command: {@code name=value} sets an option, a bare {@code name} queries it.
 * Reads parse {@link #value} and consume nothing, so a value may be read twice.
 */
public class ArgumentReader {

	public ArgumentReader(String command) {
		int eq = command.indexOf('=');
		query = eq < 0;
		name = (query ? command : command.substring(0, eq)).trim();
		// Only the first '=' splits, so for a=b=c the value is b=c.
		value = query ? "" : command.substring(eq + 1);
	}

	public boolean matches(String option) {
		return name.equalsIgnoreCase(option);
	}

	public boolean nextBoolean() {
		// Anything other than true, in any case, parses as false, including a query's empty value.
		return Boolean.parseBoolean(value.trim());
	}

	public boolean readBoolean() { return nextBoolean(); }

	public int nextInt() {
		// A query's empty value makes parseInt throw NumberFormatException.
		return Integer.parseInt(value.trim());
	}

	public int readInt() { return nextInt(); }

	public long readLong() {
		return Long.parseLong(value.trim());
	}

	public String name;
	public String value;
	/** True for a query. */
	public boolean query;
}
