/*
 * A tree node of parsed JSON. Each Section keeps a name, a text value and its child Sections in a
 * Vector, and child finds a member by name with a linear scan.
 */
package app.tls;

import java.util.Vector;

/** One JSON value with its member name (array elements are named by their index). */
public class Section {

	public String name;
	/** A string's text, or the JSON text of any other value. */
	public String value;
	Vector members = new Vector();

	public Section(String name) {
		this.name = name;
	}

	/** The members of an object or the elements of an array, in document order. */
	public Vector children() {
		return members;
	}

	/** The member called {@code name}, or null. */
	public Section child(String name) {
		// Scans in document order, so with duplicate member names the first one wins.
		for (int i = 0; i < members.size(); i++)
			if (((Section) members.get(i)).name.equals(name))
				return (Section) members.get(i);
		return null;
	}
}
