/*
 * Error payload passed to IExternalLoginEventsHandler.onError by the Facebook and Google services.
 * They use the one-argument constructor and fill fields afterward, so errorCode stays null.
 */
package com.quabelia.msports.sdk.externallogin;

public class ExternalLoginError
{
	public Integer                errorCode;
	public Boolean                loginCanceled;
	public String                 errorMessage;
	public Exception              exception;
	public Constants.ExternalLoginType externalLoginType;

	public ExternalLoginError(Constants.ExternalLoginType externalLoginTypeValue ) {
		externalLoginType = externalLoginTypeValue;
	}

	public ExternalLoginError(Constants.ExternalLoginType externalLoginTypeValue, Integer errorCodeValue, Boolean loginCanceledValue, String errorMessageValue, Exception exceptionValue) {
		externalLoginType = externalLoginTypeValue;
		errorCode     = errorCodeValue;
		loginCanceled = loginCanceledValue;
		errorMessage  = errorMessageValue;
		exception     = exceptionValue;
	}

	/**
	 * Fields that were never set print as null. For example, a Facebook cancel renders as "Error:
	 * null(canceled=true): User has canceled login process."
	 */
	public String toString() {
		return "Error: " + errorCode + "(canceled=" + loginCanceled + "): " + errorMessage;
	}
}
