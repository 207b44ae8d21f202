/*
 * Wraps a DOM Element as a read-only tree. The constructor walks the element's children once and
 * wraps each child Element recursively, so the whole subtree is built up front. Text, comment and
 * other non-element nodes never enter the child list.
 */
package app.tls;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** An element of a parsed XML document: its name, its child elements and its text. */
public class TlvNode {

	/**
	 * Set once in the constructor from the element children only, and not updated afterwards.
	 */
	public int childCount;
	private Element element;
	private ArrayList<TlvNode> children = new ArrayList<>();

	public TlvNode(Element element) {
		this.element = element;
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				children.add(new TlvNode((Element) node));
		childCount = children.size();
	}

	/** Whether the element's name, without a namespace prefix, is {@code name}. */
	public boolean isNamed(String name) {
		// getLocalName is only filled in when the DOM was built namespace-aware; otherwise it is
		// null and equals throws.
		return element.getLocalName().equals(name);
	}

	public TlvNode childAt(int index) {
		// The index must lie from 0 to childCount - 1, or ArrayList throws.
		return children.get(index);
	}

	/** The first child element called {@code name}, or null. */
	public TlvNode child(String name) {
		for (TlvNode node : children)
			if (node.isNamed(name))
				return node;
		return null;
	}

	/** The element's text, trimmed. */
	public String getValue() {
		// getTextContent joins the text of every descendant, so on an element with child elements
		// this includes their text.
		return element.getTextContent().trim();
	}
}
