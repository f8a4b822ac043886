package com.callalin.pub.bar;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts error reports to NXNetwork's report API, fire-and-forget. */
final class NXReport {
    private static final NXReport INSTANCE = new NXReport();

    private NXReport() {}

    static NXReport getInstance() {
        return INSTANCE;
    }

    /**
     * Called from inside NXNetwork's request path, where its handler and queue already exist, so
     * no Context is needed to reach them.
     */
    void reportError(String message, String detail) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", BuildConfig.REPORT_LOG_TYPE);
            body.put("version", BuildConfig.SERVICE_VERSION);
            body.put("message", message);
            body.put("detail", detail);
        } catch (JSONException e) {
            NXLog.d("reportError: " + e.getMessage());
        }
        NXNetwork.sendRequest(null, NXNetwork.Methods.POST, NXNetwork.REPORT_API_URL, body, null);
    }
}
