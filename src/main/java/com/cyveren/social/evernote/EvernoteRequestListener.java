package com.cyveren.social.evernote;

import java.io.Serializable;

/**
 * The end of an Evernote sign-in. completed() comes at the end of every sign-in, on any thread;
 * Evernote.isAuthcomplete() tells whether it succeeded. failed() comes first when it did not.
 * Kept in memory only.
 */
public interface EvernoteRequestListener extends Serializable {

	/**
	 * Also called after failed(). Put shared clean-up here and read the outcome from
	 * Evernote.isAuthcomplete().
	 */
	public void completed();

	public void failed();
}
