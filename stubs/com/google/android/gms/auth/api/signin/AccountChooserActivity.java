// Stand-in for Play Services' sign-in screen, written from the app's calls (GoogleLoginActivity):
// lists the device's accounts of type com.google; a tap returns RESULT_OK with the account name
// ("authAccount") and its AccountManager user data (displayName, photoUrl, id, givenName,
// familyName) as extras; back returns RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AccountChooserActivity extends Activity {
    static final String ACCOUNT_TYPE = "com.google";
    static final String[] PROFILE_KEYS = {"displayName", "photoUrl", "id", "givenName", "familyName"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AccountManager manager = AccountManager.get(this);
        final Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Account account = accounts[position];
                Intent result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                for (String key : PROFILE_KEYS) result.putExtra(key, manager.getUserData(account, key));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(list);
    }
}
