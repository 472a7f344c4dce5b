package com.oblavan.furetutils;

import java.io.File;

/**
 * Finds the files of one game, given its base directory (files are kept in its "files" folder).
 */
public class CircuitFileManager {
	File baseDirectory;

	public CircuitFileManager(File baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public File getFile(String name) {
		// name may include sub-folders: "img/a.png" gives base/files/img/a.png.
		return new File(baseDirectory, "files/" + name);
	}
}
