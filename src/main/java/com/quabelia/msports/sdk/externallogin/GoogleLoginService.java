/*
 * Runs Google Sign-In for an Activity and reports the account ID and ID token, a cancellation, or
 * an error to the events handler. Nothing is set up at construction. doLogin builds the sign-in
 * client for the given Activity, signs out any previous account, then starts the sign-in screen
 * with request code RC_SIGN_IN. The result comes back through onActivityResult, and
 * handleSignInResult maps it to success, a retry request on INTERNAL_ERROR, a cancellation, or a
 * general error. currentActivity and mGoogleSignInClient are kept between calls, so doLogin must
 * run before showSignInActivity.
 */
package com.quabelia.msports.sdk.externallogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dorvolin.sdk.core.CoreUtils;

public class GoogleLoginService
{
    private static final String LOG_TAG = "GoogleLoginService";

    private GoogleSignInClient mGoogleSignInClient;

    private Context applicationContext;
    /**
     * Stored by doLogin and used later by showSignInActivity, possibly from inside the sign-out
     * completion callback.
     */
    private Activity currentActivity;
    private String googleClientId;
    private IExternalLoginEventsHandler externalLoginEventsHandler;

    public GoogleLoginService(Context applicationContext, String googleClientId, IExternalLoginEventsHandler externalLoginEventsHandler) {
        super();
        this.googleClientId = googleClientId;
        this.applicationContext = applicationContext;
        this.externalLoginEventsHandler = externalLoginEventsHandler;
    }

    public void doLogin(Activity currentActivity) {
        CoreUtils.logDebug(LOG_TAG, "doLogin");

        this.currentActivity = currentActivity;

        // Requesting the ID token with the client ID is what lets getIdToken return a value on
        // success. requestId and requestProfile add the account ID and profile data.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(this.googleClientId)
            .requestId()
            .requestEmail()
            .requestProfile()
            .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this.currentActivity, gso);

        // A previously signed-in account is signed out first, and the sign-in screen opens only
        // once that sign-out task completes, whether it succeeded or failed.
        GoogleSignInAccount currentAccount = GoogleSignIn.getLastSignedInAccount(this.applicationContext);
        if ((currentAccount != null)) {
            mGoogleSignInClient.signOut()
                .addOnCompleteListener(
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            showSignInActivity();
                        }
                    });
        } else {
            this.showSignInActivity();
        }
    }

    protected void showSignInActivity() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Request code RC_SIGN_IN is how ExternalLoginManager routes the result back to this
        // service.
        currentActivity.startActivityForResult(signInIntent, Constants.RC_SIGN_IN);
    }

    /**
     * Uses the static GoogleSignIn helper, so it does not depend on mGoogleSignInClient.
     * resultCode is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        CoreUtils.logDebug(LOG_TAG, "Google onActivityResult: " + requestCode + " -> " + resultCode + " -> " + data);

        // The Task returned from this call is always completed, no need to attach
        // a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        this.handleSignInResult(task);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws the ApiException held by a failed task. A null account produces no
            // callback at all.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null) {
                ExternalLoginResult externalLoginResult = new ExternalLoginResult(Constants.ExternalLoginType.LOGIN_TYPE_GOOGLE);

                externalLoginResult.userId = account.getId();
                externalLoginResult.userToken = account.getIdToken();

                if (this.externalLoginEventsHandler != null) {
                    this.externalLoginEventsHandler.onSuccess(externalLoginResult);
                }
            }
        } catch (ApiException e) {
            CoreUtils.logDebug(LOG_TAG, "Google ApiException: " + e.toString());

            // Sign in was unsuccessful
            int returnStatus = e.getStatusCode();

            switch (returnStatus) {
                // No error object is sent here. Only retryLoginWithGoogle is called, so the
                // handler decides whether to log in again.
                case GoogleSignInStatusCodes.INTERNAL_ERROR: {
                    CoreUtils.logDebug(LOG_TAG, "Google ApiException: INTERNAL_ERROR - retrying login");

                    // Ask the handler to retry sign-in.
                    if ( this.externalLoginEventsHandler !=  null) {
                        this.externalLoginEventsHandler.retryLoginWithGoogle();
                    }

                    break;
                }
                // Matches the Facebook cancel path: loginCanceled is true and no exception is
                // attached.
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED: {
                    CoreUtils.logDebug(LOG_TAG, "Google ApiException: SIGN_IN_CANCELLED");

                    ExternalLoginError error = new ExternalLoginError(Constants.ExternalLoginType.LOGIN_TYPE_GOOGLE);

                    error.errorMessage = "User has canceled login process.";
                    error.loginCanceled = true;
                    if ( this.externalLoginEventsHandler != null ) {
                        this.externalLoginEventsHandler.onError(error);
                    }

                    break;
                }

                // Keeps the ApiException so the handler can read its status code, which errorCode
                // does not carry.
                default: {
                    // Sign in failed with any other error
                    CoreUtils.logWarn(LOG_TAG, "Error while processing login response: " + returnStatus, e);

                    ExternalLoginError error = new ExternalLoginError(Constants.ExternalLoginType.LOGIN_TYPE_GOOGLE);

                    error.exception = e;
                    error.errorMessage = e != null ? e.getMessage() : "";
                    error.loginCanceled = false;

                    if ( this.externalLoginEventsHandler != null ) {
                        this.externalLoginEventsHandler.onError(error);
                    }

                    break;
                }
            }
        }
    }
}
