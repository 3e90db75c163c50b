/*
 * Stand-in for the Dropbox SDK v1 app key pair (a sign-in service: not rebuilt here). The key is
 * kept, never checked.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
