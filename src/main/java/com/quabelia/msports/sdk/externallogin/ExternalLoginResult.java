/*
 * Success payload: the provider's user ID and token (a Facebook access token or a Google ID
 * token).
 */
package com.quabelia.msports.sdk.externallogin;

public class ExternalLoginResult
{
	public String                userId;
	public String                userToken;
	public Constants.ExternalLoginType externalLoginType;

	public ExternalLoginResult(Constants.ExternalLoginType externalLoginTypeValue) {
		externalLoginType = externalLoginTypeValue;
	}
}
