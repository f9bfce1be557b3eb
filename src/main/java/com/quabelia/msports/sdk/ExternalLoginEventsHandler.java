/*
 * Abstract base for external-login callbacks; subclasses must implement both onError for failures
 * and onSuccess for a completed login result.
 */
package com.quabelia.msports.sdk;

import com.quabelia.msports.sdk.externallogin.ExternalLoginError;
import com.quabelia.msports.sdk.externallogin.ExternalLoginResult;
import com.quabelia.msports.sdk.externallogin.IExternalLoginEventsHandler;

public abstract class ExternalLoginEventsHandler implements IExternalLoginEventsHandler {

    public abstract void onError(ExternalLoginError error);

    public abstract void onSuccess(ExternalLoginResult result);

}
