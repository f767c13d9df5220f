/*
 * Sends JSON POST requests through one shared Volley queue. init must run before request, since
 * request adds to requestQueue and only init creates it. Later init calls keep the first queue.
 */
package com.umeng.sdk.impl;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.xiaomi.gamecenter.sdk.LogUtil;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class VolleyUtil {

    public static void request(String url,
                               Map<String, Object> data,
                               Map<String, String> headers,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        // Null callbacks are replaced: a missing success listener ignores the reply, and a missing
        // error listener logs the error.
        if (listener == null) {
            listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            };
        }
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.e(error.toString());
                }
            };
        }
        // The body is the data map turned into a JSONObject. getHeaders returns an empty map when
        // no headers were passed.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(data), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                if (headers == null) {
                    return Collections.emptyMap();
                }
                return headers;
            }
        };
        requestQueue.add(request);
    }

    public static void init(Context context) {
        if (requestQueue == null) {
            // A HurlStack with a null URL rewriter sends URLs unchanged.
            requestQueue = Volley.newRequestQueue(context, new HurlStack(null));
        }
    }

    public static RequestQueue requestQueue;
}
