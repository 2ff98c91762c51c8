/*
 * Builds a locate request that targets one watch. Here wid holds the watch id and xid the user
 * name, which is the reverse of account-level requests that put the user name under wid.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestLocate extends JSONObject {
    JSONObject request;
    String type = "locate";

    public RequestLocate() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("wid", Utils.getWatchId());
            reqObj.put("xid", Utils.getUserName());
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
            // getJSONObject throws when jreq is absent, and the catch turns that into an empty
            // string instead of passing the exception on.
            JSONObject reqObj = request.getJSONObject("jreq");
            return reqObj.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
