package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONObject;

/** The reply handed to a request's complete handler; the JSON is null for the report request. */
class NXResponse {
    private final JSONObject json;

    NXResponse(Context con, JSONObject json) {
        this.json = json;
    }

    JSONObject getJson() {
        return json;
    }
}
