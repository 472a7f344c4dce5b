/*
 * Holds one circuit player's identity, filled from an XML f3player element: parseAttributes reads
 * the numeric IDs and endElement copies the text of child elements until the closing tag returns
 * -1. The getters turn empty strings into null or build a display name from whichever parts are
 * present. Java deserialization reapplies the defaults before reading the stream.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.BagObjectController;
import com.oblavan.utils.XMLParsable;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class F3Player implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;
	public Circuit circuit; 
	public int ID;					// F3User ID
	public int userID;				// Jdp_user ID
	public String email;			// Owner mail
	public String name;				// Owner name
	public String firstname;			// Owner firstname
	public String pseudo;			// Owner pseudo
	public String phone;			// Owner phone
	public int roleID;				// Role
	
	public BagObjectController controller; 	// Controller
	

	/**
	 * -1 marks an ID as unset; strings start empty rather than null, so the getters' emptiness
	 * checks treat unset and blank values alike.
	 */
	private void defaults(){
		email = "";
		name = "";
		firstname = "";
		pseudo = "";
		phone = "";
		ID = -1;
		userID = -1;
		roleID = -1;
	}
	
	public F3Player(Circuit circuit) {
		this.circuit = circuit;
		defaults();
	}
	
	
	/**
	 * All three attributes are required: a missing or non-numeric value makes Integer.parseInt
	 * throw.
	 */
	public void parseAttributes(Attributes attributes) {
		ID = Integer.parseInt(attributes.getValue("id"));
		userID = Integer.parseInt(attributes.getValue("user_id"));
		roleID = Integer.parseInt(attributes.getValue("role_id"));
	}

	public XMLParsable startElement(String uri, String localName, String qName, Attributes attributes) {
		return null;
	}

	// Return 0 => go on parsing
	// Return -1 => parsing finished
	public int endElement(String uri, String localName, String qName, String value) {
		if (localName.equalsIgnoreCase("name"))
			name = value;
		else if (localName.equalsIgnoreCase("email"))
			email = value;
		else if (localName.equalsIgnoreCase("firstname"))
			firstname = value;
		else if (localName.equalsIgnoreCase("pseudo"))
			pseudo = value;
		else if (localName.equalsIgnoreCase("phone"))
			phone = value;
		
		// The closing f3player tag ends parsing of this object; elements with names other than the
		// five above change nothing.
		if (localName.equalsIgnoreCase("f3player"))
			return -1;
		else
			return 0;
	}
	
	/**
	 * defaults() runs first so fields absent from the stream keep their defaults instead of null
	 * or zero.
	 */
	private void readObject(java.io.ObjectInputStream s) throws java.io.NotActiveException, java.io.IOException, java.lang.ClassNotFoundException {
		defaults();
		s.defaultReadObject();
	}
	
	public String getRole() {
		F3Role role = circuit.controller.f3Role();
		return role.name;
	}

	
	/**
	 * Joins first name and name with a single space and skips empty parts: Ana and Diaz give "Ana
	 * Diaz", only Diaz gives "Diaz", and neither gives null.
	 */
	public String getName() {
		String fullName = "";
		boolean hasSomething = false;
		if (firstname!=null && firstname.length()>0) {
			fullName += firstname;
			hasSomething = true;
		}
		if (name!=null && name.length()>0) {
			if (hasSomething)
				fullName += " ";
			fullName += name;
			hasSomething = true;
		}
		if (hasSomething)
			return fullName;
		else
			return null;
	}

	public String getFirstName() {
		if (firstname!=null && firstname.length()>0) {
			return firstname;
		}
		else {
			// With firstname empty, getName can only return name or null.
			return getName();
		}
	}
	
	public String getPseudo() {
		if (pseudo!=null && pseudo.length()>0) {
			return pseudo;
		}
		else return null;
	}

	public String getPhone() {
		if (phone!=null && phone.length()>0) {
			return phone;
		}
		else return null;
	}

	public String getMail() {
		if (email!=null && email.length()>0) {
			return email;
		}
		else return null;
	}

	/**
	 * Takes the first non-empty choice among pseudo, first name plus name, phone, then email.
	 * Unlike getName, it returns an empty string rather than null when all are empty. For example,
	 * with pseudo, firstname and name empty and phone set to 0601, it returns "0601".
	 */
	public String getPickName() {
		String pickName = "";
		boolean hasSomething = false;
		if (pseudo!=null && pseudo.length()>0) {
			return pseudo;
		}
		if (firstname!=null && firstname.length()>0) {
			pickName += firstname;
			hasSomething = true;
		}
		if (name!=null && name.length()>0) {
			if (hasSomething) pickName += " ";
			pickName += name;
			hasSomething = true;
		}
		if (!hasSomething && pseudo!=null && pseudo.length()>0) {
			if (hasSomething) pickName += " ";
			pickName += pseudo;
			hasSomething = true;
		}
		if (!hasSomething && phone!=null && phone.length()>0) {
			if (hasSomething) pickName += " ";
			pickName += phone;
			hasSomething = true;
		}
		if (!hasSomething && email!=null && email.length()>0) {
			if (hasSomething) pickName += " ";
			pickName += email;
			hasSomething = true;
		}
		
		return pickName;
	}
	
	@Override
	public String toString() {
		return "{"+super.toString()+",ID="+ID+",name="+name+",pseudo="+pseudo+"}";
	}

}
