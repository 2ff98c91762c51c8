/*
 * Builds a removeDevice request for the user named by wid. It names the watch to drop under devId
 * and sets force to true.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestRemoveDevice extends JSONObject {
    JSONObject request;
    String type = "removeDevice";

    public RequestRemoveDevice() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("wid", Utils.getUserName());
            jreqObj.put("devId", Utils.getWatchIdToDelete());
            // force is a JSON boolean, so it serialises as true, not as the string "true".
            jreqObj.put("force", true);
            jreqObj.put("sToken", Utils.getSecurityToken());

            // jreq is attached last. If the deletion id lookup throws, request stays empty and
            // getRequestString returns an empty string.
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
