/*
 * Stand-in for the maker's WebRTC video-call library (com.weldalia.libvcall), written from its
 * callers in the app: the states a call reports to its vcallStateTracker.
 */
package com.weldalia.libvcall;

public enum vcallStates {
    /** Created, nothing sent yet. */
    NEW,
    /** Offer sent or received, waiting for the other side. */
    CONNECTING,
    /** ICE connected. */
    ICECOMPL,
    /** ICE lost; the caller may hang up if ICECOMPL does not come back. */
    ICEDISC,
    /** Call up. */
    ACTIVE,
    /** Hung up. */
    CLOSED
}
