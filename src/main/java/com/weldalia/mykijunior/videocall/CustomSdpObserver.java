/*
 * Supplies an SdpObserver for WebRTC session-description steps. Each callback writes one line
 * through Utils.Loge, under a tag that joins the class name and the caller's label.
 */
package com.weldalia.mykijunior.videocall;

import com.weldalia.mykijunior.Utils;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Simple SdpObserver.
 * Only logs each callback.
 */

class CustomSdpObserver implements SdpObserver {
    /**
     * getClass gives the runtime class, so a subclass tags lines with its own name. For an
     * anonymous subclass, getCanonicalName is null and the tag starts with "null".
     */
    private String tag = getClass().getCanonicalName();


    CustomSdpObserver(String logTag) {
        tag = tag + " " + logTag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Utils.Loge(tag, "onCreateSuccess() called with: sessionDescription = [" + sessionDescription + "]");
    }


    @Override
    public void onSetSuccess() {
        Utils.Loge(tag, "onSetSuccess() called");
    }

    @Override
    public void onCreateFailure(String s) {
        Utils.Loge(tag, "onCreateFailure() called with: s = [" + s + "]");
    }

    @Override
    public void onSetFailure(String s) {
        Utils.Loge(tag, "onSetFailure() called with: s = [" + s + "]");
    }
}
