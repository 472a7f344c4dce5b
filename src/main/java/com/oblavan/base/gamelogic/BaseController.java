package com.oblavan.base.gamelogic;

import com.oblavan.base.data.Circuit;

/**
 * What the riddle, answer and object controllers share: the options parser of their item,
 * which each builds from its own options string.
 */
public abstract class BaseController {

	protected DataOptionsManager optionsManager = null;

	/**
	 * Every call goes through this method, so each subclass decides how and when its parser is
	 * built.
	 */
	protected abstract DataOptionsManager getDataOptionsManager();

	public String getFirstOptionsVariable(String name) {
		return getDataOptionsManager().getFirstOptionsVariable(name);
	}

	public boolean cantShowPageMap(Circuit circuit) {
		return getDataOptionsManager().cantShowPageMap(circuit);
	}
}
