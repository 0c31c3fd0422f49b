// Stand-in for Play Services' GooglePlayServicesUtil, written from the app's calls
// (GoogleLoginActivity): services are always available, so the status is SUCCESS (0) and any
// other status is one the user can fix through the error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    static final int SUCCESS = 0;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    public static boolean isUserRecoverableError(int status) {
        return status != SUCCESS;
    }

    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + status)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
