// Stand-in for Vuforia's ObjectTracker: creates data sets and keeps the active ones.
package com.vuforia;

import java.util.ArrayList;

public class ObjectTracker extends Tracker {
	private final ArrayList<DataSet> created = new ArrayList<DataSet>();
	private final DataSetList active = new DataSetList();

	public static int getClassType() {
		return 1;
	}

	public DataSet createDataSet() {
		DataSet d = new DataSet();
		created.add(d);
		return d;
	}

	public boolean activateDataSet(DataSet d) {
		if (!created.contains(d) || active.list.contains(d))
			return false;
		active.list.add(d);
		return true;
	}

	public boolean deactivateDataSet(DataSet d) {
		return active.list.remove(d);
	}

	public boolean destroyDataSet(DataSet d) {
		return !active.list.contains(d) && created.remove(d);
	}

	public DataSetList getActiveDataSets() {
		return active;
	}

	public static class DataSetList {
		final ArrayList<DataSet> list = new ArrayList<DataSet>();

		/** null past the end. */
		public DataSet at(int i) {
			return i < list.size() ? list.get(i) : null;
		}
	}
}
