/**
 * Stand-in for Google sign-in's entry point. The result intent of the sign-in activity decides
 * the outcome: extras "id" (and "id_token") are a signed-in account, which becomes the last
 * signed-in one; an int extra "status_code" is a failure with that status; null data, or data
 * naming no account, is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_ID_TOKEN = "id_token";
    private static final String EXTRA_STATUS_CODE = "status_code";

    /**
     * Kept only in memory, so it is lost when the process ends. Google sign-in keeps it across
     * restarts.
     */
    private static volatile GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.failed(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        if (data.hasExtra(EXTRA_STATUS_CODE)) {
            return Task.failed(new ApiException(data.getIntExtra(EXTRA_STATUS_CODE, 0)));
        }
        String id = data.getStringExtra(EXTRA_ID);
        if (id == null) {
            return Task.failed(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN));
        setLastSignedInAccount(account);
        return Task.succeeded(account);
    }

    static void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }
}
