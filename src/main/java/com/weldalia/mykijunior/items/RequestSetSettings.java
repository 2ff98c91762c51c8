/*
 * Builds a setSettings request that sends the full watch settings object from Utils in one go,
 * rather than a single var and val pair, for the selected watch and user.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestSetSettings extends JSONObject {
    JSONObject request;
    String type = "setSettings";

    public RequestSetSettings() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("xid", Utils.getUserName());
            reqObj.put("wid", Utils.getWatchId());
            // Whatever object Utils holds is embedded by reference, so its shape is exactly the
            // shape the payload carries.
            reqObj.put("settings", Utils.getWatchSettings());
            reqObj.put("sToken", Utils.getSecurityToken());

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
