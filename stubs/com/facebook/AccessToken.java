/*
 * Stand-in for the Facebook SDK's access token (a sign-in service: not rebuilt here). The current
 * token is the one the login stand-in made; logging out clears it.
 */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Set<String> permissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * Returns the raw token, unlike the SDK, which hides it.
     */
    @Override
    public String toString() {
        return token;
    }
}
