/*
 * Builds a setSafeZone request that carries one safe zone, converted to JSON, together with its id
 * for the selected watch and user.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestSetSafeZone extends JSONObject {
    JSONObject request;
    String type = "setSafeZone";

    public RequestSetSafeZone() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("xid", Utils.getUserName());
            reqObj.put("wid", Utils.getWatchId());
            reqObj.put("sToken", Utils.getSecurityToken());
            // A null zone from Utils throws here. The id below is then never added, and request is
            // left without jreq.
            reqObj.put("safeZone", Utils.getSafeZoneToSend().toJSONObject());
            // safeZoneId goes next to the zone object as its own key.
            reqObj.put("safeZoneId", Utils.getSafeZoneIdToSend());

            request.put("jreq", reqObj);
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
