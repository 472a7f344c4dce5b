// Stand-in for Vuforia's State: the tracking state of one camera frame (no frames here).
package com.vuforia;

public class State {
}
