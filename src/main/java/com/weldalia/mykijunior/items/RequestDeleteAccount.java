/*
 * Builds the deleteAccount payload at construction from the user name and security token in Utils.
 * The payload sits under "jreq" in the request field, not in the JSONObject this class extends.
 * getRequest returns it and getRequestString its JSON text.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestDeleteAccount extends JSONObject {

    String type = "deleteAccount";
    JSONObject request;

    public RequestDeleteAccount(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            jdata.put("wid", Utils.getUserName());
            jdata.put("sToken", Utils.getSecurityToken());
            request.put("jreq", jdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest(){
        return request.optJSONObject("jreq");
    }

    public String getRequestString(){
        try {
            return request.getJSONObject("jreq").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty string when jreq was never stored.
        return "";
    }

}
