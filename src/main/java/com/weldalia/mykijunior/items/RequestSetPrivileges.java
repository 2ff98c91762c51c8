/*
 * Builds a setPrivileges request that assigns the privileges held in Utils to another user
 * (toUser) on one watch. It is sent by the user in xid, with the security token.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestSetPrivileges extends JSONObject {
    JSONObject request;
    String type = "setPrivileges";

    public RequestSetPrivileges() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("xid", Utils.getUserName());
            // wid comes from the device chosen for permission editing, not from the selected watch
            // id that the other requests use.
            reqObj.put("wid", Utils.getDeviceToSetPermissionsFor());
            reqObj.put("toUser", Utils.getUserToSetPermissionsFor());
            reqObj.put("privileges", Utils.getPermissionsToSet());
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
