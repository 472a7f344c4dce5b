package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

/**
 * A parsed property list: its top-level value.
 */
public class PList {

	PListObject rootElement;

	/**
	 * Null until a document holding a value has been parsed.
	 */
	public PListObject getRootElement() {
		return rootElement;
	}

	public void setRootElement(PListObject rootElement) {
		this.rootElement = rootElement;
	}
}
