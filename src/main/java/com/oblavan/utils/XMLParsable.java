package com.oblavan.utils;

import org.xml.sax.Attributes;

/**
 * An object built from a SAX stream. The handler sends each element to the object on top of its
 * stack: startElement may return a child parser to push, endElement returns -1 when the object's
 * own element closes (the handler then pops it), 0 otherwise.
 */
public interface XMLParsable {

	void parseAttributes(Attributes attributes);

	XMLParsable startElement(String uri, String localName, String qName, Attributes attributes);

	/**
	 * Returning -1 for any element but the object's own would pop the object early and send the
	 * rest of its elements elsewhere.
	 */
	int endElement(String uri, String localName, String qName, String text);
}
