/*
 * Routes the cookies of java.net connections through the WebView cookie store. put copies each
 * Set-Cookie value of a response into that store under the request URL. get reads back the cookie
 * string WebView keeps for a URL and returns it as a single Cookie header.
 */
package com.oblavan.furetutils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in the WebView cookie store, so that
 * HttpURLConnection and the WebViews share one session.
 */
public class WebkitCookieManagerProxy extends CookieManager {

	final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

	public WebkitCookieManagerProxy(CookieStore store, CookiePolicy policy) {
		super(null, policy);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		if (uri == null || responseHeaders == null) return;
		String url = uri.toString();
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			String key = header.getKey();
			// Header names are compared without regard to case. The null key, which holds the
			// status line, is skipped.
			if (key == null || !(key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) continue;
			for (String value : header.getValue()) {
				webkitCookieManager.setCookie(url, value);
			}
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		Map<String, List<String>> res = new HashMap<String, List<String>>();
		String cookie = webkitCookieManager.getCookie(uri.toString());
		// When WebView has no cookie for the URL, the map stays empty, so no Cookie header is
		// added.
		if (cookie != null) res.put("Cookie", Collections.singletonList(cookie));
		return res;
	}
}
