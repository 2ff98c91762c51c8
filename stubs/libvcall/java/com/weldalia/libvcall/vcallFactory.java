/*
 * Stand-in for the maker's WebRTC video-call library (com.weldalia.libvcall), written from its
 * callers in the app: creates a call for a screen that tracks its state.
 */
package com.weldalia.libvcall;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

public class vcallFactory {

    /**
     * ctx is the call screen, which also tracks the call state. firstFrame runs once the call
     * is up. The stand-in carries no media, so the renderers are left untouched.
     */
    public static <T extends Context & vcallStateTracker> vcall Create(T ctx,
            SurfaceViewRenderer localView, SurfaceViewRenderer remoteView, Runnable firstFrame) {
        return new vcall(ctx, firstFrame);
    }
}
