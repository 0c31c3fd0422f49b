// Stand-in for Play Services' GoogleSignInClient, written from the app's calls
// (GoogleLoginActivity): the sign-in intent opens AccountChooserActivity; nothing is kept between
// sign-ins, so signing out has nothing to clear.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public void signOut() {
    }

    public Intent getSignInIntent() {
        return new Intent(activity, AccountChooserActivity.class);
    }
}
