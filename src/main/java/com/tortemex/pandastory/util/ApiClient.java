/*
 * Builds backend GET URLs from the api_base_url string resource plus a path and query. It sends
 * them through the application's shared Volley queue under the caller's tag and passes the raw
 * body to the caller's listener. Callers then turn the body into an HttpResponse with
 * parseResponse and check its code with isSuccess.
 */
package com.tortemex.pandastory.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.R;
import com.tortemex.pandastory.model.http.HttpResponse;

import java.io.UnsupportedEncodingException;

/**
 * Backend requests and response parsing.
 */
public class ApiClient {

    /**
     * GET request whose body is always decoded as UTF-8.
     */
    private static class Utf8StringRequest extends StringRequest {
        Utf8StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String body;
            // Decodes as UTF-8 whatever the Content-Type charset says; the fallback to the
            // platform default runs only if UTF-8 were unsupported.
            try {
                body = new String(response.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                body = new String(response.data);
            }
            // Cache headers are still parsed, although send turns caching off for these requests.
            return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /**
     * The response envelope, or null if the text is not valid JSON.
     */
    public static HttpResponse parseResponse(String json) {
        return JsonUtils.fromJson(json, HttpResponse.class);
    }

    public static boolean isSuccess(int code) {
        // Only envelope code 200 counts as success; any other code is a failure even when the HTTP
        // exchange itself succeeded.
        return code == 200;
    }

    /**
     * GET {base}audio/list?categoryId=&size=&time=
     */
    public static void requestAudioList(int categoryId, int size, int time, Response.Listener<String> listener,
                                        Response.ErrorListener errorListener, String tag) {
        // Values are joined without encoding, which works because all are ints, e.g. categoryId 1,
        // size 20, time 0 give audio/list?categoryId=1&size=20&time=0.
        send("audio/list?categoryId=" + categoryId + "&size=" + size + "&time=" + time, listener, errorListener, tag);
    }

    /**
     * GET {base}program/audios?programId=&size=&time=
     */
    public static void requestProgramAudios(int programId, int size, int time, Response.Listener<String> listener,
                                            Response.ErrorListener errorListener, String tag) {
        send("program/audios?programId=" + programId + "&size=" + size + "&time=" + time, listener, errorListener, tag);
    }

    private static void send(String path, Response.Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        String url = MainApplication.getContext().getString(R.string.api_base_url) + path;
        StringRequest request = new Utf8StringRequest(url, listener, errorListener);
        // Each call goes to the network; responses are not stored in Volley's cache.
        request.setShouldCache(false);
        // The tag lets cancelPendingRequests drop every request that carries it in one call.
        MainApplication.getInstance().addToRequestQueue(request, tag);
    }
}
