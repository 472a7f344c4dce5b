/*
 * Carries no state and always returns true.
 */
package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

/**
 * A plist &lt;true/&gt;.
 */
public class True implements PListObject {

	public boolean getValue() {
		return true;
	}
}
