// Stand-in for Play Services' ApiException, written from the app's calls: the failure a sign-in
// task reports.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
