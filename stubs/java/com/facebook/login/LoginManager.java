/**
 * Stand-in for the Facebook SDK's login manager. A login starts an activity for result with
 * {@link #LOGIN_REQUEST_CODE}; the intent names the requested permissions (string array list
 * extra "permissions"). The result intent handed back through the callback manager decides the
 * outcome: RESULT_OK with extras "access_token" and "user_id" is a success, RESULT_CANCELED a
 * cancel, RESULT_OK with an "error" extra (or without a token) an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code the login activity is started with. */
    public static final int LOGIN_REQUEST_CODE = 0xFB01;

    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_ACCESS_TOKEN = "access_token";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
            }
        });
    }

    /**
     * Does nothing here. The SDK's logOut clears the current access token and profile.
     */
    public void logOut() {
        // No session is kept.
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new FacebookException("Unexpected login result code: " + resultCode));
        } else if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (token == null) {
            callback.onError(new FacebookException("Login result carries no access token"));
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra(EXTRA_USER_ID))));
        }
    }
}
