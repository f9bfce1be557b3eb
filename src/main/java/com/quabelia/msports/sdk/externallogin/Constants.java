/*
 * Shared login provider enum and the Google sign-in activity request code.
 */
package com.quabelia.msports.sdk.externallogin;

public class Constants
{
	public enum ExternalLoginType {
		LOGIN_TYPE_FACEBOOK,
		LOGIN_TYPE_GOOGLE
	}

	public static final int RC_SIGN_IN = 9001;
}
