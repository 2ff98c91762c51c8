/*
 * Builds the changePassword payload once, at construction, from values already held in Utils, so
 * they must be set first. The payload sits under "jreq" in the separate request field, not in the
 * JSONObject this class extends.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestChangePassword extends JSONObject {

    String type = "changePassword";
    JSONObject request;

    public RequestChangePassword(){
        try{
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            jdata.put("wid", Utils.getUserName());
            jdata.put("newPassword", Utils.getUserNewPasswordForChange());
            // Joins the user name and the password from getUserPasswordForChange with ':', e.g.
            // "ann" and "pw1" give "ann:pw1".
            jdata.put("token", Utils.getUserName() + ":" + Utils.getUserPasswordForChange());
            request.put("jreq",jdata);
        }catch (Exception e){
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
        // Reached when jreq was never stored.
        return "";
    }

}
