// Stand-in for Play Services' GoogleSignInAccount, written from the app's calls
// (GoogleLoginActivity): the account chosen in AccountChooserActivity, with the profile that the
// device's AccountManager holds for it as user data. No tokens are issued here.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;

public class GoogleSignInAccount {
    private final Intent data;

    GoogleSignInAccount(Intent data) {
        this.data = data;
    }

    public Account getAccount() {
        return new Account(getEmail(), AccountChooserActivity.ACCOUNT_TYPE);
    }

    public String getEmail() {
        return data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    }

    public Uri getPhotoUrl() {
        String url = data.getStringExtra("photoUrl");
        return url == null ? null : Uri.parse(url);
    }

    public String getDisplayName() {
        return data.getStringExtra("displayName");
    }

    public String getId() {
        return data.getStringExtra("id");
    }

    public String getGivenName() {
        return data.getStringExtra("givenName");
    }

    public String getFamilyName() {
        return data.getStringExtra("familyName");
    }

    public String getIdToken() {
        return null;
    }

    public String getServerAuthCode() {
        return null;
    }
}
