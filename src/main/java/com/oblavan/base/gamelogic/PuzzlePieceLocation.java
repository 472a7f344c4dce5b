package com.oblavan.base.gamelogic;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Where the player left one piece of an image puzzle object.
 */
public class PuzzlePieceLocation {
	public int index;
	public float x;
	public float y;

	public void readExternal(ObjectInput in) throws IOException {
		// The version int is read and ignored. The read order must match writeExternal.
		in.readInt(); // version
		index = in.readInt();
		x = in.readFloat();
		y = in.readFloat();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		out.writeInt(index);
		out.writeFloat(x);
		out.writeFloat(y);
	}
}
