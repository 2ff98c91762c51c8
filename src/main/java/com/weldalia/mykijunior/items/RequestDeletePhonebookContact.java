/*
 * Builds the deletePhonebookContact payload at construction from the user, watch, token and
 * contact currently held in Utils. The result is kept under "jreq" in the request field.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestDeletePhonebookContact extends JSONObject {

    String type = "deletePhonebookContact";
    JSONObject request;

    public RequestDeletePhonebookContact(){
        try {
            request = new JSONObject();
            JSONObject jdata = new JSONObject();
            jdata.put("type", type);
            jdata.put("xid", Utils.getUserName());
            jdata.put("wid", Utils.getWatchId());
            jdata.put("sToken", Utils.getSecurityToken());
            // A non-empty contact ID is sent as contactId; otherwise username is sent, preferring
            // getUserNameToDelete when it is non-empty over the contact's own username.
            if (Utils.getEditingContact() != null && Utils.getEditingContact().getContactID().length() > 0) {
                jdata.put("contactId", Utils.getEditingContact().getContactID());
            } else if (Utils.getEditingContact() != null) {
                jdata.put("username", (Utils.getUserNameToDelete().length() > 0 ? Utils.getUserNameToDelete() : Utils.getEditingContact().getUsername()));
            } else {
                // With no contact set, the throw skips the put of jreq, so request stays empty:
                // getRequest returns null and getRequestString returns "".
                throw new Exception("Invalid contact set to delete.");
            }
            request.put("jreq", jdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest(){
        return request.optJSONObject("jreq");
    }

    public String getRequestString(){
        try {
            return request.getJSONObject("jreq").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
