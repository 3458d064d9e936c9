package com.cyveren.webapi.bean;

/**
 * Reply of an action call; success only means the reply parsed.
 */
public class SimpleBean extends Bean {

	/**
	 * Keeps Bean's empty onParseJson, so nothing of the reply is stored.
	 */
	private static final long serialVersionUID = 5061938727742290174L;

}
