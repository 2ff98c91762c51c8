/*
 * Builds the getMyChatHistory payload at construction from the user name, watch ID and token in
 * Utils. It is stored under "jreq" in the request field, not in the JSONObject this class extends.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestGetChatHistory extends JSONObject {

    String type = "getMyChatHistory";
    JSONObject request;

    public RequestGetChatHistory(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            jdata.put("xid", Utils.getUserName());
            jdata.put("wid", Utils.getWatchId());
            jdata.put("sToken", Utils.getSecurityToken());
            request.put("jreq", jdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when construction failed before jreq was stored.
     */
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
