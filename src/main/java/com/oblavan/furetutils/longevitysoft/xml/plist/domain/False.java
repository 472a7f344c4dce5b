/*
 * Carries no state and always returns false.
 */
package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

/**
 * A plist &lt;false/&gt;.
 */
public class False implements PListObject {

	public boolean getValue() {
		return false;
	}
}
