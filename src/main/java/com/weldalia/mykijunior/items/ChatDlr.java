package com.weldalia.mykijunior.items;

import org.json.JSONObject;

/**
 * Delivery report from the "chatDlr" reply to a sent message: "received", "seen", "failed", or ""
 * when the reply carries none.
 */
public class ChatDlr {

    public String dlrStatus;

    public ChatDlr(JSONObject reply) {
        dlrStatus = reply.optString("dlr", "");
    }
}
