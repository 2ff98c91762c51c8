/*
 * Builds a setPhonebookContact request for the contact currently being edited. It sends the
 * contact's id as contactId next to its full JSON form, for the selected watch and user.
 */
package com.weldalia.mykijunior.items;

import com.weldalia.mykijunior.Utils;

import org.json.JSONObject;

public class RequestSetPhonebookContact extends JSONObject {
    JSONObject request;
    String type = "setPhonebookContact";

    public RequestSetPhonebookContact() {
        try {
            request = new JSONObject();
            // The contact is fetched once, so the id and the JSON below come from the same contact
            // object.
            ContactItem contact = Utils.getEditingContact();

            JSONObject jreqObj = new JSONObject();
            jreqObj.put("type", type);
            jreqObj.put("xid", Utils.getUserName());
            jreqObj.put("wid", Utils.getWatchId());
            jreqObj.put("sToken", Utils.getSecurityToken());
            // A null editing contact throws here. The catch prints it and request stays without
            // jreq, so getRequest returns null.
            jreqObj.put("contactId", contact.getContactID());
            jreqObj.put("contact", contact.toJSON());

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
