/*
 * Builds, at construction, a setSafeZone payload that turns off the zone named by the safe-zone ID
 * in Utils. The payload is stored under "jreq" in the request field and read back through the
 * getters.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestDisableSafeZone extends JSONObject {

    String type = "setSafeZone";
    JSONObject request;

    public RequestDisableSafeZone(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            JSONObject jsafeZone = new JSONObject();
            // on=false is the only safe-zone field sent; the enable request differs only in this
            // value.
            jsafeZone.put("on", false);
            jdata.put("type", type);
            jdata.put("xid", Utils.getUserName());
            jdata.put("wid", Utils.getWatchId());
            jdata.put("sToken", Utils.getSecurityToken());
            jdata.put("safeZone", jsafeZone);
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
