/*
 * Holds the 64-bit value parsed from the element's trimmed text.
 */
package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

/**
 * A plist &lt;integer&gt;.
 */
public class Integer implements PListObject {

	long value;

	public Integer(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
