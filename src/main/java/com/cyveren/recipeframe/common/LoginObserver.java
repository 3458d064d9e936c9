/*
 * Callback for app-wide login and logout, fired by LoginManager.
 */
package com.cyveren.recipeframe.common;

public interface LoginObserver {

	public void logOut();
	public void logIn();
	
}
