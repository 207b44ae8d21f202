/*
 * Parses XML text with the platform's namespace-aware DOM parser and wraps the document element in
 * a TlvNode kept in root. Any failure is swallowed unless strict is set. In that case it comes
 * back as TlsException 271, carrying the original error as cause and its description as message.
 */
package app.tls;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Parses an XML document into {@link TlvNode}s. */
public class SessionState {

	/** The document element; null before parse, or after a failed parse that is not strict. */
	public TlvNode root;
	private boolean strict;

	/**
	 * Neither argument is kept or used.
	 */
	public SessionState(Object owner, Object lock) {
	}

	/** When set, a document that is not well-formed throws TlsException 271. */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public void parse(String xml) {
		// Cleared first, so a failed parse never leaves the previous document in root.
		root = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// reports errors by throwing only
			builder.setErrorHandler(new DefaultHandler());
			root = new TlvNode(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
		}
		catch (Exception e) {
			// Every exception is caught here, including one from building the parser, not only
			// parse errors.
			if (strict)
				throw new TlsException(e, 271, TlsException.describe(e));
		}
	}
}
