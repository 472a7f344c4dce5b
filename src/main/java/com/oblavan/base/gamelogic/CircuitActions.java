/*
 * Picks and runs the main button action for a listed circuit: play it when it is owned and
 * downloaded, buy it when in-app purchases are on and it is paid and not owned, and download it
 * otherwise. The label, the icon and defaultAction all apply this same three-way test, so the
 * text, the image and the click agree. A successful purchase leads straight into a download, which
 * CircuitDownloader runs asynchronously with this object as its callback. resultCircuit then swaps
 * in the downloaded circuit, broadcasts a library change and usually starts play.
 */
package com.oblavan.base.gamelogic;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.PopupManager;
import com.oblavan.base.PurchaseManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.utils.JDPEventLogger;

public class CircuitActions implements CircuitDownloader.ResultCircuit {

	public CircuitShort circuit;
	/**
	 * Passed unchanged to every CircuitDownloader this object creates.
	 */
	int fromPlayerId = -1;
	
	/**
	 * Set when a download starts and cleared in resultCircuit, whether the download worked or not.
	 */
	protected boolean downloading = false;
	
	public CircuitActions (CircuitShort _circuit, int _fromPlayerId) {
		circuit = _circuit;
		fromPlayerId = _fromPlayerId;
	}

	public String getActionText () {
		if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuit.ID)) { 
			return Settings.getString("jdp_Play");
		} else {
			if (ParamsManager.getInstance().IN_APP_PURCHASES() && !circuit.isFree() && !Settings.getInstance().isCircuitOwned(circuit.ID)) {
				return circuit.price;
			} else {
				String title = Settings.getString("jdp_Download");
				if( circuit.downloadSize > 0 ) {
					// Integer division rounds down: 3,500,000 bytes gives 3 and shows "(3MB)",
					// while 500,000 gives 0 and is raised to 1; a size of 0 or less adds no
					// suffix.
					int size = circuit.downloadSize/(1024*1024);
					if( size<1 )
						size = 1;// show at least 1MB
					title += " ("+size+"MB)";
				}
				return title;
			}
		}
	}

	public Drawable getActionDrawable(boolean _cell) {
		if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuit.ID)) { 
			// _cell selects the list-cell image rather than the circuit-page image.
			if (_cell) return Settings.getDrawable("jdp_cellplaybutton");
			return Settings.getDrawable("jdp_circuitplaybutton");
		} else {
			if (ParamsManager.getInstance().IN_APP_PURCHASES() && !circuit.isFree() && !Settings.getInstance().isCircuitOwned(circuit.ID)) {
				if (_cell) return Settings.getDrawable("jdp_cellbuybutton");
				return Settings.getDrawable("jdp_circuitbuybutton");
			} else {
				if (_cell) return Settings.getDrawable("jdp_celldownloadbutton");
				return Settings.getDrawable("jdp_circuitdownloadbutton");
			}
		}
	}

	public void actionBuy() {
		PurchaseManager.getInstance().purchase(Settings.getInstance().topActivity(), circuit.inAppPurchase, new PurchaseManager.PurchaseManagerListener() {
			@Override
			public void purchaseOver(boolean result, final String message) {
				// Success goes straight to a download, while the failure popup is posted to the UI
				// thread through the top activity.
				if (result) {
					actionDownload();
				} else {
					Settings.getInstance().topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String infoMessage = String.format(Settings.getString("jdp_BuyProblem"), message);
							PopupManager.getInstance().info(Settings.getInstance().topActivity(), null, infoMessage, null);
						}
					});
				}
			}
		});
	}

	public void actionPlay() {
		JDPEventLogger.getInstance().addEvent("Launch game : "+circuit.ID);		
		PlayingManager.getInstance().launchGame(circuit.ID, null, false);
	}

	public void actionRestart() {
		JDPEventLogger.getInstance().addEvent("Restart download : "+circuit.ID);
		CircuitDownloader circuitDownloader = new CircuitDownloader(Settings.getInstance().applicationContext, circuit.ID, null, circuit.test, fromPlayerId);
		// Same download as actionDownload but with mode 2, and it leaves downloading unset.
		circuitDownloader.asyncCircuitDownload(Settings.getInstance().topActivity(), 2, this);
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void actionDownload() {
		downloading = true;
		JDPEventLogger.getInstance().addEvent("Download game : "+circuit.ID);
		CircuitDownloader circuitDownloader = new CircuitDownloader(Settings.getInstance().applicationContext, circuit.ID, null, circuit.test, fromPlayerId);
		circuitDownloader.asyncCircuitDownload(Settings.getInstance().topActivity(), 1, this);
	}

	@Override
	public void resultCircuit(final Circuit result) {
		downloading = false;
		if (result != null) {
			// The downloaded Circuit replaces the short listing entry, so later ownership checks
			// and launches use it.
			circuit = result;
			Intent i = new Intent();
			i.setAction("com.oblavan.base.LIBRARY_CHANGED");
			Settings.getInstance().topActivity().sendBroadcast(i);

			// When the portal is on top and was opened from a URI that checkIntentUriData accepts,
			// that check starts the launch; in every other case play starts here.
			if ((Settings.getInstance().portalActivity != null) && (Settings.getInstance().topActivity() == Settings.getInstance().portalActivity)) {
				if (Settings.getInstance().portalActivity.isLaunchedWithIntentUri() && Settings.getInstance().portalActivity.checkIntentUriData()) {
					// checkIntentUriData() will handle launch
				} else {
					actionPlay();
				}
			} else {
				actionPlay();
			}
		} else if ((Settings.getInstance().portalActivity != null) && (!Settings.getInstance().portalActivity.isShowable())) {
			Settings.getInstance().portalActivity.finish();
		}
	}

	public void defaultAction() {
		if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuit.ID)) { 
			actionPlay();
		} else {
			if (!circuit.isFree() && !Settings.getInstance().isCircuitOwned(circuit.ID) && ParamsManager.getInstance().IN_APP_PURCHASES()) {
				actionBuy();
			} else {
				actionDownload();
			}
		}
	}

	/**
	 * A new listener is built on each call; each click re-runs the ownership test at click time.
	 */
	public View.OnClickListener getActionClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultAction();				
			}
		};
	}

}
