package com.cyveren.lib.oauth20;

/**
 * An OAuth 2 step or a call made with its token failed.
 */
public class OAuth20Exception extends Exception {

	private static final long serialVersionUID = 3867154218442367091L;

	/**
	 * oauth20.Utils.openUrl passes the IOException's text as the message.
	 */
	public OAuth20Exception(String message) {
		super(message);
	}
}
