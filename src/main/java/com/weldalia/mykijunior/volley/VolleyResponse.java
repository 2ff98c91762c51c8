package com.weldalia.mykijunior.volley;

/**
 * Callback for a request: VolleySingleton stores the reply text with setResponse and then calls
 * run(). Only the last reply is kept; a null or missing reply reads back as "".
 * Subclasses are anonymous and call their outer class's methods unqualified, so this class adds
 * no other visible names.
 */
public abstract class VolleyResponse {

    private String response = "";

    public abstract void run();

    public void setResponse(String response) {
        this.response = response != null ? response : "";
    }

    public String getResponse() {
        return response;
    }
}
