/*
 * Stand-in for the maker's WebRTC video-call library (com.weldalia.libvcall), written from its
 * callers in the app: the listener a call reports its state changes to.
 */
package com.weldalia.libvcall;

public interface vcallStateTracker {
    void vcallStateChanged(vcallStates newState, vcall vc);
}
