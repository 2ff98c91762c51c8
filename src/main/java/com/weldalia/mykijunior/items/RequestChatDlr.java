/*
 * Builds a chatDlr payload under "jreq" in the request field, either from the pending chat message
 * in Utils at construction or from a message passed to setChatMessage. The getters read whichever
 * build ran last.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestChatDlr extends JSONObject {

    JSONObject request;
    String type = "chatDlr";

    public RequestChatDlr(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            // The pending message is parsed only for its ID and dlr value; xid and wid come from
            // the current user and watch.
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.fromJSON(Utils.getChatMessageToSend());
            jdata.put("type", type);
            jdata.put("xid", Utils.getUserName());
            jdata.put("wid", Utils.getWatchId());
            jdata.put("msgid", chatMessage.getMsgID());
            jdata.put("dlr", chatMessage.getMsgDlr());
            jdata.put("sToken", Utils.getSecurityToken());
            request.put("jreq", jdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole request, taking xid from the message sender and wid from its recipient
     * rather than from Utils; a failed put leaves request empty, so getRequest then returns null.
     */
    public void setChatMessage(ChatMessage chatMessage){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            jdata.put("xid", chatMessage.getMsgFrom());
            jdata.put("wid", chatMessage.getMsgTo());
            jdata.put("msgid", chatMessage.getMsgID());
            jdata.put("dlr", chatMessage.getMsgDlr());
            jdata.put("sToken", Utils.getSecurityToken());
            request.put("jreq", jdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest(){
        return request.optJSONObject("jreq");
    }

    public String getRequestString(){
        try {
            return request.getJSONObject("jreq").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
