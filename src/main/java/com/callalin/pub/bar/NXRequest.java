/*
 * Immutable holder for one network call's method, URL, JSON body and completion callback, handed
 * to NXNetwork.sendRequest and read back through the getters.
 */
package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONObject;

class NXRequest {
    private final NXNetwork.Methods method;
    private final String url;
    private final JSONObject body;
    private final NXNetwork.CompleteHandler completeHandler;

    /**
     * The fields are final, so a request cannot change after it is built; the body is kept by
     * reference.
     */
    NXRequest(NXNetwork.Methods method, String url, JSONObject body, NXNetwork.CompleteHandler completeHandler) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.completeHandler = completeHandler;
    }

    NXNetwork.Methods getMethod() {
        return method;
    }

    String getUrl() {
        return url;
    }

    JSONObject getBody(Context con) {
        return body;
    }

    NXNetwork.CompleteHandler getCompleteHandler() {
        return completeHandler;
    }
}
