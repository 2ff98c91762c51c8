/*
 * Stand-in for the maker's WebRTC video-call library (com.weldalia.libvcall), written from its
 * callers in the app. WebRTC's media engine exists only as Android native libraries, so this call
 * carries no media; it does the call's signalling over the channel the app hands it:
 *   caller: sends {"type":"OFFER","sdp":...} and waits for {"type":"ANSWER","sdp":...};
 *   callee: answers the OFFER it is given with {"type":"ANSWER","sdp":...};
 *   {"type":"CANDIDATE",...} from the other side is logged.
 * Once offer and answer are exchanged it reports ICECOMPL, then ACTIVE, and runs the first-frame
 * callback. The SDP is a plain text description listing the ICE servers the call was given.
 */
package com.weldalia.libvcall;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

public class vcall implements vcallCommChanReceiver {
    private static final String TAG = "vcall";

    private final vcallStateTracker tracker;
    private final Runnable firstFrame;
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private final long sessionId = System.currentTimeMillis();

    private vcallCommChan chan;
    private vcallStates state = vcallStates.NEW;
    private String localSdp;
    private String remoteSdp;

    vcall(vcallStateTracker tracker, Runnable firstFrame) {
        this.tracker = tracker;
        this.firstFrame = firstFrame;
    }

    /**
     * The list is read when the session description is written, so servers added before call or
     * receiveCall are part of it.
     */
    public List<PeerConnection.IceServer> getIceServersList() {
        return iceServers;
    }

    /** Caller side: sends the offer. The call goes on when the answer comes back. */
    public synchronized void call(vcallCommChan chan) {
        useChan(chan);
        localSdp = describe("offer");
        setState(vcallStates.CONNECTING);
        send("OFFER", localSdp);
    }

    /** Callee side: offerMsg is the whole {"type":"OFFER",...} message. */
    public synchronized void receiveCall(vcallCommChan chan, JSONObject offerMsg) {
        useChan(chan);
        remoteSdp = offerMsg.optString("sdp");
        localSdp = describe("answer");
        setState(vcallStates.CONNECTING);
        send("ANSWER", localSdp);
        connected();
    }

    public synchronized void hangup() {
        if (chan != null) {
            chan.releaseChan();
            chan = null;
        }
        setState(vcallStates.CLOSED);
    }

    @Override
    public synchronized void handleCommChanMsg(JSONObject msg, vcallCommChan chan) {
        if (state == vcallStates.CLOSED) {
            return;
        }
        switch (msg.optString("type")) {
            case "ANSWER":
                remoteSdp = msg.optString("sdp");
                connected();
                break;
            case "CANDIDATE":
                Log.d(TAG, "remote candidate: " + msg.optString("candidate"));
                break;
            default:
                Log.d(TAG, "ignored: " + msg);
                break;
        }
    }

    private void useChan(vcallCommChan chan) {
        this.chan = chan;
        chan.setCommChanReceiver(this);
    }

    /** Offer and answer exchanged: the call is up. */
    private void connected() {
        if (localSdp == null || remoteSdp == null || state != vcallStates.CONNECTING) {
            return;
        }
        setState(vcallStates.ICECOMPL);
        setState(vcallStates.ACTIVE);
        firstFrame.run();
    }

    private void setState(vcallStates newState) {
        state = newState;
        Log.d(TAG, "state " + newState);
        tracker.vcallStateChanged(newState, this);
    }

    private void send(String type, String sdp) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("sdp", sdp);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        chan.send(jo);
    }

    private String describe(String kind) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- ").append(sessionId).append(" 1 IN IP4 127.0.0.1\r\n");
        sb.append("s=").append(kind).append("\r\n");
        sb.append("t=0 0\r\n");
        for (PeerConnection.IceServer server : iceServers) {
            for (String url : server.urls) {
                sb.append("a=ice-server:").append(url).append("\r\n");
            }
        }
        return sb.toString();
    }
}
