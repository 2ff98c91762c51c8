/*
 * Builds a nameMe request that sends the account's display name, phone and, optionally, an image
 * for the user named by wid. The payload is nested under jreq in the request field.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestNameMe extends JSONObject {
    JSONObject request;
    String type = "nameMe";

    public RequestNameMe() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("wid", Utils.getUserName());
            jreqObj.put("name", Utils.getAccountName());
            jreqObj.put("phone", Utils.getAccountPhone());
            jreqObj.put("sToken", Utils.getSecurityToken());

            // The image is sent only when upload data exists and is non-empty. Null or a
            // zero-length value leaves b64_png out entirely, rather than sending an empty field.
            if (Utils.getUploadFileData() != null && Utils.getUploadFileData().length() > 0) {
                jreqObj.put("b64_png", Utils.getUploadFileData());
            }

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
