/*
 * Sends the login and password, along with the app key and app name, to the authorize endpoint. On
 * a reply it stores the returned token in the shared project info and broadcasts LOGIN_SUCCESSFUL.
 * Errors go to the shared default listener, which broadcasts LOGIN_ERROR on a 401.
 */
package welsazo.nlt.com.welsazo.network;

import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.enums.Action;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostLoginRequest extends Request<String> {

    private static final String TAG = NetworkManager.getTag();

    private Response.Listener<String> responseListener;

    private static final String KEY_LOGIN = "Login";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_APP_KEY = "AppKey";
    private static final String KEY_APP_NAME = "AppName";
    private static final String KEY_TOKEN = "Token";

    /**
     * Charset for request.
     */
    private final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Content type for request.
     */
    private final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json;");

    private String login;
    private String password;

    /**
     * Takes its URL and error listener from NetworkManager, which this call creates if it does not
     * exist yet.
     */
    public PostLoginRequest(String login, String password) {
        super(Method.POST, NetworkManager.buildUrl(NetworkManager.COMMAND_AUTH),
                NetworkManager.get().getDefaultErrorListener());
        this.login = login;
        this.password = password;

        // define our response listener
        responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "login response received");

                // parse response to extract our token value
                try {
                    JSONObject object = new JSONObject(response);
                    // Expects a JSON object with a "Token" field; a non-JSON body or a missing
                    // field throws JSONException, which skips the success broadcast.
                    NetworkManager.get().getProjectInfo().setToken(object.getString(KEY_TOKEN));
                } catch (JSONException exception) {
                    exception.printStackTrace();
                    return;
                }

                // notify login success
                BroadcastManager.get().sendBroadcast(Action.LOGIN_SUCCESSFUL.name());
            }
        };

        // Sets a one-hour timeout (3,600,000 ms) with no retries and no backoff, so a login
        // request is never resent.
        setRetryPolicy(new DefaultRetryPolicy(3600000, 0, 0.0F));
    }

    /**
     * getBody is not overridden, so Volley's default encodes this map as a form-encoded request
     * body.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_LOGIN, login);
        params.put(KEY_PASSWORD, password);
        params.put(KEY_APP_KEY, NetworkManager.APP_KEY);
        params.put(KEY_APP_NAME, NetworkManager.APP_NAME);

        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes the body with the charset from the response headers and falls back to the
            // platform default if that charset is unsupported.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        responseListener.onResponse(response);
    }

}
