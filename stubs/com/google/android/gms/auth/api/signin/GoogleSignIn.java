// Stand-in for Play Services' GoogleSignIn, written from the app's calls (GoogleLoginActivity):
// the account comes back in the result of AccountChooserActivity.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) == null) {
            return new Task<>(null, new ApiException("no account chosen"));
        }
        return new Task<>(new GoogleSignInAccount(data), null);
    }
}
