/*
 * Stand-in for the Dropbox SDK v1 Android session (a sign-in service: not rebuilt here). Starting
 * the OAuth2 sign-in marks it done with a token of its own making (no key is checked);
 * authenticationSuccessful() is then true until finishAuthentication() moves that token onto the
 * session; unlink() drops the token.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

    /** The sign-in that finished in the stand-in's browser and is not yet taken by a session. */
    private static String signedInToken;

    private final AppKeyPair appKeyPair;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void startOAuth2Authentication(Context context) {
        signedInToken = appKeyPair.key.hashCode() + "-" + UUID.randomUUID();
    }

    public boolean authenticationSuccessful() {
        return signedInToken != null;
    }

    public void finishAuthentication() {
        if (signedInToken == null) {
            throw new IllegalStateException("no finished sign-in");
        }
        accessToken = signedInToken;
        signedInToken = null;
    }

    public void unlink() {
        accessToken = null;
    }
}
