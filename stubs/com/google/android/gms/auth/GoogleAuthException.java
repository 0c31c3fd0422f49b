package com.google.android.gms.auth;

// Stand-in for Play Services' GoogleAuthException, written from the calls that the served
// GoogleAccountCredential and GoogleLoginActivity make: what GoogleAuthUtil.getToken throws.
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
