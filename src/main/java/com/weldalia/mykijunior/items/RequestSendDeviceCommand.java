/*
 * Builds a devCmd request that sends a command payload to the selected watch (wid) for the user in
 * xid. It is wrapped under jreq inside the request field.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestSendDeviceCommand extends JSONObject {
    JSONObject request;
    String type = "devCmd";

    public RequestSendDeviceCommand() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("xid", Utils.getUserName());
            reqObj.put("wid", Utils.getWatchId());
            // data reads the same Utils getter that the setSetting request uses for val. It is
            // read at construction time, so later changes to that value do not reach this request.
            reqObj.put("data", Utils.getSettingToSend());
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
