/*
 * Carries a project's token, id, name and description, exchanged as JSON under the Token,
 * ProjectId, Name and Description keys. fromJSON fills all four fields from an object and toJson
 * writes them back. Id access and successful serialization are logged under the network manager's
 * tag.
 */
package welsazo.nlt.com.welsazo.model;

import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.network.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectInfo {

    public static final String TOKEN_KEY = "Token";
    public static final String PROJ_ID_KEY = "ProjectId";
    public static final String PROJ_NAME_KEY = "Name";
    public static final String PROJ_DESCRIPTION_KEY = "Description";

    private String token;
    private String id;
    public boolean isUploaded = false;

    private String name;
    private String desc;

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        // If any of name, id or token is null or empty, an empty object is returned. For example,
        // a token of "" gives {}.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(token)) {
            try {
                result.put(TOKEN_KEY, token);
                result.put(PROJ_ID_KEY, id);
                result.put(PROJ_NAME_KEY, name);
                // JSONObject.put with a null value removes the key, so a null description leaves
                // Description out of the result.
                result.put(PROJ_DESCRIPTION_KEY, desc);
                Log.i(NetworkManager.getTag(), result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getId() {
        Log.i(NetworkManager.getTag(), "getting proj id: " + id);
        return id;
    }

    public void setId(String id) {
        Log.i(NetworkManager.getTag(), "setting proj id: " + id);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * optString yields "" for a missing key, so all four fields are overwritten. An input without
     * Token makes a later toJson return {}.
     */
    public void fromJSON(JSONObject projInfo) {
        token = projInfo.optString(TOKEN_KEY);
        id = projInfo.optString(PROJ_ID_KEY);
        name = projInfo.optString(PROJ_NAME_KEY);
        desc = projInfo.optString(PROJ_DESCRIPTION_KEY);
    }
}
