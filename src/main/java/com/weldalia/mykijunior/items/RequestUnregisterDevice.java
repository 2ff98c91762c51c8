/*
 * Builds an unregisterDevice request for the watch marked for deletion. It sends that watch's id
 * under wid, with force and factoryReset both true and the security token, and includes no user
 * name.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

/*{"jreq": {
        "type": "unregisterDevice",
        "wid": "<watchid>",
        "force": true,
        "factoryReset": true,
        "sToken": "<sToken>"
}
}*/
public class RequestUnregisterDevice extends JSONObject {
    JSONObject request;
    String type = "unregisterDevice";

    public RequestUnregisterDevice() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("wid", Utils.getWatchIdToDelete());
            jreqObj.put("force", true);
            // Both flags are JSON booleans, so they serialise as true rather than as the string
            // "true", matching the sketch above the class.
            jreqObj.put("factoryReset", true);
            jreqObj.put("sToken", Utils.getSecurityToken());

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
