// Stand-in for PanoramaGL's transition interface (no transitions here).
package com.panoramagl.transitions;

public interface PLITransition {
}
