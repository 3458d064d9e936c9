// Stand-in for the Sina Weibo access token.
package com.weibo.net;

public class Token {

	private String token;
	private long expiresTime;

	public Token(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** An OAuth 2 token has no secret. */
	public String getSecret() {
		return null;
	}

	/** The time the token runs out, in ms since the epoch; 0 when not known. */
	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
