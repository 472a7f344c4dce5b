package com.oblavan.base.network;

import com.oblavan.base.data.Circuit;
import com.oblavan.utils.XMLParsable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a circuit XML file: the root <circuit> becomes `circuit`, and every element is
 * handed to the parser on top of a stack (the circuit, an object, a question, an answer...),
 * which pushes the child parser it returns and is popped when it reports its end (-1).
 */
public class CircuitXMLHandler extends DefaultHandler {
	/**
	 * Stays null when the document has no root <circuit>. Only the first such element is read.
	 */
	public Circuit circuit = null;

	private final ArrayList<XMLParsable> stack = new ArrayList<XMLParsable>();
	private final StringBuilder text = new StringBuilder();

	// Without namespace processing (desktop JVM) localName is empty: fall back to qName.
	static String name(String localName, String qName) {
		return (localName == null || localName.isEmpty()) ? qName : localName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = name(localName, qName);
		// Text is reset at every start tag, so text a parent has before a child is dropped.
		text.setLength(0);
		// Elements before the root <circuit> are ignored. After the circuit is popped, later
		// elements are ignored too, because circuit is no longer null.
		if (stack.isEmpty()) {
			if (circuit == null && name.equals("circuit")) {
				circuit = new Circuit();
				circuit.parseAttributes(attributes);
				stack.add(circuit);
			}
			return;
		}
		XMLParsable top = stack.get(stack.size() - 1);
		// file_download attributes go to the circuit itself, and the element is then passed to it
		// as usual.
		if (name.equals("file_download") && top instanceof Circuit)
			((Circuit) top).parseFileDownloadAttributes(attributes);
		XMLParsable child = top.startElement(uri, name, qName, attributes);
		if (child != null)
			stack.add(child);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!stack.isEmpty()) {
			XMLParsable top = stack.get(stack.size() - 1);
			// The element's trimmed text is passed. On -1 the parser is done, so the next end tag
			// goes to its parent.
			if (top.endElement(uri, name(localName, qName), qName, text.toString().trim()) == -1)
				stack.remove(stack.size() - 1);
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
