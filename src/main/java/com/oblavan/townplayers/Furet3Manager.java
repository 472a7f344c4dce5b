/*
 * init starts one TickTack with a 30000 ms period, and each tick sends and then receives. Both
 * network calls run on new threads. Their results are applied on the main looper through ui, so
 * the circuit controller's lists are changed there. Nothing happens unless the played circuit is
 * an F3 one with a player id above 0. The sending flag keeps a second send from starting while one
 * is in flight.
 */
package com.oblavan.townplayers;

import android.os.Handler;
import android.os.Looper;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.furetutils.TickTack;
import com.oblavan.utils.Debug;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Furet3 sessions: the remote objects a player gives to other players are posted to the server,
 * and, every 30 s once an F3 game has started, the objects other players gave are fetched
 * (<objects><object ...>...</object></objects>) and added to the bag.
 */
public class Furet3Manager implements TickTack.TickTackListener {
	private static final Furet3Manager INSTANCE = new Furet3Manager();

	final Handler ui = new Handler(Looper.getMainLooper());
	TickTack tickTack;
	/**
	 * Set when a send thread starts and cleared in that thread's main-thread callback.
	 */
	boolean sending = false;

	private Furet3Manager() {}

	public static Furet3Manager getInstance() {
		return INSTANCE;
	}

	public void init() {
		// Calling init again does nothing, so there is never more than one timer.
		if (tickTack == null) {
			tickTack = new TickTack(this, 30000);
			tickTack.start(0);
		}
	}

	@Override
	public void tick() {
		sendObjectsNowIfPossible();
		receiveObjects();
	}

	/**
	 * The played circuit when it is an F3 session with a known player, else null.
	 */
	Circuit playedF3Circuit() {
		Circuit c = PlayingManager.getInstance().playedCircuit;
		return (c != null && c.controller.isFuret3() && c.controller.f3PlayerId > 0) ? c : null;
	}

	public void sendObjectsNowIfPossible() {
		final Circuit c = playedF3Circuit();
		// Skipping while a send is running keeps the same objects from being posted twice.
		if (c == null || sending || c.controller.f3RemoteObjectsToSend.isEmpty()) return;
		sending = true;
		// The worker walks a snapshot, so the controller's list can change on the main thread
		// meanwhile.
		final ArrayList<BagObject> objects = new ArrayList<BagObject>(c.controller.f3RemoteObjectsToSend);
		new Thread() {
			@Override
			public void run() {
				final ArrayList<BagObject> sent = new ArrayList<BagObject>();
				for (BagObject o : objects) {
					try {
						String reply = CircuitDownloader.serverPost("f3/sendobject", "session_id", "" + c.f3SessionId, "circuit_id", "" + c.ID,
								"player_id", "" + c.controller.f3PlayerId, "object_id", "" + o.ID, "dest_role_id", "" + o.remoteDestF3RoleId);
						// Only a reply of exactly OK, ignoring surrounding whitespace, counts as
						// sent. Other objects stay queued for a later tick.
						if (reply.trim().equals("OK")) sent.add(o);
					} catch (Exception e) {
						Debug.log("JDP_F3", "object " + o.ID + " not sent: " + e);
						// The first network error stops this round; objects already accepted are
						// still reported below.
						break;
					}
				}
				ui.post(new Runnable() {
					@Override
					public void run() {
						for (BagObject o : sent) c.controller.f3SentObject(o);
						// Saves only when at least one object went through.
						if (sent.size() > 0) c.controller.save();
						sending = false;
					}
				});
			}
		}.start();
	}

	void receiveObjects() {
		final Circuit c = playedF3Circuit();
		if (c == null) return;
		new Thread() {
			@Override
			public void run() {
				try {
					// Only the download runs on the worker; parsing and bag changes happen on the
					// main thread.
					final String xml = CircuitDownloader.serverPost("f3/objects", "session_id", "" + c.f3SessionId, "circuit_id", "" + c.ID,
							"player_id", "" + c.controller.f3PlayerId);
					ui.post(new Runnable() {
						@Override
						public void run() {
							try {
								received(c, xml);
							} catch (Exception e) {
								Debug.log("JDP_F3", "no objects received: " + e);
							}
						}
					});
				} catch (Exception e) {
					Debug.log("JDP_F3", "objects not fetched: " + e);
				}
			}
		}.start();
	}

	void received(final Circuit c, String xml) throws Exception {
		final ArrayList<BagObject> objects = new ArrayList<BagObject>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Needed so localName is filled in for the checks here and in BagObject.endElement.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
			BagObject current;
			StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				text.setLength(0);
				// Objects whose id was already received are skipped. A missing or non-numeric id
				// throws, the whole parse fails, and the failure is logged above.
				if (localName.equals("object") && !c.controller.f3RemoteObjectIdsReceived.contains(Integer.parseInt(attributes.getValue("id")))) {
					current = new BagObject(c);
					current.parseAttributes(attributes);
					current.createInternalID();
					objects.add(current);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				// When BagObject.endElement returns -1, later elements are no longer passed to
				// that object.
				if (current != null && current.endElement(uri, localName, qName, text.toString().trim()) == -1) current = null;
			}
		});
		// Hands over only the new objects, and skips the call when there are none.
		if (objects.size() > 0) c.controller.f3ReceivedObjects(objects);
	}
}
