/*
 * Holds the double parsed from the element's trimmed text.
 */
package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

/**
 * A plist &lt;real&gt;.
 */
public class Real implements PListObject {

	double value;

	public Real(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
