/*
 * Stand-in for the Facebook SDK's profile (a sign-in service: not rebuilt here): the profile of the
 * user the login stand-in signed in, until log-out.
 */
package com.facebook;

public class Profile {

    private static Profile current;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }
}
