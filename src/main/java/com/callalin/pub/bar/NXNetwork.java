package com.callalin.pub.bar;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class NXNetwork {
    private static final String NXNetworkKeyStatus = "status";
    private static final String NXNetworkKeyErrorBody = "error";
    private static final String NXNetworkKeyErrorBodyCode = "code";
    private static final String NXNetworkKeyErrorBodyMessage = "message";
    public static final int MAX_RETRIES_COUNT = 2;
    public static final int TIME_OUT_MILLISECONDS = 30000;
    public static final float BACKOFF_MULTIPLIER = 1.5f;
    private static Handler _netHandler = null;
    private static RequestQueue _queue = null;
    
    enum Methods {
        GET, POST, PUT, DELETE
    }

    static String REPORT_API_URL = "http://203.0.113.30:8/reportlog";
    
    static void sendRequest(Context con, NXRequest req) {
        getHandler(con).post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = syncSendRequest(con, req.getMethod(), req.getUrl(), req.getBody(con));
                if (req.getCompleteHandler() != null) {
                    NXResponse response = new NXResponse(con, json);
                    req.getCompleteHandler().onResult(response);
                }
            }
        });
    }

    private static JSONObject syncSendRequest(Context con, Methods method, String url, final JSONObject body) {

        String logStr = "Request : ";
        logStr += url;
        logStr += (body == null) ? "" : body.toString();

        NXLog.d(logStr);
        
        JsonObjectRequest volleyRequest;
        if (TextUtils.equals(REPORT_API_URL, url)) {
            // if this api is report api, then return immediately
            StringRequest stringRequest = new StringRequest(toVolleyMethod(method), url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String logStr = "Response : ";
                    logStr += response;
                    NXLog.d(logStr);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        String logStr = "Response : ";
                        logStr += error.getLocalizedMessage();
                        NXLog.d(logStr);
                    }
                }
            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    return (body == null ? "" : body.toString()).getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_MILLISECONDS, MAX_RETRIES_COUNT, BACKOFF_MULTIPLIER));
            stringRequest.setShouldCache(false);
            
            getVolleyQueue(con).add(stringRequest);
            
            return null;
        } else {
            // if not, then wait for response...
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            volleyRequest = new JsonObjectRequest(toVolleyMethod(method), url, body, future, future);
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_MILLISECONDS, MAX_RETRIES_COUNT, BACKOFF_MULTIPLIER));
            volleyRequest.setShouldCache(false);

            getVolleyQueue(con).add(volleyRequest);
            
            JSONObject result = executeRequest(con, future);

            String respStr = "Response : ";
            respStr += result.toString();
            NXLog.d(respStr);
            
            return result;
            
        }
    }

    private static JSONObject executeRequest(Context con, RequestFuture<JSONObject> future) {
        try {
            return future.get(150, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            JSONObject result = new JSONObject();
            if (e instanceof TimeoutException) {
            	NXPatcher.Error err = NXPatcher.Error.timedOut();
            	putError(result, err.getCode(), err.getMessage());
                return result;
            }
            Throwable cause = e.getCause();
            if (cause instanceof VolleyError) {
                if (cause instanceof NoConnectionError) {
                    NXPatcher.Error err = NXPatcher.Error.connectionError();
                    putError(result, err.getCode(), err.getMessage());
                    return result;
                }

                VolleyError errorObj = (VolleyError) cause;
                NetworkResponse response = errorObj.networkResponse;
                if (response != null) {
                    try {
                        if (response.statusCode == 400 || response.statusCode == 403 || response.statusCode == 401) {
                            result.put(NXNetworkKeyStatus, response.statusCode);
                      
                            String jsonString = new String(response.data, "UTF-8");
                            JSONObject jsonResponse = new JSONObject(jsonString);
                            if (jsonResponse.has(NXNetworkKeyErrorBody)) {
                                JSONObject errorBody = jsonResponse.getJSONObject(NXNetworkKeyErrorBody);
                                result.put(NXNetworkKeyErrorBody, errorBody);
                            } else {
                                NXPatcher.Error err = NXPatcher.Error.serverFailed(Integer.toString(response.statusCode));
                                putError(result, err.getCode(), err.getMessage());
                            }
                            return result;
                        } else if (response.statusCode >= 500 && response.statusCode < 600) {
                            NXPatcher.Error err = NXPatcher.Error.serverFailed(Integer.toString(response.statusCode));
                            putError(result, err.getCode(), err.getMessage());
                            return result;
                        }
                    } catch (JSONException | UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        handleUnexpectedError(con, result, e1);
                        return result;
                    }
                }
            }
            handleUnexpectedError(con, result, e);
            return result;
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            handleUnexpectedError(con, result, e);
            return result;
        }
    }

    static void sendRequest(final Context con, final Methods method, final String url, final JSONObject body, final CompleteHandler handler) {
        getHandler(con).post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    JSONObject json = syncSendRequest(con, method, url, body);
                    NXResponse response = new NXResponse(con, json);
                    handler.onResult(response);
                } else {
                    syncSendRequest(con, method, url, body);
                }
            }
        });
    }

    private static int toVolleyMethod(Methods method) {
        switch (method) {
            case POST:
                return Request.Method.POST;
            case DELETE:
                return Request.Method.DELETE;
            case PUT:
                return Request.Method.PUT;
            default:
                return Request.Method.GET;
        }
    }

    private static void putError(JSONObject json, int code, String message) {
        try {
            JSONObject error = new JSONObject();
            if (code > 0) {
                error.put(NXNetworkKeyErrorBodyCode, code);
            }
            error.put(NXNetworkKeyErrorBodyMessage, message);
            json.put(NXNetworkKeyErrorBody, error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void handleUnexpectedError(Context con, JSONObject result, Exception e) {
        NXPatcher.Error err = NXPatcher.Error.unexpectedNetworkResponse();
        putError(result, err.getCode(), err.getMessage());
        String detailedMessage = NXFileManager.getStackTrace(e);
        if (e instanceof JSONException) {
            detailedMessage = NXFileManager.getStackTraceStringOnly(e);
        }
        NXReport.getInstance().reportError(e.getLocalizedMessage(), detailedMessage);
    }

    private static RequestQueue getVolleyQueue(Context con) {
        if (_queue == null) {
            _queue = Volley.newRequestQueue(con);
        }

        return _queue;
    }
    private static Handler getHandler(final Context con) {
        if (_netHandler == null) {
            HandlerThread handlerThread = new HandlerThread("com.callalin.pub.bar.network");
            handlerThread.start();
            _netHandler = new Handler(handlerThread.getLooper());

            // update the security provider
            _netHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateProvider(con);
                }
            });
        }
        return _netHandler;
    }

    static String convertIp(String ipString){
        if (TextUtils.isEmpty(ipString)) {
            return ipString;
        }
        if(ipString.contains("://")) {
            ipString = ipString.substring(ipString.lastIndexOf("://") + 3);
        }

        String ipOnly = ipString.contains("/") ? ipString.substring(0, ipString.indexOf("/")) : ipString;
        try {
            InetAddress address = InetAddress.getByName(ipOnly);
            if (address != null) {
                return address.getHostAddress();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    interface CompleteHandler {
        void onResult(NXResponse response);
    }

    private static void updateProvider(Context con) {
        try {
            ProviderInstaller.installIfNeeded(con);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }
}
