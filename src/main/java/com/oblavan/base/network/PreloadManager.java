/*
 * Warms the image disk cache for portal entries. The single shared instance asks a search
 * downloader for an empty-text query on a background thread, and the downloader passes the circuit
 * list back through setSearchResult. For each circuit it takes the banner path, or else the icon
 * path, and prefixes the circuit server base URL. It starts a Shutterbug download only when that
 * URL is not already disk-cached. The per-request callbacks are empty, so no caller learns when
 * preloading ends.
 */
package com.oblavan.base.network;

import android.graphics.Bitmap;

import com.applidium.shutterbug.downloader.ShutterbugDownloader;
import com.applidium.shutterbug.utils.DownloadRequest;
import com.applidium.shutterbug.utils.ShutterbugManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;

import java.io.InputStream;
import java.util.ArrayList;

public class PreloadManager implements  CircuitSearchable {
	/**
	 * Built eagerly at class load, so getInstance needs no locking and every caller shares the
	 * same downloader field.
	 */
	private static final PreloadManager INSTANCE = new PreloadManager();
	
 	/**
 	 * Created on the first preload and then reused, so repeated preloads share one latest-request
 	 * counter and only the newest result reaches setSearchResult.
 	 */
 	SearchDownloader searchDownloader;
 

	// Constructeur privé
	private PreloadManager()
	{}
	
	// Instance unique pré-initialisée
	public static PreloadManager getInstance()
	{	
		return INSTANCE;
	}
	
	public void preloadPortalImages() {
	    if (searchDownloader == null) {
	        searchDownloader = new SearchDownloader();
	    }

	    // Uses empty text and the default count of -1, so no count parameter is sent.
	    searchDownloader.searchOnThread("", this);
	}
	
	public void setSearchResult(ArrayList<CircuitShort> circuits) {
	    String imageUrl;
	    
	    // A failed search delivers null, and then nothing is preloaded.
	    if (circuits == null) return;
	    
        for (CircuitShort circuit : circuits) {
            // The banner wins over the icon. A circuit with both empty gives an empty URL and is
            // skipped below.
            if (circuit.portalCellBanner.length() > 0) {
                imageUrl = CircuitDownloader.serverBaseUrlString + circuit.portalCellBanner;

            } else if (circuit.icon.length() > 0) {
                imageUrl = CircuitDownloader.serverBaseUrlString + circuit.icon;

            } else {
                imageUrl = "";
            }
            
            if (imageUrl.length() > 0) {
                // Images already cached are skipped, so a repeat preload fetches only what is
                // missing.
                if (!ShutterbugManager.getSharedImageManager(Settings.getInstance().applicationContext).isImageDiskCached(imageUrl)) {
                    // The request carries the URL through the downloader. Its listener is empty,
                    // and -1 is passed for both trailing int arguments.
                    DownloadRequest imageRequest = new DownloadRequest(imageUrl, new ShutterbugManager.ShutterbugManagerListener() {
                        @Override
                        public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String imageUrl) {
                        }

                        @Override
                        public void onImageFailure(ShutterbugManager imageManager, String imageUrl) {
                        }
                    }, -1, -1);

                    ShutterbugDownloader.ShutterbugDownloaderListener downloaderListener = new ShutterbugDownloader.ShutterbugDownloaderListener() {

                        @Override
                        public void onImageDownloadSuccess(ShutterbugDownloader downloader, final InputStream inputStream, final DownloadRequest imageRequest) {
                            // Hands the stream and request to the shared image manager, which
                            // handles it like one of its own downloads.
                            ShutterbugManager.getSharedImageManager(Settings.getInstance().applicationContext).handleInputStream(downloader, inputStream, imageRequest);
                        }

                        @Override
                        public void onImageDownloadFailure(ShutterbugDownloader downloader, DownloadRequest imageRequest) {
                        }
                    };

                    ShutterbugDownloader downloader = new ShutterbugDownloader(imageUrl, downloaderListener, imageRequest);
                    // Each uncached URL gets its own downloader, with no limit on how many run at
                    // once.
                    downloader.start();
                    
                }
            }
        }

	}


}
