package com.oblavan.base.data;

import com.oblavan.base.gamelogic.CircuitRiddleController;
import com.oblavan.utils.XMLParsable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A riddle of a circuit, parsed from a <question> element: its texts, its answers, and the objects
 * it gives (<rewards>) or sells as tips (<tips>). Its objects and answers are registered in the
 * circuit's maps, both when parsed and when read back from the stream.
 */
public class CircuitRiddle implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;

	public int ID;
	public String title;
	public String htmlQuestion;
	public String htmlAnswer;
	public String options;
	public int possibleRetry;	// 1: can be answered again once concluded
	public int compulsory;		// 0: can be skipped
	public ArrayList<RiddleAnswer> answers;
	public ArrayList<BagObject> rewards;
	public ArrayList<BagObject> tips;
	/**
	 * This field is not serialized. readObjectX needs it set by the constructor to register
	 * answers and objects.
	 */
	public transient Circuit circuit;
	public transient CircuitRiddleController controller;

	// Object list that <object> elements go to while parsing
	private transient ArrayList<BagObject> parsingObjects = null;

	public CircuitRiddle(Circuit circuit) {
		this.circuit = circuit;
		title = "";
		htmlQuestion = "";
		htmlAnswer = "";
		options = "";
		possibleRetry = 0;
		// A riddle is compulsory unless the compulsory attribute says otherwise.
		compulsory = 1;
		answers = new ArrayList<RiddleAnswer>();
		rewards = new ArrayList<BagObject>();
		tips = new ArrayList<BagObject>();
		controller = new CircuitRiddleController(this);
	}

	@Override
	public void parseAttributes(Attributes attributes) {
		// The id attribute is required: without it, parseInt throws. The other attributes keep
		// their defaults when missing or empty.
		ID = Integer.parseInt(attributes.getValue("id"));
		String v = attributes.getValue("possible_retry");
		if (v != null && v.length() > 0)
			possibleRetry = Integer.parseInt(v);
		v = attributes.getValue("compulsory");
		if (v != null && v.length() > 0)
			compulsory = Integer.parseInt(v);
	}

	@Override
	public XMLParsable startElement(String uri, String localName, String qName, Attributes attributes) {
		// An answer or object takes over its nested elements. For <rewards> and <tips> the riddle
		// keeps parsing and only changes the target list.
		if (localName.equals("answer")) {
			RiddleAnswer answer = new RiddleAnswer(this);
			answer.parseAttributes(attributes);
			answers.add(answer);
			return answer;
		} else if (localName.equals("rewards")) {
			parsingObjects = rewards;
		} else if (localName.equals("tips")) {
			parsingObjects = tips;
		} else if (localName.equals("object")) {
			BagObject object = new BagObject(circuit);
			object.parseAttributes(attributes);
			object.createInternalID();
			// An object outside both sections is registered but not kept, as in Circuit.
			if (parsingObjects != null)
				parsingObjects.add(object);
			return object;
		}
		return null;
	}

	@Override
	public int endElement(String uri, String localName, String qName, String text) {
		// Names here match in any case, while startElement matches them exactly.
		if (localName.equalsIgnoreCase("title"))
			title = text;
		else if (localName.equalsIgnoreCase("html_question"))
			htmlQuestion = text;
		else if (localName.equalsIgnoreCase("html_answer"))
			htmlAnswer = text;
		else if (localName.equalsIgnoreCase("options"))
			options = text;
		else if (localName.equalsIgnoreCase("rewards") || localName.equalsIgnoreCase("tips"))
			parsingObjects = null;
		else if (localName.equalsIgnoreCase("question"))
			return -1;
		return 0;
	}

	private ArrayList<BagObject> readObjects(ObjectInput in) throws IOException, ClassNotFoundException {
		int count = in.readInt();
		ArrayList<BagObject> list = new ArrayList<BagObject>(count);
		for (int i = 0; i < count; i++) {
			BagObject o = new BagObject(circuit);
			o.readObjectX(in);
			// Read-back objects go into both circuit maps, as parsed ones do.
			circuit.allObjectsByInternalID.put(o.internalID, o);
			circuit.allObjectsByID.put(o.ID, o);
			list.add(o);
		}
		return list;
	}

	private static void writeObjects(ObjectOutput out, ArrayList<BagObject> list) throws IOException {
		out.writeInt(list.size());
		for (BagObject o : list)
			o.writeObjectX(out);
	}

	/** Field order must match writeObjectX (version 0). */
	public void readObjectX(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt(); // version
		ID = in.readInt();
		title = in.readUTF();
		htmlQuestion = in.readUTF();
		htmlAnswer = in.readUTF();
		options = in.readUTF();
		possibleRetry = in.readInt();
		compulsory = in.readInt();
		answers = new ArrayList<RiddleAnswer>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			RiddleAnswer a = new RiddleAnswer(this);
			a.readObjectX(in);
			circuit.allAnswers.put(a.ID, a);
			answers.add(a);
		}
		// Rewards come before tips, as written.
		rewards = readObjects(in);
		tips = readObjects(in);
	}

	public void writeObjectX(ObjectOutput out) throws IOException {
		out.writeInt(0);
		out.writeInt(ID);
		// writeUTF throws on null and on strings over 65535 encoded bytes. The constructor sets
		// these to empty strings.
		out.writeUTF(title);
		out.writeUTF(htmlQuestion);
		out.writeUTF(htmlAnswer);
		out.writeUTF(options);
		out.writeInt(possibleRetry);
		out.writeInt(compulsory);
		out.writeInt(answers.size());
		for (RiddleAnswer a : answers)
			a.writeObjectX(out);
		writeObjects(out, rewards);
		writeObjects(out, tips);
	}

	/**
	 * Version 1 also holds the answers' controllers; version 0 streams (Circuit controllers below
	 * version 2) keep them after all riddles, where Circuit.readControllers reads them.
	 */
	public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		controller.readExternal(in);
		// A version 0 block holds only the riddle's controller.
		if (version >= 1) {
			for (RiddleAnswer a : answers)
				a.readControllers(in);
		}
	}

	public void writeControllers(ObjectOutput out) throws IOException {
		// This is always version 1: the answers' controllers follow in the order of answers, which
		// must match the list readControllers walks.
		out.writeInt(1);
		controller.writeExternal(out);
		for (RiddleAnswer a : answers)
			a.writeControllers(out);
	}
}
