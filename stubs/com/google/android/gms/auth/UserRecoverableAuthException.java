package com.google.android.gms.auth;

import android.content.Intent;

// Stand-in for Play Services' UserRecoverableAuthException, written from the calls that the
// served GoogleAccountCredential (UserRecoverableAuthIOException) and GoogleLoginActivity make.
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
