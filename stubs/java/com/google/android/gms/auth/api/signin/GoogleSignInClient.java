/**
 * Stand-in for Google sign-in's client: builds the sign-in intent from its options (extras
 * "server_client_id", "request_id", "request_email", "request_profile") and signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("server_client_id", options.serverClientId);
        intent.putExtra("request_id", options.requestId);
        intent.putExtra("request_email", options.requestEmail);
        intent.putExtra("request_profile", options.requestProfile);
        return intent;
    }

    /** Forgets the last signed-in account; the returned task has already succeeded. */
    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return Task.succeeded(null);
    }
}
