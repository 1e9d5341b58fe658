/*
 * Base Volley request that queues itself when built, adds device, version, language and auth
 * headers, and unwraps the backend's ApiResponse envelope into the caller's model class. The
 * constructor sets the retry policy and adds the request to one static RequestQueue. On the
 * network thread, parseNetworkResponse turns the body into either a model or a VolleyError. Volley
 * then passes the model to deliverResponse and the listener, or the error to the error listener.
 * Subclasses can adjust headers through appendHeaders and the timeout through timeoutDuration.
 */
package io.valralor.android.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.valralor.android.App;
import io.valralor.android.utils.UserAuth;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RequestModel<Model> extends Request<Model> {

    public static final String HEADER_PARAM_KEY_VERSION_CODE = "X-ANDROID-VERSION-CODE";
    public static final String HEADER_PARAM_KEY_UUID = "X-ANDROID-UUID";
    public static final String HEADER_PARAM_KEY_AUTHORIZED = "X-Authorized";
    public static final String HEADER_PARAM_KEY_LANGUAGE = "X-Language";

    private final Context context;
    private final Response.Listener<Model> listener;
    private final Gson gson = new Gson();
    private final Class<Model> clazz;

    /**
     * getParams returns this map directly; Volley treats null as having no form parameters to
     * encode.
     */
    private Map<String, String> params = null;
    /**
     * Static, so all instances of every subclass share one queue for the life of the process.
     */
    private static RequestQueue requestQueue;

    public RequestModel(
            Context context,
            int method,
            String url,
            Class<Model> clazz,
            Response.Listener<Model> listener,
            Response.ErrorListener errorListener) {

        super(method, url, errorListener);

        this.context = context;
        this.clazz = clazz;
        this.listener = listener;

        // One retry is allowed, and its timeout grows by 1.5 times itself: with the default this
        // is 5000 ms, then 12500 ms.
        setRetryPolicy(new DefaultRetryPolicy(timeoutDuration(), 1, 1.5f));

        // With a null context the request is built but not queued; getRequestQueue also needs a
        // non-null context.
        if (context != null) {
            getRequestQueue().add(this);
        }

        // Because the constructor calls getHeaders, appendHeaders overrides run before the
        // subclass constructor has finished, so they must not rely on subclass fields.
        log(getHeaders() + "\n" + getMethodName() + " " + getUrl() + "\n" + getParams());

    }

    private String getMethodName() {
        switch (getMethod()) {
            case Method.GET:
                return "GET";
            case Method.POST:
                return "POST";
            default:
                // Other methods print Volley's numeric method code.
                return String.valueOf(getMethod());
        }
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // One queue for every request, made by the first; the application context avoids
            // holding an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // App.INSTANCE must exist before any request is built, because the constructor already
        // reaches this method.
        headers.put(HEADER_PARAM_KEY_UUID, App.INSTANCE.getInstanceUUID());
        headers.put(HEADER_PARAM_KEY_VERSION_CODE, String.valueOf(102));

        if (App.INSTANCE.settings != null && App.INSTANCE.settings.getSelectedLanguage() != null) {
            headers.put(HEADER_PARAM_KEY_LANGUAGE, App.INSTANCE.settings.getSelectedLanguage().code);
        }

        // When no token is stored (null or empty), the auth header is left out rather than sent
        // empty.
        String token = UserAuth.getToken(context);
        if (!TextUtils.isEmpty(token)) {
            headers.put(HEADER_PARAM_KEY_AUTHORIZED, token);
        }
        // Runs last, so a subclass can add headers or overwrite any of those set above.
        appendHeaders(headers);
        return headers;
    }

    protected void appendHeaders(HashMap<String, String> headers) {
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected final void deliverResponse(Model response) {
        listener.onResponse(response);
    }

    @Override
    protected final Response<Model> parseNetworkResponse(NetworkResponse response) {
        try {

            // The charset comes from the Content-Type header, with Volley's default used when none
            // is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            log(json);

            // Do gson parsing twice because of result
            Type type = new TypeToken<ApiResponse<Model>>() {}.getType();
            ApiResponse<Model> apiResponse = gson.fromJson(json, type);

            // Gson returns null for an empty body, and that ends up here.
            if (apiResponse != null) {
                // A non-null error takes priority and success is not checked. The error's message
                // becomes the text of the VolleyError given to the error listener.
                if (apiResponse.error != null) {
                    // Backend error
                    return Response.error(new VolleyError(apiResponse.error.message));
                }

                // Model is erased at runtime, so the first parse leaves result as Gson's generic
                // maps. Converting it back to JSON and parsing it with clazz produces the real
                // type, for example a Login. A null result becomes "null" and parses back to null.
                String strResult = gson.toJson(apiResponse.result);
                return Response.success(gson.fromJson(strResult, clazz), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // No valid response
                return Response.error(new VolleyError("No response"));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Malformed JSON is reported as a ParseError instead of crashing the network thread.
            return Response.error(new ParseError(e));
        }
    }

    private void log(String log) {
    }

    /**
     * This runs during the base constructor, so overrides must not read subclass fields.
     */
    protected int timeoutDuration() {
        return 5000;
    }

}
