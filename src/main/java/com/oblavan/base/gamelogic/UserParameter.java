package com.oblavan.base.gamelogic;

import com.oblavan.base.data.RiddleAnswer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A value the player gives once and the game reuses in its pages through [UDPARAM=name]. It is
 * defined by a type-15 answer whose correct answers are: the name, the kind ("image" for a
 * photo, anything else for a text), then the prompt for a text or the overlay image for a photo
 * (the answer title when absent). A text keeps the typed text in value; a photo is saved as
 * files/<value2>, and value then holds that path.
 */
public class UserParameter {
	public String name = "";
	public String param0 = "";
	public String value = "";
	public String value2 = "";
	private boolean image = false;

	public UserParameter() {
	}

	public UserParameter(RiddleAnswer answer) {
		// Throws if the answer has no correct answers; the first correct answer is always the
		// name.
		name = answer.correctAnswers.get(0);
		// Characters outside A-Z, a-z, 0-9, '_' and '-' become '_'. For example, "My photo!" gives
		// "userparam_My_photo_.png".
		value2 = "userparam_" + name.replaceAll("[^A-Za-z0-9_-]", "_") + ".png";
		updateWithAnswer(answer);
		if (image)
			value = param0;
	}

	public void updateWithAnswer(RiddleAnswer answer) {
		// With fewer than two correct answers, the parameter is a text.
		image = answer.correctAnswers.size() > 1 && answer.correctAnswers.get(1).equalsIgnoreCase("image");
		param0 = answer.correctAnswers.size() > 2 ? answer.correctAnswers.get(2) : answer.title;
	}

	public boolean isImage() {
		return image;
	}

	public boolean isText() {
		return !image;
	}

	/** The photo was saved to files/<value2>. */
	public void captured() {
		value = value2;
	}

	/** The text the entry dialog starts with. */
	public String getEntryText() {
		return value;
	}

	/**
	 * The version int is ignored. The field order must match writeExternal.
	 */
	public void readExternal(ObjectInput in) throws IOException {
		in.readInt(); // version
		name = in.readUTF();
		param0 = in.readUTF();
		value = in.readUTF();
		value2 = in.readUTF();
		image = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		out.writeUTF(name);
		out.writeUTF(param0);
		out.writeUTF(value);
		out.writeUTF(value2);
		out.writeBoolean(image);
	}
}
