/*
 * Builds the requestPrivileges payload at construction from the user name, watch ID, watch PIN and
 * token in Utils. It is stored under "jreq" in the request field; getRequest returns it, or null
 * if construction failed.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestDevicePrivileges extends JSONObject {

    String type = "requestPrivileges";
    JSONObject request;

    public RequestDevicePrivileges(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            JSONObject jprivileges = new JSONObject();
            // All three privileges are requested as true.
            jprivileges.put("track", true);
            jprivileges.put("chat", true);
            jprivileges.put("modify", true);
            jdata.put("type", type);
            // Here wid carries the user name and to carries the watch ID, unlike the requests that
            // send the watch as wid.
            jdata.put("wid", Utils.getUserName());
            jdata.put("to", Utils.getWatchId());
            jdata.put("pin", Utils.getWatchPin());
            jdata.put("privileges", jprivileges);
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
        return "";
    }

}
