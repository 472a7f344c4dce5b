package com.oblavan.base.network;

/**
 * Result of a WebSerivceManager call: either a result object, or null and an error message.
 */
public interface WebServiceHandler {
	/**
	 * Test result for null before using it.
	 */
	void result(Object result, String errorMsg);
}
