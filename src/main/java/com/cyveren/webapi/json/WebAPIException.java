package com.cyveren.webapi.json;

/**
 * A request the server answered with an error, or a reply that could not be read. The message is
 * shown to the user.
 */
public class WebAPIException extends Exception {

	private static final long serialVersionUID = 2978451204117613390L;

	/**
	 * The message reaches the user as is, for example through LoginModel.
	 */
	public WebAPIException(String message) {
		super(message);
	}

}
