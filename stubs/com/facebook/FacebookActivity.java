// Stand-in for the Facebook login screen (a sign-in service that can't be had here), written from
// the app's calls: LoginManager.logInWithPublishPermissions starts it for a result with request
// code LoginManager.REQUEST_CODE and extras "permissions" (String ArrayList) and "audience".
// The user types an id and a name and logs in, or goes back (cancel).
//
// Result Intent (a test may answer with shadowOf(activity).receiveResult(...)):
//   RESULT_OK with "user_id" (String, required) and "user_name" (String): success. Optional:
//     "granted" / "declined" (String ArrayLists; granted defaults to the requested permissions
//     that are not declined), "expires_in" (long seconds, default 60 days; 0 or less is expired).
//   RESULT_CANCELED (or no data): cancel.
//   "error" (String) with any result code: error with that message.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookActivity extends Activity
{
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_AUDIENCE = "audience";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_GRANTED = "granted";
    public static final String EXTRA_DECLINED = "declined";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Facebook login\nAsks for: " + getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS)
                + "\nAudience: " + getIntent().getStringExtra(EXTRA_AUDIENCE));
        final EditText userId = new EditText(this);
        userId.setHint("User id");
        final EditText userName = new EditText(this);
        userName.setHint("Name");
        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (TextUtils.isEmpty(userId.getText())) {
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, userId.getText().toString())
                        .putExtra(EXTRA_USER_NAME, userName.getText().toString()));
                finish();
            }
        });
        layout.addView(text);
        layout.addView(userId);
        layout.addView(userName);
        layout.addView(login);
        setContentView(layout);
    }
}
