/*
 * Builds a setSetting request that changes one named watch setting. var takes the setting name
 * from Utils, and val takes its value from one of two Utils getters, depending on which
 * constructor is used.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

/*{"jreq": {
        "type": "setSetting",
        "xid": "<username>",
        "wid": "<watchid>",
        "var": "<settings_var_name>",
        "val": "<value>",
        "sToken": "<securityToken>"
}
}*/
public class RequestSetSetting extends JSONObject {
    JSONObject request;
    String type = "setSetting";

    /**
     * The no-argument form takes val from the general setting value, the same value that the
     * devCmd request sends as data.
     */
    public RequestSetSetting() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("xid", Utils.getUserName());
            reqObj.put("wid", Utils.getWatchId());
            reqObj.put("var", Utils.getSettingNameToSend());
            reqObj.put("val", Utils.getSettingToSend());
            reqObj.put("sToken", Utils.getSecurityToken());

            request.put("jreq", reqObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The boolean's value is never read: passing true or false both select this overload. This
     * form takes val from the string setting value instead, and apart from that line it matches
     * the other constructor.
     */
    public RequestSetSetting(boolean stringValue) {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("xid", Utils.getUserName());
            reqObj.put("wid", Utils.getWatchId());
            reqObj.put("var", Utils.getSettingNameToSend());
            reqObj.put("val", Utils.getStringSettingToSend());
            reqObj.put("sToken", Utils.getSecurityToken());

            request.put("jreq", reqObj);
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
