/*
 * Adapts a WebSocket to the engine's signalling channel: send writes JSON as text frames, and
 * forward passes JSON from the socket listener to the receiver the engine registered.
 */
package com.weldalia.mykijunior.videocall;

import com.weldalia.libvcall.vcallCommChan;
import com.weldalia.libvcall.vcallCommChanReceiver;
import com.weldalia.mykijunior.Utils;
import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONObject;

public class exampleChan implements vcallCommChan {
    private static final String TAG = "exampleChan";

    WebSocket ws ;
    vcallCommChanReceiver recv;
    exampleChan(WebSocket ws) {
        Utils.Loge(TAG, " --- exampleChan Created");
        this.ws = ws;
    }

    public void setCommChanReceiver(vcallCommChanReceiver v ) {
        recv = v;
    }

    public void send(JSONObject jo ) {
        ws.sendText(jo.toString());
    }
    /**
     * After release, forward drops messages until a receiver is set again; reuseChan can attach a
     * socket again.
     */
    public void releaseChan() {
        Utils.Loge(TAG, " --- exampleChan Released");
        ws = null;
        recv = null;
    }

    public void forward(JSONObject jo) {
        Utils.Loge(TAG, " --- exampleChan forwarding " + jo.toString());
        if (recv != null) {
            recv.handleCommChanMsg(jo, this);
        }

    }

    /**
     * Points the channel at the given socket while keeping the registered receiver.
     */
    public void reuseChan(WebSocket ws) {
        Utils.Loge(TAG, " --- reuseChan");
        this.ws =ws;
    }

}
