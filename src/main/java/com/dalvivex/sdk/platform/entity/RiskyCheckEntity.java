/*
 * Holds a risk-check answer: its id, an action, and the captcha parameters as a Gson JsonObject,
 * which is converted to org.json form for the captcha.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/** The risk check before a protected call: what the server asks first (a captcha or nothing). */
public class RiskyCheckEntity {
    private String id;
    private String action;
    private JsonObject geetest;

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public JsonObject getGeetest() {
        return geetest;
    }

    /** A captcha can be shown when the server gave its parameters and the captcha service is up. */
    public boolean isGee() {
        // Requires success to be present and equal to 1. A missing geetest object or success key
        // gives false rather than an exception.
        return geetest != null && geetest.has("success") && geetest.get("success").getAsInt() == 1;
    }

    /** The captcha parameters, with the check's id as "request_id". */
    public JSONObject toGeeJson() {
        try {
            // Reparses the Gson object's text into a new org.json object, so adding request_id
            // leaves geetest unchanged. With no parameters, it starts from an empty object.
            JSONObject json = geetest == null ? new JSONObject() : new JSONObject(geetest.toString());
            json.put("request_id", id);
            return json;
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
