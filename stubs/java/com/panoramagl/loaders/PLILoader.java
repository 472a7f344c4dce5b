// Stand-in for PanoramaGL's loader interface (panoramas here are set directly, never loaded).
package com.panoramagl.loaders;

public interface PLILoader {
}
