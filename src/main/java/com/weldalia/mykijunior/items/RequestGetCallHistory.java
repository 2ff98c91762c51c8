/*
 * Builds the getAllCallHistory payload at construction from the watch ID, date range and token in
 * Utils, so the range must be set first. The payload is stored under "jreq" in the request field.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestGetCallHistory extends JSONObject {

    String type = "getAllCallHistory";
    JSONObject request;

    public RequestGetCallHistory(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            // No xid is sent, and the range bounds go under tstampFr and tstampTo.
            jdata.put("wid", Utils.getWatchId());
            jdata.put("tstampFr", Utils.getCallHistoryDateFrom());
            jdata.put("tstampTo", Utils.getCallHistoryDateTo());
            jdata.put("sToken", Utils.getSecurityToken());
            request.put("jreq", jdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest(){
        return request.optJSONObject("jreq");
    }

    /**
     * Returns "" when jreq is absent.
     */
    public String getRequestString(){
        try {
            return request.getJSONObject("jreq").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
