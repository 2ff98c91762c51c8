/*
 * Builds an otaUpdate request that pairs the selected watch id (wid) with the update URL from
 * Utils. It is sent on behalf of the user in xid, with the security token.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestOTAUpdate extends JSONObject {
    JSONObject request;
    String type = "otaUpdate";

    public RequestOTAUpdate() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("xid", Utils.getUserName());
            reqObj.put("wid", Utils.getWatchId());
            reqObj.put("url", Utils.getOTAUpdateURL());
            reqObj.put("sToken", Utils.getSecurityToken());

            // Every field is filled before jreq is attached, so getRequest sees either a payload
            // built from all the puts above, or null.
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
