/*
 * Builds an upload-file request when constructed. The security token, user name, watch id, upload
 * file name and base64 file data are read from Utils and nested under "jreq" in req, and the two
 * getters return that inner object or its JSON text.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestUploadFile extends JSONObject
{

    String type = "uploadFile";
    JSONObject req;

    public RequestUploadFile()
    {
        try
        {
            JSONObject tmp = new JSONObject();

            req = new JSONObject();

            tmp.put("type", type);
            tmp.put("sToken", Utils.getSecurityToken());
            tmp.put("xid", Utils.getUserName());
            tmp.put("wid", Utils.getWatchId());
            tmp.put("filename", Utils.getUploadFileName());
            tmp.put("b64_data", Utils.getUploadFileData());

            req.put("jreq", tmp);
        }
        catch (Exception e)
        {
            // A failed put leaves req without "jreq", so getRequest then returns null and
            // getRequestString returns an empty string.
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
