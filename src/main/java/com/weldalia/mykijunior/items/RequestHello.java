/*
 * Builds a hello request that carries the user name as wid and the security token. It is wrapped
 * under jreq inside the request field, and the class's own inherited JSON content stays empty.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestHello extends JSONObject {
    JSONObject request;
    String type = "hello";

    public RequestHello() {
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

    /**
     * Gives null when construction failed before jreq was attached, because optJSONObject does not
     * throw.
     */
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
