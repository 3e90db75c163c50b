/*
 * Holds the app-wide Volley request queue, the current project info and a default error listener
 * in one singleton that is created on first use, and maps command names to server URLs. Request
 * classes take their URL from buildUrl and often their error listener from here, then go through
 * addToRequestQueue. The project info is shared state: login stores its token in it, the
 * init-session request serializes it, and buildUrl reads its id for upload URLs.
 */
package welsazo.nlt.com.welsazo.network;

import android.util.Log;

import welsazo.nlt.com.welsazo.WelsaZoApp;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.ProjectInfo;
import welsazo.nlt.com.welsazo.model.enums.Action;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class NetworkManager {

    private static final String TAG = "_NetworkManager";

    /**
     * Created on the first get() call and reused after that.
     */
    private static NetworkManager instance;
    private RequestQueue queue;
    private String accessToken;
    private ProjectInfo projectInfo;

    private Response.ErrorListener defaultErrorListener;

    /** The upload service's address; the system property welsazo.upload.server points elsewhere. */
    private static final String SERVER = System.getProperty("welsazo.upload.server", "http://upload-server" +
            ".example/api");
    /**
     * Generic and upload commands go under /Transfer and authorize goes under /Account; the
     * clear-session path is already complete.
     */
    private static final String SERVER_PATH = SERVER + "/Transfer";
    private static final String SERVER_PATH_AUTHORIZE = SERVER + "/Account";
    private static final String SERVER_PATH_CLEAR_SESSION = SERVER + "/video/DeleteVideoSession";

    // COMMAND STATIC ROUTES
    public static final String COMMAND_AUTH = "/Authorize";
    public static final String COMMAND_INIT_SESSION = "/InitSessionByProjectInfo";
    public static final String COMMAND_UPLOAD_VIDEO = "/UploadVideo";
    public static final String COMMAND_UPLOAD_VIDEO_IOS = "/UploadVideoIos";
    public static final String COMMAND_UPLOAD_VIDEO_PARTIAL = "/UploaVideoPartial";
    /**
     * A marker, not a path segment: buildUrl maps it to SERVER_PATH_CLEAR_SESSION and does not
     * append it.
     */
    public static final String COMMAND_CLEAR_SESSION = "COMMAND_CLEAR_SESSION";

    // APP AUTH CREDENTIALS
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_NAME = "Welsazo";


    /**
     * Singleton Instance
     */
    private NetworkManager() {
        // build the error listener
        buildErrorListener();

        // start volley request queue
        if (queue == null) {
            queue = Volley.newRequestQueue(WelsaZoApp.getAppContext());
        }
        VolleyLog.setTag(TAG);
        // Starts with an empty project info, so getProjectInfo is non-null before any data
        // arrives.
        projectInfo = new ProjectInfo();
    }

    public static NetworkManager get() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }


    /**
     * Routes by exact string match: "/InitSessionByProjectInfo" gives SERVER +
     * "/Transfer/InitSessionByProjectInfo", and "/Authorize" gives SERVER + "/Account/Authorize".
     * Other commands, including COMMAND_UPLOAD_VIDEO_IOS, fall to the last branch, and a null
     * command throws NullPointerException.
     */
    public static String buildUrl(String command) {
        StringBuilder builder = new StringBuilder();

        if (command.equals(NetworkManager.COMMAND_AUTH)) {
            builder.append(SERVER_PATH_AUTHORIZE).append(command);
        } else if (command.equals(NetworkManager.COMMAND_UPLOAD_VIDEO) ||
                command.equals(NetworkManager.COMMAND_UPLOAD_VIDEO_PARTIAL)) {

            // Appends the current project id as a query parameter, for example
            // "/Transfer/UploadVideo?id=" plus the id; calling get() here also creates the
            // singleton if needed.
            builder.append(SERVER_PATH).append(command).append("?id=").append(NetworkManager.get().getProjectInfo().getId());
        } else if (command.equals(COMMAND_CLEAR_SESSION)) {
            builder.append(SERVER_PATH_CLEAR_SESSION);
        } else {
            builder.append(SERVER_PATH).append(command);
        }

        return builder.toString();
    }

    private void buildErrorListener() {
        defaultErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "error: " + error.toString());

                // networkResponse is null when no HTTP reply arrived, so only a real 401 status
                // broadcasts LOGIN_ERROR.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    BroadcastManager.get().sendBroadcast(Action.LOGIN_ERROR.name());
                }
            }
        };
    }

    public Response.ErrorListener getDefaultErrorListener() {
        return defaultErrorListener;
    }

    public void addToRequestQueue(Request request) {
        queue.add(request);
    }

    public static String getTag() {
        return TAG;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    /**
     * Replaces the object instead of clearing it, so code still holding the old ProjectInfo keeps
     * its old values.
     */
    public void cleanProjectInfo() {
        projectInfo = new ProjectInfo();
    }

    /**
     * Fills the existing project info in place from the JSON, creating one first only if it is
     * null.
     */
    public void setProjectInfo(JSONObject jsonObject) {
        if (projectInfo == null) {
            projectInfo = new ProjectInfo();
        }

        projectInfo.fromJSON(jsonObject);
    }
}
