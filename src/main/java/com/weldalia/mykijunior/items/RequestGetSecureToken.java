/*
 * Builds the getSecureToken payload at construction from the user name and password in Utils. It
 * is stored under "jreq" in the request field and read back through the getters.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestGetSecureToken extends JSONObject {

    String type = "getSecureToken";
    JSONObject request;

    public RequestGetSecureToken(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            jdata.put("wid", Utils.getUserName());
            // No sToken is sent; the user name and password are joined with ':' instead.
            jdata.put("token", Utils.getUserName() + ":" + Utils.getUserPassword());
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
        return "";
    }

}
