/*
 * Stand-in for the maker's WebRTC video-call library (com.weldalia.libvcall), written from its
 * callers in the app: the signalling channel the app hands to a call.
 */
package com.weldalia.libvcall;

import org.json.JSONObject;

public interface vcallCommChan {
    /** Messages arriving on the channel go to this receiver. */
    void setCommChanReceiver(vcallCommChanReceiver receiver);

    /** Sends one signalling message to the other side. */
    void send(JSONObject msg);

    /** The call is done with the channel. */
    void releaseChan();
}
