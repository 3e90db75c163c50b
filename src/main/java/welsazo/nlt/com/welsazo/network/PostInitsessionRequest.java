package welsazo.nlt.com.welsazo.network;

import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.enums.Action;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * POSTs the current project info as JSON to start an upload session and reads the response body as
 * a boolean.
 */
public class PostInitsessionRequest extends Request<Boolean> {

    private Response.Listener<Boolean> responseListener;

    /**
     * Charset for request.
     */
    private final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Content type for request.
     */
    private final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    private static final String TAG = NetworkManager.getTag();

    public static final String PROJ_ID_KEY = "ProjectId";
    public static final String TOKEN_KEY = "Token";
    public static final String PROJ_NAME_KEY = "Name";
    public static final String PROJ_DESCRIPTION_KEY = "Description";


    JSONObject params;

    /**
     * Builds a POST request that initializes the upload session; the body is the current
     * project info serialized as JSON.
     */
    public PostInitsessionRequest() {
        super(Method.POST, NetworkManager.buildUrl(NetworkManager.COMMAND_INIT_SESSION), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors are only logged and no broadcast is sent, so nothing waiting on
                // INIT_SESSION_SUCCESFULL is told about the failure.
                Log.i(TAG, error.toString());
                error.printStackTrace();

            }
        });

        // define our response listener
        responseListener = new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                Log.i(TAG, "session created: " + response.toString());
                // Only a true body broadcasts success. A false body is logged and nothing else
                // happens.
                if (response) {
                    BroadcastManager.get().sendBroadcast(Action.INIT_SESSION_SUCCESFULL.name());
                }
            }
        };

        // define our params JSON
        params = NetworkManager.get().getProjectInfo().toJson();

        // Sets a 3600000 ms (one hour) timeout with 0 retries, so the request is sent exactly
        // once.
        setRetryPolicy(new DefaultRetryPolicy(3600000, 0, 0.0F));
    }

    /**
     * Parses the response body as a boolean.
     *
     * @param response Response from the network
     * @return The parsed response
     */
    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Boolean parsed;
        try {
            // Boolean.valueOf is true only for "true" in any letter case. Any other body parses as
            // false.
            parsed = Boolean.valueOf(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
        } catch (UnsupportedEncodingException e) {
            parsed = Boolean.valueOf(new String(response.data));
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Delivers the parsed response to the response listener.
     *
     * @param response The parsed response returned by
     *                 {@link #parseNetworkResponse(NetworkResponse)}
     */
    @Override
    protected void deliverResponse(Boolean response) {
        responseListener.onResponse(response);
    }

    /**
     * Returns the raw POST body to be sent: the params JSON encoded with the protocol charset.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = null;
        try {
            // The body comes from params, which is built once in the constructor, so the project
            // info must be complete before the request is created.
            Log.i(TAG, params.toString());
            body = params == null ? null : params.toString().getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            Log.i(TAG, "Unsupported Encoding while trying to get the bytes of"
                    + params.toString() + "using " + PROTOCOL_CHARSET);
        }
        return body;
    }

    /**
     * Returns the content type of the POST or PUT body.
     */
    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
}
