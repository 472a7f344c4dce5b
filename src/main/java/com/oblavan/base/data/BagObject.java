package com.oblavan.base.data;

import com.oblavan.base.gamelogic.BagObjectController;
import com.oblavan.utils.XMLParsable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * Game object held in a player's bag. It is filled from XML and persisted by hand through
 * readObjectX/writeObjectX; controller and circuit are transient and rebuilt or set by the owner.
 */
public class BagObject implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;

	transient public BagObjectController controller; // behaviour
	public static final int OBJECT_TYPE_WIN = 1;
	public static final int OBJECT_TYPE_GOLD = 2;		// Argent
	public static final int OBJECT_TYPE_IMAGE = 4;	// Image replace by a riddle!
	public static final int OBJECT_TYPE_BLENDING_IMAGE = 5;		// Image blending, autoreveal 
	public static final int OBJECT_TYPE_COMPASS = 6;
	public static final int OBJECT_TYPE_MAP = 7;
	public static final int OBJECT_TYPE_UNLOCK = 8;
	public static final int OBJECT_TYPE_FAIL = 9;	// Lose, failure
	public static final int OBJECT_TYPE_MAP_ANNOTATION = 10;	// Marker on the map
	public static final int OBJECT_TYPE_ADD_POINTS = 11;	// Add points
	public static final int OBJECT_TYPE_DIRECTORY = 12;	// Show a directory
	public static final int OBJECT_TYPE_JIGSAW_PUZZLE = 13;		// Puzzle with several pieces, the puzzle itself seen as one item
	public static final int OBJECT_TYPE_OFFLINE_MAPS = 14;	// GEt and save maps
	public static final int OBJECT_TYPE_LINK_ANSWER = 15;
	public static final int OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE = 16;	// A puzzle piece that enables the puzzle itself
	public static final int OBJECT_TYPE_CHRONO = 17;			// Chrono! (With hints!)
	public static final int OBJECT_TYPE_SEND_EMAIL = 18;
	public static final int OBJECT_TYPE_SEND_SMS = 19;
	public static final int OBJECT_TYPE_SEND_CALL = 20;
	public static final int OBJECT_TYPE_MAP_ANNOTATION_OBJECT = 21;	// Another object on the map
	public static final int OBJECT_TYPE_REASSEMBLED_IMAGE = 22;		// Reassembled image
	public static final int OBJECT_TYPE_PANORAMA = 23;
	public static final int OBJECT_TYPE_LINK_RIDDLE = 24;		// Link to another riddle
	public static final int OBJECT_TYPE_TUTORIAL = 25;		// Tutorial
	public static final int OBJECT_TYPE_LINK_CIRCUIT = 26;		// Link to another circuit
	public static final int OBJECT_TYPE_MENU_OPTION = 27;		// Option in the main circuit menu
	public static final int OBJECT_TYPE_LIST = 28;		// An html list
	public static final int OBJECT_TYPE_ANSWER_HELP = 29;		// Answer help, same as hint but map annotations visible or highlighted
	public static final int OBJECT_TYPE_GOLD_LIMIT_BRAVO = 31;	// Gold limit bravo
	public static final int OBJECT_TYPE_POOL = 32;	// Pool (objet propriétaire, player)

	public String title;
	public String shortTitle;
	public String icon;		// Html icon code
	public String html;		// Html description
	public String asset;		// Image or sound
	public String options;
	public int ID;			// Bag object ID
	public int type;		// Type of bag object
	public int type2;		// Sub-type of bag object (Indicates the issuer of a tutorial for ex)
	public long internalID;		// Internal ID, unique and constant
	public int referenceID;		// ID of a resource
	public int parentID;		// ID of a parent object
	public int order;		// Display order
	public int value;		// Value of object
	public int durationMin;		// duration of countdown display (in sec)
	public int durationMax;		// duration of total display
	public int pointsMin;		// Points to remove from player if he quits the page
	public int pointsMax;		// Total Points to Win!
	public int goldMin;		// Gold Bravo pour plus de X pages!
	public int goldMax;		// Gold Bravo pour moins de Y pages!
	public String mustOwnObjectIds;	// Object this object must depend on
	public int fromF3PlayerId=-2;		// F3Player.ID
	public int mustBeF3RoleId;		// Must be assigned to an f3 Role for the bag Object to appear
	public int remoteDestF3RoleId;		// Destination RoleId
	public int remoteType;		// Remote Type
	public Circuit linkedCircuit; 	// A circuit which will be linked to a bag object

	public String objectIds; // A list of ids;

	/**
	 * Runs before deserialisation, so fields absent from older stream versions keep these values
	 * instead of null.
	 */
	private void defaults(){
		title = "";
		shortTitle = "";
		icon = "";
		html = "";
		asset = "";
		options = "";
		type = 0;
		type2 = 0;
		referenceID = 0;
		parentID = 0;
		order = 0;
		value = 0;
		durationMin = 0;
		durationMax = 0;
		pointsMin = 0;
		pointsMax = 0;
		mustOwnObjectIds = "";
		goldMin = 0;
		goldMax = 0;
		fromF3PlayerId = -2;
		remoteType = 0;
		mustBeF3RoleId = 0;
		remoteDestF3RoleId = 0;
		linkedCircuit = null;
		objectIds = "";
		controller = new BagObjectController(this);
	}
	
	public BagObject(Circuit circuit) {
		this.circuit = circuit;
		defaults();
	}
	
	transient public Circuit circuit;

	/**
	 * subtype is stored in value, not in type2.
	 */
	public BagObject(Circuit circuit, int type, int subtype, String shortTitlestring, String htmlUserInfo, String htmlOwnerInfo) {
		this.circuit = circuit;
		defaults();
		this.type = type;
		this.value = subtype;
		this.shortTitle = shortTitlestring;
		this.title = htmlUserInfo;
		this.html = htmlOwnerInfo;
		this.controller = new BagObjectController(this);
		// Flags the circuit so it knows a chrono object exists; circuit must be non-null here.
		if (this.type== BagObject.OBJECT_TYPE_CHRONO)
			{this.circuit.controller.containsChronos = true;}
	}
	
	// Create an "almost" unique Internal ID
	public void createInternalID() {
		// Internal ID
		long internalID = ID*1000000L;
		
		while (circuit.allObjectsByInternalID.containsKey(internalID))
			internalID++;
		
		this.internalID = internalID;
		this.circuit.allObjectsByInternalID.put(this.internalID, this);
		// allObjectsByID is keyed by ID alone, so a later object with the same ID replaces this
		// entry.
		this.circuit.allObjectsByID.put(this.ID, this);
		

	}

	public void parseAttributes(Attributes attributes) {
		// These six attributes are required; a missing or non-numeric value throws
		// NumberFormatException.
		ID = Integer.parseInt(attributes.getValue("id"));
		type = Integer.parseInt(attributes.getValue("type"));
		referenceID = Integer.parseInt(attributes.getValue("reference_id"));
		parentID = Integer.parseInt(attributes.getValue("parent_id"));
		order = Integer.parseInt(attributes.getValue("order"));
		value = Integer.parseInt(attributes.getValue("value"));
		String temp;
		temp = attributes.getValue("duration_min");
		if (temp!=null && temp.length()>0) 
			durationMin = Integer.parseInt(temp);
		temp = attributes.getValue("duration_max");
		if (temp!=null && temp.length()>0) 
			durationMax = Integer.parseInt(temp);
		temp = attributes.getValue("points_min");
		if (temp!=null && temp.length()>0) 
			pointsMin = Integer.parseInt(temp);
		temp = attributes.getValue("points_max");
		if (temp!=null && temp.length()>0) 
			pointsMax = Integer.parseInt(temp);
		temp = attributes.getValue("gold_min");
		if (temp!=null && temp.length()>0) 
			goldMin = Integer.parseInt(temp);
		temp = attributes.getValue("gold_max");
		if (temp!=null && temp.length()>0) 
			goldMax = Integer.parseInt(temp);
		String ids = attributes.getValue("must_own_object_ids");
		if (ids!=null && ids.length()>0) 
			mustOwnObjectIds = ids;
		temp = attributes.getValue("role_id");
		if (temp!=null && temp.length()>0) 
			mustBeF3RoleId = Integer.parseInt(temp);
		temp = attributes.getValue("dest_role_id");
		if (temp!=null && temp.length()>0) 
			remoteDestF3RoleId = Integer.parseInt(temp);
		temp = attributes.getValue("remote_type");
		if (temp!=null && temp.length()>0) 
			remoteType = Integer.parseInt(temp);
		temp = attributes.getValue("from_player_id");
		if (temp!=null && temp.length()>0) 
			fromF3PlayerId = Integer.parseInt(temp);
		// Like the other optional fields, an empty type2 is skipped.
		temp = attributes.getValue("type2");
		if (temp!=null && temp.length()>0) 
			type2 = Integer.parseInt(temp);
		
		ids = attributes.getValue("object_ids");
		if (ids!=null && ids.length()>0) 
			objectIds = ids;

	}

	public XMLParsable startElement(String uri, String localName, String qName, Attributes attributes) {
		// A nested circuit element becomes the linked circuit and takes over parsing until it
		// ends.
		if (localName.equals("circuit")) {
			linkedCircuit = new Circuit();
			linkedCircuit.parseAttributes(attributes);
			return linkedCircuit;
		}
		return null;
	}

	// Return 0 => go on parsing
	// Return -1 => parsing finished
	public int endElement(String uri, String localName, String qName, String value) {
		if (localName.equalsIgnoreCase("title"))
			title = value;
		else if (localName.equalsIgnoreCase("short_title"))
			shortTitle = value;
		else if (localName.equalsIgnoreCase("icon"))
			icon = value;
		else if (localName.equalsIgnoreCase("html"))
			html = value;
		else if (localName.equalsIgnoreCase("asset"))
			asset = value;
		else if (localName.equalsIgnoreCase("options"))
			options = value;

		// Returns -1 only when the closing object tag is reached.
		if (localName.equalsIgnoreCase("object"))
			return -1;
		else
			return 0;
	}
	
	/**
	 * Field order must match writeObjectX exactly. Version gates fields added later: 1 adds the
	 * linked circuit, 2 adds objectIds, 3 widens internalID to a long, and 4 adds options.
	 */
	public void readObjectX(java.io.ObjectInput s) throws java.io.NotActiveException, java.io.IOException, java.lang.ClassNotFoundException {
		
		int version = s.readInt();
		title = s.readUTF();
		shortTitle = s.readUTF();
		icon = s.readUTF();
		html = s.readUTF();
		asset = s.readUTF();
		ID = s.readInt();
		if (version>=3) 
			internalID = s.readLong();
		else
			internalID = s.readInt();	// Convert to a long!
		type = s.readInt();
		type2 = s.readInt();
		referenceID = s.readInt();
		parentID = s.readInt();
		order = s.readInt();
		value = s.readInt();
		durationMin = s.readInt();
		durationMax = s.readInt();
		pointsMin = s.readInt();
		pointsMax = s.readInt();
		mustOwnObjectIds = s.readUTF();
		goldMin = s.readInt();
		goldMax = s.readInt();
		mustBeF3RoleId = s.readInt();
		remoteDestF3RoleId = s.readInt();
		remoteType = s.readInt();
		fromF3PlayerId = s.readInt();
		linkedCircuit = null;
		
		if (version >= 1) {
			// Count flag written by writeObjectX: 0 means no linked circuit, 1 means one follows.
			int n = s.readInt();
			if (n > 0) {
				linkedCircuit = new Circuit();
				linkedCircuit.readObjectX(s);
			}
		}
		if (version >= 2)
			objectIds = s.readUTF();
		if (version >= 4) {
			options = s.readUTF();
		}
	}

	public void writeObjectX(java.io.ObjectOutput s) throws java.io.IOException {
		
		// Bump this number and add a matching gate in readObjectX whenever a field is appended.
		int version = 4;
		
		s.writeInt(version);	// Version
		// writeUTF throws on null, so every string field must be non-null; defaults() guarantees
		// this.
		s.writeUTF(title);
		s.writeUTF(shortTitle);
		s.writeUTF(icon);
		s.writeUTF(html);
		s.writeUTF(asset);
		s.writeInt(ID);
		s.writeLong(internalID);
		s.writeInt(type);
		s.writeInt(type2);
		s.writeInt(referenceID);
		s.writeInt(parentID);
		s.writeInt(order);
		s.writeInt(value);
		s.writeInt(durationMin);
		s.writeInt(durationMax);
		s.writeInt(pointsMin);
		s.writeInt(pointsMax);
		s.writeUTF(mustOwnObjectIds);
		s.writeInt(goldMin);
		s.writeInt(goldMax);
		s.writeInt(mustBeF3RoleId);
		s.writeInt(remoteDestF3RoleId);
		s.writeInt(remoteType);
		s.writeInt(fromF3PlayerId);
	
		if (this.linkedCircuit==null)
			s.writeInt(0);
		else {
			s.writeInt(1); // One linked circuit
			this.linkedCircuit.writeObjectX(s);
		}
		s.writeUTF(objectIds);
		s.writeUTF(options);
	}
	
	private void readObject(java.io.ObjectInputStream s) throws java.io.NotActiveException, java.io.IOException, java.lang.ClassNotFoundException {
		// Java serialisation skips constructors, so defaults() rebuilds the controller and fills
		// fields that older streams lack.
		defaults();
		readObjectX(s);
	}
	
	
	private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
		writeObjectX(s);
	}

	public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version int is read and ignored; it keeps the stream aligned with writeControllers.
		in.readInt();	// Version
		controller.readExternal(in);
	}

	public void writeControllers(ObjectOutput out) throws IOException {
		out.writeInt(0);
		controller.writeExternal(out);
	}
	
	@Override
	public String toString() {
		return "{"+super.toString()+",ID="+ID+",type="+type+",shortTitle="+shortTitle+"}";
	}

}
