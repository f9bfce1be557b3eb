/*
 * Callbacks that both login services use to report success, errors and Google retries.
 */
package com.quabelia.msports.sdk.externallogin;

public interface IExternalLoginEventsHandler
{
    void onSuccess(ExternalLoginResult result);
    void onError(ExternalLoginError error);
    void retryLoginWithGoogle();
}
