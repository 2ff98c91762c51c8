/*
 * Builds a chatMsg request, either from the pending message in Utils at construction or, after
 * setChatMessage, from a given ChatMessage. setChatMessage replaces the request field outright, so
 * whichever runs last decides what getRequest and getRequestString return.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestSendChatMessage extends JSONObject {
    JSONObject request;
    String type = "chatMsg";

    public RequestSendChatMessage() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            ChatMessage message = new ChatMessage();
            // The pending message is parsed into a ChatMessage so that its id and data can be
            // copied into the payload.
            message.fromJSON(Utils.getChatMessageToSend());

            reqObj.put("type", type);
            reqObj.put("xid", Utils.getUserName());
            reqObj.put("wid", Utils.getWatchId());
            reqObj.put("msgid", message.getMsgID());
            reqObj.put("data", message.getMsgData());
            reqObj.put("sToken", Utils.getSecurityToken());

            request.put("jreq", reqObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here the sender and recipient come from the message itself, with from as xid and to as wid.
     * data is rebuilt from the message's type and text instead of its stored data.
     */
    public void setChatMessage(ChatMessage message) {
        try {
            // request is reset before anything else. If a later step throws, the earlier payload
            // is already gone and getRequest returns null.
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            JSONObject msgDataObj = new JSONObject();

            msgDataObj.put("type", message.getMsgType());
            msgDataObj.put("content", message.getMsgText());

            reqObj.put("type", type);
            reqObj.put("xid", message.getMsgFrom());
            reqObj.put("wid", message.getMsgTo());
            reqObj.put("msgid", message.getMsgID());
            reqObj.put("data", msgDataObj);
            reqObj.put("sToken", Utils.getSecurityToken());

            request.put("jreq", reqObj);

            // log only the message data, the full request carries the security token
            Utils.Loge(type, "message: " + msgDataObj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest() {
        return request.optJSONObject("jreq");
    }

    public String getRequestString() {
        try {
            JSONObject reqObj = request.getJSONObject("jreq");
            return reqObj.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
