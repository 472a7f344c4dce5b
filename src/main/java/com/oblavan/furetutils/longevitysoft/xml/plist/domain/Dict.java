package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

import java.util.LinkedHashMap;

/**
 * A plist &lt;dict&gt;: values by key, in document order.
 */
public class Dict implements PListObject {

	final LinkedHashMap<java.lang.String, PListObject> configMap = new LinkedHashMap<java.lang.String, PListObject>();

	public void putConfig(java.lang.String key, PListObject value) {
		// A repeated key replaces the value but keeps its first place in the order.
		configMap.put(key, value);
	}

	/** The &lt;string&gt; under key, or null when the key is absent. */
	public String getConfiguration(java.lang.String key) {
		// The cast throws when the value under key is not a <string>.
		return (String) configMap.get(key);
	}

	/** The &lt;array&gt; under key, or null when the key is absent. */
	public Array getConfigurationArray(java.lang.String key) {
		// The cast throws when the value under key is not an <array>.
		return (Array) configMap.get(key);
	}
}
