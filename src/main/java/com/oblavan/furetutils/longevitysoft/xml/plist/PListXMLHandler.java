/*
 * Builds the tree with a stack of open containers, a list of keys waiting for values, and a buffer
 * of the current element's text. startElement pushes a dict or array and clears the buffer, and
 * characters appends to it. endElement turns the closed element into a value, and add hangs that
 * value on the innermost open container, or on the PList when none is open. startDocument resets
 * the containers and keys, so one handler can serve several parses in turn.
 */
package com.oblavan.furetutils.longevitysoft.xml.plist;

import com.oblavan.furetutils.longevitysoft.xml.plist.domain.Array;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.Dict;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.False;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.Integer;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.PList;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.PListObject;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.Real;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.True;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * SAX handler that builds a PList from an XML property list. External DTDs are not fetched.
 */
public class PListXMLHandler extends DefaultHandler {

	/**
	 * Null until a parse has started.
	 */
	PList plist;
	/**
	 * The top of the stack is the innermost container still open.
	 */
	final ArrayDeque<PListObject> containers = new ArrayDeque<PListObject>();
	/**
	 * Works as a stack, so nested dicts pair correctly. For
	 * <dict><key>a</key><dict><key>b</key><string>x</string></dict></dict>, the list goes [a],
	 * then [a,b], and x takes b. When the inner dict closes, it takes a.
	 */
	final ArrayList<java.lang.String> pendingKeys = new ArrayList<java.lang.String>();
	final StringBuilder text = new StringBuilder();

	public PList getPlist() {
		return plist;
	}

	@Override
	public InputSource resolveEntity(java.lang.String publicId, java.lang.String systemId) {
		// Any external entity, such as the DOCTYPE's DTD, is read as empty input.
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() {
		plist = new PList();
		containers.clear();
		pendingKeys.clear();
	}

	@Override
	public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) {
		// The text of a value element is therefore only what follows its own start tag, not
		// whitespace left between earlier tags.
		text.setLength(0);
		// Depending on the parser's namespace setting, one of qName or localName may be empty, so
		// the other is used.
		java.lang.String name = qName.isEmpty() ? localName : qName;
		if (name.equals("dict")) {
			containers.push(new Dict());
		} else if (name.equals("array")) {
			containers.push(new Array());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) {
		java.lang.String name = qName.isEmpty() ? localName : qName;
		java.lang.String value = text.toString();
		text.setLength(0);
		PListObject obj;
		switch (name) {
			case "key":
				pendingKeys.add(value);
				// A key adds nothing yet. It waits in pendingKeys until the value that follows it
				// ends.
				return;
			case "dict":
			case "array":
				// Pops the container pushed at its start tag. It then joins its own parent, or
				// becomes the root when it was the outermost.
				obj = containers.pop();
				break;
			case "string":
			case "date":
			case "data":
				// Date and data are kept as their raw text, without parsing.
				obj = new com.oblavan.furetutils.longevitysoft.xml.plist.domain.String(value);
				break;
			case "integer":
				// Non-numeric text throws NumberFormatException, which ends the SAX parse.
				obj = new Integer(Long.parseLong(value.trim()));
				break;
			case "real":
				obj = new Real(Double.parseDouble(value.trim()));
				break;
			case "true":
				obj = new True();
				break;
			case "false":
				obj = new False();
				break;
			default:
				// Other elements, including plist itself, add nothing.
				return;
		}
		add(obj);
	}

	/** Puts a finished value into the open dict (under the last key) or array, or makes it the root. */
	void add(PListObject obj) {
		// With no open container the value is top-level. If there are several, the last one to end
		// stays as root.
		PListObject parent = containers.peek();
		if (parent == null) {
			plist.setRootElement(obj);
		} else if (parent instanceof Dict) {
			((Dict) parent).putConfig(pendingKeys.remove(pendingKeys.size() - 1), obj);
		} else {
			((Array) parent).add(obj);
		}
	}
}
