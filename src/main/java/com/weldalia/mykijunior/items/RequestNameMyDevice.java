/*
 * Builds a nameMyDevice request that gives the watch identified by devID a nickname and image. It
 * is authorised by the user name under wid and the security token.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestNameMyDevice extends JSONObject {
    JSONObject request;
    String type = "nameMyDevice";

    public RequestNameMyDevice() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("sToken", Utils.getSecurityToken());
            jreqObj.put("wid", Utils.getUserName());
            jreqObj.put("devID", Utils.getWatchId());
            jreqObj.put("name", Utils.getWatchNickname());
            // Unlike the nameMe request, the image is put unconditionally. With org.json, a null
            // value removes the key instead of storing it.
            jreqObj.put("b64_png", Utils.getUploadFileData());

            request.put("jreq", jreqObj);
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
