/*
 * Keeps one static list of LoginObserver instances and calls logIn or logOut on each one in the
 * order it was added.
 */
package com.cyveren.recipeframe.common;

import java.util.ArrayList;

public class LoginManager {
	
	private static ArrayList<LoginObserver> observers=new ArrayList<LoginObserver>();
	public static void logOutManager() {
		for(int i=0;i<observers.size();i++)
		{
			observers.get(i).logOut();
		}
		
	}
	public static void logInManager() {
		for(int i=0;i<observers.size();i++)
		{
			observers.get(i).logIn();
		}
	}
	/**
	 * An observer added twice is notified twice; removeObserver drops one entry.
	 */
	public static  void addObserver(LoginObserver logObserver)
	{
		observers.add(logObserver);
	}
	public static void removeObserver(LoginObserver logObserver)
	{
		observers.remove(logObserver);
	}
}
