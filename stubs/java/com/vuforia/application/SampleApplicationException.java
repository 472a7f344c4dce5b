// Stand-in for the Vuforia sample framework's exception: an error code and its message.
package com.vuforia.application;

public class SampleApplicationException extends Exception {
	public static final int CAMERA_INITIALIZATION_FAILURE = 6;

	private final String string;

	public SampleApplicationException(int code, String string) {
		super(code + ": " + string);
		this.string = string;
	}

	public String getString() {
		return string;
	}
}
