/*
 * Builds a registration payload from constructor arguments rather than from Utils. The
 * registration id, device id, permissions and device description strings sit at the top of jreq.
 * The account name and the watch id array are nested under user_data, and there is no type or
 * sToken key.
 */
package com.weldalia.mykijunior.items;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestRegisterDeviceForFCM extends JSONObject {
    JSONObject request;

    public RequestRegisterDeviceForFCM(String account, String registrationId, String instanceId, String permissions, JSONArray watchIds) {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("register_id", registrationId);
            jreqObj.put("device_id", instanceId);
            jreqObj.put("permissions", permissions);
            // sim holds the maker and model joined by a space, so maker M and model X give "M X".
            // imsi holds the OS release, so release 14 gives "Android 14". is_huawei is always the
            // string "0".
            jreqObj.put("sim", Build.MANUFACTURER + " " + Build.MODEL);
            jreqObj.put("imsi", "Android " + Build.VERSION.RELEASE);
            jreqObj.put("is_huawei", "0");

            JSONObject userDataObj = new JSONObject();
            userDataObj.put("watch_id", watchIds);
            userDataObj.put("username", account);

            jreqObj.put("user_data", userDataObj);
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
