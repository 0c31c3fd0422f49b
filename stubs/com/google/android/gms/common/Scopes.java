// Stand-in for Play Services' Scopes, written from the app's calls: the scope name the app uses.
package com.google.android.gms.common;

public final class Scopes {
    public static final String PROFILE = "profile";
}
