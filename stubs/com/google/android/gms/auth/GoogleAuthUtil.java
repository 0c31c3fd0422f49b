package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// Sign-in stand-in for Play Services' GoogleAuthUtil, written from the calls the served
// GoogleAccountCredential makes (getToken, clearToken): it issues a random bearer token to a Google
// account the device holds and keeps it until cleared, or asks for the user's consent first.
// accountForToken is the lookup the replacement YouTube server (com.google.stub.StubServer) uses to
// know its caller.
public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>(); // token -> account

    private GoogleAuthUtil() {
    }

    /**
     * The scope is ignored, so an account gets one token for every scope; Play Services issues
     * tokens per scope.
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Account held = null;
        if (accountName != null) {
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                held = accountName.equals(account.name) ? account : held;
            }
        }
        if (held == null) {
            throw new GoogleAuthException("No Google account on the device: " + accountName);
        }
        // An account whose user has not yet allowed the app (user data "consent" = "required")
        // needs the consent screen first; its result carries the account name.
        if ("required".equals(AccountManager.get(context).getUserData(held, "consent"))) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent("com.google.android.gms.auth.CONSENT").putExtra("authAccount", accountName));
        }
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getValue().equals(accountName)) {
                return entry.getKey();
            }
        }
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, accountName);
        return token;
    }

    public static synchronized void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        tokens.remove(token);
    }

    public static synchronized String accountForToken(String token) {
        return token == null ? null : tokens.get(token);
    }
}
