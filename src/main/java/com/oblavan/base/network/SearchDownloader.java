/*
 * Queries the circuit search service and turns its XML reply into a list of short circuit records.
 * The blocking search builds a GET URL from the query text, the last known location, an optional
 * count, the app, the language and the device id. It reads the whole body into memory and then
 * parses it with SearchXMLHandler. searchOnThread runs that call on a new thread and posts the
 * list to a Handler, tagged with a request number that must still equal latestRequestId when it
 * arrives.
 */
package com.oblavan.base.network;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.oblavan.base.AppManager;
import com.oblavan.base.JDPLocationManager;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.furetutils.openudid.SimpleUDIDManager;
import com.oblavan.utils.Debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.acra.ErrorReporter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SearchDownloader {
	
	/**
	 * Resolved once at class load through CircuitDownloader.onServer. Each query appends its
	 * parameters with '&' because the base already carries a query string.
	 */
	public static String serverBaseUrlStringSearch = CircuitDownloader.onServer("https://console.gamestudio.example/index.php?r=search/query");
	

	/**
	 * Holds the reader of the request in progress so the next search call can close it before
	 * starting.
	 */
	BufferedReader reader;
	
	/**
	 * Shared by all requests of this instance. Each background thread raises it and stamps its
	 * message with the new value.
	 */
	protected int latestRequestId = 0;

	public SearchDownloader() {
		

	}
	
	public ArrayList<CircuitShort> search(String text) throws InterruptedIOException {
		
		return search(text, -1);
		
	}
	
	/**
	 * Returns null on any failure except an InterruptedIOException, which is rethrown. A number of
	 * zero or below means no count parameter is sent.
	 */
	public ArrayList<CircuitShort> search(String text, int number) throws InterruptedIOException {
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		}
		catch (Exception e) {
		}
		
		try {
			Location lastLoc = JDPLocationManager.getInstance().getCurrentBestLocation();
			
			String urlStr = "";
			// Without a known location, the lat and lon parameters are still sent, but empty.
			if (lastLoc != null) {
				urlStr = serverBaseUrlStringSearch + "&q=" + URLEncoder.encode(text, "UTF-8") + "&lat=" + lastLoc.getLatitude() + "&lon=" + lastLoc.getLongitude() + "&version=1&device=Android";
			}
			else {
				urlStr = serverBaseUrlStringSearch + "&q=" + URLEncoder.encode(text, "UTF-8") + "&lat=&lon=&version=1&device=Android"; 
				
			}
			if (number > 0) {
				urlStr += "&count=" + number;
			}
			
			urlStr += "&app=" + AppManager.getInstance().search_application;
			urlStr += "&lang=" + Locale.getDefault().getLanguage();
			
			// The device id is URL-encoded like the query text because it goes straight into the
			// query string.
			urlStr += "&device_id=" + URLEncoder.encode(SimpleUDIDManager.getInstance().getOpenUDID(), "UTF-8");
			
			URL url = new URL(urlStr);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Caching is turned off both on the connection and through request headers, so each
			// search reaches the server.
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setRequestProperty("Pragma","no-cache");
			connection.setRequestProperty("Cache-Control","no-cache");
			connection.setRequestProperty("Expires","0");
						
			BufferedReader localReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			reader = localReader;
			StringBuffer buf = new StringBuffer(10000);
			char[] cbuf = new char[1024];
			int charsRead;
			// Reads in 1024-char chunks. The 10000 capacity is only an initial size and grows as
			// needed.
			while ((charsRead = localReader.read(cbuf)) != -1) { 
				buf.append(String.valueOf(cbuf, 0, charsRead));
				cbuf = new char[1024];
			}
			localReader.close(); 
			// Clears the field only if no newer search has replaced the reader in the meantime.
			if (reader == localReader) {
				reader = null;
			}
			
			connection.disconnect();
			
			String xmlFile = buf.toString();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// Turns off external entity loading where the parser allows it. A parser that
				// rejects these features still goes on to parse.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e) {
				// parser does not support these features
			}
			
			SearchXMLHandler searchXMLHandler = new SearchXMLHandler(); 
			xr.setContentHandler(searchXMLHandler);
			xr.parse(new InputSource(new StringReader(xmlFile)));

			return searchXMLHandler.circuits;
			
		}
		catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
			Debug.error("JDP_DOWNLOAD", "" + e);		

			// Matches the exact class, so subclasses such as SocketTimeoutException are swallowed
			// and the method returns null.
			if (e.getClass().equals(InterruptedIOException.class))
				throw((InterruptedIOException)e);

		}
		
		return null;
	}

	
	public void searchOnThread(final String text, final Object listener) {
		searchOnThread(text, -1, listener);
	}
	
	public void searchOnThread(final String text, final int number, final Object listener) {
		
		// Created on the calling thread, so that thread must have a Looper, and messages are
		// handled there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the result of the latest request is delivered
				if (msg.what == latestRequestId) {
					// Listeners that are not CircuitSearchable get nothing. The list may be null
					// after a failed search.
					if (listener instanceof CircuitSearchable) {
						((CircuitSearchable)listener).setSearchResult((ArrayList<CircuitShort>)msg.obj);
					}
				}
			}
		};
	

		Thread t = new Thread() {
			public void run() {
				try {
					// Example: two calls in a row get ids 1 and 2. When message 1 arrives,
					// latestRequestId is already 2, so only message 2 is delivered.
					latestRequestId++;
					int requestId = latestRequestId;
					ArrayList<CircuitShort> arr = search(text, number);
					
					// Sent only when search returns normally. If it throws InterruptedIOException,
					// no message is posted and the listener never hears back.
					Message message = handler.obtainMessage(requestId, arr);
					handler.sendMessage(message);
				}
				catch (InterruptedIOException e) {
					
				}
			}
		};
		t.start();


	}

	

	 
}
