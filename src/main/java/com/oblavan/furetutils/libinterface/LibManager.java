/*
 * A single process-wide holder. getLibInterface returns null until init is called, and a later
 * init replaces the stored interface.
 */
package com.oblavan.furetutils.libinterface;

/**
 * Holds the application's LibInterface, given once at start-up.
 */
public class LibManager {

	static final LibManager INSTANCE = new LibManager();

	LibInterface libInterface;

	public static LibManager getInstance() {
		return INSTANCE;
	}

	public void init(LibInterface libInterface) {
		this.libInterface = libInterface;
	}

	public LibInterface getLibInterface() {
		return libInterface;
	}
}
