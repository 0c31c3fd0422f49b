/*
 * Starts a Facebook login as soon as the activity is created and finishes on every outcome.
 * Success sets RESULT_OK, cancel finishes with the default result, and an error shows a short
 * toast first. Results from screens opened during the login come back through onActivityResult and
 * are forwarded to FacebookLiveManager.
 */
package com.pelrerel.cast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.pelrerel.cast.R;
import com.pelrerel.cast.live.FacebookLiveManager;

/**
 * Logs in to Facebook through FacebookLiveManager and closes when the login succeeds (RESULT_OK),
 * is cancelled or fails (with a toast).
 */
public class FacebookLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookLiveManager.getInstance(getApplicationContext()).logIn(this, new FacebookLiveManager.LoginCallback() {
            @Override
            public void onLoginSuccess(LoginResult loginResult) {
                // The caller sees RESULT_OK only on success; cancel and error finish with the
                // default result, RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onLoginError(FacebookException exception) {
                Toast.makeText(getApplicationContext(), R.string.fb_login_failed, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login screen opened by logIn reports back here, so this forwarding is what lets one
        // of the callbacks above run and finish the activity.
        FacebookLiveManager.getInstance(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
    }
}
