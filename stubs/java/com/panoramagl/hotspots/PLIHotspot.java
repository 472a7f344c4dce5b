// Stand-in for PanoramaGL's hotspot interface.
package com.panoramagl.hotspots;

public interface PLIHotspot {
}
