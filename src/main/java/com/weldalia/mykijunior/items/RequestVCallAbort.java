/*
 * Builds a video-call abort request from values read from Utils at construction. The user name
 * goes under "wid" and the last video-call watch id under "to", and a nested data object carries
 * the "fromApp" marker and the UUID as caller_voipToken. The whole request sits under "jreq" in
 * req.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestVCallAbort extends JSONObject
{

    String type = "videoCallAbort";
    JSONObject req;


    public RequestVCallAbort()
    {
        try
        {
            JSONObject tmp = new JSONObject();
            req = new JSONObject();

            JSONObject data = new JSONObject();
            data.put("send", "fromApp");
            data.put("caller_voipToken", Utils.getUUID());

            tmp.put("type", type);
            tmp.put("wid", Utils.getUserName());
            tmp.put("to", Utils.getLastVideoCallWatchID());
            tmp.put("data", data);
            tmp.put("sToken", Utils.getSecurityToken());

            req.put("jreq", tmp);
        }
        catch (Exception e)
        {
            // On failure req lacks "jreq", so getRequest returns null and getRequestString returns
            // an empty string.
            e.printStackTrace();
        }
    }

    public JSONObject getRequest()
    {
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
