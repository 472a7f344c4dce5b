package com.oblavan.base.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the app keeps between runs: the ids of the owned circuits, in the order they were added.
 * Saved as basesettings*.data through myWriteExternal; older files hold it default-serialized.
 */
public class ApplicationData implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<Integer> circuitIDs = new ArrayList<Integer>();

	public void myReadExternal(ObjectInput in) throws IOException {
		// Only version 0 is written. The value is skipped and that layout is assumed.
		in.readInt(); // version
		int count = in.readInt();
		circuitIDs = new ArrayList<Integer>(count);
		for (int i = 0; i < count; i++)
			circuitIDs.add(in.readInt());
	}

	public void myWriteExternal(ObjectOutput out) throws IOException {
		// Version 0 comes first, then the count, then each id, in the order myReadExternal reads
		// them.
		out.writeInt(0);
		out.writeInt(circuitIDs.size());
		for (int id : circuitIDs)
			out.writeInt(id);
	}
}
