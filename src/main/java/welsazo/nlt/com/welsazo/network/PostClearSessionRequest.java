package welsazo.nlt.com.welsazo.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs {"ProjectId": ..., "Token": ...} to the clear-session URL and reads the response body as a
 * boolean.
 */
public class PostClearSessionRequest extends Request<Boolean> {

    private static final String TAG = NetworkManager.getTag();

    public static final String PROJ_ID_KEY = "ProjectId";
    public static final String TOKEN_KEY = "Token";


    private Response.Listener<Boolean> responseListener;
    private JSONObject params;

    /**
     * Charset for request.
     */
    private final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Content type for request.
     */
    private final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * Builds a POST request that clears the session of the given project; the body holds the
     * project id and the token as JSON.
     */
    public PostClearSessionRequest(String projectId, String token) {
        // The error listener is empty, so a failed request produces no log and no broadcast.
        super(Method.POST, NetworkManager.buildUrl(NetworkManager.COMMAND_CLEAR_SESSION), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // define our response listener
        responseListener = new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                Log.i(TAG, "session cleared: " + response.toString());
            }
        };

        // define our params JSON
        params = new JSONObject();
        try {
            // org.json removes a key when it is put with a null value, so a null id or token is
            // left out of the body.
            params.put(PROJ_ID_KEY, projectId);
            params.put(TOKEN_KEY, token);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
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
            // Boolean.valueOf is true only for "true" in any letter case. Bodies such as "1" or
            // "\"true\"" parse as false.
            parsed = Boolean.valueOf(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the charset named in the headers is
            // not supported.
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
            Log.i(TAG, "sending clear session request body");
            body = params == null ? null : params.toString().getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            Log.i(TAG, "Unsupported Encoding while trying to get the bytes of the request body using "
                    + PROTOCOL_CHARSET);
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
