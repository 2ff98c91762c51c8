/*
 * Builds a video-call accept request from values read from Utils at construction. It holds the
 * user name as "wid", the last video-call watch id as "from" rather than "to", a data object with
 * "fromApp" and the UUID as caller_voipToken, and the security token, all nested under "jreq".
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestVCallAccept extends JSONObject
{

    String type = "videoCallAccept";
    JSONObject req;


    public RequestVCallAccept()
    {
        try
        {
            JSONObject tmp = new JSONObject();
            JSONObject data = new JSONObject();

            req = new JSONObject();

            data.put("send", "fromApp");
            data.put("caller_voipToken", Utils.getUUID());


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
            // getJSONObject throws when a failed constructor never stored "jreq"; the catch turns
            // that into the empty string returned below.
            result =  req.getJSONObject("jreq").toString();
        } catch (Exception ex) { ex.printStackTrace(); }
        return result;
    }


}
