package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

/**
 * A plist &lt;string&gt; (also used for &lt;date&gt; and &lt;data&gt;, kept as their text).
 */
public class String implements PListObject {

	java.lang.String value;

	public String(java.lang.String value) {
		this.value = value;
	}

	/**
	 * The element's text as written, untrimmed, and empty for <string/>.
	 */
	public java.lang.String getValue() {
		return value;
	}
}
