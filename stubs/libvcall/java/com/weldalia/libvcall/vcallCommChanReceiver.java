/*
 * Stand-in for the maker's WebRTC video-call library (com.weldalia.libvcall), written from its
 * callers in the app: what a channel delivers incoming signalling messages to.
 */
package com.weldalia.libvcall;

import org.json.JSONObject;

public interface vcallCommChanReceiver {
    void handleCommChanMsg(JSONObject msg, vcallCommChan chan);
}
