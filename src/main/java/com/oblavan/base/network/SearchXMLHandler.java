/*
 * Builds the list of search results from a SAX stream. A <circuit> tag starts a CircuitShort,
 * which then gets every nested start and end tag with its trimmed text. When that circuit's
 * endElement returns -1, it is added to circuits and the handler waits for the next <circuit>.
 * Tags outside a circuit are ignored.
 */
package com.oblavan.base.network;

import com.oblavan.base.data.CircuitShort;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a search reply:
 * <circuits><circuit id=".." ...same attributes as a game's circuit...><title>..</title>
 * <icon>..</icon><description>..</description>...</circuit>...</circuits>.
 * Each <circuit> is read by CircuitShort's own parse methods into `circuits`.
 */
public class SearchXMLHandler extends DefaultHandler {
	public ArrayList<CircuitShort> circuits = new ArrayList<CircuitShort>();

	private CircuitShort current = null;
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = CircuitXMLHandler.name(localName, qName);
		// Cleared at each start and end tag, so an end tag sees only the text since the previous
		// tag.
		text.setLength(0);
		if (current == null) {
			if (name.equals("circuit")) {
				current = new CircuitShort();
				current.parseAttributes(attributes);
			}
		} else {
			current.startElement(uri, name, qName, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// A circuit whose closing tag never arrives is never added.
		if (current != null && current.endElement(uri, CircuitXMLHandler.name(localName, qName), qName, text.toString().trim()) == -1) {
			circuits.add(current);
			current = null;
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
