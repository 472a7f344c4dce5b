/*
 * Holds one answer definition of a riddle: a numeric type code, an ID, texts, attempt and point
 * limits, accepted answers, choices and a free-form options string. It is filled by SAX-style
 * callbacks, where parseAttributes reads the numeric attributes and registers the answer in its
 * circuit, and endElement stores each child element's text until the closing answer element. Java
 * serialization goes through readObjectX and writeObjectX, which use a leading version int.
 * Controller state is saved separately through writeControllers and readControllers.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.oblavan.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class RiddleAnswer implements XMLParsable, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes stored in type, taken from the XML type attribute; canShowDynPuzzlePieces is the only
	 * code here that branches on one of them.
	 */
	public final static int ANSWER_TYPE_TEXT_ENTRY = 1;
	public final static int ANSWER_TYPE_GPS_POSITION = 2;
	public final static int ANSWER_TYPE_CHOICES = 3;
	public final static int ANSWER_TYPE_MATHEMATICS = 4;
	public final static int ANSWER_TYPE_NEXT = 5;
	
	public final static int ANSWER_TYPE_GPS_COMPASS = 6;
	public final static int ANSWER_TYPE_BUY = 7;
	public final static int ANSWER_TYPE_WEB = 8;
	
	public static final int ANSWER_TYPE_CLICK_IMAGE = 9;
	public static final int ANSWER_TYPE_CLICK_IMAGE_ZONE = 10;
	public static final int ANSWER_TYPE_PUZZLE = 11;
	public static final int ANSWER_TYPE_SIMPLE_CLUE = 12;
	public static final int ANSWER_TYPE_AR_CHECK = 13;
	public static final int ANSWER_TYPE_PUZZLE_DYNAMIC = 14;
	
	public static final int ANSWER_TYPE_PARAMETER = 15;

	public static final int ANSWER_TYPE_GPS_UNLOCK = 16;
	public static final int ANSWER_TYPE_ADVANCED_RA = 17;
	
	public static final int ANSWER_TYPE_NOTE = 18;
	public static final int ANSWER_TYPE_FREE_TEXT = 19;
	
	public static final int ANSWER_TYPE_EVAL_VALIDATION = 20;
	public static final int ANSWER_TYPE_RADIO = 21;
	
	public static final int ANSWER_TYPE_CLICK_IMAGE_JSON = 22;
	public static final int ANSWER_TYPE_MEMORY_GAME= 23;
	public static final int ANSWER_TYPE_COLOURIING_GAME= 24;
	
	public static final int ANSWER_TYPE_EMBEDDED_QCM= 25;
	
	public static final int ANSWER_TYPE_FREE_ANSWER = 26;

	public static final int ANSWER_TYPE_CHAIN_ANSWERS = 27;
	
	public static final int ANSWER_TYPE_SCRATCH_GAME = 28;
	public static final int ANSWER_TYPE_DOT_LINKING_GAME = 29;
	public static final int ANSWER_TYPE_SIMPLE_AR_3D = 30;

	public int type;
	public int ID;
	public String title;
	public String description;
	/**
	 * Transient, so neither is written; after deserialization readObject recreates controller
	 * through defaults(), while circuitRiddle stays null.
	 */
	public transient CircuitRiddle circuitRiddle;
	public transient RiddleAnswerController controller;
	public int maxAttempts, pointsReward;
	public ArrayList<String> correctAnswers, choices;
	public String options;
	
	public RiddleAnswer(CircuitRiddle circuitRiddle) {
		this.circuitRiddle = circuitRiddle;
		// Runs before any parsing so endElement always has lists to add to and strings to
		// overwrite.
		defaults();
	}
	private void defaults() {
		options = "";
		title = "";
		description = "";
		correctAnswers = new ArrayList<String>();
		choices = new ArrayList<String>();
		controller = new RiddleAnswerController(this);
	}
	@Override
	public XMLParsable startElement(String element, String localName,String qName, Attributes attr) {
		// Children of an answer get no parser object of their own; their text arrives in
		// endElement instead.
		return null;
	}
	@Override
	public void parseAttributes(Attributes attr) {
		// A missing or non-numeric attribute makes parseInt throw before the answer is put into
		// allAnswers, so registration needs all four values plus circuitRiddle.circuit set.
		ID = Integer.parseInt(attr.getValue("id"));
		type = Integer.parseInt(attr.getValue("type"));
		maxAttempts = Integer.parseInt(attr.getValue("max_attempts"));
		pointsReward = Integer.parseInt(attr.getValue("points_reward"));
		circuitRiddle.circuit.allAnswers.put(ID,this);
	}	
	@Override
	public int endElement(String element, String localName, String qName,String text) {
		// title, description and options keep the last occurrence, while correct_answer and choice
		// accumulate in document order.
		if (localName.equalsIgnoreCase("title"))
			title = text;
		else if (localName.equalsIgnoreCase("correct_answer"))
			correctAnswers.add(text);
		else if (localName.equalsIgnoreCase("choice"))
			choices.add(text);			
		else if (localName.equalsIgnoreCase("description"))
			description = text;
		else if (localName.equalsIgnoreCase("options"))
			options = text;
		// -1 ends this element, 0 continues parsing
		if (localName.equalsIgnoreCase("answer"))
			return -1;
		return 0;
	}
	public void readObjectX(ObjectInput in) throws NotActiveException, IOException, ClassNotFoundException {
		// Fields must be read in exactly the order writeObjectX writes them; options exists only
		// from version 1, so a version 0 stream leaves options as it was, which is "" when called
		// from readObject.
		int savedVersion = in.readInt();
		title = in.readUTF();
		description = in.readUTF();
		type = in.readInt();
		maxAttempts = in.readInt();
		pointsReward = in.readInt();
		ID = in.readInt();
		correctAnswers = (ArrayList<String>) in.readObject();
		choices = (ArrayList<String>) in.readObject();
		if (savedVersion >= 1)
			options = in.readUTF();
	}	
	public void writeObjectX(ObjectOutput out) throws IOException{
		// writeUTF cannot take null, so title, description and options rely on defaults() or the
		// parser having set them.
		out.writeInt(1);
		out.writeUTF(title);
		out.writeUTF(description);
		out.writeInt(type);
		out.writeInt(maxAttempts);
		out.writeInt(pointsReward);
		out.writeInt(ID);
		out.writeObject(correctAnswers);
		out.writeObject(choices);
		out.writeUTF(options);
	}
	private void readObject(java.io.ObjectInputStream in) throws NotActiveException, IOException, ClassNotFoundException{
		// Deserialization skips the constructor, so lists, controller and the "" fallback for
		// options must be rebuilt here before reading.
		defaults();
		readObjectX(in);
	}	
	private void writeObject(java.io.ObjectOutputStream out) throws IOException{
		writeObjectX(out);
	}
	public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
		// Consumes the version int that writeControllers writes, so the controller starts reading
		// at its own data.
		int version = in.readInt();
		controller.readExternal(in);
	}
	public void writeControllers(ObjectOutput out) throws IOException {
		out.writeInt(0);
		controller.writeExternal(out);
	}	
	@Override
	public String toString(){
		return "{" + super.toString() + ",ID=" + ID + ",title=" + title + "}";
	}
	/**
	 * Only dynamic puzzles can return true; the first correct answer is read as JSON with a pieces
	 * array.
	 */
	public boolean canShowDynPuzzlePieces() {
		if (type == ANSWER_TYPE_PUZZLE_DYNAMIC) {
			JSONObject jsonObj;
			try {
				String jsonToContent = correctAnswers.get(0);
				jsonObj = new JSONObject(jsonToContent);
				JSONArray jsonArray = jsonObj.getJSONArray("pieces");
				for (int j=0; j<jsonArray.length(); j++) {
					JSONObject jsonObjClip = jsonArray.getJSONObject(j);
					String object_id = jsonObjClip.getString("object_id");
					// With pieces [{"object_id":"7"},{"object_id":"-1"}], the first piece returns
					// true if the circuit controller finds object 7, and otherwise the second
					// piece returns true; any exception, such as no correct answer, bad JSON or a
					// non-numeric id, ends in false.
					if (object_id.equals("-1")) {
						return true;
					} else {
						int object_idInt = Integer.parseInt(object_id);
						Object obj = circuitRiddle.circuit.controller.getObjectWithId(object_idInt);
						if (obj != null) {
							return true;
						}
					}
				}
			} catch (Exception e) {
			} 
		}
		return false;
	}
}
