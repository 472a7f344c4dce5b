/*
 * setHandler must be called before parse. Any failure other than an IOException, including a
 * NumberFormatException thrown from the handler, reaches the caller as an IOException that wraps
 * it.
 */
package com.oblavan.furetutils.longevitysoft.xml.plist;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an XML property list from a stream into its handler's PList.
 */
public class PListXMLParser {

	PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public PListXMLHandler getHandler() {
		return handler;
	}

	public void parse(InputStream is) throws IOException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid plist: " + e, e);
		}
	}
}
