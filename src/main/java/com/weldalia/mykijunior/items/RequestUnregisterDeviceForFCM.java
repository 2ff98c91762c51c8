/*
 * Builds an unregistration payload from a constructor argument. jreq holds only device_id, with no
 * type, user name or token.
 */
package com.weldalia.mykijunior.items;

import org.json.JSONObject;

public class RequestUnregisterDeviceForFCM extends JSONObject {
    JSONObject request;

    public RequestUnregisterDeviceForFCM(String instanceId){
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            // A null instanceId leaves jreq empty, because org.json drops a key whose value is
            // null.
            jreqObj.put("device_id", instanceId);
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
