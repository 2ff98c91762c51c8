/*
 * Builds a getSettings request for the signed-in user. The type, the user name under wid and the
 * security token go into one object, which is stored under jreq in the request field rather than
 * in the inherited JSONObject.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestGetUserSettings extends JSONObject {
    JSONObject request;
    String type = "getSettings";

    public RequestGetUserSettings() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("wid", Utils.getUserName());
            jreqObj.put("sToken", Utils.getSecurityToken());

            // jreq is attached last, so any exception above leaves request with no jreq at all.
            request.put("jreq", jreqObj);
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
