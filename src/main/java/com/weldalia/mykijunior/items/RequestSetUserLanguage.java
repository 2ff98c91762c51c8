/*
 * Builds a user-level setSetting request that sets the language. It reuses the setSetting type but
 * puts the user name under wid, sends no xid and fixes var to lang.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestSetUserLanguage extends JSONObject {
    JSONObject request;
    String type = "setSetting";

    public RequestSetUserLanguage() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("wid", Utils.getUserName());
            jreqObj.put("var", "lang");
            // Unlike RequestSetSetting, no watch id is read anywhere, so only the user name, the
            // language and the token reach the payload.
            jreqObj.put("val", Utils.getUserLanguage());
            jreqObj.put("sToken", Utils.getSecurityToken());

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
        catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
}
