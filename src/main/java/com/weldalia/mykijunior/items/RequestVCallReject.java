/*
 * Builds a video-call reject request from Utils values read at construction. It holds the user
 * name as "wid", the last video-call watch id as "from" and the security token. Its data object
 * holds only the "fromApp" marker, with no caller_voipToken, and everything is nested under "jreq"
 * in req.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestVCallReject extends JSONObject
{

    String type = "videoCallReject";
    JSONObject req;


    public RequestVCallReject()
    {
        try
        {
            JSONObject tmp = new JSONObject();
            JSONObject data = new JSONObject();

            req = new JSONObject();

            data.put("send", "fromApp");

            tmp.put("type", type);
            tmp.put("wid", Utils.getUserName());
            tmp.put("from", Utils.getLastVideoCallWatchID());
            tmp.put("data", data);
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
        return req.optJSONObject("jreq");
    }

    public String getRequestString()
    {
        String result = "";
        try {
            // Returns "" rather than throwing when "jreq" was never stored.
            result =  req.getJSONObject("jreq").toString();
        } catch (Exception ex) { ex.printStackTrace(); }
        return result;
    }


}
