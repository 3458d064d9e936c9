package com.cyveren.lib.oauth20;

/**
 * The access token of an OAuth 2 sign-in and its lifetime as the redirect URL gave it.
 */
public class AccessToken {

	/**
	 * Sent by oauth20.Utils.openUrl in the Authorization header.
	 */
	private String token;

	/**
	 * expires_in of the redirect URL: seconds from the sign-in, as text
	 */
	private String expiresIn;

	/**
	 * expiresIn stays null until setExpiresIn is called.
	 */
	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}
}
