// Stand-in for PanoramaGL's view interface: what the listener's callbacks receive as their view.
package com.panoramagl;

public interface PLIView {
}
