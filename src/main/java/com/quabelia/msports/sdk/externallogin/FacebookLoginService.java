/*
 * Wraps the Facebook SDK login flow and translates its callbacks into the shared result and error
 * types. The constructor sets the app ID and initializes the SDK, then registers one callback on
 * the SDK's login manager. doLogin launches the login UI, and onActivityResult must receive the
 * activity result so the callback manager can fire onSuccess, onCancel or onError. Each outcome
 * goes to the events handler when one was given; otherwise it is only logged or dropped.
 */
package com.quabelia.msports.sdk.externallogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dorvolin.sdk.core.CoreUtils;

import java.util.Arrays;

public class FacebookLoginService
{
    private static final String LOG_TAG = "FacebookLoginService";

    private CallbackManager callbackManager;

    private Context applicationContext;
    private String facebookAppId;
    private IExternalLoginEventsHandler externalLoginEventsHandler;

    public FacebookLoginService(Context applicationContext, String facebookAppId, IExternalLoginEventsHandler externalLoginEventsHandler) {
        super();
        this.facebookAppId = facebookAppId;
        this.applicationContext = applicationContext;
        this.externalLoginEventsHandler = externalLoginEventsHandler;
        this.init();
    }

    /**
     * Sets the app ID before calling sdkInitialize, then registers the callback on the SDK's
     * shared LoginManager, so one registration serves every later doLogin.
     */
    protected void init() {
        FacebookSdk.setApplicationId(this.facebookAppId);
        FacebookSdk.sdkInitialize(this.applicationContext);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    ExternalLoginResult externalLoginResult = new ExternalLoginResult(Constants.ExternalLoginType.LOGIN_TYPE_FACEBOOK);

                    // Both userId and userToken come from the access token in the login result.
                    externalLoginResult.userId = loginResult.getAccessToken().getUserId();
                    externalLoginResult.userToken = loginResult.getAccessToken().getToken();

                    CoreUtils.logWarn(LOG_TAG, "FB login suceeded: " + externalLoginResult.userId);

                    if ( externalLoginEventsHandler != null ) {
                        externalLoginEventsHandler.onSuccess(externalLoginResult);
                    }
                }

                @Override
                public void onCancel() {
                    ExternalLoginError error = new ExternalLoginError(Constants.ExternalLoginType.LOGIN_TYPE_FACEBOOK);

                    error.errorMessage = "User has canceled login process.";
                    error.loginCanceled = true;
                    if ( externalLoginEventsHandler != null ) {
                        externalLoginEventsHandler.onError(error);
                    }
                }

                @Override
                public void onError(FacebookException exception) {
                    ExternalLoginError error = new ExternalLoginError(Constants.ExternalLoginType.LOGIN_TYPE_FACEBOOK);

                    error.exception = exception;
                    // A null exception yields an empty message instead of a NullPointerException.
                    error.errorMessage = exception != null ? exception.getMessage() : "";
                    error.loginCanceled = false;

                    CoreUtils.logWarn(LOG_TAG, "FB login failed: " + error);

                    if ( externalLoginEventsHandler != null ) {
                        externalLoginEventsHandler.onError(error);
                    }
                }
            }
        );
    }

    public void doLogin(final Activity currentActivity) {
        // Logging out first drops any cached Facebook session, so each call starts a fresh login
        // requesting public_profile and email.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(currentActivity, Arrays.asList("public_profile", "email"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Uses the callbackManager created in init. Results for unrelated request codes also
        // arrive here through ExternalLoginManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
