/*
 * Process-wide singleton that owns one Facebook and one Google login service, built together from
 * an application context, two client IDs and a shared events handler. init must run before
 * getInstance, which throws otherwise. A second init only logs a warning and keeps the first
 * instance and its handler. Login calls are forwarded to the matching service with the caller's
 * Activity. The host Activity must pass its onActivityResult results here so they reach the
 * service that started the flow.
 */
package com.quabelia.msports.sdk.externallogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorvolin.sdk.core.CoreUtils;

public class ExternalLoginManager
{
    private static final String LOG_TAG = "ExternalLoginManager";

    // ---------------------------------------------------------------------------------------

    private static ExternalLoginManager instance = null;

    private final Context applicationContext;
    private final FacebookLoginService facebookLoginService;
    private final GoogleLoginService googleLoginService;

    /**
     * Throws an unchecked RuntimeException instead of returning null when init has not run.
     */
    public static ExternalLoginManager getInstance() {
        if (instance != null) {

            return instance;

        } else {

            throw new RuntimeException("ExternalLoginManager not initialized yet");
        }
    }

    public static void init( Context applicationContext, String facebookClientID, String googleClientId, IExternalLoginEventsHandler externalLoginEventsHandler) {
        if ( instance != null ) {
            CoreUtils.logWarn(LOG_TAG, "ExternalLoginManager is already initialized");

        } else {
            instance = new ExternalLoginManager(applicationContext, facebookClientID, googleClientId, externalLoginEventsHandler);
        }
    }

    /**
     * Building the Facebook service initializes the Facebook SDK at once, while the Google service
     * defers all client setup to its first doLogin.
     */
    private ExternalLoginManager( Context applicationContext, String facebookClientID, String googleClientId, IExternalLoginEventsHandler externalLoginEventsHandler ) {
        super();

        // save context
        this.applicationContext = applicationContext;

        // init Facebook
        this.facebookLoginService = new FacebookLoginService(this.applicationContext, facebookClientID, externalLoginEventsHandler);

        // init Google
        this.googleLoginService = new GoogleLoginService(this.applicationContext, googleClientId, externalLoginEventsHandler);
    }

    /**
     * Both services are final and assigned in the constructor, so this returns true for any
     * constructed manager.
     */
    public boolean facebookLoginServiceInitialized() {
        return (this.facebookLoginService != null);
    }

    public boolean googleLoginServiceInitialized() {
        return (this.googleLoginService != null);
    }

    public void loginWithFacebook(final Activity currentActivity) {
        if ( this.facebookLoginServiceInitialized() ) {
            this.facebookLoginService.doLogin(currentActivity);
        }
    }

    public void loginWithGoogle(final Activity currentActivity) {
        if ( this.googleLoginServiceInitialized() ) {
            this.googleLoginService.doLogin(currentActivity);
        }
    }

    /**************************************************************************
     * Routes an activity result to the Google service for the Google         *
     * sign-in request code, otherwise to the Facebook service.               *
     **************************************************************************/

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 9001 goes to Google. Every other code, including the ones Facebook's own
        // login uses, goes to the Facebook callback manager.
        if (requestCode == Constants.RC_SIGN_IN ) {
            this.googleLoginService.onActivityResult(requestCode, resultCode, data);

        } else if ( this.facebookLoginServiceInitialized() ) {
            this.facebookLoginService.onActivityResult(requestCode, resultCode, data);
        }
    }
}
