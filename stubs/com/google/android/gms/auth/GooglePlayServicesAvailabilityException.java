package com.google.android.gms.auth;

import android.content.Intent;

// Stand-in for Play Services' GooglePlayServicesAvailabilityException, written from the calls that
// the served GoogleAccountCredential (GooglePlayServicesAvailabilityIOException) makes.
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
