/*
 * Holds one role's id and name, filled by SAX callbacks: parseAttributes takes the id and
 * endElement the name text. endElement returns -1 at the role's own closing tag and 0 otherwise.
 * readObjectX and writeObjectX write and read the same fields in the same order.
 */
package com.oblavan.base.data;

import com.oblavan.utils.XMLParsable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * A role a player can hold in a multiplayer session, parsed from <f3role id=".."><name>..</name></f3role>.
 */
public class F3Role implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;

	public int ID = -1;
	public String name = "";
	/**
	 * Transient, so neither Java serialization nor writeObjectX stores it.
	 */
	public transient Circuit circuit;

	public F3Role(Circuit circuit) {
		this.circuit = circuit;
	}

	@Override
	public void parseAttributes(Attributes attributes) {
		// A missing or non-numeric id makes Integer.parseInt throw NumberFormatException, leaving
		// ID at -1.
		ID = Integer.parseInt(attributes.getValue("id"));
	}

	@Override
	public XMLParsable startElement(String uri, String localName, String qName, Attributes attributes) {
		return null;
	}

	@Override
	public int endElement(String uri, String localName, String qName, String text) {
		if (localName.equalsIgnoreCase("name"))
			name = text;
		else if (localName.equalsIgnoreCase("f3role"))
			return -1;
		return 0;
	}

	public void readObjectX(ObjectInput in) throws IOException {
		// Reads and ignores the version int that writeObjectX writes as 0.
		in.readInt(); // version
		ID = in.readInt();
		name = in.readUTF();
	}

	public void writeObjectX(ObjectOutput out) throws IOException {
		out.writeInt(0);
		out.writeInt(ID);
		out.writeUTF(name);
	}
}
