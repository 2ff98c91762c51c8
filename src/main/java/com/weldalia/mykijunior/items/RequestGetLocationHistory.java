/*
 * Builds the getLocHistory payload at construction from the user, watch, location date range and
 * token in Utils, so the range must be set first. The payload lives under "jreq" in the request
 * field.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestGetLocationHistory extends JSONObject {

    String type = "getLocHistory";
    JSONObject request;

    public RequestGetLocationHistory(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            jdata.put("xid", Utils.getUserName());
            jdata.put("wid", Utils.getWatchId());
            // The range bounds go under fromTime and toTime.
            jdata.put("fromTime", Utils.getLocationHistoryDateFrom());
            jdata.put("toTime", Utils.getLocationHistoryDateTo());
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
