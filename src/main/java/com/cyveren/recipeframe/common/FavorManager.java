package com.cyveren.recipeframe.common;

import com.cyveren.recipe.bean.RecipeList;

import java.util.ArrayList;

/**
 * 收藏状态变化的通知<br>
 * Tells every observer that one recipe was added to or removed from the favourites. Called on the
 * UI thread.
 */
public class FavorManager {

	/**
	 * Shared by the whole process. An observer stays here until removeObserver is called, and one
	 * added twice gets every notice twice.
	 */
	private static ArrayList<FavorObserver> observers = new ArrayList<FavorObserver>();

	public static void successFavorManager(RecipeList.Recipe recipe) {
		for (int i = 0; i < observers.size(); i++) {
			observers.get(i).success(recipe);
		}
	}

	public static void cancelFavorManager(RecipeList.Recipe recipe) {
		for (int i = 0; i < observers.size(); i++) {
			observers.get(i).cancel(recipe);
		}
	}

	public static void addObserver(FavorObserver favorObserver) {
		observers.add(favorObserver);
	}

	public static void removeObserver(FavorObserver favorObserver) {
		observers.remove(favorObserver);
	}
}
