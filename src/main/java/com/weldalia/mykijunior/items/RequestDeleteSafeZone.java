/*
 * Builds, at construction, a setSafeZone payload from the user, watch, token and safe-zone ID in
 * Utils. The payload is kept under "jreq" in the request field and read back through the two
 * getters.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestDeleteSafeZone extends JSONObject {

    String type = "setSafeZone";
    JSONObject request;

    public RequestDeleteSafeZone(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            jdata.put("xid", Utils.getUserName());
            jdata.put("wid", Utils.getWatchId());
            jdata.put("sToken", Utils.getSecurityToken());
            // Deletion is sent as a setSafeZone request whose safeZone is an empty object,
            // identified only by safeZoneId.
            jdata.put("safeZone", new JSONObject());
            jdata.put("safeZoneId", Utils.getSafeZoneIdToSend());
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
