// Stand-in for Vuforia's DataSet: a set of image targets, loaded from its XML file.
package com.vuforia;

import java.io.File;

public class DataSet {
	/** Storage type 2 is an absolute path; other storage types are not readable here. */
	public boolean load(String path, int storageType) {
		// This only checks that the file exists; Vuforia also reads its targets and .dat file.
		return storageType == 2 && new File(path).isFile();
	}
}
