/*
 * Callback for a recipe's favorite action succeeding or being cancelled.
 */
package com.cyveren.recipeframe.common;

import com.cyveren.recipe.bean.RecipeList;

public interface FavorObserver {

	public void success(RecipeList.Recipe recipe);
	public void cancel(RecipeList.Recipe recipe);
}
