/*
 * Stand-in for the Facebook SDK's login manager (a sign-in service: not rebuilt here). A login
 * starts an activity for result with LOGIN_REQUEST_CODE; when that result comes back OK through
 * the registered CallbackManager, a token with the asked permissions and a profile are made and
 * the callback's onSuccess runs, otherwise its onCancel. No key or account is checked.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 3110;
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";

    private static final LoginManager instance = new LoginManager();

    private final Set<String> requestedPermissions = new HashSet<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(), requestedPermissions);
                    AccessToken.setCurrentAccessToken(token);
                    Profile.setCurrentProfile(new Profile("WelsaZo user"));
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * Any permission is taken here, unlike the SDK, which throws FacebookException for one that is
     * not a publish permission.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions.clear();
        requestedPermissions.addAll(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[0]));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
