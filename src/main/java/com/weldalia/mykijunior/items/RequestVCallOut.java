/*
 * Builds the request that starts an outgoing video call, with the user name as "wid", the last
 * video-call watch id as "to" and the security token. These are read from Utils when the object is
 * constructed and nested under "jreq". Unlike the other call requests, it carries no data object.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestVCallOut extends JSONObject
{

    String type = "videoCall";
    JSONObject req;


    public RequestVCallOut()
    {
        try
        {
            JSONObject tmp = new JSONObject();

            req = new JSONObject();

            tmp.put("type", type);
            tmp.put("wid", Utils.getUserName());
            tmp.put("to", Utils.getLastVideoCallWatchID());
            tmp.put("sToken", Utils.getSecurityToken());
            req.put("jreq", tmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest()
    {
        // optJSONObject yields null instead of throwing when "jreq" was never stored.
        return req.optJSONObject("jreq");
    }

    public String getRequestString()
    {
        String result = "";
        try {
            result =  req.getJSONObject("jreq").toString();
        } catch (Exception ex) { ex.printStackTrace(); }
        return result;
    }


}
