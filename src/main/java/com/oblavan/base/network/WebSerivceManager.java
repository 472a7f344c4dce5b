/*
 * Gathers the client calls to the game servers behind one shared instance. The static get and post
 * helpers and first contact use loopj AsyncHttpClient against BASE_URL. The user, rating,
 * play-tracking and login calls each build an AndroidHttpClient with three retries against
 * FURET2_WEBSERVICE_BASE_URL. Results come back through callbacks, mostly WebServiceHandler.result
 * with either a value or an error message. The nested checkers chain a search by circuit id into
 * an update and disable check that writes to and saves the circuit's controller.
 */
package com.oblavan.base.network;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.oblavan.base.AppManager;
import com.oblavan.base.LocalLoginManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.lifework.JDPLifeworkManager;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.openudid.SimpleUDIDManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebSerivceManager {
	/**
	 * Built at class load. The login state fields below live on this one instance.
	 */
	private static final WebSerivceManager INSTANCE = new WebSerivceManager();
	public static final String BASE_URL = CircuitDownloader.onServer("https://console.gamestudio.example/");
	public static final String FURET2_WEBSERVICE_BASE_URL = CircuitDownloader.onServer("https://factory.gamestudio.example/service/");
	
	/**
	 * Shared by the static get and post helpers. First contact builds its own client instead.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * True from the start of a login until one of its callbacks finishes. loginRenew reads it so
	 * it does not start a second login at the same time.
	 */
	protected boolean _loginPending = false;

	/**
	 * Time in milliseconds of the last login that answered OK. At 0, the first renew while logged
	 * in always falls outside the five-minute window.
	 */
	private long _lastLoginRenew = 0;
	
	// Constructeur privé
	private WebSerivceManager()
	{
	
	}
	
	// Instance unique pré-initialisée
	public static WebSerivceManager getInstance()
	{	
		return INSTANCE;
	}
	
	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}

	/**
	 * The url is taken relative to BASE_URL and joined by plain concatenation.
	 */
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		
		
		String finalUrl = getAbsoluteUrl(url);
		client.get(finalUrl, params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		
		
		String finalUrl = getAbsoluteUrl(url);
		
		client.post(finalUrl, params, responseHandler);
	}
	

	/**
	 * Returns the current element's text and moves to its end tag. An element with no text child
	 * gives an empty string and leaves the parser on the event that followed.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	
	/**
	 * Shared by endpoints that answer a bare OK. That body gives result 1, any other body gives a
	 * connection error, and a transport failure gives a server error.
	 */
	private AsyncCallback getOKKOAsyncCallback(final WebServiceHandler handler) {
		AsyncCallback asyncCallback = new AsyncCallback() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				handler.result(null, Settings.getString("jdp_ServerError"));
			}
			
			@Override
			public void onComplete(HttpResponse httpResponse) {
				if (httpResponse.getBodyAsString().equals("OK")) {
					handler.result(Integer.valueOf(1), null);
				}
				else {
					handler.result(null, Settings.getString("jdp_ConnexionError"));
				}
			}
		};
		
		return asyncCallback;	

	}

	public void getUserCreatedGames(int userId, final WebServiceHandler handler) {
		String urlString = FURET2_WEBSERVICE_BASE_URL + "user" + "/" + userId;

		// The empty relative path passed to get below adds nothing, so the request goes to this
		// user URL as built.
		AndroidHttpClient httpClient = new AndroidHttpClient(urlString);
		httpClient.setMaxRetries(3);

		AsyncCallback httpCall = new AsyncCallback() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				handler.result(null, Settings.getString("jdp_ServerError"));
			}
			
			@Override
			public void onComplete(HttpResponse httpResponse) {
		    	try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch (SAXException e) {
						// parser does not support these features
					}
					
					SearchXMLHandler searchXMLHandler = new SearchXMLHandler(); 
					xr.setContentHandler(searchXMLHandler);

					String xmlFile = httpResponse.getBodyAsString();
					xr.parse(new InputSource(new StringReader(xmlFile)));
				
					// The parsed list is handed over even when it is empty. Only exceptions turn
					// into a server error.
					handler.result(searchXMLHandler.circuits, null);

		    	}
		    	catch (Exception e) {
					e.printStackTrace();
					handler.result(null, Settings.getString("jdp_ServerError"));
		    	}
			}
		};
		
		
		
		httpClient.get("", null, httpCall);
	}

	
	protected void rateType(int type, float rate, int circuitId, final WebServiceHandler handler) {
		String urlString = FURET2_WEBSERVICE_BASE_URL + "rate" + "/" + circuitId;
		
		// type is 1 for quality and 2 for difficulty, per the wrappers below. The cast truncates
		// the rate, so 3.7 is sent as 3.
		urlString += "?type=" + type;
		urlString += "&device_id=" + SimpleUDIDManager.getInstance().getOpenUDID();
		urlString += "&value=" + (int)rate;
		urlString += "&dumy=0";
		
		AndroidHttpClient httpClient = new AndroidHttpClient(urlString);
		httpClient.setMaxRetries(3);

		AsyncCallback httpCall = new AsyncCallback() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				handler.result(null, Settings.getString("jdp_ServerError"));
			}
			
			@Override
			public void onComplete(HttpResponse httpResponse) {
	    		int r = -1;
	    		int rn = -1;
	    		boolean alreadyVoted = false;
		    	try {
		    		XmlPullParser parser = Xml.newPullParser();
		    		
		    		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    		parser.setInput(new ByteArrayInputStream(httpResponse.getBodyAsString().getBytes()), null);

		    		// Reads events until next() itself lands on an END_TAG. readText consumes the
		    		// end tag of each element it reads, so the loop moves on through the following
		    		// siblings.
		    		while(parser.next() != XmlPullParser.END_TAG) {
		    			if(parser.getEventType() != XmlPullParser.START_TAG) {
		    				continue;
		    			}
		    			String name = parser.getName();
		    			if(name.equals("error")) {
		    				handler.result(null, Settings.getString("jdp_ServerError"));
		    				return;
		    			}
		    			else if(name.equals("warning")) {
		    				String w = readText(parser);
		    				if (w.equals("ALREADY_VOTED")) {
		    					alreadyVoted = true;
		    				}
		    			}
		    			else if(name.equals("rating")) {
		    				// A non-numeric value throws and is reported as a server error by the
		    				// catch below.
		    				r = Integer.parseInt(readText(parser));
		    			}
		    			else if(name.equals("ratings_count")) {
		    				rn = Integer.parseInt(readText(parser));
		    			}
		    		}
				}
		    	catch (Exception e) {
		    		e.printStackTrace();
		    		handler.result(null, Settings.getString("jdp_ServerError"));
		    		return;
		    	}
				// Both numbers must be present. A reply with rating 4 but no ratings_count is
				// treated as a server error.
				if (r < 0 || rn < 0) {
					handler.result(null, Settings.getString("jdp_ServerError"));
				}
				else {
					// The map holds an Integer under rating, an Integer under ratingsCount and a
					// Boolean under alreadyVoted.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("rating", r);
					map.put("ratingsCount", rn);
					map.put("alreadyVoted", alreadyVoted);
					handler.result(map, null);
				}
			}
		};
		
		
		
		httpClient.get("", null, httpCall);
	}
	
	public void rateQuality(float rate, int circuitId, final WebServiceHandler handler) {
		rateType(1, rate, circuitId, handler);
	}

	public void rateDifficulty(float rate, int circuitId, final WebServiceHandler handler) {
		rateType(2, rate, circuitId, handler);
	}

	public void gamePlayed(int gamePlayId, final WebServiceHandler handler) {
		
		// gamePlayed and gameCompleted differ only in this path segment, and both expect a bare
		// OK.
		String urlString = FURET2_WEBSERVICE_BASE_URL + "gamePlayed" + "/" + gamePlayId;

		AndroidHttpClient httpClient = new AndroidHttpClient(urlString);
		httpClient.setMaxRetries(3);
		
		httpClient.get("", null, getOKKOAsyncCallback(handler));
		
	}	 
	
	public void gameCompleted(int gamePlayId, final WebServiceHandler handler) {
		
		String urlString = FURET2_WEBSERVICE_BASE_URL + "gameCompleted" + "/" + gamePlayId;

		AndroidHttpClient httpClient = new AndroidHttpClient(urlString);
		httpClient.setMaxRetries(3);
		
		httpClient.get("", null, getOKKOAsyncCallback(handler));
		
	}

	public void login(String login, String password, final WebServiceHandler handler) {
		// Set before the request so a loginRenew arriving meanwhile waits instead of logging in
		// again. Both callback paths below clear it.
		_loginPending = true;
		
		String urlString = FURET2_WEBSERVICE_BASE_URL + "login/";
		
		AndroidHttpClient httpClient = new AndroidHttpClient(urlString);
		httpClient.setMaxRetries(3);
		// The credentials are sent as POST form fields with bracketed names.
		ParameterMap params = httpClient.newParams()
			        .add("F2User[name]", login)
			        .add("F2AuthPwd[password]", password);
		
		AsyncCallback asyncCallback = new AsyncCallback() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				handler.result(null, Settings.getString("jdp_ServerError"));
				_loginPending = false;

			}
			
			@Override
			public void onComplete(HttpResponse httpResponse) {
				if (httpResponse.getBodyAsString().equals("OK")) {
					// The renew timestamp moves only on success, so after a failed login the next
					// renew tries again.
					_lastLoginRenew = new Date().getTime();

					handler.result(Integer.valueOf(1), null);
				}
				else {
					// Only an explicit KO clears the local login. Any other body just reports a
					// connection error.
					if (httpResponse.getBodyAsString().equals("KO")) {
						// Log out
						LocalLoginManager.getInstance().loggedOut();
					}
						
					handler.result(null, Settings.getString("jdp_ConnexionError"));
				}
				
				_loginPending = false;
			}
		};
		
		
		
		httpClient.post("", params, asyncCallback);
		
	}
	
	
	public void loginRenew(final WebServiceHandler handler) {
		if (LocalLoginManager.getInstance().isLoggedIn()) {
			// The window is 1000*60*5 = 300000 ms. Within it, the session counts as fresh and the
			// handler gets 2 at once.
			if (new Date().getTime() - _lastLoginRenew > 1000 * 60 * 5) {
				if (_loginPending) {
					// While a login is in flight, a new thread checks every five seconds until it
					// ends. Then it reports on the UI thread whether the user is still logged in,
					// without looking at that login's own result.
					Runnable r = new Runnable() {
					    public void run() {
					    	while(_loginPending) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
					    	}
							// Prefers the portal activity and falls back to the engine activity
							// when it is null.
							Activity a = Settings.getInstance().portalActivity;
							if (a == null) {
								a = PlayingManager.getInstance().engineActivity;
							}
							a.runOnUiThread(new Runnable() {
						         @Override
						         public void run()
						         {
						     		if (LocalLoginManager.getInstance().isLoggedIn()) {
						     			handler.result(Integer.valueOf(2), null);
						     		}
						     		else {
						     			handler.result(null, "Not logged in");

						     		}
						         }
							});
		

					    }
					};
				
					new Thread(r).start();

				}
				else {
					// Logs in again with the stored id and password. The wrapper forwards the
					// login result as is, so success gives 1 rather than 2.
					login(LocalLoginManager.getInstance().getId(), LocalLoginManager.getInstance().getPwd(), new WebServiceHandler() {
						@Override
						public void result(Object result, String errorMsg) {
							handler.result(result, errorMsg);
						}
						
					});
					
				}
				
			}
			else {
				handler.result(Integer.valueOf(2), null);
			}
		}
		else {
			handler.result(null, "Not logged in");
		}
	}
	
	
	
	/**
	 * Both circuit helpers create a fresh checker per call, so separate checks share no state.
	 */
	public void circuitCheckUpdate(Circuit c, CircuitUpdateCheckResult listener) {
		CircuitUpdateCheck circuitUpdateCheck = new CircuitUpdateCheck(c, listener);
		circuitUpdateCheck.checkUpdate();
	}
	
	public void circuitGetShortInfo(int circuitID, CircuitShortInfoResult listener) {
		CircuitShortInfoCheck circuitShortInfoCheck = new CircuitShortInfoCheck(circuitID, listener);
		circuitShortInfoCheck.check();
	}

	/*
	 * First Contact
	 */
	
	private static class FirstContactCheck {
		public FirstContactCheck(FirstContactResult listener) {
			this.listener = listener;
		}
		FirstContactResult listener;
		
		public void check() {
			
			// Uses a fresh client per call instead of the shared static one.
			AsyncHttpClient client = new AsyncHttpClient();
			
			RequestParams params = new RequestParams();
			// The device and app are described in form fields: id, app, version, OS code, OS
			// release, model, screen metrics, RAM, language and member id.
			params.put("udid", SimpleUDIDManager.getInstance().getOpenUDID());
			params.put("app", AppManager.getInstance().search_application);

			
			// App vers
			PackageInfo pInfo;
			pInfo = Settings.getInstance().getPackageInfo();
			String appVers = pInfo != null ? pInfo.versionName : "";
			params.put("app_vers", appVers);
			
			// OS
			params.put("os", "1");

			// OS vers
			params.put("os_vers", Build.VERSION.RELEASE);
			
			// Model
			params.put("model", Build.MODEL);
			
			// Display info
			params.put("disp_dpi", "" + MeasureUtils.densityDpi());
			params.put("disp_w", "" + MeasureUtils.getDeviceWidth());
			params.put("disp_h", "" + MeasureUtils.getDeviceHeight());
			
			// RAM
			params.put("ram", String.format("%.02f", MeasureUtils.getTotalRamGB()));
			
			// Language
			params.put("lang", AppManager.getInstance().getLanguageCode());
			
			params.put("lw_m_id", "" + JDPLifeworkManager.getInstance().memberId());
			
			String urlString = BASE_URL + "index.php?r=webservices/firstcontact";
			client.post(urlString, params, new AsyncHttpResponseHandler() {
			

				@Override
				public void onSuccess(String response) {
					try {
						// JSON
						JSONObject obj;
						// A reply that is not a JSON object fails the cast and lands in the catch,
						// which reports the exception's message.
						obj = (JSONObject)new JSONTokener(response).nextValue();
						
						boolean ok = false;
						String errorString = "";
						
						// Success needs res to equal OK. Otherwise the server's reason goes to the
						// listener, or a fixed message when no reason is given.
						if (obj.has("res")) {
							String res = obj.getString("res");
							if (res.equals("OK")) {
								ok = true;
							}
						}
						if (ok) {
							FirstContactCheck.this.listener.firstContactResult(obj, null);
							
						} else {
							if (obj.has("reason")) {
								errorString = obj.getString("reason");
							}
							else {
								errorString = "Unexpected firstcontact webservice answer";								
							}
							
							FirstContactCheck.this.listener.firstContactResult(null, errorString);
						}
					}
					catch (Exception e) {
						Log.e("FirstContactCheck","onFailure " + e);
						FirstContactCheck.this.listener.firstContactResult(null, e.getLocalizedMessage());
					}
				}

				// Called when request fails
				@Override
				public void onFailure(Throwable e, String response) {
					Log.e("FirstContactCheck","onFailure " + e + " " + response);
					FirstContactCheck.this.listener.firstContactResult(null, e.getLocalizedMessage());
				}
				
				@Override
				public void onFinish() {				
				}
			});
		}
	}

	/**
	 * Called with the parsed reply when res is OK, or with an error text otherwise, never both at
	 * once.
	 */
	public interface FirstContactResult {
		// json = { res : "OK", ... }
		public void firstContactResult(JSONObject json, String error);

	}

	public void firstContact(FirstContactResult listener) {
		FirstContactCheck firstContact = new FirstContactCheck(listener);
		firstContact.check();
	}

	/*
	 * Get circuit short info (check if disabled on the server)
	 */
	
	public interface CircuitShortInfoResult {
		public void circuitShortInfoResult(CircuitShort circuitShort);
	}
	
	private static class CircuitShortInfoCheck implements CircuitSearchable {
		public CircuitShortInfoCheck(int circuitID, CircuitShortInfoResult listener) {
			this.circuitId = circuitID;
			this.listener = listener;
		}
		int circuitId;
	    protected SearchDownloader searchDownloader;
		CircuitShortInfoResult listener;
		
		public void check() {
		    // The field keeps the downloader referenced until the result arrives, and it is
		    // cleared afterwards.
		    searchDownloader = new SearchDownloader();
			searchDownloader.searchOnThread("@ID" + circuitId, 1, this);
		}
		

		@Override
		public void setSearchResult(ArrayList<CircuitShort> circuits) {
			CircuitShort circuitShort = null;
			// The first hit must carry the id that was asked for. Asking for 42 and getting
			// circuit 17 yields null, as does an empty or failed search.
			if (circuits != null && circuits.size() > 0) {
				circuitShort = circuits.get(0);
				if (circuitShort.ID != circuitId) {
					circuitShort = null;
				}
			}

			if (listener != null) {
				listener.circuitShortInfoResult(circuitShort);
			}

			searchDownloader = null;

		}
	}
	
	
	/*
	 * Update check
	 */
	
	public interface CircuitUpdateCheckResult {
		public void circuitUpdateCheckResult(Circuit circuit);

	}

	/**
	 * Finds out whether a circuit has an update or was disabled, records this in its controller,
	 * and then reports the same circuit object.
	 */
	private static class CircuitUpdateCheck implements CircuitShortInfoResult {
		
		Circuit circuit;
		CircuitUpdateCheckResult listener;
		
		public CircuitUpdateCheck(Circuit circuit, CircuitUpdateCheckResult listener) {
			this.circuit = circuit;
			this.listener = listener;
		}

		public void checkUpdate() {
			// An update already flagged is reported without a request, unless blocking disabled
			// circuits is on, in which case the server is still asked.
			if (circuit.controller.updateAvailable > 0 && !AppManager.BLOCK_PLAY_WHEN_CIRCUIT_DISABLED) {
				if (listener != null) {
					listener.circuitUpdateCheckResult(circuit);
				}
			} else {
				WebSerivceManager.getInstance().circuitGetShortInfo(circuit.ID, this);
			}
		}

		

		@Override
		public void circuitShortInfoResult(CircuitShort circuitShort) {
			if (circuitShort != null) {
				// An xmlPublished of -1 marks a disabled circuit. Play is blocked and saved only
				// when blocking is switched on.
				if (circuitShort.xmlPublished == -1) {
					// Disabled by the server 
					if (AppManager.BLOCK_PLAY_WHEN_CIRCUIT_DISABLED) {
						circuit.controller.playBlockedByServer = true;
						circuit.controller.save();
					}
				} else {
					circuit.controller.playBlockedByServer = false;
					// A higher server version flags an update, for example server 5 over local 4.
					// The flag is never cleared here.
					if(circuitShort.versionNb > circuit.versionNb) {
						circuit.controller.updateAvailable = 1;
					}
					circuit.controller.save();
					

				}
			}
			// The listener hears back even when the lookup failed, with the circuit left
			// unchanged.
			if (listener != null) {
				listener.circuitUpdateCheckResult(circuit);
			}
			
		}

	}	



}
