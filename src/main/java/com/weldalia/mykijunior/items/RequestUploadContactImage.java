/*
 * Builds an uploadContactImg request that sends the upload data from Utils for the contact being
 * edited. The contact is identified by its id under the contact key, on the selected watch.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestUploadContactImage extends JSONObject {
    JSONObject request;
    String type = "uploadContactImg";

    public RequestUploadContactImage() {
        try {
            request = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("type", type);
            reqObj.put("sToken", Utils.getSecurityToken());
            reqObj.put("xid", Utils.getUserName());
            reqObj.put("wid", Utils.getWatchId());
            // The contact is read after the token and ids are put. If it is null, getContactID
            // throws and jreq is never attached, so those earlier puts are discarded.
            ContactItem contact = Utils.getEditingContact();
            reqObj.put("contact", contact.getContactID());
            reqObj.put("b64_data", Utils.getUploadFileData());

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
