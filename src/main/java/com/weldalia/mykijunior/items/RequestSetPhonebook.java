/*
 * Builds a setPhonebook request that sends the whole phone book from Utils for the selected watch.
 * The user name goes in xid, alongside the security token.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestSetPhonebook extends JSONObject {
    JSONObject request;
    String type = "setPhonebook";

    public RequestSetPhonebook() {
        try {
            request = new JSONObject();
            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("xid", Utils.getUserName());
            jreqObj.put("wid", Utils.getWatchId());
            jreqObj.put("sToken", Utils.getSecurityToken());
            // The phone book is put last among the fields. If reading it throws, the fields above
            // are discarded, because jreq is never attached.
            jreqObj.put("phonebook", Utils.getPhoneBook());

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
    }}
