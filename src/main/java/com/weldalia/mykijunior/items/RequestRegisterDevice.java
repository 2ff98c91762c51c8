/*
 * Builds a registerDevice request that sends the user name (xid), the watch id (wid) and the watch
 * pin. The current security token goes under newSToken rather than sToken.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

/*{"jreq": {
        "type": "registerDevice",
        "xid": "<username>",
        "wid": "<watchid>",
        "pin": "<pin>",
        "name": "<string>",
        "newSToken": "<newToken>"
}
}*/
public class RequestRegisterDevice extends JSONObject {
    JSONObject request;
    String type = "registerDevice";

    public RequestRegisterDevice() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("xid", Utils.getUserName());
            jreqObj.put("wid", Utils.getWatchId());
            jreqObj.put("pin", Utils.getWatchPin());
            // This is always the literal _UNKNOWN; no caller passes a chosen name.
            jreqObj.put("name", "_UNKNOWN");
            // The key here is newSToken, not sToken, so any code reading the token back from this
            // payload must use that name.
            jreqObj.put("newSToken", Utils.getSecurityToken());

            request.put("jreq", jreqObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest() {
        // Returns the same jreq object held in request, so changes made to it alter what
        // getRequestString produces later.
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
