// Stand-in for PanoramaGL's view listener: the view's callbacks (loaders and transitions never happen here).
package com.panoramagl;

import com.panoramagl.hotspots.PLIHotspot;
import com.panoramagl.ios.structs.CGPoint;
import com.panoramagl.loaders.PLILoader;
import com.panoramagl.structs.PLPosition;
import com.panoramagl.transitions.PLITransition;

public interface PLViewListener {
	void onDidBeginLoader(PLIView view, PLILoader loader);

	void onDidCompleteLoader(PLIView view, PLILoader loader);

	void onDidErrorLoader(PLIView view, PLILoader loader, String url);

	void onDidBeginTransition(PLIView view, PLITransition transition);

	void onDidStopTransition(PLIView view, PLITransition transition, int samples);

	void onDidEndTransition(PLIView view, PLITransition transition);

	void onDidClickHotspot(PLIView view, PLIHotspot hotspot, CGPoint screenPoint, PLPosition hotspotPosition);

	/** latitude -90..90 (up positive), longitude -180..180, in degrees. */
	void onDidTapScreenPoint(PLIView view, CGPoint screenPoint, PLPosition spacePoint, float latitude, float longitude);
}
