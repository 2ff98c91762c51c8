/*
 * Builds a resetPass request that holds only the user name under wid and the current security
 * token. It is nested under jreq, as the shape sketch above the class shows.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

/*{"jreq": {
        "type": "resetPass",
        "wid": "<username>",
        "sToken": "<securityToken>"
}
}*/

public class RequestResetPass extends JSONObject {
    JSONObject request;
    String type = "resetPass";

    public RequestResetPass() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("wid", Utils.getUserName());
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

    /**
     * Serialises just the inner jreq object, so the wrapper key never appears in the string. A
     * missing jreq yields an empty string.
     */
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
