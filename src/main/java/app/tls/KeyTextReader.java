/*
 * Parses a JSON text with a recursive-descent reader into a tree of Sections, each holding its
 * member name, its text and its children, and then navigates that tree. setText parses the whole
 * text and resets the selection to the root. selectKey walks names down from the root, hasKey
 * searches one nesting level depth-first, and readValue and currentName read whatever is selected.
 * Arrays are stored like objects whose member names are the element indexes, so "/keys/0" selects
 * the first element. The parsing state in text and pos is shared by the private grammar methods.
 */
package app.tls;

/**
 * Reads a JSON document into {@link Section}s and selects values in it: by a path of member names
 * separated by '/' from the top (selectKey), or by a member name at a nesting level (hasKey).
 */
public class KeyTextReader {

	/** Malformed text throws TlsException 271; otherwise it leaves no document. */
	public boolean strictMode;
	/** Strings are read without surrounding white space. */
	public boolean trimValues;
	/** The value selected last, or null where the last selection found none. */
	public Section currentSection;
	private Section root;
	/**
	 * Defaults to 1, which means the members of the top value.
	 */
	private int level = 1;
	private String text;
	private int pos;

	public KeyTextReader(Object owner, Object lock) {
	}

	/** The nesting level that hasKey searches: 1 for the members of the top value. */
	public void setLevel(int level) {
		this.level = level;
	}

	public void setText(String json) {
		text = json;
		pos = 0;
		try {
			root = readValue("");
			skipSpace();
			// Any text after the top value other than white space counts as malformed.
			if (pos < text.length())
				throw fault();
		}
		catch (TlsException e) {
			// No partial tree is kept after a failure, so later selections find nothing.
			root = null;
			if (strictMode)
				throw e;
		}
		currentSection = root;
	}

	/** Selects the first member called {@code name} at the search level; false if there is none. */
	public boolean hasKey(String name) {
		currentSection = find(root, name, level);
		return currentSection != null;
	}

	private Section find(Section section, String name, int depth) {
		if (section == null)
			return null;
		// Depth 1 looks among this section's direct members; each deeper level recurses into every
		// member in order, so with level 2 over {"a":{"x":1},"b":{"x":2}} the x inside a is found
		// first.
		if (depth == 1)
			return section.child(name);
		for (int i = 0; i < section.members.size(); i++) {
			Section found = find((Section) section.members.get(i), name, depth - 1);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Selects the value at {@code path}, such as "/keys/0/n"; an empty path is the top value. */
	public void selectKey(String path) {
		currentSection = root;
		// Empty names from a leading, doubled or trailing slash are skipped, so "/keys/0/n" and
		// "keys/0/n" select the same value.
		String[] names = path.split("/");
		// A missing name leaves currentSection null, and that ends the walk.
		for (int i = 0; i < names.length && currentSection != null; i++)
			if (names[i].length() > 0)
				currentSection = currentSection.child(names[i]);
	}

	/** The selected value's text; null where nothing is selected. */
	public String readValue() {
		return currentSection == null ? null : currentSection.value;
	}

	/** The member name of the selected value. */
	public String currentName() {
		return currentSection == null ? null : currentSection.name;
	}

	// ---- the JSON grammar

	private Section readValue(String name) {
		Section section = new Section(name);
		skipSpace();
		// The start offset lets an object or array keep its raw source text.
		int start = pos;
		char c = peek();
		if (c == '{' || c == '[') {
			pos++;
			skipSpace();
			char close = c == '{' ? '}' : ']';
			if (peek() == close)
				pos++;
			else {
				while (true) {
					// Array elements take their index as their name, "0" for the first, then "1",
					// and so on.
					String memberName = String.valueOf(section.members.size());
					if (c == '{') {
						skipSpace();
						if (peek() != '"')
							throw fault();
						memberName = readString();
						skipSpace();
						expect(':');
					}
					section.members.add(readValue(memberName));
					skipSpace();
					if (peek() == close) {
						pos++;
						break;
					}
					expect(',');
				}
			}
			// A container's value is its exact source text from the opening bracket to the closing
			// one, inner white space included.
			section.value = text.substring(start, pos);
		}
		else if (c == '"') {
			section.value = readString();
			if (trimValues)
				section.value = section.value.trim();
		}
		else {
			// A bare token runs until a structural character, white space or a quote.
			while (pos < text.length() && "{}[],: \t\r\n\"".indexOf(text.charAt(pos)) < 0)
				pos++;
			section.value = text.substring(start, pos);
			// Only JSON literals and JSON number syntax pass: "-0.5e3" is accepted, while "01",
			// "+1", ".5" and an empty token all fault.
			if (!section.value.matches("true|false|null|-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
				throw fault();
		}
		return section;
	}

	private String readString() {
		StringBuilder out = new StringBuilder();
		expect('"');
		// peek throws at the end of the text, so a string with no closing quote is a fault.
		while (peek() != '"') {
			char c = text.charAt(pos++);
			if (c == '\\') {
				c = peek();
				// Steps past the escape letter whatever it is; an unknown letter faults just
				// below.
				pos++;
				// The letter's index in this list selects its decoded character in the list below,
				// so 'n' at index 5 gives '\n'.
				int at = "\"\\/bfnrtu".indexOf(c);
				if (at < 0)
					throw fault();
				if (c == 'u') {
					if (pos + 4 > text.length())
						throw fault();
					try {
						// Four hex digits give one UTF-16 unit, so a surrogate pair arrives as two
						// escapes.
						c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
					}
					catch (NumberFormatException e) {
						throw fault();
					}
					pos += 4;
				}
				else
					c = "\"\\/\b\f\n\r\t".charAt(at);
			}
			out.append(c);
		}
		// Steps past the closing quote.
		pos++;
		return out.toString();
	}

	private char peek() {
		if (pos >= text.length())
			throw fault();
		return text.charAt(pos);
	}

	private void expect(char c) {
		if (peek() != c)
			throw fault();
		pos++;
	}

	private void skipSpace() {
		while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0)
			pos++;
	}

	/** The error for malformed text: its message is the text from the fault on. */
	private TlsException fault() {
		// Math.min keeps substring in range even when pos has run past the end.
		return new TlsException(271, text.substring(Math.min(pos, text.length())));
	}
}
