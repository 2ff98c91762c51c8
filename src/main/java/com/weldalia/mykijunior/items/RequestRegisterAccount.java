/*
 * Builds a registerAccount request from the stored user name and password. Unlike the
 * token-bearing requests, it sends no sToken, only wid and newToken, matching the shape sketched
 * above the class.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

/*{"jreq": {
    "type": "registerAccount",
    "wid": "<username>",
    "newToken": "<newToken>"
}
}*/

public class RequestRegisterAccount extends JSONObject {
    JSONObject request;
    String type = "registerAccount";

    public RequestRegisterAccount() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("wid", Utils.getUserName());
            // newToken joins the name and password with a colon. For example, user u1 with
            // password p9 gives u1:p9.
            jreqObj.put("newToken", Utils.getUserName() + ":" + Utils.getUserPassword());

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
